/*
 * Starts the MIDlet and waits until the current page has left the resource and load states. It
 * then checks the screen size and the loaded images, and that the tick counter keeps rising.
 */
package app.deck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The deck starts in MicroEmulator: full-screen 240x320 canvas, pack 31 loaded, the loop running. */
public class DeckStartTest {
	@Test
	public void deckLoadsItsResourcesAndRuns() {
		Emulator.start();
		// currentPage may still be null at first; the exception that causes is caught by waitFor
		// and counts as not yet, so polling goes on.
		Emulator.waitFor("the licence check after loadResources", () -> MainCanvas.currentPage != null
				&& MainCanvas.currentPage.state != DeckScreen.SRESOURCES && MainCanvas.currentPage.state != DeckScreen.SLOAD);
		DeckScreen page = MainCanvas.currentPage;
		assertEquals(240, DeckMIDlet.screen.getWidth());
		assertEquals(320, DeckMIDlet.screen.getHeight());
		assertNotNull(DeckScreen.splashImage);
		assertEquals(15, DeckScreen.spritesheets.length);
		assertNotNull(page.backdrop);
		assertNotNull(page.glyphs);
		long ticks = page.ticks;
		Emulator.waitFor("the loop to tick", () -> page.ticks > ticks);
	}
}

/*
 * Shortens DeckMIDlet.timeout so that a timed game started with setMode(1, true) ends quickly. It
 * checks that the deck comes back on the welcome-back page without a new licence request. It then
 * starts a second timed game and checks that its clock starts near five minutes again.
 */
package app.deck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import standin.VendorServer;
import unnamed.GameObject;

/** A timed game ends when its time is up and the deck comes back on page p; the next one lasts too. */
public class TimedPlayTest {
	static boolean showing(Object displayable) {
		return displayable != null && Display.getDisplay(DeckMIDlet.instance).getCurrent() == displayable;
	}

	@Test
	public void timedGameReturnsToPageP() {
		Emulator.start();
		Deck.waitShown("No licence");
		DeckMIDlet.timeout = 1500;
		// setMode runs on its own thread, so the test thread can keep polling what the display
		// shows.
		new Thread(() -> DeckMIDlet.instance.setMode(1, true)).start();
		Emulator.waitFor("the game", () -> showing(GameObject.globals));
		Emulator.waitFor("the deck", () -> showing(DeckMIDlet.screen));
		Deck.waitShown("Welcome back");
		// The two entries are the single status request's method line and body, so coming back
		// from the game sent no request.
		assertEquals("no new licence check", 2, VendorServer.requests.size());
		Deck.select("Deck home");
		Deck.waitPage(0, "Read about the deck");

		new Thread(() -> DeckMIDlet.instance.setMode(1, true)).start();
		Emulator.waitFor("the second game", () -> showing(GameObject.globals));
		// Waiting until the timeout drops below five minutes shows that the second game's clock
		// has started. The following check, with its 5 s margin, shows that the clock began again
		// from five minutes.
		Emulator.waitFor("the second game's clock", () -> DeckMIDlet.timeout < 5 * 60 * 1000);
		assertTrue("five minutes again", DeckMIDlet.timeout > 5 * 60 * 1000 - 5000);
		assertTrue(showing(GameObject.globals));
	}
}

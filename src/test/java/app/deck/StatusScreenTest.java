/*
 * Types digit sequences on the deck's canvas with quickTap and watches the page state. A broken
 * sequence leaves the state unchanged, and the full nine-key sequence opens the status screen.
 * Arrow taps scroll it, and 0 closes it.
 */
package app.deck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Keys 3 9 7 7 3 7 7 3 3 open the status screen; a wrong key restarts the sequence; 0 closes it. */
public class StatusScreenTest {
	static void type(String digits) {
		for (int i = 0; i < digits.length(); i++) {
			// Each char is passed as its code as the raw key, so '3' sends 51. quickTap lets the
			// loop see one press per key.
			Emulator.quickTap(DeckMIDlet.screen, digits.charAt(i));
		}
	}

	@Test
	public void secretKeysOpenScrollAndCloseTheStatusScreen() {
		Emulator.start();
		Deck.waitShown("No licence");
		DeckScreen page = MainCanvas.currentPage;
		// Neither 3971 nor the following 77377337 contains the full sequence, so the state must
		// still be STRANS.
		type("3971");
		type("77377337");
		assertEquals("a wrong key restarts the sequence", DeckScreen.STRANS, page.state);
		type("397737733");
		Emulator.waitFor("the status screen", () -> page.state == DeckScreen.SIDLESTATUS);
		assertArrayEquals(new String[] { "Build", "0.1.2", "2009-04-17", "10:48:10" }, page.statusLines[0]);
		assertArrayEquals(new String[] { "Values", "L: 1", "G: 217", "U: 0", "S: n" }, page.statusLines[1]);
		assertArrayEquals("no licence record", new String[] { "Other", "A: 0", "B: 0", "C: 0", "D: 0" },
				page.statusLines[2]);
		// Raw -1 raises the offset from 0 to 4; two -2 taps take it to 0 and then to -4, so each
		// tap moves the offset by 4.
		Emulator.tap(DeckMIDlet.screen, -1);
		Emulator.waitFor("scrolled up", () -> page.scrollOffset == 4);
		Emulator.tap(DeckMIDlet.screen, -2);
		Emulator.tap(DeckMIDlet.screen, -2);
		Emulator.waitFor("scrolled down", () -> page.scrollOffset == -4);
		Emulator.quickTap(DeckMIDlet.screen, '0');
		Emulator.waitFor("the page again", () -> page.state == DeckScreen.STRANS);
	}
}

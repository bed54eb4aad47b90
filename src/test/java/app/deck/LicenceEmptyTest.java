/*
 * Starts the deck from a copy of the jad with JG-XP-L left empty. It checks that the deck stays in
 * the check state with no requests, no page text and no storage record.
 */
package app.deck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import standin.VendorServer;

/** Without JG-XP-L the deck stays on its licence check: no request, no page. */
public class LicenceEmptyTest {
	@Test
	public void deckStaysOnItsCheck() throws Exception {
		Emulator.start(Emulator.jadWith("JG-XP-L", ""));
		Emulator.waitFor("the licence check", () -> MainCanvas.currentPage.state == DeckScreen.SCHECK);
		long ticks = MainCanvas.currentPage.ticks;
		// Waiting for 2000 more ticks shows that the loop keeps running while the state stays the
		// same.
		Emulator.waitFor("two seconds of ticks", () -> MainCanvas.currentPage.ticks > ticks + 2000);
		assertEquals(DeckScreen.SCHECK, MainCanvas.currentPage.state);
		assertEquals(0, VendorServer.requests.size());
		assertNull(MainCanvas.currentPage.text);
		assertNull(BaseCanvas.readStorage(0xfeedbee5));
	}
}

/*
 * Walks the deck's page links with keys: RIGHT and LEFT flip between pages 0 and 1, a template
 * page opens, and Back returns to the row it came from. Reload home then pushes history entries
 * until the 64-entry history is full. historyPos and historyUrls are read after each step to check
 * how the history grows.
 */
package app.deck;

import static app.deck.Deck.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Show page (action 1), the root's left/right page links, home (action 3), back (action 7). */
public class DeckLinksTest {
	@Test
	public void pagesFlipOpenGoBackAndHome() {
		home();
		key(RIGHT);
		waitPage(1, "About this deck");
		key(LEFT);
		waitPage(0, "Read about the deck");

		select("Template page");
		waitPage(8, "The page fills the gap in the template.");
		assertEquals("the template's frame around the page", 0, shown().indexOf("Template page"));
		select("Back");
		waitPage(0, "Read about the deck");
		assertEquals("back restores the row", "Template page", focused());

		// Reloading home adds one entry after the current one, holding the home bundle's address.
		int entry = screen().historyPos;
		select("Reload home");
		Emulator.waitFor("the reloaded home", () -> screen().historyPos == entry + 1 && screen().state == DeckScreen.STRANS);
		assertEquals("jar/d", screen().historyUrls[entry + 1]);
		assertEquals(0, screen().pageIndex);
		assertEquals("the home page keeps its row", "Reload home", focused());

		// a full history (64 pages) drops its oldest entry for the next page
		while (screen().historyPos < 63) {
			int pos = screen().historyPos;
			key(FIRE);
			Emulator.waitFor("the reloaded home", () -> screen().historyPos == pos + 1 && screen().state == DeckScreen.STRANS);
		}
		// With all 64 entries used, the next page shifts the history down by one: the entry at
		// index 1 moves to index 0, and historyPos stays at 63.
		String second = screen().historyUrls[1];
		key(FIRE);
		waitPage(0, "Read about the deck");
		assertEquals(63, screen().historyPos);
		assertEquals(second, screen().historyUrls[0]);
	}
}

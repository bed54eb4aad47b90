/*
 * Moves the home list selection down and back up, then on page 1 checks the layout and scrolling.
 * Every text node's wrapped lines, joined, must equal its source text, and keys move the scroll
 * target of the pane found by type 1.
 */
package app.deck;

import static app.deck.Deck.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import jg.node.PooledNode;

/** A list (type 7) moves its selection, a scroll pane (type 1) scrolls, long text wraps whole. */
public class DeckListsTest {
	@Test
	public void listMovesPaneScrollsAndTextKeepsEveryWord() {
		home();
		key(DOWN);
		Emulator.waitFor("the second row", () -> focused().equals("Pictures"));
		key(UP);
		Emulator.waitFor("the first row", () -> focused().equals("Read about the deck"));

		key(FIRE);
		waitPage(1, "About this deck");
		PooledNode pane = screen().page.findByType(1);
		for (PooledNode n = pane.firstBottomUp(); n != pane; n = n.nextBottomUp()) {
			if (n.type == 5) {
				// lines(n) joins the type-6 lines that the layout built under a type-5 node, so
				// equality with the node's own text range means wrapping dropped no word.
				assertEquals("the wrapped lines", new String(screen().text, n.getParam(0), n.getParam(1) - n.getParam(0)), lines(n));
			}
		}
		assertEquals(0, pane.getScrollTarget());
		key(DOWN);
		key(DOWN);
		// Two DOWN presses take the target from 0 to -16; the third UP checks that it stops at 0
		// at the top.
		Emulator.waitFor("two steps down", () -> pane.getScrollTarget() == -16);
		key(UP);
		key(UP);
		key(UP);
		Emulator.waitFor("back at the top", () -> pane.getScrollTarget() == 0);
		assertEquals("the page stays", 1, screen().pageIndex);
	}
}

/*
 * Opens the Pictures page and waits until every carousel item's two images are loaded at width 48.
 * It then steps right and left with keys and checks the selected index and the caption on screen.
 * captions() reads the live carousel nodes, so each check polls it inside waitFor.
 */
package app.deck;

import static app.deck.Deck.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import jg.node.PooledNode;

/** A carousel (type 16) of image items from the i bundle; the selected item shows its caption. */
public class DeckCarouselTest {
	@Test
	public void leftAndRightFlipItemsWithImagesAndCaptions() {
		home();
		select("Pictures");
		waitPage(2, "The red picture.");
		assertEquals("Red", captions());
		PooledNode carousel = screen().carousel;
		Emulator.waitFor("the pictures of the i bundle", () -> {
			for (PooledNode item = carousel.firstChild; item != null; item = item.nextSibling) {
				for (int k = 0; k < 2; k++) {
					// Params 0 and 1 of an item index imageIds, whose value indexes the image
					// cache; any item still lacking a 48-wide image keeps the wait going.
					if (screen().imageCache.images[screen().imageIds[item.getParam(k)]].getWidth() != 48) {
						return false;
					}
				}
			}
			return true;
		});
		key(RIGHT);
		Emulator.waitFor("the green item", () -> carousel.value == 1 && "Green".equals(captions()));
		// From index 1, two more RIGHT presses end on index 2, the last item, so the selection
		// stops at the end instead of wrapping.
		key(RIGHT);
		key(RIGHT);
		Emulator.waitFor("the last item", () -> carousel.value == 2 && "Blue".equals(captions()));
		key(LEFT);
		Emulator.waitFor("the green item again", () -> carousel.value == 1 && "Green".equals(captions()));
		select("Back");
		waitPage(0, "Read about the deck");
	}

	/** The captions on screen: those of the items raised above the bottom edge. */
	private static String captions() {
		String shown = "";
		for (PooledNode item = screen().carousel.firstChild; item != null; item = item.nextSibling) {
			// Only items whose param 3 lies above the canvas height count as shown; params 4 and 5
			// bound the caption in the page text.
			if (item.getParam(3) < DeckScreen.canvas.screenHeight) {
				shown += new String(screen().text, item.getParam(4), item.getParam(5) - item.getParam(4));
			}
		}
		return shown;
	}
}

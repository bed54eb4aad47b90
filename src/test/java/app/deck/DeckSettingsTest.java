/*
 * On the settings page, unticks the first checkbox and moves the first slider across its range
 * with RIGHT and LEFT. It then opens the news page, so that sent() can decode the values the
 * request carries.
 */
package app.deck;

import static app.deck.Deck.*;
import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

/** A checkbox toggles, a star rating moves in steps of 2 within 2..10; both go with the next request. */
public class DeckSettingsTest {
	@Test
	public void checkboxAndRatingGoWithTheNextRequest() throws Exception {
		home();
		select("Settings");
		waitPage(3, "Remember me");
		assertEquals("Remember me", focused());
		key(FIRE);
		Emulator.waitFor("the box unticked", () -> !screen().checkStates[0]);
		key(DOWN);
		// The rating starts at 6. The third RIGHT press, after 8 and 10, checks the cap, and five
		// LEFT presses go 8, 6, 4, 2, then stay at 2.
		assertEquals(6, screen().sliderValues[0]);
		for (int k = 0; k < 3; k++) {
			key(RIGHT);
		}
		Emulator.waitFor("ten, the most", () -> screen().sliderValues[0] == 10);
		for (int k = 0; k < 5; k++) {
			key(LEFT);
		}
		Emulator.waitFor("two, the least", () -> screen().sliderValues[0] == 2);
		key(RIGHT);
		Emulator.waitFor("four", () -> screen().sliderValues[0] == 4);
		assertEquals("the settings page stays", 3, screen().pageIndex);

		select("Back");
		waitPage(0, "Read about the deck");
		Map<String, String> sent = sent(requestNews());
		assertEquals("false", sent.get("remember"));
		assertEquals("4", sent.get("rating"));
	}
}

/*
 * Drives the deck from home to the Links page, selects the phone-browser row and waits for the
 * emulator's message about the platform request, then goes back home and toggles vibration on the
 * settings page. Messages arrive through a listener into a Vector, which the wait condition polls
 * from the test thread.
 */
package app.deck;

import static app.deck.Deck.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** A native browser link (action 10) goes to platformRequest and the deck goes on; action 6 toggles an option. */
public class DeckBrowserTest {
	@Test
	public void browserLinkAndOptionToggle() {
		Vector<String> messages = new Vector<>();
		Message.addListener((level, title, text, error) -> messages.add(text));
		home();
		select("Links");
		waitPage(7, "Online pages need a connection.");
		select("Web site (phone browser)");
		Emulator.waitFor("the platform request", () -> messages.contains(
				"MIDlet requests that the device handle the following URL: http://www.example.com/deck"));
		select("Back");
		waitPage(0, "Read about the deck");

		select("Settings");
		waitPage(3, "Remember me");
		assertTrue(DeckMIDlet.screen.isVibrateEnabled());
		select("Vibration on/off");
		Emulator.waitFor("vibration off", () -> !DeckMIDlet.screen.isVibrateEnabled());
		// FIRE on the row that still has the focus flips the option back, so each press toggles
		// it.
		key(FIRE);
		Emulator.waitFor("vibration on", () -> DeckMIDlet.screen.isVibrateEnabled());
		assertEquals("the settings page stays", 3, screen().pageIndex);
	}
}

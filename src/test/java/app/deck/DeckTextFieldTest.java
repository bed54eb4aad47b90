package app.deck;

import static app.deck.Deck.*;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Select on a text field opens the native TextBox; OK stores the text; it goes with the next request. */
public class DeckTextFieldTest {
	@Test
	public void editedFieldIsShownAndSent() throws Exception {
		home();
		select("Settings");
		waitPage(3, "Remember me");
		key(DOWN);
		key(DOWN);
		// Two DOWNs from Remember me reach the Name: row, and the focused node is the type-15
		// field itself.
		Emulator.waitFor("the name field", () -> focused().equals("Name:") && screen().page.getLastNode().type == 15);
		// select on the field opens the editor and goes no further (to the row)
		hold(true);
		// Held so this call does not race the loop. Integer.MAX_VALUE means the field took the
		// select and the row does not act on it.
		assertEquals("consumed", Integer.MAX_VALUE, screen().dispatchKey(screen().page, 8));
		hold(false);
		// The loop is running again for this wait.
		Emulator.waitFor("the TextBox", () -> screen().state == DeckScreen.SEDIT && display().getCurrent() instanceof TextBox);
		TextBox box = (TextBox) display().getCurrent();
		// The title is the key the field's value is sent under in the request below.
		assertEquals("name", box.getTitle());
		assertEquals("PLAYER", box.getString());
		box.setString("Anna");
		screen().commandAction(screen().okCommand, box);
		Emulator.waitFor("the deck again", () -> display().getCurrent() == DeckMIDlet.screen);
		waitPage(3, "Remember me");
		assertEquals("Anna", screen().fieldValues[0]);
		assertEquals(3, screen().pageIndex);

		select("Back");
		waitPage(0, "Read about the deck");
		assertEquals("Anna", sent(requestNews()).get("name"));
	}

	static Display display() {
		return Display.getDisplay(DeckMIDlet.instance);
	}
}

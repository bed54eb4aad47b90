/*
 * Sends the tell-a-friend message first with no number, which shows the failure page and sends
 * nothing. It then enters a number through the native TextBox and sends again. The emulator's SMS
 * Connection.sent vector records each message that went out.
 */
package app.deck;

import static app.deck.Deck.*;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Tell a friend (action 8) sends a text message; a failed send shows the failure page. */
public class DeckSmsTest {
	@Test
	public void messageWithoutNumberFailsAndWithNumberIsSent() {
		home();
		select("Tell a friend");
		waitPage(4, "Number:");
		select("Send text message");
		waitPage(6, "Message not sent");
		// The failed send records nothing, so the later message is element 0.
		assertEquals(0, Connection.sent.size());

		select("Back");
		waitPage(4, "Number:");
		moveTo("Number:");
		key(FIRE);
		Emulator.waitFor("the TextBox", () -> Display.getDisplay(DeckMIDlet.instance).getCurrent() instanceof TextBox);
		TextBox box = (TextBox) Display.getDisplay(DeckMIDlet.instance).getCurrent();
		box.setString("5551234");
		// The OK command is fired by calling commandAction directly with the TextBox, the call
		// that pressing the softkey would make.
		screen().commandAction(screen().okCommand, box);
		Emulator.waitFor("the deck again", () -> Display.getDisplay(DeckMIDlet.instance).getCurrent() == DeckMIDlet.screen);
		waitPage(4, "Number:");
		select("Send text message");
		waitPage(5, "Message sent");
		TextMessage message = (TextMessage) Connection.sent.elementAt(0);
		assertEquals("sms://5551234", message.getAddress());
		assertEquals("Have a look at this: http://www.example.com/deck", message.getPayloadText());
	}
}

package app.deck;

import static app.deck.Deck.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.VendorServer;

/** An online link (action 2) asks the server, is refused and shows page n; Retry (action 11) asks again. */
public class DeckOnlineTest {
	@Test
	public void refusedPageShowsNAndRetrySendsTheSameRequest() throws Exception {
		home();
		int request = requestNews();
		// Type 0 is a page request, as against type 2 for the status request. The payload is the
		// page address.
		assertEquals("0", sent(request).get("type"));
		assertEquals("deck.example/news", sent(request).get("payload"));
		waitShown("Page not loaded");

		select("Retry");
		// The retry adds one more pair of entries, at 2 * request + 2 and + 3, so the size becomes
		// 2 * request + 4.
		Emulator.waitFor("the request again", () -> VendorServer.requests.size() == 2 * request + 4);
		assertArrayEquals((byte[]) VendorServer.requests.elementAt(2 * request + 1), (byte[]) VendorServer.requests.elementAt(2 * request + 3));
		waitShown("Page not loaded");
		select("Deck home");
		waitPage(0, "Read about the deck");
	}
}

package app.deck;

import java.net.ServerSocket;

import org.junit.Test;

/** A page request that gets no answer times out on the request timer and shows page n. */
public class RequestTimeoutTest {
	@Test
	public void unansweredPageRequestTimesOut() throws Exception {
		Deck.home();
		try (ServerSocket silent = new ServerSocket(0)) {
			// Changed after start, so only the next request goes to a socket that accepts nothing
			// and never answers.
			System.setProperty("http.proxyPort", Integer.toString(silent.getLocalPort()));
			Deck.select("Links");
			Deck.waitPage(7, "Online pages need a connection.");
			Deck.select("News (online page)");
			Emulator.waitFor("the request", () -> MainCanvas.currentPage.state == DeckScreen.SNET
					&& DeckMIDlet.screen.requestTimer > 0);
			// Cut to 200 once the timer runs, so the timeout comes well within the 20 s wait.
			DeckMIDlet.screen.requestTimer = 200;
			// Retry is on page n.
			Deck.waitShown("Retry");
		}
	}
}

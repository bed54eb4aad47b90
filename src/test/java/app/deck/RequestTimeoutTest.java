package app.deck;

import java.net.ServerSocket;

import org.junit.Test;

/** A page request that gets no answer times out on the request timer and shows page n. */
public class RequestTimeoutTest {
	@Test
	public void unansweredPageRequestTimesOut() throws Exception {
		Emulator.start();
		Emulator.waitFor("page r", () -> MainCanvas.currentPage.state == DeckScreen.STRANS
				&& Emulator.pageText().contains("No licence"));
		Emulator.tap(DeckMIDlet.screen, -5);
		Emulator.waitFor("the deck home", () -> Emulator.pageText().contains("Read about the deck"));
		try (ServerSocket silent = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", Integer.toString(silent.getLocalPort()));
			for (int i = 0; i < 4; i++) {
				Emulator.tap(DeckMIDlet.screen, -2);
			}
			Emulator.tap(DeckMIDlet.screen, -5);
			Emulator.waitFor("the links page", () -> MainCanvas.currentPage.pageIndex == 7);
			Emulator.tap(DeckMIDlet.screen, -5);
			Emulator.waitFor("the request", () -> MainCanvas.currentPage.state == DeckScreen.SNET
					&& DeckMIDlet.screen.requestTimer > 0);
			DeckMIDlet.screen.requestTimer = 200;
			Emulator.waitFor("page n", () -> MainCanvas.currentPage.state == DeckScreen.STRANS
					&& Emulator.pageText().contains("Retry"));
		}
	}
}

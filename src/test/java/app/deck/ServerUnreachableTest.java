package app.deck;

import org.junit.Test;

/** The status request cannot reach any server: the same error path ends on page r. */
public class ServerUnreachableTest {
	@Test
	public void unreachableServerEndsOnTheRegisterPage() throws Exception {
		Emulator.startWithoutServer();
		Emulator.waitFor("page r", () -> MainCanvas.currentPage.state == DeckScreen.STRANS
				&& Emulator.pageText().contains("No licence"));
	}
}

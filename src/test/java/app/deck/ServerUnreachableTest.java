package app.deck;

import org.junit.Test;

/** The status request cannot reach any server: the same error path ends on page r. */
public class ServerUnreachableTest {
	@Test
	public void unreachableServerEndsOnTheRegisterPage() throws Exception {
		// Nothing listens on that port, so the status request fails at once and takes the same
		// error path as a refusal.
		Emulator.startWithoutServer();
		Deck.waitShown("No licence");
	}
}

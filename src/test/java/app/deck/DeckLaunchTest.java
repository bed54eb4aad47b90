package app.deck;

import static app.deck.Deck.*;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import unnamed.GameObject;

/** Play (action 4, after a black cover) and Play now (action 5) show page l without a licence. */
public class DeckLaunchTest {
	@Test
	public void withoutLicenceBothLaunchRowsShowTheLockedPage() {
		home();
		select("Play");
		// Only page l's text is checked, not its index.
		waitShown("Playing is locked");
		select("Deck home");
		waitPage(0, "Read about the deck");
		select("Play now");
		waitShown("Playing is locked");
		// Without a licence neither row starts a session or a game canvas.
		assertNull("no game", DeckMIDlet.session);
		assertNull("no game", GameObject.globals);
	}
}

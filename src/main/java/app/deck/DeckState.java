package app.deck;

/**
 * True while the deck runs, false while the game has the screen (DeckMIDlet.setMode).
 */
public class DeckState {
    /**
     * Volatile, so a change on one thread is seen by the others.
     */
    public static volatile boolean active = true;
}

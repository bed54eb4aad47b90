package unnamed;

import javax.microedition.lcdui.Display;

import app.deck.AppLifecycle;
import app.deck.BaseCanvas;
import app.deck.DeckMIDlet;

/**
 * The screen on which the game is played.
 */
public class GameScreen extends AppLifecycle {

	/** The game canvas. */
	private BaseCanvas world;

	/** Shows the canvas, creating it on first use. */
	public void onStart() {
		if (world == null) {
			world = new Globals(this);
			Display.getDisplay(DeckMIDlet.instance).setCurrent(world);
		} else {
			world.showNotify();
		}
	}

	/** Called when this screen is stopped. */
	public void onStop(boolean flush) {
		world.changeState(3);
	}

	/** Called when this screen is paused. */
	public void onPause() {
		world.hideNotify();
	}
}

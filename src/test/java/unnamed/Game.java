package unnamed;

import java.lang.reflect.Field;

import app.deck.DeckMIDlet;
import app.deck.Emulator;
import app.deck.MainCanvas;

/**
 * Starts the game behind the licence check: the deck starts as usual and, once its check is done,
 * the test hands over with DeckMIDlet.instance.setMode(1, timed) as MainCanvas.minimize() does for
 * an entitled user. Private game state is read by reflection.
 */
public final class Game {
	private Game() {
	}

	/** Starts the MIDlet, hands over to the game and waits for the sound prompt (scene 16). */
	public static Globals start(boolean timed) {
		Globals game = launch(timed);
		Emulator.waitFor("the sound prompt", () -> scene(game) == 16);
		return game;
	}

	/** Starts the MIDlet and hands over to the game; returns as soon as the game canvas exists. */
	public static Globals launch(boolean timed) {
		Emulator.start();
		// The page text being loaded is what marks the check as done.
		Emulator.waitFor("the deck's licence check", () -> MainCanvas.currentPage != null
				&& MainCanvas.currentPage.text != null);
		new Thread(() -> DeckMIDlet.instance.setMode(1, timed)).start();
		Emulator.waitFor("the game canvas", () -> GameObject.globals != null);
		return GameObject.globals;
	}

	/** The colour (0xAARRGGBB) of a pixel of the game's last drawn frame. */
	public static int pixel(int x, int y) {
		int[] rgb = new int[1];
		((javax.microedition.lcdui.Image) get(GameObject.globals, "frame")).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	public static int scene(Globals game) {
		return ((Integer) get(game, "scene")).intValue();
	}

	/** Presses and releases a raw key on the game canvas. */
	public static void tap(int raw) {
		Emulator.tap(GameObject.globals, raw);
	}

	/** Holds a raw key down on the game canvas until release(raw). */
	public static void press(int raw) {
		try {
			// keyPressed is reached through reflection from this package, while keyReleased below
			// is called directly.
			java.lang.reflect.Method m = app.deck.BaseCanvas.class.getDeclaredMethod("keyPressed", int.class);
			m.setAccessible(true);
			m.invoke(GameObject.globals, raw);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static void release(int raw) {
		GameObject.globals.keyReleased(raw);
	}

	public static Object get(Object target, String name) {
		try {
			// A Class target means a static field, read with a null instance.
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	public static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target instanceof Class ? null : target, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object target, String name) {
		// Walks up the superclasses, so a field declared in a parent is found. The nearest
		// declaration wins where names repeat.
		for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look further up
			}
		}
		throw new AssertionError("no field " + name);
	}
}

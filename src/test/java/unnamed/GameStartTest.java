/*
 * Launches the game once and drives it through its first screens and then its exit, checking
 * screen pixels, soft-key labels, the scene number and the menu program's cursor. The two tests
 * share the launched Globals in a static field, and the name-ascending method order runs the
 * splash test first, so the exit test finds the main menu already reached.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.deck.DeckMIDlet;
import app.deck.Emulator;

/** The start of the game (splashes, sound prompt) and, last, leaving it from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameStartTest {
	/**
	 * Set by the first test and read by the second, which relies on the fixed method order.
	 */
	static Globals g;

	static int centre(Image image) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
		return rgb[0];
	}

	@Test
	public void a_splashesOnWhiteThenBlackThenTheSoundPromptYesTurnsSoundOn() {
		g = Game.launch(false);
		// Both splash images' centre colours are read first, so each wait can match the screen
		// centre at 120, 160 against them while pixel 2, 2 shows the white or black background.
		int first = centre(SpriteBank.createImage(1028)), second = centre(SpriteBank.createImage(1032));
		Emulator.waitFor("splash 1028 on white", () -> Game.pixel(2, 2) == 0xFFFFFFFF && Game.pixel(120, 160) == first);
		Emulator.waitFor("splash 1032 on black", () -> Game.pixel(2, 2) == 0xFF000000 && Game.pixel(120, 160) == second);
		assertEquals(0, Game.scene(g));
		Emulator.waitFor("the sound prompt", () -> Game.scene(g) == 16);
		Emulator.waitFor("the prompt drawn", () -> "Yes".equals(g.leftLabel));
		assertEquals("No", g.rightLabel);
		assertFalse(g.actions.isSoundOn());

		Game.tap(-6);
		Emulator.waitFor("the main menu", () -> Game.scene(g) == 14);
		assertTrue("left soft = yes: sound on", g.actions.isSoundOn());
	}

	@Test
	public void b_exitAsksFirstThenQuitsTheMidlet() {
		// Waits for stack depth 0 so the saved cursor is the top-level one that backing out of the
		// question returns to.
		Emulator.waitFor("the main menu", () -> Game.scene(g) == 14 && Globals.sPtr == 0);
		int pc = Globals.pc;
		Game.tap(-7);
		// Right soft opens the page whose header at 58 has label 112; the cursor lands on its
		// entry at 59, whose text 113 fills the first text line.
		assertEquals(112, Globals.program[58] & 0xff);
		assertEquals(59, Globals.pc);
		Emulator.waitFor("the question drawn", () -> "Yes".equals(g.leftLabel));
		assertEquals("No", g.rightLabel);
		assertEquals(g.getText(113), Globals.textLines[0]);

		// A second right soft backs out to the saved cursor with an empty stack; reopening and
		// then answering with left soft (yes) ends the MIDlet, stops the loop, turns sound off and
		// clears the session.
		Game.tap(-7);
		assertEquals("right soft returns", pc, Globals.pc);
		assertEquals(0, Globals.sPtr);
		Game.tap(-7);
		assertEquals(59, Globals.pc);
		Game.tap(-6);
		Emulator.waitFor("the MIDlet destroyed", () -> DeckMIDlet.instance == null);
		assertFalse("the game loop stopped", (Boolean) Game.get(g, "running"));
		assertFalse(g.actions.isSoundOn());
		assertNull(DeckMIDlet.session);
	}
}

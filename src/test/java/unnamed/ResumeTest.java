package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;

import app.deck.BaseCanvas;
import app.deck.DeckMIDlet;
import app.deck.Emulator;
import app.deck.MainCanvas;

/**
 * A game left through the program's Exit is kept in record 0, and after the MIDlet is
 * started again Resume (act 98) goes on with its level, lives and score. A game that is over when
 * the MIDlet ends is not kept.
 */
public class ResumeTest {
	@Test
	public void quitGameResumesAfterRestart() throws Exception {
		Globals g = Game.start(false);
		Game.tap(-6);
		Emulator.waitFor("the menu", () -> Game.scene(g) == 14);
		// The PlayTest helpers work on PlayTest.g.
		PlayTest.g = g;
		PlayTest.newGame();
		// set-up: the game has come to level 4 with one life left and 345 points
		PlayTest.pause();
		// Level 3 counted from 0 is level 4.
		Globals.level = 3;
		g.player.lives = 1;
		g.player.score = 345;
		PlayTest.resume();

		// Menu, Back (the exit question), Yes: the program ends the MIDlet
		PlayTest.tapUntil(-7, 14);
		Game.tap(-7);
		Emulator.waitFor("the exit question", () -> (Globals.program[Globals.pc] & 0xff) == 113);
		Game.tap(-6);
		Emulator.waitFor("the MIDlet ended", () -> DeckMIDlet.instance == null);
		byte[] record = BaseCanvas.readStorage(0);
		// Record 0 keeps the level at byte 57, the lives at 58 and the score low byte first at 59
		// and 60: 345 is 0x59, then 0x01.
		assertEquals(3, record[57]);
		assertEquals(1, record[58]);
		assertEquals(345, (record[59] & 0xff) | (record[60] & 0xff) << 8);

		Globals g2 = restart(g);
		PlayTest.choose(98);
		Emulator.waitFor("the level intro", () -> Game.scene(g2) == 6);
		assertNotSame(g, g2);
		assertEquals(3, Globals.level);
		assertEquals(1, g2.player.lives);
		assertEquals(345, g2.player.score);
		// a new game replaces the kept one
		PlayTest.newGame();
		// -1 at byte 57 means no kept game.
		assertEquals(-1, BaseCanvas.readStorage(0)[57]);

		// a game that is over is not kept: the platform ends the MIDlet on the GAME OVER screen
		g2.player.lives = 0;
		PlayTest.loseBalls();
		Emulator.waitFor("game over", () -> Game.scene(g2) == 3);
		// Ended from the platform's side, not through the program's Exit.
		MIDletBridge.getMIDletAccess().destroyApp(true);
		assertEquals(-1, BaseCanvas.readStorage(0)[57]);
		Globals g3 = restart(g2);
		Emulator.waitFor("the menu drawn", () -> g3.getText(71).equals(g3.rightLabel));
		MenuTest.moveTo(99);
		assertEquals(98, Globals.program[Globals.pc + 1] & 0xff);
		assertEquals("no game, no save: Resume hidden", 0, Globals.program[Globals.pc + 1] & 0x3000000);
	}

	/**
	 * Starts the MIDlet again in the same emulator (its record store lives as long as it does), as
	 * its launcher does, hands over to the game and goes to its menu; the statics are first set to
	 * what a new VM has.
	 */
	private static Globals restart(Globals old) {
		// The old MIDlet's statics survive in this VM, so each one is reset to its start value
		// before the launch.
		Game.set(DeckMIDlet.class, "destroyed", Boolean.FALSE);
		DeckMIDlet.screen = null;
		MainCanvas.currentPage = null;
		BaseCanvas.readPos = 0;
		Globals.level = 0;
		Globals.savedLevel = -1;
		Globals.savedLives = 0;
		Globals.savedScore = 0;
		Globals.pc = 0;
		Globals.sPtr = 0;
		// Started on its own thread, and its progress is awaited by polling.
		new Thread(() -> ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true)).start();
		Emulator.waitFor("the deck's licence check", () -> DeckMIDlet.instance != null && MainCanvas.currentPage != null
				&& MainCanvas.currentPage.text != null);
		new Thread(() -> DeckMIDlet.instance.setMode(1, false)).start();
		// The new canvas is known by a globals object different from the old one.
		Emulator.waitFor("the new game canvas", () -> GameObject.globals != old);
		Globals g = GameObject.globals;
		Emulator.waitFor("the sound prompt", () -> Game.scene(g) == 16);
		PlayTest.g = g;
		Game.tap(-6);
		Emulator.waitFor("the menu", () -> Game.scene(g) == 14);
		return g;
	}
}

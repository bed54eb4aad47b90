package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import app.deck.Emulator;
import app.deck.Settings;

/**
 * Rules of bricks and of the paddle's timed effects, run on a new game's own objects while its
 * loop is held (as the deck holds it for the browser).
 */
public class RulesTest {
	static Globals g;

	@BeforeClass
	public static void startGame() {
		g = PlayTest.g = Game.start(false);
		Game.tap(-6);
		Emulator.waitFor("the menu", () -> Game.scene(g) == 14);
	}

	static void hold(boolean on) {
		// While the flag is set, a 200 ms sleep lets the frame under way finish; releasing needs
		// no wait.
		Settings.paused = on;
		// the frame under way ends before the loop waits
		Emulator.sleep(on ? 200 : 0);
	}

	static int count(int type) {
		int n = 0;
		for (int i = 0; i < g.stage.cells.length; i++) {
			n += g.stage.cells[i] == type ? 1 : 0;
		}
		return n;
	}

	@Test
	public void bricksGiveWayByTheirKind() {
		Ball ball = PlayTest.newGame();
		Stage s = g.stage;
		Player p = g.player;
		hold(true);
		try {
			assertFalse(Ball.hitTile(ball, 1, 0, 1));
			// a hard brick stops a ball, gives way only to a power hit and is not counted
			assertTrue(Ball.hitTile(ball, 6, 3, 3));
			assertEquals(17, s.getCell(6, 3));
			assertTrue(Ball.hitTile(ball, 6, 3, Ball.goalValue));
			assertEquals(0, s.getCell(6, 3));
			// The hard brick is not counted: the count stays at 54.
			assertEquals(54, s.moveCount);
			// one-way bricks: 26 stops what goes down, 27 what goes up; neither breaks
			ball.speedY = 112;
			assertTrue(Ball.hitTile(ball, 4, 0, 1));
			assertFalse(Ball.hitTile(ball, 4, 7, 1));
			ball.speedY = -112;
			assertFalse(Ball.hitTile(ball, 4, 0, 1));
			assertTrue(Ball.hitTile(ball, 4, 7, Ball.goalValue));
			assertEquals(26, s.getCell(4, 0));
			assertEquals(27, s.getCell(4, 7));
			assertEquals(0, p.score);
			// two hits: one per hit, then it breaks (a tile less, 2 points); a stronger ball at once
			assertTrue(Ball.hitTile(ball, 3, 0, 1));
			assertEquals(1, Stage.decodeCount(s.getCell(3, 0)));
			assertEquals(54, s.moveCount);
			assertTrue(Ball.hitTile(ball, 3, 0, 1));
			assertEquals(0, s.getCell(3, 0));
			assertTrue(Ball.hitTile(ball, 3, 1, 2));
			assertEquals(0, s.getCell(3, 1));
			// From 54 to 52 after two breaks, at 2 points each: a score of 4.
			assertEquals(52, s.moveCount);
			assertEquals(4, p.score);
		} finally {
			hold(false);
		}
	}

	@Test
	public void spreadingBricksGrowIntoFreeCells() {
		Ball ball = PlayTest.newGame();
		Stage s = g.stage;
		Player p = g.player;
		hold(true);
		try {
			Arrays.fill(s.cells, (short) 0);
			s.setCell(22, 5, 3);
			s.moveCount = 0;
			s.tallyCells();
			assertEquals(18, s.moveCount);
			// a hit turns it into the next kind and grows two (then one) more of that kind nearby
			assertTrue(Ball.hitTile(ball, 5, 3, 1));
			assertEquals(3, count(23));
			assertTrue(Ball.hitTile(ball, 5, 3, 1));
			assertEquals(2, count(23));
			assertEquals(3, count(24));
			assertTrue(Ball.hitTile(ball, 5, 3, 1));
			assertEquals(2, count(24));
			assertEquals(2, count(25));
			assertEquals(18, s.moveCount);
			assertEquals(0, p.score);
			// the last kind breaks; a power hit breaks any of them, less its weight
			assertTrue(Ball.hitTile(ball, 5, 3, 1));
			assertEquals(0, s.getCell(5, 3));
			int i = 0;
			// The first brick of kind 23 left; its index gives row i / 8 and column i % 8.
			while (s.cells[i] != 23) {
				i++;
			}
			assertTrue(Ball.hitTile(ball, i / 8, i % 8, Ball.goalValue));
			assertEquals(0, s.cells[i]);
			assertEquals(11, s.moveCount);
			assertEquals(2 + 12, p.score);
		} finally {
			hold(false);
		}
	}

	@Test
	public void ballPowersUndoAndCarryOver() {
		Ball ball = PlayTest.newGame();
		hold(true);
		try {
			// speed up from the start level, then slow down: back to the start speed
			int speedY = ball.speedY;
			ball.applyPowerUp(15);
			ball.applyPowerUp(2);
			assertEquals(speedY, ball.speedY);
			// a copy of a power ball keeps the power for the time left
			ball.applyPowerUp(6);
			Ball copy = new Ball(ball);
			// Each update below counts as 100 ms.
			GameObject.frameTime = 100;
			copy.update();
			assertEquals(1, Game.get(copy, "powerState"));
		} finally {
			hold(false);
		}
	}

	/** Player updates of 100 ms each, right held. */
	static void run(Player p, int steps) {
		for (int i = 0; i < steps; i++) {
			p.update();
		}
	}

	@Test
	public void timedEffectsRunOut() {
		PlayTest.newGame();
		Player p = g.player;
		hold(true);
		try {
			GameObject.frameTime = 100;
			// Key 5 held, as if right were pressed.
			g.heldKey = 5;
			// the paddle speeds up over 200 ms
			run(p, 1);
			assertEquals(150, p.speedX);
			run(p, 1);
			assertEquals(300, p.speedX);
			// frozen for 800 ms
			p.applyEffect(16);
			// 7 steps (700 ms) still frozen; the 8th step reaches 800 ms.
			run(p, 7);
			assertEquals(0, p.speedX);
			run(p, 1);
			assertEquals(300, p.speedX);
			// left and right swapped for 10 s, blinking in the last 3 s
			p.applyEffect(18);
			// 69 steps bring the total to 6.9 s, the 30 below to 9.9 s, and the last one to 10 s.
			run(p, 69);
			assertEquals(-300, p.speedX);
			assertTrue(p.flashing);
			boolean blinked = false;
			for (int t = 0; t < 30; t++) {
				run(p, 1);
				blinked |= !p.flashing;
			}
			assertTrue(blinked);
			assertEquals(-300, p.speedX);
			run(p, 1);
			assertEquals(300, p.speedX);
			// sticky for 20 s, blinking in the last 4 s; the deflector for 12 s
			p.applyEffect(5);
			p.applyEffect(11);
			// Step counts are 100 ms each: rapidFire ends at 120 (12 s), charged at 160 (16 s),
			// charging at 200 (20 s).
			run(p, 119);
			assertTrue(p.rapidFire);
			run(p, 1);
			assertFalse(p.rapidFire);
			run(p, 39);
			assertTrue(p.charging && p.charged);
			run(p, 1);
			assertFalse(p.charged);
			run(p, 40);
			assertFalse(p.charging);
		} finally {
			hold(false);
		}
	}
}

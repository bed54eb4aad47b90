package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.deck.BaseCanvas;
import app.deck.Emulator;

/** Jobs of a running game, played through the real game loop with keys sent to the canvas. */
public class PlayTest {
	static Globals g;

	@BeforeClass
	public static void startGame() {
		g = Game.start(false);
		Game.tap(-6);
		Emulator.waitFor("the menu", () -> scene() == 14);
	}

	static int scene() {
		return Game.scene(g);
	}

	/** Taps the key until the scene is reached (blinking texts drop a key now and then). */
	static void tapUntil(int raw, int scene) {
		// The scene is checked on every poll and a tap is sent only when it has not been reached,
		// so no tap falls on the target scene.
		Emulator.waitFor("scene " + scene, () -> {
			if (scene() != scene) {
				Game.tap(raw);
			}
			return scene() == scene;
		});
	}

	/** In the menu: to the entry of the act (back from a text page, else down), then select. */
	static void choose(int act) {
		for (int i = 0; i < 15 && (Globals.program[Globals.pc] & 0xff) != act; i++) {
			// Type 1 is a text page, left with the right soft key; in a menu each down moves one
			// entry. After 15 taps the assert reports the entry reached.
			Game.tap(Globals.program[Globals.pc] >> 26 == 1 ? -7 : -2);
		}
		assertEquals(act, Globals.program[Globals.pc] & 0xff);
		Game.tap(-5);
	}

	/** From the menu, a game or its end: New game, loading, the LEVEL 1 intro, then play. */
	static Ball newGame() {
		// GAME OVER (scene 3) gives way to any key; every other scene is left through the right
		// soft key.
		if (scene() == 3) {
			tapUntil(-2, 14);
		} else if (scene() != 14) {
			tapUntil(-7, 14);
		}
		choose(99);
		Emulator.waitFor("the level intro", () -> scene() == 6);
		assertEquals(0, Globals.level);
		// Any key leaves the intro (scene 6) for play (scene 2).
		tapUntil(-2, 2);
		return (Ball) g.balls.elementAt(0);
	}

	static void pause() {
		tapUntil(-6, 1);
	}

	/** Any key ends the pause. */
	static void resume() {
		Emulator.waitFor("the game resumed", () -> {
			if (scene() == 1) {
				Game.tap(-2);
			}
			return scene() != 1;
		});
	}

	/** Keeps the paddle under the lowest falling ball (arrow keys) until the condition holds. */
	static void steerUntil(String what, Emulator.Condition done) {
		int steer = 0;
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!done.holds()) {
				assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
				// With no falling ball the target stays at the paddle's x, so no key is pressed;
				// -100 lies above every ball.
				int target = g.player.x, lowest = -100;
				for (Object o : g.balls.toArray()) {
					Ball b = (Ball) o;
					if (b.speedY > 0 && b.y > lowest) {
						lowest = b.y;
						target = b.x;
					}
				}
				// An 8 px dead zone: with the paddle at 120, a ball at 130 presses -4 (right) and
				// a ball at 115 presses nothing.
				int want = target > g.player.x + 8 ? -4 : target < g.player.x - 8 ? -3 : 0;
				// Keys change only when the wanted direction does, and the old key is released
				// first, so two arrows are never held together.
				if (want != steer) {
					if (steer != 0) {
						Game.release(steer);
					}
					if (want != 0) {
						Game.press(want);
					}
					steer = want;
				}
				Emulator.sleep(10);
			}
		} catch (Exception e) {
			// Wraps the checked exceptions that holds() may throw; finally still releases the held
			// key on a timeout or a failure, so the next test does not start with it held.
			throw new AssertionError(e);
		} finally {
			if (steer != 0) {
				Game.release(steer);
			}
		}
	}

	static int rgb(Image image, int x, int y) {
		int[] px = new int[1];
		image.getRGB(px, 0, 1, x, y, 1, 1);
		return px[0];
	}

	/** Launches the ball, then drops every ball below the field while paused. */
	static void loseBalls() {
		Ball ball = (Ball) g.balls.elementAt(0);
		// A frozen ball rests on the paddle; fire launches it before it can be dropped.
		if (ball.frozen) {
			Game.tap(-5);
			Emulator.waitFor("the launch", () -> !ball.frozen);
		}
		pause();
		for (int i = 0; i < g.balls.size(); i++) {
			GameObject b = (GameObject) g.balls.elementAt(i);
			// Moved 70 px below the bar and falling at 112, every ball is lost as soon as play
			// resumes.
			b.setPosition(b.x, GameObject.barY + 70);
			b.speedY = 112;
		}
		resume();
	}

	@Test
	public void newGamePlaysLevelOne() {
		Ball ball = newGame();
		Player p = g.player;
		assertEquals(54, g.stage.moveCount);
		assertEquals(0, p.score);
		// the main sheet keeps its offsets: the tile map has the level's own set
		assertEquals(-3, g.sprites[38].x);
		Image map = g.tileRenderer.getBuffer();
		short[] cells = (short[]) g.stage.cells.clone();
		int[] before = new int[cells.length];
		for (int i = 0; i < 7 * 8; i++) {
			// 7 rows of 8 cells, 30 by 15 px, each sampled at its centre: cell 9 is read at (45,
			// 22).
			before[i] = rgb(map, i % 8 * 30 + 15, i / 8 * 15 + 7);
		}

		int x0 = p.x;
		Game.press(-4);
		Emulator.waitFor("the paddle at full speed", () -> p.speedX == 300);
		Game.release(-4);
		Emulator.waitFor("the paddle to stop", () -> p.speedX == 0);
		assertTrue(p.x > x0);
		assertTrue(ball.frozen);
		assertEquals(p.x, ball.x);

		Game.tap(-5);
		Emulator.waitFor("the launch", () -> !ball.frozen && ball.speedY < 0);
		// with the paddle under the ball, until it has bounced off a wall, the paddle and a brick
		int[] last = { ball.speedX, ball.speedY };
		boolean[] wall = new boolean[1], paddle = new boolean[1];
		steerUntil("the bounces", () -> {
			int bx = ball.x, vx = ball.speedX, vy = ball.speedY;
			// A wall bounce is a change of horizontal speed within 20 px of either side.
			wall[0] |= vx != last[0] && (bx < 20 || bx > 220);
			// A paddle bounce is a fall turned into a rise within 20 px above the paddle.
			paddle[0] |= last[1] > 0 && vy < 0 && ball.y > p.y - 20;
			last[0] = vx;
			last[1] = vy;
			return wall[0] && paddle[0] && g.stage.moveCount < 54;
		});
		int broken = 0;
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] != 0 && g.stage.cells[i] == 0) {
				broken++;
				assertNotEquals("cell " + i + " redrawn", before[i], rgb(map, i % 8 * 30 + 15, i / 8 * 15 + 7));
			}
		}
		assertTrue(broken > 0);
		// Each broken brick takes one off the count and adds 2 points: 3 broken leave 51 with a
		// score of 6.
		assertEquals(54 - g.stage.moveCount, broken);
		assertEquals(2 * broken, p.score);
	}

	@Test
	public void itemsFallAndTakeEffect() {
		Ball ball = newGame();
		Player p = g.player;
		Stage s = g.stage;
		// a hit brick lets its item fall; the paddle goes under it and catches it: longer paddle
		pause();
		// Arguments after the ball are row, column and hit strength; the brick at row 5, column 1
		// drops an item of kind 0.
		assertTrue(Ball.hitTile(ball, 5, 1, 1));
		assertEquals(0, s.getCell(5, 1));
		Enemy item = (Enemy) g.pieces.elementAt(0);
		assertEquals(0, Game.get(item, "kind"));
		resume();
		Game.press(-3);
		Emulator.waitFor("the longer paddle", () -> p.boundsWidth == 90);
		Game.release(-3);
		assertFalse(g.pieces.contains(item));

		// a hit bomb brick blasts the bricks around it, one after another
		pause();
		assertEquals(Stage.pack(12, 0), s.getCell(6, 0));
		Ball.hitTile(ball, 5, 0, 1);
		resume();
		Emulator.waitFor("the blast", () -> s.getCell(6, 0) == 0 && g.bullets.isEmpty());
		// The one-way brick at (4, 0) outlasts the blast.
		assertEquals(26, s.getCell(4, 0));

		// extra ball, multiball (three copies), extra life
		int balls = g.balls.size(), lives = p.lives;
		pause();
		g.pieces.addElement(new Enemy(p.x, p.y - 12, 3));
		g.pieces.addElement(new Enemy(p.x, p.y - 12, 10));
		g.pieces.addElement(new Enemy(p.x, p.y - 12, 4));
		resume();
		Emulator.waitFor("the items caught", () -> g.pieces.isEmpty());
		// +4: one extra ball and three multiball copies.
		assertEquals(balls + 4, g.balls.size());
		assertEquals(lives + 1, p.lives);

		// small gun: fire launches the ball and a missile that flies up and hits the first brick
		dropItem(8);
		short[] cells = (short[]) s.cells.clone();
		Game.tap(-5);
		Emulator.waitFor("the missile", () -> g.bullets.size() == 1);
		Missile small = (Missile) g.bullets.elementAt(0);
		steerUntil("the missile to hit", () -> !g.bullets.contains(small));
		assertTrue(small.y > 0 && small.y < p.y - 40);
		// Cell index from the missile's position: at x 100, y 40 it is 2 * 8 + 3 = 19.
		int hit = small.y / 15 * 8 + small.x / 30;
		assertNotEquals(cells[hit], s.cells[hit]);
		assertFalse(ball.frozen);

		// big gun: its missile goes through every brick of the column and off the top
		dropItem(9);
		Game.tap(-5);
		Emulator.waitFor("the missile", () -> g.bullets.size() == 1);
		Missile big = (Missile) g.bullets.elementAt(0);
		steerUntil("the missile off the top", () -> !g.bullets.contains(big));
		assertTrue(big.y < -16);
		for (int row = 0; row < 15; row++) {
			assertEquals(0, s.getCell(row, big.x / 30));
		}
	}

	/** Drops an item of the kind onto the paddle and waits for the catch. */
	static void dropItem(int kind) {
		pause();
		g.pieces.addElement(new Enemy(g.player.x, g.player.y - 12, kind));
		resume();
		Emulator.waitFor("item " + kind + " caught", () -> g.pieces.isEmpty());
	}

	/** Clears level 1 at once (set-up) and goes through its end to the LEVEL 2 intro, then play. */
	static void toLevelTwo() {
		newGame();
		pause();
		// While paused the level is emptied; the down taps then go through its end screens to the
		// next intro.
		Arrays.fill(g.stage.cells, (short) 0);
		g.stage.moveCount = 0;
		Emulator.waitFor("level 2", () -> {
			if (scene() != 6) {
				Game.tap(-2);
			}
			return scene() == 6;
		});
		// Globals.level counts from 0, so 1 is LEVEL 2.
		assertEquals(1, Globals.level);
		tapUntil(-2, 2);
	}

	static boolean stunned() {
		return ((Boolean) Game.get(g.player, "stunned")).booleanValue();
	}

	static Meteor meteor(int x, int y) {
		Meteor m = new Meteor(x, y);
		// Still, so the meteor stays where it was placed.
		m.speedX = m.speedY = 0;
		g.meteors.addElement(m);
		return m;
	}

	@Test
	public void meteorsDriftStunAndBreak() {
		toLevelTwo();
		Player p = g.player;
		assertEquals(2, g.stage.difficulty);
		assertEquals(5, g.stage.checksum);
		// A spawn timer of 0 brings a meteor in on the next frames.
		Game.set(Meteor.class, "spawnTimer", Integer.valueOf(0));
		Emulator.waitFor("a meteor", () -> g.meteors.size() == 1);
		Meteor m = (Meteor) g.meteors.elementAt(0);
		// it comes in from above, turns and bounces inside the field
		Emulator.waitFor("the meteor in", () -> m.boundsY > 0);
		boolean[] frames = new boolean[8];
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end && g.meteors.contains(m);) {
			frames[m.animFrame] = true;
			assertTrue(m.boundsX > -16 && m.boundsX + m.boundsWidth < GameObject.screenWidth + 16);
			assertTrue(m.boundsY > -16 && m.boundsY + m.boundsHeight < GameObject.barY + 16);
			Emulator.sleep(20);
		}
		assertTrue(frames[0] && frames[1]);

		// touching the paddle stuns it for a while
		pause();
		Meteor stun = meteor(p.x, p.y - 8);
		resume();
		Emulator.waitFor("the paddle stunned", () -> !g.meteors.contains(stun) && stunned());
		int x = p.x;
		Game.press(-4);
		// 200 ms with right held: still stunned, and x has not changed.
		Emulator.sleep(200);
		assertTrue(stunned());
		assertEquals(x, p.x);
		Emulator.waitFor("the paddle free", () -> p.x > x);
		Game.release(-4);

		// a missile breaks one
		pause();
		p.applyEffect(8);
		Meteor shot = meteor(p.x, p.y - 60);
		resume();
		Game.tap(-5);
		Emulator.waitFor("the meteor shot", () -> !g.meteors.contains(shot) && g.bullets.isEmpty());

		// and so does a ball (far from the paddle, with no missile about)
		Ball ball = (Ball) g.balls.elementAt(0);
		Emulator.waitFor("the ball up", () -> ball.y < p.y - 50);
		pause();
		Meteor hit = meteor(ball.x, ball.y);
		resume();
		Emulator.waitFor("the ball to break the meteor", () -> !g.meteors.contains(hit));
	}

	@Test
	public void pauseAndMenuReturnToTheGame() {
		Ball ball = newGame();
		Stage level = g.stage;
		Game.tap(-5);
		Emulator.waitFor("the ball in flight", () -> ball.y < g.player.y - 30);
		pause();
		int y = ball.y;
		Emulator.sleep(200);
		assertEquals(1, scene());
		assertEquals(y, ball.y);
		resume();
		Emulator.waitFor("the ball moving", () -> ball.y != y);
		// right soft key: the menu; Resume returns to the same game
		tapUntil(-7, 14);
		int y2 = ball.y;
		choose(98);
		Emulator.waitFor("the game", () -> scene() == 2);
		assertSame(level, g.stage);
		assertSame(ball, g.balls.elementAt(0));
		Emulator.waitFor("the ball moving", () -> ball.y != y2);
		// the same from the pause
		pause();
		tapUntil(-7, 14);
		choose(98);
		Emulator.waitFor("the game", () -> scene() == 2);
		assertSame(level, g.stage);
	}

	@Test
	public void lostBallsCostLivesThenTheGameIsOver() {
		newGame();
		Player p = g.player;
		assertEquals(2, p.lives);
		loseBalls();
		Emulator.waitFor("Ball lost", () -> scene() == 8);
		assertEquals(1, p.lives);
		Emulator.waitFor("Get ready", () -> scene() == 7);
		tapUntil(-2, 2);
		assertTrue(((Ball) g.balls.elementAt(0)).frozen);
		p.lives = 0;
		loseBalls();
		Emulator.waitFor("game over", () -> scene() == 3);
	}

	@Test
	public void clearedLevelIsTalliedThenTheNextBegins() {
		newGame();
		Player p = g.player;
		// set-up: every brick gone but the one the launched ball meets first
		pause();
		// Index 54 is row 6, column 6.
		short last = g.stage.cells[6 * 8 + 6];
		Arrays.fill(g.stage.cells, (short) 0);
		g.stage.cells[6 * 8 + 6] = last;
		g.stage.moveCount = 0;
		g.stage.tallyCells();
		assertEquals(1, g.stage.moveCount);
		// Two items at 10 points each: the clear bonus takes the score from 2 to 127, the items
		// from 127 to 147.
		p.itemCount = 2;
		resume();
		Game.tap(-5);
		Emulator.waitFor("level complete", () -> scene() == 9);
		assertEquals(0, g.stage.moveCount);
		assertEquals(2, p.score);
		tapUntil(-2, 10);
		// the clear bonus, then 10 per item, counted into the score
		Emulator.waitFor("the clear bonus", () -> ((Integer) Game.get(g, "phase")).intValue() == 2);
		assertEquals(127, p.score);
		Emulator.waitFor("the item bonus", () -> ((Integer) Game.get(g, "phase")).intValue() == 4);
		assertEquals(147, p.score);
		assertEquals(g.getText(109) + " X 2", Game.get(g, "countdownText"));
		Emulator.waitFor("the LEVEL 2 intro", () -> {
			if (scene() == 10) {
				Game.tap(-2);
			}
			return scene() == 6;
		});
		assertEquals(1, Globals.level);
		assertEquals(147, p.score);
	}

	/** A new game ends with the score: last life, the ball lost, any key on GAME OVER. */
	static void gameOverWith(int score, int next) {
		newGame();
		g.player.lives = 0;
		g.player.score = score;
		loseBalls();
		Emulator.waitFor("game over", () -> scene() == 3);
		tapUntil(-2, next);
	}

	/** Taps the digit keys in turn: the same key again picks the next letter on it. */
	static void type(String digits) {
		for (int i = 0; i < digits.length(); i++) {
			// Digit chars are sent as key codes; "2266699" gives B, O and X.
			Game.tap(digits.charAt(i));
		}
	}

	/** A hash of the band of the name-entry screen where the name is drawn. */
	static int nameBand() {
		int hash = 0;
		for (int i = 0; i < 80 * 40; i++) {
			// Hash over a band 40 px wide and 80 high at x 100 to 139, y 40 to 119.
			hash = 31 * hash + Game.pixel(100 + i % 40, 40 + i / 40);
		}
		return hash;
	}

	@Test
	public void highScoresTakeANameEachTime() {
		gameOverWith(2600, 15);
		int empty = nameBand();
		type("2266699");
		assertNotEquals("the name is drawn as it is typed", empty, nameBand());
		assertEquals("BOX", new String(Globals.nameBuf));
		Game.tap(-7);
		// The right soft key removed the X; key 8 then adds T, giving BOT.
		type("8");
		Game.tap(-6);
		Emulator.waitFor("the table", () -> scene() == 14 && (Globals.pc == 13 || Globals.pc == 14));
		assertEquals("BOT", g.highNames[1]);
		assertEquals(2600, g.highScores[1]);
		assertTrue(Arrays.asList(Globals.dynText).contains("BOT"));
		// The table's second name is read from bytes 4 to 6 of record 0.
		assertEquals("BOT", new String(BaseCanvas.readStorage(0), 4, 3));

		// a second one in the same run
		gameOverWith(2700, 15);
		type("36664");
		Game.tap(-6);
		Emulator.waitFor("the table", () -> scene() == 14 && (Globals.pc == 13 || Globals.pc == 14));
		// 2700 beats 2600, so DOG goes in above BOT.
		assertEquals("DOG", g.highNames[1]);
		assertEquals("BOT", g.highNames[2]);

		// a score too low for the table
		gameOverWith(10, 14);
		// A score too low for the table skips name entry and shows a text page at pc 60 or 61.
		assertTrue(Globals.pc == 60 || Globals.pc == 61);
		assertEquals(g.getText(74) + " 10 " + g.getText(75) + "\n\n", Globals.dynText[0]);
		assertEquals("BOT", g.highNames[2]);
	}
}

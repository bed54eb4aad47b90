/*
 * Starts the game with sound declined and tests the main menu by reading its menu program
 * directly: each entry is an int whose bits from 26 up give a type, whose low byte gives its act
 * or label, and whose flag bits mark selectable entries and the last entry of a menu. Helpers move
 * the cursor with the down, select and back keys and sample screen pixels to find the highlighted
 * row and the end of a row. The tests share one launched game in a static field, and the
 * key-driven ones first return to the main menu, so they need no fixed order.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.Test;

import app.deck.Emulator;

/** The main menu and its pages, driven with keys; the game starts with sound off (right soft = no). */
public class MenuTest {
	static Globals g;

	@BeforeClass
	public static void startWithoutSound() {
		g = Game.start(false);
		// Right soft on the sound prompt declines sound.
		Game.tap(-7);
		Emulator.waitFor("the main menu", () -> Game.scene(g) == 14);
		assertFalse("right soft = no: sound off", g.actions.isSoundOn());
	}

	/**
	 * The act of the entry under the cursor, taken from the low byte of its program word.
	 */
	static int act() {
		return Globals.program[Globals.pc] & 0xff;
	}

	/** The title id of the page under the cursor. */
	static int title() {
		// Walks back from the cursor to the nearest word of type 2, read here as the page header
		// with the title in its low byte.
		int i = Globals.pc;
		while (Globals.program[i] >> 26 != 2) {
			i--;
		}
		return Globals.program[i] & 0xff;
	}

	static void toMainMenu() {
		// Backs out with right soft at most five times, stopping once the stack pointer is 0.
		for (int i = 0; i < 5 && Globals.sPtr > 0; i++) {
			Game.tap(-7);
		}
		assertEquals(0, Globals.sPtr);
	}

	static void moveTo(int act) {
		// At most twelve downs; the assert fails if the act is never reached, for example when its
		// entry is hidden.
		for (int i = 0; i < 12 && act() != act; i++) {
			Game.tap(-2);
		}
		assertEquals(act, act());
	}

	static void choose(int act) {
		moveTo(act);
		Game.tap(-5);
	}

	/** The top of the highlighted menu row on the screen. */
	static int highlightY() {
		// Scans column 150 from y 40 to 299 for the highlight colour; -1 means no highlighted row
		// was found.
		for (int y = 40; y < 300; y++) {
			if (Game.pixel(150, y) == 0xFF483D8B) {
				return y;
			}
		}
		return -1;
	}

	static int[] rowEnd(int y) {
		// A 45-pixel-wide strip from x 190, one row high, so a change of the label at the row's
		// end can be seen.
		int[] px = new int[45 * Globals.rowHeight];
		for (int i = 0; i < px.length; i++) {
			px[i] = Game.pixel(190 + i % 45, y + i / 45);
		}
		return px;
	}

	@Test
	public void upAndDownMoveWithWrapAroundAndResumeIsHidden() {
		toMainMenu();
		moveTo(99);
		assertEquals(g.getText(119), g.leftLabel);
		assertEquals(g.getText(71), g.rightLabel);
		// The word after New game (99) is act 98; with both bits of 0x3000000 clear it is hidden,
		// so one down skips it and lands on 62.
		assertEquals(98, Globals.program[Globals.pc + 1] & 0xff);
		assertEquals("no game, no save: Resume hidden", 0, Globals.program[Globals.pc + 1] & 0x3000000);
		int y = highlightY(), row = Globals.rowHeight;

		Game.tap(-2);
		assertEquals(62, act());
		assertEquals(y + row, highlightY());
		// Two ups go from 99, the first shown entry, to 102, the last; the highlight then sits six
		// rows lower.
		Game.tap(-1);
		Game.tap(-1);
		assertEquals("up from the first wraps to the last", 102, act());
		assertEquals(y + 6 * row, highlightY());
		// Down from the last entry wraps back to 99 and the top row.
		Game.tap(-2);
		assertEquals(99, act());
		assertEquals(y, highlightY());
	}

	@Test
	public void everyMenuWrapsOverItsSelectableEntriesAndTheFixedPagesAreInPlace() {
		int[] p = Globals.program;
		// Each triple is a program position, its expected type and its low byte.
		int[][] fixed = { { 13, 2, 101 }, { 14, 1, 100 }, { 55, 2, 117 }, { 56, 3, 100 }, { 57, 1, 100 },
				{ 58, 2, 112 }, { 59, 1, 113 }, { 60, 2, 82 }, { 61, 1, 100 } };
		for (int[] f : fixed) {
			assertEquals("type at " + f[0], f[1], p[f[0]] >> 26);
			assertEquals("label at " + f[0], f[2], p[f[0]] & 0xff);
		}
		for (int h = 0; h < p.length; h++) {
			if (p[h] >> 26 != 2) {
				continue;
			}
			List<Integer> selectable = new Vector<>();
			// Collects the words after header h up to and including the first with bit 0x400000
			// set; the test is on the previous word so that last word is still read.
			for (int i = h + 1; i == h + 1 || (p[i - 1] & 0x400000) == 0; i++) {
				if ((p[i] & 0x2000000) != 0) {
					selectable.add(i);
				}
			}
			assertFalse("menu " + h, selectable.isEmpty());
			// seekNext and seekPrev must cycle over the selectable entries both ways, so the next
			// of the last is the first.
			for (int k = 0; k < selectable.size(); k++) {
				int a = selectable.get(k), b = selectable.get((k + 1) % selectable.size());
				assertEquals("after " + a, b, Globals.seekNext(a));
				assertEquals("before " + b, a, Globals.seekPrev(b));
			}
		}
	}

	@Test
	public void helpAboutAndItemPagesShowTheirTextsAndBackReturns() {
		toMainMenu();
		// Each triple is an act, the id of its text and the text line where that text begins.
		int[][] pages = { { 65, 79, 0 }, { 66, 80, 0 }, { 102, 81, 3 } };
		for (int[] page : pages) {
			choose(page[0]);
			assertEquals(page[0], title());
			assertTrue(Globals.textLines[page[2]], g.getText(page[1]).startsWith(Globals.textLines[page[2]]));
			Game.tap(-7);
			// Back puts the cursor on the entry that opened the page.
			assertEquals(page[0], act());
		}
		assertEquals("the version header", "v.2.1.44", Globals.textLines[1]);

		choose(64);
		assertEquals(64, title());
		// the first item, the last one (up wraps) and one of the middle group: icon and text of each
		Object[][] items = { { 0, 0, g.sprites[19] }, { -1, 30, g.digits[19] }, { -7, 23, g.digits[12] } };
		for (Object[] item : items) {
			// Back returns to the last item's entry, so the ups add up: 0 stays on act 0, one up
			// wraps to act 30, seven more reach act 23.
			for (int i = 0; i > (Integer) item[0]; i--) {
				Game.tap(-1);
			}
			int act = (Integer) item[1], entry = Globals.pc;
			assertEquals(act, act());
			Game.tap(-5);
			// Each item opens the shared page at 57, titled 117, showing text 31 plus the item's
			// act.
			assertEquals(57, Globals.pc);
			assertEquals(117, title());
			assertEquals("the title is the item's name", act, Globals.iconIdx);
			assertSame(item[2], Globals.activeIcon);
			assertTrue(g.getText(31 + act).startsWith(Globals.textLines[0]));
			Game.tap(-7);
			assertEquals(entry, Globals.pc);
		}
		Game.tap(-7);
		assertEquals(64, act());
	}

	@Test
	public void highScoreTableShowsTheEightDefaultsOfANewRecordStore() {
		toMainMenu();
		// A new record store fills the first sixteen text lines with eight name and score pairs.
		choose(101);
		assertEquals(101, title());
		assertArrayEquals(new String[] { "XAV", "3000", "JUL", "2500", "DAV", "2250", "EMI", "2000", "ALX", "1750",
				"RIC", "1500", "JON", "1250", "BER", "1000" }, Arrays.copyOf(Globals.textLines, 16));
	}

	@Test
	public void soundToggleFlipsItsLabelAndPlaysTheMenuMusicThroughMmapi() {
		toMainMenu();
		moveTo(62);
		int y = highlightY();
		// The row end with sound off, compared after each toggle.
		int[] off = rowEnd(y);

		// the emulator has no audio device here: the menu music cannot start, the game goes on
		Game.tap(-5);
		assertTrue(g.actions.isSoundOn());
		int[] on = rowEnd(y);
		assertFalse("On drawn in place of Off", Arrays.equals(off, on));
		Game.tap(-5);
		assertFalse(g.actions.isSoundOn());
		assertArrayEquals(off, rowEnd(y));

		// with a player that works, turning sound on plays the menu music in a loop at 25 %
		List<String> calls = new Vector<>();
		// The proxy's state follows start and stop, and int-returning calls report it.
		int[] state = { Player.PREFETCHED };
		VolumeControl volume = (VolumeControl) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { VolumeControl.class }, (proxy, m, args) -> {
					calls.add(m.getName() + " " + Arrays.toString(args));
					return m.getReturnType() == int.class ? 0 : null;
				});
		Player music = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Player.class },
				(proxy, m, args) -> {
					calls.add(m.getName() + " " + Arrays.toString(args));
					state[0] = m.getName().equals("start") ? Player.STARTED
							: m.getName().equals("stop") ? Player.PREFETCHED : state[0];
					if (m.getReturnType() == int.class || m.getReturnType() == long.class) {
						return m.getReturnType() == int.class ? (Object) state[0] : (Object) 0L;
					}
					return m.getName().equals("getControl") ? volume : null;
				});
		((Player[]) Game.get(g.actions, "players"))[14] = music;
		// The recorded order shows the loop count and the volume are set before start.
		Game.tap(-5);
		assertEquals(Arrays.asList("setLoopCount [-1]", "getControl [VolumeControl]", "setLevel [25]", "start null"),
				calls);
		assertTrue(g.actions.isPlaying(14));
		assertFalse(Arrays.equals(off, rowEnd(y)));
		// Turning sound off calls stop, which sets the proxy's state back to PREFETCHED.
		Game.tap(-5);
		assertEquals(Player.PREFETCHED, state[0]);
		assertFalse(g.actions.isPlaying(14));
		assertArrayEquals(off, rowEnd(y));
	}
}

/*
 * Tests the 63-byte high-score record in storage slot 0: a version byte, eight names in three-byte
 * slots from offset 1, eight little-endian scores from 25, then saved level, lives and score at
 * 57, 58 and 59. All tests share one game started once, so each sets the storage or fields it
 * checks before calling loadScores, saveScores, assessScore or insertScore.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import app.deck.BaseCanvas;

/** The rules of the 63-byte high-score record (PlayTest plays the table after a game). */
public class ScoreTableTest {
	static Globals g;

	/**
	 * The defaults loadScores falls back to when the record is rejected.
	 */
	static final String[] NAMES = { "XAV", "JUL", "DAV", "EMI", "ALX", "RIC", "JON", "BER" };

	static final int[] SCORES = { 3000, 2500, 2250, 2000, 1750, 1500, 1250, 1000 };

	@BeforeClass
	public static void startGame() {
		g = Game.start(false);
	}

	/**
	 * Reads four bytes low first, so 70000 (0x00011170) has 0x70 at index i.
	 */
	static int scoreAt(byte[] record, int i) {
		return record[i] & 255 | (record[i + 1] & 255) << 8 | (record[i + 2] & 255) << 16 | (record[i + 3] & 255) << 24;
	}

	@Test
	public void aRecordOfAnotherVersionOrLengthGivesTheDefaults() {
		byte[] record = new byte[63];
		// Right length but version 2; the second record has version 1 but only 62 bytes.
		record[0] = 2;
		byte[] short62 = new byte[62];
		short62[0] = 1;
		for (byte[] bad : new byte[][] { record, short62 }) {
			BaseCanvas.writeStorage(0, bad);
			// Set to 3 so the test sees a rejected record reset it to -1.
			Globals.savedLevel = 3;
			g.loadScores();
			assertArrayEquals(NAMES, g.highNames);
			assertArrayEquals(SCORES, g.highScores);
			assertEquals(-1, Globals.savedLevel);
			assertFalse(Globals.isSaved());
		}
	}

	@Test
	public void scoresAndTheSavedGameRoundTripThroughTheRecord() {
		g.highNames = new String[] { "AB", "C", "DEF", "GHI", "JKL", "MNO", "PQR", "STU" };
		g.highScores = new int[] { 70000, 600, 500, 400, 300, 200, 100, 0 };
		Globals.savedLevel = 41;
		Globals.savedLives = 2;
		Globals.savedScore = 123456;
		g.saveScores();
		byte[] record = BaseCanvas.readStorage(0);
		assertEquals(1, record[0]);
		// Short names are padded with zero bytes to three.
		assertArrayEquals(new byte[] { 'A', 'B', 0, 'C', 0, 0 }, Arrays.copyOfRange(record, 1, 7));
		assertEquals(70000, scoreAt(record, 25));
		assertEquals(0x70, record[25]);
		assertEquals(41, record[57]);
		assertEquals(2, record[58]);
		assertEquals(123456, scoreAt(record, 59));

		// Cleared first so every value checked below must come from the record.
		g.highNames = new String[8];
		g.highScores = new int[8];
		Globals.savedLevel = Globals.savedLives = Globals.savedScore = 0;
		g.loadScores();
		assertArrayEquals(new String[] { "AB", "C", "DEF", "GHI", "JKL", "MNO", "PQR", "STU" }, g.highNames);
		assertArrayEquals(new int[] { 70000, 600, 500, 400, 300, 200, 100, 0 }, g.highScores);
		assertEquals(41, Globals.savedLevel);
		assertEquals(2, Globals.savedLives);
		assertEquals(123456, Globals.savedScore);
		assertTrue(Globals.isSaved());
	}

	@Test
	public void aScoreEqualToAnEntryRanksAboveItAndTheLastDropsOff() {
		g.highNames = NAMES.clone();
		g.highScores = SCORES.clone();
		assertTrue("a tie with the last qualifies", g.assessScore(1000));
		assertFalse(g.assessScore(999));
		// Lowercase input is stored upper-cased, and the new 2000 goes above the old one at index
		// 3, pushing 1000 off the end.
		g.insertScore("new", 2000);
		assertEquals(3, Globals.newRank);
		assertArrayEquals(new String[] { "XAV", "JUL", "DAV", "NEW", "EMI", "ALX", "RIC", "JON" }, g.highNames);
		assertArrayEquals(new int[] { 3000, 2500, 2250, 2000, 2000, 1750, 1500, 1250 }, g.highScores);
		g.insertScore("top", 3001);
		assertEquals(0, Globals.newRank);
		assertEquals("TOP", g.highNames[0]);
		assertEquals("XAV", g.highNames[1]);
	}
}

package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The level file as Stage reads it, and the count of bricks that end a level. */
public class StageTest {
	/** A level file: header, then per level its length and body (8 x 16 cells, colours, meteors). */
	static byte[] levels(short[]... cells) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(0);
		out.writeByte(1);
		out.writeShort(cells.length);
		out.writeUTF("Bricks");
		out.writeUTF("Deck");
		// A non-ASCII credit checks that writeUTF's modified UTF-8 is read back.
		out.writeUTF("Caf\u00e9");
		for (int lv = 0; lv < cells.length; lv++) {
			// Level length in bytes, which lets Stage skip earlier levels: 6 + 256 cells + 12
			// colours + 1 + 2 = 277.
			out.writeShort(277);
			out.writeShort(lv);
			out.writeShort(8);
			out.writeShort(16);
			for (int i = 0; i < 128; i++) {
				out.writeShort(i < cells[lv].length ? cells[lv][i] : 0);
			}
			// Adding lv makes the levels differ, so 0xFF102031 shows that level 1 was read.
			out.writeInt(0xFF102030 + lv);
			out.writeInt(0xFF405060);
			out.writeInt(0xFF708090);
			out.writeByte(2 * lv);
			out.writeShort(5 * lv);
		}
		return bytes.toByteArray();
	}

	@Test
	public void readsTheChosenLevel() throws IOException {
		Stage s = new Stage(1, levels(new short[] { 1, 2 }, new short[] { 0, 9 | 64, 11 | 4 << 8 }));
		assertEquals("Bricks", s.title);
		assertEquals("Caf\u00e9", s.credits);
		assertEquals(8, s.width);
		assertEquals(16, s.height);
		assertEquals(128, s.cells.length);
		assertEquals(9 | 64, s.getCell(0, 1));
		assertEquals(11 | 4 << 8, s.getCell(0, 2));
		// Row then column: (15, 7) is index 15*8+7 = 127, the last cell.
		assertEquals(0, s.getCell(15, 7));
		assertEquals(0xFF102031, s.topColor);
		assertEquals(0xFF405060, s.middleColor);
		assertEquals(0xFF708090, s.bottomColor);
		assertEquals(2, s.difficulty);
		assertEquals(5, s.checksum);
	}

	@Test
	public void countsTheBricksToClear() throws IOException {
		// plain, two hits, with an item: 1 each; spreading 22, 23, 24: 18, 6, 2 (what they grow
		// into); hard 17 and one-way 26/27 are not counted, with hit bits or an item neither
		Stage s = new Stage(0, levels(new short[] { 1, 9 | 64, 11 | 4 << 8, 22, 23, 24, 0, 17, 26, 27, 17 | 64,
				26 | 1 << 8, 27 | 128 }));
		s.tallyCells();
		// 1 + 1 + 1 + 18 + 6 + 2 = 29.
		assertEquals(29, s.getMoveCount());
	}
}

/*
 * Parses one level out of a packed level file, then serves as the live grid and tracks moves and
 * score as tiles are cleared. The constructor reads the header and three strings, skips earlier
 * levels by their size prefixes, and fills the cells, three colors, difficulty and checksum using
 * big-endian readers. Each cell packs a tile in its low byte and a correction in its high byte.
 * The correction's low six bits give a range and its upper bits a count.
 */
package unnamed;

import java.io.ByteArrayInputStream;

public final class Stage {
	public int moveCount;

	private int version;

	public String title, author, credits;

	public int width, height; 
	public short cells[];

	public int topColor, middleColor, bottomColor;

	public byte difficulty;
	public short checksum;

	/* reads the header, skips the preceding levels and reads level levelNumber */
	public Stage(int levelNumber, byte[] data) {
		ByteArrayInputStream is = new ByteArrayInputStream(data);

		readShort(is);
		version = readByte(is);
		readShort(is);

		title = readString(is);
		author = readString(is);
		credits = readString(is);

		short n = readShort(is);

		// Each level is preceded by its byte size, so levelNumber 2 skips two blocks and reads
		// three sizes. One more short after the last size is read and dropped.
		while ((levelNumber--) > 0) {
			skipBytes(is, n);
			n = readShort(is);
		}
		readShort(is);

		width = readShort(is);
		height = readShort(is);
		int len = height * width;
		cells = new short[len];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = readShort(is);
		}

		for (int i = 0; i < 3; i++) {
			switch (i) {
				case 0: {
					topColor = readInt(is);
					break;
				} case 1: {
					this.middleColor = readInt(is);
					break;
				} case 2: {
					bottomColor = readInt(is);
					break;
				}
			}
		}

		difficulty = readByte(is);
		checksum = readShort(is);
	}

	/**
	 * Adds to moveCount without clearing it first, and counts only cells whose low six bits are a
	 * real tile.
	 */
	public void tallyCells() {
		int length = cells.length;
		for (int t, cell, i = 0; i < length; i++) {
			cell = cells[i];

			if (isRealTile(lowBits(cell))) {
				t = lowBits(cell);
				// Tiles 22, 23 and 24 are worth 18, 6 and 2 moves and any other real tile 1;
				// countClearedWeightedTile uses the same weights.
				if (t == 22)
					moveCount += 18;
				else if (t == 23)
					moveCount += 6;
				else if (t == 24)
					moveCount += 2;
				else 
					moveCount++;
			}
		}
	}

	// static level methods


	public static int pack(int value, int correction) {
		return value | correction << 8;
	}

	// value
	public static int lowByte(int cell) {
		return cell & 0xff;
	}

	public static int lowBits(int cell) {
		return cell & 0x3f;
	}

	// correction
	public static int highByte(int cell) {
		return cell >> 8;
	}

	public static int rangeOf(int correction) {
		// Example: packBits(5, 3) gives 5 | 2 << 6 = 133, and for 133 rangeOf gives 7 and
		// decodeCount gives 3.
		return 3 + (correction & 0x3f) - 1;
	}

	public static int decodeCount(int correction) {
		return (correction >> 6) + 1;
	}

	public static int packBits(int bits, int decodeCount) {
		return (bits & 0x3f) | ((decodeCount - 1) << 6);
	}

	/**
	 * Tiles 0, 17, 26 and 27 count towards neither moves nor score.
	 */
	private static boolean isRealTile(int cell) {
		if (cell == 0 || cell == 17 || cell == 26 || cell == 27)
			return false;

		return true;
	}

	public int getMoveCount() { 
		return moveCount;
	}

	public void countClearedTile(int t) {
		if (!isRealTile(t))
			return;
		// Each tile cleared adds 2 to the score; countClearedWeightedTile adds twice the tile's weight.
		GameObject.globals.player.score += (2);
		// Only one move is removed here, whatever the tile's weight.
		moveCount--;
	}

	public void countClearedWeightedTile(int t) {

		// There is no isRealTile check here, so tile 0 still scores 2 and removes one move.
		int weight = 1;
		if (t == 22)
			weight = 18;
		else if (t == 23)
			weight = 6;
		else if (t == 24)
			weight = 2;
		GameObject.globals.player.score += (2*weight); 
		moveCount -= weight;
	}

	public int getCell(int i, int j) {
		// The grid is read as 16 rows of 8 cells, whatever width and height say. Outside it the
		// result is 0, which isRealTile treats as no tile.
		if (i >= 0 && i < 16 && j >= 0 && j < 8)
			return cells[j + i * 8];
		return 0;
	}

	public void setCell(int cell, int i, int j) {
		// Indices are not range-checked here, so callers must keep i below 16 and j below 8.
		cells[j + i * 8] = (short) cell;
	}

	/**	Reads a signed big-endian 16-bit value	*/
	public final short readShort(ByteArrayInputStream is) {
		return (short) ((is.read() << 8) + (is.read() << 0));
	}

	public final byte readByte(ByteArrayInputStream is) {
		return (byte) is.read();
	}

	/*Reads unsigned 16-bit value*/
	public final int readUnsignedShort(ByteArrayInputStream is) {
		return ((is.read() & 0xff) << 8) | ((is.read() & 0xff) << 0);
	}

	/**	Reads a length-prefixed modified UTF-8 string	*/
	public final String readString(ByteArrayInputStream is) {
		int len = readUnsignedShort(is);
		StringBuffer buffer = new StringBuffer(len);
		byte[] ba = new byte[len];
		is.read(ba, 0, len);

		int i = 0, c;
		// Lead bytes below 0x80 give one char, 0xC0 to 0xDF start two bytes and 0xE0 to 0xEF
		// three. Each continuation byte adds its low six bits.
		while (i < len) {
			int v0 = ba[i] & 0xFF;
			switch (v0 >> 4) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					i++;
					buffer.append((char) v0);
					break;
				case 12:
				case 13:
					i += 2;
					c = (((v0 & 0x1F) << 6) | ((ba[i - 1]) & 0x3F));
					buffer.append((char) c);
					break;
				case 14:
					i += 3;
					c = (((v0 & 0x0F) << 12) | ((ba[i - 2] & 0x3F) << 6) | ((ba[i - 1] & 0x3F) << 0));
					buffer.append((char) c);
					break;
			}
		}
		return buffer.toString();
	}

	// Readers in the manner of DataInputStream
	/** Skips over and discards 'len' of bytes of data from this input stream.*/
	public long skipBytes(ByteArrayInputStream is, long len) {
		long skip = len;
		byte[] skipbuf = new byte[2048];
		// Reads in chunks of at most 2048 and stops early when the stream ends, so the return
		// value is the count actually skipped.
		while (len > 0) {
			int num = is.read(skipbuf, 0, (int) Math.min(2048, len));

			if (num < 0) {
				break;
			}
			len -= num;
		}

		return skip - len;
	}

	public final int readInt(ByteArrayInputStream is) {
		// The first byte read becomes the top eight bits.
		return ((is.read() << 24) + (is.read() << 16) + (is.read() << 8) + (is.read() << 0));
	}
	
}

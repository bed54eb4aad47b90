package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/* Resource pack file format:

	(byte) low bit selects the width of a resource size: 0 - 2 bytes, 1 - 4 bytes
	(uint16) number of resources
	(uint16/uint32) resource sizes*n
	(byte*n) flags for the entries in pack

	(uint32) data size
	(byte*) data

	Note: resources in pack are concatenated in the order of their sizes
*/

public class SpriteBank {

	private static SpriteBank instance = null;

	/** Resource sizes */
	public static int entrySizes[];
	/** Resource flags */
	public static byte resourceFlags[];
	/** Resource data */
	public static byte data[];
	/** Index (of resource pack) of currently loaded resource pack */
	public static int packIndex = -1;
	/** Offset of the found chunk's data from the start of the image */
	static private int headerSize;
	/** Description flags of the last loaded sprite set */
	public static boolean scale[];

	public static byte configTypes[];
	public static short configValues[];
	static private StringBuffer sbCache = new StringBuffer(8);

	private SpriteBank() {
	}

	private static SpriteBank getInstance() {
		if (instance == null)
			instance = new SpriteBank();
		return instance;
	}

	public static Sprite[] create(int scheme) {
		return create(scheme, null);
	}

	/* here images for sprite are loaded */
	public static Sprite[] create(int scheme, byte[] palette) {
		try {
			DataInputStream is = openStream(scheme);

			char imageId = is.readChar();
			is.readByte();

			// The stored length includes four header bytes that were already read, so they are
			// subtracted from the buffer size.
			byte data[] = new byte[is.readShort() - 4];

			int descriptionBits = is.readChar();
			int nSprites = is.readChar();

			is.readFully(data);

			if (scale == null) {
				scale = new boolean[17];
				configTypes = new byte[10];
				configValues = new short[10];
			}

			// Only the low 12 bits hold the sprite count.
			nSprites &= 0xfff;

			for (int j = 0; j < 16; j++) {
				// A cleared bit sets the flag; bit 16 is never written by this loop.
				scale[j] = ((descriptionBits >> j) & 1) == 0;
			}

			int t_index = 0;
			int bits = 5;

			for (int index = 0; index < 3; index++) {
				for (int k = 0; k < ((index == 0) ? 2 : 4); k++) {
					// bytes per field: 0 - absent, 1 - byte, 2 - short
					configTypes[t_index++] = (byte) (scale[index] ? ((scale[bits++]) ? 2 : 1) : 0);
				}
			}

			Sprite b[] = new Sprite[nSprites];

			for (int j = 0; j < b.length; j++)
				b[j] = new Sprite();

			Sprite.setImages(b, imageId, palette);

			int offset, shift;

			// each field is stored as a column holding the values of all sprites
			for (int j = 0; j < b.length; j++) {
				offset = 0;
				for (int k = 0; k < configValues.length; k++) {
					int value = 0;
					shift = configTypes[k] - 1;
					if (shift >= 0) {
						// A field's column holds one value per sprite, so sprite j sits j entries
						// in, and j*2 bytes in for two-byte fields.
						int i = offset + (j << shift);
						if (shift == 0) {
							value = data[i];
							// One-byte fields 0, 1, 6 and 7 are sign-extended and every other
							// field is read unsigned.
							if (k > 1 && k != 6 && k != 7) {
								value &= 0xff;
							}
						} else {
							value = ((data[i + 0] & 0xff) << 8) | (data[i + 1] & 0xff);
						}
						// Moving past the remaining b.length - j entries lands offset on the start
						// of the next field's column.
						offset = i + ((b.length - j) << shift);
					}
					configValues[k] = (short) value;
				}
				b[j].load(configValues);
			}
			return b;
		} catch (Exception e) {
			return null;
		}
	}

	public static Image createImage(byte[] imageData, int imageOffset, int imageLength) {
		Image image = Image.createImage(imageData, imageOffset, imageLength);
		return image;

	}

	public static Image createImage(int index) {
		return createImage(index, null);
	}

	public static Image createImage(int index, byte[] palette) {

		Image image = null;
		selectPack(index);

		int offset;
		byte[] data;

		offset = entryOffset(index &= 0x3ff);
		data = SpriteBank.data;
		// The palette goes in before decoding and the second call puts the original bytes back, so
		// the shared pack data is left as it was.
		swapBytes(data, offset, palette);
		image = createImage(data, offset, entrySizes[index]);
		swapBytes(data, offset, palette);

		return image;
	}

	/* swaps buf with the data of the image's PLTE chunk; a second call restores both */
	private static void swapBytes(byte[] data, int offset, byte[] buf) {
		if (buf == null)
			return;

		int count = 0;
		DataInputStream dataInput = newStream(data, offset, data.length - offset);

		try {
			int size = findChunk(dataInput);

			if (size == -1) {
				return;
			} else {
				// headerSize ends just past the PLTE length and type fields, so this offset points
				// at the first palette byte.
				offset += headerSize;
				int tmp;
				// The whole buffer is copied in and the chunk length is not checked against it.
				for (int i = 0; i < buf.length; i++) {
					tmp = data[offset + count];
					data[offset + count] = buf[i];
					buf[i] = (byte) tmp;
					count++;
				}
			}
		} catch (Exception e) {
			return;
		}
	}

	private static int findChunk(DataInputStream is) throws IOException {
		// Skips the 8-byte PNG signature.
		is.skip(8);
		headerSize = 8;
		while (true) {
			int chunkSize = is.readInt();
			int chunkType = is.readInt();
			headerSize += 8;
			if (1347179589 == chunkType) { // PLTE
				return chunkSize;
			}
			if (1229278788 == chunkType) { // IEND
				break;
			}
			// The extra 4 bytes are the chunk CRC.
			is.skip(chunkSize + 4);
			headerSize += chunkSize + 4;
		}
		return -1;
	}

	/** Returns a copy of the resource's bytes */
	public static byte[] getBytes(int index) {
		byte[] buf;
		selectPack(index);
		buf = new byte[entrySizes[index &= 0x3ff]];

		System.arraycopy(data, entryOffset(index), buf, 0, buf.length);
		return buf;
	}

	/** Like getBytes(int index) but returns the byte stream */
	public static DataInputStream openStream(int index) {
		selectPack(index);
		return newStream(data, entryOffset(index &= 0x3ff), entrySizes[index]);
	}

	public static int entryOffset(int index) {
		int offset = 0;
		// The offset is the sum of every earlier entry's size, so each lookup takes time linear in
		// the index.
		while (--index >= 0)
			offset += entrySizes[index];
		return offset;
	}

	/** index >> 10 is the resource pack index, index & 0x3FF the resource within the pack */
	public static void selectPack(int index) {
		int rpIndex = index >> 10;

		// Pack 0 is never loaded from a file and is only chosen through readHeader with an
		// existing stream.
		if (rpIndex == 0 || rpIndex == packIndex) {
			return;
		}
		// The current pack is freed before the new one is read. If reading fails, packIndex still
		// ends at rpIndex while the arrays stay null or are only partly filled.
		readHeader(null);
		if (rpIndex > 0) {
			try {
				StringBuffer sb = sbCache;
				sb.setLength(0);
				sb.append('/');
				sb.append("RP");
				sb.append(rpIndex);
				sb.append(".rp");

				String cPath = sb.toString();
				DataInputStream is = new DataInputStream(getInstance().getClass().getResourceAsStream(cPath));
				readHeader(is);
				is.close();
			} catch (Exception e) {
			}
		}
		packIndex = rpIndex;
	}

	public static boolean readHeader(DataInputStream is) {
		entrySizes = null;
		resourceFlags = null;
		data = null;

		if (is == null) {
			packIndex = -1;
			return false;
		}
		packIndex = 0;

		try {
			// Shift comes after addition, so flag bit 0 gives 2 bytes and bit 1 gives 4.
			int sizeBytes = 1 + (is.read() & 0x1) << 1;
			int entriesCount = is.readChar();

			byte[] sizes = new byte[entriesCount * sizeBytes];
			is.readFully(sizes);
			entrySizes = new int[entriesCount];
			for (int i = 0, total = 0, p = 0; i < entriesCount; i++) {
				for (int j = sizeBytes - 1; j >= 0; j--)
					entrySizes[i] |= (0xFF & sizes[p++]) << (j << 3);
				total += entrySizes[i];
			}
			resourceFlags = new byte[entriesCount];
			is.readFully(resourceFlags);
			int bitmapSize = is.readInt();
			data = new byte[bitmapSize];
			is.readFully(data);

			return true;
		} catch (Exception e) {
			return false;
		}

	}

	/** Opens a stream over len bytes of data starting at offset */
	public static DataInputStream newStream(byte[] data, int offset, int len) {
		return new DataInputStream(
		new ByteArrayInputStream(data, offset, len));
	}

}

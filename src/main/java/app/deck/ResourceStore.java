/*
 * Loads resources from packs held in memory. The bits of an id above the low ten pick a pack,
 * which activatePack reads from a class-path .rp file through openPack into the static size table
 * and data array. The low ten bits pick a file, whose offset is the sum of the sizes of the files
 * before it. loadBytes, openStream and loadImage switch packs first, and each switch clears the
 * previous pack, so only one pack is held at a time. loadImage can swap a PNG's palette bytes with
 * a color map for the decode, and loadGobs decodes a packed table of per-sprite fields into
 * Sprites that share one image.
 */
package app.deck;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceStore {
	/**
	 * Created lazily so that activatePack has a Class on which to call getResourceAsStream.
	 */
	private static ResourceStore instance;

	/**
	 * Number of the loaded pack, or -1 when none is loaded; ids below 0x400 are taken to belong to
	 * this pack.
	 */
	static int activePack = -1;

	/**
	 * Byte size of each file in the active pack, in file order; the files lie back to back in
	 * packData.
	 */
	static int[] resourceSizes;

	static byte[] packData;

	protected static byte[] resourceFormats;

	/**
	 * Scratch buffers for loadGobs, allocated on the first call and shared by every later call.
	 */
	static boolean[] unpackedFlags;

	static byte[] flagTypes;

	static short[] fieldValues;

	/**
	 * Set by findPaletteChunk to where the palette data starts, relative to the PNG's first byte;
	 * swapPalette reads it straight after.
	 */
	private static int pngOffset;

	private static String resourcePath;

	private static ResourceStore getInstance() {
		if (instance == null) {
			instance = new ResourceStore();
		}
		return instance;
	}

	private ResourceStore() {
	}

	/**
	 * Example: with activePack 2 and resourceId 5, the id becomes 5 | 2048 = 2053, which gives "
	 * resourceId:2053 (pack:2, file:5)".
	 */
	static String describeId(int resourceId) {
		if (activePack != -1 && resourceId < 0x400) {
			resourceId |= (activePack << 10);
		}
		int pack = resourceId >> 10;
		String text = " resourceId:" + resourceId;
		if (pack != 0) {
			text += " (pack:" + pack + ", file:" + (resourceId & 0x3ff) + ")";
		}
		return text;
	}

	public static Sprite[] loadGobs(int id) {
		return loadGobs(id, null);
	}

	/**
	 * Gob header: image resource id, version byte, a length, an unpack mask and a sprite word,
	 * followed by the field table; on any exception the error is logged and null is returned.
	 */
	public static Sprite[] loadGobs(int id, byte[] colorMap) {
		switch (7) {
		case 5:
		case 6:
		case 7:
			break;
		default:
			BaseCanvas.logError(null, "Unsupported GOB_VERSION:7 (must be 5, 6, or 7)");
		}
		Sprite[] sprites;
		try {
			DataInputStream stream = openStream(id);
			char imageId = stream.readChar();
			byte version = stream.readByte();
			if ((version != 7)) {
				String text = "Attempted to load incompatible gob (resourceId=" + id + ")";
				BaseCanvas.logError(null, text + " Gob version is " + version + " instead of "
						+ 7);
			}
			// The length counts the four bytes of mask and sprite word that follow, so only the
			// rest is field data.
			byte[] fieldBytes = new byte[stream.readShort() - 4];
			char unpackMask = stream.readChar();
			char spriteWord = stream.readChar();
			stream.readFully(fieldBytes);
			stream = null; 
			if (unpackedFlags == null) {
				unpackedFlags = new boolean[17];
				flagTypes = new byte[10];
				fieldValues = new short[10];
			}
			// The low 12 bits give the sprite count, at most 4095.
			int spriteCount = spriteWord & 0xfff;
			for (int bit = 0; bit < 16; bit++) {
				// A clear mask bit marks the flag as set.
				unpackedFlags[bit] = (((unpackMask >> bit) & 1) == 0);
			}
			// The ten fields form groups of 2, 4 and 4; flag 0, 1 or 2 says whether a group is
			// stored at all. Each field of a stored group uses the next flag from index 5 on: set
			// means two bytes (type 2), clear means one (type 1). Type 0 fields read as zero.
			int typeIndex = 5;
			int flagIndex = 0;
			for (int group = 0; group < 3; group++) {
				for (int k = 0; k < ((group == 0) ? 2 : 4); k++) {
					flagTypes[flagIndex++] = unpackedFlags[group] ? (unpackedFlags[typeIndex++] ? (byte) 2
							: (byte) 1)
							: (byte) 0;
				}
			}
			int cursor = 0;
			sprites = new Sprite[spriteCount];
			for (int n = 0; n < spriteCount; n++) {
				sprites[n] = new Sprite();
			}
			Sprite.assignImage(sprites, imageId, colorMap);
			for (int n = 0; n < spriteCount; n++) {
				int offset = 0;
				// Fields are stored column by column: each stored field holds spriteCount entries
				// of its width. Example with 3 sprites, field 0 one byte and field 1 two bytes:
				// sprite 1 reads byte 1, then bytes 5 and 6.
				for (int field = 0; field < fieldValues.length; field++) {
					int value = 0;

					int bytesPer = flagTypes[field] - 1;
					if (bytesPer >= 0) {
						int pos = offset + (n << bytesPer);
						if (bytesPer == 0) {
							value = fieldBytes[pos];
							// One-byte values of fields 0, 1, 6 and 7 stay sign-extended; all
							// other fields are read unsigned, 0 to 255.
							if (field > 1 && field != 6 && field != 7) {
								value &= 0xff;
							}
						} else {
							value = ((fieldBytes[pos] & 0xff) << 8) | (fieldBytes[pos + 1] & 0xff);
						}
						// Always moves to the end of this field's column: pos plus the rest of the
						// entries equals the old offset plus spriteCount entries.
						offset = pos + ((spriteCount - n) << bytesPer);
					}
					fieldValues[field] = (short) value;
				}
				// setFields copies the values into the sprite, so the shared buffer can be
				// overwritten for the next sprite.
				sprites[n].setFields(fieldValues);
			}
		} catch (Exception e) {
			BaseCanvas.logError(e, "Resources.getGobs" + describeId(id));
			sprites = null;
		}
		return sprites;
	}

	public static Image createImage(byte[] bytes, int start, int length) {
		return Image.createImage(bytes, start, length);
	}

	public static Image loadImage(int id) {
		return loadImage(id, null);
	}

	/**
	 * Returns null if decoding fails. A non-null colorMap is swapped in for the pack's PNG palette
	 * during the decode and swapped back out afterwards.
	 */
	public static Image loadImage(int id, byte[] colorMap) {
		Image img = null;
		try {
			activatePack(id);
			id &= 1023;
			int offset = resourceOffset(id);
			// This swap puts the map's bytes into packData and the original palette bytes into
			// colorMap; the second call reverses it.
			swapPalette(packData, offset, colorMap);
			try {
				img = createImage(packData, offset, resourceSizes[id]);
			} finally {
				swapPalette(packData, offset, colorMap);
			}
		} catch (Exception e) {
			BaseCanvas.logError(e, "Resources.getImage" + describeId(id));
		}
		return img;
	}

	private static void swapPalette(byte[] bytes, int offset, byte[] colorMap) {
		if (colorMap != null) {
			int numBytes = bytes.length - offset;
			DataInputStream stream = openSlice(bytes, offset, numBytes);
			try {
				int paletteLength = findPaletteChunk(stream);
				if (paletteLength < 0) {
					BaseCanvas
							.logError(null, "In swapPalettes(): no palette chunk found in PNG image");
				}
				// The map must cover the palette data plus the four bytes after it.
				if ((paletteLength + 4) != colorMap.length) {
					BaseCanvas.logError(null, "PNG palette size " + paletteLength + "=3x"
							+ ((paletteLength - 4) / 3) + "+4 is not equal to color map size "
							+ colorMap.length + "=3x" + ((colorMap.length - 4) / 3) + "+4");
				}
				if (paletteLength != -1) {
					int index = 0;
					// The swap covers colorMap.length bytes starting at the palette data.
					int pos = offset + pngOffset;
					while (index < colorMap.length) {
						byte swap = bytes[pos];
						bytes[pos++] = colorMap[index];
						colorMap[index++] = swap;
					}
				}
			} catch (Exception e) {
				BaseCanvas.logError(e, "swapPalettes(): not a valid PNG");
			}
		}
	}

	/**
	 * Walks the PNG chunks until the chunk type taken as the palette or the ending type. Returns
	 * that chunk's data length, or -1 at the end type, and leaves pngOffset pointing at that
	 * chunk's data. A bad signature is logged, but the walk still goes on.
	 */
	private static int findPaletteChunk(DataInputStream stream) throws IOException {
		if (stream.available() >= 8 && (-8552249625308161526L == stream.readLong())) {
		} else {
			BaseCanvas.logError(null, "Resources.getPaletteOffset(): data in stream not PNG");
		}
		int length;
		int type;
		// Example: after the 8 signature bytes, a 13-byte first chunk takes pngOffset to 16, then
		// to 33 after its data and 4 trailing bytes; the next header sets 41.
		pngOffset = 8;
		length = -1;
		boolean foundEnd = false;
		while (!foundEnd) {
			length = stream.readInt();
			type = stream.readInt();
			pngOffset += 8;
			if (1347179589 == type) {
				foundEnd = true;
			} else if (1229278788 == type) {
				// reached the end chunk without a palette
				length = -1;
				foundEnd = true;
			} else {
				stream.skip(length + 4);
				pngOffset += length + 4;
			}
		}
		return length;
	}

	/**
	 * Returns a copy, so changing the result leaves packData unchanged.
	 */
	public static byte[] loadBytes(int id) {
		activatePack(id);
		id &= 1023;
		byte[] bytes = new byte[resourceSizes[id]];
		System.arraycopy(packData, resourceOffset(id), bytes, 0, bytes.length);
		return bytes;
	}

	public static DataInputStream openStream(int id) {
		activatePack(id);
		id &= 1023;
		return openSlice(packData, resourceOffset(id), resourceSizes[id]);
	}

	/**
	 * Sums the sizes of all earlier files, for example sizes {10, 20, 30} and index 2 give 30; the
	 * cost grows with the index.
	 */
	static int resourceOffset(int index) {
		int offset = 0;
		while (--index >= 0) {
			offset += resourceSizes[index];
		}
		return offset;
	}

	public static void setResourcePath(String path) {
		if ((path != null) && (path.length() > 0)) {
			// Example: "maps/a b" becomes "maps_a_b", which gives the pack name "/maps_a_bRP3.rp"
			// for pack 3.
			resourcePath = path.replace('/', '_').replace(' ', '_');
		} else {
			resourcePath = null;
		}
	}

	private static StringBuffer pathBuffer = new StringBuffer(8);

	/**
	 * Pack 0 or the pack already loaded needs no reload. Any other pack first clears the current
	 * data, then loads the pack. activePack is set even if loading failed.
	 */
	static void activatePack(int id) {
		int pack = id >> 10;
		if ((pack != 0) && (pack != activePack)) {
			openPack((DataInputStream) null);
			if (pack > 0) {
				try {
					StringBuffer buffer = pathBuffer;
					buffer.setLength(0);
					buffer.append('/');
					if (resourcePath != null) {
						buffer.append(resourcePath);
					}
					buffer.append("RP");
					buffer.append(pack);
					buffer.append(".rp");
					String s = buffer.toString();
					InputStream inputstream = getInstance().getClass().getResourceAsStream(s);
					if (inputstream == null) {
						String msg = "Fatal error: Class.getResourceAsStream(" + s + ") = null";
						BaseCanvas.logError(null, msg);
					}
					DataInputStream datainputstream = new DataInputStream(inputstream);
					openPack(datainputstream);
					datainputstream.close();
				} catch (Exception exception) {
					BaseCanvas.logError(exception, "Activating resource pack RP" + pack + ".rp");
				}
			}
			activePack = pack;
		}
	}

	/**
	 * Clears the current pack, then reads a new one. Returns false for a null stream, which marks
	 * no pack loaded, or on any decode error after logging it. The stream holds: header byte, file
	 * count, size table, one format byte per file, then the data length and data.
	 */
	public static boolean openPack(DataInputStream stream) {
		switch (4) {
		case 1:
		case 2:
		case 3:
		case 4:
			resourceSizes = null;
			resourceFormats = null;
			packData = null;
			if (stream == null) {
				activePack = -1;
				return false;
			}
			activePack = 0;
			try {
				int header = stream.read();
				if (header < 0) {
					throw new Exception("End of resource pack stream reached on first byte");
				}
				// The version sits in the high nibble; 0 is read as 3, and only 4 is accepted.
				int version = header >> 4;
				if (version == 0) {
					version = 3; 
				}
				if (version != 4) {
					String s = "" + version;
					if (version == 3) {
						s = "1, 2 or 3";
					}
					throw new Exception("Decoding a resource pack of version:" + s
							+ " with build decoder of RESOURCE_PACK_VERSION:"
							+ 4);
				}
				// Bit 0 of the header picks 2-byte (clear) or 4-byte (set) sizes.
				int bytesPerSize = ((header & 1) + 1) << 1;
				char resourceCount = stream.readChar();
				if ((resourceCount < 0) || (resourceCount > 0x3ff)) {
					throw new Exception("Pack has an invalid number of resources:"
							+ (int) resourceCount);
				}
				byte[] sizeBytes = new byte[bytesPerSize * resourceCount];
				stream.readFully(sizeBytes);
				resourceSizes = new int[resourceCount];
				int total = 0;
				int pos = 0;
				for (int r = 0; r < resourceCount; r++) {
					// Big-endian, for example bytes 0x01 0x02 give 258.
					for (int b = bytesPerSize - 1; b >= 0; b--) {
						resourceSizes[r] |= ((0xff & sizeBytes[pos++]) << (b << 3));
					}
					total += resourceSizes[r];
					if ((resourceSizes[r] < 0) || (resourceSizes[r] > 0x400000)) {
						throw new Exception("Pack resource size:" + resourceSizes[r]
								+ " is negative or exceeds maximum size of " + 0x400000);
					}
					if ((total < 0) || (total > 0x1000000)) {
						throw new Exception("Pack size:" + total + " is negative"
								+ " or exceeds maximum size of " + 0x1000000);
					}
				}
				resourceFormats = new byte[resourceCount];
				stream.readFully(resourceFormats);
				packData = new byte[stream.readInt()];
				for (int r = 0; r < resourceCount; r++) {
					// A format byte of -10 is rejected before any data is read.
					if (resourceFormats[r] == -10) {
						throw new Exception(
								"Trying to decode a resource pack using JNG format, JNG is not supported by this implementation");
					}
				}
				stream.readFully(packData);
				return true;
			} catch (Exception e) {
				BaseCanvas.logError(e, "Resources.openPack");
				return false;
			}
		}
		return false;
	}

	public static void closePack() {
		openPack((DataInputStream) null);
	}

	/**
	 * The stream reads straight from the given array, starting at offset.
	 */
	static DataInputStream openSlice(byte[] bytes, int offset, int length) {
		return new DataInputStream(new ByteArrayInputStream(bytes, offset, length));
	}

}

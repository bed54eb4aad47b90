/*
 * Holds one sprite frame: its fields come from a gob table through setFields, and it draws its
 * region of a shared image, mirrored by the transform.
 */
package app.deck;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends GobBase {
	static final short[] flipOffsets = new short[] { 0, 16384, 8192, 24576 };

	public short originX;

	public short originY;

	public short frameCount;

	public short animDelay;

	public short animLength;

	short srcX;

	short srcY;

	public short width;

	public short height;

	public short flags;

	Image image;

	public void paint(Graphics graphics, int x, int y, int transform) {
		BaseCanvas.currentCall = "Gob.paint()";
		// Transform bit 2 mirrors the origin horizontally: originX -4 and width 10 draw at x-4
		// normally and at x-6 when mirrored; bit 1 does the same vertically.
		int drawX = x + ((transform & 2) == 0 ? originX : -(originX + width));
		int drawY = y + ((transform & 1) == 0 ? originY : -(originY + height));
		short w = width;
		short h = height;
		short sx = srcX;
		short sy = srcY;
		if (w > 0 && h > 0) {
			// Anchor 20 is TOP | LEFT, so drawX and drawY give the top-left corner.
			graphics.drawRegion(image, sx, sy, w, h, transform, drawX, drawY, 20);
		}
		BaseCanvas.currentCall = null;
	}

	static void assignImage(Sprite[] sprites, int id, byte[] colorMap) {
		// Loads the image once and gives it to every sprite in the set.
		Image image = ResourceStore.loadImage(id, colorMap);
		for (int n = 0; n < sprites.length; n++) {
			sprites[n].image = image;
		}
	}

	/**
	 * Values come in the gob table's field order, fields 0 to 9.
	 */
	void setFields(short[] values) {
		originX = values[0];
		originY = values[1];
		srcX = values[2];
		srcY = values[3];
		width = values[4];
		height = values[5];
		flags = values[6];
		frameCount = values[7];
		animDelay = values[8];
		animLength = values[9];
	}

	Sprite() {
	}

}

package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils (not served by any registry): getDirectGraphics
 * returns a DirectGraphics that draws pixel arrays with MIDP 2 Graphics.drawRGB. Manipulations
 * (flips, rotations) are not supported; the caller uses none.
 */
public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public int getNativePixelFormat() {
				return 888;
			}

			public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength,
					int x, int y, int width, int height, int manipulation, int format) {
				// The manipulation argument is ignored here; the Nokia class flips and rotates by
				// it.
				g.drawRGB(pixels, offset, scanlength, x, y, width, height, format == 8888 && transparency);
			}

			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
					int x, int y, int width, int height, int manipulation, int format) {
				int[] argb = new int[pixels.length];
				for (int i = 0; i < pixels.length; i++) {
					int p = pixels[i];
					// 0x0RGB: each 4-bit channel is repeated to 8 bits
					argb[i] = 0xff000000 | (p & 0xf00) * 0x1100 | (p & 0xf0) * 0x110 | (p & 0xf) * 0x11;
				}
				g.drawRGB(argb, offset, scanlength, x, y, width, height, false);
			}
		};
	}
}

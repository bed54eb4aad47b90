package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics (not served by any registry): only the members
 * DitherRenderer calls. DirectUtils hands out one that draws through MIDP 2 Graphics.drawRGB.
 */
public interface DirectGraphics {
	/** 888 (int RGB), 8888 (int ARGB) or 444 (short RGB). */
	int getNativePixelFormat();

	void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format);

	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format);
}

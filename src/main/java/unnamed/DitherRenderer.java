package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.deck.BaseCanvas;

/**
 * Paints color gradients with ordered dithering.
 */
public class DitherRenderer implements Renderable {
	
	/** Threshold values of the dithering, loaded on first use. */
	private static byte[] ditherMatrix;
	
	/**
	 * Paints a gradient from the start to the end color into the given area.
	 * A strip of at most 4 pixels is rendered into an offscreen image
	 * and then stamped over the whole area.
	 * @param start starting RGB color.
	 * @param end the final RGB color.
	 * @param flip true if the color changes along the x axis, false for the y axis.
	 */
	public void paint(Graphics graphics, int sx, int sy, int width, int height,
								int start, int end, boolean flip) {
		if (width == 0 || height == 0) {
			return;
		}

		if (ditherMatrix == null) {
			ditherMatrix = BaseCanvas.loadBytes("\0\200\40\240\10\210\50\250\300\100\340\140\310\110\350\150\60\260\20\220\70\270\30\230\360\160\320\120\370\170\330\130\14\214\54\254\4\204\44\244\314\114\354\154\304\104\344\144\74\274\34\234\64\264\24\224\374\174\334\134\364\164\324\124");
		}
		
		int spread;
		int tailSize;

		/* The size along which the color changes, and the other one: */
		if (flip) {
			spread = width;
			tailSize = height;
		} else {
			spread = height;
			tailSize = width;
		}
		int remaining = tailSize;
		
		/* The strip is at most 4 pixels thick: */
		tailSize = Math.min(4, tailSize);
		
		int bufferImageWidth = (flip) ? spread : tailSize;
		int bufferImageHeight = (flip) ? tailSize : spread;

		Image bufferImage = Image.createImage(bufferImageWidth, bufferImageHeight);
		DirectGraphics direct = DirectUtils.getDirectGraphics(
												bufferImage.getGraphics());

		/* One line of pixels, as 888/8888 ints or else as 444 shorts: */
		int[] bufferArray = null;
		short[] bufferArrayShort = null;
		
		int format = direct.getNativePixelFormat();
		int channelBits;
		if (format != 888 && format != 8888) {
			bufferArrayShort = new short[tailSize];
			channelBits = 4;
			format = 444;
		} else {
			bufferArray = new int[tailSize];
			channelBits = 8;
		}

		int skipBits = 8 - channelBits;
		
		/* Step between two representable channel values: */
		int inchr = 1 << skipBits;
		
		/* Bits below the channel depth: */
		int fractMask = inchr - 1;

		/* Bits kept at the channel depth: */
		int differenceMask = 0xff & ~fractMask;

		/* Start colors and their differences to the end colors: */
		int red = ((start >> 16) & differenceMask);
		int green =((start >> 8) & differenceMask);
		int blue = (start & differenceMask);
		int finalr = ((end >> 16) & differenceMask) - red;
		int finalg = ((end >> 8) & differenceMask) - green;
		int finalb = (end & differenceMask) - blue;

		for (int i = 0; i < spread; i++) {

			/* Linear interpolation. */
			int denominator = Math.max(1, spread - 1);// Avoids division by 0.
			int r = red + finalr * i / denominator;
			int g = green + finalg * i / denominator;
			int b = blue + finalb * i / denominator;
			int rf0 = r & fractMask;
			int gf0 = g & fractMask;
			int bf0 = b & fractMask;

			r -= rf0;
			g -= gf0;
			b -= bf0;

			/* Fractions scaled to the range of the thresholds: */
			int rf = rf0 << (8 - skipBits);
			int bf = bf0 << (8 - skipBits);
			int gf = gf0 << (8 - skipBits);

			for (int c = 0; c < tailSize; c++) {
				/* Find the matrix element for this pixel: */
				int matrixIndex = (flip) ? ((i & 7) + (c << 3)) : (c + ((i & 7) << 3));
				int mask = ditherMatrix[matrixIndex] & 255;

				/* Round up where the fraction exceeds the threshold: */
				int r2 = r + (rf > mask ? inchr : 0);
				int g2 = g + (gf > mask ? inchr : 0);
				int b2 = b + (bf > mask ? inchr : 0);
				
				/* Fully opaque 8 bit per channel pixel: */
				if (bufferArray != null) {
					bufferArray[c] = 0xff000000 | ((r2 > 255 ? 255 : r2) << 16)
							| ((g2 > 255 ? 255 : g2) << 8) | (b2 > 255 ? 255 : b2);
				} else {
					//    R    G    B
					// 0x0f00 0x00f0 0x000f
					bufferArrayShort[c] = (short) (
							(((r2 > differenceMask ? differenceMask : r2) & 240) << 4)
							| (g2 > differenceMask ? differenceMask : g2) & 240
							| (((b2 > differenceMask ? differenceMask : b2) & 240) >> 4));
				}
			}

			/* The line is one pixel thick across the gradient: */
			int sw, dw, sh, dh;

			if (flip) {
				sw = 1;
				sh = tailSize;
				dw = i;
				dh = 0;
			} else {
				sw = tailSize;
				sh = 1;
				dw = 0;
				dh = i;
			}
			
			if (bufferArray != null) {
				direct.drawPixels(bufferArray, false, 0, sw, dw, dh, sw, sh, 0, format);
			} else {
				direct.drawPixels(bufferArrayShort, false, 0, sw, dw, dh, sw, sh, 0, format);
			}
		}
		
		/* Stamps the strip over the whole area: */
		int savecx = graphics.getClipX();
		int savecy = graphics.getClipY();
		int savecw = graphics.getClipWidth();
		int savech = graphics.getClipHeight();

		graphics.clipRect(sx, sy, width, height);
		while (remaining > 0) {
			graphics.drawImage(bufferImage, sx, sy, Graphics.LEFT | Graphics.TOP);
			remaining -= tailSize;
			if (flip) {
				sy += tailSize;
			} else {
				sx += tailSize;
			}
		}
		graphics.setClip(savecx, savecy, savecw, savech);
	}
}

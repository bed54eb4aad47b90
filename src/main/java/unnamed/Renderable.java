package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a window of size w x h with the given camera offset; invert chooses a mirrored draw.
 */
public interface Renderable {
  void paint(Graphics g, int x, int y, int w, int h, int cameraX, int cameraY, boolean invert);
}

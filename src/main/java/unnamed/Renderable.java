package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Fills the w x h area at x, y with a gradient from startColor to endColor, along x when horizontal, else along y.
 */
public interface Renderable {
  void paint(Graphics g, int x, int y, int w, int h, int startColor, int endColor, boolean horizontal);
}

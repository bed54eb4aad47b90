/*
 * Collects sprites with positions, flip values and optional trims, then draws them all in the
 * order they were added in one pass. Items live in parallel arrays that double when full. With
 * double buffering, draw swaps in the other buffer and empties it, so the just-drawn list is kept
 * aside until the next draw while new items go into the emptied buffer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.deck.BaseCanvas;

/**
 * Queue of sprites drawn in one call. With doubleBuffered set, a second buffer is kept and the two are
 * swapped after each draw, so two lists can be alternated.
 */
public final class DrawList {
  private BaseCanvas renderer;
  private Sprite[] items;
  // 8 shorts per item: x, y, flip, region flag, then left, top, right and bottom trims
  private short[] params;
  private int count;
  private boolean doubleBuffered;
  private Sprite[] savedItems;
  private short[] savedParams;
  private int savedCount;

  public DrawList(BaseCanvas renderer, boolean doubleBuffered) {
    this.renderer = renderer;
    this.grow(16);
    if (this.doubleBuffered = doubleBuffered) {
      // The first arrays become the saved buffer and a second set is made for the active one, so
      // both buffers exist before any swap.
      this.swapBuffers();
      this.grow(16);
    }
  }

  private void grow(int newCapacity) {
    Sprite[] newItems = new Sprite[newCapacity];
    short[] newParams = new short[newCapacity * 8
                                 ];

    // Only the live entries are copied, with eight params each.
    if (this.count > 0) {
      System.arraycopy(items, 0, newItems, 0, this.count);
      System.arraycopy(this.params, 0, newParams, 0, this.count * 8);
    }
    this.items = newItems;
    this.params = newParams;
  }

  public void swapBuffers() {
    Sprite[] tempItems = this.items;
    this.items = this.savedItems;
    this.savedItems = tempItems;

    short[] tempParams = this.params;
    this.params = this.savedParams;
    this.savedParams = tempParams;

    int tempCount = this.count;
    this.count = this.savedCount;
    this.savedCount = tempCount;
  }

  public void add(Sprite item, int x, int y, int z) {
    if (this.count == this.items.length) {
      // Capacity doubles, so 16 grows to 32 on the seventeenth add.
      this.grow(this.items.length * 2);
    }
    this.items[this.count] = item;
    int offset = this.count * 8
    ;
     // Region flag 0 marks a plain draw; addWithRegion overwrites it.
     this.params[offset + 3] = 0;
    this.params[offset + 0] = (short) x;
    this.params[offset + 1] = (short) y;
    this.params[offset + 2] = (short) z;
    ++this.count;
  }

  public void addWithRegion(Sprite item, int x, int y, int z, int trimLeft, int trimTop, int trimRight, int trimBottom) {
    this.add(item, x, y, z);
    int lastIndex = (this.count - 1) * 8
    ;
     this.params[lastIndex + 3] = 1;
    this.params[lastIndex + 4] = (short) trimLeft;
    this.params[lastIndex + 5] = (short) trimTop;
    this.params[lastIndex + 6] = (short) trimRight;
    this.params[lastIndex + 7] = (short) trimBottom;
  }

  public void clear() {
    this.count = 0;
    this.savedCount = 0;
  }

  public void draw(Graphics g) {
    this.renderer.resetClip(g);

    int idx = 0;
    int paramOffset = 0;
    int total = this.count;

    while (idx < total) {
      Sprite spr = this.items[idx];
      if (spr != null) {
        if (this.params[paramOffset + 3] == 0) {
          spr.drawAt(g, this.params[paramOffset + 0], this.params[paramOffset + 1], this.params[paramOffset + 2]);
        } else {
          spr.drawTrimmed(g, this.params[paramOffset + 0], this.params[paramOffset + 1], this.params[paramOffset + 2],
                  this.params[paramOffset + 4], this.params[paramOffset + 5], this.params[paramOffset + 6], this.params[paramOffset + 7]);
          // After a trimmed item the clip is reset only when the next item is untrimmed; the reset
          // after the loop covers the last item.
          if (!(idx + 1 >= total) && this.params[paramOffset + 8 + 3] == 0) {
            this.renderer.resetClip(g);
          }
        }
      }
      ++idx;
      paramOffset += 8;
    }

    this.renderer.resetClip(g);
    // Swapping before zeroing count empties the other buffer for new items, while the drawn one
    // keeps its count in savedCount.
    if (this.doubleBuffered) {
      this.swapBuffers();
    }
    this.count = 0;
  }

  public void drawBackground(Graphics g, Image bg) {
    // Anchor 20 is Graphics.TOP | LEFT, which puts the image's top-left corner at the origin.
    g.drawImage(bg, 0, 0, 20);
  }
}

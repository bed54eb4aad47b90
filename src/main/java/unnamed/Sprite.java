/*
 * Describes one frame cut from a shared Image: a draw offset (x, y), a source region (srcX, srcY,
 * width, height) and a collision box with padLeft and padTop as its offset and padRight and
 * padBottom as its size. Flip bit 2 mirrors horizontally and bit 1 vertically, both when drawing
 * through drawRegion and when the getFlipped methods mirror offsets for the collision tests.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.deck.GobBase;

public class Sprite extends GobBase {
  public Image image;
  public short x;
  public short y;
  public short width;
  public short height;
  public short padLeft;
  public short padTop;
  public short padRight;
  public short padBottom;
  public short srcX;
  public short srcY;
  private static int seed = 55524;

  public static final short[] FLIP_MASKS
          ;

  static {
    FLIP_MASKS = new short[]{0, 16384, 8192, 24576};
  }

  /**
   * Shrinks the source region by the given margins for one draw, then restores all four fields so
   * the sprite is unchanged afterwards; the draw position shifts by the left and top trims,
   * mirrored when flipped.
   */
  public void drawTrimmed(Graphics g, int x, int y, int flip, int padLeft, int padTop, int padRight, int padBottom) {
    this.srcX += padLeft;
    this.srcY += padTop;
    this.width -= padLeft + padRight;
    this.height -= padTop + padBottom;
    this.drawAt(g, x + (((flip & 2) == 0) ? padLeft : -padLeft), y + (((flip & 1) == 0) ? padTop : -padTop), flip);
    this.srcX -= padLeft;
    this.srcY -= padTop;
    this.width += padLeft + padRight;
    this.height += padTop + padBottom;
  }

  public final int getFlippedX(int flip){
    if( (flip & 2) == 0)
    {
      return x + padLeft;
    }
    else
    {
     // When mirrored, the box starts at the negated far edge: x 2, padLeft 3 and padRight 10 give
     // -15.
     return -(x + padLeft + padRight); 
    }
  }
  
  public final int getFlippedY(int flip)
  {
    if( (flip & 1) == 0)
    {
      return y + padTop;
    }
    else
    {
      return -(y + padTop + padBottom);
    }
  }

  
public static boolean rectsOverlap(int rectX, int rectY, int rectWidth, int rectHeight, int otherX, int otherY, int otherWidth, int otherHeight)
  {
    // Empty or negative sizes never collide.
    if( rectWidth <=0  || rectHeight <=0
     || otherWidth <=0  || otherHeight <=0) return false;
    
    int rectRight = rectX + rectWidth;
    int rectBottom = rectY + rectHeight;
    
    int otherRight = otherX + otherWidth;
    int otherBottom = otherY + otherHeight;
    
    // Rectangles that only touch at an edge count as apart: a box from 0 to 10 and one starting at
    // 10 do not overlap.
    boolean separatedRight = (otherRight >= otherX && otherRight <= rectX);
    boolean separatedBottom = (otherBottom >= otherY && otherBottom <= rectY);
    boolean separatedLeft = (rectRight >= rectX && rectRight <= otherX);
    boolean  separatedTop= (rectBottom >= rectY && rectBottom <= otherY);
    
    return !(separatedRight || separatedBottom || separatedLeft || separatedTop);
    
  }

  public boolean collidesWith(int x, int y, int flip, int otherX, int otherY, int otherWidth, int otherHeight)
  {
    return rectsOverlap(x + getFlippedX(flip), y + getFlippedY(flip), padRight, padBottom, otherX, otherY, otherWidth, otherHeight);
  }
  
  public boolean collidesWithSprite(int x, int y, int flip, Sprite other, int otherX, int otherY, int otherFlip)
  {
    return collidesWith(x, y, flip, otherX + other.getFlippedX(otherFlip), otherY + other.getFlippedY(otherFlip), other.padRight, other.padBottom);   
  }
  
  public void drawAt(Graphics g, int x, int y, int flip)
  {
    // When mirrored, the offset is negated and the width subtracted, so the image flips around the
    // given point.
    int drawX = x + (((flip & 2) == 0) ? this.x :  -(this.x + width));
    int drawY = y + (((flip & 1) == 0) ? this.y:  -(this.y + height));
    
    int w = width;
    int h = height;
    int srcX = this.srcX;
    int srcY = this.srcY;
    
    if (w > 0 && h > 0) {
      // Anchor 20 is TOP | LEFT; zero-sized regions, such as one trimmed away entirely, are
      // skipped.
      g.drawRegion(image, srcX, srcY, w, h, flip, drawX, drawY, 20);
    }
  }

  public static void setImages(Sprite[] sprites, int imgId, byte[] data)
  {
   Image image;
   image = SpriteBank.createImage(imgId, data);
   // Every sprite in the array shares the single image created here.
   for (int i=0; i < sprites.length; i++)
   {
     sprites[i].image = image;
   }
  }
  
  public void load(short[] data)
  {
    // Reads ten shorts in this order: offset, source position, size, collision offset, collision
    // size.
    x = data[0];
    y = data[1];
    srcX = data[2];
    srcY = data[3];
    width =data[4];
    height = data[5];
    padLeft=data[6];
    padTop = data[7];
    padRight = data[8];
    padBottom = data[9];
  }
 
}

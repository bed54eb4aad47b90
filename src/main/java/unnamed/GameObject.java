package unnamed;

import java.util.Vector;

/**
 * Base of the objects on the play field. The position is kept in pixels and, in fixedX/fixedY,
 * in thousandths of a pixel; speeds are in pixels per second and frameTime in milliseconds.
 */
public abstract class GameObject {

	/** The game. */
	public static Globals globals;

	/** Milliseconds of this frame; zero while no time is to pass. */
	public static int frameTime;

	/** Width of the play field. */
	public static int screenWidth;

	/** Bottom of the play field. */
	public static int barY;

	/** Position in pixels, the anchor of the sprite. */
	public int x, y;

	/** Position in thousandths of a pixel. */
	public int fixedX, fixedY;

	/** Position before this frame's move. */
	public int prevX, prevY, prevFixedX, prevFixedY;

	/** Speed in pixels per second. */
	public int speedX, speedY;

	/** Speed of the last move. */
	public int lastSpeedX, lastSpeedY;

	/** Collision box in screen pixels. */
	public short boundsX, boundsY, boundsWidth, boundsHeight;

	/** Current frame. */
	public Sprite sprite;

	/** Frame of the animation, number of frames and milliseconds per frame. */
	public int animFrame, frameCount, frameDelay;

	/** Set by some objects, read by none. */
	public int state, damage, points;

	/** Milliseconds gathered towards the next frame. */
	private int animTime;

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		fixedX = x * 1000;
		fixedY = y * 1000;
	}

	/** Moves by the speed over this frame and keeps the previous position. */
	public void applyMotion() {
		prevX = x;
		prevY = y;
		prevFixedX = fixedX;
		prevFixedY = fixedY;
		// Speed times milliseconds gives thousandths: 120 px/s over 40 ms adds 4800, 4.8 px.
		fixedX += speedX * frameTime;
		fixedY += speedY * frameTime;
		// Division rounds toward zero, so -1500 gives -1, not -2.
		x = fixedX / 1000;
		y = fixedY / 1000;
	}

	/** Takes the collision box of the sprite at the position. */
	public void updateBox() {
		boundsX = (short) (x + sprite.getFlippedX(0));
		boundsY = (short) (y + sprite.getFlippedY(0));
		boundsWidth = sprite.padRight;
		boundsHeight = sprite.padBottom;
	}

	/**
	 * Steps animFrame every frameDelay milliseconds.
	 * @return true once the last frame is over; always false without a frameDelay.
	 */
	public boolean advanceFrame() {
		if (frameDelay <= 0) {
			return false;
		}
		animTime += frameTime;
		// A long frame steps several times: delay 30 and 100 ms step 3 frames and keep 10.
		while (animTime >= frameDelay) {
			animTime -= frameDelay;
			animFrame++;
		}
		// animFrame is not wrapped; it keeps counting past frameCount.
		return animFrame >= frameCount;
	}

	/** Turns to the next meteor frame every 100 milliseconds, round and round. */
	public void rotate() {
		animTime += frameTime;
		while (animTime >= 100) {
			animTime -= 100;
			animFrame = (animFrame + 1) % globals.meteorSprites.length;
		}
	}

	/**
	 * Bounces off the left, right and top edges of the play field, and off the bottom if asked.
	 * The speed turns only while moving towards the edge, so an object outside comes in.
	 */
	public void collideWithWalls(boolean bottom) {
		if ((boundsX < 0 && speedX < 0) || (boundsX + boundsWidth > screenWidth && speedX > 0)) {
			speedX = -speedX;
		}
		// The bottom edge is barY, not the screen's height.
		if ((boundsY < 0 && speedY < 0) || (bottom && boundsY + boundsHeight > barY && speedY > 0)) {
			speedY = -speedY;
		}
	}

	public void draw(DrawList list) {
		list.add(sprite, x, y, 0);
	}

	/**
	 * One frame of the object.
	 * @return true to remove it.
	 */
	public abstract boolean update();

	/** Updates every object, last first, and removes those that are done. */
	public static void updateAll(Vector v) {
		// Backwards, as objects are added to the lists during the loop.
		for (int i = v.size() - 1; i >= 0; i--) {
			// Removing index i shifts only objects already updated.
			if (((GameObject) v.elementAt(i)).update()) {
				v.removeElementAt(i);
			}
		}
	}

	public static void renderAll(DrawList list, Vector v) {
		for (int i = 0; i < v.size(); i++) {
			((GameObject) v.elementAt(i)).draw(list);
		}
	}
}

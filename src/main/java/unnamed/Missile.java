/*
 * Spawns and runs missiles of three kinds. Kinds 0 and 1 fly upward at -225 and -112, and static
 * counters cap them at five and one live at a time. Kind 2 stays put and strikes a 3x3 block of
 * tiles one cell at a time. Each update moves the missile, refreshes its sprite and calls step; a
 * true result ends the missile and frees its counter slot.
 */
package unnamed;

import java.util.Vector;

public final class Missile extends GameObject {

	private static int smallCount;
	private static int bigCount;

	private int type;
	private int blastTime, blastCell;

	private Missile(int x, int y, int type, int speed) {
		setPosition(x, y);
		this.type = type;
		state = 0;
		this.speedY = speed;
		
		loadImage();
	}



	public static void resetMissileCounters() {
		smallCount = 0;
		bigCount = 0;
	}

	/**
	 * Requests past a cap are dropped silently. Kind 2 has no cap and plays no sound, and any
	 * other kind creates nothing.
	 */
	public static void create(int x, int y, int type) {
		if (type == 0) {
			if (smallCount < 5) {
				smallCount++;
				Missile missile = new Missile(x, y, type, -225);
				globals.bullets.addElement(missile);
				globals.actions.playSound(0, 8);
			}
		} else if (type == 1) {
			if (bigCount < 1) {
				bigCount++;
				Missile missile = new Missile(x, y, type, -112);
				globals.bullets.addElement(missile);
				globals.actions.playSound(0, 10);
			}
		} else if (type == 2) {
			Missile missile = new Missile(x, y, type, 0);
			globals.bullets.addElement(missile);
		}
	}



	private void loadImage() {
		sprite = globals.sprites[47 + type];
		updateBox();
	}

	private boolean tryHitTile(int px, int py) {
		int strength;
		if (type == 0) {
			strength = 1;
		} else {
			strength = Ball.goalValue;
		}
		// Tiles are 30 wide and 15 high, so a point at (95, 40) hits row 2, column 3. Small
		// missiles strike with strength 1, the others with Ball.goalValue.
		boolean result = Ball.hitTile(this, py / 15, px / 30, strength);
		if (result) {
			Spark.spawnSmall(px, py);
		}
		return result;
	}

	private boolean checkCollisions() {
		if (type == 2)
			return false;
		Vector b = globals.meteors;
		// Walks backward so that removing a meteor does not shift the ones not yet checked. A
		// small missile stops at its first hit, while a big one goes on through every overlapping
		// meteor.
		for (int i = b.size() - 1; i >= 0; i--) {
			Meteor s = (Meteor) b.elementAt(i);
			if (sprite.collidesWithSprite(x, y, 0, s.sprite, s.x, s.y, 0)) {
				if (s.onHit(this))
					b.removeElementAt(i);
				if (type == 0)
					return true;
			}
		}
		return false;
	}

	private boolean step() {
		if (type == 2) {
			// hits the tiles of a 3x3 block one after another
			blastTime += frameTime;
			// The remainder is kept so leftover time carries into the next cell; nine cells at 200
			// each take 1800 in all.
			if (blastTime >= 200) {
				blastTime -= 200;
				// blastCell walks 0..8 in row-major order, for example 5 gives row 1, column 2,
				// offset 60 right and 15 down.
				int i = blastCell / 3, j = blastCell % 3;
				int px = x + j * 30;
				int py = y + i * 15;
				// tryHitTile sparks only on a hit, so with this every cell gets one spark either
				// way.
				if (!tryHitTile(px, py))
					Spark.spawnSmall(px, py);
				blastCell++;
				if (blastCell == 9)
					return true;
			}
			return false;
		} else {
			if (y < -16)
				return true;
			if (checkCollisions())
				return true;
			// A big missile keeps flying after breaking a tile.
			if (tryHitTile(x, y)) {
				if (type == 0)
					return true;
			}
			return false;
		}
	}

	public void draw(DrawList list) {
		if (type != 2)
			super.draw(list);
	}

	public boolean update() {
		applyMotion();
		advanceFrame();
		loadImage();
		boolean result = step();
		// Kind 2 never took a slot, so no counter changes for it.
		if (result) {
			if (type == 0)
				smallCount--;
			else if (type == 1)
				bigCount--;
		}
		return result;
	}

}

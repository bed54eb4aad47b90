package unnamed;

import java.util.Vector;

/**
 * The paddle controlled by the player.
 */
public final class Player extends GameObject {

	/** Vertical offsets of the hovering motion, in pixels. */
	private static final byte[] BOB_TABLE = new byte[]{0, -1, -2, -3, -3, -2, -1, -0};

	/** Length of one hovering cycle, 50 per table entry. */
	private static final int BOB_PERIOD = BOB_TABLE.length * 50;

	/** Effect 5: charged toggles for blinking shortly before it ends. */
	public boolean charging;
	public boolean charged;
	public int chargeTime;

	/** The score; changed by bricks, items and the level tally. */
	public int score;

	/** Raised by effect 4, up to 9. */
	public int lives;

	/** The value of target in the previous update. */
	public int prevTarget;

	/** Set to x on every update. */
	public int target;

	/** The paddle is 15 * (power + 2) pixels wide. */
	private int power;

	/** 0 for none, else the kind of missile fired, 1 or 2. */
	private int weapon;

	/** Allows vertical movement and makes the paddle hover. */
	public boolean flying;

	/** Reverses the controls while set. */
	private boolean reversed;

	/** Toggles shortly before the reversed effect ends, for blinking. */
	public boolean flashing;

	/** Time left of the reversed effect. */
	private int reverseTimer;

	/** Keeps the paddle from moving while set. */
	private boolean stunned;

	/** Time left of the stunned effect. */
	private int stunTimer;

	/** How long the current direction has been held, up to 200. */
	private int turnTime;

	/** Switches between the two propeller sprites. */
	private boolean animToggle;

	/** Position in the hovering cycle. */
	private int waveTime;

	/** Time of the upward boost while flying, up to 200. */
	private int boostTime;

	/** The hovering offset currently added to fixedY. */
	private int waveOffset = 0;

	/** Counts the collected items. */
	public int itemCount;

	/** Set when the crash ends; the paddle is no longer drawn. */
	private boolean destroyed;

	/** Set by effect 17 while the paddle breaks apart. */
	private boolean crashing;

	/** Time until the next piece breaks off. */
	private int debrisTimer;

	/** Time left until the crash ends. */
	private int crashTimer;

	/** The magnet and its area. */
	public boolean magnetActive;
	public short magnetX;
	public short magnetY;
	public short magnetWidth;
	public short magnetHeight;

	/** Effect 11. */
	public boolean rapidFire;

	/** Toggles shortly before the rapid effect ends, for blinking. */
	public boolean rapidVisible;

	/** Time left of the rapid effect. */
	public int rapidTimer;

	/** The area of the rapid effect around the paddle. */
	public short rapidX;
	public short rapidWidth;
	public short rapidY;
	public short rapidHeight;

	public void start() {
		reset();
		layout();
	}

	/** Restores the starting position, size and state. */
	public void reset() {
		turnTime = 0;
		setPosition(screenWidth / 2, barY - 22);

		prevTarget = target = x;

		power = 3;

		weapon = 0;

		charging = false;

		rapidFire = false;

		reversed = false;

		stunned = false;

		flying = false;

		magnetActive = false;

		destroyed = false;

		crashing = false;

		itemCount = 0;
	}

	/** Updates the sprite and collision box to the paddle's position and size. */
	private void layout() {
		sprite = globals.sprites[20];
		boundsY = (short) (y);
		boundsWidth = (short) (15 * (power + 2));
		boundsX = (short) (x - boundsWidth / 2);
		boundsHeight = 11;
	}

	/**
	 * Adds the paddle and its effects to the draw list.
	 * While crashing, this also breaks the paddle apart.
	 */
	public void paintSprite(DrawList list) {
		
		if (destroyed) {
			return;
		}
		
		if (stunned) {
			paintBody(22, list);
		} else {
			paintBody(weapon == 0 ? 20 : 21, list);
			
			if (charging && charged) {
				paintBody(23, list);
			}
		}

		if (rapidFire && rapidVisible) {
			list.add(globals.sprites[51], x, y, 0);
		}
		if (magnetActive) {
			list.add(globals.sprites[52], x, y - 37, 0);
		}

		if (crashing) {
			crashTimer -= GameObject.frameTime;
			if (crashTimer <= 0) {
				destroyed = true;
				spawnDebris();
				spawnDebris();
				spawnDebris();

				/* Moves the paddle off the screen. */
				setPosition(0x78, 1000);
			}

			debrisTimer -= GameObject.frameTime;
			if (debrisTimer <= 0) {
				debrisTimer += 100;
				if (power > 0) {
					power--;
				}
				spawnDebris();
			}
		}

		if (weapon != 0) {
			list.add(globals.sprites[weapon + 48], x, y, 0);
		}

		if (reversed && flashing) {
			list.add(globals.sprites[18], x, y - 22, 0);
		}

		if (flying) {
			int spriteNo = (animToggle) ? 24 : 25;
			animToggle = !animToggle;
			list.add(globals.sprites[spriteNo], x, y, 0);
		}
	}

	/**
	 * Adds the paddle's body in pieces of 15 pixels to fit its length.
	 * @param spriteID the sprite representing the player's body.
	 * @param list the list to add to.
	 */
	private void paintBody(int spriteID, DrawList list) {
		final int ix = x - boundsWidth / 2;
		final Sprite sprite = globals.sprites[spriteID];
		
		if (power == 3) {
			list.add(sprite, ix, y, 0);
		} else {
			if (power >= 3) {
				int l = power - 3;
				int repeatReps = l % 3;
				int partsPerSection = l - repeatReps;

				// Left piece:
				list.addWithRegion(sprite, ix, y, 0, 0, 0, 15
						* (4 - 3), 0);

				// Middle pieces, 45 pixels each:
				int cx = ix + repeatReps * 15;
				while (true) {
					list.addWithRegion(sprite, cx, y, 0, 15, 0,
							15, 0);
					partsPerSection -= 3;
					if (partsPerSection < 0) {
						break;
					}
					cx += 15 * 3;
				}
				// Right piece:
				list.addWithRegion(sprite, cx, y, 0, 15
						* (4 - repeatReps), 0, 0, 0);
			} else {
				list.addWithRegion(sprite, ix, y, 0, 0, 0, 15
						* (4 - power), 0);
				
                list.addWithRegion(sprite, ix - 15 * (3 - power), y, 0, 60,
						0, 0, 0);
		    }
		}
    }

	/** Sets the velocity from the player's input. */
	public void updateVelocity() {
		speedY = 0;
		speedX = 0;
		
		if (stunned || crashing) {
			return;
		}
		
		int mul = reversed ? -1 : 1;
		if (flying) {
			
			if (globals.heldKey == 0x0001) {
				speedY = -300 * mul;
			} else if (globals.heldKey == 0x0006) {
				speedY = 300 * mul;
			}
			
			if (boostTime < 200 && frameTime > 0) {
				speedY -= 110;
				boostTime = Math.min(boostTime + frameTime, 200);
			}
		}
		
        if (globals.heldKey == 2) {
			mul = -mul;
			turnTime += frameTime;
		} else if (globals.heldKey == 5) {
			turnTime += frameTime;
		} else {
			turnTime = 0;
			return;
		}
		
		speedX = 300 * mul;
		
		/* Speeds up over the first 200 units of holding: */
		if (turnTime > 200) {
			turnTime = 200;
		} else {
			speedX = speedX * turnTime / 200;
		}
	}

	/**
	 * When command 21 or 8 is on or the paddle is crashing, releases the
	 * first frozen ball upwards and, unless crashing, fires the weapon.
	 */
	public void fireLaunch() {
		if (globals.hasKey(21) || crashing
		|| globals.hasKey(8)) {
			
			final Vector balls = globals.balls;
			Ball ball;

			for (int i = 0, size = balls.size(); i < size; i++) {
				ball = (Ball) balls.elementAt(i);

				if (!ball.frozen) {
					continue;
				}
				ball.frozen = false;

				if (ball.marked) {
					ball.marked = false;
				}

				/* Launches it upwards: */
				if (ball.speedY > 0) {
					ball.speedY = -ball.speedY;
				}

				break;
			}

			if (weapon != 0) {
				if (crashing) {
					return;
				}
				int direction = (weapon == 1) ? 0 : 1;
				Missile.create(x, y, direction);
			}
		}
	}

	/**
	 * Applies the effect of an item of the given kind.
	 * @return false if the kind has no effect on the paddle or makes it crash.
	 */
	public boolean applyEffect(int kind) {
		
		switch (kind) {

			case 0:
				itemCount++;
				if (power < 12) {
					power++;
				}
				return true;
			
			case 4:
				itemCount++;
				lives = Math.min(9, lives + 1);
				globals.hudTime = 0;
				return true;

			case 5:
				itemCount++;
				charging = true;
				charged = true;
				chargeTime = 20000;
				score++;
				return true;

			case 8:
				itemCount++;
				if ((weapon != 1)) {
					weapon = 1;
				}
				score++;
				return true;
			case 9:
				itemCount++;
				if ((weapon != 2)) {
					weapon = 2;
				}
				score += 2;
				return true;

			case 7:
				itemCount++;
				if (!flying) {
					flying = true;
					waveOffset = 0;
					waveTime = 0;
					boostTime = 0;
				}
				score++;
				return true;

			case 16:
				globals.actions.playSound(0, 9);
				stunned = true;
				stunTimer = 800;
				score--;
				return true;

			case 11:
				itemCount++;
				rapidFire = true;
				rapidVisible = true;
				rapidTimer = 12000;
				score++;
				return true;

			case 12:
				itemCount++;
				magnetActive = true;
				score++;
				return true;

			case 13: {
				if (power > 1) {
					--power;
				}
				/* Moves the frozen balls that face left along with the shorter paddle: */
				final Vector balls = globals.balls;
				for (int i = 0, size = balls.size(); i < size; i++) {
					Ball ball = (Ball) balls.elementAt(i);
					if (ball.frozen && ball.facingLeft) {
						ball.setPosition(ball.x - 15, ball.y);
					}
				}

				globals.actions.playSound(0, 6);
				return true;
			}

			case 18:
				itemCount++;
				reversed = true;
				flashing = true;
				reverseTimer = 0x2710;
				score--;
				return true;

			case 17: {
				charging = false;
				weapon = 0;

				crashing = true;
				crashTimer = 2500;
				debrisTimer = 100;

				spawnDebris();
				spawnDebris();
				score -= 5;
			}
			return false;

			default: {
				return false;
			}
		}
	}

	/** Spawns a spark at a random point of the paddle. */
	private void spawnDebris() {
		Spark.spawnSmall(x + (Globals.rng.nextInt() % boundsWidth - (boundsWidth
				>> 1)), y + (Globals.rng.nextInt() % 22));
	}

	/** Keeps this object on the game area; true if moved. */
	public boolean clampToScreen() {
		boolean hit = false;

		if (x < (boundsWidth >> 1) + 1) {
			x = (boundsWidth >> 1) + 1;
			fixedX = x * 1000;
			hit = true;
		} else if (x > screenWidth - (boundsWidth >> 1) - 1) {
			x = screenWidth - (boundsWidth >> 1) - 1;
			fixedX = x * 1000;
			hit = true;
		}
		if (y < 0) {
			y = 0;
			fixedY = y * 1000;
			hit = true;
		} else if (y > barY - 22) {
			y = barY - 22;
			fixedY = y * 1000;
			hit = true;
		}
		if (hit) {
			layout();
		}
		return hit;
	}

	/** Counts down the timed effects. */
	private void updateTimers() {

		if (reversed) {
			reverseTimer -= GameObject.frameTime;
			if (reverseTimer <= 0) {
				reversed = false;
			} else if (reverseTimer <= 3000) {
				flashing = (reverseTimer % 500) > 250;
			}
		}

		if (stunned) {
			stunTimer -= GameObject.frameTime;
			if (stunTimer <= 0) {
				stunned = false;
			}
		}
		if (charging) {
			chargeTime -= GameObject.frameTime;
			if (chargeTime <= 0) {
				charging = false;
			} else if (chargeTime <= 4000) {
				charged = (chargeTime % 500) > 250;
			}
		}
	}

	/** Moves the paddle up and down while it flies without vertical input. */
	public void updateBob() {
		if (stunned || !flying || speedY != 0) {
			return;
		}
		waveTime = (waveTime + frameTime) % BOB_PERIOD;
		fixedY -= waveOffset;
		waveOffset = BOB_TABLE[waveTime / 50] * 1000;
		fixedY += waveOffset;
		y = (fixedY / 1000);
	}

	/** Updates the paddle for one frame; always returns false. */
	public boolean update() {
	
		updateTimers();

		updateVelocity();

		prevTarget = target;
		target = x;
		
		applyMotion();
		
		updateBob();

		layout();

		if (magnetActive) {
			sprite = globals.sprites[52];
			magnetWidth = sprite.width;
			magnetX = (short) (prevTarget + sprite.x);
			magnetHeight = 15;
			magnetY = (short) (y + sprite.y - 37);
		}

		if (rapidFire) {
			rapidTimer -= GameObject.frameTime;
			if (rapidTimer <= 0) {
				rapidFire = false;
			} else if (rapidTimer <= 4000) {
				rapidVisible = (rapidTimer % 500) > 250;
			}

			rapidX = (short) (x - 22);
			rapidWidth = 45;
			rapidY = (short) (y - 60);
			rapidHeight = 45;
		}

		if (!destroyed) {
			clampToScreen();
		}

		fireLaunch();

		return false;
	}
}

/*
 * A falling item that moves straight down and, when it touches the player's bounds, applies the
 * effect of its kind and plays a sound. update returns true when the item should be removed,
 * either because it fell below barY or because it was caught. When the player does not take an
 * effect, it acts on the balls instead. Kind 3 adds a ball, kind 10 adds three turned copies of
 * the first ball, and any other kind goes to each ball's applyPowerUp.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

/**
 * A falling item that gives its effect when it touches the player.
 */
public class Enemy extends GameObject {
	
	private int kind;

	public Enemy(int dstX, int dstY, int kind) {
		setPosition(dstX, dstY);
		this.kind = kind;
		/* Falls straight down: */
		speedX = 0;
		speedY = 75;
		initSprite();
	}

	/** Uses the sprite of its kind. */
	private void initSprite() {
		// The kind indexes the sprite table directly.
		sprite = globals.sprites[0 + kind];
		updateBox();
	}

	private boolean checkCollision() {
		final Player player = globals.player;
		final Random random = Globals.rng;

		if (sprite.collidesWith(x, y, 0, player.boundsX, player.boundsY,
				player.boundsWidth, player.boundsHeight)) {

			/* Kind 19 turns into a random kind: */
			if (kind == 19) {
				// This picks 0 to 19. Then 17 and 19 become 16 and 4 becomes 3, so the random kind
				// is never 4, 17 or 19.
				kind = Math.abs(random.nextInt()) % 20;
				if ((kind == 17 || kind == 19)) {
					kind = 16;
				} else if (kind == 4) {
					kind = 3;
				}
			}
	
			/* Effects the player does not take act on the balls: */
			if (!player.applyEffect(kind)) {
	
				Vector balls = globals.balls;
				if (kind == 3) {
					/* One more ball: */
					globals.player.itemCount++;
					globals.balls.addElement(new Ball());
					globals.player.score++;
					
				} else if (kind == 10) {
					/* Three copies of the first ball in other directions: */
					globals.player.itemCount++;
					if (globals.balls.size() > 0) {
						Ball original = (Ball) globals.balls.elementAt(0);
	
						Ball copy2 = new Ball(original);
						// nextInt() % 30 lies between -29 and 29, so each reversed speed gets a
						// small random offset.
						copy2.speedX = -copy2.speedX + (random.nextInt() % 30);
						globals.balls.addElement(copy2);
						
						copy2 = new Ball(original);
						copy2.speedY = -copy2.speedY + (random.nextInt() % 30);
						globals.balls.addElement(copy2);
						
						copy2 = new Ball(original);
						copy2.speedX = -copy2.speedX + (random.nextInt() % 30);
						copy2.speedY = -copy2.speedY + (random.nextInt() % 30);
						globals.balls.addElement(copy2);
						
						globals.player.score += 3;
					}
					
				} else {
					for (int i = balls.size() - 1; i >= 0; i--) {
						Ball ball = (Ball) balls.elementAt(i);
						ball.applyPowerUp(kind);
					}
				}
			}
	
			// The sound follows the final kind, so a kind 19 item plays the sound of the kind it
			// turned into. Kinds with no branch, such as 13 or 16, play nothing here.
			if (kind == 0 || kind == 1) {
				globals.actions.playSound(0, 2);
			} else if (kind == 2) {
				globals.actions.playSound(0, 6);
			} else if (kind == 3 || kind == 4
					|| kind == 10) {
				globals.actions.playSound(0, 3);
	
			} else if (kind == 5) {
				globals.actions.playSound(0, 7);
	
			} else if (kind == 6) {
				globals.actions.playSound(0, 11);
			} else if (kind == 7 || kind == 8
					|| kind == 9 || kind == 12) {
				globals.actions.playSound(0, 13);
			} else if (kind == 11) {
				globals.actions.playSound(0, 5);
			} else if (kind == 14) {
				globals.actions.playSound(0, 6);
			} else if (kind == 15) {
				globals.actions.playSound(0, 2);
			} else if (kind == 17) {
				globals.actions.playSound(0, 4);
			} else if (kind == 18) {
				globals.actions.playSound(0, 12);
			}
			
			return true;
		}
		return false;
	}

	public boolean update() {
		applyMotion();
		// Runs after the motion, so the sprite and box match the new position before the checks
		// below.
		initSprite();
		if (boundsY > GameObject.barY) {
			return true; // Fell below the screen.
		}
		// True on contact, which removes the item after its effect.
		return checkCollision();
	}
}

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
		velX = 0;
		velY = 75;
		initSprite();
	}

	/** Uses the sprite of its kind. */
	private void initSprite() {
		sprite = world.sprites[0 + kind];
		updateBox();
	}

	private boolean checkCollision() {
		final Player player = world.player;
		final Random random = Globals.random;

		if (sprite.collidesWith(posX, posY, 0, player.boxX, player.boxY,
				player.boxW, player.boxH)) {

			/* Kind 19 turns into a random kind: */
			if (kind == 19) {
				kind = Math.abs(random.nextInt()) % 20;
				if ((kind == 17 || kind == 19)) {
					kind = 16;
				} else if (kind == 4) {
					kind = 3;
				}
			}
	
			/* Effects the player does not take act on the balls: */
			if (!player.applyEffect(kind)) {
	
				Vector balls = world.balls;
				if (kind == 3) {
					/* One more ball: */
					world.player.eventCount++;
					world.balls.addElement(new Ball());
					world.player.actionCount++;
					
				} else if (kind == 10) {
					/* Three copies of the first ball in other directions: */
					world.player.eventCount++;
					if (world.balls.size() > 0) {
						Ball original = (Ball) world.balls.elementAt(0);
	
						Ball copy2 = new Ball(original);
						copy2.velX = -copy2.velX + (random.nextInt() % 30);
						world.balls.addElement(copy2);
						
						copy2 = new Ball(original);
						copy2.velY = -copy2.velY + (random.nextInt() % 30);
						world.balls.addElement(copy2);
						
						copy2 = new Ball(original);
						copy2.velX = -copy2.velX + (random.nextInt() % 30);
						copy2.velY = -copy2.velY + (random.nextInt() % 30);
						world.balls.addElement(copy2);
						
						world.player.actionCount += 3;
					}
					
				} else {
					for (int i = balls.size() - 1; i >= 0; i--) {
						Ball ball = (Ball) balls.elementAt(i);
						ball.applyPowerUp(kind);
					}
				}
			}
	
			if (kind == 0 || kind == 1) {
				world.actions.moveTo(0, 2);
			} else if (kind == 2) {
				world.actions.moveTo(0, 6);
			} else if (kind == 3 || kind == 4
					|| kind == 10) {
				world.actions.moveTo(0, 3);
	
			} else if (kind == 5) {
				world.actions.moveTo(0, 7);
	
			} else if (kind == 6) {
				world.actions.moveTo(0, 11);
			} else if (kind == 7 || kind == 8
					|| kind == 9 || kind == 12) {
				world.actions.moveTo(0, 13);
			} else if (kind == 11) {
				world.actions.moveTo(0, 5);
			} else if (kind == 14) {
				world.actions.moveTo(0, 6);
			} else if (kind == 15) {
				world.actions.moveTo(0, 2);
			} else if (kind == 17) {
				world.actions.moveTo(0, 4);
			} else if (kind == 18) {
				world.actions.moveTo(0, 12);
			}
			
			return true;
		}
		return false;
	}

	public boolean update() {
		applyMotion();
		initSprite();
		if (boxY > GameObject.screenHeight) {
			return true; // Fell below the screen.
		}
		return checkCollision();
	}
}

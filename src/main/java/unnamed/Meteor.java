package unnamed;

/**
 * A meteor that drifts in random directions and affects the player on contact.
 */
public final class Meteor extends GameObject {

	/** Time left until the next meteor is spawned. */
	private static int spawnTimer;

	/** Max quantity allowed. */
	private static int maxActive;

	/** Time between two subsequent spawned meteors. */
	private static int spawnInterval;

	/** Time left until the direction may change. */
	private int wobbleTimer;

	public Meteor(int dstX, int dstY) {

		setPosition(dstX, dstY);

		loadSprite();

		damage = 4;

		points = 600;

		wobbleTimer = 700;

		speedX = -75;
		speedY = 75;
	}

	/** Sets up the spawner. */
	public static void configureSpawner(int count, int delay) {
		maxActive = count;
		spawnInterval = delay;
		spawnTimer = delay;
	}

	/** Creates a meteor when there are fewer than allowed and the timer has run out. */
	public static void spawnIfNeeded() {
		if (globals.meteors.size() < maxActive) {
			spawnTimer -= GameObject.frameTime;
			if (spawnTimer <= 0) {
				Meteor meteor = new Meteor(screenWidth / 2, -60);
				globals.meteors.addElement(meteor);
				spawnTimer = spawnInterval;
			}
		}
	}

	public boolean onHit(GameObject other) {
		Spark.spawnSmall(other.x, other.y);
		return true;
	}

	/** Takes the meteor sprite of the current frame. */
	private void loadSprite() {
		sprite = globals.meteorSprites[0 + animFrame];
		updateBox();
	}

	private boolean checkCollision() {
		Player player = globals.player;
		if (sprite.collidesWith(x, y, 0, player.boundsX, player.boundsY,
				player.boundsWidth, player.boundsHeight)) {
			player.applyEffect(16);
			Spark.spawnSmall(player.x, player.y);
			return true;
		}
		return false;
	}

	/** Set random motion. */
	private void wobble() {
		wobbleTimer -= GameObject.frameTime;
		if (wobbleTimer <= 0) {
			wobbleTimer = 700 + (Math.abs(Globals.rng.nextInt()) % 2048);
			speedX = (Globals.rng.nextInt() > 0) ? -speedX : speedX;
			speedY = (Globals.rng.nextInt() > 0) ? -speedY : speedY;
		}
	}

	public boolean update() {
		wobble();
		rotate();
		applyMotion();
		loadSprite();
		collideWithWalls(true);
		return checkCollision();
	}
}

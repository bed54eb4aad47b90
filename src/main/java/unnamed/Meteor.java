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

		velX = -75;
		velY = 75;
	}

	/** Sets up the spawner. */
	public static void configureSpawner(int count, int delay) {
		maxActive = count;
		spawnInterval = delay;
		spawnTimer = delay;
	}

	/** Creates a meteor when there are fewer than allowed and the timer has run out. */
	public static void spawnIfNeeded() {
		if (world.meteors.size() < maxActive) {
			spawnTimer -= GameObject.frameTime;
			if (spawnTimer <= 0) {
				Meteor meteor = new Meteor(screenWidth / 2, -60);
				world.meteors.addElement(meteor);
				spawnTimer = spawnInterval;
			}
		}
	}

	public boolean onHit(GameObject other) {
		Spark.spawnSmall(other.posX, other.posY);
		return true;
	}

	/** Takes the meteor sprite of the current frame. */
	private void loadSprite() {
		sprite = world.meteorSprites[0 + spriteIndex];
		updateBox();
	}

	private boolean checkCollision() {
		Player player = world.player;
		if (sprite.collidesWith(posX, posY, 0, player.boxX, player.boxY,
				player.boxW, player.boxH)) {
			player.applyEffect(16);
			Spark.spawnSmall(player.posX, player.posY);
			return true;
		}
		return false;
	}

	/** Set random motion. */
	private void wobble() {
		wobbleTimer -= GameObject.frameTime;
		if (wobbleTimer <= 0) {
			wobbleTimer = 700 + (Globals.random.nextInt() % 2048);
			velX = (Globals.random.nextInt() > 0) ? -velX : velX;
			velY = (Globals.random.nextInt() > 0) ? -velY : velY;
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

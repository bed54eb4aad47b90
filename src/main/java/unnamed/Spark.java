/*
 * Short-lived animated sparks: spawnSmall and spawnBig add instances to globals.sparks, starting
 * at base sprite index 26 for small and 32 for big. update advances the inherited frame counter
 * and returns true when advanceFrame does; otherwise it shows the sprite at the base index plus
 * animFrame.
 */
package unnamed;

public final class Spark extends GameObject {
  private int frame;

  private Spark(int x, int y, int frame, int cellX, short lifetime) {
    this.x = x;
    this.y = y;
    this.frame = frame;
    this.frameCount = cellX;
    this.frameDelay = lifetime;
    this.refreshAnimation();
  }

  public static void spawnSmall(int x, int y) {
    spawn(x, y, 0);
  }

  public static void spawnBig(int x, int y) {
    // big spark: frame=0x20, cellX=6, lifetime=50; small spark: frame=0x1A, cellX=6, lifetime=50
    spawn(x, y, 1);
     Spark spark = new Spark(x, y, 32, 6, (short) 50);
     GameObject.globals.sparks.addElement(spark);
  }

  private static void spawn(int x, int y, int isBig) {
    int frame, cellX, lifetime;
    if (isBig == 0) {
      frame = 26;
      cellX = 6;
      lifetime = 50;
    } else {
      frame = 32;
      cellX = 6;
      lifetime = 50;
    }
    Spark spark = new Spark(x, y, frame, cellX, (short) lifetime);
    GameObject.globals.sparks.addElement(spark);
  }

  private void refreshAnimation() {
    this.sprite = GameObject.globals.sprites[this.frame + this.animFrame];
  }

  public boolean update() {
    if (this.advanceFrame()) {
      return true;
    }
    this.refreshAnimation();
    return false;
  }
}

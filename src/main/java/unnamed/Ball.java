/*
 * Moves a ball in fixed-point steps, bounces it off screen edges, bricks, the player and meteors,
 * and reports when it falls out. update drives each frame: it counts down the power timer, moves
 * and brick-checks the vertical axis first and the horizontal axis second, then handles edges, the
 * player and meteors. Brick hits go through the static hitTile, which damages, converts or clears
 * a stage cell and may spawn sparks, enemies, missiles or spreading tiles. Static fields carry the
 * tiles probed in the vertical pass to the horizontal pass, and every Ball shares them.
 */
package unnamed;

import java.util.Vector;

public final class Ball extends GameObject {
  /**
   * Speed tier 0, 1 or 2, moved one step at a time by power-ups 2 and 15; it starts at the middle
   * tier.
   */
  private short speedLevel = 1
          ;
  /**
   * Set by hitting a type 21 tile; a marked ball shows power state 2 when no other power is active
   * and sticks to the player on any hit that is not a magnet-only catch.
   */
  public boolean marked;
  /**
   * While set, the ball moves by the player's own per-frame displacement instead of its speed and
   * skips bricks, edges, the player and meteors; power-up 17 clears it.
   */
  public boolean frozen;
  public boolean facingLeft;
  /**
   * Damage value that marks a power ball: hitTile compares against it to let type 17 break and to
   * clear types 22 to 24 instead of spreading them.
   */
  public static int goalValue;
  /**
   * Ball strength from 0 to 2; bricks take level + 1 damage per hit, and it also offsets the
   * sprite index.
   */
  private int level;
  /**
   * 0 normal, 1 power ball while powerTimer runs, 2 only through marked; state 1 makes hits use
   * goalValue and stops brick and meteor bounces.
   */
  private int powerState;
  private int powerTimer;
  /**
   * Whether the vertical pass hit the tile stored in lastTileRow and lastTileCol.
   */
  private static boolean wasHitEdge;
  /**
   * Whether the vertical pass hit the right-corner tile stored in prevTileRow and prevTileCol.
   */
  private static boolean wasHitBrick;
  private static int lastTileRow;
  private static int lastTileCol;
  private static int prevTileRow;
  private static int prevTileCol;
  private static final byte[] DIRECTION_DELTAS;

  static {
    goalValue = 99;
    // 4 directions * 2 x/y offsets each
    DIRECTION_DELTAS = new byte[]{0, -1, 0, 1, -1, 0, 1, 0};
  }

  public Ball() {
    // Starts 7 pixels above the player; a positive speedY moves it down the screen, since y grows
    // with it.
    this.setPosition(GameObject.globals.player.x,
            GameObject.globals.player.y - 7);
    this.selectAnimation();
    this.speedX = 75;
    this.speedY = 112;
  }

  /**
   * Copies level, power state with its time left and speed, but not marked, frozen or speedLevel,
   * which start at their defaults.
   */
  public Ball(Ball copyFrom) {
    this.setPosition(copyFrom.x,
            copyFrom.y);
    this.selectAnimation();
    this.level = copyFrom.level;
    this.powerState = copyFrom.powerState;
    this.powerTimer = copyFrom.powerTimer;
    this.speedX = copyFrom.speedX;
    this.speedY = copyFrom.speedY;
  }

  private void moveHorizontal() {
    // Previous positions are saved so bounceOnBricks can restore them after a brick hit.
    this.prevX = this.x;
    this.prevFixedX = this.fixedX;
    GameObject hero = GameObject.globals.player;
    if (this.frozen) {
      // A frozen ball copies the player's fixed-point displacement for this frame, so it rides
      // along with the player.
      this.fixedX += (hero.fixedX - hero.prevFixedX);
    } else {
      // Positions are kept in thousandths of a pixel: with speedX 75 and a frameTime of 40, fixedX
      // grows by 3000, moving x by 3 pixels.
      this.fixedX += this.speedX * GameObject.frameTime;
    }
    this.x = this.fixedX / 1000;
    this.lastSpeedX = this.speedX;
  }

  private void moveVertical() {
    this.prevY = this.y;
    this.prevFixedY = this.fixedY;
    GameObject hero = GameObject.globals.player;
    if (this.frozen) {
      this.fixedY += (hero.fixedY - hero.prevFixedY);
    } else {
      this.fixedY += this.speedY * GameObject.frameTime;
    }
    this.y = this.fixedY / 1000;
    this.lastSpeedY = this.speedY;
  }

  private void selectAnimation() {
    // While marked, an idle power state becomes 2, so even after tickPower resets it the mark
    // shows again on the same frame.
    if (this.marked && this.powerState == 0) {
      this.powerState = 2;
    }
    // Sprites are grouped by power state in rows of three levels: level 2 with powerState 1 gives
    // index 38 + 2 + 3 = 43.
    int animIndex = (this.level + this.powerState * 3 + 38);
    this.sprite = GameObject.globals.sprites[animIndex];
    this.updateBox();
  }

  /**
   * Flips speed only when the ball is past an edge and still moving toward it, so a ball already
   * turning back is not flipped again. There is no bottom edge; falling out is handled in
   * update.
   */
  public boolean reverseIfBlocked() {
    boolean changed = false;
    // The right edge is tested only when the left test fails, so at most one horizontal flip
    // happens per call.
    if (!(this.boundsX - this.sprite.padLeft < 0) || !(this.speedX < 0)) {
      if (!(this.boundsX + this.boundsWidth + this.sprite.padLeft > GameObject.screenWidth) || !(this.speedX > 0)) {
        // skip horizontal
      } else {
        this.speedX = -this.speedX;
        changed = true;
      }
    } else {
      this.speedX = -this.speedX;
      changed = true;
    }
    if (this.boundsY - this.sprite.padTop < 0 && this.speedY < 0) {
      this.speedY = -this.speedY;
      changed = true;
    }
    return changed;
  }

  private void adjustSpeed(boolean goRight) {
    // Adds 35 plus a jitter from nextInt modulo 6 toward the chosen side, clamped to 187 in size;
    // a speed already at the limit on that side stays as it is. For example, speedX 160 pushed
    // right with jitter 3 becomes min(198, 187) = 187.
    int jitter = Math.abs(Globals.rng.nextInt()) % 6
            ;
    if (goRight) {
      if (this.speedX < 187) {
        this.speedX = Math.min(this.speedX + 35 + jitter, 187);
      }
    } else if (this.speedX > -187) {
      this.speedX = Math.max(this.speedX - 35 - jitter, -187);
    }
  }

  private void collideWithHero() {
    // Only a ball moving down can bounce off the player, so a ball just sent upward is not caught
    // again on the next frame.
    if (!(this.speedY > 0)) return;

    Player hero = GameObject.globals.player;
    boolean heroHit = this.sprite.collidesWith(this.x, this.y, 0,
            hero.boundsX, hero.boundsY, hero.boundsWidth, hero.boundsHeight);
    boolean magnetHit = false;
    // The magnet area is tested only when the player's own box was missed, so magnetHit means a
    // magnet-only catch.
    if (hero.magnetActive && !heroHit) {
      magnetHit = this.sprite.collidesWith(this.x, this.y, 0,
              hero.magnetX, hero.magnetY, hero.magnetWidth, hero.magnetHeight);
    }

    if (heroHit || magnetHit) {
      GameObject.globals.actions.playSound(0, 0);
      Spark.spawnBig(this.boundsX + this.boundsWidth / 2, this.y + this.boundsHeight / 2);
      this.speedY = -this.speedY;
      if (heroHit) {
        // A direct hit on the player's leftmost 7 pixels sends the ball left, and one on the
        // rightmost 7 pixels sends it right; a hit in the middle keeps the horizontal direction.
        if (this.sprite.collidesWith(this.x, this.y, 0,
                hero.boundsX, hero.boundsY, 7, hero.boundsHeight)) {
          if (this.speedX > 0) {
            this.speedX = -this.speedX;
          }
          this.facingLeft = false;
        } else if (this.sprite.collidesWith(this.x, this.y, 0,
                hero.boundsX + hero.boundsWidth - 7, hero.boundsY, 7, hero.boundsHeight)) {
          if (this.speedX < 0) {
            this.speedX = -this.speedX;
            this.facingLeft = true;
          } else {
            this.facingLeft = false;
          }
        }
      }

      // The player's horizontal motion nudges speedX its way, using the current move first, then
      // the gap to target, then the gap to prevTarget; for example, x 50 with prevX 46 calls
      // adjustSpeed(true).
      if (hero.x != hero.prevX) {
        this.adjustSpeed(hero.x > hero.prevX);
      } else if (hero.x != hero.target) {
        this.adjustSpeed(hero.x > hero.target);
      } else if (hero.x != hero.prevTarget) {
        this.adjustSpeed(hero.x > hero.prevTarget);
      }

      // A charging player or a marked ball makes the ball stick on a direct hit, but a magnet-only
      // catch never does.
      if ((hero.charging || this.marked) && !magnetHit) {
        this.frozen = true;
      }
    } else if (hero.rapidFire && this.sprite.collidesWith(this.x, this.y, 0,
            hero.rapidX, hero.rapidY, hero.rapidWidth, hero.rapidHeight)) {
      // Without a bounce, a ball inside the rapid-fire area is pushed horizontally toward the
      // player's x.
      this.adjustSpeed(this.x < hero.x);
    }
  }

  private void reverseRandomly() {
    // nextInt is positive about half the time, so each axis is flipped with roughly equal odds.
    if (Globals.rng.nextInt() > 0) {
      this.speedX = -this.speedX;
    } else {
      this.speedY = -this.speedY;
    }
  }

  private void checkTargets() {
    Vector targets = GameObject.globals.meteors;
    // Walks the vector backwards so removeElementAt cannot shift an unvisited meteor into the
    // current index.
    for (int idx = targets.size() - 1; idx >= 0; --idx) {
      Meteor meteor = (Meteor) targets.elementAt(idx);
      if (this.sprite.collidesWith(this.x, this.y, 0,
              meteor.boundsX, meteor.boundsY, meteor.boundsWidth, meteor.boundsHeight)) {
        if (meteor.onHit(this)) {
          GameObject.globals.actions.playSound(0, 4);
          targets.removeElementAt(idx);
        }
        // Unless the ball has power state 1, each overlapped meteor flips one random axis and
        // nudges speedX in a random direction, whether or not onHit removed it.
        if (this.powerState != 1) {
          this.reverseRandomly();
          this.adjustSpeed(Globals.rng.nextInt() > 0);
        }
      }
    }
  }

  /**
   * Applies one hit of strength level to the stage cell at row and col, with col counted from
   * offsetColumns, and returns whether the ball should bounce; an empty cell returns false. The
   * low byte holds the tile type and remaining hits, and a non-zero high byte spawns an Enemy with
   * highByte - 1 when the tile clears.
   */
  public static boolean hitTile(GameObject ball, int row, int col, int level) {
    Stage stage = GameObject.globals.stage;

    int cell = stage.getCell(row, col);
    if (cell == 0) {
      return false;
    }

    int lowByte = Stage.lowByte(cell);

    boolean judgeKill = true;
    int tileType = Stage.lowBits(lowByte);

    switch (tileType) {
      case 17:
        // Type 17 yields only to a power ball; any other hit bounces with sound 1 and leaves the
        // cell as it is.
        if (level != goalValue) {
          GameObject.globals.actions.playSound(0, 1);
          return true;
        }
        break;
      case 18:
        // Types 18 and 20 apply a player effect and mute the break sound, then take damage like
        // ordinary tiles.
        GameObject.globals.player.applyEffect(13);
        judgeKill = false;
        break;
      case 20:
        GameObject.globals.player.applyEffect(16);
        judgeKill = false;
        break;
      case 21:
        if (ball instanceof Ball) {
          Ball b = (Ball) ball;
          b.marked = true;
        }
        break;
      case 26:
        // Types 26 and 27 are one-way, solid only for a ball moving down or up respectively, and
        // they take no damage.
        return ball.speedY > 0 ? true : false;
      case 27:
        return ball.speedY < 0 ? true : false;
      default:
         break;
    }
    // Remaining hits minus damage: a 2-hit tile struck with level 1 (a level 0 ball) keeps 1,
    // while a power ball's 99 clears any tile whose count is at most 99.
    int count = Stage.decodeCount(lowByte) - level
    ;

    int newCell = 0;
    int highByte = Stage.highByte(cell);

    // This is the centre of the tile on screen, since tiles are 30 by 15; column 2 with
    // offsetColumns 1 and row 3 give 105 and 52.
    int spriteX = (col + GameObject.globals.tileRenderer.offsetColumns) * 30 + 15
    ;
    int spriteY = row * 15 + 7
    ;

    if (count <= 0) {
      if (tileType == 19) {
        Spark.spawnSmall(spriteX, spriteY);
      }

      boolean awardKill = true;
      // tiles 22..24 turn into the next type and spread it to nearby free cells
      if (tileType < 22 || tileType > 24) {
        stage.countClearedTile(tileType);
      } else {
        // A power ball clears these like other tiles; any other ball keeps the high byte and
        // releases no enemy, and spreads 2 copies for type 22 or 23 and 1 copy for type 24.
        if (level == goalValue) {
          stage.countClearedWeightedTile(tileType);
        } else {
          awardKill = false;
          int cost = 1
          ;
          if (tileType == 22) {
            cost = 2;
          } else if (tileType == 23) {
            cost = 2;
          } else {
            cost = 1;
          }
          spreadTile(row, col, tileType + 1, cost);
          newCell = Stage.pack(tileType + 1, highByte);
        }
      }

      if (highByte != 0 && awardKill) {
        Enemy enemy = new Enemy(spriteX, spriteY, (short) (highByte - 1));
        GameObject.globals.pieces.addElement(enemy);
      }
    } else {
      newCell = Stage.pack(Stage.packBits(tileType, count), highByte);
    }

    // Only a changed cell is written back and repainted; newCell stays 0 when the tile is cleared.
    if (cell != newCell) {
      stage.setCell(newCell, row, col);
      GameObject.globals.tileRenderer.paintCell(row, col);
    }

    // Type 19 fires a missile one tile up and to the left of the centre on every hit, not only
    // when cleared, and takes over the sound.
    if (tileType == 19) {
      Missile.create(spriteX - 30, spriteY - 15, 2)
      ;
      GameObject.globals.actions.playSound(0, 4);
      judgeKill = false;
    }

    if (judgeKill) {
      if (tileType == 22 || tileType == 23 || tileType == 24) {
        GameObject.globals.actions.playSound(0, 7);
      } else {
        GameObject.globals.actions.playSound(0, 1);
      }
    }

    return true;
  }

  /**
   * Places count tiles of tileType in empty cells found by a random walk from row and col over the
   * 8-column by 13-row grid, skipping cells a ball covers; each placement or give-up starts the
   * next walk from the cell reached.
   */
  private static void spreadTile(int row, int col, int tileType, int count) {
    Stage stage = GameObject.globals.stage;

    int cellX;
    int cellY;
    int directionOffset = 0;
    int attempts = 0;

    searchLoop:
    while (true) {
      int randomDir = Globals.rng.nextInt() & 0x3;
      directionOffset = randomDir << 1;

      cellX = col + DIRECTION_DELTAS[directionOffset];
      // Steps off the grid are pulled back by one, which leaves the walk on its current cell at
      // that edge.
      if (cellX < 0) {
        cellX += 1;
      } else if (cellX == 8) {
        cellX -= 1;
      }

      cellY = row + DIRECTION_DELTAS[directionOffset + 1];
      if (cellY < 0) {
        cellY += 1;
      } else if (cellY == 13) {
        cellY -= 1;
      }

      if (stage.cells[cellX + cellY * 8] == 0) {
        Vector balls = GameObject.globals.balls;

        int dropX = cellX * 30;
        int dropY = cellY * 15
        ;
        boolean overlapsBall = false;

        int dropRight = dropX + 30
        ;
        int dropBottom = dropY + 15
        ;

        for (int i = 0; i < balls.size(); ++i) {
          GameObject ball = (Ball) balls.elementAt(i);
          // Standard rectangle overlap between the tile's pixel box and the ball's bounds.
          if (dropRight > ball.boundsX && dropBottom > ball.boundsY && dropX < ball.boundsX + ball.boundsWidth && dropY < ball.boundsY + ball.boundsHeight) {
            overlapsBall = true;
            break;
          }
        }

        if (!overlapsBall) {
          stage.setCell(tileType, cellY, cellX);
          GameObject.globals.tileRenderer.paintCell(cellY, cellX);
          break searchLoop;
        }
        // a free cell covered by a ball uses up extra attempts
        attempts += 4;
      }

      // The walk advances even into an occupied cell, so the search wanders outward.
      col = cellX;
      row = cellY;
      // After more than 20 attempts (fewer if blocked by balls) the tile is given up and
      // stage.countClearedWeightedTile is called instead.
      if (++attempts > 20) {
        stage.countClearedWeightedTile(tileType);
        break;
      }
    }

    if (--count > 0) {
      spreadTile(cellY, cellX, tileType, count);
    }
  }

  /**
   * Checks the brick under a leading corner of the ball for one axis and hits it through hitTile.
   * Unless the ball has power state 1, it then reverses that axis and restores the saved position.
   * The vertical pass, run first by update, also checks the right corner and records both tiles in
   * the static fields; the horizontal pass skips a tile already hit this frame and bounces only if
   * that tile was hit.
   */
  private void bounceOnBricks(boolean vertical) {
    if (this.frozen) {
      return;
    }

    boolean tileChanged = false;
    boolean checkCurrentTile = false;

    int x = this.boundsX;
    int y = this.boundsY;
    int right = this.boundsX + this.boundsWidth - 1;
    int bottom = this.boundsY + this.boundsHeight - 1;

    // The probe sits on the leading edge: the bottom when falling in the vertical pass, and the
    // right side when moving right in the horizontal pass.
    if (vertical) {
      if (this.speedY > 0) {
        y = bottom;
      }
    } else {
      if (this.speedX > 0) {
        x = right;
      }
      if (this.lastSpeedY < 0) {
        y = bottom;
      }
    }

    int tileRow = y / 15;
    int tileCol = x / 30;

    // Only columns 0 to 8 counted from offsetColumns are checked; any other column leaves the ball
    // untouched.
    if (!(tileCol - GameObject.globals.tileRenderer.offsetColumns < 0 || tileCol - GameObject.globals.tileRenderer.offsetColumns > 8)) {
      if (!vertical) {
        if (tileRow == lastTileRow && tileCol == lastTileCol) {
          tileChanged = true;
          checkCurrentTile = wasHitEdge;
        } else if (tileRow == prevTileRow && tileCol == prevTileCol) {
          tileChanged = true;
          checkCurrentTile = wasHitBrick;
        }
      } else {
        wasHitEdge = false;
        lastTileRow = tileRow;
        lastTileCol = tileCol;
      }

      // A level 0 ball deals 1 damage and a power ball deals goalValue.
      int placeValue = (this.powerState == 1) ? goalValue : (this.level + 1);
      if (!tileChanged && hitTile(this, tileRow, tileCol - GameObject.globals.tileRenderer.offsetColumns, placeValue)) {
        wasHitEdge = true;
        checkCurrentTile = true;
        Spark.spawnBig(x, y);
      }

      if (vertical) {
        int rightX = right;
        int rightCol = rightX / 30;

        wasHitBrick = false;
        prevTileRow = tileRow;
        prevTileCol = rightCol;

        // The right corner is tested only when it lies in a different column, so one brick is not
        // hit twice.
        if (prevTileCol != lastTileCol && hitTile(this, tileRow, rightCol - GameObject.globals.tileRenderer.offsetColumns, placeValue)) {
          wasHitBrick = true;
          checkCurrentTile = true;
          Spark.spawnBig(rightX, y);
        }
      }

      if (checkCurrentTile && this.powerState != 1) {
        if (vertical) {
          this.speedY = -this.speedY;
          // Restoring the previous position moves the ball out of the brick so it is not hit again
          // on the next frame.
          this.fixedY = this.prevFixedY;
          this.y = this.prevY;
        } else {
          this.speedX = -this.speedX;
          this.fixedX = this.prevFixedX;
          this.x = this.prevX;
        }
      }
    }
  }

  /**
   * Counts powerTimer down by frameTime while any power state is set; the 7000 from power-up 6
   * lasts 175 frames of 40.
   */
  private void tickPower() {
    if (this.powerState != 0) {
      this.powerTimer -= GameObject.frameTime;
      if (this.powerTimer <= 0) {
        this.powerState = 0;
      }
    }
  }

  /**
   * Applies a pickup by type code, and unknown codes do nothing. Level and speed tier both stay
   * within 0 to 2, so a repeat at a limit changes only the counters.
   */
  public void applyPowerUp(int type) {
    switch (type) {
      case 1:
        GameObject.globals.player.itemCount++;
        if ((this.level + 1) < 3) {
          this.level++;
        }
        GameObject.globals.player.score++;
        break;
      case 14:
        if (this.level > 0) {
          this.level--;
        }
        GameObject.globals.player.score--;
        break;
      case 2:
        GameObject.globals.player.itemCount++;
        if (this.speedLevel == 2) {
          this.speedLevel = 1;
          // Speed levels 2 and 1 slow by 1/5 and 1/3, which undo the +1/4 and +1/2 of case 15 up
          // to integer rounding, e.g. 112 becomes 140, then back down to 112 and 75.
          this.speedX -= this.speedX / 5;
          this.speedY -= this.speedY / 5;
          break;
        } else if (this.speedLevel == 1) {
          this.speedLevel = 0;
          this.speedX -= this.speedX / 3;
          this.speedY -= this.speedY / 3;
        }
        break;
      case 15:
        if (this.speedLevel == 1) {
          this.speedLevel = 2;
          this.speedX += this.speedX / 4;
          this.speedY += this.speedY / 4;
        } else if (this.speedLevel == 0) {
          this.speedLevel = 1;
          this.speedX += this.speedX / 2;
          this.speedY += this.speedY / 2;
        }
        break;
      case 6:
        GameObject.globals.player.itemCount++;
        this.powerState = 1;
        this.powerTimer = 7000;
        GameObject.globals.player.score++;
        break;
      case 17:
        this.frozen = false;
        break;
      default:
         break;
    }
  }

  /**
   * Advances one frame and returns true once an unfrozen ball's sprite bottom passes 64 pixels
   * below barY. The vertical move and brick check must run before the horizontal ones, because
   * bounceOnBricks(false) reads what the vertical pass stored; selectAnimation, which calls
   * updateBox, runs after each move and before each check.
   */
  public boolean update() {
    this.tickPower();
    this.moveVertical();
    this.selectAnimation();
    if (!this.frozen && this.y + this.sprite.height > GameObject.barY + 64
            ) {
      return true;
    }
    this.bounceOnBricks(true);
    this.moveHorizontal();
    this.selectAnimation();
    this.bounceOnBricks(false);
    if (this.frozen) {
      return false;
    }
    // Edges, the player and meteors are handled only for a ball that is not frozen, after both
    // brick passes.
    this.reverseIfBlocked();
    this.collideWithHero();
     this.checkTargets();

    return false;
  }
}

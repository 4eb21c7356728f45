/*
 * Runs a boss fight as a state machine keyed on animId. In idle animation 1 it waits for the hero;
 * once triggered it ties the hero to itself, saves the camera bounds and narrows them. It then
 * cycles between waiting (2) and an attack pass (5) every 2 seconds, and every 8 seconds plays
 * animation 3, which fires a GuardSprite projectile. Hits through interact lead to hurt (6) or
 * death (7), and remove() restores the saved camera bounds and releases the hero.
 */
import javax.microedition.lcdui.Graphics;

public class BossSprite extends Sprite {
  /**
   * The hero whose overlap starts the fight, who is locked onto this boss as target and who takes
   * the boss's hits.
   */
  private Player2 hero;

  /**
   * startTime times the 8 second cycle that ends in a spawn; phaseTime times the 2 second gap
   * before each attack; both are set when the fight starts.
   */
  private long startTime;
  private long phaseTime;
  /**
   * Camera bounds as they were when the fight started, written back by remove().
   */
  private int savedMaxViewX;
  private int savedMinViewX;
  private int savedMaxViewY;
  private int savedMinViewY;

  /**
   * boss2 == -1 gives 30 health, any other value 13. animId 1 is the idle state, which waits for
   * the hero to enter its body box on the same row.
   */
  public BossSprite(GameCanvas game, Player2 hero, int tileRow, int tileCol, int kind, int facing, int boss2) {
    animId = 1;
    this.tileRow = tileRow;
    this.tileCol = tileCol;
    this.game = game;
    this.hero = hero;
    this.facing = facing;
    // Position is the centre of the tile cell, so tileRow 3 gives y = 3*16 + 8 = 56.
    y = this.tileRow*16 + 16/2;
    x = this.tileCol*16 + 16/2;
    viewMarginX = 100;
    viewMarginY = 120;
    if (boss2 == -1) {
      health = 30;
    } else {
      health = 13;
    }
    loadAssets("boss");
  }

  protected void draw(Graphics g, int cameraX, int cameraY) {
        // Drawn only when the centre lies within the 240x320 view widened by the margins on each
        // side; facing 0 uses the frames as stored, any other value the mirrored ones.
        if (x > cameraX - viewMarginX && x < cameraX + 240+viewMarginX && y > cameraY - viewMarginY && y < cameraY + 320+viewMarginY) {
            if (facing == 0) {
                drawFrame(g, x-cameraX, y-cameraY, animId, frameIndex);
            } else {
                drawFrameFlipped(g, x-cameraX, y-cameraY, animId, frameIndex);
            }
        }
  }

  protected void update() {
    switch (animId) {
    case 1:
        advanceFrame();
        short[] bodyBox = getFrameBounds();
        if (hero.overlapsCollisionBox(facing, bodyBox, x, y))
            if (hero.tileRow == tileRow) {
                // The hero is tied to this boss, and the current camera bounds are saved before
                // being narrowed so that remove() can restore them.
                hero.followTarget = true;
                hero.target = this;
                hero.stateFlag = 1;
                setAnimation(2);
                startTime = System.currentTimeMillis();
                phaseTime = System.currentTimeMillis();
                savedMaxViewX = game.maxViewX;
                savedMinViewX = game.minViewX;
                savedMaxViewY = game.maxViewY;
                savedMinViewY = game.minViewY;
                // Facing 1 caps the camera 240 px left of the boss, so x = 488 gives maxViewX =
                // 248; the other facing makes the boss's x the lower bound. Vertically the view
                // may move only 16 px down from where it is now.
                if (facing == 1) {
                    game.maxViewX = x - 240;
                    game.minViewX = game.viewX;
                    game.maxViewY = game.viewY + 16;
                    game.minViewY = game.viewY;
                } else {
                    game.maxViewX = game.viewX;
                    game.minViewX = x;
                    game.maxViewY = game.viewY + 16;
                    game.minViewY = game.viewY;
                }
            }
      break;
    case 2:
        advanceFrame();
        // The 8 second check comes first, so when both timers are due the spawn wins; an attack
        // returns here through setAnimation(2), which leaves startTime running.
        if (System.currentTimeMillis() - startTime > 8000L) {
            setAnimation(3);
            startTime = System.currentTimeMillis();
            phaseTime = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - phaseTime > 2000L) {
            setAnimation(5);
            phaseTime = System.currentTimeMillis();
        }
      break;
    case 3:
        // frameIndex is checked before it is advanced, so one projectile is spawned per pass, five
        // rows above and one column ahead in the facing direction.
        if (frameIndex == 6) {
            if (facing == 0) {
                game.sprites.addElement(new GuardSprite(game, hero, this, tileRow-5, tileCol+1, -1, facing, 0));
            } else {
                game.sprites.addElement(new GuardSprite(game, hero, this, tileRow-5, tileCol-1, -1, facing, 0));
            }
        }
        frameIndex++;
        if (frameIndex >= frameIndices[animId].length) {
            frameIndex = 0;
            setAnimation(2);
        }
      break;
    case 5:
        short[] attackBox = getFrameData();
        // This uses the attack box rather than the body box, and the hero is hit on each frame of
        // the pass whose box overlaps.
        if (hero.overlapsCollisionBox(facing, attackBox, x, y)) {
            hero.interact(1, 0);
        }
        frameIndex++;
        if (frameIndex >= frameIndices[animId].length) {
            frameIndex = 0;
            setAnimation(2);
        }
      break;
    case 6:
        frameIndex++;
        if (frameIndex >= frameIndices[animId].length) {
            frameIndex = 0;
            // When the hurt animation ends, the boss loses more health each time the hero is
            // stunned, and otherwise it goes back to animation 2.
            if (hero.isStunned()) {
              --health;
              if (health <= 0) {
                health = 0;
                setAnimation(7);
              } else {
                setAnimation(6);
              }
            }
            else {
                setAnimation(2);
            }
        }
      break;
    case 7:
        frameIndex++;
        if (frameIndex >= frameIndices[animId].length) {
            frameIndex = 0;
            remove();
        }
      break;
    }
  }

  /**
   * A negative id is taken as a hit: it costs one health point and plays hurt 6, or death 7 at
   * zero, instead of being stored.
   */
  protected void setAnimation(int animId) {
    if (animId < 0) {
      --health;
      if (health <= 0) {
        health = 0;
        setAnimation(7);
      } else {
        setAnimation(6);
      }
      return;
    }
    this.animId = (short) animId;
    frameIndex = 0;
  }

  /**
   * Compares centres: the boss box is viewMarginX wide and viewMarginY tall, centred viewMarginY/2
   * above y, and the object box is centred objH/2 above goalY. With margin 100 and objW 20, a hit
   * needs |goalX - x| <= 60. Facing 0 accepts only one side: goalX < x for colliderType 0, goalX >
   * x otherwise.
   */
  protected boolean collides(int facing, int colliderType, int goalX, int goalY, int objW, int objH) {
        if (colliderType == 0) {
            if (facing != 0 || goalX < x) {
              int ax = Math.abs(goalX - x);
              int ay = Math.abs(goalY-objH/2 - (y-viewMarginY/2));
              if (ax <= (objW+viewMarginX)/2) if (ay <= (objH+viewMarginY)/2) return true;
            }
        } else if (facing == 0 && goalX <= x) {
            return false;
        } else {
          int ax = Math.abs(goalX - x);
          int ay = Math.abs(goalY-objH/2 - (y-viewMarginY/2));
          if (ax <= (objW+viewMarginX)/2) if (ay <= (objH+viewMarginY)/2) return true;
        }
        return false;
    }

  /**
   * Releases the hero and camera from the fight; x and y are zeroed as the sprite leaves the list.
   */
  protected void remove() {
    if (hero.target == this) hero.target = null;
    hero.followTarget=false;
    game.maxViewX = savedMaxViewX;
    game.minViewX = savedMinViewX;
    game.maxViewY = savedMaxViewY;
    game.minViewY = savedMinViewY;
    x = 0;
    y = 0;
    game.sprites.removeElement(this);
  }

  protected byte interact(int actionCode, int tileExtra) {
    // Hits count only outside these animations, which in the update flow leaves the waiting
    // animation 2; the hero gets this boss as target if it has none. The result is -1 either way.
    if (animId == 3 || animId == 5 || animId == 6 || animId == 7 || animId == 0 || animId == 1) {
    } else {
        if (hero.target == null) hero.target = this;
        --health;
        if (health <= 0) {
          health = 0;
          setAnimation(7);
        } else {
          setAnimation(6);
        }
    }
    return -1;
  }

  protected byte getType() {
    return 0;
  }
}

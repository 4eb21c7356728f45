/*
 * Moves a shot across the level and damages the hero on contact. Type -1 is a boss projectile
 * falling diagonally, 8 px sideways and 6 px down per update; any other type is a guard bullet
 * moving 6 px straight along its row. A shot is removed when it hits the hero, leaves the view
 * plus its margin, or gets more than 240 px from its start column. When struck through interact, a
 * bullet switches to burst animation 24, which plays once and then removes it.
 */
import javax.microedition.lcdui.Graphics;

public class GuardSprite extends Sprite {
  private Player2 hero;
  /**
   * The sprite that fired the shot; interact hands it to the hero as target.
   */
  private Sprite owner;

  /**
   * With type -1 this is a boss projectile that uses the boss sheet and animation 4; any other
   * type is a guard bullet with animation 23.
   */
  public GuardSprite(GameCanvas game, Player2 hero, Sprite owner, int tileRow, int tileCol, int type, int facing, int extra) {
    this.game = game;
    this.hero = hero;
    this.tileRow = tileRow;
    this.tileCol = tileCol;
    this.owner = owner;
    if (type == -1) {
      viewMarginY = 50;
      viewMarginX = 50;
      this.facing = facing;
      animId = 4;
      y = this.tileRow * 16 + 16/2;
      x = this.tileCol * 16 + 16/2;
      loadAssets("boss");
    } else {
      viewMarginY = 16;
      viewMarginX = 32;
      this.facing = facing;
      animId = 23;
      loadAssets("guard");
      // The bullet starts one tile ahead of its cell in the facing direction, at the cell's top
      // edge rather than its centre.
      if (this.facing == 0) {
        y = this.tileRow * 16;
        x = this.tileCol * 16 + 16;
      } else {
        y = this.tileRow * 16;
        x = this.tileCol * 16 - 16;
      }
    }
  }

  protected void draw(Graphics g, int cameraX, int cameraY) {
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
    case 4:
      // The hit test always passes facing 0, whichever way the shot flies.
      short[] attackBox = hitBoxes[frameIndices[animId][frameIndex]];
      if (hero.overlapsCollisionBox(0, attackBox, x, y)) {
        // On a hit, interact(1, 0) is sent to the hero, and the shot is removed at once so
        // it cannot hit twice.
        hero.interact(1, 0);
        remove();
        break;
      } else {
                if (facing == 0) {
          x += 8;
          y += 6;
          // A shot also dies 240 px from its start column: the boss projectile starts 8 px in and
          // moves 8 per update, so 8 + 8*30 = 248 removes it on the 30th update.
          if (x > game.viewX + 240+viewMarginX || y > game.viewY + 320+viewMarginY || Math.abs(x-tileCol*16) > 240) {
            remove();
          }
        }
        else {
          x -= 8;
          y += 6;
          if (x < game.viewX - viewMarginX || y > game.viewY + 320+viewMarginY || Math.abs(x-tileCol*16) > 240) {
            remove();
          }
        }
      }
      break;
    case 23:
      short[] bulletBox = hitBoxes[frameIndices[animId][frameIndex]];
      if (hero.overlapsCollisionBox(0, bulletBox, x, y)) {
        hero.interact(1, 0);
        remove();
        break;
      } else {
                if (facing == 0)
                {
                    x += 6;
                    // Starting 16 px out at 6 px per update, a bullet passes the 240 px limit on
                    // its 38th update (16 + 6*38 = 244).
                    if (x > game.viewX+240+viewMarginX || Math.abs(x-tileCol*16) > 240) {
                        remove();
                    }
                }
                else
                {
                    x -= 6;
                    if (x < game.viewX-viewMarginX || Math.abs(x-tileCol*16) > 240) {
                        remove();
                    }
                }
      }
      break;
    case 24:
      // setAnimation(0) runs just before removal, after the last burst frame.
      frameIndex++;
      if (frameIndex >= frameIndices[animId].length) {
        setAnimation(0);
        remove();
      }
      break;
    }
  }

  protected void remove() {
    game.sprites.removeElement(this);
  }

  protected boolean collides(int testA, int testB, int originX, int originY, int width, int height) {
    return false;
  }

  protected byte interact(int actionCode, int tileExtra) {
    // A struck guard makes its owner the hero's target, but only when no target is set.
    if (hero.target == null) hero.target = owner;
    // Boss projectiles ignore hits, and a burst already playing is not restarted.
    if (animId != 24) if (animId != 4) setAnimation(24);
    return 0;
  }

  protected byte getType() {
    return 0;
  }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base for every on-screen object. Subclasses fill the shared animation tables through loadAssets
 * before the first draw or update, and every frame lookup indexes them by animId and frameIndex.
 */
public abstract class Sprite {
  protected GameCanvas game;

  protected Image image;
  protected int x;
  protected int y;
  protected int tileRow;
  protected int tileCol;
  protected int facing;
  protected int health;

  // Frame indices for each animation.
  protected short[][] frameIndices;
  // Frame → list of module parts. Each part: {moduleIndex, flip, offsetX, offsetY}.
  protected short[][][] frameParts;
  // Module bitmap rects: {x, y, w, h}.
  protected short[][] partRects;
  // Per-frame collision boxes.
  protected short[][] collisionBoxes;
  // Per-frame attack boxes.
  protected short[][] hitBoxes;
  protected short stateFlag;
  protected short frameIndex;
  protected short animId;
  protected short viewMarginX;
  protected short viewMarginY;

  public static final byte DIR_LEFT = -1;
  public static final byte DIR_NONE = 0;
  public static final byte DIR_RIGHT = 1;

  protected abstract void draw(Graphics g, int cameraX, int cameraY);
  protected abstract void update();
  protected abstract void remove();
  protected abstract byte getType();
  protected abstract byte interact(int actionCode, int tileExtra);
  /**
   * The six int parameters stay unnamed here; BossSprite reads them as facing, a collider type, a
   * goal point and an object size, while the other subclasses ignore them and return false.
   */
  protected abstract boolean collides(int testA, int testB, int originX, int originY, int width, int height);

  protected void loadAssets(String name) {
    // All six tables come from the same name, so a name missing one table leaves that field in
    // whatever state getActions and the rest return for it.
    frameIndices = game.getActions(name);
    frameParts = game.getFrames(name);
    partRects = game.getModules(name);
    collisionBoxes = game.getCollides(name);
    hitBoxes = game.getAttacks(name);
    image = game.getImage(name);
  }

  protected void advanceFrame() {
    // Wraps to 0 once the current animation's frame list ends, so callers must pick animId before
    // advancing, or the length check tests the wrong list.
    frameIndex++;
    if (frameIndex >= frameIndices[animId].length) {
      frameIndex = 0;
    }
  }

  protected void setAnimation(int newAnim) {
    // Always restarts at frame 0, because an index kept from a longer animation could run past the
    // end of the new one.
    animId = (short) newAnim;
    frameIndex = 0;
  }

  protected void setFacing(int newFacing) {
    facing = newFacing;
  }

  // Returns the attack box for the sprite's current frame.
  protected short[] getFrameData() {
    // Goes through frameIndices first, so hitBoxes is indexed by the frame number stored in the
    // sheet and not by the position within the animation.
    return hitBoxes[frameIndices[animId][frameIndex]];
  }

  // Returns the body-collision box for the sprite's current frame.
  protected short[] getFrameBounds() {
    return collisionBoxes[frameIndices[animId][frameIndex]];
  }

  // Draws one frame module by module, each clipped to the 240x320 screen.
  protected void drawFrame(Graphics g, int cameraX, int cameraY, int actionIndex, int animationFrame) {
    short frameRef = frameIndices[actionIndex][animationFrame];
    short[][] parts = frameParts[frameRef];
    // cameraX and cameraY are the sprite's on-screen anchor, already made relative to the camera
    // by the caller.
    for (int i = 0; i < parts.length; i++) {
      short moduleRef = parts[i][0];
      short[] moduleInfo = partRects[moduleRef];
      short mirror = parts[i][1];
      int baseSx;
      int drawY;
      if (mirror == 1) {
        baseSx = cameraX + parts[i][2];
      } else if (mirror == -1) {
        // A mirrored part is placed so its right edge sits at the offset. For example, offset 10
        // with width 24 starts the part at cameraX - 14.
        baseSx = cameraX + parts[i][2] - moduleInfo[2];
      } else {
        // A flip value other than 1 or -1 is placed at column 0 but then drawn by neither branch
        // below, so it never shows.
        baseSx = 0;
      }
      drawY = cameraY + parts[i][3];
      int moduleWidth = moduleInfo[2];
      int moduleHeight = moduleInfo[3];
      // Only the right and bottom edges are trimmed; parts off the left or top rely on the device
      // clipping negative coordinates.
      if (baseSx < 240 && drawY < 320) {
        if (baseSx + moduleWidth > 240) {
          // With baseSx 230 and width 24, the clip narrows to 10 pixels, so the rest of the sheet
          // does not spill past the 240-pixel edge.
          moduleWidth = 240 - baseSx;
        }
        if (drawY + moduleHeight > 320) {
          moduleHeight = 320 - drawY;
        }
        if (mirror == 1) {
          // No-flip: clip to the module's drawn area, drawImage whole sheet
          g.setClip(baseSx, drawY, moduleWidth, moduleHeight);
          // Draws the whole sheet shifted so the module's source rectangle lands at
          // (baseSx, drawY); the clip set just before keeps only that module
          // visible.
          g.drawImage(image, baseSx-moduleInfo[0], drawY-moduleInfo[1], 0);
        } else if (mirror == -1) {
          g.setClip(baseSx, drawY, moduleWidth, moduleHeight);
          // Transform 2 is Sprite.TRANS_MIRROR in MIDP 2.0, which flips the source region
          // horizontally.
          g.drawRegion(image, moduleInfo[0], moduleInfo[1], moduleInfo[2], moduleInfo[3], 2, baseSx, drawY, 0);
        }
      }
    }
  }

  // Mirrored counterpart of drawFrame: part offsets extend to the left of the origin.
  protected void drawFrameFlipped(Graphics g, int cameraX, int cameraY, int actionIndex, int animationFrame) {
    short frameRef = frameIndices[actionIndex][animationFrame];
    short[][] parts = frameParts[frameRef];
    for (int i = 0; i < parts.length; i++) {
      short moduleRef = parts[i][0];
      short[] moduleInfo = partRects[moduleRef];
      short mirror = parts[i][1];
      int baseSx;
      int drawY;
      if (mirror == 1) {
        // The sign of each offset is reversed, so flip 1 now extends left and is drawn mirrored,
        // while -1 is drawn unmirrored. This keeps the whole frame a mirror image of drawFrame.
        baseSx = cameraX - parts[i][2] - moduleInfo[2];
      } else if (mirror == -1) {
        baseSx = cameraX - parts[i][2];
      } else {
        baseSx = 0;
      }
      drawY = cameraY + parts[i][3];
      int moduleWidth = moduleInfo[2];
      int moduleHeight = moduleInfo[3];
      if (baseSx < 240 && drawY < 320) {
        if (baseSx + moduleWidth > 240) {
          moduleWidth = 240 - baseSx;
        }
        if (drawY + moduleHeight > 320) {
          moduleHeight = 320 - drawY;
        }
        if (mirror == 1) {
          g.setClip(baseSx, drawY, moduleWidth, moduleHeight);
          g.drawRegion(image, moduleInfo[0], moduleInfo[1], moduleInfo[2], moduleInfo[3], 2, baseSx, drawY, 0);
        } else if (mirror == -1) {
          g.setClip(baseSx, drawY, moduleWidth, moduleHeight);
          g.drawImage(image, baseSx-moduleInfo[0], drawY-moduleInfo[1], 0);
        }
      }
    }
  }

}

/*
 * Places a small item whose visibility, not its presence, changes: it is never taken out of the
 * sprite list, and the active flag decides whether draw shows it. Most kinds appear only while the
 * hero overlaps their body box. The pickup in animation 22 turns into the one in animation 19 when
 * the hero's stateFlag is 1, and animation 19 follows that flag instead of overlap, under a
 * 40-update limit.
 */
import javax.microedition.lcdui.Graphics;

public class PickupSprite extends Sprite {
    private Player2 hero;
    private byte kind;
    /**
     * Decides whether draw shows the pickup; update recomputes it each time.
     */
    private boolean active;
    /**
     * Counts updates spent in animation 19, up to 40; converting from animation 22 does not reset
     * it.
     */
    private byte timer;

    public PickupSprite(GameCanvas game, Player2 hero, int tileRow, int tileCol, int kind, int facing, int extra) {
        this.game = game;
        this.hero = hero;
        this.kind = (byte) kind;
        y = tileRow*16 + 16/2;
        x = tileCol*16 + 16/2;
        loadAssets("small");
        switch (this.kind) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
            // Kinds 1 to 19 map to animations 18 to 36, so kind 5 gives 22. Any other kind keeps
            // animation 0, which update has no case for, so such a pickup is never shown.
            animId = (short) (17 + this.kind);
            viewMarginX = 80;
            viewMarginY = 80;
            break;
        default:
            break;
        }
    }

    protected void draw(Graphics g, int cameraX, int cameraY) {
        // An inactive pickup is never drawn, even when it lies on screen.
        if (active && x > cameraX - viewMarginX && x < cameraX + 240+viewMarginX && y > cameraY - viewMarginY && y < cameraY + 320+viewMarginY) {
          if (facing == 0) {
            drawFrame(g, x-cameraX, y-cameraY, animId, frameIndex);
          } else {
            drawFrameFlipped(g, x-cameraX, y-cameraY, animId, frameIndex);
          }
        }
    }

    protected void update() {
        switch (animId) {
        case 22:
            advanceFrame();
            short[] triggerBounds = getFrameBounds();
            if (hero.overlapsCollisionBox(0, triggerBounds, x, y)) {
                active = true;
                // The animation-22 pickup turns into kind 2 (animation 19) when the hero's stateFlag is
                // 1. Its frame is reset because animation 19 may have fewer frames.
                if (hero.stateFlag == 1) {
                    kind = 2;
                    animId = (short) (17 + kind);
                    frameIndex = 0;
                }
            } else
                active = false;
            break;
        // These pickups are visible only while the hero overlaps their body box, and they hide
        // again as soon as it leaves.
        case 18:
        case 20:
        case 21:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
            advanceFrame();
            short[] bounds = getFrameBounds();
            if (hero.overlapsCollisionBox(0, bounds, x, y))
                active = true;
            else
                active = false;
            break;
        case 19:
            advanceFrame();
            short[] timedBounds = getFrameBounds();
            if (hero.stateFlag == 1) {
                active = true;
            } else {
                active = false;
            }
            // The timer stops at 40, so after 40 updates an animation-19 pickup stays hidden for
            // good; before that it is shown while the hero's stateFlag is 1.
            timer++;
            if (timer >= 40) {
                timer = 40;
                active = false;
            }
            break;
        }
    }

    protected boolean collides(int testA, int testB, int originX, int originY, int width, int height) {
        return false;
    }

    protected byte interact(int actionCode, int tileExtra) {
        return 0;
    }

    protected byte getType() {
        return 0;
    }

  protected void remove() {}
}

/*
 * Drives large stage sprites from the "big" asset set, with behaviour chosen by the constructor's
 * type argument. Kind 0 hurts the hero on contact and takes its width from p2. Kind 1 is a timed
 * platform the hero can ride, and kinds 2, 3 and 4 play a death animation when hit. The animation
 * id doubles as the state, so the setAnimation calls in update and interact move a boss from one
 * state to the next. When a death animation ends, update calls remove, which for kinds 2 and 4
 * first adds a Hazard at the same spot.
 */
import javax.microedition.lcdui.Graphics;

public class Boss extends Sprite {

    private Player2 hero;
    /**
     * Behaviour selector taken from the constructor's type argument; update, interact, remove and
     * collides all branch on it.
     */
    private byte kind;
    /**
     * Millisecond timestamp used only by kind 1. It is set on boarding and when animation 2 ends,
     * and compared against the 6000, 8000 and 800 ms limits in update.
     */
    private long timer;
    /**
     * Kind 1 ride sub-state while in animation 1: 0 waits for the hero, 1 carries the hero, 2
     * follows the hero leaving.
     */
    private byte stage;

    public Boss(GameCanvas game, Player2 hero, int tileRow, int tileCol, int type, int p2, int p3) {
        this.game = game;
        this.hero = hero;
        this.tileRow = tileRow;
        this.tileCol = tileCol;
        this.kind = (byte) type;
        // Start at the centre of the tile (16-pixel tiles); the kinds below may override this.
        this.y = tileRow * 16 + 8;
        this.x = tileCol * 16 + 8;

        this.loadAssets("big");
        switch (kind) {
            case 0:
                this.animId = 0;
                this.y = tileRow * 16 + 8;
                // Kind 0 spans p2 tiles from its column, so it is centred half that span to the
                // right and its horizontal margin is the full span. For p2 = 3 that gives x =
                // tileCol*16 + 24 and a 48-pixel margin.
                this.x = tileCol * 16 + 16 * p2 / 2;
                this.viewMarginY = 16 / 2;
                this.viewMarginX = (short) (16 * p2);
                break;
            case 1:
                // Kind 1 takes its starting ride stage from p2 and starts in the rideable
                // animation 1.
                this.stage = (byte) p2;
                this.animId = 1;
                this.viewMarginY = 2 * 16;
                this.viewMarginX = 70;
                break;
            case 3:
                this.animId = 5;
                this.viewMarginY = 45;
                this.viewMarginX = 70;
                break;
            case 2:
            case 4:
                // Kinds 2 and 4 sit on the top edge of their tile row instead of its centre.
                this.y = tileRow * 16;
                this.animId = 3;
                this.viewMarginY = 45;
                this.viewMarginX = 32;
                break;
            default:
                break;
        }
    }

    /**
     * Draws only when the centre lies inside the 240x320 view widened on each side by the margins,
     * so a large sprite that is partly on screen is still drawn. Facing 0 draws unflipped.
     */
    protected void draw(Graphics g, int vx, int vy) {
        if (this.x > vx - this.viewMarginX && this.x < vx + 240 + this.viewMarginX
                && this.y > vy - this.viewMarginY && this.y < vy + 320 + this.viewMarginY) {
            if (this.facing == 0) {
                this.drawFrame(g, this.x - vx, this.y - vy, this.animId, this.frameIndex);
            } else {
                this.drawFrameFlipped(g, this.x - vx, this.y - vy, this.animId, this.frameIndex);
            }
        }
    }

    protected void update() {
        switch (kind) {
            case 0:
            case 2:
            case 3:
            case 4:
                // For these kinds the animation id is the state: 0 attacks on contact, 3 and 5
                // loop, and 4 and 6 are one-shot death animations that interact starts.
                switch (this.animId) {
                    case 0:
                        this.tryAttack();
                        break;
                    case 3:
                    case 5:
                        this.advanceFrame();
                        break;
                    case 4://死亡
                    case 6:
                        // Clamping back to the last frame keeps frameIndex a valid index into
                        // frameIndices for any later lookup before the sprite leaves the list.
                        this.frameIndex++;
                        if (this.frameIndex >= this.frameIndices[this.animId].length) {
                            this.frameIndex = (short) (this.frameIndices[this.animId].length - 1);
                            this.remove();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // Kind 1 cycles through animation 1 (rideable), then 2 (played once), then 0
                // (waits 6000 ms after 2 ends), and back to 1.
                switch (this.animId) {
                    case 0:
                        if (System.currentTimeMillis() - timer > 6000) {
                            this.setAnimation(1);
                            stage = 0;
                        }
                        break;
                    case 1:
                        switch (stage) {
                            case 0://等待登上
                                // Boarding needs the hero landed and overlapping the collision box
                                // of the current frame. The hero's posY is then set to this
                                // sprite's y minus the view offset, the hero is disabled and
                                // notified with 13, and the timer starts.
                                if (hero.isLandedState() && this.hero.overlapsSprite(this.facing,
                                        this.collisionBoxes[this.frameIndices[this.animId][this.frameIndex]], this.x, this.y)) {
                                    hero.posY = this.y - game.viewY;
                                    stage = 1;
                                    hero.disabled = true;
                                    hero.onNotify(13);
                                    timer = System.currentTimeMillis();
                                    GameCanvas.logMessage("ok is aboard repair");
                                }
                                break;
                            case 1://已登上
                                // The ride ends when isLandedState reports true again or the hero
                                // is no longer over the box, which re-enables the hero. Otherwise,
                                // after 8000 ms the hero is released and animation 2 starts. The
                                // timer is not reset here, so stage 2's 800 ms counts from
                                // boarding, and a ride longer than 800 ms moves on at the next
                                // update.
                                if (hero.isLandedState() || !this.hero.overlapsSprite(this.facing,
                                        this.collisionBoxes[this.frameIndices[this.animId][this.frameIndex]], this.x, this.y)) {
                                    this.hero.disabled = false;
                                    stage = 2;
                                } else {
                                    if (System.currentTimeMillis() - timer > 8000) {
                                        hero.disabled = false;
                                        this.setAnimation(2);
                                        stage = 0;
                                    }
                                }
                                break;
                            case 2://登下
                                if (System.currentTimeMillis() - timer > 800) {                                    
                                    this.setAnimation(2);
                                    stage = 0;
                                }
                                break;
                        }
                        break;
                    case 2:
                        // Animation 2 plays once; its end restarts the 6000 ms down time that
                        // animation 0 measures.
                        this.frameIndex++;
                        if (this.frameIndex >= this.frameIndices[this.animId].length) {
                            this.setAnimation(0);
                            timer = System.currentTimeMillis();
                        }
                        break;
                }
                break;
        }
    }

    public void tryAttack() {
        // lastHitTime is stored on the hero, so all Boss instances share one 1500 ms cooldown.
        // Contact is tested against a box the size of this boss's view margins.
        if (System.currentTimeMillis() - hero.lastHitTime > 1500 && hero.collidesBody(facing, x, y, viewMarginX, viewMarginY)) {
            hero.interact(1, 1500);
            hero.lastHitTime = System.currentTimeMillis();
        }
    }

    protected void remove() {
        // Kind 2 leaves a kind 8 Hazard one tile row above, and kind 4 leaves a kind 9 Hazard on
        // its own tile. The new sprite is added before this boss leaves the sprite list.
        if (this.kind == 2) {
            game.sprites.addElement(new Hazard(
                    this.game, this.hero, this.tileRow - 1, this.tileCol, 8, 0, 0));
        } else if (this.kind == 4) {
            game.sprites.addElement(new Hazard(
                    this.game, this.hero, this.tileRow, this.tileCol, 9, 0, 0));
        }
        this.game.sprites.removeElement(this);
    }

    /**
     * A hit starts the death animation for kinds 2, 3 and 4, and the animId checks stop repeated
     * hits from restarting it. Kinds 0 and 1 ignore hits, and the result is 0 in every case.
     */
    protected byte interact(int face, int part) {
        if (this.kind == 3) {
            if (this.animId != 6) {
                this.setAnimation(6);
            }
        }
        if (this.kind == 2) {
            if (this.animId != 4) {
                this.setAnimation(4);
            }
        }
        if (this.kind == 4) {
            if (this.animId != 4) {
                this.setAnimation(4);
            }
        }
        return 0;
    }

    protected byte getType() {
        return 0;
    }

    /**
     * Only kind 3 while in animation 5 blocks; contact also notifies the hero with interact(1, 0).
     */
    protected boolean collides(int move, int face, int x2, int y2, int width, int height) {
        if (this.kind == 3) {
            if (this.animId == 5) {
                if (face == 0) {
                    // With move 0 and face 0, a mover at or to the right of x is never blocked.
                    if (move == 0 && x2 >= this.x) {
                        return false;
                    }
                    // The box is centred on x with width viewMarginX and runs vertically from y -
                    // viewMarginY up to y; the mover's centre is y2 - height/2. With margins 70
                    // and 45, a 16x32 mover 40 pixels left of x gives 40 <= (16 + 70) / 2 = 43, so
                    // it overlaps on that axis.
                    int x = Math.abs(x2 - this.x);
                    int y = Math.abs(y2 - height / 2 - (this.y - this.viewMarginY / 2));
                    if (x <= (width + this.viewMarginX) / 2
                            && y <= (height + this.viewMarginY) / 2) {
                        hero.interact(1, 0);
                        return true;
                    }
                } else {
                    // Mirror case for the other facing: with move 0, a mover at or to the left of
                    // x is never blocked.
                    if (move == 0 && x2 <= this.x) {
                        return false;
                    }
                    int x = Math.abs(x2 - this.x);
                    int y = Math.abs(y2 - height / 2 - (this.y - this.viewMarginY / 2));
                    if (x <= (width + this.viewMarginX) / 2
                            && y <= (height + this.viewMarginY) / 2) {
                        hero.interact(1, 0);
                        return true;
                    }
                }
            }
        }
        return false;
    }

}

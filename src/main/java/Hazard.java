/*
 * Drives small stage objects from the "small" asset set, one behaviour per kind 1-9, chosen by the
 * constructor's type argument. update dispatches to a step method per kind, and the animation id
 * serves as the state that setAnimation changes. Kinds 4-6 are repeating traps that hurt the hero,
 * and kind 3 ends the game on contact. Kind 2 blocks movement and dies when hit, and kinds 8 and 9
 * react once to hero contact and then remove themselves. Boss.remove creates kinds 8 and 9, while
 * kinds 1 and 7 only animate.
 */
import javax.microedition.lcdui.Graphics;

public class Hazard extends Sprite {

    private Player2 hero;
    /**
     * Behaviour selector. stepTrigger sets it to 0, and update has no case 0, so the object then
     * stops being stepped.
     */
    private byte kind;
    /**
     * Millisecond time when a kind 4-6 trap last entered its ready animation or finished its
     * damage animation. Starting at 0 lets the first contact trigger at once.
     */
    private long lastSpawn;

    public Hazard(GameCanvas game, Player2 hero, int tileRow, int tileCol, int type, int p2, int p3) {
        this.game = game;
        this.hero = hero;
        this.tileRow = tileRow;
        this.tileCol = tileCol;
        this.kind = (byte) type;
        // Tile (3,5) centres at x=88, y=56.
        this.y = tileRow * 16 + 8;
        this.x = tileCol * 16 + 8;

        this.loadAssets("small");

        switch (kind) {
            case 1:
                this.animId = 1;
                this.viewMarginY = 2 * 16;
                this.viewMarginX = 16;
                // Kind 1 sits 4 pixels into its tile rather than at the centre.
                this.y = tileRow * 16 + 4;
                break;
            case 2:
                this.animId = 2;
                this.viewMarginY = 4 * 16;
                this.viewMarginX = 20;
                break;
            case 3:
                this.animId = 4;
                this.viewMarginY = 2 * 16;
                this.viewMarginX = 32;
                // Kind 3 sits on the top edge of its tile row.
                this.y = tileRow * 16;
                break;
            case 4:
                this.animId = 5;
                this.viewMarginY = 2 * 16;
                this.viewMarginX = 4 * 16;
                break;
            case 5:
                this.animId = 8;
                this.viewMarginY = 4 * 16;
                this.viewMarginX = 4 * 16;
                break;
            case 6:
                this.animId = 11;
                this.viewMarginY = 4 * 16;
                this.viewMarginX = 4 * 16;
                break;
            case 7:
                this.animId = 14;
                this.viewMarginY = 16;
                this.viewMarginX = 2 * 16;
                break;
            case 8:
                this.animId = 15;
                this.viewMarginY = 2 * 16;
                this.viewMarginX = 2 * 16;
                break;
            case 9:
                this.animId = 17;
                this.viewMarginY = 2 * 16;
                this.viewMarginX = 2 * 16;
                break;
            default:
                break;
        }
    }

    /**
     * Same culling as the other sprites: the centre must lie in the 240x320 view widened by the
     * margins. facing picks flipped or normal frames.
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
            case 1:
                this.stepIdle();
                break;
            case 2:
                this.stepSweep();
                break;
            case 3:
                this.stepTrigger();
                break;
            case 4:
            case 5:
            case 6:
                this.stepCycle();
                break;
            case 7:
                this.stepWait();
                break;
            case 8:
                this.stepHome();
                break;
            case 9:
                this.stepStrike();
                break;
        }
    }

    /**
     * Kind 9 is consumed when touched: the hero gets 5 added through heal and the hazard
     * removes itself.
     */
    private void stepStrike() {
        short[] rect = null;
        switch (this.animId) {
            case 17:
                // The collision box is taken from the frame current after advancing, so the test
                // matches the frame that is drawn next.
                this.advanceFrame();
                rect = this.collisionBoxes[this.frameIndices[this.animId][this.frameIndex]];
                if (this.hero.overlapsCollisionBox(0, rect, this.x, this.y)) {
                    this.hero.heal(5);
                    this.remove();
                }
                break;
        }
    }

    private void stepHome() {
        short[] rect = null;
        switch (this.animId) {
            case 15://追逐
                this.advanceFrame();
                rect = this.collisionBoxes[this.frameIndices[this.animId][this.frameIndex]];
                // On contact the object takes one step toward the hero: 12 pixels horizontally
                // against the hero's world x (posX plus viewX) and 8 pixels vertically. It then
                // switches to animation 16, so it moves at most once.
                if (this.hero.overlapsCollisionBox(0, rect, this.x, this.y)) {
                    //向玩家移動
                    if (this.hero.posX + this.game.viewX < this.x) {
                        this.x -= 12;//向左
                    } else if (this.hero.posX + this.game.viewX > this.x) {
                        this.x += 12;//向右
                    }
                    // The vertical step compares tile rows, not pixels, so it stops once both
                    // share tileRow.
                    if (this.hero.tileRow < this.tileRow) {
                        this.y -= 8;//向上
                    } else if (this.hero.tileRow > this.tileRow) {
                        this.y += 8;//向下
                    }
                    this.setAnimation(16);
                }
                break;
            case 16:
                // Animation 16 plays once; at its end the hero's addScrollX gets 1 and the object
                // removes itself.
                frameIndex++;
                if (frameIndex >= this.frameIndices[this.animId].length) {
                    this.frameIndex = 0;
                    this.hero.addScrollX(1);
                    this.remove();
                }
                break;
        }
    }

    /**
     * Kind 7 only loops animation 14 and has no contact effect.
     */
    private void stepWait() {
        switch (this.animId) {
            case 14://閒置
                this.advanceFrame();
                break;
        }
    }

    /**
     * Runs the three trap kinds with parallel animation triples: kind 4 uses 5-6-7, kind 5 uses
     * 8-9-10 and kind 6 uses 11-12-13, meaning idle, one-shot ready, one-shot damage, then idle
     * again. For kind 5, contact during 8 more than 1000 ms after lastSpawn starts 9. The end of 9
     * starts 10, and the end of 10 returns to 8 and restamps lastSpawn. So each new cycle needs at
     * least 1000 ms since the last one ended.
     */
    private void stepCycle() {
        short[] rect = null;
        switch (this.animId) {
            case 5://閒置
            case 8:
            case 11:
                this.advanceFrame();
                rect = this.collisionBoxes[this.frameIndices[this.animId][this.frameIndex]];
                if (this.hero.overlapsCollisionBox(0, rect, this.x, this.y)) {
                    if (System.currentTimeMillis() - this.lastSpawn > 1000) {
                        if (this.kind == 4) {
                            this.setAnimation(6);
                        } else if (this.kind == 5) {
                            this.setAnimation(9);
                        } else {
                            this.setAnimation(12);
                        }
                        this.lastSpawn = System.currentTimeMillis();
                    }
                }
                break;
            case 6://預備
            case 9:
            case 12:
                this.frameIndex++;
                if (this.frameIndex >= this.frameIndices[this.animId].length) {
                    if (this.kind == 4) {
                        this.setAnimation(7);
                    } else if (this.kind == 5) {
                        this.setAnimation(10);
                    } else {
                        this.setAnimation(13);
                    }
                }
                break;
            case 7://傷害判定
            case 10:
            case 13:
                // Each frame of the damage animation tests its own hit box, so a hero inside it
                // gets interact(0, 0) on every such frame.
                rect = this.hitBoxes[this.frameIndices[this.animId][this.frameIndex]];
                if (this.hero.overlapsCollisionBox(0, rect, this.x, this.y)) {
                    this.hero.interact(0, 0);
                }
                this.frameIndex++;
                if (this.frameIndex >= this.frameIndices[this.animId].length) {
                    if (this.kind == 4) {
                        this.setAnimation(5);
                    } else if (this.kind == 5) {
                        this.setAnimation(8);
                    } else {
                        this.setAnimation(11);
                    }
                    this.lastSpawn = System.currentTimeMillis();
                }
                break;
        }
    }

    /**
     * Kind 3 contact sets the hero's stateFlag to -1 and ends the game. Setting kind to 0
     * afterwards stops update from running this again.
     */
    private void stepTrigger() {
        short[] rect = null;
        switch (this.animId) {
            case 4://閒置
                advanceFrame();
                rect = this.collisionBoxes[this.frameIndices[this.animId][this.frameIndex]];
                if (hero.overlapsCollisionBox(0, rect, this.x, this.y)) {
                    hero.stateFlag = -1;
                    game.endGame();
                    this.kind = 0;
                }
                break;
        }
    }

    private void stepIdle() {
        switch (this.animId) {
            case 1://閒置
                advanceFrame();
                break;
        }
    }

    /**
     * Kind 2 idles in animation 2 until interact starts animation 3, which plays once and removes
     * the object.
     */
    private void stepSweep() {
        switch (this.animId) {
            case 2://閒置
                advanceFrame();
                break;
            case 3://死亡
                this.frameIndex++;
                if (this.frameIndex >= this.frameIndices[this.animId].length) {
                    this.frameIndex = 0;
                    this.remove();
                }
                break;
        }
    }

    protected void remove() {
        this.game.sprites.removeElement(this);
    }

    /**
     * Only a live kind 2 (animation 2) blocks. It uses the same box test as Boss.collides: centred
     * on x with width viewMarginX, spanning y - viewMarginY to y, against a mover centred at y2 -
     * height / 2. With move 0, face 0 ignores movers at or right of x and any other face ignores
     * movers at or left of x. Unlike the Boss test, contact does not notify the hero.
     */
    protected boolean collides(int move, int face, int x2, int y2, int width, int height) {
        if (this.kind == 2 && this.animId == 2) {
            if (face == 0) {
                if (move == 0 && x2 >= this.x) {
                    return false;
                }
                int x = Math.abs(x2 - this.x);
                int y = Math.abs(y2 - height / 2 - (this.y - this.viewMarginY / 2));
                if (x <= (width + this.viewMarginX) / 2
                        && y <= (height + this.viewMarginY) / 2) {
                    return true;
                }
            } else {
                if (move == 0 && x2 <= this.x) {
                    return false;
                }
                int x = Math.abs(x2 - this.x);
                int y = Math.abs(y2 - height / 2 - (this.y - this.viewMarginY / 2));
                if (x <= (width + this.viewMarginX) / 2
                        && y <= (height + this.viewMarginY) / 2) {
                    return true;
                }
            }
        }
        return false;
    }

    protected byte interact(int face, int part) {
        // A hit starts kind 2's death animation once; other kinds ignore hits.
        if (this.kind == 2) {
            if (this.animId != 3) {
                this.setAnimation(3);
            }

        }
        return 0;
    }

    /**
     * Returns 1 while a kind 2 that is not dying passes the hero's own collides test with this
     * object's position and margins, and 0 otherwise.
     */
    protected byte getType() {
        if (this.kind == 2
                && this.animId != 3) {
            if (this.hero.collides(1, facing, x, y, this.viewMarginX, this.viewMarginY)) {
                return 1;
            }
        }
        return 0;
    }

}

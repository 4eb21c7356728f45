/*
 * Plays a reaction animation whenever the hero's checkHit succeeds against it, then returns to
 * rest; it never blocks, takes hits or removes itself. Its "cloth" frames are drawn unflipped,
 * culled against a 240x320 view.
 */
import javax.microedition.lcdui.Graphics;

public class Cloth extends Sprite {

    private Player2 hero;

    public Cloth(GameCanvas game, Player2 hero, int tileRow, int tileCol, int p1, int p2, int p3) {
        this.game = game;
        this.hero = hero;
        this.y = tileRow * 16 + 8;
        this.x = tileCol * 16 + 8;
        this.viewMarginY = 2 * 16;
        this.viewMarginX = 4 * 16;
        this.loadAssets("cloth");
    }

    protected void draw(Graphics g, int vx, int vy) {
        if (this.x > vx - this.viewMarginX && this.x < vx + 240 + this.viewMarginX
                && this.y > vy - this.viewMarginY && this.y < vy + 320 + this.viewMarginY) {
            this.drawFrame(g, this.x - vx, this.y - vy, this.animId, this.frameIndex);
        }
    }

    protected void update() {
        short[] rect = null;
        switch (this.animId) {
            case 0:
                // In animation 0 the hit box of the current frame goes to the hero's checkHit, and
                // a true result restarts from frame 0 of animation 1.
                rect = this.hitBoxes[this.frameIndices[this.animId][this.frameIndex]];
                if (hero.checkHit(0, rect, this.x, this.y)) {
                    this.animId = 1;
                    this.frameIndex = 0;
                }
                break;
            case 1:
                // Animation 1 plays once, then falls back to frame 0 of animation 0.
                this.frameIndex++;
                if (this.frameIndex >= this.frameIndices[this.animId].length) {
                    this.frameIndex = 0;
                    this.animId = 0;
                }
                break;
        }
    }

    protected void remove() {
    }

    protected boolean collides(int move, int face, int x2, int y2, int width, int height) {
        return false;
    }

    protected byte interact(int face, int part) {
        return 0;
    }

    protected byte getType() {
        return 0;
    }

}

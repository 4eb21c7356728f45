import javax.microedition.lcdui.Graphics;

public class NpcSprite extends Sprite {
  private Player2 hero;
  private byte state;
  private byte variant;

  public NpcSprite(GameCanvas game, Player2 hero, int tileRow, int tileCol, int state, int facing, int variant) {
    this.game = game;
    this.hero = hero;
    this.tileRow = tileRow;
    this.tileCol = tileCol;
    // x and y are the cell centre, but tileRow is kept, because a talk only triggers when the hero
    // is on the same row.
    y = this.tileRow*16 + 16/2;
    x = this.tileCol*16 + 16/2;
    this.state = (byte) state;
    this.variant = (byte) variant;
    loadAssets("npc");
    switch(this.state) {
    case 1:
        animId = 1;
        viewMarginX = 30;
        viewMarginY = 50;
        this.facing = facing;
        break;
    case 2:
        animId = 2;
        viewMarginX = 30;
        viewMarginY = 50;
        this.facing = facing;
        break;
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
    case 1:
      advanceFrame();
      // state is set to 0 after the first trigger, so each NPC starts its dialog once only.
      if (state != 0) {
        short[] talkBox = hitBoxes[frameIndices[animId][frameIndex]];
        if (hero.overlapsCollisionBox(0, talkBox, x, y))
            if (tileRow == hero.tileRow) {
                // The hero is reset before the dialog starts. In every case the second argument
                // to startDialog is 2; the first is picked by variant.
                hero.resetState();
                switch (variant) {
                case 1:
                    game.startDialog(0, 2);
                    break;
                case 2:
                    game.startDialog(9, 2);
                    break;
                case 3:
                    game.startDialog(14, 2);
                    break;
                case 4:
                    game.startDialog(18, 2);
                    break;
                case 5:
                    game.startDialog(20, 2);
                    break;
                case 6:
                    game.startDialog(25, 2);
                    break;
                case 7:
                    game.startDialog(39, 2);
                    break;
                case 8:
                    game.startDialog(43, 2);
                    // A variant with no case still resets the hero and clears state, but no dialog
                    // is started.
                    break;
                }
                // This is cleared even when variant matched no case, so the overlap cannot fire
                // again on later frames.
                state = 0;
            }
      }
      break;
    case 2:
      advanceFrame();
      if (state != 0) {
        short[] speakBox = hitBoxes[frameIndices[animId][frameIndex]];
        if (hero.overlapsCollisionBox(0, speakBox, x, y))
            if (tileRow == hero.tileRow) {
                hero.resetState();
                // Animation 2 uses its own variant-to-line table, separate from animation 1.
                switch (variant) {
                case 1:
                    game.startDialog(26, 2);
                    break;
                case 2:
                    game.startDialog(34, 2);
                    break;
                case 3:
                    game.startDialog(37, 2);
                    break;
                }
                state = 0;
            }
      }
      break;
    }
  }

  protected void remove() {
    game.sprites.removeElement(this);
  }

  protected byte getType() {
    return 0;
  }

  protected byte interact(int actionCode, int tileExtra) {
    return 0;
  }

  protected boolean collides(int testA, int testB, int originX, int originY, int width, int height) {
    return false;
  }
}

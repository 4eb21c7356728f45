import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the real GameMidlet in MicroEmulator's headless host, in this JVM, and drives its canvas
 * by keys. Each test class runs in a JVM of its own (see the surefire settings in pom.xml).
 */
public abstract class GameTestBase {
    /**
     * Negative codes stand for the soft and direction keys. Digit keys are sent as their character
     * codes, such as '5' or '8'.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    protected GameMidlet midlet;
    protected GameCanvas game;

    @Before
    public void startMidlet() throws Exception {
        // The MIDlet is loaded from the test's own class path, so the casts to GameMidlet and
        // GameCanvas below see the same classes. RMS is kept in memory.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GameMidlet"});
        // Start-up runs apart from the test thread, so wait until a MIDlet exists and its current
        // screen is the canvas.
        waitFor("the canvas", () -> MIDletBridge.getCurrentMIDlet() != null
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        game = (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Ends the game loop and waits until the host has let the MIDlet go. */
    @After
    public void stopMidlet() throws Exception {
        // Clearing the flag ends the game loop. The wait then makes sure the host has let this
        // MIDlet go before the JVM moves on.
        game.running = false;
        waitFor("the midlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    interface Condition {
        boolean holds();
    }

    void waitFor(String what, Condition condition) throws InterruptedException {
        // Gives up after 40 s, and the failure message names what was awaited. Conditions are
        // polled every 10 ms.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.holds()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Holds a key down for two frames, then lets it go. */
    void press(int key) throws InterruptedException {
        game.keyPressed(key);
        // 160 ms down is two frames by this method's doc, so a frame is about 80 ms. The 80 ms
        // after the release lets one more frame see the key go up before the next key.
        Thread.sleep(160);
        game.keyReleased(key);
        Thread.sleep(80);
    }

    /**
     * No wait follows the release, so callers wait for the outcome themselves.
     */
    void hold(int key, long millis) throws InterruptedException {
        game.keyPressed(key);
        Thread.sleep(millis);
        game.keyReleased(key);
    }

    /** From the start to the main menu, answering the sound question with no. */
    void toMenu() throws InterruptedException {
        // State 6 is the sound question and the right soft key answers no. Title is state 1, menu
        // is state 2.
        waitFor("the sound question", () -> game.screenState == 6);
        press(SOFT_RIGHT);
        waitFor("the title", () -> game.screenState == 1);
        press('5');
        waitFor("the menu", () -> game.screenState == 2);
    }

    /** New game from the menu, through the epitaph and the intro text, to stage 1 in play. */
    void toPlay() throws InterruptedException {
        toMenu();
        press(FIRE);
        waitFor("the epitaph", () -> game.screenState == 10);
        press(FIRE);
        press(FIRE);
        waitFor("play", () -> game.screenState == 5);
    }

    /** Pauses play, puts the player's feet on the centre of a tile and resumes. */
    void place(int row, int col) throws InterruptedException {
        // The player is moved only while paused (state 8), so the loop does not step it halfway
        // through these writes.
        press(SOFT_RIGHT);
        waitFor("the pause", () -> game.screenState == 8);
        Player2 player = game.player;
        // With 16-pixel tiles, col * 16 + 8 is the tile's centre in map pixels (col 15 gives 248).
        // The view is clamped to its bounds, and posX takes the rest, so posX + viewX is always
        // that centre, even at a map edge.
        game.viewX = Math.max(game.minViewX, Math.min(game.maxViewX, col * 16 + 8 - player.baseX));
        game.viewY = Math.max(game.minViewY, Math.min(game.maxViewY, row * 16 + 8 - player.baseY));
        player.posX = col * 16 + 8 - game.viewX;
        player.posY = row * 16 + 8 - game.viewY;
        // The tile indices must agree with the pixel position, or the next frame tests collisions
        // on the old tile.
        player.tileRow = row;
        player.tileCol = col;
        // Without this the tile layer would still draw the old view.
        game.tileMap.scrollTo(game.viewX, game.viewY);
        press(SOFT_RIGHT);
        waitFor("play", () -> game.screenState == 5);
    }

    /**
     * Record 1 holds two bytes: byte 0 is the stage, byte 1 is the sound flag.
     */
    void writeRecord(int stage, int sound) throws Exception {
        RecordStore store = RecordStore.openRecordStore("newspd", true);
        byte[] data = {(byte) stage, (byte) sound};
        // On an empty store the first addRecord gets id 1. Afterwards record 1 is overwritten, so
        // there is never a second record.
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, 2);
        } else {
            store.setRecord(1, data, 0, 2);
        }
        store.closeRecordStore();
    }

    byte[] readRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("newspd", true);
        // Throws if no record has been written yet.
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** Paints the current screen and returns what it wrote and where it clipped. */
    Screen screen() {
        Screen screen = new Screen();
        // Paints on the test thread, straight into the recording Graphics, not through the
        // display.
        game.paint(screen);
        return screen;
    }

    /**
     * Records every drawString text in order and every setClip rectangle. Other drawing does
     * nothing. The clip getters return the last setClip, and 0 before any.
     */
    static class Screen extends Graphics {
        final List<String> texts = new ArrayList<String>();
        final List<int[]> clips = new ArrayList<int[]>();
        int clipX, clipY, clipW, clipH;

        public void drawString(String text, int x, int y, int anchor) {
            texts.add(text);
        }

        public void setClip(int x, int y, int w, int h) {
            clips.add(new int[] {x, y, w, h});
            clipX = x;
            clipY = y;
            clipW = w;
            clipH = h;
        }

        public boolean shows(String text) {
            return texts.contains(text);
        }

        public String toString() {
            return texts.toString();
        }

        public void clipRect(int x, int y, int w, int h) {
        }

        public void drawImage(Image image, int x, int y, int anchor) {
        }

        public void drawRegion(Image image, int sx, int sy, int w, int h, int t, int x, int y, int a) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void setColor(int rgb) {
        }

        public void setFont(Font font) {
        }

        public int getClipX() {
            return clipX;
        }

        public int getClipY() {
            return clipY;
        }

        public int getClipWidth() {
            return clipW;
        }

        public int getClipHeight() {
            return clipH;
        }
    }
}

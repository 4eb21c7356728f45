/*
 * These tests play stages through GameCanvas and Player2: screenState moves through 4 (loading),
 * 10 (text and dialog), 5 (play), 8 (pause), 9 (result) and 13 (score). A player's world position
 * is posX + viewX and posY + viewY, since posX and posY are screen-relative, as place() sets them.
 * place() moves the player to a chosen tile while paused, so each check starts next to the sprite
 * or spot it needs. animId tells the player's action: 1 stands, 2 ducks, 3 rolls, 20 attacks.
 * Sprites are found by the tile they sit on, so these tests depend on the stage layouts.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs 3 and 9 to 14 and 16: a stage from its loading to its end, and what stops play. */
public class PlayJobsTest extends GameTestBase {

    @Test
    public void newGameLoadsThenShowsTheEpitaphAndIntroThenStageOne() throws Exception {
        toMenu();
        press(FIRE);
        // New game passes through the loading bar (4) before the epitaph (10).
        waitFor("the loading bar", () -> game.screenState == 4);
        waitFor("the epitaph", () -> game.screenState == 10);
        assertTrue(screen().shows("异乡的过客啊，"));
        // The first FIRE moves from the epitaph to the scrolling intro, which is still state 10.
        // SOFT_LEFT then skips the rest straight to play.
        press(FIRE);
        Thread.sleep(300);
        assertEquals("the intro text scrolls", 10, game.screenState);
        press(SOFT_LEFT);
        waitFor("play", () -> game.screenState == 5);
        assertEquals(1, game.stage);
        // Stage 1 puts the player at row 41, column 4.
        assertEquals(41, game.player.tileRow);
        assertEquals(4, game.player.tileCol);
    }

    @Test
    public void playerWalksJumpsDucksRollsAndAttacksWhileTheViewScrolls() throws Exception {
        toPlay();
        Player2 player = game.player;
        // Column 15 on the starting row leaves room to walk right.
        place(41, 15);
        int viewX = game.viewX;
        int x = player.posX + game.viewX;
        hold(RIGHT, 500);
        // The walk ends once the key is up and the player stands again (animId 1).
        waitFor("the walk to end", () -> player.animId == 1);
        assertTrue("walked right", player.posX + game.viewX > x);
        assertTrue("the view follows", game.viewX > viewX);

        int y = player.posY + game.viewY;
        // The array lets the lambda keep the highest point reached. A smaller y is higher, hence
        // Math.min.
        int[] top = {y};
        press(UP);
        waitFor("the jump", () -> {
            top[0] = Math.min(top[0], player.posY + game.viewY);
            return player.animId == 1 && top[0] < y;
        });
        // The jump lands two rows up, from row 41 to row 39.
        assertEquals("lands on the step above", 39, player.tileRow);

        place(41, 15);
        // '8' ducks (animId 2). From the duck, '6' rolls (3) and the roll ends back in the duck.
        // UP stands up again and FIRE attacks (20).
        press('8');
        assertEquals("ducks", 2, player.animId);
        int ducked = player.posX + game.viewX;
        press('6');
        assertEquals("rolls", 3, player.animId);
        waitFor("the roll to end", () -> player.animId == 2);
        assertTrue(player.posX + game.viewX > ducked);
        press(UP);
        waitFor("stands up", () -> player.animId == 1);
        press(FIRE);
        assertEquals("attacks", 20, player.animId);
    }

    @Test
    public void hudShowsHealthAndCoins() throws Exception {
        toPlay();
        // scrollX holds the coin count, as the coin check below relies on. 12 gives a two-digit
        // count.
        game.player.health = 3;
        game.player.scrollX = 12;
        Screen screen = screen();
        // The bar starts at x 27 and is the image width less 27 wide, shown in proportion to
        // health out of 5. For example, a width of 127 gives 100, and 3 health gives a clip 100 *
        // 3 / 5 = 60 wide.
        int barWidth = GameCanvas.loadImage("/v7.png").getWidth() - 27;
        assertTrue("health bar 3 of 5", hasClip(screen, 27, 6, barWidth * 3 / 5, 10));
        // Digits are 9 wide and right-aligned before 224: the tens digit sits at 215 and the
        // 14-wide label at 201.
        assertTrue("coin label before two digits", hasClip(screen, 224 - 9 - 14, 1, 14, 15));
        assertTrue("tens digit", hasClip(screen, 224 - 9, 1, 9, 15));
    }

    /**
     * Matches an exact rectangle among all setClip calls made while painting.
     */
    private static boolean hasClip(Screen screen, int x, int y, int w, int h) {
        for (int[] clip : screen.clips) {
            if (clip[0] == x && clip[1] == y && clip[2] == w && clip[3] == h) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void enemiesAndObjectsActOnThePlayer() throws Exception {
        toPlay();
        Player2 player = game.player;
        // a coin (Hazard kind 8) is collected; it steps toward the player, here already above it
        Sprite coin = spriteAt(26, 37);
        int coinX = coin.x;
        // Standing on the coin's tile collects it, taking the count from 0 to 1. The coin's x does
        // not change because it is already over the player.
        place(26, 37);
        waitFor("the coin", () -> player.scrollX == 1);
        assertEquals(coinX, coin.x);
        // an obstacle (Hazard kind 2) is broken by an attack
        place(41, 11);
        Sprite obstacle = spriteAt(41, 13);
        press(FIRE);
        waitFor("the obstacle to break", () -> !game.sprites.contains(obstacle));
        // an ambush guard (kind 4) is beaten
        place(21, 70);
        Sprite guard = spriteAt(21, 72);
        press(FIRE);
        waitFor("the guard to sink", () -> !game.sprites.contains(guard));
        // a patrol guard (kind 1) is attacked from its front, a step out of its reach
        Sprite patrol = spriteAt(11, 68);
        // The player is placed on the side the patrol faces. For example, a patrol at x 1088
        // facing 0 gives (1088 + 36) / 16 = column 70; otherwise (1088 - 40) / 16 = column 65.
        place(11, (patrol.facing == 0 ? patrol.x + 36 : patrol.x - 40) / 16);
        press(FIRE);
        assertEquals("attacks the patrol guard", 20, player.animId);
        // a heal (Hazard kind 9) adds 5, up to the maximum
        player.health = 2;
        // A heal on the player's own tile takes health from 2 to 7, capped at 5.
        game.sprites.addElement(new Hazard(game, player, player.tileRow, player.tileCol, 9, 0, 0));
        waitFor("the heal", () -> player.health == 5);
        // a spiked Boss (kind 0) hurts
        place(32, 42);
        waitFor("the spikes", () -> player.health < 5);
    }

    /**
     * Fails the test with the tile when no sprite sits there.
     */
    private Sprite spriteAt(int row, int col) {
        for (int i = 0; i < game.sprites.size(); i++) {
            Sprite sprite = (Sprite) game.sprites.elementAt(i);
            if (sprite.tileRow == row && sprite.tileCol == col) {
                return sprite;
            }
        }
        throw new AssertionError("no sprite at " + row + "," + col);
    }

    @Test
    public void aFallOffTheRouteLandsAndTheRouteCanBeClimbedAgain() throws Exception {
        toPlay();
        Player2 player = game.player;
        // Walking right from column 21 leaves the route and drops the player.
        place(41, 21);
        hold(RIGHT, 500);
        waitFor("the fall to land", () -> player.animId == 1 && player.tileRow > 41);
        // The fall stops on the floor two rows above the map's bottom edge.
        assertEquals("the floor along the bottom", game.tileMap.mapHeight - 2, player.tileRow);
        // The key stays down until the player's world x is under 8 tiles (128 px).
        game.keyPressed(LEFT);
        waitFor("the walk back under the start", () -> player.posX + game.viewX < 8 * 16);
        game.keyReleased(LEFT);
        waitFor("the stop", () -> player.animId == 1);
        // One jump reaches row 43; a step right and a second jump reach the route's foot at row
        // 41.
        press(UP);
        waitFor("the step", () -> player.animId == 1 && player.tileRow == 43);
        press(RIGHT);
        waitFor("the stop", () -> player.animId == 1);
        press(UP);
        waitFor("the route's foot", () -> player.animId == 1 && player.tileRow == 41);
    }

    @Test
    public void storyNpcOpensItsDialogAndPlayGoesOn() throws Exception {
        toPlay();
        // Walking right from the start runs into the NPC, which opens a dialog in state 10 with
        // the speaker label checked below.
        game.keyPressed(RIGHT);
        waitFor("the dialog", () -> game.screenState == 10);
        game.keyReleased(RIGHT);
        assertTrue(screen().toString().contains("士兵："));
        // Each FIRE advances the dialog until play resumes.
        while (game.screenState == 10) {
            press(FIRE);
        }
        assertEquals(5, game.screenState);
    }

    @Test
    public void endPointShowsTheScoreThenTheCutInThenTheNextStage() throws Exception {
        toPlay();
        // From row 13, column 86, a short walk right reaches the stage's end point.
        place(13, 86);
        hold(RIGHT, 300);
        waitFor("the score screen", () -> game.screenState == 13);
        // The score text is checked only after 2.5 s on the score screen.
        Thread.sleep(2500);
        assertTrue(screen().shows("总分:"));
        // '1' leaves the score screen for the cut-in scene.
        press('1');
        waitFor("the cut-in scene", () -> game.screenState == 10);
        assertTrue(screen().toString().contains("列奥尼达斯"));
        while (game.screenState == 10) {
            press(FIRE);
        }
        assertEquals(2, game.stage);
        waitFor("stage 2 in play", () -> game.screenState == 5);
        // Stage 2 starts the player on row 10.
        assertEquals(10, game.player.tileRow);
    }

    @Test
    public void pauseResumesOrQuitsToTheMenu() throws Exception {
        toPlay();
        press(SOFT_RIGHT);
        assertEquals(8, game.screenState);
        int x = game.player.posX;
        hold(LEFT, 300);
        // Held keys do not move the player while paused.
        assertEquals("nothing moves while paused", x, game.player.posX);
        press(SOFT_RIGHT);
        assertEquals(5, game.screenState);
        // Pause again, then the left soft key quits to the menu, which drops the player object.
        press(SOFT_RIGHT);
        press(SOFT_LEFT);
        waitFor("the menu", () -> game.screenState == 2);
        assertNull(game.player);
    }

    @Test
    public void deathShowsTheResultThenRetriesOrGoesToTheMenu() throws Exception {
        toPlay();
        // One health point and one hit bring health to 0, which opens the result screen (9).
        game.player.health = 1;
        game.player.interact(1, 0);
        waitFor("the result screen", () -> game.screenState == 9);
        // The left soft key retries: the stage loads again with full health (5).
        press(SOFT_LEFT);
        waitFor("the stage to load again", () -> game.screenState == 4);
        waitFor("the epitaph", () -> game.screenState == 10);
        assertEquals(5, game.player.health);
        press(FIRE);
        press(FIRE);
        waitFor("play", () -> game.screenState == 5);
        game.player.health = 1;
        game.player.interact(1, 0);
        waitFor("the result screen", () -> game.screenState == 9);
        // The right soft key on the result screen goes to the menu instead.
        press(SOFT_RIGHT);
        waitFor("the menu", () -> game.screenState == 2);
    }

    @Test
    public void hostPauseAndResumeShowTheCanvasAgain() throws Exception {
        toPlay();
        // pauseApp is called directly and another screen is made current, like an incoming call.
        // startApp must put the canvas back, still in play.
        midlet.pauseApp();
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(midlet);
        display.setCurrent(new javax.microedition.lcdui.Form("call"));
        waitFor("the other screen", () -> display.getCurrent() != game);
        midlet.startApp();
        waitFor("the canvas again", () -> display.getCurrent() == game);
        assertEquals(5, game.screenState);
    }
}

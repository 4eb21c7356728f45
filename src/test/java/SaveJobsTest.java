/*
 * These tests write the "newspd" record before the menu reads it and check how the saved stage
 * shapes the continue list and how saving changes it. The record holds two bytes, the highest
 * stage reached and the sound flag. Continue opens a list (screenState 7) with one entry per
 * unlocked stage.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs 4 and 15: the record store "newspd" and the stage list it unlocks. */
public class SaveJobsTest extends GameTestBase {

    @Test
    public void continueListsUnlockedStagesWrapsAndStartsTheHighlightedOne() throws Exception {
        // Written after start but before the menu, and hasSave shows it was read.
        writeRecord(3, 0);
        toMenu();
        assertTrue(game.hasSave);
        // With a save the highlight starts on continue.
        assertEquals("continue is highlighted", 1, game.menuState);
        press(FIRE);
        assertEquals(7, game.screenState);
        Screen list = screen();
        assertEquals(3, list.texts.size());
        assertEquals(game.stageNames[2], list.texts.get(2));
        press(SOFT_RIGHT);
        assertEquals("right soft goes back", 2, game.screenState);
        // From stage 1, three DOWNs go 2, 3 and wrap to 1; UP wraps back to 3.
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(UP);
        press(SOFT_LEFT);
        assertEquals("down wraps past the last stage, up past the first", 3, game.stage);
        waitFor("stage 3 in play", () -> game.screenState == 5);
        // Stage 3 starts the player on row 8.
        assertEquals(8, game.player.tileRow);
    }

    @Test
    public void savingKeepsTheHighestStageAndTheSoundFlag() throws Exception {
        writeRecord(5, 0);
        waitFor("the sound question", () -> game.screenState == 6);
        press(SOFT_LEFT);
        waitFor("the title", () -> game.screenState == 1);
        press('5');
        waitFor("the menu", () -> game.screenState == 2);
        // With a save the menu opens on entry 1, so UP selects new game.
        press(UP);
        press(FIRE);
        waitFor("stage 1 loaded", () -> game.screenState == 10);
        byte[] record = readRecord();
        assertEquals("replaying stage 1 keeps stage 5", 5, record[0]);
        assertEquals("sound on is kept", 1, record[1]);
        game.stage = 6;
        game.startDialog(8, 2);
        while (game.screenState == 10) {
            press(FIRE);
        }
        assertEquals(7, game.stage);
        waitFor("stage 7 in play", () -> game.screenState == 5);
        assertEquals("reaching stage 7 raises it", 7, readRecord()[0]);
    }
}

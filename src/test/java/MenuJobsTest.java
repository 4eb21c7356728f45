/*
 * Each test starts the real MIDlet fresh through GameTestBase, presses keys, and checks the state
 * numbers GameCanvas exposes: screenState for the screen (6 sound question, 1 title, 2 menu) and
 * menuState for the highlighted entry or open page. Painted text is read through the recording
 * Screen that screen() returns. The RMS store lives in memory, so a test starts with no save
 * unless it writes one. The exit test watches the record store to catch what the MIDlet writes on
 * the way out.
 */
import java.lang.reflect.Field;

import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs 1, 2, 5, 6, 7 and 8: the start and the main menu's pages. */
public class MenuJobsTest extends GameTestBase {

    @Test
    public void startGoesThroughTheSoundQuestionAndTitleToTheMenu() throws Exception {
        waitFor("the sound question", () -> game.screenState == 6);
        // The question is painted as text, so the check reads it from the recorded strings rather
        // than the screenState alone.
        assertTrue(screen().shows("开启声音?"));
        // The left soft key answers yes, which sets soundOn to 1; toMenu answers no with the right
        // soft key.
        press(SOFT_LEFT);
        waitFor("the title", () -> game.screenState == 1);
        assertEquals(1, game.soundOn);
        // The title also leaves on '7', not only on the '5' that toMenu uses.
        press('7');
        waitFor("the menu", () -> game.screenState == 2);
        // With no save the highlight starts on entry 0.
        assertEquals(0, game.menuState);
    }

    @Test
    public void menuMovesOverItsEntriesAndSkipsContinueWithoutSave() throws Exception {
        toMenu();
        // Nothing was written to the in-memory store, so there is no save.
        assertFalse(game.hasSave);
        press(DOWN);
        // Entry 1 is continue; DOWN from 0 lands on 2 because continue is skipped while hasSave is
        // false.
        assertEquals("continue is hidden", 2, game.menuState);
        // The number keys '8' and '2' act as DOWN and UP.
        press('8');
        assertEquals(3, game.menuState);
        press('2');
        press(UP);
        assertEquals(0, game.menuState);
        press(UP);
        assertEquals("up from start wraps to exit", 5, game.menuState);
        // DOWN from entry 5 wraps to 0, so the wrap is closed in both directions.
        press(DOWN);
        assertEquals(0, game.menuState);
    }

    @Test
    public void settingsTurnSoundOnAndOffAndGoBack() throws Exception {
        toMenu();
        press(DOWN);
        // FIRE on entry 2 opens page 12; toMenu answered no to sound, so the off label shows
        // first.
        press(FIRE);
        assertEquals(12, game.menuState);
        assertTrue(screen().shows("声音 关"));
        // UP sets sound on and DOWN sets it off; they set the flag rather than toggling it.
        press(UP);
        assertEquals(1, game.soundOn);
        assertTrue(screen().shows("声音 开"));
        press(DOWN);
        assertEquals(0, game.soundOn);
        // Leaving the page puts the highlight back on entry 2. The presses that follow reopen the
        // page and leave it with the right soft key, so both soft keys go back.
        press(SOFT_LEFT);
        assertEquals(2, game.menuState);
        press(FIRE);
        press(SOFT_RIGHT);
        assertEquals(2, game.menuState);
    }

    @Test
    public void aboutScrollsByItselfAndStartsAgain() throws Exception {
        toMenu();
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(10, game.menuState);
        // menuScroll is private, so it is read by reflection.
        Field scroll = GameCanvas.class.getDeclaredField("menuScroll");
        scroll.setAccessible(true);
        int first = scroll.getInt(game);
        Thread.sleep(500);
        assertTrue("the text moves up", scroll.getInt(game) > first);
        // Falling below 20 means the scroll offset went back to its start; waitFor gives it up to
        // 40 s.
        waitFor("the text to start again", () -> {
            try {
                // The lambda must catch the checked IllegalAccessException that getInt declares.
                return scroll.getInt(game) < 20;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        press(SOFT_RIGHT);
        assertEquals(3, game.menuState);
    }

    @Test
    public void helpScrollsWithinItsBoundsAndGoesBack() throws Exception {
        toMenu();
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(11, game.menuState);
        // Text 0 is the page title and text 1 is the first visible help line.
        assertEquals("帮助", screen().texts.get(0));
        assertEquals("the top line stays at the top", game.helpTexts[0], screen().texts.get(1));
        // UP at the top leaves the first line in place instead of scrolling past it.
        press(UP);
        assertEquals(game.helpTexts[0], screen().texts.get(1));
        press(DOWN);
        assertEquals(game.helpTexts[1], screen().texts.get(1));
        // Ten more '8' presses are enough to reach the end, where scrolling stops.
        for (int i = 0; i < 10; i++) {
            press('8');
        }
        Screen last = screen();
        assertEquals("the last line stays at the bottom", game.helpTexts[game.helpTexts.length - 1],
                last.texts.get(last.texts.size() - 1));
        // At the bottom the window starts at helpTexts[length - 13] and ends at the last line, so
        // it holds 13 lines.
        assertEquals(game.helpTexts[game.helpTexts.length - 13], last.texts.get(1));
        press(SOFT_RIGHT);
        assertEquals(4, game.menuState);
    }

    @Test
    public void exitSavesProgressAndEndsTheMidlet() throws Exception {
        toMenu();
        game.soundOn = 1;
        // A one-element array lets the anonymous listener hand the record back to the test.
        final byte[][] saved = new byte[1][];
        // The store is opened without creating it, so it must already exist once the menu is up.
        // Only recordChanged keeps the bytes, which matches the MIDlet overwriting its record on
        // exit.
        RecordStore.openRecordStore("newspd", false).addRecordListener(new RecordListener() {
            public void recordAdded(RecordStore store, int id) {
            }

            public void recordChanged(RecordStore store, int id) {
                try {
                    saved[0] = store.getRecord(id);
                } catch (RecordStoreException e) {
                    throw new AssertionError(e);
                }
            }

            public void recordDeleted(RecordStore store, int id) {
            }
        });
        // UP from entry 0 wraps to entry 5, the exit entry.
        press(UP);
        press(FIRE);
        waitFor("the game loop to end", () -> !game.running);
        waitFor("the midlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
        byte[] record = saved[0];
        // Stage 1 is what was reached, and the sound flag is 1 from the direct set above.
        assertEquals(1, record[0]);
        assertEquals(1, record[1]);
    }
}

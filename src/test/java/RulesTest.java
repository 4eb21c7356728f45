/*
 * These tests check the numbers the other jobs rest on by setting Player2 and GameCanvas fields
 * directly, then reading the outcome. The score is read from the painted score screen, whose texts
 * alternate labels and values. Dialogs are started at a given line with startDialog and pressed
 * through with FIRE until screenState leaves 10, and the state they end in is checked. The sound
 * test reads the private media player array by reflection, and the boss test unlocks stage 4
 * through the save record before the menu opens.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the jobs rest on: score, dialog chains, stage order and the hit cool-down. */
public class RulesTest extends GameTestBase {

    @Test
    public void scoreAddsLifeCoinSkillAndTimeBonuses() throws Exception {
        toPlay();
        Player2 player = game.player;
        player.health = 3;
        player.scrollX = 2;
        player.actionCount = 1;
        // The clock starts after play has begun, so the lower bound below allows 300 points of
        // slack.
        long start = System.currentTimeMillis();
        place(13, 86);
        hold(RIGHT, 300);
        waitFor("the score screen", () -> game.screenState == 13);
        Thread.sleep(2500);
        java.util.List<String> texts = screen().texts;
        assertEquals("生命:", texts.get(1));
        assertEquals("5 a health point", "15", texts.get(2));
        assertEquals("10 a coin", "20", texts.get(4));
        assertEquals("30 a skill move", "30", texts.get(6));
        // Texts alternate label and value: values sit at 2, 4, 6, 8 and the total at 10. For
        // example, 12 s elapsed sets the lower bound at 5000 - 120 - 300 = 4580.
        int time = Integer.parseInt(texts.get(8));
        assertTrue("5000 less 10 a second of play", time <= 5000 && time >= 5000 - 10 * (System.currentTimeMillis() - start) / 1000 - 300);
        assertEquals(15 + 20 + 30 + time, Integer.parseInt(texts.get(10)));
    }

    @Test
    public void dialogChainsEndInPlayScoreNextStageOrClosingText() throws Exception {
        toPlay();
        // The first argument is the dialog line to start from.
        game.startDialog(9, 2);
        finishDialog();
        assertEquals("lines 9-13 go back to play", 5, game.screenState);
        game.startDialog(14, 2);
        finishDialog();
        assertEquals("lines 14-17 end the stage", 13, game.screenState);
        game.stage = 7;
        game.startDialog(8, 2);
        finishDialog();
        assertEquals("line 8 goes on to the next stage, after 7 comes 1", 1, game.stage);
        waitFor("stage 1 loaded", () -> game.screenState == 10);
        game.startDialog(45, 2);
        // Presses continue until the closing text appears, which is recognised by its opening
        // word.
        while (!screen().texts.get(0).startsWith("虽然")) {
            press(FIRE);
        }
        assertEquals("line 45 opens the closing text", 10, game.screenState);
        press(FIRE);
        waitFor("the menu", () -> game.screenState == 2);
    }

    @Test
    public void withSoundOnAnEndedTrackDoesNotStopTheNextStage() throws Exception {
        toPlay();
        game.soundOn = 1;
        place(13, 86);
        hold(RIGHT, 300);
        waitFor("the score screen", () -> game.screenState == 13);
        java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("players");
        field.setAccessible(true);
        // Index 3 of the private players array is taken as the track that plays on the score
        // screen.
        javax.microedition.media.Player track = ((javax.microedition.media.Player[]) field.get(game))[3];
        // State 0 is the media Player's CLOSED state; the track must have ended and closed before
        // the stage moves on.
        waitFor("the score track to end and close", () -> track.getState() == 0);
        Thread.sleep(2500);
        press('1');
        waitFor("the cut-in scene", () -> game.screenState == 10);
        finishDialog();
        waitFor("stage 2 in play", () -> game.screenState == 5 && game.stage == 2);
    }

    private void finishDialog() throws InterruptedException {
        while (game.screenState == 10) {
            press(FIRE);
        }
    }

    @Test
    public void hitsWithinTheCoolDownOrWhileBlockingCostNoHealth() throws Exception {
        toPlay();
        Player2 player = game.player;
        // The first hit takes health from 5 to 4.
        player.interact(1, 0);
        assertEquals(4, player.health);
        // A second hit within 500 ms costs nothing, and after 1.2 s a hit costs a point again.
        player.interact(1, 0);
        assertEquals("within 500 ms", 4, player.health);
        Thread.sleep(1200);
        player.interact(1, 0);
        assertEquals(3, player.health);
        Thread.sleep(1200);
        // Giving the player a target makes FIRE take the fight stance (animId 0), from which a
        // held UP blocks (4).
        player.target = (Sprite) game.sprites.elementAt(0);
        press(FIRE);
        waitFor("the fight stance", () -> player.animId == 0);
        game.keyPressed(UP);
        waitFor("the block", () -> player.animId == 4);
        player.interact(1, 0);
        game.keyReleased(UP);
        assertEquals("a block takes the hit", 3, player.health);
    }

    @Test
    public void stageBossFencesTheViewAndSummonsShotsUntilBeaten() throws Exception {
        // Unlocks stage 4. In the continue list, UP from the first stage wraps to the last, 4, and
        // FIRE starts it.
        writeRecord(4, 0);
        toMenu();
        press(FIRE);
        press(UP);
        press(FIRE);
        waitFor("stage 4 in play", () -> game.screenState == 5 && game.stage == 4);
        // The view limit from before the fight is kept so that its return can be checked at the
        // end.
        int maxViewX = game.maxViewX;
        place(10, 44);
        BossSprite boss = null;
        for (int i = 0; i < game.sprites.size(); i++) {
            if (game.sprites.elementAt(i) instanceof BossSprite) {
                boss = (BossSprite) game.sprites.elementAt(i);
            }
        }
        waitFor("the fight", () -> game.maxViewX != maxViewX);
        // During the fight, the right edge of the view stops 240 px short of the boss's x.
        assertEquals("the view ends at the boss", boss.x - 240, game.maxViewX);
        // The boss's shots appear in sprites as GuardSprite objects.
        waitFor("a shot", () -> {
            for (int i = 0; i < game.sprites.size(); i++) {
                if (game.sprites.elementAt(i) instanceof GuardSprite) {
                    return true;
                }
            }
            return false;
        });
        boss.health = 1;
        // Health is refilled before each press so the player survives until the boss is removed.
        while (game.sprites.contains(boss)) {
            game.player.health = 5;
            press(FIRE);
        }
        assertEquals("the view is set free", maxViewX, game.maxViewX);
    }
}

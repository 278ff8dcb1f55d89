/*
 * Checks that a match's score comes back after both an abrupt program end and a quit from the
 * pause menu. In both cases FIRE on the main menu must raise the continue dialog. Yes (UP then
 * FIRE, since focus starts on no) restores the 5 to 3 score, and no leads to quick setup, where
 * the new match starts at 0 to 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Leaving mid-match saves it; quick game then offers to continue (dialog 1). */
public class SaveContinueTest {
    static void openQuickGameDialog(Emulator game) throws Exception {
        game.waitForMenu(0);
        game.press(Emulator.FIRE);
        assertTrue("continue?", Boolean.TRUE.equals(game.get("unnamed.GameFlow", "dialogShown")));
    }

    /**
     * Reads the live array each time, so every call sees the score the game holds now: index 0 is
     * the first side and index 1 the second.
     */
    static int[] score(Emulator game) throws Exception {
        return (int[]) game.get("unnamed.RaceGame", "lapCounts");
    }

    @Test
    public void yesRestoresTheMatchNoStartsANewOne() throws Exception {
        Emulator game = MatchStartTest.startMatch();
        MatchEndTest.scoreAfterTipOff(game, 5, 3);
        game = game.restart().answerSound(false); // the program ends mid-match
        openQuickGameDialog(game);
        game.press(Emulator.UP);
        game.press(Emulator.FIRE);
        MatchStartTest.waitForPlay(game);
        assertEquals(5, score(game)[0]);
        assertEquals(3, score(game)[1]);
        game.press(Emulator.RIGHT_SOFT); // pause saves too; quit to the main menu
        PauseTest.waitForPauseMenu(game);
        // Two DOWNs and FIRE pick the third pause item, and UP and FIRE then answer yes, leaving
        // the game at the main menu that openQuickGameDialog waits for.
        game.press(Emulator.DOWN);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        game.press(Emulator.UP);
        game.press(Emulator.FIRE);
        openQuickGameDialog(game);
        game.press(Emulator.FIRE); // focus starts on no
        game.waitForMenu(1);
        // Three DOWNs move from the first quick-setup item to the one that starts the match.
        for (int i = 0; i < 3; i++) {
            game.press(Emulator.DOWN);
        }
        game.press(Emulator.FIRE);
        MatchStartTest.waitForPlay(game);
        assertEquals(0, score(game)[0]);
        assertEquals(0, score(game)[1]);
    }
}

/*
 * Moves all three quick-setup pickers one step right, restarts the program and checks that the
 * team, opponent and court reopen as changed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The team, opponent and court picks are stored when the program ends and reopen as chosen. */
public class SettingsPersistTest {
    @Test
    public void picksSurviveARestart() throws Exception {
        Emulator game = Emulator.bootToMenu();
        game.press(Emulator.FIRE);
        game.waitForMenu(1);
        game.press(Emulator.RIGHT);
        game.press(Emulator.DOWN);
        game.press(Emulator.RIGHT);
        game.press(Emulator.DOWN);
        game.press(Emulator.RIGHT);
        // Waiting for opponent 15 confirms that the presses were handled, and the short sleep
        // gives the game a moment before the restart.
        QuickSetupTest.waitForInt(game, "secondSelection", 15);
        Thread.sleep(300);
        game = game.restart().answerSound(false);
        game.waitForMenu(0);
        game.press(Emulator.FIRE);
        game.waitForMenu(1);
        // The first RIGHT moved the team to 6, the second moved the opponent to 15, and the third
        // moved the court (trackIndex) to 1.
        assertEquals(6, game.getInt("unnamed.GameFlow", "firstSelection"));
        assertEquals(15, game.getInt("unnamed.GameFlow", "secondSelection"));
        assertEquals(1, game.getInt("unnamed.RaceGame", "trackIndex"));
    }
}

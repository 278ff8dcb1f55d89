/*
 * Checks season setup (menu 13) on a fresh save (saveVersion 0). The own-team picker starts at 30,
 * RIGHT cycles it through 31, 32 and 33 back to 30, and LEFT steps back. After DOWN, the opponent
 * picker cycles through round 0's three slots in the order 0, 1, 2, 0, and LEFT wraps from 0 to 2.
 * After each opponent change the rule line is checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Menu 13: the own team among the season teams, the opponent among the round's three, its rule. */
public class SeasonSetupTest {
    @Test
    public void pickersCycleSeasonTeamsAndRoundOpponentsShowingTheRule() throws Exception {
        Emulator game = Emulator.bootToMenu();
        Season.open(game);
        assertEquals(0, game.getInt("unnamed.RaceGame", "saveVersion"));
        int[] round = Season.row(game, 0);
        assertEquals(30, game.getInt("unnamed.GameFlow", "firstSelection"));
        assertEquals(round[0], game.getInt("unnamed.GameFlow", "secondSelection"));
        assertRule(game, 0);
        for (int team : new int[] {31, 32, 33, 30}) {
            game.press(Emulator.RIGHT);
            QuickSetupTest.waitForInt(game, "firstSelection", team);
        }
        // LEFT from 30 wraps around to 33, the last season team.
        game.press(Emulator.LEFT);
        QuickSetupTest.waitForInt(game, "firstSelection", 33);
        game.press(Emulator.DOWN);
        for (int slot : new int[] {1, 2, 0}) {
            game.press(Emulator.RIGHT);
            QuickSetupTest.waitForInt(game, "secondSelection", round[slot]);
            assertRule(game, slot);
        }
        // LEFT from slot 0 wraps around to slot 2.
        game.press(Emulator.LEFT);
        QuickSetupTest.waitForInt(game, "secondSelection", round[2]);
        assertRule(game, 2);
    }

    /** The rule line is text 394 + the slot's rule with the slot's number in place of "10". */
    private static void assertRule(Emulator game, int slot) throws Exception {
        // The slot arrays and infoText are read under the lock, so they reflect the same picker
        // state.
        synchronized (game.lock()) {
            int rule = ((int[]) game.get("unnamed.GameFlow", "slotKinds"))[slot];
            int number = ((int[]) game.get("unnamed.GameFlow", "slotValues"))[slot];
            String text = (String) game.call("unnamed.GameCanvas", "getString", 394 + rule);
            String shown = (String) game.get("unnamed.GameFlow", "infoText");
            // The first '0' and the two characters before it are replaced by the number: for the
            // text "ab10c" and the number 3 this gives "a" + "3" + "c".
            assertEquals(text.substring(0, text.indexOf('0') - 2) + number + text.substring(text.indexOf('0') + 1), shown);
            // Also checks that the number appears at all, and prints the shown text if it does
            // not.
            assertTrue(shown, shown.contains(Integer.toString(number)));
        }
    }
}

/*
 * Wins a season round, backs out of the trade offer (menu 14) and confirms skipping it. It then
 * checks that the roster is unchanged and that the season moved on (saveVersion 1). Next it
 * records the round's opponent, rules, numbers and rule text, restarts the program and accepts the
 * continue dialog from the season item. The reloaded setup must hold the same team and rules, with
 * the opponent set to the first entry of round 1's row. The rule text is compared only when the
 * recorded opponent was that first entry, because the text follows the selected opponent.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Back on the trade offer asks to skip it (dialog 4) and goes on to the next round, which is
 * saved: after leaving and starting the program again, season offers to continue (dialog 1) there.
 */
public class SeasonContinueTest {
    private static final String FLOW = "unnamed.GameFlow";

    @Test
    public void skipTheTradeThenContinueTheSeasonAfterARestart() throws Exception {
        Emulator game = Emulator.bootToMenu();
        Season.open(game);
        int team = game.getInt(FLOW, "firstSelection");
        // Cloned because a trade changes the game's array in place; the copy keeps the roster as
        // it was before, for the no-trade check.
        int[] roster = ((int[][]) game.get("unnamed.RaceGame", "teamRosters"))[team].clone();
        Season.startMatch(game);
        Season.endMatch(game, true);
        game.press(Emulator.FIRE);
        game.waitForMenu(14);
        game.press(Emulator.RIGHT_SOFT);
        Season.waitForDialog(game, 65936);
        Season.answerYes(game);
        game.waitForMenu(13);
        assertArrayEquals("no trade", roster, ((int[][]) game.get("unnamed.RaceGame", "teamRosters"))[team]);
        assertEquals(1, game.getInt("unnamed.RaceGame", "saveVersion"));
        // Copies are taken before leaving, so the values read after the restart can be compared
        // with those the saved round held.
        int opponent = game.getInt(FLOW, "secondSelection");
        int[] rules = ((int[]) game.get(FLOW, "slotKinds")).clone();
        int[] numbers = ((int[]) game.get(FLOW, "slotValues")).clone();
        String ruleText = (String) game.get(FLOW, "infoText");
        game.press(Emulator.RIGHT_SOFT);
        game.waitForMenu(0);

        game = game.restart().answerSound(false);
        game.waitForMenu(0);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        Season.waitForDialog(game, 65637);
        Season.answerYes(game);
        game.waitForMenu(13);
        assertEquals("the saved round", 1, game.getInt("unnamed.RaceGame", "saveVersion"));
        assertEquals(1, game.getInt("unnamed.RaceGame", "raceMode"));
        assertEquals(team, game.getInt(FLOW, "firstSelection"));
        assertEquals(Season.row(game, 1)[0], game.getInt(FLOW, "secondSelection"));
        assertArrayEquals("the saved rules", rules, (int[]) game.get(FLOW, "slotKinds"));
        assertArrayEquals(numbers, (int[]) game.get(FLOW, "slotValues"));
        if (opponent == Season.row(game, 1)[0]) {
            assertEquals(ruleText, game.get(FLOW, "infoText"));
        }
    }
}

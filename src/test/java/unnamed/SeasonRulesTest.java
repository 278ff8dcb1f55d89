package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A season match plays under its round's rule: 1 only dunks count, 2 only jump shots, 3 only
 * points during a gamebreaker, 4 a lead of N wins however high the scores. A loss replays the round.
 */
public class SeasonRulesTest {
    private static final String RACE = "unnamed.RaceGame";

    @Test
    public void roundRuleDecidesWhichPointsCountAndWhenTheMatchEnds() throws Exception {
        Emulator game = Emulator.bootToMenu();
        Season.open(game);
        int slot = Season.indexOf(Season.row(game, 0), game.getInt("unnamed.GameFlow", "secondSelection"));
        int rule = ((int[]) game.get("unnamed.GameFlow", "slotKinds"))[slot];
        int number = ((int[]) game.get("unnamed.GameFlow", "slotValues"))[slot];
        Season.startMatch(game);
        synchronized (game.lock()) {
            assertEquals(1, game.getInt(RACE, "raceMode"));
            assertEquals("the match takes the round's rule", rule, game.getInt(RACE, "raceType"));
            assertEquals(number, game.getInt(RACE, "raceLevel"));
            int[] gauges = (int[]) game.get(RACE, "boostGauges");
            int side = game.getInt(RACE, "currentSide");
            gauges[side] = 65536; // no gamebreaker running
            assertCounts(game, 1, true, false);
            assertCounts(game, 2, false, true);
            assertCounts(game, 3, false, false);
            gauges[side] = 65536 * 2; // a gamebreaker
            assertCounts(game, 3, true, true);
            gauges[side] = 65536;
            assertCounts(game, 4, true, true);

            // Rule 4, win by 3: 23 to 25 plays on, 23 to 26 ends the match.
            game.set(RACE, "raceLevel", 3);
            int[] score = (int[]) game.get(RACE, "lapCounts");
            score[0] = 23;
            score[1] = 25;
            game.call(RACE, "setSelectedCar", (Object) null);
            game.call(RACE, "setRaceState", 4);
            assertFalse(((Boolean) game.get(RACE, "finished")).booleanValue());
            score[1] = 26;
            game.call(RACE, "setSelectedCar", (Object) null);
            game.call(RACE, "setRaceState", 4);
            assertTrue(((Boolean) game.get(RACE, "finished")).booleanValue());
        }
        Season.waitForResults(game);
        game.press(Emulator.FIRE);
        game.waitForMenu(13);
        assertEquals("a loss replays the round", 0, game.getInt(RACE, "saveVersion"));
        assertTrue((Boolean) game.call("unnamed.GameCanvas", "hasSaveSlot", 1));
    }

    /** A dunk (addRacerScore(1, 1)) and a jump shot (addRacerScore(2, 0)) under the rule. */
    private static void assertCounts(Emulator game, int rule, boolean dunk, boolean jumpShot) throws Exception {
        game.set(RACE, "raceType", rule);
        int side = game.getInt(RACE, "currentSide");
        int[] score = (int[]) game.get(RACE, "lapCounts");
        int before = score[side];
        game.call(RACE, "addRacerScore", 1, 1);
        assertEquals("rule " + rule + " dunk", dunk, score[side] > before);
        before = score[side];
        game.call(RACE, "addRacerScore", 2, 0);
        assertEquals("rule " + rule + " jump shot", jumpShot, score[side] > before);
    }
}

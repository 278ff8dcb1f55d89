/*
 * Checks that a season match takes its rule and number from the setup slot of the chosen opponent.
 * It then calls the race game's scoring directly, under the game lock, to show which shots each
 * rule counts. On a separate thread it makes the CPU carrier pick a spot under rule 1 with
 * scripted dice. Finally it checks the win-by-N end under rule 4 and lets that loss finish the
 * match, after which saveVersion must stay 0 while save slot 1 still exists.
 */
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
        // The slot is the position of the default opponent in round 0's row. slotKinds and
        // slotValues share that index and give the rule and its number.
        int slot = Season.indexOf(Season.row(game, 0), game.getInt("unnamed.GameFlow", "secondSelection"));
        int rule = ((int[]) game.get("unnamed.GameFlow", "slotKinds"))[slot];
        int number = ((int[]) game.get("unnamed.GameFlow", "slotValues"))[slot];
        Season.startMatch(game);
        // Holding the lock keeps the game thread from moving the match on while fields are set, so
        // each assertCounts sees only the effect of its own two calls.
        synchronized (game.lock()) {
            assertEquals(1, game.getInt(RACE, "raceMode"));
            assertEquals("the match takes the round's rule", rule, game.getInt(RACE, "raceType"));
            assertEquals(number, game.getInt(RACE, "raceLevel"));
            int[] gauges = (int[]) game.get(RACE, "boostGauges");
            int side = game.getInt(RACE, "currentSide");
            gauges[side] = 65536; // no gamebreaker running
            // Without a gamebreaker, rule 1 counts only the dunk, rule 2 only the jump shot, and
            // rule 3 neither.
            assertCounts(game, 1, true, false);
            assertCounts(game, 2, false, true);
            assertCounts(game, 3, false, false);
            gauges[side] = 65536 * 2; // a gamebreaker
            assertCounts(game, 3, true, true);
            // With the gauge back at 65536, rule 4 counts both shots, because it limits the lead
            // rather than the kind of shot.
            gauges[side] = 65536;
            assertCounts(game, 4, true, true);
        }
        // Called outside the lock because its thread takes game.lock() itself; holding the lock
        // here would block that thread until join gave up.
        cpuPicksADunkSpot(game);
        synchronized (game.lock()) {

            // Rule 4, win by 3: 23 to 25 plays on, 23 to 26 ends the match.
            game.set(RACE, "raceLevel", 3);
            // setSelectedCar(null) followed by setRaceState(4) runs the score state's end check,
            // as Season.endMatch does. At 23 to 25 the lead is 2, below N = 3, so finished stays
            // false.
            int[] score = (int[]) game.get(RACE, "lapCounts");
            score[0] = 23;
            score[1] = 25;
            game.call(RACE, "setSelectedCar", (Object) null);
            game.call(RACE, "setRaceState", 4);
            assertFalse(((Boolean) game.get(RACE, "finished")).booleanValue());
            // 26 makes the lead 3, equal to N, so the same check now ends the match.
            score[1] = 26;
            game.call(RACE, "setSelectedCar", (Object) null);
            game.call(RACE, "setRaceState", 4);
            assertTrue(((Boolean) game.get(RACE, "finished")).booleanValue());
        }
        // Side 0 trails 23 to 26 here, so this result is a loss.
        Season.waitForResults(game);
        game.press(Emulator.FIRE);
        game.waitForMenu(13);
        // The loss leaves saveVersion at round 0, so the round is played again, while slot 1 still
        // holds the season save.
        assertEquals("a loss replays the round", 0, game.getInt(RACE, "saveVersion"));
        assertTrue((Boolean) game.call("unnamed.GameCanvas", "hasSaveSlot", 1));
    }

    /**
     * Rule 1: the CPU carrier's roll of 10 sends it to a spot inside the circle round the basket.
     * Its first x (394514, 7.0 from the basket) has no such spot, so x is rolled again (707892).
     */
    private static void cpuPicksADunkSpot(final Emulator game) throws Exception {
        // The CPU carrier is the first car in side 1's row of cars.
        final Object carrier = ((Object[][]) game.get(RACE, "cars"))[1][0];
        // The rolls are handed out in the order nextInt() is called, and once all six are used
        // every further call gets 0.
        final int[] rolls = {10, 0, 0, 0, 313378, 499384};
        // A daemon thread, so a spot search that never ends cannot hang the test: join waits at
        // most 5 s, and the assert below then fails.
        final Thread decide = new Thread(new Runnable() {
            public void run() {
                try {
                    synchronized (game.lock()) {
                        // The shared dice and the round rule are saved first and restored after
                        // the update, so the match later goes on with its own dice and rule.
                        Object dice = game.get("unnamed.ResourceManager", "random"), rule = game.get(RACE, "raceType");
                        game.set(RACE, "raceType", 1);
                        game.set(RACE, "timeLeft", 20000);
                        game.call(RACE, "setSelectedCar", carrier);
                        new Court(game).place(carrier, -73, 0);
                        carrier.getClass().getMethod("setMode", int.class).invoke(carrier, 0);
                        // Only nextInt() is overridden, and each call returns the next scripted
                        // roll.
                        game.set("unnamed.ResourceManager", "random", new java.util.Random() {
                            private int next;
                            public int nextInt() {
                                return next < rolls.length ? rolls[next++] : 0;
                            }
                        });
                        // A single update, given the player's car and the current game time, makes
                        // the carrier choose its target from the scripted rolls.
                        carrier.getClass().getMethod("update", carrier.getClass(), int.class, int.class, int.class)
                                .invoke(carrier, game.get(RACE, "playerCar"), game.get(RACE, "gameTime"), 0, 0);
                        game.set("unnamed.ResourceManager", "random", dice);
                        game.set(RACE, "raceType", rule);
                    }
                } catch (Exception e) {
                    // run() cannot throw checked exceptions, so reflection failures are rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
            }
        });
        decide.setDaemon(true);
        decide.start();
        decide.join(5000);
        assertFalse("the spot is found", decide.isAlive());
        Object target = Emulator.member(carrier, "target");
        // The second x roll appears negated in the target, and z is 0.
        assertEquals(-707892, Court.get(target, "x"));
        assertEquals(0, Court.get(target, "z"));
    }

    /** A dunk (addRacerScore(1, 1)) and a jump shot (addRacerScore(2, 0)) under the rule. */
    private static void assertCounts(Emulator game, int rule, boolean dunk, boolean jumpShot) throws Exception {
        // Sets the rule, then compares the current side's score before and after each call, so the
        // check is only whether the score rose, not by how much.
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

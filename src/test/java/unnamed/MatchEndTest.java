package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A quick match ends at 21 with the results screen (menu 10); OK returns to the main menu. */
public class MatchEndTest {
    /** Waits for the tip-off pass that the player's fire starts, then gives side 0 the score. */
    static void scoreAfterTipOff(final Emulator game, int home, int away) throws Exception {
        game.press(Emulator.FIRE);
        Emulator.waitFor("the tip-off", 10000, new Emulator.Check() {
            public boolean holds() throws Exception {
                return game.getInt("unnamed.RaceGame", "currentSide") == 0;
            }
        });
        synchronized (game.lock()) {
            int[] score = (int[]) game.get("unnamed.RaceGame", "lapCounts");
            score[0] = home;
            score[1] = away;
        }
    }

    @Test
    public void basketReaching21ShowsResultsThenMainMenu() throws Exception {
        final Emulator game = MatchStartTest.startMatch();
        scoreAfterTipOff(game, 20, 7);
        synchronized (game.lock()) {
            game.call("unnamed.RaceGame", "setSelectedCar", (Object) null); // what a made dunk does
            game.call("unnamed.RaceGame", "addRacerScore", 1, 1);
            game.call("unnamed.RaceGame", "setRaceState", 4);
        }
        Emulator.waitFor("the results", 10000, new Emulator.Check() {
            public boolean holds() throws Exception {
                synchronized (game.lock()) {
                    return game.getInt("unnamed.GameFlow", "previousMenu") == 10
                            && game.getInt("unnamed.GameFlow", "currentMenu") == 1;
                }
            }
        });
        int[] score = (int[]) game.get("unnamed.RaceGame", "lapCounts");
        assertEquals(21, score[0]);
        assertEquals(7, score[1]);
        assertEquals(false, game.call("unnamed.GameCanvas", "hasSaveSlot", 0));
        game.press(Emulator.FIRE);
        game.waitForMenu(0);
    }
}

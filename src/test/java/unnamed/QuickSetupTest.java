/*
 * Checks menu 1's three pickers with key presses: right steps the team pick and its image, left
 * the opponent's, and right the court, and the right soft key returns to the main menu. Each
 * change is polled, because the game thread applies keys in its own time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/** Menu 1: the team, opponent and court pickers. */
public class QuickSetupTest {
    @Test
    public void pickersChangeTeamsAndCourtSkippingTheHeldTeam() throws Exception {
        final Emulator game = Emulator.bootToMenu();
        game.press(Emulator.FIRE);
        game.waitForMenu(1);
        assertEquals(5, game.getInt("unnamed.GameFlow", "firstSelection"));
        assertEquals(14, game.getInt("unnamed.GameFlow", "secondSelection"));
        Object image = game.get("unnamed.GameFlow", "firstTeamImage");
        game.press(Emulator.RIGHT);
        waitForInt(game, "firstSelection", 6);
        assertNotSame("team image follows the pick", image, game.get("unnamed.GameFlow", "firstTeamImage"));
        // One press per team from 7 up to 13.
        for (int team = 7; team <= 13; team++) {
            game.press(Emulator.RIGHT);
            waitForInt(game, "firstSelection", team);
        }
        game.press(Emulator.RIGHT);
        waitForInt(game, "firstSelection", 15); // 14 is the opponent's
        // Down moves to the opponent picker; left takes 14 to 13, free again now that the home
        // pick sits on 15.
        game.press(Emulator.DOWN);
        game.press(Emulator.LEFT);
        waitForInt(game, "secondSelection", 13);
        // A second down reaches the court picker.
        game.press(Emulator.DOWN);
        game.press(Emulator.RIGHT);
        Emulator.waitFor("court 1", 5000, new Emulator.Check() {
            public boolean holds() throws Exception {
                return game.getInt("unnamed.RaceGame", "trackIndex") == 1;
            }
        });
        game.press(Emulator.RIGHT_SOFT);
        game.waitForMenu(0);
    }

    /**
     * Polls a GameFlow int field for up to five seconds, dumping every thread's stack if it never
     * matches.
     */
    static void waitForInt(final Emulator game, final String field, final int value) throws Exception {
        Emulator.waitFor(field + " " + value, 5000, new Emulator.Check() {
            public boolean holds() throws Exception {
                return game.getInt("unnamed.GameFlow", field) == value;
            }
        });
    }
}

/*
 * Drives the game from the main menu into quick setup (menu 1), opens the roster of the team under
 * focus (menu 11) and then a player's card (menu 12). It checks the shown texts against the game's
 * own roster and player data, then backs out one menu at a time to the main menu (0).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Select on a team picker opens its roster (menu 11); select on a player opens the card (12). */
public class RosterTest {
    @Test
    public void rosterThenPlayerCardThenBackEachStep() throws Exception {
        Emulator game = Emulator.bootToMenu();
        game.press(Emulator.FIRE);
        game.waitForMenu(1);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        game.waitForMenu(11);
        // The opened roster belongs to item 14, and the same index feeds getRosterCar below, so
        // the expected player comes from this team.
        assertEquals(14, game.getInt("unnamed.GameFlow", "currentItemIndex"));
        // getRosterCar(14, 1) gives the player at roster place 1, and the roster shows his name as
        // text 291 + player.
        int player = ((Integer) game.call("unnamed.RaceGame", "getRosterCar", 14, 1)).intValue();
        assertTrue(game.menuHasText(291 + player));
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        game.waitForMenu(12);
        assertTrue("name", game.menuHasText(291 + player));
        // Field 10 of the player's raw data is checked as his position, which the card draws as
        // text 48 + position.
        int position = ((Integer) game.call("unnamed.RaceGame", "getCarDataRaw", player, 10)).intValue();
        assertTrue("position", game.menuHasText(48 + position));
        assertTrue("rating label", game.menuHasText(35));
        // Each RIGHT_SOFT goes back exactly one menu: 12 to 11, 11 to 1, 1 to 0. Waiting after
        // each press keeps the next press from running ahead of the game.
        game.press(Emulator.RIGHT_SOFT);
        game.waitForMenu(11);
        game.press(Emulator.RIGHT_SOFT);
        game.waitForMenu(1);
        game.press(Emulator.RIGHT_SOFT);
        game.waitForMenu(0);
    }
}

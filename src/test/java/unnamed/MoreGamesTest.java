/*
 * Picks more games, two downs from the top of the main menu, backs out with the right soft key,
 * then picks it again and confirms with the left soft key, expecting one reported URL and the
 * MIDlet's end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** More games (menu 2): back returns to the main menu, OK hands the URL over and ends. */
public class MoreGamesTest {
    @Test
    public void backReturnsThenOkHandsUrlOverAndEnds() throws Exception {
        // The listener is added before boot so no request is missed.
        List<String> requests = Emulator.platformRequests();
        Emulator game = Emulator.bootToMenu();
        game.press(Emulator.DOWN);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        game.waitForMenu(2);
        game.press(Emulator.RIGHT_SOFT);
        game.waitForMenu(0);
        game.press(Emulator.DOWN);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        game.waitForMenu(2);
        game.press(Emulator.LEFT_SOFT);
        game.waitForEnd();
        assertEquals(1, requests.size());
        assertTrue(requests.get(0).contains("http://"));
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Exit on the channel build: dialog 2, no stays, yes opens the exit page (menu 16). */
public class ExitTest {
    static boolean dialogShown(Emulator game) throws Exception {
        return Boolean.TRUE.equals(game.get("unnamed.GameFlow", "dialogShown"));
    }

    @Test
    public void noStaysYesShowsExitPageWhoseOkHandsUrlOverAndEnds() throws Exception {
        List<String> requests = Emulator.platformRequests();
        final Emulator game = Emulator.bootToMenu();
        game.press(Emulator.RIGHT_SOFT); // the menu's right soft key reads exit
        assertTrue(dialogShown(game));
        game.press(Emulator.FIRE); // focus starts on no
        assertFalse(dialogShown(game));
        assertEquals(0, game.getInt("unnamed.GameFlow", "currentMenu"));
        game.press(Emulator.RIGHT_SOFT);
        game.press(Emulator.UP);
        game.press(Emulator.FIRE);
        game.waitForMenu(16);
        assertTrue(requests.isEmpty());
        game.press(Emulator.LEFT_SOFT);
        game.waitForEnd();
        assertEquals(1, requests.size());
        assertTrue(requests.get(0), requests.get(0).contains("http://"));
    }
}

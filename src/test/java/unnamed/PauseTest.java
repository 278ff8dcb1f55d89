/*
 * Opens the pause menu twice during a quick match, first through pauseApp as the host would and
 * then with the right soft key, and walks its items. Fire resumes the same match, the second item
 * opens help and returns, and the third asks to quit; yes there returns to the main menu in state
 * 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The pause menu (menu 6): from the host's pause and the right soft key; resume, help, quit. */
public class PauseTest {
    static void waitForPauseMenu(Emulator game) throws Exception {
        game.waitForMenu(6);
        assertEquals(3, game.getInt("unnamed.GameFlow", "currentState"));
    }

    @Test
    public void hostPauseAndSoftKeyOpenPauseMenuWhoseItemsWork() throws Exception {
        final Emulator game = MatchStartTest.startMatch();
        // The first player object is kept so that identity after resuming proves the match was not
        // rebuilt.
        Object player = ((Object[][]) game.get("unnamed.RaceGame", "cars"))[0][0];
        MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
        waitForPauseMenu(game);
        // Host resume only clears paused; fire is still needed to leave the pause menu.
        MIDletBridge.getMIDletAccess(game.midlet).startApp();
        Emulator.waitFor("the resume", 5000, new Emulator.Check() {
            public boolean holds() throws Exception {
                return Boolean.FALSE.equals(game.get("unnamed.GameCanvas", "paused"));
            }
        });
        game.press(Emulator.FIRE); // resume
        MatchStartTest.waitForPlay(game);
        assertSame("the same match goes on", player, ((Object[][]) game.get("unnamed.RaceGame", "cars"))[0][0]);
        game.press(Emulator.RIGHT_SOFT);
        waitForPauseMenu(game);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        game.waitForMenu(4);
        game.press(Emulator.RIGHT_SOFT);
        waitForPauseMenu(game);
        game.press(Emulator.DOWN);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        assertEquals("quit asks", 602, game.getInt("unnamed.GameFlow", "currentState"));
        game.press(Emulator.UP);
        game.press(Emulator.FIRE);
        game.waitForMenu(0);
        assertEquals(2, game.getInt("unnamed.GameFlow", "currentState"));
    }
}

/*
 * Boots with a front xjoys.txt naming type other and follows the start by polling GameFlow and
 * GameCanvas fields. Both logo images load, dialog 0 appears in state 0 and ignores the right soft
 * key, and up then fire answer it. Two splash steps then pass, and the main menu holds text 77 but
 * not 83.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A repackaged build of another type: logos, the sound question as dialog 0, two splashes. */
public class OtherTypeStartTest {
    @Test
    public void logosThenSoundDialogThenTwoSplashesThenMenuWithoutMoreGames() throws Exception {
        final Emulator game = Emulator.boot(Emulator.frontDir("xjoys.txt", "config\ntype:other\n"));
        // The MIDlet's static type field reads 0 under this config.
        assertEquals(0, game.getInt("com.ea.nbastreet09.NBAMIDlet", "type"));
        Emulator.waitFor("the logos", 10000, new Emulator.Check() {
            public boolean holds() throws Exception {
                // logoImages stays null until loaded, so each entry is checked before use.
                Object[] logos = (Object[]) game.get("unnamed.GameCanvas", "logoImages");
                return logos != null && logos[0] != null && logos[1] != null;
            }
        });
        Emulator.waitFor("the sound dialog", 20000, new Emulator.Check() {
            public boolean holds() throws Exception {
                return game.getInt("unnamed.GameFlow", "currentState") == 0
                        && Boolean.TRUE.equals(game.get("unnamed.GameFlow", "dialogShown"));
            }
        });
        game.press(Emulator.RIGHT_SOFT);
        // The pause gives a state change time to happen before asserting that none did.
        Thread.sleep(200);
        assertEquals("back does nothing", 0, game.getInt("unnamed.GameFlow", "currentState"));
        game.press(Emulator.UP);
        game.press(Emulator.FIRE);
        // Setting 1 holding 1 right after the answer is what shows up was taken.
        assertEquals(1, game.call("unnamed.GameCanvas", "getSetting", 1));
        Emulator.waitFor("splash 774", 5000, new Emulator.Check() {
            public boolean holds() throws Exception {
                return game.getInt("unnamed.GameFlow", "currentState") == 1
                        && game.getInt("unnamed.GameFlow", "splashStep") == 0;
            }
        });
        Emulator.waitFor("splash 775", 5000, new Emulator.Check() {
            public boolean holds() throws Exception {
                return game.getInt("unnamed.GameFlow", "splashStep") == 1;
            }
        });
        game.waitForMenu(0);
        assertTrue(game.menuHasText(77));
        assertFalse("no more games", game.menuHasText(83));
    }
}

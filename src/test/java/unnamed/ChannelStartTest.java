/*
 * Boots the channel build with true, then waits up to 20 s for GameFlow state 1 with a splash
 * image. It checks that splashLimit is 1, getSetting(1) is 1 and soundData[0] is loaded, then
 * waits for menu 0 showing texts 77 and 83.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shipped channel build: its own sound question, loading, splash 775, the main menu. */
public class ChannelStartTest {
    @Test
    public void soundYesStartsMusicThenSplashThenMenuWithMoreGames() throws Exception {
        final Emulator game = Emulator.bootChannel(true);
        assertEquals(Boolean.TRUE, game.get("unnamed.GameEngine", "settingEnabled"));
        Emulator.waitFor("splash 775", 20000, new Emulator.Check() {
            public boolean holds() throws Exception {
                // Both must hold in one poll, so state 1 alone does not count as the splash.
                return game.getInt("unnamed.GameFlow", "currentState") == 1
                        && game.get("unnamed.GameFlow", "splashImage") != null;
            }
        });
        assertEquals("only the one splash", 1, game.getInt("unnamed.GameFlow", "splashLimit"));
        assertEquals(1, game.call("unnamed.GameCanvas", "getSetting", 1));
        byte[][] sounds = (byte[][]) game.get("unnamed.ResourceManager", "soundData");
        assertNotNull("music 773 loaded", sounds[0]);
        game.waitForMenu(0);
        assertTrue(game.menuHasText(77));
        assertTrue("more games", game.menuHasText(83));
    }
}

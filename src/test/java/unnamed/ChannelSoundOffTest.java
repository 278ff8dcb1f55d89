/*
 * After bootToMenu, settingEnabled must be false, getSetting(1) must return 0 and the first
 * soundData slot must hold no data.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ChannelSoundOffTest {
    @Test
    public void soundNoStoresZeroAndLoadsNoMusic() throws Exception {
        Emulator game = Emulator.bootToMenu();
        assertEquals(Boolean.FALSE, game.get("unnamed.GameEngine", "settingEnabled"));
        assertEquals(0, game.call("unnamed.GameCanvas", "getSetting", 1));
        assertNull(((byte[][]) game.get("unnamed.ResourceManager", "soundData"))[0]);
    }
}

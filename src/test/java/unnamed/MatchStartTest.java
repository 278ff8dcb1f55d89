/*
 * Starts a quick match through the menus and checks what is drawn. The shown canvas is painted
 * into an image under the render lock, and pixels are counted in each team's palette colour, the
 * HUD frame colour and a menu colour. Team colours come from PLTE resources read through the
 * game's own ResourceManager. A hand-built PNG carrying an extra PLTE then checks that
 * buildCombinedImage draws with the team palette, not its own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Starting a quick match: the assets load, then the court with both teams, the HUD, the label. */
public class MatchStartTest {
    /** Boots, opens quick game and starts the match with the default picks (teams 5 and 14). */
    static Emulator startMatch() throws Exception {
        final Emulator game = Emulator.bootToMenu();
        game.press(Emulator.FIRE);
        game.waitForMenu(1);
        // Three downs pass the team, opponent and court pickers; fire on the item after them
        // starts the match.
        for (int i = 0; i < 3; i++) {
            game.press(Emulator.DOWN);
        }
        game.press(Emulator.FIRE);
        waitForPlay(game);
        return game;
    }

    static void waitForPlay(final Emulator game) throws Exception {
        Emulator.waitFor("the match to play", 20000, new Emulator.Check() {
            public boolean holds() throws Exception {
                synchronized (game.lock()) {
                    // Both fields are read in one hold of the lock so they come from the same game
                    // update.
                    return game.getInt("unnamed.GameCanvas", "gameState") == 2
                            && game.getInt("unnamed.RaceGame", "gameState") == 1;
                }
            }
        });
    }

    /** The one colour of a team palette entry (a PLTE chunk: length, type, then r, g, b). */
    static int teamColour(Emulator game, int id) throws Exception {
        synchronized (game.lock()) {
            byte[] chunk = (byte[]) game.call("unnamed.ResourceManager", "readResource", id);
            // Bytes 0 to 3 are the chunk length and 4 to 7 its type, so the first entry's red,
            // green and blue sit at 8, 9 and 10; masking with 0xFF undoes Java's signed bytes, so
            // 0x80, 0x10, 0x00 give 0x801000.
            return (chunk[8] & 0xFF) << 16 | (chunk[9] & 0xFF) << 8 | chunk[10] & 0xFF;
        }
    }

    @Test
    public void courtShowsBothTeamsHudAndPauseLabel() throws Exception {
        Emulator game = startMatch();
        assertEquals(3, game.getInt("unnamed.RaceGame", "loadStep"));
        assertEquals("pause label", 142, game.getInt("unnamed.GameFlow", "rightSoftKey"));
        Thread.sleep(500);
        // Palette ids start at 256 with two per team, the even one used here for the home side and
        // the odd one after it for the away side: team 5 gives 266, team 14 gives 285.
        int home = teamColour(game, 256 + 2 * 5);
        int away = teamColour(game, 256 + 2 * 14 + 1);
        int[] frame;
        synchronized (game.lock()) {
            // Painting inside the lock keeps the game thread from changing state halfway through
            // the frame.
            frame = game.frame();
        }
        assertTrue("home players drawn", Emulator.count(frame, home) > 100);
        assertTrue("away players drawn", Emulator.count(frame, away) > 100);
        assertEquals("no menu screen over the court", 0, Emulator.count(frame, 0xCC9F40 & 0xFFFFFF));
        int[] hud = new int[1];
        ((javax.microedition.lcdui.Image) game.get("unnamed.RaceGame", "hudFrame")).getRGB(hud, 0, 1, 120, 12, 1, 1);
        int[] top = java.util.Arrays.copyOfRange(frame, 0, 240 * 24);
        // The top 24 rows hold 5760 pixels; more than a third, 1920, must carry the HUD colour.
        assertTrue("HUD frame on top", Emulator.count(top, hud[0] & 0xFFFFFF) > 240 * 24 / 3);
        // -65536 is -1.0 in 16.16 fixed point, since 65536 is 1 << 16.
        assertEquals("-1.0 in whole pixels", -1, game.call("unnamed.ResourceManager", "fixedToInt", -65536));
        assertEquals("a player image with its own PLTE", home, ownPaletteDropped(game, 256 + 2 * 5));
    }

    /** Player image 512 with a PLTE of its own after IHDR, built with a team palette: its colour. */
    static int ownPaletteDropped(Emulator game, int palette) throws Exception {
        synchronized (game.lock()) {
            byte[] png = (byte[]) game.call("unnamed.ResourceManager", "readResource", 512);
            byte[] team = (byte[]) game.call("unnamed.ResourceManager", "readResource", palette);
            // resourceBuffer is the game's own buffer, so it is written only while holding the
            // render lock.
            byte[] buffer = (byte[]) game.get("unnamed.ResourceManager", "resourceBuffer");
            byte[] own = {0, 0, 0, 3, 'P', 'L', 'T', 'E', 1, 2, 3, 0, 0, 0, 0};
            int at = 40000;
            // The first 33 bytes are the 8-byte PNG signature and the 25-byte IHDR chunk, so the
            // extra PLTE (length 3, colour 1, 2, 3, then four zero bytes in the CRC place) lands
            // straight after IHDR.
            System.arraycopy(png, 0, buffer, at, 33);
            System.arraycopy(own, 0, buffer, at + 33, own.length);
            System.arraycopy(png, 33, buffer, at + 33 + own.length, png.length - 33);
            // The image is built from the buffer offset with the team chunk and its length as
            // palette; its top-left pixel shows which palette won.
            javax.microedition.lcdui.Image image = (javax.microedition.lcdui.Image) game.call("unnamed.ResourceManager",
                    "buildCombinedImage", at, team, team.length, null, 0, false, null, null);
            int[] pixel = new int[1];
            image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
            return pixel[0] & 0xFFFFFF;
        }
    }
}

package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * A won round offers a player of the beaten team (menu 14) for a slot of your own (left/right);
 * select asks (dialog 3), swaps him in and saves, then the next round. At the next season start
 * the roster of a season team (menu 11) offers its original players back (item 1104, dialog 5).
 */
public class SeasonTradeTest {
    private static final String FLOW = "unnamed.GameFlow";

    @Test
    public void tradeAfterAWinThenRestoreTheOriginalRoster() throws Exception {
        Emulator game = Emulator.bootToMenu();
        Season.open(game);
        int team = game.getInt(FLOW, "firstSelection");
        int[][] rosters = (int[][]) game.get("unnamed.RaceGame", "teamRosters");
        int[] original = rosters[team].clone();
        Season.startMatch(game);
        Season.endMatch(game, true);
        assertEquals("a win moves to round 2", 1, game.getInt("unnamed.RaceGame", "saveVersion"));
        game.press(Emulator.FIRE);
        game.waitForMenu(14);
        int offered = game.getInt(FLOW, "savedSelection");
        assertEquals(0, game.getInt(FLOW, "currentSlot"));
        int[] keys = {Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.LEFT, Emulator.LEFT};
        int[] slots = {1, 2, 0, 2, 1};
        for (int i = 0; i < keys.length; i++) {
            int slot = slots[i];
            game.press(keys[i]);
            QuickSetupTest.waitForInt(game, "currentSlot", slot);
            assertTrue("your player in the slot", game.menuHasText(291 + original[slot]));
        }
        game.press(Emulator.FIRE);
        Season.waitForDialog(game, 65836);
        Season.answerYes(game);
        game.waitForMenu(13);
        assertEquals(offered, rosters[team][1]);
        assertEquals(original[0], rosters[team][0]);
        assertEquals(original[2], rosters[team][2]);
        assertEquals("the trade is stored", offered, storedRoster(game, team)[1]);
        assertEquals(1, game.getInt("unnamed.RaceGame", "saveVersion"));
        assertTrue(Season.indexOf(Season.row(game, 1), game.getInt(FLOW, "secondSelection")) >= 0);

        // A new season: no to continuing, then the own team's roster and its restore item.
        game.press(Emulator.RIGHT_SOFT);
        game.waitForMenu(0);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        Season.waitForDialog(game, 65637);
        game.press(Emulator.FIRE);
        game.waitForMenu(13);
        game.press(Emulator.FIRE);
        game.waitForMenu(11);
        assertEquals(team, game.getInt(FLOW, "currentItemIndex"));
        assertTrue(game.menuHasText(291 + offered));
        assertTrue("restore item", game.menuHasText(145));
        for (int i = 0; i < 3; i++) {
            game.press(Emulator.DOWN);
        }
        game.press(Emulator.FIRE);
        Season.waitForDialog(game, 66036);
        Season.answerYes(game);
        Emulator.waitFor("the original players", 5000, new Emulator.Check() {
            public boolean holds() {
                return rosters[team][1] == original[1];
            }
        });
        assertArrayEquals(original, rosters[team]);
        game.waitForMenu(11);
        assertTrue(game.menuHasText(291 + original[1]));
    }

    /** The season team rows in the settings record: 2 header ints and 5 settings, then 4 ints a row. */
    private static int[] storedRoster(Emulator game, int team) throws Exception {
        byte[] record = (byte[]) game.call("unnamed.ResourceManager", "readRecord", "nbastreet09_settings.dat", 1);
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(record));
        in.skipBytes((7 + (team - 30) * 4) * 4);
        return new int[] {in.readInt(), in.readInt(), in.readInt()};
    }
}

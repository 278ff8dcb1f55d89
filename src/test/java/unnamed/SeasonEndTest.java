package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Winning round ten ends the season: its save is deleted and the closing text (menu 15) shows. */
public class SeasonEndTest {
    private static final String FLOW = "unnamed.GameFlow";

    @Test
    public void winningTheLastRoundDeletesTheSaveAndShowsTheClosingText() throws Exception {
        Emulator game = Emulator.bootToMenu();
        Season.open(game);
        synchronized (game.lock()) {
            game.set("unnamed.RaceGame", "saveVersion", 9); // as after nine won rounds
        }
        game.press(Emulator.DOWN);
        game.press(Emulator.RIGHT);
        QuickSetupTest.waitForInt(game, "secondSelection", Season.row(game, 9)[0]);
        Season.startMatch(game);
        Season.endMatch(game, true);
        assertEquals(10, game.getInt("unnamed.RaceGame", "saveVersion"));
        game.press(Emulator.FIRE);
        game.waitForMenu(14);
        game.press(Emulator.FIRE);
        Season.waitForDialog(game, 65836);
        Season.answerYes(game);
        game.waitForMenu(5); // menu 15 is shown as a text panel (5)
        assertEquals(game.call("unnamed.GameCanvas", "getString", 402), game.get(FLOW, "titleText"));
        assertFalse("season save deleted", (Boolean) game.call("unnamed.GameCanvas", "hasSaveSlot", 1));
        game.press(Emulator.RIGHT_SOFT);
        game.waitForMenu(0);
        Season.open(game); // no save, so no offer to continue
        assertEquals(0, game.getInt("unnamed.RaceGame", "saveVersion"));
    }
}

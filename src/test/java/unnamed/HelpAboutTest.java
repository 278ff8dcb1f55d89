/*
 * Drives the front end from the main menu into Help and About with key presses, reading the shown
 * page's pageIndex to prove that down and up scroll it one step each, and pressing the right soft
 * key to step back one menu level at a time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Help (menu 4, pages 7 to 9) and About (menu 5). */
public class HelpAboutTest {
    /**
     * Reads pageIndex from the object GameFlow holds as gamePanel, outside the render lock, so
     * callers poll it through waitFor rather than assert once after a key.
     */
    static int line(Emulator game) throws Exception {
        return ((Integer) Emulator.member(game.get("unnamed.GameFlow", "gamePanel"), "pageIndex")).intValue();
    }

    @Test
    public void helpPagesScrollAndCloseThenAbout() throws Exception {
        final Emulator game = Emulator.bootToMenu();
        // Three downs from the top item reach Help.
        for (int i = 0; i < 3; i++) {
            game.press(Emulator.DOWN);
        }
        game.press(Emulator.FIRE);
        game.waitForMenu(4);
        game.press(Emulator.FIRE);
        game.waitForMenu(7);
        assertEquals(0, line(game));
        game.press(Emulator.DOWN);
        Emulator.waitFor("the page to move down", 5000, new Emulator.Check() {
            public boolean holds() throws Exception {
                return line(game) == 1;
            }
        });
        game.press(Emulator.UP);
        Emulator.waitFor("the page to move up", 5000, new Emulator.Check() {
            public boolean holds() throws Exception {
                return line(game) == 0;
            }
        });
        game.press(Emulator.RIGHT_SOFT);
        game.waitForMenu(4);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        game.waitForMenu(8);
        game.press(Emulator.RIGHT_SOFT);
        game.waitForMenu(4);
        game.press(Emulator.RIGHT_SOFT);
        game.waitForMenu(0);
        // Four downs from the top reach About.
        for (int i = 0; i < 4; i++) {
            game.press(Emulator.DOWN);
        }
        game.press(Emulator.FIRE);
        game.waitForMenu(5);
        game.press(Emulator.RIGHT_SOFT);
        game.waitForMenu(0);
    }
}

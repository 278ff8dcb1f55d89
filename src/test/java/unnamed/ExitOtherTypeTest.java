/*
 * Boots a build whose front xjoys.txt declares type other, answers the sound dialog with fire,
 * moves down four items from the top of the main menu, picks that item and then yes in the exit
 * dialog, and expects the MIDlet to end without any further page.
 */
package unnamed;

import org.junit.Test;

/** On other build types, yes in the exit dialog ends the program at once. */
public class ExitOtherTypeTest {
    @Test
    public void yesEndsAtOnce() throws Exception {
        final Emulator game = Emulator.boot(Emulator.frontDir("xjoys.txt", "config\ntype:other\n"));
        Emulator.waitFor("the sound dialog", 20000, new Emulator.Check() {
            public boolean holds() throws Exception {
                return Boolean.TRUE.equals(game.get("unnamed.GameFlow", "dialogShown"));
            }
        });
        game.press(Emulator.FIRE);
        game.waitForMenu(0);
        for (int i = 0; i < 4; i++) {
            game.press(Emulator.DOWN);
        }
        game.press(Emulator.FIRE);
        game.press(Emulator.UP);
        game.press(Emulator.FIRE);
        game.waitForEnd();
    }
}

package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The host calls showNotify before it makes the canvas current. A game pass in between must not
 * take the resume and then pause again because the canvas is not shown yet.
 */
public class ShowOrderTest {
    @Test
    public void gameGoesOnWhenShownAfterItsShowNotify() throws Exception {
        final Emulator game = Emulator.bootToMenu();
        Display display = (Display) Emulator.member(game.midlet, "display");
        Displayable canvas = game.current();
        display.setCurrent(new Form(""));
        waitForPaused(game, true);
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        Thread.sleep(300); // game passes run while the host has not made the canvas current
        Field current = Display.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(display, canvas);
        waitForPaused(game, false);
    }

    private static void waitForPaused(final Emulator game, final boolean paused) throws Exception {
        Emulator.waitFor("paused " + paused, 5000, new Emulator.Check() {
            public boolean holds() throws Exception {
                return Boolean.valueOf(paused).equals(game.get("unnamed.GameCanvas", "paused"));
            }
        });
    }
}

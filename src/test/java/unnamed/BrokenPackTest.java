/*
 * Boots the channel build over frontDir("3.v", ""). It waits for the MIDlet's errorText to start
 * with onStart and for an Alert to become current, checks the title, then dismisses it through the
 * MIDlet's own CommandListener.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class BrokenPackTest {
    @Test
    public void brokenPackShowsErrorAlertAndDismissingEndsTheMidlet() throws Exception {
        final Emulator game = Emulator.bootChannel(false, Emulator.frontDir("3.v", ""));
        Emulator.waitFor("the start to fail", 10000, new Emulator.Check() {
            public boolean holds() throws Exception {
                // String.valueOf turns a null errorText into the text null, so the check stays
                // false until one is set.
                return String.valueOf(Emulator.member(game.midlet, "errorText")).startsWith("onStart");
            }
        });
        Emulator.waitFor("the error alert", 10000, new Emulator.Check() {
            public boolean holds() {
                return game.current() instanceof Alert;
            }
        });
        Alert alert = (Alert) game.current();
        assertEquals("Error (1)", alert.getTitle());
        ((CommandListener) game.midlet).commandAction(Alert.DISMISS_COMMAND, alert);
        // Ending shows as MIDletBridge reporting a current MIDlet other than the one booted.
        Emulator.waitFor("the MIDlet to end", 5000, new Emulator.Check() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != game.midlet;
            }
        });
    }
}

package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the real MIDlet in MicroEmulator's headless mode (in-memory record stores) and reaches the
 * game's classes through the MIDlet's own class loader. startApp runs on the boot thread, so the
 * test thread stays free to press keys.
 */
public final class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public final MIDlet midlet;

    private Emulator(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the game; directories in front are searched before the game's own classes. */
    public static Emulator boot(File... front) throws Exception {
        System.setProperty("java.awt.headless", "true");
        final List<String> args = new ArrayList<String>();
        args.add("--resizableDevice");
        args.add("240");
        args.add("320");
        for (File dir : front) {
            args.add("--appclasspath");
            args.add(dir.getAbsolutePath());
        }
        args.add("--appclasspath");
        args.add(System.getProperty("game.classes", "target/classes"));
        args.add("com.ea.nbastreet09.NBAMIDlet");
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Headless.main(args.toArray(new String[0]));
            }
        });
        thread.setDaemon(true);
        thread.start();
        return started(null);
    }

    /** Waits for a MIDlet other than the one before to start. */
    private static Emulator started(MIDlet before) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        MIDlet midlet;
        // The MIDlet is registered before its constructor ends; startApp takes its Display and
        // shows the first screen. Asking for the Display earlier could make a second one.
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet == before
                || new Emulator(midlet).current() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        return new Emulator(midlet);
    }

    /**
     * Ends the program as the host does (destroyApp), then starts it again in the same emulator,
     * whose in-memory record stores are kept.
     */
    public Emulator restart() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        final Object emulator = MIDletBridge.getMicroEmulator();
        final Method init = emulator.getClass().getMethod("initMIDlet", boolean.class);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    init.invoke(emulator, Boolean.TRUE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return started(midlet);
    }

    public Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** A static field of a game class, e.g. get("unnamed.GameFlow", "currentState"). */
    public Object get(String className, String field) throws Exception {
        return field(type(className), field).get(null);
    }

    public int getInt(String className, String field) throws Exception {
        return ((Number) get(className, field)).intValue();
    }

    public void set(String className, String field, Object value) throws Exception {
        field(type(className), field).set(null, value);
    }

    /** A field of an object held by the game. */
    public static Object member(Object target, String field) throws Exception {
        return field(target.getClass(), field).get(target);
    }

    /** Calls a static method of a game class by name (the first with that name and arity). */
    public Object call(String className, String method, Object... args) throws Exception {
        for (Method m : type(className).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** What the MIDlet's own Display shows, or null before startApp has taken it. */
    public Displayable current() {
        try {
            Display display = (Display) member(midlet, "display");
            return display == null ? null : display.getCurrent();
        } catch (Exception e) {
            return null; // not the game (the emulator's launcher)
        }
    }

    /** Paints the canvas now shown into a 240x320 image and returns its pixels (0xRRGGBB). */
    public int[] frame() throws Exception {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        Method paint = Canvas.class.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
        paint.setAccessible(true);
        paint.invoke(current(), image.getGraphics());
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xFFFFFF;
        }
        return pixels;
    }

    /** How many pixels of the frame have the colour. */
    public static int count(int[] frame, int rgb) {
        int n = 0;
        for (int pixel : frame) {
            if (pixel == rgb) {
                n++;
            }
        }
        return n;
    }

    /** Presses and releases a key on the canvas now shown. */
    public void press(int keyCode) throws Exception {
        Displayable shown = current();
        key(shown, "keyPressed", keyCode);
        key(shown, "keyReleased", keyCode);
        Thread.sleep(120);
    }

    public void hold(int keyCode, boolean down) throws Exception {
        key(current(), down ? "keyPressed" : "keyReleased", keyCode);
    }

    private static void key(Displayable shown, String event, int keyCode) throws Exception {
        Method m = Canvas.class.getDeclaredMethod(event, int.class);
        m.setAccessible(true);
        m.invoke(shown, keyCode);
    }

    /** True when the main menu list holds an item showing the text id. */
    public boolean menuHasText(int textId) throws Exception {
        Object menu = get("unnamed.GameFlow", "mainMenu");
        int[] items = (int[]) member(menu, "itemData");
        int count = ((Integer) member(menu, "itemCount")).intValue();
        for (int i = 0; i < count; i++) {
            if (items[i * 7 + 2] == textId) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the front end shows the menu. */
    public void waitForMenu(final int menu) throws Exception {
        waitFor("menu " + menu, 20000, new Check() {
            public boolean holds() throws Exception {
                synchronized (lock()) {
                    return getInt("unnamed.GameFlow", "currentState") >= 2
                            && getInt("unnamed.GameFlow", "currentMenu") == menu;
                }
            }
        });
    }

    /** The game thread updates under this lock, so state read while holding it is whole. */
    public Object lock() throws Exception {
        return get("unnamed.GameCanvas", "renderLock");
    }

    /** Collects the URLs the game hands to the platform request (the emulator only reports them). */
    public static List<String> platformRequests() {
        final List<String> urls = new java.util.Vector<String>();
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                urls.add(text);
            }
        });
        return urls;
    }

    /** Waits for the MIDlet to end and the emulator to fall back to its launcher. */
    public void waitForEnd() throws Exception {
        waitFor("the MIDlet to end", 5000, new Check() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
    }

    /** A directory holding one file, to put in front of the game's own resources. */
    public static File frontDir(String name, String content) throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("front").toFile();
        java.io.FileOutputStream out = new java.io.FileOutputStream(new File(dir, name));
        out.write(content.getBytes("UTF-8"));
        out.close();
        return dir;
    }

    /** Boots the shipped channel build and answers its sound question. */
    public static Emulator bootChannel(boolean soundOn, File... front) throws Exception {
        return boot(front).answerSound(soundOn);
    }

    /** Answers the channel build's own sound question. */
    public Emulator answerSound(boolean soundOn) throws Exception {
        final Emulator game = this;
        waitFor("the sound question", 10000, new Check() {
            public boolean holds() {
                return game.current().getClass().getName().equals("unnamed.GameEngine");
            }
        });
        game.press(soundOn ? UP : DOWN);
        game.press(FIRE);
        return game;
    }

    /** Boots the channel build with sound off and waits for its main menu. */
    public static Emulator bootToMenu() throws Exception {
        Emulator game = bootChannel(false);
        game.waitForMenu(0);
        return game;
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    /** Waits until the check holds, failing with the message after the timeout. */
    public static void waitFor(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                    System.err.println(t.getKey() + " " + java.util.Arrays.toString(t.getValue()).replace(", ", "\n  "));
                }
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(25);
        }
    }
}

package unnamed;

import com.ea.nbastreet09.NBAMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The channel build's sound question, asked on its own full-screen canvas before the game canvas
 * is shown. Keys answer as GameFlow's dialog does: up focuses yes (text 60), down focuses no (text
 * 61), fire or the left soft key confirms. settingEnabled keeps the answer.
 */
public final class GameEngine extends Canvas {
    public static boolean settingEnabled;
    public volatile boolean finished;
    private final NBAMIDlet midlet;
    private final int width;
    private final int height;
    private boolean shown;
    private int focused = 1;

    public GameEngine(NBAMIDlet midlet, GameCanvas canvas, int w, int h) {
        this.midlet = midlet;
        this.width = w;
        this.height = h;
        setFullScreenMode(true);
    }

    /** One pass: shows the canvas the first time, paints, and waits a little. */
    public final void step() {
        if (!shown) {
            Display.getDisplay(midlet).setCurrent(this);
            shown = true;
        }
        repaint();
        serviceRepaints();
        ResourceManager.pause(50L);
    }

    protected final void keyPressed(int keyCode) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        if (action == UP) {
            focused = 0;
        } else if (action == DOWN) {
            focused = 1;
        } else if (action == FIRE || keyCode == -5 || keyCode == -6) {
            settingEnabled = focused == 0;
            finished = true;
        }
        repaint();
    }

    protected final void paint(Graphics g) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(font);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        String[] lines = TextWrapper2.wrap(NBAMIDlet.texts[148], font, width - 20);
        int y = 40;
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], width >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += font.getHeight();
        }
        y += font.getHeight();
        for (int i = 0; i < 2; i++) {
            g.setColor(i == focused ? 0xFFFF00 : 0xFFFFFF);
            String label = (i == focused ? "> " : "") + NBAMIDlet.texts[60 + i];
            g.drawString(label, width >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += font.getHeight() + 4;
        }
    }
}

/*
 * Starts the game as a MIDlet subclass. The base-class constructor runs first and loads its
 * records. Then this constructor reads a type string from a config resource and, only when it maps
 * to expectedType, loads the promotion settings and builds the engine. The first startApp call
 * sets up resources, the canvas and the texts, runs the engine until it finishes, and only then
 * shows the canvas. Later calls fetch Display again and resume the canvas. pauseApp and destroyApp
 * pass suspend and stop on to the same canvas.
 */
package com.ea.nbastreet09;

import com.h.HAppLib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameEngine;
import unnamed.ResourceManager;
import unnamed.GameCanvas;
import unnamed.TextReader;

public class NBAMIDlet extends HAppLib implements CommandListener 
{
    /**
     * Settings are loaded and the engine is created only when type equals this value; the
     * constructor sets type to 0 for an unrecognised config value.
     */
    public static int expectedType = 2;
    public static int type = 2;
    
    public static NBAMIDlet instance;
    public static GameEngine engine;

    public static boolean needLogoSplash;
    public static boolean showMoreGameMenu;
    public static boolean showMoreGameEnd;
    public static String moreGameInfo;
    public static String moreGameUrl;
    public static String endGameInfo;
    public static String endGameUrl;
    public static String moreGameImagePath;
    public static String endGameImagePath;
    
    private Display display;
    private GameCanvas gameScreen;
    public String errorText = "no error string set";
    public Alert errorAlert;
    
    /**
     * One slot per line of /text.txt; loadTexts stores line N at texts[N] starting from 1, so
     * texts[0] is never filled by it.
     */
    public static int textCount = 428;
    public static String[] texts = new String[textCount];
    public static String gameType;

    /**
     * Java runs HAppLib's constructor before this body, so the keys and records that loadSettings
     * reads through checkFlag and getString already exist here.
     */
    public NBAMIDlet() {
        instance = this;
        this.readConfig();
        // The comparison is exact and case-sensitive; any string other than the two matched here
        // gives type 0.
        if (this.gameType.equals("mbox")) {
            type = 1;
        } else if (this.gameType.equals("xjoys")) {
            type = 2;
        } else {
            type = 0;
        }
        System.out.println("TYPE"+this.gameType);

        if (type == expectedType) {
            loadSettings();
            engine = new GameEngine(instance, gameScreen, 240, 320);
        }
    }

    public final void startApp() {
        // A null display marks the first start; after that, startApp is a resume and the setup
        // below is not repeated.
        if (this.display == null) {
            ResourceManager.initialize();

            this.display = Display.getDisplay(this);             
            this.gameScreen = new GameCanvas(this, this.display);
            this.loadTexts();
            
            if (type == expectedType) {
                // This loop blocks inside startApp, stepping the engine until it reports finished,
                // so the canvas below appears only after that.
                while (engine.finished == false) {
                    engine.step();
                }
            }
            
            this.display.setCurrent(this.gameScreen);
            this.gameScreen.startGame();            
        } else if (this.gameScreen != null) {
            //每次恢复和暂停之后取得Display的引用
            this.display = Display.getDisplay(this);
            this.display.setCurrent(this.gameScreen);
            this.gameScreen.resume();
        }
    }

    public final void pauseApp() {
        //暂停之前,通知GameCanvas暂停
        if (this.gameScreen != null) {
            this.gameScreen.suspend();
        }
    }

    public final void destroyApp(boolean unconditional) {
        //销毁时,通知GameCanvas停止
        if (this.gameScreen != null) {
            this.gameScreen.stop();
            this.gameScreen = null;
        }

        notifyDestroyed();
    }

    public final void showError(int error) {
        if (error != 0) {
            this.errorAlert = new Alert("Error (" + error + ")", 
                    "Reboot your handset then restart the game. Error:" + error + " " + this.errorText,
                    null, AlertType.ERROR);
            // A FOREVER timeout keeps the alert up until it is dismissed. commandAction then
            // destroys the app. An error code of 0 skips the alert and quits at once.
            this.errorAlert.setTimeout(Alert.FOREVER);
            this.errorAlert.setCommandListener(this);
            this.display.setCurrent(this.errorAlert);
        } else {
            this.destroyApp(false);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Only the dismiss of the error alert is acted on; every other command or screen is
        // ignored.
        if (displayable == this.errorAlert && command == Alert.DISMISS_COMMAND) {
            this.destroyApp(false);
        }
    }

    public static final void loadTexts() {
        // Lines are read in order from one stream, so the text indices follow the line order of
        // the resource file exactly.
        try {
            InputStream inputStream = "".getClass().getResourceAsStream("/text.txt");
            for (int i = 1; i < NBAMIDlet.textCount; i++) {
                NBAMIDlet.texts[i] = TextReader.readLine(inputStream);
                System.out.println(i + ":" + NBAMIDlet.texts[i]);
            }
            ResourceManager.closeQuietly(inputStream);
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    public final void startGame() throws MIDletStateChangeException {
        // Performs the same first-start and resume steps as startApp but without the engine loop.
        if (this.display == null) {
            ResourceManager.initialize();
            this.display = Display.getDisplay(this);
            this.gameScreen = new GameCanvas(this, this.display);
            this.loadTexts();
            this.display.setCurrent(this.gameScreen);
            this.gameScreen.startGame();
        } else if (this.gameScreen != null) {
            this.display = Display.getDisplay(this);
            this.display.setCurrent(this.gameScreen);
            this.gameScreen.resume();
        }
    }
    
    public final void loadSettings() {
        // Flags come from records 0 to 2 and strings from records 1 and 2, rows 0 to 2. getString
        // keeps one parsed table per record, so reading all rows of record 1 before record 2
        // builds each table once.
        needLogoSplash = checkFlag(0);
        showMoreGameMenu = checkFlag(1);
        showMoreGameEnd = checkFlag(2);
        moreGameInfo = getString(1, 0);
        moreGameUrl = getString(1, 1);
        moreGameImagePath = getString(1, 2);
        endGameInfo = getString(2, 0);
        endGameUrl = getString(2, 1);
        endGameImagePath = getString(2, 2);
        
        System.out.println("Isneed_logosplash"+ needLogoSplash);
        System.out.println("Ison_more_game_menu"+ showMoreGameMenu);
        System.out.println("Ison_more_game_end"+ showMoreGameEnd);
        System.out.println("more_game_info"+ moreGameInfo);
        System.out.println("more_game_url"+ moreGameUrl);
        System.out.println("M_image_path"+ moreGameImagePath);
        System.out.println("end_game_info"+ endGameInfo);
        System.out.println("end_game_url"+ endGameUrl);
        System.out.println("E_image_path"+ endGameImagePath);
    }
    
    public final void readConfig() {
        try {
            // The config's first line is discarded and the second is taken as "key:value"; for
            // example "type:abc" yields gameType "abc".
            InputStream in = "".getClass().getResourceAsStream("/xjoys.txt");
            // 跳过第一行
            this.readLine(in);
            this.gameType= this.valueAfterColon(this.readLine(in));
            ResourceManager.closeQuietly(in);
        } catch(IOException exception) {
            exception.printStackTrace();
        }
    }
    // 读取一行字符
    public static final String readLine(InputStream in) throws IOException {
        // Reads bytes up to LF, dropping every CR, so "ab\r\n" returns "ab". A blank line returns
        // "", end of stream with nothing read returns null, and any exception returns "x".
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int b;

            while ((b = in.read()) != -1 && b != 10) {
                if (b != 13) {
                    buffer.write(b);
                }
            }

            buffer.close();
            byte[] buff = buffer.toByteArray();

            if (buff.length > 0) {
                return decodeUtf(buff);
            }

            // b is not -1 here only when the loop stopped at LF, which means the line was blank
            // rather than the stream ended.
            if (b != -1) {
                return "";
            }

            return null;
        } catch (Exception e) {
            return "x";
        }
    }

    // UTF解码
    public static final String decodeUtf(byte[] src) {
        // Prefixes the bytes with a two-byte big-endian length so DataInputStream.readUTF can
        // decode them as modified UTF-8. For example 5 bytes get the prefix 0, 5. Malformed input
        // returns null.
        if (src == null) {
            return null;
        }

        try {
            int len = src.length;

            byte[] buff = new byte[len + 2];

            buff[0] = (byte)(len >>> 8);
            buff[1] = (byte)(len);

            System.arraycopy(src, 0, buff, 2, len);

            ByteArrayInputStream bais = new ByteArrayInputStream(buff);
            DataInputStream in = new DataInputStream(bais);

            buff = null;
            return in.readUTF();
        } catch (Exception e) {
            return null;
        }
    }
    
    public final String valueAfterColon(String text) {
        // With no colon, indexOf gives -1 and substring(0) returns the whole text.
        int index = text.indexOf(":");
        return text.substring(index+1);
    }


}

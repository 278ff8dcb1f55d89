/*
 * Runs the front-end screen flow through static state: a splash sequence, list menus, scrolling
 * text panels, yes/no dialogs and the season data that is saved and loaded. Keys enter through
 * handleKey, which turns soft keys into back or select and then sends each key to the open dialog
 * or to the current menu. Selections come back as numeric commands to handleCommand, which moves
 * on through showMenu, showDialog and setState. draw paints what currentState and currentMenu
 * select, then the soft key labels, then any open dialog on top. initResources must run before
 * setState(2) or setState(3), and save and load share the season fields with RaceGame.
 */
package unnamed;

import com.ea.nbastreet09.NBAMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameFlow {
    /**
     * Top-level state read by draw, handleKey and updateSplash: -1 before setState runs, 0 shows
     * dialog 0, 1 the splash sequence, 2 the front-end menus, 3 the same menus entered from a
     * running game (menu 0 swapped for the pause menu 6), and 602 the leave-game dialog.
     */
    public static int currentState;
    /**
     * Id of the screen that showMenu built last; draw and handleKey branch on it.
     */
    private static int currentMenu;
    /**
     * The screen shown before currentMenu; draw checks it for 10 so that only the race result
     * screen adds both lap counts.
     */
    private static int previousMenu;
    /**
     * Milliseconds left for the current splash image; updateSplash subtracts the time passed since
     * its previous call.
     */
    private static int splashCountdown;
    /**
     * Number of splash images already finished; when it reaches splashLimit the menus take over.
     */
    private static int splashStep;
    /**
     * Timestamp passed to the previous updateSplash call, so each call works on the difference
     * instead of the absolute value.
     */
    private static int lastTime;
    /**
     * How many splash images are shown: 1 when the MIDlet's type equals its expected type,
     * otherwise 2, as set again by the constructor.
     */
    private static int splashLimit = 2;
    /**
     * String ids of the soft key labels. A value of -1 hides the label and makes mapSoftKey return
     * 0 for that key; rightSoftKey is drawn at the bottom right and leftSoftKey at the bottom
     * left.
     */
    private static int rightSoftKey = -1;
    private static int leftSoftKey = -1;
    /**
     * Labels in effect when a dialog opened, put back by handleDialogAction when it closes.
     */
    private static int savedRightKey = -1;
    private static int savedLeftKey = -1;
    /**
     * Parsed once by loadGameData; once it is non-null, later calls skip the parsing.
     */
    private static AbstractSentinelSlot gameScreen;
    /**
     * Team ids chosen in option items 100 and 101. showMenu resets both to -1 before seeding them
     * again, and each value-change handler turns down the other's current id.
     */
    private static int firstSelection;
    private static int secondSelection;
    /**
     * 0 for the quick game and 1 for the season; it is also the save slot index passed to
     * hasSaveSlot and loadGameSlot.
     */
    private static int gameMode;
    /**
     * Race rule per opponent for the coming season round. Index i belongs to the team at
     * slotTable[saveVersion][i]; slotKinds chooses string 394 plus the kind, and slotValues holds
     * the number that goes into that text and into setRaceParams.
     */
    private static int[] slotKinds = new int[3];
    private static int[] slotValues = new int[3];
    /**
     * Car id offered to the player after a season win; save draws it from the roster of team
     * teamTiers[1].
     */
    private static int savedSelection;
    /**
     * Set false by save and load. While it is false, each showMenu(13) ends by sending event 1 to
     * the freshly built list.
     */
    private static boolean selectionMade;
    /**
     * Rule text shown on menus 13 and 6, built from string 394 plus a kind, with the number put in
     * by insertDigit.
     */
    private static String infoText;
    /**
     * Team whose roster menus 11 and 12 list, and whose row command 66036 restores.
     */
    private static int currentItemIndex;
    /**
     * Roster position 0 to 2 shown by menus 12 and 14; on menu 14 the left and right keys wrap it
     * within that range.
     */
    private static int currentSlot;
    /**
     * Output and scan index of insertDigit. zeroIndex is static, so a text without any '0' reuses
     * the index left by the previous call.
     */
    public static String convertedText;
    public static int zeroIndex;
    /**
     * Drawing mode set before a panel is built or a list is painted: 1 and 2 while the car
     * comparison paints subMenu and then mainMenu, 5 for the help text and 6 for the three info
     * pages.
     */
    public static int panelMode = 0;
    /**
     * Set by command 601, which also switches GameCanvas to game state 2.
     */
    public static boolean quitRequested = false;
    /**
     * Layout values computed by setState for states 2 and 3. topMargin and bottomMargin both equal
     * the font's content height, and listTop and listHeight bound the area between the title band
     * and the soft key row.
     */
    private static int titleImageHeight;
    private static int topMargin;
    private static int bottomMargin;
    private static int listHeight;
    private static int listTop;
    /**
     * Both lists get the same font, arrow sprite, capacity of 15 and spacing in initResources;
     * subMenu is used only by the car comparison, menu 14.
     */
    private static MenuList mainMenu = new MenuList();
    private static MenuList subMenu = new MenuList();
    private static Image splashImage;
    private static Image titleImage;
    private static Image firstTeamImage;
    private static Image secondTeamImage;
    private static Image backgroundImage;
    private static Sprite arrowSprite;
    /**
     * Scrolling text for menus 5, 7, 8 and 9. handleKey pages it, and draw paints it in place of
     * mainMenu.
     */
    private static TextWrapper gamePanel;
    /**
     * List area inset 2 px from each side of the screen, used as the bounds of every text panel.
     */
    private static Rect listArea = new Rect();
    private static TextPainter textFont;
    private static String titleText = new String();
    /**
     * Dialog state filled by setupDialog. While dialogShown is true, handleKey sends every key to
     * handleDialogAction and draw paints the box last, over everything else.
     */
    private static boolean dialogShown = false;
    private static Rect dialogBox = new Rect();
    private static TextWrapper messageText;
    private static TextWrapper extraText;
    private static String leftLabel = new String();
    private static String rightLabel = new String();
    /**
     * Number of button rows, 0 to 2. leftAction and rightAction are the commands for button 0 and
     * button 1, focusedButton is the highlighted one (-1 when there are no buttons), and
     * defaultAction is the command for the back key, or -1 for none.
     */
    private static int buttonCount;
    private static int leftAction;
    private static int rightAction;
    private static int focusedButton;
    private static int defaultAction;
    /**
     * Y of the first button row, relative to the box origin plus its 2 px padding.
     */
    private static int dialogTextY;
    /**
     * Opponent team ids for each season round, one row of three for each saveVersion from 0 to 9.
     * Every id from 0 to 29 appears in exactly one row, so indexOf finds at most one position.
     */
    private static final int[][] slotTable;
    /**
     * Team ids 30 to 33 the player may choose in season mode; none of them appears in slotTable.
     */
    private static final int[] cycleIds;
    private static int seedA;
    private static int seedB;
    private static int seedC;
    /**
     * Result of splitLines: the wrapped lines and how many there are.
     */
    public static int lineCount;
    public static String[] lines;
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Full-screen picture for menus 2 and 16. It is loaded on first draw, and handleKey clears it
     * whenever either prompt is left.
     */
    public static Image logoImage;
    public static boolean promptShown;

    /**
     * Only splashLimit and currentState are set here; initResources creates an instance just to
     * run this code.
     */
    public GameFlow() {
        if (NBAMIDlet.type == NBAMIDlet.expectedType) {
            splashLimit = 1;
        }
        else {
            splashLimit = 2;
        }
        currentState = -1;
    }
    /**
     * Replaces a number in text with digit. The two characters before the first '0' and the '0'
     * itself are dropped, the digit goes in their place, and exactly one character after the '0'
     * is kept while anything later is cut. For "AB 0!" and 21, zeroIndex is 3, so the result is
     * "A" + "21" + "!" = "A21!". The '0' needs at least two characters before it and one after it,
     * or substring throws.
     */
    public static final String insertDigit(final String text, final int digit) {
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '0') {
                GameFlow.zeroIndex = i;
                break;
            }
        }
        GameFlow.convertedText = new StringBuffer(String.valueOf(text.substring(0, GameFlow.zeroIndex - 2))).append(digit).append(text.substring(GameFlow.zeroIndex + 1, GameFlow.zeroIndex + 2)).toString();
        return GameFlow.convertedText;
    }
    /**
     * Inserts '|' breaks so each line fits maxWidth as measured by textFont. It breaks between any
     * two characters, not only at spaces. The width tested is that of the characters before i, so
     * a line is flushed one pass after it reaches maxWidth and can be one character wider than the
     * limit. With 3 px characters and maxWidth 10, "abcdefg" becomes "abcd|efg" (12 px, then 9
     * px). '|' and '^' already in the input force a break and stay in the output.
     */
    public static final String wrapText(String input, final int maxWidth) {
        String output = "";
        int lineStart = 0;
        int lineEnd = 0;
        int lineWidth = 0;
        char breakChar = '|';
        for (int i = 0; i < input.length(); ++i) {
            // Flushes the measured line. Setting i back to the new lineStart lets the loop's ++i
            // go on one past it, so the character that did not fit starts the next line and is
            // measured on the next pass.
            if (lineWidth >= maxWidth) {
                output = new StringBuffer(String.valueOf(output)).append(input.substring(lineStart, lineStart + lineEnd)).toString();
                // A line that already ends in '|' gets no second one. A line ending in '^' still
                // gets breakChar appended, and breakChar is '^' at that point, so the marker
                // appears twice.
                if (output.charAt(output.length() - 1) != '|') {
                    output = new StringBuffer(String.valueOf(output)).append(breakChar).toString();
                }
                breakChar = '|';
                i = (lineStart += lineEnd);
                lineWidth = 0;
                lineEnd = 0;
            }
            else {
                final char ch = input.charAt(i);
                lineWidth = GameFlow.textFont.measureText(input.substring(lineStart, i));
                lineEnd = i - lineStart;
                // A forced break sets lineWidth to maxWidth so the next iteration emits the line
                // including the marker.
                if (ch == '|' || ch == '^') {
                    lineEnd = i - lineStart + 1;
                    lineWidth = maxWidth;
                    breakChar = ch;
                }
            }
        }
        // Whatever is left after the last break is appended without a marker.
        output = new StringBuffer(String.valueOf(output)).append(input.substring(lineStart, input.length())).toString();
        return output;
    }
    /**
     * A value of -2 leaves that label unchanged, so callers can change one key alone; any other
     * value, -1 included, replaces it. The first argument goes to the right key.
     */
    public static final void setSoftKeys(final int strID1, final int strID2) {
        if (strID1 != -2) {
            GameFlow.rightSoftKey = strID1;
        }
        if (strID2 != -2) {
            GameFlow.leftSoftKey = strID2;
        }
    }
    public static final void drawSoftKeys(final Canvas2 g) {
        final int leftKeyId = GameFlow.leftSoftKey;
        final int rightKeyId = GameFlow.rightSoftKey;
        // 16711680 is 0xFF0000, so both labels are drawn in red.
        g.setColor(16711680);
        // The id in leftSoftKey is drawn at the bottom left and the one in rightSoftKey at the
        // bottom right, 2 px above the bottom edge. The right label may extend 2 px past the right
        // edge.
        if (leftKeyId >= 0) {
            GameFlow.textFont.drawText(g, GameCanvas.getString(leftKeyId), 1, GameCanvas.screenHeight - GameFlow.textFont.contentHeight - 2);
        }
        if (rightKeyId >= 0) {
            GameFlow.textFont.drawText(g, GameCanvas.getString(rightKeyId), GameCanvas.screenWidth - GameFlow.textFont.measureText(GameCanvas.getString(rightKeyId)) + 2, GameCanvas.screenHeight - GameFlow.textFont.contentHeight - 2);
        }
    }
    // Maps a soft key label string id to the key event it stands for.
    private static int mapSoftKey(final int labelId) {
        switch (labelId) {
            case 138:
            case 140: {
                return 13;
            }
            case 139:
            case 141: {
                return 14;
            }
            default: {
                return 0;
            }
        }
    }
    /**
     * Must run before setState(2) or setState(3), because those use titleImage's height and
     * textFont for layout, and the menus and dialogs draw arrowSprite. State and menu ids are
     * reset to -1, so no menu is current until setState runs.
     */
    public static final void initResources(final GameCanvas canvas) throws IOException {
        new GameFlow();
        currentState = -1;
        GameFlow.previousMenu = -1;
        GameFlow.currentMenu = -1;
        GameFlow.textFont = GameCanvas.getTextPainter(0);
        // The margins above and below the list are one text row each; draw also uses bottomMargin
        // as the height of the title band.
        GameFlow.topMargin = GameFlow.bottomMargin = GameFlow.textFont.contentHeight;
        GameFlow.arrowSprite = ResourceManager.loadSprite(771, -1, 772, false);
        for (int i = 0; i < 2; ++i) {
            final MenuList menu = (i == 0) ? GameFlow.mainMenu : GameFlow.subMenu;
            menu.setCapacity(15);
            menu.setListener(canvas);
            menu.setFonts(GameFlow.textFont, GameFlow.textFont);
            menu.setLayoutMode(0);
            menu.setPaddingAndSpacing(2, 2, 2);
            menu.setIconSprite(GameFlow.arrowSprite);
        }
        GameFlow.titleImage = ResourceManager.loadImage(1024, false);
    }
    /**
     * The null check makes this run only once, so later calls to setState(2) or setState(3) reuse
     * the parsed screen. ByteReader's mode is set before parse reads resource 1056.
     */
    private static void loadGameData() throws IOException {
        if (GameFlow.gameScreen != null) {
            return;
        }
        ByteReader.setMode(2);
        GameFlow.gameScreen = new AbstractSentinelSlot(GameCanvas.getCanvasWidth(), GameCanvas.getCanvasHeight()) {};
        GameFlow.gameScreen.parse(ResourceManager.readResource(1056));
        final Object[] reserved = new Object[5];
        for (int i = 0; i < 5; ++i) {
            reserved[i] = GameFlow.textFont.resource;
        }
    }
    /**
     * Routes one key event. Soft keys first become back or select, then an open dialog takes every
     * key, the splash ignores keys, and in states 2 and 3 the current menu decides what happens.
     */
    public static final void handleKey(final int iKeyCode, final int iKeyEvent, final int msgType) throws IOException {
        System.out.println("&&&&&&&&&&&&&&&&" + iKeyEvent);
        int keyCode = iKeyEvent;
        // Soft key events 15 and 16 are turned into 13 (back) or 14 (select) according to the
        // label shown on that key. A key with a hidden or unknown label becomes 0 and does
        // nothing.
        if (keyCode == 15) {
            keyCode = mapSoftKey(GameFlow.leftSoftKey);
        }
        else if (keyCode == 16) {
            keyCode = mapSoftKey(GameFlow.rightSoftKey);
        }
        // Dialog keys: 2 and 3 move the focus to the first or the second button, 13 runs the
        // default action, and 1 and 14 confirm the focused button. Any other key is swallowed, so
        // nothing reaches the screen under the dialog.
        if (GameFlow.dialogShown) {
            switch (keyCode) {
                case 2: {
                    handleDialogAction(2);
                    break;
                }
                case 3: {
                    handleDialogAction(1);
                    break;
                }
                case 13: {
                    handleDialogAction(5);
                    break;
                }
                case 1:
                case 14: {
                    handleDialogAction(0);
                    break;
                }
            }
            return;
        }
        switch (GameFlow.currentState) {
            case 1: {
                return;
            }
            case 2:
            case 3: {
                // Menu 16 is a full-screen prompt with no list items. Confirm opens a fixed
                // address through MIDlet.platformRequest and asks the canvas to exit, and back
                // only asks it to exit.
                if (GameFlow.currentMenu == 16) {
                    switch (keyCode) {
                        case 1:
                        case 14: {
                            GameFlow.logoImage = null;
                            ((MIDlet)NBAMIDlet.instance).platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                            GameCanvas.exitRequested = true;
                            return;
                        }
                        case 13: {
                            GameFlow.logoImage = null;
                            GameCanvas.exitRequested = true;
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                else {
                    // Menu 2 works like menu 16 for confirm, but its back key returns to the menus
                    // instead of exiting.
                    if (GameFlow.currentMenu == 2) {
                        switch (keyCode) {
                            case 1:
                            case 14: {
                                GameFlow.logoImage = null;
                                ((MIDlet)NBAMIDlet.instance).platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                                GameCanvas.exitRequested = true;
                                return;
                            }
                            case 13: {
                                GameFlow.logoImage = null;
                                // setState(2) rebuilds the layout and opens menu 0; control then
                                // falls into default and returns.
                                setState(2);
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    else if (GameFlow.currentMenu == 14) {
                        // Menu 14 compares the offered car with the player's car at currentSlot.
                        // Left and right step currentSlot with wraparound (0 minus one gives 2)
                        // and rebuild the screen. Confirm issues command 1400, which opens dialog
                        // 3.
                        if (keyCode == 13) {
                            GameFlow.mainMenu.handleKeyEvent(5);
                            return;
                        }
                        if (keyCode == 4) {
                            if (--GameFlow.currentSlot < 0) {
                                GameFlow.currentSlot += 3;
                            }
                            showMenu(14);
                            return;
                        }
                        if (keyCode == 5) {
                            if (++GameFlow.currentSlot >= 3) {
                                GameFlow.currentSlot -= 3;
                            }
                            showMenu(14);
                            return;
                        }
                        if (keyCode == 14 || keyCode == 1) {
                            handleCommand(0, 1400, 0);
                            return;
                        }
                    }
                    else {
                        // Text panels page with keys 2 and 3. Back is passed to mainMenu as event
                        // 5, the same event that ordinary lists get for back, and every other key
                        // is ignored.
                        if (GameFlow.currentMenu == 5 || GameFlow.currentMenu == 7 || GameFlow.currentMenu == 8 || GameFlow.currentMenu == 9) {
                            switch (keyCode) {
                                case 2: {
                                    GameFlow.gamePanel.previousPage();
                                    return;
                                }
                                case 3: {
                                    GameFlow.gamePanel.nextPage();
                                    return;
                                }
                                case 13: {
                                    GameFlow.mainMenu.handleKeyEvent(5);
                                    return;
                                }
                            }
                            return;
                        }
                        // Ordinary lists: keys 2, 3, 4 and 5 become menu events 2, 1, 4 and 3,
                        // back becomes 5 and confirm becomes 0.
                        switch (keyCode) {
                            case 2: {
                                GameFlow.mainMenu.handleKeyEvent(2);
                                return;
                            }
                            case 3: {
                                GameFlow.mainMenu.handleKeyEvent(1);
                                return;
                            }
                            case 4: {
                                GameFlow.mainMenu.handleKeyEvent(4);
                                return;
                            }
                            case 5: {
                                GameFlow.mainMenu.handleKeyEvent(3);
                                break;
                            }
                            case 13: {
                                GameFlow.mainMenu.handleKeyEvent(5);
                                break;
                            }
                            case 1:
                            case 14: {
                                GameFlow.mainMenu.handleKeyEvent(0);
                                return;
                            }
                        }
                        return;
                    }
                }
                break;
            }
        }
    }
    /**
     * Counts down 2000 ms for each splash image. Image 775 always comes last. With splashLimit 2,
     * setState(1) shows 774; after 2000 ms step 1 loads 775, and after another 2000 ms step 2
     * equals the limit and setState(2) opens the menus. With a limit of 1 the first image is
     * already 775, and its timeout opens the menus. lastTime starts at 0, so the first call counts
     * the whole msElapsed as elapsed time.
     */
    public static final void updateSplash(final int msElapsed) throws IOException {
        final int elapsed = msElapsed - GameFlow.lastTime;
        GameFlow.lastTime = msElapsed;
        switch (GameFlow.currentState) {
            case 1: {
                GameFlow.splashCountdown -= elapsed;
                if (GameFlow.splashCountdown <= 0) {
                    ++GameFlow.splashStep;
                    // References to the finished image and panel are dropped before anything else
                    // is loaded.
                    GameFlow.splashImage = null;
                    GameFlow.gamePanel = null;
                    if (GameFlow.splashStep == GameFlow.splashLimit) {
                        setState(2);
                    }
                    else {
                        GameFlow.splashCountdown = 2000;
                        if (GameFlow.splashStep == GameFlow.splashLimit - 1) {
                            GameFlow.splashImage = ResourceManager.loadImage(775, false);
                        }
                    }
                    break;
                }
                break;
            }
        }
    }
    /**
     * Paints the screen for the current state, then the soft key labels (except during the
     * splash), then any open dialog last so it covers the rest. Menus 2 and 16 paint straight onto
     * the Graphics and return early, so they get neither soft key labels nor a dialog.
     */
    public static final void draw(final Canvas2 canvas) {
        System.out.println("m_iCurrState2222222" + GameFlow.currentState);
        switch (GameFlow.currentState) {
            case 0:
            case 602: {
                // States 0 and 602 only show a dialog, so a plain fill lies under it.
                canvas.fillRect(null, -3367104);
                break;
            }
            case 1: {
                canvas.fillRect(null, -1);
                if (GameFlow.splashImage != null) {
                    // Subtraction binds tighter than >>, so the offset is (screenWidth -
                    // imageWidth) / 2, which centres the image; the same pattern appears below.
                    canvas.drawImage(GameFlow.splashImage, GameCanvas.screenWidth - GameFlow.splashImage.getWidth() >> 1, GameCanvas.screenHeight - GameFlow.splashImage.getHeight() >> 1);
                    break;
                }
                break;
            }
            case 2:
            case 3: {
                if (GameFlow.currentMenu == 2) {
                    drawExitPrompt(canvas.graphics);
                    return;
                }
                if (GameFlow.currentMenu == 16) {
                    drawMoreGames(canvas.graphics);
                    return;
                }
                if (GameFlow.backgroundImage != null) {
                    canvas.drawImage(GameFlow.backgroundImage, GameCanvas.screenWidth - GameFlow.backgroundImage.getWidth() >> 1, GameCanvas.screenHeight - GameFlow.backgroundImage.getHeight() >> 1);
                }
                else {
                    canvas.fillRect(null, -3367104);
                }
                // Only the title image's height is used here. The band for titleText starts at
                // that height plus 3 and is bottomMargin tall, so it ends one pixel above listTop,
                // and the text is centred inside it.
                final int titleHeight = GameFlow.titleImage.getHeight();
                final Rect r = ResourceManager.acquireRect4(0, 2 + titleHeight + 1, GameCanvas.screenWidth, GameFlow.bottomMargin);
                canvas.fillGradient(r, -11715039, -15371569);
                if (GameFlow.titleText != null) {
                    GameFlow.textFont.drawText(canvas, GameFlow.titleText, r.left + (r.width - GameFlow.textFont.measureText(GameFlow.titleText) >> 1), r.top + (r.height - GameFlow.textFont.contentHeight >> 1));
                }
                ResourceManager.releaseRect(r);
                // Team screens: the two team pictures are centred in the left and right halves of
                // the screen and vertically in the lower half of the list area, then moved 10 px
                // lower. With listHeight 200 and a 60 px picture, imageY is listTop + 20 + 100.
                // String 151 is drawn midway between the pictures.
                if (GameFlow.currentMenu == 1 || GameFlow.currentMenu == 13) {
                    final int imageX = GameCanvas.halfWidth - GameFlow.firstTeamImage.getWidth() >> 1;
                    final int imageY = GameFlow.listTop + ((GameFlow.listHeight >> 1) - GameFlow.firstTeamImage.getHeight() >> 1) + (GameFlow.listHeight >> 1);
                    canvas.drawImage(GameFlow.firstTeamImage, imageX, imageY + 10);
                    canvas.drawImage(GameFlow.secondTeamImage, imageX + GameCanvas.halfWidth, imageY + 10);
                    final int textY = imageY + (GameFlow.firstTeamImage.getHeight() - GameFlow.textFont.contentHeight >> 1) + 2;
                    GameFlow.textFont.drawCentered(canvas, GameCanvas.getString(151), GameCanvas.halfWidth, textY);
                    // Menu 10 relabels itself as menu 1 and leaves previousMenu at 10, so only the
                    // result screen shows both lap counts above the pictures.
                    if (GameFlow.previousMenu == 10) {
                        final String firstScore = Integer.toString(RaceGame.lapCounts[0]);
                        final String firstScoreStr = new String(firstScore);
                        GameFlow.textFont.drawCentered(canvas, firstScoreStr, GameCanvas.halfWidth >> 1, imageY - GameFlow.textFont.contentHeight);
                        final String secondScore = Integer.toString(RaceGame.lapCounts[1]);
                        final String secondScoreStr = new String(secondScore);
                        GameFlow.textFont.drawCentered(canvas, secondScoreStr, (GameCanvas.halfWidth >> 1) + GameCanvas.halfWidth, imageY - GameFlow.textFont.contentHeight);
                    }
                    if (GameFlow.currentMenu == 13) {
                        System.out.println("&&&&&&&&&&&&&&&&&&&&" + GameFlow.infoText);
                        GameFlow.textFont.drawCentered(canvas, GameFlow.infoText, GameCanvas.halfWidth, imageY - GameFlow.textFont.contentHeight + 3);
                    }
                }
                else if (GameFlow.currentMenu == 6 && RaceGame.raceMode == 1) {
                    // In the pause menu during a season, the rule text of the current race sits at
                    // the top of the list area.
                    GameFlow.textFont.drawCentered(canvas, GameFlow.infoText, GameCanvas.halfWidth, GameFlow.listTop + 5);
                }
                if (GameFlow.currentMenu == 5 || GameFlow.currentMenu == 7 || GameFlow.currentMenu == 8 || GameFlow.currentMenu == 9) {
                    GameFlow.gamePanel.draw(canvas);
                    break;
                }
                if (GameFlow.currentMenu != 14) {
                    GameFlow.mainMenu.paint(canvas);
                    break;
                }
                // Menu 14: subMenu, holding the offered car, gets a full-width fill behind it.
                // mainMenu, holding the player's car, then gets a gradient band that runs from x
                // -1 to 5 px short of the list's right edge.
                int posCompensate = 0;
                final Rect r2 = ResourceManager.acquireRect();
                r2.copyFrom(GameFlow.subMenu.bounds);
                posCompensate = 0;
                r2.left = 0;
                r2.width = GameCanvas.screenWidth;
                GameFlow.panelMode = 1;
                canvas.fillRect(r2, -4223691);
                canvas.setColor(posCompensate);
                GameFlow.subMenu.paint(canvas);
                r2.copyFrom(GameFlow.mainMenu.bounds);
                posCompensate = 0;
                r2.width += r2.left - 4;
                r2.left = -1;
                GameFlow.panelMode = 2;
                canvas.fillGradient(r2, -2182574, -7064020);
                GameFlow.mainMenu.paint(canvas);
                // The arrows frame the middle of the band, moved by half the width difference
                // between strings 37 and 190. Sequence 0 is drawn two sprite widths to the left of
                // that point and sequence 1 one sprite width to the right, both centred
                // vertically.
                final int menuCenter = r2.left + (r2.width >> 1);
                final int iconX = menuCenter + (GameFlow.textFont.measureText(GameCanvas.getString(37)) - GameFlow.textFont.measureText(GameCanvas.getString(190)) >> 1) - posCompensate;
                GameFlow.arrowSprite.playSequence(0);
                GameFlow.arrowSprite.drawTo(canvas, iconX - (GameFlow.arrowSprite.getWidth() << 1), r2.top + (r2.height - GameFlow.arrowSprite.getHeight() >> 1));
                GameFlow.arrowSprite.playSequence(1);
                GameFlow.arrowSprite.drawTo(canvas, iconX + GameFlow.arrowSprite.getWidth(), r2.top + (r2.height - GameFlow.arrowSprite.getHeight() >> 1));
                ResourceManager.releaseRect(r2);
                break;
            }
        }
        if (GameFlow.currentState != 1) {
            drawSoftKeys(canvas);
        }
        if (GameFlow.dialogShown) {
            drawDialog(canvas);
        }
    }
    /**
     * Central command switch. Window 0 carries commands whose numbers match the item ids and
     * backCommand values set in showMenu, plus the dialog actions set up by showDialog. Window 4
     * reports a changed option value in iMessageID, and showMenu calls it directly to seed menus 1
     * and 13. Numbers without a case do nothing, which is what happens to the -1 sent by a dialog
     * without buttons.
     */
    public static final void handleCommand(final int iWindowID, final int iCommand, final int iMessageID) throws IOException {
        int settingValue = 0;
        switch (iWindowID) {
            case 0: {
                switch (iCommand) {
                    case 1: {
                        // Quick game uses gameMode 0, which is also the save slot passed to
                        // loadGameSlot. If that slot holds a game, the resume dialog is offered
                        // first.
                        System.out.println("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
                        GameFlow.gameMode = 0;
                        if (GameCanvas.hasSaveSlot(0)) {
                            showDialog(1);
                            break;
                        }
                        showMenu(1);
                        break;
                    }

                    case 2: {
                        showMenu(2);
                        break;
                    }

                    case 3: {
                        showMenu(3);
                        break;
                    }

                    case 4: {
                        showMenu(4);
                        break;
                    }

                    case 5: {
                        showMenu(5);
                        break;
                    }

                    case 6: {
                        showDialog(2);
                        break;
                    }

                    // Season start: round 0, fresh rules for the three opponents, and the resume
                    // offer if save slot 1 holds a game. Otherwise the season team screen, menu
                    // 13, opens.
                    case 7: {
                        RaceGame.saveVersion = 0;
                        GameFlow.gameMode = 1;
                        GameFlow.selectionMade = true;
                        randomizeSlots();
                        if (GameCanvas.hasSaveSlot(1)) {
                            showDialog(1);
                            break;
                        }
                        showMenu(13);
                        break;
                    }

                    // Starts the race after the background is dropped and collected. Quick games
                    // use rule kind 0 with value 21. Season games use the rule at the chosen
                    // opponent's position in this round's row; that position exists because menu
                    // 13 offers only ids from that row.
                    case 103: {
                        GameFlow.backgroundImage = null;
                        System.gc();
                        System.gc();
                        RaceGame.resetRace();
                        if (GameFlow.gameMode == 0) {
                            RaceGame.setRaceParams(GameFlow.firstSelection, GameFlow.secondSelection, GameFlow.gameMode, 0, 21);
                        }
                        else {
                            final int slot = indexOf(GameFlow.slotTable[RaceGame.saveVersion], GameFlow.secondSelection);
                            RaceGame.setRaceParams(GameFlow.firstSelection, GameFlow.secondSelection, GameFlow.gameMode, GameFlow.slotKinds[slot], GameFlow.slotValues[slot]);
                        }
                        RaceGame.setGameState(0);
                        GameCanvas.setGameState(2);
                        break;
                    }

                    case 104:
                    case 307:
                    case 403:
                    case 500: {
                        showMenu(0);
                        break;
                    }

                    case 400: {
                        showMenu(7);
                        break;
                    }

                    case 401: {
                        showMenu(8);
                        break;
                    }

                    case 402: {
                        showMenu(9);
                        break;
                    }

                    // Leaving a running game: sprites are freed, and state 602 asks for
                    // confirmation with dialog 6.
                    case 600: {
                        RaceGame.freeSprites();
                        setState(602);
                        break;
                    }

                    // Sets quitRequested, switches GameCanvas to game state 2, shows label 142 on
                    // the right soft key and hides the left one.
                    case 601: {
                        System.out.println("#################");
                        GameFlow.quitRequested = true;
                        GameCanvas.setGameState(2);
                        setSoftKeys(142, -1);
                        break;
                    }

                    // After a race result, quick games return to menu 0. Season games save first;
                    // if lapCounts[0] is greater than lapCounts[1], the car offer (menu 14) opens
                    // at slot 0, and otherwise menu 13 opens.
                    case 1000: {
                        if (GameFlow.gameMode == 0) {
                            showMenu(0);
                            break;
                        }
                        GameCanvas.saveGame();
                        if (RaceGame.lapCounts[0] > RaceGame.lapCounts[1]) {
                            GameFlow.currentSlot = 0;
                            showMenu(14);
                            break;
                        }
                        showMenu(13);
                        break;
                    }

                    case 1200: {
                        showMenu(11);
                        break;
                    }

                    // Commands 1100 to 1102 are the three roster rows; the row becomes
                    // currentSlot, so 1101 gives slot 1.
                    case 1100:
                    case 1101:
                    case 1102: {
                        GameFlow.currentSlot = iCommand - 1100;
                        showMenu(12);
                        break;
                    }

                    // Back from the roster returns to the team screen for the current mode.
                    case 1103: {
                        if (GameFlow.gameMode == 1) {
                            showMenu(13);
                            break;
                        }
                        showMenu(1);
                        break;
                    }

                    case 1104: {
                        showDialog(5);
                        break;
                    }

                    case 1400: {
                        showDialog(3);
                        break;
                    }

                    case 1401: {
                        showDialog(4);
                        break;
                    }

                    case 65536: {
                        settingValue = 1;
                    }
                    // Accepting stores 1 in setting 1, declining stores 0.
                    case 65537:
                    case 65538: {
                        ResourceManager.setSoundEnabled(true);
                        GameCanvas.setSetting(1, settingValue);
                        setState(1);
                        break;
                    }

                    // Dialog 1's cancel command starts over at the team screen instead of
                    // resuming.
                    case 65636: {
                        if (GameFlow.gameMode == 1) {
                            showMenu(13);
                        }
                        else {
                            showMenu(1);
                        }
                        break;
                    }

                    // Accepting the resume offer: if loadGameSlot fails, the flow goes on as if a
                    // race had just ended (command 1000).
                    case 65637: {
                        RaceGame.resetRace();
                        if (!GameCanvas.loadGameSlot(GameFlow.gameMode)) {
                            handleCommand(0, 1000, 0);
                            break;
                        }
                        if (GameCanvas.gameState == 2) {
                            System.gc();
                            System.gc();
                        }
                        break;
                    }

                    // Dialog 2 accepted: menu 16 opens when the MIDlet's type equals its expected
                    // type, otherwise exit is requested at once.
                    case 65736: {
                        if (NBAMIDlet.type == NBAMIDlet.expectedType) {
                            showMenu(16);
                        }
                        else {
                            GameCanvas.exitRequested = true;
                        }
                        break;
                    }

                    // Dialog 3 accepted: the offered car replaces the car at currentSlot in the
                    // roster of team teamTiers[0], and the settings are saved.
                    case 65836: {
                        RaceGame.teamRosters[RaceGame.teamTiers[0]][0 + GameFlow.currentSlot] = GameFlow.savedSelection;
                        GameCanvas.saveSettings();
                    }
                    // Falls through: after keeping the car, go on like 65936.
                    case 65936: {
                        // While saveVersion is below 10, lapCounts[0] is set to -1, so the win
                        // comparison that save writes comes out false for any non-negative
                        // lapCounts[1], and menu 13 follows. A saveVersion of 10, reached after
                        // the tenth season win in menu 10, deletes save slot 1 and shows the
                        // closing text, menu 15.
                        if (RaceGame.saveVersion < 10) {
                            RaceGame.lapCounts[0] = -1;
                            GameCanvas.saveGame();
                            showMenu(13);
                        }
                        else {
                            GameCanvas.deleteSaveSlot(1);
                            showMenu(15);
                        }
                        break;
                    }

                    case 66036: {
                        for (int i = 0; i < 3; ++i) {
                            // Only ids from 30 upward offer item 1104, so the index into
                            // fallbackRosters is never negative here.
                            RaceGame.teamRosters[GameFlow.currentItemIndex][i] = RaceGame.fallbackRosters[GameFlow.currentItemIndex - 30][i];
                        }
                        showMenu(11);
                        break;
                    }

                    // Dialog 5 declined or closed: nothing to do here, since handleDialogAction
                    // closes it.
                    case 66037:
                    case 66038: {
                        break;
                    }

                    // Dialog 6 accepted: setting 1 is written back with its own value and the
                    // menus restart in state 2. Declining returns to state 3, the pause menu.
                    case 66136: {
                        GameCanvas.setSetting(1, GameCanvas.getSetting(1));
                        setState(2);
                        break;
                    }

                    case 66137:
                    case 66138: {
                        setState(3);
                        break;
                    }
                }
                break;
            }
            // Window 1: commands 100 and 101 open the roster of the first or the second team, and
            // 102, 300 and 302 act like key 5, which a list turns into menu event 3.
            case 1: {
                switch (iCommand) {
                    case 100: {
                        GameFlow.currentItemIndex = GameFlow.firstSelection;
                        showMenu(11);
                        break;
                    }

                    case 101: {
                        GameFlow.currentItemIndex = GameFlow.secondSelection;
                        showMenu(11);
                        break;
                    }

                    case 102: {
                        handleKey(0, 5, 0);
                        break;
                    }

                    case 300:
                    case 302: {
                        handleKey(0, 5, 0);
                        break;
                    }

                    case 1200: {
                        showMenu(11);
                        break;
                    }
                }
                break;
            }
            // Window 2 or 3, command 100: in season mode before a selection is made, event 1 goes
            // to the main menu; otherwise nothing happens.
            case 2:
            case 3: {
                switch (iCommand) {
                    case 100: {
                        if (GameFlow.gameMode == 1 && !GameFlow.selectionMade) {
                            GameFlow.mainMenu.handleKeyEvent(1);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            // Window 4: an option value changed, and the new value is in iMessageID.
            case 4: {
                switch (iCommand) {
                    case 100: {
                        int selValue = iMessageID;
                        // On the season screen the player's team cycles through cycleIds, skipping
                        // the opponent, and the item is set to the result so that it shows an
                        // allowed id.
                        if (GameFlow.currentMenu == 13) {
                            selValue = nextCycled(GameFlow.cycleIds, GameFlow.firstSelection, iMessageID, GameFlow.secondSelection);
                            GameFlow.mainMenu.setOptionValue(iCommand, selValue);
                        }
                        else if (iMessageID == GameFlow.secondSelection) {
                            // Outside menu 13 the two teams may not be equal, so the menu is moved
                            // one more step in the direction it came from. With first 5 and second
                            // 6, a request for 6 is a step up and sends event 3, the one key 5
                            // sends. With first 7 stepping down to 6, event 4 is sent, the one key
                            // 4 sends.
                            if (GameFlow.firstSelection != iMessageID - 1 && GameFlow.firstSelection - iMessageID <= 1) {
                                GameFlow.mainMenu.handleKeyEvent(4);
                                break;
                            }
                            GameFlow.mainMenu.handleKeyEvent(3);
                            break;
                        }
                        // Team pictures are images 324 plus the team id. The choice is also stored
                        // as setting 2, so the next visit starts from it.
                        GameFlow.firstTeamImage = ResourceManager.loadImage(324 + selValue, false);
                        GameFlow.firstSelection = selValue;
                        GameCanvas.setSetting(2, GameFlow.firstSelection);
                        break;
                    }

                    case 101: {
                        int selValue = iMessageID;
                        if (GameFlow.currentMenu == 13) {
                            selValue = nextCycled(GameFlow.slotTable[RaceGame.saveVersion], GameFlow.secondSelection, iMessageID, GameFlow.firstSelection);
                            GameFlow.mainMenu.setOptionValue(iCommand, selValue);
                        }
                        else if (iMessageID == GameFlow.firstSelection) {
                            if (GameFlow.secondSelection != iMessageID - 1 && GameFlow.secondSelection - iMessageID <= 1) {
                                GameFlow.mainMenu.handleKeyEvent(4);
                                break;
                            }
                            GameFlow.mainMenu.handleKeyEvent(3);
                            break;
                        }
                        GameFlow.secondTeamImage = ResourceManager.loadImage(324 + selValue, false);
                        GameFlow.secondSelection = selValue;
                        GameCanvas.setSetting(3, GameFlow.secondSelection);
                        // Rule text exists only for a team in this round's row: string 394 plus
                        // its kind, with the value put in by insertDigit. For example, kind 2 with
                        // value 11 uses string 396 with 11 inserted. Any other team leaves
                        // infoText empty.
                        int slot = -1;
                        if (RaceGame.saveVersion >= 0 && RaceGame.saveVersion < 10) {
                            slot = indexOf(GameFlow.slotTable[RaceGame.saveVersion], GameFlow.secondSelection);
                        }
                        if (slot != -1) {
                            GameFlow.infoText = GameCanvas.getString(394 + GameFlow.slotKinds[slot]);
                            GameFlow.infoText = insertDigit(GameFlow.infoText, GameFlow.slotValues[slot]);
                            break;
                        }
                        GameFlow.infoText = new String("");
                        break;
                    }

                    // The track choice is kept both in RaceGame.trackIndex and in setting 4.
                    case 102: {
                        RaceGame.trackIndex = iMessageID;
                        GameCanvas.setSetting(4, iMessageID);
                        break;
                    }

                    case 300: {
                        GameCanvas.setSetting(1, iMessageID);
                        break;
                    }
                }
                break;
            }
        }
    }
    public static final int getCurrentState() {
        return GameFlow.currentState;
    }
    public static final void setState(final int iState) throws IOException {
        GameFlow.currentState = iState;
        switch (GameFlow.currentState) {
            case 0: {
                showDialog(0);
                break;
            }

            // The splash starts a 2000 ms count on image 774, or straight on 775 when the MIDlet's
            // type equals its expected type, which is the case where splashLimit is 1.
            case 1: {
                GameFlow.splashCountdown = 2000;
                GameFlow.splashStep = 0;
                if (NBAMIDlet.type == NBAMIDlet.expectedType) {
                    GameFlow.splashImage = ResourceManager.loadImage(775, false);
                }
                else {
                    GameFlow.splashImage = ResourceManager.loadImage(774, false);
                }
                break;
            }

            case 2:
            case 3: {
                // State 3 saves the game before the menu opens.
                if (GameFlow.currentState == 3) {
                    GameCanvas.saveGame();
                }
                // Layout example: with screenHeight 320, a 40 px title image and a 16 px font,
                // listHeight = 320 - 40 - 16 - 16 - 7 = 241 and listTop = 40 + 16 + 4 = 60. That
                // leaves room for the title band above the list and the soft key row below it.
                GameFlow.titleImageHeight = GameFlow.titleImage.getHeight();
                GameFlow.listHeight = GameCanvas.screenHeight - GameFlow.titleImageHeight - GameFlow.bottomMargin - GameFlow.topMargin - 3 - 4;
                GameFlow.listTop = GameFlow.titleImageHeight + GameFlow.bottomMargin + 2 + 2;
                GameFlow.mainMenu.setMaxSize(GameCanvas.screenWidth - 4, GameFlow.listHeight);
                GameFlow.listArea.setBounds(2, GameFlow.listTop, GameCanvas.screenWidth - 4, GameFlow.listHeight);
                loadGameData();
                showMenu(0);
                break;
            }

            // State 602 is only the leave-game dialog; draw fills the background and paints the
            // dialog over it.
            case 602: {
                showDialog(6);
                break;
            }
        }
    }
    /**
     * Rebuilds mainMenu for iMenuID. Each call first resets icons, alignment, the anchor (the
     * centre of the list area), the size limits and the soft keys, so a case only sets what
     * differs. previousMenu is recorded, and the list is laid out once at the end, after the case
     * has added its items.
     */
    public static final void showMenu(final int iMenuID) throws IOException {
        int menuId = iMenuID;
        int menuHeight = 0;
        // In the in-game state the main menu is replaced by the pause menu.
        if (GameFlow.currentState == 3 && iMenuID == 0) {
            menuId = 6;
        }
        // Entering the front-end menus frees the race sprites and loads the background once. In
        // state 3 no background is loaded, so draw uses a plain fill.
        if (GameFlow.backgroundImage == null && GameFlow.currentState == 2) {
            RaceGame.freeSprites();
            GameFlow.backgroundImage = ResourceManager.loadImage(1280, false);
        }
        GameFlow.previousMenu = GameFlow.currentMenu;
        GameFlow.currentMenu = menuId;
        GameFlow.mainMenu.clearItems();
        GameFlow.mainMenu.setPrefixSuffixIcons(2, -1, -1);
        GameFlow.mainMenu.setSideIcons(0, 1);
        GameFlow.mainMenu.setArrowIcons(3, 4);
        GameFlow.mainMenu.setAlignMode(1);
        GameFlow.mainMenu.setAnchor(GameCanvas.screenWidth >> 1, GameFlow.listTop + (GameFlow.listHeight >> 1));
        GameFlow.mainMenu.setMinSize(0, 0);
        GameFlow.mainMenu.setMaxSize(GameCanvas.screenWidth - 4, GameFlow.listHeight);
        setSoftKeys(138, 139);
        System.out.println("m_iCurrMenu11111111" + GameFlow.currentMenu);
        switch (GameFlow.currentMenu) {
            // Main menu. Item 2 exists only when the MIDlet's type equals its expected type, and
            // back issues command 6, which asks in dialog 2 before leaving.
            case 0: {
                GameFlow.mainMenu.addTextItem(1, 77, 0);
                GameFlow.mainMenu.addTextItem(7, 393, 0);
                if (NBAMIDlet.type == NBAMIDlet.expectedType) {
                    GameFlow.mainMenu.addTextItem(2, 83, 0);
                }
                GameFlow.mainMenu.addTextItem(4, 81, 0);
                GameFlow.mainMenu.addTextItem(5, 82, 0);
                GameFlow.mainMenu.addTextItem(6, 84, 0);
                GameFlow.mainMenu.backCommand = 6;
                setSoftKeys(140, 139);
                GameFlow.titleText = GameCanvas.getStringOrDefault(75, GameFlow.titleText);
                break;
            }

            // Team screens: items 100, 101 and 102 hold the two teams and the track, starting from
            // settings 2, 3 and 4. Both selections are cleared first so the window-4 handlers
            // accept the stored values, then run on them to load the pictures and the rule text.
            // The list is anchored at the centre of the upper half, leaving the lower half for the
            // team pictures; title 78 replaces title 75.
            case 1:
            case 13: {
                final int val1 = GameCanvas.getSetting(2);
                final int val2 = GameCanvas.getSetting(3);
                GameFlow.mainMenu.addItem(4, 100, 7, 154, 34, val1, 0);
                GameFlow.mainMenu.addItem(4, 101, 8, 154, 30, val2, 0);
                GameFlow.mainMenu.addItem(4, 102, 134, 135, 3, GameCanvas.getSetting(4), 0);
                GameFlow.mainMenu.addTextItem(103, 150, 0);
                GameFlow.mainMenu.backCommand = 104;
                GameFlow.titleText = GameCanvas.getStringOrDefault(75, GameFlow.titleText);
                GameFlow.secondSelection = -1;
                GameFlow.firstSelection = -1;
                handleCommand(4, 100, val1);
                handleCommand(4, 101, val2);
                handleCommand(4, 102, GameCanvas.getSetting(4));
                menuHeight = GameFlow.listHeight >> 1;
                GameFlow.mainMenu.setAnchor(GameCanvas.screenWidth >> 1, GameFlow.listTop + (menuHeight >> 1));
                GameFlow.titleText = GameCanvas.getStringOrDefault(78, GameFlow.titleText);
                break;
            }

            // Prompt screens have no items; draw and handleKey treat them directly.
            case 2:
            case 16: {
                setSoftKeys(138, 139);
                break;
            }

            case 3: {
                GameFlow.mainMenu.setAlignMode(0);
                GameFlow.mainMenu.addItem(4, 300, 89, 92, 2, GameCanvas.getSetting(1), 0);
                GameFlow.mainMenu.backCommand = 307;
                setSoftKeys(138, 139);
                GameFlow.titleText = GameCanvas.getStringOrDefault(80, GameFlow.titleText);
                break;
            }

            case 4: {
                GameFlow.mainMenu.addTextItem(400, 98, 0);
                GameFlow.mainMenu.addTextItem(401, 99, 0);
                GameFlow.mainMenu.addTextItem(402, 100, 0);
                GameFlow.mainMenu.backCommand = 403;
                GameFlow.titleText = GameCanvas.getStringOrDefault(81, GameFlow.titleText);
                break;
            }

            // Help text in a panel. Back issues 500, which returns to menu 0, and only the right
            // soft key shows a label.
            case 5: {
                final String text = GameCanvas.getString(105);
                GameFlow.panelMode = 5;
                GameFlow.gamePanel = new TextWrapper(GameFlow.textFont, text, GameFlow.listArea, GameFlow.arrowSprite, 3, 4, 0, 0);
                GameFlow.mainMenu.backCommand = 500;
                setSoftKeys(138, -1);
                GameFlow.titleText = GameCanvas.getStringOrDefault(82, GameFlow.titleText);
                break;
            }

            // Pause menu, which replaces menu 0 in state 3, with back issuing 601. In a season the
            // current race's rule (string 394 plus raceType, with raceLevel put in) is prepared
            // for draw, while string 403 is wrapped at 215 px instead.
            case 6: {
                System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%");
                GameFlow.mainMenu.addTextItem(601, 70, 0);
                GameFlow.mainMenu.addTextItem(4, 81, 0);
                GameFlow.mainMenu.addTextItem(600, 75, 0);
                GameFlow.mainMenu.backCommand = 601;
                GameFlow.titleText = GameCanvas.getStringOrDefault(142, GameFlow.titleText);
                if (RaceGame.raceMode == 1) {
                    GameFlow.infoText = GameCanvas.getString(394 + RaceGame.raceType);
                    if (GameFlow.infoText == GameCanvas.getString(403)) {
                        GameFlow.infoText = wrapText(GameFlow.infoText, 215);
                        break;
                    }
                    GameFlow.infoText = insertDigit(GameFlow.infoText, RaceGame.raceLevel);
                    break;

                }
                break;
            }

            // Info pages 7 to 9 share one case: an offset of 0 to 2 picks text 106 to 108, wrapped
            // at 206 px, and title 98 to 100. Back issues 4, which reopens the info menu.
            case 7:
            case 8:
            case 9: {
                final int offset = GameFlow.currentMenu - 7;
                String text = GameCanvas.getString(106 + offset);
                text = wrapText(text, 206);
                GameFlow.panelMode = 6;
                GameFlow.gamePanel = new TextWrapper(GameFlow.textFont, text, GameFlow.listArea, GameFlow.arrowSprite, 3, 4, 0, 0);
                GameFlow.mainMenu.backCommand = 4;
                setSoftKeys(138, -1);
                GameFlow.titleText = GameCanvas.getStringOrDefault(98 + offset, GameFlow.titleText);
                break;
            }

            // Race result. A season win raises saveVersion, which moves to the next row of
            // slotTable, and the game is saved. The screen then relabels itself as menu 1 with
            // previousMenu 10, so draw uses the team layout with both lap counts; its only item
            // and its back command are both 1000.
            case 10: {
                if (RaceGame.raceMode == 1) {
                    if (RaceGame.lapCounts[0] > RaceGame.lapCounts[1]) {
                        ++RaceGame.saveVersion;
                    }
                    GameCanvas.saveGame();
                }
                GameFlow.mainMenu.addTextItem(1000, 189, 0);
                GameFlow.mainMenu.backCommand = 1000;
                setSoftKeys(-1, 141);
                GameFlow.mainMenu.setPrefixSuffixIcons(-1, -1, -1);
                GameFlow.mainMenu.setSideIcons(-1, -1);
                GameFlow.mainMenu.setArrowIcons(-1, -1);
                GameFlow.previousMenu = GameFlow.currentMenu;
                GameFlow.currentMenu = 1;
                menuHeight = GameFlow.listHeight >> 1;
                GameFlow.mainMenu.setAnchor(GameCanvas.screenWidth >> 1, GameFlow.listTop + (menuHeight >> 1));
                GameFlow.titleText = (GameFlow.titleText = GameCanvas.getStringOrDefault(188, GameFlow.titleText));
                GameFlow.firstTeamImage = ResourceManager.loadImage(324 + RaceGame.teamTiers[0], false);
                GameFlow.secondTeamImage = ResourceManager.loadImage(324 + RaceGame.teamTiers[1], false);
                break;
            }

            // Roster of currentItemIndex, with car names from string 291 plus the car id. Item
            // 1104, the roster restore, is offered only in season mode and only for the player's
            // team ids, 30 and up.
            case 11: {
                int nameTextId = 291 + RaceGame.getRosterCar(GameFlow.currentItemIndex, 0);
                GameFlow.mainMenu.addTextItem(1100, nameTextId, 0);
                nameTextId = 291 + RaceGame.getRosterCar(GameFlow.currentItemIndex, 1);
                GameFlow.mainMenu.addTextItem(1101, nameTextId, 0);
                nameTextId = 291 + RaceGame.getRosterCar(GameFlow.currentItemIndex, 2);
                GameFlow.mainMenu.addTextItem(1102, nameTextId, 0);
                if (GameFlow.gameMode == 1 && GameFlow.currentItemIndex >= 30) {
                    GameFlow.mainMenu.addTextItem(1104, 145, 0);
                }
                GameFlow.mainMenu.backCommand = 1103;
                setSoftKeys(138, 139);
                GameFlow.titleText = GameCanvas.getStringOrDefault(153, GameFlow.titleText);
                break;
            }

            // One car's details: the rows come from addItemWidgets in mode 0, the list is
            // stretched to the full width, and back issues 1200 to return to the roster.
            case 12: {
                final int frame = RaceGame.getRosterCar(GameFlow.currentItemIndex, GameFlow.currentSlot);
                addItemWidgets(GameFlow.mainMenu, frame, RaceGame.getCarDataRaw(frame, 10), 0);
                GameFlow.mainMenu.backCommand = 1200;
                GameFlow.mainMenu.setPrefixSuffixIcons(-1, -1, -1);
                GameFlow.mainMenu.setSideIcons(-1, -1);
                GameFlow.mainMenu.setArrowIcons(-1, -1);
                GameFlow.mainMenu.setAlignMode(0);
                GameFlow.mainMenu.setMinSize((GameCanvas.screenWidth - 4) + 0, 0);
                setSoftKeys(138, -1);
                break;
            }

            // Car offer: subMenu shows the offered car centred in the list area. mainMenu shows
            // the player's car at currentSlot, anchored 15 px left of centre and 10 px lower, with
            // a minimum width 40 px below subMenu's to leave room for the arrows. subMenu is laid
            // out here because the layout call at the end covers only mainMenu.
            case 14: {
                int offsetX = 0;
                int offsetY = 0;
                GameFlow.subMenu.clearItems();
                GameFlow.mainMenu.setAnchor((GameCanvas.screenWidth - 30 >> 1) + 0, GameFlow.listTop + (GameFlow.listHeight >> 1) + 9 + 1 - offsetY);
                GameFlow.subMenu.setAnchor((GameCanvas.screenWidth >> 1) + offsetX, GameFlow.listTop + (GameFlow.listHeight >> 1) - offsetY);
                addItemWidgets(GameFlow.subMenu, GameFlow.savedSelection, RaceGame.getCarDataRaw(GameFlow.savedSelection, 10), 2);
                final int currentCarId = RaceGame.getRosterCar(RaceGame.teamTiers[0], GameFlow.currentSlot);
                addItemWidgets(GameFlow.mainMenu, currentCarId, RaceGame.getCarDataRaw(currentCarId, 10), 1);
                for (int count = 0; count < 2; ++count) {
                    final MenuList menuRef = (count == 0) ? GameFlow.mainMenu : GameFlow.subMenu;
                    menuRef.setPrefixSuffixIcons(-1, -1, -1);
                    menuRef.setSideIcons(-1, -1);
                    menuRef.setArrowIcons(-1, -1);
                    menuRef.setAlignMode(0);
                }
                GameFlow.mainMenu.backCommand = 1401;
                GameFlow.mainMenu.setMinSize((GameCanvas.screenWidth - 4 - 30 - 10) + offsetX, 0);
                GameFlow.subMenu.setMinSize((GameCanvas.screenWidth - 4) + offsetX, 0);
                GameFlow.subMenu.setMaxSize((GameCanvas.screenWidth - 4) + offsetX, (GameCanvas.screenHeight) - offsetY);
                GameFlow.subMenu.layout();
                setSoftKeys(138, 139);
                GameFlow.titleText = GameCanvas.getStringOrDefault(399, GameFlow.titleText);
                break;
            }

            // Closing text after the last round. currentMenu is then set to 5, so keys and drawing
            // treat it as the help panel and back issues 500.
            case 15: {
                GameFlow.gamePanel = new TextWrapper(GameFlow.textFont, GameCanvas.getString(403), GameFlow.listArea, GameFlow.arrowSprite, 3, 4, 0, 0);
                GameFlow.mainMenu.backCommand = 500;
                setSoftKeys(138, -1);
                GameFlow.titleText = GameCanvas.getStringOrDefault(402, GameFlow.titleText);
                GameFlow.currentMenu = 5;
                break;
            }
        }
        // Only mainMenu is laid out here. In season mode before a selection is made, event 1 is
        // sent to the new menu 13.
        GameFlow.mainMenu.layout();
        if (GameFlow.currentMenu == 13 && !GameFlow.selectionMade) {
            GameFlow.mainMenu.handleKeyEvent(1);
        }
    }
    /**
     * Mode 0 builds the detail list for menu 12, where items return with command 1200. Mode 1 is
     * the player's car in mainMenu and mode 2 is the offered car in subMenu, and both return with
     * 1400. The six stat rows use labels 35 to 40 with rating strings from 190 upward.
     */
    private static void addItemWidgets(final MenuList menu, final int index, final int positionId, final int mode) {
        int nameTextId = 0;
        int menuItemId = 1200;
        int rating = 0;
        nameTextId = 291 + index;
        if (mode == 0) {
            menu.addTextItem(1200, nameTextId, 0);
            menu.addTextItem(1200, 48 + positionId, 0);
        }
        else {
            menuItemId = 1400;
            // Mode 1 takes its position string from 404 upward, while mode 2 uses 48 upward like
            // mode 0; mode 2 also adds string 9 under the name.
            menu.addItem(4, 1400, nameTextId, ((mode == 1) ? 404 : 48) + positionId, 1, 0, 0);
            if (mode == 2) {
                menu.addTextItem(1400, 9, 0);
            }
        }
        // The stat rows read getCarRating fields 4, 8, 3, 5, 7 and 6, in that order, for labels 35
        // to 40.
        rating = 190 + RaceGame.getCarRating(index, 4);
        menu.addItem(4, menuItemId, 35, rating, 1, 0, 0);
        rating = 190 + RaceGame.getCarRating(index, 8);
        menu.addItem(4, menuItemId, 36, rating, 1, 0, 0);
        rating = 190 + RaceGame.getCarRating(index, 3);
        menu.addItem(4, menuItemId, 37, rating, 1, 0, 0);
        rating = 190 + RaceGame.getCarRating(index, 5);
        menu.addItem(4, menuItemId, 38, rating, 1, 0, 0);
        rating = 190 + RaceGame.getCarRating(index, 7);
        menu.addItem(4, menuItemId, 39, rating, 1, 0, 0);
        rating = 190 + RaceGame.getCarRating(index, 6);
        menu.addItem(4, menuItemId, 40, rating, 1, 0, 0);
    }
    /**
     * Opens dialog iDialogID over the current screen. String 60 labels the accept command's button
     * and string 61 the cancel command's button, and the close command becomes the back-key
     * default. The soft keys are saved first so that closing the dialog can restore them.
     */
    private static void showDialog(final int iDialogID) throws IOException {
        int messageID = -1;
        int acceptID = -1;
        final int labelYesID = 60;
        final int labelNoID = 61;
        GameFlow.savedRightKey = GameFlow.rightSoftKey;
        GameFlow.savedLeftKey = GameFlow.leftSoftKey;
        System.out.println("iDialogID11111" + iDialogID);
        switch (iDialogID) {
            // Dialog 0 has no close command, and handleDialogAction ignores back in state 0, so it
            // must be answered with one of its two buttons.
            case 0: {
                messageID = 148;
                final int extraTextID = -1;
                acceptID = 65536;
                final int cancelID = 65537;
                final int closeID = -1;
                setupDialog(messageID, extraTextID, labelYesID, labelNoID, acceptID, cancelID, closeID);
                break;
            }

            // Dialog 1 offers to resume a save: accept 65637 loads it, cancel 65636 starts over,
            // and back 65638 has no case in handleCommand, so it only closes the dialog.
            case 1: {
                messageID = 53;
                final int extraTextID = -1;
                acceptID = 65637;
                final int cancelID2 = 65636;
                final int closeID2 = 65638;
                setupDialog(messageID, extraTextID, labelYesID, labelNoID, acceptID, cancelID2, closeID2);
                break;
            }

            // Dialog 2 confirms leaving from the main menu; only its accept command, 65736, has a
            // case in handleCommand.
            case 2: {
                messageID = 149;
                final int extraTextID = -1;
                acceptID = 65736;
                final int cancelID3 = 65737;
                final int closeID3 = 65738;
                setupDialog(messageID, extraTextID, labelYesID, labelNoID, acceptID, cancelID3, closeID3);
                break;
            }

            // Dialogs 3 and 4 follow the car offer: 3 swaps in the offered car (65836), 4 turns it
            // down (65936), and both go on to the next round.
            case 3: {
                messageID = 400;
                final int extraTextID = -1;
                acceptID = 65836;
                final int cancelID2 = 65837;
                final int closeID2 = 65838;
                setupDialog(messageID, extraTextID, labelYesID, labelNoID, acceptID, cancelID2, closeID2);
                break;
            }

            case 4: {
                messageID = 401;
                final int extraTextID = -1;
                acceptID = 65936;
                final int cancelID2 = 65937;
                final int closeID2 = 65838;
                setupDialog(messageID, extraTextID, labelYesID, labelNoID, acceptID, cancelID2, closeID2);
                break;
            }

            // Dialog 5 asks before the roster is restored from fallbackRosters (66036).
            case 5: {
                messageID = 146;
                final int extraTextID = -1;
                acceptID = 66036;
                final int cancelID2 = 66037;
                final int closeID2 = 66038;
                setupDialog(messageID, extraTextID, labelYesID, labelNoID, acceptID, cancelID2, closeID2);
                break;
            }

            // Dialog 6 confirms leaving the game for the menus: accept 66136 goes to state 2,
            // cancel 66137 returns to state 3, and there is no back default.
            case 6: {
                System.out.println("ccccccccccc" + GameFlow.defaultAction);
                messageID = 407;
                final int extraTextID = -1;
                acceptID = 66136;
                final int cancelID2 = 66137;
                final int closeID2 = -1;
                setupDialog(messageID, extraTextID, labelYesID, labelNoID, acceptID, cancelID2, closeID2);
                break;
            }

        }
        // The right soft key shows 138 only if the dialog has a back default. The left key always
        // shows 139, which handleKey maps to 14, confirm.
        setSoftKeys((GameFlow.defaultAction >= 0) ? 138 : -1, 139);
    }
    /**
     * messageID is the wrapped message placed in the frame, and leftLabelID/rightLabelID label the
     * two actions. availHeight shrinks by each row used, so dialogTextY lands just under the
     * message and the box height covers text, labels and a 4 px border.
     */
    private static void setupDialog(final int messageID, final int extraTextID, final int leftLabelID, final int rightLabelID, final int leftAct, final int rightAct, final int defaultAct) {
        int availWidth = 0;
        int rowHeight = 0;
        int labelRowHeight = 0;
        // The frame starts 2 px from the top left and is 8 px smaller than the screen in each
        // dimension; the message wraps to its width.
        final Rect frmRect = ResourceManager.acquireRect4(2, 2, GameCanvas.screenWidth - 8, GameCanvas.screenHeight - 8);
        int availHeight = frmRect.height;
        availWidth = 0;
        if (messageID >= 0) {
            GameFlow.messageText = new TextWrapper(GameFlow.textFont, GameCanvas.getString(messageID), frmRect, 1);
            final Rect btnRect = GameFlow.messageText.computeBounds();
            rowHeight = btnRect.height + 1;
            availHeight -= rowHeight;
            frmRect.top += rowHeight;
            frmRect.height -= rowHeight;
            availWidth = Math.max(0, btnRect.width);
        }
        if (extraTextID >= 0) {
            GameFlow.extraText = new TextWrapper(GameFlow.textFont, GameCanvas.getString(extraTextID), frmRect, 1);
            final Rect btnRect = GameFlow.extraText.computeBounds();
            rowHeight = btnRect.height + 1;
            availHeight -= rowHeight;
            availWidth = Math.max(availWidth, btnRect.width);
        }
        ResourceManager.releaseRect(frmRect);
        // Example: screenHeight 320 gives a 312 px frame. A 48 px message makes a 49 px row, so
        // availHeight is 263, minus the 4 px border 259, and dialogTextY = 312 - 259 = 53. Two
        // rows with a 16 px font then take 17 px each, leaving 225, and the box height is 312 -
        // 225 + 4 = 91.
        availHeight -= 4;
        GameFlow.dialogTextY = GameCanvas.screenHeight - 8 - availHeight;
        GameFlow.leftAction = leftAct;
        GameFlow.rightAction = rightAct;
        GameFlow.defaultAction = defaultAct;
        GameFlow.arrowSprite.playSequence(2);
        GameFlow.buttonCount = 0;
        if (GameFlow.leftAction >= 0) {
            GameFlow.leftLabel = GameCanvas.getStringOrDefault(leftLabelID, GameFlow.leftLabel);
            rowHeight = GameFlow.textFont.contentHeight + 1;
            availHeight -= rowHeight;
            availWidth = Math.max(availWidth, GameFlow.textFont.measureText(GameFlow.leftLabel) + GameFlow.arrowSprite.getWidth());
            GameFlow.buttonCount++;
        }
        if (GameFlow.rightAction >= 0) {
            GameFlow.rightLabel = GameCanvas.getStringOrDefault(rightLabelID, GameFlow.rightLabel);
            labelRowHeight = GameFlow.textFont.contentHeight + 1;
            availHeight -= labelRowHeight;
            availWidth = Math.max(availWidth, GameFlow.textFont.measureText(GameFlow.rightLabel) + GameFlow.arrowSprite.getWidth());
            GameFlow.buttonCount++;
        }
        // The width is the widest of the message, the extra text and each label plus one arrow
        // sprite, with 4 px added for the border.
        GameFlow.dialogBox.width = availWidth + 4;
        GameFlow.dialogBox.height = GameCanvas.screenHeight - 8 - availHeight + 4;
        // With two buttons the focus starts on the second one, the cancel command; with one button
        // it starts on the first, and with none it is -1.
        GameFlow.focusedButton = ((GameFlow.buttonCount < 1) ? -1 : (GameFlow.buttonCount - 1));
        GameFlow.dialogShown = true;
    }
    /**
     * Centres the box on every frame, then paints a 1 px shadow offset down and to the right, the
     * outline, and a gradient one pixel inside it. Text and labels are drawn in box coordinates
     * plus 2 px padding through translate, which is undone at the end; an unmatched translate
     * would shift everything painted afterwards.
     */
    private static void drawDialog(final Canvas2 canvas) {
        GameFlow.dialogBox.left = GameCanvas.screenWidth - GameFlow.dialogBox.width >> 1;
        GameFlow.dialogBox.top = GameCanvas.screenHeight - GameFlow.dialogBox.height >> 1;
        canvas.translate(1, 1);
        canvas.drawRect(GameFlow.dialogBox, -11382470);
        canvas.translate(-1, -1);
        canvas.drawRect(GameFlow.dialogBox, -1);
        // The inset is undone right away, so the stored box keeps the size that setupDialog
        // computed.
        GameFlow.dialogBox.inset(1, 1);
        canvas.fillGradient(GameFlow.dialogBox, -7571118, -6737101);
        GameFlow.dialogBox.inset(-1, -1);
        final int offX = GameFlow.dialogBox.left + 2;
        final int offY = GameFlow.dialogBox.top + 2;
        canvas.translate(offX, offY);
        if (GameFlow.messageText != null) {
            GameFlow.messageText.draw(canvas);
        }
        if (GameFlow.extraText != null) {
            GameFlow.extraText.draw(canvas);
        }
        // Each label is centred in the box width, the first at dialogTextY and the second one row
        // (content height + 1) lower; the arrow sprite marks the focused one from the left.
        GameFlow.arrowSprite.playSequence(2);
        if (GameFlow.buttonCount > 0) {
            int x = GameFlow.dialogBox.width - GameFlow.textFont.measureText(GameFlow.leftLabel) >> 1;
            GameFlow.textFont.drawText(canvas, GameFlow.leftLabel, x, GameFlow.dialogTextY);
            if (GameFlow.focusedButton == 0) {
                x -= GameFlow.arrowSprite.getWidth();
                GameFlow.arrowSprite.drawTo(canvas, x, GameFlow.dialogTextY);
            }
        }
        if (GameFlow.buttonCount > 1) {
            int x2 = GameFlow.dialogBox.width - GameFlow.textFont.measureText(GameFlow.rightLabel) >> 1;
            final int y2 = GameFlow.dialogTextY + GameFlow.textFont.contentHeight + 1;
            GameFlow.textFont.drawText(canvas, GameFlow.rightLabel, x2, y2);
            if (GameFlow.focusedButton == 1) {
                x2 -= GameFlow.arrowSprite.getWidth();
                GameFlow.arrowSprite.drawTo(canvas, x2, y2);
            }
        }
        canvas.translate(-offX, -offY);
    }
    /**
     * Action codes come from handleKey: 0 confirms, 1 and 2 move the focus, and 5 is back.
     */
    private static void handleDialogAction(final int action) throws IOException {
        int command;
        switch (action) {
            case 0: {
                // Soft keys are restored before the command runs, so a command that sets its own
                // labels keeps them. Focus 1 runs rightAction and focus 0 runs leftAction; with no
                // buttons, -1 is sent and matches no case.
                setSoftKeys(GameFlow.savedRightKey, GameFlow.savedLeftKey);
                command = -1;
                if (GameFlow.focusedButton == 1) {
                    command = GameFlow.rightAction;
                }
                else if (GameFlow.focusedButton == 0) {
                    command = GameFlow.leftAction;
                }
                handleCommand(0, command, -1);
                GameFlow.dialogShown = false;
                break;
            }
            // The focus only moves when both buttons exist.
            case 1: {
                if (GameFlow.buttonCount == 2) {
                    GameFlow.focusedButton = 1;
                    break;
                }
                break;
            }
            case 2: {
                if (GameFlow.buttonCount == 2) {
                    GameFlow.focusedButton = 0;
                    break;
                }
                break;
            }
            case 5: {
                // Back is ignored while dialog 0 is open in state 0, so the question has to be
                // answered.
                if (GameFlow.currentState == 0) {
                    break;
                }
                setSoftKeys(GameFlow.savedRightKey, GameFlow.savedLeftKey);
                // A dialog with a default command runs it on back; any other dialog just closes.
                if (GameFlow.defaultAction >= 0) {
                    command = -1;
                    handleCommand(0, GameFlow.defaultAction, command);
                }
                GameFlow.dialogShown = false;
                break;
            }
        }
    }
    /**
     * Draws the rules for the three opponents of the next season round. Round 9, the last row of
     * slotTable, gives every slot kind 0 with value 21, the same rule a quick game uses in command
     * 103.
     */
    public static final void randomizeSlots() {
        if (RaceGame.saveVersion == 9) {
            for (int i = 0; i < 3; ++i) {
                GameFlow.slotKinds[i] = 0;
                GameFlow.slotValues[i] = 21;
            }
            return;
        }
        for (int i = 0; i < 3; ++i) {
            // Draw until the kind differs from the ones already picked.
            while (true) {
                boolean distinct = true;
                GameFlow.slotKinds[i] = ResourceManager.randomBelow(5);
                for (int j = 0; j < i; ++j) {
                    if (GameFlow.slotKinds[j] == GameFlow.slotKinds[i]) {
                        distinct = false;
                    }
                }
                if (distinct) {
                    switch (GameFlow.slotKinds[i]) {
                        case 0: {
                            final int[] valuesA = { 7, 11, 15, 21 };
                            GameFlow.slotValues[i] = valuesA[ResourceManager.randomBelow(4)];
                            break;
                        }
                        case 1:
                        case 2: {
                            final int[] valuesB = { 5, 7, 11, 15 };
                            GameFlow.slotValues[i] = valuesB[ResourceManager.randomBelow(4)];
                            break;
                        }
                        case 3:
                        case 4: {
                            final int[] valuesC = { 3, 5 };
                            GameFlow.slotValues[i] = valuesC[ResourceManager.randomBelow(2)];
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }
    /**
     * Linear search that returns the last index holding value, or -1. slotTable rows and cycleIds
     * hold distinct ids, so the last match is also the only one there.
     */
    private static int indexOf(final int[] arr, final int value) {
        int idx = -1;
        for (int i = 0; i < arr.length; ++i) {
            if (arr[i] == value) {
                idx = i;
            }
        }
        return idx;
    }
    // Steps from the current value to its neighbour in arr, in the direction of requested, skipping noValue.
    private static int nextCycled(final int[] arr, int current, int requested, final int noValue) {
        // A current value of -1 (nothing chosen yet) is replaced by the requested value. That
        // gives direction 0, so the call returns requested if arr holds it.
        if (current == -1) {
            current = requested;
        }
        // The menu moves its value by one, so a jump larger than 1 means the option wrapped around
        // its range and is read as the opposite step. With cycleIds, current 30 and requested 29
        // give direction -1, and index 0 - 1 wraps to 3, so the result is 33.
        int direction = requested - current;
        if (direction > 1) {
            direction = -1;
        }
        else if (direction < -1) {
            direction = 1;
        }
        // A current value that is not in arr falls back to the first entry.
        if ((requested = indexOf(arr, current)) == -1) {
            return arr[0];
        }
        if ((requested += direction) < 0) {
            requested += arr.length;
        }
        else if (requested >= arr.length) {
            requested -= arr.length;
        }

        // Only one entry is skipped, which is enough because the arrays passed here hold distinct
        // values. For example, current 31 stepping up in cycleIds with noValue 32 returns 33.
        if (arr[requested] == noValue) {
            if ((requested += direction) < 0) {
                requested += arr.length;
            }
            else if (requested >= arr.length) {
                requested -= arr.length;
            }

        }

        return arr[requested];
    }
    /**
     * Writes the season state in the order load reads it: the round, three kind/value pairs, both
     * team tiers, the offered car and the win flag. The slot rules and the offered car are drawn
     * anew here, so the saved values are the ones a resumed game uses. Saving also sets
     * currentSlot to 0 and selectionMade to false in memory.
     */
    public static final void save(final DataOutputStream oStream) throws IOException {
        oStream.writeInt(RaceGame.saveVersion);
        randomizeSlots();
        for (int i = 0; i < 3; ++i) {
            oStream.writeInt(GameFlow.slotKinds[i]);
            oStream.writeInt(GameFlow.slotValues[i]);
        }
        oStream.writeInt(RaceGame.teamTiers[0]);
        oStream.writeInt(RaceGame.teamTiers[1]);
        // The offered car comes from a random roster slot of team teamTiers[1].
        GameFlow.savedSelection = RaceGame.getRosterCar(RaceGame.teamTiers[1], 0 + ResourceManager.randomBelow(3));
        GameFlow.currentSlot = 0;
        oStream.writeInt(GameFlow.savedSelection);
        GameFlow.selectionMade = false;
        oStream.writeBoolean(RaceGame.lapCounts[0] > RaceGame.lapCounts[1]);
    }
    /**
     * Reading a save always puts the flow into season mode (gameMode 1, raceMode 1). It opens
     * menu 14 if the stored round was won and menu 13 if not.
     */
    public static final void load(final DataInputStream iStream) throws IOException {
        RaceGame.finished = true;
        RaceGame.raceMode = 1;
        GameFlow.gameMode = 1;
        // Fields are read in exactly the order save writes them; a change to one method must be
        // mirrored in the other.
        RaceGame.saveVersion = iStream.readInt();
        for (int i = 0; i < 3; ++i) {
            GameFlow.slotKinds[i] = iStream.readInt();
            GameFlow.slotValues[i] = iStream.readInt();
        }
        RaceGame.teamTiers[0] = iStream.readInt();
        RaceGame.teamTiers[1] = iStream.readInt();
        GameFlow.savedSelection = iStream.readInt();
        GameFlow.currentSlot = 0;
        GameFlow.selectionMade = false;
        if (iStream.readBoolean()) {
            showMenu(14);
        }
        else {
            showMenu(13);
        }
        // The menu is built before GameCanvas switches to game state 1.
        GameCanvas.setGameState(1);
    }
    /**
     * Wraps text with smallFont at pixPerLine through TextWrapper2, stores the lines and their
     * count, and returns the count.
     */
    public static final int splitLines(final String text, final int pixPerLine) {
        GameFlow.lineCount = 0;
        GameFlow.lines = TextWrapper2.wrap(text, GameFlow.smallFont, pixPerLine);
        GameFlow.lineCount = GameFlow.lines.length;
        return GameFlow.lineCount;
    }
    /**
     * Full-screen prompt for menu 2. The logo loads on first use; if loading throws, the trace is
     * printed and logoImage stays null. The message lines sit at fixed coordinates rather than
     * ones derived from the screen size. Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT, so each
     * line ends at its x, and anchor 36 is BOTTOM | LEFT for the label in the bottom-left corner.
     */
    public static final void drawExitPrompt(final Graphics g) {
        if (GameFlow.logoImage == null) {
            try {
                GameFlow.logoImage = Image.createImage("/logo/last.png");
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        final int sWidth = GameCanvas.screenWidth;
        final int sHeight = GameCanvas.screenHeight;
        final String infoStr = NBAMIDlet.moreGameInfo;
        g.setColor(0);
        g.fillRect(0, 0, sWidth, sHeight);
        g.drawImage(GameFlow.logoImage, 0, 0, 0);
        g.setColor(16777215);
        final int splitLineCount = splitLines(infoStr, sWidth - 70);
        g.drawString("\u4f60\u786e\u5b9a\u8bbf\u95ee\u6e38\u620f\u9891\u9053", 225, 150, 40);
        g.drawString("\u5e76\u9000\u51fa\u6e38\u620f\u5417\uff1f", 215, 180, 40);
        g.drawString("\u8fd4\u56de", sWidth - 5, sHeight - 2, 40);
        g.drawString("\u786e\u5b9a", 5, sHeight - 2, 36);
    }
    /**
     * Same layout for menu 16, with three fixed text lines and the end-game info text wrapped by
     * splitLines at sWidth - 40. As in drawExitPrompt, one label is anchored at the bottom-right
     * corner and the other at the bottom-left.
     */
    public static final void drawMoreGames(final Graphics g) {
        if (GameFlow.logoImage == null) {
            try {
                GameFlow.logoImage = Image.createImage("/logo/last.png");
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        final int sWidth = GameCanvas.screenWidth;
        final int sHeight = GameCanvas.screenHeight;
        final String leftStr = "\u9000\u51fa";
        final String rightStr = "\u786e\u5b9a";
        final String infoStr = NBAMIDlet.endGameInfo;
        g.setColor(0);
        g.fillRect(0, 0, sWidth, sHeight);
        g.drawImage(GameFlow.logoImage, 0, 0, 0);
        g.setColor(16777215);
        final int splitLineCount = splitLines(infoStr, sWidth - 40);
        g.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 195, 150, 40);
        g.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", 195, 180, 40);
        g.drawString("wap.gamecenter.example", 190, 210, 40);
        g.drawString(leftStr, sWidth - 5, sHeight - 2, 40);
        g.drawString(rightStr, 5, sHeight - 2, 36);
    }
    static {
        // Ten rows of three opponent ids that together cover 0 to 29 once each; the player's ids
        // 30 to 33 follow in cycleIds.
        final int[][] table = new int[10][];
        table[0] = new int[] { 12, 13, 25 };
        table[1] = new int[] { 27, 7, 26 };
        table[2] = new int[] { 3, 1, 17 };
        table[3] = new int[] { 2, 19, 28 };
        table[4] = new int[] { 6, 9, 4 };
        table[5] = new int[] { 18, 11, 21 };
        table[6] = new int[] { 0, 8, 10 };
        table[7] = new int[] { 20, 29, 15 };
        table[8] = new int[] { 16, 24, 22 };
        table[9] = new int[] { 5, 23, 14 };
        slotTable = table;
        cycleIds = new int[] { 30, 31, 32, 33 };
        GameFlow.seedA = 838965;
        GameFlow.seedB = 499384;
        GameFlow.seedC = 7990;
        GameFlow.lineCount = 0;
        GameFlow.promptShown = false;
    }
}

/*
 * Runs one race screen as a set of static fields and methods, so loading, simulation, input,
 * camera, drawing and save/restore all share the same state. updateGame is the per-tick entry
 * point: while gameState is 0 it advances loadStage by one step, and when loading finishes
 * setGameState(1) creates the six cars in cars[team][slot], unless loadState already restored
 * them. In play it steps every car and moves a free body held in carPosition and carVelocity
 * according to raceState: an arc in states 0 and 1, falling and bouncing in states 2 to 5. It then
 * separates overlapping cars, resolves pickups and tackles, and updates the camera. renderFrame
 * draws from the same fields, and the key handlers act only while gameState is 1. initRaceObjects
 * must run before everything else, and saveState and loadState must keep the same field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class RaceGame
{
    /**
     * Key code that onKeyReleased treats like code 13: both clear input and leave the race through
     * GameCanvas.setGameState(1) and GameFlow.setState(3).
     */
    private static final int F_BACK_KEY_VALUE = 16;
    /**
     * Nitro gauge level at which isNitroReady turns true. It is also the ceiling for boostAmount
     * outside a boost and the full-width value of the HUD gauge bars.
     */
    private static final int F_BOOST_THRESHOLD = 50000;
    /**
     * Scale from frame milliseconds to frameStep: fixedMul(intToFixed(ms), 66). A 50 ms frame
     * gives 3300, about 0.05 in 16.16 fixed point.
     */
    private static final int F_FRAME_STEP = 66;
    public static final int[] enginePowers = new int[] {
        165544, 130810, 165019, 138608, 156919, 0, 151716, 151716
    };
    public static final int[] engineTorques = new int[] {
        20054, 42664, 19923, 34340, -2000, 0, 24772, 24772
    };
    public static final int[] lapDistances = new int[] {
        114312, 140778
    };
    public static final int[] frictionOffsets = new int[] {
        0, 0, 0, 0, 0, -3000, 0, -887,
        0, -31602, 22008, 19136, 8055, -66492, 11448, 0,
        0, -50933, -17286, 0, 0, 0, 0
    };
    public static final int[] frictionScales = new int[] {
        0, 0, 0, 0, 0, 832, 0, 11184,
        0, 38898, -75843, -153534, -93518, 92806, 64484, 0,
        0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Raw per-team resource bytes. They are read once, at loadIndex 0 of loadStage step 1, and
     * reused with their lengths for every combined sprite image built in that step.
     */
    private static byte[] imageDataA;
    private static byte[] imageDataB;
    private static int imageDataALength;
    private static int imageDataBLength;
    /**
     * Largest distance, in world units, that updateCamera lets its unsmoothed target sit from the
     * selected car's sprite-adjusted pivot.
     */
    private static int cameraRange = 116512;
    /**
     * Second clamp, applied after smoothing, so the camera target always ends within this distance
     * of the pivot whatever the smoothing state.
     */
    private static int lookAheadRange = 194128;
    /**
     * Fill colour per trackIndex for the band behind the track outline; hudColorsLight gives the
     * matching line colour. Both have three entries, so trackIndex must stay within 0 to 2.
     */
    private static final int[] hudColorsDark = new int[] {
        -7829368, 14865098, 3753052
    };
    private static final int[] hudColorsLight = new int[] {
        -3289651, 16314614, 6320034
    };
    /**
     * Chooses the colour pair in drawTrackLines and the strip images 1043+trackIndex and
     * 1046+trackIndex in loadStage step 0. It is saved and restored with the race.
     */
    public static int trackIndex = 0;
    /**
     * Screen rectangle of the 442 by 150 track band, rebuilt in each updateCamera with cameraY
     * added to its top. mapView is the same rectangle moved left by cameraX, and its left edge is
     * the scroll origin that drawHud passes to drawTrackLines.
     */
    private static Rect trackView;
    private static Rect mapView;
    /**
     * Shared scratch rectangles. projectToScreen, sprite bounds, gauge clipping and panel drawing
     * all overwrite scratchRect, so no value in it survives from one call to the next.
     */
    private static Rect scratchRect;
    private static Rect drawRect;
    /**
     * Camera offset in pixels, kept within plus or minus maxCameraX horizontally and within
     * 0..maxCameraY vertically.
     */
    private static int cameraX;
    private static int maxCameraX;
    private static int cameraY;
    private static int maxCameraY;
    /**
     * Last camera position in world units. updateCamera lerps from these toward the new target,
     * and rewrites them from the clamped pixel offsets when a limit is hit.
     */
    private static int smoothedCamX;
    private static int smoothedCamY;
    /**
     * Part of the frame step below 1311 left over by the smoothing loop. It is carried into the
     * next updateCamera, so smoothing strength depends on the total elapsed step rather than on
     * how that step was split.
     */
    private static int cameraTimer;
    /**
     * Play clock in milliseconds. It advances only in gameState 1, so loading time is not counted.
     */
    private static int gameTime;
    private static int lastTime;
    /**
     * Milliseconds since the previous updateGame, clamped to 0..150; frameStep is the same span in
     * fixed point.
     */
    private static int frameDelta;
    private static int frameStep;
    /**
     * 0 is loading, 1 is playing and 2 is results; setGameState performs the entry work for each.
     */
    public static int gameState;
    /**
     * Progress counter shared by loadNextAsset and loadStage. Both read and advance it, so they
     * must not run interleaved within one load.
     */
    public static int loadStep;
    /**
     * Item index within loadStage steps 1 and 2; step 2 reads it minus 23.
     */
    private static int loadIndex;
    /**
     * Total image build failures in loadStage; more than five requests exit. Only resetRace clears
     * it.
     */
    private static int loadFailures = 0;
    /**
     * For each team, the teamRosters row used for car stats and names, and the base for
     * corner-image and sprite resource ids.
     */
    public static int[] teamTiers;
    /**
     * Team whose car is selected, or -1 before the first selectCar. isBoosting, isNitroReady and
     * addScore all treat -1 as no team.
     */
    private static int currentSide;
    private static int previousSide;
    /**
     * Team whose cars the player controls; setGameState(1) sets it to 0 on a fresh start.
     */
    private static int playerSide;
    /**
     * Slot of the teammate chosen as the player's focus car. It is recomputed each play tick while
     * the player's team holds, starts at -1, and keeps its last value when no candidate qualifies.
     */
    private static int selectedSlot;
    /**
     * gameTime when a fire key went down while the player's own car was selected; 0 means no
     * pending press. A release within 500 ms is a tap, and setSteerInput turns an older press into
     * a hold.
     */
    private static int tapTime;
    /**
     * Set to 1000 by extendCountdown and counted down each tick; resolveTapAfterLaunch does
     * nothing while it is positive.
     */
    private static int cooldownTimer;
    /**
     * Double-press windows for keys 4 and 5. The first press sets 300 ms; a second press while the
     * window is still positive triggers the push or sprint action.
     */
    private static int leftPushCooldown;
    private static int rightPushCooldown;
    /**
     * A hint or status line is drawn while gameTime is below its until-time; showHint and
     * showStatus each set 2000 ms.
     */
    private static int hintUntilTime;
    private static int hintTextId;
    private static int statusUntilTime;
    private static int statusTextId;
    /**
     * Phase of the free body: -1 held by selectedCar, 0 an arc started by beginLaunch, 1 an arc
     * started by beginSprint, 2 deflected, 3 dropped after a tackle, 4 after points are scored, 5
     * loose. State 6 passes straight into 5.
     */
    private static int raceState;
    private static int previousRaceState;
    /**
     * launchPower divides the remaining distance in computeLaunchForce and is kept at least 1;
     * launchSpread scales the arc height.
     */
    private static int launchPower;
    private static int launchSpread;
    /**
     * gameTime when a hold began. brakeProgress grows from 0 to 100 over the following 1500 ms
     * while the player car is in state 6.
     */
    private static int tapStartTime;
    private static int brakeProgress;
    /**
     * Success percentage from computeDistanceScore, taken when beginSprint starts an arc. At the
     * end of the arc, a roll of randomBelow(100) above this value is a miss.
     */
    private static int launchDistance;
    /**
     * Countdown in milliseconds, restarted at 24000 by resetTimers and startBoost; the HUD shows
     * its whole seconds.
     */
    private static int timeLeft;
    /**
     * Bonus of 0..3 added to every score while set. addBoostEnergy derives it during a boost, and
     * resetTimers(true) clears it.
     */
    private static int bonusLevel;
    /**
     * Energy gathered by the holding team, capped by addBoostEnergy; when the team scores, it
     * charges the team's nitro gauge.
     */
    private static int boostAmount;
    /**
     * HUD layout in pixels, computed once in loadNextAsset step 12 from image and font sizes.
     */
    private static int panelHeight;
    private static int hudX;
    private static int hudY;
    private static int digitX;
    private static int digitY;
    private static int nitroX;
    private static int nitroY;
    private static int scoreX;
    private static int hudWidth;
    private static int hudHeight;
    /**
     * Milliseconds left to show a car's name label. There is one timer for a player-team car and
     * one for an opposing car, both set by queueCarFlash.
     */
    private static int flashCarTimer;
    private static int flashCarIndex;
    private static int otherFlashTimer;
    private static int otherFlashIndex;
    /**
     * Steering bits: 1 and 2 come from keys 4 and 5, 4 and 8 from keys 2 and 3. setSteerInput
     * turns them into a target one unit away from the player car.
     */
    private static int steerInputMask;
    /**
     * Per-track background strips, loaded in loadStage step 0 and dropped by resetRace so that the
     * next load picks up the new track.
     */
    private static Image speedStripA;
    private static Image speedStripB;
    private static Image rightPanel;
    private static Image leftPanel;
    private static Image arrowIcon;
    private static Image hudFrame;
    private static Image sideIconA;
    private static Image sideIconB;
    private static Image barIconA;
    private static Image barIconB;
    private static Image nitroIcon;
    private static Image nitroFill;
    private static Image warningIcon;
    private static Image markerIcon;
    /**
     * Per-tier corner images, loaded in loadStage step 0 from resource 324 plus each team's tier.
     */
    private static Image cornerLeft;
    private static Image cornerRight;
    private static Image steerIcon;
    /**
     * Car the player steers. It is switched through setFollowTarget, which clears input on the old
     * car before the switch and on the new car after it.
     */
    public static Unit playerCar;
    /**
     * Car holding the free body; null while the body travels or is loose. After selectCar, its
     * team is currentSide.
     */
    private static Unit selectedCar;
    private static Unit[][] cars;
    /**
     * Receiver named by beginLaunch; its cooldown is reset when the state-0 arc arrives.
     */
    private static Unit targetCar;
    /**
     * Car left out of the body pickup checks and out of findNearestCar.
     */
    private static Unit ignoredCar;
    /**
     * One animation table per car phase, loaded from resources 1057 upward in loadNextAsset step
     * 10. loadStage step 2 sets each period from the frame-0 time of the matching sprite.
     */
    private static SeekTable[] carAnimations;
    /**
     * Indexed [team][direction][phase]. loadStage stores one Sprite in both directions, and
     * drawing flips it horizontally for direction 1.
     */
    private static Sprite[][][] carSprites;
    private static Sprite nameTagSprite;
    private static Sprite lapSprite;
    private static Sprite numberFont;
    private static Sprite positionSprite;
    private static Sprite timerSprite;
    private static Sprite edgeArrowSprite;
    private static Sprite arrowSprite;
    private static Sprite carIconSprite;
    /**
     * Score per team, compared with raceLevel when deciding whether the race continues.
     */
    public static int[] lapCounts;
    /**
     * 65536 means no boost; anything above it, such as the 81920 set by startBoost, makes
     * isBoosting true. Each score resets it to 65536.
     */
    private static int[] boostGauges;
    /**
     * Nitro charge per team. Reaching F_BOOST_THRESHOLD makes isNitroReady true, and startBoost
     * empties it.
     */
    private static int[] nitroGauges;
    /**
     * Set when prepareOpponents hands the restart to the player's team. It blocks steering and the
     * fire key, but not leaving the race.
     */
    private static boolean inputLocked;
    private static boolean sprintMode;
    /**
     * Set when a score ends the race. The next stop of the body in raceState 4 then calls
     * showResults instead of making the body loose.
     */
    public static boolean finished;
    private static boolean readyFlag;
    /**
     * True during the boost animation started by startBoost. While it is set, updateGame updates
     * only selectedCar and drawScene draws letterbox bars instead of the scene.
     */
    private static boolean animating;
    /**
     * Shows the warning icon in place of the brake bar until the player car returns to state 0 or
     * 1.
     */
    private static boolean crashed;
    private static boolean paused;
    private static boolean hudVisible;
    public static boolean carSelected;
    private static Vec3 carVelocity;
    /**
     * Free body position including arc height. prevPosition is the same path without the height
     * added by computeLaunchForce, and targetPosition is where the arc ends.
     */
    private static Vec3 carPosition;
    private static Vec3 prevPosition;
    private static Vec3 targetPosition;
    /**
     * Three entries, of which only 0 (left, x = leftSlotX) and 1 (right, x = rightSlotX) are
     * filled; getGridSlot(true) returns the right one.
     */
    private static Vec3[] gridSlots;
    private static TextPainter font;
    public static int raceMode;
    public static int raceType;
    public static int raceLevel;
    public static int saveVersion;
    /**
     * Ceiling for boostAmount during a boost. addBoostEnergy sets bonusLevel to boostAmount /
     * 6000, so 18000 gives the top level of 3.
     */
    private static int boostCap = 18000;
    /**
     * Half the track width along x and half its length along z. lateralLimit and longLimit clamp
     * the falling body to them, and projectToScreen maps them onto the drawn outline.
     */
    private static int trackHalfWidth = 838965;
    private static int trackHalfLength = 499384;
    private static int lateralLimit = trackHalfWidth;
    private static int longLimit = trackHalfLength;
    private static int steerDamping = 7990;
    /**
     * Grid zone used by isInGrid: beyond gridEdgeX minus 16384 on x, and within gridLimitZ of the
     * centre on z.
     */
    private static int gridLimitZ = 59926;
    private static int gridLeft = trackHalfWidth - 499489;
    private static int gridEdgeX = trackHalfWidth - 104975;
    /**
     * Grid slot x positions, 104975 in from each side edge. They fill gridSlots and serve as the
     * camera target while a state-1 arc travels.
     */
    private static int rightSlotX = trackHalfWidth - 104975;
    private static int leftSlotX = -trackHalfWidth + 104975;
    /**
     * Shared scratch objects. Many methods overwrite them, so a value kept in one across another
     * call is lost.
     */
    private static Vec3 scratchVector = new Vec3();
    private static PoolItem screenPoint = new PoolItem();
    private static Vec3 tmpVector = new Vec3();
    /**
     * Insertion-sort buffers for drawCarsInHalf, with six entries, one per car.
     */
    private static int[] sortKeys = new int[6];
    private static int[] sortIndices = new int[6];
    private static int[] screenPosOut = new int[2];
    /**
     * One row per tier. getRosterCar reads entry slot (0..2) both as a carData row and as an
     * offset from string id 291 for the car's name.
     */
    public static int[][] teamRosters = new int[][] {
        {
            6, 7, 8, 60
        },
        {
            41, 40, 39, 50
        },
        {
            27, 28, 29, 52
        },
        {
            24, 25, 26, 49
        },
        {
            20, 18, 19, 55
        },
        {
            0, 2, 1, 68
        },
        {
            72, 73, 74, 54
        },
        {
            87, 88, 89, 46
        },
        {
            38, 36, 37, 60
        },
        {
            42, 43, 44, 54
        },
        {
            75, 76, 77, 60
        },
        {
            45, 46, 47, 57
        },
        {
            69, 70, 71, 44
        },
        {
            14, 12, 13, 44
        },
        {
            60, 62, 61, 70
        },
        {
            32, 31, 30, 63
        },
        {
            85, 86, 84, 63
        },
        {
            9, 10, 11, 50
        },
        {
            48, 49, 50, 55
        },
        {
            21, 22, 23, 52
        },
        {
            16, 15, 17, 62
        },
        {
            3, 4, 5, 58
        },
        {
            81, 83, 82, 67
        },
        {
            78, 80, 79, 69
        },
        {
            65, 63, 64, 66
        },
        {
            59, 57, 58, 44
        },
        {
            55, 56, 54, 46
        },
        {
            51, 53, 52, 45
        },
        {
            66, 67, 68, 52
        },
        {
            35, 34, 33, 62
        },
        {
            96, 97, 98, 36
        },
        {
            101, 99, 100, 36
        },
        {
            92, 90, 91, 36
        },
        {
            94, 95, 93, 36
        }
    };
    /**
     * Same four rows as the last four rows of teamRosters.
     */
    public static final int[][] fallbackRosters = new int[][] {
        {
            96, 97, 98, 36
        },
        {
            101, 99, 100, 36
        },
        {
            92, 90, 91, 36
        },
        {
            94, 95, 93, 36
        }
    };
    /**
     * One row of eleven stats per car. getCarStat reads columns 0, 1, 3, 4, 5 and 9 in this class,
     * and getCarRating maps a value v to v / 2 + 50.
     */
    private static final int[][] carData = new int[][] {
        {
            77, 205, 74, 82, 100, 5, 77, 80,
            63, 65, 0
        },
        {
            83, 220, 45, 93, 40, 84, 67, 51,
            68, 82, 1
        },
        {
            79, 235, 65, 82, 92, 10, 87, 81,
            60, 65, 1
        },
        {
            75, 210, 61, 19, 83, 1, 63, 78,
            83, 47, 0
        },
        {
            82, 230, 45, 88, 49, 79, 37, 54,
            33, 73, 1
        },
        {
            83, 260, 38, 88, 5, 95, 27, 37,
            39, 56, 2
        },
        {
            74, 200, 69, 10, 35, 3, 71, 88,
            89, 1, 0
        },
        {
            78, 207, 69, 94, 69, 42, 92, 75,
            66, 91, 1
        },
        {
            80, 254, 32, 87, 5, 89, 34, 54,
            57, 56, 1
        },
        {
            75, 185, 83, 50, 68, 15, 75, 79,
            75, 47, 0
        },
        {
            78, 220, 69, 97, 89, 34, 75, 79,
            66, 100, 0
        },
        {
            84, 238, 45, 64, 35, 53, 34, 51,
            48, 46, 1
        },
        {
            81, 260, 36, 77, 33, 18, 35, 51,
            25, 56, 1
        },
        {
            83, 285, 27, 95, 11, 53, 23, 14,
            13, 65, 2
        },
        {
            69, 180, 74, 88, 69, 1, 48, 69,
            57, 100, 0
        },
        {
            79, 193, 72, 62, 83, 5, 46, 75,
            48, 46, 0
        },
        {
            75, 202, 67, 36, 90, 1, 87, 83,
            77, 46, 0
        },
        {
            83, 230, 34, 82, 80, 79, 48, 35,
            36, 46, 1
        },
        {
            80, 250, 89, 96, 82, 44, 88, 79,
            81, 91, 1
        },
        {
            87, 260, 1, 65, 17, 79, 29, 9,
            5, 30, 2
        },
        {
            74, 188, 72, 41, 82, 9, 78, 79,
            62, 56, 0
        },
        {
            72, 165, 95, 57, 62, 1, 73, 81,
            83, 56, 0
        },
        {
            81, 230, 42, 57, 87, 13, 55, 60,
            65, 19, 1
        },
        {
            80, 228, 55, 82, 75, 55, 44, 59,
            36, 47, 1
        },
        {
            75, 200, 71, 41, 95, 7, 50, 77,
            62, 65, 0
        },
        {
            81, 220, 58, 80, 33, 42, 67, 72,
            46, 65, 1
        },
        {
            82, 250, 34, 80, 15, 33, 40, 39,
            22, 46, 1
        },
        {
            78, 215, 69, 67, 93, 8, 58, 80,
            65, 56, 0
        },
        {
            79, 225, 69, 88, 73, 29, 87, 75,
            43, 91, 1
        },
        {
            84, 260, 27, 67, 22, 84, 21, 29,
            54, 19, 2
        },
        {
            83, 265, 42, 98, 1, 95, 14, 37,
            13, 82, 2
        },
        {
            82, 230, 58, 88, 93, 44, 50, 75,
            35, 82, 1
        },
        {
            82, 220, 56, 60, 84, 19, 50, 67,
            56, 37, 1
        },
        {
            81, 235, 56, 82, 75, 40, 58, 59,
            16, 65, 1
        },
        {
            79, 228, 61, 80, 55, 19, 88, 68,
            34, 65, 1
        },
        {
            76, 215, 83, 72, 93, 10, 93, 88,
            89, 65, 0
        },
        {
            79, 235, 59, 77, 89, 5, 75, 76,
            77, 56, 0
        },
        {
            81, 235, 65, 93, 44, 100, 73, 55,
            21, 97, 1
        },
        {
            73, 190, 78, 36, 91, 5, 73, 81,
            83, 46, 0
        },
        {
            82, 255, 34, 88, 1, 88, 27, 17,
            1, 37, 2
        },
        {
            79, 220, 59, 85, 60, 58, 89, 58,
            30, 82, 1
        },
        {
            78, 225, 69, 95, 83, 32, 75, 77,
            48, 100, 0
        },
        {
            76, 216, 83, 93, 55, 46, 92, 88,
            80, 91, 0
        },
        {
            79, 230, 69, 88, 71, 79, 89, 62,
            30, 91, 1
        },
        {
            80, 235, 34, 77, 1, 29, 35, 37,
            17, 56, 1
        },
        {
            75, 205, 74, 36, 84, 9, 52, 85,
            83, 56, 0
        },
        {
            81, 266, 42, 88, 1, 23, 34, 39,
            30, 65, 1
        },
        {
            83, 263, 27, 57, 85, 44, 26, 51,
            33, 10, 2
        },
        {
            72, 180, 100, 41, 80, 5, 100, 100,
            100, 73, 0
        },
        {
            80, 230, 58, 88, 80, 29, 52, 75,
            54, 73, 1
        },
        {
            81, 240, 49, 82, 11, 79, 67, 42,
            28, 82, 1
        },
        {
            78, 229, 67, 62, 78, 5, 67, 75,
            66, 46, 0
        },
        {
            84, 250, 45, 88, 1, 93, 27, 21,
            36, 46, 1
        },
        {
            83, 245, 42, 77, 1, 79, 31, 37,
            17, 46, 2
        },
        {
            82, 265, 31, 77, 2, 86, 31, 23,
            19, 46, 1
        },
        {
            76, 213, 70, 35, 73, 4, 65, 75,
            66, 39, 0
        },
        {
            80, 218, 58, 52, 91, 18, 42, 64,
            56, 37, 0
        },
        {
            81, 215, 59, 66, 62, 53, 63, 65,
            56, 56, 0
        },
        {
            82, 235, 45, 88, 1, 44, 44, 25,
            16, 65, 1
        },
        {
            73, 185, 56, 1, 72, 16, 87, 79,
            81, 19, 0
        },
        {
            78, 205, 78, 93, 91, 32, 87, 88,
            77, 91, 0
        },
        {
            84, 250, 45, 79, 22, 86, 29, 54,
            48, 37, 1
        },
        {
            82, 230, 54, 77, 78, 42, 44, 68,
            66, 59, 1
        },
        {
            82, 249, 58, 96, 17, 84, 44, 52,
            28, 91, 2
        },
        {
            85, 325, 27, 100, 1, 93, 5, 26,
            56, 56, 2
        },
        {
            75, 178, 95, 1, 98, 5, 47, 100,
            100, 46, 0
        },
        {
            75, 177, 76, 82, 71, 11, 80, 79,
            72, 74, 0
        },
        {
            78, 225, 67, 88, 53, 5, 44, 75,
            47, 82, 1
        },
        {
            80, 218, 58, 72, 85, 13, 73, 64,
            43, 46, 1
        },
        {
            79, 185, 69, 82, 85, 8, 75, 64,
            33, 65, 0
        },
        {
            78, 207, 45, 52, 72, 19, 71, 63,
            56, 30, 1
        },
        {
            84, 261, 31, 64, 38, 57, 42, 22,
            66, 19, 2
        },
        {
            75, 215, 83, 82, 80, 19, 87, 90,
            90, 73, 0
        },
        {
            83, 235, 32, 80, 5, 100, 67, 36,
            30, 39, 2
        },
        {
            84, 265, 25, 74, 1, 89, 1, 25,
            9, 46, 2
        },
        {
            72, 175, 83, 62, 81, 3, 96, 85,
            92, 37, 0
        },
        {
            81, 240, 42, 77, 31, 55, 39, 51,
            25, 37, 1
        },
        {
            82, 229, 56, 64, 98, 8, 50, 62,
            35, 37, 1
        },
        {
            74, 180, 100, 36, 80, 1, 77, 94,
            89, 46, 0
        },
        {
            83, 260, 42, 88, 22, 95, 37, 42,
            43, 46, 2
        },
        {
            78, 205, 72, 82, 98, 19, 92, 75,
            72, 56, 0
        },
        {
            80, 223, 74, 95, 89, 37, 87, 81,
            77, 91, 0
        },
        {
            90, 310, 27, 72, 11, 95, 10, 46,
            66, 1, 2
        },
        {
            79, 248, 56, 72, 82, 42, 90, 63,
            34, 46, 1
        },
        {
            84, 245, 38, 78, 98, 72, 39, 71,
            48, 37, 1
        },
        {
            76, 210, 87, 21, 73, 10, 89, 90,
            95, 56, 0
        },
        {
            77, 210, 65, 82, 75, 42, 80, 75,
            45, 65, 1
        },
        {
            80, 222, 59, 97, 74, 52, 52, 60,
            27, 73, 1
        },
        {
            77, 200, 80, 54, 88, 23, 82, 79,
            69, 59, 0
        },
        {
            84, 275, 42, 77, 1, 84, 21, 35,
            16, 19, 2
        },
        {
            79, 250, 8, 79, 14, 34, 40, 12,
            30, 56, 1
        },
        {
            83, 295, 1, 77, 1, 65, 1, 2,
            10, 35, 2
        },
        {
            73, 190, 56, 57, 50, 2, 54, 43,
            53, 52, 0
        },
        {
            81, 250, 10, 67, 5, 79, 7, 13,
            47, 17, 2
        },
        {
            71, 185, 38, 3, 62, 16, 44, 47,
            53, 6, 0
        },
        {
            77, 210, 52, 50, 32, 53, 38, 23,
            28, 42, 1
        },
        {
            72, 189, 40, 10, 61, 2, 63, 73,
            59, 18, 0
        },
        {
            78, 210, 23, 41, 38, 17, 38, 58,
            33, 45, 1
        },
        {
            82, 260, 3, 62, 1, 73, 4, 27,
            20, 24, 2
        },
        {
            79, 221, 27, 60, 55, 42, 60, 26,
            7, 32, 1
        },
        {
            80, 255, 23, 61, 13, 63, 25, 1,
            8, 31, 2
        },
        {
            71, 210, 36, 35, 80, 13, 38, 42,
            45, 10, 0
        }
    };

    public RaceGame()
    {
    }

    /**
     * Allocates the long-lived objects. It must run before resetRace, initCars or any update,
     * because those write into the arrays and vectors created here.
     */
    public static final void initRaceObjects(GameCanvas gc) throws IOException
    {
        new RaceGame();
        trackView = new Rect();
        mapView = new Rect();
        scratchRect = new Rect();
        drawRect = new Rect();
        // Computes (442 - canvasWidth) >> 1, so a 240-pixel canvas allows 101 pixels of horizontal
        // scroll each way. maxCameraY is negative when the canvas is taller than 181, and
        // updateCamera then pins cameraY to 0.
        maxCameraX = 442 - GameCanvas.getCanvasWidth() >> 1;
        maxCameraY = 181 - GameCanvas.getCanvasHeight();
        cars = new Unit[2][3];
        carAnimations = new SeekTable[23];
        carSprites = new Sprite[2][2][23];
        teamTiers = new int[2];
        carVelocity = new Vec3();
        carPosition = new Vec3();
        prevPosition = new Vec3();
        targetPosition = new Vec3();
        // Only two slots are filled; index 2 stays null.
        gridSlots = new Vec3[3];
        gridSlots[0] = new Vec3(leftSlotX, 0, 0);
        gridSlots[1] = new Vec3(rightSlotX, 0, 0);
        lapCounts = new int[3];
        boostGauges = new int[3];
        nitroGauges = new int[3];
    }

    /**
     * Returns every per-race field to its start value without reallocating, and clears resource
     * caches so the next load reloads images. Call it after initRaceObjects.
     */
    public static final void resetRace()
    {
        trackView.setBounds(0, 0, 0, 0);
        mapView.setBounds(0, 0, 0, 0);
        scratchRect.setBounds(0, 0, 0, 0);
        drawRect.setBounds(0, 0, 0, 0);
        cameraX = 0;
        cameraY = 0;
        smoothedCamX = 0;
        smoothedCamY = 0;
        cameraTimer = 0;
        gameTime = 0;
        lastTime = 0;
        frameDelta = 0;
        frameStep = 0;
        gameState = 0;
        loadFailures = 0;
        loadIndex = 0;
        loadStep = 0;
        teamTiers[0] = 0;
        teamTiers[1] = 0;
        selectedSlot = 0;
        tapTime = 0;
        cooldownTimer = 0;
        leftPushCooldown = 0;
        rightPushCooldown = 0;
        hintUntilTime = 0;
        hintTextId = 0;
        statusUntilTime = 0;
        statusTextId = 0;
        raceState = 0;
        launchPower = 0;
        launchSpread = 0;
        tapStartTime = 0;
        brakeProgress = 0;
        launchDistance = 0;
        timeLeft = 0;
        bonusLevel = 0;
        boostAmount = 0;
        flashCarTimer = 0;
        flashCarIndex = 0;
        otherFlashTimer = 0;
        otherFlashIndex = 0;
        currentSide = 0;
        previousSide = 0;
        playerSide = 0;
        steerInputMask = 0;
        speedStripA = null;
        speedStripB = null;
        cornerLeft = null;
        cornerRight = null;
        // Drops each team's cars and sprite references so that loadStage and initCars rebuild
        // them.
        int i = 0;
        while (i < 2)
        {
            int j = 0;
            while (j < 3)
            {
                cars[i][j] = null;
                j++;
            }
            j = 0;
            while (j < 23)
            {
                int k = 0;
                while (k < 2)
                {
                    carSprites[i][k][j] = null;
                    k++;
                }
                j++;
            }
            lapCounts[i] = 0;
            boostGauges[i] = 0;
            nitroGauges[i] = 0;
            i++;
        }
        playerCar = null;
        selectedCar = null;
        targetCar = null;
        ignoredCar = null;
        inputLocked = false;
        sprintMode = false;
        finished = false;
        readyFlag = false;
        animating = false;
        crashed = false;
        paused = false;
        hudVisible = false;
        carSelected = false;
        carVelocity.set(0, 0, 0);
        carPosition.set(0, 0, 0);
        prevPosition.set(0, 0, 0);
        targetPosition.set(0, 0, 0);
        raceMode = 0;
        raceType = 0;
        raceLevel = 0;
        ResourceManager.clearCaches();
    }

    public static final void showResults() throws IOException
    {
        setGameState(2);
    }

    /**
     * Call before setGameState(0): loadStage reads the tiers to pick images and sprites, and
     * addScore and setRaceState read the mode, type and level.
     */
    public static final void setRaceParams(int tier0, int tier1, int mode, int type, int level)
    {
        teamTiers[0] = tier0;
        teamTiers[1] = tier1;
        raceMode = mode;
        raceType = type;
        raceLevel = level;
    }

    /**
     * Builds both teams and places them for the start. Team 0 waits to restart play: slot 1 is in
     * mode 3 at the kick-off spot, and slots 0 and 2 are in mode 2 beside it. Team 1 is in mode 1
     * at fixed spots. The method ends by restarting timers and snapping the camera.
     */
    public static final void initCars()
    {
        // -1 means no focus teammate and no free body yet; setSide(-1) below leaves no team
        // holding.
        selectedSlot = -1;
        raceState = -1;
        int i = 0;
        while (i < 2)
        {
            int j = 0;
            while (j < 3)
            {
                cars[i][j] = new Unit();
                cars[i][j].init(j, i);
                j++;
            }
            lapCounts[i] = 0;
            // 65536 is the non-boost level that isBoosting tests against.
            boostGauges[i] = 65536;
            nitroGauges[i] = 0;
            i++;
        }
        setSide(-1);
        // This exact spot is one of the positions resolveTapAfterLaunch checks before applying
        // flag 4 to a mode-3 car.
        Unit c = cars[0][1];
        c.setMode(3);
        c.resetCooldown(gameTime);
        c.moveTo(-32768, -trackHalfLength - 8192);
        c.setTargetXY(-32768, -trackHalfLength - 8192);
        Unit c2 = cars[0][0];
        c2.setMode(2);
        // Each side car stands 2.0 (131072) or 5.0 (327680) from the centre on x, on the side its
        // facingRight selects. Setting the target equal to the position keeps the car still.
        int x = c2.facingRight ? -131072 : 131072;
        c2.moveTo(x, 0);
        c2.setTargetXY(x, 0);
        c2.blocked = true;
        Unit c3 = cars[0][2];
        c3.setMode(2);
        int x2 = c3.facingRight ? 327680 : -327680;
        c3.moveTo(x2, -131072);
        c3.setTargetXY(x2, -131072);
        c3.blocked = true;
        // Team 1 lines up at fixed spots; gridLeft + 327680 puts slot 2 5.0 beyond gridLeft.
        Unit c4 = cars[1][1];
        c4.setMode(1);
        c4.moveTo(393216, -131072);
        c4.setTargetXY(393216, -131072);
        c4 = cars[1][0];
        c4.setMode(1);
        c4.moveTo(0, 262144);
        c4.setTargetXY(0, 262144);
        c4 = cars[1][2];
        c4.setMode(1);
        c4.moveTo(gridLeft + 327680, 262144);
        c4.setTargetXY(gridLeft + 327680, 262144);
        // updateCamera with updateVisuals false skips smoothing, so the first frame starts exactly
        // at the target framing.
        readyFlag = true;
        resetTimers(true);
        updateCamera(gameTime, frameStep, false);
        setPositionDisplay(0);
    }

    /**
     * Reacts only in gameState 1. Keys 4 and 5 arm or trigger a double press and steer, keys 1 and
     * 14 act on the body depending on who holds it, and keys 2 and 3 steer. Every handled key
     * first checks inputLocked.
     */
    public static final void onKeyPressed(int gameAction, int keyCode) throws IOException
    {
        if (gameState != 1) return;

        switch (keyCode)
        {
            case 4:
                if (inputLocked) return;
                // A second press inside the 300 ms window: with the player holding the body, flag
                // 65536 is applied (131072 for key 5); otherwise the player car starts a sprint.
                if (leftPushCooldown > 0)
                {
                    if (selectedCar == playerCar)
                    {
                        playerCar.blocked = true;
                        playerCar.applyFlags(65536, gameTime, true);
                    }
                    else
                    {
                        playerCar.startSprint();
                    }
                }
                else
                {
                    leftPushCooldown = 300;
                }
                // Steering is set even on the first press, so a single press both steers and arms
                // the window.
                setSteerInput(1, true);
                return;
            case 5:
                if (inputLocked) return;
                if (rightPushCooldown > 0)
                {
                    if (selectedCar == playerCar)
                    {
                        playerCar.blocked = true;
                        playerCar.applyFlags(131072, gameTime, true);
                    }
                    else
                    {
                        playerCar.startSprint();
                    }
                }
                else
                {
                    rightPushCooldown = 300;
                }
                setSteerInput(2, true);
                return;
            // Fire keys. If the player's own car holds, it boosts when ready and otherwise starts
            // tap timing. A teammate holding in mode 3 resolves a tap, and an opposing holder is
            // acted on. With nobody holding, the player goes after a loose, high body or an
            // opposing arc.
            case 1:
            case 14:
                if (!inputLocked)
                {
                    if (selectedCar != null)
                    {
                        if (selectedCar == playerCar)
                        {
                            // A boost starts only when the team is not already boosting, the gauge
                            // is full and isWithin(219185) holds; otherwise the press is timed for
                            // a tap or a hold.
                            if (!isBoosting(currentSide) && isNitroReady(currentSide) && playerCar.isWithin(219185))
                            {
                                startBoost(playerCar);
                            }
                            else
                            {
                                playerCar.blocked = true;
                                tapTime = gameTime;
                            }
                        }
                        else if (selectedCar.team == playerSide)
                        {
                            // A teammate holding in mode 3 is the restart taker, and the press
                            // releases the restart through resolveTapAfterLaunch.
                            if (selectedCar.mode == 3)
                                resolveTapAfterLaunch();
                        }
                        else if (selectedCar.state == 5 || selectedCar.state == 6)
                        {
                            // An opponent holding in state 5 or 6: the player car plans a route
                            // toward it and applies flag 8.
                            playerCar.blocked = true;
                            playerCar.planRoute(true);
                            playerCar.applyFlags(8, gameTime, true);
                        }
                        else
                        {
                            // Otherwise a tackle is tried with flag 16. If the holder is in mode 3
                            // or canTackle fails, control switches to the player-team car nearest
                            // the holder instead.
                            if (selectedCar.mode != 3 && playerCar.canTackle(selectedCar))
                            {
                                playerCar.blocked = true;
                                playerCar.applyFlags(16, gameTime, true);
                            }
                            else
                            {
                                playerCar.stopSprint();
                                // With ignoreSelf false the player car itself may be the nearest;
                                // then control stays and no label flashes.
                                Unit newTarget = findNearestCar(playerCar, selectedCar.position, false);
                                if (newTarget != null && newTarget != playerCar)
                                {
                                    setFollowTarget(newTarget);
                                    flashCarTimer = 1000;
                                    flashCarIndex = playerCar.side;
                                }
                            }
                        }
                    }
                    else if ((raceState == 5 && carPosition.y > 131072)
                          || (raceState == 1 && currentSide != playerSide))
                    {
                        // A loose body higher than 2.0, or a state-1 arc sent by the other team,
                        // sends the player car after it in the same way as an opponent in state 5
                        // or 6.
                        playerCar.blocked = true;
                        playerCar.planRoute(true);
                        playerCar.applyFlags(8, gameTime, true);
                    }
                }
                return;
            case 2:
                if (!inputLocked) setSteerInput(4, true);
                return;
            case 3:
                if (!inputLocked) setSteerInput(8, true);
                return;
            default:
                return;
        }
    }

    /**
     * Handles releases in gameState 1. A short fire press becomes a tap, releasing key 4 or 5 also
     * ends a sprint, and keys 13 and 16 leave the race even while input is locked.
     */
    public static final void onKeyReleased(int gameAction, int keyCode) throws IOException
    {
        if (gameState != 1) return;

        switch (keyCode)
        {
            case 1:
            case 14:
                // Only presses that started while the player held the body are timed, since
                // tapTime was set only then.
                if (!inputLocked && selectedCar != null && selectedCar == playerCar)
                {
                    // A release within 500 ms, with the player car in state 0 or 1, counts as a
                    // tap. A hold has already cleared tapTime in setSteerInput.
                    if (tapTime > 0 && gameTime - tapTime <= 500)
                    {
                        if (playerCar.state == 0 || playerCar.state == 1)
                        {
                            resolveTapAfterLaunch();
                        }
                    }
                    else
                    {
                        // A released hold ends brake charging; brakeProgress keeps its last value
                        // until the next hold.
                        tapStartTime = 0;
                    }
                    tapTime = 0;
                }
                return;
            case 4:
                if (!inputLocked)
                {
                    setSteerInput(1, false);
                    playerCar.stopSprint();
                }
                return;
            case 5:
                if (!inputLocked)
                {
                    setSteerInput(2, false);
                    playerCar.stopSprint();
                }
                return;
            case 2:
                if (!inputLocked) setSteerInput(4, false);
                return;
            case 3:
                if (!inputLocked) setSteerInput(8, false);
                return;
            // Leaves the race through the game flow. Input is cleared first so that no steering
            // flag stays on the player car.
            case 13:
            case F_BACK_KEY_VALUE:
                resetInput();
                GameCanvas.setGameState(1);
                GameFlow.setState(3);
                return;
        }
    }

    /**
     * Per-tick entry point. It clamps the time step and runs one load step while loading. In play
     * it advances timers, cars, the free body, collisions, focus selection and the camera, in that
     * order.
     */
    public static final void updateGame(int time) throws IOException
    {
        // Clamps the step to 0..150 ms: a 400 ms stall is simulated as 150, and a clock that goes
        // backwards gives 0.
        frameDelta = Math.max(Math.min(time - lastTime, 150), 0);
        lastTime = time;
        // Fixed-point step used for movement; for example, 150 ms gives 9900.
        frameStep = ResourceManager.fixedMul(ResourceManager.intToFixed(frameDelta), F_FRAME_STEP);

        switch (gameState)
        {
            case 0:
                // One load step per tick, so the loading overlay redraws between steps.
                loadStage();
                return;

            case 1:
                // Timers may go slightly below zero, so every check uses > 0.
                gameTime += frameDelta;
                if (cooldownTimer > 0) cooldownTimer -= frameDelta;
                if (leftPushCooldown > 0) leftPushCooldown -= frameDelta;
                if (rightPushCooldown > 0) rightPushCooldown -= frameDelta;
                if (flashCarTimer > 0) flashCarTimer -= frameDelta;
                if (otherFlashTimer > 0) otherFlashTimer -= frameDelta;

                // During the boost animation only selectedCar moves. When its phase leaves 9 the
                // animation ends, and every opposing car for which isWithin(219185) holds is put
                // in state 9.
                if (animating)
                {
                    selectedCar.update(playerCar, gameTime, frameDelta, frameStep);
                    if (selectedCar != null && selectedCar.phase != 9)
                    {
                        animating = false;
                        for (int i = 0; i < 3; i++)
                        {
                            if (cars[1 - currentSide][i].isWithin(219185))
                                cars[1 - currentSide][i].setState(9, gameTime);
                        }
                    }
                }
                else
                {
                    // The countdown runs only when neither team's slot-1 car is in mode 3 and
                    // carSelected is set, so a pending restart pauses it.
                    if ((cars[0][1].mode != 3) && (cars[1][1].mode != 3) && carSelected)
                    {
                        timeLeft = Math.max(timeLeft - frameDelta, 0);
                        // Time runs out while the body is held or loose and the holder is not in
                        // state 6. The body is then placed 1.5 (98304) above the holder and
                        // raceState 6 drops it and turns it loose. The holder is released and the
                        // other team gets the restart.
                        if (timeLeft == 0
                                && (raceState == -1 || raceState == 5)
                                && (selectedCar == null || selectedCar.state != 6))
                        {
                            if (selectedCar != null)
                            {
                                carPosition.copyFrom(selectedCar.position);
                                carPosition.y = 98304;
                                setRaceState(6);
                                Unit oldSelected = selectedCar;
                                selectedCar = null;
                                oldSelected.setState(0, gameTime);
                            }
                            // Uses currentSide, which is still the team that held the body.
                            prepareOpponents();
                            showHint(6, gameTime);
                        }
                    }
                    // The hold charge grows linearly: 750 ms after the hold began it reads 50, and
                    // from 1500 ms it stays at 100.
                    if (tapStartTime > 0 && playerCar.state == 6)
                    {
                        brakeProgress = Math.min((gameTime - tapStartTime) * 100 / 1500, 100);
                    }
                    // Positions the holder's two teammates each tick, based on which way the
                    // holder faces and where it stands.
                    if (selectedCar != null && selectedCar.mode != 3)
                    {
                        // The two teammates of the selected car, in slot order after it
                        int slot = selectedCar.side;
                        // The next two slots in cyclic order; for a holder in slot 2 these are
                        // slots 0 and then 1.
                        Unit sideA = cars[currentSide][++slot % 3];
                        Unit sideB = cars[currentSide][++slot % 3];
                        // dir is +1 when the holder faces right, so every target below lies on the
                        // side it faces.
                        int dir = -1;
                        if (selectedCar.facingRight)
                        {
                            dir = 1;
                        }
                        // The holder faces toward the centre line (left half facing right, or
                        // right half facing left). Teammates then wait 2.0 past the centre, 5.0 to
                        // either side on z.
                        if (selectedCar.facingRight == selectedCar.position.x < 0)
                        {
                            sideA.setTargetXY(dir * 131072, -327680);
                            sideB.setTargetXY(dir * 131072, 327680);
                        }
                        else if (Math.abs(selectedCar.position.x) < 394514)
                        {
                            // The holder faces away from the centre but is within 394514 of it:
                            // teammates go to 2.0 inside the edge it faces, 5.0 to either side on
                            // z.
                            sideA.setTargetXY(dir * (trackHalfWidth - 131072), -327680);
                            sideB.setTargetXY(dir * (trackHalfWidth - 131072), 327680);
                        }
                        else if (selectedCar.position.z > 196608)
                        {
                            // Far out and more than 3.0 (196608) toward +z: one teammate covers
                            // the edge at -z, the other stands at 394514 on the centre row.
                            sideA.setTargetXY(dir * (trackHalfWidth - 131072), -327680);
                            sideB.setTargetXY(dir * 394514, 0);
                        }
                        else if (selectedCar.position.z < -196608)
                        {
                            // Mirror of the previous case, for the -z side.
                            sideA.setTargetXY(dir * 394514, 0);
                            sideB.setTargetXY(dir * (trackHalfWidth - 131072), 327680);
                        }
                        else
                        {
                            // Far out and near the middle row: teammates stand at 5.0 on the side
                            // faced, 5.0 to either side on z.
                            sideA.setTargetXY(dir * 327680, -327680);
                            sideB.setTargetXY(dir * 327680, 327680);
                        }
                    }
                    // Splits the frame step into substeps of at most 3276 so that fast frames do
                    // not skip past targets; 9900 runs as 3276, 3276, 3276 and 72. For a zero step
                    // the do-while still runs once and does nothing.
                    int remaining = frameStep;

                    do
                    {
                        int dt = Math.min(3276, remaining);
                        remaining -= dt;
                        if (dt > 0)
                        {
                            // The substep converted back to milliseconds for Unit.update: 3276
                            // gives 49.
                            int driveStep = dt * 1000 >> 16;
                            // All six cars update before the body, so the pickup checks below see
                            // this substep's car positions.
                            for (int side = 0; side < 2; side++)
                            {
                                for (int k = 0; k < 3; k++)
                                    cars[side][k].update(playerCar, gameTime, driveStep, dt);
                            }
                            // Arc states 0 and 1 move along the ground path and add sine height;
                            // states 2 to 5 fall under gravity.
                            switch (raceState)
                            {
                                case 0:
                                case 1:
                                    // The distance before the move is kept so that passing the
                                    // target can be detected.
                                    scratchVector.setDifference(carPosition, targetPosition);
                                    int distanceBefore = scratchVector.length();
                                    // prevPosition holds the ground path. carPosition is rebuilt
                                    // from it each substep and then raised by the arc height.
                                    prevPosition.addScaled(carVelocity, dt);
                                    carPosition.copyFrom(prevPosition);
                                    scratchVector.setDifference(carPosition, targetPosition);
                                    int finalDistance = scratchVector.length();
                                    // The height depends on the distance still to go, so
                                    // launchPower and launchSpread shape the arc; at the target
                                    // the sine argument is 0.
                                    carPosition.y = prevPosition.y + computeLaunchForce(finalDistance);
                                    scratchVector.setDifference(carPosition, targetPosition);
                                    // When the distance grows instead of shrinking, the body has
                                    // passed the target: it is snapped there and the arc ends.
                                    if (distanceBefore < scratchVector.length())
                                    {
                                        carPosition.copyFrom(targetPosition);
                                        prevPosition.copyFrom(targetPosition);
                                        // State 0 ends with the receiver taking the body (its
                                        // cooldown reset) and raceState -1.
                                        if (raceState == 0)
                                        {
                                            targetCar.resetCooldown(gameTime);
                                            setRaceState(-1);
                                        }
                                        else if (ResourceManager.randomBelow(100) > launchDistance)
                                        {
                                            // State 1 misses when randomBelow(100) exceeds
                                            // launchDistance; with launchDistance 65, the rolls 66
                                            // to 99 miss.
                                            setRaceState(5);
                                        }
                                        else
                                        {
                                            // A hit scores. A sprint arc gives hint 1, 4000 energy
                                            // and 2 points; otherwise hint 0, 2000 energy and 1
                                            // point. Energy is added first so that setRaceState(4)
                                            // can charge nitro with it before resetTimers clears
                                            // it.
                                            if (sprintMode)
                                            {
                                                showHint(1, gameTime);
                                                addBoostEnergy(4000);
                                                addRacerScore(2, 0);
                                            }
                                            else
                                            {
                                                showHint(0, gameTime);
                                                addBoostEnergy(2000);
                                                addRacerScore(1, 0);
                                            }
                                            setRaceState(4);
                                        }
                                    }
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    // The falling states move only while vertical velocity is
                                    // nonzero. Once a landing stops the body, it stays put until
                                    // something sets a new velocity.
                                    if (carVelocity.y != 0)
                                    {
                                        // Gravity: each substep adds fixedMul(-642252, dt) to the
                                        // vertical speed.
                                        carVelocity.y += ResourceManager.fixedMul(-642252, dt);
                                        carPosition.addScaled(carVelocity, dt);
                                        // The clamps keep the body inside the track's half-width
                                        // and half-length.
                                        carPosition.x = ResourceManager.clamp(carPosition.x, -lateralLimit, lateralLimit);
                                        carPosition.z = ResourceManager.clamp(carPosition.z, -longLimit, longLimit);
                                        // A deflected or dropped body becomes loose once it sinks
                                        // below 0.25 (16384), so cars can pick it up before it
                                        // lands.
                                        if (raceState == 2 || raceState == 3)
                                        {
                                            if (carPosition.y < 16384)
                                            {
                                                setRaceState(5);
                                            }
                                        }
                                        // Landing: a slow landing, under 1.0 of vertical speed,
                                        // stops the body. A faster one bounces at half speed on
                                        // every axis, so -3.0 downward becomes 1.5 upward.
                                        if (carPosition.y <= 0)
                                        {
                                            carPosition.y = 0;
                                            if (Math.abs(carVelocity.y) < 65536)
                                            {
                                                // After a score, the first stop either shows
                                                // results, when finished is set, or makes the body
                                                // loose.
                                                if (raceState == 4)
                                                {
                                                    if (finished)
                                                        showResults();
                                                    else
                                                        setRaceState(5);
                                                }
                                                carVelocity.x = 0;
                                                carVelocity.y = 0;
                                                carVelocity.z = 0;
                                            }
                                            else
                                            {
                                                // (-v) >> 1 halves the vertical speed and reverses
                                                // it in one step.
                                                carVelocity.x = carVelocity.x >> 1;
                                                carVelocity.y = -carVelocity.y >> 1;
                                                carVelocity.z = carVelocity.z >> 1;
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                    } while (remaining > 0);
                    // After the substeps, a loose body or a state-1 arc can be picked up by a car
                    // standing under it.
                    if ((raceState == 5) || (raceState == 1))
                    {
                        for (int side = 0; side < 2; side++)
                        {
                            // During a state-1 arc, only the team that did not send it may touch
                            // it.
                            if ((raceState != 1) || (side != currentSide))
                            {
                                int collision = 0;
                                for (int k = 0; k < 3; k++)
                                {
                                    // After a score or a time-out (previous state 4 or 6), only
                                    // mode-3 cars may take the dropped body.
                                    if (((previousRaceState == 4) || (previousRaceState == 6))
                                            && (cars[side][k].mode != 3))
                                        continue;
                                    if (cars[side][k] != ignoredCar)
                                    {
                                        // Horizontal distance only: the pooled vector is the body
                                        // position with height zeroed, and it is released right
                                        // after.
                                        Vec3 collisionPoint = ResourceManager.acquireVector();
                                        collisionPoint.copyFrom(carPosition);
                                        collisionPoint.y = 0;
                                        scratchVector.setDifference(collisionPoint, cars[side][k].position);
                                        ResourceManager.releaseVector(collisionPoint);
                                        // A car touches the body when it is within 1.0
                                        // horizontally and the body's height lies between the
                                        // car's progress and 2.0 above it.
                                        if ((scratchVector.lengthSq() < 65536)
                                                && (cars[side][k].progress <= carPosition.y)
                                                && (cars[side][k].progress + 131072 >= carPosition.y))
                                        {
                                            // A loose body is taken, with the car's cooldown
                                            // reset; an arc is deflected into state 2.
                                            if (raceState == 5)
                                                cars[side][k].resetCooldown(gameTime);
                                            else
                                                setRaceState(2);
                                            // The first touch ends the search for both teams.
                                            collision = 1;
                                            break;
                                        }
                                    }
                                }
                                if (collision != 0)
                                    break;
                            }
                        }
                    }
                }
                // Pairwise push-apart over all 15 pairs of the six cars. Index j maps to cars[j /
                // 3][j % 3], so index 4 is team 1, slot 1.
                for (int j = 0; j < 5; j++)
                {
                    int side = j / 3;
                    Unit a = cars[side][j - side * 3];
                    Vec3 posA = a.position;
                    int modeA = a.mode;
                    int stateA = a.state;
                    // Car a takes part only when it is not cooling down, not in mode 3, in mode 2
                    // only if it is the unlocked player car, and not in states 9 to 13.
                    if ((!a.isCoolingDown())
                            && (modeA != 3)
                            && ((modeA != 2) || ((a == playerCar) && (!inputLocked)))
                            && (stateA != 9)
                            && (stateA != 10)
                            && (stateA != 11)
                            && (stateA != 12)
                            && (stateA != 13))
                        for (int k = j + 1; k < 6; k++)
                        {
                            int otherSide = k / 3;
                            Unit b = cars[otherSide][k - otherSide * 3];
                            Vec3 posB = b.position;
                            int modeB = b.mode;
                            int stateB = b.state;
                            // Car b follows the same rules, except that mode 2 is also allowed
                            // against the player car, and state 6 may meet only state 7, in either
                            // order.
                            if ((!b.isCoolingDown())
                                    && (modeB != 3)
                                    && ((modeB != 2) || ((b == playerCar) && (!inputLocked)) || (a == playerCar))
                                    && (stateB != 9)
                                    && (stateB != 10)
                                    && ((stateB != 6) || (stateA == 7))
                                    && ((stateA != 6) || (stateB == 7))
                                    && (stateB != 11)
                                    && (stateB != 12)
                                    && (stateB != 13))
                            {
                                scratchVector.setDifference(posA, posB);
                                int distSq = scratchVector.lengthSq();
                                // A squared distance under 1.0 counts as overlap. The overlap is
                                // 1.0 minus that square, so a square of 0.25 gives 0.75.
                                if (distSq < 65536)
                                {
                                    int overlap = 65536 - distSq;
                                    int tryTackle = 0;
                                    Unit otherCar = null;
                                    // Normalized direction from b to a; scaling it moves a away
                                    // from b.
                                    scratchVector.normalize();
                                    // When the holder meets a car of the other team and one of the
                                    // two is the player car, only the holder is pushed, by the
                                    // full overlap. A tackle is tried if the holder is in state 6.
                                    if ((a == selectedCar) && (side != otherSide)
                                            && ((a == playerCar) || (b == playerCar)))
                                    {
                                        scratchVector.scale(overlap);
                                        a.moveTo(posA.x + scratchVector.x, posA.z + scratchVector.z);
                                        otherCar = b;
                                        if (stateA == 6)
                                            tryTackle = 1;
                                    }
                                    else if ((b == selectedCar) && (side != otherSide)
                                            && ((a == playerCar) || (b == playerCar)))
                                    {
                                        // A negative scale pushes b away from a.
                                        scratchVector.scale(-overlap);
                                        b.moveTo(posB.x + scratchVector.x, posB.z + scratchVector.z);
                                        otherCar = a;
                                        if (stateB == 6)
                                            tryTackle = 1;
                                    }
                                    else
                                    {
                                        // Other pairs split the overlap: a moves half along the
                                        // direction, then scale(-65536) reverses the same vector
                                        // so that b moves half the other way.
                                        scratchVector.scale(overlap >> 1);
                                        a.moveTo(posA.x + scratchVector.x, posA.z + scratchVector.z);
                                        scratchVector.scale(-65536);
                                        b.moveTo(posB.x + scratchVector.x, posB.z + scratchVector.z);
                                    }
                                    if (tryTackle != 0)
                                    {
                                        // Both averages read the holder's own stats, columns 0, 1,
                                        // 3 and 9 against 0, 1, 5 and 9. Values 80, 220, 60 and
                                        // 70, with column 5 at 40, give 107 and 102.
                                        int opponentPower = (getCarStat(selectedCar, 0)
                                                + getCarStat(selectedCar, 1)
                                                + getCarStat(selectedCar, 3)
                                                + getCarStat(selectedCar, 9)) >> 2;
                                        int selfPower = (getCarStat(selectedCar, 0)
                                                + getCarStat(selectedCar, 1)
                                                + getCarStat(selectedCar, 5)
                                                + getCarStat(selectedCar, 9)) >> 2;
                                        // With those numbers the chance is 35 + (102 - 107) / 2 =
                                        // 35 - 2 = 33 percent.
                                        int tackleChance = 35 + (selfPower - opponentPower) / 2;
                                        // A successful tackle lifts the body 1.5 above the holder,
                                        // puts the holder in state 10, drops the body (raceState
                                        // 3) and clears the selection.
                                        if (ResourceManager.randomBelow(100) < tackleChance)
                                        {
                                            carPosition.copyFrom(selectedCar.position);
                                            carPosition.y += 98304;
                                            selectedCar.setState(10, gameTime);
                                            setRaceState(3);
                                            selectedCar = null;
                                        }
                                        else
                                        {
                                            // A failed tackle puts the other car in state 10
                                            // instead.
                                            otherCar.setState(10, gameTime);
                                        }
                                    }
                                }
                            }
                        }
                }
                // While the player's team holds, chooses the teammate the player acts through. A
                // car in state 13 wins at once. Otherwise, near cars whose position has a
                // non-negative dot product with the player's velocity are preferred.
                if (currentSide == playerSide)
                {
                    int priority = 0;
                    int minDistance = 3355862;
                    for (int j = 0; j < 3; j++)
                    {
                        Unit car = cars[currentSide][j];
                        // The player car and cars in state 9 or 10 are never candidates.
                        if ((car == playerCar) || (car.state == 10) || (car.state == 9))
                            continue;
                        if (car.state == 13)
                        {
                            selectedSlot = j;
                            break;
                        }
                        // Dot product of the player's velocity with the candidate's position
                        // measured from the origin.
                        int dot = ResourceManager.dotProduct(playerCar.velocity, car.position);
                        int onSameSide = dot >= 0 ? 1 : 0;
                        // Once a preferred car has been taken (priority 1), later non-preferred
                        // cars are skipped.
                        if (onSameSide != 0 || priority == 0)
                        {
                            scratchVector.setDifference(car.position, playerCar.position);
                            int distance = scratchVector.length();
                            if (distance < minDistance)
                            {
                                minDistance = distance;
                                selectedSlot = j;
                            }
                            else if (priority == 0 && onSameSide != 0)
                            {
                                // A preferred car replaces an earlier non-preferred pick even when
                                // it is farther away; for example, a car 3.0 away that is not
                                // preferred is replaced by a preferred one 5.0 away.
                                minDistance = distance;
                                selectedSlot = j;
                            }
                            priority = onSameSide;
                        }
                    }
                }
                // Mask 0 refreshes the held steering each tick, so the steering target follows the
                // moving car and a long fire press is recognised as a hold.
                setSteerInput(0, true);
                updateCamera(gameTime, frameStep, true);
                // renderFrame draws nothing in play until this is set, so the first frame already
                // has camera values.
                hudVisible = true;

                break;
            default:
                return;
        }
    }

    /**
     * Releases car sprites for both teams and directions after clearing caches; the two gc calls
     * ask for the memory back.
     */
    public static final void freeSprites()
    {
        ResourceManager.clearCaches();
        for (int i = 0; i < 23; i++)
        {
            // Direction 1 holds the same objects as direction 0, so both are cleared.
            carSprites[0][0][i] = carSprites[1][0][i] = null;
            carSprites[0][1][i] = carSprites[1][1][i] = null;
        }

        System.gc();
        System.gc();
    }

    /**
     * Loads one asset group per call according to loadStep, then advances it. Steps 12 and 13 use
     * images from earlier steps (hudFrame, font, numberFont, nitroIcon and arrowIcon), so the
     * order must be kept. Unlike loadStage, it does not change gameState.
     */
    public static final void loadNextAsset() throws IOException
    {
        switch (loadStep)
        {
            case 0:
                font = GameCanvas.getTextPainter(0);
                break;
            case 1:
                // One image serves both side panels; drawHud mirrors it for team 0.
                leftPanel = ResourceManager.loadImage(1049, false);
                rightPanel = leftPanel;
                break;
            case 2:
                arrowIcon = ResourceManager.loadImage(1052, false);
                break;
            case 3:
                hudFrame = ResourceManager.loadImage(1025, false);
                timerSprite = ResourceManager.loadSprite(1034, -1, 1035, true);
                break;
            case 4:
                edgeArrowSprite = ResourceManager.loadSprite(1053, -1, 1054, true);
                nameTagSprite = ResourceManager.loadSprite(1040, -1, 1041, true);
                break;
            case 5:
                lapSprite = ResourceManager.loadSprite(1036, -1, 1037, true);
                numberFont = ResourceManager.loadSprite(1034, -1, 1035, true);
                break;
            case 6:
                sideIconA = ResourceManager.loadImage(1026, false);
                sideIconB = ResourceManager.loadImage(1027, false);
                break;
            case 7:
                barIconA = ResourceManager.loadImage(1028, false);
                barIconB = ResourceManager.loadImage(1029, false);
                break;
            case 8:
                nitroIcon = ResourceManager.loadImage(1030, false);
                nitroFill = ResourceManager.loadImage(1031, false);
                break;
            case 9:
                warningIcon = ResourceManager.loadImage(1032, false);
                markerIcon = ResourceManager.loadImage(1033, false);
                break;
            case 10:
                // Must run before loadStage step 2, which sets the periods of these tables.
                for (int i = 0; i < 23; i++)
                {
                    carAnimations[i] = new SeekTable();
                    carAnimations[i].load(1057 + i);
                }
                break;
            case 11:
                positionSprite = ResourceManager.loadSprite(1038, -1, 1039, true);
                steerIcon = ResourceManager.loadImage(1042, false);
                carIconSprite = ResourceManager.loadSprite(1050, -1, 1051, true);
                positionSprite.setSequence(0, gameTime);
                break;
            case 12:
                hudWidth = hudFrame.getWidth();
                hudHeight = hudFrame.getHeight();
                // Centres the HUD frame horizontally: (canvasWidth - hudWidth) >> 1.
                hudX = (GameCanvas.getCanvasWidth() - hudWidth >> 1);
                hudY = 0;
                // Height of the area that the HUD drawing in drawScene is clipped to: the frame,
                // two text lines and the nitro icon.
                panelHeight = hudY + hudHeight + (font.contentHeight << 1) + nitroIcon.getHeight();
                nitroY = hudY + hudHeight;
                // Centres a number-font glyph vertically within the frame and horizontally on the
                // canvas.
                digitY = (hudHeight >> 1) - (numberFont.getHeight() >> 1);
                digitX = (GameCanvas.getCanvasWidth() >> 1) - (numberFont.getWidth() >> 1);
                nitroX = (GameCanvas.getCanvasWidth() >> 1) - (nitroIcon.getWidth() >> 1);
                break;
            case 13:
                // arrowSprite reuses the arrowIcon image with frame data 557.
                FrameData frameData = ResourceManager.loadSpriteData(557, false);
                arrowSprite = new Sprite(arrowIcon, frameData);
                break;
        }

        loadStep++;
    }

    /**
     * Runs one step per updateGame tick while loading. Step 0 loads per-team and per-track images,
     * step 1 repeats to build 22 combined images, and step 2 repeats to load 23 sprites per team.
     * The pass that finishes step 2 switches the game to play.
     */
    public static final void loadStage() throws IOException
    {
        // Two gc calls free memory before each step.
        System.gc();
        System.gc();

        // 23 sprite ids, with the last one repeated, paired by index with 23 frame-data ids.
        int[] spriteIds = new int[] {512, 513, 514, 515, 516, 517, 518,
                519, 520, 521, 522, 523, 524, 525, 526, 527, 528,
                529, 530, 531, 532, 533, 533};
        int[] frameIds = new int[] {534, 535, 536, 537, 538, 539, 540, 541,
                542, 543, 544, 545, 546, 547, 548, 549, 550, 551, 552,
                553, 554, 555, 556};
        switch (loadStep)
        {
            case 0:
                // Resource 324 plus each team's tier, so tier 3 loads 327.
                cornerLeft = ResourceManager.loadImage(324 + teamTiers[0], false);
                cornerRight = ResourceManager.loadImage(324 + teamTiers[1], false);
                // Right edge of the frame minus the right corner's width.
                scoreX = (hudX + hudWidth - cornerRight.getWidth());
                speedStripA = ResourceManager.loadImage(1043 + trackIndex, false);
                speedStripB = ResourceManager.loadImage(1046 + trackIndex, false);
                break;
            case 1:
                {
                    // Team 0 uses even ids and team 1 odd ids: tier 3 gives 262 for team 0 and 263
                    // for team 1.
                    int side0Res = 256 + teamTiers[0] * 2;
                    int side1Res = 256 + teamTiers[1] * 2 + 1;
                    // Decrementing loadStep here and incrementing it at the end keeps step 1
                    // repeating while i is below 22. When i reaches 22, loadIndex is 23 and step 2
                    // begins.
                    int i = loadIndex++;
                    if (i < 22)
                    {
                        loadStep -= 1;
                        if (i == 0)
                        {
                            // Read once per load and reused for all 22 builds.
                            imageDataA = ResourceManager.readResource(side0Res);
                            imageDataALength = imageDataA.length;
                            imageDataB = ResourceManager.readResource(side1Res);
                            imageDataBLength = imageDataB.length;
                        }
                        // The cache keys combine resource and sprite id; for example, (262 << 16)
                        // | 512 = 17170944.
                        Integer key0 = new Integer((side0Res << 16) | spriteIds[i]);
                        Integer key1 = new Integer((side1Res << 16) | spriteIds[i]);
                        int chunkInfo = ResourceManager.readChunkOffset(spriteIds[i]);
                        Image image = ResourceManager.buildCombinedImage(
                                chunkInfo, imageDataA, imageDataALength, imageDataB, imageDataBLength,
                                true, key0, key1);
                        // A failed build steps loadIndex back so the same id is retried on the
                        // next tick. Once more than five failures have built up, exit is
                        // requested.
                        if (image == null)
                        {
                            loadIndex -= 1;
                            loadFailures += 1;
                            if (loadFailures > 5)
                                GameCanvas.exitRequested = true;
                        }
                    }
                    break;
                }
            case 2:
                {
                    int side0Res = 256 + teamTiers[0] * 2;
                    int side1Res = 256 + teamTiers[1] * 2 + 1;
                    // loadIndex arrives at 23, so i counts 0..22; at 23 the step ends and loadStep
                    // becomes 3.
                    int i = loadIndex++ - 23;
                    if (i < 23)
                    {
                        loadStep -= 1;
                        carSprites[0][0][i] = ResourceManager.loadSprite(spriteIds[i], side0Res, frameIds[i], true);
                        carSprites[1][0][i] = ResourceManager.loadSprite(spriteIds[i], side1Res, frameIds[i], true);
                        // Both directions share the same Sprite object, and flipping is set per
                        // draw.
                        carSprites[0][1][i] = carSprites[0][0][i];
                        carSprites[1][1][i] = carSprites[1][0][i];
                        // Needs carAnimations already filled by loadNextAsset step 10.
                        carAnimations[i].setPeriod(carSprites[0][0][i].getFrameTime(0));
                    }
                }
                break;
        }
        loadStep++;
        // With all three steps done, play starts.
        if (loadStep == 3)
            setGameState(1);
    }

    /**
     * Stores the state, then runs its entry work. State 0 resets the load counters, state 1 sets
     * up cars unless a saved game was restored, and state 2 deletes the save and moves to the
     * results menu.
     */
    public static final void setGameState(int state) throws IOException
    {
        gameState = state;
        switch (gameState)
        {
            case 0: // load
                loadIndex = 0;
                loadStep = 0;
                GameFlow.setSoftKeys(-1, -1);
                return;
            case 1: // in play
                // When loadState has filled the cars, GameCanvas.hasSaveData is set and initCars
                // must not overwrite them. Clearing the flag makes the next entry start fresh.
                if (!GameCanvas.hasSaveData)
                {
                    playerSide = 0;
                    initCars();
                }
                GameCanvas.hasSaveData = false;
                GameFlow.setSoftKeys(142, -1);
                return;
            case 2: // results
                // The race is over, so its save slot for raceMode is removed.
                GameCanvas.deleteSaveSlot(raceMode);
                GameCanvas.setGameState(1);
                GameFlow.setState(2);
                // Re-applies setting 1 with its own current value.
                GameCanvas.setSetting(1, GameCanvas.getSetting(1));
                GameFlow.showMenu(10);
                break;
            default:
                break;
        }
    }

    /**
     * Records the previous state, then applies the new state's velocity, scoring and restart work.
     * State 6 recurses into 5, so state 5 sees 6 as its previous state.
     */
    public static final void setRaceState(int state)
    {
        previousRaceState = raceState;
        raceState = state;
        switch (raceState)
        {
            // Arcs are not held by any car.
            case 0:
            case 1:
                selectedCar = null;
                return;
            // Deflection: the horizontal velocity is reversed and the body gets a downward speed
            // of 5.0.
            case 2:
                carVelocity.x *= -1;
                carVelocity.y = -327680;
                carVelocity.z *= -1;
                showHint(2, gameTime);
                return;
            // Straight drop after a tackle.
            case 3:
                carVelocity.x = 0;
                carVelocity.y = -642252;
                carVelocity.z = 0;
                return;
            // Scoring. A boosting team takes a point from the other team, but not below 0.
            // Otherwise the energy in boostAmount charges nitro while the gauge is under the
            // threshold, and it can overshoot: 45000 + 8000 gives 53000.
            case 4:
                if (isBoosting(currentSide))
                {
                    lapCounts[1 - currentSide]--;
                    if (lapCounts[1 - currentSide] < 0) lapCounts[1 - currentSide] = 0;
                }
                else if (nitroGauges[currentSide] < F_BOOST_THRESHOLD)
                {
                    nitroGauges[currentSide] += boostAmount;
                }
                // Any boost ends when its team scores.
                boostGauges[currentSide] = 65536;
                carVelocity.x = 0;
                carVelocity.y = -642252;
                carVelocity.z = 0;
                // Clears boostAmount and bonusLevel after the code above has used them.
                resetTimers(true);
                // The race continues when (mode is nonzero and type is 4) or both scores are below
                // raceLevel, and, for type 4, the gap is also under raceLevel. With type 4, mode 1
                // and level 3, scores of 5 and 3 continue, while 6 and 3 finish.
                boolean enoughLaps = ((raceMode != 0 && raceType == 4)
                           || (lapCounts[0] < raceLevel && lapCounts[1] < raceLevel))
                        && (raceType != 4 || Math.abs(lapCounts[0] - lapCounts[1]) < raceLevel);
                if (enoughLaps)
                {
                    prepareOpponents();
                } else
                {
                    finished = true;
                }
                // Restarts the position icon animation from now.
                setPositionDisplay(gameTime);
                return;
            // Loose body. The bounce-back and chase set-up run only when the body did not come
            // from a score or a time-out.
            case 5:
                if (previousRaceState != 4 && previousRaceState != 6)
                {
                    // A body with horizontal speed bounces back at an eighth of it, rises at 5.0
                    // and gets a random z speed below 3.0. The sign of z is then flipped at
                    // random.
                    if (carVelocity.x != 0)
                    {
                        carVelocity.x = -carVelocity.x >> 3;
                        carVelocity.y = 327680;
                        carVelocity.z = ResourceManager.randomBelow(Math.abs(196608));
                    }
                    if (ResourceManager.randomBelow(2) == 0) carVelocity.z *= -1;

                    // Each team sends its car nearest the body into mode 4. On the player's team
                    // the search starts from the player car and excludes it; on the other team it
                    // starts from that team's slot-0 car.
                    for (int side = 0; side < 2; side++) {
                        Unit pivotCar = playerCar;
                        if (side != playerSide) {
                            pivotCar = cars[side][0];
                        }
                        Unit closestCar = findNearestCar(pivotCar, carPosition, pivotCar == playerCar);
                        closestCar.setMode(4);
                    }
                }
                // Unless the body came from a deflection or a tackle, the countdown restarts
                // without clearing boost energy.
                if (previousRaceState != 2 && previousRaceState != 3)
                {
                    resetTimers(false);
                    return;
                }
                break;
            case 6:
                carVelocity.x = 0;
                carVelocity.y = -642252;
                carVelocity.z = 0;
                // setRaceState(5) sees previousRaceState 6, so it skips the bounce and chase work
                // and restarts the countdown.
                setRaceState(5);
                break;
            default:
                break;
        }
    }

    /**
     * Adds points with bonusLevel included.
     */
    public static final void addRacerScore(int type, int positionFactor)
    {
        addScore(type, positionFactor, true);
    }

    /**
     * Adds the type points to the team in currentSide when the race mode and type allow it, plus
     * bonusLevel when hasBonusApplied is set.
     */
    public static final void addScore(int type, int positionFactor, boolean hasBonusApplied)
    {
        // No team holds yet, so there is no team to credit.
        if (currentSide == -1) return;
        boolean addScore = false;

        // Points always count in mode 0 and in types 0 and 4. Type 1 counts only with
        // positionFactor 1, type 2 only with positionFactor 0, and type 3 only while the team is
        // boosting. updateGame passes positionFactor 0.
        if (raceMode == 0
                || raceType == 0
                || raceType == 4
            || (raceType == 1 && positionFactor == 1)
            || (raceType == 2 && positionFactor == 0)
            || (raceType == 3 && isBoosting(currentSide)))
        {
            addScore = true;
        }
        if (addScore)
        {
            // For example, 2 points with bonusLevel 3 adds 5.
            lapCounts[currentSide] += (type + (hasBonusApplied ? bonusLevel : 0));
        }
    }

    /**
     * Sets up a restart. The team that had the body goes to mode 1, and the other team lines up
     * with slot 1 in mode 3 between two mode-2 cars.
     */
    public static final void prepareOpponents()
    {
        for (int k = 0; k < 3; k++)
        {
            cars[currentSide][k].setMode(1);
        }
        int opponentSide = 1 - currentSide;
        // When the restarting team is the player's, control moves to its slot-0 car and input
        // locks.
        if (opponentSide == playerSide)
        {
            setFollowTarget(cars[opponentSide][0]);
            inputLocked = true;
        }
        cars[opponentSide][0].setMode(2);
        cars[opponentSide][1].setMode(3);
        cars[opponentSide][2].setMode(2);
    }

    /**
     * Computes the camera from the holder or the free body, optionally smooths it, and clamps it
     * to the look-ahead range and scroll limits. It then rebuilds trackView and mapView. With
     * updateVisuals false it snaps to the target and resets the smoothing remainder.
     */
    public static final void updateCamera(int time, int step, boolean updateVisuals)
    {
        int followY = 1;
        int pivotX;
        int camTargetX;
        int pivotY;
        // With no holder the camera follows the body on x. During a state-1 arc it aims at
        // rightSlotX for team 0 or leftSlotX for team 1 and follows the arc height; otherwise the
        // height is 0.
        if (selectedCar == null)
        {
            pivotX = carPosition.x;
            if (raceState == 1)
            {
                camTargetX = currentSide == 0 ? rightSlotX : leftSlotX;
                pivotY = carPosition.y;
            }
            else
            {
                camTargetX = pivotX;
                pivotY = 0;
            }
        }
        else
        {
            // With a holder, the camera follows the car directly during the boost animation;
            // otherwise it aims halfway between the car and its team's grid slot.
            pivotX = selectedCar.position.x;
            if (animating)
            {
                camTargetX = pivotX;
            }
            else
            {
                // The sprite centre is in pixels; 4370 is about 1/15 in 16.16, which converts it
                // to world units.
                pivotX += getSelectedSpriteCenterX() * 4370;
                // Team 0 uses the right slot and team 1 the left, and the shift takes the
                // midpoint.
                int camX = pivotX + getGridSlot(selectedCar.team == 0).x >> 1;
                camTargetX = ResourceManager.clamp(camX, pivotX - cameraRange, pivotX + cameraRange);
            }
            // A holder in state 6 is not followed vertically with smoothing: pivotY is used as it
            // is.
            if (selectedCar.state == 6)
            {
                followY = 0;
            }
            pivotY = selectedCar.progress;
        }
        if (updateVisuals)
        {
            int camTime = step + cameraTimer;
            int factorX = 65536;
            int factorY = 65536;
            // Each whole 1311 of accumulated step multiplies the X factor by 63352 and the Y
            // factor by 64225, so more elapsed time moves the camera further. A step of 3300 from
            // a zero remainder loops twice, leaves 678, and gives an X factor near 61241, closing
            // about 6.6 percent of the gap. A step under 1311 leaves both factors at 1.0 and the
            // camera still.
            while (camTime > 1311)
            {
                factorX = ResourceManager.fixedMul(factorX, 63352);
                factorY = ResourceManager.fixedMul(factorY, 64225);
                camTime -= 1311;
            }
            cameraTimer = camTime;
            camTargetX = lerp(smoothedCamX, camTargetX, factorX);
            if (followY != 0)
            {
                pivotY = lerp(smoothedCamY, pivotY, factorY);
            }
        }
        else
        {
            cameraTimer = 0;
        }
        // Look-ahead clamp, applied after smoothing.
        if (camTargetX > pivotX + lookAheadRange)
        {
            camTargetX = pivotX + lookAheadRange;
        }
        else if (camTargetX < pivotX - lookAheadRange)
        {
            camTargetX = pivotX - lookAheadRange;
        }
        // A 442 by 150 band centred horizontally at the bottom of the screen; (screenWidth - 442)
        // >> 1 is -101 on a 240-wide screen.
        trackView.setBounds(GameCanvas.screenWidth - 442 >> 1, GameCanvas.screenHeight - 150, 442, 150);
        // 10944512 is 167 in 16.16, so a target of trackHalfWidth maps to about 167 pixels.
        int ratioX = ResourceManager.fixedDiv(10944512, trackHalfWidth);
        cameraX = ResourceManager.fixedMul(camTargetX, ratioX) >> 16;
        boolean clamped = true;
        if (cameraX > maxCameraX)
        {
            cameraX = maxCameraX;
        }
        else if (cameraX < -maxCameraX)
        {
            cameraX = -maxCameraX;
        }
        else
            clamped = false;
        // When clamped, smoothedCamX is recomputed from the clamped pixels, so smoothing restarts
        // from where the camera actually is.
        if (clamped)
        {
            smoothedCamX = ResourceManager.fixedDiv(cameraX << 16, ratioX);
        }
        else
        {
            smoothedCamX = camTargetX;
        }
        // 982917 is about 15 in 16.16, so a height of 2.0 gives 29 pixels after truncation.
        cameraY = ResourceManager.fixedMul(pivotY, 982917) >> 16;
        // Pinned to maxCameraY and then to 0, so a negative maxCameraY leaves cameraY at 0.
        if (cameraY > maxCameraY)
        {
            cameraY = maxCameraY;
        }
        if (cameraY < 0)
        {
            cameraY = 0;
        }
        // Converted back to world units with the same 1/15 factor.
        smoothedCamY = ResourceManager.fixedMul(cameraY << 16, 4370);
        // A rising height moves the band down on screen.
        trackView.top += cameraY;
        mapView.copyFrom(trackView);
        mapView.left -= cameraX;
    }

    /**
     * Moves from a toward b by 1 - factor: factor 65536 returns a, and 0 returns b. With a = 0, b
     * = 100.0 and factor 0.75, the result is 25.0.
     */
    public static final int lerp(int a, int b, int factor)
    {
        return a + ResourceManager.fixedMul(b - a, 65536 - factor);
    }

    /**
     * Returns the horizontal pixel centre of the holder's current sprite frame relative to its
     * origin, or 0 when there is no holder. It also advances the sprite's animation time, the same
     * way drawCarsInHalf does.
     */
    public static final int getSelectedSpriteCenterX()
    {
        Unit car = selectedCar;
        if (car == null) return 0;
        int frameIndex = car.phase;
        boolean flipX;
        // Facing follows the sign of velocity, except in states 6 and 13, where facingRight
        // decides.
        if (car.state != 6 && car.state != 13)
        {
            flipX = car.velocity.x < 0;
        }
        else
        {
            flipX = !car.facingRight;
        }
        int direction = flipX ? 1 : 0;
        // Team 0's sprite is used for measuring, whatever the holder's team.
        Sprite s = carSprites[0][direction][frameIndex];
        s.setFlipX(flipX);

        // Cars that can act animate from their startTick; the others show frame 0.
        if (!animating || selectedCar == car)
        {
            if (car.canAct())
            {
                s.setSequence(0, car.startTick);
                s.updateTime(gameTime);
            }
            else
            {
                s.setSequence(0, 0);
                s.updateTime(0);
            }
        }
        // 52 is subtracted from the frame's x origin, mirrored when the sprite is flipped;
        // drawCarsInHalf uses the same offset.
        int originX = s.data.originX[s.frameIndex] - 52;
        if (flipX)
            originX = -originX;
        s.computeAlignedBounds(scratchRect, originX, 0);
        int stepX = 0;
        if (car == selectedCar)
            stepX = scratchRect.left + (scratchRect.width >> 1);
        return stepX;
    }

    /**
     * Maps a world point onto the 442-pixel track picture. z sets the row between 10 and 77
     * through a bent depth curve, x sets the column around 221 with a scale that grows with depth,
     * and height y lifts the point.
     */
    private static void projectToScreen(Vec3 point, Rect dest)
    {
        int widthAtFront = 9306112;
        int widthAtBack = 12451840;
        // t is the depth fraction: z = -trackHalfLength gives 0, and z = 0 gives 32766, just under
        // 0.5.
        int t = ResourceManager.fixedMul(point.z + trackHalfLength, 4300);
        int depthFactor;
        // Two straight pieces meet at depth 0.5, where the factor is 28440. z = 0 therefore lands
        // on row 10 + 28440 * 67 / 65536, which truncates to 29, the middle gauge row in
        // drawTrackLines.
        if (t > 32768)
        {
            depthFactor = ResourceManager.fixedMul(t - 32768 << 1, 37095) + 28440;
        }
        else
        {
            depthFactor = ResourceManager.fixedMul(t << 1, 28440);
        }
        // Horizontal pixels per unit are interpolated along depth. At x = trackHalfWidth this
        // gives about 142 pixels at t = 0 and about 190 at t = 1 either side of column 221. These
        // match the gauge lines from 79 to 363 and from 31 to 411 in drawTrackLines, so a
        // projected point lands on the drawn track outline.
        int shearFactor = ResourceManager.fixedMul(ResourceManager.fixedMul(widthAtFront, 65536 - t)
                + ResourceManager.fixedMul(widthAtBack, t), 5119);
        dest.left = 221 + ResourceManager.fixedTruncate(ResourceManager.fixedMul(point.x, shearFactor));
        // 4390912 is 67 in 16.16, so a depthFactor from 0 to 1 spreads over rows 10 to 77.
        dest.top = 10 + ResourceManager.fixedTruncate(ResourceManager.fixedMul(depthFactor, 4390912));
        dest.width = 4;
        dest.height = 4;
        // Height lifts the point by about 13.9 pixels per unit (913355).
        dest.top -= ResourceManager.fixedTruncate(ResourceManager.fixedMul(point.y, 913355));
    }

    /**
     * Projects a world point to canvas pixels through trackView and cameraX, writes them to result
     * as fixed point, and reports whether they fall inside the canvas. result is written even when
     * the answer is false.
     */
    private static boolean isOnScreen(Vec3 point, PoolItem result)
    {
        projectToScreen(point, scratchRect);
        int x = scratchRect.left + trackView.left - cameraX;
        // 61 pixels below the band top.
        int y = scratchRect.top + (trackView.top + 61);
        result.x = x << 16;
        result.y = y << 16;
        if ((x < 0) || (y < 0) || (x >= GameCanvas.getCanvasWidth()) || (y >= GameCanvas.getCanvasHeight()))
            return false;
        return true;
    }

    /**
     * The same projection with the point clamped to the canvas edges; it always returns true.
     */
    private static boolean clampToScreen(Vec3 point, PoolItem result)
    {
        projectToScreen(point, scratchRect);
        int x = scratchRect.left + trackView.left - cameraX;
        int y = scratchRect.top + (trackView.top + 61);
        x = ResourceManager.clamp(x, 0, GameCanvas.getCanvasWidth() - 1);
        y = ResourceManager.clamp(y, 0, GameCanvas.getCanvasHeight() - 1);
        result.x = x << 16;
        result.y = y << 16;
        return true;
    }

    /**
     * Clears held steering and tap and hold timing, and turns flag 32 off on the player car if
     * there is one.
     */
    public static final void resetInput()
    {
        steerInputMask = 0;
        tapTime = 0;
        tapStartTime = 0;
        brakeProgress = 0;
        if (playerCar != null)
        {
            playerCar.applyFlags(32, gameTime, false);
        }
    }

    /**
     * Updates the steering bits for a key press or release; with mask 0 it just re-applies the
     * held keys. Along the way it turns a fire press older than 500 ms into a hold. Then, unless
     * input is locked, it sets the player car's target one unit away in the held directions.
     */
    private static void setSteerInput(int mask, boolean apply)
    {
        // Any real press marks the player car blocked, which the code below requires before
        // steering is applied.
        if ((mask != 0) && (apply)) playerCar.blocked = true;
        // For an unblocked car only a release is recorded; presses and refreshes stop here.
        if (!playerCar.blocked)
        {
            if (mask == 0) return;
            if (!apply) steerInputMask &= ~mask;
            return;
        }
        if (apply)
        {
            steerInputMask |= mask;
        }
        else
        {
            steerInputMask &= ~mask;
        }
        // Long fire press: if the player car holds the body and is not in state 5 or 6, flag 1 is
        // applied and brake charging starts. tapTime is cleared either way, so the later release
        // is not a tap.
        if (tapTime > 0 && gameTime - tapTime > 500)
        {
            if (playerCar.state != 6 && playerCar.state != 5)
            {
                if (selectedCar != null && selectedCar == playerCar)
                {
                    playerCar.applyFlags(1, gameTime, true);
                    tapStartTime = gameTime;
                    brakeProgress = 0;
                }
            }
            tapTime = 0;
        }
        // Steering bits are still recorded while input is locked, but the target does not move.
        if (inputLocked) return;
        if (steerInputMask != 0)
        {
            // deltaL is one unit along -x and deltaR one unit along -z; adding or subtracting them
            // moves the target.
            Vec3 deltaL = ResourceManager.acquireVector3(-65536, 0, 0);
            Vec3 deltaR = ResourceManager.acquireVector3(0, 0, -65536);
            Vec3 steerTarget = ResourceManager.acquireVector();
            steerTarget.copyFrom(playerCar.position);
            // Bits 0x51 move the target toward -x, 0xA2 toward +x, 0x34 toward -z and 0xC8 toward
            // +z. Keys 4 and 2 held together (mask 5) give -x and -z, a diagonal.
            if ((steerInputMask & 0x51) != 0)
            {
                steerTarget.add(deltaL);
            }
            else if ((steerInputMask & 0xA2) != 0)
            {
                steerTarget.subtract(deltaL);
            }
            if ((steerInputMask & 0x34) != 0)
            {
                steerTarget.add(deltaR);
            }
            else if ((steerInputMask & 0xC8) != 0)
            {
                steerTarget.subtract(deltaR);
            }
            playerCar.setTarget(steerTarget);
            // Returns the three vectors taken from the pool above.
            ResourceManager.adjustVectorPool(3);
            playerCar.applyFlags(32, gameTime, true);
        }
        else
        {
            playerCar.applyFlags(32, gameTime, false);
        }
    }

    public static final void setSide(int side)
    {
        previousSide = currentSide;
        currentSide = side;
    }

    /**
     * Position test used by computeDistanceScore, where a point inside the grid zone scores 0.
     */
    public static final boolean isInGrid(Vec3 point)
    {
        // Inside the grid means beyond gridEdgeX - 16384 on x, on either side, and closer than
        // gridLimitZ to the centre on z.
        if (Math.abs(point.x) > gridEdgeX - 16384 && Math.abs(point.z) < gridLimitZ)
            return true;

        return false;
    }

    /**
     * Gives the body to car: it releases the previous holder, makes car's team current and sets
     * raceState to -1. On a team change the countdown restarts and the boost gauge moves to the
     * new team. Finally it updates player control, car modes and the name label.
     */
    public static final void selectCar(Unit car)
    {
        readyFlag = false;
        Unit oldSelected = selectedCar;
        selectedCar = car;
        targetCar = null;
        ignoredCar = null;
        if (oldSelected != null)
        {
            oldSelected.setState(0, gameTime);
        }
        // setSide records previousSide, which the team-change test below needs.
        setSide(car.team);
        setRaceState(-1);

        if (currentSide != previousSide)
        {
            resetTimers(true);
            if (previousSide != -1)
            {
                // The new team inherits the old team's gauge, so a boost follows the body; the old
                // team goes back to 65536.
                boostGauges[currentSide] = boostGauges[previousSide];
                boostGauges[previousSide] = 65536;
            }
        }
        // On the player's team, control follows the holder, or goes to slot 0 when the holder is a
        // mode-3 restart taker.
        if (car.team == playerSide)
        {
            if (selectedCar.mode == 3)
                setFollowTarget(cars[playerSide][0]);
            else
                setFollowTarget(selectedCar);
        }
        // The holder's team goes to mode 0 unless the holder is in mode 3, and the other team goes
        // to mode 1.
        for (int k = 0; k < 3; k++)
        {
            if (selectedCar.mode != 3)
                cars[currentSide][k].setMode(0);

            cars[1 - currentSide][k].setMode(1);
        }

        // carSelected lets the countdown in updateGame run.
        queueCarFlash(selectedCar);
        carSelected = true;
    }

    /**
     * Starts a state-0 arc from startPos toward arcPoint for target; on arrival updateGame hands
     * target the body.
     */
    public static final void beginLaunch(Vec3 startPos, Vec3 arcPoint, Vec3 velocity,
                                          Unit target, int power, int spread)
    {
        targetCar = target;
        // A target already in state 13 keeps its state.
        if (targetCar.state != 13)
            targetCar.setState(3, gameTime);

        prevPosition.copyFrom(startPos);
        carPosition.copyFrom(prevPosition);
        carVelocity.copyFrom(velocity);
        targetPosition.copyFrom(arcPoint);
        // At least 1, because computeLaunchForce divides by it.
        launchPower = Math.max(power, 1);
        launchSpread = spread;
        setRaceState(0);
    }

    /**
     * Starts a state-1 arc that scores or misses on arrival, and the other team tries to intercept
     * it.
     */
    public static final void beginSprint(Vec3 startPos, Vec3 target, Vec3 velocity,
                                          Unit activeCar, int power, int spread, boolean sprint)
    {
        prevPosition.copyFrom(startPos);
        carPosition.copyFrom(prevPosition);
        carVelocity.copyFrom(velocity);
        targetPosition.copyFrom(target);
        launchPower = Math.max(power, 1);
        launchSpread = spread;
        // Computed before setRaceState(1), which clears selectedCar, because computeDistanceScore
        // needs the holder for its stat.
        launchDistance = computeDistanceScore(carPosition, targetPosition);
        sprintMode = sprint;
        setRaceState(1);
        resetOpponents();
    }

    /**
     * Repositions the body and its arc without changing raceState.
     */
    public static final void setTargetPositions(Vec3 start, Vec3 target, Vec3 velocity)
    {
        prevPosition.copyFrom(start);
        carPosition.copyFrom(prevPosition);
        carVelocity.copyFrom(velocity);
        targetPosition.copyFrom(target);
    }

    /**
     * Sets crashed only while the player car holds the body.
     */
    public static final void markPlayerCrash()
    {
        if (selectedCar == playerCar)
        {
            crashed = true;
        }
    }

    /**
     * Calls tryIntercept on each car of the team that does not hold.
     */
    public static final void resetOpponents()
    {
        for (int i=0; i<3; i++) cars[1 - currentSide][i].tryIntercept();
    }

    /**
     * Success percentage for a state-1 arc. It is 0 inside the grid zone or with no holder.
     * Otherwise it is 50 plus the holder's column-4 stat, scaled down linearly with the distance
     * to the target and never below 5.
     */
    public static final int computeDistanceScore(Vec3 position, Vec3 target)
    {
        if (!isInGrid(position) && selectedCar != null)
        {
            int control = 50 + getCarStat(selectedCar, 4);
            scratchVector.setDifference(target, position);
            int distance = Math.min(scratchVector.length(), trackHalfWidth);
            // A column 4 of 80 gives 130. At half of trackHalfWidth that becomes 65; at
            // trackHalfWidth or beyond it becomes 0 and is raised to 5. Values above 100 make
            // every roll succeed.
            return Math.max(5, (control * (trackHalfWidth - distance)) / trackHalfWidth);
        }
        return 0;
    }

    /**
     * Returns frame 0..7: +4 when the car's team is boosting, +1 for the non-player team, and +2
     * for the holder when getShotState is 6.
     */
    private static int getNameTagFrame(Unit car)
    {
        int frame = isBoosting(car.team) ? 4 : 0;
        if (car.team != playerSide) frame++;

        if (car == selectedCar && car.getShotState() == 6) frame += 2;
        return frame;
    }

    /**
     * Handles a tap. A holding teammate follows the player car, or a holding player car follows
     * the focus teammate. The holder then gets flag 4, except a mode-3 holder that has flag 0x20
     * or is off its start spots. Nothing happens while cooldownTimer runs or when the player's
     * team does not hold.
     */
    private static void resolveTapAfterLaunch() throws IOException
    {
        if (cooldownTimer > 0) return;
        if (selectedCar == null || selectedCar.team != playerSide) return;

        if (selectedCar != playerCar)
        {
            selectedCar.setFollow(playerCar);
        }
        else if (selectedSlot < 0)
        {
            return;
        }
        else
        {
            // Needs a focus car; with selectedSlot at -1 the method has already returned above.
            Unit lastCar = cars[playerSide][selectedSlot];
            selectedCar.setFollow(lastCar);
        }
        int x = selectedCar.position.x;
        int y = selectedCar.position.z;
        int absX = Math.abs(x);
        // A restart taker's tap stops the countdown by clearing carSelected.
        if (selectedCar.mode == 3)
        {
            carSelected = false;
        }
        // Start spots are matched exactly: |x| equal to trackHalfWidth + 32768 with z equal to
        // 131072, or the kick-off spot set in initCars.
        if (selectedCar.mode != 3 || ((selectedCar.flags & 0x20) == 0
                && (absX == trackHalfWidth + 32768 && y == 131072
                || (x == -32768 && y == -trackHalfLength - 8192))))
        {
            selectedCar.applyFlags(4, gameTime, true);
        }
    }

    /**
     * Starts a boost on car. It applies flag 4194304, restarts the countdown at 24000 ms and
     * starts the boost animation. The current team's gauge is set to 81920, above 65536 so
     * isBoosting holds, and its nitro gauge is emptied.
     */
    public static final void startBoost(Unit car)
    {
        car.applyFlags(4194304, gameTime, true);
        timeLeft = 24000;
        animating = true;
        boostGauges[currentSide] = 81920;
        nitroGauges[currentSide] = 0;
    }

    /**
     * Arc height for the remaining distance: fixedSin of 205887 times distance / launchPower,
     * scaled by launchSpread; 0 when launchPower is 0.
     */
    public static final int computeLaunchForce(int distance)
    {
        if (launchPower == 0) return 0;

        return ResourceManager.fixedMul(ResourceManager.fixedSin(
                ResourceManager.fixedMul(205887, ResourceManager.fixedDiv(distance, launchPower))),
                launchSpread);
    }

    /**
     * While loading it draws the overlay with loadStep + loadIndex out of 49. In play it draws the
     * HUD band, then the scene, then the timed hint and status lines and the soft keys.
     */
    public static final void renderFrame(Canvas2 canvas)
    {
        switch (gameState)
        {
            case 0:
                GameCanvas.drawLoadingOverlay(loadStep + loadIndex, 49);
                return;
            case 1:
                if (!hudVisible) return;
                drawHud(canvas);
                System.out.println("*************************************************");
                drawScene(canvas);

                // The hint sits three text lines above the bottom and the status two lines above;
                // both are centred.
                if (gameTime < hintUntilTime)
                {
                    String hintString = GameCanvas.getString(hintTextId);
                    int x = (GameCanvas.screenWidth - font.measureText(hintString)) >> 1;
                    int y = GameCanvas.screenHeight - (font.contentHeight * 3);
                    font.drawText(canvas, hintString, x, y);
                }

                if (gameTime < statusUntilTime)
                {
                    String statusString = GameCanvas.getString(statusTextId);
                    int x = (GameCanvas.screenWidth - font.measureText(statusString)) >> 1;
                    int y = GameCanvas.screenHeight - (font.contentHeight << 1);
                    font.drawText(canvas, statusString, x, y);
                }
                GameFlow.drawSoftKeys(canvas);
                break;
        }
    }

    /**
     * Draws the scrolling background strips and the track outline, then cars behind the side
     * panels, the panels themselves, and the cars in front. The canvas is shifted up by
     * speedStripB's height throughout and shifted back at the end.
     */
    private static void drawHud(Canvas2 canvas)
    {
        // Top of the 88-pixel track band; the strips sit above it.
        int pivotY = mapView.top + mapView.height - 88;
        int y = pivotY - speedStripA.getHeight();
        int pivotX = mapView.left;
        // Twelve strip tiles, centred on the canvas and scrolled with cameraX.
        int totalWidth = speedStripA.getWidth() * 12;

        canvas.fillRect(0, 0, 240, 24, 660000);
        int stripTop = y - speedStripB.getHeight();
        for (int i = 0; i < 12; i++)
        {
            int stripX = ((GameCanvas.getCanvasWidth() - totalWidth >> 1) + (i * speedStripA.getWidth()) - cameraX);
            canvas.drawImage(speedStripB, stripX, stripTop + speedStripA.getHeight() + 88);
            canvas.drawImage(speedStripA, stripX, stripTop);
        }
        canvas.translate(0, -speedStripB.getHeight());
        drawTrackLines(canvas, pivotX, pivotY);

        // When the current team could boost, an icon marks the track centre (0, 0, 0).
        if (!isBoosting(currentSide) && isNitroReady(currentSide))
        {
            scratchVector.set(0, 0, 0);
            isOnScreen(scratchVector, screenPoint);
            int iconX = ResourceManager.fixedToInt(screenPoint.x) - (steerIcon.getWidth() >> 1);
            int iconY = ResourceManager.fixedToInt(screenPoint.y) - (steerIcon.getHeight() >> 1);
            canvas.drawImage(steerIcon, iconX, iconY);
        }
        drawCarsInHalf(canvas, true);
        // With no holder, an arrow marks the free body.
        if (selectedCar == null)
        {
            isOnScreen(carPosition, screenPoint);
            int arrowX = ResourceManager.fixedToInt(screenPoint.x) - (arrowIcon.getWidth() >> 1);
            int arrowY = ResourceManager.fixedToInt(screenPoint.y) - (arrowIcon.getHeight() >> 1);
            canvas.drawImage(arrowIcon, arrowX, arrowY);
        }

        carIconSprite.updateTime(gameTime);
        int panelW = rightPanel.getWidth();
        int panelH = rightPanel.getHeight();
        // Panels sit at each grid slot at height 199753. Team 0's panel is mirrored and shifted so
        // that its 27-pixel inner edge lines up, and team 1's is drawn plain. Each panel gets the
        // position icon.
        for (int i = 0; i < 2; i++)
        {
            tmpVector.set(getGridSlot(i == 0).x, 199753, 0);
            isOnScreen(tmpVector, screenPoint);
            int dX = screenPoint.x >> 16;
            int dY = screenPoint.y >> 16;
            dY -= 14;
            if (i == 0)
            {
                dX -= (panelW - 1 - 27);
            }
            else
            {
                dX -= 27;
            }
            scratchRect.setBounds(0, 0, panelW, panelH);
            drawRect.setBounds(dX, dY, panelW, panelH);
            if (i == 0)
            {
                canvas.drawPartImageFlags(rightPanel, drawRect.left, drawRect.top, drawRect.width, drawRect.height, scratchRect.left, scratchRect.top, Integer.MIN_VALUE);
                carIconSprite.drawTo(canvas,
                        drawRect.left + scratchRect.width + (rightPanel.getWidth() - scratchRect.width) - carIconSprite.getWidth() - 23,
                        drawRect.top + 14);
            }
            else
            {
                canvas.drawPartImage(leftPanel, drawRect.left, drawRect.top, drawRect.width, drawRect.height, scratchRect.left, scratchRect.top);
                carIconSprite.drawTo(canvas,
                        drawRect.left - (leftPanel.getWidth() - scratchRect.width) + 23,
                        drawRect.top + 14);
            }
        }

        // Front-half cars are drawn last so they overlap the panels.
        drawCarsInHalf(canvas, false);
        canvas.translate(0, speedStripB.getHeight());
    }

    /**
     * Draws cars in one half of the track. backHalf true takes z < 0 and false takes the rest.
     * drawHud calls it before and after the side panels so cars on each half layer correctly
     * around them.
     */
    private static void drawCarsInHalf(Canvas2 canvas, boolean backHalf)
    {
        // Collects the cars in one half, sorts them by ascending z, and draws in two passes: name
        // tags first, then sprites, so sprites cover tags. Smaller z projects higher on screen, so
        // farther cars are drawn first.
        for (int k = 0; k < 6; k++) sortIndices[k] = -1;
        int count = 0;
        for (int i = 0; i < 2; i++)
        {
            int j = 0;
            while (j < 3)
            {
                int ins = 0;
                Unit car = cars[i][j];

                // backHalf true takes cars with z < 0.
                if (car.position.z < 0 == backHalf)
                {
                    count++;
                    while ((sortIndices[ins] > -1) && (sortKeys[ins] < car.position.z)) ins++;
                    // Shifts larger keys one place right and inserts the car; six slots hold every
                    // car.
                    for (int m = 5; m > ins; m--)
                    {
                        sortIndices[m] = sortIndices[m - 1];
                        sortKeys[m] = sortKeys[m - 1];
                    }
                    sortIndices[ins] = i * 3 + j;
                    sortKeys[ins] = car.position.z;
                }
                j++;
            }
        }

        // Pass 0 draws tags and pass 1 draws sprites.
        for (int pass = 0; pass < 2; pass++)
        {
            for (int k = 0; k < count; k++)
            {
                int side = sortIndices[k] / 3;
                Unit car = cars[side][sortIndices[k] % 3];

                int tagFrame = -1;
                if (pass == 0)
                {
                    // First pass draws the name tags
                    if (car != playerCar && (car != selectedCar || selectedCar.team == playerSide))
                    {
                        // Other cars get a tag only when the player holds the body and the car is
                        // the focus teammate.
                        if (playerCar != selectedCar || car != getFocusCar()) continue;
                        // Frame 8 of the name tag marks the focus car. getNameTagFrame covers 0..7.
                        tagFrame = 8;
                    }
                    else
                    {
                        tagFrame = getNameTagFrame(car);
                    }
                }

                // The sprite position uses the car's progress as its height.
                tmpVector.set(car.position.x, car.progress, car.position.z);
                isOnScreen(tmpVector, screenPoint);
                int x = ResourceManager.fixedToInt(screenPoint.x);
                int y = ResourceManager.fixedToInt(screenPoint.y);
                // Direction 1 when moving left, drawn flipped.
                int direction = car.velocity.x < 0 ? 1 : 0;
                int phase = car.phase;
                Sprite s = carSprites[side][direction][phase];
                s.setFlipX(direction == 1);
                // During the boost animation, other cars keep their current frame. Otherwise cars
                // that can act animate from startTick and the rest show frame 0.
                if (animating && selectedCar != car) ;
                else if (car.canAct())
                {
                    s.setSequence(0, car.startTick);
                    s.updateTime(gameTime);
                }
                else
                {
                    s.setSequence(0, 0);
                    s.updateTime(0);
                }

                FrameData data = s.data;
                int frameIndex = s.frameIndex;
                // The frame origin, relative to 52 and 66, places the sprite; x is mirrored along
                // with the sprite.
                int subX = data.originX[frameIndex] - 52;
                int subY = data.originY[frameIndex] - 66;
                if (direction == 1) subX *= -1;
                if (pass == 0)
                {
                    // No player tag is drawn while input is locked.
                    if (car == playerCar && inputLocked) continue;
                    s.computeAlignedBounds(scratchRect, x + subX, y + subY);
                    int nameX = scratchRect.left + (scratchRect.width >> 1);
                    // The tag is centred on the sprite's bounds, on the row of the car's ground
                    // position.
                    tmpVector.copyFrom(car.position);
                    isOnScreen(tmpVector, screenPoint);
                    int nameY = ResourceManager.fixedToInt(screenPoint.y);
                    nameTagSprite.drawPart(canvas, nameX, nameY, tagFrame);
                }
                else
                {
                    s.drawTo(canvas, x + subX, y + subY);
                    if (car == selectedCar)
                    {
                        // The arrow icon marks the holder when the frame's x origin is nonzero,
                        // offset by its sub-origin.
                        if (data.originX[s.frameIndex] != 0)
                        {
                            canvas.drawImage(arrowIcon, x + subX - data.subOriginX[0], y + subY - data.subOriginY[0]);
                        }
                        // In phase 9, arrowSprite's anchor for the current time places a second
                        // arrow icon, mirrored with the car.
                        if (phase == 9)
                        {
                            arrowSprite.setSequence(0, car.startTick);
                            arrowSprite.updateTime(gameTime);
                            data = arrowSprite.data;
                            int iconX = data.anchorX[arrowSprite.frameIndex];
                            short iconY = data.anchorY[arrowSprite.frameIndex];
                            if (direction == 1) iconX *= -1;
                            if (iconX != 0 || iconY != 0)
                            {
                                canvas.drawImage(arrowIcon, x + subX + iconX, y + subY + iconY);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * During the boost animation it only draws top and bottom bars, each an eighth of the canvas
     * high. Otherwise it draws teammate markers, name labels and an edge arrow for an off-screen
     * player car. Then come the clipped HUD frame with gauges, scores, bonus, brake bar and
     * warning, and finally the countdown digits.
     */
    private static void drawScene(Canvas2 canvas)
    {
        if (animating)
        {
            Rect topRect = ResourceManager.acquireRect4(
                    0, 0, GameCanvas.getCanvasWidth(), GameCanvas.getCanvasHeight() >> 3);
            Rect bottomRect = ResourceManager.acquireRect4(
                    0, GameCanvas.getCanvasHeight() - (GameCanvas.getCanvasHeight() >> 3),
                    GameCanvas.getCanvasWidth(), GameCanvas.getCanvasHeight() >> 3);
            canvas.fillRect(topRect, -16777216);
            canvas.fillRect(bottomRect, -16777216);
            ResourceManager.adjustRectPool(2);
            return;
        }
        canvas.translate(0, -speedStripB.getHeight());
        // When the player holds the body, the first teammate in state 13 with finished set gets
        // two markers, one at its own spot and one at the player's spot, both placed by the
        // teammate's label.
        if (playerCar == selectedCar)
        {
            for (int i = 0; i < 3; i++)
            {
                Unit teammate = cars[playerSide][i];
                if (teammate.state != 13 || teammate == playerCar || !teammate.finished) continue;
                tmpVector.copyFrom(teammate.position);
                tmpVector.y = teammate.progress + 131072;
                if (!isOnScreen(tmpVector, screenPoint)) clampToScreen(tmpVector, screenPoint);
                buildCarLabel(teammate, 0, screenPoint, screenPosOut);
                canvas.drawImage(markerIcon, screenPosOut[0] - 1, screenPosOut[1] - 1);
                tmpVector.copyFrom(playerCar.position);
                tmpVector.y = playerCar.progress + 131072;
                if (!isOnScreen(tmpVector, screenPoint)) clampToScreen(tmpVector, screenPoint);
                buildCarLabel(teammate, 0, screenPoint, screenPosOut);
                canvas.drawImage(markerIcon, screenPosOut[0] - 1, screenPosOut[1] - 1);
                break;
            }
        }
        // Name labels are drawn while the flash timers run.
        if (flashCarTimer > 0)
        {
            drawCarLabel(canvas, cars[playerSide][flashCarIndex]);
        }
        if (otherFlashTimer > 0)
        {
            drawCarLabel(canvas, cars[1 - playerSide][otherFlashIndex]);
        }
        // When the player car is off the canvas, an arrow is drawn at the clamped edge point.
        if (playerCar != null)
        {
            scratchVector.copyFrom(playerCar.position);
            scratchVector.y = playerCar.progress;
            if (!isOnScreen(scratchVector, screenPoint))
            {
                if (clampToScreen(scratchVector, screenPoint))
                {
                    drawEdgeArrow(canvas, playerCar, screenPoint);
                }
                else
                {
                    screenPoint.set(
                            ResourceManager.intToFixed(GameCanvas.getCanvasWidth()) >> 1,
                            ResourceManager.intToFixed(GameCanvas.getCanvasHeight()));
                    drawEdgeArrow(canvas, playerCar, screenPoint);
                }
            }
        }
        canvas.translate(0, speedStripB.getHeight());
        // HUD drawing is clipped to the HUD area and skipped when that area is outside the clip;
        // restore is called on both branches.
        scratchRect.setBounds(hudX, 0, hudWidth, panelHeight);
        canvas.save();
        if (canvas.intersectsClip(scratchRect))
        {
            canvas.drawImage(hudFrame, hudX, hudY);
            // Left edges of the two gauge bars.
            int barX[] = new int[2];
            barX[0] = 61;
            barX[1] = 129;
            canvas.drawImage(cornerLeft, hudX + 0, hudY + 0);
            canvas.drawImage(cornerRight, scoreX - 0, hudY + 0);

            int x, y, w;
            Image fillIcon, framePart;
            for (int i = 0; i < 2; i++)
            {
                fillIcon = i == 0 ? sideIconA : sideIconB;
                framePart = i == 0 ? barIconA : barIconB;
                // The current team's energy bar: a fraction of boostCap while boosting, otherwise
                // nitro plus pending energy as a fraction of the threshold. Team 1's bar grows
                // from the right.
                if ((i == currentSide) && (boostAmount > 0))
                {
                    int max = isBoosting(currentSide) ? boostCap : F_BOOST_THRESHOLD;
                    int value = (isBoosting(currentSide) ? 0 : nitroGauges[i]) + boostAmount;
                    if (value < max)
                    {
                        // For example, a width of 60 and a value of 25000 out of 50000 gives 30,
                        // and team 1's bar then starts at 129 + 30.
                        w = (value * framePart.getWidth()) / max;
                        if (i == 0)
                        {
                            x = barX[i];
                        } else
                        {
                            x = barX[i] + (framePart.getWidth() - w);
                        }
                    } else
                    {
                        x = barX[i];
                        w = framePart.getWidth();
                    }
                    scratchRect.setBounds(x, 8, w, framePart.getHeight());
                    canvas.save();
                    if (canvas.intersectsClip(scratchRect))
                    {
                        canvas.drawImage(framePart, barX[i], 8);
                    }
                    canvas.restore();
                }
                // Nitro bars are shown when not boosting; a full bar alternates between its two
                // images every 512 ms.
                if (!isBoosting(currentSide))
                {
                    if (nitroGauges[i] < F_BOOST_THRESHOLD)
                    {
                        w = (nitroGauges[i] * fillIcon.getWidth()) / F_BOOST_THRESHOLD;
                        if (i == 0)
                        {
                            x = barX[i];
                        } else
                        {
                            x = barX[i] + (fillIcon.getWidth() - w);
                        }
                    } else
                    {
                        x = barX[i];
                        w = fillIcon.getWidth();
                    }

                    scratchRect.setBounds(x, 8, w, fillIcon.getHeight());
                    canvas.save();

                    if ((isNitroReady(i)) && ((ResourceManager.elapsedMillis() >> 9 & 1) != 0))
                    {
                        fillIcon = framePart;
                    }
                    if (canvas.intersectsClip(scratchRect))
                    {
                        canvas.drawImage(fillIcon, barX[i], 8);
                    }
                    canvas.restore();
                }
            }
            // While boosting, four short lines and the position sprite mark the boost.
            if (isBoosting(currentSide))
            {
                canvas.drawLine(45, 11, 45, 17, -16777216);
                canvas.drawLine(61, 17, 61, 23, -16777216);
                canvas.drawLine(GameCanvas.getCanvasWidth() - 45, 11,
                        GameCanvas.getCanvasWidth() - 45, 17, -16777216);
                canvas.drawLine(GameCanvas.getCanvasWidth() - 61, 17,
                        GameCanvas.getCanvasWidth() - 61, 23, -16777216);
                positionSprite.updateTime(gameTime);
                positionSprite.drawTo(canvas,
                        GameCanvas.getCanvasWidth() >> 1,
                        hudY + positionSprite.getHeight() - 1);
            }
            String str;
            for (int i = 0; i < 2; i++)
            {
                // Scores: team 0's is right-aligned 15 pixels left of centre, and team 1's starts
                // 15 pixels right of centre.
                str = Integer.toString(lapCounts[i]);
                System.out.println(new StringBuffer("string number").append(str).toString());
                if (i == 0)
                {
                    int textWidth = measureText(numberFont, str);
                    drawText(canvas, numberFont, str, (GameCanvas.screenWidth >> 1) - 15 - textWidth, 2);
                }
                else
                {
                    drawText(canvas, numberFont, str, (GameCanvas.screenWidth >> 1) + 15, 2);
                }
            }
            // bonusLevel 1..3 uses frames 0..2, drawn beside the current team's bar.
            if (bonusLevel > 0)
            {
                y = 22 + (lapSprite.getHeight() >> 1);
                if (currentSide == 0)
                {
                    x = barX[0] - (lapSprite.getWidth() >> 1);
                } else
                {
                    x = barX[1] + sideIconB.getWidth() - (lapSprite.getWidth() >> 1);
                }
                lapSprite.drawPart(canvas, x, y, bonusLevel - 1);
            }

            // Brake bar, shown while the player holds in state 6 and has not crashed, filled to
            // brakeProgress percent.
            if (selectedCar != null && selectedCar == playerCar && (selectedCar.state == 6)
                    && (crashed == false))
            {
                canvas.drawImage(nitroIcon, nitroX, nitroY);

                w = (brakeProgress * nitroFill.getWidth()) / 100;
                scratchRect.setBounds(nitroX + 1, nitroY + 1, w, nitroFill.getHeight());
                canvas.save();
                if (canvas.intersectsClip(scratchRect))
                {
                    canvas.drawImage(nitroFill, nitroX, nitroY);
                }
                canvas.restore();
            }

            // The warning is drawn until the player car returns to state 0 or 1, which clears
            // crashed.
            if (crashed)
            {
                canvas.drawImage(warningIcon, nitroX, nitroY);
                if (playerCar.state == 0 || playerCar.state == 1) crashed = false;
            }
            canvas.restore();
        } else
        {
            canvas.restore();
        }

        // Whole seconds: 24000 gives tens 2 and units 4.
        int tens = timeLeft / 10000;
        int units = timeLeft % 10000 / 1000;
        // Under 10 s the units digit blinks every 512 ms; below 1 s nothing is drawn.
        if ((timeLeft < 10000) && (units > 0))
        {
            if ((ResourceManager.elapsedMillis() >> 9 & 1) != 0)
                drawGlyph(canvas, timerSprite, units, digitX, digitY);
        } else if (tens > 0)
        {
            // Two digits, centred on digitX.
            drawGlyph(canvas, timerSprite, tens, digitX - (numberFont.getFrameWidth(0) >> 1), digitY);
            drawGlyph(canvas, timerSprite, units, digitX + (numberFont.getFrameWidth(0) >> 1), digitY);
        }
    }

    /**
     * Draws a car's name without the text before its first '.', positioned by buildCarLabel from a
     * point below the car.
     */
    private static void drawCarLabel(Canvas2 canvas, Unit car)
    {
        tmpVector.copyFrom(car.position);
        // A y of -1.0 lowers the projected point by about 13 pixels.
        tmpVector.y = -65536;
        if (!isOnScreen(tmpVector, screenPoint)) clampToScreen(tmpVector, screenPoint);
        String str = buildCarLabel(car, 0, screenPoint, screenPosOut).toString();
        // buildCarLabel returns the initial, a '.', then the name, so this leaves just the name.
        str = str.substring(str.indexOf(".") + 1);
        canvas.setAlpha(255);
        canvas.graphics.drawString(str, screenPosOut[0] - 1, screenPosOut[1] - 1, 0);
    }

    /**
     * Returns the glyph width plus 1 pixel.
     */
    private static int drawGlyph(Canvas2 canvas, Sprite sprite, int glyph, int x, int y)
    {
        sprite.drawPart(canvas, x, y, glyph);
        return sprite.getFrameWidth(glyph) + 1;
    }

    /**
     * Handles digit strings only: each char minus '0' is a frame index, so "12" sums the widths of
     * frames 1 and 2.
     */
    private static int measureText(Sprite sprite, String str)
    {
        if (str == null) return 0;
        int length = str.length();

        int totalWidth = 0;
        for (int i = 0; i < length; i++) totalWidth += sprite.getFrameWidth(str.charAt(i) - 48);

        return totalWidth;
    }

    /**
     * Draws digit glyphs left to right, advancing by each glyph's frame width.
     */
    private static void drawText(Canvas2 canvas, Sprite sprite, String str, int x, int y)
    {
        if (str == null) return;
        int length = str.length();
        for (int i = 0; i < length; i++)
        {
            int glyph = str.charAt(i) - 48;
            drawGlyph(canvas, sprite, glyph, x, y);
            x += sprite.getFrameWidth(glyph);
        }
    }

    /**
     * Picks one of four arrow frames by the axis along which the point lies farthest from the
     * canvas centre, and pins the arrow inside the edge. It nudges the arrow by 1 pixel when bit 3
     * of gameTime is set.
     */
    private static void drawEdgeArrow(Canvas2 canvas, Unit car, PoolItem point)
    {
        int frame;

        int x = ResourceManager.fixedToInt(point.x);
        int y = ResourceManager.fixedToInt(point.y);
        // relX and relY are offsets from the centre as fractions of the half-size in 16.16; on a
        // 240-wide canvas, x = 239 gives about 0.99.
        int relX = ResourceManager.intToFixed(x - (GameCanvas.getCanvasWidth() >> 1)) / (GameCanvas.getCanvasWidth() >> 1);
        int relY = ResourceManager.intToFixed(y - (GameCanvas.getCanvasHeight() >> 1)) / (GameCanvas.getCanvasHeight() >> 1);
        int inset = gameTime >> 3 & 1;

        // Frame 1 points right, 3 left, 2 down and 0 up.
        if (Math.abs(relX) > Math.abs(relY))
        {
            if (relX > 0) {
                frame = 1;
                x -= edgeArrowSprite.getFrameWidth(frame) - inset;
            } else {
                frame = 3;
                x += inset;
            }

            y -= edgeArrowSprite.getFrameHeight(frame) >> 1;

            if (y > GameCanvas.screenHeight - edgeArrowSprite.getFrameHeight(frame)) {
                y = GameCanvas.screenHeight - edgeArrowSprite.getFrameHeight(frame);
            }
        }
        else
        {
            if (relY > 0) {
                frame = 2;
                y -= (edgeArrowSprite.getFrameHeight(frame) - inset);
            } else {
                frame = 0;
                y += inset;
            }

            x -= edgeArrowSprite.getFrameWidth(frame) >> 1;

            if (x > GameCanvas.getCanvasWidth() - edgeArrowSprite.getFrameWidth(frame)) {
                x = GameCanvas.getCanvasWidth() - edgeArrowSprite.getFrameWidth(frame);
            }
        }

        edgeArrowSprite.drawPart(canvas, x, y, frame);
    }

    /**
     * Builds the label text from the car's roster name and writes its pixel position to outPos.
     * The label is centred on point, kept within the canvas, and kept 4 pixels below the HUD.
     */
    private static String buildCarLabel(Unit car, int index, PoolItem point, int[] outPos)
    {
        int iconX = ResourceManager.fixedToInt(point.x);
        int iconY = ResourceManager.fixedToInt(point.y);
        int screenX = iconX;
        int screenY = iconY;
        int lineH = font.contentHeight;

        System.out.println("start1");
        // String id 291 plus the car's carData row.
        String str = GameCanvas.getString(291 + getRosterCar(teamTiers[car.team], car.side)).toString();

        System.out.println("start2");
        // indexOf("") is 0, so the result is the first character, a '.', then the whole name:
        // "Abc" becomes "A.Abc".
        str = new StringBuffer(String.valueOf(str.substring(0, 1).toString()))
                .append(".")
                .append(str.substring(str.indexOf(""))).toString();
        System.out.println("start3");
        String label = str;
        System.out.println("start4");

        int frame = index;
        int labelH = edgeArrowSprite.getFrameHeight(frame);
        int labelW = edgeArrowSprite.getFrameWidth(frame);
        int w = font.measureText(label);
        int offset = (labelW - w) >> 1;
        int x;

        // x is centred under the arrow frame. If that would cross the left edge, x is 0; if it
        // would reach the right edge of trackView's width, the label is right-aligned to the
        // canvas.
        if (screenX >= 0 && screenX - (labelW >> 1) >= 0)
        {
            if (screenX + labelW >= trackView.width)
            {
                x = GameCanvas.getCanvasWidth() - labelW;
            }
            else
            {
                x = iconX - (edgeArrowSprite.getFrameWidth(frame) >> 1);
            }
        }
        else
        {
            x = 0;
        }
        // The offset is adjusted so that the text stays on the canvas.
        if (x + offset < 0)
        {
            offset = -x;
        }
        else if ((x + offset + w) > GameCanvas.getCanvasWidth())
        {
            offset -= (x + offset + w - GameCanvas.getCanvasWidth());
        }

        // A point too near the top moves down by one line; one too near the bottom moves up by a
        // label height.
        if (screenY - lineH < 0)
        {
            iconY = lineH;
        }
        else if (screenY + labelH >= GameCanvas.getCanvasHeight())
        {
            iconY = GameCanvas.screenHeight - labelH;
        }
        // Labels stay 4 pixels below the HUD frame.
        int minLabelY = hudHeight + 4;

        outPos[0] = x + offset;
        outPos[1] = iconY - lineH;
        if (outPos[1] < minLabelY)
        {
            outPos[1] = minLabelY;
        }
        return label;
    }

    /**
     * Draws the track outline over the 88-pixel band, scrolled by scrollOffset. The outer
     * trapezoid runs from 79..363 on row 10 to 31..411 on row 77, with a centre line at 221. Boxes
     * and arcs are mirrored about 221 on both sides; for example, 66 mirrors 376.
     */
    private static void drawTrackLines(Canvas2 canvas, int scrollOffset, int speedY)
    {
        scratchRect.setBounds(0, speedY, GameCanvas.screenWidth, 88);
        int col = hudColorsLight[trackIndex];
        canvas.fillRect(scratchRect, hudColorsDark[trackIndex]);

        canvas.drawLine(scrollOffset + 79, speedY + 10, scrollOffset + 363, speedY + 10, col);
        canvas.drawLine(scrollOffset + 31, speedY + 77, scrollOffset + 411, speedY + 77, col);
        canvas.drawLine(scrollOffset + 79, speedY + 10, scrollOffset + 31, speedY + 77, col);
        canvas.drawLine(scrollOffset + 363, speedY + 10, scrollOffset + 411, speedY + 77, col);
        canvas.drawLine(scrollOffset + 221, speedY + 10, scrollOffset + 221, speedY + 77, col);
        canvas.drawLine(scrollOffset + 66, speedY + 29, scrollOffset + 135, speedY + 29, col);
        canvas.drawLine(scrollOffset + 53, speedY + 47, scrollOffset + 128, speedY + 47, col);
        canvas.drawLine(scrollOffset + 135, speedY + 29, scrollOffset + 128, speedY + 47, col);
        canvas.drawLine(scrollOffset + 376, speedY + 29, scrollOffset + 307, speedY + 29, col);
        canvas.drawLine(scrollOffset + 389, speedY + 47, scrollOffset + 314, speedY + 47, col);
        canvas.drawLine(scrollOffset + 307, speedY + 29, scrollOffset + 314, speedY + 47, col);
        canvas.drawArc(scrollOffset + 108, speedY + 29, 47, 18, 90, -185, col);
        canvas.drawArc(scrollOffset + 287, speedY + 29, 47, 18, 90, 185, col);
        canvas.drawLine(scrollOffset + 75, speedY + 16, scrollOffset + 110, speedY + 16, col);
        canvas.drawLine(scrollOffset + 37, speedY + 68, scrollOffset + 80, speedY + 68, col);
        canvas.drawArc(scrollOffset + 65, speedY + 16, 90, 44, 0, 90, col);
        canvas.drawArc(scrollOffset + 5, speedY + 8, 150, 60, 0, -90, col);
        canvas.drawLine(scrollOffset + 367, speedY + 16, scrollOffset + 332, speedY + 16, col);
        canvas.drawLine(scrollOffset + 405, speedY + 68, scrollOffset + 362, speedY + 68, col);
        canvas.drawArc(scrollOffset + 287, speedY + 16, 90, 44, 180, -90, col);
        canvas.drawArc(scrollOffset + 287, speedY + 8, 150, 60, 180, 90, col);
    }

    public static final Unit getPlayerCar()
    {
        return playerCar;
    }

    public static final Unit getSelectedCar()
    {
        return selectedCar;
    }

    public static final void setSelectedCar(Unit c)
    {
        selectedCar = c;
    }

    public static final void setIgnoredCar(Unit c)
    {
        ignoredCar = c;
    }

    public static final boolean isInputLocked()
    {
        return inputLocked;
    }

    public static final int getPlayerSide()
    {
        return playerSide;
    }

    /**
     * Focus teammate from selectedSlot, or null when none has been chosen.
     */
    public static final Unit getFocusCar()
    {
        if (selectedSlot > -1) return cars[playerSide][selectedSlot];
        return null;
    }

    public static final SeekTable getCarAnimation(int index)
    {
        return carAnimations[index];
    }

    /**
     * Above 65536 means boosting; side -1, meaning no team, is never boosting.
     */
    public static final boolean isBoosting(int side)
    {
        if (side == -1) return false;
        if (boostGauges[side] > 65536) return true;
        return false;
    }

    /**
     * Full when at least F_BOOST_THRESHOLD.
     */
    public static final boolean isNitroReady(int side)
    {
        if (side == -1) return false;
        if (nitroGauges[side] >= F_BOOST_THRESHOLD) return true;
        return false;
    }

    public static final boolean isAnimating()
    {
        return animating;
    }

    public static final Unit getCar(int side, int pos)
    {
        return cars[side][pos];
    }

    /**
     * true returns slot 1, the right one; false returns slot 0, the left one.
     */
    public static final Vec3 getGridSlot(boolean rightSide)
    {
        if (rightSide) return gridSlots[1];
        return gridSlots[0];
    }

    /**
     * Finds the car of source's team nearest to location by squared distance. It skips cars in
     * state 9 or 10, ignoredCar, and source itself when ignoreSelf is set. It returns null when
     * every car is skipped, and ties keep the lower slot.
     */
    public static final Unit findNearestCar(Unit source, Vec3 location, boolean ignoreSelf)
    {
        int bestDist = -1;
        Unit result = null;

        for (int k = 0; k < 3; k++)
        {
            Unit candidate = cars[source.team][k];

            if ((candidate.state == 10)
                    || (candidate.state == 9)
                    || ((candidate == source) && (ignoreSelf))
                    || (candidate == ignoredCar)) continue;

            scratchVector.setDifference(location, candidate.position);
            int candidateDist = scratchVector.lengthSq();
            if ((bestDist == -1) || (bestDist > candidateDist))
            {
                bestDist = candidateDist;
                result = candidate;
            }
        }

        return result;
    }

    /**
     * Restarts the countdown and unpauses; resetBoost also clears boostAmount and bonusLevel.
     */
    public static final void resetTimers(boolean resetBoost)
    {
        timeLeft = 24000;
        paused = false;
        if (resetBoost)
        {
            boostAmount = 0;
            bonusLevel = 0;
        }
    }

    public static final int getTimeLeft()
    {
        return timeLeft;
    }

    public static final void setInputLocked(boolean locked)
    {
        inputLocked = locked;
    }

    /**
     * Sets cooldownTimer, which blocks resolveTapAfterLaunch for 1000 ms.
     */
    public static final void extendCountdown()
    {
        cooldownTimer = 1000;
    }

    public static final int getRaceState()
    {
        return raceState;
    }

    public static final Vec3 getCarPosition()
    {
        return carPosition;
    }

    public static final Vec3 getTargetPosition()
    {
        return targetPosition;
    }

    public static final Vec3 getCarVelocity()
    {
        return carVelocity;
    }

    public static final boolean isReady()
    {
        return readyFlag;
    }

    /**
     * Picks a random text among the type's variants and shows it for 2000 ms; type 0 gives ids
     * 10..12. Types 4 and 5 have no variants, so they show nothing.
     */
    public static final void showHint(int type, int time)
    {
        // Each entry: first text id, number of variants to pick from
        int[][] hints = new int[7][];
        hints[0] = new int[] {10, 3};
        hints[1] = new int[] {13, 1};
        hints[2] = new int[] {14, 2};
        hints[3] = new int[] {16, 1};
        hints[4] = new int[] {9, 0};
        hints[5] = new int[] {9, 0};
        hints[6] = new int[] {18, 1};
        if (hints[type][1] > 0)
        {
            hintUntilTime = time + 2000;
            hintTextId = hints[type][0] + ResourceManager.randomBelow(hints[type][1]);
        }
    }

    /**
     * Shows the status line for 2000 ms.
     */
    public static final void showStatus(int textId, int time)
    {
        statusUntilTime = time + 2000;
        statusTextId = textId;
    }

    /**
     * Adds energy only while the total is under the threshold. During a boost the total is capped
     * at boostCap and sets bonusLevel, so 13000 gives 13000 / 6000 = 2. Otherwise it is capped at
     * F_BOOST_THRESHOLD.
     */
    public static final void addBoostEnergy(int amount)
    {
        if (boostAmount < F_BOOST_THRESHOLD)
        {
            boostAmount += amount;

            if (isBoosting(currentSide))
            {
                if (boostAmount > boostCap)
                {
                    boostAmount = boostCap;
                }
                bonusLevel = boostAmount / (boostCap / 3);
                return;
            }
            if (boostAmount > F_BOOST_THRESHOLD)
            {
                boostAmount = F_BOOST_THRESHOLD;
            }
        }
    }

    /**
     * Writes to out the point nearest to point on the line through origin along axis, and returns
     * the scalar projection. This holds only when axis has unit length. Each call allocates a
     * Vec3.
     */
    public static final int projectOnAxis(Vec3 point, Vec3 origin, Vec3 axis, Vec3 out)
    {
        Vec3 offset = new Vec3();
        offset.setDifference(point, origin);
        int distance = ResourceManager.dotProduct(offset, axis);
        out.copyFrom(axis);
        out.scale(distance);
        out.add(origin);
        return distance;
    }

    public static final void setBrakeProgress(int value)
    {
        brakeProgress = value;
    }

    public static final int getBrakeProgress()
    {
        return brakeProgress;
    }

    public static final boolean isPaused()
    {
        return paused;
    }

    public static final void pauseRace()
    {
        paused = true;
    }

    /**
     * Restarts the position icon's animation from startTime.
     */
    public static final void setPositionDisplay(int startTime)
    {
        carIconSprite.setSequence(0, startTime);
    }

    /**
     * Clears input on the old car, switches cars, then clears again so that the new car starts
     * without flag 32.
     */
    public static final void setFollowTarget(Unit car)
    {
        resetInput();
        playerCar = car;
        resetInput();
    }

    /**
     * teamTiers[team] picks the teamRosters row and the car's slot picks one of its first three
     * entries. That entry is the carData row.
     */
    public static final int getCarStat(Unit car, int column)
    {
        return getCarData(teamTiers[car.team], car.side, column);
    }

    /**
     * The car's team decides which of the two label timers starts.
     */
    public static final void queueCarFlash(Unit car)
    {
        if (car.team == playerSide)
        {
            flashCarTimer = 1000;
            flashCarIndex = car.side;
            return;
        }
        otherFlashTimer = 1000;
        otherFlashIndex = car.side;
    }

    /**
     * Writes the race in a fixed order that loadState reads back. Car references are written as
     * indices from getCarIndex, with -1 for none.
     */
    public static final void saveState(DataOutputStream output) throws IOException
    {
        output.writeInt(cameraX);
        output.writeInt(cameraY);
        output.writeInt(smoothedCamX);
        output.writeInt(smoothedCamY);
        output.writeInt(cameraTimer);
        output.writeInt(teamTiers[0]);
        output.writeInt(teamTiers[1]);
        output.writeInt(selectedSlot);
        output.writeInt(raceState);
        output.writeInt(launchPower);
        output.writeInt(launchSpread);
        output.writeInt(tapStartTime);
        output.writeInt(brakeProgress);
        output.writeInt(launchDistance);
        output.writeInt(timeLeft);
        output.writeInt(bonusLevel);
        output.writeInt(boostAmount);
        output.writeInt(flashCarTimer);
        output.writeInt(flashCarIndex);
        output.writeInt(otherFlashTimer);
        output.writeInt(otherFlashIndex);
        output.writeInt(currentSide);
        output.writeInt(previousSide);
        output.writeInt(playerSide);

        for (int i = 0; i < 2; i++)
        {
            output.writeInt(lapCounts[i]);
            output.writeInt(boostGauges[i]);
            output.writeInt(nitroGauges[i]);
        }

        for (int i = 0; i < 2; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                cars[i][j].writeState(output);
            }
        }

        // Car references as team * 3 + slot, or -1 when null.
        output.writeInt(getCarIndex(playerCar));
        output.writeInt(getCarIndex(selectedCar));
        output.writeInt(getCarIndex(targetCar));
        output.writeInt(getCarIndex(ignoredCar));
        output.writeBoolean(inputLocked);
        output.writeBoolean(sprintMode);
        output.writeBoolean(finished);
        output.writeBoolean(readyFlag);
        output.writeBoolean(animating);
        output.writeBoolean(crashed);
        output.writeBoolean(paused);
        output.writeBoolean(carSelected);

        carVelocity.write(output);
        carPosition.write(output);
        prevPosition.write(output);
        targetPosition.write(output);

        output.writeInt(gameTime);
        output.writeInt(trackIndex);
        output.writeInt(raceMode);
        output.writeInt(raceType);
        output.writeInt(raceLevel);
        output.writeInt(saveVersion);
    }

    /**
     * Returns team * 3 + slot, or -1 for null or a car not in cars.
     */
    public static final int getCarIndex(Unit car)
    {
        for (int i = 0; i < 2; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                if (car == cars[i][j]) return i * 3 + j;
            }
        }

        return -1;
    }

    /**
     * Inverse of getCarIndex; returns null outside 0..5.
     */
    public static final Unit getCarByIndex(int id)
    {
        if ((id >= 0) && (id < 6))
            return cars[id / 3][id % 3];
        else
            return null;
    }

    /**
     * Reads the fields in saveState's order and rebuilds the cars. Frame timing restarts from
     * time, and steering is cleared. setGameState(1) keeps these cars while GameCanvas.hasSaveData
     * is set.
     */
    public static final void loadState(DataInputStream input, int time) throws IOException
    {
        cameraX = input.readInt();
        cameraY = input.readInt();
        smoothedCamX = input.readInt();
        smoothedCamY = input.readInt();
        cameraTimer = input.readInt();
        // With frameDelta at 0 and lastTime set to time, the first tick after loading measures its
        // step from now.
        frameDelta = 0;
        frameStep = 0;
        lastTime = time;
        teamTiers[0] = input.readInt();
        teamTiers[1] = input.readInt();
        selectedSlot = input.readInt();
        raceState = input.readInt();
        launchPower = input.readInt();
        launchSpread = input.readInt();
        tapStartTime = input.readInt();
        brakeProgress = input.readInt();
        launchDistance = input.readInt();
        timeLeft = input.readInt();
        bonusLevel = input.readInt();
        boostAmount = input.readInt();
        flashCarTimer = input.readInt();
        flashCarIndex = input.readInt();
        otherFlashTimer = input.readInt();
        otherFlashIndex = input.readInt();
        currentSide = input.readInt();
        previousSide = input.readInt();
        playerSide = input.readInt();
        steerInputMask = 0;

        for (int i = 0; i < 2; i++)
        {
            lapCounts[i] = input.readInt();
            boostGauges[i] = input.readInt();
            nitroGauges[i] = input.readInt();
        }

        // All six Units exist before any readState runs.
        for (int i = 0; i < 2; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                cars[i][j] = new Unit();
            }
        }

        for (int i = 0; i < 2; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                cars[i][j].readState(input);
            }
        }

        // The player car is set through setFollowTarget, so input is cleared on it.
        setFollowTarget(getCarByIndex(input.readInt()));
        playerCar.getShotState();
        selectedCar = getCarByIndex(input.readInt());
        targetCar = getCarByIndex(input.readInt());
        ignoredCar = getCarByIndex(input.readInt());

        inputLocked = input.readBoolean();
        sprintMode = input.readBoolean();
        finished = input.readBoolean();
        readyFlag = input.readBoolean();
        animating = input.readBoolean();
        crashed = input.readBoolean();
        paused = input.readBoolean();
        carSelected = input.readBoolean();

        carVelocity.read(input);
        carPosition.read(input);
        prevPosition.read(input);
        targetPosition.read(input);

        gameTime = input.readInt();
        trackIndex = input.readInt();
        raceMode = input.readInt();
        raceType = input.readInt();
        raceLevel = input.readInt();
        saveVersion = input.readInt();
    }

    /**
     * tier picks the teamRosters row, and slot picks the entry that is the carData row.
     */
    public static final int getCarData(int tier, int slot, int column)
    {
        return carData[getRosterCar(tier, slot)][column];
    }

    /**
     * Reads carData by row directly, without going through teamRosters.
     */
    public static final int getCarDataRaw(int id, int column)
    {
        return carData[id][column];
    }

    /**
     * Indexes carData directly, without teamRosters. A value of 80 gives 90.
     */
    public static final int getCarRating(int row, int column)
    {
        return (carData[row][column] >> 1) + 50;
    }

    /**
     * Entry slot of row tier in teamRosters.
     */
    public static final int getRosterCar(int tier, int slot)
    {
        return teamRosters[tier][slot];
    }
}

/*
 * Runs the application's main loop on its own thread and hosts the full-screen canvas it draws on.
 * startGame sizes buffers, loads text and settings, and parses a resource table, then starts the
 * thread. Each loop pass applies pending suspend or resume requests, drains key events queued by
 * the UI thread, advances state 0 (staged loading), 1 (flow) or 2 (in-game), and asks for a
 * repaint. paint draws the current state through a shared Canvas2 while holding renderLock, the
 * lock the loop holds during updates, so drawing and updating take turns. Settings and game
 * progress go to record stores as DataOutputStream data behind two header ints that loading
 * checks.
 */
package unnamed;

import com.ea.nbastreet09.NBAMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏主画布类 - 包含游戏循环、输入处理、存档读写等核心逻辑
public final class GameCanvas extends Canvas implements Runnable {
    public static NBAMIDlet midlet; // MIDlet引用,用于退出和调用系统功能
    public static int screenWidth; // 屏幕宽度(缓存)
    public static int screenHeight; // 屏幕高度(缓存)
    public static int halfWidth; // 屏幕宽度一半(用于居中绘制)
    public static GameCanvas instance; // 单例实例
    // 暂停/恢复控制标志(多线程安全)
    private static boolean paused, suspendPending, resumePending, stopped;
    private static Object renderLock = new Object(); // 渲染同步锁
    public static Canvas2 renderer = null; // 底层图形渲染器
    private static Graphics lastGraphics = null; // 缓存最后一次Graphics对象
    /**
     * run raises it up to 60; paint draws the loading text while it is below 49.
     */
    public int frameCounter; // 帧计数器(前49帧显示载入提示)
    public static boolean showSplash = true; // 是否显示开场画面
    public static Image[] logoImages = null; // 开场Logo图片
    public static boolean showLogo = true; // 是否显示Logo
    public static int logoFrame = 0; // Logo动画帧
    // 按键事件环形队列(缓冲16个按键事件，最高位为1表示释放事件)
    private static int[] keyQueue = new int[16];
    /**
     * Holds the raw keyCode for the event stored at the same index of keyQueue.
     */
    private static int[] keyParams = new int[16];
    /**
     * keyQueueHead is the slot of the oldest event; the next write goes to (head + count) % 16.
     */
    private static int keyQueueHead, keyQueueCount; // 队列读写指针和计数
    /**
     * Read by dispatchTick, which returns false while it is 1 or less.
     */
    private static int settingsVersion; // 从资源1055解析出的数值
    public static boolean exitRequested = false; // 退出标志
    public static boolean started; // 游戏已启动标志
    /**
     * Stays null until loadSettings calls initSettingsDefaults, so getSetting and setSetting need
     * loadSettings to have run first.
     */
    private static int[] settings; // 游戏设置项: [1]=音效开关
    private long lastTickTime = System.currentTimeMillis(); // 上次心跳时间
    /**
     * checkIdleTimeout compares this against the time between two consecutive calls from run or
     * paint.
     */
    private int idleTimeout = 3000; // 空闲超时(ms)，超过后执行挂起/恢复
    public static int gameState; // 游戏状态: 0=加载, 1=主流程, 2=游戏中
    private static int stateStep; // 加载阶段步骤计数
    private static Rect overlayRect; // 加载进度条区域
    /**
     * Single slot, so 0 is the only index getTextPainter accepts.
     */
    private static TextPainter[] screens = new TextPainter[1]; // 文字绘制器
    public static boolean hasSaveData = false; // 是否已读取存档数据
    // 未使用
    private static int keyMask1 = 838965, keyMask2 = 499384, keyMask3 = 7990;

    // 构造函数 - 接收MIDlet引用和Display
    public GameCanvas(NBAMIDlet midlet, Display display) {
        // 设置静态引用
        GameCanvas.midlet = midlet;
        // Set before the size reads below, since getCanvasWidth and getCanvasHeight go through
        // instance.
        GameCanvas.instance = this;
        // 全屏模式
        setFullScreenMode(true);
        // 缓存屏幕尺寸
        screenWidth = getCanvasWidth();
        screenHeight = getCanvasHeight();
        System.out.println("getCanvasHeight" + getCanvasHeight());
        halfWidth = screenWidth >> 1;
    }

    public final void startGame() { // 游戏初始化并启动游戏线程
        // 调整内存缓冲区大小
        ResourceManager.resizeResourceBuffer(45000); // 主缓冲区
        ResourceManager.resizeCombinedBuffer(2500); // 辅助缓冲区
        ResourceManager.setRandomSeed((int)System.currentTimeMillis());
        // The thread starts only after every step here succeeds; an exception reports the error
        // and leaves no game thread running.
        try {
            // 创建进度条矩形
            overlayRect = new Rect();
            // 加载屏幕资源(文字图片)
            loadScreens();
            // 初始化界面
            GameFlow.initResources(this);
            RaceGame.initRaceObjects(this);
            // 初始化音效系统(禁用音效)
            ResourceManager.setSoundEnabled(false);

            // 加载设置和存档
            if (!loadSettings())
                saveSettings();
            // Sets up ByteReader and settingsVersion, both of which dispatchTick uses on the next
            // line.
            loadSettingsRecord();
            dispatchTick();
            // 触发首次重绘
            repaintRegion(null);
            // 设置初始状态
            setGameState(0);
            // 启动游戏主线程
            new Thread(this).start();
        } catch (OutOfMemoryError e) {
            // 内存不足错误
            midlet.errorText = "onStart " + e.getClass().getName();
            // Out-of-memory is reported with code 2, any other failure with code 1.
            midlet.showError(2);
        } catch (Throwable e) {
            // 其他未知错误
            midlet.errorText = "onStart " + e.getClass().getName();
            midlet.showError(1);
        }
    }

    // 停止游戏并保存数据
    public final void stop() {
        // 1. 保存设置
        saveSettings();
        // 2. 如果在游戏中，保存游戏进度
        if (gameState == 2)
            saveGame();
        // 3. 清理资源
        ResourceManager.clearSounds();
        // 4. 设置停止标志
        stopped = true;
        // 5. 等待500毫秒
        ResourceManager.pause(500L);
    }

    // 恢复游戏(从后台返回)
    public final void resume() {
        // Only flags the request; run calls resumeGame once the canvas is shown. In state 2 paused
        // is cleared here at once, so resumeGame then skips reapplying the sound setting.
        resumePending = true;
        if (gameState == 2)
            paused = false;
    }

    // 挂起游戏(切到后台)
    public final void suspend() {
        // Only flags the request; run calls pauseGame under renderLock on its next pass.
        suspendPending = true;
    }

    // 隐藏通知 - 暂停游戏
    public final void hideNotify() {
        suspend();
    }

    // 显示通知 - 恢复游戏
    public final void showNotify() {
        resume();
    }

    // 执行暂停操作
    private static void pauseGame() throws IOException {
        // 1. 重置暂停请求标志
        suspendPending = false;
        // 2. 如果还未暂停
        if (!paused) {
            // 3. 如果在游戏中且比赛状态为1，特殊处理
            if (gameState == 2 && RaceGame.gameState == 1) {
                // 重置输入并返回流程界面
                RaceGame.resetInput();
                // Pausing while RaceGame is in its state 1 leaves the race for flow state 3 rather
                // than freezing it.
                GameCanvas.setGameState(1); // 切换到主流程
                GameFlow.setState(3);
            }
            // 4. 设置暂停标志
            paused = true;
            // 5. 停止音效播放
            ResourceManager.queueStop();
        }
    }

    // 执行恢复操作
    private static void resumeGame() throws IOException {
        // 1. 重置恢复请求标志
        resumePending = false;
        // 2. 如果已暂停
        if (paused) {
            // 3. 取消暂停并重新应用音效设置
            paused = false;
            // Writing setting 1 back with its own value reruns setSetting's side effect: music
            // restarts if the value is 1 and the flow state is not 3, otherwise sound is stopped.
            setSetting(1, getSetting(1));
        }
    }

    @Override
    public final void run() {
        // 主循环 - 持续运行直到停止
        while (true) {
            // A MIDlet type of 2 skips the logo sequence.
            if (NBAMIDlet.type != 2) {
                // 显示开场Logo
                logoFrame = 0;
                // Each frame is painted synchronously and held for two seconds: frame 0, then
                // frame 1, then showLogo turns false after the second sleep. logoFrame is reset on
                // every outer pass, but the inner loop no longer runs once showLogo is false.
                while (showLogo) {
                    // 强制一次重绘
                    this.repaint();
                    // 立即处理重绘请求
                    this.serviceRepaints();
                    try {
                        Thread.sleep(2000L);
                    } catch (Exception e) { // Do nothing
                    }
                    // logoFrame indexes logoImages, which has 2 entries. showLogo is cleared before
                    // logoFrame would reach 2, so a paint in between stays within the array.
                    if (logoFrame + 1 >= 2) { // 总帧数
                        showLogo = false;
                        // continue re-tests showLogo, which is now false, so the loop ends.
                        continue;
                    }
                    logoFrame++;
                }
            }
            // 1. 检查停止标志
            if (stopped)
                return;
            // 2. 更新帧计数器
            if (frameCounter < 60)
                frameCounter++;
            // 3. 检查空闲超时
            checkIdleTimeout();

            // 4. 再次检查停止标志
            if (stopped)
                return;
            // 5. 处理暂停逻辑
            if (paused && !(resumePending && isShown()) && !suspendPending) {
                // Wait while paused. A pending suspend, or a pending resume once the canvas is
                // shown, ends this wait.
                ResourceManager.pause(10L);
                // Polls every 10 ms without taking renderLock, so paint can still draw meanwhile.
                continue;
            }
            // 6. 如果不可见，挂起游戏
            if (!paused && !isShown())
                suspend();
            // 7. 渲染同步
            synchronized (renderLock) {
                try {
                    // 8. 如果有挂起请求，执行暂停
                    if (suspendPending) {
                        pauseGame();
                        // Skips the timer update, the key drain, the state tick and Thread.yield;
                        // the lock is released as the block exits.
                        continue;
                    }
                    // 9. 如果有恢复请求，执行恢复
                    // The host calls showNotify before isShown turns true. A resume taken before
                    // that would be undone by step 6, which pauses again with no resume left.
                    if (resumePending && isShown())
                        resumeGame();
                    // 10. 更新计时器
                    ResourceManager.updateDelta();
                    // 11. 处理所有待处理的按键
                    drainKeyQueue();
                    // 12. 更新游戏状态
                    updateStateTick();		
                } catch (OutOfMemoryError e) {
                    // 内存不足错误
                    midlet.errorText = "run " + e.getClass().getName();
                    // Errors are reported, but the loop keeps running.
                    midlet.showError(2);
                } catch (Throwable e) {
                    // 其他未知错误
                    midlet.errorText = "run " + e.getClass().getName();
                    midlet.showError(1);
                }
            }
            // 13. 线程让步
            Thread.yield();
        }
    }

    // 重绘区域 - 请求重绘指定区域或全屏
    public static final void repaintRegion(Rect rect) {
        // Null means the whole canvas.
        if (rect == null) {
            // 全屏重绘
            instance.repaint();
        } else {
            // 部分区域重绘
            instance.repaint(rect.left, rect.top, rect.width, rect.height);
        }
    }

    // 加载开场Logo图片
    public final void loadLogoImages() {
        // Two slots, matching the two frames the logo loop shows; a failed load leaves the
        // remaining entries null.
        logoImages = new Image[2]; // Logo总帧数
        try {
            logoImages[0] = Image.createImage("/logo0.png");
            logoImages[1] = Image.createImage("/logo1.png");
        } catch (Exception e) {
        }
    }

    // 画布绘制方法
    @Override
    public final void paint(Graphics g) {
        // 1. 帧数不足时绘制载入提示
        if (frameCounter < 49) {
            // No return follows, so anything drawn later in this call covers the text.
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            g.drawString("载入中...", getCanvasWidth() / 2, getCanvasHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        }
        if (NBAMIDlet.type != 2) {
            // 2. 显示开场画面
            if (showSplash) {
                // Only the first paint draws the splash; it loads the images on demand and clears
                // the flag.
                if (logoImages == null)
                    loadLogoImages();
                showSplash = false;
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
                g.drawImage(logoImages[0], g.getClipWidth() / 2, g.getClipHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            // 4. 显示Logo动画
            if (showLogo) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
                // logoFrame is 0 or 1 here, set by the logo loop in run.
                g.drawImage(logoImages[logoFrame], g.getClipWidth() / 2, g.getClipHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }

        }
        // 5. 空闲超时检查
        checkIdleTimeout();
        // 6. 渲染同步开始
        synchronized (renderLock) {
            // 7. 检查是否需要重置渲染器
            if (renderer == null || lastGraphics != g || getCanvasHeight() != renderer.height) {
                // A renderer is created once; after that it is rebound when paint receives a
                // different Graphics or the height has changed. lastGraphics is assigned only on
                // creation.
                if (renderer == null) {
                    lastGraphics = g;
                    // 创建新的Canvas2渲染器
                    renderer = new Canvas2(g, getCanvasWidth(), getCanvasHeight());
                } else {
                    // 更新现有渲染器
                    renderer.setGraphics(g, getCanvasWidth(), getCanvasHeight());
                }
            }
            // 8. 设置裁剪区域
            renderer.setClip(g.getClipX(), g.getClipY(), g.getClipWidth() + 40, g.getClipHeight() + 5);
            // 9. 准备渲染
            renderer.prepare();
            // 10. 渲染当前游戏状态
            renderState();
        }
    }

    // 窗口尺寸变化回调
    @Override
    public final void sizeChanged(int w, int h) {
        // paint notices the new height and rebinds the renderer with it.
        screenWidth = w;
        screenHeight = h;
        halfWidth = w >> 1;
        // 触发完整重绘
        repaintRegion(null);
    }

    // 获取画布宽度
    public final static int getCanvasWidth() {
        // Requires instance, which the constructor sets.
        return instance.getWidth();
    }

    // 获取画布高度
    public final static int getCanvasHeight() {
        return instance.getHeight();
    }

    // 按键按下事件 - 将按键加入队列(非阻塞)
    @Override
    public final void keyPressed(int keyCode) {
        // 1. 如果正在显示提示框，忽略按键
        if (GameFlow.promptShown) {
            // While a prompt is shown, a press only dismisses it and is not queued; keyReleased
            // does the same.
            GameFlow.promptShown = false;
            return;
        }
        // 2. 如果已暂停，忽略按键
        if (paused)
            return;
        // 3. 映射按键码
        int mappedKey = ResourceManager.mapKeyCode(keyCode);
        // 4. 将按键加入队列
        queueKeyEvent(mappedKey, keyCode);
    }

    // 按键释放事件
    @Override
    public final void keyReleased(int keyCode) {
        if (GameFlow.promptShown) {
            GameFlow.promptShown = false;
            return;
        }
        if (paused)
            return;
        int mappedKey = ResourceManager.mapKeyCode(keyCode);
        // 最高位设为1,表示释放事件
        queueKeyEvent(mappedKey | 0x80000000, keyCode);
    }

    // 将按键事件加入队列
    private static void queueKeyEvent(int mappedKey, int keyCode) {
        // keyPressed and keyReleased add events on the UI thread while drainKeyQueue removes them
        // on the game thread, both under this lock.
        synchronized (keyQueue) {
            // 检查队列是否已满
            if (keyQueueCount < 16) {
                // 计算写入位置(环形缓冲)
                int writeIndex = (keyQueueHead + keyQueueCount) % 16;
                // With head 14 and count 3 the write slot is 17 % 16 = 1.
                keyQueue[writeIndex] = mappedKey;
                keyParams[writeIndex] = keyCode;
                keyQueueCount++;
            }
            // 队列满时直接丢弃(避免阻塞)
        }
    }

    // 处理队列中的所有按键事件
    private static void drainKeyQueue() throws IOException {
        while (true) {
            // Zero doubles as the empty marker, so a dequeued value of 0 ends the drain for this
            // pass.
            int mappedKey = 0, keyCode = 0;
            // 1. 从队列取出按键(同步)
            synchronized (keyQueue) {
                if (keyQueueCount > 0) {
                    mappedKey = keyQueue[keyQueueHead];
                    keyCode = keyParams[keyQueueHead];
                    keyQueueCount--;
                    keyQueueHead++;
                    // Wraps the head back to slot 0 after slot 15.
                    if (keyQueueHead == 16)
                        keyQueueHead = 0;
                }
            }
            // 队列空则退出
            if (mappedKey == 0)
                break;
            // 3. 判断按下还是释放
            if ((mappedKey & 0x80000000) == 0) {
                // 最高位为0: 按下
                handleKeyPress(mappedKey, keyCode);
            } else {
                // 最高位为1: 释放，清除最高位
                handleKeyRelease(mappedKey & 0x7FFFFFFF, keyCode);
            }
        }
    }

    // 处理按键按下事件 - 根据游戏状态分发
    private static void handleKeyPress(int mappedKey, int keyCode) throws IOException {
        // 拆分为高16位和低16位
        int keyId = (mappedKey >> 16) & 0xFFFF;
        // For 0x00030005, keyId is 3 and keyEvent is 5. Release values arrive with bit 31 cleared,
        // so their keyId stays within 0x7FFF.
        int keyEvent = mappedKey & 0xFFFF;
        // 根据游戏状态分发
        switch (gameState) {
        case 1: // 主流程状态
            // Flow state acts only on releases; state 0 ignores keys in both handlers.
            return; // 在release中处理
        case 2: // 游戏中状态
            // Falls into default, which does nothing more.
            RaceGame.onKeyPressed(keyId, keyEvent);
        default:
            break;
        }
    }

    // 处理按键释放事件 - 根据游戏状态分发
    private static void handleKeyRelease(int mappedKey, int keyCode) throws IOException {
        // 拆分为高16位和低16位
        int keyId = (mappedKey >> 16) & 0xFFFF;
        int keyEvent = mappedKey & 0xFFFF;

        // 根据游戏状态分发
        switch (gameState) {
        case 1: // 主流程状态
            GameFlow.handleKey(keyId, keyEvent, keyCode);
            return;
        case 2: // 游戏中
            RaceGame.onKeyReleased(keyId, keyEvent);
        default:
            break;
        }
    }

    // 从ByteReader读取数值并写回, 返回settingsVersion是否大于1
    public static final boolean dispatchTick() throws IOException {
        // A negative value n becomes -1 - n, so -5 gives 4 and -1 gives 0. The returned flag is
        // true whenever settingsVersion is above 1, regardless of the value read.
        boolean highScore = true;
        // 1. 读取数值
        int data = ByteReader.readValue(-1);
        // 2. 负数时取反码
        if (data <= -1) {
            data = -1 - data;
            highScore = true;
        }
         if (settingsVersion <= 1)
            highScore = false;
        // 3. 写回数值并设置标志
        ByteReader.writeValue(data);
        ByteReader.setFlag(1);
        return highScore;
    }

    // 初始化ByteReader并解析资源1055
    private static void loadSettingsRecord() throws IOException {
        // 1. 初始化ByteReader
        ByteReader.init(midlet);
        // 2. 解析资源(资源ID=1055)
        byte[] data = ResourceManager.readResource(1055);
        settingsVersion = ByteReader.parseCount(data);
    }

    // 获取字符串
    public final static String getString(int id) {
        // Throws ArrayIndexOutOfBoundsException for an id outside the text table.
        return NBAMIDlet.texts[id];
    }

    // 获取字符串(默认值参数未使用)
    public final static String getStringOrDefault(int id, String defaultValue) {
        return NBAMIDlet.texts[id];
    }

    // 设置游戏状态
    public final static void setGameState(int state) throws IOException {
        switch (GameCanvas.gameState) {
        case 2:
            System.out.println("asdfghjkloiuytre");
        }
        // Two collection requests run before the state changes.
        System.gc();
        System.gc();
        // The new state is stored before its entry work below, so the code called there sees the
        // new value.
        GameCanvas.gameState = state;
        switch (GameCanvas.gameState) {
        case 0: // 加载状态
            stateStep = 0;
            break;
        case 1: // 主流程状态
            // Entry work runs only while the flow has no state yet (-1). Sound is enabled either
            // way; setting 1 follows GameEngine.settingEnabled, and a 1 also starts the music loop
            // through setSetting.
            if (GameFlow.getCurrentState() == -1)
                if (NBAMIDlet.type == NBAMIDlet.expectedType) {
                    if (GameEngine.settingEnabled) {
                        ResourceManager.setSoundEnabled(true);// 开启音效
                        setSetting(1, 1);// 音效设置为开
                    } else {
                        ResourceManager.setSoundEnabled(true);// 开启音效
                        setSetting(1, 0);// 音效设置为关
                    }
                    GameFlow.setState(1);// 设置流程状态并进行切换
                } else
                    GameFlow.setState(0);
            break;
        case 2: // 游戏中状态
            ResourceManager.queueStop();
            // A pending quit request resets the race to its state 0 and sets hasSaveData.
            if (GameFlow.quitRequested) {
                // 设置存档标志
                hasSaveData = true;
                GameFlow.quitRequested = false;
                RaceGame.setGameState(0);
            }
            break;
        }
    }

    // 获取文字绘制器
    public final static TextPainter getTextPainter(int index) {
        return screens[index];
    }

    // 更新游戏状态(主循环逻辑)
    public final static void updateStateTick() throws IOException {
        ResourceManager.elapsedMillis();
        // 1. 读取时间增量
        int delta = ResourceManager.totalDelta();
        switch (gameState) {
        case 0:
            // === 加载阶段: 逐步预加载类 ===
        	try {
	            // One step per tick: steps 0 to 15 each load one class by name, and a missing
	            // class is ignored. Step 16 calls loadNextAsset and decrements, so with the += 1
	            // below it repeats on every tick.
	            if (stateStep == 0)
	                Class.forName("u");
	            else if (stateStep == 1)
	            	Class.forName("a");
	            else if (stateStep == 2)
	    			Class.forName("h");
	            else if (stateStep == 3)
	    			Class.forName("t");
	            else if (stateStep == 4)
	    			Class.forName("r");
	            else if (stateStep == 5)
	    			Class.forName("l");
	            else if (stateStep == 6)
	    			Class.forName("aa");
	            else if (stateStep == 7)
	    			Class.forName("v");
	            else if (stateStep == 8)
	    			Class.forName("s");
	            else if (stateStep == 9)
	    			Class.forName("j");
	            else if (stateStep == 10)
	    			Class.forName("com.ea.nbastreet09.vRLEImage");
	            else if (stateStep == 11)
	    			Class.forName("ad");
	            else if (stateStep == 12)
	    			Class.forName("ag");
	            else if (stateStep == 13)
	    			Class.forName("b");
	            else if (stateStep == 14)
	    			Class.forName("c");
	            else if (stateStep == 15)
	    			Class.forName("k");
	            else if (stateStep == 16) {
	                RaceGame.loadNextAsset(); // 加载游戏资源
	                stateStep--; // 停留在此步骤直到资源加载完成
	            }
	            // The same sum drives the progress bar out of 31. At step 16 the check sees 15
	            // after the decrement, so state 1 starts once RaceGame.loadStep reaches 16.
	            if (stateStep + RaceGame.loadStep == 31)
	                setGameState(1);
        	} catch (ClassNotFoundException ex) { }
            // Runs even when Class.forName threw, although that throw also skips the check above
            // for that tick.
            stateStep += 1;
            break;
        case 1:
            // === 主流程 ===
            GameFlow.updateSplash(delta);
            break;
        case 2:
            // === 游戏中 ===
            RaceGame.updateGame(delta);
            break;
        }
        // An exit request skips the repaint and leaves started unchanged.
        if (exitRequested) {
            midlet.showError(0);
            return;
        }
        // 5. 触发重绘
        repaintRegion(null);
        // 6. 标记已启动
        started = true;
    }

    // 渲染当前游戏状态
    public final static void renderState() {
    	// Nothing is drawn before the first tick completes and sets started.
    	if (!started) return;
        switch (gameState) {
        case 0:
            // === 加载阶段 ===
            drawLoadingOverlay(stateStep + RaceGame.loadStep, 31);
            return;
        case 1:
            // === 主流程 ===
            GameFlow.draw(renderer);
            return;
        case 2:
            // === 游戏中 ===
            RaceGame.renderFrame(renderer);
            return;
        }
    }

    // 绘制加载进度条
    public final static void drawLoadingOverlay(int current, int total) {
        // 1. 计算进度条位置和大小
        overlayRect.width = getCanvasWidth() - 20; // 进度条宽度
        overlayRect.height = 6; // 进度条高度
        // Subtraction binds tighter than >>, so this is (w - width) >> 1: a 240-wide canvas gives
        // width 220 and left 10.
        overlayRect.left = getCanvasWidth() - overlayRect.width >> 1; // 水平居中
        // For a 320-high canvas, (320 - 6) >> 1 = 157.
        overlayRect.top = getCanvasHeight() - overlayRect.height >> 1; // 垂直居中
        // 2. 填充整个屏幕背景
        renderer.fillRect(null, -602521);
        // 3. 绘制白色进度条背景和黑色边框
        renderer.fillRect(overlayRect, -1);
        // -1 and -16777216 are opaque white and opaque black as ARGB ints.
        renderer.drawRect(overlayRect, -16777216);
        // 4. 向内收缩2像素
        overlayRect.inset(2, 2);
        // 5. 计算填充宽度并绘制进度
        overlayRect.width = current * overlayRect.width / total;
        // Multiplying before dividing keeps precision: 15 of 31 over an inner width of 216 gives
        // 3240 / 31 = 104.
        renderer.fillRect(overlayRect, -6876654);
    }

    // 加载屏幕文字资源
    public final static void loadScreens() throws IOException {
        // 创建文字绘制器
        screens[0] = new TextPainter(0);
        // 加载资源
        screens[0].loadResource(768, 770, 769, true);
    }

    // 发送菜单事件
    public final static void sendMenuEvent(int event, int data1, int data2) throws IOException {
        GameFlow.handleCommand(event, data1, data2);
    }

    // 初始化设置默认值
    private void initSettingsDefaults() {
        // Five entries, matching the five ints saveSettings writes and loadSettings reads.
        settings = new int[5];
        // [1]音效
        settings[1] = 0;
        settings[0] = 1;
        settings[2] = 5;
        settings[3] = 14;
        settings[4] = 0;
    }

    // 获取设置值
    public final static int getSetting(int index) {
        return settings[index];
    }

    // 设置值
    public final static void setSetting(int index, int value) {
        // 更新设置
        settings[index] = value;
        // 音效变化时处理
        if (index == 1) {
            // Music plays only for value 1 outside flow state 3; any other value, or state 3,
            // stops sound.
            if (value == 1 && GameFlow.currentState != 3) {
                playMusicLoop();
            } else {
                ResourceManager.queueStop(); // 暂停音效
            }
        }
    }

    // 播放音效773
    public final static void playMusicLoop() {
        try {
            // An IOException from playSound is dropped.
            ResourceManager.playSound(0, 773, 0, -1);
        } catch (IOException e) {
        }
    }

    // 保存设置到RMS
    public final static boolean saveSettings() {
        boolean success = false;
        DataOutputStream dos = null;
        try {
            // 1. 创建输出流
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Layout: int 21332, int 9, the 5 settings, then rows 30..33 of teamRosters at 4
            // ints each, for 23 ints or 92 bytes in total. loadSettings reads in the same order
            // and accepts only this pair of header ints.
            dos = new DataOutputStream(baos);
            // 2. 写入魔数
            dos.writeInt(21332);
            // 3. 写入版本号
            dos.writeInt(9);

            // 4. 写入设置数据
            for (int i = 0; i < 5; i++) {
                dos.writeInt(settings[i]);
            }
            // 写入动画表第30~33行
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    // teamRosters must have rows 30 to 33 with at least four ints each.
                    dos.writeInt(RaceGame.teamRosters[i + 30][j]);
                }
            }
            // 5. 写入
            if (ResourceManager.writeRecord("nbastreet09_settings.dat", 1, baos.toByteArray()) == 1)
                success = true;
        } catch (Exception e) {
        } finally {
            // Closing runs on every path, including failures that leave success false.
            ResourceManager.closeQuietly(dos);
        }
        return success;
    }

    // 从RMS加载设置
    public final boolean loadSettings() {
        // True means a record existed. If its header ints differ, the defaults stay in place and
        // startGame does not overwrite the record.
        boolean success = false;
        int magic = 0;
        int version = 0;
        // 1. 初始化默认设置
        initSettingsDefaults();
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            // 2. 读取数据
            byte[] data = ResourceManager.readRecord("nbastreet09_settings.dat", 1);
            // Without a record the result is false, which makes startGame write the defaults.
            if (data != null) {
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                // 3. 读取魔数和版本
                magic = dis.readInt();
                version = dis.readInt();
                // 4. 验证魔数
                if (magic == 21332 && version == 9) {
                    // 5. 读取设置数据
                    for (int i = 0; i < 5; i++) {
                        settings[i] = dis.readInt();
                    }
                    // 读取动画表第30~33行
                    for (int i = 0; i < 4; i++) {
                        for (int j = 0; j < 4; j++) {
                            // Rows are read back in the order they were written; a short record
                            // throws EOFException, which is caught below with success still false.
                            RaceGame.teamRosters[i + 30][j] = dis.readInt();
                        }
                    }
                }
                success = true;
            }
        } catch (Exception e) {
        } finally {
            ResourceManager.closeQuietly(dis);
        }
        return success;
    }

    // 保存游戏进度
    public final static boolean saveGame() {
        boolean success = false;
        DataOutputStream dos = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            // 1. 写入游戏版本标识
            dos.writeInt(2005406262);
            dos.writeInt(131151);
            // 2. 写入游戏完成标志
            dos.writeBoolean(RaceGame.finished);
            // This flag decides which side writes the rest of the record; loadGameSlot reads it
            // back and calls the matching loader.
            if (RaceGame.finished) {
                GameFlow.save(dos);
            } else {
                // Input is reset before the race state is written.
                RaceGame.resetInput();
                RaceGame.saveState(dos);
            }
            // 4. 写入
            if (ResourceManager.writeRecord(getSaveFileName(RaceGame.raceMode), 1, baos.toByteArray()) == 1)
                success = true;
        } catch (Exception e) {
        } finally {
            ResourceManager.closeQuietly(dos);
        }
        return success;
    }

    // 获取存档文件名
    private static String getSaveFileName(int raceMode) {
        // raceMode 1 has its own record name, and any other value shares the default. hasSaveSlot,
        // deleteSaveSlot and loadGameSlot pass their slot through here, so a slot is a race mode
        // value.
        if (raceMode == 1) {
            return "nbastreet09_save_sc.dat";
        }
        return "nbastreet09_save.dat";
    }

    // 检查是否有存档
    public final static boolean hasSaveSlot(int slot) {
        return ResourceManager.recordStoreExists(getSaveFileName(slot));
    }

    // 删除存档
    public final static void deleteSaveSlot(int slot) {
        ResourceManager.deleteRecordStore(getSaveFileName(slot));
    }

    // 加载游戏进度
    public final static boolean loadGameSlot(int slot) {
        boolean success = false;
        DataInputStream dis = null;
        boolean resumeGF = false;
        try {
            if (hasSaveSlot(slot)) {
                byte[] data = ResourceManager.readRecord(getSaveFileName(slot), 1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                // The header check below uses &&, so the second int is read only after the first
                // matches. On a mismatch, the return still runs the finally, which deletes the
                // record, and skips the state change further down.
                dis = new DataInputStream(bais);
                // 4. 验证游戏版本
                if (dis.readInt() == 2005406262 && dis.readInt() == 131151) {
                    // 5. 读取游戏完成标志
                    resumeGF = dis.readBoolean();
                    if (resumeGF) {
                        GameFlow.load(dis);
                    } else {
                        RaceGame.loadState(dis, 0);
                    }
                    success = true;
                } else {
                    // 版本不符: 关闭流并删除存档(在finally中完成)
                    return false;
                }
            }
        } catch (Exception e) {
        } finally {
            ResourceManager.closeQuietly(dis);
            // Any path without success deletes the record, including when none existed and when an
            // exception was thrown.
            if (!success)
                deleteSaveSlot(slot);
        }
        hasSaveData = success;

        // A loaded flow save only clears hasSaveData. In every other case here (a loaded race, or
        // a missing or unreadable record), the race is reset to its state 0 and state 2 is
        // entered.
        if (success && resumeGF) {
            hasSaveData = false;
        } else {
            try {
                RaceGame.setGameState(0);
                setGameState(2);
            } catch (IOException e) {
            }
        }
        return success;
    }

    // 检查空闲超时
    private void checkIdleTimeout() {
        long currentTime = System.currentTimeMillis();
        // A gap above 3000 ms between two calls flags a suspend and a resume, so run pauses and
        // then resumes. With calls at 1000 and 4500, the gap is 3500.
        if (currentTime - lastTickTime > idleTimeout) {
            hideNotify();
            showNotify();
        }
        // Updated on every call, so only the gap since the latest call counts.
        lastTickTime = currentTime;
    }
}

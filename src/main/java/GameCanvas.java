import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    public GameCanvas(Game game) {
        this.game = game;
    }

    public void showNotify() {
        loadPlayers(new String[]{"/menu.mid", "/classification.mid", "/finish.mid", "/tick.mid",
                "/countdown.mid", "/crash.mid", "/bluepower.mid", "/briefing.mid"});
        hidden = false;
        active = true;
        dirty2 = true;
        maxLaps = 0;
        // Clears input so a key held while hidden does not stay active.
        keyCode = 0;
        keyDeltaY = 0;
        nodeCount = 0;
        drawMessage();
    }

    public void hideNotify() {
        hidden = true;
        lastFrameTime = 1L;
        counter = loopCount;
        stopSound();
    }

    public void run() {
        System.gc();
        initScreen();
        System.gc();
        while (!dirty) {
            loadCount++;

            // Keeps the counter within 0..1000.
            if (loadCount > 1000) loadCount = 0;
            
            tickStart = System.currentTimeMillis();
            
            // While hidden no state advances, but the loop keeps its pacing.
            if (!hidden) {
                // Each tick first moves last tick's input snapshot into lapTime, prevCurX, curKey
                // and raceTime, then copies the live key fields into lapIndex, curX, brake and
                // lapCount. Reversing the two halves would make the previous and current values
                // identical.
                lapTime = lapIndex;
                prevCurX = curX;
                curKey = brake;
                raceTime = lapCount;
                lapIndex = maxLaps;
                curX = nodeCount;
                brake = keyDeltaY;
                lapCount = keyCode;
                // The value is cleared only after it has been copied, so this tick still sees it
                // but the next one does not, even while the key stays held.
                if (resetKeys) {
                    resetKeys = false;
                    maxLaps = 0;
                }
                // An exception from a tick is dropped so that one bad frame does not end the loop.
                try {
                    updateState();
                    // showNotify sets active, so enterState runs once for the current screen on
                    // the first tick after the canvas is shown.
                    if (active) {
                        active = false;
                        enterState();
                    }
                    requestRepaint();
                    // After showNotify the last tune is restarted, with second argument 0 for
                    // index 0 and 1 for any other index. On every other tick playback is resumed.
                    if (dirty2) {
                        dirty2 = false;
                        if (lastPlayedIndex == 0) {
                            playSound(lastPlayedIndex, 0);
                        } else {
                            playSound(lastPlayedIndex, 1);
                        }
                    } else {
                        resumeSound();
                    }
                } catch (Exception ignored) {
                }
            }
            // Sleeps for the rest of the frameDelay budget, and at least 1 ms so other threads get
            // to run. With frameDelay 50, a 30 ms tick sleeps 20 ms and a 70 ms tick sleeps 1 ms.
            cursorValue = frameDelay - (int) (System.currentTimeMillis() - tickStart);
            try {
                Thread.sleep(cursorValue < 1 ? 1L : cursorValue);
            } catch (Exception e2) {
            }
        }
        // Reached only once dirty is set; settings are saved before the MIDlet is destroyed.
        stopSound();
        saveSettings();
        game.destroyApp(true);
    }

    public void requestRepaint() {
        // prevStamp and frameStamp hold the times of the last two repaint requests.
        prevStamp = frameStamp;
        frameStamp = System.currentTimeMillis();
        needsRepaint = true;
        repaint();
        // serviceRepaints blocks until pending paints are done, so each frame is drawn on the loop
        // thread before the next input snapshot.
        serviceRepaints();
    }

    public void paint(Graphics graphics) {
        synchronized (this) {
            // Only repaints requested through requestRepaint draw anything. A repaint the system
            // starts on its own leaves the screen untouched.
            if (needsRepaint) {
                // The drawing helpers all use graphics2, so they work only while render runs
                // inside this block.
                graphics2 = graphics;
                try {
                    render();

                    if (creatingFile) {
                        graphics2.setColor(0xFFFFFF);
                        graphics2.setClip(0, 0, screenWidth, 60);
                        graphics2.fillRect(0, 0, screenWidth, 60);
                        graphics2.setColor(0);
                        graphics2.drawString("Creando archivo", screenWidth / 2 - 45, 20, 20);
                        graphics2.drawString("de datos", screenWidth / 2 - 25, 35, 20);
                        int n = 10;
                        int n2 = screenHeight - 20;
                        int n3 = screenWidth - 20;
                        int n4 = 12;
                        int currProgressValue = this.fileProgress;
                        int totalProgressValue = 4;
                        graphics2.setClip(0, n2 - 3, screenWidth, screenHeight);
                        graphics2.setColor(0xFFFFFF);
                        graphics2.fillRect(n - 3, n2 - 3, n3 + 6, n4 + 6);
                        graphics2.setColor(987135);
                        // drawRect covers one pixel more than its width and height, hence 5 where
                        // the fill uses 6.
                        graphics2.drawRect(n - 3, n2 - 3, n3 + 5, n4 + 5);
                        // The bar fills fileProgress quarters of n3. On a 176 px wide screen n3 is
                        // 156, and fileProgress 2 fills 78 px.
                        graphics2.fillRect(n, n2, currProgressValue * n3 / totalProgressValue, n4);
                    }
                } catch (Exception ignored) {
                }
                graphics2 = null;
                graphics = null;
                needsRepaint = false;
            }
        }
    }

    public void keyPressed(int n) {
        // Every press first clears all key fields, so only the latest key counts.
        keyCode = 0;
        keyDeltaY = 0;
        nodeCount = 0;
        maxLaps = 0;
        switch (n) {
            // Keys 1 to 9 (codes 49 to 57) act as a direction pad. The top row sets keyDeltaY -1
            // and the bottom row +1; the left column sets nodeCount -1 and the right column +1.
            case 49: {
                keyCode = 1;
                keyDeltaY = -1;
                nodeCount = -1;
                break;
            }
            case 50: {
                keyCode = 2;
                keyDeltaY = -1;
                break;
            }
            case 51: {
                keyCode = 3;
                keyDeltaY = -1;
                nodeCount = 1;
                break;
            }
            case 52: {
                keyCode = 4;
                nodeCount = -1;
                break;
            }
            case 53: {
                keyCode = 5;
                maxLaps = 2;
                break;
            }
            case 54: {
                keyCode = 6;
                nodeCount = 1;
                break;
            }
            case 55: {
                keyCode = 7;
                keyDeltaY = 1;
                nodeCount = -1;
                break;
            }
            case 56: {
                keyCode = 8;
                keyDeltaY = 1;
                break;
            }
            case 57: {
                keyCode = 9;
                keyDeltaY = 1;
                nodeCount = 1;
                break;
            }
            case 48: {
                keyCode = 10;
                maxLaps = 1;
                break;
            }
            case -6: {
                maxLaps = -1;
                break;
            }
            case -7: {
                maxLaps = 1;
                break;
            }
            case 42: {
                keyCode = 11;
                break;
            }
            case 35: {
                keyCode = 12;
                break;
            }
            // Other keys fall back to Canvas game actions: UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE
            // 8. FIRE sets the same maxLaps 2 as key 5 but leaves keyCode 0.
            default: {
                switch (this.getGameAction(n)) {
                    case 2: {
                        nodeCount = -1;
                        break;
                    }
                    case 5: {
                        nodeCount = 1;
                        break;
                    }
                    case 1: {
                        keyDeltaY = -1;
                        break;
                    }
                    case 6: {
                        keyDeltaY = 1;
                        break;
                    }
                    case 8: {
                        maxLaps = 2;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Releasing any key clears all input, even if another key is still held.
     */
    public void keyReleased(int n) {
        keyCode = 0;
        keyDeltaY = 0;
        nodeCount = 0;
        maxLaps = 0;
    }

    public void initScreen() {
        setFullScreenMode(true);
        try {
            // Gives the full screen switch time to take effect before the size is read below.
            Thread.sleep(300L);
        } catch (Exception e5) {
        }
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        scheduleScreen(0xFFFFFF);
        requestRepaint();
        // The white screen above covers the full height; everything later is laid out above a
        // strip of barHeight2 pixels.
        screenHeight -= barHeight2;
        pendingImage = loadImage("/loading");
        requestRepaint();

        menuTexts = parseTextTable(readResource("/Textos.txt"));
        helpTexts = parseTextTable(readResource("/demotxt.txt"));


        System.gc();
        openStore(0x14000);

        String pVer;
        if ((pVer = ((MIDlet) game).getAppProperty("MIDlet-Version")) != null) {
            // Requires Textos.txt to yield at least 13 entries, the thirteenth being a group of
            // two or more lines.
            menuTexts[12][1] = pVer;
        }

        loadSettings();

        loadAssets2();
        // Ends the progress overlay drawn in paint.
        creatingFile = false;
    }

    public void updateState() {
        applyLoadedData();
        // Values other than the four SCREEN constants do nothing here.
        switch (currentScreen) {
            case SCREEN_MENU: {
                runStateMachine();
                break;
            }
            case SCREEN_LOADING: {
                if (advanceLoad()) {
                    currentScreen = SCREEN_MENU;
                }
                break;
            }
            case SCREEN_RESULTS: {
                if (update()) {
                    currentScreen = SCREEN_MENU;
                }
                break;
            }
            case SCREEN_MESSAGE: {
                if (updateMessage()) {
                    currentScreen = previousScreen;
                }
                break;
            }
        }
    }

    public void enterState() {
        switch (currentScreen) {
            case SCREEN_MENU: {
                skipRace();
                break;
            }
            case SCREEN_RESULTS: {
                dirty3 = true;
                break;
            }
            case SCREEN_MESSAGE: {
                messageVisible = true;
                dirty3 = true;
                break;
            }
        }
    }

    public void beginLoad(String[] labels, int[] loadDelays, int scale) {
        this.labels = labels;
        // labels must have at least as many entries as loadDelays.
        offsetX = loadDelays.length;
        offsetY = 0;
        this.loadDelays = loadDelays;
        this.scale = scale;
        // Backdating by scale lets the first step run on the next advanceLoad call without
        // waiting.
        loadStartMillis = System.currentTimeMillis() - this.scale;
        currentScreen = SCREEN_LOADING;
    }

    public boolean advanceLoad() {
        // Steps are spaced at least scale ms apart. true comes only on a call after the last image
        // has loaded and another scale ms have passed.
        if (System.currentTimeMillis() - loadStartMillis < scale) {
            return false;
        }
        if (offsetY == offsetX) {
            return true;
        }
        scheduleScreen(loadDelays[offsetY]);
        pendingImage = loadImage(labels[offsetY]);
        ++offsetY;
        loadStartMillis = System.currentTimeMillis();
        return false;
    }

    public void markStartTime() {
        startMillis = System.currentTimeMillis();
    }

    public void sleepMillis(int n) {
        try {
            Thread.sleep(n);
        } catch (Exception e4) {
        }
    }

    public byte[] accessPrefs(byte[] array) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("prefs", true);
            // A non-empty array is written as record 1, added when the store is empty, and
            // returned unchanged. A null or empty array reads record 1, or gives null if there is
            // none.
            if (array != null && array.length > 0) {
                if (recordStore.getNumRecords() == 0) {
                    // Relies on the first record added to an empty store getting ID 1.
                    recordStore.addRecord(array, 0, array.length);
                } else {
                    recordStore.setRecord(1, array, 0, array.length);
                }
            } else if (recordStore.getNumRecords() == 0) {
                array = null;
            } else {
                array = recordStore.getRecord(1);
            }
            recordStore.closeRecordStore();
            return array;
        } catch (Exception e) {
            return null;
        }
    }

    public int nextRandom(int n) {
        final int[] array = this.randomTable3;
        final int seed = this.seed;
        // Each call XORs one of the five state words with the next one, then steps seed through
        // 0..23.
        array[seed % 5] ^= this.randomTable3[++this.seed % 5];
        if (this.seed > 0x17) {
            this.seed = 0;
        }
        // Takes an 8-bit slice of the state and scales it, so the result is in 0..n-1 for positive
        // n. A slice of 200 with n 10 gives 2000 >> 8 = 7.
        return (this.randomTable3[this.seed % 5] >> this.seed & 0xFF) * n >> 8;
    }

    // Splits text into entries: a plain line is one entry, "{...}" groups several entries
    // separated by '|' or line ends; an empty line inside a group gives a " " entry.
    public String[][] parseTextTable(byte[] array) {
        int groupStart = 0;
        int n = 0;
        // Holds two shorts per entry, the start offset then the end offset. A group first takes
        // one header slot that is decremented once per entry, so -3 means three entries follow.
        // 1024 slots allow at most 512 entries, fewer when groups are used.
        final short[] array2 = new short[1024];
        boolean b2 = false;
        boolean b3 = false;
        boolean b4 = true;
        int n2 = 0;
        final String s = new String(array);
        for (int i = 0; i < s.length(); ++i) {
            // Characters are compared by their low byte, so 123 '{', 124 '|', 125 '}' and 10
            // newline are the markers. Anything below 32 ends an entry.
            final int n4 = s.charAt(i) & 0xFF;
            if (b2) {
                if (n4 == 125) {
                    b3 = false;
                }
                if (n4 < 32 || n4 == 124 || n4 == 125) {
                    array2[n + 1] = (short) i;
                    n += 2;
                    b2 = false;
                }
            } else if (n4 == 125) {
                b3 = false;
            } else if (n4 == 123) {
                groupStart = n;
                ++n;
                b3 = true;
                ++n2;
                b4 = true;
            } else if (b3 && n4 == 10) {
                if (b4) {
                    b4 = false;
                } else {
                    ++n;
                    array2[n++] = -1;
                    --array2[groupStart];
                }
            } else if (n4 >= 32) {
                b4 = true;
                b2 = true;
                array2[n] = (short) i;
                if (!b3) {
                    ++n2;
                } else {
                    --array2[groupStart];
                }
            }
        }
        // Worked example: "A\n{B|C}\n" gives n2 = 2 and the result {{"A"}, {"B", "C"}}.
        final String[][] array6 = new String[n2][];
        int t = 0;
        for (int n6 = 0; n6 < n2; n6++) {
            int n7;
            // A negative slot is a group header; anything else starts a single plain entry.
            if (array2[t] < 0) {
                n7 = array2[t] * -1;
                ++t;
            } else {
                n7 = 1;
            }
            array6[n6] = new String[n7];
            for (int n8 = 0; n8 < n7; n8++) {
                final short n9 = array2[t++];
                final short n10 = array2[t++];
                array6[n6][n8] = ((n10 < 0) ? " " : s.substring(n9, n10));
            }
        }
        return array6;
    }

    public void setDrawColor(int n) {
        graphics2.setColor(n);
    }

    public void fillArea(int n, int n2, int n3, int n4, int n5) {
        graphics2.setClip(n2, n3, n4, n5);
        setDrawColor(n);
        graphics2.fillRect(n2, n3, n4, n5);
    }

    public void drawCentered(Image image) {
        drawClipped(image, 0, 0, image.getWidth(), image.getHeight(), (screenWidth - image.getWidth()) / 2, (screenHeight - image.getHeight()) / 2);
    }

    public void drawAt(Image image, int n, int n2) {
        drawClipped(image, 0, 0, image.getWidth(), image.getHeight(), n, n2);
    }

    public void drawClipped(Image image, int n, int n2, int n3, int n4, int n5, int n6) {
        // Only the right and bottom edges are tested; a rectangle partly off the left or top is
        // still drawn.
        if (n5 >= screenWidth || n6 >= screenHeight) {
            return;
        }
        // Clipping to the destination and shifting the image by (n, n2) shows only the source
        // rectangle at (n5, n6). Anchor 20 is TOP|LEFT.
        graphics2.setClip(n5, n6, n3, n4);
        graphics2.drawImage(image, n5 - n, n6 - n2, 20);
    }

    public void drawSpriteData(Image image, int n, int n2, int n3, byte[] array) {
        // Frames are 6 bytes each: x offset, y offset, width, height, source x, source y. Frame 3
        // starts at byte 18.
        int i = n3 * 6;
        int a = array[i++] + n;
        int a2 = array[i++] + n2;
        int b = array[i++];
        // Width 0 marks an empty frame.
        if (b == 0) {
            return;
        }
        int n5 = array[i++];
        int n6 = 0;
        // Only the magnitude of width and height sizes the clip; their signs are recorded in n6.
        if (b < 0) {
            b *= -1;
            n6 |= 0x1;
        }
        if (n5 < 0) {
            n5 *= -1;
            n6 |= 0x2;
        }
        // Source coordinates are stored minus 128 so that 0..255 fit a signed byte. Stored -128
        // means 0, and stored 100 means 228.
        final int n7 = array[i++] + 128;
        final int n8 = array[i] + 128;
        if (a >= screenWidth || a2 >= screenHeight || a + b <= 0 || a2 + n5 <= 0) {
            return;
        }
        graphics2.setClip(a, a2, b, n5);
        graphics2.drawImage(image, a - n7, a2 - n8, 20);
    }

    public byte[] readResource(String s) {
        System.gc();
        byte[] array2 = null;
        InputStream inputStream = this.getClass().getResourceAsStream(s);
        final byte[] array3 = new byte[1024];
        try {
            int total = 0;
            int length;
            // The first pass only counts bytes because the size is not known ahead. The stream is
            // then opened again to fill an array of exactly that size.
            while ((length = inputStream.read(array3, 0, array3.length)) > 0) {
                total += length;
            }
            System.gc();
            array2 = new byte[total];
            inputStream = this.getClass().getResourceAsStream(s);
            for (int off = inputStream.read(array2, 0, array2.length); off < array2.length; off += inputStream.read(array2, off, array2.length - off)) {
            }
            inputStream.close();
        } catch (Exception ex) {
            // A missing resource or a read failure yields null.
            return null;
        }
        System.gc();
        return array2;
    }

    public Image loadImage(String s) {
        // ".png" is appended to the given name.
        s = new StringBuffer().append(s).append(".png").toString();
        System.gc();
        Image image = null;
        try {
            image = Image.createImage(s);
        } catch (Exception ex) {
        }
        System.gc();
        return image;
    }

    public void setViewport(int n, int n2, int n3, int n4) {
        offsetX2 = n;
        offsetY2 = n2;
        canvasWidth = n3;
        canvasHeight = n4;
    }

    public void drawWrappedText(String s, int n, int n2, int n3, int n4) {
        drawLinesAt(splitLines(s, canvasWidth, font2), n, n2, n3, n4);
    }

    public void drawLinesAt(String array[], int n, int n2, int n3, int n4) {
        drawLines(array, n, n2, n3, n4, 0, array.length);
    }

	public Game game;

    public int phase = 0;

    public boolean dirty;

    public boolean hidden;

    public boolean active;

    public boolean dirty2;

    public int focusIndex = -1;

    public int counter;

    public long tickStart;

    public int cursorValue;

    /**
     * Target length of one loop tick in ms; 50 gives about 20 ticks per second.
     */
    public int frameDelay = 50;

    public long lastFrameTime;
	public long lastFrameTime2;

    public long lastTickTime;

    public int tickCount;

    public int pendingOffset;

    public int prevInput;

    public int counter2;

    public boolean paused;

    public boolean finished;

    public boolean loaded;

	public Graphics graphics;

    public Image carImage;

    public Image backgroundImage;

    public Image frontSprite;

    public Image backSprite;

    public Image markerImage;

    public Image outlineImage;

    public Image glowImage;

    public Image buttonImage;

    public byte[] levelData;

    public byte[] outlinePalette;

    public byte[] motoACor;

    public byte[] frontPalette;

    public byte[] backPalette;

    public byte[] markerPalette;

    public byte[] glowPalette;

    public Image arrowImage;

    public Image effectImage;

    public Image iconB;

    public Image iconC;

    public Image gaugeImage;

    public Image falseStartImage;

    public Image barImage;

    public Image bannerImage;

    public Image cursorImage;

    public int effectIndex;

    public long effectTime = 0xFFFFFFFFFFFFFFF1L;

    public long endOffset = 0xFFFFFFFFFFFFFFE7L;

    public int drawCount;

    public int[] indexTable = new int[80];

    public int lastHeight = 0x29A;

    public int horizonOffset;

    public int frames;

    public Font font;

    public int blinkCounter;

    public Image arrowImage2;

    public int hudMode = 2;

    public int targetX;

    public int targetY;

    public int bgOffset;

    public int[] controlPoints;

    public byte[] controlTypes;

    public int[] segmentLengths;

    public int[] trackPoints;

    public byte[] frameDataA;

    public byte[] frameDataB;

    public int backColor = 8446192;

    public int cameraDist = 32;

    public int startX;

    public int gradientTop;

    public int endX;

    public int endY;

    public int gridW;

    public int gridH;

    public int[][] layoutTable;

    public int[][] lineModels;

    public byte[] wallBytes;

    public int[][] decalModels;

    public int[][] decalLines;

    public byte[] doorBytes;

    public int hudX;

    public int hudY;

    public int hudW;

    public int curveX;

    public int curveY;

    public int[] slotX = new int[18];

    public int[] slotY = new int[18];

    public int[] slotSize = new int[18];

    public byte[] flagBytes;

    public byte[] colorBytes;

    public byte[] soundBytes;

    public byte[] musicBytes;

    public int[] weights;

    public byte[] packedBytes;

    public int loadPhase = 0;

    public int loadCount = 0;

    public Graphics graphics2 = null;

    public int lapIndex;

    public int curX;

    public int brake;

    public int lapCount;

    public int maxLaps;

    public int nodeCount;

    public int keyDeltaY;

    public int keyCode;

    public int lapTime;

    public int prevCurX;

    public int curKey;

    public int raceTime;

    public boolean resetKeys = false;

    public static final int SCREEN_MENU = 0;

    public static final int SCREEN_LOADING = 11;

    public static final int SCREEN_RESULTS = 22;

    public static final int SCREEN_MESSAGE = 33;

    public int currentScreen = 0;

    public int previousScreen;

    public boolean soundOn = true;

    public boolean musicOn = true;

    public boolean vibrateOn = true;

    public String[][] menuTexts;

    public int offsetX = 0;

    public int offsetY = 0;

    public String[] labels;

    public int[] loadDelays;

    public int scale;

    public long loadStartMillis;

    public long startMillis;

    /**
     * Starts in 0..15.
     */
    public int seed = (int) (System.currentTimeMillis() >> 8 & 0xFL);

    /**
     * nextRandom changes these words on every call.
     */
    public int[] randomTable3 = {440777937, 1385877358, -210086711, 541049956, 838251821};

    public boolean showMenu = false;

    public int offsetX2 = 0;

    public int offsetY2 = 0;

    public int canvasWidth = this.getWidth();

    public int canvasHeight = this.getHeight();

    public short[] dataBuffer = new short[512];

    /**
     * Read before full screen mode is set; initScreen replaces both.
     */
    public int screenWidth = this.getWidth();

    public int screenHeight = this.getHeight();

    public int pendingScreen;

    public boolean redrawPending = false;

    public Image pendingImage;

    public boolean needsRepaint = true;

    public Player[] players;

    public int playingIndex = -1;

    public int lastPlayedIndex = -1;

    public int loopCount;

    public int pendingPlayIndex = -1;

    public int pointerX;

    public int pointerY;

    /**
     * Pixels kept free at the bottom of the screen.
     */
    public int barHeight2 = 8;

    public Image panelImage;

    public byte[] headerBytes;

    private int mapWidth;

    private int mapHeight;

    private int mapFlags = 0;

    private byte[] mapBytes;

    private int mapTileCount;

    private short[] mapShorts;

    private String[] mapNames;

    private byte[] mapIndexBytes;

    private int bufferSize = 1024;

    private int bufferOffset;

    private int bufferLength;

    private int bufferFlag;

    public boolean creatingFile = false;

    /**
     * Counts up to 4, the full bar in paint.
     */
    public int fileProgress = 0;

    public int[] fileKeys = {43775, 7391374, 26014, 13430527};

    public int fileIndexA;

    public int fileIndexB;

    public int fileStep = 2;

    public boolean fileWritten;

    public boolean loadedFlag = false;

    public boolean paused2 = false;

    public Image caratulaImage = null;

    public Image endImage = null;

    public Image publiImage;

    public int spriteWidth;

    public int spriteHeight;

    public int spriteX;

    public int spriteY;

    public int spriteFrameX;

    public int spriteFrameY;

    public int spriteAnimA;

    public int spriteAnimB;

    public int spriteCount;

    public int spriteLimit;

    public boolean ended;

    public Font font2;

    public int fontHeight;

    public byte[] menuData;

    public Image menuSheet;

    public byte[] flagData;

    public Image flagSheet;

    public boolean busy;

    public int spriteCountB;

    public int spriteCountC;

    public String currentFile;

    public int titleX;

    public int titleY;

    public int titleWidth;

    public int titleHeight;

    public String[] hintLines;

    public int lineIndex;

    public int lineCount;

    public int lineX;

    public int lineY;

    public Image image;

    public int lineSpacing;

    public int lineOffset;

    public int colorIndex;

    public int colorCount;

    public Image colorImage;

    public int colorX;

    public int colorY;

    public String[][] colorNames;

    public int[][] itemData;

    public int gridX;

    public int gridY;

    public int gridWidth;

    public int gridHeight;

    public int gridCount;

    public int gridIndex;

    public int cellIndex;

    public int cellX;

    public int cellY;

    public int cellWidth;

    public int cellHeight;

    public int cellFlags;

    public int cellCount;

    public short[] cellShorts;

    public int cellOffset;

    public boolean dirty3;

    public int drawIndex;

    public int drawMode = 0;

    public String[] drawNames;

    public int dialogX;

    public int dialogY;

    public int dialogWidth;

    public int dialogHeight;

    public int dialogPadding;

    public int dialogIndex;

    public int dialogCount;

    public int dialogLines;

    public Font messageFont;

    public int dialogAlign;

    public boolean messageVisible = false;

    public boolean confirmed;

    public int dialogSelection = -1;

    public int optionIndex;

    public int optionCount;

    public byte[] settingsData;

    public String playerName;

    public int optionX;

    public int optionY;

    public String serverName;

    public boolean dataLoaded = false;

    public int scoreX;

    public int scoreY;

    public byte[] scoreBytes;

    public String[] categoryNames;

    public int[] categoryIds;

    public int firstCategoryValue;

    public String[] entryTitles;

    public String[] entryLabels;

    public int[] entryCounts;

    public int[] entryIds;

    public boolean[] entryFlags;

    public String[] listNames;

    public int[] listValues;

    public int scrollOffset;

    public int scrollStep = 8;

    public boolean hasBonus;

    public String[] entryNames;

    public int[] entryScores;

    public int[] entryTimes;

    public int bonusId;

    public String bonusName;

    public byte[] hintBytes;

    public int trackId;

    public int pageStart;

    public int pageEnd;

    public int pageSize;

    public int bestRecord;

    public int assetId;

    public String alternateText;

    public byte[] hintData;

    public boolean isSmallList;

    public boolean hintEnabled = false;

    public boolean loadCancelled = false;

    public int menuX;

    public int menuY;

    public int[] menuXs;

    public int[] menuYs;

    public String[] menuLabels;

    public int[] menuWidths;

    public int[] menuHeights;

    public int[] menuFlags;

    public String[] menuLines;

    public int[] menuIndices;

    public int menuCount;

    public int menuSelected;

    public int menuFirst;

    public int menuLast;

    public int menuStep;

    public boolean menuOpen;

    public String fileName;

    public Image menuImage2;

    public boolean menuVisible;

    public int menuDepth = 0;

    public String[][] helpTexts;

    public boolean menuReady;

    public int menuOffset;

    public static GameCanvas instance = null;

    public int gameMode = 0;

    public int cameraY = 0x25;

    public int cameraZ = 0x3C;

    public int cameraSpeed = 7;

    public long elapsedA = 0;

    public int pauseCount = 0;

    public long elapsedB = 0;

    public long timeLimit = 0x5B8D7FL;

    public long startTime = 0;

    public long endTime = 0;

    public long deadline = -1;

    public int levelIndex = -1;

    public int levelCount = 0;

    public boolean levelDone = false;

    public int[] levelStarts = {7, 18, 32, 46, 61, 72, 82, 92, 101};

    public Car player = null;

    public Car ghost = null;

    public boolean levelFailed = false;

    public long prevStamp;

    public long frameStamp;

    public long physicsAccum;

    public long renderAccum;

    public int comboCount = 0;

    public int[] rotation = new int[9];

    public int comboX;

    public int comboY;

    public int comboZ;

    public static int debugLevel = 0;

    private static int trace = 0;

    private static int traceA;

    private static int traceB;

    public static int statusA;

    public static int statusB;

    public static int statusC;

    public static int statusD;

    public static int statusE;

    private static int flagA;

    private static int flagB;

    private static int flagC;

    private static int flagD;

    private static int flagE;

    private static int flagF;

    private static int flagG;

    private static int flagH;

    private static final int[] seriesCoefs = {43690, 26214, 18724, 14563, 11916, 10036, 9698};

    /**
     * Same length as seriesCoefs.
     */
    private static int[] seriesScaled = new int[seriesCoefs.length];

    private static final int[] polyCoefs = {10922, -182, 4};

    private static int[] polyScaled = new int[polyCoefs.length];

    static {
        setPrecision(15);
    }

}

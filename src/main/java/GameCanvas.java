/*
 * Runs the whole game on one Canvas. run() loops on its own thread at a fixed rate: it copies the
 * live key state, advances the current screen (numbered state machine, timed loading, menu layout
 * or message box) and paints through render. Each state that opens a menu waits until menuDone
 * hands control back. The race samples a Bezier track from track data and projects it in fixed
 * point, at the 15-bit precision the static block sets. Files live in a block file system over
 * record stores named rmsFS plus a number, and initRMS must open or format it before any other
 * storage call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The canvas callbacks (keyPressed, keyReleased, paint, showNotify, hideNotify) come from the UI
 * thread, and run() is the game thread. The two threads share state only through the public
 * fields, and paint is synchronized on this.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * game is used later to destroy the MIDlet, read the MIDlet-Version property, find the Display
     * for vibration and start network requests.
     */
    public GameCanvas(Game game) {
        this.game = game;
    }

    /**
     * Every time the canvas is shown, the eight MIDI players are built again and the live key
     * fields are cleared, so a key still held when the canvas was hidden does not stay pressed.
     * enterPending and restartMusic make the next tick of run() re-enter the current screen and
     * restart the last tune.
     */
    public void showNotify() {
        // The order of these names fixes the index that playSound takes, so playSound(5, 1) plays
        // /crash.mid and playSound(0, 0) plays /menu.mid. init loads the same list.
        loadPlayers(new String[]{"/menu.mid", "/classification.mid", "/finish.mid", "/tick.mid",
                "/countdown.mid", "/crash.mid", "/bluepower.mid", "/briefing.mid"});
        hidden = false;
        enterPending = true;
        restartMusic = true;
        keyAction = 0;
        keyNumber = 0;
        keyDeltaY = 0;
        keyDeltaX = 0;
        // Outside paint, paintGraphics is null, so this call returns without drawing anything.
        drawMessage();
    }

    public void hideNotify() {
        // Setting the current canvas again (startApp) hides it and shows it again at once on some
        // hosts; a canvas that is still the current one is not hidden.
        if (isShown()) {
            return;
        }
        // While hidden is set, run() keeps sleeping each frame but skips input, updates and
        // painting.
        hidden = true;
        lastFrameTime = 1L;
        // The loop setting of the current tune is kept in counter before stopSound clears
        // playingIndex and any pending start.
        counter = loopCount;
        stopSound();
    }

    /**
     * run is the game thread and its loop is the only caller of updateState, enterState and the
     * music restart. Setup happens once in initScreen before the loop, and cleanup happens once
     * after exitRequested ends it.
     */
    public void run() {
        System.gc();
        initScreen();
        System.gc();
        while (!exitRequested) {
            // loadCount is a tick counter that wraps from 1001 back to 0.
            loadCount++;

            if (loadCount > 1000) loadCount = 0;
            
            tickStart = System.currentTimeMillis();
            
            if (!hidden) {
                // Each tick first moves last tick's input snapshot into prevAction, prevDeltaX, prevDeltaY
                // and prevKeyNumber, then copies the live key fields into curAction, curDeltaX, curDeltaY and
                // curKeyNumber. Reversing the two halves would make the previous and current values
                // identical.
                prevAction = curAction;
                prevDeltaX = curDeltaX;
                prevDeltaY = curDeltaY;
                prevKeyNumber = curKeyNumber;
                curAction = keyAction;
                curDeltaX = keyDeltaX;
                curDeltaY = keyDeltaY;
                curKeyNumber = keyNumber;
                // resetKeys is a one-shot request. keyAction has already been copied into
                // curAction, so the action is seen for this tick only and reads as 0 on the next
                // tick unless another key press sets it again.
                if (resetKeys) {
                    resetKeys = false;
                    keyAction = 0;
                }
                // The catch below discards any exception thrown while updating or drawing, so one
                // failed tick does not end the loop or skip the sleep.
                try {
                    updateState();
                    // showNotify sets enterPending, so enterState runs once for the current screen on
                    // the first tick after the canvas is shown.
                    if (enterPending) {
                        enterPending = false;
                        enterState();
                    }
                    // requestRepaint finishes with serviceRepaints, so the frame is painted before
                    // the music is handled and before the sleep starts.
                    requestRepaint();
                    // After showNotify, the last tune starts again. Index 0 (the menu tune) is
                    // given loop count 0, which playSound turns into an endless loop. Every other
                    // index plays once.
                    if (restartMusic) {
                        restartMusic = false;
                        if (lastPlayedIndex == 0) {
                            playSound(lastPlayedIndex, 0);
                        } else {
                            playSound(lastPlayedIndex, 1);
                        }
                    } else {
                        // On ordinary ticks this only retries a start that failed inside
                        // playSound.
                        resumeSound();
                    }
                } catch (Exception ignored) {
                }
            }
            // Worked example: with frameDelay 50, a tick that took 30 ms sleeps 20 ms. A tick that
            // took 70 ms gives -20, and the sleep is held at 1 ms so other threads still get to
            // run.
            sleepTime = frameDelay - (int) (System.currentTimeMillis() - tickStart);
            try {
                Thread.sleep(sleepTime < 1 ? 1L : sleepTime);
            } catch (Exception e2) {
            }
        }
        // Reached only once exitRequested is set; settings are saved before the MIDlet is destroyed.
        stopSound();
        // The sound and vibration flags are written to the prefs store before destroyApp ends the
        // MIDlet.
        saveSettings();
        game.destroyApp(true);
    }

    /**
     * prevStamp and frameStamp bracket one tick. updateRace turns their difference into timer and
     * physics steps. needsRepaint makes paint draw only frames requested here, so system-driven
     * paints in between leave the screen as it is.
     */
    public void requestRepaint() {
        prevStamp = frameStamp;
        frameStamp = System.currentTimeMillis();
        needsRepaint = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Holding the lock for the whole paint stops a second paint from overwriting paintGraphics
     * while render still uses it.
     */
    public void paint(Graphics graphics) {
        synchronized (this) {
            if (needsRepaint) {
                // The drawing helpers all use paintGraphics, so they work only while render runs
                // inside this block.
                paintGraphics = graphics;
                try {
                    render();

                    // formatting is set by initRMS while it formats storage. The white box and
                    // progress bar are drawn over whatever render produced.
                    if (formatting) {
                        paintGraphics.setColor(0xFFFFFF);
                        paintGraphics.setClip(0, 0, screenWidth, 60);
                        paintGraphics.fillRect(0, 0, screenWidth, 60);
                        paintGraphics.setColor(0);
                        // Anchor 20 is TOP|LEFT. The x offsets place the two lines of text roughly
                        // in the middle of the white band.
                        paintGraphics.drawString("Creando archivo", screenWidth / 2 - 45, 20, 20);
                        paintGraphics.drawString("de datos", screenWidth / 2 - 25, 35, 20);
                        int barX = 10;
                        int barY = screenHeight - 20;
                        int barWidth = screenWidth - 20;
                        int barHeight = 12;
                        paintGraphics.setClip(0, barY - 3, screenWidth, screenHeight);
                        paintGraphics.setColor(0xFFFFFF);
                        paintGraphics.fillRect(barX - 3, barY - 3, barWidth + 6, barHeight + 6);
                        paintGraphics.setColor(987135);
                        paintGraphics.drawRect(barX - 3, barY - 3, barWidth + 5, barHeight + 5);
                        // The bar fills formatProgress quarters of barWidth. On a 176 px wide screen barWidth is
                        // 156, and formatProgress 2 fills 78 px.
                        paintGraphics.fillRect(barX, barY, this.formatProgress * barWidth / 4, barHeight);
                    }
                } catch (Exception ignored) {
                }
                // Clearing paintGraphics after drawing makes drawMessage and drawScreen return
                // early if they are called outside paint.
                paintGraphics = null;
                needsRepaint = false;
            }
        }
    }

    /**
     * Only the last key pressed is kept, because all four live fields are cleared first. The
     * values are snapshotted into the cur fields once per tick by run().
     */
    public void keyPressed(int key) {
        keyNumber = 0;
        keyDeltaY = 0;
        keyDeltaX = 0;
        keyAction = 0;
        switch (key) {
            // Keys 1 to 9 (codes 49 to 57) act as a direction pad. The top row sets keyDeltaY -1
            // and the bottom row +1; the left column sets keyDeltaX -1 and the right column +1.
            case 49: {
                keyNumber = 1;
                keyDeltaY = -1;
                keyDeltaX = -1;
                break;
            }
            case 50: {
                keyNumber = 2;
                keyDeltaY = -1;
                break;
            }
            case 51: {
                keyNumber = 3;
                keyDeltaY = -1;
                keyDeltaX = 1;
                break;
            }
            case 52: {
                keyNumber = 4;
                keyDeltaX = -1;
                break;
            }
            case 53: {
                keyNumber = 5;
                keyAction = 2;
                break;
            }
            case 54: {
                keyNumber = 6;
                keyDeltaX = 1;
                break;
            }
            case 55: {
                keyNumber = 7;
                keyDeltaY = 1;
                keyDeltaX = -1;
                break;
            }
            case 56: {
                keyNumber = 8;
                keyDeltaY = 1;
                break;
            }
            case 57: {
                keyNumber = 9;
                keyDeltaY = 1;
                keyDeltaX = 1;
                break;
            }
            // Key 0 sets keyAction 1, the same value as the right soft key, so processKeys treats
            // it as back.
            case 48: {
                keyNumber = 10;
                keyAction = 1;
                break;
            }
            // keyAction -1 is counted as fire by processKeys and as the pause request in state 22.
            // keyAction 1 counts as back, and in a yes/no box as no.
            case -6: {
                keyAction = -1;
                break;
            }
            case -7: {
                keyAction = 1;
                break;
            }
            // keyNumber 11 is the view switch in race state 22. keyNumber 12 is only stored.
            case 42: {
                keyNumber = 11;
                break;
            }
            case 35: {
                keyNumber = 12;
                break;
            }
            // Other keys fall back to Canvas game actions: UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE
            // 8. FIRE sets the same keyAction 2 as key 5 but leaves keyNumber 0.
            default: {
                switch (this.getGameAction(key)) {
                    case 2: {
                        keyDeltaX = -1;
                        break;
                    }
                    case 5: {
                        keyDeltaX = 1;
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
                        keyAction = 2;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Releasing any key clears every live field, even if another key is still held down.
     */
    public void keyReleased(int key) {
        keyNumber = 0;
        keyDeltaY = 0;
        keyDeltaX = 0;
        keyAction = 0;
    }

    /**
     * Runs once on the game thread before the loop. Storage is formatted or opened, then the
     * settings and record list are read from it, and only then are sounds, animation tables and
     * menu assets loaded.
     */
    public void initScreen() {
        setFullScreenMode(true);
        try {
            Thread.sleep(300L);
        } catch (Exception e5) {
        }
        // The size is read after full-screen mode is set and after the pause.
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        // The white fill and the loading image are drawn by render on the next two synchronous
        // repaints.
        scheduleFill(0xFFFFFF);
        requestRepaint();
        // The white screen above covers the full height; everything later is laid out above a
        // strip of softKeyBarHeight pixels.
        screenHeight -= softKeyBarHeight;
        pendingImage = loadImage("/loading");
        requestRepaint();

        // The text tables are indexed by position from then on, for example menuTexts[47][0] is
        // the title of the save-wait screen and helpTexts[4] holds the two closing messages.
        menuTexts = parseTextTable(readResource("/Textos.txt"));
        helpTexts = parseTextTable(readResource("/demotxt.txt"));


        System.gc();
        // 0x14000 asks for 81920 bytes. With 1024-byte blocks, that gives a block map of 160
        // bytes, two for each of 80 blocks.
        initRMS(0x14000);

        String appVersion;
        if ((appVersion = game.getAppProperty("MIDlet-Version")) != null) {
            // Table 12 is the text that screen 3 wraps, so the version appears as its second
            // entry. The table needs at least two entries for this assignment to work.
            menuTexts[12][1] = appVersion;
        }

        // loadSettings has to come after initRMS, because getRecord("list") needs the directory
        // that initRMS has read.
        loadSettings();

        init();
        // Once init has pushed formatProgress to its last step, the storage progress overlay is
        // turned off.
        formatting = false;
    }

    /**
     * Called once per tick from run(). A server reply is applied first, so a refusal can replace
     * the waiting message box before that box's own update runs.
     */
    public void updateState() {
        applyLoadedData();
        switch (currentScreen) {
            case SCREEN_GAME: {
                runStateMachine();
                break;
            }
            case SCREEN_LOADING: {
                // A finished loading sequence hands control back to the state machine, which picks
                // up at the state set before beginLoad.
                if (advanceLoad()) {
                    currentScreen = SCREEN_GAME;
                }
                break;
            }
            case SCREEN_MENU: {
                // Menus return to the state machine once an action sets menuDone. The state the
                // action chose then runs on the next tick.
                if (handleMenuInput()) {
                    currentScreen = SCREEN_GAME;
                }
                break;
            }
            case SCREEN_MESSAGE: {
                if (updateMessage()) {
                    // previousScreen was saved by showMessage, so closing the box returns to the
                    // menu or state machine it covered.
                    currentScreen = previousScreen;
                }
                break;
            }
        }
    }

    /**
     * Runs on the first tick after the canvas is shown. A race in progress goes to the pause menu,
     * and a menu or message box is flagged to be drawn again.
     */
    public void enterState() {
        switch (currentScreen) {
            case SCREEN_GAME: {
                pauseRace();
                break;
            }
            case SCREEN_MENU: {
                menuDirty = true;
                break;
            }
            case SCREEN_MESSAGE: {
                messageVisible = true;
                menuDirty = true;
                break;
            }
        }
    }

    /**
     * Runs one image and background color per step, spaced loadStepMillis apart, while updateState
     * polls advanceLoad.
     */
    public void beginLoad(String[] loadImageNames, int[] loadColors, int loadStepMillis) {
        this.loadImageNames = loadImageNames;
        // loadImageNames must have at least as many entries as loadColors.
        loadStepCount = loadColors.length;
        loadStep = 0;
        this.loadColors = loadColors;
        this.loadStepMillis = loadStepMillis;
        // Backdating by loadStepMillis lets the first step run on the next advanceLoad call without
        // waiting.
        loadStartMillis = System.currentTimeMillis() - this.loadStepMillis;
        currentScreen = SCREEN_LOADING;
    }

    /**
     * Worked example: state 0 loads two images with a 3000 ms step. The first is drawn on the next
     * tick, the second about 3 s later, and true comes about 3 s after that, so the splash lasts
     * about 6 s.
     */
    public boolean advanceLoad() {
        // Steps are spaced at least loadStepMillis ms apart. true comes only on a call after the last image
        // has loaded and another loadStepMillis ms have passed.
        if (System.currentTimeMillis() - loadStartMillis < loadStepMillis) {
            return false;
        }
        if (loadStep == loadStepCount) {
            return true;
        }
        // The fill and the image are drawn by render on this tick's repaint, and the image
        // reference is then dropped.
        scheduleFill(loadColors[loadStep]);
        pendingImage = loadImage(loadImageNames[loadStep]);
        ++loadStep;
        loadStartMillis = System.currentTimeMillis();
        return false;
    }

    public void markStartTime() {
        startMillis = System.currentTimeMillis();
    }

    public void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e4) {
        }
    }

    /**
     * Writes the bytes when array is non-empty and returns them. Otherwise it reads the first
     * record. In a new store, addRecord gives id 1, so later calls overwrite that same record.
     * Returns null when the store is empty or any record-store call fails.
     */
    public byte[] accessPrefs(byte[] array) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("prefs", true);
            if (array != null && array.length > 0) {
                if (recordStore.getNumRecords() == 0) {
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

    /**
     * The five-word state is a ring, and each call XORs one word with the next. seed walks from 0
     * to 23 and wraps, which also sets the shift used to pick 8 bits. The 8-bit value v is scaled
     * to v*n/256, so a positive n gives 0 to n-1; for example v 128 and n 10 give 5.
     */
    public int nextRandom(int n) {
        final int seed = this.seed;
        this.randomState[seed % 5] ^= this.randomState[++this.seed % 5];
        if (this.seed > 0x17) {
            this.seed = 0;
        }
        return (this.randomState[this.seed % 5] >> this.seed & 0xFF) * n >> 8;
    }

    // Splits text into entries: a plain line is one entry, "{...}" groups several entries
    // separated by '|' or line ends; an empty line inside a group gives a " " entry.
    public String[][] parseTextTable(byte[] bytes) {
        int groupStart = 0;
        int slot = 0;
        // Each plain entry takes two shorts, start and end. A group takes one extra short that
        // holds minus its part count. So 1024 shorts hold at most 512 spans.
        final short[] spans = new short[1024];
        boolean inEntry = false;
        boolean inGroup = false;
        // Inside a group, a line break right after text only clears this flag. A second line break
        // in a row means an empty line and adds a " " part.
        boolean lineHadText = true;
        int entryCount = 0;
        final String text = new String(bytes);
        for (int i = 0; i < text.length(); ++i) {
            // Each char is cut to 8 bits, so the markers are compared as single bytes: 123 '{',
            // 124 '|', 125 '}' and 10 line feed.
            final int ch = text.charAt(i) & 0xFF;
            if (inEntry) {
                // A '}' inside an entry ends both the entry and the group.
                if (ch == 125) {
                    inGroup = false;
                }
                if (ch < 32 || ch == 124 || ch == 125) {
                    spans[slot + 1] = (short) i;
                    slot += 2;
                    inEntry = false;
                }
            } else if (ch == 125) {
                inGroup = false;
            } else if (ch == 123) {
                // groupStart remembers the count slot, which is decremented for every part.
                // Example: "{B|C}" leaves -2 there, followed by the spans of B and C.
                groupStart = slot;
                ++slot;
                inGroup = true;
                ++entryCount;
                lineHadText = true;
            } else if (inGroup && ch == 10) {
                if (lineHadText) {
                    lineHadText = false;
                } else {
                    ++slot;
                    // The start slot is skipped and left at 0, and -1 as the end marks the part as
                    // an empty line.
                    spans[slot++] = -1;
                    --spans[groupStart];
                }
            } else if (ch >= 32) {
                lineHadText = true;
                inEntry = true;
                spans[slot] = (short) i;
                if (!inGroup) {
                    ++entryCount;
                } else {
                    --spans[groupStart];
                }
            }
        }
        // Worked example: "A\n{B|C}\n" gives entryCount = 2 and the result {{"A"}, {"B", "C"}}.
        final String[][] table = new String[entryCount][];
        int t = 0;
        for (int entry = 0; entry < entryCount; entry++) {
            int count;
            // A negative short at an entry boundary means a group count. A plain entry starts with
            // its non-negative start index instead.
            if (spans[t] < 0) {
                count = spans[t] * -1;
                ++t;
            } else {
                count = 1;
            }
            table[entry] = new String[count];
            for (int part = 0; part < count; part++) {
                final short start = spans[t++];
                final short end = spans[t++];
                table[entry][part] = ((end < 0) ? " " : text.substring(start, end));
            }
        }
        return table;
    }

    public void setDrawColor(int color) {
        paintGraphics.setColor(color);
    }

    public void fillArea(int color, int x, int y, int width, int height) {
        paintGraphics.setClip(x, y, width, height);
        setDrawColor(color);
        paintGraphics.fillRect(x, y, width, height);
    }

    public void drawCentered(Image image) {
        // Centering uses screenHeight, which excludes the soft-key strip after initScreen, so
        // images centre in the area above it.
        drawClipped(image, 0, 0, image.getWidth(), image.getHeight(), (screenWidth - image.getWidth()) / 2, (screenHeight - image.getHeight()) / 2);
    }

    public void drawAt(Image image, int x, int y) {
        drawClipped(image, 0, 0, image.getWidth(), image.getHeight(), x, y);
    }

    public void drawClipped(Image image, int srcX, int srcY, int width, int height, int x, int y) {
        // Only destinations that start past the right or bottom edge are skipped; partly visible
        // images are cut by the clip.
        if (x >= screenWidth || y >= screenHeight) {
            return;
        }
        // Clipping to the destination and shifting the image by (srcX, srcY) shows only the source
        // rectangle at (x, y). Anchor 20 is TOP|LEFT.
        paintGraphics.setClip(x, y, width, height);
        paintGraphics.drawImage(image, x - srcX, y - srcY, 20);
    }

    /**
     * Each frame takes 6 bytes of frameTable: x offset, y offset, width, height, source x - 128
     * and source y - 128. The frame starts at frame*6, and a width of 0 means an empty frame.
     */
    public void drawSpriteData(Image image, int x, int y, int frame, byte[] frameTable) {
        int i = frame * 6;
        int destX = frameTable[i++] + x;
        int destY = frameTable[i++] + y;
        int width = frameTable[i++];
        if (width == 0) {
            return;
        }
        int height = frameTable[i++];
        int flips = 0;
        // Only the magnitude of width and height sizes the clip; their signs are recorded in flips.
        if (width < 0) {
            width *= -1;
            flips |= 0x1;
        }
        if (height < 0) {
            height *= -1;
            flips |= 0x2;
        }
        // Storing source positions minus 128 lets a signed byte reach 0 to 255. For example, a
        // stored -128 gives 0 and a stored 127 gives 255.
        final int srcX = frameTable[i++] + 128;
        final int srcY = frameTable[i] + 128;
        // Frames that lie wholly off screen on any side are skipped before the clip is set.
        if (destX >= screenWidth || destY >= screenHeight || destX + width <= 0 || destY + height <= 0) {
            return;
        }
        paintGraphics.setClip(destX, destY, width, height);
        paintGraphics.drawImage(image, destX - srcX, destY - srcY, 20);
    }

    /**
     * The resource is read twice: once to count its bytes in 1 KB chunks, and again into an array
     * of exactly that size, so no buffer is ever grown. A missing resource or a failed read
     * returns null.
     */
    public byte[] readResource(String name) {
        System.gc();
        byte[] data = null;
        InputStream inputStream = this.getClass().getResourceAsStream(name);
        final byte[] chunk = new byte[1024];
        try {
            int total = 0;
            int length;
            while ((length = inputStream.read(chunk, 0, chunk.length)) > 0) {
                total += length;
            }
            System.gc();
            data = new byte[total];
            inputStream.close();
            inputStream = this.getClass().getResourceAsStream(name);
            // read may return fewer bytes than asked for, so the loop keeps reading at the new
            // offset until the array is full.
            for (int off = inputStream.read(data, 0, data.length); off < data.length; off += inputStream.read(data, off, data.length - off)) {
            }
            inputStream.close();
        } catch (Exception ex) {
            return null;
        }
        System.gc();
        return data;
    }

    /**
     * The ".png" suffix is added here, so callers pass bare names. The result is null when the
     * image cannot be created.
     */
    public Image loadImage(String name) {
        name = new StringBuffer().append(name).append(".png").toString();
        System.gc();
        Image image = null;
        try {
            image = Image.createImage(name);
        } catch (Exception ex) {
        }
        System.gc();
        return image;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    /**
     * Text wraps to viewportWidth and is placed inside the viewport box that setViewport set,
     * which defaults to the canvas size read at construction.
     */
    public void drawWrappedText(String text, int x, int y, int color, int flags) {
        drawLinesAt(splitLines(text, viewportWidth, menuFont), x, y, color, flags);
    }

    public void drawLinesAt(String lines[], int x, int y, int color, int flags) {
        drawLines(lines, x, y, color, flags, 0, lines.length);
    }

	/**
	 * Vertical alignment uses viewportHeight and count lines of the font height. Example: flags
	 * 4098 (0x1000 | 2) draws a black outline and centres each line across viewportWidth.
	 */
	public void drawLines(String[] lines, int x, int y, int c, int flags, int start, int count) {
		Font f = menuFont;
		paintGraphics.setFont(f);

		// vertical alignment: 8 = center, 4 = bottom
		if ((flags & 8) != 0)
			y += (viewportHeight - f.getHeight() * count) / 2;
		else if ((flags & 4) != 0)
			y += viewportHeight - f.getHeight() * count;
		x += viewportX;
		y += viewportY;

		for (int i = 0, iLine = start; iLine < start + count; ++iLine, ++i) {
			int dY = 0;

			// horizontal alignment: 2 = center, 1 = right
			int dX = 0;
			if ((flags & 2) != 0)
				dX += (viewportWidth - f.stringWidth(lines[iLine])) / 2;
			else if ((flags & 1) != 0)
				dX += viewportWidth - f.stringWidth(lines[iLine]);

			// determine offset for the current line
			dY = i * f.getHeight();

			// draw outline?
			if ((flags & 0x1000) != 0) {
				// The outline is six black copies offset by one pixel, drawn before the coloured
				// text so the text ends up on top.
				setDrawColor(0);
				paintGraphics.drawString(lines[iLine], x + dX - 1, y + dY - 1, Graphics.TOP | Graphics.LEFT);
				paintGraphics.drawString(lines[iLine], x + dX + 1, y + dY - 1, Graphics.TOP | Graphics.LEFT);
				paintGraphics.drawString(lines[iLine], x + dX - 1, y + dY + 1, Graphics.TOP | Graphics.LEFT);
				paintGraphics.drawString(lines[iLine], x + dX + 1, y + dY + 1, Graphics.TOP | Graphics.LEFT);

				// slight padding for larger fonts
				paintGraphics.drawString(lines[iLine], x + dX, y + dY + 1, Graphics.TOP | Graphics.LEFT);
				paintGraphics.drawString(lines[iLine], x + dX, y + dY - 1, Graphics.TOP | Graphics.LEFT);
			}

			// draw the text per specs
			setDrawColor(c);
			paintGraphics.drawString(lines[iLine], x + dX, y + dY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Each line is split on its own and the pieces are gathered in order. The working array holds
	 * at most 256 wrapped lines.
	 */
	public String[] wrapLines(String[] lines, int maxWidth, Font f) {
		String[] splitLines = new String[256];
		int entries = 0;
		for (int i = 0; i < lines.length; ++i) {
			String[] result = splitLines(lines[i], maxWidth, f);
			for (int j = 0; j < result.length; ++j)
				splitLines[entries++] = result[j];
		}

		String[] wrappedLines = new String[entries];
		for (int i = 0; i < entries; ++i)
			wrappedLines[i] = splitLines[i];

		return wrappedLines;
	}

	/**
	 * Writes start/end pairs into the shared lineBreaks array of 512 shorts, which limits a call
	 * to 256 lines. The method is not re-entrant across threads. Worked example: chars 5 px wide,
	 * maxWidth 12, "ab cd" gives "ab" (it breaks at the space once 15 px passes 12), then "cd".
	 */
	public String[] splitLines(String line, int maxWidth, Font f) {

		// split the line per specs on soft-return/soft-space
		int entries = 0;
		for (int start = 0; start < line.length();) {
			// determine maximum advance, optimally breaking on a space
			// boundary
			int current = start;
			int currentWidth = 0;
			int maxCount = start;
			while (currentWidth < maxWidth) {
				// done with line?
				if (current == line.length()) {
					// Reaching the end inside the width takes the whole rest of the line.
					maxCount = current;
					break;
				}

				// count the character
				char c = line.charAt(current++);
				currentWidth += f.charWidth(c);

				// read a space?
				if (c == ' ')
					maxCount = current - 1;
			}

			// check our optimal array advance - there are no spaces?
			if (maxCount == start) {
				// can't break the line cleanly - copy what's fit
				if (start == current - 1)
					maxCount = current;
				else
					maxCount = current - 1;
			}

			// add substring to our dynamic array for later combination
			if (start < maxCount) {
				lineBreaks[entries++] = (short) start;
				lineBreaks[entries++] = (short) maxCount;
			}

			// skip any subsequent spaces
			start = maxCount;
			// Spaces at a break are dropped, so no line starts with a space.
			while (start < line.length() && line.charAt(start) == ' ')
				++start;
		}

		// compose final (split) string array from our substring data
		String[] splitLines = new String[entries / 2];
		int i = 0;
		int j = 0;
		while (i < entries)
			splitLines[j++] = line.substring(lineBreaks[i++], lineBreaks[i++]);

		return splitLines;
	}

	/**
	 * Keeps the longest prefix whose char widths sum to at most maxWidth. Example: 5 px chars and
	 * maxWidth 12 turn "abcd" into "ab". A string that fits is returned whole.
	 */
	public String truncateToWidth(String line, int maxWidth, Font f) {
		int end = 0;
		int lineLength = line.length();
		for (int lineWidth = 0; lineWidth < maxWidth; lineWidth += f.charWidth(line.charAt(end++))) {
			if (end == lineLength) {
				++end;
				break;
			}
		}

		return line.substring(0, end - 1);
	}

	/**
	 * Called only from paint. The drawing order sets the layering: pending fill, pending image,
	 * race frame, menu layout, message box and soft-key strip. A pending publi image then covers
	 * everything, and it is dropped after one frame.
	 */
	public void render() {
		if (fillPending) {
			fillPending = false;
			fillBackground(pendingFillColor);
		}

		if (pendingImage != null) {
			drawCentered(pendingImage);
			pendingImage = null;
			System.gc();
		}

		renderIfNeeded();
		drawScreen();
		drawMessage();
		drawPanel();
		if (publiImage != null) {
			paintGraphics.setClip(0, 0, screenWidth, screenHeight);
			paintGraphics.setColor(0);
			paintGraphics.fillRect(0, 0, screenWidth, screenHeight);
			drawAt(publiImage, 0, 0);
			publiImage = null;
		}
	}

	/**
	 * The fill is drawn on the next paint, and only once.
	 */
	public void scheduleFill(int color) {
		pendingFillColor = color;
		fillPending = true;
	}

	public void fillBackground(int c) {
		paintGraphics.setClip(0, 0, screenWidth, screenHeight);
		setDrawColor(c);
		paintGraphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	public void loadPlayers(String[] sounds) {
		// Carrega sons do jogo
		players = new Player[sounds.length];
		for (int i = 0; i < sounds.length; ++i) {
			players[i] = createPlayer(sounds[i]);
		}
	}

	/**
	 * realize and prefetch run up front so a later start does not have to load the data. On any
	 * failure the stack trace is printed and null is returned, leaving a null slot in players.
	 */
	public Player createPlayer(String soundName) {
		Player player = null;
		try {
			InputStream is = getClass().getResourceAsStream(soundName); // nome do arquivo
			player = Manager.createPlayer(is, "audio/midi");
			player.realize();
			player.prefetch();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return player;
	}

	public void playSound(int index, int loopCount) {
		// remember the current loop setting
		this.loopCount = loopCount;

		// stop the current playing tone
		stopSound();

		// play the new sound
		if (soundOn) {
			// For MMAPI, -1 means loop until stopped, so playSound(0, 0) loops the menu tune.
			if (loopCount < 1)
				loopCount = -1;

			try {
				players[index].setLoopCount(loopCount);

				final VolumeControl vc = (VolumeControl) ((Controllable) players[index])
						.getControl("VolumeControl");
				if (vc != null) {
					vc.setLevel(80);
				}
				players[index].start();
			} catch (Exception e) { // some feature unsupported in player, attempt to resume later
				// The index is kept so resumeSound can try start() again on every tick.
				// playingIndex stays unchanged, so stopSound has nothing to stop.
				pendingPlayIndex = index;
				return;
			}

			// Remember what index was playing.
			playingIndex = lastPlayedIndex = index;
		}
	}

	/**
	 * Also cancels a pending retry, so a stopped tune cannot start again through resumeSound.
	 */
	public void stopSound() {
		// No more pending tone
		pendingPlayIndex = -1;

		// if a tone is playing, stop it
		if (playingIndex != -1) {
			try {
				players[playingIndex].stop();
			} catch (Exception e) {
			} // we ignore exceptions here, since nothing can be done on failure to stop
			playingIndex = -1;
		}
	}

	/**
	 * Runs every tick from run() when no restart is due. A failed retry keeps the index, so the
	 * next tick tries again.
	 */
	public void resumeSound() {
		// Check if a tone could not be resumed
		if (pendingPlayIndex >= 0) {
			try {
				players[pendingPlayIndex].start();
			} catch (Exception e) {
				return;
			}
		}

		// done with any pending tone
		pendingPlayIndex = -1;
	}

	/**
	 * Does nothing unless vibration is enabled; any failure of the Display call is ignored.
	 */
	public void vibrate(int duration) {
		if (vibrateOn) {
			try {
				Display.getDisplay(game).vibrate(duration);
			} catch (Exception e) // suppression
			{
			}
		}
	}

	/**
	 * Both values are frame numbers in softKeysFrames, drawn by drawPanel.
	 */
	public void setSoftKeys(int left, int right) {
		leftSoftKey = left;
		rightSoftKey = right;
	}

	/**
	 * Draws in the strip below screenHeight, which initScreen reserved. The right icon is
	 * right-aligned using the width byte (offset 2) of its frame.
	 */
	public void drawPanel() {
		if (softKeysImage != null) {
			// draw background of section

			int y = screenHeight;

			setDrawColor(0x000000);
			paintGraphics.setClip(0, y, screenWidth, softKeyBarHeight);
			paintGraphics.fillRect(0, y, screenWidth, softKeyBarHeight);
			drawSpriteData(softKeysImage, 1, y + 1, leftSoftKey, softKeysFrames);
			drawSpriteData(softKeysImage, screenWidth - softKeysFrames[(rightSoftKey * 6) + 2] - 1, y + 1, rightSoftKey, softKeysFrames);
		}
	}

	/**
	 * Uses the same 6-byte frame layout as drawSpriteData, but it does not skip off-screen frames
	 * or read negative widths as mirroring.
	 */
	public void drawSprite(Image sprite, int x, int y, int index, byte[] layoutData) {
		// Converte o sprite no byte para a imagem

		int position = index * 6;
		final int spx = layoutData[position++] + x;
		final int spy = layoutData[position++] + y;
		final int spw = layoutData[position++];

		if (spw == 0)
			return;

		final int sph = layoutData[position++];
		final int sptx = 128 + layoutData[position++];
		final int spty = 128 + layoutData[position];

		paintGraphics.setClip(spx, spy, spw, sph);
		paintGraphics.drawImage(sprite, spx - sptx, spy - spty, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Example: bytes 00 00 01 02 give 258. Masking with 0xFF stops sign extension of bytes above
	 * 127.
	 */
	public int readInt(byte[] input, int offset) {
		// Big Endian 32-bit unpacking
		int b1 = (input[offset++] & 0xFF) << 24;
		int b2 = (input[offset++] & 0xFF) << 16;
		int b3 = (input[offset++] & 0xFF) << 8;
		int b4 = (input[offset] & 0xFF);

		return b1 | b2 | b3 | b4;
	}

	public void writeInt(byte[] buffer, int index, int a) {
		// Big Endian 32-bit packing
		buffer[index++] = (byte) ((a >> 24) & 0xFF);
		buffer[index++] = (byte) ((a >> 16) & 0xFF);
		buffer[index++] = (byte) ((a >> 8) & 0xFF);
		buffer[index] = (byte) (a & 0xFF);
	}

	/**
	 * Example: bytes 01 02 FF FE give shorts 258 and -2. An odd final byte is ignored.
	 */
	public short[] bytesToShorts(byte[] input) {
		// Big Endian 16-bit unpacking
		short[] shorts = new short[input.length / 2];
		int bufIndex = 0;
		for (int i = 0; i < shorts.length; ++i) {
			shorts[i] = (short) ((input[bufIndex++] & 0xFF) << 8
					| (input[bufIndex++] & 0xFF));
		}

		return shorts;
	}

	/**
	 * The inverse of bytesToShorts, so a replay survives storage unchanged. bytesToShorts reads
	 * back what this writes.
	 */
	public byte[] shortsToBytes(short[] input) {
		// Big Endian 16-bit packing
		byte[] buf = new byte[input.length << 1];
		int bufIndex = 0;
		for (int i = 0; i < input.length; ++i) {
			short b = input[i];
			buf[bufIndex++] = (byte) ((b >> 8) & 0xFF);
			buf[bufIndex++] = (byte) (b & 0xFF);
		}
		return buf;
	}

	/**
	 * Virtual layout: 16 header bytes at offset 0 ('r', 'm', capacity at 8, directory size at 12),
	 * record data packed from offset 16, and the directory at the top of the data area. storeMap
	 * turns each 1 KB block into a store number and record id. Returns the data capacity.
	 */
	public int initRMS(int storeSize) {
		// Header
		headerOffset = 0;
		dataOffset = headerOffset + 16;

		// Lê o mapa de blocos e o cabeçalho
		if (storeMap == null)
			storeMap = readRecordStore(0, 1);
		if (storeMap != null) {
			// The store can be read only after the map is known.
			storeHeader = readBlocks(headerOffset, 16);
		} else {
			storeHeader = null;
			formatting = true;
			updateProgress();
		}

		// Store exists and has valid header?
		if (storeHeader == null || storeHeader[0] != (byte) 'r' || storeHeader[1] != (byte) 'm') {
			// Tenta apagar stores anteriores
			for (int j = 0; j < 2; j++) {
				String[] recordStores = RecordStore.listRecordStores();
				if (recordStores != null)
					for (int i = 0; i < recordStores.length; ++i) {
						if (recordStores[i].startsWith("rmsFS")) {
							try {
								RecordStore.deleteRecordStore(recordStores[i]);
							} catch (Exception e) {
							}
						}
					}
			}

			++formatProgress;
			updateProgress();
			// Two bytes per block. Example: 81920 / 1024 = 80 blocks, so 160 bytes.
			storeMap = new byte[(storeSize / blockSize) << 1];
			// (write an empty storemap)
			accessRecordStore(0, -1, storeMap, false);

			// add blocks to the stores until the requested size is reached,
			// moving on to the next store whenever the current one is full
			byte[] buffer = new byte[blockSize];
			int startProbe = 0;
			int m = 1;
			int p = 0;
			int j = 0;
			// Adds 1 KB records to store m until addRecord fails, then moves to store m + 1. A
			// store that cannot take even one block (p == 0) ends allocation. Store numbers and
			// record ids are kept as single bytes in the map.
			while (startProbe < storeSize) {
				int actual = accessRecordStore(m, -1, buffer, false);
				if (actual >= 0) {
					storeMap[j++] = (byte) m;
					storeMap[j++] = (byte) actual;
					++p;
					startProbe += buffer.length;
					continue;
				}
				// (no room left anywhere)
				if (p == 0)
					break;
				// (time to check the next store)
				++m;
				p = 0;
			}

			++formatProgress;
			updateProgress();

			// trim store to fit useable space
			accessRecordStore(0, 1, storeMap, false);
			// The 16 header bytes come out of the allocated space. Example: all 80 blocks give
			// 81920 - 16 = 81904, and 50 blocks give 51184.
			int trimmedSize = startProbe - dataOffset;
			if (storeSize > trimmedSize) {
				storeSize = trimmedSize;
			}
			usedBytes = 0;
			fileCount = 0;
			capacity = storeSize;

			// clear out the header data & index
			storeHeader = new byte[16];
			// format signature: "rm"
			storeHeader[0] = (byte) 'r';

			// compose an empty index, thereby clearing out the index size
			updateIndex(0, 0, null, (short) 0);
		}

		capacity = readInt(storeHeader, 8);
		indexSize = readInt(storeHeader, 12);

		// read module index
		byte[] b = readBlocks(dataOffset + capacity - indexSize, indexSize);

		// Directory format: a short count, then for each file a short size and a UTF name. A read
		// failure leaves the entries that were read so far.
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
		try {
			fileCount = dis.readShort();
			// Eight spare entries let putRecord add files before updateIndex has to reload the
			// arrays through initRMS.
			fileSizes = new short[fileCount + 8];
			fileNames = new String[fileCount + 8];
			for (int i = 0; i < fileCount; ++i) {
				fileSizes[i] = dis.readShort();
				fileNames[i] = dis.readUTF();
			}
		} catch (Exception e) {
		} // suppression

		++formatProgress;
		updateProgress(); // keep from appearing stalled

		// compute amount of used data space - count all records
		usedBytes = 0;
		// Records are packed back to back in directory order, so the used space is just the sum of
		// their sizes.
		for (int i = 0; i < fileCount; ++i)
			usedBytes += fileSizes[i];

		// return total data capacity
		return capacity;
	}

	/**
	 * Returns true when the data does not fit and false on success. The old copy is deleted first,
	 * the header is marked dirty, the bytes are appended after the used data, and updateIndex
	 * writes the directory and clears the mark.
	 */
	public boolean putRecord(String name, byte[] buffer) {
		// availableData counts the space an old copy will free. Example: capacity 81904, 1000
		// used, a 50-byte directory and no old copy allow 81904 - 1000 - 50 - 64 = 80790 bytes.
		if (buffer.length > availableData(name))
			return true;

		// if record exists, delete it
		deleteRecord(name);

		// set dirty flag in header (data fault detection)
		storeHeader[1] = (byte) 'x';
		writeBlocks(headerOffset, storeHeader);

		// write buffer to end of record data area
		writeBlocks(dataOffset + usedBytes, buffer);

		// update used size + index
		usedBytes += buffer.length;
		return updateIndex(1, 0, name, (short) buffer.length);
	}

	/**
	 * Returns the file's bytes, or null when the name is not in the directory.
	 */
	public byte[] getRecord(String name) {
		// attempt to locate record in index
		int index = findRecord(name);
		if (index == -1)
			return null;

		// found: read and return contents (no header flagging needed)
		return readBlocks(dataOffset + lookupOffset, fileSizes[index]);
	}

	/**
	 * Returns true when there is no such file. Otherwise the later records move down to close the
	 * gap, and the result comes from updateIndex.
	 */
	public boolean deleteRecord(String name) {
		// locate record and return on failure
		int index = findRecord(name);
		if (index == -1)
			return true;

		// invalidate the store
		storeHeader[1] = (byte) 'x';
		writeBlocks(headerOffset, storeHeader);

		// delete data - first compute our read/write offsets & record count to
		// relocate
		usedBytes -= fileSizes[index];
		// Example: sizes A 100, B 50, C 30; deleting B reads C from 150 and writes it at 100.
		int targetOfs = lookupOffset;
		int sourceOfs = lookupOffset + fileSizes[index];

		// relocate subsequent record data
		for (int allRecords = index + 1; allRecords < fileCount; ++allRecords) {
			// read current record block
			byte[] b = readBlocks(dataOffset + sourceOfs, fileSizes[allRecords]);

			// overwrite target block
			writeBlocks(dataOffset + targetOfs, b);

			// update offsets
			targetOfs += fileSizes[allRecords];
			sourceOfs += fileSizes[allRecords];
		}

		// update index & header
		return updateIndex(-1, index, null, (short) 0);
	}

	/**
	 * Besides the index, it leaves in lookupOffset the sum of the sizes of all earlier files,
	 * which is the file's offset in the data area. That value is only valid until the next call.
	 */
	public int findRecord(String name) {
		lookupOffset = 0;
		for (int i = 0; i < fileCount; ++i) {
			if (name.equals(fileNames[i]))
				return i;
			lookupOffset += fileSizes[i];
		}
		return -1;
	}

	public int freeSpace() {
		// reduce total capacity by total used memory, the index itself, and
		// a little extra room
		return capacity - usedBytes - indexSize - 64;
	}

	public int availableData(String name) {
		int index = findRecord(name);
		int reusableSpace = (index < 0 ? 0 : fileSizes[index]);

		return reusableSpace + freeSpace();
	}

	/**
	 * delta +1 appends name and size, -1 removes the entry at position, and 0 only writes the
	 * directory again. Since the directory sits at capacity - indexSize, it grows down toward the
	 * data.
	 */
	private boolean updateIndex(int delta, int position, String name, short size) {
		if (delta > 0) {
			fileNames[fileCount] = name;
			fileSizes[fileCount++] = size;
		} else if (delta < 0) {
			--fileCount;
			for (int i = position; i < fileCount; ++i) {
				fileNames[i] = fileNames[i + 1];
				fileSizes[i] = fileSizes[i + 1];
			}
		}

		// re-serialize the directory
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeShort(fileCount);

			// Write directory entries
			for (int i = 0; i < fileCount; ++i) {
				dos.writeShort(fileSizes[i]);
				dos.writeUTF(fileNames[i]);
			}
		} catch (Exception e) {
		} // suppression

		// write directory
		byte[] b = baos.toByteArray();
		indexSize = b.length;

		// update store header to validate data
		storeHeader[1] = (byte) 'm';
		writeInt(storeHeader, 8, capacity);
		writeInt(storeHeader, 12, indexSize);

		// write data out
		writeBlocks(dataOffset + capacity - indexSize, b);
		writeBlocks(headerOffset, storeHeader);

		// index arrays are full: reload them with room for more entries
		if (delta > 0 && fileCount == fileSizes.length)
			initRMS(capacity);

		return false;
	}

	/**
	 * Each block is read, patched and written back whole, because records are stored as whole 1 KB
	 * blocks. Example: offset 1000, 100 bytes: 24 bytes go to block 0 from 1000, then 76 to block
	 * 1 from 0.
	 */
	private void writeBlocks(int offset, byte[] buffer) {
		// write all data to storage, block data must fit available block map
		// space
		int bufOffset = 0;
		int needed = buffer.length;
		while (needed > 0) {
			// compute base block number and record block size
			int baseBlock = offset / blockSize;
			byte[] baseRecord = readRecordStore(storeMap[baseBlock << 1], storeMap[(baseBlock << 1) + 1]);

			// compute actual offset, size, bytes to copy (from buffer to record
			// data)
			int actualOffset = offset - (blockSize * baseBlock);
			int actualSize = blockSize - actualOffset;
			if (actualSize > needed)
				actualSize = needed;
			System.arraycopy(buffer, bufOffset, baseRecord, actualOffset, actualSize);

			// commit changes
			accessRecordStore(storeMap[baseBlock << 1], storeMap[(baseBlock << 1) + 1], baseRecord, false);

			// adjust offsets to proceed through next record (if any)
			bufOffset += actualSize;
			needed -= actualSize;
			offset += actualSize;
		}
	}

	/**
	 * The mirror of writeBlocks: it copies from as many blocks as the range crosses into a new
	 * array of size bytes.
	 */
	private byte[] readBlocks(int offset, int size) {
		// build the return buffer
		byte[] buffer = new byte[size];
		int bufOffset = 0;
		while (size > 0) {
			// compute base block number and record block size
			int baseBlock = offset / blockSize;

			// read contents of record
			byte[] baseRecord = readRecordStore(storeMap[baseBlock << 1], storeMap[(baseBlock << 1) + 1]);

			// compute actual offset, size, bytes to copy (to buffer)
			int actualOffset = offset - (blockSize * baseBlock);
			int actualSize = blockSize - actualOffset;
			if (actualSize > size)
				actualSize = size;
			System.arraycopy(baseRecord, actualOffset, buffer, bufOffset, actualSize);

			// adjust offsets to proceed through next record (if any)
			bufOffset += actualSize;
			size -= actualSize;
			offset += actualSize;
		}

		return buffer;
	}

	/**
	 * Opens without creating, so a missing store or record returns null. The finally block closes
	 * the store, and a null store from a failed open only throws inside its own catch.
	 */
	private byte[] readRecordStore(int store, int recordId) {
		RecordStore sys = null;
		byte[] data = null;
		try {
			sys = RecordStore.openRecordStore("rmsFS" + store, false);
			data = sys.getRecord(recordId);
		} catch (Exception e) {
		} finally {
			try {
				sys.closeRecordStore();
			} catch (Exception e) {
			}
		}

		return data;
	}

	/**
	 * When writing, returns the record id (a new one when recordId < 0). With data null, returns the
	 * record size, or deletes when delete is set. Returns -1 on any failure.
	 */
	private int accessRecordStore(int store, int recordId, byte[] data, boolean delete) {
		RecordStore sys = null;
		int retVal = -1;
		try {
			// open the record in modification mode if writing, view mode if deleting
			// or reading.
			sys = RecordStore.openRecordStore("rmsFS" + store, data != null);
			if (data != null) {
				if (recordId < 0)
					recordId = sys.addRecord(data, 0, data.length);
				else
					sys.setRecord(recordId, data, 0, data.length);
				retVal = recordId;
			} else if (delete)
				sys.deleteRecord(recordId);
			else
				retVal = sys.getRecordSize(recordId);
		} catch (Exception e) {
		} finally {
			try {
				sys.closeRecordStore();
			} catch (Exception e) {
			}
		}

		return retVal;
	}

	public void openScreen(int screen) {
		showScreen(screen, (String) null);
	}

	/**
	 * Rebuilds the whole layout for one screen: resetLayout, 12-pixel margins, rows and title,
	 * then beginLayout to measure and place. Every screen then hands input to handleMenuInput, and
	 * the state that called it resumes once an action sets menuDone.
	 */
	public void showScreen(int newScreen, String title) {

		prevMenuScreen = menuScreen;
		menuScreen = newScreen;
		menuDone = false;
		backCommand = 0;

		resetLayout();

		busy = true;
		marginTop = marginX = 12;
		clearLayout();

		switch (newScreen) {
		case 0:
			// The main menu uses no margins. Its rows carry commands 0, 8, 6, 7, 2, 3, 31 and 4
			// for doMenuAction.
			marginTop = marginX = 0;
			addRow(0, 0, menuTexts[0], 0);
			addRow(0, 0, menuTexts[16], 8);
			// A toggle row keeps its on/off state in slot 2 of its row data, so processKeys can
			// flip it and doMenuAction 6 can read it back with getSelectedValue.
			addStyledRow(0, 0, menuTexts[2], 6, soundOn ? 1 : 0);
			addStyledRow(0, 0, menuTexts[3], 7, vibrateOn ? 1 : 0);
			addRow(0, 0, menuTexts[6], 2);
			addRow(0, 0, menuTexts[7], 3);
			addRow(0, 0, menuTexts[52], 31);
			addRow(0, 0, menuTexts[9], 4);
			busy = false;
			beginLayout(2, false, false, 0, 2);
			break;
		// Opened from race state 25 as the pause menu. Command 1 resumes the race and command 5
		// asks whether to quit it.
		case 1:
			clearLayout();
			addRow(0, 0, menuTexts[1], 1);
			addStyledRow(0, 0, menuTexts[2], 6, soundOn ? 1 : 0);
			addStyledRow(0, 0, menuTexts[3], 7, vibrateOn ? 1 : 0);
			addRow(0, 0, menuTexts[6], 2);
			addRow(0, 0, menuTexts[8], 5);
			addRow(0, 0, menuTexts[9], 4);
			beginLayout(2, false, false, 0, 2);
			break;
		case 2:
			setTitle(menuTexts[6][0], 17);
			textColumnWidth = screenWidth - marginX * 2;
			// textColumnWidth and listHeight are set before wrapText, because wrapText splits
			// lines to that width and pages to that height.
			listHeight = availableHeight();
			wrapText(menuTexts[11]);
			beginLayout(3, false, false, 1, 4);
			break;
		case 3:
			setTitle(menuTexts[7][0], 18);
			textColumnWidth = contentWidth - marginX * 2;
			listHeight = availableHeight();
			wrapText(menuTexts[12]);
			beginLayout(3, false, false, 1, 4);
			break;
		case 5:
			setTitle(menuTexts[22][0], 16);
			// With no entries there is a single row whose command 25 opens screen 8. Otherwise
			// there is one three-text row per entry, with rank, name and formatted score.
			if (entryNames.length == 0) {
				addStyledRow(0, 0, new String[] { menuTexts[25][0] }, 25, 0);
			} else {
				for (int i = 0; i < entryNames.length; i++) {
					addStyledRow(1, entryTimes[i], new String[] { (i + 1) + ".", entryNames[i], formatTime(entryScores[i]) }, 24, 0);
				}
				if (!hasBonus)
					addStyledRow(0, 0, new String[] { menuTexts[26][0] }, 23, 0);
			}
			backCommand = 28;
			hasHeader = false;
			beginLayout(1, false, true, 3, 2);
			break;
		case 7:
			setTitle(menuTexts[19][0], 15);

			// Local rows use type 4, drawn with a flag icon taken from bits 8 to 15 of the track
			// style. Server entries that have no local slot use type 0x14, still type 4 in the low
			// nibble, and command 21.
			if (!dataLoaded) {
				for (int i = 0; i < recordCount; i++) {
					int slot = recordSlots[i];
					addStyledRow(4 | (recordStyles[slot] & 0xff00), recordTracks[slot], new String[] { recordNames[slot] }, 19, 0);
				}
				addStyledRow(0, 0, new String[] { menuTexts[20][0] }, 20, 0);
			} else {
				for (int i = 0; i < entryTitles.length; i++) {
					int slot = findSlot(entryCounts[i]);
					if (slot >= 0)
						addStyledRow(4 | (recordStyles[slot] & 0xff00), entryCounts[i], new String[] { entryTitles[i] }, 19, 0);
					else
						addStyledRow(0x14 | (entryIds[i] & 0xff00), entryCounts[i], new String[] { entryTitles[i] }, 21, 0);
				}
			}
			backCommand = 26;
			beginLayout(1, false, true, 3, 2);
			break;
		case 8: {
			setTitle(menuTexts[21][0], 16);

			// comprobamos si tenemos record, y si es posible jugarlo como fantasma
			int slot = findSlot(trackId);
			// The ghost row appears only when menuHeights for the slot is not negative; addRecord
			// sets it to -1.
			if (slot >= 0 && menuHeights[slot] >= 0)
				addStyledRow(0, 0, new String[] { recordGhostNames[slot] }, 12, 0);
			addStyledRow(0, 0, new String[] { menuTexts[23][0] }, 13, 0);
			addStyledRow(0, 0, new String[] { menuTexts[24][0] }, 22, 0);
			beginLayout(1, false, true, 3, 2);
			backCommand = 27;
			break;
		}
		case 9: {
			// trackStyle is packed: the low byte picks the horizon image, bits 8-15 the title icon
			// and bits 16-23 the index into menuColors (four entries).
			setTitle(trackName, (trackStyle >> 8) & 0xff);

			horizonImage = null;
			menuHorizonImage = null;
			System.gc();
			menuHorizonImage = loadImage("/horizonte" + (trackStyle & 0xff));
			setImage(menuColors[(trackStyle >> 16) & 0xff], menuHorizonImage);

			// aqui hay que averiguar el tiempo del record local (si esta disponible)
			int slot = findSlot(trackId);

			// Example of the fallback: a stored 0 becomes MAX_BEST_TIME, which formatTime shows as
			// 99:59:99.
			bestTime = recordBestTimes[slot];

			if (bestTime <= 0) { // si el record es 0 o menor a 0 es por que no esta disponible
				bestTime = MAX_BEST_TIME;
			}

			bestLapTime = MAX_BEST_TIME;

			if (externalGhost)
				setBodyLines(new String[] { menuTexts[21][0] + ":" }, 0);
			else
				setBodyLines(new String[] { menuTexts[38][0] }, 0);

			if (externalGhost)
				addStyledRow(2, 0, new String[] { ghostName, formatTime(ghostTime) }, 0, 0);
			else
				addStyledRow(2, 0, new String[] { playerName, formatTime(bestTime) }, 0, 0);

			// Screens 9 and 10 ignore row commands. processKeys runs these two commands for fire
			// and for back.
			resultFireCommand = 29;
			resultBackCommand = 15;

			beginLayout(0, false, false, 5, 2);
			break;
		}
		case 10:
			setTitle(trackName, (trackStyle >> 8) & 0xff);

			// en esta pantalla, comparamos el record (fantasma) con el tiempo actual (myTime)
			if (externalGhost) {
				if (myTime < ghostTime) { // hemos hecho mejor tiempo
					setBodyLines(new String[] { menuTexts[39][0] }, 10);
				} else {
					setBodyLines(new String[] { menuTexts[40][0] }, 10);
				}
			} else if (myTime < bestTime) {
				setBodyLines(new String[] { menuTexts[41][0] }, 10);
			} else {
				setBodyLines(new String[] { menuTexts[42][0] }, 10);
			}

			addStyledRow(3, 0, new String[] { menuTexts[43][0] }, 0, 0);

			if (externalGhost) {
				addStyledRow(2, 0, new String[] { playerName, formatTime(myTime) }, 0, 0);
				addStyledRow(2, 0, new String[] { ghostName, formatTime(ghostTime) }, 0, 0);
			} else {
				addStyledRow(2, 0, new String[] { menuTexts[44][0], formatTime(myTime) }, 0, 0);
				addStyledRow(2, 0, new String[] { menuTexts[45][0], formatTime(bestTime) }, 0, 0);
			}
			resultBackCommand = -10;
			resultFireCommand = 30;

			beginLayout(0, true, true, 0, 2);
			break;
		case 11:
			// Layout 5 draws only the loading image and the title. handleMenuInput closes it on
			// its first tick through updateProgress.
			setTitle(title, 19);
			beginLayout(5, true, false, 0, 0);
			break;
		case 12:
			textColumnWidth = screenWidth - marginX * 2;
			listHeight = availableHeight();
			wrapText(helpTexts[0]);
			// state is set before the info screen opens, so when it closes the machine goes on to
			// the next info step (500, 503, 504).
			state = 500;
			beginLayout(6, false, false, 0, 4);
			break;
		case 13:
			textColumnWidth = screenWidth - marginX * 2;
			listHeight = availableHeight();
			wrapText(helpTexts[2]);
			state = 503;
			beginLayout(6, false, false, 0, 4);
			break;
		case 14:
			textColumnWidth = screenWidth - marginX * 2;
			listHeight = availableHeight();
			wrapText(helpTexts[3]);
			state = 504;
			beginLayout(6, false, false, 0, 4);
			break;
		default:
			break;
		}

		// Every screen change ends with currentScreen set to SCREEN_MENU.
		menuDirty = true;

		currentScreen = SCREEN_MENU;
	}

	/**
	 * Most cases set state and menuDone, so the menu closes and runStateMachine runs the chosen
	 * state on the next tick. The cases that call openScreen or showMessage stay in the menu
	 * system.
	 */
	public void doMenuAction(int action) {
		switch (action) {
		// -2 is the back command from processKeys, and it returns to the screen shown before this
		// one.
		case -3:
		case -2:
			openScreen(prevMenuScreen);
			break;
		case 0:
			state = 60;
			menuDone = true;
			break;
		case 1:
			// Resumes the race from the pause menu. lastFrameTime is reset and the race soft keys
			// are restored.
			lastFrameTime = -1L;
			setSoftKeys(1, 0);
			menuDone = true;
			break;
		case 2:
			openScreen(2);
			break;
		case 3:
			openScreen(3);
			break;
		case 4:
			// Action 3 makes a "yes" in the box start the exit path (state 480). Action 4 in case
			// 5 quits the race through menuResult 4.
			showMessage(menuTexts[30][0], 0, 1, 3, 5, 2);
			break;
		case 5:
			showMessage(menuTexts[37][0], 0, 1, 4, 5, 2);
			break;
		case 6:
			soundOn = getSelectedValue() != 0;
			if (!soundOn) {
				stopSound();
				break;
			}
			// On the main menu the looping menu tune starts again; elsewhere tune 2 plays once.
			if (menuScreen == 0) {
				playSound(0, 0);
				break;
			}
			playSound(2, 1);
			break;
		case 7:
			vibrateOn = getSelectedValue() != 0;
			if (vibrateOn) {
				vibrate(300);
			}
			break;
		case 8:
			state = 50;
			menuDone = true;
			break;
		case 12: {
			externalGhost = true;
			int slot = findSlot(trackId);
			bestRecord = menuHeights[slot];
			ghostName = recordGhostNames[slot];
			ghostTime = recordGhostTimes[slot];
			// Ghost times below 2000 are replaced by MAX_BEST_TIME.
			if (ghostTime < 2000) {
				ghostTime = MAX_BEST_TIME;
			}
			// A packaged resource is tried first, then a file of the same name in the record file
			// system.
			ghostData = readResource("/t" + trackId + ".gho");
			if (ghostData == null) {
				ghostData = getRecord("t" + trackId + ".gho");
			}
			state = 90;
			menuDone = true;
			break;
		}
		case 13: {
			externalGhost = false;
			int slot = findSlot(trackId);
			// Without a local best time, ghostData is cleared, so resetRace starts no replay.
			if (slot >= 0 && recordBestTimes[slot] >= 0) {
				bestRecord = 0;
				ghostName = playerName;
				ghostTime = recordBestTimes[slot];
				ghostData = getRecord("t" + trackId + ".ply");
			} else {
				ghostData = null;
			}
			state = 90;
			menuDone = true;
			break;
		}
		case 15:
			startChosen = false;
			menuDone = true;
			break;
		case 17:
			setSoftKeys(0, 0);
			menuDone = true;
			break;
		case 18:
			setSoftKeys(1, 0);
			state = 11;
			menuDone = true;
			break;
		case 19: {
			trackId = getSelectedId();
			int slot = findSlot(trackId);
			// findSlot must find the track here, because track ids come from rows that were built
			// from the local record list.
			trackName = recordNames[slot];
			trackStyle = recordStyles[slot];
			trackData = readResource("/t" + trackId + ".trk");
			if (trackData == null) {
				trackData = getRecord("t" + trackId + ".trk");
			}
			state = 70;
			setSoftKeys(0, 0);
			menuDone = true;
			break;
		}
		case 20:
			// States 40 to 44 are a shared confirm-and-connect sequence. yesState and noState are
			// where it goes on success or refusal.
			noState = 60;
			yesState = 60;
			menuCount = 0;
			state = 40;
			setSoftKeys(0, 0);
			menuDone = true;
			break;
		case 21:
			trackId = getSelectedId();
			yesState = 61;
			noState = 60;
			menuCount = 2;
			state = 40;
			setSoftKeys(0, 0);
			menuDone = true;
			break;
		case 22:
			scrollOffset = 0;
			yesState = 80;
			noState = 70;
			menuCount = 5;
			state = 40;
			setSoftKeys(1, 0);
			menuDone = true;
			break;
		case 23:
			// Each press advances the list by scrollStep entries.
			scrollOffset += scrollStep;
			noState = 80;
			yesState = 80;
			menuCount = 5;
			state = 40;
			menuDone = true;
			break;
		case 24:
			externalGhost = true;
			bestRecord = getSelectedId();
			yesState = 81;
			noState = 70;
			menuCount = 4;
			state = 40;
			setSoftKeys(0, 0);
			menuDone = true;
			break;
		case 25:
			openScreen(8);
			break;
		case 26:
			state = 11;
			menuDone = true;
			break;
		case 27:
			state = 60;
			menuDone = true;
			break;
		case 28:
			state = 70;
			menuDone = true;
			break;
		case 29:
			menuDone = true;
			startChosen = true;
			break;
		case 30:
			setSoftKeys(0, 0);
			menuDone = true;
			break;
		case 31:
			menuDone = true;
			openScreen(12);
			// The info screen closes by itself 5000 ms after markStartTime, or sooner on a key
			// press.
			autoCloseMillis = 5000;
			markStartTime();
			break;
		default:
			break;
		}
	}

	/**
	 * Feeds one frame of key changes into the menu. Returns menuDone, so a true result means an
	 * action asked the caller to leave the menu loop or redraw.
	 */
	public boolean handleMenuInput() {
		// solo se pasan las teclas que han cambiado desde la ultima lectura
		if (processKeys(curDeltaY != prevDeltaY ? curDeltaY : curKeyNumber != prevKeyNumber ? curKeyNumber : 0,
				curAction != prevAction ? curAction : 0)) {
			doMenuAction(chosenCommand);
		}
		if (menuScreen == 11) {
			// The wait screen closes on the tick after it is first drawn, so the state machine
			// goes on with the work it announced.
			updateProgress();
		}
		return menuDone;
	}

	/**
	 * lineHeight is the largest of 11, the font height and flagData[3]. The offsets centre each
	 * kind of content in that line. Example: font 13, flag 9 gives lineHeight 13, iconOffsetY 1,
	 * textOffset 0, flagOffsetY 2.
	 */
	public void loadAssets() {
		// Loads the menu fonts, sprite sheets and flag table once, and works out the shared row
		// height from the font and the flag height.
		contentWidth = screenWidth;
		contentHeight = screenHeight;
		menuData = readResource("/menuitems.cor");
		flagData = readResource("/banderas.cor");
		menuSheet = loadImage("/menuitems");
		flagSheet = loadImage("/banderas");

		menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		fontHeight = menuFont.getHeight();
		byte flagHeight = flagData[3];

		lineHeight = 11 > fontHeight ? 11 : fontHeight;
		lineHeight = lineHeight > flagHeight ? lineHeight : flagHeight;
		iconOffsetY = (lineHeight - 11) / 2;
		textOffset = (lineHeight - fontHeight) / 2;
		flagOffsetY = (lineHeight - flagHeight) / 2;
	}

	/**
	 * Lays out the rows added so far. layoutType 5 is a plain status screen, 3 and 6 are paged
	 * text, and the others are lists. Rows are measured and body text wrapped, then space is found
	 * by dropping the top margin and shrinking the image. Spare space is split into gaps: 30 spare
	 * pixels with both flags give 10 and 10.
	 */
	public void beginLayout(int formatType, boolean rebuild0, boolean rebuild1, int left, int right) {
		setSoftKeys(left, right);
		this.layoutType = formatType;
		if (formatType == 5) {
			menuDirty = true;
			return;
		}
		contentWidth = screenWidth - (2 * marginX);
		if (rowData != null)
			measureRows();
		if (bodyLines != null) {
			bodyLines = wrapLines(bodyLines, contentWidth, menuFont);
			bodyHeight = bodyLines.length * fontHeight;
		}
		computeLayout(0, 0);

		if ((this.layoutType == 3) || (this.layoutType == 6)) {
			return;
		}
		listHeight = rowTexts != null ? rowTexts.length * lineHeight : 0;
		int remaining = contentHeight - (listTop + listHeight);
		if (remaining < 0) {
			marginTop = 0;
			computeLayout(0, 0);
			remaining = contentHeight - (listTop + listHeight);
			if (remaining < 0 && imageHeight > 0) {
				imageHeight += remaining;
				computeLayout(0, 0);
				remaining = contentHeight - (listTop + listHeight);
			}
		}
		if (remaining > 3) {
			if (rebuild0 && rebuild1) {
				computeLayout(remaining / 3, remaining / 3);
			} else if (rebuild0) {
				computeLayout(remaining / 2, 0);
			} else if (rebuild1) {
				computeLayout(0, remaining / 2);
			}
		}

		if (rowTexts != null) {
			listPadding = 0;
			// visibleRows is a row count, not a coordinate. When not all rows fit, one row is given
			// up so a half line of padding sits above and below. Example: height 160, bottom 60,
			// lineHeight 11 gives 9 rows; with 12 items, 8 rows and listHeight 8*11+2*5 = 98.
			visibleRows = (contentHeight - listTop) / lineHeight;
			if (visibleRows < rowTexts.length) {
				--visibleRows;
				listPadding = lineHeight / 2;
			} else if (visibleRows > rowTexts.length) {
				visibleRows = rowTexts.length;
			}
			listHeight = (visibleRows * lineHeight) + (listPadding * 2);
		}
	}

	/**
	 * Stacks the parts from the top: margin, header, image, body and footer, then the list. The
	 * gaps are added above the body and above the list.
	 */
	public void computeLayout(int bodyGap, int footerGap) {
		headerY = marginTop;
		imageY = headerY + headerHeight;
		bodyY = imageY + imageHeight;
		if (layoutImage != null)
			bodyY += marginTop;
		bodyY += bodyGap;
		footerY = bodyY + bodyHeight;
		listTop = footerY + footerHeight;
		listTop += footerGap;
	}

	/**
	 * The icon width includes its x offset byte plus 4 pixels. A flag taller than the text makes
	 * the header its height plus 4.
	 */
	public void setTitle(String text, int iconId) {
		titleText = text;
		headerHeight = fontHeight + 2;
		titleIconWidth = 0;
		titleIcon = iconId;
		if (iconId >= 0) {
			titleIconWidth = flagData[iconId * 6] + flagData[(iconId * 6) + 2] + 4;
			if (flagData[(iconId * 6) + 3] > headerHeight)
				headerHeight = flagData[(iconId * 6) + 3] + 4;
		}
	}

	public void setBodyLines(String[] src, int iconId) {
		bodyLines = src;
		bodyIcon = iconId;
	}

	/**
	 * The image's own size sets the image band that computeLayout places under the header.
	 */
	public void setImage(int background, Image image) {
		lineSpacing = 0;
		this.imageBackground = background;
		this.layoutImage = image;
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();
	}

	/**
	 * Columns are leadColumnWidth (rank or icon), textColumnWidth (main text), thirdColumnWidth (third column) and
	 * lastColumnWidth (33 only with hasHeader). Only the low 4 bits of the row type select the case, so
	 * flags kept in bits 8-15 do not disturb it.
	 */
	public void measureRows() {
		lastColumnWidth = 0;
		thirdColumnWidth = 0;
		textColumnWidth = 0;
		leadColumnWidth = 0;

		for (int row = 0; row < rowTexts.length; ++row) {
			switch (rowData[row][0] & 0xf) {
			case 0: { // option
				int w = menuFont.stringWidth(rowTexts[row][0]);
				if (textColumnWidth < w)
					textColumnWidth = w;
				break;
			}
			case 1: { // three-column strings
				int w = menuFont.stringWidth(rowTexts[row][0]);
				if (leadColumnWidth < w)
					leadColumnWidth = w;
				int w1 = menuFont.stringWidth(rowTexts[row][1]);
				if (textColumnWidth < w1)
					textColumnWidth = w1;
				int w2 = menuFont.stringWidth(rowTexts[row][2]);
				if (thirdColumnWidth < w2)
					thirdColumnWidth = w2;
				if (hasHeader) {
					lastColumnWidth = 33;
					break;
				}
				lastColumnWidth = 0;
				break;
			}
			case 4: {
				leadColumnWidth = flagData[2] + 4;
				int w = menuFont.stringWidth(rowTexts[row][0]);
				if (textColumnWidth < w)
					textColumnWidth = w;
				break;
			}
			default:
				break;
			}
		}
		int totalWidth = leadColumnWidth + textColumnWidth + thirdColumnWidth + lastColumnWidth;
		if (totalWidth > contentWidth) {
			if (screenWidth > totalWidth) {
				marginX = (screenWidth - totalWidth) / 2;
				contentWidth = screenWidth - (2 * marginX);
			} else {
				int newW = screenWidth - (leadColumnWidth + thirdColumnWidth + lastColumnWidth);
				textColumnWidth = 0;

				for (int row = 0; row < rowTexts.length; ++row) {
					if ((rowData[row][0] & 0xf) == 1) {
						rowTexts[row][1] = truncateToWidth(rowTexts[row][1], newW, menuFont);
						int w = menuFont.stringWidth(rowTexts[row][1]);
						if (textColumnWidth < w)
							textColumnWidth = w;
					}
				}
				marginX = 0;
				contentWidth = screenWidth;
			}
		}
		// The text column takes all the width left over, so right-aligned columns end at the
		// content edge.
		textColumnWidth = contentWidth - leadColumnWidth - thirdColumnWidth - lastColumnWidth;
	}

	/**
	 * The height left for the list once margin, header, body and footer are taken.
	 */
	public int availableHeight() {
		return contentHeight - marginTop - headerHeight - bodyHeight - footerHeight;
	}

	/**
	 * Wraps the text to textColumnWidth and cuts it into pages that fit listHeight. Each page is a
	 * pair (first line, line count) in pageTable, which drawScreen and processKeys step through in
	 * twos.
	 */
	public void wrapText(String[] items) {
		items = wrapLines(items, textColumnWidth, menuFont);

		rowTexts = new String[items.length][1];
		for (int i = 0; i < items.length; ++i)
			rowTexts[i][0] = items[i];
		pageTableLength = 0;
		pageOffset = 0;
		pageTable = new short[512];

		// agrupa las lineas en paginas: pares (primera linea, numero de lineas)
		int first = 0, lines = 0, lastSpace = 0;
		// textColumnWidth must already hold the wrap width and listHeight the page height before this
		// is called.
		int i = 0;
		boolean begin = true;
		while (i < rowTexts.length) {
			if (begin) {
				// A " " line is an empty line of the source text. Leading " " lines are skipped so
				// no page starts blank.
				if (rowTexts[i][0] == " ") {
					i++;
					continue;
				}
				first = i;
				lines = 0;
				lastSpace = -1;
				begin = false;
				continue;
			}
			if (rowTexts[i][0] == " ")
				lastSpace = i;
			boolean storeItems = false;
			// Each page holds floor(listHeight / lineHeight) lines. Example: listHeight 40 and
			// lineHeight 11 give 3 lines, because a fourth would need 44.
			if ((lines += lineHeight) > listHeight) {
				--i;
				storeItems = true;
			}
			if (i == rowTexts.length - 1) {
				lastSpace = -1;
				storeItems = true;
			}
			if (storeItems) {
				// When a page overflows, the break moves back to just before the last blank line,
				// so a paragraph that does not fit starts on the next page.
				if (lastSpace != -1)
					i = lastSpace - 1;
				pageTable[pageTableLength++] = (short) first;
				// pageTable has 512 entries, which holds up to 256 pages.
				pageTable[pageTableLength++] = (short) ((i - first) + 1);
				begin = true;
			}
			i++;
		}
	}

	public void clearLayout() {
		rowTexts = null;
		pageTable = null;
		selectedRow = 0;
		rowData = null;
	}

	public void addRow(int rowType, int value, String[] str, int commandId) {
		addStyledRow(rowType, value, str, commandId, 0);
	}

	/**
	 * The row table grows by one each call, copying the old rows. Row data is {rowType, command
	 * (index), toggle value (id), value}. getSelectedValue reads slot 2 and getSelectedId reads
	 * slot 3.
	 */
	public void addStyledRow(int rowType, int value, String[] str, int index, int id) {

		int oldEntries = rowData != null ? rowData.length : 0;
		String[][] newList = new String[oldEntries + 1][];
		int newData[][] = new int[oldEntries + 1][];
		int i;
		for (i = 0; i < oldEntries; ++i) {
			newData[i] = rowData[i];
			newList[i] = rowTexts[i];
		}
		newList[i] = str;
		newData[i] = new int[] { rowType, index, id, value };
		rowTexts = newList;
		rowData = newData;
	}

	/**
	 * Clears the title, image, body and rows and zeroes their heights, so the next layout starts
	 * from nothing.
	 */
	public void resetLayout() {
		marginTop = marginX = 0;
		titleText = null;
		listHeight = footerHeight = bodyHeight = imageHeight = headerHeight = 0;
		colorImage = layoutImage = null;
		bodyLines = null;
		rowData = null;
		rowTexts = null;
	}

    // Takes a free slot for a record; returns -1 when all 32 are used.
    public int addRecord(int track, String name, int style) {
        // recordSlots maps list position to slot. loadSettings fills it with 0 to 31, so the nth
        // record added takes slot n - 1.
        if (recordCount == 32) {
            return -1;
        }
        int slot = recordSlots[recordCount++];
        recordTracks[slot] = track;
        recordNames[slot] = name;
        recordStyles[slot] = style;
        // -1 marks a slot with no best time and no ghost yet. showScreen 8 and doMenuAction 13
        // test for this.
        recordBestTimes[slot] = -1;
        menuHeights[slot] = -1;
        recordGhostNames[slot] = " ";
        return slot;
    }

    // Returns true when the replay file could not be written.
    public boolean saveReplay(int track, int time, byte[] data) {
        if (putRecord(new StringBuffer().append("t").append(track).append(".ply").toString(), data)) {
            return true;
        }
        recordBestTimes[findSlot(track)] = time;
        putRecord("list", writeRecords());
        return false;
    }

    /**
     * Format: UTF player name and int count, then for each record int track, UTF name, int style,
     * int menuHeights value, int ghost time, UTF ghost name and int best time. readRecords reads
     * these fields in the same order, so the two methods must change together.
     */
    public byte[] writeRecords() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            out.writeUTF(playerName);
            out.writeInt(recordCount);
            for (int i = 0; i < recordCount; i++) {
                int slot = recordSlots[i];
                out.writeInt(recordTracks[slot]);
                out.writeUTF(recordNames[slot]);
                out.writeInt(recordStyles[slot]);
                out.writeInt(menuHeights[slot]);
                out.writeInt(recordGhostTimes[slot]);
                out.writeUTF(recordGhostNames[slot]);
                out.writeInt(recordBestTimes[slot]);
            }
        } catch (Exception e) {}
        return stream.toByteArray();
    }

    // Returns true when the data could not be read.
    public boolean readRecords(byte[] data) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            playerName = in.readUTF();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                int slot = addRecord(in.readInt(), in.readUTF(), in.readInt());
                menuHeights[slot] = in.readInt();
                recordGhostTimes[slot] = in.readInt();
                recordGhostNames[slot] = in.readUTF();
                recordBestTimes[slot] = in.readInt();
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    // Formats milliseconds as mm:ss:cc, capped at 99:59:99.
    public String formatTime(int millis) {
        int hundredths = millis % 1000 / 10;
        int seconds = millis / 1000;
        int minutes = seconds / 60;
        if (minutes > 99) {
            minutes = 99;
            seconds = 59;
            hundredths = 99;
        }
        int secondsPart = seconds % 60;
        String s = new StringBuffer().append("").append(hundredths).toString();
        if (s.length() == 1) {
            s = new StringBuffer().append("0").append(s).toString();
        }
        String s1 = new StringBuffer().append("").append(secondsPart).toString();
        if (s1.length() == 1) {
            s1 = new StringBuffer().append("0").append(s1).toString();
        }
        String s2 = new StringBuffer().append("").append(minutes).toString();
        if (s2.length() == 1) {
            s2 = new StringBuffer().append("0").append(s2).toString();
        }
        return new StringBuffer().append(s2).append(":").append(s1).append(":").append(s).toString();
    }

    public void init() {
        loadPlayers(new String[]{"/menu.mid", "/classification.mid", "/finish.mid", "/tick.mid", "/countdown.mid", "/crash.mid",
                "/bluepower.mid", "/briefing.mid"});
        // anim.dat holds six 28-byte tables in a row: two frame tables, then the x and y positions
        // of the two parts.
        byte[] anim = readResource("/anim.dat");
        finishFrameA = new byte[28];
        finishFrameB = new byte[28];
        finishXA = new byte[28];
        finishYA = new byte[28];
        finishXB = new int[28];
        finishYB = new byte[28];
        // Animation positions are authored for a 176x208 screen and scaled here.
        for (int i = 0; i < 28; i++) {
            finishFrameA[i] = anim[i];
            finishFrameB[i] = anim[i + 28];
            finishXA[i] = (byte) (screenWidth * anim[i + 56] / 176);
            finishYA[i] = (byte) (screenHeight * anim[i + 84] / 208);
            // Division comes before the shift, so the second x table is scaled and then doubled.
            // Example: width 128 and 88 give 64, then 128. This table is int because doubling can
            // pass the byte range.
            finishXB[i] = screenWidth * anim[i + 112] / 176 << 1;
            finishYB[i] = (byte) (screenHeight * anim[i + 140] / 208);
        }
        // At the 176-pixel reference width, the two halves add back to the old value. Example:
        // threshold 100 and width 240 give 68 + 50 = 118.
        Car.crashThreshold = screenWidth * Car.crashThreshold / 352 + Car.crashThreshold / 2;
        softKeysImage = loadImage("/softkeys");
        softKeysFrames = readResource("/softkeys.cor");
        loadAssets();
        // This step brings formatProgress to 4 after a format (initRMS adds 3), so the storage
        // progress bar is drawn full once.
        formatProgress++;
        requestRepaint();
    }

    /**
     * Closes the message box that is open and shows the second closing text in its place,
     * restoring the screen the first box covered.
     */
    public void showInfoScreen() {
        clearText();
        currentScreen = previousScreen;
        showMessage(helpTexts[4][0], 0, 2, 5, 5, 2);
    }

    /**
     * Runs one step per tick, and only while currentScreen is SCREEN_GAME. A state that opens a
     * menu or message box pauses the machine until that screen closes. A menu action may overwrite
     * state before control returns, so the state set here is only where a plain close resumes.
     */
    public void runStateMachine() {
        switch (state) {
            case 0:
                // Both splash steps use the same fill color as initScreen's 0xFFFFFF, 3000 ms
                // apart.
                beginLoad(new String[]{"/movistar", "/microjocs"}, new int[]{16777215, 16777215}, 3000);
                state = 10;
                break;
            case 10:
                loadCover();
                state = 11;
                break;
            case 11:
                openScreen(0);
                setSoftKeys(0, 0);
                state = 12;
                break;
            // Reached when a race start was chosen. The cover is dropped before the race images
            // are loaded, freeing its memory.
            case 12:
                closeMenu();
                caratulaImage = null;
                System.gc();
                state = 20;
                break;
            // No break: the race images and the track are both loaded in this same tick.
            case 20:
                startRace();
                state++;
            case 21:
                beginRace();
                menuResult = 0;
                // menuDone is set so the menu-closing path sees a finished menu. menuResult is
                // cleared before the first race tick.
                menuDone = true;
                state++;
                break;
            case 22:
                // Only a fresh press of the left soft key pauses: its action must be -1 now and 0
                // on the previous tick.
                if (curAction == -1 && prevAction == 0) {
                    lastFrameTime = 1L;
                    state = 25;
                    break;
                }
                // The 1000 ms wait stops one held press of key * from switching the view on every
                // tick.
                if (curKeyNumber == 11 && lastViewSwitch + 1000L < System.currentTimeMillis()) {
                    if (state != 25) {
                        if (player != null && !player.crashed && !player.finished) {
                            viewMode = (viewMode + 1) % 2;
                        } else {
                            viewMode = 0;
                        }
                    }
                    lastViewSwitch = System.currentTimeMillis();
                }
                // updateRace returns false until a result (finish or quit) is pending. It returns
                // true on the tick after the result is set.
                if (!updateRace()) {
                    break;
                }
                afterFrame();
                // This puts the machine back at state 21, so a result with no case below starts
                // the race again on the next tick.
                state--;
                switch (menuResult) {
                    case 1:
                        // endRace frees the race images and the track data and reloads the cover
                        // before the next screen.
                        endRace();
                        state = 100;
                        break;
                    case 3:
                        endRace();
                        state = 30;
                        break;
                    case 4:
                        // The quit from the pause menu's yes/no box (menuResult 4) returns to the
                        // main menu. Any main-menu action then replaces this state.
                        stopSound();
                        endRace();
                        openScreen(0);
                        setSoftKeys(0, 0);
                        break;
                    default:
                        break;
                }
                menuResult = 0;
                break;
            case 25:
                openScreen(1);
                state = 22;
                break;
            case 30:
                state = 100;
                break;
            case 40:
                showMessage(menuTexts[32][0], 0, 1, 2, 5, 2);
                state++;
                break;
            case 41:
                // confirmed is set by updateMessage when the yes/no box shown in state 40 closes.
                if (!confirmed) {
                    state = noState;
                    break;
                }
                if (!dataLoaded) {
                    // A kind 2 box does not close through updateMessage. The machine waits until
                    // applyLoadedData replaces it with the server's text.
                    showMessage(menuTexts[27][0], 2, 1, 0, 5, 0);
                    sendRequest(0);
                    state++;
                    break;
                }
                state += 2;
                break;
            case 42:
                // No break: an accepted request falls through to the shared choice below.
                if (!requestAccepted) {
                    state = noState;
                    break;
                }
            case 44:
                // requestAccepted chooses between the two targets that the caller set before entering
                // state 40.
                state = requestAccepted ? yesState : noState;
                break;
            case 50:
                // Sets up a page of 10 entries from the start. Without server data, the
                // confirm-and-connect sequence runs first and comes back to 51.
                pageStart = 0;
                pageEnd = 0;
                pageSize = 10;
                if (dataLoaded) {
                    state++;
                    break;
                }
                yesState = 51;
                noState = 11;
                menuCount = 0;
                state = 40;
                break;
            case 51:
                listNames = entryTitles;
                listValues = entryCounts;
                state++;
                break;
            case 52:
                setSoftKeys(1, 1);
                openScreen(4);
                state++;
                break;
            case 53:
                pageEnd = pageStart + listNames.length;
                yesState = 54;
                noState = 52;
                menuCount = 1;
                state = 40;
                break;
            case 54:
                pageStart = pageEnd;
                state = 52;
                break;
            case 60:
                openScreen(7);
                break;
            case 61:
                showScreen(11, menuTexts[47][0]);
                requestRepaint();
                // The sizes and file name feed state 110, which checks the free space and then
                // goes on to afterSaveState.
                saveSize = trackData.length;
                afterSaveState = state + 1;
                fileName = new StringBuffer().append("t").append(trackId).append(".trk").toString();
                state = 110;
                break;
            case 70:
                openScreen(8);
                break;
            case 80:
                openScreen(5);
                break;
            case 81:
                showScreen(11, menuTexts[47][0]);
                requestRepaint();
                saveSize = ghostData.length;
                afterSaveState = state + 1;
                fileName = new StringBuffer().append("t").append(trackId).append(".gho").toString();
                state = 110;
                break;
            case 90:
                // The menu's horizon image is released before screen 9 loads a new one for the
                // chosen track.
                menuHorizonImage = null;
                bestLapTime = 0L;
                setSoftKeys(7, 1);
                openScreen(9);
                state++;
                break;
            case 91:
                if (startChosen) {
                    // The wait screen shown here is a status screen. State 12 then clears the menu
                    // and starts loading the race.
                    closeMenu();
                    stopSound();
                    showScreen(11, new StringBuffer().append(menuTexts[10][0]).append("...").toString());
                    state = 12;
                    break;
                }
                showMessage(menuTexts[37][0], 0, 1, 2, 5, 2);
                state++;
                break;
            case 92:
                if (confirmed) {
                    menuHorizonImage = null;
                    state = 11;
                    break;
                }
                state = 90;
                break;
            case 100:
                openScreen(10);
                state++;
                break;
            case 101:
                // Only a time no worse than the record is saved, and only when the race recorded a
                // lap. A slower run, or one with no lap recorded, skips straight to the info screens.
                if (myTime > bestTime || !lapRecorded) {
                    state = 106;
                    break;
                }
                showScreen(11, menuTexts[47][0]);
                requestRepaint();
                // The wait screen is shown and painted before the space check in state 110.
                saveSize = replayData.length;
                afterSaveState = state + 1;
                fileName = new StringBuffer().append("t").append(trackId).append(".ply").toString();
                state = 110;
                break;
            case 102:
                // saveReplay returns true when the write failed, and then an alert is shown.
                if (saveFits && saveReplay(trackId, myTime, replayData)) {
                    showAlert(menuTexts[35][0], 1);
                }
                // When racing against one's own time, the new run becomes the ghost for the next
                // race without reading storage.
                if (!externalGhost) {
                    ghostTime = myTime;
                    ghostData = replayData;
                }
                menuDone = true;
                state++;
                break;
            case 103:
                state = 106;
                break;
            case 110:
                // The file is saved only when it fits in the space left.
                saveFits = availableData(fileName) >= saveSize;
                state = afterSaveState;
                break;
            case 104:
                if (confirmed) {
                    yesState = 90;
                    noState = 90;
                    menuCount = 6;
                    state = 43;
                    break;
                }
                state = 90;
                break;
            case 105:
                state = 11;
                break;
            case 106:
                // States 106 to 108 show the two closing texts and then return to the main menu.
                // States 480 to 482 show the same texts and then end the game.
                showMessage(helpTexts[4][1], 0, 0, 2, 0, 2);
                state = 107;
                break;
            case 107:
                showInfoScreen();
                state = 108;
                break;
            case 108:
                state = 11;
                break;
            case 480:
                showMessage(helpTexts[4][1], 0, 0, 2, 0, 2);
                state = 481;
                break;
            case 481:
                showInfoScreen();
                state = 482;
                break;
            case 482:
                exitRequested = true;
                break;
            case 500:
                // Each publi image is drawn full screen by render for one frame. The 3000 ms
                // sleeps then block the game thread while it stays on screen.
                publiImage = loadImage("/publi0");
                state = 501;
                break;
            case 501:
                sleepMillis(3000);
                publiImage = loadImage("/publi1");
                state = 502;
                break;
            case 502:
                sleepMillis(3000);
                openScreen(13);
                break;
            case 503:
                openScreen(14);
                break;
            case 504:
                // No break: after the closing message, state 505 sends the machine back to the
                // cover at state 10.
                clearText();
                currentScreen = previousScreen;
                showMessage(helpTexts[5][0], 0, 2, 7, 5, 2);
            case 505:
                state = 10;
                break;
            default:
                break;
        }
    }

    /**
     * Drops the menu and loading images that are not needed, then loads the cover and loading
     * screen only if they are not already in memory.
     */
    public void loadCover() {
        releaseResources();
        if (caratulaImage == null) {
            caratulaImage = loadImage("/caratula");
        }
        if (loadingImage == null) {
            loadingImage = loadImage("/loading");
        }
    }

    public void pauseRace() {
        switch (state) {
            case 22:
                state = 25;
                break;
            default:
                break;
        }
    }

    public void renderIfNeeded() {
        // renderPending is set by updateRace on every race tick, so the 3D frame is drawn only
        // after the race state has advanced.
        if (renderPending) {
            renderPending = false;
            renderRace();
        }
    }

    // Draws one animation frame; each part takes 6 bytes: offset x, offset y, width, height, source x, source y.
    // A negative width or height mirrors the part.
    public void drawSprite(Image image, int x, int y, int frame, byte[] data, int parts) {
        int pos = frame * (parts * 6);
        for (int part = 0; part < parts; part++) {
            byte offsetX = data[pos++];
            byte offsetY = data[pos++];
            int width = data[pos++];
            if (width == 0) {
                return;
            }
            int height = data[pos++];
            int flip = 0;
            if (width < 0) {
                width *= -1;
                flip |= 1;
            }
            if (height < 0) {
                height *= -1;
                flip |= 2;
            }
            drawImageRegion(image, data[pos++] + 128, data[pos++] + 128, width, height, x + offsetX, y + offsetY, flip);
        }
    }

    public void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int x, int y, int flip) {
        int transform = 0;
        // Regions wholly off screen are skipped. With MIDP Sprite transforms, flip 1 (mirror) maps
        // to TRANS_MIRROR, flip 2 (vertical) to TRANS_MIRROR_ROT180, and both to TRANS_ROT180.
        if (x <= screenWidth && x + width >= 0 && y <= screenHeight && y + height >= 0) {
            paintGraphics.setClip(x, y, width, height);
            switch (flip) {
                case 1:
                    transform = 2;
                    break;
                case 2:
                    transform = 1;
                    break;
                case 3:
                    transform = 3;
                    break;
                default:
                    break;
            }
            paintGraphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, 20);
            // The clip goes back to the whole screen, so later drawing is not limited to this
            // region.
            paintGraphics.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
    }

    public void startRace() {
        // The static field gives access to the canvas that is racing through GameCanvas.instance.
        instance = this;
        loadImages();
    }

    public void endRace() {
        releaseImages();
        loadCover();
    }

    public void beginRace() {
        resetRace();
        // frameStamp starts 500 ms in the past.
        frameStamp = System.currentTimeMillis() - 500L;
    }

    public void afterFrame() {}

    // Advances the race by the elapsed time: the timer every 60 ms, physics every 200 ms.
    // Returns true when a menu result is pending.
    public boolean updateRace() {
        if (menuResult != 0) {
            return true;
        }
        renderPending = true;
        try {
            long elapsed = frameStamp - prevStamp;
            if (!paused) {
                physicsAccum += elapsed;
                renderAccum += elapsed;
            } else {
                physicsAccum += elapsed + 200L;
                renderAccum += elapsed + 60L;
                paused = false;
            }
            if (player != null) {
                while (renderAccum >= 60L) {
                    if (finishPhase == 1) {
                        finishTicks += 1L;
                    }
                    if (finishTicks > 40L) {
                        finishPhase = 0;
                        finishTicks = 0L;
                        myTime = (int) bestLapTime;
                        if (ghost.playBestLap) {
                            replayData = shortsToBytes(ghost.bestLap);
                        }
                        stopSound();
                        menuResult = 3;
                        menuDone = true;
                    }
                    player.tickAnimations();
                    renderAccum -= 60L;
                }
                while (physicsAccum >= 200L) {
                    // Each physics step saves the previous state first, so interpolate can blend
                    // old and new positions for drawing.
                    player.saveState();
                    player.update();
                    if (lapNumber > 0) {
                        ghost.advanceReplay();
                    }
                    // A ghost sample is taken every fifth physics step, which is one per second at
                    // 200 ms per step.
                    if (sampleCountdown == 0) {
                        ghost.recordFrame(player.trackPos, player.lateral);
                        sampleCountdown = 5;
                    }
                    sampleCountdown--;
                    tickCount++;
                    physicsAccum -= 200L;
                }
                this.physicsRemainder = (int) physicsAccum;
                // The leftover time is turned into a fixed-point fraction of a step. At precision
                // 15, 100 ms gives 16384, which is half a step.
                int fraction = toFixed((int) physicsAccum) / 200;
                player.interpolate(fraction);
                ghost.interpolate(fraction);
            } else {
                physicsAccum = 0L;
                renderAccum = 0L;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        processRaceInput();
        return false;
    }

    /**
     * A flash frame is filled with the flash color and passes true to drawRace, which then skips
     * the track and HUD. So that frame shows the flash and the bike.
     */
    public void renderRace() {
        boolean flashed = false;
        if (player != null && player.flashColor != 0) {
            paintGraphics.setColor(player.flashColor);
            paintGraphics.setClip(0, 0, screenWidth, screenHeight);
            paintGraphics.fillRect(0, 0, screenWidth, screenHeight);
            player.flashColor = 0;
            flashed = true;
        }
        drawRace(paintGraphics, flashed);
    }

    // Converts the loaded track data into fixed-point coordinates.
    public void prepareTrack() {
        System.gc();
        loadTrack();
        System.gc();
        for (int i = 0; i < shapeQuads.length; i++) {
            if (shapeQuads[i] != null) {
                for (int i1 = 0; i1 < shapeQuads[i].length; i1 += 10) {
                    int flags = shapeQuads[i][i1 + 7];
                    for (int i3 = 0; i3 < 4; i3++) {
                        shapeQuads[i][i1 + i3] -= 200;
                    }
                    // Flag 2 pushes both left edges, and flag 4 both right edges, out to ±1200
                    // before scaling, which is ±51200 afterwards.
                    if ((flags & 2) != 0) {
                        shapeQuads[i][i1] = shapeQuads[i][i1 + 2] = -1200;
                    }
                    if ((flags & 4) != 0) {
                        shapeQuads[i][i1 + 1] = shapeQuads[i][i1 + 3] = 1200;
                    }
                    for (int i3 = 0; i3 < 4; i3++) {
                        shapeQuads[i][i1 + i3] = (shapeQuads[i][i1 + i3] << 8) / 6;
                    }
                    shapeQuads[i][i1 + 4] = (shapeQuads[i][i1 + 4] << 16) / 140;
                    shapeQuads[i][i1 + 5] = (shapeQuads[i][i1 + 5] << 16) / 140;
                }
            }
            if (shapeLines[i] != null) {
                for (int i1 = 0; i1 < shapeLines[i].length; i1 += 7) {
                    shapeLines[i][i1] = (shapeLines[i][i1] - 200 << 8) / 6;
                    shapeLines[i][i1 + 2] = (shapeLines[i][i1 + 2] - 200 << 8) / 6;
                    shapeLines[i][i1 + 1] = (shapeLines[i][i1 + 1] << 16) / 140;
                    shapeLines[i][i1 + 3] = (shapeLines[i][i1 + 3] << 16) / 140;
                }
            }
        }
        System.gc();
        for (int i = 0; i < decorQuads.length; i++) {
            if (decorQuads[i] != null) {
                for (int i1 = 0; i1 < decorQuads[i].length; i1 += 10) {
                    int flags = decorQuads[i][i1 + 7];
                    for (int i3 = 0; i3 < 4; i3++) {
                        int value = decorQuads[i][i1 + i3] - 200;
                        // Flag 0x40 makes a decor quad four times wider. Decor heights become (v -
                        // 140) / 4 rather than a fraction along the segment.
                        if ((flags & 0x40) != 0) {
                            value <<= 2;
                        }
                        decorQuads[i][i1 + i3] = (value << 8) / 6;
                    }
                    decorQuads[i][i1 + 4] = decorQuads[i][i1 + 4] - 140 >> 2;
                    decorQuads[i][i1 + 5] = decorQuads[i][i1 + 5] - 140 >> 2;
                }
            }
            if (decorLines[i] != null) {
                for (int i1 = 0; i1 < decorLines[i].length; i1 += 7) {
                    decorLines[i][i1] = (decorLines[i][i1] - 200 << 8) / 6;
                    decorLines[i][i1 + 2] = (decorLines[i][i1 + 2] - 200 << 8) / 6;
                    decorLines[i][i1 + 1] = decorLines[i][i1 + 1] - 140 >> 2;
                    decorLines[i][i1 + 3] = decorLines[i][i1 + 3] - 140 >> 2;
                }
            }
        }
        System.gc();
    }

    /**
     * Track format: short point count and (short x, short y, byte type) for each point, a table of
     * ints and a table of colors, two part sets, then eight ints of scene settings. The parts
     * index the two tables by byte. Any read error is printed, and the points read so far are
     * still turned into a track.
     */
    public void loadTrack() {
        controlPoints = new int[0];
        controlTypes = new byte[0];
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(trackData);
            DataInputStream in = new DataInputStream(stream);
            short pointCount = in.readShort();
            for (int i = 0; i < pointCount; i++) {
                addPoint(in.readShort(), in.readShort(), in.readByte());
            }
            short valueCount = in.readShort();
            int[] values = new int[valueCount];
            for (int i = 0; i < valueCount; i++) {
                values[i] = in.readInt();
            }
            byte colorCount = in.readByte();
            int[] colors = new int[colorCount];
            for (int i = 0; i < colorCount; i++) {
                colors[i] = in.readInt();
            }
            loadParts(0, in, values, colors);
            loadParts(1, in, values, colors);
            System.gc();
            fogColor = in.readInt();
            fogDistance = in.readInt();
            startX = in.readInt();
            skyTopColor = in.readInt();
            skyBottomColor = in.readInt();
            endY = in.readInt();
            gridW = in.readInt();
            gridH = in.readInt();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        rebuild();
        initTrackView();
    }

    /**
     * Reads one part set: mode 0 fills shapeQuads, shapeLines and pickupByShape; any other mode fills
     * decorQuads, decorLines and iconByDecor. Any read failure is only printed, so tables may be left
     * partly filled.
     */
    public void loadParts(int mode, DataInputStream stream, int[] sourceA, int[] sourceB) {
        try {
            // Only mode 0 makes set 0. Every other value reads into the decor tables.
            int set = mode != 0 ? 1 : 0;
            byte count = stream.readByte();
            byte count2 = stream.readByte();
            int i;
            if(set == 0) {
                // The tables have count + count2 entries, but only count2 parts are read. Each
                // part names its own index, so entries that are never named stay null.
                shapeQuads = new int[count + count2][];
                shapeLines = new int[count + count2][];
                pickupByShape = new byte[count + count2];
            }
            else {
                decorQuads = new int[count + count2][];
                decorLines = new int[count + count2][];
                iconByDecor = new byte[count + count2];
            }
            for(i = 0; i < count2; i++) {
                byte index = stream.readByte();
                int flags = stream.readInt();
                int[] rows10;
                int j;
                rows10 = new int[stream.readShort()];
                for(j = 0; j < rows10.length; j++) {
                    // Quads are rows of 10 bytes. Columns 0 to 5 index the int table, 6 and 8 the
                    // color table, and the rest stay raw bytes read as 0 to 255.
                    int column = j % 10;
                    int value = stream.readByte();
                    if(value < 0) {
                        value += 256;
                    }
                    switch(column) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            rows10[j] = sourceA[value];
                        break;
                        case 6:
                        case 8:
                            rows10[j] = sourceB[value];
                        break;
                        case 7:
                        default:
                            rows10[j] = value;
                    }
                }
                int[] rows7 = new int[stream.readShort()];
                for(j = 0; j < rows7.length; j++) {
                    int column = j % 7;
                    int value = stream.readByte();
                    if(value < 0) {
                        value += 256;
                    }
                    switch(column) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            rows7[j] = sourceA[value];
                        break;
                        case 4:
                        case 5:
                            rows7[j] = sourceB[value];
                        break;
                        case 6:
                        default:
                            rows7[j] = value;
                    }
                }
                if(set == 0) {
                    // Keep only the rows whose last column is at most 5
                    int count10 = 0;
                    int count7 = 0;
                    int[] filtered10 = null;
                    int[] filtered7 = null;
                    if(rows10 != null) {
                        for(int p = 0; p < rows10.length; p += 10) {
                            // The last column of each 10-value row is a raw byte. Only rows whose
                            // value there is 5 or less are kept for shapes.
                            if(rows10[p + 10 - 1] <= 5) {
                                count10++;
                            }
                        }
                        filtered10 = new int[count10 * 10];
                        for(int p = 0, out = 0; p < rows10.length; p += 10) {
                            if(rows10[p + 10 - 1] <= 5) {
                                for(int t = 0; t < 10; t++) {
                                    filtered10[out + t] = rows10[p + t];
                                }
                                out += 10;
                            }
                        }
                    }
                    if(rows7 != null) {
                        for(int p = 0; p < rows7.length; p += 7) {
                            if(rows7[p + 7 - 1] <= 5) {
                                count7++;
                            }
                        }
                        filtered7 = new int[count7 * 7];
                        for(int p = 0, out = 0; p < rows7.length; p += 7) {
                            if(rows7[p + 7 - 1] <= 5) {
                                for(int t = 0; t < 7; t++) {
                                    filtered7[out + t] = rows7[p + t];
                                }
                                out += 7;
                            }
                        }
                    }
                    shapeQuads[index] = filtered10;
                    shapeLines[index] = filtered7;
                    pickupByShape[index] = (byte)flags;
                }
                else {
                    decorQuads[index] = rows10;
                    decorLines[index] = rows7;
                    iconByDecor[index] = (byte)flags;
                }
            }

            // Two 4-bit values per byte; an odd length ends with one whole byte
            int length = stream.readShort();
            byte[] nibbles = new byte[length];
            if(length % 2 != 0) {
                length--;
            }
            // Example: a packed byte read as -93 becomes 163 (0xA3), giving entries 10 and 3.
            for(i = 0; i < length; i += 2) {
                int packed = stream.readByte();
                if(packed < 0) {
                    packed += 256;
                }
                nibbles[i] = (byte)(packed >> 4);
                nibbles[i + 1] = (byte)(packed & 15);
            }
            if(length != nibbles.length) {
                nibbles[nibbles.length - 1] = stream.readByte();
            }

            if(set == 0) {
                segmentShapes = nibbles;
            }
            else {
                segmentDecors = nibbles;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh race: the track is converted, then a player car and a ghost car are made. The
     * ghost starts replaying ghostData when there is any, and all timers and counters go back to
     * zero.
     */
    public void resetRace() {
        System.gc();
        prepareTrack();
        // The countdown digit shown is -raceTime/1000 + 1, so -2999 shows 3. The race clock and
        // lap timing start once raceTime reaches 0.
        raceTime = -2999L;
        player = new Car(false);
        lastSector = -1;
        player.reset();
        ghost = new Car(true);
        sampleCountdown = 0;
        if(ghostData != null) {
            ghost.recordBuffer = bytesToShorts(ghostData);
            ghost.startReplay(ghostTime);
        }

        ghost.clearRecording();
        prevRemainder = 0;
        physicsRemainder = 0;
        prevTickCount = 0;
        tickCount = 0;
        finishPhase = 0;
        lapNumber = 0;
        finishTicks = 0L;
        lapTime = 0L;
        lastLapTime = 0L;
        // With tickCount at 0, both tests drawRace makes (0 - (-15) < 15 and 0 - (-25) < 25) are
        // false, so no arrow or boost shows at the start.
        trackArrowFrame = -15L;
        boostFrame = -25L;
        lastFrameTime = -1L;
        lastViewSwitch = 0L;
        System.gc();
        // Tune 4 is the countdown, played once.
        playSound(4, 1);
        setSoftKeys(1, 0);
        lapRecorded = false;
    }

    /**
     * Returns the change since the last call and stores the current values as the previous ones.
     * With tickCount 3, prevTickCount 1, physicsRemainder 50, prevRemainder 20 it returns
     * 2 * 200 + 30 = 430. Right after resetRace all four are 0, so it returns 0.
     */
    public long computeElapsed() {
        // ticks holds milliseconds from here on.
        long ticks = this.tickCount - this.prevTickCount;
        ticks = (int)(ticks * 200L + this.physicsRemainder - this.prevRemainder);
        this.prevRemainder = this.physicsRemainder;
        this.prevTickCount = this.tickCount;
        return ticks;
    }

    /**
     * Adds the elapsed race time, checks for a crash, counts laps, and feeds the cursor keys to
     * the player car. Lap timing and input run only once the countdown has reached 0.
     */
    public void processRaceInput() {
        long elapsed = computeElapsed();
        raceTime += elapsed;
        if (raceTime >= 0L) {
            lapTime += elapsed;

            if (finishPhase == 1) return;

            if (player.crashFlag) {
                playSound(5, 1);
                vibrate(250);
                player.crashFlag = false;
            }

            // trackPoints holds 3 ints per point, so this wraps segmentIndex + 2 over the point
            // count.
            int sector = (player.segmentIndex + 2) % (trackPoints.length / 3);
            int sectorStart = 0;  
            
            // A lap is counted when the sector wraps from above 127 to 127 or below. Example:
            // lastSector 300 and sector 5 start a new lap. The first crossing only starts lap 1,
            // so only later crossings close a lap.
            if (lastSector > sectorStart + 127 && sector >= sectorStart && sector <= sectorStart + 127) {
                lapNumber++;
                playSound(2, 1);
                if (lapNumber > 1) {
                    lastLapTime = lapTime;
                    // bestLapTime starts at 5999999, so the first closed lap always sets it.
                    if (lapTime < bestLapTime) {
                        bestLapTime = lapTime;
                        // The ghost keeps a lap only when it beats the reference: the external
                        // ghost's time, or the player's stored best. Otherwise the recording is
                        // thrown away and starts again with the next lap.
                        if ((externalGhost && lapTime < ghostTime) || (!externalGhost && lapTime < bestTime)) {
                            ghost.recordFrame(player.trackPos, player.lateral);
                            ghost.saveRecording((int)lapTime);
                            lapRecorded = true;
                        } else {
                            ghost.clearRecording();
                        }
                        sampleCountdown = 0;
                    } else {
                        ghost.clearRecording();
                        sampleCountdown = 0;
                    }
                } else {
                    ghost.clearRecording();
                    sampleCountdown = 0;
                }
                // A fourth crossing ends the race: the lap count stays shown as 3 and the finish
                // phase starts, which updateRace ends after its timer steps.
                if (lapNumber > 3 && finishPhase == 0) {
                    player.finishing = true;
                    lapNumber = 3;
                    finishPhase = 1;
                    finishTicks = 0L;
                }
                lapTime = 0L;
            }

            lastSector = sector;
            // A positive direction is kept while curDeltaY is 0; otherwise it follows -curDeltaY.
            if ((player.direction > 0 && curDeltaY != 0) || player.direction <= 0) {
                player.direction = -curDeltaY;
            }
            player.input = curDeltaX;
        }
    }

    /**
     * The horizon loaded for the menu is reused as the race horizon. Each sprite sheet gets its
     * frame table from the matching resource.
     */
    public void loadImages() {
        horizonImage = menuHorizonImage;
        System.gc();
        try {
            cockpitImage = loadImage("/panel");
            trackArrowsImage = loadImage("/trackarrows");
            leftPanelImage = loadImage("/panel0");
            rightPanelImage = loadImage("/panel1");
            countdownPanelImage = loadImage("/panel2");
            bigDigitsImage = loadImage("/font0");

            smallDigitsImage = loadImage("/font1");
            redLightImage = loadImage("/sem0");
            greenLightImage = loadImage("/sem1");
            arrowImage = loadImage("/arrow");

            nearBikeImage = loadImage("/motoB");
            farBikeImage = loadImage("/motoC");
            animImage = loadImage("/motoD");

            wheelImage = loadImage("/motoBwheel");
            turboImage = loadImage("/turboB");
            smokeImage = loadImage("/smokeB");

            // Each frame table shares its image's base name.
            nearBikeFrames = readResource("/motoB.cor");
            farBikeFrames = readResource("/motoC.cor");
            animFrames = readResource("/motoD.cor");
            wheelFrames = readResource("/motoBwheel.cor");
            turboFrames = readResource("/turboB.cor");
            smokeFrames = readResource("/smokeB.cor");

            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Drops every race image, frame table, replay buffer and track table so the menus have the
     * memory. ghost must still exist, because its buffers are cleared through it.
     */
    public void releaseImages() {
        nearBikeImage = null;
        backgroundImage = null;
        cockpitImage = null;
        turboImage = null;
        wheelImage = null;
        smokeImage = null;
        animImage = null;
        farBikeImage = null;
        trackArrowsImage = null;
        leftPanelImage = null;
        rightPanelImage = null;
        countdownPanelImage = null;
        bigDigitsImage = null;
        smallDigitsImage = null;
        redLightImage = null;
        greenLightImage = null;
        arrowImage = null;
        wheelFrames = null;
        smokeFrames = null;
        turboFrames = null;
        animFrames = null;
        farBikeFrames = null;
        nearBikeFrames = null;
        motoACor = null;
        ghost.bestLap = null;
        ghost.playbackBuffer = null;
        ghost.recordBuffer = null;
        trackPoints = null;
        segmentLengths = null;
        controlPoints = null;
        iconByDecor = null;
        pickupByShape = null;
        segmentDecors = null;
        segmentShapes = null;
        controlTypes = null;
        decorLines = decorQuads = shapeLines = shapeQuads = null;
        System.gc();
    }

    /**
     * Draws one race frame, back to front: sky gradient, horizon strip, track segments with fog
     * and decor, the rival bike, then the player's bike or cockpit. Pickup and arrow checks
     * follow, then the map and HUD. playerOnly skips the track, rival and HUD.
     */
    public void drawRace(Graphics graphics, boolean playerOnly) {
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(this.font);
        ++this.frames;
        this.lastHeight = this.screenHeight;
        this.graphics = graphics;
        // The first clip leaves out the bottom 7 pixels. Later stages set their own clips.
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight - 7);
        // Each segment spans 128 renderTrackPos units.
        int playerSegment = this.player.renderTrackPos >> 7;
        if (this.player.viewChanged) {
            this.player.viewChanged = false;
            this.viewMode = this.player.viewMode;
        }
        if (!this.player.crashing && !this.player.finished) {
            this.player.viewMode = this.viewMode;
        } else {
            this.viewMode = 0;
        }
        if (this.viewMode == 0) {
            this.cameraHeight = 80;
        } else {
            this.cameraHeight = 55;
        }
        // A crash moves boostFrame back 26 ticks, so the 25-tick boost window below is already
        // over. Example: boost at tick 100 and crash at 105 give 105 - 74 = 31.
        if (this.player.crashFlag) {
            this.boostFrame -= 26L;
            this.player.crashFlag = false;
        }
        // A boost lasts 25 physics ticks, which is 5 s at 200 ms per tick.
        this.boosting = this.tickCount - this.boostFrame < 25L;
        this.player.boosting = this.boosting;
        int segment = this.player.frontSegment(this.viewMode);
        int focus = this.focalLength - (this.player.bounce >> 3);
        int eyeHeight = this.cameraHeight - (this.player.bounce >> 4);
        // The focal length is scaled to the screen width. Example: 37 at width 176 gives 37 * 176
        // / 128 = 50.
        int focal = focus * this.screenWidth / 128;
        // Example: fogDistance 32 gives 2048. fogScale * depth >> 10 then reaches full fog (255)
        // at depth 128.
        int fogScale = 65536 / this.fogDistance;
        int fog = this.fogColor;
        this.player.trackSample((byte)2);
        int lateral = this.player.renderLateral >> 8;
        int playerX = this.player.trackSample((byte)0);
        int playerY = this.player.trackSample((byte)1);
        int playerHeight = this.player.trackSample((byte)2);
        int yaw = this.player.renderFrontY;
        int pitch = this.player.renderFrontX;
        int centerX = this.screenWidth >> 1;
        int centerY = this.screenHeight >> 1;
        // A positive boostRamp makes letterbox negative. That shifts the picture and adds black
        // bars at the top and bottom.
        this.letterbox = -(this.player.boostRamp << 1);
        this.buildRotation(0, toFixed(eyeHeight / 5) / 50, 0, pitch, toFixed(this.cameraSpeed) / 10, yaw);
        int roll = this.player.renderLean;
        if (this.viewMode == 0) {
            roll >>= 2;
        }
        int sinRoll = fixedSin(roll);
        int cosRoll = fixedCos(roll);
        int previousDepth = -60000;
        int slot = 0;
        // 18 points are projected, 16 while boosting. Two more are added when the rival sits just
        // past the last one, so the rival still gets a position.
        int segmentCount = 18;
        if (this.boosting) {
            segmentCount -= 2;
        }
        if (!playerOnly) {
            int rivalSeen = 0;
            int interpolate = 0;
            int rivalSegment = -1;
            int rivalFraction = 0;
            if (this.ghost != null) {
                int rivalIndex = this.ghost.renderTrackPos >> 7;
                // Low 7 bits of renderTrackPos: the position inside the 128-unit segment.
                rivalFraction = this.ghost.renderTrackPos - (rivalIndex << 7);
                rivalSegment = rivalIndex % (this.trackPoints.length / 3);
            }
            // Adding trackPoints.length - 4 and taking the result times 3 modulo the length is the
            // same as starting 4 points behind the player, kept non-negative.
            int lastIndex = (playerSegment + segmentCount + (this.trackPoints.length - 4)) * 3 % this.trackPoints.length;
            if (rivalSegment >= lastIndex && rivalSegment < lastIndex + 3) {
                segmentCount += 2;
            }
            // project the visible track segments into screen space
            for (int n = 0; n < segmentCount; ++n) {
                int index = (playerSegment + n + (this.trackPoints.length - 4)) * 3 % this.trackPoints.length;
                int trackX = this.trackPoints[index];
                int trackY = this.trackPoints[index + 1];
                int trackHeight = fromFixed(this.trackPoints[index + 2]);
                byte shape = this.segmentShapes[index / 3];
                byte decor = this.segmentDecors[index / 3];
                int eyeOffset = eyeHeight / 5;
                this.transformPoint(trackY - playerY, trackHeight - eyeOffset - fromFixed(playerHeight), trackX - playerX);
                int pointX = this.transformedX;
                int pointY = this.transformedY;
                int pointZ = this.transformedZ;
                int y = pointY + eyeOffset;
                // Depth rises by at least 2 per slot, so later slots always stay farther than
                // earlier ones.
                int depth = pointZ - previousDepth < 2 ? previousDepth + 2 : pointZ;
                // Close points grow almost linearly and far ones slowly. Examples: depth 16 gives
                // 15, depth 48 gives 39 and depth 128 gives 42 + 10 = 52.
                int scale = depth > 48 ? 42 + (depth - 48 >> 3) : (-depth * depth >> 8) + depth;
                if (this.viewMode == 0) {
                    this.projected[slot] = pointX * scale / 10 + (lateral >> 1);
                } else {
                    this.projected[slot] = pointX * scale / 10 + 4 * lateral / 5;
                }
                this.projected[slot + 1] = y;
                this.projected[slot + 2] = depth;
                // The shape index goes in the low byte and the decor index in bits 8 and up. Each
                // slot holds four ints: x, y, depth and this packed pair.
                this.projected[slot + 3] = shape + (decor << 8);
                if (rivalSegment == index / 3) {
                    rivalSeen = 1;
                    interpolate = 1;
                    this.rivalX = pointX * scale / 10;
                    this.rivalY = y;
                    this.rivalDepth = depth;
                } else if (interpolate != 0) {
                    interpolate = 0;
                    // The rival is placed between its own point and the next one by
                    // rivalFraction/128. Example: 64 puts it halfway.
                    this.rivalX = (rivalFraction * (pointX * scale / 10 - this.rivalX) >> 7) + this.rivalX;
                    this.rivalY = (rivalFraction * (y - this.rivalY) >> 7) + this.rivalY;
                    this.rivalDepth = (rivalFraction * (depth - this.rivalDepth) >> 7) + this.rivalDepth;
                }
                previousDepth = depth;
                slot += 4;
            }
            int horizonX = this.projected[69];
            int horizonDepth = this.projected[70];
            if (horizonDepth <= 0) {
                horizonDepth = 1;
            }
            int horizonShift = focal * horizonX / horizonDepth >> 2;
            int horizonOffset = horizonShift > 6 ? 6 : horizonShift;
            // The horizon sits a third below the centre. The sideways projection shift adds at
            // most 6 pixels to it.
            int horizonY = centerY + centerY / 3 + horizonOffset;
            int rotXX = cosRoll;
            int rotYX = -sinRoll;
            int rotXY = sinRoll;
            int rotYY = cosRoll;
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            // The sky is drawn in 20 bands, moving from the top color to the bottom one. Example:
            // red 0 to 200 moves 10 per band. Band -1 covers the top row that letterbox shifting
            // could show.
            int bandHeight = this.screenHeight / 20;
            int red = this.skyTopColor >> 16 & 0xFF;
            int green = this.skyTopColor >> 8 & 0xFF;
            int blue = this.skyTopColor & 0xFF;
            int redStep = ((this.skyBottomColor >> 16 & 0xFF) - red) / 20;
            int greenStep = ((this.skyBottomColor >> 8 & 0xFF) - green) / 20;
            int blueStep = ((this.skyBottomColor & 0xFF) - blue) / 20;
            // sky gradient, rotated with the roll when there is any
            for (int band = -1; band < 20; ++band) {
                if (roll != 0) {
                    int left = -centerX - 20;
                    int right = -left;
                    int top = band * bandHeight - centerY;
                    int bottom = top + bandHeight;
                    int leftXX = left * rotXX;
                    int leftYX = left * rotYX;
                    int topXY = top * rotXY;
                    int topYY = top * rotYY;
                    int rightXX = right * rotXX;
                    int rightYX = right * rotYX;
                    int bottomXY = bottom * rotXY;
                    int bottomYY = bottom * rotYY;
                    // With roll, each band is a rectangle rotated about the screen centre. The
                    // products are cut back by 15 bits, matching the 15-bit sine and cosine.
                    this.fillQuad((leftXX + topXY >> 15) + centerX + 10, (leftYX + topYY >> 15) + centerY, (rightXX + topXY >> 15) + centerX + 10,
                            (rightYX + topYY >> 15) + centerY, (rightXX + bottomXY >> 15) + centerX + 10, (rightYX + bottomYY >> 15) + centerY,
                            (leftXX + bottomXY >> 15) + centerX + 10, (leftYX + bottomYY >> 15) + centerY, red << 16 | green << 8 | blue);
                } else {
                    graphics.setColor(red << 16 | green << 8 | blue);
                    graphics.fillRect(0, band * bandHeight + this.letterbox, this.screenWidth, bandHeight);
                }
                red += redStep;
                green += greenStep;
                blue += blueStep;
            }
            if (this.horizonImage != null) {
                int imageTop = horizonY - this.horizonImage.getHeight();
                int scrollX;
                // The heading is taken as a fraction of a full turn (2·piFixed) of the image
                // width, then raised to non-negative before %.
                for (scrollX = fromFixed(fixedDiv(this.player.renderAngle, piFixed << 1) * this.horizonImage.getWidth()); scrollX < 0; scrollX += this.horizonImage.getWidth()) {}
                int imageX = scrollX % this.horizonImage.getWidth();
                int leftStart = imageX - this.horizonImage.getWidth();
                int leftEnd = imageX;
                int rightStart = imageX;
                int rightEnd = imageX + this.horizonImage.getWidth();
                int drawY = imageTop + this.letterbox;
                int tilt = fixedMul(sinRoll, toFixed(this.screenWidth / 2));
                int tiltStep = sinRoll;
                // draw the horizon in 2 pixel columns so it follows the roll
                for (int column = 0; column < this.screenWidth / 2 + 1; ++column) {
                    int columnOffset = fromFixed(tilt);
                    graphics.setClip(column * 2, 0, 2, this.screenHeight);
                    // Two copies are drawn side by side so the horizon wraps around. Each 2-pixel
                    // column is moved down by the roll tilt, which falls by sinRoll * 2 per
                    // column.
                    if (rightStart > 0 || rightEnd <= this.screenWidth) {
                        graphics.drawImage(this.horizonImage, imageX - this.horizonImage.getWidth(), drawY + columnOffset, 20);
                    }
                    if (leftStart > 0 || leftEnd <= this.screenWidth) {
                        graphics.drawImage(this.horizonImage, imageX, drawY + columnOffset, 20);
                    }
                    tilt -= tiltStep * 2;
                }
            }
            int fogRedBlue = fog & 0xFF00FF;
            int fogGreen = fog & 0xFF00;
            this.drawCount = 0;
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight + this.letterbox);
            // The fog of the farthest slot starts the running value that previousFog reads.
            int fogAmount = fogScale * this.projected[(segmentCount - 1 << 2) + 2] >> 10;
            // draw segments back to front
            for (int n = segmentCount - 1; n > 5; --n) {
                int base = n << 2;
                int nearX = this.projected[base - 4];
                int nearY = this.projected[base - 4 + 1];
                int nearDepth = this.projected[base - 4 + 2];
                int farX = this.projected[base];
                int farY = this.projected[base + 1];
                int farDepth = this.projected[base + 2];
                int shape = this.projected[base + 3] & 0xFF;
                int decor = this.projected[base + 3] >> 8 & 0xFF;
                if (decor < 0 || decor >= this.decorQuads.length) {
                    decor = 0;
                }
                int[] quads = this.shapeQuads[shape];
                int[] lines = this.shapeLines[shape];
                // A segment whose far end is at or behind the camera is skipped. A near end at or
                // behind it is moved to depth 1.
                if (farDepth > 0) {
                    if (nearDepth <= 0) {
                        nearDepth = 1;
                    }
                    int deltaX = nearX - farX;
                    int deltaY = nearY - farY;
                    int deltaZ = nearDepth - farDepth;
                    int baseX = farX << 8;
                    int baseY = farY << 6;
                    int baseZ = farDepth << 6;
                    int previousFog = fogAmount;
                    // Example: fogScale 2048 at depth 64 gives 128, an even blend of color and
                    // fog.
                    fogAmount = fogScale * farDepth >> 10;
                    if (fogAmount > 255) {
                        fogAmount = 255;
                    } else if (fogAmount < 0) {
                        fogAmount = 0;
                    }
                    for (int q = 0; q < quads.length; q += 10) {
                        int left0 = quads[q] << 1;
                        int right0 = quads[q + 1] << 1;
                        int left1 = quads[q + 2] << 1;
                        int right1 = quads[q + 3] << 1;
                        int t0 = quads[q + 4];
                        int t1 = quads[q + 5];
                        int color = quads[q + 6];
                        int flags = quads[q + 7];
                        int altColor = quads[q + 8];
                        int z0 = (deltaZ * t0 >> 10) + baseZ;
                        int z1 = (deltaZ * t1 >> 10) + baseZ;
                        if (z0 <= 0) {
                            z0 = 1;
                        }
                        if (z1 <= 0) {
                            z1 = 1;
                        }
                        int y0 = (deltaY * t0 >> 10) + baseY;
                        int y1 = (deltaY * t1 >> 10) + baseY;
                        int scale0 = (focal << 16) / z0;
                        int scale1 = (focal << 16) / z1;
                        int x0 = (deltaX * t0 >> 8) + baseX;
                        int x1 = (deltaX * t1 >> 8) + baseX;
                        int screenY0 = y0 * scale0 >> 16;
                        int screenY1 = y1 * scale1 >> 16;
                        int leftX0 = scale0 * (left0 + x0) >> 18;
                        int rightX0 = scale0 * (right0 + x0) >> 18;
                        int leftX1 = scale1 * (left1 + x1) >> 18;
                        int rightX1 = scale1 * (right1 + x1) >> 18;
                        int px0 = (leftX0 * rotXX + screenY0 * rotXY >> 16) + centerX;
                        int py0 = (leftX0 * rotYX + screenY0 * rotYY >> 16) + centerY;
                        int px1 = (rightX0 * rotXX + screenY0 * rotXY >> 16) + centerX;
                        int py1 = (rightX0 * rotYX + screenY0 * rotYY >> 16) + centerY;
                        int px2 = (rightX1 * rotXX + screenY1 * rotXY >> 16) + centerX;
                        int py2 = (rightX1 * rotYX + screenY1 * rotYY >> 16) + centerY;
                        int px3 = (leftX1 * rotXX + screenY1 * rotXY >> 16) + centerX;
                        int py3 = (leftX1 * rotYX + screenY1 * rotYY >> 16) + centerY;
                        int shade = fogAmount;
                        // Flag 1 alternates colors on every segment. Otherwise colors change every
                        // second segment, and every odd segment takes the previous fog so the
                        // bands shade in steps.
                        if ((flags & 1) != 0) {
                            if ((n + playerSegment & 1) == 0) {
                                color = altColor;
                            }
                        } else {
                            if ((n + playerSegment & 2) == 0) {
                                color = altColor;
                            }
                            if ((n + playerSegment & 1) != 0) {
                                shade = previousFog;
                            }
                        }
                        int colorRedBlue = color & 0xFF00FF;
                        int colorGreen = color & 0xFF00;
                        // Red and blue blend together in one int under 0xFF00FF, and green on its
                        // own under 0xFF00. Example: black toward fog 0xFF00FF at shade 128 gives
                        // 0x7F007F.
                        int blended = colorRedBlue + ((fogRedBlue - colorRedBlue) * shade >> 8) & 0xFF00FF | colorGreen + ((fogGreen - colorGreen) * shade >> 8) & 0xFF00;
                        // A quad that is still axis-aligned after rotation is drawn as a single
                        // fillRect.
                        if (px0 == px3 && px1 == px2 && py0 == py1 && py2 == py3) {
                            graphics.setColor(blended);
                            graphics.fillRect(px0, py0 + this.letterbox, px1 - px0, py2 - py1);
                        } else {
                            this.fillQuad(px0, py0, px1, py1, px2, py2, px3, py3, blended);
                        }
                    }
                    for (int l = 0; l < lines.length; l += 7) {
                        int offset0 = lines[l] << 1;
                        int t0 = lines[l + 1];
                        int offset1 = lines[l + 2] << 1;
                        int t1 = lines[l + 3];
                        int color = lines[l + 4];
                        int altColor = lines[l + 5];
                        int z0 = (deltaZ * t0 >> 10) + baseZ;
                        int z1 = (deltaZ * t1 >> 10) + baseZ;
                        int y0 = (deltaY * t0 >> 10) + baseY;
                        int y1 = (deltaY * t1 >> 10) + baseY;
                        int x0 = (deltaX * t0 >> 8) + baseX;
                        int x1 = (deltaX * t1 >> 8) + baseX;
                        if (z0 <= 0) {
                            z0 = 1;
                        }
                        if (z1 <= 0) {
                            z1 = 1;
                        }
                        int scale0 = (focal << 16) / z0;
                        int scale1 = (focal << 16) / z1;
                        int screenY0 = y0 * scale0 >> 16;
                        int screenY1 = y1 * scale1 >> 16;
                        int screenX0 = scale0 * (offset0 + x0) >> 18;
                        int screenX1 = scale1 * (offset1 + x1) >> 18;
                        if ((n + playerSegment & 1) == 0) {
                            color = altColor;
                        }
                        int colorRedBlue = color & 0xFF00FF;
                        int colorGreen = color & 0xFF00;
                        int blended = colorRedBlue + ((fogRedBlue - colorRedBlue) * fogAmount >> 8) & 0xFF00FF | colorGreen + ((fogGreen - colorGreen) * fogAmount >> 8) & 0xFF00;
                        int lineX0 = screenX0 * rotXX + screenY0 * rotXY >> 16;
                        int lineY0 = screenX0 * rotYX + screenY0 * rotYY >> 16;
                        int lineX1 = screenX1 * rotXX + screenY1 * rotXY >> 16;
                        int lineY1 = screenX1 * rotYX + screenY1 * rotYY >> 16;
                        graphics.setColor(blended);
                        graphics.drawLine(lineX0 + centerX, lineY0 + centerY + this.letterbox, lineX1 + centerX, lineY1 + centerY + this.letterbox);
                    }
                    if (this.decorQuads[decor] != null) {
                        int[] decorQuadList = this.decorQuads[decor];
                        int[] decorLineList = this.decorLines[decor];
                        int farZ = farDepth;
                        int midZ = farDepth - (deltaZ >> 1);
                        for (int q = 0; q < decorQuadList.length; q += 10) {
                            int left0 = decorQuadList[q] << 1;
                            int right0 = decorQuadList[q + 1] << 1;
                            int left1 = decorQuadList[q + 2] << 1;
                            int right1 = decorQuadList[q + 3] << 1;
                            int top = 3 * decorQuadList[q + 4] >> 1;
                            int bottom = 3 * decorQuadList[q + 5] >> 1;
                            int color = decorQuadList[q + 6];
                            int flags = decorQuadList[q + 7];
                            int decorDepth;
                            // Decor flag 8 places a quad at the segment's far depth. Others sit
                            // halfway between the near and far ends.
                            if ((flags & 8) != 0) {
                                decorDepth = farZ;
                            } else {
                                decorDepth = midZ;
                            }
                            int topY = top + farY;
                            int bottomY = bottom + farY;
                            int screenTop = focal * topY / decorDepth;
                            int screenBottom = focal * bottomY / decorDepth;
                            int segmentX = focal * farX / decorDepth;
                            int leftX0 = (focal * left0 / decorDepth >> 8) + segmentX;
                            int rightX0 = (focal * right0 / decorDepth >> 8) + segmentX;
                            int leftX1 = (focal * left1 / decorDepth >> 8) + segmentX;
                            int rightX1 = (focal * right1 / decorDepth >> 8) + segmentX;
                            int colorRedBlue = color & 0xFF00FF;
                            int colorGreen = color & 0xFF00;
                            int blended = colorRedBlue + ((fogRedBlue - colorRedBlue) * fogAmount >> 8) & 0xFF00FF
                                    | colorGreen + ((fogGreen - colorGreen) * fogAmount >> 8) & 0xFF00;
                            int px0 = (leftX0 * rotXX + screenTop * rotXY >> 16) + centerX;
                            int py0 = (leftX0 * rotYX + screenTop * rotYY >> 16) + centerY;
                            int px1 = (rightX0 * rotXX + screenTop * rotXY >> 16) + centerX;
                            int py1 = (rightX0 * rotYX + screenTop * rotYY >> 16) + centerY;
                            int px2 = (rightX1 * rotXX + screenBottom * rotXY >> 16) + centerX;
                            int py2 = (rightX1 * rotYX + screenBottom * rotYY >> 16) + centerY;
                            int px3 = (leftX1 * rotXX + screenBottom * rotXY >> 16) + centerX;
                            int py3 = (leftX1 * rotYX + screenBottom * rotYY >> 16) + centerY;
                            if (px0 == px3 && px1 == px2 && py0 == py1 && py2 == py3) {
                                graphics.setColor(blended);
                                graphics.fillRect(px0, py0 + this.letterbox, px1 - px0, py2 - py1);
                            } else {
                                this.fillQuad(px0, py0, px1, py1, px2, py2, px3, py3, blended);
                            }
                        }
                        int lineDepth = midZ;
                        for (int l = 0; l < decorLineList.length; l += 7) {
                            int offset0 = decorLineList[l] << 1;
                            int top = 3 * decorLineList[l + 1] >> 1;
                            int offset1 = decorLineList[l + 2] << 1;
                            int bottom = 3 * decorLineList[l + 3] >> 1;
                            int color = decorLineList[l + 4];
                            int topY = top + farY;
                            int bottomY = bottom + farY;
                            int screenTop = focal * topY / lineDepth;
                            int screenBottom = focal * bottomY / lineDepth;
                            int segmentX = focal * farX / lineDepth;
                            int screenX0 = (focal * offset0 / lineDepth >> 8) + segmentX;
                            int screenX1 = (focal * offset1 / lineDepth >> 8) + segmentX;
                            int colorRedBlue = color & 0xFF00FF;
                            int colorGreen = color & 0xFF00;
                            int blended = colorRedBlue + ((fogRedBlue - colorRedBlue) * fogAmount >> 8) & 0xFF00FF
                                    | colorGreen + ((fogGreen - colorGreen) * fogAmount >> 8) & 0xFF00;
                            int lineX0 = screenX0 * rotXX + screenTop * rotXY >> 16;
                            int lineY0 = screenX0 * rotYX + screenTop * rotYY >> 16;
                            int lineX1 = screenX1 * rotXX + screenBottom * rotXY >> 16;
                            int lineY1 = screenX1 * rotYX + screenBottom * rotYY >> 16;
                            graphics.setColor(blended);
                            graphics.drawLine(lineX0 + centerX, lineY0 + centerY + this.letterbox, lineX1 + centerX, lineY1 + centerY + this.letterbox);
                        }
                    }
                }
            }
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            if (this.letterbox != 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.screenWidth, -this.letterbox);
                graphics.fillRect(0, this.screenHeight + this.letterbox, this.screenWidth, -this.letterbox);
            }
            // The rival is drawn only while its replay plays, a lap has started and its segment
            // was projected this frame.
            if (this.ghost != null && this.ghost.hasReplay && this.ghost.replayPlaying && rivalSeen != 0 && this.lapNumber > 0) {
                Car opponent = this.ghost;
                int rivalOffsetX = this.rivalX - (this.ghost.renderLateral >> 9);
                int rivalScreenY = this.rivalY;
                int depth = this.rivalDepth;
                if (depth > 0) {
                    int trackLength = this.trackPoints.length / 3 << 7;
                    int gap = (opponent.renderTrackPos + 127) % trackLength - this.player.renderTrackPos % trackLength;
                    if (gap < 0) {
                        gap = trackLength + gap;
                    }
                    // The gap is measured ahead along the lap. Beyond 36 segments the rival is not
                    // drawn.
                    if (gap >> 7 <= 36) {
                        int projectedX = focal * rivalOffsetX / depth;
                        int projectedY = focal * rivalScreenY / depth;
                        int spriteX = (projectedX * rotXX + projectedY * rotXY >> 16) + centerX;
                        int spriteY = (projectedX * rotYX + projectedY * rotYY >> 16) + centerY + this.letterbox + this.cameraHeight / 6;
                        int size = 0;
                        int distance = gap / 18;
                        // The sprite size is the number of sizeSteps at or below gap/18. Example:
                        // gap 600 gives 33 and size 3. Because >> binds tighter than >, the
                        // rounding check compares 33 with (32 + 46) >> 1 = 39, so size stays 3.
                        for (; size < this.sizeSteps.length && this.sizeSteps[size] <= distance; size++) {}
                        if (size >= 0 && size < this.sizeSteps.length - 1) {
                            if (size > 1 && size < this.sizeSteps.length && distance > this.sizeSteps[size - 1] + this.sizeSteps[size] >> 1) {
                                ++size;
                            }
                            this.drawActor(opponent, graphics, spriteX, spriteY, -fromFixed(fixedDiv(opponent.renderLean * 180, piFixed)) >> 2, size, false);
                        }
                    }
                }
                // The player is in first place when the rival is at or behind on the lap. The
                // arrow at the bottom then points to the rival's side, held within half the
                // screen.
                this.racePosition = 2;
                if (opponent.renderTrackPos % (this.trackPoints.length / 3 << 7) <= this.player.renderTrackPos % (this.trackPoints.length / 3 << 7) && this.lapNumber > 0) {
                    this.racePosition = 1;
                    int offset = this.player.renderLateral - opponent.renderLateral >> 8;
                    int halfWidth = this.screenWidth >> 1;
                    if (offset < -halfWidth) {
                        offset = -halfWidth;
                    }
                    if (offset > halfWidth) {
                        offset = halfWidth;
                    }
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    graphics.drawImage(this.arrowImage, halfWidth + offset, this.screenHeight - this.arrowImage.getHeight(), 20);
                }
            }
        }
        int shakeX = 0;
        int shakeY = 0;
        // View 0 draws the bike from behind and shakes it off the road in proportion to speed.
        // View 1 draws the cockpit with sway from the lean and speed jitter.
        if (this.viewMode == 0) {
            if (this.player.offRoad) {
                shakeX = this.nextRandom(fromFixed(this.player.interpVel)) >> 5;
                shakeY = this.nextRandom(fromFixed(this.player.interpVel)) >> 4;
                if (fromFixed(this.player.interpVel) == 0) {
                    shakeY = 0;
                    shakeX = 0;
                }
            }
            int carX = centerX - (this.player.renderLateral >> 9) + shakeX;
            int carY = this.screenHeight - this.screenHeight / 12 + (this.letterbox >> 1) + shakeY;
            this.drawActor(this.player, graphics, carX, carY, -fromFixed(fixedDiv(fixedMul(this.player.renderLean, toFixed(180)), piFixed)) >> 2, 0, true);
        } else {
            int swayX = -fromFixed(fixedDiv(this.player.renderLean, piFixed) * 180);
            int swayY = -Math.abs(swayX);
            int jitterX = (this.nextRandom(fromFixed(this.player.interpVel)) >> 6) + (this.nextRandom(swayX) >> 3);
            int jitterY = (this.nextRandom(fromFixed(this.player.interpVel)) >> 6) + (this.nextRandom(swayY) >> 3);
            if (this.player.offRoad) {
                jitterX *= 3;
                jitterY *= 3;
            }
            if (fromFixed(this.player.interpVel) == 0) {
                jitterY = 0;
                jitterX = 0;
            }
            int offsetX = swayX + jitterX;
            int offsetY = swayY + jitterY;
            int cockpitX = offsetX - (this.cockpitImage.getWidth() - this.screenWidth >> 1);
            int cockpitY = offsetY + (25 + this.screenHeight - this.cockpitImage.getHeight());
            graphics.setClip(0, -this.letterbox, this.screenWidth, this.screenHeight + this.letterbox + this.letterbox);
            graphics.drawImage(this.cockpitImage, cockpitX, cockpitY + this.letterbox, 20);
            // speedometer needle
            int needleAngle = fixedDiv(fixedMul((this.player.interpVel << 1) + 7536640, piFixed), toFixed(180));
            int needleSin = fixedSin(needleAngle);
            int needleCos = fixedCos(needleAngle);
            int needleX = fromFixed(fixedMul(0, needleCos) + fixedMul(toFixed(20), needleSin));
            int needleY = fromFixed(-fixedMul(0, needleSin) + fixedMul(toFixed(20), needleCos));
            if (this.displayedSpeed > 100 && needleY <= -14 && needleX < 11) {
                needleX = 11;
            }
            // While boosting, the needle is fixed at (11, -16).
            if (this.boosting) {
                needleX = 11;
                needleY = -16;
            }
            graphics.setColor(7371902);
            graphics.drawLine(cockpitX + 152, cockpitY + 123 + this.letterbox, cockpitX + 156 + needleX, cockpitY + 127 - needleY + this.letterbox);
            graphics.setColor(1577400);
            graphics.drawLine(cockpitX + 152, cockpitY + 123 + this.letterbox, cockpitX + 152 + needleX, cockpitY + 123 - needleY + this.letterbox);
        }
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, this.screenHeight + this.letterbox, this.screenWidth, -this.letterbox);
        // This uses the same four-points-behind index as the projection, for the segment the car's
        // front is on.
        int current = (segment + (this.trackPoints.length - 4)) * 3 % this.trackPoints.length / 3;
        byte currentShape = this.segmentShapes[current];
        byte currentDecor = this.segmentDecors[current];
        if (this.pickupByShape != null) {
            byte pickup = this.pickupByShape[currentShape];
            if (pickup != 0 && !this.player.finished && !this.player.crashing) {
                // The pickup value maps to a lane: below 8 it is value / 2, otherwise value / 4
                // plus bit 3. That lane minus 2 and doubled is compared with the player's lane.
                // Example: 4 gives lane 0 and offset 0, 16 gives 4 and offset 4.
                int lane = pickup < 8 ? pickup >> 1 : (pickup >> 2) + (pickup >> 3 & 1);
                lane -= 2;
                int laneOffset = lane * 2;
                // One lane step is 4096 units of renderLateral. The pickup is taken within one
                // step of its doubled lane.
                int playerLane = -(this.player.renderLateral >> 12);
                if (playerLane >= laneOffset - 1 && playerLane <= laneOffset + 1) {
                    // The pickup sound plays only when no boost was taken in the last 6 ticks, so
                    // a long pickup zone does not repeat it on every frame.
                    if (this.tickCount - this.boostFrame > 6L) {
                        this.playSound(6, 1);
                    }
                    this.player.pickedBoost = this.player.boostPending = true;
                    this.player.flashColor = 12648192;
                    this.boostFrame = this.tickCount;
                }
            }
        }
        if (this.iconByDecor != null || this.player.pickedBoost) {
            byte icon;
            if (this.player.pickedBoost) {
                icon = 32;
            } else {
                icon = this.iconByDecor[currentDecor];
            }
            if (icon != 0) {
                // Icons map to an arrow index the same way as pickups, and a picked boost (32)
                // uses index 5. The arrow stays for 15 ticks, 3 s.
                this.trackArrowIndex = icon < 8 ? icon >> 1 : (icon >> 2) + (icon >> 3 & 1);
                if (icon == 32) {
                    this.trackArrowIndex = 5;
                }
                this.trackArrowFrame = this.tickCount;
            }
            if (this.tickCount - this.trackArrowFrame < 15L) {
                graphics.setClip(this.screenWidth / 2 - 20, 52 + (this.letterbox >> 1) + 18, 40, 35);
                graphics.drawImage(this.trackArrowsImage, this.screenWidth / 2 - 20 - 40 * this.trackArrowIndex, 52 + (this.letterbox >> 1) + 18, 20);
            }
        }
        // The map and HUD are drawn only without letterbox bars and only on frames that are not
        // flash frames.
        if (!playerOnly && this.letterbox == 0) {
            // track map
            int mapScale = (centerX << 8) / 400;
            graphics.setColor(4460);
            graphics.setClip(this.leftPanelImage.getWidth(), 0, this.screenWidth - this.rightPanelImage.getWidth() - this.leftPanelImage.getWidth(), 42);
            try {
                int rivalMapX = 0;
                int rivalMapY = 0;
                if (this.ghost != null && this.ghost.hasReplay) {
                    int rivalPoint = (this.ghost.renderTrackPos >> 7) * 3 % this.trackPoints.length;
                    rivalMapX = this.trackPoints[rivalPoint] * mapScale >> 8;
                    rivalMapY = this.trackPoints[rivalPoint + 1] * mapScale >> 8;
                }
                int playerPoint = ((this.player.renderTrackPos >> 7) + 2) * 3 % this.trackPoints.length;
                int playerMapX = this.trackPoints[playerPoint] * mapScale >> 8;
                int playerMapY = this.trackPoints[playerPoint + 1] * mapScale >> 8;
                int mapX = centerX;
                int mapY = 25;
                if (playerMapX + mapX < 0) {
                    mapX += playerMapX + 5;
                }
                if (playerMapX + mapX > 0) {
                    mapX -= playerMapX + 5;
                }
                if (playerMapY + mapY < 0) {
                    mapY += playerMapY + 5;
                }
                if (playerMapY + mapY > 0) {
                    mapY -= playerMapY + 5;
                }
                int lastX = this.trackPoints[0] * mapScale >> 8;
                int lastY = this.trackPoints[1] * mapScale >> 8;
                int firstX = lastX;
                int firstY = lastY;
                // Every fourth track point (12 ints) is joined into the outline, then the last
                // point is joined back to the first.
                for (int p = 0; p < this.trackPoints.length / 12; ++p) {
                    int point = p * 12 % this.trackPoints.length;
                    int nextX = this.trackPoints[point] * mapScale >> 8;
                    int nextY = this.trackPoints[point + 1] * mapScale >> 8;
                    graphics.drawLine(lastX + mapX, lastY + mapY, nextX + mapX, nextY + mapY);
                    lastX = nextX;
                    lastY = nextY;
                }
                graphics.drawLine(lastX + mapX, lastY + mapY, firstX + mapX, firstY + mapY);
                graphics.setColor(4259584);
                graphics.fillRect(playerMapX + mapX - 2, playerMapY + mapY - 2, 4, 4);
                if (this.ghost != null && this.ghost.hasReplay) {
                    graphics.setColor(16760832);
                    graphics.fillRect(rivalMapX + mapX - 2, rivalMapY + mapY - 2, 4, 4);
                }
                int stepX = Math.abs(this.trackPoints[3] - this.trackPoints[0]);
                int stepY = Math.abs(this.trackPoints[4] - this.trackPoints[1]);
                int startX = (this.trackPoints[0] * mapScale >> 8) + mapX;
                int startY = (this.trackPoints[1] * mapScale >> 8) + mapY;
                graphics.setColor(4460);
                // The start mark is drawn across the direction of the first track step.
                if (stepY > stepX) {
                    graphics.drawLine(startX - 4, startY, startX + 4, startY);
                } else {
                    graphics.drawLine(startX, startY - 4, startX, startY + 4);
                }
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.leftPanelImage, 0, 0, 20);
            graphics.drawImage(this.rightPanelImage, this.screenWidth - this.rightPanelImage.getWidth(), 0, 20);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            // The countdown panel shows for the first 2000 ms after the start as well as before
            // it. Its digit is 0 once raceTime is not negative.
            if (this.raceTime < 2000L) {
                int panelX = this.screenWidth - this.countdownPanelImage.getWidth() >> 1;
                graphics.drawImage(this.countdownPanelImage, panelX, 42, 20);
                this.drawNumber(graphics, panelX + 27, 50, 2, this.raceTime < 0L ? (int)(-this.raceTime / 1000L) + 1 : 0);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                int lightX = panelX + 6;
                int lightY = 73;
                int lightSpacing = 11;
                if (this.raceTime < 0L) {
                    graphics.drawImage(this.redLightImage, lightX, lightY, 20);
                } else {
                    graphics.drawImage(this.greenLightImage, lightX, lightY + lightSpacing, 20);
                    graphics.drawImage(this.greenLightImage, lightX, lightY + lightSpacing + lightSpacing, 20);
                }
            }
            if (this.lapNumber < 1) {
                this.drawTime(graphics, 5, 3, 0L);
            } else {
                this.drawTime(graphics, 5, 3, this.lapTime);
            }
            this.drawTime(graphics, 5, 12, this.lastLapTime);
            // The best-time row shows the lower of the race's best lap and the reference time.
            // Without any ghost it shows the stored best.
            if (this.externalGhost) {
                if (this.bestLapTime < this.ghostTime) {
                    this.drawTime(graphics, 5, 21, this.bestLapTime);
                } else {
                    this.drawTime(graphics, 5, 21, this.ghostTime);
                }
            } else if (this.ghost.hasReplay) {
                if (this.bestLapTime < this.bestTime) {
                    this.drawTime(graphics, 5, 21, this.bestLapTime);
                } else {
                    this.drawTime(graphics, 5, 21, this.bestTime);
                }
            } else {
                this.drawTime(graphics, 5, 21, this.bestTime);
            }
            // The speed shown is interpVel * 3 / 2 in whole units, and is kept for the needle
            // check in cockpit view.
            int speed = fromFixed(this.player.interpVel * 3) >> 1;
            this.displayedSpeed = speed;
            this.drawNumber(graphics, 2, 30, 0, speed);
            this.drawNumber(graphics, this.screenWidth - this.rightPanelImage.getWidth() + 12, 6, 1, this.lapNumber);
            // With a rival replay the position shows as n of 2, otherwise as 1 of 1.
            if (this.ghost.hasReplay) {
                this.drawNumber(graphics, this.screenWidth - this.rightPanelImage.getWidth() + 2, 24, 2, this.racePosition);
                this.drawDigit(graphics, this.screenWidth - this.rightPanelImage.getWidth() + 19, 24, 1, 2);
            } else {
                this.drawNumber(graphics, this.screenWidth - this.rightPanelImage.getWidth() + 2, 24, 2, 1);
                this.drawDigit(graphics, this.screenWidth - this.rightPanelImage.getWidth() + 19, 24, 1, 1);
            }
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            if (this.raceTime > 2500L && this.raceTime < 6000L) {
                // The hint lines show from 2.5 s to 6 s and from 6.5 s to 10 s of race time. Flags
                // 4098 draw them outlined and centred.
                this.drawWrappedText(this.menuTexts[48][0], 0, (this.screenHeight >> 1) - this.lineHeight - (this.lineHeight << 1), 16777215, 4098);
                this.drawWrappedText(this.menuTexts[49][0], 0, (this.screenHeight >> 1) + this.lineHeight - (this.lineHeight << 1), 16777215, 4098);
            }
            if (this.raceTime > 6500L && this.raceTime < 10000L) {
                this.drawWrappedText(this.menuTexts[50][0], 0, (this.screenHeight >> 1) - this.lineHeight - (this.lineHeight << 1), 16777215, 4098);
                this.drawWrappedText(this.menuTexts[51][0], 0, (this.screenHeight >> 1) + this.lineHeight - (this.lineHeight << 1), 16777215, 4098);
            }
        }
    }

    /**
     * Example: 83456 ms gives 1, 23 and 45. Each is drawn as two small digits, with groups 14
     * pixels apart.
     */
    public void drawTime(Graphics g, int x, int y, long time) {
        int seconds;
        int minutes;
        int decimal;

        byte[] v = new byte[3];
        if (time == 0L) {
            minutes = 0;
            seconds = 0;
            decimal = 0;
        } else {
            minutes = (int) (time / 60000L);
            seconds = (int) (time / 1000L) % 60;
            decimal = (int) (time % 1000L) / 10;
            if (minutes > 99) {
                minutes = 99;
            }
        }
        v[0] = (byte) minutes;
        v[1] = (byte) seconds;
        v[2] = (byte) decimal;

        int xx = x;
        drawNumber(g, xx, y, 1, v[0]);
        xx += 14;
        drawNumber(g, xx, y, 1, v[1]);
        xx += 14;
        drawNumber(g, xx, y, 1, v[2]);
    }

    /**
     * Digit images are horizontal strips. The clip keeps one cell and the strip moves left by
     * digit * cell width. Example: type 0 and 123 draw 1, 2, 3 in 11-pixel cells. Negative values
     * get 256 added, so byte values show as 0 to 255.
     */
    public void drawNumber(Graphics g, int x, int y, int type, int value) {
        int xx = x;
        byte m;
        Image img;
        boolean excludeMinutes = false;
        boolean excludeSeconds = true;
        if (value < 0) {
            value += 256;
        }
        if (type == 2) {
            excludeSeconds = false;
        }
        // Odd types draw tens and units from 6-pixel cells of smallDigitsImage. Type 2 draws only units
        // from 11-pixel cells of bigDigitsImage. Other even types draw hundreds, tens and units from
        // those 11-pixel cells.
        if ((type & 1) == 0) {
            m = 11;
            img = bigDigitsImage;
            if (type != 2) {
                excludeMinutes = true;
            }
        } else {
            m = 6;
            img = smallDigitsImage;
        }
        if (excludeMinutes) {
            g.setClip(xx, y, m, m << 1);
            g.drawImage(img, xx - (value / 100) * m, y, 20);
            xx += m;
        }
        if (excludeSeconds) {
            g.setClip(xx, y, m, m << 1);
            g.drawImage(img, xx - ((value % 100) / 10) * m, y, 20);
            xx += m;
        }
        g.setClip(xx, y, m, m << 1);
        g.drawImage(img, xx - ((value % 100) % 10) * m, y, 20);
    }

    /**
     * Draws only the last decimal digit of value from the small 6-pixel strip; type is not read.
     */
    public void drawDigit(Graphics g, int x, int y, int type, int value) {
        byte m = 6;
        Image img = smallDigitsImage;
        g.setClip(x, y, m, m << 1);
        g.drawImage(img, x - ((value % 100) % 10) * m, y, 20);
    }

    /**
     * Adds letterbox to every y, so callers pass unshifted coordinates. The quad is drawn as
     * triangles (1,2,3) and (1,4,3).
     */
    public void fillQuad(int x, int y, int x2, int y2, int x3, int y3, int x4, int y4, int color) {
        int yy = y + letterbox;
        int yy2 = y2 + letterbox;
        int yy3 = y3 + letterbox;
        int yy4 = y4 + letterbox;
        if (yy <= screenHeight || yy2 <= screenHeight) {
            if (x2 >= 0 || x3 >= 0) {
                if (x <= screenWidth || x4 <= screenWidth) {
                    // While leaning left, corners 3 and 4 are swapped if x3 < x4.
                    if (x3 < x4 && (player.renderLean >> 8) < 0) {
                        int tmp = x3;
                        x3 = x4;
                        x4 = tmp;
                    }
                    graphics.setColor(color);
                    graphics.fillTriangle(x, yy, x2, yy2, x3, yy3);
                    graphics.fillTriangle(x, yy, x4, yy4, x3, yy3);
                }
            }
        }
    }

    /**
     * Builds the camera rotation from two points: the third row is the unit direction from the
     * first point to the second, and the first two rows are made from it. Values are fixed point
     * at the current precision.
     */
    public void buildRotation(int x1, int y1, int z1, int x2, int y2, int z2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int dz = z2 - z1;
        int length = fixedSqrt(
                fixedMul(dx, dx) + fixedMul(dy, dy) + fixedMul(dz, dz)
        );
        int d = fixedDiv(oneFixed, length);
        int x = fixedMul(dx, d);
        int y = fixedMul(dy, d);
        int z = fixedMul(dz, d);
        int s = fixedSqrt(
                fixedMul(-z, -z) + fixedMul(x, x)
        );
        int dInv = fixedDiv(oneFixed, s);
        int u1 = fixedMul(-z, dInv);
        int u2 = fixedMul(x, dInv);
        int v2 = fixedMul(u2, y);
        int nv2 = -v2;
        int v1 = fixedMul(u2, x) - fixedMul(u1, z);
        int u3 = fixedMul(u1, y);
        int v3 = 0;
        rotation[0] = -u1;
        rotation[1] = -v3;
        rotation[2] = -u2;
        rotation[3] = -nv2;
        rotation[4] = -v1;
        rotation[5] = -u3;
        rotation[6] = x;
        rotation[7] = y;
        rotation[8] = z;
    }

    /**
     * The >> 15 keeps results in whole units only while precision is 15, the value the static
     * block sets.
     */
    public void transformPoint(int x, int y, int z) {
        int p1 = rotation[0] * x + rotation[1] * y + rotation[2] * z;
        int p2 = rotation[3] * x + rotation[4] * y + rotation[5] * z;
        int p3 = rotation[6] * x + rotation[7] * y + rotation[8] * z;
        transformedX = p1 >> 15;
        transformedY = p2 >> 15;
        transformedZ = p3 >> 15;
    }

    /**
     * Chooses a bike frame from bank (0 to 3, its sign choosing the mirror side) and steer
     * (renderLean >> 12, held to -2..2). Example: bank 2 gives 2 * 5 - 1 + 17 = 26, so a mirrored
     * frame with steer 1 is 33 - 27 = 6. The rival's scale is reduced by 2 and its bank is
     * ignored.
     */
    public void drawActor(Car car, Graphics g, int x, int y, int bank, int scale, boolean isPlayer) {
        boolean mirror = true;
        if (!isPlayer) {
            bank = 0;
        }
        if (scale < 0) {
            scale = 0;
        }
        if (!isPlayer) {
            scale -= 2;
        }
        if (scale < 0) {
            scale = 0;
        }
        if (scale > 6) {
            scale = 6;
        }

        int steer = car.renderLean >> 12;
        if (steer < -2) {
            steer = -2;
        }
        if (steer > 2) {
            steer = 2;
        }
        if (bank < 0) {
            bank = -bank;
            mirror = false;
        }
        if (bank > 3) {
            bank = 3;
        }
        int srcX;
        if (bank == 0) {
            srcX = 16;
            if (steer > 1) {
                srcX = 15;
            }
            if (steer < -1) {
                srcX = 18;
            }
        } else {
            bank = bank * 5 - 1;
            bank += 17;
            if (mirror) {
                srcX = 34 - 1 - (bank + steer);
            } else {
                srcX = bank - steer;
            }
        }

        if (isPlayer) {
            // While finishing, the frame number chooses one of 28 animation steps from the
            // anim.dat tables, with parts placed from drawX. crashLean picks which side the parts
            // move to.
            if (car.finishing) {
                int sub = car.phase;
                if (sub >= finishFrameA.length) {
                    sub = finishFrameA.length - 1;
                }
                x = finishFrameA[sub];
                y = finishFrameB[sub];
                int ys = screenHeight - 70 + finishYA[sub];
                int ys2 = screenHeight - 45 + finishYB[sub];
                int xs = car.drawX;
                int xs2 = car.drawX;
                if (car.crashLean > 0) {
                    xs += finishXA[sub];
                    xs2 += finishXB[sub];
                } else {
                    xs -= 100 + finishXA[sub];
                    xs2 -= 100 + finishXB[sub];
                    x = -x - 1;
                    y = -y - 1;
                }
                drawSprite(animImage, xs, ys, x + 40, animFrames, 3);
                if (sub > 5) {
                    drawSprite(animImage, xs2, ys2, y + 56, animFrames, 3);
                }
                return;
            }
            // A crash draws two parts that move in as phase rises: dist falls from 14 to 0. The
            // second part shows only while phase / 2 is 4 or less.
            if (car.crashing) {
                int sub = car.phase;
                if (sub < 0) {
                    sub = 0;
                }
                int dist = 14 - sub;
                int ys = screenHeight - 110 - screenHeight * (7 * dist >> 1) / 208;
                int ys2 = screenHeight - 110 - 6 * screenHeight / 208;
                int id = sub >> 1;
                int id2 = id;
                int xs;
                int xs2;
                if (car.crashLean > 0) {
                    xs = x - 39 + (dist << 1);
                    xs2 = xs + (dist << 3);
                } else {
                    xs = x - 61 - (dist << 1);
                    xs2 = xs - (dist << 3);
                    id = 15 - id;
                }
                drawSprite(animImage, xs, ys, id, animFrames, 3);
                if (id < 2) {
                    id = 2;
                }
                if (id > 13) {
                    id = 13;
                }
                if (id2 <= 4) {
                    drawSprite(animImage, xs2, ys2, id + 16, animFrames, 3);
                }
                return;
            }
        }

        Image sp = nearBikeImage;
        byte[] pal = nearBikeFrames;
        // Scales above 1 use the far-bike sheet, counting from 0 again. Each scale takes 35 frames
        // in the frame table.
        if (scale > 1) {
            sp = farBikeImage;
            pal = farBikeFrames;
            scale -= 2;
        }
        int yy = y - scale * 2;
        if (sp != null) {
            car.drawX = x;
            drawSprite(sp, x - 50, yy - 100, srcX + scale * 35, pal, 3);
            // The wheel overlay shows on every other call while boostRamp is above 0 and the car
            // has a last frame.
            if (sp == nearBikeImage && car.boostRamp > 0 && (blinkCounter++ & 1) != 0 && car.lastFrame != -1) {
                drawSprite(wheelImage, x - 50, yy - 100, srcX, wheelFrames, 1);
            }
            if (!isPlayer) {
                // The clip is reset to the whole screen before the name is drawn. ghostName
                // replaces the name only while externalGhost and not lapRecorded.
                g.setClip(0, 0, screenWidth, screenHeight);
                g.clipRect(0, 0, screenWidth, screenHeight);
                g.setColor(0x000000);
                String name = playerName;
                // playerName is the default label for the rival bike.
                if (externalGhost && !lapRecorded && ghostName != null) {
                    name = ghostName;
                }
                g.drawString(name, x - (font.stringWidth(name) >> 1), yy - 70 - font.getHeight() + 8 * scale, 20);
            }
            if (car.pickedBoost) {
                // Frames from 16 on move one column for the turbo and smoke sheets. Alternate
                // blink states use frames 35 apart.
                if (srcX >= 14 + 2) {
                    srcX++;
                }
                drawSprite(turboImage, x - 50, yy - 100 - 2, srcX + 35 * (blinkCounter & 1), turboFrames, 1);
            }
            if ((car.smoking || car.crashed) && car.boostRamp > 0) {
                if (srcX >= 14 + 2 && !car.pickedBoost) {
                    srcX++;
                }
                drawSprite(smokeImage, x - 50, yy - 100, srcX + 35 * (blinkCounter & 1), smokeFrames, 1);
            }
        }
    }

    /**
     * controlPoints holds x, y pairs. Curve segments share their end points, so 7 points make (7 -
     * 1) / 3 = 2 segments.
     */
    public int pointCount() {
        return controlPoints.length >> 1;
    }
    public int segmentCount() {
        return (pointCount() - 1) / 3;
    }
    public int pointX(int index) {
        // Indexes wrap around the point count, so the last segment can reach past the end of the
        // array.
        int i = index % (controlPoints.length >> 1);
        return controlPoints[i << 1];
    }
    public int pointY(int index) {
        int i = index % (controlPoints.length >> 1);
        return controlPoints[(i << 1) + 1];
    }
    public byte pointType(int index) {
        int i = index % (controlPoints.length >> 1);
        return controlTypes[i];
    }
    public int segmentLength(int segment) {
        return segmentLengths[segment % segmentCount()];
    }
    public int totalLength() {
        int length = 0;
        for (int i = 0; i < segmentCount(); i++) {
            length += segmentLength(i);
        }
        return length;
    }

    // Cubic Bezier point of a segment; t is in fixed point
    public void evaluateCurve(int section, int t) {
        if (pointCount() > 3) {
            int i = (section % ((pointCount() - 1) / 3)) * 3;
            int x1 = pointX(i);
            int y1 = pointY(i);
            int x2 = pointX(i + 1);
            int y2 = pointY(i + 1);
            int x3 = pointX(i + 2);
            int y3 = pointY(i + 2);
            int x4 = pointX(i + 3);
            int y4 = pointY(i + 3);
            // Bernstein weights (1−t)³, 3t(1−t)², 3t²(1−t) and t³ are in fixed point while the
            // coordinates are plain ints. So x and y come out in fixed point: curveX/curveY keep
            // that form and curvePointX/curvePointY hold whole units.
            int t2 = toFixed(1) - t;
            int t3 = fixedMul(t, t);
            int t4 = fixedMul(t2, t2);
            int t5 = fixedMul(t4, t2);
            int t6 = 3 * fixedMul(t, t4);
            int t7 = 3 * fixedMul(t3, t2);
            int t8 = fixedMul(t3, t);
            int x = t5 * x1 + t6 * x2 + t7 * x3 + t8 * x4;
            int y = t5 * y1 + t6 * y2 + t7 * y3 + t8 * y4;
            curveX = x;
            curveY = y;
            curvePointX = fromFixed(x);
            curvePointY = fromFixed(y);
            curvePointZ = 0;
        }
    }

    /**
     * The same blend as evaluateCurve, using each point's type byte as its height.
     */
    public int evaluateCurveZ(int section, int t) {
        if (pointCount() > 3) {
            int i = (section % ((pointCount() - 1) / 3)) * 3;
            byte z1 = pointType(i);
            byte z2 = pointType(i + 1);
            byte z3 = pointType(i + 2);
            byte z4 = pointType(i + 3);
            int t2 = toFixed(1) - t;
            int t3 = fixedMul(t, t);
            int t4 = fixedMul(t2, t2);
            int t5 = fixedMul(t4, t2);
            int t6 = 3 * fixedMul(t, t4);
            int t7 = 3 * fixedMul(t3, t2);
            int t8 = fixedMul(t3, t);
            int z = t5 * z1 + t6 * z2 + t7 * z3 + t8 * z4;
            curvePointZ = fromFixed(z);
            // Returns the unscaled fixed-point value; curvePointZ holds the whole-unit version.
            return z;
        } else {
            return 0;
        }
    }

    /**
     * Samples each segment segmentLengths[i] times at equal steps of t and stores x, y and the
     * fixed-point height, three ints per sample. drawRace and Car read the track through this
     * trackPoints array.
     */
    public void buildVertices() {
        int totalLength = totalLength();
        int index = 0;
        trackPoints = new int[totalLength * 3];
        // The shape and decor tables are replaced only when their length does not match the sample
        // count.
        if (segmentShapes == null || segmentShapes.length != totalLength) {
            segmentShapes = new byte[totalLength];
        }
        if (segmentDecors == null || segmentDecors.length != totalLength) {
            segmentDecors = new byte[totalLength];
        }
        for (int i = 0; i < segmentCount(); i++) {
            int length = segmentLengths[i];
            int dt = fixedDiv(oneFixed, toFixed(length));
            for (int j = 0; j < length; j++) {
                evaluateCurve(i, j * dt);
                trackPoints[index++] = curvePointX;
                trackPoints[index++] = curvePointY;
                trackPoints[index++] = evaluateCurveZ(i, j * dt);
            }
        }
    }

    public void rebuild() {
        computeSegmentLengths();
        buildVertices();
    }

    /**
     * Both arrays grow by one for each point, and the index of the new point is returned.
     */
    public int addPoint(int x, int y, byte type) {
        System.gc();
        int[] newControlPoints = new int[controlPoints.length + 2];
        byte[] newControlTypes = new byte[controlTypes.length + 1];
        System.arraycopy(controlPoints, 0, newControlPoints, 0, controlPoints.length);
        System.arraycopy(controlTypes, 0, newControlTypes, 0, controlTypes.length);
        newControlPoints[newControlPoints.length - 2] = x;
        newControlPoints[newControlPoints.length - 1] = y;
        newControlTypes[newControlTypes.length - 1] = type;
        controlPoints = newControlPoints;
        controlTypes = newControlTypes;
        return newControlTypes.length - 1;
    }

    public void computeSegmentLengths() {
        int[] newSegmentLengths = new int[segmentCount()];
        segmentLengths = newSegmentLengths;
        for (int i = 0; i < newSegmentLengths.length; i++) {
            // measureSegment returns a fixed-point length, so one sample per 11 length units.
            // Example: 110 units give 10 samples.
            newSegmentLengths[i] = fromFixed(measureSegment(i) / 11);
        }
    }

    // Approximates a segment's arc length by summing 10 sampled chords
    public int measureSegment(int segment) {
        int length = 0;
        int i = (segment % ((pointCount() - 1) / 3)) * 3;

        if (pointCount() > 0) {
            int prevX = toFixed(pointX(i));
            int prevY = toFixed(pointY(i));
            int x1 = pointX(i);
            int y1 = pointY(i++);
            int x2 = pointX(i);
            int y2 = pointY(i++);
            int x3 = pointX(i);
            int y3 = pointY(i++);
            int x4 = pointX(i);
            int y4 = pointY(i);
            int STEPS = 10;

            for (int j = 0; j < STEPS; j++) {
                int t = toFixed(j) / (STEPS - 1);
                fixedMul(t, fixedMul(t, t));

                int t2 = toFixed(1) - t;
                int t3 = fixedMul(fixedMul(t2, t2), t2);
                int t4 = 3 * fixedMul(fixedMul(t, t2), t2);
                int t5 = 3 * fixedMul(fixedMul(t, t), t2);
                int t6 = fixedMul(fixedMul(t, t), t);

                int x = t3 * x1 + t4 * x2 + t5 * x3 + t6 * x4;
                int y = t3 * y1 + t4 * y2 + t5 * y3 + t6 * y4;
                length += fixedSqrt(fixedMul(x - prevX, x - prevX)
                        + fixedMul(y - prevY, y - prevY));

                prevX = x;
                prevY = y;
            }
        }
        return length;
    }

    public static final int toFixed(int x) {
        // Shifting the magnitude keeps the two signs alike. Example: at precision 15, -3 gives
        // -98304.
        return (x < 0) ? -(-x << precision) : x << precision;
    }
    public static final int fromFixed(int x) {
        return (x < 0) ? -(-x >> precision) : x >> precision;
    }

    // Constants are given in 16.16 fixed point and shifted down to the chosen precision
    public static final void setPrecision(int bits) {
        if (bits > 15 || bits < 0) {
            return;
        }

        precision     = bits;
        // Shifts bind looser than minus, so each constant is shifted right by (16 - bits).
        // piFixed becomes the half turn the trig functions use. Negative constants round toward
        // minus infinity: at 8 bits, -1228 gives -5.
        piFixed      = 205887 >> 16 - bits;
        oneFixed       = 1 << bits;
        halfFixed      = bits > 0 ? 1 << (bits - 1) : 0;
        twoFixed       = 1 << (bits + 1);
        eFixed         = 178145 >> 16 - bits;
        sinCoefA            = 498 >> 16 - bits;
        sinCoefB            = 10882 >> 16 - bits;
        acosCoef3            = -1228 >> 16 - bits;
        acosCoef2            = 4866 >> 16 - bits;
        acosCoef1            = 13901 >> 16 - bits;
        acosCoef0            = 102939 >> 16 - bits;
        ln2Fixed            = 45426 >> 16 - bits;
        log2eFixed            = 94548 >> 16 - bits;

        for (int i = 0; i < seriesCoefs.length; i++) {
            seriesScaled[i] = seriesCoefs[i] >> 16 - bits;
        }
        for (int i = 0; i < polyCoefs.length; i++) {
            polyScaled[i] = polyCoefs[i] >> 16 - bits;
        }
        // fixedMask keeps the fraction bits used by fixedMul.
        fixedMask = oneFixed - 1;

        // These run last because fixedDiv and toFixed read the precision set above.
        radiansPerDegree = fixedDiv(piFixed, toFixed(180));
        degreesPerRadian = fixedDiv(toFixed(180), piFixed);
    }

    public static final int abs(int x) {
        return (x < 0) ? -x : x;
    }
    /**
     * Example at precision 15: 1.5 * 2.0 splits into (1, 16384) and (2, 0), giving (2 << 15) +
     * 16384 * 2 = 98304, which is 3.0.
     */
    public static final int fixedMul(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }

        boolean sign_a = false;
        boolean sign_b = false;
        if (a < 0) {
            sign_a = true;
            a = -a;
        }
        if (b < 0) {
            sign_b = true;
            b = -b;
        }

        // Multiply integer and fraction parts separately to limit overflow
        int ah = a >> precision;
        int al = a & fixedMask;
        int bh = b >> precision;
        int bl = b & fixedMask;
        int c = (ah * bh << precision) + al * bh + ah * bl + ((al * bl) >> precision);

        if (sign_a ^ sign_b) {
            c = -c;
        }

        return c;
    }
    /**
     * a is shifted left until bit 30 is set, and b right past its trailing zeros. k then restores
     * the scale. Example at precision 15: 1.0 / 2.0 gives 2^30 / 1 shifted right 16, which is
     * 16384 (0.5). Division by zero returns plus or minus Integer.MAX_VALUE.
     */
    public static final int fixedDiv(int a, int b) {
        if (a == 0) return 0;
        if (b == 0) return a < 0 ? (-(Integer.MAX_VALUE)) : (Integer.MAX_VALUE);

        boolean sign_a = false;
        boolean sign_b = false;
        if (a < 0) {
            sign_a = true;
            a = -a;
        }
        if (b < 0) {
            sign_b = true;
            b = -b;
        }
        int b0 = 1;

        int i = 0;
        int j = 0;
        for (i = 0; (a & (1 << 30 - i)) == 0; i++);
        for (j = 0; (b & (b0 << j)) == 0; j++);
        int k = precision - (i + j);

        int c = (a << i) / (b >> j);
        if (k > 0) {
            c = c << k;
        } else {
            c = c >> -k;
        }

        if (sign_a ^ sign_b) {
            c = -c;
        }

        return c;
    }
    // Newton iteration
    public static final int fixedSqrt(int value) {
        // Starts from (value + 1.0) / 2 and takes eight Newton steps, each averaging x with value
        // / x.
        int x1 = value + oneFixed >> 1;
        x1 = x1 + fixedDiv(value, x1) >> 1;
        x1 = x1 + fixedDiv(value, x1) >> 1;
        x1 = x1 + fixedDiv(value, x1) >> 1;
        x1 = x1 + fixedDiv(value, x1) >> 1;
        x1 = x1 + fixedDiv(value, x1) >> 1;
        x1 = x1 + fixedDiv(value, x1) >> 1;
        x1 = x1 + fixedDiv(value, x1) >> 1;
        x1 = x1 + fixedDiv(value, x1) >> 1;
        return x1;
    }

    public static final int fixedSin(int theta) {
        int sign = 1;
        int halfPI = piFixed / 2;
        // Java's remainder keeps the dividend's sign, so negative angles are moved into [0,
        // 2·piFixed) before folding.
        theta %= piFixed * 2;
        if (theta < 0) {
            theta = 2 * piFixed + theta;
        }

        // Folding into [0, piFixed/2] with a sign lets one odd polynomial, theta·(1 − B·theta² +
        // A·theta⁴), cover the full turn.
        if (theta > halfPI && theta <= piFixed) {
            theta = piFixed - theta;
        } else if (theta > piFixed && theta <= piFixed + halfPI) {
            sign = -1;
            theta -= piFixed;
        } else if (theta > piFixed + halfPI) {
            sign = -1;
            theta = 2 * piFixed - theta;
        }

        int theta2 = fixedMul(theta, theta);
        return sign * fixedMul(
                fixedMul(fixedMul(theta2, sinCoefA) - sinCoefB, theta2) + oneFixed,
                theta);
    }
    public static final int fixedCos(int x) {
        // Uses cos x = sin(piFixed/2 − x).
        return fixedSin(piFixed / 2 - x);
    }
    public static final int fixedAcos(int value) {
        boolean f = false;
        if (value < 0) {
            f = true;
            value = -value;
        }

        int root = fixedSqrt(oneFixed - value);
        // The input's magnitude goes through a cubic in the acos constants, times sqrt(1 - value).
        // The input's sign is applied to the result at the end.
        int series = acosCoef0 + fixedMul(fixedMul(fixedMul(acosCoef3, value) + acosCoef2, value) - acosCoef1, value);
        int result = (piFixed / 2) - fixedMul(root, series);

        if (f) {
            result = -result;
        }
        return result;
    }
    public static final int fixedAsin(int value) {
        // The result is the fixedAcos of value / sqrt(1 + value²).
        return fixedAcos(fixedDiv(value, fixedSqrt(oneFixed + fixedMul(value, value))));
    }
    public static final int fixedAtan2(int y, int x) {
        // Axis cases return before any division. The negative x axis gives piFixed; the y axis
        // gives plus or minus piFixed/2.
        if (y == 0) {
            if (x >= 0) {
                return 0;
            } else if (x < 0) {
                return piFixed;
            }
        }
        if (x == 0) {
            return y > 0 ? piFixed / 2 : -piFixed / 2;
        }

        // The angle from the ratio's magnitude is put in the right quadrant from the signs of x
        // and y.
        int theta = fixedAsin(abs(fixedDiv(y, x)));
        if (x > 0) {
            return y > 0 ? theta : -theta;
        } else {
            return y > 0 ? piFixed - theta : theta - piFixed;
        }
    }

    // Slot of a track id in the record list, or -1 when the track has no entry.
    public int findSlot(int track) {
        for (int i = 0; i < recordCount; i++) {
            if (recordTracks[recordSlots[i]] == track) {
                return recordSlots[i];
            }
        }
        return -1;
    }

    /**
     * A repaint while initRMS formats the store. On the status screen (11) it also leaves the menu,
     * so the state machine goes on with the step that opened it.
     */
    public void updateProgress() {
        requestRepaint();
        if (menuScreen == 11) {
            menuDone = true;
        }
    }

    /**
     * Left empty: rebuild() has sampled the track for Car and drawRace, and every view field that
     * drawRace reads either has its starting value or is set each frame.
     */
    public void initTrackView() {
    }

    /**
     * kind 2 waits for the request that applyLoadedData answers; type 0 shows a note for 3 s,
     * 1 asks yes/no, 2 informs; a "yes" to action 3 exits and to action 4 quits the race; left
     * and right are the soft-key icons while the box is open.
     */
    public void showMessage(String text, int kind, int type, int action, int left, int right) {
        previousScreen = currentScreen;
        currentScreen = SCREEN_MESSAGE;
        messageKind = kind;
        messageType = type;
        messageAction = action;
        savedLeftSoftKey = leftSoftKey;
        savedRightSoftKey = rightSoftKey;
        setSoftKeys(left, right);
        dialogWidth = screenWidth - 20;
        messageLines = splitLines(text, dialogWidth - 8, menuFont);
        dialogHeight = messageLines.length * fontHeight + 8;
        dialogX = 10;
        dialogY = (screenHeight - dialogHeight) / 2;
        confirmed = false;
        messageVisible = true;
        menuDirty = true;
        markStartTime();
    }

    /**
     * Kind 2 never closes here. Type 0 closes on a new key press or after 3 s. Other types close
     * only on a new key press. confirmed is true for a type 1 box closed with any action but 1, so
     * the left soft key or fire mean yes and the right soft key or key 0 mean no.
     */
    public boolean updateMessage() {
        boolean pressed = curAction != prevAction && curAction != 0;
        if (messageKind == 2 || !pressed && (messageType != 0 || System.currentTimeMillis() - startMillis < 3000)) {
            return false;
        }
        confirmed = messageType == 1 && curAction != 1;
        if (confirmed && messageAction == 3) {
            state = 480;
            menuDone = true;
        } else if (confirmed && messageAction == 4) {
            menuResult = 4;
            menuDone = true;
        }
        clearText();
        setSoftKeys(savedLeftSoftKey, savedRightSoftKey);
        menuDirty = true;
        return true;
    }

    public void drawMessage() {
        if (!messageVisible || paintGraphics == null) {
            return;
        }
        // The border uses menuColors[0], drawn 2 pixels wider on every side before the white inner
        // box.
        fillArea(menuColors[0], dialogX - 2, dialogY - 2, dialogWidth + 4, dialogHeight + 4);
        fillArea(0xFFFFFF, dialogX, dialogY, dialogWidth, dialogHeight);
        for (int i = 0; i < messageLines.length; i++) {
            drawText(messageLines[i], screenWidth / 2, dialogY + 4 + i * fontHeight, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void clearText() {
        messageVisible = false;
        messageLines = null;
    }

    public void showAlert(String text, int kind) {
        showMessage(text, 0, 2, 0, 5, 2);
    }

    /**
     * This returns slot 3 of the selected row, the value argument of addStyledRow, which is a
     * track id in screen 7.
     */
    public int getSelectedId() {
        return rowData[selectedRow][3];
    }

    /**
     * This returns slot 2, the toggle value that processKeys flips on fire.
     */
    public int getSelectedValue() {
        return rowData[selectedRow][2];
    }

    public void closeMenu() {
        resetLayout();
        menuDirty = false;
    }

    public void releaseResources() {
        pendingImage = null;
        publiImage = null;
        layoutImage = null;
        colorImage = null;
        horizonImage = null;
        menuHorizonImage = null;
        System.gc();
    }

    public void sendRequest(int kind) {
        // serverName is handed to game, and game runs on a new thread. Its reply is picked up by
        // applyLoadedData on a later tick.
        game.setPayload(serverName, null);
        new Thread(game).start();
    }

    /**
     * Game.run answers with status 99 and a text: the text is shown in place of the "connecting"
     * box and the request counts as refused.
     */
    public void applyLoadedData() {
        if (!Game.replyReady) {
            return;
        }
        Game.replyReady = false;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Game.replyPayload));
            if (in.readInt() == 99) {
                requestAccepted = false;
                clearText();
                currentScreen = previousScreen;
                showMessage(in.readUTF(), 0, 2, 0, 5, 2);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Record 1 of "prefs" holds the sound and vibration flags. The record list comes from the
     * file "list", or on first run from the packaged catalogue /list.
     */
    public void loadSettings() {
        // The prefs record holds two bytes: sound first, then vibration.
        settingsData = accessPrefs(null);
        if (settingsData != null) {
            soundOn = settingsData[0] != 0;
            vibrateOn = settingsData[1] != 0;
        }
        recordSlots = new int[32];
        recordTracks = new int[32];
        recordNames = new String[32];
        recordStyles = new int[32];
        menuHeights = new int[32];
        recordGhostTimes = new int[32];
        recordGhostNames = new String[32];
        recordBestTimes = new int[32];
        for (int i = 0; i < 32; i++) {
            recordSlots[i] = i;
        }
        byte[] list = getRecord("list");
        // The stored "list" file is preferred, and the packaged /list is used only when there is
        // none.
        if (list == null) {
            list = readResource("/list");
        }
        // A failed read or a missing name leaves playerName empty, so later UTF writes always have
        // a string.
        if (list == null || readRecords(list) || playerName == null) {
            playerName = "";
        }
    }

    public void saveSettings() {
        accessPrefs(new byte[]{(byte) (soundOn ? 1 : 0), (byte) (vibrateOn ? 1 : 0)});
    }

    /**
     * The clip is reset to the area above the soft-key strip, so text can be drawn after any
     * earlier clip.
     */
    public void drawText(String text, int x, int y, int color, int anchor) {
        paintGraphics.setClip(0, 0, screenWidth, screenHeight);
        paintGraphics.setFont(menuFont);
        paintGraphics.setColor(color);
        paintGraphics.drawString(text, x, y, anchor);
    }

    /**
     * Paints the layout that showScreen built, when menuDirty asks. Rows are {type, command, value,
     * id}; a row with two texts is a toggle that shows the text of its value.
     */
    public void drawScreen() {
        if (!menuDirty || currentScreen == SCREEN_GAME || paintGraphics == null) {
            return;
        }
        menuDirty = false;
        int x = marginX;
        int w = contentWidth;
        if (layoutType == 5) {
            fillBackground(0xFFFFFF);
            if (loadingImage != null) {
                drawCentered(loadingImage);
            }
            drawText(titleText, screenWidth / 2, screenHeight - 2 * lineHeight, 0, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // The cover is held from the splash until a race loads; menus in a race are drawn over
        // the race's frame, drawn again without advancing it.
        if (caratulaImage != null) {
            fillBackground(0);
            drawCentered(caratulaImage);
        } else if (trackPoints != null) {
            renderRace();
        }
        fillArea(menuColors[3], x, headerY, w, listTop + listHeight - headerY);
        if (titleText != null) {
            fillArea(menuColors[0], x, headerY, w, headerHeight);
            if (titleIcon >= 0) {
                drawSpriteData(flagSheet, x + 2, headerY + 2, titleIcon, flagData);
            }
            drawText(titleText, x + titleIconWidth + 2, headerY + 1, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
        }
        if (layoutImage != null) {
            fillArea(imageBackground, x, imageY, w, imageHeight);
            paintGraphics.setClip(x, imageY, w, imageHeight);
            paintGraphics.drawImage(layoutImage, x + w / 2, imageY, Graphics.TOP | Graphics.HCENTER);
        }
        for (int i = 0; bodyLines != null && i < bodyLines.length; i++) {
            drawText(bodyLines[i], screenWidth / 2, bodyY + i * fontHeight, 0, Graphics.TOP | Graphics.HCENTER);
        }
        if (rowTexts == null) {
            return;
        }
        if (layoutType == 3 || layoutType == 6) {
            if (layoutType == 6) {
                markStartTime();
            }
            // Only the current page pair (first line, count) is drawn. With no pages, only the
            // header, image and body show.
            for (int i = 0; pageTableLength > 0 && i < pageTable[pageOffset + 1]; i++) {
                drawText(rowTexts[pageTable[pageOffset] + i][0], x, listTop + i * lineHeight, 0, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        // The list scrolls just far enough to show the selection. Example: 5 visible rows with row
        // 7 selected start at row 3.
        int top = selectedRow >= visibleRows ? selectedRow - visibleRows + 1 : 0;
        int y = listTop + listPadding;
        for (int row = top; row < rowTexts.length && row < top + visibleRows; row++) {
            int[] data = rowData[row];
            String[] text = rowTexts[row];
            int color = 0;
            if (row == selectedRow && layoutType != 0) {
                fillArea(menuColors[2], x, y, w, lineHeight);
                color = 0xFFFFFF;
            }
            int textY = y + textOffset;
            switch (data[0] & 0xf) {
                case 0:
                    // A row with two texts is a toggle and shows the text picked by its stored
                    // value.
                    drawText(text[text.length > 1 ? data[2] : 0], screenWidth / 2, textY, color, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 1:
                    drawText(text[0], x + 2, textY, color, Graphics.TOP | Graphics.LEFT);
                    drawText(text[1], x + leadColumnWidth, textY, color, Graphics.TOP | Graphics.LEFT);
                    drawText(text[2], x + w - 2, textY, color, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 2:
                    drawText(text[0], x + 2, textY, color, Graphics.TOP | Graphics.LEFT);
                    drawText(text[1], x + w - 2, textY, color, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 3:
                    drawText(text[0], screenWidth / 2, textY, menuColors[2], Graphics.TOP | Graphics.HCENTER);
                    break;
                case 4:
                    drawSpriteData(flagSheet, x + 2, y + flagOffsetY, (data[0] >> 8) & 0xff, flagData);
                    drawText(text[0], x + leadColumnWidth, textY, color, Graphics.TOP | Graphics.LEFT);
                    break;
            }
            y += lineHeight;
        }
    }

    /**
     * key is -1/+1 for up/down or a key number, softKey -1 left, 1 right, 2 fire; each only when it
     * changed. Returns true when chosenCommand holds the command to run.
     */
    public boolean processKeys(int key, int softKey) {
        boolean fire = softKey == -1 || softKey == 2 || key == 5;
        if (layoutType == 5) {
            return false;
        }
        if (layoutType == 3 || layoutType == 6) {
            // Up goes back a page and down or fire goes forward, each only while such a page
            // exists. Every page takes two entries of pageTable.
            if (key == -1 && pageOffset > 0 || (key == 1 || fire) && pageOffset + 2 < pageTableLength) {
                pageOffset += key == -1 ? -2 : 2;
                menuDirty = true;
                return false;
            }
            if (layoutType == 6) {
                menuDone = fire || softKey == 1 || System.currentTimeMillis() - startMillis >= autoCloseMillis;
                return false;
            }
        } else if ((key == -1 || key == 1) && rowTexts != null) {
            // The selection wraps around. Example: 4 rows, row 0 and up give 3.
            selectedRow = (selectedRow + key + rowTexts.length) % rowTexts.length;
            menuDirty = true;
            return false;
        }
        if (menuScreen == 9 || menuScreen == 10) {
            chosenCommand = fire ? resultFireCommand : resultBackCommand;
            return fire || softKey == 1;
        }
        // A toggle row flips its value before its command runs, so the command sees the new
        // setting.
        if (fire && layoutType != 3) {
            if (rowTexts[selectedRow].length > 1) {
                rowData[selectedRow][2] ^= 1;
                menuDirty = true;
            }
            chosenCommand = rowData[selectedRow][1];
            return true;
        }
        if (softKey == 1 || fire) {
            // Back runs the screen's backCommand, or -2 to return to the previous screen. On the
            // main menu the method returns false, so back does nothing there.
            chosenCommand = backCommand != 0 ? backCommand : -2;
            return menuScreen != 0;
        }
        return false;
    }

	/**
	 * In milliseconds this is 99 min 59.999 s, the largest time formatTime shows, as 99:59:99.
	 */
	final static int MAX_BEST_TIME = 5999999;

	public Game game;

    public int displayedSpeed = 0;

    public boolean exitRequested;

    public boolean hidden;

    public boolean enterPending;

    public boolean restartMusic;

    public int focusIndex = -1;

    public int counter;

    public long tickStart;

    public int sleepTime;

    /**
     * With 50 ms per frame, the loop runs at most 20 ticks a second.
     */
    public int frameDelay = 50;

    public long lastFrameTime;
	public long lastViewSwitch;

    public long lastTickTime;

    public int tickCount;

    public int prevTickCount;

    public int prevRemainder;

    public int physicsRemainder;

    public boolean paused;

    public boolean lapRecorded;

    public boolean boosting;

	public Graphics graphics;

    public Image cockpitImage;

    public Image backgroundImage;

    public Image nearBikeImage;

    public Image farBikeImage;

    public Image animImage;

    public Image smokeImage;

    public Image wheelImage;

    public Image turboImage;

    public byte[] turboFrames;

    public byte[] smokeFrames;

    public byte[] motoACor;

    public byte[] nearBikeFrames;

    public byte[] farBikeFrames;

    public byte[] animFrames;

    public byte[] wheelFrames;

    public Image arrowImage;

    public Image trackArrowsImage;

    public Image leftPanelImage;

    public Image rightPanelImage;

    public Image countdownPanelImage;

    public Image redLightImage;

    public Image greenLightImage;

    public Image bigDigitsImage;

    public Image smallDigitsImage;

    public int trackArrowIndex;

    /**
     * As a two's-complement long this is -15, which keeps the arrow hidden at tick 0.
     */
    public long trackArrowFrame = 0xFFFFFFFFFFFFFFF1L;

    /**
     * As a long this is -25, which keeps the boost off at tick 0.
     */
    public long boostFrame = 0xFFFFFFFFFFFFFFE7L;

    public int drawCount;

    /**
     * 80 ints are 20 slots of four values: up to 16 or 18 projected points plus the two added for
     * the rival.
     */
    public int[] projected = new int[80];

    public int lastHeight = 0x29A;

    public int letterbox;

    public int frames;

    public Font font;

    public int blinkCounter;

    public Image horizonImage;

    public int racePosition = 2;

    public int rivalX;

    public int rivalY;

    public int rivalDepth;

    public int[] controlPoints;

    public byte[] controlTypes;

    public int[] segmentLengths;

    public int[] trackPoints;

    public byte[] segmentShapes;

    public byte[] segmentDecors;

    public int fogColor = 8446192;

    public int fogDistance = 32;

    public int startX;

    public int skyTopColor;

    public int skyBottomColor;

    public int endY;

    public int gridW;

    public int gridH;

    public int[][] shapeQuads;

    public int[][] shapeLines;

    public byte[] pickupByShape;

    public int[][] decorQuads;

    public int[][] decorLines;

    public byte[] iconByDecor;

    public int curvePointX;

    public int curvePointY;

    public int curvePointZ;

    public int curveX;

    public int curveY;

    public int[] slotX = new int[18];

    public int[] slotY = new int[18];

    public int[] slotSize = new int[18];

    public byte[] finishFrameA;

    public byte[] finishFrameB;

    public byte[] finishXA;

    public byte[] finishYA;

    public int[] finishXB;

    public byte[] finishYB;

    public int loadPhase = 0;

    public int loadCount = 0;

    public Graphics paintGraphics = null;

    public int curAction;

    public int curDeltaX;

    public int curDeltaY;

    public int curKeyNumber;

    public int keyAction;

    public int keyDeltaX;

    public int keyDeltaY;

    public int keyNumber;

    public int prevAction;

    public int prevDeltaX;

    public int prevDeltaY;

    public int prevKeyNumber;

    public boolean resetKeys = false;

    /**
     * currentScreen picks what updateState runs each tick: the state machine, the loading
     * sequence, a menu or a message box.
     */
    public static final int SCREEN_GAME = 0;

    public static final int SCREEN_LOADING = 11;

    public static final int SCREEN_MENU = 22;

    public static final int SCREEN_MESSAGE = 33;

    public int currentScreen = SCREEN_GAME;

    public int previousScreen;

    public boolean soundOn = true;

    public boolean musicOn = true;

    public boolean vibrateOn = true;

    public String[][] menuTexts;

    public int loadStepCount = 0;

    public int loadStep = 0;

    public String[] loadImageNames;

    public int[] loadColors;

    public int loadStepMillis;

    public long loadStartMillis;

    public long startMillis;

    /**
     * Bits 8 to 11 of the start time give the random walk a starting position from 0 to 15.
     */
    public int seed = (int) (System.currentTimeMillis() >> 8 & 0xFL);

    public int[] randomState = {440777937, 1385877358, -210086711, 541049956, 838251821};

    public boolean showMenu = false;

    public int viewportX = 0;

    public int viewportY = 0;

    /**
     * The viewport and screen sizes are read during construction. initScreen reads the screen size
     * again after switching to full screen.
     */
    public int viewportWidth = this.getWidth();

    public int viewportHeight = this.getHeight();

    public short[] lineBreaks = new short[512];

    public int screenWidth = this.getWidth();

    public int screenHeight = this.getHeight();

    public int pendingFillColor;

    public boolean fillPending = false;

    public Image pendingImage;

    public boolean needsRepaint = true;

    public Player[] players;

    public int playingIndex = -1;

    public int lastPlayedIndex = -1;

    public int loopCount;

    public int pendingPlayIndex = -1;

    public int leftSoftKey;

    public int rightSoftKey;

    /**
     * The strip's height comes off screenHeight in initScreen, and drawPanel draws the soft keys
     * in it.
     */
    public int softKeyBarHeight = 8;

    public Image softKeysImage;

    public byte[] softKeysFrames;

    private int headerOffset;

    private int dataOffset;

    private int indexSize = 0;

    private byte[] storeHeader;

    private int fileCount;

    private short[] fileSizes;

    private String[] fileNames;

    /**
     * Two bytes per 1 KB block: store number and record id. Block n covers virtual offsets n *
     * 1024 to n * 1024 + 1023.
     */
    private byte[] storeMap;

    private int blockSize = 1024;

    private int capacity;

    private int usedBytes;

    private int lookupOffset;

    public boolean formatting = false;

    public int formatProgress = 0;

    /**
     * Index 0 colors titles and dialog borders, 2 the selected row and the status lines, and 3 the
     * panel background. Screen 9 also takes a horizon background from this table.
     */
    public int[] menuColors = {43775, 7391374, 26014, 13430527};

    public int menuScreen;

    public int prevMenuScreen;

    public int fileStep = 2;

    public boolean menuDone;

    public boolean hasHeader = false;

    public boolean paused2 = false;

    public Image caratulaImage = null;

    public Image loadingImage = null;

    public Image publiImage;

    public int resultFireCommand;

    public int resultBackCommand;

    public int contentWidth;

    public int contentHeight;

    public int lineHeight;

    public int textOffset;

    public int iconOffsetY;

    public int flagOffsetY;

    public int spriteCount;

    public int spriteLimit;

    public boolean startChosen;

    public Font menuFont;

    public int fontHeight;

    public byte[] menuData;

    public Image menuSheet;

    public byte[] flagData;

    public Image flagSheet;

    public boolean busy;

    public int marginX;

    public int marginTop;

    public String titleText;

    public int titleIcon;

    public int headerY;

    public int headerHeight;

    public int titleIconWidth;

    public String[] bodyLines;

    public int bodyY;

    public int bodyHeight;

    public int bodyIcon;

    public int imageBackground;

    public Image layoutImage;

    public int lineSpacing;

    public int imageY;

    public int imageWidth;

    public int imageHeight;

    public Image colorImage;

    public int footerY;

    public int footerHeight;

    public String[][] rowTexts;

    public int[][] rowData;

    public int selectedRow;

    public int visibleRows;

    public int chosenCommand;

    public int layoutType;

    public int listTop;

    public int listHeight;

    public int leadColumnWidth;

    public int textColumnWidth;

    public int thirdColumnWidth;

    public int lastColumnWidth;

    public int pageOffset;

    public int cellFlags;

    public int pageTableLength;

    public short[] pageTable;

    public int listPadding;

    public boolean menuDirty;

    public int backCommand;

    public int autoCloseMillis = 0;

    public String[] messageLines;

    public int dialogX;

    public int dialogY;

    public int dialogWidth;

    public int dialogHeight;

    public int dialogPadding;

    public int messageKind;

    public int messageType;

    public int messageAction;

    public Font messageFont;

    public int dialogAlign;

    public boolean messageVisible = false;

    public boolean confirmed;

    public int dialogSelection = -1;

    public int savedLeftSoftKey;

    public int savedRightSoftKey;

    public byte[] settingsData;

    public String playerName;

    public int optionX;

    public int optionY;

    public String serverName;

    public boolean dataLoaded = false;

    public int bestTime;

    public int myTime;

    public byte[] replayData;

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

    public int trackStyle;

    public String trackName;

    public byte[] trackData;

    public int trackId;

    public int pageStart;

    public int pageEnd;

    public int pageSize;

    public int bestRecord;

    public int ghostTime;

    public String ghostName;

    public byte[] ghostData;

    public boolean isSmallList;

    public boolean requestAccepted = false;

    public boolean loadCancelled = false;

    public int recordCount;

    public int menuY;

    /**
     * recordSlots adds an indirection between list position and slot, and findSlot and
     * writeRecords walk it in order.
     */
    public int[] recordSlots;

    public int[] recordTracks;

    public String[] recordNames;

    public int[] recordStyles;

    public int[] menuHeights;

    public int[] recordGhostTimes;

    public String[] recordGhostNames;

    public int[] recordBestTimes;

    public int menuCount;

    public int yesState;

    public int noState;

    public int saveSize;

    public int afterSaveState;

    public boolean saveFits;

    public String fileName;

    public Image menuHorizonImage;

    public boolean externalGhost;

    public int state = 0;

    public String[][] helpTexts;

    public boolean renderPending;

    public int menuResult;

    public static GameCanvas instance = null;

    public int viewMode = 0;

    public int focalLength = 0x25;

    public int cameraHeight = 0x3C;

    public int cameraSpeed = 7;

    public long raceTime = 0;

    public int finishPhase = 0;

    public long finishTicks = 0;

    public long bestLapTime = MAX_BEST_TIME;

    public long lapTime = 0;

    public long lastLapTime = 0;

    public long deadline = -1;

    public int lastSector = -1;

    public int lapNumber = 0;

    public boolean levelDone = false;

    /**
     * Limits for gap / 18 when picking the rival's sprite size. Sizes that reach the last entry
     * are not drawn.
     */
    public int[] sizeSteps = {7, 18, 32, 46, 61, 72, 82, 92, 101};

    public Car player = null;

    public Car ghost = null;

    public boolean levelFailed = false;

    public long prevStamp;

    public long frameStamp;

    public long physicsAccum;

    public long renderAccum;

    public int sampleCountdown = 0;

    /**
     * Row-major 3x3 camera matrix filled by buildRotation and read by transformPoint.
     */
    public int[] rotation = new int[9];

    public int transformedX;

    public int transformedY;

    public int transformedZ;

    public static int precision = 0;

    private static int fixedMask = 0;

    private static int degreesPerRadian;

    private static int radiansPerDegree;

    public static int oneFixed;

    public static int halfFixed;

    public static int twoFixed;

    public static int eFixed;

    public static int piFixed;

    private static int sinCoefA;

    private static int sinCoefB;

    private static int acosCoef3;

    private static int acosCoef2;

    private static int acosCoef1;

    private static int acosCoef0;

    private static int ln2Fixed;

    private static int log2eFixed;

    private static final int[] seriesCoefs = {43690, 26214, 18724, 14563, 11916, 10036, 9698};

    private static int[] seriesScaled = new int[seriesCoefs.length];

    private static final int[] polyCoefs = {10922, -182, 4};

    private static int[] polyScaled = new int[polyCoefs.length];

    static {
        // Runs when the class loads, so every fixed-point helper uses 15 fraction bits before any
        // instance code runs.
        setPrecision(15);
    }

}

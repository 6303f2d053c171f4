import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {
    public Game game;
    public boolean exitRequested;
    public boolean active;
    public int lastKey = -1;
    public int keyState;
    public int frameDelay = 50;
    public long waitTime;
    public long blinkTime;
    public int tickCount;
    public int frameCount;
    public int tickRemainder;
    public boolean resumed;
    public Graphics screenGraphics;
    public Image bufferImage;
    public Image backImage;
    public Image frontImage;
    public Image panelImage;
    public int screenMode;
    public int scrollOffset;
    public int[] pointCoords;
    public byte[] pointFlags;
    public int skyColor = 8446192;
    public int horizonLevel = 32;
    public int groundColor;
    public int roadColor;
    public int lineColor;
    public int borderColor;
    public int stripeColor;
    public int shadowColor;
    public int[][] trackSegments;
    public int[][] trackEdges;
    public int[][] sceneSegments;
    public int[][] sceneEdges;
    public int viewX;
    public int viewY;
    public int viewZ;
    public int viewAngle;
    public int viewSpeed;
    public byte[] animStart;
    public byte[] animLength;
    public byte[] animX;
    public byte[] animY;
    public int[] animWidth;
    public byte[] animHeight;
    public int drawOffsetX = 0;
    public int drawOffsetY = 0;
    public Graphics graphics = null;
    public int menuSelection;
    public int menuX;
    public int menuY;
    public int menuId;
    public int menuWidth;
    public int menuHeight;
    public int menuTimer;
    public int menuScroll;
    public int textMode = 0;
    public int defaultTextMode;
    public String[][] texts;
    public int screenWidth = getWidth();
    public int screenHeight = getHeight();
    public Player[] players;
    public Image softkeysImage;
    public byte[] softkeysData;
    public int loadStep = 0;
    public boolean repaintAll;
    public Image coverImage = null;
    public Image loadingImage = null;
    public Image adImage;
    public boolean retryRequested;
    public String statusText;
    public boolean answerYes;
    public int selectedIndex = -1;
    public String playerName;
    public boolean connected = false;
    public int recordTime;
    public int raceTime;
    public byte[] replayData;
    public String[] trackNames;
    public int[] trackIds;
    public boolean[] trackUnlocked;
    public String[] listNames;
    public int[] listIds;
    public byte[] trackData;
    public int trackNumber;
    public int listStart;
    public int listEnd;
    public int listPageSize;
    public int ghostTime;
    public byte[] ghostData;
    public boolean dialogResult = false;
    public int recordCount;
    public int[] recordSlots;
    public int[] recordTracks;
    public String[] recordNames;
    public int[] recordTimes;
    public int[] recordRanks;
    public int[] recordScores;
    public String[] recordLabels;
    public int[] recordReplayTimes;
    public int dialogType;
    public int yesState;
    public int noState;
    public int transferSize;
    public int nextState;
    public boolean replaysEnabled;
    public String fileName;
    public Image menuImage;
    public boolean keepGhost;
    public int state = 0;
    public String[][] extraTexts;
    public boolean needsRender;
    public int menuResult;
    public static GameCanvas instance = null;
    public int blinkPhase = 0;
    public int finishPhase = 0;
    public long finishTicks = 0L;
    /**
     * 5999999 ms formats as 99:59:99, the largest value below the cap in formatTime.
     */
    public long raceTimeMs = 5999999L;
    public int ghostCount = 0;
    public Car car = null;
    public Car ghost = null;
    public long lastFrameTime;
    public long frameTime;
    public long physicsAccum;
    public long timerAccum;
    public int ghostSampleCounter = 0;

    // Takes a free slot for a record; returns -1 when all 32 are used.
    public int addRecord(int track, String name, int time) {
        if (recordCount == 32) {
            return -1;
        }
        // recordSlots maps list positions to storage slots. The next free slot is whichever one
        // sits at position recordCount.
        int slot = recordSlots[recordCount++];
        recordTracks[slot] = track;
        recordNames[slot] = name;
        recordTimes[slot] = time;
        int[] ranks = this.recordRanks;
        recordReplayTimes[slot] = -1;
        ranks[slot] = -1;
        recordLabels[slot] = " ";
        return slot;
    }

    // Returns true when the replay file could not be written.
    public boolean saveReplay(int track, int time, byte[] data) {
        // The record's replay time and the saved list change only after the replay file itself was
        // written.
        if (saveFile(new StringBuffer().append("t").append(track).append(".ply").toString(), data)) {
            return true;
        }
        int index = findRecord(track);
        recordReplayTimes[index] = time;
        saveFile("list", writeRecords());
        return false;
    }

    /**
     * The field order must match readRecords exactly. Records are written in slot order through
     * recordSlots, not by array index.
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
                out.writeInt(recordTimes[slot]);
                out.writeInt(recordRanks[slot]);
                out.writeInt(recordScores[slot]);
                out.writeUTF(recordLabels[slot]);
                out.writeInt(recordReplayTimes[slot]);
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
                // addRecord returns -1 after 32 entries. Indexing with -1 then throws, so a list
                // longer than 32 makes the whole read report failure. Entries are appended after
                // any already present, because recordCount is not reset here.
                int slot = addRecord(in.readInt(), in.readUTF(), in.readInt());
                recordRanks[slot] = in.readInt();
                recordScores[slot] = in.readInt();
                recordLabels[slot] = in.readUTF();
                recordReplayTimes[slot] = in.readInt();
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
        loadSounds(new String[]{"/menu.mid", "/classification.mid", "/finish.mid", "/tick.mid", "/countdown.mid", "/crash.mid",
                "/bluepower.mid", "/briefing.mid"});
        // The table holds six columns of 28 bytes each, at offsets 0, 28, 56, 84, 112 and 140.
        byte[] anim = loadResource("/anim.dat");
        animStart = new byte[28];
        animLength = new byte[28];
        animX = new byte[28];
        animY = new byte[28];
        animWidth = new int[28];
        animHeight = new byte[28];
        // Animation positions are authored for a 176x208 screen and scaled here.
        for (int i = 0; i < 28; i++) {
            animStart[i] = anim[i];
            animLength[i] = anim[i + 28];
            // Positions are signed bytes authored for a 176x208 screen. For example, a stored 88
            // on a 240-wide screen becomes 240 * 88 / 176 = 120.
            animX[i] = (byte) (screenWidth * anim[i + 56] / 176);
            animY[i] = (byte) (screenHeight * anim[i + 84] / 208);
            // Width is doubled after scaling and kept as an int.
            animWidth[i] = screenWidth * anim[i + 112] / 176 << 1;
            animHeight[i] = (byte) (screenHeight * anim[i + 140] / 208);
        }
        // Half of the factor follows screen width and half stays fixed. At width 176 it is
        // unchanged; with a factor of 100 at width 240 it becomes 68 + 50 = 118.
        Car.scaleFactor = screenWidth * Car.scaleFactor / 352 + Car.scaleFactor / 2;
        softkeysImage = loadImage("/softkeys");
        softkeysData = loadResource("/softkeys.cor");
        loadGraphics();
        loadStep++;
        refresh();
    }

    public void showInfoScreen() {
        clearText();
        textMode = defaultTextMode;
        showMessage(extraTexts[4][0], 0, 2, 5, 5, 2);
    }

    public void updateState() {
        switch (state) {
            case 0:
                showSplash(new String[]{"/movistar", "/microjocs"}, new int[]{16777215, 16777215}, 3000);
                state = 10;
                break;
            case 10:
                loadCover();
                state = 11;
                break;
            case 11:
                openMenu(0);
                setSoftkeys(0, 0);
                state = 12;
                break;
            case 12:
                closeMenu();
                // The cover is dropped and memory collected before the race loads its data.
                coverImage = null;
                System.gc();
                state = 20;
                break;
            case 20:
                // This falls through on purpose, so the race is set up and started in the same
                // call.
                startRace();
                state++;
            case 21:
                beginRace();
                menuResult = 0;
                repaintAll = true;
                state++;
                break;
            case 22:
                if (menuSelection == -1 && menuTimer == 0) {
                    waitTime = 1L;
                    state = 25;
                    break;
                }
                if (menuId == 11 && blinkTime + 1000L < System.currentTimeMillis()) {
                    if (state != 25) {
                        if (car != null && !car.crashed && !car.finished) {
                            blinkPhase = (blinkPhase + 1) % 2;
                        } else {
                            blinkPhase = 0;
                        }
                    }
                    blinkTime = System.currentTimeMillis();
                }
                if (!updateRace()) {
                    break;
                }
                afterFrame();
                // Stepping back to 21 restarts the race through beginRace unless the result below
                // moves to another state.
                state--;
                switch (menuResult) {
                    case 1:
                        endRace();
                        state = 100;
                        break;
                    case 3:
                        endRace();
                        state = 30;
                        break;
                    case 4:
                        stopSound(0, 0);
                        endRace();
                        openMenu(0);
                        setSoftkeys(0, 0);
                        break;
                    default:
                        break;
                }
                menuResult = 0;
                break;
            case 25:
                openMenu(1);
                state = 22;
                break;
            case 30:
                state = 100;
                break;
            case 40:
                showMessage(texts[32][0], 0, 1, 2, 5, 2);
                state++;
                break;
            case 41:
                if (!answerYes) {
                    state = noState;
                    break;
                }
                if (!connected) {
                    showMessage(texts[27][0], 2, 1, 0, 5, 0);
                    sendRequest(0);
                    state++;
                    break;
                }
                state += 2;
                break;
            case 42:
                // When the answer is yes, this falls through to 44, which sends the flow to
                // yesState.
                if (!dialogResult) {
                    state = noState;
                    break;
                }
            case 44:
                // dialogResult chooses between the two targets that the caller set before entering
                // state 40.
                state = dialogResult ? yesState : noState;
                break;
            case 50:
                listStart = 0;
                listEnd = 0;
                listPageSize = 10;
                if (connected) {
                    state++;
                    break;
                }
                yesState = 51;
                noState = 11;
                dialogType = 0;
                state = 40;
                break;
            case 51:
                listNames = trackNames;
                listIds = trackIds;
                state++;
                break;
            case 52:
                setSoftkeys(1, 1);
                openMenu(4);
                state++;
                break;
            case 53:
                listEnd = listStart + listNames.length;
                yesState = 54;
                noState = 52;
                dialogType = 1;
                state = 40;
                break;
            case 54:
                listStart = listEnd;
                state = 52;
                break;
            case 60:
                openMenu(7);
                break;
            case 61:
                showStatus(11, texts[47][0]);
                refresh();
                transferSize = trackData.length;
                // The following step is recorded before handing over to state 110 with the size
                // and file name.
                nextState = state + 1;
                fileName = new StringBuffer().append("t").append(trackNumber).append(".trk").toString();
                state = 110;
                break;
            case 70:
                openMenu(8);
                break;
            case 80:
                openMenu(5);
                break;
            case 81:
                showStatus(11, texts[47][0]);
                refresh();
                transferSize = ghostData.length;
                nextState = state + 1;
                fileName = new StringBuffer().append("t").append(trackNumber).append(".gho").toString();
                state = 110;
                break;
            case 90:
                menuImage = null;
                raceTimeMs = 0L;
                setSoftkeys(7, 1);
                openMenu(9);
                state++;
                break;
            case 91:
                if (retryRequested) {
                    closeMenu();
                    stopSound(0, 0);
                    showStatus(11, new StringBuffer().append(texts[10][0]).append("...").toString());
                    state = 12;
                    break;
                }
                showMessage(texts[37][0], 0, 1, 2, 5, 2);
                state++;
                break;
            case 92:
                if (answerYes) {
                    menuImage = null;
                    state = 11;
                    break;
                }
                state = 90;
                break;
            case 100:
                openMenu(10);
                state++;
                break;
            case 101:
                // Only a time no worse than the record is saved. A slower run skips straight to
                // the info screens.
                if (raceTime > recordTime) {
                    state = 106;
                    break;
                }
                showStatus(11, texts[47][0]);
                refresh();
                transferSize = replayData.length;
                nextState = state + 1;
                fileName = new StringBuffer().append("t").append(trackNumber).append(".ply").toString();
                state = 110;
                break;
            case 102:
                // saveReplay returns true on failure, which shows the alert.
                if (replaysEnabled && saveReplay(trackNumber, raceTime, replayData)) {
                    showAlert(texts[35][0], 1);
                }
                // Unless the ghost is kept, the run just saved becomes the ghost to race against.
                if (!keepGhost) {
                    ghostTime = raceTime;
                    ghostData = replayData;
                }
                repaintAll = true;
                state++;
                break;
            case 103:
                state = 106;
                break;
            case 104:
                if (answerYes) {
                    yesState = 90;
                    noState = 90;
                    dialogType = 6;
                    state = 43;
                    break;
                }
                state = 90;
                break;
            case 105:
                state = 11;
                break;
            case 106:
                showMessage(extraTexts[4][1], 0, 0, 2, 0, 2);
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
                showMessage(extraTexts[4][1], 0, 0, 2, 0, 2);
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
                adImage = loadImage("/publi0");
                state = 501;
                break;
            case 501:
                waitMillis(3000);
                adImage = loadImage("/publi1");
                state = 502;
                break;
            case 502:
                waitMillis(3000);
                openMenu(13);
                break;
            case 503:
                openMenu(14);
                break;
            case 504:
                clearText();
                textMode = defaultTextMode;
                showMessage(extraTexts[5][0], 0, 2, 7, 5, 2);
            // This falls through, so the info screen restarts the flow at state 10.
            case 505:
                state = 10;
                break;
            default:
                break;
        }
    }

    public void loadCover() {
        releaseResources();
        // Images are loaded only when absent, so a cover that is already held is reused.
        if (coverImage == null) {
            coverImage = loadImage("/caratula");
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
        if (needsRender) {
            needsRender = false;
            renderRace();
        }
    }

    // Draws one animation frame; each part takes 6 bytes: offset x, offset y, width, height, source x, source y.
    // A negative width or height mirrors the part.
    public void drawSprite(Image image, int x, int y, int frame, byte[] data, int parts) {
        int pos = frame * (parts * 6);
        for (int part = 0; part < parts; part++) {
            // Each frame occupies parts * 6 bytes, so frame 2 of a 3-part sprite starts at byte
            // 36.
            byte offsetX = data[pos++];
            byte offsetY = data[pos++];
            int width = data[pos++];
            // A zero width ends the frame early, so a frame may use fewer parts than the stride
            // allows.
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
            // Source coordinates are stored offset by -128 to fit a signed byte, so -128 maps to 0
            // and 127 maps to 255.
            drawImageRegion(image, data[pos++] + 128, data[pos++] + 128, width, height, x + offsetX, y + offsetY, flip);
        }
    }

    public void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int x, int y, int flip) {
        int transform = 0;
        // Parts entirely off screen are skipped. The test is inclusive, so a part touching an edge
        // is still drawn.
        if (x <= screenWidth && x + width >= 0 && y <= screenHeight && y + height >= 0) {
            graphics.setClip(x, y, width, height);
            // Flip bits map to the MIDP Sprite transforms: 1 to TRANS_MIRROR (2), 2 to
            // TRANS_MIRROR_ROT180 (1, a vertical flip), and both to TRANS_ROT180 (3).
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
            // Anchor 20 is TOP | LEFT. The clip is then reset to the full screen for later
            // drawing.
            graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
    }

    public void startRace() {
        instance = this;
        initRace();
    }

    public void endRace() {
        freeRace();
        loadCover();
    }

    public void beginRace() {
        resetRace();
        // frameTime starts 500 ms in the past.
        frameTime = System.currentTimeMillis() - 500L;
    }

    public void afterFrame() {}

    // Advances the race by the elapsed time: the timer every 60 ms, physics every 200 ms.
    // Returns true when a menu result is pending.
    public boolean updateRace() {
        // A pending result stops the race from advancing until the caller handles it and clears
        // menuResult.
        if (menuResult != 0) {
            return true;
        }
        needsRender = true;
        try {
            long elapsed = frameTime - lastFrameTime;
            if (!resumed) {
                physicsAccum += elapsed;
                timerAccum += elapsed;
            } else {
                // Resuming adds one extra step to each accumulator so a timer tick and a physics
                // step run at once instead of waiting out a full interval.
                physicsAccum += elapsed + 200L;
                timerAccum += elapsed + 60L;
                resumed = false;
            }
            if (car != null) {
                while (timerAccum >= 60L) {
                    if (finishPhase == 1) {
                        finishTicks += 1L;
                    }
                    // Once finishPhase is 1, the race closes after more than 40 timer ticks, about
                    // 41 * 60 = 2460 ms. The caller sees menuResult 3 on the next call.
                    if (finishTicks > 40L) {
                        finishPhase = 0;
                        finishTicks = 0L;
                        raceTime = (int) raceTimeMs;
                        if (ghost.recorded) {
                            replayData = compress(ghost.recordBuffer);
                        }
                        stopSound(0, 0);
                        menuResult = 3;
                        repaintAll = true;
                    }
                    car.tick();
                    timerAccum -= 60L;
                }
                // Physics runs in fixed 200 ms steps and the timer in 60 ms steps, so a slow frame
                // runs several steps to catch up rather than one longer step. For example, 450 ms
                // elapsed gives two physics steps and leaves 50 ms.
                while (physicsAccum >= 200L) {
                    car.update();
                    car.checkCollisions();
                    if (ghostCount > 0) {
                        ghost.replayStep();
                    }
                    // The counter starts at 0, so the first step records. After that it records
                    // every fifth physics step, that is every 1000 ms.
                    if (ghostSampleCounter == 0) {
                        ghost.record(car.posX, car.posY);
                        ghostSampleCounter = 5;
                    }
                    ghostSampleCounter--;
                    tickCount++;
                    physicsAccum -= 200L;
                }
                // The leftover milliseconds, always below 200, drive smooth drawing between
                // physics steps.
                this.tickRemainder = (int) physicsAccum;
                int fraction = ease((int) physicsAccum) / 200;
                car.interpolate(fraction);
                ghost.interpolate(fraction);
            } else {
                // With no car, no time is banked, so no burst of steps runs once a car exists.
                physicsAccum = 0L;
                timerAccum = 0L;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        processRaceInput();
        return false;
    }

    public void renderRace() {
        boolean flashed = false;
        // A non-zero flashColor fills the screen for exactly one frame and is then cleared, so 0
        // means no flash.
        if (car != null && car.flashColor != 0) {
            graphics.setColor(car.flashColor);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            car.flashColor = 0;
            flashed = true;
        }
        drawRace(graphics, flashed);
    }

    // Converts the loaded track data into fixed-point coordinates.
    public void prepareTrack() {
        System.gc();
        loadTrack();
        System.gc();
        for (int i = 0; i < trackSegments.length; i++) {
            if (trackSegments[i] != null) {
                for (int i1 = 0; i1 < trackSegments[i].length; i1 += 10) {
                    int flags = trackSegments[i][i1 + 7];
                    for (int i3 = 0; i3 < 4; i3++) {
                        trackSegments[i][i1 + i3] -= 200;
                    }
                    if ((flags & 2) != 0) {
                        // The edge flags pin a side to +-1200 after centring and before scaling,
                        // which gives -1200 * 256 / 6 = -51200.
                        trackSegments[i][i1] = trackSegments[i][i1 + 2] = -1200;
                    }
                    if ((flags & 4) != 0) {
                        trackSegments[i][i1 + 1] = trackSegments[i][i1 + 3] = 1200;
                    }
                    for (int i3 = 0; i3 < 4; i3++) {
                        // Centred values become fixed point with 256 units per 6 raw units. For
                        // example, raw 260 becomes 60 and then 60 * 256 / 6 = 2560.
                        trackSegments[i][i1 + i3] = (trackSegments[i][i1 + i3] << 8) / 6;
                    }
                    // For example, 70 becomes (70 << 16) / 140 = 32768, which is half of 65536.
                    trackSegments[i][i1 + 4] = (trackSegments[i][i1 + 4] << 16) / 140;
                    trackSegments[i][i1 + 5] = (trackSegments[i][i1 + 5] << 16) / 140;
                }
            }
            if (trackEdges[i] != null) {
                for (int i1 = 0; i1 < trackEdges[i].length; i1 += 7) {
                    // Subtraction binds tighter than the shift, so this is (v - 200) << 8.
                    trackEdges[i][i1] = (trackEdges[i][i1] - 200 << 8) / 6;
                    trackEdges[i][i1 + 2] = (trackEdges[i][i1 + 2] - 200 << 8) / 6;
                    trackEdges[i][i1 + 1] = (trackEdges[i][i1 + 1] << 16) / 140;
                    trackEdges[i][i1 + 3] = (trackEdges[i][i1 + 3] << 16) / 140;
                }
            }
        }
        System.gc();
        for (int i = 0; i < sceneSegments.length; i++) {
            if (sceneSegments[i] != null) {
                for (int i1 = 0; i1 < sceneSegments[i].length; i1 += 10) {
                    int flags = sceneSegments[i][i1 + 7];
                    for (int i3 = 0; i3 < 4; i3++) {
                        int value = sceneSegments[i][i1 + i3] - 200;
                        if ((flags & 0x40) != 0) {
                            // Scenery flagged 0x40 is spread four times wider before scaling.
                            value <<= 2;
                        }
                        sceneSegments[i][i1 + i3] = (value << 8) / 6;
                    }
                    // This is (v - 140) >> 2. The arithmetic shift rounds down, so 180 gives 10
                    // and 137 gives -1.
                    sceneSegments[i][i1 + 4] = sceneSegments[i][i1 + 4] - 140 >> 2;
                    sceneSegments[i][i1 + 5] = sceneSegments[i][i1 + 5] - 140 >> 2;
                }
            }
            if (sceneEdges[i] != null) {
                for (int i1 = 0; i1 < sceneEdges[i].length; i1 += 7) {
                    sceneEdges[i][i1] = (sceneEdges[i][i1] - 200 << 8) / 6;
                    sceneEdges[i][i1 + 2] = (sceneEdges[i][i1 + 2] - 200 << 8) / 6;
                    sceneEdges[i][i1 + 1] = sceneEdges[i][i1 + 1] - 140 >> 2;
                    sceneEdges[i][i1 + 3] = sceneEdges[i][i1 + 3] - 140 >> 2;
                }
            }
        }
        System.gc();
    }

    /**
     * Layout: a point count with (short, short, byte) per point, a value count with ints, a byte
     * colour count with ints, two layers, then eight colour ints.
     */
    public void loadTrack() {
        pointCoords = new int[0];
        pointFlags = new byte[0];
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
            readLayer(0, in, values, colors);
            readLayer(1, in, values, colors);
            System.gc();
            skyColor = in.readInt();
            horizonLevel = in.readInt();
            groundColor = in.readInt();
            roadColor = in.readInt();
            lineColor = in.readInt();
            borderColor = in.readInt();
            stripeColor = in.readInt();
            shadowColor = in.readInt();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        buildTrack();
        initTrackView();
    }
}

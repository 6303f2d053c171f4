import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public Game game;
    public boolean initPending;
    public int cursorValue;
    public int frameDelay = 50;
    public long lastFrameTime;
    public long lastFrameTime2;
    public int scrollX;
    public int scrollY;
    public int cursorX;
    public int cursorY;
    public boolean finished;
    public Graphics graphics;
    public Image carImage;
    public Image backgroundImage;
    public Image frontSprite;
    public Image backSprite;
    public Image markerImage;
    public Image outlineImage;
    public Image glowImage;
    public Image buttonImage;
    public byte[] highlightPalette;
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
    public long effectTime = -15L;
    public long endOffset = -25L;
    public int[] indexTable = new int[80];
    public Image arrowImage2;
    public int[] controlPoints;
    public byte[] controlTypes;
    public int[] segmentLengths;
    public int[] trackPoints;
    public byte[] frameDataA;
    public byte[] frameDataB;
    public int[][] layoutTable;
    public int[][] lineModels;
    public byte[] flagsA;
    public int[][] decalModels;
    public int[][] decalLines;
    public byte[] flagsB;
    public int curveY;
    public int loadCount = 0;
    public int lapIndex;
    public int curX;
    public int brake;
    public int curKey;
    public int previousScreen;
    public int activeSlot = -1;
    public int bestTime;
    public int assetId;
    public byte[] ghostData;
    public Image backBuffer;
    public boolean ghostEnabled;
    public static GameCanvas instance = null;
    public long elapsedA = 0L;
    public int racePhase = 0;
    public long idleTicks = 0L;
    public long bestTime2 = 5999999L;
    public long lapTime2 = 0L;
    public long lastLapTime = 0L;
    public int lastSector = -1;
    public int checkpointCount = 0;
    public Car player = null;
    public Car ghost = null;
    public int cameraCountdown = 0;

    /**
     * Reads one part set: mode 0 fills layoutTable, lineModels and flagsA; any other mode fills
     * decalModels, decalLines and flagsB. Any read failure is only printed, so tables may be left
     * partly filled.
     */
    public void loadParts(int mode, DataInputStream stream, int[] sourceA, int[] sourceB) {
        try {
            int set = mode != 0 ? 1 : 0;
            byte count = stream.readByte();
            byte count2 = stream.readByte();
            int i;
            if(set == 0) {
                // Sized for count + count2 entries but only count2 are read; slots never named by
                // an index byte stay null.
                layoutTable = new int[count + count2][];
                lineModels = new int[count + count2][];
                flagsA = new byte[count + count2];
            }
            else {
                decalModels = new int[count + count2][];
                decalLines = new int[count + count2][];
                flagsB = new byte[count + count2];
            }
            for(i = 0; i < count2; i++) {
                // Signed byte, so it must lie in 0 .. count + count2 - 1.
                byte index = stream.readByte();
                int flags = stream.readInt();
                int[] rows10;
                int j;
                // Rows of 10 values; the length is a value count and must be a multiple of 10.
                rows10 = new int[stream.readShort()];
                for(j = 0; j < rows10.length; j++) {
                    int column = j % 10;
                    int value = stream.readByte();
                    // Bytes are unsigned here, so values 0..255 index sourceA and sourceB.
                    if(value < 0) {
                        value += 256;
                    }
                    // Columns 0-5 come from sourceA, 6 and 8 from sourceB, 7 and 9 are kept raw.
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
                // Rows of 7 values: columns 0-3 from sourceA, 4-5 from sourceB, 6 raw.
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
                // Only set 0 is filtered; decal rows are stored as read.
                if(set == 0) {
                    // Keep only the rows whose last column is at most 5
                    int count10 = 0;
                    int count7 = 0;
                    int[] filtered10 = null;
                    int[] filtered7 = null;
                    if(rows10 != null) {
                        for(int p = 0; p < rows10.length; p += 10) {
                            // The last column is the raw byte, so this tests the stored value
                            // itself.
                            if(rows10[p + 10 - 1] <= 5) {
                                count10++;
                            }
                        }
                        // Counted first so the filtered copy is sized exactly.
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
                    layoutTable[index] = filtered10;
                    lineModels[index] = filtered7;
                    flagsA[index] = (byte)flags;
                }
                else {
                    decalModels[index] = rows10;
                    decalLines[index] = rows7;
                    flagsB[index] = (byte)flags;
                }
            }

            // Two 4-bit values per byte; an odd length ends with one whole byte
            int length = stream.readShort();
            byte[] nibbles = new byte[length];
            if(length % 2 != 0) {
                length--;
            }
            for(i = 0; i < length; i += 2) {
                int packed = stream.readByte();
                if(packed < 0) {
                    packed += 256;
                }
                nibbles[i] = (byte)(packed >> 4);
                nibbles[i + 1] = (byte)(packed & 15);
            }
            if(length != nibbles.length) {
                // This trailing byte is read signed, unlike the packed ones.
                nibbles[nibbles.length - 1] = stream.readByte();
            }

            if(set == 0) {
                frameDataA = nibbles;
            }
            else {
                frameDataB = nibbles;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void resetRace() {
        System.gc();
        rescaleTables();
        // Race timing waits until accumulated elapsed time climbs from -2999 to 0.
        elapsedA = -2999L;
        player = new Car(false);
        lastSector = -1;
        // lastSector is -1 here, so the first update can never count a checkpoint.
        player.reset();
        ghost = new Car(true);
        cameraCountdown = 0;
        if(ghostData != null) {
            // Ghost samples are loaded before stop() so the ghost holds them but does not move.
            ghost.ghostSamples = bytesToShorts(ghostData);
            ghost.setLength(assetId);
        }

        ghost.stop();
        cursorX = 0;
        cursorY = 0;
        scrollY = 0;
        scrollX = 0;
        racePhase = 0;
        checkpointCount = 0;
        idleTicks = 0L;
        lapTime2 = 0L;
        lastLapTime = 0L;
        effectTime = -15L;
        endOffset = -25L;
        lastFrameTime = -1L;
        lastFrameTime2 = 0L;
        System.gc();
        playSound(4, 1);
        setSelection(1, 0);
        finished = false;
    }

    /**
     * Returns the change since the last call and stores the current values as the previous ones.
     * With scrollX 3, scrollY 1, cursorY 50, cursorX 20 it returns 2 * 200 + 30 = 430. Right after
     * resetRace all four are 0, so it returns 0.
     */
    public long computeElapsed() {
        long ticks = (long)(this.scrollX - this.scrollY);
        ticks = (long)((int)(ticks * 200L + this.cursorY - this.cursorX));
        this.cursorX = this.cursorY;
        this.scrollY = this.scrollX;
        return ticks;
    }

    public void updateRace() {
        long elapsed = computeElapsed();
        elapsedA += elapsed;
        if (elapsedA >= 0L) {
            lapTime2 += elapsed;

            // After the race ends, lap time still grows but nothing else is updated.
            if (racePhase == 1) return;

            if (player.finishRequested) {
                playSound(5, 1);
                vibrate2(250);
                player.finishRequested = false;
            }

            // trackPoints holds 3 ints per point, so this wraps trackIndex + 2 over the point
            // count.
            int sector = (player.trackIndex + 2) % (trackPoints.length / 3);
            int sectorStart = 0;  
            
            // A crossing is counted only when the sector wraps from above 127 into 0..127.
            if (lastSector > sectorStart + 127 && sector >= sectorStart && sector <= sectorStart + 127) {
                checkpointCount++;
                playSound(2, 1);
                // The first crossing starts the lap timer; later ones close a lap.
                if (checkpointCount > 1) {
                    lastLapTime = lapTime2;
                    // bestTime2 starts at 5999999, so the first closed lap always sets it.
                    if (lapTime2 < bestTime2) {
                        bestTime2 = lapTime2;
                        if ((ghostEnabled && lapTime2 < assetId) || (!ghostEnabled && lapTime2 < bestTime)) {
                            ghost.start(player.startX, player.startY);
                            ghost.recordTime((int)lapTime2);
                            finished = true;
                        } else {
                            ghost.stop();
                        }
                        cameraCountdown = 0;
                    } else {
                        ghost.stop();
                        cameraCountdown = 0;
                    }
                } else {
                    ghost.stop();
                    cameraCountdown = 0;
                }
                // A fourth crossing ends the race; the count is held at 3.
                if (checkpointCount > 3 && racePhase == 0) {
                    player.disabled = true;
                    checkpointCount = 3;
                    racePhase = 1;
                    idleTicks = 0L;
                }
                lapTime2 = 0L;
            }

            lastSector = sector;
            // A positive throttle is kept while brake is 0; otherwise it follows -brake.
            if ((player.throttle > 0 && brake != 0) || player.throttle <= 0) {
                player.throttle = -brake;
            }
            player.steering = curX;
        }
    }

    public void loadImages() {
        // Exceptions are ignored, so images after a failed load stay as before.
        arrowImage2 = backBuffer;
        System.gc();
        try {
            carImage = loadImage("/panel");
            effectImage = loadImage("/trackarrows");
            iconB = loadImage("/panel0");
            iconC = loadImage("/panel1");
            gaugeImage = loadImage("/panel2");
            bannerImage = loadImage("/font0");

            cursorImage = loadImage("/font1");
            falseStartImage = loadImage("/sem0");
            barImage = loadImage("/sem1");
            arrowImage = loadImage("/arrow");

            frontSprite = loadImage("/motoB");
            backSprite = loadImage("/motoC");
            markerImage = loadImage("/motoD");

            glowImage = loadImage("/motoBwheel");
            buttonImage = loadImage("/turboB");
            outlineImage = loadImage("/smokeB");

            // Each palette record shares its image's base name.
            frontPalette = getRecord("/motoB.cor");
            backPalette = getRecord("/motoC.cor");
            markerPalette = getRecord("/motoD.cor");
            glowPalette = getRecord("/motoBwheel.cor");
            highlightPalette = getRecord("/turboB.cor");
            outlinePalette = getRecord("/smokeB.cor");

            System.gc();
        } catch (Exception e) {
        }
    }

    public void releaseImages() {
        frontSprite = null;
        backgroundImage = null;
        carImage = null;
        buttonImage = null;
        glowImage = null;
        outlineImage = null;
        markerImage = null;
        backSprite = null;
        effectImage = null;
        iconB = null;
        iconC = null;
        gaugeImage = null;
        bannerImage = null;
        cursorImage = null;
        falseStartImage = null;
        barImage = null;
        arrowImage = null;
        glowPalette = null;
        outlinePalette = null;
        highlightPalette = null;
        markerPalette = null;
        backPalette = null;
        frontPalette = null;
        motoACor = null;
        // ghost must already exist, so resetRace has to run before this.
        ghost.recordTimes = null;
        ghost.recordSlots = null;
        ghost.ghostSamples = null;
        trackPoints = null;
        segmentLengths = null;
        controlPoints = null;
        flagsB = null;
        flagsA = null;
        frameDataB = null;
        frameDataA = null;
        controlTypes = null;
        decalLines = decalModels = lineModels = layoutTable = null;
        System.gc();
    }


}

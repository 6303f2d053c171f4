import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public Game game;
    public boolean startPending;
    public int focusIndex = -1;
    public int counter;
    public int cursorX;
    public int cursorY;
    public boolean paused;
    public boolean finished;
    public boolean loaded;
    public Graphics screenGraphics;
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
    public int drawCount;
    public int horizonOffset;
    public Font font;
    public int blinkCounter;
    public int[] controlPoints;
    public byte[] controlTypes;
    public int[] segmentLengths;
    public int[] trackPoints;
    public byte[] frameDataA;
    public byte[] frameDataB;
    public int[][] lineModels;
    public int hudX;
    public int hudY;
    public int hudW;
    public int curveX;
    public int curveY;
    public byte[] animX;
    public byte[] animY;
    public byte[] animW;
    public byte[] animH;
    public int[] animStride;
    public byte[] animFrame;
    public int lapCount;
    public int maxLaps;
    public int nodeCount;
    public int raceTime;
    public int previousScreen;
    public int offsetX2 = 0;
    public int offsetY2 = 0;
    public int screenWidth = getWidth();
    public int screenHeight = getHeight();
    public int activeSlot = -1;
    public String playerName;
    public String alternateText;
    public boolean ghostEnabled;
    public Car player = null;
    /**
     * Row-major 3×3, written by buildRotation.
     */
    public int[] rotation = new int[9];

    public int transformedX;
    public int transformedY;
    public int transformedZ;
    public static int debugLevel = 0;
    private static int fixedMask = 0;
    private static int radScale;
    private static int degScale;
    public static int oneFixed;
    public static int halfFixed;
    public static int twoFixed;
    public static int eFixed;
    public static int angleTick;

    private static int sinCoefA;
    private static int sinCoefB;
    private static int sinCoefC;
    private static int sinCoefD;
    private static int sinCoefE;
    private static int cosCoefA;
    private static int cosCoefB;
    private static int cosCoefC;
    private static final int[] seriesCoefs = {
            43690, 26214, 18724, 14563, 11916, 10036, 9698
    };
    private static int[] seriesScaled = new int[seriesCoefs.length];
    private static final int[] polyCoefs = {10922, -182, 4};
    private static int[] polyScaled = new int[polyCoefs.length];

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
            // Time is in milliseconds: 125430 gives 2 minutes, 5 seconds and 43 hundredths.
            // Minutes stop at 99 so each group fits two digits.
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

    public void drawNumber(Graphics g, int x, int y, int type, int value) {
        int xx = x;
        byte m;
        Image img;
        boolean excludeMinutes = false;
        boolean excludeSeconds = true;
        // Undoes the signed byte: a stored 200 arrives as -56 and is restored to 200.
        if (value < 0) {
            value += 256;
        }
        if (type == 2) {
            excludeSeconds = false;
        }
        // Odd types draw tens and units from 6-pixel cells of cursorImage. Type 2 draws only units
        // from 11-pixel cells of bannerImage. Other even types draw hundreds, tens and units from
        // those 11-pixel cells.
        if ((type & 1) == 0) {
            m = 11;
            img = bannerImage;
            if (type != 2) {
                excludeMinutes = true;
            }
        } else {
            m = 6;
            img = cursorImage;
        }
        if (excludeMinutes) {
            // The image is a strip of digit cells, m wide and 2m tall. The clip shows one cell and
            // the strip moves left by digit·m. Anchor 20 is TOP | LEFT, and the clip stays set on
            // return.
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
     * Draws only the units digit in the small cells; type is not used.
     */
    public void drawDigit(Graphics g, int x, int y, int type, int value) {
        byte m = 6;
        Image img = cursorImage;
        g.setClip(x, y, m, m << 1);
        g.drawImage(img, x - ((value % 100) % 10) * m, y, 20);
    }

    public void fillTriangles(int x, int y, int x2, int y2, int x3, int y3, int x4, int y4, int color) {
        int yy = y + horizonOffset;
        int yy2 = y2 + horizonOffset;
        int yy3 = y3 + horizonOffset;
        int yy4 = y4 + horizonOffset;
        // The quad is drawn only if part of it can reach the screen. player must be non-null.
        if (yy <= screenHeight || yy2 <= screenHeight) {
            if (x2 >= 0 || x3 >= 0) {
                if (x <= screenWidth || x4 <= screenWidth) {
                    // While steering left, x3 and x4 swap before the two triangles sharing the
                    // edge (x, yy)–(x3, yy3) are filled.
                    if (x3 < x4 && (player.steer >> 8) < 0) {
                        int tmp = x3;
                        x3 = x4;
                        x4 = tmp;
                    }
                    screenGraphics.setColor(color);
                    screenGraphics.fillTriangle(x, yy, x2, yy2, x3, yy3);
                    screenGraphics.fillTriangle(x, yy, x4, yy4, x3, yy3);
                }
            }
        }
    }

    /**
     * Rows 6–8 hold the unit direction from the first point to the second, and rows 0–2 a
     * horizontal unit vector across it.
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

    public void transformPoint(int x, int y, int z) {
        int p1 = rotation[0] * x + rotation[1] * y + rotation[2] * z;
        int p2 = rotation[3] * x + rotation[4] * y + rotation[5] * z;
        int p3 = rotation[6] * x + rotation[7] * y + rotation[8] * z;
        // The shift by 15 assumes the entries carry 15 fraction bits, which holds at
        // setPrecision(15). The products are plain ints, so coordinates must stay small enough for
        // three of them to fit.
        transformedX = p1 >> 15;
        transformedY = p2 >> 15;
        transformedZ = p3 >> 15;
    }

    public void drawActor(Car p, Graphics g, int x, int y, int b, int scale, boolean isPlayer) {
        boolean mirror = true;
        // Non-players always use the unbanked frame and sit two scale steps smaller. Scale ends in
        // 0..6 and steering in −2..2.
        if (!isPlayer) {
            b = 0;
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

        int ss = p.steer >> 12;
        if (ss < -2) {
            ss = -2;
        }
        if (ss > 2) {
            ss = 2;
        }
        if (b < 0) {
            b = -b;
            mirror = false;
        }
        if (b > 3) {
            b = 3;
        }
        int srcX;
        if (b == 0) {
            srcX = 16;
            if (ss > 1) {
                srcX = 15;
            }
            if (ss < -1) {
                srcX = 18;
            }
        } else {
            // Bank 1 to 3 gives frames 21, 26 or 31, steering shifts one frame per step, and the
            // mirrored side counts down from 33.
            b = b * 5 - 1;
            b += 17;
            if (mirror) {
                srcX = 34 - 1 - (b + ss);
            } else {
                srcX = b - ss;
            }
        }

        if (isPlayer) {
            if (p.isLeader) {
                int sub = p.frame;
                // Frame is clamped to the last entry of the anim tables.
                if (sub >= animX.length) {
                    sub = animX.length - 1;
                }
                x = animX[sub];
                y = animY[sub];
                int ys = screenHeight - 70 + animH[sub];
                int ys2 = screenHeight - 45 + animFrame[sub];
                int xs = p.drawX;
                int xs2 = p.drawX;
                if (p.side > 0) {
                    xs += animW[sub];
                    xs2 += animStride[sub];
                } else {
                    xs -= 100 + animW[sub];
                    xs2 -= 100 + animStride[sub];
                    x = -x - 1;
                    y = -y - 1;
                }
                drawSprites(markerImage, xs, ys, x + 40, markerPalette, 3);
                if (sub > 5) {
                    drawSprites(markerImage, xs2, ys2, y + 56, markerPalette, 3);
                }
                return;
            }
            if (p.isRival) {
                int sub = p.frame;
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
                if (p.side > 0) {
                    xs = x - 39 + (dist << 1);
                    xs2 = xs + (dist << 3);
                } else {
                    xs = x - 61 - (dist << 1);
                    xs2 = xs - (dist << 3);
                    id = 15 - id;
                }
                drawSprites(markerImage, xs, ys, id, markerPalette, 3);
                if (id < 2) {
                    id = 2;
                }
                if (id > 13) {
                    id = 13;
                }
                if (id2 <= 4) {
                    drawSprites(markerImage, xs2, ys2, id + 16, markerPalette, 3);
                }
                return;
            }
        }

        Image sp = frontSprite;
        byte[] pal = frontPalette;
        // Scales 0–1 use the front sprite; 2–6 use the back sprite as 0–4. Each scale owns a row
        // of 35 frames, and the sprite lifts 2 pixels per step.
        if (scale > 1) {
            sp = backSprite;
            pal = backPalette;
            scale -= 2;
        }
        int yy = y - scale * 2;
        if (sp != null) {
            p.drawX = x;
            drawSprites(sp, x - 50, yy - 100, srcX + scale * 35, pal, 3);
            // blinkCounter advances only when the checks before it pass, since && stops early.
            // Moving it changes the blink phase of the overlays below.
            if (sp == frontSprite && p.boost > 0 && (blinkCounter++ & 1) != 0 && p.lapMark != -1) {
                drawSprites(glowImage, x - 50, yy - 100, srcX, glowPalette, 1);
            }
            if (!isPlayer) {
                // The clip is reset to the whole screen before the name is drawn. alternateText
                // replaces the name only while ghostEnabled and not finished.
                g.setClip(0, 0, screenWidth, screenHeight);
                g.clipRect(0, 0, screenWidth, screenHeight);
                g.setColor(0x000000);
                String name = playerName;
                if (ghostEnabled && !finished && alternateText != null) {
                    name = alternateText;
                }
                g.drawString(name, x - (font.stringWidth(name) >> 1), yy - 70 - font.getHeight() + 8 * scale, 20);
            }
            if (p.highlight) {
                // Frames from 16 upward move one cell for these overlays. blinkCounter parity
                // switches between two 35-frame sets.
                if (srcX >= 14 + 2) {
                    srcX++;
                }
                drawSprites(buttonImage, x - 50, yy - 100 - 2, srcX + 35 * (blinkCounter & 1), highlightPalette, 1);
            }
            if ((p.spinning || p.crashed) && p.boost > 0) {
                if (srcX >= 14 + 2) {
                    srcX++;
                }
                drawSprites(outlineImage, x - 50, yy - 100, srcX + 35 * (blinkCounter & 1), outlinePalette, 1);
            }
        }
    }

    public int pointCount() {
        return controlPoints.length >> 1;
    }
    public int segmentCount() {
        // Neighbouring segments share an end point, so 7 points make 2 segments. Points beyond
        // 3n+1 are ignored.
        return (pointCount() - 1) / 3;
    }
    public int pointX(int index) {
        // Indices wrap modulo the point count.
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
        // segmentLengths must match the current control points. With fewer than four points
        // segmentCount is 0 and the remainder throws ArithmeticException.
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
        // Segment s uses points 3s to 3s+3 and shares its end with the next segment's start. With
        // fewer than four points nothing is written, and the fields keep their earlier values.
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
            // that form and hudX/hudY hold whole units.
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
            hudX = fromFixed(x);
            hudY = fromFixed(y);
            hudW = 0;
        }
    }

    public int evaluateCurveZ(int section, int t) {
        if (pointCount() > 3) {
            int i = (section % ((pointCount() - 1) / 3)) * 3;
            // Point type bytes act as the third coordinate and are blended with the same weights.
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
            hudW = fromFixed(z);
            // Returns the unscaled fixed-point value; hudW holds the whole-unit version.
            return z;
        } else {
            return 0;
        }
    }

    public void buildVertices() {
        int totalLength = totalLength();
        int index = 0;
        // Three ints per sample. Sizes come from segmentLengths, so computeSegmentLengths must run
        // first, as rebuild does.
        trackPoints = new int[totalLength * 3];
        // The frame arrays are replaced only when their length changes, so their contents survive
        // a rebuild of the same total length.
        if (frameDataA == null || frameDataA.length != totalLength) {
            frameDataA = new byte[totalLength];
        }
        if (frameDataB == null || frameDataB.length != totalLength) {
            frameDataB = new byte[totalLength];
        }
        for (int i = 0; i < segmentCount(); i++) {
            int length = segmentLengths[i];
            // Samples t from 0 to one step short of 1, because the segment's end point is the next
            // segment's first sample. A zero-length segment adds no samples.
            int dt = fixedDiv(oneFixed, toFixed(length));
            for (int j = 0; j < length; j++) {
                evaluateCurve(i, j * dt);
                trackPoints[index++] = hudX;
                trackPoints[index++] = hudY;
                // The third entry is the fixed-point z, unlike the two whole-unit entries before
                // it.
                trackPoints[index++] = evaluateCurveZ(i, j * dt);
            }
        }
    }

    public void rebuild() {
        computeSegmentLengths();
        buildVertices();
    }

    /**
     * Appends one point and returns its index. Segment lengths and track points stay as they were
     * until rebuild.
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
            // Each stored value is the number of samples buildVertices takes for that segment.
            newSegmentLengths[i] = fromFixed(measureSegment(i) / 11);
        }
    }

    // Approximates a segment's arc length by summing 10 sampled chords
    public int measureSegment(int segment) {
        int length = 0;
        int i = (segment % ((pointCount() - 1) / 3)) * 3;

        if (pointCount() > 0) {
            // Raised to fixed point to match the blended x and y below.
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

            // The j = 0 sample equals the start point, so its chord is zero and nine chords make
            // up the length; t is j/9 in fixed point.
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
        return (x < 0) ? -(-x << debugLevel) : x << debugLevel;
    }
    public static final int fromFixed(int x) {
        // Shifting the magnitude rounds toward zero: at 2 bits fromFixed(-3) is 0, where -3 >> 2
        // would give -1.
        return (x < 0) ? -(-x >> debugLevel) : x >> debugLevel;
    }

    // Constants are given in 16.16 fixed point and shifted down to the chosen precision
    public static final void setPrecision(int bits) {
        // Out-of-range precision is ignored and every earlier setting stays.
        if (bits > 15 || bits < 0) {
            return;
        }

        debugLevel     = bits;
        // Shifts bind looser than minus, so each constant is shifted right by (16 - bits).
        // angleTick becomes the half turn the trig functions use. Negative constants round toward
        // minus infinity: at 8 bits, -1228 gives -5.
        angleTick      = 205887 >> 16 - bits;
        oneFixed       = 1 << bits;
        halfFixed      = bits > 0 ? 1 << (bits - 1) : 0;
        twoFixed       = 1 << (bits + 1);
        eFixed         = 178145 >> 16 - bits;
        sinCoefA            = 498 >> 16 - bits;
        sinCoefB            = 10882 >> 16 - bits;
        sinCoefC            = -1228 >> 16 - bits;
        sinCoefD            = 4866 >> 16 - bits;
        sinCoefE            = 13901 >> 16 - bits;
        cosCoefA            = 102939 >> 16 - bits;
        cosCoefB            = 45426 >> 16 - bits;
        cosCoefC            = 94548 >> 16 - bits;

        for (int i = 0; i < seriesCoefs.length; i++) {
            seriesScaled[i] = seriesCoefs[i] >> 16 - bits;
        }
        for (int i = 0; i < polyCoefs.length; i++) {
            polyScaled[i] = polyCoefs[i] >> 16 - bits;
        }
        fixedMask = oneFixed - 1;

        // These run last because fixedDiv and toFixed read the debugLevel set above.
        degScale = fixedDiv(angleTick, toFixed(180));
        radScale = fixedDiv(toFixed(180), angleTick);
    }

    public static final int abs(int x) {
        return (x < 0) ? -x : x;
    }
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
        int ah = a >> debugLevel;
        int al = a & fixedMask;
        int bh = b >> debugLevel;
        int bl = b & fixedMask;
        // At 8 bits, 3.5 × 2.0 is 896 × 512: ah=3, al=128, bh=2, bl=0, so 1536 + 256 = 1792, which
        // is 7.0. Working on magnitudes keeps the shifts from flooring negatives.
        int c = (ah * bh << debugLevel) + al * bh + ah * bl + ((al * bl) >> debugLevel);

        if (sign_a ^ sign_b) {
            c = -c;
        }

        return c;
    }
    public static final int fixedDiv(int a, int b) {
        if (a == 0) return 0;
        // Division by zero saturates to plus or minus Integer.MAX_VALUE by the sign of a. A zero
        // numerator returns 0 first, even when b is zero.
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
        // a is shifted up until bit 30 is set and b is shifted down past its trailing zeros, so
        // the integer divide keeps the most quotient bits; k then rescales. At 8 bits, 1.0/2.0 is
        // 256/512, i=22, j=9, and 2^30 shifted right by 23 gives 128 (0.5).
        for (i = 0; (a & (1 << 30 - i)) == 0; i++);
        for (j = 0; (b & (b0 << j)) == 0; j++);
        int k = debugLevel - (i + j);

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
        // The shift applies to the sum, so the start is (value + one) / 2. Eight Newton steps
        // follow with no convergence test, so every call costs eight divisions.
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
        int halfPI = angleTick / 2;
        // Java's remainder keeps the dividend's sign, so negative angles are moved into [0,
        // 2·angleTick) before folding.
        theta %= angleTick * 2;
        if (theta < 0) {
            theta = 2 * angleTick + theta;
        }

        // Folding into [0, angleTick/2] with a sign lets one odd polynomial, theta·(1 − B·theta² +
        // A·theta⁴), cover the full turn.
        if (theta > halfPI && theta <= angleTick) {
            theta = angleTick - theta;
        } else if (theta > angleTick && theta <= angleTick + halfPI) {
            sign = -1;
            theta -= angleTick;
        } else if (theta > angleTick + halfPI) {
            sign = -1;
            theta = 2 * angleTick - theta;
        }

        int theta2 = fixedMul(theta, theta);
        return sign * fixedMul(
                fixedMul(fixedMul(theta2, sinCoefA) - sinCoefB, theta2) + oneFixed,
                theta);
    }
    public static final int fixedCos(int x) {
        // Uses cos x = sin(angleTick/2 − x).
        int angle = angleTick / 2 - x;
        return fixedSin(angle);
    }
    public static final int fixedAcos(int value) {
        boolean f = false;
        if (value < 0) {
            f = true;
            value = -value;
        }

        // Expects |value| at most oneFixed, so the root's argument is not negative.
        int root = fixedSqrt(oneFixed - value);
        int series = cosCoefA + fixedMul(fixedMul(fixedMul(sinCoefC, value) + sinCoefD, value) - sinCoefE, value);
        int result = (angleTick / 2) - fixedMul(root, series);

        if (f) {
            result = -result;
        }
        return result;
    }
    public static final int fixedAsin(int value) {
        return fixedAcos(fixedDiv(value, fixedSqrt(oneFixed + fixedMul(value, value))));
    }
    public static final int fixedAtan2(int y, int x) {
        // Axis cases return before any division. The negative x axis gives angleTick; the y axis
        // gives plus or minus angleTick/2.
        if (y == 0) {
            if (x >= 0) {
                return 0;
            } else if (x < 0) {
                return angleTick;
            }
        }
        if (x == 0) {
            return y > 0 ? angleTick / 2 : -angleTick / 2;
        }

        int theta = fixedAsin(abs(fixedDiv(y, x)));
        if (x > 0) {
            return y > 0 ? theta : -theta;
        } else {
            return y > 0 ? angleTick - theta : theta - angleTick;
        }
    }

}

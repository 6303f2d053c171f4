import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas
extends Canvas
implements Runnable {
    public Game game;
    public int displayedSpeed = 0;
    public boolean initialized;
    public int selection = -1;
    public int state;
    public int frameDelay = 50;
    public int frame;
    public int tick;
    public int counter;
    public boolean enabled;
    public boolean dirty;
    public boolean boosting;
    public Graphics currentGraphics;
    public Image cockpitImage;
    public Image titleImage;
    public byte[] buffer;
    public Image rivalMarkerImage;
    public Image pickupIcons;
    public Image hudLeftImage;
    public Image hudRightImage;
    public Image countdownImage;
    public Image redLightImage;
    public Image greenLightImage;
    public Image splashImage;
    public int pickupIcon;
    /**
     * These start values make frame minus them equal to the 15 and 25 frame windows at frame 0, so
     * neither the icon nor a boost is active at start.
     */
    public long pickupShownFrame = -15L;
    public long boostFrame = -25L;
    public int drawnCount;
    /**
     * 20 slots of x, y, depth and packed shape/decor.
     */
    public int[] projected = new int[80];
    public int lastHeight = 666;
    public int letterbox;
    public int paintCount;
    public Font font;
    public int scroll;
    public Image horizonImage;
    public int position = 2;
    public int rivalX;
    public int rivalY;
    public int rivalDepth;
    public int[] trackPoints;
    public byte[] segmentShapes;
    public byte[] segmentDecor;
    public int fogColor = 8446192;
    public int fogDistance = 32;
    public int skyTopColor;
    public int skyBottomColor;
    public int[][] segmentQuads;
    public int[][] segmentLines;
    public byte[] pickupByShape;
    public int[][] decorQuads;
    public int[][] decorLines;
    public byte[] iconByDecor;
    public int raceMode;
    public int lapTotal;
    public int levelIndex;
    public int carIndex;
    public String[][] texts;
    public int menuIndex = 0;
    public int menuOffset = 0;
    public int menuCount;
    /**
     * A value from 0 to 15 taken from the clock.
     */
    public int seed = (int)(System.currentTimeMillis() >> 8 & 15L);
    public int width = this.getWidth();
    public int height = this.getHeight();
    public int lineHeight;
    public int recordTime;
    public int targetTime;
    public boolean timeTrial;
    public int viewMode = 0;
    public int focalLength = 37;
    public int cameraHeight = 60;
    public int cameraPitch = 7;
    public long raceTime = 0L;
    public long bestTime = 5999999L;
    public long lapTime = 0L;
    public long totalTime = 0L;
    public int lap = 0;
    /**
     * Thresholds on gap/18 that select the rival sprite size.
     */
    public int[] scaleSteps = new int[]{7, 18, 32, 46, 61, 72, 82, 92, 101};
    public Car player = null;
    public Car rival = null;
    public int transformedX;
    public int transformedY;
    public int transformedZ;
    public static int fixedPi;

    /**
     * Draws one race frame: sky, horizon, track and rival, then the car or cockpit, pickups, map
     * and HUD. With playerOnly set, only the car or cockpit and pickups are drawn.
     */
    public void drawRace(Graphics graphics, boolean playerOnly) {
        this.font = Font.getFont(64, 0, 8);
        graphics.setFont(this.font);
        ++this.paintCount;
        this.lastHeight = this.height;
        this.currentGraphics = graphics;
        graphics.setClip(0, 0, this.width, this.height - 7);
        // Each segment spans 128 trackPosition units.
        int playerSegment = this.player.trackPosition >> 7;
        // A view switched by the player is taken here. While crashing or finished the camera is
        // forced to view 0 and the player's own mode is not written.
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
        // Moving boostFrame back 26 frames makes the 25-frame test below fail at once, which ends
        // the boost this frame.
        if (this.player.cancelBoost) {
            this.boostFrame -= 26L;
            this.player.cancelBoost = false;
        }
        this.boosting = (long)this.frame - this.boostFrame < 25L;
        this.player.boostActive = this.boosting;
        int segment = this.player.segmentFor(this.viewMode);
        int cameraHeight = this.cameraHeight;
        // Bounce shortens the focal length and lowers the eye, which shakes the view.
        int focus = this.focalLength - (this.player.bounce >> 3);
        int eyeHeight = cameraHeight - (this.player.bounce >> 4);
        // Focal length is given per 128 pixels of width; 37 on a 176-pixel screen gives 50.
        int focal = focus * this.width / 128;
        // With fogDistance 32 this is 2048. The per-segment fog amount (fogScale·depth >> 10) is
        // then 2·depth, so depth 64 blends halfway and depth 128 or more is clamped to full fog.
        int fogScale = 65536 / this.fogDistance;
        int fog = this.fogColor;
        this.player.coordinate((byte)2);
        int lateral = this.player.lateralOffset >> 8;
        int playerX = this.player.coordinate((byte)0);
        int playerY = this.player.coordinate((byte)1);
        int playerHeight = this.player.coordinate((byte)2);
        int yaw = this.player.yaw;
        int pitch = this.player.pitch;
        int centerX = this.width >> 1;
        int centerY = this.height >> 1;
        // The negative value is the bar height; bars are filled with -letterbox below.
        this.letterbox = -(this.player.letterbox << 1);
        this.setRotation(0, toFixed(eyeHeight / 5) / 50, 0, pitch, toFixed(this.cameraPitch) / 10, yaw);
        int roll = this.player.roll;
        // The chase view leans only a quarter of the car's roll.
        if (this.viewMode == 0) {
            roll >>= 2;
        }
        int sinRoll = sin(roll);
        int cosRoll = cos(roll);
        int previousDepth = -60000;
        int slot = 0;
        // projected holds 20 slots of 4 ints. The count is 18, or 16 while boosting, plus at most
        // 2 below, so it never passes 20.
        int segmentCount = 18;
        if (this.boosting) {
            segmentCount -= 2;
        }
        if (!playerOnly) {
            int rivalSeen = 0;
            int interpolate = 0;
            int rivalSegment = -1;
            int rivalFraction = 0;
            if (this.rival != null) {
                int rivalIndex = this.rival.trackPosition >> 7;
                // Low 7 bits of trackPosition: the position inside the 128-unit segment.
                rivalFraction = this.rival.trackPosition - (rivalIndex << 7);
                rivalSegment = rivalIndex % (this.trackPoints.length / 3);
            }
            // When the rival falls in this range, two extra segments are projected so its slot can
            // still be interpolated.
            int lastIndex = (playerSegment + segmentCount + (this.trackPoints.length - 4)) * 3 % this.trackPoints.length;
            if (rivalSegment >= lastIndex && rivalSegment < lastIndex + 3) {
                segmentCount += 2;
            }
            // project the visible track segments into screen space
            for (int n = 0; n < segmentCount; ++n) {
                // The (length - 4) term adds 3·length - 12, which is -12 modulo length. Slot 0
                // therefore starts four segments behind the player, and the sum stays non-negative
                // so % cannot go negative.
                int index = (playerSegment + n + (this.trackPoints.length - 4)) * 3 % this.trackPoints.length;
                int trackX = this.trackPoints[index];
                int trackY = this.trackPoints[index + 1];
                int trackHeight = fromFixed(this.trackPoints[index + 2]);
                byte shape = this.segmentShapes[index / 3];
                byte decor = this.segmentDecor[index / 3];
                int eyeOffset = eyeHeight / 5;
                this.transformPoint(trackY - playerY, trackHeight - eyeOffset - fromFixed(playerHeight), trackX - playerX);
                int pointX = this.transformedX;
                int pointY = this.transformedY;
                int pointZ = this.transformedZ;
                int y = pointY + eyeOffset;
                // Depth must grow by at least 2 per slot. Later decor depths then stay above zero
                // and the depth interpolation keeps its order. The start value -60000 leaves the
                // first slot unconstrained.
                int depth = pointZ - previousDepth < 2 ? previousDepth + 2 : pointZ;
                int scale = depth > 48 ? 42 + (depth - 48 >> 3) : (-depth * depth >> 8) + depth;
                if (this.viewMode == 0) {
                    // The chase view shifts the track by half the lateral offset, the cockpit view
                    // by four fifths.
                    this.projected[slot] = pointX * scale / 10 + (lateral >> 1);
                } else {
                    this.projected[slot] = pointX * scale / 10 + 4 * lateral / 5;
                }
                this.projected[slot + 1] = y;
                this.projected[slot + 2] = depth;
                // Shape goes in the low byte and decor in the next; they are unpacked when
                // drawing.
                this.projected[slot + 3] = shape + (decor << 8);
                // The rival's point is taken from the start of its segment, then moved toward the
                // next slot by rivalFraction/128. A fraction of 64 lands halfway.
                if (rivalSegment == index / 3) {
                    rivalSeen = 1;
                    interpolate = 1;
                    this.rivalX = pointX * scale / 10;
                    this.rivalY = y;
                    this.rivalDepth = depth;
                } else if (interpolate != 0) {
                    interpolate = 0;
                    this.rivalX = (rivalFraction * (pointX * scale / 10 - this.rivalX) >> 7) + this.rivalX;
                    this.rivalY = (rivalFraction * (y - this.rivalY) >> 7) + this.rivalY;
                    this.rivalDepth = (rivalFraction * (depth - this.rivalDepth) >> 7) + this.rivalDepth;
                }
                previousDepth = depth;
                slot += 4;
            }
            // These are the second and third entries of slot 17. The resulting shift is capped at
            // 6 pixels above, with no lower cap.
            int horizonX = this.projected[69];
            int horizonDepth = this.projected[70];
            if (horizonDepth <= 0) {
                horizonDepth = 1;
            }
            int horizonShift = focal * horizonX / horizonDepth >> 2;
            int horizonOffset = horizonShift > 6 ? 6 : horizonShift;
            // The horizon sits two thirds of the way down the screen before the shift.
            int horizonY = centerY + centerY / 3 + horizonOffset;
            int rotXX = cosRoll;
            int rotYX = -sinRoll;
            int rotXY = sinRoll;
            int rotYY = cosRoll;
            graphics.setClip(0, 0, this.width, this.height);
            int bandHeight = this.height / 20;
            int red = this.skyTopColor >> 16 & 0xFF;
            int green = this.skyTopColor >> 8 & 0xFF;
            int blue = this.skyTopColor >> 0 & 0xFF;
            // The steps are truncated, so the last band can stop short of skyBottomColor.
            int redStep = ((this.skyBottomColor >> 16 & 0xFF) - red) / 20;
            int greenStep = ((this.skyBottomColor >> 8 & 0xFF) - green) / 20;
            int blueStep = ((this.skyBottomColor >> 0 & 0xFF) - blue) / 20;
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
                    this.fillTriangles((leftXX + topXY >> 15) + centerX + 10, (leftYX + topYY >> 15) + centerY, (rightXX + topXY >> 15) + centerX + 10,
                            (rightYX + topYY >> 15) + centerY, (rightXX + bottomXY >> 15) + centerX + 10, (rightYX + bottomYY >> 15) + centerY,
                            (leftXX + bottomXY >> 15) + centerX + 10, (leftYX + bottomYY >> 15) + centerY, red << 16 | green << 8 | blue);
                } else {
                    graphics.setColor(red << 16 | green << 8 | blue);
                    graphics.fillRect(0, band * bandHeight + this.letterbox, this.width, bandHeight);
                }
                red += redStep;
                green += greenStep;
                blue += blueStep;
            }
            if (this.horizonImage != null) {
                int imageTop = horizonY - this.horizonImage.getHeight();
                int scrollX;
                // The heading is taken as a fraction of a full turn (2·fixedPi) of the image
                // width, then raised to non-negative before %.
                for (scrollX = fromFixed(fixedDiv(this.player.heading, fixedPi << 1) * this.horizonImage.getWidth()); scrollX < 0; scrollX += this.horizonImage.getWidth()) {}
                int imageX = scrollX % this.horizonImage.getWidth();
                int leftStart = imageX - this.horizonImage.getWidth();
                int leftEnd = imageX;
                int rightStart = imageX;
                int rightEnd = imageX + this.horizonImage.getWidth();
                int drawY = imageTop + this.letterbox;
                int tilt = fixedMul(sinRoll, toFixed(this.width / 2));
                int tiltStep = sinRoll;
                // draw the horizon in 2 pixel columns so it follows the roll
                for (int column = 0; column < this.width / 2 + 1; ++column) {
                    int columnOffset = fromFixed(tilt);
                    graphics.setClip(column * 2, 0, 2, this.height);
                    if (rightStart > 0 || rightEnd <= this.width) {
                        graphics.drawImage(this.horizonImage, imageX - this.horizonImage.getWidth(), drawY + columnOffset, 20);
                    }
                    if (leftStart > 0 || leftEnd <= this.width) {
                        graphics.drawImage(this.horizonImage, imageX, drawY + columnOffset, 20);
                    }
                    tilt -= tiltStep * 2;
                }
            }
            int fogRedBlue = fog & 0xFF00FF;
            int fogGreen = fog & 0xFF00;
            this.drawnCount = 0;
            graphics.setClip(0, 0, this.width, this.height);
            graphics.setClip(0, 0, this.width, this.height + this.letterbox);
            // Seeded from the farthest slot so the first segment drawn has a previous fog value.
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
                // An out-of-range decor byte falls back to entry 0 rather than indexing past
                // decorQuads.
                if (decor < 0 || decor >= this.decorQuads.length) {
                    decor = 0;
                }
                int[] quads = this.segmentQuads[shape];
                int[] lines = this.segmentLines[shape];
                // Segments whose far end is behind the camera are skipped. The near end is clamped
                // to 1 so the perspective divide stays positive.
                if (farDepth > 0) {
                    if (nearDepth <= 0) {
                        nearDepth = 1;
                    }
                    int deltaX = nearX - farX;
                    int deltaY = nearY - farY;
                    int deltaZ = nearDepth - farDepth;
                    // The scaling works out if t0 and t1 are fractions of 65536 along the segment,
                    // from the far end (0) to the near end (65536). Then x carries 256 and y and z
                    // carry 64, so screenY = focal·y/z and screenX = focal·x/z after the shifts
                    // below.
                    int baseX = farX << 8;
                    int baseY = farY << 6;
                    int baseZ = farDepth << 6;
                    int previousFog = fogAmount;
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
                        // The shift of 18 removes the 16 bits in scale0 and the factor of 4
                        // between x's 256 and z's 64. Quad offsets are doubled on load, so one
                        // offset unit is 1/128 of a track unit.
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
                        // Bit 1 makes colours alternate every segment. Otherwise they alternate
                        // every two segments, and odd segments reuse the previous fog so each pair
                        // shades alike. Adding playerSegment pins the stripes to the track rather
                        // than the screen.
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
                        // Red and blue share one multiply because of the 8-bit gap between them,
                        // and the masks drop the carry between channels. A shade of 0 keeps the
                        // colour and 255 gives almost exactly the fog colour.
                        int blended = colorRedBlue + ((fogRedBlue - colorRedBlue) * shade >> 8) & 0xFF00FF | colorGreen + ((fogGreen - colorGreen) * shade >> 8) & 0xFF00;
                        // An axis-aligned quad is drawn with one fillRect instead of two
                        // triangles.
                        if (px0 == px3 && px1 == px2 && py0 == py1 && py2 == py3) {
                            graphics.setColor(blended);
                            graphics.fillRect(px0, py0 + this.letterbox, px1 - px0, py2 - py1);
                        } else {
                            this.fillTriangles(px0, py0, px1, py1, px2, py2, px3, py3, blended);
                        }
                    }
                    // Line records are 7 ints; quad records are 10.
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
                        // Because depths grow by at least 2 per slot, deltaZ is negative. This
                        // depth is half a segment beyond the far end: far 100, near 80 gives 110.
                        // It is always at least farDepth + 1, so the divisions below never divide
                        // by zero.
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
                            // Flag 8 places the decor at the far end; otherwise it uses the deeper
                            // depth.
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
                                this.fillTriangles(px0, py0, px1, py1, px2, py2, px3, py3, blended);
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
            graphics.setClip(0, 0, this.width, this.height);
            if (this.letterbox != 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.width, -this.letterbox);
                graphics.fillRect(0, this.height + this.letterbox, this.width, -this.letterbox);
            }
            // The rival is drawn only after the first lap starts and only if its segment was
            // projected this frame.
            if (this.rival != null && this.rival.active && this.rival.visible && rivalSeen != 0 && this.lap > 0) {
                Car opponent = this.rival;
                int rivalOffsetX = this.rivalX - (this.rival.lateralOffset >> 9);
                int rivalScreenY = this.rivalY;
                int depth = this.rivalDepth;
                if (depth > 0) {
                    int trackLength = this.trackPoints.length / 3 << 7;
                    // Adding 127 rounds the rival up to its next segment. The gap is wrapped into
                    // [0, trackLength), so a rival just behind counts as almost a lap ahead.
                    int gap = (opponent.trackPosition + 127) % trackLength - this.player.trackPosition % trackLength;
                    if (gap < 0) {
                        gap = trackLength + gap;
                    }
                    if (gap >> 7 <= 36) {
                        int projectedX = focal * rivalOffsetX / depth;
                        int projectedY = focal * rivalScreenY / depth;
                        int spriteX = (projectedX * rotXX + projectedY * rotXY >> 16) + centerX;
                        int spriteY = (projectedX * rotYX + projectedY * rotYY >> 16) + centerY + this.letterbox + this.cameraHeight / 6;
                        int size = 0;
                        // The sprite size is the first step greater than gap/18, moved one step on
                        // past the midpoint of the two steps. Gap 720 gives distance 40 and step
                        // 46 (size 3); 40 > (32+46)/2, so size 4. The last step and beyond are not
                        // drawn.
                        int distance = gap / 18;
                        for (; size < this.scaleSteps.length && this.scaleSteps[size] <= distance; size++) {}
                        if (size >= 0 && size < this.scaleSteps.length - 1) {
                            if (size > 1 && size < this.scaleSteps.length && distance > this.scaleSteps[size - 1] + this.scaleSteps[size] >> 1) {
                                ++size;
                            }
                            this.drawActor(opponent, graphics, spriteX, spriteY, -fromFixed(fixedDiv(opponent.roll * 180, fixedPi)) >> 2, size, false);
                        }
                    }
                }
                this.position = 2;
                // Only positions within the lap are compared; laps are not. Position 1 means the
                // rival's in-lap position is at or behind the player's.
                if (opponent.trackPosition % (this.trackPoints.length / 3 << 7) <= this.player.trackPosition % (this.trackPoints.length / 3 << 7) && this.lap > 0) {
                    this.position = 1;
                    int offset = this.player.lateralOffset - opponent.lateralOffset >> 8;
                    int halfWidth = this.width >> 1;
                    if (offset < -halfWidth) {
                        offset = -halfWidth;
                    }
                    if (offset > halfWidth) {
                        offset = halfWidth;
                    }
                    graphics.setClip(0, 0, this.width, this.height);
                    graphics.drawImage(this.rivalMarkerImage, halfWidth + offset, this.height - this.rivalMarkerImage.getHeight(), 20);
                }
            }
        }
        int shakeX = 0;
        int shakeY = 0;
        // Off-road shake grows with speed and is zero when stopped.
        if (this.viewMode == 0) {
            if (this.player.offRoad) {
                shakeX = this.scaleAngle(fromFixed(this.player.speed)) >> 5;
                shakeY = this.scaleAngle(fromFixed(this.player.speed)) >> 4;
                if (fromFixed(this.player.speed) == 0) {
                    shakeY = 0;
                    shakeX = 0;
                }
            }
            int carX = centerX - (this.player.lateralOffset >> 9) + shakeX;
            int carY = this.height - this.height / 12 + (this.letterbox >> 1) + shakeY;
            this.drawActor(this.player, graphics, carX, carY, -fromFixed(fixedDiv(fixedMul(this.player.roll, toFixed(180)), fixedPi)) >> 2, 0, true);
        } else {
            int swayX = -fromFixed(fixedDiv(this.player.roll, fixedPi) * 180);
            int swayY = -Math.abs(swayX);
            int jitterX = (this.scaleAngle(fromFixed(this.player.speed)) >> 6) + (this.scaleAngle(swayX) >> 3);
            int jitterY = (this.scaleAngle(fromFixed(this.player.speed)) >> 6) + (this.scaleAngle(swayY) >> 3);
            if (this.player.offRoad) {
                jitterX *= 3;
                jitterY *= 3;
            }
            if (fromFixed(this.player.speed) == 0) {
                jitterY = 0;
                jitterX = 0;
            }
            int offsetX = swayX + jitterX;
            int offsetY = swayY + jitterY;
            int cockpitX = offsetX - (this.cockpitImage.getWidth() - this.width >> 1);
            int cockpitY = offsetY + (25 + this.height - this.cockpitImage.getHeight());
            graphics.setClip(0, -this.letterbox, this.width, this.height + this.letterbox + this.letterbox);
            graphics.drawImage(this.cockpitImage, cockpitX, cockpitY + this.letterbox, 20);
            // speedometer needle
            int needleAngle = fixedDiv(fixedMul((this.player.speed << 1) + 7536640, fixedPi), toFixed(180));
            int needleSin = sin(needleAngle);
            int needleCos = cos(needleAngle);
            int needleX = fromFixed(fixedMul(0, needleCos) + fixedMul(toFixed(20), needleSin));
            int needleY = fromFixed(-fixedMul(0, needleSin) + fixedMul(toFixed(20), needleCos));
            // displayedSpeed is the value stored by the previous HUD paint, because it is only
            // updated further down.
            if (this.displayedSpeed > 100 && needleY <= -14 && needleX < 11) {
                needleX = 11;
            }
            if (this.boosting) {
                needleX = 11;
                needleY = -16;
            }
            graphics.setColor(7371902);
            // The first line is drawn 4 pixels down and right in a second colour, then the needle
            // itself on top.
            graphics.drawLine(cockpitX + 152, cockpitY + 123 + this.letterbox, cockpitX + 156 + needleX, cockpitY + 127 - needleY + this.letterbox);
            graphics.setColor(1577400);
            graphics.drawLine(cockpitX + 152, cockpitY + 123 + this.letterbox, cockpitX + 152 + needleX, cockpitY + 123 - needleY + this.letterbox);
        }
        graphics.setClip(0, 0, this.width, this.height);
        graphics.setColor(0);
        graphics.fillRect(0, this.height + this.letterbox, this.width, -this.letterbox);
        // The same four-segment-back offset as the track loop, reduced to a segment index.
        int current = (segment + (this.trackPoints.length - 4)) * 3 % this.trackPoints.length / 3;
        byte currentShape = this.segmentShapes[current];
        byte currentDecor = this.segmentDecor[current];
        if (this.pickupByShape != null) {
            byte pickup = this.pickupByShape[currentShape];
            if (pickup != 0 && !this.player.finished && !this.player.crashing) {
                // Values below 8 give v >> 1; larger values give v >> 2 plus bit 3. For example, 4
                // gives lane 2, which becomes 0 (centre) after the subtraction, and 16 gives 4,
                // which becomes 2.
                int lane = pickup < 8 ? pickup >> 1 : (pickup >> 2) + (pickup >> 3 & 1);
                lane -= 2;
                int laneOffset = lane * 2;
                // One lane step is 4096 units of lateralOffset. The pickup is taken within one
                // step of its doubled lane.
                int playerLane = -(this.player.lateralOffset >> 12);
                if (playerLane >= laneOffset - 1 && playerLane <= laneOffset + 1) {
                    // boostFrame is reset on every frame spent on a pickup. The sound plays only
                    // if more than 6 frames have passed since the last reset, so staying on one
                    // pickup does not repeat it.
                    if ((long)this.frame - this.boostFrame > 6L) {
                        this.playSound(6, 1);
                    }
                    this.player.pickedBoost = this.player.boostStarted = true;
                    this.player.flashColor = 12648192;
                    this.boostFrame = this.frame;
                }
            }
        }
        // When pickedBoost is set, icon 32 is used and iconByDecor is not read, so it may be null
        // then.
        if (this.iconByDecor != null || this.player.pickedBoost) {
            byte icon;
            if (this.player.pickedBoost) {
                icon = 32;
            } else {
                icon = this.iconByDecor[currentDecor];
            }
            if (icon != 0) {
                this.pickupIcon = icon < 8 ? icon >> 1 : (icon >> 2) + (icon >> 3 & 1);
                if (icon == 32) {
                    this.pickupIcon = 5;
                }
                this.pickupShownFrame = this.frame;
            }
            // The clip shows one 40-pixel cell of the icon strip for 15 frames after it was last
            // triggered.
            if ((long)this.frame - this.pickupShownFrame < 15L) {
                graphics.setClip(this.width / 2 - 20, 52 + (this.letterbox >> 1) + 18, 40, 35);
                graphics.drawImage(this.pickupIcons, this.width / 2 - 20 - 40 * this.pickupIcon, 52 + (this.letterbox >> 1) + 18, 20);
            }
        }
        if (!playerOnly && this.letterbox == 0) {
            // track map
            int mapScale = (centerX << 8) / 400;
            graphics.setColor(4460);
            graphics.setClip(this.hudLeftImage.getWidth(), 0, this.width - this.hudRightImage.getWidth() - this.hudLeftImage.getWidth(), 42);
            // An exception while drawing the map is printed, and the HUD below is still drawn.
            try {
                int rivalMapX = 0;
                int rivalMapY = 0;
                if (this.rival != null && this.rival.active) {
                    int rivalPoint = (this.rival.trackPosition >> 7) * 3 % this.trackPoints.length;
                    rivalMapX = this.trackPoints[rivalPoint] * mapScale >> 8;
                    rivalMapY = this.trackPoints[rivalPoint + 1] * mapScale >> 8;
                }
                // The player's marker is placed two segments ahead of its track segment.
                int playerPoint = ((this.player.trackPosition >> 7) + 2) * 3 % this.trackPoints.length;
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
                // Every fourth track point (12 ints) is joined, and the outline is then closed
                // back to point 0.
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
                if (this.rival != null && this.rival.active) {
                    graphics.setColor(16760832);
                    graphics.fillRect(rivalMapX + mapX - 2, rivalMapY + mapY - 2, 4, 4);
                }
                int stepX = Math.abs(this.trackPoints[3] - this.trackPoints[0]);
                int stepY = Math.abs(this.trackPoints[4] - this.trackPoints[1]);
                int startX = (this.trackPoints[0] * mapScale >> 8) + mapX;
                int startY = (this.trackPoints[1] * mapScale >> 8) + mapY;
                graphics.setColor(4460);
                // The start line is drawn across the direction of the first segment.
                if (stepY > stepX) {
                    graphics.drawLine(startX - 4, startY, startX + 4, startY);
                } else {
                    graphics.drawLine(startX, startY - 4, startX, startY + 4);
                }
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            graphics.setClip(0, 0, this.width, this.height);
            graphics.drawImage(this.hudLeftImage, 0, 0, 20);
            graphics.drawImage(this.hudRightImage, this.width - this.hudRightImage.getWidth(), 0, 20);
            graphics.setClip(0, 0, this.width, this.height);
            if (this.raceTime < 2000L) {
                int panelX = this.width - this.countdownImage.getWidth() >> 1;
                graphics.drawImage(this.countdownImage, panelX, 42, 20);
                // raceTime is negative before the start. The digit is whole seconds left plus one,
                // so -2500 shows 3; after the start it shows 0 until 2000 ms.
                this.drawNumber(graphics, panelX + 27, 50, 2, this.raceTime < 0L ? (int)(-this.raceTime / 1000L) + 1 : 0);
                graphics.setClip(0, 0, this.width, this.height);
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
            if (this.lap < 1) {
                this.drawTime(graphics, 5, 3, 0L);
            } else {
                this.drawTime(graphics, 5, 3, this.lapTime);
            }
            this.drawTime(graphics, 5, 12, this.totalTime);
            if (this.timeTrial) {
                if (this.bestTime < this.targetTime) {
                    this.drawTime(graphics, 5, 21, this.bestTime);
                } else {
                    this.drawTime(graphics, 5, 21, this.targetTime);
                }
            } else if (this.rival.active) {
                if (this.bestTime < this.recordTime) {
                    this.drawTime(graphics, 5, 21, this.bestTime);
                } else {
                    this.drawTime(graphics, 5, 21, this.recordTime);
                }
            } else {
                this.drawTime(graphics, 5, 21, this.recordTime);
            }
            // Shown speed is 1.5 times the integer speed.
            int speed = fromFixed(this.player.speed * 3) >> 1;
            this.displayedSpeed = speed;
            this.drawNumber(graphics, 2, 30, 0, speed);
            this.drawNumber(graphics, this.width - this.hudRightImage.getWidth() + 12, 6, 1, this.lap);
            if (this.rival.active) {
                this.drawNumber(graphics, this.width - this.hudRightImage.getWidth() + 2, 24, 2, this.position);
                this.drawDigit(graphics, this.width - this.hudRightImage.getWidth() + 19, 24, 1, 2);
            } else {
                this.drawNumber(graphics, this.width - this.hudRightImage.getWidth() + 2, 24, 2, 1);
                this.drawDigit(graphics, this.width - this.hudRightImage.getWidth() + 19, 24, 1, 1);
            }
            graphics.setClip(0, 0, this.width, this.height);
            // Two-line messages appear from 2.5 to 6 s and from 6.5 to 10 s after the start.
            if (this.raceTime > 2500L && this.raceTime < 6000L) {
                this.drawLabel(this.texts[48][0], 0, (this.height >> 1) - this.lineHeight - (this.lineHeight << 1), 16777215, 4098);
                this.drawLabel(this.texts[49][0], 0, (this.height >> 1) + this.lineHeight - (this.lineHeight << 1), 16777215, 4098);
            }
            if (this.raceTime > 6500L && this.raceTime < 10000L) {
                this.drawLabel(this.texts[50][0], 0, (this.height >> 1) - this.lineHeight - (this.lineHeight << 1), 16777215, 4098);
                this.drawLabel(this.texts[51][0], 0, (this.height >> 1) + this.lineHeight - (this.lineHeight << 1), 16777215, 4098);
            }
        }
    }
}

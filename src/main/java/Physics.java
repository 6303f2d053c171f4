/**
 * Simulates one vehicle moving along a looped track of fixed-point sample points or, when built
 * with true, replays stored position pairs instead of simulating. Each tick is expected to call
 * saveState, then update, which integrates steering, thrust, drag, heading and body rotation from
 * the track slope and triggers crashes; interpolate then blends those values between the saved and
 * current tick for drawing. Track position is counted in 1/128 of a segment, so heightIndex and
 * computeFrame shift it right by 7. A replaying instance fills recordBuffer through addSegment,
 * publishes it with commit or commitTimed, and steps through it with advance, one stored pair per
 * five frames.
 */
public class Physics {
   public static int baseLevel = 196608;
   public GameCanvas canvas;
   public final int maxFrames;
   public int baseSpeed;
   public int lastSegment;
   public int spin;
   public int tiltDeg;
   public int prevHeading;
   public int prevSteering;
   public int prevSpeedAccum;
   public int prevVelocity;
   public int prevTargetAngle;
   public int prevRotation;
   public int prevPitch;
   public int prevRoll;
   public int prevYaw;
   public int prevHeadingCopy;
   public int sampleX;
   public int sampleBase;
   public int sampleZ;
   public int sampleY;
   public int smoothRotation;
   public int smoothPitch;
   public int smoothRoll;
   public int smoothYaw;
   public int smoothHeading;
   public int crashSteering;
   public int lastSample;
   public int zeroCount;
   public int stepScale;
   public boolean recording;
   public short[] recordHeights;
   public short[] recordBuffer;
   public short[] playbackBuffer;
   public int playbackLength;
   public int segmentCount;
   public int writeIndex;
   public long startTime;
   public int readIndex;
   public boolean hasSegments;
   public boolean usingRecord;
   public boolean playing;
   public int curStartX;
   public int nextStartX;
   public int curStartZ;
   public int nextStartZ;
   public int segmentIndex;
   public static final int decayStep;
   public static final int halfRange;
   public static final int degreeScale;
   public static final int halfRangeCopy;
   public static int limit;
   public int[] gearSteps;
   public int lastKey;
   public boolean resetPending;
   public boolean movingLeft;
   public boolean movingRight;
   public boolean braking;
   public int frameIndex;
   public boolean flat;
   public int prevY;
   public int heightIndex;
   public int speedAccum;
   public int targetAngle;
   public int direction;
   public int input;
   public int prevX;
   public boolean turnRequested;
   public boolean turning;
   public boolean holding;
   public boolean crashed;
   public boolean pausedFlag;
   public int holdCounter;
   public int lastPhase;
   public int stallCount;
   public int tint;
   public int velocity;
   public int rotation;
   public boolean warning;
   public int pitch;
   public int roll;
   public int yaw;
   public int steering;
   public int torque;
   public int heading;
   public int gravityWindow;

   public Physics(boolean recording) {
      this.maxFrames = 100;
      this.baseSpeed = baseLevel;
      this.lastSegment = -1;
      this.spin = 0;
      this.tiltDeg = 0;
      this.prevHeading = 0;
      this.prevSteering = 0;
      this.prevSpeedAccum = 0;
      this.prevVelocity = 0;
      this.prevTargetAngle = 0;
      this.prevRotation = 0;
      this.prevPitch = 0;
      this.prevRoll = 0;
      this.prevYaw = 0;
      this.prevHeadingCopy = 0;
      this.sampleX = 0;
      this.sampleBase = 0;
      this.sampleZ = 0;
      this.sampleY = 0;
      this.smoothRotation = 0;
      this.smoothPitch = 0;
      this.smoothRoll = 0;
      this.smoothYaw = 0;
      this.smoothHeading = 0;
      this.crashSteering = 0;
      this.lastSample = 0;
      this.zeroCount = 0;
      // One degree in the angle units where piFixed is half a turn; update multiplies steering
      // input by it.
      this.stepScale = GameCanvas.piFixed / 180;
      this.recording = false;
      this.readIndex = 0;
      this.hasSegments = false;
      this.usingRecord = false;
      this.playing = true;
      // Steering multiplier indexed by zeroCount: the first tick of input uses 1, every later
      // consecutive tick uses 5.
      this.gearSteps = new int[]{1, 5};
      this.lastKey = -1;
      this.resetPending = false;
      this.movingLeft = false;
      this.movingRight = false;
      this.braking = false;
      this.frameIndex = 0;
      this.flat = false;
      this.prevY = 0;
      this.heightIndex = 0;
      this.speedAccum = 0;
      this.targetAngle = 0;
      this.direction = 0;
      this.input = 0;
      this.prevX = 0;
      this.turnRequested = false;
      this.turning = false;
      this.holding = false;
      this.crashed = false;
      this.pausedFlag = false;
      this.holdCounter = 0;
      this.lastPhase = 0;
      this.stallCount = 0;
      this.tint = 0;
      this.velocity = 0;
      this.rotation = 0;
      this.warning = false;
      this.pitch = 0;
      this.roll = 0;
      this.yaw = 0;
      this.steering = 0;
      this.torque = 0;
      this.heading = 0;
      this.gravityWindow = 4000;
      this.recording = recording;
      // The canvas singleton must exist before construction, since every track lookup goes through
      // it.
      this.canvas = GameCanvas.instance;
      // Buffers hold 1001 shorts: slot 0 is the pair count and pairs start at slot 1. Only
      // replaying instances allocate them, so addSegment, commit and readSegment need this mode.
      if (this.recording) {
         this.recordHeights = new short[1001];
         this.recordBuffer = new short[1001];
         this.playbackBuffer = new short[1001];
         this.writeIndex = 0;
         this.segmentCount = 0;
         this.usingRecord = false;
         this.hasSegments = false;
      }

   }

   /**
    * Snapshot of the state that interpolate blends from; it must run before update so the previous
    * tick is kept. prevHeading is not part of it.
    */
   public void saveState() {
      this.prevSteering = this.steering;
      this.prevSpeedAccum = this.speedAccum;
      this.prevVelocity = this.velocity;
      this.prevTargetAngle = this.targetAngle;
      this.prevRotation = this.rotation;
      this.prevPitch = this.pitch;
      this.prevRoll = this.roll;
      this.prevYaw = this.yaw;
      this.prevHeadingCopy = this.heading;
   }

   /**
    * fraction runs from 0 at the saved tick to oneFixed at the current one.
    */
   public void interpolate(int fraction) {
      if (this.recording) {
         // Replay only moves once a ghost track exists, is still playing and the canvas lap count
         // is above zero; otherwise the last sample stays.
         if (this.hasSegments && this.playing && this.canvas.lapNumber > 0) {
            this.sampleBase = GameCanvas.fixedMul(this.nextStartX - this.curStartX, fraction) + this.curStartX;
            this.smoothRotation = GameCanvas.fixedMul(this.nextStartZ - this.curStartZ, fraction) + this.curStartZ;
            this.heightIndex = this.sampleBase >> 7;
            this.sampleX = 0;
         }
      } else {
         int remaining = GameCanvas.oneFixed - fraction;
         this.sampleX = GameCanvas.fixedMul(this.steering - this.prevSteering, fraction) + this.prevSteering;
         this.sampleZ = GameCanvas.fixedMul(this.velocity - this.prevVelocity, fraction) + this.prevVelocity;
         this.sampleY = GameCanvas.fixedMul(this.targetAngle - this.prevTargetAngle, fraction) + this.prevTargetAngle;
         int headingDelta = this.heading - this.prevHeadingCopy;
         // Angles wrap at plus or minus piFixed, so a jump larger than half a turn is blended the
         // short way round. With prev 0.9π and heading -0.9π the raw delta -1.8π becomes 0.2π, and
         // halfway gives π rather than 0.
         if (headingDelta <= GameCanvas.piFixed && this.heading - this.prevHeadingCopy >= -GameCanvas.piFixed) {
            this.smoothHeading = GameCanvas.fixedMul(this.heading - this.prevHeadingCopy, fraction) + this.prevHeadingCopy;
         } else {
            this.smoothHeading = GameCanvas.fixedMul(this.heading - this.prevHeadingCopy + (this.heading > this.prevHeadingCopy ? -(GameCanvas.piFixed << 1) : GameCanvas.piFixed << 1), fraction) + this.prevHeadingCopy;
         }

         // A raw multiply shifted by 15 bits rather than fixedMul, so delta times fraction must
         // fit in an int.
         this.smoothRotation = ((this.rotation - this.prevRotation) * fraction >> 15) + this.prevRotation;
         this.sampleBase = ((this.speedAccum - this.prevSpeedAccum) * fraction >> 15) + this.prevSpeedAccum;
         this.smoothPitch = ((this.pitch - this.prevPitch) * fraction >> 15) + this.prevPitch;
         this.smoothRoll = ((this.roll - this.prevRoll) * fraction >> 15) + this.prevRoll;
         this.smoothYaw = ((this.yaw - this.prevYaw) * fraction >> 15) + this.prevYaw;
         this.heightIndex = this.sampleBase >> 7;
      }

   }

   public void reset() {
      this.tint = 0;
      // Starts seven segments before the end of the shape list; with 40 shapes that is 33 << 7 =
      // 4224.
      this.speedAccum = this.canvas.segmentShapes.length - 7 << 7;
      this.heightIndex = this.speedAccum >> 7;
      this.braking = false;
      // initPosition reads the slope at sampleBase, not at the speedAccum just set.
      this.initPosition();
   }

   /**
    * pitch and roll are rescaled to length oneFixed so atan2 sees only direction. A zero
    * length skips the divide.
    */
   public void initPosition() {
      this.pitch = this.slope((byte)0);
      this.roll = this.slope((byte)1);
      // yaw keeps its raw slope and is not rescaled with the other two.
      this.yaw = this.slope((byte)2);
      int pitchSquared = GameCanvas.fixedMul(this.pitch, this.pitch);
      int length = GameCanvas.fixedSqrt(pitchSquared + GameCanvas.fixedMul(this.roll, this.roll));
      if (length != 0) {
         int scale = GameCanvas.fixedDiv(GameCanvas.oneFixed, length);
         this.pitch = GameCanvas.fixedMul(this.pitch, scale);
         this.roll = GameCanvas.fixedMul(this.roll, scale);
      }

      this.targetAngle = GameCanvas.fixedAtan2(this.pitch, this.roll);
      // Heading starts equal to the target so the first update has no easing to do.
      this.heading = this.targetAngle;
   }

   public int computeFrame(int phase) {
      this.lastPhase = phase;
      // 704 is 5.5 segments; phase 0 adds one more. With sampleBase 1000: (1704) >> 7 = 13, or 14
      // for phase 0.
      int frame = 704 + this.sampleBase;
      if (phase == 0) {
         frame += 128;
      }

      return frame >> 7;
   }

   public void updateTransition() {
      // holdCounter ramps by one per tick and stays within 0 to 20.
      if (this.holding) {
         ++this.holdCounter;
         if (this.holdCounter > 20) {
            this.holdCounter = 20;
         }
      } else {
         --this.holdCounter;
         if (this.holdCounter < 0) {
            this.holdCounter = 0;
         }
      }

      // Crash sequence: direction -1 makes update apply reverse thrust while frameIndex counts
      // down from the 14 set at the crash to -9, 23 ticks, after which motion is zeroed and
      // resetPending raised.
      if (this.movingLeft) {
         this.input = 0;
         this.direction = -1;
         --this.frameIndex;
         this.turning = false;
         this.baseSpeed = baseLevel;
         if (this.frameIndex == -9) {
            this.velocity = 0;
            this.steering = 0;
            this.rotation = 0;
            this.frameIndex = 0;
            this.movingLeft = false;
            this.resetPending = true;
         }
      }

      // Same ending as the left sequence but counting up to 36.
      if (this.movingRight) {
         this.input = 0;
         this.direction = -1;
         ++this.frameIndex;
         this.turning = false;
         this.baseSpeed = baseLevel;
         if (this.frameIndex == 36) {
            this.velocity = 0;
            this.steering = 0;
            this.rotation = 0;
            this.frameIndex = 0;
            this.movingRight = false;
            this.resetPending = true;
         }
      }

   }

   public void update() {
      // Steering input only acts while the vehicle moves.
      if (this.velocity != 0) {
         this.spin = this.input * 2;
      } else {
         this.spin = 0;
      }

      // gearSteps is read with zeroCount from the previous tick. With input 1, the first tick adds
      // 2 degrees and each following tick 10.
      this.steering += this.spin * this.stepScale * this.gearSteps[this.zeroCount];
      if (this.spin == 0) {
         this.zeroCount = 0;
      } else {
         ++this.zeroCount;
         if (this.zeroCount > 1) {
            this.zeroCount = 1;
         }
      }

      if (this.steering > 11438) {
         this.steering = 11438;
      }

      if (this.steering < -11438) {
         this.steering = -11438;
      }

      // A steering magnitude above 11000 counts as a stall unless a crash sequence is already
      // running; the 11th consecutive tick raises warning and the 15th crashes.
      int absSteering = Math.abs(this.steering);
      if (!this.movingLeft && absSteering > 11000) {
         ++this.stallCount;
      } else {
         this.stallCount = 0;
      }

      this.warning = false;
      if (this.stallCount > 10 && !this.movingRight) {
         this.warning = true;
      }

      if (this.stallCount > 14 && !this.movingRight) {
         this.pausedFlag = true;
         this.movingLeft = true;
         this.crashed = true;
         this.crashSteering = this.steering;
         this.stallCount = 0;
         this.turnRequested = false;
         this.turning = false;
         this.frameIndex = 14;
      } else {
         // Steering converted to whole degrees using piFixed as 180.
         this.tiltDeg = 180 * this.steering / GameCanvas.piFixed;
         // Drag grows with lean: 10 degrees gives 4000 - 320 = 3680 as the divisor.
         this.gravityWindow = 4000 - Math.abs(this.tiltDeg << 5);
         // Quadratic drag plus a linear term; flat, set by the previous tick's rotation check,
         // adds another tenth of velocity.
         int drag = GameCanvas.fixedMul(this.velocity, this.velocity) / this.gravityWindow + this.velocity / 100;
         if (this.flat) {
            drag += this.velocity / 10;
         }

         // A turn request sets forward thrust and a boost of 163840 over baseLevel, which decays
         // by decayStep per tick until turning is cleared.
         if (this.turnRequested) {
            this.direction = 1;
            this.baseSpeed = baseLevel + 163840;
            this.turnRequested = false;
         }

         if (this.baseSpeed > baseLevel) {
            this.baseSpeed -= decayStep;
         } else {
            this.baseSpeed = baseLevel;
            this.turning = false;
         }

         this.torque = 0;
         // direction 1 pushes forward, -1 pushes back by a quarter of baseLevel plus drag, and 0
         // leaves only the brake term below.
         if (this.direction == 1) {
            this.torque = this.baseSpeed - drag;
         }

         if (this.direction == -1) {
            this.torque = -(baseLevel >> 2) - drag;
            this.warning = true;
         }

         if (this.movingLeft || this.movingRight || this.braking) {
            this.torque -= baseLevel >> 2;
         }

         // Position advances with the old velocity before the new torque is applied.
         this.speedAccum += 3 * this.velocity >> 16;
         this.velocity += (this.torque >> 1) * 4;
         this.heightIndex = this.speedAccum >> 7;
         // Slope is the track difference two segments ahead on x and z, so targetAngle is the
         // track's direction there.
         int slopeX = this.slope((byte)0);
         int slopeZ = this.slope((byte)1);
         this.targetAngle = GameCanvas.fixedAtan2(slopeX, slopeZ);
         int angleDelta = this.targetAngle - this.heading;
         if (angleDelta <= GameCanvas.piFixed && angleDelta >= -GameCanvas.piFixed) {
            // Heading eases a quarter of the way toward the target each tick: heading 0 and target
            // 400 give 100.
            this.heading = this.heading + this.heading + this.heading + this.targetAngle >> 2;
         } else {
            // Across the wrap, one angle is shifted by a full turn so both sit on the same side,
            // they are averaged, and the result is folded back into range; angleDelta is adjusted
            // the same way so it stays the short-way difference.
            if (this.targetAngle < 0) {
               this.heading = this.heading + this.heading + this.heading + this.targetAngle + (GameCanvas.piFixed << 1) >> 2;
               angleDelta += GameCanvas.piFixed << 1;
            } else {
               this.heading += GameCanvas.piFixed << 1;
               this.heading = this.heading + this.heading + this.heading + this.targetAngle >> 2;
               angleDelta -= GameCanvas.piFixed << 1;
            }

            if (this.heading > GameCanvas.piFixed) {
               this.heading -= GameCanvas.piFixed << 1;
            }

            if (this.heading < -GameCanvas.piFixed) {
               this.heading += GameCanvas.piFixed << 1;
            }
         }

         this.prevHeading = this.targetAngle;
         // pitch and roll become a unit direction vector along the eased heading.
         this.pitch = GameCanvas.fixedCos(this.heading);
         this.roll = GameCanvas.fixedSin(this.heading);
         // Reverse thrust stops the vehicle rather than driving it backwards.
         if (this.velocity < 0) {
            this.velocity = 0;
         }

         if (this.velocity != 0) {
            int speed = this.velocity >> 15;
            // Lean pushes rotation in proportion to tilt in degrees times velocity >> 15.
            this.rotation -= (9 * ((this.tiltDeg << 7) * speed) >> 6) / 5;
            // degreeScale is piFixed/360, so angleDelta is counted in half-degrees; the turning
            // force is ignored within plus or minus 1500.
            int yawForce = 15 * ((speed * speed >> 6) * angleDelta / degreeScale) >> 4;
            if (yawForce < -1500 || yawForce > 1500) {
               this.rotation -= yawForce;
            }
         }

         if (this.rotation > 40960) {
            this.rotation = 40960;
         }

         if (this.rotation < -40960) {
            this.rotation = -40960;
         }

         // Steering returns toward centre by 1760 per tick without crossing zero; 1000 becomes 0.
         if (this.steering > 0) {
            this.steering -= 1760;
            if (this.steering < 0) {
               this.steering = 0;
            }
         }

         if (this.steering < 0) {
            this.steering += 1760;
            if (this.steering > 0) {
               this.steering = 0;
            }
         }

         // Front and rear segments under the vehicle, four and five back from computeFrame and
         // wrapped by the shape count.
         int frontIndex = (this.computeFrame(this.lastPhase) - 4) % this.canvas.segmentShapes.length;
         int rearIndex = (this.computeFrame(this.lastPhase) - 5) % this.canvas.segmentShapes.length;
         byte frontKind = this.canvas.segmentShapes[frontIndex];
         byte rearKind = this.canvas.segmentShapes[rearIndex];
         this.flat = false;
         // count items flagged 0x10 in the two segments under the vehicle
         int flaggedCount = 0;
         int[] items = this.canvas.shapeQuads[rearKind];

         // shapeQuads rows are groups of 10 ints with the flags at offset 7.
         for(int k = 0; k < items.length; k += 10) {
            int flags = items[k + 7];
            if ((flags & 16) != 0) {
               ++flaggedCount;
            }
         }

         items = this.canvas.shapeQuads[frontKind];

         for(int k = 0; k < items.length; k += 10) {
            int flags = items[k + 7];
            if ((flags & 16) != 0) {
               ++flaggedCount;
            }
         }

         // Rotation beyond plus or minus limit crashes only if either segment has a flagged item
         // and no left sequence is running; otherwise it just sets flat, which adds drag next
         // tick.
         if (-this.rotation < -limit || -this.rotation > limit) {
            if (flaggedCount > 0) {
               if (!this.movingLeft) {
                  this.pausedFlag = true;
                  this.movingLeft = true;
                  this.crashed = true;
                  this.crashSteering = this.steering;
                  this.stallCount = 0;
                  this.turnRequested = false;
                  this.turning = false;
                  this.frameIndex = 14;
                  this.tint = 16777215;
               }
            } else {
               this.flat = true;
            }
         }
      }

   }

   /**
    * Replaying instances sample four segments (512 units) further ahead.
    */
   public int sampleAtPos(byte axis) {
      int pos = this.sampleBase;
      if (this.recording) {
         pos += 512;
      }

      return this.sampleAt(axis, pos);
   }

   /**
    * trackPoints holds triples per index, linearly blended with a 7-bit fraction and wrapped by
    * table length. For pos 200: index 1, fraction 72, result from + (to - from) * 72 / 128.
    */
   public int sampleAt(byte axis, int pos) {
      int index = pos >> 7;
      int length = this.canvas.trackPoints.length;
      int offset = index * 3;
      int from = this.canvas.trackPoints[offset % length + axis];
      // The last point blends toward the first, so the track loops.
      int to = this.canvas.trackPoints[(offset + 3) % length + axis];
      return ((to - from) * (pos & 127) >> 7) + from;
   }

   public int slope(byte axis) {
      // Two segments (256 units) ahead minus here gives a direction vector along the track.
      int ahead = this.sampleAt(axis, this.sampleBase + 256);
      int here = this.sampleAt(axis, this.sampleBase);
      return ahead - here;
   }

   public void addSegment(int x, int z) {
      // Caps at 500 pairs, which fill slots 1 to 1000; later calls are dropped.
      if (this.writeIndex < this.recordHeights.length / 2) {
         // x is wrapped to the track length in position units, then both values drop 8 bits to fit
         // a short. With 99 trackPoints values (33 segments) and x 5000: 5000 % 4224 = 776, stored
         // as 3.
         this.recordBuffer[this.writeIndex * 2 + 1] = (short)(x % (this.canvas.trackPoints.length / 3 << 7) >> 8);
         this.recordBuffer[this.writeIndex * 2 + 2] = (short)(z >> 8);
         ++this.writeIndex;
      }

   }

   /**
    * Copies into playbackBuffer and takes the count from slot 0, which this method does not set.
    */
   public void commit(int length) {
      System.arraycopy(this.recordBuffer, 0, this.playbackBuffer, 0, this.recordBuffer.length);
      this.segmentCount = this.recordBuffer[0];
      this.playbackLength = length;
      this.hasSegments = true;
      this.rebuild();
   }

   public void commitTimed(int time) {
      // Stores the number of pairs written so readSegment knows where playback ends.
      this.recordBuffer[0] = (short)this.writeIndex;
      System.arraycopy(this.recordBuffer, 0, this.recordHeights, 0, this.recordBuffer.length);
      this.segmentCount = this.recordBuffer[0];
      // Switches reads to recordHeights for the rest of playback.
      this.usingRecord = true;
      this.hasSegments = true;
      this.startTime = (long)time;
      this.rebuild();
   }

   public void rebuild() {
      this.readIndex = 0;
      this.writeIndex = 0;
      // -1 so the first advance reads segment 0; writeIndex 0 lets the next recording start over.
      this.segmentIndex = -1;
      this.canvas.levelDone = true;
      this.playing = true;
      this.advance();
   }

   public int readSegment(int frame, int axis) {
      // Five frames per stored pair. Frame 7 is pair 1, step 2: it blends slots 3+axis and 5+axis
      // and returns low + 2 * (high - low) / 5.
      int segment = frame / 5;
      int step = frame % 5;
      int lowRaw = 0;
      int low = 0;
      int high = 0;
      int value = 0;
      short[] buffer = this.playbackBuffer;
      if (this.usingRecord) {
         buffer = this.recordHeights;
      }

      if (!this.playing) {
         return 0;
      } else if (segment > this.segmentCount) {
         this.playing = false;
         return 0;
      } else if (step == 0) {
         high = buffer[segment * 2 + axis + 1];
         // Shifting left by 8 restores the scale addSegment dropped.
         return high << 8;
      } else {
         lowRaw = buffer[segment * 2 + axis + 1];
         low = lowRaw << 8;
         high = buffer[(segment + 1) * 2 + axis + 1];
         high <<= 8;
         value = low + step * (high - low) / 5;
         return value;
      }
   }

   /**
    * Playback is marked done once the next pair would pass the last one. This step's reads then
    * give 0, which interpolate no longer uses.
    */
   public void advance() {
      if (this.hasSegments) {
         ++this.segmentIndex;
         if (this.segmentIndex / 5 >= this.segmentCount - 1) {
            this.playing = false;
         }

         // Current and next frame on each axis; interpolate blends between them.
         this.curStartX = this.readSegment(this.segmentIndex, 0);
         this.nextStartX = this.readSegment(this.segmentIndex + 1, 0);
         this.curStartZ = this.readSegment(this.segmentIndex, 1);
         this.nextStartZ = this.readSegment(this.segmentIndex + 1, 1);
      }

   }

   static {
      // decayStep is a sixteenth of one; degreeScale is half a degree in angle units, piFixed/360.
      decayStep = GameCanvas.oneFixed >> 4;
      halfRange = GameCanvas.piFixed >> 1;
      degreeScale = halfRange / 180;
      halfRangeCopy = GameCanvas.piFixed >> 1;
      limit = 34000;
   }
}

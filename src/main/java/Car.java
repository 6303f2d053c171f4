public class Car {
	public static int baseScale = 0x30000;
	/**
	 * zoom falls back toward baseScale by this step, 1/16 of oneFixed, each update.
	 */
	public static final int scaleStep = GameCanvas.oneFixed >> 4;
	
	public static final int halfWidth = GameCanvas.piFixed >> 1;
	public static final int pixelsPerDegree = halfWidth / 180;
	public static final int halfHeight = GameCanvas.piFixed >> 1;
	public static int crashThreshold;
	public int stateIndex;
	public boolean finished;
	public boolean crashing;
	public boolean finishing;
	public boolean braking;
	public int trackPos;
	public int prevTrackPos;
	public int zoom;
	public int lastFrame;
	public int drive;
	public int frontX;
	public int prevFrontX;
	public int frontY;
	public int prevFrontY;
	public int lastTarget;
	public int force;
	public boolean accelerating;
	public int overTiltTicks;
	public boolean tilting;
	public int flashColor;
	public int velocity;
	public int prevVelocity;
	public int interpVel;
	public int spin;
	public int prevSpin;
	public int crashAngularVel;
	public int spare;
	public int gearIndex;
	public int angularVel;
	public int damping;
	public int tilt;
	public int prevTilt;
	public int renderTilt;
	public int tiltDeg;
	public int heading;
	public int prevHeading;
	public int interpHeading;
	public int prevAngularVel;
	public int angle;
	public int prevAngle;
	public int interpAngle;
	public int spriteAngle;
	public int lastSegment;
	public int lane;
	public boolean crashed;
	public boolean airborne;
	public boolean crashFlag;
	public int throttle;
	public int timeScale;
	public int gearRatios[];
	public int input;
	public int direction;
	public int lastInput;
	public int tiltSaved;
	public boolean boostPending;
	public int replayTime;
	public int renderFrontX;
	public int renderFrontY;
	public boolean slipping;
	public int phase;
	// Recording fields
	public boolean recording;
	public int readIndex;
	public int startLeft;
	public int startRight;
	public int endLeft;
	public int endRight;
	public int frameCount;
	public int writeIndex;
	public int frameCursor;
	public int renderY;
	public long stampedTime;
	public boolean ready;
	public boolean useSnapshot;
	public boolean hasFrames;
	public short[] frameBuffer;
	public short[] snapshotA;
	public short[] savedBuffer;
	public GameCanvas view;
	public boolean viewChanged;
	public int viewMode;
	public int bounce;
	public int drawX;

	static {
		// |spin| above this value either crashes or makes the car airborne; see the end of update.
		crashThreshold = 34000;
	}

	public Car(boolean record) {
		this.stateIndex = -1;
		this.finished = false;
		this.crashing = false;
		this.finishing = false;
		this.braking = false;
		this.phase = 0;
		this.airborne = false;
		this.tiltSaved = 0;
		this.lane = 0;
		this.trackPos = 0;
		this.heading = 0;
		this.direction = 0;
		this.input = 0;
		this.lastInput = 0;
		this.boostPending = false;
		this.slipping = false;
		this.accelerating = false;
		this.crashed = false;
		this.crashFlag = false;
		this.throttle = 0;
		this.lastSegment = 0;
		this.overTiltTicks = 0;
		this.flashColor = 0;
		this.velocity = 0;
		this.spin = 0;
		this.tilting = false;
		this.frontX = 0;
		this.frontY = 0;
		this.tilt = 0;
		this.angularVel = 0;
		this.force = 0;
		this.angle = 0;
		this.damping = 4000;
		this.initialHeight = 100;
		this.zoom = Car.baseScale;
		this.lastFrame = -1;
		this.drive = 0;
		this.tiltDeg = 0;
		this.lastTarget = 0;
		this.prevAngularVel = 0;
		this.prevTrackPos = 0;
		this.prevVelocity = 0;
		this.prevHeading = 0;
		this.prevSpin = 0;
		this.prevFrontX = 0;
		this.prevFrontY = 0;
		this.prevTilt = 0;
		this.prevAngle = 0;
		this.interpAngle = 0;
		this.spriteAngle = 0;
		this.interpVel = 0;
		this.interpHeading = 0;
		this.renderY = 0;
		this.renderFrontX = 0;
		this.renderFrontY = 0;
		this.renderTilt = 0;
		this.renderAngle = 0;
		this.crashAngularVel = 0;
		this.spare = 0;
		this.gearIndex = 0;
		// Angles wrap at plus or minus piFixed, so piFixed is half a turn and this gives
		// angle units per degree.
		this.timeScale = GameCanvas.piFixed / 180;
		this.recording = false;
		this.readIndex = 0;
		this.ready = false;
		this.useSnapshot = false;
		this.hasFrames = true;
		this.gearRatios = (new int[] { 01, 05 });
		this.recording = record;
		this.view = GameCanvas.instance;
		if (this.recording) {
			// Slot 0 holds the frame count and pairs of (position, value) start at slot 1, so
			// recordFrame stops at 500 pairs.
			this.snapshotA = new short[1001];
			this.frameBuffer = new short[1001];
			this.savedBuffer = new short[1001];
			this.writeIndex = 0;
			this.frameCount = 0;
			this.useSnapshot = false;
			this.ready = false;
		}
	}

	public void saveState() {
		prevAngularVel = angularVel;
		prevTrackPos = trackPos;
		prevVelocity = velocity;
		prevHeading = heading;
		prevSpin = spin;
		prevFrontX = frontX;
		prevFrontY = frontY;
		prevTilt = tilt;
		prevAngle = angle;
	}

	public void interpolate(int alpha) {
		int speedMin, speedMax;
		if (recording) {
			// The replay is only advanced while levelCount is positive.
			if (!ready || !hasFrames)
				return;
			if (view.levelCount > 0) {
				speedMin = startLeft + view.fixedMul(endLeft - startLeft, alpha);
				speedMax = startRight + view.fixedMul(endRight - startRight, alpha);
				spriteAngle = speedMin;
				renderY = speedMax;
				lane = spriteAngle >> 7;
				interpAngle = 0;
			}
		} else {
			int inverse = GameCanvas.oneFixed - alpha;
			interpAngle = prevAngularVel + view.fixedMul(angularVel - prevAngularVel, alpha);
			interpVel = prevVelocity + view.fixedMul(velocity - prevVelocity, alpha);
			interpHeading = prevHeading + view.fixedMul(heading - prevHeading, alpha);
			
			// Takes a separate path when the step crosses the plus or minus piFixed wrap.
			if ((angle - prevAngle > GameCanvas.piFixed) || (angle - prevAngle < -GameCanvas.piFixed)) {
				renderAngle = prevAngle + view.fixedMul(angle - prevAngle + (angle > prevAngle ? -(GameCanvas.piFixed << 1) : GameCanvas.piFixed << 1), alpha);
			} else {
				renderAngle = prevAngle + view.fixedMul(angle - prevAngle, alpha);
			}

			// These lines scale alpha with a shift of 15 instead of fixedMul.
			renderY = prevSpin + (((spin - prevSpin) * alpha) >> 15);
			spriteAngle = prevTrackPos + (((trackPos - prevTrackPos) * alpha) >> 15);
			renderFrontX = prevFrontX + (((frontX - prevFrontX) * alpha) >> 15);
			renderFrontY = prevFrontY + (((frontY - prevFrontY) * alpha) >> 15);
			renderTilt = prevTilt + (((tilt - prevTilt) * alpha) >> 15);
			lane = spriteAngle >> 7;
		}
	}

	public void reset() {
		flashColor = 0;
		// The shift binds looser than the minus, so this is (length - 7) segments, with 7
		// fractional bits per segment.
		trackPos = view.frameDataA.length - 7 << 7;
		lane = trackPos >> 7;
		braking = false;
		placeOnTrack();
	}

	public void placeOnTrack() {
		frontX = trackSlope((byte) 0);
		frontY = trackSlope((byte) 1);
		tilt = trackSlope((byte) 2);

		int sq = view.fixedMul(frontX, frontX) + view.fixedMul(frontY, frontY);
		int magnitude = view.fixedSqrt(sq);
		// A flat zero-length slope is left unnormalised to avoid dividing by zero.
		if (magnitude != 0) {
			int invMag = view.fixedDiv(GameCanvas.oneFixed, magnitude);
			frontX = view.fixedMul(frontX, invMag);
			frontY = view.fixedMul(frontY, invMag);
		}
		heading = view.fixedAtan2(frontX, frontY);
		angle = heading;
	}

	public int frontSegment(int param) {
		lastSegment = param;
		// 0x2c0 is 5.5 segments ahead, and 6.5 when param is 0. With spriteAngle 0 it returns 5,
		// or 6 for param 0.
		int trackWidth = 0x2c0 + spriteAngle;
		if (param == 0) {
			trackWidth += 0x80;
		}
		return trackWidth >> 7;
	}

	public void updateCountdown() {
		if (accelerating) {
			throttle++;
			// throttle moves by one per tick and stays within 0..20.
			if (throttle > 20) {
				throttle = 20;
			}
		} else {
			throttle--;
			if (throttle < 0) {
				throttle = 0;
			}
		}
		if (crashing) {
			input = 0;
			direction = -1;
			phase--;
			slipping = false;
			zoom = baseScale;
			// A crash starts at phase 14 and ends 23 ticks later at -9. The test is for equality,
			// so phase must step by exactly one.
			if (phase == -9) {
				velocity = 0;
				angularVel = 0;
				spin = 0;
				phase = 0;
				crashing = false;
				finished = true;
			}
		}
		if (finishing) {
			input = 0;
			direction = -1;
			phase++;
			slipping = false;
			zoom = baseScale;
			// Finishing counts phase up to 36 and then sets finished, the same as a crash.
			if (phase == 0x24) {
				velocity = 0;
				angularVel = 0;
				spin = 0;
				phase = 0;
				finishing = false;
				finished = true;
			}
		}
	}

	public void update() {
		if (velocity != 0) {
			drive = input * 2;
		} else {
			drive = 0;
		}
		// gearIndex is 0 on the first step of a lean and 1 afterwards, so the first step is the
		// smaller one.
		angularVel += ((drive * timeScale) * gearRatios[gearIndex]);
		if (drive == 0) {
			gearIndex = 0;
		} else {
			gearIndex++;
			if (gearIndex > 1) {
				gearIndex = 1;
			}
		}
		// angularVel is held within plus or minus 0x2cae (11438). 0xffffd352 is -0x2cae.
		if (angularVel > 0x2cae) {
			angularVel = 0x2cae;
		}
		if (angularVel < 0xffffd352) {
			angularVel = 0xffffd352;
		}
		int absV = Math.abs(angularVel);
		if (crashing || absV <= 0x2af8) {
			overTiltTicks = 0;
		} else {
			overTiltTicks++;
		}
		tilting = false;
		if (overTiltTicks > 10 && !finishing) {
			tilting = true;
		}
		// After 15 ticks in a row above 11000 the car crashes, and movement is skipped for this
		// tick.
		if (overTiltTicks > 14 && !finishing) {
			crashFlag = true;
			crashing = true;
			crashed = true;
			crashAngularVel = angularVel;
			overTiltTicks = 0;
			boostPending = false;
			slipping = false;
			phase = 14;
			return;
		}
		tiltDeg = (180 * angularVel) / GameCanvas.piFixed;
		// Drag is v²/damping + v/100. A larger tilt lowers damping and so raises drag.
		damping = 4000 - Math.abs(tiltDeg << 5);
		int sq = view.fixedMul(velocity, velocity);
		sq = sq / damping + velocity / 100;
		if (airborne) {
			sq += velocity / 10;
		}
		if (boostPending) {
			direction = 1;
			// A boost raises zoom, the forward force, which then decays by scaleStep per tick back
			// to baseScale.
			zoom = baseScale + 0x28000;
			boostPending = false;
		}
		if (zoom > baseScale) {
			zoom -= scaleStep;
		} else {
			zoom = baseScale;
			slipping = false;
		}
		force = 0;
		if (direction == 1) {
			force = zoom - sq;
		}
		if (direction == -1) {
			force = -(baseScale >> 2) - sq;
			tilting = true;
		}
		if (crashing || finishing || braking) {
			force -= (baseScale >> 2);
		}
		// Position advances using the velocity from before this tick's force is applied.
		trackPos = trackPos + ((3 * velocity) >> 16);
		velocity = velocity + ((force >> 1) * 4);
		lane = trackPos >> 7;
		int slopeFront = trackSlope((byte) 0);
		int slopeRear = trackSlope((byte) 1);
		heading = view.fixedAtan2(slopeFront, slopeRear);
		int angleDiff = heading - angle;
		if (angleDiff > GameCanvas.piFixed || angleDiff < -GameCanvas.piFixed) {
			if (heading < 0) {
				// If heading and angle lie on opposite sides of the wrap, angle is shifted by a
				// full turn before blending and then folded back into plus or minus piFixed.
				angle = ((angle + angle + angle) + heading) + (GameCanvas.piFixed << 1) >> 2;
				angleDiff += GameCanvas.piFixed << 1;
			} else {
				angle += (GameCanvas.piFixed << 1);
				angle = ((angle + angle + angle) + heading) >> 2;
				angleDiff -= GameCanvas.piFixed << 1;
			}
			if (angle > GameCanvas.piFixed) {
				angle -= (GameCanvas.piFixed << 1);
			}
			if (angle < -GameCanvas.piFixed) {
				angle += (GameCanvas.piFixed << 1);
			}
		} else {
			// angle moves a quarter of the way toward heading each tick.
			angle = ((angle + angle + angle) + heading) >> 2;
		}
		lastTarget = heading;
		frontX = view.fixedCos(angle);
		frontY = view.fixedSin(angle);
		// velocity is clamped only after force has been applied and the angles updated, so it
		// never goes below zero.
		if (velocity < 0) {
			velocity = 0;
		}
		if (velocity != 0) {
			int speedInt = velocity >> 15;
			spin -= (9 * ((tiltDeg << 7) * speedInt) >> 6) / 5;
			int travelAngle = angleDiff;
			int lateralForce = 15 * ((speedInt * speedInt >> 6) * travelAngle / pixelsPerDegree) >> 4;
			// Lateral forces within plus or minus 1500 (0x5dc) are ignored as a dead zone.
			if (lateralForce < 0xfffffa24 || lateralForce > 0x5dc) {
				spin -= lateralForce;
			}
		}
		// spin is held within plus or minus 0xa000.
		if (spin > 0xa000) {
			spin = 0xa000;
		}
		if (spin < 0xffff6000) {
			spin = 0xffff6000;
		}
		// angularVel decays toward zero by 1760 per tick without overshooting.
		if (angularVel > 0) {
			angularVel -= 1760;
			if (angularVel < 0) {
				angularVel = 0;
			}
		}
		if (angularVel < 0) {
			angularVel += 1760;
			if (angularVel > 0) {
				angularVel = 0;
			}
		}
		int segA = ((frontSegment(lastSegment) - 4) % view.frameDataA.length);
		int segB = ((frontSegment(lastSegment) - 5) % view.frameDataA.length);
		byte coverageA = view.frameDataA[segA];
		byte coverageB = view.frameDataA[segB];
		airborne = false;
		int i = 0;
		int[] table = view.layoutTable[coverageB];
		// Each curveTable row is read in records of 10 ints; this counts records whose field 7 has
		// bit 0x10 set.
		for (int k = 0; k < table.length; k += 10) {
			int t = table[k + 7];
			if ((t & 0x10) != 0) {
				i++;
			}
		}
		table = view.layoutTable[coverageA];
		for (int k = 0; k < table.length; k += 10) {
			int t = table[k + 7];
			if ((t & 0x10) != 0) {
				i++;
			}
		}
		// Over the threshold, flagged records under the car cause a crash with a white flash; with
		// none, the car only becomes airborne.
		if ((-spin < -crashThreshold) || (-spin > crashThreshold)) {
			if (i > 0) {
				if (!crashing) {
					crashFlag = true;
					crashing = true;
					crashed = true;
					crashAngularVel = angularVel;
					overTiltTicks = 0;
					boostPending = false;
					slipping = false;
					phase = 14;
					flashColor = 0xffffff;
				}
			} else {
				airborne = true;
			}
		}
	}

	public int trackHeight(byte channel) {
		int segOffset = spriteAngle;

		if (recording) {
			// A recording car samples 4 segments (0x200) further ahead.
			segOffset += 0x200;
		}
		return trackHeightAt(channel, segOffset);
	}
	
	public int trackHeightAt(byte channel, int offset) {
		// enemyY holds 3 channels per segment and wraps at its end. Offset 0x1c0 gives segment 3
		// with frac 64, halfway to segment 4.
		int seg = offset >> 7;
		int ht = view.trackPoints.length;

		seg = seg * 3;

		int v1 = view.trackPoints[(seg % ht) + channel];
		int v2 = view.trackPoints[((seg + 3) % ht) + channel];
		int frac = offset & 127;

		return v1 + (((v2 - v1) * frac) >> 7);
	}

	public int trackSlope(byte param1) {
		// Height change over the two segments ahead of spriteAngle.
		return trackHeightAt(param1, spriteAngle + 256) - trackHeightAt(param1, spriteAngle);
	}

	public void recordFrame(int offset, int value) {
		if (writeIndex >= snapshotA.length / 2)
			return;

		int diff = view.trackPoints.length / 3;
		diff <<= 7;

		// The position is wrapped to the track length, that is segment count times 128.
		int xVal = offset % diff;

		// Values are stored shifted right by 8, so sampleSnapshot's shift left by 8 loses the low
		// 8 bits.
		frameBuffer[writeIndex * 2 + 1] = (short) (xVal >> 8);
		frameBuffer[writeIndex * 2 + 2] = (short) (value >> 8);
		writeIndex++;
	}

	public void startReplay(int frames) {
		System.arraycopy(frameBuffer, 0, savedBuffer, 0, frameBuffer.length);

		// Relies on slot 0 having been set, as saveRecording does.
		frameCount = frameBuffer[0];
		replayTime = frames;
		ready = true;
		clearRecording();
	}

	public void saveRecording(int timestamp) {
		frameBuffer[0] = (short) writeIndex;
		System.arraycopy(frameBuffer, 0, snapshotA, 0, frameBuffer.length);
		frameCount = frameBuffer[0];
		useSnapshot = true;
		ready = true;
		stampedTime = timestamp;
		clearRecording();
	}

	public void clearRecording() {
		readIndex = 0;
		writeIndex = 0;
		// Starts at -1 so that the advanceReplay call below reads sub-step 0.
		frameCursor = -1;
		view.levelDone = true;
		hasFrames = true;
		advanceReplay();
	}
	
	public int sampleSnapshot(int index, int stride) {
		// There are 5 interpolated sub-steps per stored frame: index 7 gives frame 1 plus 2/5 of
		// the way to frame 2.
		int basePos = index / 5;
		int offset = index % 5;
		short[] buf = savedBuffer;

		if (useSnapshot) {
			buf = snapshotA;
		}
		if (!hasFrames) {
			return 0;
		}
		if (basePos > frameCount) {
			System.out.println("out of bounds");
			hasFrames = false;
			return 0;
		}
		if (offset == 0) {
			return buf[basePos * 2 + stride + 1] << 8;
		} else {
			int v1 = buf[basePos * 2 + stride + 1] << 8;
			int v2 = buf[(basePos + 1) * 2 + stride + 1] << 8;
			return v1 + ((v2 - v1) * offset) / 5;
		}
	}

	public void advanceReplay() {
		if (ready) {
			frameCursor++;

			// Replay stops once the next stored frame would be beyond the recorded count.
			if (frameCursor / 5 >= frameCount - 1) {
				hasFrames = false;
			}
			startLeft = sampleSnapshot(frameCursor, 0);
			endLeft = sampleSnapshot(frameCursor + 1, 0);
			startRight = sampleSnapshot(frameCursor, 1);
			endRight = sampleSnapshot(frameCursor + 1, 1);
		}
	}

	public final int initialHeight;
	public int renderAngle;
}

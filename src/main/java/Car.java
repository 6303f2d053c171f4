/**
 * Simulates one vehicle along a looping track in integer fixed-point. update steps lean, thrust,
 * drag, velocity, track position, heading and sideways offset from input and the view's track
 * data, and tickAnimations runs the crash and finish sequences. interpolate blends the prev fields
 * copied by saveState with the current values into the render fields, so saveState has to run
 * before each update for the blend to span one tick. A car built with record set stores position
 * and offset pairs and plays them back, and in that mode interpolate reads only the replay. All
 * track sampling goes through renderTrackPos, not trackPos.
 */
public class Car {
	public static int baseThrust = 0x30000;
	/**
	 * thrust falls back toward baseThrust by this step, 1/16 of oneFixed, each update.
	 */
	public static final int thrustDecay = GameCanvas.oneFixed >> 4;
	
	public static final int halfPi = GameCanvas.piFixed >> 1;
	/**
	 * Angle units per half degree; update divides angleDiff by it when scaling the turning force.
	 */
	public static final int halfDegree = halfPi / 180;
	public static final int halfHeight = GameCanvas.piFixed >> 1;
	public static int crashThreshold;
	public int stateIndex;
	public boolean finished;
	public boolean crashing;
	public boolean finishing;
	public boolean braking;
	public int trackPos;
	public int prevTrackPos;
	public int thrust;
	public int lastFrame;
	public int leanInput;
	public int frontX;
	public int prevFrontX;
	public int frontY;
	public int prevFrontY;
	public int lastTarget;
	public int force;
	public boolean boosting;
	public int overLeanTicks;
	public boolean smoking;
	public int flashColor;
	public int velocity;
	public int prevVelocity;
	public int interpVel;
	public int lateral;
	public int prevLateral;
	public int crashLean;
	public int spare;
	public int leanStepIndex;
	public int lean;
	public int dragDivisor;
	public int tilt;
	public int prevTilt;
	public int renderTilt;
	public int leanDeg;
	public int targetHeading;
	public int prevTargetHeading;
	public int interpHeading;
	public int prevLean;
	public int angle;
	public int prevAngle;
	public int renderLean;
	public int renderTrackPos;
	public int lastViewMode;
	public int segmentIndex;
	public boolean crashed;
	public boolean offRoad;
	public boolean crashFlag;
	public int boostRamp;
	public int oneDegree;
	/**
	 * Lean step multipliers indexed by leanStepIndex; the constructor sets them to 1 and 5.
	 */
	public int leanSteps[];
	public int input;
	public int direction;
	public int lastInput;
	public int tiltSaved;
	public boolean boostPending;
	public int replayTime;
	public int renderFrontX;
	public int renderFrontY;
	public boolean pickedBoost;
	/**
	 * Sequence counter. A crash sets it to 14 and tickAnimations counts it down to -9, so the
	 * crash sequence lasts 23 ticks; finishing counts it up to 0x24 (36).
	 */
	public int phase;
	// Recording fields
	public boolean recording;
	public int readIndex;
	public int replayPos;
	public int replayLateral;
	public int nextReplayPos;
	public int nextReplayLateral;
	public int frameCount;
	public int writeIndex;
	public int frameCursor;
	public int renderLateral;
	public long stampedTime;
	public boolean hasReplay;
	public boolean playBestLap;
	public boolean replayPlaying;
	/**
	 * Element 0 holds the frame count once saveRecording writes it. Frame i sits at 2i+1
	 * (position) and 2i+2 (lateral), so 1001 elements hold 500 frames.
	 */
	public short[] recordBuffer;
	public short[] bestLap;
	public short[] playbackBuffer;
	public GameCanvas view;
	public boolean viewChanged;
	public int viewMode;
	public int bounce;
	public int drawX;

	static {
		// |lateral| above this value either crashes or sets offRoad; see the end of update.
		crashThreshold = 34000;
	}

	public Car(boolean record) {
		this.stateIndex = -1;
		this.finished = false;
		this.crashing = false;
		this.finishing = false;
		this.braking = false;
		this.phase = 0;
		this.offRoad = false;
		this.tiltSaved = 0;
		this.segmentIndex = 0;
		this.trackPos = 0;
		this.targetHeading = 0;
		this.direction = 0;
		this.input = 0;
		this.lastInput = 0;
		this.boostPending = false;
		this.pickedBoost = false;
		this.boosting = false;
		this.crashed = false;
		this.crashFlag = false;
		this.boostRamp = 0;
		this.lastViewMode = 0;
		this.overLeanTicks = 0;
		this.flashColor = 0;
		this.velocity = 0;
		this.lateral = 0;
		this.smoking = false;
		this.frontX = 0;
		this.frontY = 0;
		this.tilt = 0;
		this.lean = 0;
		this.force = 0;
		this.angle = 0;
		this.dragDivisor = 4000;
		this.initialHeight = 100;
		this.thrust = Car.baseThrust;
		this.lastFrame = -1;
		this.leanInput = 0;
		this.leanDeg = 0;
		this.lastTarget = 0;
		this.prevLean = 0;
		this.prevTrackPos = 0;
		this.prevVelocity = 0;
		this.prevTargetHeading = 0;
		this.prevLateral = 0;
		this.prevFrontX = 0;
		this.prevFrontY = 0;
		this.prevTilt = 0;
		this.prevAngle = 0;
		this.renderLean = 0;
		this.renderTrackPos = 0;
		this.interpVel = 0;
		this.interpHeading = 0;
		this.renderLateral = 0;
		this.renderFrontX = 0;
		this.renderFrontY = 0;
		this.renderTilt = 0;
		this.renderAngle = 0;
		this.crashLean = 0;
		this.spare = 0;
		this.leanStepIndex = 0;
		// Angles wrap at plus or minus piFixed, so piFixed is half a turn and this gives
		// angle units per degree.
		this.oneDegree = GameCanvas.piFixed / 180;
		this.recording = false;
		this.readIndex = 0;
		this.hasReplay = false;
		this.playBestLap = false;
		this.replayPlaying = true;
		this.leanSteps = (new int[] { 01, 05 });
		this.recording = record;
		// view is read from GameCanvas.instance once, so that field must be set before any Car is
		// built; nearly every method dereferences view.
		this.view = GameCanvas.instance;
		// The three replay buffers exist only for recording cars, and recordFrame, startReplay,
		// saveRecording and sampleReplay use them.
		if (this.recording) {
			this.bestLap = new short[1001];
			this.recordBuffer = new short[1001];
			this.playbackBuffer = new short[1001];
			this.writeIndex = 0;
			this.frameCount = 0;
			this.playBestLap = false;
			this.hasReplay = false;
		}
	}

	/**
	 * Copies the simulated values into the prev fields that interpolate blends from; it leaves the
	 * render fields untouched.
	 */
	public void saveState() {
		prevLean = lean;
		prevTrackPos = trackPos;
		prevVelocity = velocity;
		prevTargetHeading = targetHeading;
		prevLateral = lateral;
		prevFrontX = frontX;
		prevFrontY = frontY;
		prevTilt = tilt;
		prevAngle = angle;
	}

	/**
	 * alpha is a 15-bit fraction of a tick: in the shifted blends below, 0 gives the prev values
	 * and 0x8000 the current ones. For example, prevTrackPos 1000, trackPos 1256 and alpha 0x4000
	 * give renderTrackPos 1000 + (256*16384 >> 15) = 1128.
	 */
	public void interpolate(int alpha) {
		int replayPosNow, replayLateralNow;
		if (recording) {
			// The replay is only advanced while lapNumber is positive.
			if (!hasReplay || !replayPlaying)
				return;
			if (view.lapNumber > 0) {
				replayPosNow = replayPos + view.fixedMul(nextReplayPos - replayPos, alpha);
				replayLateralNow = replayLateral + view.fixedMul(nextReplayLateral - replayLateral, alpha);
				renderTrackPos = replayPosNow;
				renderLateral = replayLateralNow;
				segmentIndex = renderTrackPos >> 7;
				renderLean = 0;
			}
		} else {
			renderLean = prevLean + view.fixedMul(lean - prevLean, alpha);
			interpVel = prevVelocity + view.fixedMul(velocity - prevVelocity, alpha);
			interpHeading = prevTargetHeading + view.fixedMul(targetHeading - prevTargetHeading, alpha);
			
			// Takes a separate path when the step crosses the plus or minus piFixed wrap.
			if ((angle - prevAngle > GameCanvas.piFixed) || (angle - prevAngle < -GameCanvas.piFixed)) {
				// Adding or subtracting a full turn makes the blend go the short way round. The
				// result is not folded back, so renderAngle can lie just outside plus or minus
				// piFixed.
				renderAngle = prevAngle + view.fixedMul(angle - prevAngle + (angle > prevAngle ? -(GameCanvas.piFixed << 1) : GameCanvas.piFixed << 1), alpha);
			} else {
				renderAngle = prevAngle + view.fixedMul(angle - prevAngle, alpha);
			}

			renderLateral = prevLateral + (((lateral - prevLateral) * alpha) >> 15);
			renderTrackPos = prevTrackPos + (((trackPos - prevTrackPos) * alpha) >> 15);
			renderFrontX = prevFrontX + (((frontX - prevFrontX) * alpha) >> 15);
			renderFrontY = prevFrontY + (((frontY - prevFrontY) * alpha) >> 15);
			renderTilt = prevTilt + (((tilt - prevTilt) * alpha) >> 15);
			// Each segment spans 128 position units.
			segmentIndex = renderTrackPos >> 7;
		}
	}

	public void reset() {
		flashColor = 0;
		// Subtraction binds tighter than the shift, so the car starts 7 segments before the end of
		// segmentShapes. With 50 shapes, trackPos is 43 << 7 = 5504.
		trackPos = view.segmentShapes.length - 7 << 7;
		segmentIndex = trackPos >> 7;
		braking = false;
		placeOnTrack();
	}

	/**
	 * The slopes of channels 0 and 1 at renderTrackPos form a direction, scaled to length
	 * oneFixed; a zero length skips the scaling. angle is set straight to the resulting heading,
	 * so no blend from the old angle follows.
	 */
	public void placeOnTrack() {
		frontX = trackSlope((byte) 0);
		frontY = trackSlope((byte) 1);
		tilt = trackSlope((byte) 2);

		int sq = view.fixedMul(frontX, frontX) + view.fixedMul(frontY, frontY);
		int magnitude = view.fixedSqrt(sq);
		if (magnitude != 0) {
			int invMag = view.fixedDiv(GameCanvas.oneFixed, magnitude);
			frontX = view.fixedMul(frontX, invMag);
			frontY = view.fixedMul(frontY, invMag);
		}
		targetHeading = view.fixedAtan2(frontX, frontY);
		angle = targetHeading;
	}

	public int frontSegment(int mode) {
		lastViewMode = mode;
		// 0x2c0 is 5.5 segments ahead, and 6.5 when mode is 0. With renderTrackPos 0 it returns 5,
		// or 6 for mode 0.
		int ahead = 0x2c0 + renderTrackPos;
		if (mode == 0) {
			ahead += 0x80;
		}
		return ahead >> 7;
	}

	public void tickAnimations() {
		if (boosting) {
			boostRamp++;
			// boostRamp moves by one per tick and stays within 0..20.
			if (boostRamp > 20) {
				boostRamp = 20;
			}
		} else {
			boostRamp--;
			if (boostRamp < 0) {
				boostRamp = 0;
			}
		}
		// Input is cut and direction set to -1, so update applies reverse force and smoke during
		// the sequence. At its end, velocity, lean and lateral are zeroed and finished is raised.
		if (crashing) {
			input = 0;
			direction = -1;
			phase--;
			pickedBoost = false;
			thrust = baseThrust;
			if (phase == -9) {
				velocity = 0;
				lean = 0;
				lateral = 0;
				phase = 0;
				crashing = false;
				finished = true;
			}
		}
		if (finishing) {
			input = 0;
			direction = -1;
			phase++;
			pickedBoost = false;
			thrust = baseThrust;
			if (phase == 0x24) {
				velocity = 0;
				lean = 0;
				lateral = 0;
				phase = 0;
				finishing = false;
				finished = true;
			}
		}
	}

	public void update() {
		if (velocity != 0) {
			// A stationary car takes no lean input.
			leanInput = input * 2;
		} else {
			leanInput = 0;
		}
		// leanStepIndex is 0 on the first step of a lean and 1 afterwards, so the first step is the
		// smaller one.
		lean += ((leanInput * oneDegree) * leanSteps[leanStepIndex]);
		if (leanInput == 0) {
			leanStepIndex = 0;
		} else {
			leanStepIndex++;
			if (leanStepIndex > 1) {
				leanStepIndex = 1;
			}
		}
		// lean is held within plus or minus 0x2cae (11438). 0xffffd352 is -0x2cae.
		if (lean > 0x2cae) {
			lean = 0x2cae;
		}
		if (lean < 0xffffd352) {
			lean = 0xffffd352;
		}
		// overLeanTicks counts consecutive ticks with |lean| above 0x2af8 (11000). Smoke starts on
		// the 11th such tick, and the 15th triggers a crash that returns before any movement that
		// tick.
		int absV = Math.abs(lean);
		if (crashing || absV <= 0x2af8) {
			overLeanTicks = 0;
		} else {
			overLeanTicks++;
		}
		smoking = false;
		if (overLeanTicks > 10 && !finishing) {
			smoking = true;
		}
		if (overLeanTicks > 14 && !finishing) {
			crashFlag = true;
			crashing = true;
			crashed = true;
			crashLean = lean;
			overLeanTicks = 0;
			boostPending = false;
			pickedBoost = false;
			phase = 14;
			return;
		}
		// leanDeg converts lean to degrees, taking piFixed as 180. With leanDeg 30, dragDivisor is
		// 4000 - 960 = 3040.
		leanDeg = (180 * lean) / GameCanvas.piFixed;
		// Drag is v²/dragDivisor + v/100. A larger leanDeg lowers dragDivisor and so raises drag.
		dragDivisor = 4000 - Math.abs(leanDeg << 5);
		int drag = view.fixedMul(velocity, velocity);
		drag = drag / dragDivisor + velocity / 100;
		if (offRoad) {
			drag += velocity / 10;
		}
		if (boostPending) {
			direction = 1;
			// A boost raises thrust, the forward force, which then decays by thrustDecay per tick back
			// to baseThrust.
			thrust = baseThrust + 0x28000;
			boostPending = false;
		}
		// Above baseThrust, thrust falls by thrustDecay each tick. Once it is at or below
		// baseThrust, it is snapped back and pickedBoost is cleared.
		if (thrust > baseThrust) {
			thrust -= thrustDecay;
		} else {
			thrust = baseThrust;
			pickedBoost = false;
		}
		// direction 1 drives forward and -1 pushes back with a quarter of baseThrust. 0 leaves
		// force at zero with no drag at all. Any of crashing, finishing or braking subtracts one
		// further quarter of baseThrust.
		force = 0;
		if (direction == 1) {
			force = thrust - drag;
		}
		if (direction == -1) {
			force = -(baseThrust >> 2) - drag;
			smoking = true;
		}
		if (crashing || finishing || braking) {
			force -= (baseThrust >> 2);
		}
		// Position advances with the previous tick's velocity, before force changes it: velocity
		// 0x10000 moves trackPos by 3. The velocity step is twice force with its low bit dropped.
		trackPos = trackPos + ((3 * velocity) >> 16);
		velocity = velocity + ((force >> 1) * 4);
		segmentIndex = trackPos >> 7;
		int slopeFront = trackSlope((byte) 0);
		int slopeRear = trackSlope((byte) 1);
		targetHeading = view.fixedAtan2(slopeFront, slopeRear);
		int angleDiff = targetHeading - angle;
		if (angleDiff > GameCanvas.piFixed || angleDiff < -GameCanvas.piFixed) {
			if (targetHeading < 0) {
				// If targetHeading and angle lie on opposite sides of the wrap, angle is shifted by a
				// full turn before blending and then folded back into plus or minus piFixed.
				angle = ((angle + angle + angle) + targetHeading) + (GameCanvas.piFixed << 1) >> 2;
				// angleDiff is shifted by a full turn too, so later steps see the short-way
				// difference. With angle 0.9*piFixed and targetHeading -0.9*piFixed, angleDiff
				// -1.8*piFixed becomes 0.2*piFixed and angle becomes (2.7 - 0.9 + 2)/4 =
				// 0.95*piFixed.
				angleDiff += GameCanvas.piFixed << 1;
			} else {
				angle += (GameCanvas.piFixed << 1);
				angle = ((angle + angle + angle) + targetHeading) >> 2;
				angleDiff -= GameCanvas.piFixed << 1;
			}
			if (angle > GameCanvas.piFixed) {
				angle -= (GameCanvas.piFixed << 1);
			}
			if (angle < -GameCanvas.piFixed) {
				angle += (GameCanvas.piFixed << 1);
			}
		} else {
			// angle moves a quarter of the way toward targetHeading each tick.
			angle = ((angle + angle + angle) + targetHeading) >> 2;
		}
		lastTarget = targetHeading;
		frontX = view.fixedCos(angle);
		frontY = view.fixedSin(angle);
		// Clipping at zero keeps the car from reversing; the position step at the top of the next
		// tick sees the clipped value.
		if (velocity < 0) {
			velocity = 0;
		}
		if (velocity != 0) {
			// speedInt is velocity >> 15. Lean subtracts from lateral in proportion to leanDeg
			// times speed. The heading change adds lateralForce only outside a dead zone of plus
			// or minus 1500: 0xfffffa24 is -1500 and 0x5dc is 1500.
			int speedInt = velocity >> 15;
			lateral -= (9 * ((leanDeg << 7) * speedInt) >> 6) / 5;
			int travelAngle = angleDiff;
			int lateralForce = 15 * ((speedInt * speedInt >> 6) * travelAngle / halfDegree) >> 4;
			if (lateralForce < 0xfffffa24 || lateralForce > 0x5dc) {
				lateral -= lateralForce;
			}
		}
		// lateral is held within plus or minus 0xa000.
		if (lateral > 0xa000) {
			lateral = 0xa000;
		}
		if (lateral < 0xffff6000) {
			lateral = 0xffff6000;
		}
		// lean decays toward zero by 1760 per tick without overshooting.
		if (lean > 0) {
			lean -= 1760;
			if (lean < 0) {
				lean = 0;
			}
		}
		if (lean < 0) {
			lean += 1760;
			if (lean > 0) {
				lean = 0;
			}
		}
		// The car's segments are 4 and 5 before the lookahead of frontSegment, using the view mode
		// last passed to it; % wraps indices past the end of segmentShapes.
		int frontIndex = ((frontSegment(lastViewMode) - 4) % view.segmentShapes.length);
		int rearIndex = ((frontSegment(lastViewMode) - 5) % view.segmentShapes.length);
		byte frontShape = view.segmentShapes[frontIndex];
		byte rearShape = view.segmentShapes[rearIndex];
		offRoad = false;
		int wallCount = 0;
		int[] table = view.shapeQuads[rearShape];
		// Each shapeQuads row is read in records of 10 ints; this counts records whose field 7 has
		// bit 0x10 set.
		for (int k = 0; k < table.length; k += 10) {
			int flags = table[k + 7];
			if ((flags & 0x10) != 0) {
				wallCount++;
			}
		}
		table = view.shapeQuads[frontShape];
		for (int k = 0; k < table.length; k += 10) {
			int flags = table[k + 7];
			if ((flags & 0x10) != 0) {
				wallCount++;
			}
		}
		// Over the threshold, flagged records under the car cause a crash with a white flash; with
		// none, only offRoad is set.
		if ((-lateral < -crashThreshold) || (-lateral > crashThreshold)) {
			if (wallCount > 0) {
				// The guard keeps an ongoing crash from restarting its phase.
				if (!crashing) {
					crashFlag = true;
					crashing = true;
					crashed = true;
					crashLean = lean;
					overLeanTicks = 0;
					boostPending = false;
					pickedBoost = false;
					phase = 14;
					flashColor = 0xffffff;
				}
			} else {
				offRoad = true;
			}
		}
	}

	public int trackSample(byte channel) {
		int segOffset = renderTrackPos;

		if (recording) {
			// A recording car samples 0x200, four segments, further ahead.
			segOffset += 0x200;
		}
		return trackSampleAt(channel, segOffset);
	}
	
	public int trackSampleAt(byte channel, int offset) {
		// trackPoints holds 3 channels per segment and wraps at its end. Offset 0x1c0 gives segment 3
		// with frac 64, halfway to segment 4.
		int seg = offset >> 7;
		int ht = view.trackPoints.length;

		seg = seg * 3;

		// channel is added after the wrap, so each read stays within one segment's three entries.
		int v1 = view.trackPoints[(seg % ht) + channel];
		int v2 = view.trackPoints[((seg + 3) % ht) + channel];
		int frac = offset & 127;

		return v1 + (((v2 - v1) * frac) >> 7);
	}

	public int trackSlope(byte channel) {
		// Height change over the two segments ahead of renderTrackPos.
		return trackSampleAt(channel, renderTrackPos + 256) - trackSampleAt(channel, renderTrackPos);
	}

	public void recordFrame(int pos, int sideOffset) {
		// Once 500 frames are stored, further calls are ignored. pos is wrapped to the track
		// length, segments times 128: with 300 trackPoints that is 12800, so pos 13056 becomes 256
		// and is stored as 1.
		if (writeIndex >= bestLap.length / 2)
			return;

		int trackLength = view.trackPoints.length / 3;
		trackLength <<= 7;

		int wrappedPos = pos % trackLength;

		// Values are stored shifted right by 8, so sampleReplay's shift left by 8 loses the low
		// 8 bits.
		recordBuffer[writeIndex * 2 + 1] = (short) (wrappedPos >> 8);
		recordBuffer[writeIndex * 2 + 2] = (short) (sideOffset >> 8);
		writeIndex++;
	}

	public void startReplay(int lapTime) {
		// The whole buffer, element 0 included, is copied, and frameCount comes from that element.
		System.arraycopy(recordBuffer, 0, playbackBuffer, 0, recordBuffer.length);

		frameCount = recordBuffer[0];
		replayTime = lapTime;
		hasReplay = true;
		clearRecording();
	}

	public void saveRecording(int lapTime) {
		// The frame count goes into element 0 before the copy. playBestLap makes sampleReplay read
		// bestLap from then on.
		recordBuffer[0] = (short) writeIndex;
		System.arraycopy(recordBuffer, 0, bestLap, 0, recordBuffer.length);
		frameCount = recordBuffer[0];
		playBestLap = true;
		hasReplay = true;
		stampedTime = lapTime;
		clearRecording();
	}

	/**
	 * frameCursor -1 makes the advanceReplay call below load tick index 0 and its successor.
	 */
	public void clearRecording() {
		readIndex = 0;
		writeIndex = 0;
		frameCursor = -1;
		view.levelDone = true;
		replayPlaying = true;
		advanceReplay();
	}
	
	/**
	 * index counts ticks, five per stored frame. Index 12 reads frames 2 and 3 and returns v1 +
	 * (v2 - v1) * 2 / 5, with stored values shifted back left by 8. It returns 0 when playback has
	 * stopped or basePos exceeds frameCount, and the latter also stops playback.
	 */
	public int sampleReplay(int index, int channel) {
		int basePos = index / 5;
		int offset = index % 5;
		short[] buf = playbackBuffer;

		if (playBestLap) {
			buf = bestLap;
		}
		if (!replayPlaying) {
			return 0;
		}
		if (basePos > frameCount) {
			System.out.println("out of bounds");
			replayPlaying = false;
			return 0;
		}
		if (offset == 0) {
			return buf[basePos * 2 + channel + 1] << 8;
		} else {
			int v1 = buf[basePos * 2 + channel + 1] << 8;
			int v2 = buf[(basePos + 1) * 2 + channel + 1] << 8;
			return v1 + ((v2 - v1) * offset) / 5;
		}
	}

	public void advanceReplay() {
		if (hasReplay) {
			frameCursor++;

			// replayPlaying is cleared before sampling, so the call that reaches the end sets all
			// four replay values to 0.
			if (frameCursor / 5 >= frameCount - 1) {
				replayPlaying = false;
			}
			replayPos = sampleReplay(frameCursor, 0);
			nextReplayPos = sampleReplay(frameCursor + 1, 0);
			replayLateral = sampleReplay(frameCursor, 1);
			nextReplayLateral = sampleReplay(frameCursor + 1, 1);
		}
	}

	public final int initialHeight;
	public int renderAngle;
}

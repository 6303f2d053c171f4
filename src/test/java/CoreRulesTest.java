/*
 * Checks the record store, fixed-point math, text-table parsing and Car's crash, boost and replay
 * rules against one canvas loaded with the t1 track. setUp must finish before any Car is built,
 * because every Car uses that canvas.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, through GameCanvas's and Car's own code. */
public class CoreRulesTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void setUp() {
		MidpTestSupport.init();
		canvas = new GameCanvas(null);
		canvas.trackData = canvas.readResource("/t1.trk");
		canvas.prepareTrack();
		// Car's constructor copies GameCanvas.instance into view, so this must be set before car()
		// or new Car runs.
		GameCanvas.instance = canvas;
	}

	@Test
	public void recordStoreFileSystem() {
		// These asserts expect putRecord and deleteRecord to return false on success. They expect
		// true when the name is absent, or when 0x20000 bytes, more than the 0x14000 given to
		// initRMS, leave nothing stored.
		assertTrue(canvas.initRMS(0x14000) > 0);
		assertFalse(canvas.putRecord("a.dat", new byte[] { 1, 2, 3 }));
		assertArrayEquals(new byte[] { 1, 2, 3 }, canvas.getRecord("a.dat"));
		assertFalse(canvas.putRecord("a.dat", new byte[] { 9 }));
		assertArrayEquals(new byte[] { 9 }, canvas.getRecord("a.dat"));
		assertFalse(canvas.deleteRecord("a.dat"));
		assertNull(canvas.getRecord("a.dat"));
		assertTrue(canvas.deleteRecord("a.dat"));
		assertTrue(canvas.putRecord("big.dat", new byte[0x20000]));
		assertNull(canvas.getRecord("big.dat"));
	}

	@Test
	public void fixedPoint() {
		int one = GameCanvas.oneFixed;
		assertEquals(6 * one, GameCanvas.fixedMul(3 * one, 2 * one));
		assertEquals(one / 2, GameCanvas.fixedDiv(one, 2 * one));
		assertEquals(0, GameCanvas.fixedSin(0));
		assertEquals(one, GameCanvas.fixedSin(GameCanvas.piFixed / 2), one / 100);
		assertEquals(-one, GameCanvas.fixedCos(GameCanvas.piFixed), one / 100);
	}

	@Test
	public void textTables() throws Exception {
		String[][] t = canvas.parseTextTable("uno\n{a|b}\n".getBytes("UTF-8"));
		assertArrayEquals(new String[] { "uno" }, t[0]);
		assertArrayEquals(new String[] { "a", "b" }, t[1]);
	}

	Car car() {
		Car car = new Car(false);
		car.reset();
		return car;
	}

	@Test
	public void overLeanCrashes() {
		Car car = car();
		car.velocity = 100000;
		car.input = 1;
		car.update();
		// The first step of a lean is the smaller one; each tick then decays lean by 1760.
		assertEquals(Math.max(0, 2 * car.oneDegree - 1760), car.lean);
		// Later ticks add the larger step before the 1760 decay. update crashes once lean stays
		// above 11000 for 15 ticks in a row, and 30 ticks bound the wait.
		for (int i = 0; i < 30 && !car.crashing; i++) {
			car.input = 1;
			car.saveState();
			car.update();
		}
		assertTrue(car.crashing);
		assertTrue(car.crashFlag);
	}

	@Test
	public void thrownOutCrashesOnlyAtTheWalls() {
		Car car = car();
		// frontSegment reads renderTrackPos: 90 << 7 gives 96, so the wall check reads segments 92
		// and 91. Velocity stays 0, so lateral keeps its 35000, over crashThreshold.
		car.renderTrackPos = 90 << 7;
		car.lateral = Car.crashThreshold + 1000;
		car.update();
		assertTrue(car.crashing);
		assertEquals(0xffffff, car.flashColor);
		car = car();
		// Here segments 152 and 151 must have no flagged record, so the same lateral only sets
		// offRoad.
		car.renderTrackPos = 150 << 7;
		car.lateral = Car.crashThreshold + 1000;
		car.update();
		assertFalse(car.crashing);
		assertTrue(car.offRoad);
	}

	@Test
	public void boostDecays() {
		Car car = car();
		car.boostPending = true;
		car.pickedBoost = true;
		car.update();
		assertEquals(1, car.direction);
		assertEquals(Car.baseThrust + 0x28000 - Car.thrustDecay, car.thrust);
		// The last tick finds thrust already at baseThrust, and so takes the branch that clears
		// pickedBoost.
		for (int i = 0; i < 0x28000 / Car.thrustDecay; i++) {
			car.update();
		}
		assertEquals(Car.baseThrust, car.thrust);
		assertFalse(car.pickedBoost);
	}

	@Test
	public void recordedLapReplays() {
		Car recorder = new Car(true);
		for (int i = 0; i < 10; i++) {
			recorder.recordFrame(1000 + i * 512, i * 256);
		}
		recorder.saveRecording(1234);
		Car ghost = new Car(true);
		ghost.recordBuffer = (short[]) recorder.bestLap.clone();
		ghost.startReplay(1234);
		assertTrue(ghost.hasReplay);
		assertEquals(1000 >> 8 << 8, ghost.replayPos);
		for (int i = 0; i < 5; i++) {
			ghost.advanceReplay();
		}
		// Five sub-steps make one stored frame, so cursor 5 reads frame 1 exactly: 1512 >> 8 is 5,
		// which reads back as 1280.
		assertEquals(1512 >> 8 << 8, ghost.replayPos);
		assertEquals(256, ghost.replayLateral);
		// Playback stops at cursor 45, where 45 / 5 reaches frameCount - 1 = 9.
		for (int i = 0; i < 50; i++) {
			ghost.advanceReplay();
		}
		assertFalse(ghost.replayPlaying);
	}
}

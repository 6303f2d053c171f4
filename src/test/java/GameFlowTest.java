/*
 * Runs the whole midlet in the emulator and drives it only through keyPressed and keyReleased. It
 * then polls the canvas's state, menuScreen, currentScreen and message fields with sleeps until
 * they match or a bound runs out. The helpers build on each other: press sends one key, choose
 * moves to a menu row and startRace walks the menus into a race. raceThreeLaps then drives that
 * race to the result screen, and the ghostMoved field carries what it saw back to the rival test.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The game as Game starts it in the MIDP host, driven through the canvas's key events. */
public class GameFlowTest {
	static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	Game game;
	GameCanvas canvas;

	@Before
	public void start() throws Exception {
		game = MidpTestSupport.start(Game.class);
		canvas = game.canvas;
		await(12, 0);
	}

	@After
	public void stop() throws Exception {
		if (!canvas.exitRequested) {
			MidpTestSupport.stop(game);
		}
		Thread.sleep(500);
	}

	/** Waits up to 30 s for the state machine to reach state with menu screen open. */
	void await(int state, int screen) throws Exception {
		// Polls every 50 ms, up to 600 times, and only then asserts, so a timeout shows which of
		// the three fields differs.
		for (int i = 0; i < 600 && !(canvas.state == state && canvas.menuScreen == screen && canvas.currentScreen == 22); i++) {
			Thread.sleep(50);
		}
		assertEquals(state, canvas.state);
		assertEquals(screen, canvas.menuScreen);
		assertEquals(22, canvas.currentScreen);
	}

	void awaitMessage() throws Exception {
		for (int i = 0; i < 200 && canvas.currentScreen != 33; i++) {
			Thread.sleep(50);
		}
		assertEquals(33, canvas.currentScreen);
	}

	/** Answers each box with fire until the state machine reaches state. */
	void closeMessages(int state) throws Exception {
		// FIRE is pressed only while a box (currentScreen 33) shows; other screens between boxes
		// are just waited out.
		for (int i = 0; i < 300 && canvas.state != state; i++) {
			if (canvas.currentScreen == 33) {
				press(FIRE);
			}
			Thread.sleep(50);
		}
		assertEquals(state, canvas.state);
	}

	void press(int key) throws Exception {
		canvas.keyPressed(key);
		// The sleeps give the running game time to act on each event, since the test sees results
		// only by polling.
		Thread.sleep(150);
		canvas.keyReleased(key);
		Thread.sleep(150);
	}

	/** Main menu rows: 0 play, 1 online, 2 sound, 3 vibration, 4 help, 5 about, 6 news, 7 exit. */
	void choose(int row) throws Exception {
		// Relies on DOWN reaching the row; rows wrap, as UP twice from row 1 landing on row 7
		// shows.
		while (canvas.selectedRow != row) {
			press(DOWN);
		}
		press(FIRE);
	}

	@Test
	public void startsToMainMenuAndOpensHelp() throws Exception {
		assertEquals(8, canvas.rowData.length);
		assertEquals(canvas.menuTexts[0][0], canvas.rowTexts[0][0]);
		press(DOWN);
		assertEquals(1, canvas.selectedRow);
		press(UP);
		press(UP);
		assertEquals(7, canvas.selectedRow);
		choose(4);
		await(12, 2);
		assertEquals(3, canvas.layoutType);
		press(RIGHT_SOFT);
		await(12, 0);
	}

	@Test
	public void soundToggleIsKept() throws Exception {
		boolean sound = canvas.soundOn;
		choose(2);
		assertEquals(!sound, canvas.soundOn);
		assertEquals(sound ? 0 : 1, canvas.getSelectedValue());
		// Overwriting soundOn before loadSettings shows that the toggled value comes back from
		// storage, not from the field.
		canvas.saveSettings();
		canvas.soundOn = sound;
		canvas.loadSettings();
		assertEquals(!sound, canvas.soundOn);
	}

	@Test
	public void exitAsksAndEndsOnYes() throws Exception {
		choose(7);
		awaitMessage();
		// RIGHT_SOFT declines and the menu returns without exitRequested; the cursor stays on row
		// 7, so FIRE asks again.
		press(RIGHT_SOFT);
		await(12, 0);
		assertFalse(canvas.exitRequested);
		press(FIRE);
		awaitMessage();
		press(LEFT_SOFT);
		// LEFT_SOFT accepts; boxes up to state 482 are answered with FIRE, FIRE on the last box
		// sets exitRequested, and stop then skips destroyApp.
		closeMessages(482);
		awaitMessage();
		press(FIRE);
		for (int i = 0; i < 100 && !canvas.exitRequested; i++) {
			Thread.sleep(50);
		}
		assertTrue(canvas.exitRequested);
		assertNotNull(canvas.accessPrefs(null));
	}

	@Test
	public void demoTourComesBackToTheMenu() throws Exception {
		choose(6);
		await(500, 12);
		for (int i = 0; i < 600 && canvas.state != 504; i++) {
			Thread.sleep(50);
		}
		awaitMessage();
		// The box's first line must equal help text 5 wrapped to dialogWidth - 8 with menuFont.
		assertEquals(canvas.splitLines(canvas.helpTexts[5][0], canvas.dialogWidth - 8, canvas.menuFont)[0], canvas.messageLines[0]);
		press(FIRE);
		await(12, 0);
	}

	@Test
	public void onlineShowsTheDemoReply() throws Exception {
		choose(1);
		awaitMessage();
		press(LEFT_SOFT);
		for (int i = 0; i < 100 && canvas.messageKind == 2 || canvas.messageLines == null; i++) {
			Thread.sleep(50);
		}
		assertEquals(canvas.splitLines(canvas.helpTexts[1][0], canvas.dialogWidth - 8, canvas.menuFont)[0], canvas.messageLines[0]);
		press(FIRE);
		await(12, 0);
		// Row 1 of the play submenu (60, 7) also opens a box, and answering it returns to that
		// submenu.
		choose(0);
		await(60, 7);
		choose(1);
		awaitMessage();
		press(LEFT_SOFT);
		Thread.sleep(500);
		press(FIRE);
		await(60, 7);
	}

	void startRace(int trackMenuRow) throws Exception {
		choose(0);
		await(60, 7);
		choose(0);
		await(70, 8);
		choose(trackMenuRow);
		await(91, 9);
		press(FIRE);
		// State 22 is the one raceThreeLaps treats as racing.
		for (int i = 0; i < 300 && canvas.state != 22; i++) {
			Thread.sleep(50);
		}
		assertEquals(22, canvas.state);
	}

	@Test
	public void pauseContinueAndQuit() throws Exception {
		startRace(0);
		press(LEFT_SOFT);
		await(22, 1);
		// FIRE on the pause menu's first row resumes: currentScreen 0 while state stays 22. Row 4
		// and LEFT_SOFT on its box lead to state 21.
		press(FIRE);
		Thread.sleep(300);
		assertEquals(0, canvas.currentScreen);
		assertEquals(22, canvas.state);
		press(LEFT_SOFT);
		await(22, 1);
		choose(4);
		awaitMessage();
		press(LEFT_SOFT);
		await(21, 0);
	}

	boolean ghostMoved;

	/** Holds the throttle for three laps, skipping most of each; returns whether a pickup boosted. */
	boolean raceThreeLaps() throws Exception {
		assertTrue(canvas.raceTime < 0);
		int start = canvas.player.trackPos;
		canvas.keyPressed(50);
		// trackPoints holds three channels per segment, so this is the segment count, added below
		// in 128-unit track positions while key 50 is held.
		int samples = canvas.trackPoints.length / 3;
		int laps = 0;
		boolean boosted = false;
		int ghostStart = canvas.ghost.renderTrackPos;
		ghostMoved = false;
		for (int i = 0; i < 1200 && canvas.state == 22; i++) {
			Thread.sleep(50);
			boosted |= canvas.player.pickedBoost;
			ghostMoved |= canvas.ghost.renderTrackPos != ghostStart;
			// Only the first sighting of each new lap below 4, outside the finish phase, moves the
			// player.
			if (canvas.lapNumber > laps && canvas.lapNumber < 4 && canvas.finishPhase == 0) {
				laps = canvas.lapNumber;
				assertTrue(canvas.player.trackPos > start);
				// Each lap goes on a few samples before the line, ahead of the pickup.
				canvas.player.trackPos += (samples - 24) << 7;
			}
		}
		canvas.keyReleased(50);
		await(101, 10);
		assertEquals(3, canvas.lapNumber);
		return boosted;
	}

	@Test
	public void raceFinishesSavesTheRecordAndRacesItsGhost() throws Exception {
		startRace(1);
		assertNull(canvas.getRecord("t1.ply"));
		// The race must see pickedBoost at least once and must leave t1.ply saved by state 107.
		assertTrue(raceThreeLaps());
		press(FIRE);
		for (int i = 0; i < 200 && canvas.state != 107; i++) {
			Thread.sleep(50);
		}
		assertNotNull(canvas.getRecord("t1.ply"));
		int time = canvas.recordBestTimes[canvas.findSlot(1)];
		assertTrue(time > 0);
		closeMessages(12);
		startRace(1);
		// A second race on the same row uses the time just saved as ghostTime.
		assertEquals(time, canvas.ghostTime);
		assertTrue(canvas.ghost.hasReplay);
	}

	@Test
	public void rivalGhostRidesAndIsBeaten() throws Exception {
		int slot = canvas.findSlot(1);
		startRace(0);
		// Row 0 races the rival kept in the slot that findSlot(1) returns; its ghost must move,
		// and the result text is menu text 39.
		assertEquals(canvas.recordGhostNames[slot], canvas.ghostName);
		assertEquals(canvas.recordGhostTimes[slot], canvas.ghostTime);
		assertTrue(canvas.ghost.hasReplay);
		raceThreeLaps();
		assertTrue(ghostMoved);
		assertEquals(canvas.menuTexts[39][0], canvas.bodyLines[0]);
	}

	@Test
	public void rivalRaceLostLeadsBackToTheMenu() throws Exception {
		int slot = canvas.findSlot(1);
		int time = canvas.recordBestTimes[slot];
		byte[] saved = canvas.getRecord("t1.ply");
		// A rival time of 2000 makes the result menu text 40, and neither t1.ply nor the slot's
		// best time is overwritten.
		canvas.recordGhostTimes[slot] = 2000;
		startRace(0);
		raceThreeLaps();
		assertEquals(canvas.menuTexts[40][0], canvas.bodyLines[0]);
		press(FIRE);
		closeMessages(12);
		assertArrayEquals(saved, canvas.getRecord("t1.ply"));
		assertEquals(time, canvas.recordBestTimes[slot]);
	}
}

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GameFlowTest {
	Game game;
	GameCanvas canvas;

	@Before
	public void start() throws Exception {
		game = MidpTestSupport.start(Game.class);
		canvas = game.canvas;
	}

	@After
	public void stop() throws Exception {
		MidpTestSupport.stop(game);
	}

	/** Waits up to 20 s for the state machine to reach state and the screen to be shown. */
	void await(int state, int screen) throws Exception {
		for (int i = 0; i < 400 && !(canvas.menuDepth == state && canvas.fileIndexA == screen && canvas.currentScreen == 22); i++) {
			Thread.sleep(50);
		}
		assertEquals(state, canvas.menuDepth);
		assertEquals(screen, canvas.fileIndexA);
	}

	void press(int key) throws Exception {
		canvas.keyPressed(key);
		Thread.sleep(150);
		canvas.keyReleased(key);
		Thread.sleep(150);
	}

	@Test
	public void startsToMainMenu() throws Exception {
		await(12, 0);
		assertEquals(8, canvas.itemData.length);
		assertEquals(canvas.menuTexts[0][0], canvas.colorNames[0][0]);
	}
}

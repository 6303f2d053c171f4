import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet implements Runnable {
	public GameCanvas canvas;
	public String hashId = null;
	public int memoryBefore;
	public int memoryAfter;
	public static byte replyPayload[];
	public static boolean replyReady = false;
	public static boolean requestPending = false;
	private String requestUrl;
	private byte[] requestData;
	private int requestCount;

	/**
	 * Free memory is sampled after a gc on both sides of creating the canvas, so the difference
	 * between memoryBefore and memoryAfter roughly reflects what the canvas allocated.
	 */
	public Game() {
		System.gc();
		memoryBefore = (int) Runtime.getRuntime().freeMemory();

		try {
			// HashId is optional; if it is missing or rejected, hashId stays null and null is
			// passed to setHashId.
			hashId = getAppProperty("HashId");
		} catch (IllegalArgumentException e) {

		}
		BuildInfo.setHashId(hashId);
		canvas = new GameCanvas(this);
		System.gc();
		memoryAfter = (int) Runtime.getRuntime().freeMemory();
		BuildInfo buildinfo = BuildInfo.getInstance();
		buildinfo.loadBuildNumber();
		Display.getDisplay(this).setCurrent(canvas);
		// The canvas drives its own loop on a separate thread, started only after it has been made
		// current.
		Thread thread = new Thread(canvas);
		thread.start();
	}

	public void startApp() {
		DebugLog.log(" -+- startApp()");
		Display.getDisplay(this).setCurrent(canvas);
		canvas.hidden = false;
	}

	public void pauseApp() {
		DebugLog.log(" -+- pauseApp()");
		canvas.hidden = true;
	}

	public void destroyApp(boolean unconditional) {

		canvas.exitRequested = true;
		notifyDestroyed();
	}

	/**
	 * Each call counts up requestCount, clears replyReady and raises requestPending.
	 */
	public void setPayload(String url, byte data[]) {
		requestUrl = url;
		requestData = data;
		requestCount++;
		replyReady = false;
		requestPending = true;
	}

	public void run() {
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bas);

		try {
			dos.writeInt(99);

			dos.writeUTF(canvas.helpTexts[1][0]);
		} catch (Exception e) {

		}

		// This runs even when a write failed, so the payload may hold only the bytes written
		// before the failure; replyReady is still set.
		replyPayload = bas.toByteArray();
		replyReady = true;
	}
}

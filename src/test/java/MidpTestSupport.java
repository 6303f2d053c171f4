import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots MicroEmulator's MIDP implementation once per JVM, headless: default device (canvas
 * 176x176, 176x220 in full screen mode), in-memory RecordStore, no window.
 */
public final class MidpTestSupport {
	static {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--quiet" });
	}

	private MidpTestSupport() {
	}

	/** Call first (e.g. in @BeforeClass) in tests that use MIDP without start(). */
	public static void init() {
	}

	/** Creates a MIDlet inside the emulator, makes it current and calls its startApp. */
	public static <T extends MIDlet> T start(Class<T> type) throws Exception {
		MIDletBridge.setThreadMIDletContext(null);
		try {
			T midlet = type.newInstance();
			MIDletBridge.getMIDletAccess(midlet).startApp();
			return midlet;
		} finally {
			MIDletBridge.setThreadMIDletContext(null);
		}
	}

	/** Calls destroyApp(true) the way the emulator does. */
	public static void stop(MIDlet midlet) throws Exception {
		MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
	}
}

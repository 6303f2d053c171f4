/*
 * Keeps a scrolling text log. log always prints to standard output, and once init has sized lines
 * to screen-height rows of the small font, it wraps each message to screen width and pushes the
 * lines in at the bottom, dropping the oldest. render clears the screen and draws the stored lines
 * in white; it reads lines without a null check, so init must run first.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class DebugLog {

	public static String[] lines;

	public static boolean visible;
	
	public static GameCanvas canvas;
	public static Font font;

	static {
		visible = false;
	}

	public DebugLog() {
	}

	public static synchronized void init(GameCanvas c) {
		canvas = c;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lines = new String[canvas.screenHeight / font.getHeight()];
	}

	public static synchronized void log(String s) {
		System.out.println(s);
		if (lines != null) {
			String ns[] = canvas.splitLines(s, canvas.screenWidth, font);
			for (int idx = 0; idx < ns.length; idx++) {
				for (int idx2 = 1; idx2 < lines.length; idx2++) {
					lines[idx2 - 1] = lines[idx2];
				}
				lines[lines.length - 1] = ns[idx];
			}
		}
	}

	public static synchronized void render(GameCanvas c, Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, c.screenWidth, c.screenHeight);
		g.fillRect(0, 0, c.screenWidth, c.screenHeight);
		g.setFont(font);
		int y = 0;

		g.setColor(0xffffff);
		for (int idx = 0; idx < lines.length; idx++) {
			if (lines[idx] != null) {
				g.drawString(lines[idx], 0, y, 20);
				y += font.getHeight();
			}
		}
	}
}

// Plain stand-in for the maker's 'more games' promotion module (an ad service, not rebuilt).
// It shows the screen's title and one link: the .jad's MoreGames-URL property.

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Keeps the title from enter, returns true on key 26 to close, stores the MIDlet's MoreGames-URL
 * property in pendingUrl on key 25, and paints a black 128×160 screen.
 */
public final class GameEngine {

	// On: the title menu offers 'more games'.
	public static boolean enabled = true;
	// Set by select; GameCanvas's run loop hands it to platformRequest, then the game quits.
	public static String pendingUrl;

	static MIDlet midlet;
	static String title = "";

	public static final void init(MIDlet m) {
		midlet = m;
	}

	public static final void enter(String screenTitle, int language) {
		title = screenTitle == null ? "" : screenTitle;
	}

	// key: 21 up, 32 down, 23 left, 24 right, 26 right soft, 25 select, 11 '#', 0 none.
	// Returns true to close the screen.
	public static final boolean update(int key) {
		if (key == 26) {
			return true;
		}
		if (key == 25 && midlet != null) {
			pendingUrl = midlet.getAppProperty("MoreGames-URL");
		}
		return false;
	}

	public static final void paint(Graphics g) {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int h = font.getHeight();
		g.setClip(0, 0, 128, 160);
		g.setColor(0x000000);
		g.fillRect(0, 0, 128, 160);
		g.setFont(font);
		g.setColor(0xffffff);
		g.drawString(title, 64, 4, Graphics.TOP | Graphics.HCENTER);
		g.drawString("5: open", 4, 160 - 2 * h - 4, Graphics.TOP | Graphics.LEFT);
		g.drawString("Right soft: back", 4, 160 - h - 4, Graphics.TOP | Graphics.LEFT);
	}
}

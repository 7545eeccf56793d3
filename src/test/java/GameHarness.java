/*
 * Runs the game with no window for the tests. startGame builds a MicroEmulator host that uses
 * in-memory record stores and the JAD's properties, then creates the MIDlet and the canvas once
 * per test class. Each frame is the canvas's own paint onto an off-screen 128x160 image, called
 * from the test thread. Tests send keys through keyPressed and keyReleased, paint frames, and read
 * the game straight from GameCanvas's statics, so the tests of a class share one game's state.
 * Calls to platformRequest and notifyDestroyed are recorded in requested and destroyed so that
 * tests can check them.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts the game the way the MIDlet joins it, inside MicroEmulator's device without a window:
 * a GloftBFWH, its GameCanvas, and frames drawn by the canvas's own paint into a 128x160 image.
 */
public abstract class GameHarness {
	/**
	 * Key codes as the canvas receives them: negative codes for the arrows, FIRE and the soft
	 * keys, and the ASCII codes of '*' and '#'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int STAR = 42, POUND = 35;

	/**
	 * Each URL the game passes to platformRequest, in order; MoreGamesTest compares this list with
	 * the JAD's URL.
	 */
	static final java.util.List<String> requested = new ArrayList<String>();
	/**
	 * Counts notifyDestroyed calls; the quit tests expect exactly 1.
	 */
	static int destroyed;
	static Properties jad = new Properties();
	static GloftBFWH midlet;
	static GameCanvas canvas;
	static Image screen;

	@BeforeClass
	public static void startGame() throws Exception {
		EmulatorContext context = new EmulatorContext() {
			DisplayComponent displayComponent = new NoUiDisplayComponent();
			InputMethod inputMethod = new J2SEInputMethod();
			DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			FontManager fontManager = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return displayComponent; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			public InputStream getResourceAsStream(String name) { return GameHarness.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		Common common = new Common(context);
		// A 128x160 device and a record store kept in memory, so the save never reaches the disk.
		common.initParams(new ArrayList<String>(Arrays.asList("--resizableDevice", "128", "160", "--rms", "memory")),
				null, J2SEDevice.class);
		// The JAD must already be built at target/game.jad; its properties answer getAppProperty,
		// for example MIDlet-Version and MoreGames-URL.
		InputStream in = new FileInputStream("target/game.jad");
		jad.load(in);
		in.close();
		final RecordStoreManager records = new MemoryRecordStoreManager();
		MicroEmulator host = new MicroEmulator() {
			public RecordStoreManager getRecordStoreManager() { return records; }
			public org.microemu.app.launcher.Launcher getLauncher() { return null; }
			public String getAppProperty(String key) { return jad.getProperty(key); }
			public InputStream getResourceAsStream(String name) { return GameHarness.class.getResourceAsStream(name); }
			public void notifyDestroyed(MIDletContext context) { destroyed++; }
			public void destroyMIDletContext(MIDletContext context) {}
			// Grants every permission, so no permission prompt can hold up a run with no window.
			public int checkPermission(String permission) { return 1; }
			public boolean platformRequest(String url) { requested.add(url); return false; }
		};
		MIDletBridge.setMicroEmulator(host);
		records.init(host);
		midlet = new GloftBFWH();
		canvas = new GameCanvas();
		// Points the MIDlet's static game field at the same canvas that the tests paint.
		GloftBFWH.game = canvas;
		// What run() sets before its first frame.
		GameCanvas.runFlags |= 1;
		screen = Image.createImage(128, 160);
	}

	/**
	 * Each frame is one paint call made on the test thread, so the game moves on only as far as
	 * these calls drive it.
	 */
	static void frames(int n) {
		for (int i = 0; i < n; i++)
			canvas.paint(screen.getGraphics());
	}

	/** Runs frames until the screen shown is id, at most limit frames; fails otherwise. */
	static void until(int id, int limit) {
		// Checks the screen before each frame, so nothing is painted when id is already shown, and
		// at most limit frames are painted.
		for (int i = 0; i < limit && screenId() != id; i++)
			frames(1);
		org.junit.Assert.assertEquals("screen", id, screenId());
	}

	static int screenId() {
		// The screen shown is the entry at the head of the canvas's screen queue.
		return GameCanvas.screenQueue[GameCanvas.screenQueueHead];
	}

	/** From start-up past the sound question (No) and the notice to the title's main menu. */
	static void toMainMenu() {
		// Screens 55, 3 and 2 come in that order, and one FIRE answers each one.
		until(55, 400);
		press(FIRE);
		until(3, 400);
		press(FIRE);
		until(2, 400);
		press(FIRE);
	}

	/** The title menu's own code that turns the cheats on. */
	static final int[] CHEAT_CODE = {'3', '7', '2', '3', '7', '2'};

	/** The MIDlet's thread, running the game loop; its loop ends when the running bit is cleared. */
	static Thread startLoop() throws InterruptedException {
		// Runs canvas.run() on its own thread, the way the MIDlet's loop runs, while the test
		// thread can still paint alongside it.
		Thread game = new Thread(canvas);
		game.start();
		// run() first sets the running bit: let it get there.
		Thread.sleep(300);
		return game;
	}

	/** Yes on an exit question: the loop ends and the MIDlet is destroyed. */
	static void confirmQuit(Thread game) throws InterruptedException {
		// UP moves the answer to Yes before FIRE confirms it.
		press(UP);
		// One frame: the loop is to see the bit cleared before the next frame.
		canvas.keyPressed(FIRE);
		frames(1);
		// Waits up to 5 s for the loop to end; if the thread is still alive, the next assert
		// fails.
		game.join(5000);
		org.junit.Assert.assertFalse(game.isAlive());
		org.junit.Assert.assertEquals(1, destroyed);
	}

	/** A key pressed for one frame and released, then one more frame. */
	static void press(int keyCode) {
		// The key is released only after one paint, so the canvas sees it held for a frame; the
		// two frames after the release let the screen act on the key.
		canvas.keyPressed(keyCode);
		frames(1);
		canvas.keyReleased(keyCode);
		frames(2);
	}

	static byte[] saveRecord() throws Exception {
		// Record 1 of FT_GL holds the whole save; with false, a missing store throws instead of
		// being created.
		RecordStore store = RecordStore.openRecordStore("FT_GL", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}
}

/*
 * Checks the title menu and each screen it opens by reading what paint draws. shown() paints
 * through a stub Graphics that records only the strings drawn inside the clip. Every test starts
 * at the title through atTitleMenu, and the first pass through start-up stores the save record in
 * defaults for the reset test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu and the screens it leads to. Each test starts and ends on the title menu. */
// Name order: the exit test quits the MIDlet, so it runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest extends GameHarness {

	/** The save record as the first start writes it. */
	static byte[] defaults;

	/** The title's main menu, after the start-up screens and 'press any key' (sound left off). */
	static void toTitleMenu() throws Exception {
		// While showPressKey is set the game is still in its start-up screens, and the record read
		// on screen 55 is kept as the first-start save.
		if (GameCanvas.showPressKey) {
			until(55, 400);
			defaults = saveRecord();
			press(FIRE);
			until(3, 400);
			press(FIRE);
			until(2, 400);
			press(FIRE);
		}
		frames(2);
		assertEquals(2, screenId());
		assertEquals(1, GameCanvas.gameData[0]);
	}

	/** Moves the title's cursor to the item with this id and selects it. */
	static void choose(int id) {
		// Presses DOWN at most itemCount times, so a missing id fails on the assert instead of
		// looping.
		for (int i = 0; i < GameCanvas.itemCount && GameCanvas.menuItems[GameCanvas.cursorIndex] != id; i++)
			press(DOWN);
		assertEquals(id, GameCanvas.menuItems[GameCanvas.cursorIndex]);
		press(FIRE);
	}

	static void back() {
		press(RIGHT_SOFT);
		until(2, 400);
		frames(2);
	}

	/** Paints one frame and returns the strings drawn inside the clip, joined by spaces. */
	static String shown() {
		final StringBuffer text = new StringBuffer();
		canvas.paint(new Graphics() {
			// Keeps only the clip's vertical span, so strings scrolled above or below it are left
			// out; every other drawing call does nothing.
			int top = 0, bottom = 160;
			public void setClip(int x, int y, int w, int h) { top = y; bottom = y + h; }
			public void drawString(String s, int x, int y, int anchor) {
				if (y >= top && y < bottom)
					text.append(s).append(' ');
			}
			public void setColor(int c) {}
			public void setFont(Font f) {}
			public Font getFont() { return Font.getDefaultFont(); }
			public void fillRect(int x, int y, int w, int h) {}
			public void drawRect(int x, int y, int w, int h) {}
			public void fillArc(int x, int y, int w, int h, int a, int b) {}
			public void drawArc(int x, int y, int w, int h, int a, int b) {}
			public void drawImage(Image i, int x, int y, int anchor) {}
			public void translate(int x, int y) {}
		});
		return text.toString();
	}

	static void assertShown(String s) {
		String text = shown();
		assertTrue("'" + s + "' in: " + text, text.contains(s));
	}

	@Before
	public void atTitleMenu() throws Exception {
		toTitleMenu();
	}

	@Test
	public void aboutShowsTheTextWithTheJadVersion() {
		choose(54);
		until(54, 100);
		String text = "";
		// Paints up to 300 times until the version line appears; the JAD's version must stand in
		// place of X.X.X.
		for (int i = 0; i < 300 && !text.contains("Version"); i++)
			text = shown();
		assertTrue(text, text.contains("Version " + jad.getProperty("MIDlet-Version")));
		assertFalse(text.contains("X.X.X"));
		back();
	}

	@Test
	public void everyTitleItemLeadsWhereItsIdSaysAndRightSoftReturns() {
		// A save with a campaign in progress (character 0, difficulty 0) and a free-play game
		// unlocked, so that the title offers Continue and Free play too.
		GameCanvas.campaignCharacter = 0;
		GameCanvas.campaignDifficulty = 0;
		GameCanvas.freePlayStatus[0] = -1;
		choose(58);
		back();
		// Each item id matches the screen it opens, except Free play (71), which opens screen 83.
		int[] items = {73, 84, 71, 52, 57, 58, 50, 54, 56};
		int[] screens = {73, 84, 83, 52, 57, 58, 50, 54, 56};
		// Nine items, Continue and Free play among them, because of the campaign and free-play
		// state set above.
		assertEquals(items.length, GameCanvas.itemCount);
		for (int i = 0; i < items.length; i++) {
			assertEquals(items[i], GameCanvas.menuItems[i]);
			choose(items[i]);
			until(screens[i], 400);
			back();
		}
	}

	@Test
	public void helpGoesOverTheFourMiniGames() {
		choose(50);
		until(50, 100);
		String[] texts = GameCanvas.texts;
		// Five RIGHT presses over four pages, with i % 4 showing that the fifth is back on the
		// first; from page 1, two LEFT presses wrap to page 3.
		for (int i = 0; i < 5; i++) {
			assertShown(texts[96 + i % 4]);
			assertShown(texts[100 + i % 4]);
			press(RIGHT);
		}
		press(LEFT);
		press(LEFT);
		assertShown(texts[99]);
		assertShown(texts[103]);
		back();
	}

	@Test
	public void optionsToggleSoundAndResetTheSave() throws Exception {
		choose(57);
		until(57, 100);
		assertFalse(GameCanvas.soundOn);
		assertShown(GameCanvas.texts[29]);
		press(FIRE);
		assertTrue(GameCanvas.soundOn);
		assertShown(GameCanvas.texts[28]);
		press(FIRE);
		assertFalse(GameCanvas.soundOn);
		assertShown(GameCanvas.texts[29]);

		// A campaign saved with character 2, then a free-play game (playMode 1) saved a score.
		GameCanvas.playMode = 0;
		GameCanvas.campaignCharacter = 2;
		// Two saves with different data, so the No branch can be checked to keep the record byte
		// for byte.
		GameCanvas.saveRecordStore();
		GameCanvas.playMode = 1;
		GameCanvas.difficultyBestScores[4] = 1234;
		GameCanvas.saveRecordStore();
		byte[] played = saveRecord();
		// Reset data, No: back to the options, the save kept.
		press(DOWN);
		press(FIRE);
		until(63, 100);
		assertShown(GameCanvas.texts[20]);
		press(FIRE);
		until(57, 100);
		assertArrayEquals(played, saveRecord());
		// Yes: the 'done' text, the save back to its defaults.
		press(DOWN);
		press(FIRE);
		until(63, 100);
		press(UP);
		press(FIRE);
		assertShown(GameCanvas.texts[22]);
		byte[] reset = saveRecord();
		// Byte 0 says the 'more games' screen was seen; reset keeps it.
		reset[0] = defaults[0];
		assertArrayEquals(defaults, reset);
		press(FIRE);
		until(57, 100);
		back();
	}

	@Test
	public void recordsPageDifficultiesAndScrollTheBestScores() {
		// Scores 100 to 117, six per difficulty: difficulty 0 shows 100 to 105, difficulty 1 shows
		// 106 to 111 and difficulty 2 shows 112 to 117.
		for (int i = 0; i < 18; i++)
			GameCanvas.difficultyBestScores[i] = 100 + i;
		choose(58);
		until(58, 100);
		String[] texts = GameCanvas.texts;
		assertShown(texts[42]);
		assertShown(texts[53] + " 100 ");
		assertShown(texts[56] + " 103 ");
		// After three DOWN presses the scroll offset in gameData[1] is 2, so texts 55 to 58 show
		// 102 to 105 and text 53 is out of the clip.
		press(DOWN);
		press(DOWN);
		press(DOWN);
		assertEquals(2, GameCanvas.gameData[1]);
		assertShown(texts[55] + " 102 ");
		assertShown(texts[58] + " 105 ");
		assertFalse(shown().contains(texts[53]));
		// Right: the next difficulty, from the top again.
		press(RIGHT);
		assertShown(texts[43]);
		assertShown(texts[53] + " 106 ");
		// One UP after the change of difficulty gives offset 0.
		press(UP);
		assertEquals(0, GameCanvas.gameData[1]);
		// Left twice wraps to the last difficulty.
		press(LEFT);
		press(LEFT);
		assertShown(texts[44]);
		assertShown(texts[53] + " 112 ");
		back();
	}

	@Test
	public void titleExitNoReturnsYesDestroysTheMidlet() throws Exception {
		choose(56);
		until(56, 100);
		assertShown(GameCanvas.texts[40]);
		// FIRE on the question's first answer returns to the title.
		press(FIRE);
		until(2, 100);
		frames(2);
		choose(56);
		until(56, 100);
		// The quit needs the loop on its own thread, since confirmQuit waits for that loop to end.
		confirmQuit(startLoop());
	}
}

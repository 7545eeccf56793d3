/*
 * These tests drive the game the way a player does, through GameHarness key presses and frame
 * steps, and read the outcome from GameCanvas's static fields. startFreePlayLevel takes the title
 * menu through free play into level 1 of mini-game 0 and stops once awaitPlay sees screen 5
 * playing. quitLevel returns from there to the title through the pause menu. All the tests share
 * one GameCanvas, so cheatEnabled and the unlock arrays persist from one test to the next. @Before
 * sends each test back to the title menu first.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The cheats and the pause menu, in a free-play level of the first mini-game (rhythm, screen 5). */
// Name order: the pause test ends by quitting the MIDlet, so it runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest extends GameHarness {

	/**
	 * The same sequence switches cheatEnabled on and off, as the second test shows. The wait for
	 * screen 2 and the two extra frames come before any caller reads menuItems.
	 */
	static void typeCheat() {
		for (int key : CHEAT_CODE)
			press(key);
		until(2, 100);
		frames(2);
	}

	/**
	 * Only the first itemCount entries of menuItems are searched, so entries at or past that index
	 * never count.
	 */
	static boolean titleOffers(int id) {
		for (int i = 0; i < GameCanvas.itemCount; i++)
			if (GameCanvas.menuItems[i] == id)
				return true;
		return false;
	}

	/** From the title: free play, first character, first mini-game (unlocked by '*'), level 1. */
	static void startFreePlayLevel() throws Exception {
		// The cheat is typed only when it is off, because typing it again would switch the cheats
		// off and free play (id 71) would leave the title.
		if (!GameCanvas.cheatEnabled)
			typeCheat();
		MenusTest.choose(71);
		until(83, 100);
		press(FIRE);
		until(62, 100);
		// A value under -1 means locked; '*' sets it to -1, which the second test asserts.
		if (GameCanvas.freePlayStatus[0] < -1)
			press(STAR);
		press(FIRE);
		until(60, 100);
		press(FIRE);
		until(51, 400);
		press(FIRE);
		awaitPlay();
	}

	/** Runs frames until the mini-game plays (its screen, state 8 or 9); the intro counts 3 s. */
	static void awaitPlay() throws Exception {
		// The loop allows up to 1000 frames, each followed by a 10 ms sleep, so it gives at least
		// 10 s against the 3 s intro. The asserts below report a timeout.
		for (int i = 0; i < 1000 && !(screenId() == 5 && (GameCanvas.state == 8 || GameCanvas.state == 9)); i++) {
			frames(1);
			Thread.sleep(10);
		}
		assertEquals(5, screenId());
		assertTrue("state " + GameCanvas.state, GameCanvas.state == 8 || GameCanvas.state == 9);
	}

	/** Pause menu, main menu, Yes: back to the title. */
	static void quitLevel() {
		// This loop needs id 6 in the open pause menu; otherwise DOWN is pressed forever.
		press(LEFT_SOFT);
		while (GameCanvas.menuItems[GameCanvas.cursorIndex] != 6)
			press(DOWN);
		press(FIRE);
		// The question opens on No, since FIRE alone returns to the pause menu in the last test,
		// so UP moves to Yes.
		press(UP);
		press(FIRE);
		until(2, 400);
		frames(2);
	}

	@Before
	public void atTitleMenu() throws Exception {
		MenusTest.toTitleMenu();
	}

	@Test
	public void cheatsWinAndLoseALevel() throws Exception {
		startFreePlayLevel();
		// In play, '*' is the win cheat. It ends the level at once in state 10 with levelWon set.
		press(STAR);
		assertEquals(10, GameCanvas.state);
		assertTrue(GameCanvas.levelWon);
		String text = "";
		// The banner may not be shown on the first read, so shown() is polled up to 10 times.
		for (int i = 0; i < 10 && !text.contains(GameCanvas.texts[70]); i++)
			text = MenusTest.shown();
		assertTrue(text, text.contains(GameCanvas.texts[70]));
		quitLevel();

		startFreePlayLevel();
		press(POUND);
		assertEquals(10, GameCanvas.state);
		assertTrue(GameCanvas.levelLost);
		// text still holds the win banner here, so the loop runs until texts[71] appears.
		for (int i = 0; i < 10 && !text.contains(GameCanvas.texts[71]); i++)
			text = MenusTest.shown();
		assertTrue(text, text.contains(GameCanvas.texts[71]));
		quitLevel();
	}

	@Test
	public void cheatSequenceTogglesCheatsThatUnlockStagesAndMiniGames() {
		// A fresh save has no free-play game open, so the title does not offer free play.
		assertFalse(titleOffers(71));
		typeCheat();
		assertTrue(GameCanvas.cheatEnabled);
		assertTrue(titleOffers(71));
		typeCheat();
		assertFalse(GameCanvas.cheatEnabled);
		assertFalse(titleOffers(71));
		// The third toggle leaves the cheats on for the rest of this test.
		typeCheat();

		// Campaign, first type, first character, easy: the stage map; '#' opens the next stage.
		MenusTest.choose(84);
		until(84, 100);
		press(FIRE);
		until(83, 100);
		press(FIRE);
		until(59, 100);
		press(FIRE);
		until(73, 400);
		// -2 is locked and -1 is open; '#' opens stage 1 and moves stageCursor onto it.
		assertEquals(-2, GameCanvas.stageStatus[1]);
		press(POUND);
		assertEquals(-1, GameCanvas.stageStatus[1]);
		assertEquals(1, GameCanvas.stageCursor);
		MenusTest.assertShown(GameCanvas.texts[54]);
		assertFalse(MenusTest.shown().contains(GameCanvas.texts[190]));
		MenusTest.back();

		// Free play: the locked first mini-game is not taken; '*' opens it.
		MenusTest.choose(71);
		until(83, 100);
		press(FIRE);
		until(62, 100);
		press(FIRE);
		// FIRE on the locked game leaves the menu on screen 62.
		assertEquals(62, screenId());
		press(STAR);
		assertEquals(-1, GameCanvas.freePlayStatus[0]);
		press(FIRE);
		until(60, 100);
		press(RIGHT_SOFT);
		until(62, 100);
		MenusTest.back();
	}

	@Test
	public void pauseMenuResumesTogglesSoundHelpsRestartsAndAsks() throws Exception {
		startFreePlayLevel();
		// This is state 8 or 9, whichever awaitPlay stopped on; both resume paths must restore it.
		int playing = GameCanvas.state;
		press(LEFT_SOFT);
		assertEquals(17, GameCanvas.state);
		// The ids are in menu order: Resume, Sound, Help, Restart, Main menu and Exit, as the DOWN
		// counts below show.
		int[] items = {0, 2, 5, 1, 6, 9};
		assertEquals(items.length, GameCanvas.itemCount);
		String text = MenusTest.shown();
		for (int i = 0; i < items.length; i++) {
			assertEquals(items[i], GameCanvas.menuItems[i]);
			assertTrue(text, text.contains(GameCanvas.itemLabels[i]));
		}
		// Right soft and Resume both go back to the game.
		press(RIGHT_SOFT);
		assertEquals(playing, GameCanvas.state);
		press(LEFT_SOFT);
		press(FIRE);
		assertEquals(playing, GameCanvas.state);

		// Sound: the flag that playSound reads.
		press(LEFT_SOFT);
		press(DOWN);
		press(FIRE);
		assertTrue(GameCanvas.soundOn);
		MenusTest.assertShown(GameCanvas.texts[28]);
		// The cursor stays on Sound, so a second FIRE toggles the flag back.
		press(FIRE);
		assertFalse(GameCanvas.soundOn);

		// Help for this mini-game; right soft closes it.
		press(DOWN);
		press(FIRE);
		MenusTest.assertShown(GameCanvas.texts[100]);
		press(RIGHT_SOFT);
		assertEquals(17, GameCanvas.state);
		assertEquals(items.length, GameCanvas.itemCount);

		// Restart asks: right soft closes the question, Yes restarts the level.
		for (int i = 0; i < 3; i++)
			press(DOWN);
		press(FIRE);
		MenusTest.assertShown(GameCanvas.texts[39]);
		press(RIGHT_SOFT);
		assertEquals(items.length, GameCanvas.itemCount);
		for (int i = 0; i < 3; i++)
			press(DOWN);
		press(FIRE);
		// Only the reference is kept. assertNotSame checks that Restart built a new array, not
		// that its contents changed.
		int[] level = GameCanvas.gameData;
		press(UP);
		press(FIRE);
		assertNotSame(level, GameCanvas.gameData);
		assertNotEquals(17, GameCanvas.state);
		awaitPlay();

		// Main menu and exit ask; No returns to the pause menu.
		press(LEFT_SOFT);
		for (int i = 0; i < 4; i++)
			press(DOWN);
		press(FIRE);
		MenusTest.assertShown(GameCanvas.texts[37]);
		// FIRE on the default No.
		press(FIRE);
		assertEquals(items.length, GameCanvas.itemCount);
		for (int i = 0; i < 5; i++)
			press(DOWN);
		press(FIRE);
		MenusTest.assertShown(GameCanvas.texts[40]);
		press(FIRE);
		assertEquals(items.length, GameCanvas.itemCount);
		assertEquals(5, screenId());

		// Exit, Yes: the MIDlet's loop ends and destroys it.
		Thread game = startLoop();
		for (int i = 0; i < 5; i++)
			press(DOWN);
		press(FIRE);
		confirmQuit(game);
	}
}

/*
 * Walks free play through one shared game: the tests run in name order, and each starts on the
 * screen and with the save that the previous one left. a1 unlocks a mini-game with cheats on and
 * checks that the title offers item 71 only after that. a2 checks the chooser's lock flags and
 * opens the second game. a3 plays a level picked from the list. a4 checks that a free-play save
 * leaves the campaign's difficulty, character and round bytes untouched.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Free play in order (the tests share the game); the helpers are CampaignTest's. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FreePlayTest extends GameHarness {

	/**
	 * Goes from the title through item 71 and screen 83 to the chooser, screen 62, with one FIRE
	 * between them.
	 */
	static void toChooser() {
		CampaignTest.choose(71);
		CampaignTest.enter(83, 100);
		press(FIRE);
		CampaignTest.enter(62, 100);
	}

	/**
	 * Copies the first four item flags so assertArrayEquals can compare them; the messages below
	 * read 1 as locked, 2 as new and 0 as open.
	 */
	static int[] flags() {
		return new int[] {GameCanvas.itemFlags[0], GameCanvas.itemFlags[1], GameCanvas.itemFlags[2], GameCanvas.itemFlags[3]};
	}

	@Test
	public void a1FreePlayIsOfferedOnceAGameIsUnlocked() throws Exception {
		CampaignTest.toTitleMenu();
		assertFalse(CampaignTest.offered(71));
		CampaignTest.toggleCheats();
		toChooser();
		assertArrayEquals("all locked", new int[] {1, 1, 1, 1}, flags());
		press(RIGHT);
		// With cheats on, '*' on the second game sets its status to -1, and leaving the chooser
		// writes that value into byte 17 of the save.
		press(STAR);
		assertEquals(-1, GameCanvas.freePlayStatus[1]);
		press(RIGHT_SOFT);
		CampaignTest.enter(2, 100);
		assertEquals("saved on leaving", -1, saveRecord()[17]);
		CampaignTest.toggleCheats();
		assertFalse(GameCanvas.cheatEnabled);
		assertTrue(CampaignTest.offered(71));
	}

	@Test
	public void a2ChooserShowsLockedNewAndOpenGames() {
		CampaignTest.toggleCheats();
		toChooser();
		assertArrayEquals("locked, new, locked, locked", new int[] {1, 2, 1, 1}, flags());
		assertEquals("no select on a locked game", -1, GameCanvas.leftSoftKeyFrame);
		press(FIRE);
		assertEquals(62, screenId());
		press(RIGHT);
		assertEquals(0, GameCanvas.leftSoftKeyFrame);
		String page = CampaignTest.shown();
		assertTrue(page, page.contains(CampaignTest.text(97)) && page.contains(CampaignTest.text(101)));
		press(FIRE);
		CampaignTest.enter(60, 100);
		// Opening the level list has set the status to 5; back on the chooser, that game's flag
		// reads open (0).
		assertEquals(5, GameCanvas.freePlayStatus[1]);
		press(RIGHT_SOFT);
		CampaignTest.enter(62, 100);
		assertArrayEquals("maze open", new int[] {1, 0, 1, 1}, flags());
	}

	@Test
	public void a3LevelListPlaysTheChosenLevelAndReturnsToTheChooser() throws Exception {
		press(RIGHT);
		press(FIRE);
		CampaignTest.enter(60, 100);
		assertEquals(9, GameCanvas.itemCount);
		assertEquals(CampaignTest.text(45) + " 9", GameCanvas.itemLabels[8]);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		CampaignTest.playLevel(STAR);
		assertEquals(2, GameCanvas.currentLevel);
		assertEquals(6, GameCanvas.miniGameScreen);
		press(FIRE);
		CampaignTest.enter(62, 200);
	}

	@Test
	public void a4FreePlaySaveKeepsTheCampaignCharacterAndRound() throws Exception {
		press(RIGHT_SOFT);
		CampaignTest.enter(2, 200);
		CampaignTest.choose(84);
		CampaignTest.enter(84, 100);
		press(FIRE);
		CampaignTest.enter(83, 100);
		press(RIGHT);
		press(FIRE);
		CampaignTest.enter(59, 100);
		press(DOWN);
		press(FIRE);
		CampaignTest.enter(73, 200);
		press(RIGHT_SOFT);
		CampaignTest.enter(2, 200);
		byte[] rec = saveRecord();
		// Bytes 2 to 5 of the save hold the campaign's difficulty 1, character 1, round 0 and that
		// round's flag 1; the same four bytes are checked again after a free-play game.
		assertArrayEquals("difficulty, character, round, its flag", new byte[] {1, 1, 0, 1}, new byte[] {rec[2], rec[3], rec[4], rec[5]});
		CampaignTest.choose(71);
		CampaignTest.enter(83, 100);
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		CampaignTest.enter(62, 100);
		press(RIGHT);
		press(FIRE);
		CampaignTest.enter(60, 100);
		press(FIRE);
		CampaignTest.enter(51, 200);
		// Free play took character 2, yet the campaign bytes of the save still read character 1.
		assertEquals(2, GameCanvas.chosenCharacter);
		rec = saveRecord();
		assertArrayEquals(new byte[] {1, 1, 0, 1}, new byte[] {rec[2], rec[3], rec[4], rec[5]});
	}
}

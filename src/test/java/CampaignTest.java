/*
 * Plays one campaign across the tests in name order, with the game's static state carried from
 * each test to the next. Menus are driven by key presses, and screens are reached by waiting on
 * screen id and tick state. shown() paints one frame through a recording Graphics, so assertions
 * can look for texts from GameCanvas.texts. saveRecord() bytes confirm what was stored. a7 clears
 * the statics the save fills and builds a new canvas, so Continue has to restore them from the
 * record.
 */
import static org.junit.Assert.*;

import java.util.BitSet;

import java.awt.Graphics2D;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One campaign played in order (the tests share the game): levels are won with '*' and lost
 * with '#' through the code's own cheat path, toggled on the title menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest extends GameHarness {
	/**
	 * Tick states passed through while reach waits. playLevel clears it before a mini-game so its
	 * READY, GO and banner checks cover that level only.
	 */
	static final BitSet seen = new BitSet();
	/**
	 * Unlock notice texts gathered across every played stage and checked in a4.
	 */
	static final StringBuilder unlockPages = new StringBuilder();

	/** One frame painted into a recorder: the texts it draws, joined by spaces. */
	static String shown() {
		final StringBuilder text = new StringBuilder();
		J2SEMutableImage image = new J2SEMutableImage(128, 160);
		Graphics2D g = (Graphics2D) image.getImage().getGraphics();
		g.setClip(0, 0, 128, 160);
		// Only drawString is overridden, so each call adds its string plus one space. Adjacent
		// texts therefore appear as "a b" in the joined result.
		canvas.paint(new J2SEDisplayGraphics(g, image) {
			public void drawString(String s, int x, int y, int anchor) {
				text.append(s).append(' ');
			}
		});
		return text.toString();
	}

	static String text(int i) {
		return GameCanvas.texts[i];
	}

	/** Frames in real time until screen id shows in tick state st, noting the states seen. */
	static void reach(int id, int st, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// Both the screen id and the tick state must match. The 2 ms sleep lets timed screens move
		// on in real time.
		while ((screenId() != id || GameCanvas.state != st) && System.currentTimeMillis() < end) {
			frames(1);
			seen.set(GameCanvas.state);
			Thread.sleep(2);
		}
		assertEquals("screen", id, screenId());
		assertEquals("state", st, GameCanvas.state);
	}

	/** until(id) and then the frame that enters the screen (its step 0). */
	static void enter(int id, int limit) {
		until(id, limit);
		// The extra frame runs the screen's entry step so its menu or page exists before keys are
		// pressed.
		frames(1);
	}

	static void toTitleMenu() {
		// Passes screens 55 and 3 with FIRE, then waits for the title, screen 2.
		until(55, 400);
		press(FIRE);
		until(3, 400);
		press(FIRE);
		enter(2, 400);
		press(FIRE);
	}

	static boolean offered(int item) {
		// Scans only the first itemCount entries; the rest of menuItems is not part of the current
		// menu.
		for (int i = 0; i < GameCanvas.itemCount; i++)
			if (GameCanvas.menuItems[i] == item)
				return true;
		return false;
	}

	static void choose(int item) {
		// Asserted first, because the DOWN loop below would never stop if the item were missing.
		assertTrue("menu offers " + item, offered(item));
		while (GameCanvas.menuItems[GameCanvas.cursorIndex] != item)
			press(DOWN);
		press(FIRE);
	}

	/** The title menu's sequence 3 7 2 3 7 2 toggles the cheats and rebuilds the title. */
	static void toggleCheats() {
		for (int key : CHEAT_CODE)
			press(key);
		// Waits for the title to rebuild with its cheat setting changed.
		enter(2, 100);
	}

	/** One sub-level from its intro card to its results, won with '*' or lost with '#'. */
	static void playLevel(int key) throws InterruptedException {
		reach(51, 0, 2000);
		frames(1);
		assertTrue("intro card", GameCanvas.showOverlay);
		assertTrue(shown().contains(text(100 + GameCanvas.miniGameIndex)));
		press(FIRE);
		// Cleared after the intro card, so seen holds the states from the game start to the
		// results.
		seen.clear();
		int game = GameCanvas.miniGameScreen;
		reach(game, 9, 6000);
		assertTrue("READY, GO", seen.get(4) && seen.get(5));
		press(key);
		reach(51, 18, 6000);
		assertTrue("banner", seen.get(10) && seen.get(13));
		// A '*' win grades 5 (A+) and a '#' loss grades 0 (F), with no play in between.
		assertEquals(key == STAR, GameCanvas.levelWon);
		assertEquals("grade", key == STAR ? 5 : 0, GameCanvas.levelGrade);
		press(FIRE);
		String results = shown();
		assertTrue(results, results.contains(key == STAR ? "A+" : "F"));
		assertTrue(results, results.contains(text(key == STAR ? 125 : 120)));
	}

	/** A stage from the map's detail page through its three sub-levels to the summary. */
	static void playStage(int key) throws InterruptedException {
		press(FIRE);
		assertEquals("detail page", 1, GameCanvas.stageMapPage);
		press(FIRE);
		for (int sub = 0; sub < 3; sub++) {
			playLevel(key);
			assertEquals(sub, GameCanvas.eventIndex);
			// Up to four FIRE presses through this sub-level's result pages. Stops once the stage
			// summary shows (resultPage non-zero), the screen changes or the next sub-level
			// begins, and records any unlock notice before it is dismissed.
			for (int n = 0; n < 4 && GameCanvas.resultPage == 0 && screenId() == 51 && GameCanvas.eventIndex == sub; n++) {
				if (GameCanvas.showUnlockNotice)
					unlockPages.append(shown());
				press(FIRE);
			}
		}
	}

	@Test
	public void a1NewCampaignGoesThroughTypeCharacterAndDifficultyToTheMap() throws Exception {
		toTitleMenu();
		assertFalse("no save: no Continue", offered(73));
		choose(84);
		enter(84, 100);
		assertTrue(shown().contains(text(48) + " " + text(49)));
		press(DOWN);
		assertTrue(shown().contains(text(52)));
		press(UP);
		press(FIRE);
		enter(83, 100);
		press(RIGHT);
		press(RIGHT);
		assertTrue(shown().contains(text(153)));
		press(DOWN);
		assertTrue("profile scrolled", shown().contains(text(158)));
		press(UP);
		press(FIRE);
		enter(59, 100);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		// Hard is still locked, so FIRE leaves the difficulty screen unchanged.
		assertEquals("hard is locked", 59, screenId());
		press(UP);
		press(FIRE);
		enter(73, 200);
		// Round 0, character 2 (two RIGHT presses) and difficulty 1 (one DOWN from the top) are
		// what the choices above select.
		assertEquals(0, GameCanvas.campaignRound);
		assertEquals(2, GameCanvas.campaignCharacter);
		assertEquals(1, GameCanvas.campaignDifficulty);
	}

	@Test
	public void a2StageMapMovesByNeighborsShowsLockedAndDetailPages() {
		assertEquals(0, GameCanvas.stageCursor);
		press(RIGHT);
		// RIGHT jumps to the neighbouring stage, 5, which is still locked.
		assertEquals(5, GameCanvas.stageCursor);
		assertTrue(shown().contains(text(190)));
		press(FIRE);
		assertEquals("a locked stage does not open", 0, GameCanvas.stageMapPage);
		press(LEFT);
		assertEquals(0, GameCanvas.stageCursor);
		press(FIRE);
		assertEquals(1, GameCanvas.stageMapPage);
		String detail = shown();
		assertTrue(detail, detail.contains(text(60)) && detail.contains(text(53)) && detail.contains("200,000"));
		press(RIGHT_SOFT);
		assertEquals(0, GameCanvas.stageMapPage);
		assertEquals(73, screenId());
	}

	@Test
	public void a3WonStageShowsVotesUnlocksTheNextAndSaves() throws Exception {
		// Returns to the title so the cheats can be turned on there before Continue.
		press(RIGHT_SOFT);
		enter(2, 100);
		toggleCheats();
		choose(73);
		enter(73, 200);
		playStage(STAR);
		assertEquals(1, GameCanvas.resultPage);
		String summary = shown();
		assertTrue(summary, summary.contains("200,000") && summary.contains("800,000") && summary.contains(text(64)));
		byte[] rec = saveRecord();
		// Round, character and stage bytes, then the statuses of stages 0 to 2: cleared, opened
		// and locked.
		assertArrayEquals(new byte[] {1, 2, 0}, new byte[] {rec[2], rec[3], rec[4]});
		assertArrayEquals(new byte[] {1, -1, -2}, new byte[] {rec[10], rec[11], rec[12]});
		press(FIRE);
		enter(73, 200);
		assertEquals(1, GameCanvas.stageCursor);
	}

	@Test
	public void a4LostStageStaysShortAndTheNextStaysLocked() throws Exception {
		playStage(POUND);
		String summary = shown();
		assertTrue(summary, summary.contains("250,000") && summary.contains(text(65)));
		// A lost stage does not open stage 2 (-2) and leaves stage 1 at 0.
		assertEquals(-2, GameCanvas.stageStatus[2]);
		assertEquals("played, not cleared", 0, GameCanvas.stageStatus[1]);
		// Bounce and Boxing, met in stage 1 before, are unlocked for free play.
		assertEquals(-1, GameCanvas.freePlayStatus[2]);
		assertEquals(-1, GameCanvas.freePlayStatus[3]);
		assertTrue(unlockPages.toString(), unlockPages.toString().contains(text(92) + " " + text(98) + " " + text(93)));
		press(FIRE);
		enter(73, 200);
	}

	@Test
	public void a5NewCampaignOverASaveAsksFirstAndResetsProgress() throws Exception {
		press(RIGHT_SOFT);
		enter(2, 100);
		choose(84);
		enter(84, 100);
		assertTrue(shown().contains(text(25) + " " + text(24)));
		press(DOWN);
		press(FIRE);
		assertTrue(shown().contains(text(21)));
		press(FIRE);
		// Answering No keeps the save and returns to the first campaign menu page.
		assertEquals("No keeps the save", 0, GameCanvas.campaignMenuPage);
		press(DOWN);
		press(FIRE);
		press(UP);
		press(FIRE);
		assertEquals(2, GameCanvas.campaignMenuPage);
		byte[] rec = saveRecord();
		// Yes clears the round, character and stage bytes and the stage statuses to a fresh
		// campaign.
		assertArrayEquals(new byte[] {-1, -1, -1, 0, -2}, new byte[] {rec[2], rec[3], rec[4], rec[10], rec[11]});
		press(FIRE);
		enter(83, 100);
		press(LEFT);
		press(FIRE);
		enter(59, 100);
		press(DOWN);
		press(FIRE);
		enter(73, 200);
	}

	@Test
	public void a6LastStageOfRoundOneLeadsToRoundTwo() throws Exception {
		// With cheats on, five '#' presses on the map leave the cursor at stage 5, which is open
		// (-1).
		for (int i = 0; i < 5; i++)
			press(POUND);
		assertEquals(5, GameCanvas.stageCursor);
		assertEquals(-1, GameCanvas.stageStatus[5]);
		playStage(STAR);
		// Page 3 is the round-change summary shown after the last stage of round 1.
		assertEquals(3, GameCanvas.resultPage);
		assertTrue(shown().contains(text(94)));
		assertEquals("round 2 saved", 1, saveRecord()[4]);
		press(FIRE);
		enter(73, 200);
		assertEquals(0, GameCanvas.stageCursor);
		press(POUND);
		press(RIGHT_SOFT);
		enter(2, 100);
	}

	@Test
	public void a7ContinueAfterRestartReturnsToTheSameCharacterRoundAndProgress() throws Exception {
		// A fresh start: the statics the save record fills are back at their JVM defaults.
		GameCanvas.campaignDifficulty = 0;
		GameCanvas.campaignCharacter = 0;
		GameCanvas.campaignRound = 0;
		GameCanvas.chosenCharacter = 0;
		GameCanvas.currentStage = 0;
		GameCanvas.stageStatus = null;
		GameCanvas.freePlayStatus = null;
		GameCanvas.cheatEnabled = false;
		GameCanvas.showPressKey = true;
		// The new canvas has to load everything from the save record, as a restarted game would.
		canvas = new GameCanvas();
		GloftBFWH.game = canvas;
		toTitleMenu();
		assertTrue("free play unlocked", offered(71));
		// With a save present, Continue is the first menu item.
		assertEquals(73, GameCanvas.menuItems[0]);
		choose(73);
		enter(73, 200);
		assertEquals(3, GameCanvas.chosenCharacter);
		assertEquals(1, GameCanvas.campaignDifficulty);
		assertEquals(1, GameCanvas.campaignRound);
		assertEquals(-1, GameCanvas.stageStatus[1]);
		assertEquals(1, GameCanvas.stageCursor);
	}

	@Test
	public void a8LastStageOfRoundTwoEndsTheCampaign() throws Exception {
		press(RIGHT_SOFT);
		enter(2, 100);
		toggleCheats();
		choose(73);
		enter(73, 200);
		// Four '#' presses reach the last stage of round 2.
		for (int i = 0; i < 4; i++)
			press(POUND);
		playStage(STAR);
		assertEquals(2, GameCanvas.resultPage);
		assertTrue(shown().contains(text(91)));
		byte[] rec = saveRecord();
		// After the campaign ends, the round, character and stage bytes are cleared and byte 228
		// is set, which unlocks hard.
		assertArrayEquals(new byte[] {-1, -1, -1, 1}, new byte[] {rec[2], rec[3], rec[4], rec[228]});
		press(FIRE);
		assertTrue(shown().contains(text(95)));
		press(FIRE);
		assertTrue(shown().contains(text(148)));
		press(FIRE);
		enter(52, 100);
		press(RIGHT_SOFT);
		enter(2, 200);
		// A finished campaign leaves no Continue.
		assertFalse("campaign over: no Continue", offered(73));
		choose(84);
		enter(84, 100);
		press(FIRE);
		enter(83, 100);
		press(FIRE);
		enter(59, 100);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		enter(73, 200);
		assertEquals("hard unlocked", 2, GameCanvas.campaignDifficulty);
	}
}

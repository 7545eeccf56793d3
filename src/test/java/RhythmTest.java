/*
 * These tests play rhythm levels by reading the live note slots out of gameData and pressing or
 * holding each note's key through canvas.keyPressed and keyReleased. Each frame is paced by
 * frame() so that the millisecond clock advances as it does in play. toTitle and startFreePlay
 * lead in from whatever screen the previous test left, since the game is shared. play, tap and
 * hitTaps choose keys from the slot state and the distance the next update will give.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rhythm mini-game (screen 5). Its clock counts real milliseconds, so levels are played with
 * frames paced as run() paces them (83 ms at 12 fps). The tests share one game and run in name
 * order: free play (win, then rules), then the campaign (loss).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RhythmTest extends GameHarness {
	/** The key a note asks for follows its colour (note slot 7), not its direction. */
	static final int[] COLOUR_KEYS = {UP, DOWN, LEFT, RIGHT, FIRE};
	/**
	 * This is the key code of the '0' character, which starts the boost in play.
	 */
	static final int ZERO = 48;

	static void frame() throws InterruptedException {
		long t = System.currentTimeMillis();
		frames(1);
		// The wait tops each frame up to 83 ms; a frame that took 30 ms sleeps 53 ms, and one over
		// 83 ms does not sleep.
		long left = 83 - (System.currentTimeMillis() - t);
		if (left > 0)
			Thread.sleep(left);
	}

	/** Note slot k, field i (0 state, 3 distance from the centre, 6 -1 for a tap, 7 colour). */
	static int note(int k, int i) {
		// There are 12 slots of 8 ints from index 67, so slot 2's colour is at 67 + 16 + 7 = 90.
		return GameCanvas.gameData[67 + k * 8 + i];
	}

	/** The moving note that the next update puts at distance d, or -1. */
	static int noteAt(int d) {
		for (int k = 0; k < 12; k++)
			if (note(k, 0) == 1 && note(k, 3) - GameCanvas.gameData[10] == d)
				return k;
		return -1;
	}

	static void choose(int id) {
		// After at most 12 DOWNs, FIRE is pressed whether or not the id was reached.
		for (int i = 0; i < 12 && GameCanvas.menuItems[GameCanvas.cursorIndex] != id; i++)
			press(DOWN);
		press(FIRE);
	}

	/** To the title menu, from start-up, a free-play result or a level, with the cheat mode on. */
	static void toTitle() {
		// 51 is a free-play result, 5 is a level, and anything else is start-up through the sound
		// question (55) and the notice (3).
		if (screenId() == 51) {
			press(FIRE);
			press(FIRE);
			until(62, 400);
			press(RIGHT_SOFT);
		} else if (screenId() == 5) {
			press(LEFT_SOFT);
			// This picks Main menu, then Yes, which sits above the default No.
			choose(6);
			press(UP);
			press(FIRE);
		} else {
			until(55, 800);
			press(FIRE);
			until(3, 400);
			press(FIRE);
			until(2, 400);
			frames(5);
			press(FIRE);
		}
		until(2, 600);
		frames(5);
		// The cheat is typed only when it is off, because the sequence toggles it.
		if (!GameCanvas.cheatEnabled)
			for (int k : CHEAT_CODE)
				press(k);
		frames(20);
	}

	/** Through the free-play menus (mini-game unlocked by the cheat '*') to level n, until it runs. */
	static void startFreePlay(int n) throws InterruptedException {
		toTitle();
		choose(71);
		until(83, 400);
		press(FIRE);
		until(62, 400);
		press(STAR);
		press(FIRE);
		until(60, 400);
		// Each DOWN moves one level from the first, so n = 4 gives currentLevel 4.
		for (int i = 0; i < n; i++)
			press(DOWN);
		press(FIRE);
		untilPlaying();
	}

	/** Dismisses the intro and waits through READY/GO until the level's clock runs (state 9). */
	static void untilPlaying() throws InterruptedException {
		until(51, 600);
		frames(3);
		press(FIRE);
		// This allows up to 200 paced frames, about 16.6 s, for READY/GO.
		for (int i = 0; i < 200 && !(screenId() == 5 && GameCanvas.state == 9); i++)
			frame();
		assertEquals(9, GameCanvas.state);
	}

	/** Plays to the end of the level (state 10); with hit, presses and holds each note's key in the hit zone. */
	static boolean play(boolean hit) throws InterruptedException {
		int held = 0;
		boolean boosted = false;
		// The loop is capped at 1200 paced frames, about 100 s.
		for (int i = 0; i < 1200 && GameCanvas.state == 9; i++) {
			int down = 0;
			for (int k = 0; hit && k < 12; k++)
				if (note(k, 0) == 3 || note(k, 0) == 1 && Math.abs(note(k, 3) - GameCanvas.gameData[10]) <= 8)
					down = COLOUR_KEYS[note(k, 7)];
			// A changed key is released before the new one is pressed, and an unchanged one stays
			// down across frames, so holds are not broken.
			if (held != 0 && held != down)
				canvas.keyReleased(held);
			if (down != 0 && held != down)
				canvas.keyPressed(down);
			held = down;
			// The boost is tried once per level, on a frame that needs no note key and with the
			// meter (gameData[4]) at 100. The '0' tap takes the place of that frame.
			boolean boost = hit && down == 0 && GameCanvas.gameData[4] == 100 && !boosted;
			if (boost)
				tap(ZERO);
			else
				frame();
			if (boost)
				assertEquals("'0' at a full meter starts the boost", 1, GameCanvas.gameData[22]);
			boosted |= boost;
		}
		// A key still down at the end is let go, so the next test does not start with a key held.
		if (held != 0)
			canvas.keyReleased(held);
		assertEquals(10, GameCanvas.state);
		return boosted;
	}

	/** One paced frame with the key down; it is let go before the next. */
	static void tap(int key) throws InterruptedException {
		canvas.keyPressed(key);
		frame();
		canvas.keyReleased(key);
	}

	/** One paced frame, tapping the key of a tap note that the update puts in the hit zone. */
	static void hitTaps() throws InterruptedException {
		for (int k = 0; k < 12; k++)
			if (note(k, 0) == 1 && note(k, 6) == -1 && Math.abs(note(k, 3) - GameCanvas.gameData[10]) <= 8) {
				tap(COLOUR_KEYS[note(k, 7)]);
				return;
			}
		frame();
	}

	/** From the end of the level to the result screen's grade (state 18 of screen 51). */
	static void toGrade() {
		// These frames are not paced, since the result screen does not need the level clock.
		for (int i = 0; i < 200 && !(screenId() == 51 && GameCanvas.state == 18); i++)
			frames(1);
		assertEquals(18, GameCanvas.state);
	}

	@Test
	public void freePlayLevelIsWonByPressingEachNotesKey() throws Exception {
		startFreePlay(4);
		assertEquals(4, GameCanvas.currentLevel);
		assertTrue("the meter reached 100 and '0' started the boost", play(true));
		assertTrue("won: the banner reads texts[70]", GameCanvas.levelWon);
		// gameData[65] counts misses, as the next test's asserts show.
		assertEquals(0, GameCanvas.gameData[65]);
		frames(1);
		until(51, 100);
		frames(30);
		assertEquals(13, GameCanvas.state);
		// The result text index falls in 72 to 74 for a free-play win and 75 to 77 for a loss.
		assertTrue("a free-play win line", GameCanvas.outcomeTextIndex >= 72 && GameCanvas.outcomeTextIndex <= 74);
		toGrade();
		assertEquals("A+ for no misses", 5, GameCanvas.levelGrade);
	}

	@Test
	public void hitZoneWrongKeyAndEarlyReleaseAreMissesThatSetTheGrade() throws Exception {
		startFreePlay(0);
		int k;
		// At distance 10 the note is one step outside the ±8 zone.
		while ((k = noteAt(10)) < 0)
			frame();
		int key = COLOUR_KEYS[note(k, 7)];
		// Its own key one update before the hit zone (distance 10): a miss (health -5), the note flies on.
		tap(key);
		assertEquals(1, GameCanvas.gameData[65]);
		// Health in gameData[36] goes from 50 to 45 here; the hit below takes it to 45 + 6 = 51.
		assertEquals(45, GameCanvas.gameData[36]);
		assertEquals(1, note(k, 0));
		// At distance 8, the zone's edge, the same key hits it: health +6, meter +5.
		tap(key);
		assertEquals(2, note(k, 0));
		assertEquals(51, GameCanvas.gameData[36]);
		assertEquals(5, GameCanvas.gameData[4]);
		while ((k = noteAt(0)) < 0)
			frame();
		// Another colour's key on a tap note in the zone: a miss, the note slides off.
		tap(COLOUR_KEYS[(note(k, 7) + 1) % 5]);
		assertEquals(4, note(k, 0));
		assertEquals(2, GameCanvas.gameData[65]);
		assertEquals(46, GameCanvas.gameData[36]);
		// This waits for a hold note (field 6 not -1) at distance 0, striking the tap notes on the
		// way so the miss count stays at 2.
		while ((k = noteAt(0)) < 0 || note(k, 6) == -1)
			hitTaps();
		// A hold note taken, then let go before its tail has passed: a miss.
		key = COLOUR_KEYS[note(k, 7)];
		canvas.keyPressed(key);
		frame();
		assertEquals(3, note(k, 0));
		canvas.keyReleased(key);
		frame();
		frame();
		assertEquals(0, note(k, 0));
		assertEquals(3, GameCanvas.gameData[65]);
		// The next holds last 100 (under 150): taken and held, the hold ends on its first held update, a hit.
		int[] chart = GameCanvas.noteCharts[0];
		// This edits the shared static chart in place. Every later read of noteCharts[0] in this
		// JVM sees 100 wherever the value was over 63.
		for (int i = GameCanvas.gameData[29] * 3 + 5; i < chart.length; i += 3)
			if (chart[i] > 63)
				chart[i] = 100;
		while ((k = noteAt(0)) < 0 || note(k, 6) == -1)
			hitTaps();
		key = COLOUR_KEYS[note(k, 7)];
		canvas.keyPressed(key);
		frame();
		frame();
		assertEquals(0, note(k, 0));
		canvas.keyReleased(key);
		frame();
		assertEquals(3, GameCanvas.gameData[65]);
		// Phase 8 (as state 10 calls it): 3 misses are within level 0's limit for A (b10 = 3).
		GameCanvas.rhythmGameScreen(8);
		assertEquals(4, GameCanvas.levelGrade);
	}

	@Test
	public void levelFromCampaignIsLostByPressingNoKey() throws Exception {
		toTitle();
		choose(84);
		until(84, 400);
		press(FIRE);
		until(83, 400);
		press(FIRE);
		until(59, 400);
		press(FIRE);
		until(73, 600);
		// The cheat '#' on the stage map opens the next stage: stage 3 begins with the rhythm game.
		press(POUND);
		press(POUND);
		press(FIRE);
		assertEquals(0, GameCanvas.miniGameIndex);
		press(FIRE);
		untilPlaying();
		assertEquals(3, GameCanvas.currentLevel);
		// With no keys pressed, every note is missed until health (gameData[36]) reaches 0 or
		// below and the level ends lost.
		play(false);
		assertTrue("lost: the banner reads texts[71]", !GameCanvas.levelWon && GameCanvas.gameData[36] <= 0);
		frames(1);
		until(51, 100);
		frames(30);
		assertEquals(13, GameCanvas.state);
		assertTrue("a lose line", GameCanvas.outcomeTextIndex >= 75 && GameCanvas.outcomeTextIndex <= 77);
		toGrade();
		assertEquals("F for a lost level", 0, GameCanvas.levelGrade);
	}
}

/*
 * Plays the boxing mini-game through the real canvas and checks winning, losing, guarding,
 * knockdown prompts and rounds that end on time. startMatch reaches round 1's fight and seeds
 * GameCanvas.random. The tests then press keys and read or overwrite GameCanvas.gameData through
 * s(). Each test leaves the game on the results screen via toResults, so the next startMatch can
 * start a new match from there. The static unlocked flag carries the free-play unlock from the
 * first test that runs to the later ones.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

/**
 * The boxing match (screen 8) through the real canvas. The match counts real milliseconds (intro,
 * rounds, knockdown counts, result wait), so frames run with short real-time sleeps. The opponent
 * rolls java.util.Random every update: each match seeds GameCanvas.random, and the fights below
 * still adapt to what the opponent does, since the frame count per millisecond varies.
 */
public class BoxingTest extends GameHarness {

	/**
	 * Indexed by gameData[52], the prompt's key number, which answerPrompt checks against the
	 * prompt sprite's animation.
	 */
	static final int[] PROMPT_KEYS = {UP, DOWN, LEFT, RIGHT, FIRE};
	/**
	 * Set once the cheat and free-play unlock have run. The game persists across tests, so later
	 * matches start from the results screen.
	 */
	static boolean unlocked;

	static int[] s() {
		// Read fresh on every call, and untilPhase checks it for null.
		return GameCanvas.gameData;
	}

	/** One frame, then a real-time sleep of ms. */
	static void step(int ms) {
		// The sleep lets the match's millisecond clocks move between frames.
		frames(1);
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	static void step() {
		step(8);
	}

	/** Frames for about ms real milliseconds. */
	static void run(int ms) {
		long end = System.currentTimeMillis() + ms;
		// A do-while, so at least one frame runs even when ms is 0.
		do
			step();
		while (System.currentTimeMillis() < end);
	}

	/** True while a get-up prompt is in the middle square, where a press counts. */
	static boolean promptInSquare() {
		int[] s = s();
		// Requires gameData[27] to be positive and the prompt position in gameData[25] and [26] to
		// lie inside the 56..72 by 105..121 window.
		return s[27] > 0 && s[25] >= 56 && s[25] <= 72 && s[26] >= 105 && s[26] <= 121;
	}

	/** Runs until the match phase gameData[4] is phase, at most ms real milliseconds. */
	static void untilPhase(int phase, int ms) {
		long end = System.currentTimeMillis() + ms;
		while (s() != null && s()[4] != phase && System.currentTimeMillis() < end)
			run(10);
		// Asserts after the timeout, so a stuck match reports the phase it actually reached.
		assertEquals("match phase", phase, s()[4]);
	}

	/**
	 * Free play, boxing, level `level`, up to round 1's fight. The first time through: the title's
	 * own cheat (3 7 2 3 7 2), free play, '*' unlocks boxing. Later: from the results screen.
	 * READY/GO runs at `pace` ms a frame (83: the MIDlet's 12 frames a second).
	 */
	static void startMatch(int level, long seed, int pace) {
		if (!unlocked) {
			until(1, 400);
			toMainMenu();
			for (int k : CHEAT_CODE)
				press(k);
			frames(30);
			press(DOWN);
			press(FIRE);
			until(83, 400);
			press(FIRE);
			until(62, 400);
			press(LEFT);
			press(STAR);
			unlocked = true;
		} else {
			// Ends a match left running with '#' so the menus can be reached.
			if (screenId() == 8) { // a test that failed mid-match
				press(POUND);
				toResults();
			}
			for (int i = 0; i < 100 && screenId() != 62; i++) {
				press(FIRE);
				frames(20);
			}
			until(62, 400);
			// Moves the free-play cursor onto item 3 before it is confirmed.
			while (GameCanvas.cursorIndex != 3)
				press(LEFT);
		}
		press(FIRE);
		until(60, 400);
		// Level n takes n-1 presses of DOWN from the top of the list.
		for (int i = 1; i < level; i++)
			press(DOWN);
		press(FIRE);
		until(51, 800);
		press(FIRE);
		// Caps the READY/GO wait at about 12 s of real time. At a pace of 8 ms that is 1500
		// frames.
		for (int i = 0; i < 12000 / pace && !(screenId() == 8 && GameCanvas.state == 9); i++)
			step(pace);
		assertEquals(9, GameCanvas.state);
		// Seeded only once the fight state is reached, so the opponent's random draws from here on
		// repeat for a given seed.
		GameCanvas.random = new Random(seed);
		// '5' skips each fighter's introduction; the round 1 banner slides in, then the fight.
		assertEquals(2, s()[4]);
		press('5');
		assertEquals(4, s()[4]);
		press('5');
		assertEquals(8, s()[4]);
		untilPhase(16, 3000);
		assertEquals(1, s()[5]);
	}

	/** One step of a player who jabs, and uppercuts a high guard (the guard is on screen). */
	static void attack() {
		// Uppercuts with '9' when the opponent's state gameData[3] is 2, and jabs with '5'
		// otherwise.
		press(s()[3] == 2 ? '9' : '5');
		run(30);
	}

	/** Down and counted: presses the prompted key while the prompt is in the middle square. */
	static void answerPrompt() {
		// Answers only when the player is the one down (gameData[24] is 1) and the prompt sits in
		// the middle square. Anything else just steps a frame.
		if (s()[4] == 128 && s()[24] == 1 && promptInSquare()) {
			assertEquals("the prompt shows its key", s()[52], GameCanvas.sprites[11].getAnimation(8));
			press(PROMPT_KEYS[s()[52]]);
		} else {
			step();
		}
	}

	/** Runs until the match is over (endLevel ran: state 10), then to the results. */
	static void toResults() {
		// About 20 s of real time at most, since every run lasts at least 10 ms.
		for (int i = 0; i < 2000 && GameCanvas.state != 10; i++)
			run(10);
		assertEquals(10, GameCanvas.state);
		until(51, 400);
		for (int i = 0; i < 400 && GameCanvas.state != 18; i++)
			frames(1);
		assertEquals(18, GameCanvas.state);
	}

	/**
	 * Holds `key` for up to 4 s of the fight: {updates the player shows hitReaction, updates the
	 * opponent shows attack}.
	 */
	static int[] holdGuard(int key, int hitReaction, int attack) {
		int[] counts = new int[2];
		// keyPressed is called directly so the key stays held across steps, which press does not
		// do.
		canvas.keyPressed(key);
		// Stops early when the fight phase ends, for example on a knockdown.
		for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end && s()[4] == 16;) {
			step();
			if (s()[2] == hitReaction)
				counts[0]++;
			if (s()[3] == attack)
				counts[1]++;
		}
		canvas.keyReleased(key);
		return counts;
	}

	@Test
	public void winByKeysKnockoutBannerAndGrade() {
		startMatch(1, 1, 83);
		// Attacks only during the fight phase and lets the banners and counts play out in real
		// time.
		for (int i = 0; i < 3000 && s()[4] != 2048; i++) {
			if (s()[4] == 16)
				attack();
			else
				run(10);
		}
		// The result banner: the winner alone, the message over the result panel.
		assertEquals(2048, s()[4]);
		assertEquals("player won", 0, s()[24]);
		assertTrue(s()[7] <= 0);
		// Seconds used: the time elapsed in the current round plus 30 for each earlier round.
		// Round 2 with 12,400 ms left gives 30 - 12 + 30 = 48.
		int seconds = 30 - s()[8] / 1000 + (s()[5] - 1) * 30;
		toResults();
		assertTrue("won", GameCanvas.levelWon);
		byte[] limits = GameCanvas.dataTables[6];
		// Limits 11 to 14 in data table 6 are the A+, A, B and C ceilings. Anything slower scores
		// 1.
		int grade = seconds <= limits[11] ? 5 : seconds <= limits[12] ? 4 : seconds <= limits[13] ? 3 : seconds <= limits[14] ? 2 : 1;
		assertEquals("grade from " + seconds + " s", grade, GameCanvas.levelGrade);
	}

	@Test
	public void lossByKeysCountedOutBannerAndF() {
		// Level 9: the opponent attacks most. The player presses nothing, also when knocked
		// down, so the count runs out.
		startMatch(9, 2, 8);
		// Presses nothing at all, so every knockdown count runs out.
		for (int i = 0; i < 3000 && s()[4] != 2048; i++)
			run(10);
		assertEquals(2048, s()[4]);
		assertEquals("opponent won", 1, s()[24]);
		assertTrue(s()[6] <= 0);
		assertTrue("counted out", s()[22] > 10);
		toResults();
		assertTrue("lost", GameCanvas.levelLost);
		assertEquals("F", 0, GameCanvas.levelGrade);
	}

	@Test
	public void guardsBlockTheirPunchOnly() {
		startMatch(9, 3, 8);
		// Up held: high guard. Jabs are blocked: the player never shows the jab-hit reaction (256).
		int[] jabs = holdGuard(UP, 256, 8);
		// A few frames between the two guards so the high guard is released first.
		frames(3);
		assertTrue("the opponent jabbed", jabs[1] > 0);
		assertEquals("jabs through the high guard", 0, jabs[0]);
		// Down held: low guard. Uppercuts are blocked: no uppercut-hit reaction (512).
		int[] uppercuts = holdGuard(DOWN, 512, 16);
		assertTrue("the opponent uppercut", uppercuts[1] > 0);
		assertEquals("uppercuts through the low guard", 0, uppercuts[0]);
		press(POUND); // the cheat's 'lose now' key ends the match
		toResults();
	}

	@Test
	public void knockdownCountMissAndGetUp() {
		startMatch(1, 4, 8);
		// Shortcut: 1 health left, so the opponent's next landed punch knocks the player down.
		s()[6] = 1;
		for (int i = 0; i < 3000 && s()[4] != 128; i++)
			run(10);
		assertEquals(128, s()[4]);
		assertEquals("player down", 1, s()[24]);
		assertEquals(1, s()[19]);
		int health = s()[6];
		int needed = s()[41];
		assertEquals("(100 - min(90, b10)) / 10", (100 - Math.min(90, GameCanvas.dataTables[6][10])) / 10, needed);
		// A wrong key in the middle square does not count; the prompt passes as a miss.
		while (!promptInSquare())
			step();
		int prompts = s()[22];
		// The key after the prompted one, modulo 5, is always a wrong key.
		press(PROMPT_KEYS[(s()[52] + 1) % 5]);
		// Waits until the prompt counter in gameData[22] moves, which means the prompt was judged.
		while (s()[22] == prompts)
			step();
		assertEquals("miss", 112, s()[44]);
		assertEquals(0, s()[23]);
		for (int i = 0; i < 3000 && s()[4] == 128; i++)
			answerPrompt();
		assertEquals("got up", 512, s()[4]);
		assertEquals(needed, s()[23]);
		assertEquals("health after getting up", health + 35, s()[6]);
		untilPhase(16, 3000);
		press(POUND);
		toResults();
	}

	@Test
	public void roundsEndByTimeAndTimeOutWinGradesItsSeconds() {
		startMatch(1, 5, 8);
		// gameData[8] holds the round clock in milliseconds.
		int start = s()[8];
		run(1200);
		assertTrue("the round clock counts real time", s()[8] < start - 900);
		// Shortcut: 1.5 s left in round 1 and half health, then the clock runs out.
		s()[8] = 1500;
		s()[6] = 50;
		untilPhase(8, 3000); // the 'Round 2' banner
		assertEquals(2, s()[5]);
		int health = s()[6];
		untilPhase(16, 4000);
		// The new round's clock restarts at 30 s.
		assertEquals(30, s()[8] / 1000);
		assertEquals("health topped up by 35", Math.min(100, health + 35), s()[6]);
		// Shortcut: the last second of round 4 with the player ahead: a win on time.
		s()[5] = 4;
		s()[8] = 1000;
		s()[6] = 100;
		s()[7] = 50;
		untilPhase(2048, 3000);
		assertEquals("the result keeps round 4", 4, s()[5]);
		assertEquals("player won", 0, s()[24]);
		toResults();
		assertTrue(GameCanvas.levelWon);
		// 120 s used: over level 1's C limit (70 s), so D.
		assertEquals("D", 1, GameCanvas.levelGrade);
	}
}

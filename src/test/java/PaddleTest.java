/*
 * Plays the paddle game's first level through the menus and checks its rules from the gameData
 * slots named by the constants. hold keeps one key down across frames as a player does, and steer
 * picks that key from the ball's x. play runs frames until the level ends, counting misses, and
 * checkEnding follows the banner through to the grade. Each test calls playLevel1 first, which
 * brings the game from wherever the last test left it to a fresh level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * The paddle mini-game (screen 7, runPhase), reached the short honest way: free play unlocked with
 * the title's own cheat keys (3 7 2 3 7 2), then Bounce, level 1 (one row of 8 bricks, damage 50).
 */
public class PaddleTest extends GameHarness {
	// gameData slots of the paddle game
	static final int LAUNCHED = 1, DAMAGE = 2, ANGLE = 3, BALL_X = 15, BALL_Y = 16, BALL_Z = 17, POWER = 18,
			PLAYER = 19, LIVES = 20, PAD_X = 26, POWER_CAUGHT = 28, BRICKS = 40, DROP_PICKS = 66;
	// entity fields (76 + entity + field) and drop slots (593 + slot + field)
	static final int ACTIVE = 0, HP = 94, X1 = 188, X2 = 282, DROP = 593, DROP_TYPE = 3, DROP_X = 6;
	/**
	 * 12 frames a second: 83 ms for each frame in integer division.
	 */
	static final int FRAME_MS = 1000 / 12;
	/**
	 * The key held now, 0 for none; it is static, so it carries over between tests, and playLevel1
	 * releases it first.
	 */
	static int held;

	static int[] s() {
		return GameCanvas.gameData;
	}

	static int ent(int e, int field) {
		// Field constants already hold the field's base, with fields 94 entities apart; entity 4's
		// HP is at slot 76 + 4 + 94 = 174.
		return GameCanvas.gameData[76 + e + field];
	}

	/** Keeps one direction key held (0: none), as a player does. */
	static void hold(int key) {
		if (key == held)
			return;
		if (held != 0)
			canvas.keyReleased(held);
		if (key != 0)
			canvas.keyPressed(key);
		held = key;
	}

	/** Holds the key that brings the paddle's middle toward x (away from it when away is set). */
	static void steer(int x, boolean away) {
		// The paddle's middle is PAD_X + 21; while x is within 8 px of it, no key is held.
		int mid = s()[PAD_X] + 21;
		if (away)
			hold(x < 64 ? RIGHT : LEFT);
		else
			hold(x < mid - 8 ? LEFT : x > mid + 8 ? RIGHT : 0);
	}

	/**
	 * From where the last test left the game into a fresh level 1, up to the 'press 5' hint. The
	 * frame round runs at the game's own 12 frames a second (its countdowns count real ms).
	 */
	static void playLevel1() throws Exception {
		hold(0);
		if (screenId() == 0) {
			toMainMenu();
			for (int key : CHEAT_CODE)
				press(key);
			assertTrue("cheat keys", GameCanvas.cheatEnabled);
			frames(5);
			for (int i = 0; i < 9 && GameCanvas.menuItems[GameCanvas.cursorIndex] != 71; i++)
				press(DOWN);
			press(FIRE);
			until(83, 400);
			press(FIRE);
		}
		if (screenId() == 7)
			press(STAR); // the in-level cheat key ends the level as won
		// On the result screen (51) FIRE is pressed only in state 18; otherwise frames run until
		// the chooser (62) is shown.
		for (int i = 0; i < 1000 && screenId() != 62; i++)
			if (screenId() == 51 && GameCanvas.state == 18)
				press(FIRE);
			else
				frames(1);
		until(62, 1);
		while (GameCanvas.cursorIndex != 2)
			press(RIGHT);
		// '*' is pressed only while the third game's status is below -1.
		if (GameCanvas.freePlayStatus[2] < -1)
			press(STAR); // cheat: opens the locked game
		press(FIRE);
		until(60, 400);
		// Fixed seed: bricks' item picks, launch wobble and drop types repeat run to run.
		GameCanvas.random = new Random(7);
		press(FIRE);
		until(51, 800);
		press(FIRE);
		for (int i = 0; i < 200 && (screenId() != 7 || GameCanvas.state != 9); i++) {
			frames(1);
			Thread.sleep(FRAME_MS);
		}
		assertEquals("level started", 9, GameCanvas.state);
		// PLAYER reaching 0 ends the intro; level 1 then starts with 6 lives and 8 bricks.
		for (int i = 0; i < 200 && s()[PLAYER] != 0; i++)
			frames(1);
		assertEquals("intro over", 0, s()[PLAYER]);
		assertEquals(6, s()[LIVES]);
		assertEquals(8, s()[BRICKS]);
	}

	/** Runs the level with the paddle under the ball (or away from it) until the level ends. */
	static int play(int missesFirst, int[] maxZ) {
		int misses = 0;
		for (int i = 0; i < 6000 && GameCanvas.state == 9; i++) {
			// Every 8th frame while the ball waits on the paddle, FIRE launches it, with the held
			// key released first.
			if (s()[LAUNCHED] == 0 && s()[PLAYER] == 0 && i % 8 == 0) {
				hold(0);
				press(FIRE);
			}
			steer(s()[BALL_X], misses < missesFirst);
			// Player state 5 marks a lost ball; a loss is counted only on the change into 5, so it
			// counts once.
			boolean wasLost = s()[PLAYER] == 5;
			frames(1);
			if (!wasLost && s()[PLAYER] == 5) {
				misses++;
				// The ball rests at y 126 on the paddle, so a loss must come more than 40 px below
				// that.
				assertTrue("lost only 40 below the paddle", s()[BALL_Y] > 126 + 40);
			}
			maxZ[0] = Math.max(maxZ[0], s()[BALL_Z]);
		}
		hold(0);
		return misses;
	}

	/** After the level's end: its banner (state 10), the banner line, then the grade. */
	static void checkEnding(boolean won, int lives) {
		assertEquals(10, GameCanvas.state);
		assertEquals("win banner", won, GameCanvas.levelWon);
		for (int i = 0; i < 400 && (screenId() != 51 || GameCanvas.state != 13); i++)
			frames(1);
		// Banner lines are texts 72 to 74 for a win and 75 to 77 for a loss; with 3 lives left the
		// grade index checked below is 2.
		int line = GameCanvas.outcomeTextIndex;
		assertTrue("banner line " + line, won ? line >= 72 && line <= 74 : line >= 75 && line <= 77);
		for (int i = 0; i < 200 && GameCanvas.state != 18; i++)
			frames(1);
		assertEquals(18, GameCanvas.state);
		// grade = lives + 4 clamped to 5..10: 6 lives and more A+, 1 or 0 F
		assertEquals("grade", Math.max(0, Math.min(5, lives - 1)), GameCanvas.levelGrade);
	}

	@Test
	public void clearingTheBricksWinsWithTheGradeOfTheLivesLeft() throws Exception {
		playLevel1();
		int[] maxZ = {0};
		// Two misses on purpose first, so the lives end between 2 and 5, away from both ends of
		// the grade's clamp.
		int misses = play(2, maxZ);
		assertEquals(2, misses);
		assertTrue("the ball hops", maxZ[0] > 0);
		int lives = s()[LIVES];
		assertEquals(0, s()[BRICKS]);
		assertEquals("the character leaves", 7, s()[PLAYER]);
		assertTrue("not clamped", lives > 1 && lives < 6);
		checkEnding(true, lives);
	}

	@Test
	public void missingTheBallSixTimesLoses() throws Exception {
		playLevel1();
		// Never tries to hit the ball, so the misses use up all 6 lives.
		int misses = play(99, new int[1]);
		assertEquals(0, s()[LIVES]);
		assertTrue(misses >= 6);
		assertTrue(s()[BRICKS] > 0);
		checkEnding(false, 0);
	}

	@Test
	public void launchAngleFollowsWhereTheBallSitsAndPaddleHitsSteerIt() throws Exception {
		playLevel1();
		// Before the launch the ball rides the paddle, 13 px from its left end.
		for (int i = 0; i < 6; i++) {
			hold(RIGHT);
			frames(1);
		}
		hold(0);
		assertTrue(s()[PAD_X] > 42);
		assertEquals(s()[PAD_X] + 13, s()[BALL_X]);
		assertEquals(126, s()[BALL_Y]);
		// Spread 100 over the 42 px paddle: 40 + 29 * 100 / 42 = 109, then 5 more or less.
		press(FIRE);
		assertEquals(1, s()[LAUNCHED]);
		assertEquals(5, Math.abs(s()[ANGLE] - 109));
		// A paddle hit: its left end sends the ball up-left (140), its right end up-right (40);
		// the middle (90) is kept 5 off the vertical.
		int x1 = ent(0, X1), x2 = ent(0, X2);
		int[] hitX = {x1, x2, x1 + 21, x1 + 23};
		int[] angle = {140, 40, 95, 80};
		for (int i = 0; i < 4; i++) {
			// Slot 9 takes the hit's x, and slots 37 and 38 mark the contact as the paddle alone
			// before steerAngle sets the new angle.
			s()[9] = hitX[i];
			s()[37] = 0;
			s()[38] = 1; // touching the paddle only
			s()[ANGLE] = 270;
			GameCanvas.steerAngle(0);
			assertEquals("hit at " + hitX[i], angle[i], s()[ANGLE]);
		}
	}

	@Test
	public void bricksTakeTwoHitsAndTheirPicksDropALifeAndPowerBalls() throws Exception {
		playLevel1();
		assertEquals(50, s()[DAMAGE]);
		// Three set bits among the low 8 choose which of the 8 brick kills drop an item.
		int picks = s()[DROP_PICKS];
		assertEquals(3, Integer.bitCount(picks));
		assertTrue("picks among the 8 kills", picks < 1 << 8);
		int drops = 0, lives = 6;
		boolean[] types = new boolean[4];
		// Bricks are entities 4 to 11; kill k = b - 4 drops an item when bit k of picks is set,
		// except the last kill.
		for (int b = 4; b < 12; b++) {
			boolean last = b == 11;
			int mid = (ent(b, X1) + ent(b, X2)) / 2;
			for (int i = 0; i < 40 && Math.abs(s()[PAD_X] + 21 - mid) > 8; i++) {
				steer(mid, false); // the paddle, ball still on it, waits under the brick
				frames(1);
			}
			hold(0);
			// A caught power ball fires on the next paddle hit (entity 0) and breaks the brick
			// with one hit.
			if (last && s()[POWER_CAUGHT] != 0) {
				// The paddle hit that fires a caught power ball; it breaks a brick at once.
				int type = s()[POWER_CAUGHT];
				GameCanvas.handleBallHit(0);
				assertEquals(type, s()[POWER]);
				GameCanvas.handleBallHit(b);
			} else {
				GameCanvas.handleBallHit(b); // each brick hit as the ball would
				assertEquals(50, ent(b, HP));
				assertEquals(1, ent(b, ACTIVE));
				GameCanvas.handleBallHit(b);
			}
			assertEquals(0, ent(b, HP));
			assertEquals(2, ent(b, ACTIVE));
			assertEquals(11 - b, s()[BRICKS]);
			boolean drop = s()[DROP] == 1;
			assertEquals("drop on kill " + (b - 4), (picks & 1 << (b - 4)) != 0 && !last, drop);
			if (!drop)
				continue;
			int type = s()[DROP + DROP_TYPE];
			assertTrue("each type once", type >= 1 && type <= 3 && !types[type]);
			types[type] = true;
			drops++;
			// The paddle waits under the brick, so the drop lands on it within 30 frames.
			for (int i = 0; i < 30 && s()[DROP] == 1; i++)
				frames(1);
			assertEquals("caught", 0, s()[DROP]);
			if (type == 1)
				assertEquals("extra life", ++lives, s()[LIVES]);
			else
				assertEquals("power ball held", type, s()[POWER_CAUGHT]);
		}
		// Bit 7 belongs to the last kill, which never drops, so only bits 0 to 6 count.
		assertEquals(Integer.bitCount(picks & 0x7f), drops);
	}
}

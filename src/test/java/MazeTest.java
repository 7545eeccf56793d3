/*
 * Plays the maze mini-game through the real menus and checks its rules by reading and setting
 * GameCanvas.gameData directly. playLevel reaches a level with cheats on and fixes the random
 * seed. steer walks the player along routes found by the breadth-first search in step.
 * backToChooser runs after every test and leaves the game on the chooser for the next test. The
 * tests rely on this layout of slots: the pellet counts at 11 and 12, pellet triples from 47, and
 * actor records of 8 ints from 969.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Maze mini-game (screen 6), reached through the title's code and free play. */
public class MazeTest extends GameHarness {

	static int[] s() {
		return GameCanvas.gameData;
	}

	/** Field f of the player's actor record (1 state, 3 direction, 4 x, 5 y). */
	static int player(int f) {
		// Slot 34 holds the player's record index and is read again on every call, because
		// painting reorders the records; with index 2, field 4 (x) is at 969 + 16 + 4 = 989.
		return s()[969 + s()[34] * 8 + f];
	}

	/** Frames at the game's own rate, for the screens that count real milliseconds. */
	static void paced(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			frames(1);
			// Waits 1000 / frameRate ms, in integer division, after each frame.
			Thread.sleep(1000 / GameCanvas.frameRate);
		}
	}

	/** From start-up or the free-play chooser to maze level n (1-based), playing (state 9). */
	static void playLevel(int n, long seed) throws Exception {
		// Only a fresh game takes the route from the title; a test that ended on the chooser (62)
		// lets the next test start from there.
		if (screenId() != 62) {
			until(1, 400);
			toMainMenu();
			for (int k : CHEAT_CODE)
				press(k); // the title's own code: free play is offered
			frames(10);
			press(DOWN);
			press(FIRE);
			until(83, 400);
			press(FIRE);
			until(62, 400);
		}
		frames(5);
		while (GameCanvas.cursorIndex != 1)
			press(RIGHT);
		press(STAR); // in cheat mode '*' unlocks the mini-game shown
		press(FIRE);
		until(60, 400);
		frames(5);
		// Level n sits n - 1 DOWN presses below the first entry of the list.
		for (int i = 1; i < n; i++)
			press(DOWN);
		press(FIRE);
		until(51, 400);
		frames(5);
		press(FIRE);
		// Allows up to 200 paced frames for the screen to become 6 and the state to become 9.
		for (int i = 0; i < 200 && (screenId() != 6 || GameCanvas.state != 9); i++)
			paced(1);
		assertEquals(6, screenId());
		assertEquals("playing", 9, GameCanvas.state);
		GameCanvas.random = new java.util.Random(seed); // the monsters' turns repeat run to run
	}

	/** Ends a level still running (the code's '#' key loses it) and goes back to the chooser. */
	@After
	public void backToChooser() {
		// '#' while playing loses the level, so the ending runs and the result screen follows.
		if (screenId() == 6 && GameCanvas.state == 9)
			press(POUND);
		// A test that never reached the maze (6) or the result screen (51) leaves the game as it
		// is.
		if (screenId() != 6 && screenId() != 51)
			return;
		until(51, 200);
		// FIRE is pressed only once the state is 18 and elapsedTicks has reached 105, or after 400
		// frames.
		for (int i = 0; i < 400 && (GameCanvas.state != 18 || GameCanvas.elapsedTicks < 105); i++)
			frames(1);
		press(FIRE);
		until(62, 400);
	}

	static int cell(int x, int y) {
		// Row-major cell index: slots 1 and 2 hold the cell width and height, slot 3 the number of
		// columns; with 16x16 cells and 13 columns, (40, 20) gives 2 + 1 * 13 = 15.
		return x / s()[1] + y / s()[2] * s()[3];
	}

	/** First step (1 up, 2 down, 4 left, 8 right) to the goal cell, or to the nearest pellet when goal is -1. */
	static int step(int from, int goal, boolean avoid) {
		// Slot 4 holds the number of rows.
		int cols = s()[3], size = cols * s()[4];
		boolean[] target = new boolean[size], bad = new boolean[size], seen = new boolean[size];
		// Pellets are triples of state, x and y from slot 47; state 0 is uneaten, so with goal -1
		// every uneaten pellet's cell becomes a target.
		for (int t = 0; t < s()[11]; t++)
			if (s()[47 + t * 3] == 0 && goal == -1)
				target[cell(s()[48 + t * 3], s()[49 + t * 3])] = true;
		if (goal >= 0)
			target[goal] = true;
		// Around each monster (type 4) in states 2 to 4, its cell and the cells at ±1 and ±cols
		// are marked bad, taken modulo the grid size.
		for (int i = 0; avoid && i < 13; i++)
			if (s()[969 + i * 8] == 4 && s()[970 + i * 8] >= 2 && s()[970 + i * 8] <= 4)
				for (int d = -1; d <= 1; d++) {
					int c = cell(s()[973 + i * 8], s()[974 + i * 8]);
					bad[(c + d * cols + size) % size] = bad[(c + d + size) % size] = true;
				}
		int[] first = new int[size], queue = new int[size];
		int head = 0, tail = 0;
		queue[tail++] = from;
		seen[from] = true;
		// Breadth-first search: first[n] carries the direction of the first step out of from, so
		// the first target taken from the queue gives the opening move of a shortest route.
		while (head < tail) {
			int c = queue[head++];
			// c != from stops a pellet under the player from ending the search at once.
			if (target[c] && c != from)
				return first[c];
			for (int dir = 1; dir <= 8; dir <<= 1) {
				// Neighbours wrap on both axes; with 13 columns, a step left from column 0 lands
				// on column 12.
				int nx = (c % cols + (dir == 4 ? -1 : dir == 8 ? 1 : 0) + cols) % cols;
				int n = nx + (c / cols + (dir == 1 ? -1 : dir == 2 ? 1 : 0) + s()[4]) % s()[4] * cols;
				// The map's cell bytes start at index 4, and a negative byte is a cell that can be
				// walked.
				if (!seen[n] && !bad[n] && GameCanvas.mazeMap[0][4 + n] < 0) {
					seen[n] = true;
					first[n] = c == from ? dir : first[c];
					queue[tail++] = n;
				}
			}
		}
		// When the avoided cells block every route, the search runs again without them; 0 means no
		// route at all.
		return avoid ? step(from, goal, false) : 0;
	}

	/** Steers with the arrow keys, a key on a cell centre where the way turns or the player stands. */
	static void steer(int goal, int limit) {
		int w = s()[1], h = s()[2], lastX = -1, lastY = -1;
		// Stops at the limit, when play ends, once slot 0 reaches 2, or when the player is
		// teleporting (state 7).
		for (int i = 0; i < limit && GameCanvas.state == 9 && s()[0] < 2 && player(1) != 7; i++) {
			int x = player(4), y = player(5);
			// Turns are chosen only on a cell centre.
			if (x % w == w / 2 && y % h == h / 2) {
				if (cell(x, y) == goal)
					return;
				int dir = step(cell(x, y), goal, true);
				// No key is pressed when the player already faces that way, unless it has not
				// moved since the last press, in which case the turn is pressed again.
				if (dir != 0 && (dir != player(3) || (x == lastX && y == lastY))) {
					press(dir == 1 ? UP : dir == 2 ? DOWN : dir == 4 ? LEFT : RIGHT);
					lastX = x;
					lastY = y;
					continue;
				}
			}
			lastX = x;
			lastY = y;
			frames(1);
		}
	}

	@Test
	public void levelIsWonByEatingEveryPellet() throws Exception {
		playLevel(1, 7);
		// Level 1 has 56 pellets; slot 12 counts those eaten.
		assertEquals(56, s()[11]);
		steer(-1, 3000);
		assertEquals(56, s()[12]);
		frames(1);
		assertEquals("win banner", 10, GameCanvas.state);
		assertTrue(GameCanvas.levelWon);
		until(51, 100);
		assertEquals("grade C: every pellet, no monster knocked", 2, GameCanvas.levelGrade);
	}

	@Test
	public void levelIsLostToTheMonsters() throws Exception {
		playLevel(1, 3);
		press(UP); // a wall: the player starts the level and stands still
		assertEquals(1, s()[0]);
		for (int i = 0; i < 3000 && GameCanvas.state == 9; i++)
			frames(1);
		// Slot 27 holds the lives left.
		assertEquals(0, s()[27]);
		assertEquals("lose banner", 10, GameCanvas.state);
		assertTrue(GameCanvas.levelLost);
		until(51, 100);
		assertEquals("grade F", 0, GameCanvas.levelGrade);
	}

	/** Index of an actor of the type in the state, or -1 (painting sorts the actors by y). */
	static int actor(int type, int state) {
		for (int i = 0; i < 13; i++)
			if (s()[969 + i * 8] == type && s()[970 + i * 8] == state)
				return i;
		return -1;
	}

	static void framesUntilPlayerState(int n, int state) {
		for (int i = 0; i < n && player(1) != state; i++)
			frames(1);
	}

	@Test
	public void powerItemLetsThePlayerKnockAMonsterAwayOtherwiseTheMonsterTakesALife() throws Exception {
		playLevel(1, 5);
		int item = -1;
		for (int i = 0; i < 13; i++)
			if (s()[969 + i * 8] == 3)
				item = i;
		// Steers onto the cell of the power item, the last actor of type 3.
		steer(cell(s()[973 + item * 8], s()[974 + item * 8]), 500);
		framesUntilPlayerState(2, 4);
		assertEquals("powered", 4, player(1));
		int m = actor(4, 2);
		s()[973 + m * 8] = player(4); // the monster steps onto the player
		s()[974 + m * 8] = player(5);
		frames(1);
		assertTrue("knocked away", actor(4, 5) >= 0);
		// Slot 44 counts the monsters knocked away, which the grade uses; the lives in slot 27
		// stay at 3.
		assertEquals(1, s()[44]);
		assertEquals(3, s()[27]);
		framesUntilPlayerState(300, 2); // the power runs out
		assertEquals(2, player(1));
		for (int i = 0; i < 200 && actor(4, 2) < 0; i++)
			frames(1);
		m = actor(4, 2);
		s()[973 + m * 8] = player(4);
		s()[974 + m * 8] = player(5);
		frames(1);
		assertEquals("caught", 8, player(1));
		frames(30);
		assertEquals("a life lost", 2, s()[27]);
	}

	@Test
	public void teleportPadSendsThePlayerToTheOtherPadOnce() throws Exception {
		playLevel(3, 11);
		assertEquals(3, s()[37]); // pads 0 and 1: (1, 1) and (11, 1)
		steer(cell(s()[953], s()[954]), 800);
		assertEquals("teleporting", 7, player(1));
		// The pad the player went into is the one within 6 px of its x, so the other pad, at 953
		// or 955, is where it should land.
		int to = Math.abs(player(4) - s()[953]) < 6 ? 955 : 953;
		framesUntilPlayerState(40, 2);
		assertEquals(s()[to], player(4));
		assertEquals(s()[to + 1], player(5));
		frames(8); // standing on the pad it came to does not send it back
		// After 8 more frames the player is not teleporting again and is within 32 px of the pad
		// it landed on.
		assertTrue(player(1) != 7 && Math.abs(player(4) - s()[to]) + Math.abs(player(5) - s()[to + 1]) <= 32);
	}

	@Test
	public void playerWrapsAroundTheMapEdges() throws Exception {
		playLevel(2, 13);
		// w is the map's width in px; row 6 is the lane of level 2 that is open at both side
		// edges.
		int w = s()[1] * s()[3], row = 6;
		steer(1 + row * s()[3], 800); // the lane through both side edges
		press(LEFT);
		int least = w;
		// Follows x as it falls while moving left, until it jumps past the middle, which means it
		// has wrapped to the right edge.
		for (int i = 0; i < 12 && player(4) <= w / 2; i++) {
			least = Math.min(least, player(4));
			frames(1);
		}
		assertTrue(least < 4);
		assertTrue(player(4) > w - 12);
		assertEquals(row * s()[2] + s()[2] / 2, player(5));
		frames(4);
		int t = 0;
		// Finds the pellet on the centre of the rightmost cell of the player's row; soon after the
		// wrap its state is no longer 0.
		while (s()[48 + t * 3] != w - s()[1] / 2 || s()[49 + t * 3] != player(5))
			t++;
		assertTrue("the pellet on the far edge is eaten", s()[47 + t * 3] != 0);
	}

	@Test
	public void winOpensTheGatesOnScreen() throws Exception {
		playLevel(6, 17);
		int cols = s()[3], gate = 0;
		// gate is the first cell, in row-major order, whose map byte is 78.
		while (GameCanvas.mazeMap[0][4 + gate] != 78)
			gate++;
		// every pellet but the one nearest the gate is taken, so the win comes there
		int last = -1, best = 999;
		for (int t = 0; t < s()[11]; t++) {
			int c = cell(s()[48 + t * 3], s()[49 + t * 3]);
			int d = Math.abs(c % cols - gate % cols) + Math.abs(c / cols - gate / cols);
			// The pellets on the cells given by slots 948/949 and 951/952 are never picked as the
			// last one.
			if (d < best && c != cell(s()[948], s()[949]) && c != cell(s()[951], s()[952])) {
				best = d;
				last = t;
			}
			// Marks every pellet taken (2); the nearest is then set back to 0, and the eaten count
			// is set one short of the total.
			s()[47 + t * 3] = 2;
		}
		s()[47 + last * 3] = 0;
		s()[12] = s()[11] - 1;
		int[] pixel = new int[1];
		// The map buffer wraps, so the cell's pixel position is taken modulo the buffer size, plus
		// half a cell to reach the cell's centre.
		int bx = gate % cols * s()[1] % GameCanvas.bufferWidth + s()[1] / 2;
		int by = gate / cols * s()[2] % GameCanvas.bufferHeight + s()[2] / 2;
		GameCanvas.mapBuffer.getRGB(pixel, 0, 1, bx, by, 1, 1);
		assertTrue("gate drawn", (pixel[0] & 0xffffff) != 0);
		steer(-1, 2000);
		assertEquals(2, s()[0]);
		GameCanvas.mapBuffer.getRGB(pixel, 0, 1, bx, by, 1, 1);
		assertEquals("gate gone", 0, pixel[0] & 0xffffff);
	}

	@Test
	public void gradeFollowsThePelletsAndTheMonstersKnockedAway() {
		int[] kept = GameCanvas.gameData;
		// {pellets left, monsters knocked away, grade index: 0 F, 1 D, 2 C, 3 B, 4 A, 5 A+}
		int[][] cases = {{0, 0, 2}, {0, 1, 2}, {0, 2, 3}, {0, 4, 4}, {0, 5, 5}, {1, 9, 1}, {1, 0, 0}};
		for (int[] c : cases) {
			// A fresh array for each case, so only slots 11, 12 and 44 hold values when
			// mazeGameScreen(8) sets the grade.
			GameCanvas.gameData = new int[1073];
			s()[11] = 50;
			s()[12] = 50 - c[0];
			s()[44] = c[1];
			GameCanvas.mazeGameScreen(8);
			assertEquals(c[0] + " left, " + c[1] + " knocked", c[2], GameCanvas.levelGrade);
		}
		// Puts the level's data back for backToChooser.
		GameCanvas.gameData = kept;
	}
}

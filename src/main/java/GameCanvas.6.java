import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	public static Random random;

	public static int[] palette;
	public static int[] durations;
	public static int[] bitMasks;

	public static int focusIndex = -1;
	public static int frameCounter = 0;

	public static byte[][] levelData2;
	public static int levelIndex2;
	public static final int[] levelIds;
	public static final int[] animOffsets;

	public static Sprite[] sprites;
	public static byte[][] tileData;
	public static byte[][][] frameData;
	public static int tick;
	public static int mode4;
	public static boolean running;
	public static boolean cheatEnabled;
	public static int score;
	public static boolean busy;
	public static int elapsedTicks;
	public static boolean paused;
	public static boolean finished;
	public static int comboCount;
	public static final int[] scoreThresholds;
	public static int currentStage;
	public static int totalScore;
	public static int score2;
	public static int anchorX;
	public static byte startLevel;
	public static int state;
	public static boolean animating;
	public static int pendingEvent;
	private static int introFrame;
	private static int introTicks;
	private static boolean connected;
	static int messageFrame;
	public static int firstIndex;
	public static int menuShift;
	public static int blinkTimer;
	public static boolean nightMode;
	public static boolean landed;
	public static boolean flashing;
	public static final int[] bannerColors;
	public static final int[] bannerColorsAlt;

	public static Graphics screenGraphics;
	public static int frameCount;
	public static boolean forceRedraw;
	public static int[] state2;
	public static String[] texts;

	public static final void snapEntities(boolean bCurrent, int i)
	{
		if (bCurrent)
		{
			state2[969 + state2[34] * 8 + 4] = snapToGrid(state2[969 + state2[34] * 8 + 4], state2[1]);
			state2[969 + state2[34] * 8 + 5] = snapToGrid(state2[969 + state2[34] * 8 + 5], state2[2]);
		}
		else
		{
			state2[969 + i * 8 + 4] = snapToGrid(state2[969 + i * 8 + 4], state2[1]);
			state2[969 + i * 8 + 5] = snapToGrid(state2[969 + i * 8 + 5], state2[2]);
		}
	}

	// Moves a coordinate to the centre of its grid cell.
	public static final int snapToGrid(int i, int j)
	{
		// Worked example: i = 37, j = 16 gives 2 * 16 + 8 = 40. j must not be zero; a negative i
		// rounds toward zero first, so i = -5, j = 16 gives 8.
		return (i / j) * j + (j >> 1);
	}

	public static final int getOutcode(int i, int j, boolean bTop, boolean bBottom)
	{
		int k = 0;
		// Each blocked direction sets its own bit (1, 2, 4, 8), so the result is 0..15 and 0 means
		// every move is allowed.
		if (!canMove(i, j, 1, bTop, bBottom))
			k = 1;
		if (!canMove(i, j, 2, bTop, bBottom))
			k |= 2;
		if (!canMove(i, j, 4, bTop, bBottom))
			k |= 4;
		if (!canMove(i, j, 8, bTop, bBottom))
			k |= 8;
		return k;
	}

	public static final int computeOutcode(int x, int y, int targetX, int targetY, boolean invert)
	{
		int reserved = 0;
		int direction;
		// Ties (x == targetX, y == targetY) pick bits 4 and 1. The result always has exactly one
		// horizontal bit and one vertical bit.
		if (x < targetX)
			direction = 8;
		else
			direction = 4;
		if (y < targetY)
			direction |= 2;
		else
			direction |= 1;
		if (invert)
		{
			// XOR with 15 flips both axis bits. For example, 8 | 2 = 10 becomes 5 (4 | 1). An
			// inverted result never gets the random all-directions override.
			direction ^= 15;
			return direction;
		}
		// 30% chance of allowing every direction
		if ((random.nextInt() & 0x7fffffff) % 101 + 0 < 30)
			direction = 15;
		return direction;
	}

	public static final int countBits(int i)
	{
		int count = 0;
		// Only the four direction bits are counted; higher bits of i are ignored.
		for (int j = 0; j < 4; j++)
			if ((1 << j & i) != 0)
				count++;

		return count;
	}

	public static final boolean isOccupied(int i, int j)
	{
		// Matches are exact-equality checks, so they only hold when coordinates have been snapped
		// to cell centres.
		for (int k = 0; k < 13; k++)
			if (state2[969 + k * 8 + 0] == 3 && i == state2[969 + k * 8 + 4] && j == state2[969 + k * 8 + 5])
				return true;

		for (int l = 0; l < 4; l++)
			if (i == state2[953 + l * 2 + 0] && j == state2[953 + l * 2 + 1])
				return true;

		if (i == state2[969 + state2[34] * 8 + 4] && j == state2[969 + state2[34] * 8 + 5])
			return true;
		return false;
	}

	public static final void initLevel(boolean bResume)
	{
		if (!bResume)
		{
			loadLevel();
			for (int i = 0; i < 2; i++)
			{
				// Level records in tileData[4] are 46 bytes (23 * 2) per startLevel. A cell index
				// c becomes the pixel centre (size >> 1) + size * c; with a size of 16 and c = 3
				// that is 56.
				state2[947 + i * 3 + 1] = (state2[1] >> 1) + state2[1] * tileData[4][0 + i * 2 + 23 * 2 * startLevel];
				state2[947 + i * 3 + 2] = (state2[2] >> 1) + state2[2] * tileData[4][0 + i * 2 + 1 + 23 * 2 * startLevel];
				// A negative x makes the flag 0; otherwise it is 1.
				if (state2[947 + i * 3 + 1] < 0)
					state2[947 + i * 3 + 0] = 0;
				else
					state2[947 + i * 3 + 0] = 1;
			}

			state2[26] = 0;
			for (int j = 0; j < 4; j++)
			{
				state2[961 + j * 2 + 0] = tileData[4][4 + j * 2 + 23 * 2 * startLevel];
				state2[961 + j * 2 + 1] = tileData[4][4 + j * 2 + 1 + 23 * 2 * startLevel];
				// -1 marks an unused entry, and state2[26] counts only the used ones.
				if (state2[961 + j * 2 + 0] != -1)
					state2[26]++;
			}

			for (int k = 0; k < 4; k++)
			{
				state2[953 + k * 2 + 0] = tileData[4][22 + k * 2 + 23 * 2 * startLevel];
				if (state2[953 + k * 2 + 0] >= 0)
				{
					// Bit k of state2[37] records that pair k is present. The pair is converted
					// from cells to pixel centres, which matches the formula above when the cell
					// size is even.
					state2[37] |= 1 << k;
					state2[953 + k * 2 + 1] = tileData[4][22 + k * 2 + 1 + 23 * 2 * startLevel];
					state2[953 + k * 2 + 0] = (1 + 2 * state2[953 + k * 2 + 0]) * (state2[1] >> 1);
					state2[953 + k * 2 + 1] = (1 + 2 * state2[953 + k * 2 + 1]) * (state2[2] >> 1);
					sprites[20].setAnimation(4 + k, 17, true);
				}
			}

			state2[23] = tileData[4][12 + 23 * 2 * startLevel];
			state2[24] = 10 * tileData[4][13 + 23 * 2 * startLevel];
			for (int l = 0; l < 4; l++)
			{
				int slot = findEntityOfType(0);
				state2[969 + slot * 8 + 2] = tileData[4][30 + l * 3 + 23 * 2 * startLevel];
				if (state2[969 + slot * 8 + 2] != -1)
				{
					state2[969 + slot * 8 + 0] = 3;
					state2[969 + slot * 8 + 1] = 2;
					state2[969 + l * 8 + 4] = (state2[1] >> 1) + state2[1] * tileData[4][30 + l * 3 + 1 + 23 * 2 * startLevel];
					state2[969 + l * 8 + 5] = (state2[2] >> 1) + state2[2] * tileData[4][30 + l * 3 + 2 + 23 * 2 * startLevel];
					state2[969 + slot * 8 + 7] = 308 + slot;
					sprites[20].setAnimation(state2[969 + slot * 8 + 7], 5 + state2[969 + l * 8 + 2], true);
				}
			}

			// These three bytes are read at fixed offsets, independent of startLevel. The & 0xff
			// mask reads them as 0..255.
			state2[14] = tileData[4][415] & 0xff;
			state2[15] = tileData[4][416] & 0xff;
			state2[16] = tileData[4][417] & 0xff;
		}
		// This part runs on resume too, so these entities and the player are rebuilt while the
		// earlier per-level data is kept.
		for (int i = 0; i < 4; i++)
		{
			int slot = findEntityOfType(0);
			state2[969 + slot * 8 + 2] = tileData[4][14 + i * 2 + 23 * 2 * startLevel];
			if (state2[969 + slot * 8 + 2] != -1)
			{
				state2[969 + slot * 8 + 0] = 4;
				state2[969 + slot * 8 + 1] = 1;
				state2[969 + slot * 8 + 6] = tileData[4][14 + i * 2 + 1 + 23 * 2 * startLevel];
				state2[969 + slot * 8 + 7] = 308 + slot;
			}
		}

		state2[35] = tileData[4][44 + 23 * 2 * startLevel];
		state2[36] = tileData[4][45 + 23 * 2 * startLevel];
		state2[34] = findEntityOfType(0);
		state2[969 + state2[34] * 8 + 0] = 1;
		state2[969 + state2[34] * 8 + 1] = 2;
		state2[969 + state2[34] * 8 + 4] = (1 + 2 * state2[35]) * (state2[1] >> 1);
		state2[969 + state2[34] * 8 + 5] = (1 + 2 * state2[36]) * (state2[2] >> 1);
		state2[969 + state2[34] * 8 + 6] = tileData[4][414] & 0xff;
		state2[969 + state2[34] * 8 + 3] = 1;
		state2[969 + state2[34] * 8 + 7] = 308 + state2[34];
		state2[13] = -1;
		if (!bResume)
			findTargets();
		sprites[18].setAnimation(state2[969 + state2[34] * 8 + 7], 29, true);
		state2[0] = 0;
		state2[10] = 0;
		state2[18] = 0;
		state2[17] = 0;
		state2[25] = 20;
		// The countdown of 3 is set only on a fresh start, so a resume keeps the remaining count.
		if (!bResume)
			state2[27] = 3;
	}

	public static final void tickCountdown()
	{
		state2[27]--;
		// At zero or below, state2[0] becomes 3. Otherwise the player is put back on the start
		// cell with state2[30] = 50.
		if (state2[27] <= 0)
		{
			state2[0] = 3;
		}
		else
		{
			state2[30] = 50;
			state2[969 + state2[34] * 8 + 1] = 2;
			state2[969 + state2[34] * 8 + 4] = (1 + 2 * state2[35]) * (state2[1] >> 1);
			state2[969 + state2[34] * 8 + 5] = (1 + 2 * state2[36]) * (state2[2] >> 1);
			state2[969 + state2[34] * 8 + 3] = 1;
			state2[10] = 0;
			sprites[18].setAnimation(state2[969 + state2[34] * 8 + 7], 30, false);
		}
	}

	// Phases: 0 init, 1 update, 2 draw, 8 level end, 3 cleanup.
	public static final void runPhase(int i)
	{
		if (i == 0)
		{
			firstIndex = 0;
			menuShift = 0;
			nightMode = true;
			landed = false;
			flashing = false;
			blinkTimer = 0;
			introTicks = 0;
			connected = false;
			// A fresh array means every field starts at 0. This includes the entity count
			// state2[32] and the pick mask state2[66].
			state2 = new int[623];
			// tileData[5] holds 12 bytes per level. Values shifted << 8 carry 8 fractional bits,
			// so 3 becomes 768.
			state2[23] = tileData[5][0 + 12 * startLevel] & 0xff;
			state2[24] = tileData[5][1 + 12 * startLevel] & 0xff;
			state2[25] = tileData[5][2 + 12 * startLevel] & 0xff;
			state2[48] = (tileData[5][3 + 12 * startLevel] & 0xff) << 8;
			state2[49] = (tileData[5][4 + 12 * startLevel] & 0xff) << 8;
			state2[50] = (tileData[5][5 + 12 * startLevel] & 0xff) << 8;
			state2[51] = (tileData[5][6 + 12 * startLevel] & 0xff) << 8;
			state2[52] = (tileData[5][7 + 12 * startLevel] & 0xff) << 8;
			state2[53] = (tileData[5][8 + 12 * startLevel] & 0xff) << 8;
			state2[54] = (tileData[5][9 + 12 * startLevel] & 0xff) << 8;
			state2[2] = tileData[5][10 + 12 * startLevel] & 0xff;
			state2[29] = tileData[5][108] & 0xff;
			state2[30] = tileData[5][109] & 0xff;
			state2[19] = 6;
			state2[70] = 0;
			state2[20] = 6;
			state2[26] = 42;
			state2[27] = 126;
			state2[41] = 0;
			state2[55] = -50;
			state2[62] = 130;
			state2[63] = -1;
			resetPlayer();
			// These four fixed entities fill indices 0..3. placeRandomItems must run after them so
			// its items start at index 4, where drawing begins.
			addEntity(0, state2[26], state2[27], state2[26] + 42, state2[27]);
			addEntity(1, 0, 36, 127, 36);
			addEntity(1, 0, 34, 0, 160);
			addEntity(1, 127, 34, 127, 160);
			placeRandomItems();
			sprites[24].setAnimation(0, 12, true);
			sprites[26].setAnimation(1, 8, true);
			sprites[26].setAnimation(2, 10, true);
			sprites[26].setAnimation(3, 8, true);
			for (int j = 0; j < 4; j++)
				sprites[26].setAnimation(9 + j, 14 + j, true);

			// Gives a value from 10 to 100.
			state2[60] = (random.nextInt() & 0x7fffffff) % 91 + 10;
			setLevelIndex(6, 1);
			state2[72] = 0;
			state = 7;
			introFrame = 0;
			screenGraphics.setColor(6037028);
			screenGraphics.fillRect(44, 0, 40, 160);
			screenGraphics.setColor(7107966);
			screenGraphics.fillRect(0, 0, 44, 160);
			screenGraphics.fillRect(84, 0, 44, 160);
		}
		if (i == 1)
		{
			if (state == 9)
			{
				introTicks++;
				updateMainState();
			}
			// State 17 freezes enemy updates, and the matching draw branch is skipped unless
			// forceRedraw is set.
			if (state != 17)
				updateEnemies();
			if (state == 9 && state2[19] != 7)
			{
				moveForward();
				updateDrops();
				state2[72]++;
			}
			updateFrame();
		}
		if (i == 2)
		{
			if (state != 17 || forceRedraw)
			{
				screenGraphics.setColor(6037028);
				screenGraphics.fillRect(44, 0, 40, 160);
				screenGraphics.setColor(7107966);
				screenGraphics.fillRect(0, 0, 44, 160);
				screenGraphics.fillRect(84, 0, 44, 160);
				if (state == 9 && introTicks > 20 && introFrame < 12)
					introFrame++;
				if (state2[65] > 0 && state2[19] != 7 && state2[19] != 5)
					drawStripes(screenGraphics, state2[64] != 2 ? bannerColorsAlt : bannerColors);
				else
				{
					// The vertical offset -108 + introFrame * 9 reaches 0 when introFrame hits its
					// cap of 12.
					sprites[27].drawLayer(screenGraphics, 0, 0, -108 + introFrame * 9, 0, 0, 0);
					screenGraphics.setColor(6037028);
					screenGraphics.fillRect(44, 34, 40, 126);
					screenGraphics.setColor(7107966);
					screenGraphics.fillRect(0, 34, 44, 126);
					screenGraphics.fillRect(84, 34, 44, 126);
				}
				if (state2[19] != 6 && state2[19] != 7)
				{
					sprites[26].draw(screenGraphics, 2, state2[15], state2[16], 0, 0, 0);
					sprites[26].animate(2, animating);
				}
				// Drawing starts at entity 4, which skips the four fixed edge entities added in
				// phase 0. The sprite slot is the entity index + 13, the same mapping addEntity
				// uses.
				state2[33] = 4;
				int spriteSlot = state2[33] + 13;
				// Entities behind the player
				while (state2[33] < state2[32] && state2[76 + state2[33] + 235] <= state2[16])
				{
					if (state2[76 + state2[33] + 0] == 1 || state2[76 + state2[33] + 0] == 2)
					{
						int centerX = (state2[76 + state2[33] + 188] + state2[76 + state2[33] + 282]) / 2;
						// A non-negative state2[70] pushes the sprite away from the centre column
						// x = 64 by state2[70] * 64 / 90; for example, 45 shifts it by 32 pixels.
						if (state2[70] >= 0)
							if (centerX > 64)
								centerX += state2[70] * 64 / 90;
							else
								centerX -= state2[70] * 64 / 90;
						sprites[26].draw(screenGraphics, spriteSlot, centerX, state2[76 + state2[33] + 235] - (state2[70] < 0 ? 0 : state2[70]) + (-108 + introFrame * 9), 0, 0, 0);
						sprites[26].animate(spriteSlot, animating);
					}
					state2[33]++;
					spriteSlot++;
				}
				if (state2[18] == 2 || state2[18] == 3)
				{
					if (state2[19] != 7)
					{
						for (int l = 2; l >= 0; l--)
							if (state2[76 + l + 517 + 15 + 0] == 1)
							{
								sprites[26].draw(screenGraphics, 9 + l + 1, state2[76 + l + 517 + 15 + 6], state2[76 + l + 517 + 15 + 9], 0, 0, 0);
								sprites[26].animate(9 + l + 1, animating);
							}

						sprites[26].draw(screenGraphics, 9, state2[15], state2[16], 0, 0, 0);
						sprites[26].animate(9, animating);
					}
				}
				else
				if (state2[19] != 6 && state2[19] != 7)
				{
					sprites[26].draw(screenGraphics, 3, state2[15], state2[16] - state2[17], 0, 0, 0);
					sprites[26].animate(3, animating);
				}
				// Entities in front of the player
				for (; state2[33] < state2[32]; spriteSlot++)
				{
					if (state2[76 + state2[33] + 0] == 1 || state2[76 + state2[33] + 0] == 2)
					{
						sprites[26].draw(screenGraphics, spriteSlot, (state2[76 + state2[33] + 188] + state2[76 + state2[33] + 282]) / 2, state2[76 + state2[33] + 235], 0, 0, 0);
						sprites[26].animate(spriteSlot, animating);
					}
					state2[33]++;
				}

				for (int j = 0; j < 3; j++)
					if (state2[76 + j + 517 + 0] == 1)
					{
						sprites[26].draw(screenGraphics, 6 + j, state2[76 + j + 517 + 6], state2[76 + j + 517 + 9], 0, 0, 0);
						sprites[26].animate(6 + j, animating);
					}

				if (state2[19] != 6 && state2[19] != 7 && state2[63] != 0)
				{
					if (state2[62] > 130 && state2[62] < 134)
					{
						int tooltipX;
						if ((tooltipX = state2[26]) >= 72)
							tooltipX = 72;
						drawTooltip(screenGraphics, texts[state2[62]], 2, true, tooltipX, state2[311] - 5, 10, 60, 2);
					}
				}
				if (state2[19] == 6)
				{
					String s = null;
					if (introTicks < 10)
						s = texts[126];
					else
					if (introTicks > 10 && introTicks < 20)
						s = texts[127];
					else
					if (flashing)
						s = texts[128];
					if (s != null)
						drawTooltip(screenGraphics, s, 2, true, (state2[264] + state2[358]) / 2 + 45, state2[311] - 5 - firstIndex * 3, 10, 60, 0);
				}
				if (state2[19] == 0 && !connected)
				{
					int tooltipX;
					if ((tooltipX = state2[26]) >= 50)
						tooltipX = 50;
					drawTooltip(screenGraphics, texts[130], 2, true, tooltipX, state2[311] - 5 - firstIndex * 3, 10, 60, 2);
				}
				if (state2[19] == 7 && state2[72] <= 20)
				{
					messageFrame = state2[26];
					if (messageFrame >= 65)
						messageFrame = 65;
					drawTooltip(screenGraphics, texts[129], 2, true, messageFrame, state2[311] - 5, 10, 60, 2);
				}
				int animation = sprites[24].getAnimation(0);
				int frame = Sprite.frames[0];
				sprites[25].drawFrame(screenGraphics, animation, frame, (state2[264] + state2[358]) / 2 + menuShift, state2[311] + 23 - firstIndex * 3, 0, 0, 0);
				if (state == 9)
				{
					if (firstIndex >= 0 && firstIndex < 12 && state2[19] == 6 && introTicks > 40)
					{
						sprites[24].drawFrame(screenGraphics, 12, frameCount % 2, (state2[264] + state2[358]) / 2 + menuShift, state2[311] + 23 - firstIndex * 3, 0, 0, 0);
						if (firstIndex == 0 && landed)
							state2[19] = 0;
					} else
					{
						sprites[24].draw(screenGraphics, 0, (state2[264] + state2[358]) / 2 + menuShift, state2[311] + 23 - firstIndex * 3, 0, 0, 0);
						sprites[24].animate(0, animating);
					}
				} else
				if (state < 9)
				{
					sprites[24].drawFrame(screenGraphics, 12, 0, (state2[264] + state2[358]) / 2 + menuShift, state2[311] + 23, 0, 0, 0);
				} else
				{
					sprites[24].draw(screenGraphics, 0, (state2[264] + state2[358]) / 2 + menuShift, state2[311] + 23 - firstIndex * 3, 0, 0, 0);
					sprites[24].animate(0, animating);
				}
				// Remaining lives
				for (int life = 0; life < state2[20]; life++)
					sprites[26].draw(screenGraphics, 1, 110 - life * 8, 154, 0, 0, 0);

				sprites[26].animate(1, animating);
			}
			drawScene(screenGraphics);
		}
		if (i == 8)
		{
			// This awards lives + 4 points, so the starting 6 lives give 10 and 0 lives give 4.
			awardPoints(10 - (6 - state2[20]));
			if (pendingEvent == 1)
				awardPoints(10);
			if (pendingEvent == 2)
				awardPoints(5);
			pendingEvent = 0;
			if (mode4 == 0)
			{
				totalScore += getLevelTime();
				score2 += getLevelGoal();
				anchorX += getLevelGoal();
			}
		}
		if (i == 3)
		{
			stopSound();
			// After cleanup, any call that reads state2 throws NullPointerException until phase 0
			// runs again.
			state2 = null;
		}
	}

	public static final void setCameraPosition(int x, int y, int z)
	{
		state2[12] = x;
		state2[13] = y;
		state2[14] = state2[17] << 8;
		state2[15] = state2[12] >> 8;
		state2[16] = state2[13] >> 8;
		state2[17] = state2[14] >> 8;
	}

	public static final void setPlayerPosition(int x, int y, int z)
	{
		state2[15] = x;
		state2[16] = y;
		state2[17] = state2[17];
		state2[12] = state2[15] << 8;
		state2[13] = state2[16] << 8;
		state2[14] = state2[17] << 8;
	}

	/**
	 * Entities are stored as parallel arrays of 47 ints at 76 + {0, 47, 94, 141, 188, 235, 282,
	 * 329}, indexed by the running count state2[32]. More than 47 entities would spill into the
	 * next field.
	 */
	public static final void addEntity(int type, int x1, int y1, int x2, int y2)
	{
		state2[76 + state2[32] + 0] = 1;
		state2[76 + state2[32] + 47] = type;
		state2[76 + state2[32] + 188] = x1;
		state2[76 + state2[32] + 235] = y1;
		state2[76 + state2[32] + 282] = x2;
		state2[76 + state2[32] + 329] = y2;
		int spriteSlot = state2[32] + 13;
		switch (type)
		{
		case 2:
			state2[76 + state2[32] + 94] = 100;
			// Types 2 and 3 each add 100 to the total in state2[46].
			state2[46] += state2[76 + state2[32] + 94];
			sprites[26].setAnimation(spriteSlot, 2, true);
			break;

		case 3:
			state2[76 + state2[32] + 94] = 100;
			state2[46] += state2[76 + state2[32] + 94];
			// A random direction of +6 or -6 selects animation 25 or 23.
			state2[76 + state2[32] + 141] = (random.nextInt() & 0x7fffffff) % 2 + 0 == 0 ? 6 : -6;
			sprites[26].setAnimation(spriteSlot, state2[76 + state2[32] + 141] >= 0 ? 25 : 23, true);
			break;
		}
		state2[32]++;
	}

	/**
	 * This overwrites an entry in place; the count and the sprite animation stay unchanged.
	 */
	public static final void setEntity(int index, int type, int x1, int y1, int x2, int y2)
	{
		state2[76 + index + 0] = 1;
		state2[76 + index + 47] = type;
		state2[76 + index + 188] = x1;
		state2[76 + index + 235] = y1;
		state2[76 + index + 282] = x2;
		state2[76 + index + 329] = y2;
	}

	public static final void placeRandomItems()
	{
		int reserved = 0;
		byte cellWidth = frameData[9 + startLevel][0][0];
		byte cellHeight = frameData[9 + startLevel][0][1];
		byte columns = frameData[9 + startLevel][0][2];
		byte rows = frameData[9 + startLevel][0][3];
		// The grid is centred in a 127 x 162 area. For example, a cell width of 16 with 6 columns
		// gives offsetX = (127 - 96) / 2 = 15.
		int offsetX = (127 - cellWidth * columns) / 2;
		int offsetY = (162 - cellHeight * rows) / 2;
		int cellCount = frameData[9 + startLevel][0].length - 4;
		for (int l = 0; l < cellCount; l++)
		{
			byte cell;
			// Zero, negative and 5 cells are skipped; any other cell value c becomes entity type c
			// + 1.
			if ((cell = frameData[9 + startLevel][0][l + 4]) <= 0 || cell == 5)
				continue;
			// y uses the cell's bottom edge, (row + 1) * cellHeight, and x2 ends one pixel before
			// the next column.
			addEntity(cell - 1 + 2, offsetX + l % columns * cellWidth, offsetY + (l / columns + 1) * cellHeight, offsetX + (l % columns + 1) * cellWidth - 1, offsetY + (l / columns + 1) * cellHeight);
			state2[40]++;
		}

		state2[67] = 14;
		// Pick three distinct indices
		for (int i = 0; i < 3; i++)
		{
			int pick;
			// Picks are drawn from 0..min(9, items - 1). At least three placed items are needed:
			// with fewer, the loop never finds a third free index, and with none the modulus is
			// zero.
			do
				pick = (random.nextInt() & 0x7fffffff) % ((Math.min(9, state2[40] - 1) - 0) + 1) + 0;
			while ((state2[66] & 1 << pick) != 0);
			state2[66] |= 1 << pick;
		}

	}

	static
	{
		random = new Random();
		palette = new int[] { 836390, 16711680, 16765440, 255, 16494429, 16777215, 16777215, 16777215, 16777215, 16777215 };
		durations = new int[] {25, 31, 13, 19};
		bitMasks = new int[] { 16388, 0x20100, 32784, 65600, 262176};
		levelIds = new int[] {14, 15, 16, 17};
		animOffsets = new int[] {0, 0, 19, 0, 0, 0};
		sprites = new Sprite[30];
		tileData = new byte[7][];
		frameData = new byte[18][][];
		running = true;
		cheatEnabled = false;
		score = 0;
		busy = false;
		scoreThresholds = (new int[] { 200000, 250000, 300000, 350000, 400000, 500000});
		totalScore = 0;
		score2 = 0;
		anchorX = 0;
	}
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// GameCanvas screen handlers and drawing helpers.
// Every screen handler takes a phase: 0 enters the screen, 1 handles input,
// 2 paints and 3 leaves the screen.
public final class GameCanvas extends Canvas implements Runnable
{
	public static int[] colors = { 836390, 16711680, 16765440, 255, 16494429, 16777215, 16777215, 16777215, 16777215,
			16777215 };
	public static int[] durations = { 25, 31, 13, 19 };
	public static int focusIndex = -1;
	public static int currentState = 0;
	public static int levelIndex2;
	public static final int[] animOffsets = { 0, 0, 19, 0, 0, 0 };
	public static final int[] keyMasks = { 16388, 131328, 32784, 65600, 262176 };
	public static int mode2;
	public static Sprite[] sprites = new Sprite[30];
	public static byte[][] tileData = new byte[7][];
	public static byte[][][] frameData = new byte[18][][];
	public static int[][] levelData3 = new int[9][];
	public static int mode3;
	public static int tick;
	public static boolean running;
	public static boolean loadingPending;
	public static boolean dirty2;
	public static int mode4;
	public static boolean showPressKey = true;
	public static boolean cheatMode = false;
	public static int cheatStep = 0;
	public static int counter;
	public static boolean messageFlag = false;
	public static int[] enemyY;
	public static byte savedStage;
	public static String statusText;
	public static int statusValue;
	public static boolean statusFlag = false;
	public static int levelScore;
	public static boolean paused;
	public static boolean gameOver;
	public static int score;
	public static final int[] scoreThresholds = { 200000, 250000, 300000, 350000, 400000, 500000 };
	public static int highScore;
	public static byte lives;
	public static int bonus;
	public static byte[] stageTable = { 1, 2, 3, 1, 2, 3, 1, 2, 3, 4, 5, 6, 4, 5, 6, 4, 5, 6, 4, 5, 6, 7, 8, 9, 1, 2, 3, 7, 8, 9,
			7, 8, 9, 7, 8, 9 };
	public static byte[] stageOrder = { 1, 2, 3, 2, 3, 4, 3, 4, 5, 4, 5, 6, 6, 7, 8, 7, 8, 9 };
	public static int inLevel;
	public static int frameTime;
	public static int[] menuItems;
	public static int[] itemFlags;
	public static int cursorIndex;
	public static int offsetX;
	public static int offsetY;
	public static byte startLevel;
	public static boolean altMode;
	public static int leftChoice;
	public static int phaseB;
	public static int optionA;
	public static int newGameOption;
	public static boolean animating;
	public static int helpScroll;
	public static int aboutScroll;
	public static byte[] counters;
	public static byte engineVisited;
	public static boolean fadeIn;
	public static boolean drawHeader;
	public static Graphics screen;
	public static int frameCount;
	public static int keyA;
	public static int keyC;
	public static int pressedKeys;
	public static int heldKeys;
	public static boolean forceRedraw;
	public static int[] state2;
	public static int languageIndex;
	static int idleFrames;
	public static String[] texts;

	public static final void settingsScreen(int phase)
	{
		if (phase == 0)
		{
			drawHeader = false;
			state2 = new int[1];
			leftChoice = 0;
			sprites[6].setAnimation(2, 2, true);
			updatePowerState();
			setSelection(0, 1);
		}
		if (phase == 1)
		{
			// left
			if ((pressedKeys & 0x8010) != 0)
			{
				// leftChoice wraps over 0 to 3 in both directions; on the right, 3 plus one
				// becomes 0 through the modulo.
				leftChoice--;
				if (leftChoice < 0)
				{
					leftChoice = 3;
				}
				updatePowerState();
			}
			// right
			else if ((pressedKeys & 0x10040) != 0)
			{
				leftChoice++;
				leftChoice %= 4;
				updatePowerState();
			}
			// down
			else if ((pressedKeys & 0x20100) != 0)
			{
				// phaseB stays within 0 to 3 and does not wrap. 3 is the last start row that still
				// fills three rows (rows 3 to 5).
				phaseB++;
				if (phaseB > 3)
				{
					phaseB = 3;
				}
			}
			// up
			else if ((pressedKeys & 0x4004) != 0)
			{
				phaseB--;
				if (phaseB < 0)
				{
					phaseB = 0;
				}
			}
			// fire
			else if ((pressedKeys & 0x41020) != 0 && isUnlocked(leftChoice))
			{
				// In mode4 1 the choice is not stored in optionA; only the other path records it
				// for resumeLevel.
				if (mode4 == 1)
				{
					enqueueAction(62);
				}
				else
				{
					optionA = leftChoice;
					enqueueAction(59);
				}
				updateMode();
				hasQueuedAction();
			}
			// back
			else if ((pressedKeys & 0x2000) != 0)
			{
				enqueueAction(2);
				hasQueuedAction();
			}
		}
		if (phase == 2)
		{
			screen.setClip(0, 0, 128, 160);
			drawBackground(true);
			// The name's x position depends on the choice: 75, 79, 78 and 80 for choices 0 to 3.
			int x = 75;
			if (leftChoice == 1)
			{
				x += 4;
			}
			else if (leftChoice == 2)
			{
				x += 3;
			}
			else if (leftChoice == 3)
			{
				x += 5;
			}
			if (isUnlocked(leftChoice))
			{
				sprites[14 + leftChoice].paintFrame(screen, 0, 28, x, 1, 0, 0);
			}
			if (altMode)
			{
				sprites[1].setPalette(1);
			}
			else
			{
				sprites[1].setPalette(0);
			}
			sprites[1].drawString(screen, texts[151 + leftChoice], 70, 30, 3);
			screen.setColor(1317981);
			int hs = 0;
			screen.setColor(14739950);
			screen.fillRect(0, 47, 128, 102);
			screen.setColor(16773120);
			screen.fillRect(0, 47, 128, 1);
			screen.fillRect(0, 148, 128, 1);
			sprites[2].setPalette(0);
			int y = 0;
			int lineCount = 0;
			// Three rows are shown, starting at row phaseB, with headings texts[155 + row]. Rows 4
			// and 5 show enemyY[leftChoice] and enemyY[4 + leftChoice], or "-" when zero, so
			// enemyY needs at least 8 entries.
			for (int es = 0; es < 3; es++)
			{
				Sprite.lineSpacing = 4;
				sprites[2].drawString(screen, texts[155 + es + phaseB], 4, 54 + y, 6);
				if (phaseB + es < 4)
				{
					// Each choice owns six texts starting at 161 + leftChoice * 6, and rows 0 to 3
					// use the first four. For example, leftChoice 1 on row 3 reads texts[170].
					String line = texts[161 + leftChoice * 6 + es + phaseB];
					// y grows by each box's drawn height plus a 16-pixel gap, so a long text
					// pushes the later rows down.
					y += sprites[2].drawTextBox(screen, line, 9, 60 + y, 120, -1, -1, 20, 0, true);
					y += 16;
				}
				else if (phaseB + es == 4)
				{
					String line = enemyY[leftChoice] == 0 ? "-" : formatWithSeparator(enemyY[leftChoice], 3, " ");
					y += sprites[2].drawTextBox(screen, line, 9, 60 + y, 120, -1, -1, 20, 0, true);
					y += 16;
				}
				else if (phaseB + es == 5)
				{
					String line = enemyY[4 + leftChoice] == 0 ? "-" : formatWithSeparator(enemyY[4 + leftChoice], 3, " ");
					y += sprites[2].drawTextBox(screen, line, 9, 60 + y, 120, -1, -1, 20, 0, true);
					y += 16;
				}
			}
			// blinking scroll arrows
			if (phaseB > 0 && (frameCount & 0xc) != 0)
			{
				// (frameCount & 0xc) != 0 holds for 12 of every 16 frames, so the arrows blink off
				// for 4 of them.
				sprites[6].paintFrame(screen, 2, 64, 49, 0, 0, 0);
			}
			if (phaseB < 3 && (frameCount & 0xc) != 0)
			{
				sprites[6].paintFrame(screen, 3, 64, 147, 0, 0, 0);
			}
			sprites[6].updateAnimation(2, animating);
			sprites[6].paintAnimation(screen, 2, 122, 41, 0, 0, 0);
			sprites[6].paintAnimation(screen, 2, 6, 41, 1, 0, 0);
			drawSelection(screen, true);
		}
		if (phase == 3)
		{
			state2 = null;
			// state2 is released before System.gc so the array can be reclaimed. phaseB is reset
			// so the next visit starts at the top row.
			System.gc();
			drawHeader = true;
			phaseB = 0;
		}
	}

	public static final void updatePowerState()
	{
		// Choices 1, 3 and 4 set altMode and arrow animation 3; every other value clears altMode
		// and uses animation 2.
		if (leftChoice != 1 && leftChoice != 4 && leftChoice != 3)
		{
			altMode = false;
			sprites[6].setAnimation(2, 2, true);
			return;
		}
		altMode = true;
		sprites[6].setAnimation(2, 3, true);
	}

	public static final boolean isUnlocked(int stage)
	{
		return true;
	}

	public static final void mainMenuScreen(int phase)
	{
		if (phase == 0)
		{
			initMenu(4, 1, 0);
			// levelIndex2 selects the submenu: 0 shows texts 25/24, 1 a confirmation with texts
			// 35/36, and 2 texts 48/49. Other values add no items.
			if (levelIndex2 == 0)
			{
				addItem(texts[25], 0, true);
				addItem(texts[24], 1, true);
			}
			else if (levelIndex2 == 2)
			{
				addItem(texts[48], 0, true);
				addItem(texts[49], 1, true);
			}
			setSelection(0, 1);
			forceRedraw = true;
		}
		if (phase == 1)
		{
			if ((pressedKeys & 0x20100) != 0)
			{
				selectNext();
			}
			else if ((pressedKeys & 0x4004) != 0)
			{
				selectPrevious();
			}
			else if ((pressedKeys & 0x41020) != 0)
			{
				if (levelIndex2 == 0)
				{
					if (menuItems[cursorIndex] == 0)
					{
						resumeLevel();
					}
					else
					{
						initMenu(-1, 1, 0);
						addItem(texts[35], 0, true);
						addItem(texts[36], 1, true);
						// The confirmation opens on item 1, so an immediate fire returns to
						// submenu 0 without calling resetProgress.
						cursorIndex = 1;
						setSelection(0, -1);
						levelIndex2 = 1;
					}
				}
				else if (levelIndex2 == 2)
				{
					if (menuItems[cursorIndex] == 0)
					{
						newGameOption = 0;
					}
					else
					{
						newGameOption = 2;
					}
					enqueueAction(83);
					hasQueuedAction();
				}
				else if (levelIndex2 == 1)
				{
					switch (menuItems[cursorIndex])
					{
					case 0:
						// Only item 0 of the confirmation calls resetProgress; it then moves on to
						// submenu 2.
						resetProgress();
						initMenu(4, 1, 0);
						addItem(texts[48], 0, true);
						addItem(texts[49], 1, true);
						setSelection(0, 1);
						levelIndex2 = 2;
						break;
					case 1:
						initMenu(4, 1, 0);
						addItem(texts[25], 0, true);
						addItem(texts[24], 1, true);
						setSelection(0, 1);
						levelIndex2 = 0;
						break;
					default:
						break;
					}
				}
			}
			else if ((pressedKeys & 0x2000) != 0 && levelIndex2 != 1)
			{
				// Back is ignored while the confirmation is open.
				enqueueAction(2);
				hasQueuedAction();
			}
			// Key state is cleared after every input pass so a press is handled once. forceRedraw
			// is set because phase 2 draws only when it is set.
			keyA = 0;
			keyC = 0;
			pressedKeys = 0;
			heldKeys = 0;
			forceRedraw = true;
		}
		if (phase == 2 && forceRedraw)
		{
			drawFrame(screen);
			drawMessage(screen, texts[7]);
			Sprite.lineSpacing = 4;
			int menuY = 65;
			if (levelIndex2 == 1)
			{
				menuY = 110;
				sprites[1].setPalette(0);
				sprites[1].drawTextBox(screen, texts[21], 63, 30, 128, -1, -1, 17, 0, true);
			}
			else if (levelIndex2 == 2)
			{
				menuY = 55;
				// The hint follows the cursor: texts[51] for item 0, texts[52] for item 1.
				sprites[2].drawTextBox(screen, texts[cursorIndex == 0 ? 51 : 52], 64, 110, 118, -1, -1, 3, 0, true);
			}
			drawMenu(screen, sprites[1], 64, menuY, 15);
			drawSelection(screen, true);
		}
		if (phase == 3)
		{
			clearMenu();
			state2 = null;
		}
	}

	public static final void resumeLevel()
	{
		// Restores the choice from optionA and derives altMode from it, then queues action 0
		// followed by 73.
		leftChoice = optionA;
		altMode = isMenuState(leftChoice);
		updateMode();
		mode3 = 6;
		running = false;
		tick = startLevel;
		enqueueAction(0);
		enqueueAction(73);
		inLevel = 0;
		hasQueuedAction();
	}

	public static final void loadingScreen(int phase)
	{
		if (phase == 0)
		{
			if (mode3 != 2 && mode3 != 4 && mode3 != 3 && mode3 != 5)
			{
				drawHeader = false;
			}
			mode2 = 0;
			idleFrames = 0;
			if (mode3 != 0)
			{
				setSelection(-1, -1);
			}
			if (mode3 != 0)
			{
				sprites[6].setAnimation(0, 0, true);
			}
			state2 = null;
			stopSound();
			System.gc();
		}
		if (phase == 1)
		{
			if (loadingPending)
			{
				if (loadSections())
				{
					loadSounds();
					hasQueuedAction();
				}
				// Clearing dirty2 here means the next paint draws nothing and only sets the flag
				// again.
				dirty2 = false;
			}
			else if (mode2 < 30)
			{
				int step = 0;
				// Outside a pending load, mode2 goes up by one per input pass until it reaches 30,
				// so the bar takes 30 passes. Only mode3 0 jumps straight to 30 once loadSections
				// returns true.
				boolean loaded = loadSections();
				if (mode3 == 0 && loaded)
				{
					mode2 = 30;
				}
				else
				{
					mode2++;
				}
			}
			else
			{
				loadSounds();
				hasQueuedAction();
			}
		}
		if (phase == 2)
		{
			// Nothing is drawn while mode3 is 0, which the engine screen sets, so that load shows
			// no progress screen.
			if (dirty2 && mode3 != 0)
			{
				drawBackground(true);
				if (mode3 == 2 || mode3 == 4 || mode3 == 3 || mode3 == 5)
				{
					drawMessage(screen, texts[96 + counter]);
				}
				sprites[1].setPalette(0);
				sprites[1].drawString(screen, texts[68], 64, 140, 3);
				String title = "";
				String subtitle = "";
				int textY = 58;
				if (running)
				{
					if (mode4 == 0)
					{
						title = texts[6];
						subtitle = texts[96 + counter];
					}
					else if (mode4 == 1)
					{
						title = texts[9];
						subtitle = texts[96 + counter];
					}
				}
				else
				{
					textY = 60;
					title = texts[87];
					subtitle = texts[88];
				}
				if (sprites[1] != null)
				{
					sprites[1].setPalette(1);
				}
				int barOffset = 0;
				// progress bar
				screen.setColor(16711680);
				screen.fillRect(0, 148, 128, 3);
				screen.setColor(255);
				// The width is 128 * mode2 / 30 with the multiply done first. At mode2 15 that
				// gives 1920 / 30 = 64 pixels; dividing 128 / 30 first would truncate to 4 and
				// give 60.
				screen.fillRect(0, 148, 128 * mode2 / 30, 3);
				if (sprites[1] != null)
				{
					sprites[1].setPalette(1);
					sprites[1].drawString(screen, title, 64, textY, 3);
					sprites[1].drawString(screen, subtitle, 64, textY + 15, 3);
				}
				if (sprites[1] != null)
				{
					sprites[1].setPalette(0);
				}
				if (running)
				{
					Sprite.lineSpacing = 4;
					sprites[2].drawTextBox(screen, texts[100 + counter], 64, 110, 118, -1, -1, 3, 0, true);
				}
			}
			dirty2 = true;
		}
		if (phase == 3)
		{
			fadeIn = true;
			System.gc();
			keyA = 0;
			keyC = 0;
			pressedKeys = 0;
			heldKeys = 0;
			drawHeader = true;
		}
	}

	public static final void splashScreen(int phase)
	{
		if (phase == 0)
		{
			System.currentTimeMillis();
			sprites[0].setAnimation(0, 0, false);
		}
		// Waits until animation 0 has finished, then queues 0, 55, 3 and 2 in that order.
		if (phase == 1 && sprites[0].isAnimationDone(0))
		{
			mode3 = 1;
			running = false;
			tick = startLevel;
			enqueueAction(0);
			enqueueAction(55);
			enqueueAction(3);
			enqueueAction(2);
			hasQueuedAction();
		}
		if (phase == 2)
		{
			screen.setColor(0);
			screen.fillRect(0, 0, 128, 160);
			sprites[0].paintAnimation(screen, 0, 64, 80, 0, 0, 0);
			sprites[0].updateAnimation(0, animating);
		}
		if (phase == 3)
		{
			// texts is filled here, before any later screen reads texts[]; the title screen
			// indexes it directly.
			loadTexts();
			allocateSaveArrays();
			loadRecordStore();
			GameEngine.init(GloftBFWH.instance);
		}
	}

	public static final void helpScreen(int phase)
	{
		if (phase == 0)
		{
			drawHeader = false;
			initScrollText(texts[86], 128, 140, 8947848, helpScroll);
			setSelection(-1, 3);
		}
		if (phase == 1 && ((pressedKeys & 0x2000) != 0 || isSoftKeyPressed(2)))
		{
			hasQueuedAction();
			keyA = 0;
			keyC = 0;
			pressedKeys = 0;
			heldKeys = 0;
		}
		if (phase == 2)
		{
			drawBackground(true);
			// Scroll text is clipped to rows 10 to 149, and the clip is then restored to the full
			// screen for the selection.
			screen.setClip(0, 10, 128, 140);
			drawScrollText(screen, 64, 10, helpScroll);
			screen.setClip(0, 0, 128, 160);
			drawSelection(screen, false);
		}
		if (phase == 3)
		{
			freeScrollText();
			drawHeader = true;
		}
	}

	public static final void titleScreen(int phase)
	{
		if (phase == 0)
		{
			state2 = new int[3];
			initMenu(6, 1, 0);
			// Resume (73) is offered only when neither optionA nor savedStage is -1. Item ids
			// double as the actions that fire enqueues.
			if (optionA != -1 && savedStage != -1)
			{
				addItem(texts[25], 73, true);
			}
			addItem(texts[6], 84, true);
			// Item 71 appears only with saved data or in cheat mode.
			if (hasSavedData() || cheatMode)
			{
				addItem(texts[9], 71, true);
			}
			if (GameEngine.enabled)
			{
				addStateItem(texts[12], 52, 3);
				sprites[9].setAnimation(396, 2, true);
			}
			sprites[9].setAnimation(396, 2, true);
			addItem(texts[11], 57, true);
			addItem(texts[10], 58, true);
			addItem(texts[13], 50, true);
			addItem(texts[14], 54, true);
			addItem(texts[15], 56, true);
			if (showPressKey)
			{
				state2[0] = 0;
				state2[1] = 70;
				state2[2] = 0;
			}
			else
			{
				state2[0] = 1;
				state2[1] = 64;
				state2[2] = 180;
			}
			if (fadeIn)
			{
				playSound(0, 0);
			}
			fadeIn = false;
			setSelection(showPressKey ? -1 : 0, -1);
			forceRedraw = true;
		}
		if (phase == 1)
		{
			if (showPressKey)
			{
				// ~0 masks every bit, so any key counts.
				if ((pressedKeys & ~0) != 0)
				{
					showPressKey = false;
				}
			}
			else if (state2[0] == 0)
			{
				state2[0] = 1;
				setSelection(0, -1);
			}
			else
			{
				// six-key sequence toggles the cheat mode
				if ((pressedKeys & 8) != 0 && cheatStep == 0 || (pressedKeys & 0x80) != 0 && cheatStep == 1
						|| (pressedKeys & 4) != 0 && cheatStep == 2 || (pressedKeys & 8) != 0 && cheatStep == 3
						|| (pressedKeys & 0x80) != 0 && cheatStep == 4 || (pressedKeys & 4) != 0 && cheatStep == 5)
				{
					// The expected bits are 8, 0x80, 4, 8, 0x80, 4. Any other key resets to step
					// 0, even one that would match step 0. Bit 4 is also in the up mask, so those
					// presses move the cursor as well.
					cheatStep++;
					if (cheatStep == 6)
					{
						cheatMode = !cheatMode;
						enqueueAction(2);
						hasQueuedAction();
						cheatStep = 0;
					}
				}
				else if ((pressedKeys & ~0) != 0)
				{
					cheatStep = 0;
				}
				if ((pressedKeys & 0x20100) != 0)
				{
					selectNext();
				}
				else if ((pressedKeys & 0x4004) != 0)
				{
					selectPrevious();
				}
				else if ((pressedKeys & 0x41020) != 0)
				{
					if (menuItems[cursorIndex] == 84)
					{
						mode4 = 0;
						enqueueAction(menuItems[cursorIndex]);
						// The levelIndex2 set here picks the main menu's submenu: 0 when a resume
						// is possible, 2 otherwise.
						if (optionA != -1 && savedStage != -1)
						{
							levelIndex2 = 0;
						}
						else
						{
							levelIndex2 = 2;
						}
					}
					else if (menuItems[cursorIndex] == 73)
					{
						resumeLevel();
					}
					else
					{
						if (menuItems[cursorIndex] == 71)
						{
							mode4 = 1;
							// Item 71 is rewritten in place to 83, with mode4 set to 1, before it
							// is queued. The entry keeps id 83 until the menu is rebuilt.
							menuItems[cursorIndex] = 83;
							leftChoice = 0;
						}
						enqueueAction(menuItems[cursorIndex]);
					}
					hasQueuedAction();
				}
			}
			keyA = 0;
			keyC = 0;
			pressedKeys = 0;
			heldKeys = 0;
			forceRedraw = true;
		}
		if (phase == 2 && forceRedraw)
		{
			drawBackground(true);
			if (showPressKey)
			{
				sprites[8].paintFrame(screen, 7, 64, 70, 0, 0, 0);
			}
			else
			{
				sprites[8].paintFrame(screen, 8, 64, 70, 0, 0, 0);
			}
			sprites[8].paintFrame(screen, 0, 64, 22, 0, 0, 0);
			if (showPressKey)
			{
				sprites[7].paintFrame(screen, 1, 64, 150, 0, 0, 0);
			}
			// frameCount % 10 < 5 shows the prompt for 5 of every 10 frames.
			if (showPressKey && frameCount % 10 < 5)
			{
				sprites[1].setPalette(0);
				sprites[1].drawTextBox(screen, texts[67], 64, 97, 128, -1, -1, 3, 0, true);
			}
			if (state2[0] == 1)
			{
				sprites[1].setPalette(0);
				drawMessage(screen, texts[34]);
				drawMenu(screen, sprites[1], 64, 86, 15);
			}
			drawSelection(screen, true);
		}
		if (phase == 3)
		{
			state2 = null;
			clearMenu();
			drawHeader = true;
		}
	}

	public static final void drawBackground(boolean isbg)
	{
		screen.setColor(10205694);
		screen.fillRect(0, 0, 128, 160);
		screen.setColor(16700885);
		screen.fillRect(0, 96, 128, 16);
		screen.fillRect(0, 128, 128, 16);
		screen.setColor(16777215);
		screen.fillRect(0, 80, 128, 16);
		screen.fillRect(0, 112, 128, 16);
		screen.fillRect(0, 144, 128, 16);
		if (isbg)
		{
			int startX = 0;
			int startY = 0;
			// Draws 4 rows of 7 tiles at an 18-pixel pitch from (3, 3); the last tile sits at
			// (111, 57).
			for (int row = 0; row < 4; row++)
			{
				for (int col = 0; col < 7; col++)
				{
					sprites[6].paintFrame(screen, 6, 3 + col * 18, 3 + row * 18, 0, 0, 0);
				}
			}
		}
		// The header bar covers rows 0 to 14: 13 pixels of bar plus a 2-pixel line.
		if (drawHeader)
		{
			screen.setColor(277404);
			screen.fillRect(0, 0, 128, 13);
			screen.setColor(16773120);
			screen.fillRect(0, 13, 128, 2);
		}
	}

	public static final void slotScreen(int phase)
	{
		if (phase == 0)
		{
			state2 = new int[10];
			counter = 0;
			updateSlotCursor(counter);
			initMenu(-1, 1, 0);
			for (int gi = 0; gi < 4; gi++)
			{
				int ssi = 0;
				// Slots are classed as follows: counters below -1 give state 1, exactly -1 gives
				// state 2, and 0 or more gives state 0.
				if ((counters[gi] >= -1 ? 1 : 0) == 0 && (counters[gi] == -1 ? 1 : 0) == 0)
				{
					ssi = 1;
				}
				else if (counters[gi] == -1)
				{
					ssi = 2;
				}
				addStateItem(texts[96 + gi], gi, ssi);
			}
			updateSlotCursor(cursorIndex);
			forceRedraw = true;
			state2[2] = 4;
			sprites[6].setAnimation(2, 2, true);
		}
		if (phase == 1)
		{
			if ((pressedKeys & 0x8010) != 0)
			{
				cursorIndex--;
				if (cursorIndex < 0)
				{
					cursorIndex = 3;
				}
				updateSlotCursor(cursorIndex);
			}
			else if ((pressedKeys & 0x10040) != 0)
			{
				// cursorIndex wraps over the four slots 0 to 3.
				cursorIndex++;
				if (cursorIndex >= 4)
				{
					cursorIndex = 0;
				}
				updateSlotCursor(cursorIndex);
			}
			else if ((pressedKeys & 0x41020) != 0)
			{
				counter = cursorIndex;
				// Only mode4 1 accepts a slot, and only when its counter is -1 or more. A -1
				// counter becomes 5 before action 60 is queued.
				if (mode4 == 1 && counters[counter] >= -1)
				{
					if (counters[counter] == -1)
					{
						counters[counter] = 5;
					}
					stopSound();
					enqueueAction(60);
					hasQueuedAction();
				}
			}
			else if (cheatMode && (pressedKeys & 0x800) != 0)
			{
				// In cheat mode this key sets the slot's counter to -1.
				counter = cursorIndex;
				counters[counter] = -1;
			}
			else if ((pressedKeys & 0x2000) != 0)
			{
				// Leaving saves the record store before queueing action 2.
				stopSound();
				saveRecordStore();
				enqueueAction(2);
				hasQueuedAction();
			}
			state2[1]--;
			forceRedraw = true;
			keyA = 0;
			keyC = 0;
			pressedKeys = 0;
			heldKeys = 0;
		}
		if (phase == 2 && forceRedraw)
		{
			sprites[1].setPalette(1);
			drawFrame(screen);
			drawMessage(screen, texts[9]);
			sprites[1].drawString(screen, new StringBuffer().append("^1").append(texts[96 + cursorIndex]).toString(), 64, 50, 3);
			sprites[6].updateAnimation(2, animating);
			sprites[6].paintAnimation(screen, 2, 122, 50, 0, 0, 0);
			sprites[6].paintAnimation(screen, 2, 6, 50, 1, 0, 0);
			if (itemFlags[cursorIndex] == 2)
			{
				sprites[9].paintAnimation(screen, 396, 64, 65, 0, 0, 0);
				sprites[9].updateAnimation(396, animating);
			}
			else if (itemFlags[cursorIndex] == 1)
			{
				sprites[10].paintFrame(screen, 1, 64, 66, 0, 0, 0);
			}
			Sprite.lineSpacing = 4;
			sprites[2].drawTextBox(screen, texts[100 + cursorIndex], 64, 110, 118, -1, -1, 3, 0, true);
			Sprite.lineSpacing = 4;
			screen.setClip(0, 0, 128, 160);
			sprites[1].setPalette(1);
			if (state2[2] == 5)
			{
				drawResultScreen(screen, -1, false);
			}
			sprites[1].setPalette(1);
			drawSelection(screen, true);
		}
		if (phase == 3)
		{
			state2 = null;
			clearMenu();
		}
	}

	public static final void drawResultScreen(Graphics graphics, int textIndex, boolean show)
	{
		graphics.setClip(0, 0, 128, 160);
		drawBackground(true);
		// With show false only the background is drawn.
		if (show)
		{
			sprites[1].drawTextBox(graphics, texts[90], 64, 50, 128, -1, -1, 3, 0, true);
			sprites[2].drawTextBox(graphics, texts[textIndex], 64, 80, 128, -1, -1, 3, 0, true);
			setSelection(0, -1);
			drawSelection(graphics, true);
		}
	}

	public static final void updateSlotCursor(int slot)
	{
		// The selection is hidden for slots that cannot be picked: -2 in mode4 0, and below -1 in
		// mode4 1.
		if (mode4 == 0 && counters[slot] == -2 || mode4 == 1 && counters[slot] < -1)
		{
			setSelection(-1, 1);
			return;
		}
		setSelection(0, 1);
	}

	public static final void gameEngineScreen(int phase)
	{
		if (phase == 0)
		{
			stopSound();
			// With mode3 0, loadingScreen skips its drawing and finishes as soon as loadSections
			// succeeds.
			mode3 = 0;
			idleFrames = 0;
			loadSections();
			GameEngine.enter(texts[68], languageIndex);
			// engineVisited changes from 0 to 1 only once and is saved right away.
			if (engineVisited == 0)
			{
				engineVisited = 1;
				saveRecordStore();
			}
		}
		if (phase == 1)
		{
			// translate the pressed keys into the engine's key codes
			int key = 0;
			// Only the first matching test is used, in this order, so up wins over a simultaneous
			// down or fire. Each mask has two bits, so two keys map to one engine code.
			if ((pressedKeys & 0x4004) != 0)
			{
				key = 21;
			}
			else if ((pressedKeys & 0x20100) != 0)
			{
				key = 32;
			}
			else if ((pressedKeys & 0x8010) != 0)
			{
				key = 23;
			}
			else if ((pressedKeys & 0x10040) != 0)
			{
				key = 24;
			}
			else if ((pressedKeys & 0x2000) != 0)
			{
				key = 26;
			}
			else if ((pressedKeys & 0x41020) != 0)
			{
				key = 25;
			}
			else if ((pressedKeys & 0x400) != 0)
			{
				key = 11;
			}
			boolean closed;
			if (closed = GameEngine.update(key))
			{
				// When update returns true, control goes back through loading with mode3 1,
				// queueing 0 then 2.
				mode3 = 1;
				enqueueAction(0);
				enqueueAction(2);
				hasQueuedAction();
			}
			keyA = 0;
			keyC = 0;
			pressedKeys = 0;
			heldKeys = 0;
		}
		if (phase == 2)
		{
			GameEngine.paint(screen);
		}
	}

	public static final void messageScreen(int phase)
	{
		if (phase == 0)
		{
			setSelection(0, -1);
			forceRedraw = true;
		}
		if (phase == 1)
		{
			if ((pressedKeys & 0x41020) != 0)
			{
				if (messageFlag)
				{
					messageFlag = false;
				}
				hasQueuedAction();
			}
			keyA = 0;
			keyC = 0;
			pressedKeys = 0;
			heldKeys = 0;
		}
		if (phase == 2 && forceRedraw)
		{
			drawFrame(screen);
			sprites[1].drawTextBox(screen, texts[148], 64, 80, 120, -1, -1, 3, 0, true);
			drawSelection(screen, true);
		}
	}

	public static final void aboutScreen(int phase)
	{
		if (phase == 0)
		{
			drawHeader = false;
			String text;
			int index;
			// the "X.X.X" placeholder is replaced with the MIDlet version
			if ((index = (text = new StringBuffer().append("^1").append(texts[87]).append("|").append("^").append(1)
					.append(texts[88]).append("^").append(1).append(texts[89]).toString()).indexOf("X.X.X")) > 0)
			{
				// The built text starts with "^1", so a found placeholder is always past index 0.
				// The 5 characters skipped are the length of "X.X.X".
				String appProperty = ((MIDlet) GloftBFWH.instance).getAppProperty("MIDlet-Version");
				text = new StringBuffer().append(text.substring(0, index)).append(appProperty)
						.append(text.substring(index + 5, text.length())).toString();
			}
			initScrollText(text, 128, 140, 8947848, aboutScroll);
			setSelection(-1, 1);
		}
		if (phase == 1 && ((pressedKeys & 0x2000) != 0 || isSoftKeyPressed(2)))
		{
			// Unlike the help screen, back here also queues action 2.
			enqueueAction(2);
			hasQueuedAction();
			keyA = 0;
			keyC = 0;
			pressedKeys = 0;
			heldKeys = 0;
		}
		if (phase == 2)
		{
			drawBackground(true);
			screen.setClip(0, 10, 128, 140);
			drawScrollText(screen, 64, 10, aboutScroll);
			screen.setClip(0, 0, 128, 160);
			drawSelection(screen, false);
		}
		if (phase == 3)
		{
			freeScrollText();
			drawHeader = true;
		}
	}
}

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	///////////////////////////////////////////////////////////////////////////
	//                                 FIELDS                                //
	///////////////////////////////////////////////////////////////////////////

	public static Random random = new Random();
	static boolean exiting;
	public static int[] COLORS = {836390, 16711680, 16765440, 255, 16494429, 16777215, 16777215, 16777215, 16777215,
			16777215};
	public static int[] PARTICLE_OFFSETS = {25, 31, 13, 19};
	public static int[] bitMasks = {16388, 131328, 32784, 65600, 262176};
	public static int focusIndex = -1;
	public static int frameCounter = 0;
	public static byte[][] levelData2;
	public static int levelIndex2;
	public static final int[] CHARACTER_SPRITES = {14, 15, 16, 17};
	public static final int[] animOffsets = {0, 0, 19, 0, 0, 0};
	public static final int[] flagMasks = {16388, 131328, 32784, 65600, 262176};
	public static int mode2;
	public static Sprite[] sprites = new Sprite[30];
	public static byte[][] byteArrays = new byte[7][];
	public static byte[][] imageData = new byte[7][];
	public static byte[][][] frameData = new byte[18][][];
	public static int[][] levelData3 = new int[9][];
	public static int mode3;
	public static int tick;
	public static boolean paused2;
	public static boolean loadingPending;
	public static boolean dirty2;
	public static int mode4;
	public static boolean showPressKey = true;
	public static boolean cheatEnabled = false;
	public static int cheatStep = 0;
	public static int counter;
	public static boolean dirty = false;
	public static int[] mapCells;
	public static int[] cellCodes;
	public static int[] enemyY;
	public static int combo = 0;
	public static byte cellMark;
	public static String statusText;
	public static int difficulty;
	public static boolean busy = false;
	public static int elapsedTicks;
	public static boolean paused;
	public static boolean finished;
	public static int comboCount;
	public static final int[] scoreThresholds = {200000, 250000, 300000, 350000, 400000, 500000};
	public static int currentStage;
	public static byte levelCode;
	public static int stageIndex;
	public static int totalScore = 0;
	public static int score2 = 0;
	public static int anchorX = 0;
	public static int anchorY = 0;
	public static int[] maxLevels = {2, 2, 2, 2, 2, 2};
	public static int[] cellWidths = {7, 5, 6, 7, 5, 6, 7, 6, 6, 5, 7, 6};
	public static byte[] codeTable = {1, 2, 3, 1, 2, 3, 1, 2, 3, 4, 5, 6, 4, 5, 6, 4, 5, 6, 4, 5, 6, 7, 8, 9, 1, 2, 3, 7, 8, 9,
			7, 8, 9, 7, 8, 9};
	public static byte[] codeTable2 = {1, 2, 3, 2, 3, 4, 3, 4, 5, 4, 5, 6, 6, 7, 8, 7, 8, 9};
	public static int inLevel;
	public static int cursor;
	public static int[] neighborTable = {2, 2, 1, 5, 3, 3, 4, 0, 0, 0, 3, 5, 1, 1, 4, 2, 3, 3, 5, 1, 3, 3, 0, 4};
	public static int audioStateA;
	public static int audioStateB;
	public static int[] menuItems;
	public static int[] itemFlags;
	public static String[] itemLabels;
	public static int cursorIndex;
	public static int itemCount;
	public static int scrollY;
	public static int cursorX;
	public static int cursorY;
	public static int lastHitX;
	public static int bonusCount;
	public static int fontSize;
	public static int lives;
	public static int pauseTimer;
	public static long lastTimeMs;
	public static byte startLevel;
	public static int previousState;
	public static int nextState;
	public static int state;
	public static int timeoutMs;
	public static int stateTimer;
	public static int animFrame;
	public static int levelIndex;
	public static int laneX;
	public static boolean altMode;
	public static int leftChoice;
	public static int phaseB;
	public static int optionA;
	public static int modeResult;
	public static int mode;
	public static byte lastDirection;
	public static boolean pendingUnlockA;
	public static boolean confirmShown;
	public static boolean hasItemB;
	public static boolean exitShown;
	public static boolean resetShown;
	public static int animFrame2;
	public static boolean animating;
	public static boolean resumeFlag;
	public static short[] curveTable;
	public static int pendingEvent;
	public static int[] levelTimes;
	public static int[] levelGoals;
	public static Player[] players;
	public static int currentPlayer;
	public static int lastMusic;
	public static int nextMusic;
	public static boolean soundOn;
	public static String bannerText;
	public static int bannerWidth;
	public static int bannerLimit;
	public static int bannerEnd;
	public static int lineSpacing;
	public static int drawCount;
	public static int blinkTimer2;
	public static int blinkRate;
	public static int fadeLevel;
	public static int helpScroll;
	public static int aboutScroll;
	public static byte flagA;
	public static byte[] countersA;
	public static byte[] counters;
	public static byte[] counters3;
	public static byte dirtyFlag;
	public static byte difficulty2;
	public static byte lastDifficulty;
	public static boolean bonusPending;
	public static int heartCount;
	public static boolean fadeIn;
	public static int[] gradientColors;
	public static Image backBuffer;
	public static Graphics backGraphics2;
	public static Image backBuffer2;
	public static Graphics backGraphics;
	public static byte[][] levelData;
	public static int mapOffset;
	public static int mapColumns;
	public static int mapRows;
	public static int baseTileset;
	public static int overlayTileset;
	public static int cellWidth;
	public static int cellHeight;
	public static int bufferWidth;
	public static int bufferHeight;
	public static int cachedLeft;
	public static int cachedRight;
	public static int cachedTop;
	public static int cachedBottom;
	public static long elapsedMillis;
	public static long lastFrameMs;
	public static long frameStartMs;
	public static int initTicks;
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
	public static int colorIndex;
	public static int roundsLeft;
	public static int displayedRound;
	public static boolean drawHeader;
	public static boolean showResult;
	public static boolean fadeDone;
	public static final boolean[] enabledItems;
	public static boolean doubleScore;
	public static boolean showOverlay;
	public static boolean helpShown;
	public static Graphics screenGraphics;
	public static int inverted;
	public static long frameStartMillis;
	public static long nextInputMs;
	public static long frameTimeMillis;
	public static int[] cheatSequence;
	public static int cheatIndex;
	public static boolean cheatToggle;
	public static int frameCount;
	public static int currentScreen;
	public static int inputPrev;
	public static boolean gcRequested;
	public static boolean inputFired;
	public static int[] actionQueue;
	public static int currentKeys;
	public static int pressedKeys;
	public static int releasedKeys;
	public static int heldKeys;
	public static int keyHeld;
	public static boolean forceRedraw;
	public static boolean drawDirty;
	public static boolean busyFlag;
	public static int[] state2;
	public static boolean[] flags;
	public static int cacheHits;
	public static int keyDelay;
	public static boolean cacheReady;
	private String errorText = "";
	public static int offsetX;
	public static int offsetY;
	public static int frameRate;
	static DataInputStream dataStream;
	static String[] fileNames = null;
	static int[] fileOffsets = null;
	static int[] keyDurations = null;
	static int readCursor = 0;
	static int currentFileIndex;
	static int idleFrames;
	static int autoSave;
	static int lastSaveTick;
	static int imageIndex;
	static int pendingSaves;
	static int animationIndex;
	static int errorCount;
	public static String[] texts;
	
	// -- menu stuff -----------------------------------------------

	private static final int MAX_MENU_ITEMS = 20;

	static {
		int[] colorValues = {16341080, 16777215, 5801416};
		fontSize = 83;
		lives = 3;
		short[] offsetValues = {40, 0, -10, 0};
		curveTable = new short[]{-64, 0, -32, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -40, 0, -80, 0, -160};
		pendingEvent = 0;
		levelTimes = new int[]{0, 1500000, 2500000, 3500000, 4500000, 5000000};
		levelGoals = new int[]{5000, 25000, 50000, 100000, 150000, 200000};
		players = new Player[7];
		currentPlayer = -1;
		lastMusic = -1;
		nextMusic = -1;
		helpScroll = 1;
		aboutScroll = 1;
		difficulty2 = 0;
		lastDifficulty = 0;
		bonusPending = false;
		fadeIn = false;
		initTicks = 0;
		messageFrame = 0;
		firstIndex = 0;
		menuShift = 0;
		blinkTimer = 0;
		nightMode = true;
		landed = false;
		flashing = false;
		bannerColors = new int[]{15597055, 14089215, 13367807, 12646655, 6156031, 6877183, 2807273, 9762047, 3859961, 1754585,
				3333617, 7598335, 5434879, 2280929, 11204351};
		bannerColorsAlt = new int[]{14414950, 13954881, 15332407, 15790627, 15918627, 15656544, 16508503, 16377792, 16377792,
				16579970, 16447908, 14744238, 15530888, 16702091, 16182179};
		colorIndex = 0;
		drawHeader = true;
		showResult = true;
		fadeDone = false;
		enabledItems = new boolean[]{false, false, false, false, false, false, true, true, true, false, false, true};
		doubleScore = false;
		showOverlay = false;
		cheatSequence = new int[]{1024, 8, 128, 128};
		cheatIndex = 0;
		cheatToggle = false;
		cacheHits = 0;
		keyDelay = 0;
		frameRate = 12;
		currentFileIndex = -1;
		idleFrames = 1;
		autoSave = 0;
		lastSaveTick = 0;
		imageIndex = 0;
		pendingSaves = 0;
		animationIndex = 0;
		errorCount = 0;
	}

	/**
	 * Sets the two frames shown at the bottom of the screen.
	 */
	public static final void setSelection(int leftFrame, int rightFrame) {
		// Skips the assignment when both frames are already set.
		if(audioStateA == leftFrame && audioStateB == rightFrame)
			return;

		audioStateA = leftFrame;
		audioStateB = rightFrame;
	}

	/**
	 * Paints the two bottom frames set by setSelection; -1 hides a frame.
	 */
	public static final void drawSelection(Graphics g, boolean hidden)
	{
		// The frames sit at x 1 and x 120 on the bottom line of the 128x160 screen.
		if (audioStateA > -1) {
			sprites[3].drawFrame(g, audioStateA, 1, 151, 0, 0, 0);
		}
		if (audioStateB > -1) {
			sprites[3].drawFrame(g, audioStateB, 120, 151, 0, 0, 0);
		}
	}

	public static final int sine(int degrees) {
		// Java's % keeps the sign of the dividend, so -30 % 360 is -30 and must be shifted to 330.
		// Any int, including values beyond ±360, ends up in 0..359.
		if ((degrees %= 360) < 0) {
			degrees += 360;
		}
		// byteArrays[0] holds 91 big-endian 16-bit entries (182 bytes) for 0..90 degrees, two
		// bytes per degree. Other angles are mirrored onto that range. The result is positive for
		// 0..90 and 271..359 and negative for 91..270. The (short) cast sign-extends the 16-bit
		// value.
		if (degrees <= 90) {
			return (short)( ((byteArrays[0][degrees<<1]&255) << 8) |
				(byteArrays[0][ (degrees<<1) + 1]&255) );
		} else if (degrees <= 180) {
			return -(short)( ((byteArrays[0][ (180-degrees)<<1]&255) << 8) |
				(byteArrays[0][ ((180-degrees)<<1) + 1]&255) );
		} else if (degrees <= 270) {
			return -(short)( ((byteArrays[0][ (degrees-180)<<1]&255) << 8) |
				(byteArrays[0][ ((degrees-180)<<1) + 1]&255) );
		} else {
			return (short)( ((byteArrays[0][ (360-degrees)<<1]&255) << 8) |
				(byteArrays[0][ ((360-degrees)<<1) + 1]&255) );
		}
	}

	public static final void initMenu(
		int visibleRows, int highlightColor, int textColor)
	{
		// The old arrays are dropped and collected before the new ones are allocated. A scrollY of
		// zero or less, or one not below the item count, shows the whole list without scrolling.
		clearMenu();

		menuItems = new int[MAX_MENU_ITEMS];
		itemFlags = new int[MAX_MENU_ITEMS];
		itemLabels = new String[MAX_MENU_ITEMS];
		cursorIndex = 0;
		itemCount = 0;
		scrollY = visibleRows;
		cursorX = 0;
		// lastHitX holds the normal text color and bonusCount the highlight color for the selected
		// row.
		lastHitX = textColor;
		bonusCount = highlightColor;
	}

	public static final void clearMenu() {
		itemCount = 0;
		menuItems = null;
		itemFlags = null;
		menuItems = null;
		System.gc();
	}

	public static final void addItem(String text, int itemId, boolean noMarker) {
		// true maps to flag 0, which has no marker; false maps to flag 2, the animated marker
		// drawn by drawMenu.
		addItem(text, itemId, noMarker ? 0 : 2);
	}

	/**
	 * There are MAX_MENU_ITEMS slots. A 21st item throws ArrayIndexOutOfBoundsException.
	 */
	public static final void addItem(String text, int itemId, int itemFlag)
	{
		itemLabels[itemCount] = text;
		menuItems[itemCount] = itemId;
		itemFlags[itemCount] = itemFlag;
		itemCount++;

		if (itemFlag != 1) {
			// cursorY ends up as one past the last item whose flag is not 1. selectPrevious uses
			// cursorY-1 as the last item when the cursor wraps to the end.
			cursorY = itemCount;
		}
	}

	public static final void selectPrevious()
	{
		if (itemCount > 1) {
			// Adding itemCount before the modulo keeps the index non-negative. With 5 items, index
			// 0 wraps to (0+5-1)%5 = 4.
			cursorIndex = (cursorIndex+itemCount-1) % itemCount;
			// --------------------------------------------
			// wenn nicht die gesamte liste auf einmal angezeigt wird,
			// muss die liste gescrolled werden
			if (scrollY > 0 && scrollY < itemCount) {
				// wenn das letzte item der liste ausgewählt wird, springe
				// direkt zum listenende
				if (cursorIndex==cursorY-1) {
					cursorX = cursorY-scrollY;
				} else if (cursorIndex < cursorX+1) {
					cursorX = cursorIndex-1;
				}
				if (cursorX < 0) {
					cursorX = 0;
				}
			}
			// --------------------------------------------
		}
	}

	public static final void selectNext()
	{
		if (itemCount > 1) {
			cursorIndex = (cursorIndex+1) % itemCount;
			// --------------------------------------------
			// wenn nicht die gesamte liste auf einmal angezeigt wird,
			// muss die liste gescrolled werden
			if (scrollY > 0 && scrollY < itemCount) {
				// wenn das erste item der liste ausgewählt wird, springe
				// direkt zum listenanfang
				if (cursorIndex == 0) {
					cursorX = 0;
				} else if (cursorIndex > cursorX+scrollY-2) {
					cursorX = cursorIndex-scrollY+2;
				}
				// Stops the window from running past the end. It always shows scrollY real items.
				if (cursorX > itemCount-scrollY) {
					cursorX = itemCount-scrollY;
				}
			}
			// --------------------------------------------
		}
	}

	public static final void drawMenu(
		Graphics g, Sprite fontSprite, int cx, int y, int distance)
	{
		int textColor = fontSprite.getPalette();

		int count = itemCount;
		if (scrollY > 0 && scrollY < itemCount) {
			count = scrollY;
		}

		// Centers the visible rows on y. With count 3 and distance 14, rows land at y-14, y and
		// y+14.
		int offset = -(count-1)*distance / 2;
		if (scrollY > 0 && scrollY < itemCount) {
			// scroll arrows above and below the list
			sprites[6].drawFrame(g, 3, 64, y+count*distance/2, 0, 0, 0);
			sprites[6].drawFrame(g, 2, 64, y-count*distance/2, 0, 0, 0);
		}
		// Draws only the window starting at cursorX. Without scrolling, cursorX stays 0 and all
		// items are drawn.
		for (int i = cursorX; i < cursorX+count; i++) {
			if (i == cursorIndex) {
				fontSprite.setPalette(bonusCount);
			} else if (itemFlags[i] == 3) {
				fontSprite.setPalette(2);
			} else {
				fontSprite.setPalette(lastHitX);
			}
			fontSprite.measure(itemLabels[i]);
			if (i== cursorX+2 && actionQueue[currentScreen] == 57) {
				fontSprite.drawString(g, itemLabels[i], cx, y + offset, Graphics.HCENTER|Graphics.VCENTER);
			} else {
				fontSprite.drawString(g, itemLabels[i], cx, y + offset, Graphics.HCENTER|Graphics.VCENTER);
			}

			// Draw arrow next to selected entry:
			if (i == cursorIndex) {
				sprites[3].drawFrame(g, 11,
					cx-Sprite.measuredWidth/2-10,
					y + offset, 0,0,0);
			}

			if (itemFlags[i] == 2) {
				sprites[9].drawAnimation(g, 396,
					cx + Sprite.measuredWidth/2 + 10,
					y + offset, 0, 0, 0);
				sprites[9].updateAnimation(396, animating);
			} else if (itemFlags[i] == 1) {
				sprites[10].drawFrame(g, 1,
					cx + Sprite.measuredWidth/2 + 10,
					y + offset, 0, 0, 0);
			} else if (itemFlags[i] == 3 && difficulty2 == 0) {
				sprites[9].drawAnimation(g, 396,
					cx - Sprite.measuredWidth/2 - 0 + 85,
					y + offset, 0, 0, 0);
				sprites[9].updateAnimation(396, animating);
			}

			offset += distance;
		}

		// The sprite's color is changed per row, so the caller's color is restored here.
		fontSprite.setPalette(textColor);
	}

	public static final void drawMessage(Graphics g, String text) {
		sprites[1].setPalette(1);
		sprites[1].drawTextBox(g, text, 64, 7, 120,
			-1,-1, Graphics.HCENTER|Graphics.VCENTER, 0, true);
	}

	public static final void drawFrame(Graphics g)
	{
		drawBackground(true);
	}

	public static final void drawBanner(Graphics g, int bandY, int bandHeight, boolean simpler)
	{
		// Clips to the band so the background redraw touches only it. A 2 px black line is drawn
		// at its top and bottom edges, and then the full-screen clip is restored.
		g.setClip(0, bandY, 128, bandHeight);
		drawFrame(g);

		g.setColor(0x000000);
		g.fillRect(0, bandY, 128, 2);
		g.fillRect(0, bandY + bandHeight - 2, 128, 2);
		g.setClip(0,0, 128, 160);

	}

	public static final void tick() {
		switch (state) {
			case 8:
			case 9:
			case 10:
				// The debug keys work only in states 8..10 and only while cheatEnabled is set.
				if (cheatEnabled && (pressedKeys & 0x800) != 0) {
					if (mode4 == 0 && startLevel / 3 == 2) {
						updateCounter(cellMark, laneX - 5, lastDirection);
						setLevelIndex(5);
					}
					startGame(true);
					pendingEvent = 1;
				} else if (cheatEnabled && (pressedKeys & 0x400) != 0) {
					startGame(false);
					pendingEvent = 2;
				}
				break;
			default:
				break;
		}

		switch (state) {
			case 6:
				pauseTimer ++;
				// The actions are queued on tick 10; state 8 or 9 follows on tick 20. Whether
				// timeoutMs is zero decides between the two.
				if (pauseTimer == 10) {
					setSelection(-1, -1);
					enqueueAction(laneX);
					hasQueuedAction();
				} else if (pauseTimer >= 20) {
					if (timeoutMs != 0) {
						state = 8;
					} else {
						state = 9;
					}
				}
				break;

			case 7:
				setSelection(2, -1);
				state = 6;
				break;

			case 8:
				// Only gaps under 500 ms are taken off the countdown, so a long stall between
				// ticks, such as the app being suspended, costs no time. The gap is measured from
				// lastTimeMs, which every tick resets at the end. A countdown already spent (the
				// READY/GO screen runs it below 0 at 12 frames a second) ends on the next tick.
				if (System.currentTimeMillis()
					-lastTimeMs < 500L)
				{
					timeoutMs -= (int)
						(System.currentTimeMillis()-lastTimeMs);
					if (timeoutMs < 0) {
						timeoutMs = 0;
						state = 9;
						// Key state is cleared so that a key held during the countdown does not
						// act in the next state.
						currentKeys = 0;
						releasedKeys = 0;
						pressedKeys = 0;
						heldKeys = 0;
					}
				}
				break;

			case 9:
				lastTimeMs = System.currentTimeMillis();
				break;

			case 10:
				// Post-increment: the transition fires on the tick that sees animFrame at 32,
				// which is the 33rd tick if it started at 0.
				if (animFrame ++ >= 32) {
					dispatchScreen(8);
					if (mode4 == 0) {
						updateCounter(cellMark, laneX - 5, lastDirection);
					}
					pauseTimer = 0;
					state = 12;
					currentKeys = 0;
					releasedKeys = 0;
					pressedKeys = 0;
					heldKeys = 0;
				}
				lastTimeMs = System.currentTimeMillis();
				break;
				
			case 12:
				stopSound();
				pauseTimer ++;
				if (pauseTimer == 10) {
					timeoutMs = 0;
					if (!isPlayingLevel() && paused) {
						mode3 = 2 + laneX - 5;
						paused2 = true;
						tick = startLevel + (mode4 == 0 ? 0 : 1);
						loadingPending = true;
						enqueueAction(0);
					}
					
					enqueueAction(51);
					hasQueuedAction();
					previousState = state;
					setSelection(-1, -1);
					
				} else if (pauseTimer >= 20) {
					state = previousState;
				}
				break;

			case 17:
				if (currentPlayer != 2 &&
					currentPlayer != -1 &&
					currentPlayer != 2)
				{
					stopSound();
				}
				if ((pressedKeys & 0x41020) != 0) {
					switch (menuItems[cursorIndex]) {
						case 0:
							pauseGame2();
							break;

						case 1:
							initMenu(-1, 1, 0);
							addItem(texts[35], 12, true);
							addItem(texts[36], 13, true);
							cursorIndex = 1;
							exitShown = true;
							break;

						case 2:
							// The label is updated in place, so the menu does not need rebuilding.
							soundOn = !soundOn;
							playSound(2, 0);
							itemLabels[cursorIndex] = soundOn ? texts[28] : texts[29];
							break;

						case 5:
							if (!resetShown) {
								resetShown = true;
								setSelection(-1, 1);
								forceRedraw = true;
							}
							break;

						case 6:
							initMenu(-1, 1, 0);
							addItem(texts[35], 7, true);
							addItem(texts[36], 8, true);
							cursorIndex = 1;
							confirmShown = true;
							break;

						case 7:
							timeoutMs = 0;
							if (dirty) {
							    dirty = false;
							} 
							mode3 = 1;
							paused2 = false;
							tick = startLevel;
							enqueueAction(0);
							enqueueAction(2);
							hasQueuedAction();
							animating = false;
							break;

						case 8:
							confirmShown = false;
							pendingUnlockA = true;
							break;

						case 9:
							initMenu(-1, 1, 0);
							addItem(texts[35], 10, true);
							addItem(texts[36], 11, true);
							cursorIndex = 1;
							hasItemB = true;
							break;

						case 10:
							inverted ^= 1;
							break;

						case 11:
							hasItemB = false;
							pendingUnlockA = true;
							break;

						case 12:
							dispatchScreen(0);
							// Resuming goes back to the countdown if time is left. Otherwise it
							// enters state 7 with pauseTimer 11, so state 6 skips its tick-10
							// actions.
							if (timeoutMs != 0) {
								state = 8;
							} else {
								state = 7;
								pauseTimer = 11;
							}
							animating = false;
							exitShown = false;
							setSelection(2, -1);
							break;

						case 13:
							exitShown = false;
							pendingUnlockA = true;
							break;

						default:
							break;
					}
					
				} else if ((pressedKeys & 0x2000) != 0) {
					if (resetShown) {
						resetShown = false;
						pendingUnlockA = true;
						setSelection(0, 1);
					} else if (exitShown) {
						exitShown = false;
						pendingUnlockA = true;
					} else if (confirmShown) {
						confirmShown = false;
						pendingUnlockA = true;
					} else if (hasItemB) {
						hasItemB = false;
						pendingUnlockA = true;
					} else {
						pauseGame2();
					}
				} else if ((pressedKeys & 0x20100) != 0 && !resetShown) {
					selectNext();
				} else if ((pressedKeys & 0x4004) != 0 && !resetShown) {
					selectPrevious();
				}
				// Input is cleared on every menu tick, so one press triggers exactly one action,
				// even while a key stays held.
				currentKeys = 0;
				releasedKeys = 0;
				pressedKeys = 0;
				heldKeys = 0;
				releasedKeys = 0;
				currentKeys = 0;
				break;

			default:
				break;
		}

		// Every state's tick ends here, so the next tick's elapsed-time check in state 8 measures
		// exactly one tick gap.
		lastTimeMs = System.currentTimeMillis();

		// The menu key opens the pause menu from any state except 11, 16, 17 and 18. It is also
		// ignored on the tick where state 6 or 12 queues its actions (pauseTimer 10), so those
		// actions are never skipped. nextState and lastMusic record what to return to.
		if ((pressedKeys & 0x1000) != 0 && state != 17 &&
			state != 16 && state != 18 && 
			(state != 12 || pauseTimer != 10) && 
			(state != 6 || pauseTimer != 10) &&
			state != 11)
		{
			setSelection(0, 1);
			nextState = state;
			state = 17;
			elapsedMillis = 0L;
			animating = true;
			pendingUnlockA = true;
			forceRedraw = true;
			lastMusic = currentPlayer;
			stopSound();
			lastFrameMs = System.currentTimeMillis();
			currentKeys = 0;
			releasedKeys = 0;
			pressedKeys = 0;
			heldKeys = 0;
			frameRate = 12;
		}

		// This rebuilds the main pause menu and closes every sub-dialog. Item 1 is offered only
		// while actionQueue[currentScreen] is 5..8 and the menu was not opened from state 6, 10 or
		// 12.
		if (pendingUnlockA) {
			initMenu(-1, 1, 0);
			addItem(texts[26], 0, true);
			addItem(soundOn ? texts[28] : texts[29], 2, true);
			addItem(texts[13], 5, true);
			if (actionQueue[currentScreen] >= 5 && actionQueue[currentScreen] <= 8 &&
				nextState != 10 && nextState != 12 && nextState != 6)
			{
				addItem(texts[33], 1, true);
			}
			addItem(texts[34], 6, true);
			addItem(texts[15], 9, true);

			resetShown = false;
			exitShown = false;
			confirmShown = false;
			hasItemB = false;
			pendingUnlockA = false;
		}
	
	}

	public static final void drawScene(Graphics g) {
		g.setClip(0,0, 128, 160);
		sprites[1].setPalette(1);

		switch (state) {
			case 0:
			case 1:
			case 2:
			case 14:
			case 15:
				drawStatus(g);
				break;

			case 3:
				drawStatus(g);
				break;

			case 4:
			{
				drawStatus(g);
				int frameX, frameY;
				// curveTable holds (x, y) offset pairs. Case 4 plays the first 12 pairs, indices
				// 0..23, and then rests at (64, 100). Pair 0 gives x 0, pair 1 gives 32, pair 2
				// overshoots to 74, and later pairs settle at 64.
				if (animFrame < curveTable.length >> 2) {
					frameX = 64 + curveTable[animFrame * 2];
					frameY = 100 + curveTable[animFrame * 2 + 1];
				} else {
					frameX = 64;
					frameY = 100;
				}
				// The two frames mirror each other around x 64: one sits at frameX and the other
				// at 128 - frameX, so they meet in the middle.
				sprites[4].drawFrame(g, 4, 128 - frameX, frameY, 0,0,0);
				sprites[4].drawFrame(g, 5, frameX, frameY, 0,0,0);
				sprites[1].setPalette(1);
				sprites[1].drawTextBox(g, texts[104], 128 - frameX, frameY,88,
					-1, -1, Graphics.HCENTER|Graphics.VCENTER, 0, true);
			}
			break;

			case 5:
			{
				drawStatus(g);
				int frameX, frameY;
				// Case 5 plays the second half of curveTable, from index 24. Once the index would
				// reach the end, it holds the last pair, which puts y at 100 - 160 = -60.
				if ((curveTable.length >> 1) + animFrame * 2 <
					curveTable.length - 1)
				{
					frameX = 64 + curveTable[(curveTable.length >> 1) + animFrame * 2];
					frameY = 100 + curveTable[(curveTable.length >> 1) + animFrame * 2 + 1];
				} else {
					frameX = 64 + curveTable[curveTable.length - 2];
					frameY = 100 + curveTable[curveTable.length - 1];
				}
				sprites[4].drawFrame(g, 4, 128 - frameX, frameY, 0,0,0);
				sprites[4].drawFrame(g, 5, frameX, frameY, 0,0,0);
				sprites[1].setPalette(1);
				sprites[1].drawTextBox(g, texts[105], 128 - frameX, frameY,88,
					-1, -1, Graphics.HCENTER|Graphics.VCENTER, 0, true);
			}
			break;

			case 10:
			{
				int textIndex = paused ?
					(mode4 == 2 ? 69 : 70) : 71;
				sprites[4].drawFrame(g, 4, 64, 80,0,0,0);
				sprites[4].drawFrame(g, 5, 64, 80,0,0,0);
				// Slides 21 px per frame, capped at 64. Frame 3 gives 63, which is not above 64,
				// so the text first appears on frame 4 and then blinks two frames on, two frames
				// off.
				int textX = 21 * animFrame;
				boolean paintText = false;
				if (textX > 64) {
					textX = 64;
					// blink once the text has slid in
					if ((animFrame % 4) < 2) {
						paintText = true;
					}
				}
				if (paintText) {
					sprites[1].setPalette(paused ? 1 : 0);
					sprites[1].drawTextBox(g, texts[textIndex], textX, 80,88,
						-1, -1, Graphics.HCENTER|Graphics.VCENTER, 0, true);
				}

			}
			break;

			case 13:
			{
				drawStatus(g);
				sprites[4].drawFrame(g, 4, 64, 100,0,0,0);
				sprites[4].drawFrame(g, 5, 64, 100,0,0,0);
				// Bit 2 of frameCount makes the text blink, four frames shown and four hidden.
				if ((frameCount & 4) == 0) {
					sprites[1].setPalette(1);
					sprites[1].drawTextBox(g, texts[animFrame2], 64, 100,
						64, -1, -1, Graphics.HCENTER|Graphics.VCENTER,
						0, true);
				}
			}
			break;

			case 16:
			{
				drawBanner(g, 37, 95, forceRedraw);
				sprites[1].drawTextBox(g, texts[38], 64, 54,128,
					-1,-1, Graphics.HCENTER|Graphics.TOP, 0, true);
				drawMenu(g, sprites[1], 64, 95, 14);
				
			}
			break;

			case 17:
				drawBanner(g, 37, 95, forceRedraw);
				if (resetShown) {
					// laneX - 5 selects one of the consecutive title and description texts.
					sprites[1].drawString(g, "^1" + texts[96 + laneX - 5],
						64, 45, Graphics.HCENTER|Graphics.VCENTER);
					Sprite.lineGap = 4;
					sprites[2].drawTextBox(g, texts[100 + laneX - 5],
						64, 80, 118,
						-1, -1, Graphics.HCENTER|Graphics.VCENTER, 0, true);
				} else if (exitShown) {
					sprites[1].drawTextBox(g, texts[39], 64, 54,128,
						-1,-1, Graphics.HCENTER|Graphics.TOP, 0, true);
					drawMenu(g, sprites[1], 64, 95, 14);
				} else if (confirmShown) {
					sprites[1].drawTextBox(g, texts[37], 64, 54,128,
						-1,-1, Graphics.HCENTER|Graphics.TOP, 0, true);
					drawMenu(g, sprites[1], 64, 95, 14);
				} else if (hasItemB) {
					sprites[1].drawTextBox(g, texts[40], 64, 54,128,
						-1,-1, Graphics.HCENTER|Graphics.TOP, 0, true);
					drawMenu(g, sprites[1], 64, 95, 14);
				} else {
					drawMenu(g, sprites[1], 64, 84, 14);
				}

				break;

			default:
				break;
		}

		// Drawn last so that the bottom frames stay on top of every state's scene.
		drawSelection(g, false);
	}

    public static final boolean isPlayingLevel ()
    {
        // True only when paused is set and either mode4 is 0, or mode4 is 1 at startLevel 8.
        if (paused && (mode4 == 0 || (mode4 == 1 && startLevel == 8))) return true;
        return false;
    }

    public static final void pauseGame2 ()
    {
        setSelection(2, -1);
        // Only tracks 3 and 6 resume. A -1 reaches playSound, which ignores negative ids.
        if (lastMusic == 3 || lastMusic == 6 || lastMusic == -1 || lastMusic == -1 || lastMusic == -1)
        {
            // Track 3 loops without end, and track 6 plays once.
            if (lastMusic != 0 && lastMusic != 6)
            {
                playSound(lastMusic, -1);
            }
            else
            {
                playSound(lastMusic, 1);
            }
        }
        state = nextState;
        animating = false;
        elapsedMillis += System.currentTimeMillis() - lastFrameMs;
        if (state == 9)
        {
            if (actionQueue[currentScreen] == 8)
            {
                // The cast keeps the low 32 bits of the millisecond clock, so only differences
                // between such stamps are meaningful.
                state2[9] = (int)(System.currentTimeMillis());
            }
        }
    }

    public static final void drawStatus (Graphics g)
    {
        drawMessage(g, texts[96 + counter]);
        sprites[2].setPalette(0);
        if (mode4 == 0)
        {
            sprites[1].setPalette(0);
            sprites[1].drawString(g, "" + texts[53 + currentStage], 64, 26, Graphics.VCENTER | Graphics.HCENTER);
            // The stage number is shown 1-based, out of 3.
            sprites[1].drawString(g, "" + texts[84] + " " + (stageIndex + 1) + " / 3", 64, 48, Graphics.VCENTER | Graphics.HCENTER);
        }
        else
        {
            if (mode4 == 1)
            {
                sprites[1].drawString(g, "" + texts[45] + " " + (startLevel + 1), 64, 26, Graphics.VCENTER | Graphics.HCENTER);
            }
        }

        sprites[2].setPalette(0);
    }

    public static final void setBackgroundColor (Graphics g, int x, int y)
    {
        g.setColor(0xf4f272);
    }

    public static final void startGame (boolean won)
    {
        animFrame = 0;
        state = 10;
        // paused and finished are always opposite after this. Sound 4 plays when won is true, 5
        // otherwise.
        paused = won;
        finished = !won;
        stopSound();
        playSound(paused ? 4 : 5, 0);
    }

    public static final void setLevelIndex (int i)
    {
        if (i < 5)
        {
            i = 5;
        }
        else
        {
            if (i > 10) i = 10;
        }
        // Clamps i into 5..10, so levelIndex stays in 0..5. getLevelGoal, getLevelTime, the grade
        // letter and texts[120 + levelIndex] rely on that range.
        levelIndex = i - 5;
    }

    public static final int getLevelGoal ()
    {
        return levelGoals[levelIndex];
    }

    public static final int getLevelTime ()
    {
        return levelTimes[levelIndex];
    }

    public static final void drawLevelInfo (Graphics g, int x, int y)
    {
        int textLength;
        String grade = "";

        // Grade letter: F, then E..B, then A+
        if (levelIndex == 0)
        {
            grade = "F";
        }
        else
        {
            if (levelIndex == 5)
            {
                grade = "A+";
            }
            else
            {
                // levelIndex 1 gives 'D' and 4 gives 'A', so indices 0..5 read F, D, C, B, A, A+.
                grade = "" + ((char)(0x45 - levelIndex));
            }
        }

        textLength = texts[119].length();
        if (elapsedTicks > 45)
        {
            // Reveals one character per tick after tick 45. Example: at tick 50 the first five
            // characters show. The length check keeps substring inside the string.
            sprites[1].drawString(g, elapsedTicks >= 45 + textLength ? texts[119] : texts[119].substring(0, elapsedTicks - 45), x, y - 13, Graphics.VCENTER | Graphics.LEFT);
        }

        sprites[1].setPalette(1);
        if (elapsedTicks > 70)
        {
            sprites[1].drawString(g, grade, x + 60, y + 5, Graphics.VCENTER | Graphics.HCENTER);
        }

        sprites[1].setPalette(0);
        if (elapsedTicks > 85)
        {
            textLength = texts[120 + levelIndex].length();
            // The same reveal from tick 85. texts[120..125] hold one line per levelIndex.
            sprites[1].drawString(g, elapsedTicks >= 85 + textLength ? texts[120 + levelIndex] : texts[120 + levelIndex].substring(0, elapsedTicks - 85), x, y + 18, Graphics.VCENTER | Graphics.LEFT);
        }
    }

    public static final void beginLevel (int i, byte level)
    {
        paused = false;
        finished = false;
        resumeFlag = true;
        if (mode4 == 0)
        {
            // Mode 0 always starts from defaultLevel and ignores level.
            startLevel = levelCode;
        }
        else
        {
            startLevel = level;
        }

        lastDirection = 3;
        // laneOffset is i - 3. Example: i = 5 gives 2.
        mode3 = 2 + i - 5;
        paused2 = false;
        tick = startLevel;
        enqueueAction(0);
        laneX = i;
        enqueueAction(51);
        hasQueuedAction();
    }

    public static final void loadSounds ()
    {
        int i;
        try
        {
            for (i = 0; i < imageData.length; i++)
            {
                // Only slots with data and no player yet are filled, so a repeat call leaves
                // existing players in place. Data shorter than 4 bytes throws into the outer
                // catch, which also ends the loop for all later slots.
                if (imageData[i] != null && players[i] == null)
                {
                    // Pick the content type from the file header: "MThd" is MIDI, "RIFF" is WAV
                    if (imageData[i][0] == 77 && imageData[i][1] == 84 && imageData[i][2] == 104 && imageData[i][3] == 100)
                    {
                        players[i] = Manager.createPlayer(new ByteArrayInputStream(imageData[i]), "audio/midi");
                    }
                    else
                    {
                        if (imageData[i][0] == 82 && imageData[i][1] == 73 && imageData[i][2] == 70 && imageData[i][3] == 70)
                        {
                            players[i] = Manager.createPlayer(new ByteArrayInputStream(imageData[i]), "audio/x-wav");
                        }
                        else
                        {
                            // Any other header is opened as AMR.
                            players[i] = Manager.createPlayer(new ByteArrayInputStream(imageData[i]), "audio/amr");
                        }
                    }
                    // A failed realize or prefetch is ignored and the player is kept.
                    try
                    {
                        players[i].realize();
                        players[i].prefetch();
                    }
                    catch (Exception e2)
                    {
                    }

                    System.gc();
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public static final void releaseSounds ()
    {
        stopSound();
        int i;
        if (players != null)
        {
            for (i = 0; i < players.length; i++)
            {
                try
                {
                    if (players[i] != null)
                    {
                        players[i].deallocate();
                        players[i].close();
                        players[i] = null;
                    }
                }
                catch (Exception e)
                {
                    // The slot is cleared even when closing throws, so loadSounds recreates it.
                    players[i] = null;
                }
            }
        }

        System.gc();
    }

    public static final void playSound (int sound, int loopCount)
    {
        if (sound < 0) return;
        if (! soundOn)
        {
            // Without audio, only the request is remembered and nothing starts.
            currentPlayer = sound;
            return;
        }
        stopSound();
        currentPlayer = sound;
        try
        {
            players[sound].realize();
            players[sound].prefetch();
            // A loop count of 0 leaves the player's setting, and -1 loops without end. The earlier
            // stopSound ensures the player is not STARTED, which setLoopCount requires.
            if (loopCount != 0)
            {
                players[sound].setLoopCount(loopCount);
            }
            players[sound].start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static final void stopSound ()
    {
        if (currentPlayer >= 0)
        {
            // A null slot returns with currentPlayer unchanged.
            if (players[currentPlayer] == null) return;
            try
            {
                // After stop, yielding gives the player a chance to reach PREFETCHED before the
                // rewind and deallocate.
                if (players[currentPlayer].getState() == Player.STARTED)
                {
                    players[currentPlayer].stop();
                    if (players[currentPlayer].getState() != Player.PREFETCHED)
                    {
                        Thread.yield();
                    }
                }
                players[currentPlayer].setMediaTime(0);
                if (players[currentPlayer].getState() == Player.PREFETCHED)
                {
                    // Deallocating drops the player back to REALIZED. playSound realizes and
                    // prefetches again before each start.
                    players[currentPlayer].deallocate();
                    if (players[currentPlayer].getState() != Player.REALIZED)
                    {
                        Thread.yield();
                    }
                }
                currentPlayer = -1;
            }
            catch (Exception e)
            {
                // Cleared on failure too, so a player that throws is not stopped again on the next
                // call.
                currentPlayer = -1;
                e.printStackTrace();
            }
        }
    }

    public static final void setupBanner (String text, int width, int height, int i3, int fontIndex)
    {
        Sprite.lineGap = 4;
        lineSpacing = 1;
        if (fontIndex == 1)
        {
            Sprite.lineGap = 10;
            lineSpacing = 23;
        }

        bannerText = text;
        bannerWidth = width;
        bannerLimit = height;
        blinkRate = 0;
        blinkTimer2 = height;
        drawCount = sprites[fontIndex].getGlyphHeight(33);
        lineSpacing = Sprite.lineGap + drawCount;
        // Visible line count. Example: height = 100 with lineSpacing 16 gives 100 / 16 + 2 = 8.
        fadeLevel = height / lineSpacing + 2;
        bannerEnd = height + sprites[fontIndex].drawTextBox(null, bannerText, 0, 0, width, -1, -1, Graphics.TOP | Graphics.LEFT, 1, true);
    }

    public static final boolean scrollBanner (int delta)
    {
        boolean atEnd = false;
        // Scrolling back applies only while the offset is negative. On crossing zero it steps back
        // one line.
        if (delta < 0 && blinkTimer2 < 0)
        {
            blinkTimer2 -= delta;
            if (blinkTimer2 >= 0)
            {
                blinkTimer2 -= lineSpacing;
                blinkRate--;
            }
        }
        else
        {
            blinkTimer2 -= delta;
            // Once the top line has scrolled fully out, the offset moves back one line and the
            // first drawn line advances. This keeps blinkTimer2 within one line of zero.
            if (blinkTimer2 < -lineSpacing)
            {
                blinkTimer2 += lineSpacing;
                blinkRate++;
                // Signals the end once the first drawn line plus the visible count passes
                // bannerEnd in lines plus 2.
                if (blinkRate + fadeLevel > bannerEnd / lineSpacing + 2) atEnd = true;
            }
        }

        return atEnd;
    }

    public static final void drawBanner (Graphics g, int i, int i2, int fontIndex)
    {
        sprites[fontIndex].setPalette(0);
        sprites[fontIndex].drawTextBox(g, bannerText, 64, blinkTimer2, bannerWidth, blinkRate, fadeLevel, Graphics.TOP | Graphics.HCENTER, 2, false);
    }

    public static final void clearBanner ()
    {
        bannerText = null;
        Sprite.lineGap = 1;
        System.gc();
    }

    public static final void allocateSaveArrays ()
    {
        countersA = new byte[6];
        counters = new byte[4];
        gradientColors = new int[4];
        counters3 = new byte[3];
        mapCells = new int[18];
        cellCodes = new int[24];
        enemyY = new int[8];
    }

    /**
     * Writes a fixed 230-byte layout: three flag bytes, three option bytes, score2, countersA,
     * counters, gradientColors, counters3, then mapCells, cellCodes and enemyY as 4-byte values,
     * then dirtyFlag, flagA and cacheHits. readSaveData reads the same offsets, so the two must
     * change together, and the buffer must hold at least 230 bytes.
     */
    public static final void writeSaveData (byte[] bData)
    {
        int offset = 0;
        bData[offset++] = difficulty2;
        bData[offset++] = lastDifficulty;
        bData[offset++] = cellMark;
        if (mode4 == 0)
        {
            bData[offset++] = (byte)optionA;
            bData[offset++] = (byte)mode;
            bData[offset++] = (byte)(altMode ? 1 : 0);
        }
        else
        {
            // Skipping keeps every later offset fixed. The three bytes keep whatever the buffer
            // held: saveRecordStore reads the stored record into it first.
            offset += 3;
        }

        // Integers are stored big-endian
        bData[offset++] = (byte)((score2 & 0xff000000) >> 24);
        bData[offset++] = (byte)((score2 & 0xff0000) >> 16);
        bData[offset++] = (byte)((score2 & 0xff00) >> 8);
        bData[offset++] = (byte)(score2 & 0xff);
        for (int j = 0; j < 6; j++)
        {
            bData[offset++] = countersA[j];
        }

        for (int j = 0; j < 4; j++)
        {
            bData[offset++] = counters[j];
        }

        for (int j = 0; j < 4; j++)
        {
            // Only the low byte is kept, so values in 0..255 come back unchanged and -1 comes back
            // as 255.
            bData[offset++] = (byte)(gradientColors[j] & 0xff);
        }

        for (int j = 0; j < 3; j++)
        {
            bData[offset++] = counters3[j];
        }

        for (int j = 0; j < 18; j++)
        {
            bData[offset++] = (byte)((mapCells[j] & 0xff000000) >> 24);
            bData[offset++] = (byte)((mapCells[j] & 0xff0000) >> 16);
            bData[offset++] = (byte)((mapCells[j] & 0xff00) >> 8);
            bData[offset++] = (byte)(mapCells[j] & 0xff);
        }

        for (int j = 0; j < 24; j++)
        {
            bData[offset++] = (byte)((cellCodes[j] & 0xff000000) >> 24);
            bData[offset++] = (byte)((cellCodes[j] & 0xff0000) >> 16);
            bData[offset++] = (byte)((cellCodes[j] & 0xff00) >> 8);
            bData[offset++] = (byte)(cellCodes[j] & 0xff);
        }

        for (int j = 0; j < 8; j++)
        {
            bData[offset++] = (byte)((enemyY[j] & 0xff000000) >> 24);
            bData[offset++] = (byte)((enemyY[j] & 0xff0000) >> 16);
            bData[offset++] = (byte)((enemyY[j] & 0xff00) >> 8);
            bData[offset++] = (byte)(enemyY[j] & 0xff);
        }

        bData[offset++] = dirtyFlag;
        bData[offset++] = flagA;
        // A single byte: readSaveData sign-extends it, so a cacheHits value above 127 reads back
        // negative.
        bData[offset] = (byte)cacheHits;
    }

    public static final void readSaveData (byte[] bData)
    {
        int offset = 0;
        difficulty2 = bData[offset++];
        lastDifficulty = bData[offset++];
        cellMark = bData[offset++];
        // Bytes sign-extend into the int fields, so a stored -1 reads back as -1.
        optionA = bData[offset++];
        mode = bData[offset++];
        altMode = bData[offset++] == 1;
        score2 = ((bData[offset] & 0xff) << 24) |
                 ((bData[offset + 1] & 0xff) << 16) |
                 ((bData[offset + 2] & 0xff) << 8) |
                 (bData[offset + 3] & 0xff);
        offset += 4;
        for (int j = 0; j < 6; j++)
        {
            countersA[j] = bData[offset++];
        }

        for (int j = 0; j < 4; j++)
        {
            counters[j] = bData[offset++];
        }

        for (int j = 0; j < 4; j++)
        {
            gradientColors[j] = (bData[offset++] & 0xff);
        }

        for (int j = 0; j < 3; j++)
        {
            counters3[j] = bData[offset++];
        }

        for (int j = 0; j < 18; j++)
        {
            mapCells[j] =
                ((bData[offset] & 0xff) << 24) |
                ((bData[offset + 1] & 0xff) << 16) |
                ((bData[offset + 2] & 0xff) << 8) |
                (bData[offset + 3] & 0xff);
            offset += 4;
        }

        for (int j = 0; j < 24; j++)
        {
            cellCodes[j] =
                ((bData[offset] & 0xff) << 24) |
                ((bData[offset + 1] & 0xff) << 16) |
                ((bData[offset + 2] & 0xff) << 8) |
                (bData[offset + 3] & 0xff);
            offset += 4;
        }

        for (int j = 0; j < 8; j++)
        {
            enemyY[j] =
                ((bData[offset] & 0xff) << 24) |
                ((bData[offset + 1] & 0xff) << 16) |
                ((bData[offset + 2] & 0xff) << 8) |
                (bData[offset + 3] & 0xff);
            offset += 4;
        }


        dirtyFlag = bData[offset++];
        flagA = bData[offset++];
        cacheHits = bData[offset];
    }

    public static final void resetSaveData ()
    {
        lastDifficulty = 0;
        // Defaults: countersA all -2 except slot 0 at -1, counters -2, gradientColors -1 and
        // counters3 1. The closing saveRecordStore writes them out at once.
        cellMark = -1;
        optionA = -1;
        mode = -1;
        altMode = false;
        totalScore = 0;
        score2 = 0;
        int j = 0;
        for (j = 0; j < 6; j++)
        {
            countersA[j] = -2;
        }

        countersA[0] = -1;
        for (j = 0; j < 4; j++)
        {
            counters[j] = -2;
        }

        for (j = 0; j < 4; j++)
        {
            gradientColors[j] = -1;
        }

        for (j = 0; j < 3; j++)
        {
            counters3[j] = 1;
        }

        for (j = 0; j < 18; j++)
        {
            mapCells[j] = 0;
        }

        for (j = 0; j < 24; j++)
        {
            cellCodes[j] = 0;
        }

        for (j = 0; j < 8; j++)
        {
            enemyY[j] = 0;
        }

        dirtyFlag = 0;
        flagA = 0;
        saveRecordStore();
    }

    public static final void resetProgress ()
    {
        lastDifficulty = 0;
        cellMark = -1;
        optionA = -1;
        mode = -1;
        altMode = false;
        totalScore = 0;
        score2 = 0;
        currentStage = 0;
        for (int j = 0; j < 6; j++)
        {
            countersA[j] = -2;
        }

        for (int j = 0; j < 24; j++)
        {
            cellCodes[j] = 0;
        }

        // Slot 0 restarts at 0 here rather than -1. counters, gradientColors, counters3, mapCells
        // and enemyY are kept.
        countersA[0] = (byte)(0);
        saveRecordStore();
    }

    public static final void resetPartial ()
    {
        currentStage = 0;
        lastDifficulty = 0;
        totalScore = 0;
        score2 = 0;
        for (int i = 0; i < 6; i++)
        {
            countersA[i] = -2;
        }

        // Only the stage, lastDifficulty, scores and countersA change. Everything else is kept.
        countersA[0] = 0;
        saveRecordStore();
    }

    public static final void updateCounter (int i, int slot, int newValue)
    {
        // Any negative slot sets dirtyFlag.
        if (counters[slot] < 0 && counters[slot] < 0 && counters[slot] < 0)
        {
            dirtyFlag = 1;
        }

        bonusPending = false;
        // Per slot: -2 becomes -4 and records the current stage. -4 becomes -1, with bonusPending
        // and heartCount set, once the stage differs. A non-negative value takes newValue. -1 and other
        // negatives stay as they are.
        if (counters[slot] == -2)
        {
            counters[slot] = -4;
            gradientColors[slot] = currentStage;
        }
        else
        {
            if (counters[slot] == -4)
            {
                if (currentStage != gradientColors[slot])
                {
                    bonusPending = true;
                    heartCount = slot;
                    counters[slot] = -1;
                }
            }
            else
            {
                if (counters[slot] > -1)
                {
                    counters[slot] = (byte)newValue;
                }
            }
        }

        // Every call saves at once.
        saveRecordStore();
    }

    public static final boolean hasCounters ()
    {
        // False only when every slot is below -1, meaning none has reached -1 or a stored value.
        if (counters[0] < -1 && counters[1] < -1 && counters[2] < -1 && counters[3] < -1)
        {
            return false;
        }

        return true;
    }

    public static final void saveRecordStore ()
    {
        // The layout uses 230 of these 250 bytes and the last 20 stay zero. loadRecordStore
        // accepts only this length.
        byte[] bData = new byte[250];
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore("FT_GL", true);
            if (recordStore.getNumRecords() == 0)
            {
                writeSaveData(bData);
                // In a store that has never held a record, the first id is 1, the id that
                // setRecord and loadRecordStore use afterwards.
                recordStore.addRecord(bData, 0, bData.length);
            }
            else
            {
                // Written over the stored record, so bytes that writeSaveData skips keep their values.
                recordStore.getRecord(1, bData, 0);
                writeSaveData(bData);
                recordStore.setRecord(1, bData, 0, bData.length);
            }

            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static final void loadRecordStore ()
    {
        boolean bResetData = false;
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore("FT_GL", true);
            if (recordStore.getNumRecords() == 0)
            {
                bResetData = true;
            }
            else
            {
                byte[] bData = recordStore.getRecord(1);
                // Any record that is not exactly the 250 bytes saveRecordStore writes is dropped
                // and replaced by defaults.
                if (bData.length != 250)
                {
                    bResetData = true;
                }
                else
                {
                    readSaveData(bData);
                }
            }

            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // resetSaveData also saves, so a missing or mis-sized record is rewritten on the first
        // load.
        if (bResetData) resetSaveData();
    }

    public static final boolean rectsOverlap (int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
    {
        // Edges are inclusive, so rectangles that only touch count as overlapping. Each rectangle
        // needs x1 <= x2 and y1 <= y2.
        if (y2 >= y3 && y1 <= y4 && x1 <= x4 && x2 >= x3) return true;
        return false;
    }

    public static final int bitCount (long bits)
    {
        int count;
        // Each pass clears the lowest set bit, so the pass count equals the number of set bits. A
        // negative long ends after at most 64 passes.
        for (count = 0; bits != 0; count++)
        {
            bits = bits & (bits - 1);
        }

        return count;
    }

    // Returns the position of a randomly chosen set bit, or -1 if none is set
    public static final int randomSetBit (long bits)
    {
        int bitIndex = -1;
        int setBitCount = bitCount(bits);
        if (setBitCount > 0)
        {
            int bitsSeen = -1;
            // Picks which set bit to return, uniformly in 0..setBitCount-1. The mask keeps nextInt
            // non-negative, so the remainder is never negative.
            int chosen = (0 + (((random.nextInt() & 0x7FFFFFFF) % (setBitCount - 1 - 0 + 1))));
            // bitIndex counts shifts and bitsSeen counts the set bits seen. The loop stops right after the chosen-th
            // set bit, leaving bitIndex at its position. Example: bits = 0b1010 with chosen = 1 gives 3.
            for (; bitsSeen < chosen; bitIndex++)
            {
                if ((bits & 1) == 1)
                {
                    bitsSeen++;
                }

                bits >>= 1;
            }
        }

        return bitIndex;
    }

    /**
     * Fills the rectangle with strips step pixels thick, blending two 0xRRGGBB values across the
     * width when horizontal, else down the height. Channels come from a signed shift, so colors
     * must fit in 24 bits.
     */
    public static final void drawGradient (final Graphics g, final int x, final int y, final int w, final int h, final int min, final int max, final int step, final boolean horizontal)
    {
        final int minRed = min >> 16;
        final int minGreen = (min & 0xFF00) >> 8;
        final int minBlue = min & 0xFF;
        final int maxRed = max >> 16;
        final int maxGreen = (max & 0xFF00) >> 8;
        final int maxBlue = max & 0xFF;
        int i = 0;
        if (horizontal)
        {
            while (i < w)
            {
                // The color starts at min for i = 0 and nears max, which it reaches only at i = w,
                // a point the loop never draws. step must be positive or the loop never ends. The
                // last strip reaches past w when w is not a multiple of step.
                g.setColor(((maxRed + (minRed - maxRed) * (w - i) / w & 0xFF) << 16) | ((maxGreen + (minGreen - maxGreen) * (w - i) / w & 0xFF) << 8) | (maxBlue + (minBlue - maxBlue) * (w - i) / w & 0xFF));
                g.fillRect(x + i, y, step, h);
                i += step;
            }
        }
        else
        {
            while (i < h)
            {
                g.setColor(((maxRed + (minRed - maxRed) * (h - i) / h & 0xFF) << 16) | ((maxGreen + (minGreen - maxGreen) * (h - i) / h & 0xFF) << 8) | (maxBlue + (minBlue - maxBlue) * (h - i) / h & 0xFF));
                g.fillRect(x, y + i, w, step);
                i += step;
            }
        }
    }

    public static final int clamp (final int value, final int low, final int high)
    {
        // The lower bound is checked first, so it wins if low > high.
        if (value < low)
        {
            return low;
        }
        if (value > high)
        {
            return high;
        }
        return value;
    }

    // Approximates the distance between two points without a square root
    public static final int distanceApprox (int x1, int y1, int x2, int y2)
    {
        final int dx = x1 - x2;
        final int dy = y1 - y2;
        final int absDx = (dx < 0) ? (-dx) : dx;
        final int absDy = (dy < 0) ? (-dy) : dy;
        if (absDy >= absDx)
        {
            // Both differences are zero here, so the points coincide, and the division by absDy is
            // never by zero.
            if (absDy == 0) return 0;
            // Adds about 0.43 * minor² / major to the larger difference. Example: differences 30
            // and 40 give 40 + (110*900/40 >> 8) = 49, against an exact 50. 110*minor² stays
            // inside int only while the smaller difference is at most 4418.
            return absDy + (110 * absDx * absDx / absDy >> 8);
        }
        else
        {
            if (absDx == 0) return 0;
            return absDx + (110 * absDy * absDy / absDx >> 8);
        }
    }

    public static final void drawTooltip (final Graphics g, final String text, final int fontIndex, final boolean above, final int x, final int y, final int gap, final int maxWidth, final int side)
    {
        final int textLineGap = 4;
        Sprite.lineGap = textLineGap;
        int boxWidth;
        // Anchor 20 is Graphics.TOP | Graphics.LEFT. A result of 1 sizes the box to the measured
        // text, otherwise to the full width maxWidth, plus 6 either way.
        if (sprites[fontIndex].drawTextBox(null, text, 0, 0, maxWidth, -1, -1, 20, 3, true) == 1)
        {
            sprites[fontIndex].measure(text);
            boxWidth = Sprite.measuredWidth + 6;
        }
        else
        {
            boxWidth = maxWidth + 6;
        }
        final int boxHeight = sprites[fontIndex].drawTextBox(null, text, 0, 0, maxWidth, -1, -1, 20, 1, true) + 6;
        // Box height is the text height plus 6. The box sits above y when above is set, else below,
        // and is kept within 0..160 - boxHeight.
        final int clamp = clamp(above ? (y - (boxHeight + 1)) : (y + 1), above ? 0 : 1, 160 - boxHeight - (above ? 1 : 0));
        boolean flipLeft;
        if (side == 1)
        {
            flipLeft = true;
        }
        else
        {
            if (side == 2)
            {
                flipLeft = false;
            }
            else
            {
                // Unless side forces a side (1 left, 2 right), the box flips left only when its
                // right edge would pass x 125. Example: x 100, gap 10 and boxWidth 30 reach 140, so the
                // box starts at 60.
                flipLeft = (x + gap + boxWidth > 125);
            }
        }
        final int boxX = flipLeft ? (x - gap - boxWidth) : (x + gap);
        g.setColor(16777215);
        g.fillRect(boxX, clamp, boxWidth, boxHeight);
        g.setColor(0);
        g.drawRect(boxX, clamp, boxWidth, boxHeight);
        if (fontIndex == 2)
        {
            sprites[fontIndex].setPalette(0);
        }
        int yShift = 0;
        if (fontIndex == 2)
        {
            yShift = 1;
        }
        // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, which centers the text in the box. Font
        // 2 is drawn one pixel higher.
        sprites[fontIndex].drawTextBox(g, text, boxX + (boxWidth >> 1), clamp + (boxHeight >> 1) - yShift, boxWidth - 6, -1, -1, 3, 0, true);
    }

    public static final String padNumber (int n, final int width)
    {
        String text = "" + n;
        n = text.length();
        // Left-pads with zeros to width characters. Example: 7 with width = 3 gives "007". Longer
        // strings stay as they are.
        while (n++ < width)
        {
            text = "0" + text;
        }
        return text;
    }

    public static final String formatWithSeparator (int value, final int groupSize, String separator)
    {
        if (separator.equals(" "))
        {
            separator = ",";
        }
        int divisor = 1;
        for (int i = 0; i < groupSize; i++)
        {
            divisor *= 10;
        }
        String groups = "";
        for (; value / divisor != 0; value /= divisor)
        {
            // Takes groupSize digits at a time from the right and zero-pads each group. Example: 1234567
            // with groupSize = 3 and "," gives "1,234,567", and 0 gives "0".
            groups = separator + padNumber(value % divisor, groupSize) + groups;
        }
        return "" + value + groups;
    }

    public static final boolean isMenuState (final int n)
    {
        if (n != 1 && n != 4 && n != 3)
        {
            return false;
        }
        return true;
    }

  /**
   * Picks modeResult from mode, leftChoice and isMenuState. Mode 0 has four outcomes (3, 1, 0, 2);
   * any other mode gives 2 or 1.
   */
  public static final void updateMode() {
    altMode = isMenuState(leftChoice);
    if (mode == 0) {
      if (altMode) {
        if (leftChoice == 1) {
          modeResult = 3;
        } else {
          modeResult = 1;
        }
      } else if (leftChoice == 2) {
        modeResult = 0;
      } else {
        modeResult = 2;
      }
    } else if (altMode) {
      modeResult = 2;
    } else {
      modeResult = 1;
    }
  }

  /**
   * References are dropped before System.gc() so the old scroll buffer and map can be reclaimed.
   */
  static final void releaseBuffers2() {
    backBuffer2 = null;
    backGraphics = null;
    levelData = (byte[][])null;
    System.gc();
  }

  /**
   * Any previous scroll buffer is released first. The cached tile range is reset to -1 so the next
   * drawMap repaints everything.
   */
  static final void initMap(int baseIndex, int overlayIndex, byte[][] data, int offset, int columns, int rows, int tileWidth, int tileHeight) {
    if (backBuffer2 != null)
    {
      releaseBuffers2();
    }
    baseTileset = baseIndex;
    overlayTileset = overlayIndex;
    levelData = data;
    mapOffset = offset;
    mapColumns = columns;
    mapRows = rows;
    cellWidth = tileWidth;
    cellHeight = tileHeight;
    cachedLeft = -1;
    cachedRight = -1;
    cachedTop = -1;
    cachedBottom = -1;
    // Ceiling of 128 / tileWidth. With tileWidth 24 it is 128 / 24 + 1 = 6 cells, giving a buffer
    // width of (6 + 1) * 24 = 168.
    int viewColumns = 128 % tileWidth == 0 ? 128 / tileWidth : 128 / tileWidth + 1;
    int viewRows = 160 % tileHeight == 0 ? 160 / tileHeight : 160 / tileHeight + 1;

    // one spare cell in each direction so the buffer can wrap while scrolling
    bufferWidth = (viewColumns + 1) * cellWidth;
    bufferHeight = (viewRows + 1) * cellHeight;
    backBuffer2 = Image.createImage(bufferWidth, bufferHeight);
    backGraphics = backBuffer2.getGraphics();
  }

  /**
   * Draws the 128x160 view whose top-left map pixel is (x, y). backBuffer2 is a ring buffer: only
   * the tile columns or rows that scrolled into view since the last call are repainted. This
   * relies on the buffer holding one spare cell beyond the visible range.
   */
  public static final void drawMap(Graphics g, int x, int y) {
    int k = x / cellWidth;
    int lastColumn = k + 128 / cellWidth;
    int i1 = y / cellHeight;
    int lastRow = i1 + 160 / cellHeight;
    // Right after initMap nothing is cached, so the whole visible range is painted once.
    if (cachedLeft == -1)
    {
      drawTiles(k, i1, lastColumn, lastRow);

      cachedLeft = k;
      cachedTop = i1;
      cachedRight = lastColumn;
      cachedBottom = lastRow;
    }
    // Only the newly exposed strip is repainted: right of the old range when moving right, left of
    // it when moving left.
    if (cachedLeft != k)
    {
      int fromColumn;
      int toColumn;
      if (cachedLeft < k)
      {
        fromColumn = cachedRight + 1;
        toColumn = lastColumn;
      }
      else
      {
        fromColumn = k;
        toColumn = cachedLeft - 1;
      }

      drawTiles(fromColumn, i1, toColumn, lastRow);
      cachedLeft = k;
      cachedRight = lastColumn;
    }
    if (cachedTop != i1)
    {
      int fromRow;
      int toRow;
      if (cachedTop < i1)
      {
        fromRow = cachedBottom + 1;
        toRow = lastRow;
      }
      else
      {
        fromRow = i1;
        toRow = cachedTop - 1;
      }

      drawTiles(k, fromRow, lastColumn, toRow);
      cachedTop = i1;
      cachedBottom = lastRow;
    }
    // k and i1 are now where the view's right and bottom edges fall inside the ring buffer. If an
    // edge is not past the matching start, the view wraps on that axis, and the copy is split into
    // two or four pieces.
    k = (x + 128) % bufferWidth;
    i1 = (y + 160) % bufferHeight;
    x %= bufferWidth;
    y %= bufferHeight;
    if (k > x)
    {
      if (i1 > y)
      {
        drawBuffer(g, x, y, 128, 160, 0, 0);
      }
      else
      {
        drawBuffer(g, x, y, 128, 160 - i1, 0, 0);

        drawBuffer(g, x, 0, 128, i1, 0, 160 - i1);
      }
    } else if (i1 > y)
    {
      drawBuffer(g, x, y, 128 - k, 160, 0, 0);

      drawBuffer(g, 0, y, k, 160, 128 - k, 0);
    }
    else
    {
      drawBuffer(g, x, y, 128 - k, 160 - i1, 0, 0);

      drawBuffer(g, x, 0, 128 - k, i1, 0, 160 - i1);

      drawBuffer(g, 0, y, k, 160 - i1, 128 - k, 0);

      drawBuffer(g, 0, 0, k, i1, 128 - k, 160 - i1);
    }
  }

  /**
   * Paints map cells (firstColumn..lastColumn, firstRow..lastRow) into the ring buffer at wrapped positions. Cells outside
   * mapColumns or mapRows are skipped.
   */
  public static final void drawTiles(int firstColumn, int firstRow, int lastColumn, int lastRow) {
    int bufferY = firstRow * cellHeight % bufferHeight;
    for (int row = firstRow; row <= lastRow; row++)
    {
      int bufferX = firstColumn * cellWidth % bufferWidth;
      for (int column = firstColumn; column <= lastColumn; column++)
      {
        if ((column >= mapColumns) || (row >= mapRows))
        {
          continue;
        }
        backGraphics.setClip(bufferX, bufferY, cellWidth, cellHeight);

        byte tile;
        // A byte of -1 means no base tile, and the cell is filled black. Otherwise the low 7 bits
        // select the tile and the high bit is passed to drawTile as its last argument.
        if ((tile = levelData[1][mapOffset + row * mapColumns + column]) != -1)
        {
          int tileFrame = tile & 0x7F;
          int tileFlags = (tile & 0x80) == 0 ? 0 : 1;
          sprites[baseTileset].drawFrame(backGraphics, tileFrame, bufferX, bufferY, tileFlags);
        }
        else
        {
          backGraphics.setColor(0);
          backGraphics.fillRect(bufferX, bufferY, cellWidth, cellHeight);
        }
        if ((tile = levelData[0][mapOffset + row * mapColumns + column]) != -1)
        {
          int tileFrame = tile & 0x7F;
          int tileFlags = (tile & 0x80) == 0 ? 0 : 1;
          sprites[overlayTileset].drawFrame(backGraphics, tileFrame, bufferX, bufferY, tileFlags);
        }
        else
        {
          // Where there is no overlay tile, the cell centre in state2[1] x state2[2] units is
          // checked against the state2[47..] triples, and a small dot is drawn for a matching
          // entry whose first value is 0.
          int centerX = column * state2[1] + (state2[1] >> 1);
          int centerY = row * state2[2] + (state2[2] >> 1);
          if (!isOccupied(centerX, centerY))
          {
            for (int entry = 0; entry < state2[11]; entry++)
            {
              if ((state2[(47 + entry * 3 + 1)] != centerX) || (state2[(47 + entry * 3 + 2)] != centerY))
              {
                continue;
              }
              if (state2[(47 + entry * 3 + 0)] == 0)
              {
                int dotX = centerX % bufferWidth;
                int dotY = centerY % bufferHeight;
                backGraphics.setColor(7960953);
                backGraphics.fillRect(dotX - 1, dotY - 1, 3, 4);
                backGraphics.setColor(16777215);
                backGraphics.fillRect(dotX - 1, dotY - 1, 2, 3);
              }
              break;
            }
          }
        }

        // Positions wrap so drawing continues at the buffer's start after its right or bottom
        // edge.
        bufferX += cellWidth;
        if (bufferX >= bufferWidth)
        {
          bufferX -= bufferWidth;
        }
      }
      bufferY += cellHeight;
      if (bufferY >= bufferHeight)
      {
        bufferY -= bufferHeight;
      }
    }
  }

  /**
   * Copies the (w x h) area at buffer position (srcX, srcY) to screen position (destX, destY). The clip limits
   * the copy, and anchor 20 is TOP | LEFT.
   */
  public static final void drawBuffer(Graphics g, int srcX, int srcY, int w, int h, int destX, int destY) {
    g.setClip(destX, destY, w, h);
    g.drawImage(backBuffer2, destX - srcX, destY - srcY, 20);
  }

  public static final void runScreen(int cmd) {
    if (cmd == 0)
    {
      // 163 ints: the fixed slots end at 66, and 12 pieces of 8 ints each start at 67 (67 + 12 * 8
      // = 163).
      state2 = new int[163];

      // Each level has a 15-byte record in tileData[3]. & 0xFF reads the bytes as unsigned 0..255.
      // Entries 2 to 4 are scaled by 100.
      state2[8] = (byteArrays[3][0 + 15 * startLevel] & 0xFF);
      state2[10] = (byteArrays[3][1 + 15 * startLevel] & 0xFF);
      state2[14] = (100 * (byteArrays[3][2 + 15 * startLevel] & 0xFF));

      state2[15] = (100 * (byteArrays[3][3 + 15 * startLevel] & 0xFF));

      state2[16] = (100 * (byteArrays[3][4 + 15 * startLevel] & 0xFF));

      state2[28] = (byteArrays[3][5 + 15 * startLevel] & 0xFF);
      state2[17] = (byteArrays[3][6 + 15 * startLevel] & 0xFF);
      state2[45] = (byteArrays[3][7 + 15 * startLevel] & 0xFF);
      state2[18] = (byteArrays[3][8 + 15 * startLevel] & 0xFF);

      state2[66] = -1;

      state2[49] = 3;

      // each of the 12 pieces uses 8 slots starting at index 67
      for (int piece = 0; piece < 12; piece++)
      {
        state2[(67 + piece * 8 + 0)] = 0;
      }
      clearFlag(1);
      setFlag(16);

      state2[31] = (byteArrays[3][0 + 15 * startLevel] & 0xFF);

      state2[29] = -1;

      state2[32] = (levelData3[startLevel].length / 3);
      state2[35] = 0;
      // state2[40] starts at -1 and only decreases during play, so the end check in phase 1 fires
      // only after something sets a positive count.
      state2[40] = -1;
      state2[47] = 1;
      state2[54] = 0;
      state2[55] = 2;
      state2[56] = -1;
      frameCounter = 0;
      state2[58] = 0;

      sprites[13].setPalette(0 + leftChoice);
      sprites[13].setAnimation(6, 0, true);
      state2[39] = 100;
      state2[41] = 118;
      focusIndex = -1;
      state2[62] = 14 + leftChoice;
      setPlayerAnimation(0);
      if (state2[8] > 1)
      {
        setOutcome(0);
      }
      else
      {
        setOutcome(1);
      }
      state2[6] = 0; state2[22] = 0; state2[1] = 0; state2[4] = 0; state2[36] = 50;
      state2[25] = 5;
      sprites[11].setAnimation(14, 15, true);
      backBuffer = null;
      while (backBuffer == null)
      {
        System.gc();
        Thread.yield();
        backBuffer = Image.createImage(128, 160);
        backGraphics2 = backBuffer.getGraphics();
      }
      drawGradient(backGraphics2, 0, 0, 128, 160, 196638, 852111, 10, false);
      sprites[12].drawFrame(backGraphics2, 0, 64, 80, 0, 0, 0);

      sprites[12].drawFrame(backGraphics2, state2[37], 64, 100, 0, 0, 0);

      sprites[1].setPalette(2);
      sprites[1].drawString(backGraphics2, texts[114], 7, 4, 20);
      sprites[1].drawString(backGraphics2, texts[118], 83 + offsetX, 132 + offsetY, 20);

      sprites[1].drawString(backGraphics2, texts[118], 83 + offsetX, 132 + offsetY, 20);

      sprites[1].setPalette(0);
      sprites[1].drawString(backGraphics2, texts[113], 3 + offsetX, 132 + offsetY, 20);

      state = 7;
    }
    if (cmd == 1)
    {
      if (state == 9)
      {
        if (hasFlag(16))
        {
          // Example: speed state2[10] = 3 gives 6500.
          state2[42] = (19500 / state2[10]);
          state2[34] = levelData3[startLevel][0];
          elapsedMillis = System.currentTimeMillis();
          lastFrameMs = System.currentTimeMillis();
          state2[43] = 0;
          state2[43] = state2[34];

          // state2[43] equals state2[34] here, so state2[59] reduces to state2[42].
          state2[59] = (state2[43] + state2[42] - state2[34]);

          clearFlag(16);
        }
        else
        {
          int deltaMs = (int)(System.currentTimeMillis() - lastFrameMs);
          lastFrameMs = System.currentTimeMillis();
          // Gaps over 200 ms count as 150 ms, so a stall does not jump the level clock ahead.
          deltaMs = deltaMs > 200 ? 150 : deltaMs;
          state2[43] += deltaMs;

          if ((!hasFlag(1)) && (state2[43] >= state2[59]))
          {
            System.currentTimeMillis();

            state2[56] = 100;
            playSound(state2[49], -1);
            setFlag(1);
          }

          if (state2[0] == 0)
          {
            int missed;
            if (--state2[40] == 0)
            {
              if (state2[36] > 0) state2[0] = 1;
              else state2[0] = 2;
              startGame(state2[36] > 0);
              return;
            }

            spawnNotes();

            missed = 0; int pieceInZone = 0;
            // Piece slot 0 is its state: 0 free, 1 moving, 2 hit animation, 3 being held, 4
            // sliding off. Slot 6 is -1 for a tap piece, and slot 7 picks the lane mask from
            // bitMasks.
            for (int piece = 0; piece < 12; piece++)
            {
              if (state2[(67 + piece * 8 + 0)] != 0)
              {
                if (state2[(67 + piece * 8 + 0)] == 1)
                {
                  state2[(67 + piece * 8 + 5)] -= state2[10];
                  if (state2[(67 + piece * 8 + 0)] != 3)
                  {
                    state2[(67 + piece * 8 + 3)] -= state2[10];
                  }
                  if (isInHitZone(piece))
                  {
                    if ((pressedKeys & bitMasks[state2[(67 + piece * 8 + 7)]]) != 0)
                    {
                      if (state2[(67 + piece * 8 + 6)] == -1)
                      {
                        state2[(67 + piece * 8 + 0)] = 2;
                        sprites[11].setAnimation(15 + piece, 10 + state2[(67 + piece * 8 + 7)], false);
                        onResult(true);
                      }
                      else
                      {
                        // Starting a hold moves slot 3's offset into slot 5 and zeroes slot 3. The
                        // hold then completes when slot 5 counts down to 0 or below.
                        state2[(67 + piece * 8 + 0)] = 3;
                        state2[(67 + piece * 8 + 5)] -= state2[(67 + piece * 8 + 3)];
                        state2[(67 + piece * 8 + 3)] = 0;
                        sprites[11].setAnimation(14, 16, true);
                        sprites[11].setAnimation(15 + piece, 10 + state2[(67 + piece * 8 + 7)], true);
                      }
                    }
                    else if (((pressedKeys & 0x7C174) != 0) && (state2[(67 + piece * 8 + 6)] == -1))
                    {
                      missed = 1;
                      state2[(67 + piece * 8 + 0)] = 4;
                    }

                  }
                  else if (isPastHitZone(piece, false))
                  {
                    missed = 1;
                    state2[(67 + piece * 8 + 0)] = 0;
                  }
                }
                else if (state2[(67 + piece * 8 + 0)] == 4)
                {
                  if (state2[(67 + piece * 8 + 3)] < -8)
                  {
                    state2[(67 + piece * 8 + 0)] = 0;
                  }
                  else
                  {
                    state2[(67 + piece * 8 + 3)] -= state2[10];
                  }
                }
                else if (state2[(67 + piece * 8 + 0)] == 2)
                {
                  if (sprites[11].isAnimationFinished(15 + piece)) state2[(67 + piece * 8 + 0)] = 0;
                }
                else if (state2[(67 + piece * 8 + 0)] == 3)
                {
                  state2[(67 + piece * 8 + 5)] -= state2[10];
                  if ((heldKeys & bitMasks[state2[(67 + piece * 8 + 7)]]) != 0)
                  {
                    if (state2[(67 + piece * 8 + 5)] <= state2[(67 + piece * 8 + 3)])
                    {
                      state2[(67 + piece * 8 + 0)] = 0;
                      onResult(true);
                    }
                    else
                    {
                      // Each frame the key stays held scores again.
                      addScore(atLeastOne(state2[3]) * 10);
                    }
                  }
                  else {
                    missed = 1;
                    state2[(67 + piece * 8 + 0)] = 0;
                  }
                }
                if (isInHitZone(piece)) pieceInZone = 1;
              }
            }
            // Pressing an action key with no aligned piece also counts as a miss.
            if ((pieceInZone == 0) && ((pressedKeys & 0x7C174) != 0)) missed = 1;
            if (missed != 0)
            {
              state2[65] += 1;
              onResult(false);
            }
            if (state2[3] >= 4)
            {
              if (state2[54] == 0) state2[54] = 1;
              if (state2[22] == 1) {}
            }
            else
            {
              state2[54] = 0;
            }

            updateFuel();
            checkPrompt();
            updateLevel();
          }
        }
      }
      state2[7] -= 1;
      state2[47] += 1;

      tick();
    }
    if (cmd == 2)
    {
      if ((state != 17) || (forceRedraw))
      {
        int endTime;
        Graphics g = screenGraphics;

        g.drawImage(backBuffer, 0, 0, 0);

        sprites[state2[62]].drawAnimation(g, 0, 64 + offsetX, 100 + offsetY, 0, 0, 0);

        sprites[state2[62]].updateAnimation(0, animating);

        sprites[13].drawAnimation(g, 6, 64 + offsetX, 100 + offsetY, 0, 0, 0);

        sprites[13].updateAnimation(6, animating);

        sprites[12].drawFrame(g, 6, 59, 14, 0, 0, 0);
        endTime = levelData3[startLevel][(levelData3[startLevel].length - 3)];

        // Bar fill is elapsed time over the level's last time entry, scaled to 104 px and capped.
        // The marker is then drawn 6 px left of the fill end.
        int progress = 104 * state2[43] / endTime;progress = progress > 104 ? 104 : progress;

        progress -= 6;

        g.setClip(7, 19, progress + 6 > 104 ? 104 : progress + 6, 5);

        g.setColor(16518670);
        g.fillRect(7, 19, progress + 6 > 104 ? 104 : progress + 6, 5);

        g.setClip(0, 16, 128, 13);

        sprites[12].drawFrame(g, 5, 7 + progress, 16, 0, 0, 0);

        g.setClip(7, 16, 121, 13);

        sprites[12].drawFrame(g, 7, 7 + progress, 16, 0, 0, 0);

        g.setClip(0, 0, 128, 160);

        sprites[11].drawAnimation(g, 14, 64, state2[39], 0, 0, 0);

        sprites[11].updateAnimation(14, animating);

        if ((sprites[11].getAnimation(14) != 15) && (sprites[11].isAnimationFinished(14)))
        {
          sprites[11].setAnimation(14, 15, true);
        }

        g.setColor(16777215);
        g.fillRect(83 + offsetX, 146 + offsetY - 1, 44, 5);
        g.setColor(16777215);
        g.fillRect(2, 145, 45, 5);
        g.setColor(16711680);
        g.fillRect(84 + offsetX, 146 + offsetY, 42, 3);
        g.setColor(16776960);
        g.fillRect(84 + offsetX, 146 + offsetY, 42 * state2[4] / 100, 3);
        if (((state2[22] == 1) || (state2[4] == 100)) && (frameCount % 4 < 2))
        {
          g.setColor(65280);
          g.fillRect(84 + offsetX, 146 + offsetY, 42 * state2[4] / 100, 3);
        }
        if ((state2[22] != 1) && (state2[4] == 100))
        {
          if ((frameCount & 0x4) == 0)
          {
            drawTooltip(screenGraphics, new StringBuffer().append(texts[134]).append(" 0").toString(), 1, true, 50 + offsetX, offsetY + 50, 0, 128, 1);
          }

          sprites[12].setAnimation(3, 0, true);
        }

        state2[66] -= 1;

        if (state2[53] > 0)
        {
          state2[53] -= 1;
        } else if (state2[53] == 0)
        {
          state2[53] = -1; state2[52] = -1;

          // Clearing the sign bit keeps the remainder non-negative, giving 30..70.
          state2[66] = ((random.nextInt() & 0x7FFFFFFF) % 41 + 30);
        }

        drawNotes(g);

        if ((frameCounter > 0) && (focusIndex != -1))
        {
          if (focusIndex == 1)
          {
            sprites[1].setPalette(1);
            if (state2[57] == 108)
              sprites[1].drawString(g, new StringBuffer().append(texts[state2[57]]).append(state2[3]).toString(), 79, state2[23] - 80, 20);
            else {
              sprites[1].drawString(g, texts[state2[57]], 79, state2[23] - 80, 20);
            }

          }
          else if (focusIndex == 2)
          {
            sprites[1].setPalette(0);
            sprites[1].drawString(g, texts[state2[57]], 79, state2[23] - 80, 20);
          }

          sprites[1].setPalette(0);
          frameCounter -= 1;
          if (frameCounter == 0) focusIndex = -1;
        }
        state2[23] -= 2;

        sprites[1].setPalette(0);
        sprites[1].drawString(g, texts[113], 3, 132, 20);

        sprites[1].setPalette(0);
        sprites[1].drawString(g, texts[118], 83, 132, 20);

        if (state2[22] == 1)
        {
          sprites[12].drawAnimation(g, 3, 84, 140, 0, 0, 0);

          sprites[12].updateAnimation(3, animating);

          if (frameCount % 2 == 0)
          {
            sprites[1].setPalette(1);
            sprites[1].drawString(g, texts[118], 83, 132, 20);
          }
        }

        g.setColor(16711680);
        g.fillRect(3, 146, 43, 3);

        g.setColor(65280);
        g.fillRect(3, 146, 43 * state2[36] / 100, 3);
      }

      drawScene(screenGraphics);
    }
    int missLimit8;
    if (cmd == 8)
    {
      int missLimit10 = byteArrays[3][9 + 15 * startLevel] & 0xFF;
      int missLimit9 = byteArrays[3][10 + 15 * startLevel] & 0xFF;
      missLimit8 = byteArrays[3][11 + 15 * startLevel] & 0xFF;
      int missLimit7 = byteArrays[3][12 + 15 * startLevel] & 0xFF;
      // Misses in state2[65] are compared with four per-level thresholds: the fewest misses give
      // index 10, more give 9 down to 6. A lost level gives 5, and pendingEvent 1 or 2 overrides
      // the result.
      if (state2[0] == 2) setLevelIndex(5);
      else if (state2[65] <= missLimit10) setLevelIndex(10);
      else if (state2[65] <= missLimit9) setLevelIndex(9);
      else if (state2[65] <= missLimit8) setLevelIndex(8);
      else if (state2[65] <= missLimit7) setLevelIndex(7); else
        setLevelIndex(6);
      if (pendingEvent == 1)
      {
        setLevelIndex(10);
      }
      if (pendingEvent == 2)
      {
        setLevelIndex(5);
      }
      pendingEvent = 0;
      if (mode4 == 0)
      {
        totalScore += getLevelTime();
        score2 += getLevelGoal();
        anchorX += getLevelGoal();
      }

    }

    if (cmd == 3)
    {
      stopSound();

      backBuffer = null;
      backGraphics2 = null;
      state2 = null;
    }
  }

  /**
   * While the boost is active (state2[22] == 1), the meter drains by 1 every third update, since
   * state2[7] drops by one per update. Key bit 0x1 activates the boost only when the meter is
   * exactly 100.
   */
  public static final void updateFuel() {
    if (state2[22] == 1)
    {
      if (state2[4] <= 0)
      {
        state2[22] = 0;

        state2[4] = 0;
        setItemsState(false);
      }

      if (state2[7] % 3 == 0)
        state2[4] -= 1;
    }
    if ((state2[4] == 100) && ((pressedKeys & 0x1) != 0))
    {
      state2[22] = 1;

      setItemsState(true);
    }
  }

  /**
   * Swaps the animation of every moving piece between boosted (offset 5) and normal.
   */
  public static final void setItemsState(boolean boosted) {
    for (int i = 0; i < 12; i++)
    {
      if (state2[(67 + i * 8 + 0)] == 1)
      {
        sprites[11].setAnimation(15 + i, (boosted ? 5 : 0) + state2[(67 + i * 8 + 7)], true);
      }
    }
  }

  public static final void checkPrompt() {
    if (sprites[13].isAnimationFinished(6))
    {
      setPlayerAnimation(0);
    }
  }

  /**
   * Score thresholds state2[14] and state2[15] set the rank in state2[6]. Health at or below 0
   * ends the level as lost.
   */
  public static final void updateLevel() {
    if (state2[1] >= state2[15]) state2[6] = 2;
    else if (state2[1] >= state2[14]) state2[6] = 1;

    if (state2[36] <= 0)
    {
      state2[0] = 2;
      startGame(false);
    }
  }

  /**
   * state2[25] gets the index of the first changed digit of the 5-digit score, or 5 if none
   * changed. Example: 00990 + 10 = 01000 gives 1.
   */
  public static final void addScore(int points) {
    String old = padNumber(state2[1], 5);
    state2[1] += points;

    String after = padNumber(state2[1], 5);

    // index of the first digit that changed
    int i;
    for (i = 0;
        (i < 5) && (old.charAt(i) == after.charAt(i));
        i++)
    {
    }
    state2[25] = i;
  }

  /**
   * A hit raises the streak, adds health capped at 100 and, unless the boost is active, adds meter
   * capped at 100. A miss resets the streak and cycles state2[55] through 0, 1, 2, and it costs
   * health only while the boost is inactive.
   */
  public static final void onResult(boolean hit) {
    if (hit)
    {
      state2[58] = 0;clearFlag(2);
      state2[2] += 1;
      addScore(atLeastOne(state2[3]) * 10);
      state2[36] += state2[45];
      if (state2[36] >= 100) state2[36] = 100;
      if (state2[22] != 1) state2[4] += state2[17];
      if (state2[4] >= 100) state2[4] = 100;
      sprites[11].setAnimation(14, 16, false);
      if (isStepFrame(state2[2]))
      {
        state2[7] = 8;
      }
      focusIndex = 1;
      frameCounter = 5;

      state2[3] = stepFor(state2[2]);
      if ((state2[3] != 0) && (state2[5] != state2[3]))
      {
        state2[5] = state2[3];
        state2[57] = 108;
      }
      else {
        // Clearing the sign bit keeps the index in 109..111.
        state2[57] = (109 + ((random.nextInt() & 0x7FFFFFFF) % 3 + 0));
      }

      state2[23] = (state2[39] + 50);
      int i = 0;

      state2[56] = 100;
    }
    else
    {
      state2[58] += 1;
      state2[55] = ((state2[55] + 1) % 3);
      setFlag(2);
      state2[2] = 0;
      if (state2[22] != 1) state2[36] -= state2[18];
      sprites[11].setAnimation(14, 17, false);
      focusIndex = 2;
      frameCounter = 5;

      state2[57] = 112;
      state2[23] = (state2[39] + 50);
      int i = 0;

      state2[56] = 0;
      state2[3] = stepFor(state2[2]);
    }
  }

    // Note slots: 12 entries of 8 ints starting at gameData[67]
    // ([0] state, [1] direction, [2] direction copy, [3] position, [5] tail end, [6] tail frame or -1, [7] color).
    public static final void spawnNotes() {
        if (state2[43] >= state2[34] && state2[29] <= state2[32] - 2) {
            state2[29]++;
            int slot = 0;
            // If all 12 slots are busy, the note index has already advanced, so that note is
            // skipped and not spawned.
            while (slot < 12) {
                if (state2[67 + slot * 8 + 0] != 0) {
                    slot++;
                    continue;
                }
                state2[67 + slot * 8 + 0] = 1;
                state2[67 + slot * 8 + 1] = levelData3[startLevel][state2[29] * 3 + 1];
                state2[67 + slot * 8 + 3] = 130;
                state2[67 + slot * 8 + 2] = levelData3[startLevel][state2[29] * 3 + 1];
                // Masking the sign bit keeps the modulo non-negative, so the color is 0 to 4.
                state2[67 + slot * 8 + 7] = (random.nextInt() & 0x7fffffff) % 5 + 0;
                int duration;
                if ((duration = levelData3[startLevel][state2[29] * 3 + 2]) > 63) {
                    // Notes with a duration over 63 get a tail. Example: duration 300 and
                    // gameData[10] = 2 puts the tail end at 130 + 2 * 2 = 134.
                    state2[67 + slot * 8 + 5] = state2[67 + slot * 8 + 3] + state2[10] * (duration / 150);
                    // PARTICLE_OFFSETS is indexed by direction, so note directions must be 0 to 3.
                    state2[67 + slot * 8 + 6] = PARTICLE_OFFSETS[state2[67 + slot * 8 + 1]];
                } else {
                    state2[67 + slot * 8 + 6] = -1;
                }
                sprites[11].setAnimation(15 + slot, (state2[22] == 1 ? 5 : 0) + state2[67 + slot * 8 + 7], true);
                break;
            }
            // While more notes remain, the next note's start time becomes the new threshold in
            // gameData[34]. After the last note, gameData[40] is instead set to a tick count for
            // that note to finish travelling.
            if (state2[29] < state2[32] - 1) {
                state2[34] = levelData3[startLevel][(state2[29] + 1) * 3];
                return;
            }
            if (state2[67 + slot * 8 + 6] == -1) {
                // Without a tail the note travels from its start at 130. Example: gameData[10] = 2
                // gives 12 + 65 = 77.
                state2[40] = 12 + 130 / state2[10];
                return;
            }
            // Example: tail end 134 and gameData[10] = 2 gives 12 + 67 = 79. gameData[10] must be
            // nonzero here and at the line above.
            state2[40] = 12 + state2[67 + slot * 8 + 5] / state2[10];
            return;
        }
    }

    public static final boolean isInHitZone(int slot) {
        int position;
        // The hit zone is inclusive on both ends, so positions -8 to 8 count.
        if ((position = state2[67 + slot * 8 + 3]) <= 8 && position >= -8) {
            return true;
        }
        return false;
    }

    public static final boolean isPastHitZone(int slot, boolean flag) {
        if (state2[67 + slot * 8 + 3] < -8) {
            return true;
        }
        return false;
    }

    public static final int atLeastOne(int value) {
        if (value == 0) {
            return 1;
        }
        return value * 1;
    }

    public static final int stepFor(int value) {
        int capped = value > 8 ? 8 : value;
        // The value is capped at 8, then integer division gives steps of 0, 2 or 4, doubled when
        // gameData[22] == 1. Example: 7 gives 2.
        return capped / 4 * 2 * (state2[22] == 1 ? 2 : 1);
    }

    public static final boolean isStepFrame(int value) {
        if (value > 8) {
            return false;
        }
        // This is true for 0, 4 and 8, and also for negative multiples of 4.
        if (value % 4 == 0) {
            return true;
        }
        return false;
    }

    public static final void drawNotes(Graphics graphics) {
        int startX = 0;
        int startY = 0;
        int endX = 0;
        int endY = 0;
        int rectX = 0;
        int rectY = 0;
        int rectWidth = 0;
        int rectHeight = 0;
        int spare = 0;
        for (int slot = 0; slot < 12; slot++) {
            if (state2[67 + slot * 8 + 0] != 0) {
                int headX = 64;
                int tailX = 64;
                int headY;
                int tailY = headY = state2[39];
                int hasTail = state2[67 + slot * 8 + 6] != -1 ? 1 : 0;
                // Direction 0 extends right of center x 64, 1 left, 2 down from gameData[39], and
                // 3 up. The tail rectangle spans from head to tail.
                if (state2[67 + slot * 8 + 1] == 0) {
                    headX = 64 + state2[67 + slot * 8 + 3];
                    if (hasTail != 0) {
                        tailX = 64 + state2[67 + slot * 8 + 5];
                        rectX = headX;
                        rectY = headY - 6;
                        rectWidth = tailX - headX;
                        rectHeight = 12;
                    }
                } else if (state2[67 + slot * 8 + 1] == 1) {
                    headX = 64 - state2[67 + slot * 8 + 3];
                    if (hasTail != 0) {
                        rectX = tailX = 64 - state2[67 + slot * 8 + 5];
                        rectY = tailY - 6;
                        rectWidth = headX - tailX;
                        rectHeight = 12;
                    }
                } else if (state2[67 + slot * 8 + 1] == 2) {
                    headY += state2[67 + slot * 8 + 3];
                    if (hasTail != 0) {
                        tailY += state2[67 + slot * 8 + 5];
                        rectX = 58;
                        rectY = headY;
                        rectWidth = 12;
                        rectHeight = tailY - headY;
                    }
                } else if (state2[67 + slot * 8 + 1] == 3) {
                    headY -= state2[67 + slot * 8 + 3];
                    if (hasTail != 0) {
                        tailY -= state2[67 + slot * 8 + 5];
                        rectX = 58;
                        rectY = tailY;
                        rectWidth = 12;
                        rectHeight = headY - tailY;
                    }
                }
                if (hasTail != 0) {
                    // In mode 22 == 1, tails alternate white and dark every frame. State 3 notes
                    // flash COLORS[5 + color], which is white for every color.
                    if (state2[22] == 1 && frameCount % 2 == 0) {
                        screenGraphics.setColor(16777215);
                    } else if (state2[22] == 1) {
                        screenGraphics.setColor(1708900);
                    } else if (state2[67 + slot * 8 + 0] == 3 && frameCount % 2 == 0) {
                        screenGraphics.setColor(COLORS[5 + state2[67 + slot * 8 + 7]]);
                    } else {
                        screenGraphics.setColor(COLORS[state2[67 + slot * 8 + 7]]);
                    }
                    // The tail rectangle is filled only when it starts left of the 128-pixel
                    // screen edge.
                    if (rectX < 128) {
                        screenGraphics.fillRect(rectX, rectY, rectWidth, rectHeight);
                    }
                    if (state2[22] == 1 && frameCount % 2 == 0) {
                        sprites[11].drawFrame(screenGraphics, state2[67 + slot * 8 + 6] + 5, tailX, tailY, 0, 0, 0);
                    } else if (state2[22] == 1) {
                        sprites[11].drawFrame(screenGraphics, 48 + state2[67 + slot * 8 + 1], tailX, tailY, 0, 0, 0);
                    } else if (state2[67 + slot * 8 + 0] == 3 && frameCount % 2 == 0) {
                        sprites[11].drawFrame(screenGraphics, state2[67 + slot * 8 + 6] + 5, tailX, tailY, 0, 0, 0);
                    } else {
                        sprites[11].drawFrame(screenGraphics, state2[67 + slot * 8 + 6] + state2[67 + slot * 8 + 7], tailX,
                                tailY, 0, 0, 0);
                    }
                }
                sprites[11].drawAnimation(screenGraphics, 15 + slot, headX, headY, 0, 0, 0);
                sprites[11].updateAnimation(15 + slot, animating);
            }
        }
    }

    public static final boolean hasFlag(int mask) {
        // gameData[46] holds the level's bit flags.
        if ((state2[46] & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final void setFlag(int mask) {
        state2[46] |= mask;
    }

    public static final void clearFlag(int mask) {
        state2[46] &= ~mask;
    }

    public static final void setOutcome(int value) {
        // Zero maps to outcome 2 and any other value maps to 1.
        if (value == 0) {
            state2[37] = 2;
            return;
        }
        state2[37] = 1;
    }

    public static final void setPlayerAnimation(int animation) {
        sprites[state2[62]].setAnimation(0, animation, true);
    }

    // Phases: 0 init, 1 update, 2 paint, 8 result, 3 cleanup.
    public static final void handleLevel(int phase) {
        if (phase == 0) {
            // Layout: targets start at 47 (3 ints each), note slots at 67 (8 each), spawn points
            // at 947, jump positions at 953 (2 each), and actors at 969 (8 each, 13 fit in 1073).
            state2 = new int[1073];
            initLevel(false);
            initMap(22, 23, levelData2, 4, state2[3], state2[4], state2[1], state2[2]);
            state2[42] = -100;
            state2[43] = -100;
            sprites[18].setAnimation(1, 40, false);
            state = 7;
            initTicks = 0;
        }
        if (phase == 1) {
            // initTicks stops at 10, so the sound at tick 2 plays once per level.
            if (initTicks < 10) {
                initTicks++;
                if (initTicks == 2) {
                    playSound(3, -1);
                }
            }
            if (state == 9) {
                if (state2[0] == 0) {
                    updatePlayer();
                } else if (state2[0] == 1) {
                    spawnMonster();
                    collectTargets();
                    m_updateMonsters();
                    m_checkPowerBonusHit();
                    m_eatGhostOnPlayer();
                    updatePlayer();
                    updateGhostSpawn();
                    // All targets are collected. The level moves to sub-state 2, rewrites tiles
                    // 83 to 85, 84 to 86, and 78 to -1, and has the whole view redrawn.
                    if (state2[11] == state2[12]) {
                        state2[0] = 2;
                        for (int row = 0; row < state2[4]; row++) {
                            for (int column = 0; column < state2[3]; column++) {
                                byte tile;
                                if ((tile = levelData2[0][4 + row * state2[3] + column]) == 83) {
                                    levelData2[0][4 + row * state2[3] + column] = 85;
                                } else if (tile == 84) {
                                    levelData2[0][4 + row * state2[3] + column] = 86;
                                } else if (tile == 78) {
                                    levelData2[0][4 + row * state2[3] + column] = -1;
                                }
                            }
                        }
                        cachedLeft = -1;
                        sprites[18].setAnimation(state2[969 + state2[34] * 8 + 7], 37, true);
                    }
                } else if (state2[0] == 2) {
                    startGame(true);
                } else if (state2[0] == 3 && sprites[18].isAnimationFinished(state2[969 + state2[34] * 8 + 7])) {
                    startGame(false);
                }
            }
            tick();
        }
        if (phase == 2) {
            if (state != 17 || forceRedraw) {
                Graphics screen = screenGraphics;
                int originX = 0;
                int originY = 0;
                int mapWidth = state2[1] * state2[3];
                // The extra 13 rows leave room for the status bar drawn at y 147.
                int mapHeight = state2[2] * state2[4] + 13;
                int scrollX;
                // The camera centers on the player within a 128x160 screen, clamped to the map
                // edges. Example: map width 200 and player x 180 gives 244 > 200, so scrollX =
                // -72.
                if (state2[969 + state2[34] * 8 + 4] - 64 < 0) {
                    scrollX = 0;
                } else if (state2[969 + state2[34] * 8 + 4] + 64 > mapWidth) {
                    scrollX = -(mapWidth - 128);
                } else {
                    scrollX = -(state2[969 + state2[34] * 8 + 4] - 64);
                }
                int offsetX = scrollX - state2[31];
                int scrollY;
                if (state2[969 + state2[34] * 8 + 5] - 80 < 0) {
                    scrollY = 0;
                } else if (state2[969 + state2[34] * 8 + 5] + 80 > mapHeight) {
                    scrollY = -(mapHeight - 160);
                } else {
                    scrollY = -(state2[969 + state2[34] * 8 + 5] - 80);
                }
                int offsetY = scrollY - state2[32];
                screen.setColor(16777215);
                screen.fillRect(0, 0, 128, 160);
                drawMaze(screen, offsetX, offsetY);
                m_drawBonusIcons(screen, offsetX, offsetY);
                m_drawScene2(screen, offsetX, offsetY);
                if (!sprites[18].isAnimationFinished(1)) {
                    sprites[18].drawAnimation(screenGraphics, 1, state2[31] + state2[42] + offsetX,
                            state2[32] + state2[43] + offsetY, 0, 0, 0);
                    sprites[18].updateAnimation(1, animating);
                }
                screen.setColor(16510496);
                screen.fillRect(0, 147, 128, 13);
                sprites[1].setPalette(0);
                sprites[1].drawString(screenGraphics, padNumber(state2[12], 3), 35, 154, 10);
                sprites[1].setPalette(0);
                sprites[1].drawString(screenGraphics,
                        new StringBuffer().append(" / ").append(padNumber(state2[11], 3)).toString(), 35, 154, 6);
                for (int life = 0; life < state2[27]; life++) {
                    sprites[20].drawFrame(screen, 22, 88 + life * 9, 155, 0, 0, 0);
                }
            }
            drawScene(screenGraphics);
        }
        if (phase == 8) {
            // Grading is checked from best to worst. A forcedResult of 1 or 2 then overrides it
            // and is reset to 0.
            if (state2[12] == state2[11] && state2[44] >= 5) {
                setLevelIndex(10);
            } else if (state2[12] == state2[11] && state2[44] >= 4) {
                setLevelIndex(9);
            } else if (state2[12] == state2[11] && state2[44] >= 2) {
                setLevelIndex(8);
            } else if (state2[12] == state2[11]) {
                setLevelIndex(7);
            } else if (state2[44] >= 1) {
                setLevelIndex(6);
            } else {
                setLevelIndex(5);
            }
            if (pendingEvent == 1) {
                setLevelIndex(10);
            }
            if (pendingEvent == 2) {
                setLevelIndex(5);
            }
            pendingEvent = 0;
            // Running totals grow only in gameMode 0.
            if (mode4 == 0) {
                totalScore += getLevelTime();
                score2 += getLevelGoal();
                anchorX += getLevelGoal();
            }
        }
        if (phase == 3) {
            stopSound();
            releaseBuffers2();
            // After cleanup gameData is null, so phase 0 must run again before any other phase.
            state2 = null;
            levelData2 = null;
        }
    }

    public static final void loadLevelMap() {
        levelData2 = frameData[0 + startLevel];
        // The map header bytes are cell width, cell height, columns and rows. Tiles follow
        // row-major from index 4. Header bytes are signed, so values over 127 read negative.
        state2[1] = levelData2[0][0];
        state2[2] = levelData2[0][1];
        state2[3] = levelData2[0][2];
        state2[4] = levelData2[0][3];
        int column = 0;
        int row = 0;
        // Centers the map horizontally. Subtraction binds before the shift, so 6 cells of 16
        // pixels gives (128 - 96) >> 1 = 16. The result is negative when the map is wider than
        // 128.
        state2[31] = 128 - state2[1] * state2[3] >> 1;
        state2[32] = 0;
    }

    public static final void drawMaze(Graphics graphics, int offsetX, int offsetY) {
        drawMap(graphics, offsetX * -1 - state2[31], offsetY * -1 + state2[32]);
        // Resets the clip to the full screen after the tiles are drawn.
        graphics.setClip(0, 0, 128, 160);
    }

    // Targets: entries of 3 ints starting at gameData[47] ([0] state, [1] x, [2] y).
    public static final void placeTargets() {
        state2[11] = 0;
        for (int row = 0; row < state2[4]; row++) {
            for (int column = 0; column < state2[3]; column++) {
                byte tile;
                // Cells with tile -1 become targets at the cell center unless already occupied.
                if ((tile = levelData2[0][4 + row * state2[3] + column]) == -1) {
                    // The start frame is staggered over 4 values by cell index.
                    int animation = 0 + (row * state2[3] + column) % 4;
                    int x = column * state2[1] + (state2[1] >> 1);
                    int y = row * state2[2] + (state2[2] >> 1);
                    if (!isOccupied(x, y)) {
                        sprites[20].setAnimation(8 + state2[11], animation, true);
                        state2[47 + state2[11] * 3 + 0] = 0;
                        state2[47 + state2[11] * 3 + 1] = x;
                        state2[47 + state2[11] * 3 + 2] = y;
                        state2[11]++;
                    }
                }
            }
        }
    }

    public static final void collectTargets() {
        for (int target = 0; target < state2[11]; target++) {
            if (state2[47 + target * 3 + 0] == 0) {
                // A target is taken when the Manhattan distance to the player is under 6. Its
                // state then goes 0 to 1, and becomes 2 once its sprite animation completes.
                if (Math.abs(state2[47 + target * 3 + 1] - state2[969 + state2[34] * 8 + 4])
                        + Math.abs(state2[47 + target * 3 + 2] - state2[969 + state2[34] * 8 + 5]) < 6) {
                    sprites[20].setAnimation(8 + target, 4, false);
                    state2[47 + target * 3 + 0] = 1;
                    state2[12]++;
                    int column = state2[47 + target * 3 + 1] / cellWidth;
                    int row = state2[47 + target * 3 + 2] / cellHeight;
                    drawTiles(column, row, column + 1, row + 1);
                }
            } else if (state2[47 + target * 3 + 0] == 1 && sprites[20].isAnimationFinished(8 + target)) {
                state2[47 + target * 3 + 0] = 2;
            }
        }
    }

    // Actors: entries of 8 ints starting at gameData[969]
    // ([1] state, [2] type, [3] direction, [4] x, [5] y, [6] speed, [7] animation slot).
    public static final void spawnMonster() {
        int monster;
        // Post-decrement: a monster spawns on the call where the counter was 0. The counter then
        // reloads from gameData[15].
        if (state2[17]-- == 0 && (monster = m_findEntityOfType(4)) >= 0) {
            // Picks one of two spawn points, each stored as 3 ints with x at [1] and y at [2].
            int spawnPoint = (random.nextInt() & 0x7fffffff) % 2 + 0;
            state2[969 + monster * 8 + 4] = state2[947 + spawnPoint * 3 + 1];
            state2[969 + monster * 8 + 5] = state2[947 + spawnPoint * 3 + 2];
            state2[969 + monster * 8 + 1] = 3;
            int spriteIndex = m_spriteSetIndex(state2[969 + monster * 8 + 2]);
            sprites[spriteIndex].setAnimation(state2[969 + monster * 8 + 7], 20, false);
            state2[17] = state2[15];
        }
    }

    public static final boolean canControlPlayer(boolean allowCaged) {
        if (state2[30] <= 0 && state2[0] == 1) {
            if (allowCaged) {
                // States 4, 7 and 9 always block control. State 8 blocks only when allowCaged is
                // false.
                if (state2[969 + state2[34] * 8 + 1] != 4 && state2[969 + state2[34] * 8 + 1] != 7
                        && state2[969 + state2[34] * 8 + 1] != 9) {
                    return true;
                }
            } else if (state2[969 + state2[34] * 8 + 1] != 4 && state2[969 + state2[34] * 8 + 1] != 7
                    && state2[969 + state2[34] * 8 + 1] != 9 && state2[969 + state2[34] * 8 + 1] != 8) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static final void updatePlayer() {
        state2[30]--;
        state2[10] = m_getDirectionFromKeys(state2[10]);
        int animation;
        // The player's current animation frame acts as its state. In altMode, frames 8 to 11 and
        // 33 shift by 12, so 8 to 11 become 20 to 23 and still move, while 33 becomes 45 and drops
        // out of the 32 to 36 reset range.
        if (((animation = sprites[18].getAnimation(state2[969 + state2[34] * 8 + 7])) >= 8 && animation <= 11 || animation == 33)
                && altMode) {
            animation += 12;
        }
        boolean complete = sprites[18].isAnimationFinished(state2[969 + state2[34] * 8 + 7]);
        // In state 7, the player moves to the position indexed by gameData[40] when animation 38
        // ends. When 39 ends, it restores the saved animation and state and gets a 50-tick
        // cooldown.
        if (state2[969 + state2[34] * 8 + 1] == 7) {
            if (animation == 38) {
                if (complete) {
                    state2[969 + state2[34] * 8 + 4] = state2[953 + state2[40] * 2 + 0];
                    state2[969 + state2[34] * 8 + 5] = state2[953 + state2[40] * 2 + 1];
                    sprites[18].setAnimation(state2[969 + state2[34] * 8 + 7], 39, false);
                    return;
                }
            } else if (animation == 39 && complete) {
                sprites[18].setAnimation(state2[969 + state2[34] * 8 + 7], state2[39], true);
                state2[969 + state2[34] * 8 + 1] = state2[38];
                state2[30] = 50;
                return;
            }
        } else if (m_checkPlayerCollision()) {
            if (complete) {
                tickCountdown();
                return;
            }
        } else if (state2[969 + state2[34] * 8 + 1] == 9) {
            if (complete) {
                tickCountdown();
                return;
            }
        } else if (state2[969 + state2[34] * 8 + 1] == 8) {
            if (complete) {
                tickCountdown();
                return;
            }
        } else {
            if (animation >= 0 && animation <= 23) {
                // States 3 and 5 move at double speed. gameData[18] == 4 freezes movement and the
                // countdown below.
                int speed = state2[969 + state2[34] * 8 + 1] != 3 && state2[969 + state2[34] * 8 + 1] != 5
                        ? state2[969 + state2[34] * 8 + 6]
                        : state2[969 + state2[34] * 8 + 6] << 1;
                if (state2[18] == 4) {
                    speed = 0;
                }
                boolean alignedToTile;
                if (alignedToTile = m_isAlignedToTile(state2[969 + state2[34] * 8 + 4],
                        state2[969 + state2[34] * 8 + 5], speed)) {
                    int outcode = getOutcode(state2[969 + state2[34] * 8 + 4] / state2[1],
                            state2[969 + state2[34] * 8 + 5] / state2[2], false, false);
                    // A queued direction is applied only on a tile boundary, and only if its bit
                    // is in the cell's outcode. Directions are bit codes (1 up, 2 down, 4 left,
                    // anything else right), so the & test works.
                    if ((state2[10] & outcode) != 0 && state2[969 + state2[34] * 8 + 3] != state2[10]) {
                        state2[969 + state2[34] * 8 + 3] = state2[10];
                        state2[10] = 0;
                        snapEntities(true, 0);
                        sprites[18].setAnimation(state2[969 + state2[34] * 8 + 7],
                                m_getFrameForDirection(animation, state2[969 + state2[34] * 8 + 3]), true);
                    }
                }
                // When aligned and canMoveTo returns true, the player is snapped and not advanced
                // this tick. Otherwise it moves by speed in its current direction.
                if (alignedToTile && m_canMoveTo(state2[969 + state2[34] * 8 + 4] / state2[1],
                        state2[969 + state2[34] * 8 + 5] / state2[2], state2[969 + state2[34] * 8 + 3],
                        false, false)) {
                    snapEntities(true, 0);
                } else {
                    if (state2[969 + state2[34] * 8 + 3] == 1) {
                        state2[969 + state2[34] * 8 + 5] -= speed;
                    } else if (state2[969 + state2[34] * 8 + 3] == 2) {
                        state2[969 + state2[34] * 8 + 5] += speed;
                    } else if (state2[969 + state2[34] * 8 + 3] == 4) {
                        state2[969 + state2[34] * 8 + 4] -= speed;
                    } else {
                        state2[969 + state2[34] * 8 + 4] += speed;
                    }
                    // Wrap around the map edges
                    if (state2[969 + state2[34] * 8 + 4] < 0) {
                        state2[969 + state2[34] * 8 + 4] = state2[1] * state2[3]
                                + state2[969 + state2[34] * 8 + 4];
                    } else if (state2[969 + state2[34] * 8 + 4] >= state2[1] * state2[3]) {
                        state2[969 + state2[34] * 8 + 4] = state2[969 + state2[34] * 8 + 4]
                                - state2[1] * state2[3];
                    }
                    if (state2[969 + state2[34] * 8 + 5] < 0) {
                        state2[969 + state2[34] * 8 + 5] = state2[2] * state2[4]
                                + state2[969 + state2[34] * 8 + 5];
                    } else if (state2[969 + state2[34] * 8 + 5] >= state2[2] * state2[4]) {
                        state2[969 + state2[34] * 8 + 5] = state2[969 + state2[34] * 8 + 5]
                                - state2[2] * state2[4];
                    }
                }
            } else if (animation >= 32 && animation <= 36) {
                if (complete) {
                    // Example: animation 33 facing direction index 2 resets to frame 4 + 4 + 2 = 10.
                    sprites[18].setAnimation(state2[969 + state2[34] * 8 + 7],
                            4 + (animation - 32) * 4 + m_getDirectionIndex(state2[969 + state2[34] * 8 + 3]), true);
                }
            } else if (animation == 29) {
                if (state2[10] != 0) {
                    state2[969 + state2[34] * 8 + 3] = state2[10];
                    state2[0] = 1;
                    sprites[18].setAnimation(state2[969 + state2[34] * 8 + 7],
                            0 + m_getDirectionIndex(state2[969 + state2[34] * 8 + 3]), true);
                    // This recursive call runs only once. The frame set just above is 0 to 3, so
                    // the second call takes the movement branch. That means gameData[30] and
                    // gameData[13] both drop twice on this tick.
                    updatePlayer();
                }
            } else if (animation == 30 && complete) {
                sprites[18].setAnimation(state2[969 + state2[34] * 8 + 7], 29, true);
            }
            if (state2[18] != 4) {
                state2[13]--;
            }
            // Only an exact zero switches the player to state 2.
            if (state2[13] == 0) {
                state2[969 + state2[34] * 8 + 1] = 2;
                sprites[18].setAnimation(state2[969 + state2[34] * 8 + 7],
                        0 + m_getDirectionIndex(state2[969 + state2[34] * 8 + 3]), true);
            }
        }
    }

    public static final void updateGhostSpawn() {
    if (state2[26] == 0) {
        return;
    }
    if (state2[18] == 0) {
        state2[25]--;
        if (state2[25] < 0) {
            state2[18] = 1;
            // Picks a lane index in 0..state2[26]-1. The early return above keeps the modulo from
            // dividing by zero. Lane pairs sit at 961..968, so only four fit before the entity
            // records at 969.
            int lane = (random.nextInt() & 0x7FFFFFFF) % (state2[26] - 1 - 0 + 1) + 0;
            // The first value of the lane pair selects the axis. A value of 0 crosses
            // horizontally, and anything else crosses vertically.
            if (state2[961 + (lane * 2) + 0] == 0) {
                if ((random.nextInt() & 0x7FFFFFFF) % 2 + 0 == 0) {
                    state2[19] = 8;
                    // It starts 20 pixels outside the board and is removed once it passes 20
                    // pixels beyond the far edge.
                    state2[20] = -20;
                } else {
                    state2[19] = 4;
                    state2[20] = (state2[1] * state2[3]) + 20;
                }
                // Centers the mover on the lane's row. For example, a tile height of 16 and lane 3
                // give 8 + 48 = 56.
                state2[21] = (state2[2] >> 1) + (state2[2] * state2[961 + (lane * 2) + 1]);
            } else {
                if ((random.nextInt() & 0x7FFFFFFF) % 2 + 0 == 0) {
                    state2[19] = 2;
                    state2[21] = -20;
                } else {
                    state2[19] = 1;
                    state2[21] = (state2[2] * state2[4]) + 20;
                }
                state2[20] = (state2[1] >> 1) + (state2[1] * state2[961 + (lane * 2) + 1]);
            }
            sprites[20].setAnimation(2, 9 + m_getDirectionIndex(state2[19]), true);
        }
    } else if (state2[18] == 1) {
        m_checkPlayerCollision();
        boolean off = false;
        if (state2[19] == 1) {
            state2[21] -= state2[23];
            off = state2[21] < -20;
        } else if (state2[19] == 2) {
            state2[21] += state2[23];
            off = state2[21] > (state2[2] * state2[4]) + 20;
        } else if (state2[19] == 4) {
            state2[20] -= state2[23];
            off = state2[20] < -20;
        } else {
            state2[20] += state2[23];
            off = state2[20] > (state2[1] * state2[3]) + 20;
        }
        if (off) {
            // Back to waiting, with the countdown reloaded from state2[24].
            state2[18] = 0;
            state2[25] = state2[24];
        }
    } else if (state2[18] == 4) {
        state2[18] = 0;
        state2[25] = state2[24];
    }
}

    public static final boolean m_checkPlayerCollision() {
    // This checks the player's position against the roaming object, not against another entity.
    if (m_isNearPlayer(state2[969 + (state2[34] * 8) + 4], state2[969 + (state2[34] * 8) + 5])) {
        // When the player is in state 4, the roaming object is caught (state 4) and the next
        // update returns it to waiting.
        if (state2[969 + (state2[34] * 8) + 1] == 4) {
            state2[18] = 4;
            sprites[20].setAnimation(2, 18, false);
        } else if (canControlPlayer(false)) {
            state2[969 + (state2[34] * 8) + 1] = 9;
            state2[969 + (state2[34] * 8) + 3] = state2[19];
            sprites[18].setAnimation(state2[969 + (state2[34] * 8) + 7], 24 + m_getDirectionIndex(state2[969 + (state2[34] * 8) + 3]), false);
        }
        // This is true on any contact, even when neither branch changed a state.
        return true;
    }
    return false;
}

    public static final boolean m_isNearPlayer(int x, int y) {
    // Nothing can touch while the object is waiting.
    if (state2[18] == 0) {
        return false;
    }
    int rangeX = 14;
    int rangeY = 5;
    // Vertical movers (1, 2) use a narrow, tall box. Horizontal movers use a wide, flat box. Both
    // bounds are strict.
    if (state2[19] == 1 || state2[19] == 2) {
        rangeX = 5;
        rangeY = 9;
    }
    if (Math.abs(x - state2[20]) < rangeX && Math.abs(y - state2[21]) < rangeY) {
        return true;
    }
    return false;
}

    public static final int m_getFrameForDirection(int frame, int direction) {
    // Keeps the animation group of four and swaps in the direction. For example, frame 6 with
    // direction 8 gives 4 + 3 = 7. The direction must be 1, 2, 4 or 8.
    frame >>= 2;
    return (frame << 2) + m_getDirectionIndex(direction);
}

    /**
     * Directions are bit flags: 1 up, 2 down, 4 left, 8 right. These match the axis signs used in
     * m_moveEntity.
     */
    public static final int m_getDirectionIndex(int direction) {
    if (direction == 1) {
        return 0;
    }
    if (direction == 2) {
        return 1;
    }
    if (direction == 4) {
        return 2;
    }
    if (direction == 8) {
        return 3;
    }
    return -1;
}

    public static final int m_getDirectionFromKeys(int direction) {
    // With no direction key held, the current direction is kept. When several keys are held, the
    // first match wins in the order up, down, left, right.
    int result = direction;
    if ((pressedKeys & 0x4004) != 0) {
        result = 1;
    } else if ((pressedKeys & 0x20100) != 0) {
        result = 2;
    } else if ((pressedKeys & 0x8010) != 0) {
        result = 4;
    } else if ((pressedKeys & 0x10040) != 0) {
        result = 8;
    }
    return result;
}

    public static final void m_checkPowerBonusHit() {
    boolean hit = false;
    for (int i = 0; i < 4; i++) {
        // Bonus i is live while bit i of state2[37] is set, and its position is the pair at 953 +
        // 2i. A hit means a Manhattan distance under 6.
        if ((state2[37] & (1 << i)) != 0
                && Math.abs(state2[953 + (i * 2) + 0] - state2[969 + (state2[34] * 8) + 4])
                + Math.abs(state2[953 + (i * 2) + 1] - state2[969 + (state2[34] * 8) + 5]) < 6) {
            hit = true;
            // state2[41] latches the hit, so standing on a bonus triggers only once until the
            // player steps off all of them.
            if (state2[41] == 0) {
                // Saves the player's state and animation before switching to state 7.
                state2[38] = state2[969 + (state2[34] * 8) + 1];
                state2[39] = sprites[18].getAnimation(state2[969 + (state2[34] * 8) + 7]);
                state2[969 + (state2[34] * 8) + 1] = 7;
                sprites[18].setAnimation(state2[969 + (state2[34] * 8) + 7], 38, false);
                int newMask = state2[37] & (~(1 << i));
                state2[40] = randomSetBit(newMask);
                state2[41] = 1;
            }
            break;
        }
    }
    if (!hit) {
        state2[41] = 0;
    }
}

    public static final void m_drawBonusIcons(Graphics g, int x, int y) {
    for (int i = 0; i < 4; i++) {
        if ((state2[37] & (1 << i)) != 0) {
            sprites[20].drawAnimation(g, 4 + i, state2[31] + state2[953 + (i * 2) + 0] + x, state2[32] + state2[953 + (i * 2) + 1] + y, 0, 0, 0);
            sprites[20].updateAnimation(4 + i, animating);
        }
    }
}

    public static final void m_eatGhostOnPlayer() {
    for (int i = 0; i < 13; i++) {
        // Only type 3 entities in state 2 can be eaten, and only the first one in range is taken
        // per call.
        if (state2[969 + (i * 8) + 0] == 3 && state2[969 + (i * 8) + 1] == 2
                && Math.abs(state2[969 + (i * 8) + 4] - state2[969 + (state2[34] * 8) + 4])
                + Math.abs(state2[969 + (i * 8) + 5] - state2[969 + (state2[34] * 8) + 5]) < 6) {
            state2[969 + (i * 8) + 1] = 1;
            int frame = 32 + state2[969 + (i * 8) + 2];
            if (state2[969 + (i * 8) + 2] == 1 && altMode) {
                frame = 36;
            }
            sprites[18].setAnimation(state2[969 + (state2[34] * 8) + 7], frame, false);
            state2[969 + (state2[34] * 8) + 1] = 4;
            // This starts the state2[13] countdown that m_resetMonsterFrame uses to pick the
            // frightened frames.
            state2[13] = 150;
            return;
        }
    }
}

    public static final void m_updateMonsters() {
    int tileX;
    int tileY;
    for (int i = 0; i < 13; i++) {
        if (state2[969 + (i * 8) + 0] == 4) {
            int spriteIdx = m_spriteSetIndex(state2[969 + (i * 8) + 2]);
            tileX = state2[969 + (i * 8) + 4] / state2[1];
            tileY = state2[969 + (i * 8) + 5] / state2[2];
            if (state2[969 + (i * 8) + 1] == 3) {
                if (sprites[spriteIdx].isAnimationFinished(state2[969 + (i * 8) + 7])) {
                    state2[969 + (i * 8) + 1] = 2;
                    state2[969 + (i * 8) + 3] = m_pickRandomDirection(getOutcode(tileX, tileY, true, false));
                    // Frames 4..7 are used while state2[13] is running, and 0..3 otherwise.
                    sprites[spriteIdx].setAnimation(state2[969 + (i * 8) + 7], (state2[13] > 0 ? 4 : 0) + m_getDirectionIndex(state2[969 + (i * 8) + 3]), true);
                }
            } else if (state2[969 + (i * 8) + 1] == 2) {
                if (!m_startCaptureAnim(spriteIdx, i) && !m_tryChasePlayer(spriteIdx, i)) {
                    // Full speed; this is halved while the player is in state 6 or 4.
                    int speed = state2[969 + (i * 8) + 6] >> 0;
                    if (state2[969 + (state2[34] * 8) + 1] == 6 || state2[969 + (state2[34] * 8) + 1] == 4) {
                        speed = state2[969 + (i * 8) + 6] >> 1;
                    }
                    int newDir;
                    // Turns are only chosen near a tile center. The tolerance equals the step
                    // size, so a mover stepping by that speed cannot pass a center without landing
                    // inside the window.
                    if (m_isAlignedToTile(state2[969 + (i * 8) + 4], state2[969 + (i * 8) + 5], speed)) {
                        // The roll is 0..100, so state2[14] acts as a percentage for subtype 2.
                        if (state2[969 + (i * 8) + 2] == 2 && (random.nextInt() & 0x7FFFFFFF) % 101 + 0 < state2[14]) {
                            newDir = getOutcode(tileX, tileY, true, true);
                        } else {
                            newDir = getOutcode(tileX, tileY, true, false);
                            // Subtype 0 does not reverse unless reversing is its only exit.
                            if (state2[969 + (i * 8) + 2] == 0 && countBits(newDir) > 1) {
                                newDir &= (~m_oppositeDirection(state2[969 + (i * 8) + 3]));
                            }
                        }
                        if (countBits(newDir) != 1) {
                            int mask;
                            // While state2[30] counts, all four directions stay open. Otherwise
                            // the choice is biased using the player's position.
                            if (state2[30] >= 0) {
                                mask = 15;
                            } else {
                                mask = computeOutcode(state2[969 + (i * 8) + 4], state2[969 + (i * 8) + 5],
                                        state2[969 + (state2[34] * 8) + 4], state2[969 + (state2[34] * 8) + 5], state2[969 + (state2[34] * 8) + 1] == 4);
                            }
                            // The bias applies only if it leaves at least one direction open.
                            if ((newDir & mask) != 0) {
                                newDir &= mask;
                            }
                        }
                        newDir = m_pickRandomDirection(newDir);
                        m_setEntityDirection(newDir, i, m_canMoveTo(tileX, tileY, newDir, false, false));
                    }
                    m_moveEntity(i, speed);
                    m_resetMonsterFrame(i);
                }
            } else if (state2[969 + (i * 8) + 1] == 4) {
                if (sprites[spriteIdx].isAnimationFinished(state2[969 + (i * 8) + 7])) {
                    state2[969 + (i * 8) + 1] = 2;
                    sprites[spriteIdx].setAnimation(state2[969 + (i * 8) + 7], 0 + m_getDirectionIndex(state2[969 + (i * 8) + 3]), true);
                }
            } else if (state2[969 + (i * 8) + 1] == 5 || state2[969 + (i * 8) + 1] == 6) {
                if (sprites[spriteIdx].getAnimation(state2[969 + (i * 8) + 7]) >= 16 && sprites[spriteIdx].getAnimation(state2[969 + (i * 8) + 7]) <= 19) {
                    // This moves at eight times the speed, but only during animations 16..19.
                    m_moveEntity(i, state2[969 + (i * 8) + 6] << 3);
                }
                if (sprites[spriteIdx].isAnimationFinished(state2[969 + (i * 8) + 7])) {
                    state2[969 + (i * 8) + 1] = 1;
                    state2[17] = state2[16] >> 2;
                }
            }
        }
    }
}

    public static final void m_resetMonsterFrame(int index) {
    int sprite = m_spriteSetIndex(state2[969 + (index * 8) + 2]);
    int curFrame = sprites[sprite].getAnimation(state2[969 + (index * 8) + 7]);
    if (state2[13] > 0) {
        // Sets a group only when the current frame is outside it, so a running animation is not
        // restarted every tick.
        if (state2[969 + (state2[34] * 8) + 1] == 4 && (curFrame < 4 || curFrame > 7)) {
            sprites[sprite].setAnimation(state2[969 + (index * 8) + 7], 4 + m_getDirectionIndex(state2[969 + (index * 8) + 3]), true);
        } else if (state2[969 + (state2[34] * 8) + 1] == 6 && (curFrame < 8 || curFrame > 11)) {
            sprites[sprite].setAnimation(state2[969 + (index * 8) + 7], 8 + m_getDirectionIndex(state2[969 + (index * 8) + 3]), true);
        }
    } else if (state2[13] == 0) {
        sprites[sprite].setAnimation(state2[969 + (index * 8) + 7], 0 + m_getDirectionIndex(state2[969 + (index * 8) + 3]), true);
    }
}

    public static final boolean m_startCaptureAnim(int spriteIdx, int index) {
    if (m_isNearPlayer(state2[969 + (index * 8) + 4], state2[969 + (index * 8) + 5])) {
        state2[969 + (index * 8) + 1] = 6;
        sprites[spriteIdx].setAnimation(state2[969 + (index * 8) + 7], 12 + m_getDirectionIndex(state2[969 + (index * 8) + 3]), false);
        return true;
    }
    return false;
}

    public static final boolean m_tryChasePlayer(int spriteIdx, int index) {
    // Contact means a Manhattan distance under 6, the same test used for the bonuses and for
    // eating.
    if (Math.abs(state2[969 + (index * 8) + 4] - state2[969 + (state2[34] * 8) + 4])
            + Math.abs(state2[969 + (index * 8) + 5] - state2[969 + (state2[34] * 8) + 5]) < 6) {
        // When the player is in state 4 or 5, the monster is knocked away along the player's
        // direction and counted in state2[44].
        if (state2[969 + (state2[34] * 8) + 1] == 4 || state2[969 + (state2[34] * 8) + 1] == 5) {
            state2[44]++;
            state2[969 + (index * 8) + 1] = 5;
            state2[969 + (index * 8) + 3] = state2[969 + (state2[34] * 8) + 3];
            sprites[spriteIdx].setAnimation(state2[969 + (index * 8) + 7], (state2[969 + (state2[34] * 8) + 1] == 4 ? 16 : 12) + m_getDirectionIndex(state2[969 + (index * 8) + 3]), false);
            if (state2[969 + (state2[34] * 8) + 1] == 4) {
                state2[42] = state2[969 + (state2[34] * 8) + 4];
                state2[43] = state2[969 + (state2[34] * 8) + 5];
                sprites[18].setAnimation(1, 40, false);
            }
            return true;
        }
        // Otherwise the monster takes the player: it moves onto the player's spot and the player
        // enters state 8.
        if (canControlPlayer(false)) {
            state2[969 + (index * 8) + 1] = 4;
            state2[969 + (index * 8) + 4] = state2[969 + (state2[34] * 8) + 4];
            state2[969 + (index * 8) + 5] = state2[969 + (state2[34] * 8) + 5];
            snapEntities(false, index);
            sprites[spriteIdx].setAnimation(state2[969 + (index * 8) + 7], 21, false);
            state2[969 + (state2[34] * 8) + 1] = 8;
            sprites[18].setAnimation(state2[969 + (state2[34] * 8) + 7], 28, false);
            return true;
        }
    }
    return false;
}

    public static final void m_moveEntity(int index, int amount) {
    if (state2[969 + (index * 8) + 3] == 1) {
        state2[969 + (index * 8) + 5] -= amount;
    } else if (state2[969 + (index * 8) + 3] == 2) {
        state2[969 + (index * 8) + 5] += amount;
    } else if (state2[969 + (index * 8) + 3] == 4) {
        state2[969 + (index * 8) + 4] -= amount;
    } else {
        state2[969 + (index * 8) + 4] += amount;
    }
}

    public static final void m_sortEntitiesByY() {
    for (int i = 0; i < 13; i++) {
        for (int j = i + 1; j < 13; j++) {
            // Swaps all eight fields, so whole records move together.
            if (state2[969 + (j * 8) + 5] < state2[969 + (i * 8) + 5]) {
                for (int k = 0; k < 8; k++) {
                    m_swapEntities(i, j, k);
                }
            }
        }
    }
    // Sorting moves the player record, so state2[34] has to be found again after every sort. If
    // there is no type 1 entity, the old value stays.
    for (int i = 0; i < 13; i++) {
        if (state2[969 + (i * 8) + 0] == 1) {
            state2[34] = i;
            return;
        }
    }
}

    public static final void m_swapEntities(int i, int j, int field) {
    int temp = state2[969 + (i * 8) + field];
    state2[969 + (i * 8) + field] = state2[969 + (j * 8) + field];
    state2[969 + (j * 8) + field] = temp;
}

    public static final void m_drawEntities(Graphics g, int x, int y) {
    for (int i = 0; i < 13; i++) {
        if (state2[969 + (i * 8) + 0] == 4 && (state2[969 + (i * 8) + 1] == 5 || state2[969 + (i * 8) + 1] == 6)) {
            int spriteIdx = m_spriteSetIndex(state2[969 + (i * 8) + 2]);
            sprites[spriteIdx].drawAnimation(g, state2[969 + (i * 8) + 7], state2[31] + state2[969 + (i * 8) + 4] + x, state2[32] + state2[969 + (i * 8) + 5] + y, 0, 0, 0);
            sprites[spriteIdx].updateAnimation(state2[969 + (i * 8) + 7], animating);
        } else if (state2[969 + (i * 8) + 0] == 1 && state2[969 + (i * 8) + 1] == 9) {
            int frame = sprites[18].getFrame(state2[969 + (i * 8) + 7]);
            sprites[18].drawAnimation(g, state2[969 + (i * 8) + 7], state2[31] + state2[969 + (i * 8) + 4] + x, state2[32] + state2[969 + (i * 8) + 5] + y, 0, 0, 0);
            sprites[18].updateAnimation(state2[969 + (i * 8) + 7], animating);
            sprites[19].drawFrame(g, frame, state2[31] + state2[969 + (i * 8) + 4] + x, state2[32] + state2[969 + (i * 8) + 5] + y, 0, 0, 0);
        }
    }
}

    public static final void m_drawVisibleEntities(Graphics g, int minY, int maxY, int x, int y) {
    // On about 20% of calls, an entity index 0..13 is picked and state2[45] is set to 30. Index 13
    // matches no entity. A new pick is allowed only before the chosen entity has been drawn, or
    // after the counter runs out.
    if ((random.nextInt() & 0x7FFFFFFF) % 1000 + 1 > 800 && (state2[45] <= 0 || state2[45] == 30)) {
        state2[46] = (random.nextInt() & 0x7FFFFFFF) % 14 + 0;
        state2[45] = 30;
    }
    for (int i = 0; i < 13; i++) {
        // Draw bands are (minY, maxY], so a minY of -1 includes y = 0.
        if (state2[969 + (i * 8) + 5] > minY && state2[969 + (i * 8) + 5] <= maxY) {
            if (state2[969 + (i * 8) + 0] == 4 && state2[969 + (i * 8) + 1] >= 2 && state2[969 + (i * 8) + 1] <= 4) {
                // The shadow frame is drawn before the monster so it appears underneath.
                sprites[20].drawFrame(g, 39, state2[31] + state2[969 + (i * 8) + 4] + x, state2[32] + state2[969 + (i * 8) + 5] + y, 0, 0, 0);
                int spriteIdx = m_spriteSetIndex(state2[969 + (i * 8) + 2]);
                int px = state2[31] + state2[969 + (i * 8) + 4] + x;
                int py = state2[32] + state2[969 + (i * 8) + 5] + y;
                if (state2[45] > 0 && state2[46] == i) {
                    state2[45]--;
                }
                sprites[spriteIdx].drawAnimation(g, state2[969 + (i * 8) + 7], px, py, 0, 0, 0);
                sprites[spriteIdx].updateAnimation(state2[969 + (i * 8) + 7], animating);
            } else if (state2[969 + (i * 8) + 0] == 1 && state2[969 + (i * 8) + 1] != 9) {
                // Player blinks while state2[30] counts
                if (state2[30] >= 0 && (state2[30] % 4 >= 2) && state2[0] != 2) {
                    continue;
                }
                int frame = sprites[18].getFrame(state2[969 + (i * 8) + 7]);
                sprites[18].drawAnimation(g, state2[969 + (i * 8) + 7], state2[31] + state2[969 + (i * 8) + 4] + x, state2[32] + state2[969 + (i * 8) + 5] + y, 0, 0, 0);
                sprites[18].updateAnimation(state2[969 + (i * 8) + 7], animating);
                sprites[19].drawFrame(g, frame, state2[31] + state2[969 + (i * 8) + 4] + x, state2[32] + state2[969 + (i * 8) + 5] + y, 0, 0, 0);
            } else if (state2[969 + (i * 8) + 0] == 3 && state2[969 + (i * 8) + 1] == 2) {
                sprites[20].drawAnimation(g, state2[969 + (i * 8) + 7], state2[31] + state2[969 + (i * 8) + 4] + x, state2[32] + state2[969 + (i * 8) + 5] + y, 0, 0, 0);
                sprites[20].updateAnimation(state2[969 + (i * 8) + 7], animating);
            }
        }
    }
}

    public static final void m_drawScene2(Graphics g, int x, int y) {
    // Sorting first makes the draw order follow y, so lower entities overlap higher ones.
    m_sortEntitiesByY();
    m_drawEntities(g, x, y);
    if (state2[18] == 0) {
        m_drawVisibleEntities(g, -1, state2[2] * state2[4], x, y);
    } else {
        // Entities above the roaming object are drawn before it and the rest after it, so it
        // layers correctly by depth.
        m_drawVisibleEntities(g, -1, state2[21], x, y);
        sprites[20].drawAnimation(g, 2, state2[31] + state2[20] + x, state2[32] + state2[21] + y, 0, 0, 0);
        sprites[20].updateAnimation(2, animating);
        m_drawVisibleEntities(g, state2[21], state2[2] * state2[4], x, y);
    }
}

    /** Index of the first entity of the given type (other than type 0, only in state 1), or -1. */
public static final int m_findEntityOfType(int type) {
    for (int i = 0; i < 13; i++) {
        if (state2[969 + (i * 8) + 0] == type && (type == 0 || state2[969 + (i * 8) + 1] == 1)) {
            return i;
        }
    }
    return -1;
}

    public static final int m_spriteSetIndex(int index) {
    // This always returns 21; the argument is not used.
    int result = 0;
    if (true) {
        result = 21;
    }
    return result;
}

    public static final void m_setEntityDirection(int direction, int index, boolean force) {
    // Setting the same direction again does nothing. Otherwise the current animation group is kept
    // and only the direction changes.
    if (state2[969 + (index * 8) + 3] == direction) {
        return;
    }
    state2[969 + (index * 8) + 3] = direction;
    snapEntities(false, index);
    int spriteIdx = m_spriteSetIndex(state2[969 + (index * 8) + 2]);
    int frame = sprites[spriteIdx].getAnimation(state2[969 + (index * 8) + 7]);
    sprites[spriteIdx].setAnimation(state2[969 + (index * 8) + 7], m_getFrameForDirection(frame, state2[969 + (index * 8) + 3]), true);
}

    public static final int m_oppositeDirection(int direction) {
    if (direction == 1) {
        return 2;
    }
    if (direction == 2) {
        return 1;
    }
    if (direction == 4) {
        return 8;
    }
    if (direction == 8) {
        return 4;
    }
    return 0;
}

    /**
     * At least one of the four direction bits must be set, because an empty mask makes the modulo
     * divide by zero. The pick is uniform over the set bits.
     */
    public static final int m_pickRandomDirection(int directionMask) {
    int count = countBits(directionMask);
    int pick = (random.nextInt() & 0x7FFFFFFF) % (count - 1 - 0 + 1) + 0;
    int index = -1;
    for (int bit = 0; bit < 4; bit++) {
        if ((1 << bit & directionMask) != 0) {
            if (++index == pick) {
                return 1 << bit;
            }
        }
    }
    return -1;
}

    public static final boolean m_isAlignedToTile(int x, int y, int tolerance) {
    // Both offsets from the tile center must be under the tolerance. For example, with a tile
    // width of 16, x = 23 gives |7 - 8| = 1, which passes for a tolerance of 2.
    if (Math.abs(x % state2[1] - (state2[1] >> 1)) < tolerance
            && Math.abs(y % state2[2] - (state2[2] >> 1)) < tolerance) {
        return true;
    }
    return false;
}

    /**
     * x and y are tile coordinates. Stepping off one side wraps to the opposite edge.
     */
    public static final boolean m_canMoveTo(int x, int y, int direction, boolean allowEdge, boolean checkBothTiles) {
    int nx = x;
    int ny = y;
    if (direction == 1) {
        ny = y - 1;
    } else if (direction == 2) {
        ny = y + 1;
    } else if (direction == 4) {
        nx = x - 1;
    } else if (direction == 8) {
        nx = x + 1;
    }
    if (nx == -1) {
        nx = state2[3] - 1;
    } else if (nx == state2[3]) {
        nx = 0;
    }
    if (ny == -1) {
        ny = state2[4] - 1;
    } else if (ny == state2[4]) {
        ny = 0;
    }
    boolean result;
    if (allowEdge) {
        // With allowEdge, border cells always count as open.
        result = nx == 0 || nx == state2[3] - 1 || ny == 0 || ny == state2[4] - 1 || levelData2[0][4 + ny * state2[3] + nx] >= 0;
    } else {
        // The cells follow a 4-byte header in row-major order, and a value of 0 or more is
        // walkable.
        result = levelData2[0][4 + ny * state2[3] + nx] >= 0;
    }
    if (checkBothTiles) {
        // checkBothTiles also requires the tile one more step in the same direction to be open.
        boolean result2 = m_canMoveTo(nx, ny, direction, allowEdge, false);
        if (!result || !result2) {
            return false;
        }
    }
    return result;
}

	public static final void snapEntities(boolean snapPlayer, int index)
	{
		if (snapPlayer)
		{
			state2[969 + state2[34] * 8 + 4] = snapToGrid(state2[969 + state2[34] * 8 + 4], state2[1]);
			state2[969 + state2[34] * 8 + 5] = snapToGrid(state2[969 + state2[34] * 8 + 5], state2[2]);
		}
		else
		{
			state2[969 + index * 8 + 4] = snapToGrid(state2[969 + index * 8 + 4], state2[1]);
			state2[969 + index * 8 + 5] = snapToGrid(state2[969 + index * 8 + 5], state2[2]);
		}
	}

	// Moves a coordinate to the centre of its grid cell.
	public static final int snapToGrid(int coordinate, int cellSize)
	{
		// Worked example: coordinate = 37, cellSize = 16 gives 2 * 16 + 8 = 40. cellSize must not be
		// zero; a negative coordinate rounds toward zero first, so coordinate = -5, cellSize = 16 gives 8.
		return (coordinate / cellSize) * cellSize + (cellSize >> 1);
	}

	public static final int getOutcode(int tileX, int tileY, boolean allowEdge, boolean checkBothTiles)
	{
		int outcode = 0;
		// Each blocked direction sets its own bit (1, 2, 4, 8), so the result is 0..15 and 0 means
		// every move is allowed.
		if (!m_canMoveTo(tileX, tileY, 1, allowEdge, checkBothTiles))
			outcode = 1;
		if (!m_canMoveTo(tileX, tileY, 2, allowEdge, checkBothTiles))
			outcode |= 2;
		if (!m_canMoveTo(tileX, tileY, 4, allowEdge, checkBothTiles))
			outcode |= 4;
		if (!m_canMoveTo(tileX, tileY, 8, allowEdge, checkBothTiles))
			outcode |= 8;
		return outcode;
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

	public static final int countBits(int mask)
	{
		int count = 0;
		// Only the four direction bits are counted; higher bits of mask are ignored.
		for (int j = 0; j < 4; j++)
			if ((1 << j & mask) != 0)
				count++;

		return count;
	}

	public static final boolean isOccupied(int x, int y)
	{
		// Matches are exact-equality checks, so they only hold when coordinates have been snapped
		// to cell centres.
		for (int k = 0; k < 13; k++)
			if (state2[969 + k * 8 + 0] == 3 && x == state2[969 + k * 8 + 4] && y == state2[969 + k * 8 + 5])
				return true;

		for (int bonus = 0; bonus < 4; bonus++)
			if (x == state2[953 + bonus * 2 + 0] && y == state2[953 + bonus * 2 + 1])
				return true;

		if (x == state2[969 + state2[34] * 8 + 4] && y == state2[969 + state2[34] * 8 + 5])
			return true;
		return false;
	}

	public static final void initLevel(boolean bResume)
	{
		if (!bResume)
		{
			loadLevelMap();
			for (int i = 0; i < 2; i++)
			{
				// Level records in tileData[4] are 46 bytes (23 * 2) per startLevel. A cell index
				// c becomes the pixel centre (size >> 1) + size * c; with a size of 16 and c = 3
				// that is 56.
				state2[947 + i * 3 + 1] = (state2[1] >> 1) + state2[1] * byteArrays[4][0 + i * 2 + 23 * 2 * startLevel];
				state2[947 + i * 3 + 2] = (state2[2] >> 1) + state2[2] * byteArrays[4][0 + i * 2 + 1 + 23 * 2 * startLevel];
				// A negative x makes the flag 0; otherwise it is 1.
				if (state2[947 + i * 3 + 1] < 0)
					state2[947 + i * 3 + 0] = 0;
				else
					state2[947 + i * 3 + 0] = 1;
			}

			state2[26] = 0;
			for (int j = 0; j < 4; j++)
			{
				state2[961 + j * 2 + 0] = byteArrays[4][4 + j * 2 + 23 * 2 * startLevel];
				state2[961 + j * 2 + 1] = byteArrays[4][4 + j * 2 + 1 + 23 * 2 * startLevel];
				// -1 marks an unused entry, and state2[26] counts only the used ones.
				if (state2[961 + j * 2 + 0] != -1)
					state2[26]++;
			}

			for (int k = 0; k < 4; k++)
			{
				state2[953 + k * 2 + 0] = byteArrays[4][22 + k * 2 + 23 * 2 * startLevel];
				if (state2[953 + k * 2 + 0] >= 0)
				{
					// Bit k of state2[37] records that pair k is present. The pair is converted
					// from cells to pixel centres, which matches the formula above when the cell
					// size is even.
					state2[37] |= 1 << k;
					state2[953 + k * 2 + 1] = byteArrays[4][22 + k * 2 + 1 + 23 * 2 * startLevel];
					state2[953 + k * 2 + 0] = (1 + 2 * state2[953 + k * 2 + 0]) * (state2[1] >> 1);
					state2[953 + k * 2 + 1] = (1 + 2 * state2[953 + k * 2 + 1]) * (state2[2] >> 1);
					sprites[20].setAnimation(4 + k, 17, true);
				}
			}

			state2[23] = byteArrays[4][12 + 23 * 2 * startLevel];
			state2[24] = 10 * byteArrays[4][13 + 23 * 2 * startLevel];
			for (int l = 0; l < 4; l++)
			{
				int slot = m_findEntityOfType(0);
				state2[969 + slot * 8 + 2] = byteArrays[4][30 + l * 3 + 23 * 2 * startLevel];
				if (state2[969 + slot * 8 + 2] != -1)
				{
					state2[969 + slot * 8 + 0] = 3;
					state2[969 + slot * 8 + 1] = 2;
					state2[969 + slot * 8 + 4] = (state2[1] >> 1) + state2[1] * byteArrays[4][30 + l * 3 + 1 + 23 * 2 * startLevel];
					state2[969 + slot * 8 + 5] = (state2[2] >> 1) + state2[2] * byteArrays[4][30 + l * 3 + 2 + 23 * 2 * startLevel];
					state2[969 + slot * 8 + 7] = 308 + slot;
					sprites[20].setAnimation(state2[969 + slot * 8 + 7], 5 + state2[969 + slot * 8 + 2], true);
				}
			}

			// These three bytes are read at fixed offsets, independent of startLevel. The & 0xff
			// mask reads them as 0..255.
			state2[14] = byteArrays[4][415] & 0xff;
			state2[15] = byteArrays[4][416] & 0xff;
			state2[16] = byteArrays[4][417] & 0xff;
		}
		// This part runs on resume too, so these entities and the player are rebuilt while the
		// earlier per-level data is kept.
		for (int i = 0; i < 4; i++)
		{
			int slot = m_findEntityOfType(0);
			state2[969 + slot * 8 + 2] = byteArrays[4][14 + i * 2 + 23 * 2 * startLevel];
			if (state2[969 + slot * 8 + 2] != -1)
			{
				state2[969 + slot * 8 + 0] = 4;
				state2[969 + slot * 8 + 1] = 1;
				state2[969 + slot * 8 + 6] = byteArrays[4][14 + i * 2 + 1 + 23 * 2 * startLevel];
				state2[969 + slot * 8 + 7] = 308 + slot;
			}
		}

		state2[35] = byteArrays[4][44 + 23 * 2 * startLevel];
		state2[36] = byteArrays[4][45 + 23 * 2 * startLevel];
		state2[34] = m_findEntityOfType(0);
		state2[969 + state2[34] * 8 + 0] = 1;
		state2[969 + state2[34] * 8 + 1] = 2;
		state2[969 + state2[34] * 8 + 4] = (1 + 2 * state2[35]) * (state2[1] >> 1);
		state2[969 + state2[34] * 8 + 5] = (1 + 2 * state2[36]) * (state2[2] >> 1);
		state2[969 + state2[34] * 8 + 6] = byteArrays[4][414] & 0xff;
		state2[969 + state2[34] * 8 + 3] = 1;
		state2[969 + state2[34] * 8 + 7] = 308 + state2[34];
		state2[13] = -1;
		if (!bResume)
			placeTargets();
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
	public static final void runPhase(int phase)
	{
		if (phase == 0)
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
			state2[23] = byteArrays[5][0 + 12 * startLevel] & 0xff;
			state2[24] = byteArrays[5][1 + 12 * startLevel] & 0xff;
			state2[25] = byteArrays[5][2 + 12 * startLevel] & 0xff;
			state2[48] = (byteArrays[5][3 + 12 * startLevel] & 0xff) << 8;
			state2[49] = (byteArrays[5][4 + 12 * startLevel] & 0xff) << 8;
			state2[50] = (byteArrays[5][5 + 12 * startLevel] & 0xff) << 8;
			state2[51] = (byteArrays[5][6 + 12 * startLevel] & 0xff) << 8;
			state2[52] = (byteArrays[5][7 + 12 * startLevel] & 0xff) << 8;
			state2[53] = (byteArrays[5][8 + 12 * startLevel] & 0xff) << 8;
			state2[54] = (byteArrays[5][9 + 12 * startLevel] & 0xff) << 8;
			state2[2] = byteArrays[5][10 + 12 * startLevel] & 0xff;
			state2[29] = byteArrays[5][108] & 0xff;
			state2[30] = byteArrays[5][109] & 0xff;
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
		if (phase == 1)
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
			tick();
		}
		if (phase == 2)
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
					sprites[27].drawFrame(screenGraphics, 0, 0, -108 + introFrame * 9, 0, 0, 0);
					screenGraphics.setColor(6037028);
					screenGraphics.fillRect(44, 34, 40, 126);
					screenGraphics.setColor(7107966);
					screenGraphics.fillRect(0, 34, 44, 126);
					screenGraphics.fillRect(84, 34, 44, 126);
				}
				if (state2[19] != 6 && state2[19] != 7)
				{
					sprites[26].drawAnimation(screenGraphics, 2, state2[15], state2[16], 0, 0, 0);
					sprites[26].updateAnimation(2, animating);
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
						sprites[26].drawAnimation(screenGraphics, spriteSlot, centerX, state2[76 + state2[33] + 235] - (state2[70] < 0 ? 0 : state2[70]) + (-108 + introFrame * 9), 0, 0, 0);
						sprites[26].updateAnimation(spriteSlot, animating);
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
								sprites[26].drawAnimation(screenGraphics, 9 + l + 1, state2[76 + l + 517 + 15 + 6], state2[76 + l + 517 + 15 + 9], 0, 0, 0);
								sprites[26].updateAnimation(9 + l + 1, animating);
							}

						sprites[26].drawAnimation(screenGraphics, 9, state2[15], state2[16], 0, 0, 0);
						sprites[26].updateAnimation(9, animating);
					}
				}
				else
				if (state2[19] != 6 && state2[19] != 7)
				{
					sprites[26].drawAnimation(screenGraphics, 3, state2[15], state2[16] - state2[17], 0, 0, 0);
					sprites[26].updateAnimation(3, animating);
				}
				// Entities in front of the player
				for (; state2[33] < state2[32]; spriteSlot++)
				{
					if (state2[76 + state2[33] + 0] == 1 || state2[76 + state2[33] + 0] == 2)
					{
						sprites[26].drawAnimation(screenGraphics, spriteSlot, (state2[76 + state2[33] + 188] + state2[76 + state2[33] + 282]) / 2, state2[76 + state2[33] + 235], 0, 0, 0);
						sprites[26].updateAnimation(spriteSlot, animating);
					}
					state2[33]++;
				}

				for (int j = 0; j < 3; j++)
					if (state2[76 + j + 517 + 0] == 1)
					{
						sprites[26].drawAnimation(screenGraphics, 6 + j, state2[76 + j + 517 + 6], state2[76 + j + 517 + 9], 0, 0, 0);
						sprites[26].updateAnimation(6 + j, animating);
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
					String tooltipText = null;
					if (introTicks < 10)
						tooltipText = texts[126];
					else
					if (introTicks > 10 && introTicks < 20)
						tooltipText = texts[127];
					else
					if (flashing)
						tooltipText = texts[128];
					if (tooltipText != null)
						drawTooltip(screenGraphics, tooltipText, 2, true, (state2[264] + state2[358]) / 2 + 45, state2[311] - 5 - firstIndex * 3, 10, 60, 0);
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
				int frame = Sprite.slotFrames[0];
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
						sprites[24].drawAnimation(screenGraphics, 0, (state2[264] + state2[358]) / 2 + menuShift, state2[311] + 23 - firstIndex * 3, 0, 0, 0);
						sprites[24].updateAnimation(0, animating);
					}
				} else
				if (state < 9)
				{
					sprites[24].drawFrame(screenGraphics, 12, 0, (state2[264] + state2[358]) / 2 + menuShift, state2[311] + 23, 0, 0, 0);
				} else
				{
					sprites[24].drawAnimation(screenGraphics, 0, (state2[264] + state2[358]) / 2 + menuShift, state2[311] + 23 - firstIndex * 3, 0, 0, 0);
					sprites[24].updateAnimation(0, animating);
				}
				// Remaining lives
				for (int life = 0; life < state2[20]; life++)
					sprites[26].drawAnimation(screenGraphics, 1, 110 - life * 8, 154, 0, 0, 0);

				sprites[26].updateAnimation(1, animating);
			}
			drawScene(screenGraphics);
		}
		if (phase == 8)
		{
			// This awards lives + 4 points, so the starting 6 lives give 10 and 0 lives give 4.
			setLevelIndex(10 - (6 - state2[20]));
			if (pendingEvent == 1)
				setLevelIndex(10);
			if (pendingEvent == 2)
				setLevelIndex(5);
			pendingEvent = 0;
			if (mode4 == 0)
			{
				totalScore += getLevelTime();
				score2 += getLevelGoal();
				anchorX += getLevelGoal();
			}
		}
		if (phase == 3)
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
		state2[14] = z;
		state2[15] = state2[12] >> 8;
		state2[16] = state2[13] >> 8;
		state2[17] = state2[14] >> 8;
	}

	public static final void setPlayerPosition(int x, int y, int z)
	{
		state2[15] = x;
		state2[16] = y;
		state2[17] = z;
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
		for (int cellIndex = 0; cellIndex < cellCount; cellIndex++)
		{
			byte cell;
			// Zero, negative and 5 cells are skipped; any other cell value c becomes entity type c
			// + 1.
			if ((cell = frameData[9 + startLevel][0][cellIndex + 4]) <= 0 || cell == 5)
				continue;
			// y uses the cell's bottom edge, (row + 1) * cellHeight, and x2 ends one pixel before
			// the next column.
			addEntity(cell - 1 + 2, offsetX + cellIndex % columns * cellWidth, offsetY + (cellIndex / columns + 1) * cellHeight, offsetX + (cellIndex % columns + 1) * cellWidth - 1, offsetY + (cellIndex / columns + 1) * cellHeight);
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

    public static final void updateMainState()
    {
        //PAUSE MENU
        if (((heldKeys & 0x20) != 0 || (heldKeys & 0x41020) != 0) && state2[19] == 0 && !connected)
        {
        	connected = true;
        }

        switch (state2[19])
        {
            case 0: //STATE_PLAYER_NORMAL:
                if (state2[1] == 0)
                {
                    // Launching needs state2[1] == 0; after launch the same keys only start the
                    // move state.
                    if ((pressedKeys & 0x40020) != 0)
                    {
                        //Launch
                        state2[1] = 1;
                        // Force is three times state2[49], and the per-frame slowdown is two
                        // fifths of it, truncated.
                        launchProjectile(0, state2[49] * 30 / 10, false);
                        state2[73] = state2[49] * 20 / 50;
                        state2[74] = 5;
                        state2[19] = 2;//STATE_PLAYER_LAUNCHED;
                        sprites[24].setAnimation(0, 4, false);
                        state2[75] = 2;
                        // The countdown timers below tick only while positive, so a negative
                        // state2[55] is turned positive to start counting and a negative
                        // state2[63] is cleared.
                        if (state2[55] < 0)
                            state2[55] = -state2[55];
                        if (state2[63] < 0)
                            state2[63] = 0;
                    }
                    else if ((heldKeys & 0x8010) != 0)
                    {
                        state2[26] -= state2[22];
                        // Paddle x stays in -10..95; with its 42-pixel width the right end reaches
                        // 137.
                        if (state2[26] < -10) state2[26] = -10;

                        if (sprites[24].getAnimation(0) != 1)
                            sprites[24].setAnimation(0, 1, true);
                    }
                    else if ((heldKeys & 0x10040) != 0)
                    {
                        state2[26] += state2[22];
                        if (state2[26] > 95) state2[26] = 95;
                        if (sprites[24].getAnimation(0) != 2)
                            sprites[24].setAnimation(0, 2, true);
                    }
                    else
                    {
                        if (sprites[24].getAnimation(0) != 0)
                            sprites[24].setAnimation(0, 0, true);
                    }
                    setEntity(0, 0, state2[26], state2[27], state2[26] + 42, state2[27]);
                    // x + 21 is the paddle's middle, moved left by 8 for the player; y is fixed at
                    // 126.
                    setPlayerPosition(state2[26] + 21 - 8, 126, 0);


                    if ((heldKeys & 0x8010) != 0 || (heldKeys & 0x10040) != 0)
                    {
                        // Speed grows by state2[25] each frame a direction is held, capped at
                        // state2[24]. Entering the move state restarts it from state2[23].
                        state2[22] += state2[25];
                        if (state2[22] >state2[24])  state2[22] = state2[24];

                        if (sprites[26].getAnimation(3) != 9)
                            sprites[26].setAnimation(3, 9, true);
                    }
                    else
                    {
                        if (sprites[26].getAnimation(3) != 8)
                            sprites[26].setAnimation(3, 8, true);
                    }
                }
                else
                {
                    if ((heldKeys & 0x8010) != 0)
                    {
                        state2[19] = 1;//STATE_PLAYER_MOVE;
                        state2[22] = state2[23];
                        sprites[24].setAnimation(0, 7, true);
                    }
                    else if ((heldKeys & 0x10040) != 0)
                    {
                        state2[19] = 1;//STATE_PLAYER_MOVE;
                        state2[22] = state2[23];
                        sprites[24].setAnimation(0, 8, true);
                    }
                }

                break;

            case 1: //STATE_PLAYER_MOVE:
                if ((heldKeys & 0x8010) != 0)
                {
                    state2[26] -= state2[22];
                    if (state2[26] < -10) state2[26] = -10;
                    if (sprites[24].getAnimation(0) != 7)
                        sprites[24].setAnimation(0, 7, true);
                }
                else if ((heldKeys & 0x10040) != 0)
                {
                    state2[26] += state2[22];
                    if (state2[26] > 95) state2[26] = 95;
                    if (sprites[24].getAnimation(0) != 8)
                        sprites[24].setAnimation(0, 8, true);
                }
                else
                {
                    state2[19] = 0;//STATE_PLAYER_NORMAL;
                    sprites[24].setAnimation(0, state2[1] == 0 ? 0 : (sprites[24].getAnimation(0) == 8 ? 13 : 14), true);
                }
                setEntity(0, 0, state2[26], state2[27], state2[26] + 42, state2[27]);
                if ((heldKeys & 0x8010) != 0 || (heldKeys & 0x10040) != 0)
                {
                    state2[22] += state2[25];
                    if (state2[22] > state2[24]) state2[22] = state2[24];
                }

                break;

            case 2: //STATE_PLAYER_LAUNCHED:
                // A finished launch animation returns to the normal state, but a direction held in
                // the same frame switches to the move state at once.
                if (sprites[24].isAnimationFinished(0))
                {
                    state2[19] = 0;//STATE_PLAYER_NORMAL;
                    sprites[24].setAnimation(0, sprites[24].getAnimation(0) == 3 ? 13 : 14, true);
                }

                if ((heldKeys & 0x8010) != 0)
                {
                    state2[19] = 1;//STATE_PLAYER_MOVE;
                    state2[22] = state2[23];
                    sprites[24].setAnimation(0, 7, true);
                }
                else if ((heldKeys & 0x10040) != 0)
                {
                    state2[19] = 1;//STATE_PLAYER_MOVE;
                    state2[22] = state2[23];
                    sprites[24].setAnimation(0, 8, true);
                }
                break;

            case 3: //STATE_PLAYER_HIT:
                state2[21]--;
                if (state2[21] <= 0)
                {
                    state2[19] = 0;//STATE_PLAYER_NORMAL;
                    // When the hit time runs out, the paddle is placed flush with its old left
                    // edge after animation 7, otherwise with its old right edge.
                    if (sprites[24].getAnimation(0) == 7)
                        state2[26] = state2[264];
                    else
                        state2[26] = state2[358] - 42;
                    sprites[24].setAnimation(0, sprites[24].getAnimation(0) == 2 ? 13 : 14, true);
                    setEntity(0, 0, state2[26], state2[27], state2[26] + 42, state2[27]);
                }
                break;

            case 5:    //STATE_PLAYER_DEAD:
                if (sprites[24].isAnimationFinished(0))
                {
                    --state2[20];
                    if (state2[20] > 0)
                    {
                        state2[1] = 0;
                        resetPlayer();
                        if (state2[55] != 0)
                            state2[55] = 0;
                        state2[19] = 0;//STATE_PLAYER_NORMAL;
                        sprites[24].setAnimation(0,0,  true);
                    }
                }
                    break;

            case 6://STATE_PLAYER_LANDED:
                {
                    state2[72]++;
                    if (state2[72] > 40)
                    {
                        state2[70] -= 3;
                        if (state2[72] == 41)
                            sprites[24].setAnimation(0, 12, true);
                        if (flashing)
                            sprites[24].setAnimation(0, 12, false);
                    }
                    else
                    {
                        if (sprites[24].getAnimation(0) == 12)
                            sprites[24].setAnimation(0, 12, false);
                    }
                    // Runs only while landed is false and the 40-frame wait is over; after that
                    // wait state2[70] drops by 3 a frame.
                    if (state2[70] <= 0 && !landed && state2[72] > 40)
                    {
                        if (nightMode)
                        {
                            if (!flashing)
                                firstIndex++;
                            // Entered with nightMode set, firstIndex climbs to 12 and holds there
                            // while flashing for 20 frames. Then nightMode clears and the other
                            // branch counts it down, and reaching 0 sets landed, which returns to
                            // the normal state.
                            if (firstIndex == 11 + 1)
                            {
                                if (!flashing)
                                {
                                    flashing = true;
                                    blinkTimer = 0;
                                }
                                blinkTimer++;
                                if (blinkTimer >= 20)
                                {
                                    blinkTimer = 0;
                                    nightMode = false;
                                    flashing = false;
                                }
                            }
                        }
                        else
                        {
                            firstIndex--;
                            if (firstIndex == 0)
                            {
                                nightMode = true;
                                landed = true;
                            }
                        }
                    }
                    if (landed)
                        state2[19] = 0;//STATE_PLAYER_NORMAL;
                }

                break;

            case 7://STATE_PLAYER_LEAVE:
                state2[72]++;

                if (state2[72] >= 20)
                {
                    //Transition
                    if (firstIndex < 36)
                        firstIndex++;
                    // menuShift eases the paddle's shown x toward 44 by 3 a frame without
                    // overshoot: from x 30 it goes 33 ... 42, then snaps to 44.
                    if ((state2[26]+menuShift) < 44)
                    {
                        if (((state2[26]+menuShift) + 3) > 44)
                            menuShift = 44 - state2[26];
                        else
                            menuShift += 3;
                    }
                    else if ((state2[26]+menuShift) > 44)
                    {
                        if (((state2[26]+menuShift) - 3) < 44)
                            menuShift = 44 - state2[26];
                        else
                            menuShift -= 3;
                    }

                    if (state2[72] == 20)
                        sprites[24].setAnimation(0, 12, true);
                }
                else
                    sprites[24].setAnimation(0, 12, false);
                // The next game starts once firstIndex reaches 36, climbing one a frame after the
                // 20-frame wait.
                if (firstIndex >= 36)
                {
                    sprites[24].setAnimation(0, 12, false);
                    startGame(true);
                }

                break;
        }

        if (state2[19] != 7 && //STATE_PLAYER_LEAVE
            state2[19] != 5)
        {
            switch (state2[28])
            {
                // Power-up types 2 and 3 blink the player, switching frame every 3 counts of
                // state2[72].
                case 2:
                case 3:
                    //Blink
                    if (state2[72] % 6 < 3)
                        sprites[24].setPalette(1);
                    else
                        sprites[24].setPalette(0);
                    break;
            }
        }
        else
        {
            sprites[24].setPalette(0);
        }

        // state2[20] is the life count: dying takes one, a type 1 drop adds one, and animation 22
        // shows the last life.
        if (state2[20] == 1)
        {
            if (sprites[26].getAnimation(1) != 22)
                sprites[26].setAnimation(1, 22, true);
        }
        else
        {
            if (state2[20] != 1)
                if (sprites[26].getAnimation(1) != 8)
                    sprites[26].setAnimation(1, 8, true);
        }

        // state2[41] guards both game over and wave end, so only the first of them to happen runs.
        if (state2[20] <= 0)
        {
            if (state2[41] == 0)
            {
                //Game Over
                state2[41] = 1;
                startGame(false);
                sprites[24].setAnimation(0, 6, true);
            }
        }

        //Count down timers
        if (state2[63] > 0) state2[63]--;
        if (state2[55] > 0) state2[55]--;
        if (state2[65] > 0) state2[65]--;
    }


    public static final void updateEnemies()
    {
        // Rebuilt every frame as the sum of the positive field-94 values of entities from index 4.
        state2[47] = 0;

        int spriteSlot;
        // The entity loop starts at index 4, and spriteSlot tracks the sprite slot, always index + 13, so
        // entity 4 animates slot 17. state2[33] is the loop counter itself, so nothing called
        // inside may change it.
        for(spriteSlot = state2[33] = 4, spriteSlot += 13; state2[33] < state2[32]; state2[33]++,spriteSlot++)
        {
            switch (state2[76+state2[33]+0])//ENTITY_ACTIVE])
            {
                case 1://ENTITY_STATE_ACTIVE:
                    {
                        switch (state2[76+state2[33]+47])//ENTITY_TYPE])
                        {
                            // Type 2 acts only during its reaction animations 5 or 6; when one
                            // finishes it returns to its looping animation 2 + subtype.
                            case 2:
                                if (sprites[26].getAnimation(spriteSlot) != 5 && sprites[26].getAnimation(spriteSlot) != 6)
                                    break;
                                if (sprites[26].isAnimationFinished(spriteSlot))
                                {
                                    sprites[26].setAnimation(spriteSlot, 2 + state2[76+state2[33]+423], true);
                                }

                                break;

                            case 3://ENTITY_TYPE_BOSS:
                                {
                                    if (sprites[26].getAnimation(spriteSlot) != 28 && sprites[26].getAnimation(spriteSlot) != 29)
                                    {
                                        //Check if we need to reverse direction
                                        if ((state2[76+state2[33]+141] > 0 && (state2[76+state2[33]+282] + state2[76+state2[33]+141]) >= 127) ||
                                            (state2[76+state2[33]+141] < 0 && (state2[76+state2[33]+188] + state2[76+state2[33]+141]) <= 0))
                                        {
                                            state2[76+state2[33]+141] = -state2[76+state2[33]+141];
                                            //Start moving
                                            sprites[26].setAnimation(spriteSlot, state2[76+state2[33]+141] < 0 ? 23 + state2[76+state2[33]+423] : 25 + state2[76+state2[33]+423], true);
                                        }
                                        state2[76+state2[33]+188] += (state2[76+state2[33]+141]);
                                        state2[76+state2[33]+282] += (state2[76+state2[33]+141]);
                                    }
                                    else
                                    {
                                        if (sprites[26].isAnimationFinished(spriteSlot))
                                        {
                                            if (state2[76+state2[33]+423] == 1)//ENTITY_SUBTYPE
                                            {
                                                // After animation 28 a subtype 1 boss resumes at
                                                // half its base speed, which truncates toward zero
                                                // (-3 gives -1).
                                                if (sprites[26].getAnimation(spriteSlot) == 28)
                                                    state2[76+state2[33]+141] = state2[76+state2[33]+376] / 2;
                                                else
                                                    state2[76+state2[33]+141] = state2[76+state2[33]+376];
                                                //Start moving
                                                sprites[26].setAnimation(spriteSlot, state2[76+state2[33]+141] < 0 ? 23 + state2[76+state2[33]+423] : 25 + state2[76+state2[33]+423], true);
                                            }
                                            else if (state2[76+state2[33]+423] == 2)
                                            {
                                                sprites[26].setAnimation(spriteSlot, 27, true);
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                    }
                    break;

                case 2://ENTITY_STATE_FAILED:
                    // A failed entity switches to animation 1 once its failure animation ends.
                    if ((sprites[26].getAnimation(spriteSlot) == 5 + state2[76+state2[33]+423])
                        || sprites[26].getAnimation(spriteSlot) == 28 + state2[76+state2[33]+423])
                        //If it's done stop the animation
                    {
                        if (sprites[26].isAnimationFinished(spriteSlot))
                        {
                            sprites[26].setAnimation(spriteSlot, 1, true);
                        }
                    }

                    break;
            }

            if (state2[76+state2[33]+94] > 0)
            {
                state2[47] += state2[76+state2[33]+94];
            }

        }

        //Check for the end of the wave
        if (state2[40] <= 0)
        {
            if (state2[41] == 0)
            {
                state2[41] = 1;
                state2[72] = 0;
                state2[19] = 7;//STATE_PLAYER_LEAVE;
                state2[608] = 0;
                sprites[24].setAnimation(0, 12, true);
            }
        }
    }

    /**
     * Moves the launched player forward along its angle, resolving collisions on the way.
     */
    public static final void moveForward()
        {
            // Holds movement for the 2 frames set at launch.
            if (state2[75] > 0)
            {
                state2[75]--;
                return;
            }

        switch (state2[1])
        {
            case 1:
                {
                    if (state2[71] > 0)
                        state2[71]--;
                    

                    // For the 5 frames set at launch, speed drops by state2[73] each frame. With
                    // state2[49] = 1000 the player starts at 3000 and loses 400 a frame to end at
                    // 1000, then the floor lifts it to 1024.
                    if (state2[74] > 0)
                    {
                        state2[4] -= state2[73];
                        state2[74]--;
                    }

                    // A speed floor of 1024 is 4 pixels per frame in 8.8, so the player never
                    // stalls however long the launch slowdown runs.
                    if (state2[4] < 1024)
                            state2[4] = 1024;
                    state2[6] = state2[4];

                    // state2[6] is the distance left this frame. Each pass moves to the nearest
                    // hit, subtracts the distance travelled and carries on from the hit point
                    // until nothing is hit or updateSlot returns false.
                    while (state2[6] > 0)//Step forward, stopping at each collision
                    {
                        int mx1,
                            my1,
                            mx2,
                            my2;
                        state2[37] = 0;
                        state2[10] = state2[9] = 0;
                        state2[36] = -1;//Index of the nearest entity on collision course
                        state2[7] = state2[12];//Old position
                        state2[8] = state2[13];
                        // Positions are 8.8 fixed point and the sine product is shifted down by
                        // 12. The y step uses minus sine(90 - angle), so angle 0 moves toward
                        // smaller y.
                        state2[12] += (clampMagnitude((state2[6] * sine(state2[3]))))>>12;
                        state2[13] += (clampMagnitude((-state2[6] * sine(90-state2[3]))))>>12;
                        
                        // While homing (state2[68] == 1), once this step's pixel length reaches
                        // the distance to the middle of the target's x range on its y1, the player
                        // snaps onto that point and homing ends.
                        if (state2[68] == 1 && ((state2[6] >> 8) >= distanceApprox(state2[15], state2[16], (state2[76+state2[69]+188] + state2[76+state2[69]+282])/2, state2[76+state2[69]+235])))
                    	{
                    		state2[12] = (((state2[76+state2[69]+188] + state2[76+state2[69]+282])/2)<<8);
                    		state2[13] = (state2[76+state2[69]+235]<<8);
                    		state2[68] = 0;
                    	}
                    	
                        
                        for(state2[33] = 0;state2[33] < state2[32]; state2[33]++)
                        {
                            //Go and check through the entities
                            if (state2[76+state2[33]+0] == 1 && //ENTITY_ACTIVE
                                (state2[38] & 1 << state2[33])== 0)//PLAYER_COLLISIONMASK
                            {
                                if (boundsOverlap(state2[33]))
                                {
                                    //Check that the entity's line intersects the movement
                                    mx1 = state2[76+state2[33]+188];
                                    my1 = state2[76+state2[33]+235];
                                    mx2 = state2[76+state2[33]+282];
                                    my2 = state2[76+state2[33]+329];
                                    int ox1 = state2[7]>>8;
                                    int oy1 = state2[8]>>8;
                                    int ox2 = state2[12]>>8;
                                    int oy2 = state2[13]>>8;
                                    if (intersectLines(mx1, my1, mx2, my2, ox1, oy1, ox2, oy2))
                                    {
                                        // Accepts the point in state2[34], state2[35] only when it
                                        // lies inside the bounding boxes of both the entity's
                                        // segment and this step's path.
                                        if (state2[34] >= (mx1 < mx2? mx1: mx2)
                                                        && state2[34] >= (ox1 < ox2? ox1: ox2)
                                                        && state2[34] <= (mx1 > mx2? mx1: mx2)
                                                        && state2[34] <= (ox1 > ox2? ox1: ox2)
                                                        && state2[35] >= (my1 < my2? my1: my2)
                                                        && state2[35] >= (oy1 < oy2? oy1: oy2)
                                                        && state2[35] <= (my1 > my2? my1: my2)
                                                        && state2[35] <= (oy1 > oy2? oy1: oy2))
                                        {
                                            
                                            int hitDistance = distanceApprox(ox1, oy1, state2[34], state2[35]);
                                            // Keeps only the nearest hit of this step; state2[11]
                                            // is read only after state2[36] has been set in this
                                            // pass.
                                            if (state2[36] == -1 || (state2[36]!= -1 && hitDistance < state2[11]))
                                            {
                                                state2[36] = state2[33];
                                                state2[9] = state2[34];
                                                state2[10] = state2[35];
                                                state2[11] = hitDistance;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (state2[36] < 0)
                        {
                            state2[6] = 0;
                        }
                        else
                        {
                            updateCollisions();
                            // The distance to the hit is in whole pixels, so it is shifted into
                            // 8.8 first; a hit 3 pixels away removes 768.
                            state2[6] -= (state2[11]<<8);//Subtract distance to the hit
                            steerAngle(state2[36]);
                            state2[12] = state2[9] << 8;
                            state2[13] = state2[10] << 8;
                            
                            if (!updateSlot(state2[36]))
                                break;
                        }
                    }
                    state2[14] =state2[14] +  state2[5];
                    // Z rises by the vertical speed, which falls 0x200 per frame. On reaching 0
                    // the speed is reset to the launch value in state2[56], giving a bounce; a
                    // speed of 0x1000 climbs for 8 frames.
                    state2[5] = state2[5] - 0x200;    //Decrease the vertical speed as it travels

                    if (state2[14] <= 0)
                    {
                        state2[14] = 0;                //Reset Z
                        state2[5] =  state2[56];
                    }
                    setCameraPosition(state2[12], state2[13], state2[14]);
                    // Keeps x inside 1..126.
                    if (state2[15] <= 0) state2[15] = 1;
                    else if (state2[15] >= 127) state2[15] = 126;
                    setPlayerPosition(state2[15], state2[16], state2[17]);
                    if (state2[68] ==1)
                	{
                		//Angle 
                		state2[3] = angleBetween(state2[15], -state2[16], (state2[76+state2[69]+188] + state2[76+state2[69]+282])/2, -state2[76+state2[69]+235]);
                	}

                    // The state check plays the death animation only once, when y passes 40 below
                    // the paddle's y1.
                    if (state2[19] != 5//STATE_PLAYER_DEAD
                         && state2[16] > state2[311] + 40)
                    {
                        state2[19] = 5;//STATE_PLAYER_DEAD;
                        sprites[24].setAnimation(0, 6, false);
                    }
                }
                break;
        }
    }

    public static final void updateDrops()
    {
        for(int i=0; i<3; i++)
        {
            if (state2[76+i+517+0] == 1)
            {
                //Active drop reaching the ground
                if (state2[76+i+517+9] < state2[311]&& state2[76+i+517+9] + state2[76+i+517+12]  >= state2[311])
                {
                    //Detect Collision
                    if (state2[76+i+517+6] >= state2[264] && state2[76+i+517+6] <= state2[358])
                    {
                        state2[76+i+517+0] = 0;
                        state2[62] = 131 + state2[76+i+517+3] - 1;
                        // A 30-frame timer, counted down at the end of updateMainState.
                        state2[63] = 30;
                        //Pick it up
                        if (state2[76+i+517+3] == 1)//DROP_TYPE
                        {
                            // Type 1 adds a life; any other type becomes the active power-up in
                            // state2[28].
                            state2[20]++;
                        }
                        else
                        {
                            state2[28] = state2[76+i+517+3];
                        }
                    }
                }
                // Checked again because catching deactivates the drop. A missed drop is removed
                // once it is 40 pixels below the paddle.
                if (state2[76+i+517+0] == 1)
                {
                    state2[76+i+517+9] += state2[76+i+517+12];
                    if (state2[76+i+517+9] > state2[311] + 40)
                        state2[76+i+517+0] = 0;
                }
            }
        }
    }


    /**
     * Counts the entity as cleared, not spawned: it marks the entity done, lowers the kills still
     * needed and may release a drop.
     */
    public static final void spawnEnemy(int index)
    {
        state2[40]--;//WAVE_ENEMIES_NEEDKILLED
        
        state2[76+index+0] = 2; //Mark the entity as done  ENTITY_ACTIVE

        // Bit state2[31] of state2[66] chooses which kills, in order, drop an item, never on the
        // last kill of the wave. With all three slots busy the drop is lost.
        if ((state2[66] & (1 << state2[31])) != 0
            && state2[40] > 0)
        {
            //Get a Free Drop Slot To Store it
            for (int i=0; i < 3; i++)
            {
                if (state2[76+i+517+0]==0)
                {
                    //Release Item!
                    state2[76+i+517+0] = 1;
                    state2[76+i+517+3] = randomSetBit(state2[67]);
                    // Clears the chosen type's bit from state2[67].
                    state2[67] &= ~(1 << state2[76+i+517+3]);
                    state2[76+i+517+6] = (state2[76+index+188] + state2[76+index+282])/2;
                    state2[76+i+517+9] = state2[76+index+235];
                    state2[76+i+517+12] = 5;
                    sprites[26].setAnimation(6 + i, 11 + state2[76+i+517+3] - 1, true);
                    break;

                }

            }
        }
        state2[31]++;//MAP_NEXTTOKILL
    }


    /**
     * Puts the player back on the paddle and clears the power-up state; mask 1 keeps the player
     * from hitting entity 0.
     */
    public static final void resetPlayer()
    {
        setPlayerPosition(state2[26] + 21 - 8, 126, 0);
        sprites[26].setAnimation(3, 8, true);

        state2[38]= 1;
        state2[37]= 0;
        state2[28]= 0;
        state2[18]= 0;
        sprites[24].setPalette(0);
    }


    public static final void launchProjectile(int pos, int force, boolean enemy)
        {
            if (enemy)
            {
                if (pos == 0 || pos == 1)
                {
                    // The enemy angle is uniform over a spread of state2[30] centred on 90, so a
                    // spread of 60 gives 60..120. Masking the sign bit keeps the remainder
                    // non-negative.
                    state2[3] = (180 - state2[30]) / 2 + (0
                                + (random.nextInt() & 0x7fffffff) % (state2[30] - 0 + 1));
                    
                    if (pos == 1)
                        state2[3] += 180;
                    state2[4] = force;

                    state2[5] = state2[56]  = state2[50];
                    setPlayerPosition(state2[15], state2[16], 0);
                                    
                    sprites[26].setAnimation(3, 9, true);

                    return;
                }
            }
            else
            {
                if (pos == 0 || pos == 1)
                {
                    // The angle follows where x sits on the paddle. With spread 60 and a paddle
                    // from 10 to 52, x 31 gives 90, the right end 60 and the left end 120; then 5
                    // is added or taken away at random.
                    state2[3] = (180 - state2[29]) / 2
                                    + (state2[358]- state2[15]) * state2[29]/ (state2[358]- state2[264]);
                    state2[3] += (0 + (random.nextInt() & 0x7fffffff) % (2) == 0 ? 5 : -5);
                    // Slot 1 launches in the opposite direction.
                    if (pos == 1)
                        state2[3] += 180;

                    state2[4] = force;
                    // state2[56] keeps the launch vertical speed for later bounces.
                    state2[5] = state2[56] = state2[50];
                    setPlayerPosition(state2[15], state2[16], 0);
                    sprites[26].setAnimation(3, 9, true);
                }

            }
        }

    public static final boolean updateSlot(int slot) {
        int animSlot = slot + 13;
        // Per-slot values sit in blocks of 47 starting at index 76 (offsets 0, 47, 94, 141, 188,
        // 235, 282, 329, 376, 423), so slot must stay below 47.
        switch (state2[76 + slot + 47]) {
            case 0:
                if(state2[40] == 1){
                    int shipSlot = 0;
                    // Slots 0 to 3 are never searched, so a shipSlot of 0 means no match was
                    // found.
                    for(int candidate= 4; candidate < state2[32]; candidate++){
                        if(state2[76 + candidate + 0] == 1){
                            shipSlot = candidate;
                            break;
                        }
                    }
                    if(shipSlot > 0 && (state2[76 + shipSlot + 47] == 2 || state2[76 + shipSlot + 47] == 3)){
                        state2[68] = 1;
                        state2[69] = shipSlot;

                        // The y values are negated so the angle is measured with y growing upward.
                        state2[3] = angleBetween(state2[9], -state2[10], (state2[76 + shipSlot + 188] + state2[76 + shipSlot + 282]) / 2, -state2[76 + shipSlot + 235]);
                    }
                }

                state2[19] = 2;

                byte anim = 3;

                if(sprites[24].getAnimation(0) == 14){
                    anim = 4;
                }

                sprites[24].setAnimation(0, anim, false);

                state2[75] = 2;
                state2[5] = state2[56] = state2[50];

                if(state2[18] == 3 && state2[61] == 1){
                    state2[18] = 0;
                }

                // Integer math truncates; for example 100 * 30 / 10 = 300 and 100 * 20 / 50 = 40.
                state2[4] = state2[49] * 30 / 10;
                state2[73] = state2[49] * 20 / 50;
                state2[74] = 5;

                if(state2[28] == 2 || state2[28] == 3){
                    state2[4] = state2[48] * 30 / 10;
                    state2[73] = state2[48] * 20 / 50;
                    state2[74] = 5;
                    state2[18] = state2[28];
                    state2[28] = 0;
                    state2[61] = 0;

                    sprites[24].setPalette(0);

                    for(int a = 0; a < 4; a++){
                        sprites[26].setAnimation(9 + a, (state2[18] == 2) ? (14 + a) : (18 + a), true);
                    }
                    state2[64] = state2[18];
                    state2[65] = 30;
                }
                break;
            case 4:
            case 5:
            default:
                break;

            case 2:
                // Cases 2 and 3 clear the counter at offset 94 the same way and differ only in
                // their else branch.
                if(state2[18] == 2 || state2[18] == 3){
                    if(state2[18] == 2){
                        state2[18] = 0;
                        state2[4] = state2[49];
                    }else{
                        state2[61] = 1;
                    }
                    state2[76 + slot + 94] = 0;
                    sprites[26].setAnimation(animSlot, 0, false );
                }else{
                    state2[76 + slot + 94] -= state2[2];

                    sprites[26].setAnimation(animSlot, 5 + state2[76 + slot + 423], false);
                }
                break;

            case 3:
                if(state2[18] == 2 || state2[18] == 3){
                    if(state2[18] == 2){
                        state2[18] = 0;
                        state2[4] = state2[49];
                    }else{
                        state2[61] = 1;
                    }
                    state2[76 + slot + 94] = 0;
                    sprites[26].setAnimation(animSlot, 0, false );
                }else{
                    state2[76 + slot + 376] = state2[76 + slot + 141];
                    state2[76 + slot + 141] = 0;

                    state2[76 + slot + 94] -= state2[2];

                    sprites[26].setAnimation(animSlot, 28 + state2[76 + slot + 423], false);
                }
                break;

            case 1:
                state2[56] -= state2[54];

                if(state2[56] < 0){
                    state2[56] = 0;
                }

                if(state2[5] > 0){
                    state2[5] = 0;
                }
                break;
        }

        if(state2[76 + slot + 47] == 2 || state2[76 + slot + 47] == 3 || state2[76 + slot + 47] == 4 || state2[76 + slot + 47] == 5){
            // A value of 2 at offset 423 marks that the next subtraction of state2[2] will take
            // the counter to zero or below.
            if(state2[76 + slot + 94] <= state2[2]){
                state2[76 + slot + 423] = 2;
            }else{
                if(state2[76 + slot + 423] == 0){
                    state2[76 + slot + 423] = 1;
                }
            }

            if(state2[76 + slot + 94] <= 0){
                spawnEnemy(slot);
            }

        }

        if(state2[76 + slot + 47] == 1){
            state2[4] -= state2[53];
        }else{
            state2[4] -= state2[52];
        }

        // state2[4] never ends a call below 1024.
        if(state2[4] < 1024){
            state2[4] = 1024;
        }
        return true;
    }

    public static final void steerAngle(int slot){
        int angle = 0;
        int prevAngle = state2[3];
        // Two or more newly set contact bits reverse the heading instead of reflecting it.
        if(bitCount(state2[37]) > 1){
            state2[3] = (state2[3] + 180) % 360;
        } else if(slot == 0 && bitCount(state2[38]) == 1){
            // This maps state2[9] linearly across the edge's x span, so the endpoint at offset 282
            // gives (180 - state2[29]) / 2.
            state2[3] = (180 - state2[29]) / 2 + (state2[76 + slot + 282] - state2[9]) * state2[29] / (state2[76 + slot + 282] - state2[76 + slot + 188]);
        }else{
            int hitX;
            int hitY;
            if(state2[76 + slot + 188] != state2[76 + slot + 282]) {
                // The >> 8 drops 8 fractional bits so both sides compare in whole units.
                if(state2[9] > (state2[7] >> 8)){
                    hitX = (state2[76 + slot + 188] > state2[76 + slot + 282]) ? state2[76 + slot + 188] : state2[76 + slot + 282];
                }else{
                    hitX = (state2[76 + slot + 188] < state2[76 + slot + 282]) ? state2[76 + slot + 188] : state2[76 + slot + 282];
                }
                hitY = (hitX == state2[76 + slot + 188]) ? state2[76 + slot + 235] : state2[76 + slot + 329];
            }else{
                if(state2[10] > (state2[8] >> 8)){
                    hitY = (state2[76 + slot + 235] > state2[76 + slot + 329]) ? state2[76 + slot + 235] : state2[76 + slot + 329];
                }else{
                    hitY = (state2[76 + slot + 235] < state2[76 + slot + 329]) ? state2[76 + slot + 235] : state2[76 + slot + 329];
                }
                hitX = (hitY == state2[76 + slot + 235]) ? state2[76 + slot + 188] : state2[76 + slot + 282];
            }

            int x2 = 0;
            int y2 = 0;
            if(hitX == state2[76 + slot + 188] && hitY == state2[76 + slot + 235]){
                x2 = state2[76 + slot + 282];
                y2 = state2[76 + slot + 329];
            }else{
                x2 = state2[76 + slot + 188];
                y2 = state2[76 + slot + 235];
            }

            // Reflect the heading about the direction of the hit edge
            angle = angleBetween(x2, y2, hitX, hitY);
            // This reflects about the edge as 2 * edge - heading; an edge at 0 with heading 30
            // gives -30, which becomes 330 below.
            state2[3] = (angle + (angle - state2[3])) % 360;

        }

        // Java's % keeps the sign of the dividend, so negatives need the +360 that follows.
        state2[3] %= 360;

        if(state2[3] < 0) {
            state2[3] += 360;
        }

        // Keep the heading away from exact vertical
        if((state2[3] >= 90 && state2[3] < 100) || (state2[3] >= 270 && state2[3] < 280)){
            state2[3] += 5;
        }

        if((state2[3] > 80 && state2[3] < 90) || (state2[3] > 260 && state2[3] < 270)){
            state2[3] -= 5;
        }

        // In this case the heading set above is discarded.
        if(state2[18] == 3 && bitCount(state2[38]) == 1 && (state2[76 + state2[36] + 47] == 2 || state2[76 + state2[36] + 47] == 3
                || state2[76 + state2[36] + 47] == 4 || state2[76 + state2[36] + 47] == 5)){
            state2[3] = prevAngle;
        }

    }

    /**
     * The offset is scaled by 4096 before dividing by the distance, giving a 0 to 4096 ratio that
     * lookupAngle turns into 0 to 89 degrees within the quadrant.
     */
    public static final int angleBetween(int x1, int y1, int x2, int y2){
        int angle = 0;
        int dist = distanceApprox(x1, y1, x2, y2);
        if(x2 >= x1){
            dist = ((x2 - x1) << 12) / dist;
            if(y2 >= y1){
                angle = lookupAngle(dist);
            }else{
                angle = 360 - lookupAngle(dist);
            }
        }else{
            dist = ((x1 - x2) << 12) / dist;
            if(y1 >= y2){
                angle = 180 + lookupAngle(dist);
            }else{
                angle = 180 - lookupAngle(dist);
            }
        }
        return angle;
    }

    /**
     * Returns the first i in 0..89 with sine(i) >= sineValue >= sine(i + 1), so it relies on sine() not
     * rising over that range; with no match it returns 0.
     */
    public static final int lookupAngle(int sineValue){
        int angle = 0;
        for(int i = 0; i < 90; i++){
            if(sineValue <= sine(i) && sineValue >= sine(i + 1)){
                angle = i;
                break;
            }
        }
        return angle;
    }

    public static final boolean onSegment(int x0, int y0, int x1, int y1, int x2, int y2){
        boolean pointOnSegment = false;
        // A nonzero cross product means the point is off the line, so the box checks below only
        // run for collinear points.
        if((x0 - x1) * (y2 - y1) - (x2 - x1) * (y0 - y1) != 0){
            return pointOnSegment;
        }
        if(!(((x1 < x2) ? x1 : x2) <= x0 && x0 <= ((x1 > x2) ? x1 : x2))){
            return pointOnSegment;
        }
        if(!(((y1 < y2) ? y1 : y2) <= y0 && y0 <= ((y1 > y2) ? y1 : y2))){
            return pointOnSegment;
        }
        pointOnSegment = true;
        return pointOnSegment;
    }

    public static final boolean boundsOverlap(int slot) {
        int lx = state2[76 + slot + 188] < state2[76 + slot + 282] ? state2[76 + slot + 188] : state2[76 + slot + 282];
        int ly = state2[76 + slot + 235] < state2[76 + slot + 329] ? state2[76 + slot + 235] : state2[76 + slot + 329];

        int lx2 = state2[76 + slot + 188] > state2[76 + slot + 282] ? state2[76 + slot + 188] : state2[76 + slot + 282];
        int ly2 = state2[76 + slot + 235] > state2[76 + slot + 329] ? state2[76 + slot + 235] : state2[76 + slot + 329];

        int rx = state2[7] >> 8 < state2[12] >> 8 ? state2[7] >> 8 : state2[12] >> 8;
        int ry = state2[8] >> 8 < state2[13] >> 8 ? state2[8] >> 8 : state2[13] >> 8;

        int rx2 = state2[7] >> 8 > state2[12] >> 8 ? state2[7] >> 8 : state2[12] >> 8;
        int ry2 = state2[8] >> 8 > state2[13] >> 8 ? state2[8] >> 8 : state2[13] >> 8;

        return rectsOverlap(lx, ly, lx2, ly2, rx, ry, rx2, ry2);
    }

    /**
     * Zero passes unchanged, and any other value nearer zero than 1048576 (1 << 20) is pushed out
     * to +/-1048576 with its sign kept.
     */
    public static final int clampMagnitude(int value) {
        if(value > 0 && value < 1048576){
            value = 1048576;
        }else if(value < 0 && value > -1048576){
            value = -1048576;
        }
        return value;
    }

    public static final boolean intersectLines(
            int ax, int ay, int bx, int by,
            int cx, int cy, int dx, int dy) {
        // This early return leaves state2[34] and state2[35] untouched.
        if(state2[71] > 0){
            return false;
        }

        boolean hasPoint = false;

        int x = 0;
        int y = 0;

        // With both lines vertical the result stays false but (0, 0) is still written below.
        if(ax == bx){
            if(cx != dx){
                hasPoint = true;

                x = ax;
                y = ((dy - cy) * x + (dx * cy - cx * dy)) / (dx - cx);
            }
        }else{
            if(cx != dx){
                hasPoint = true;

                int denominator = 0;

                // A zero denominator means the lines are parallel, and cx is used as x.
                if((denominator = (by - ay) * (dx - cx) - (dy - cy) * (bx - ax)) != 0){
                    x = ((dx * cy - cx * dy) * (bx - ax) - (bx * ay - ax * by) * (dx - cx)) / denominator;
                }else{
                    x = cx;
                }
                y = ((by - ay) * x + (bx * ay - ax * by)) / (bx - ax);
            }else{
                hasPoint = true;

                x = cx;
                y = ((by - ay) * x + (bx * ay - ax * by)) / (bx - ax);
            }
        }

        state2[34] = x;
        state2[35] = y;

        return hasPoint;
    }

    public static final void updateCollisions() {
        int contactBits = 0;

        state2[33] = 0;
        while(state2[33] < state2[32]){
            if(state2[76 + state2[33] + 0] == 1){
                if(onSegment(state2[9], state2[10], state2[76 + state2[33] + 188], state2[76 + state2[33] + 235], state2[76 + state2[33] + 282], state2[76 + state2[33] + 329])){
                    // state2[37] only gains bits for slots that were not touching on the previous
                    // pass, while state2[38] is replaced with the full current set. Shifts use the
                    // low 5 bits, so slots 32 and up share bits with lower ones.
                    if((state2[38] & (1 << state2[33])) == 0){
                        state2[37] |= 1 << state2[33];
                    }
                    contactBits |= 1 << state2[33];
                }
            }
            state2[33]++;
        }
        state2[38] = contactBits;
    }

    public static final void drawStripes(Graphics graphics, int[] palette) {
        for (int i = 0; i < 160;) {
            int randVal;
            // Masking the sign bit keeps the remainder in 0..6, so dir is -3..3 with 0 replaced by
            // 1, which drifts upward.
            int dir = (randVal = (random.nextInt() & 0x7fffffff) % 7 - 3) == 0 ? 1 : randVal;

            // colorIndex is clamped to 0..14, so the palette passed in needs at least 15 entries.
            colorIndex += dir;
            if(colorIndex < 0){
                colorIndex = 0;
            }else if(colorIndex > 14){
                colorIndex = 14;
            }

            graphics.setColor(palette[colorIndex < 0 ? 0 : colorIndex]);
            // Stripes are 3 to 12 rows tall, and the last is trimmed to end exactly at row 160.
            int stripeHeight = (random.nextInt() & 0x7fffffff) % 10 + 3;
            if(i + stripeHeight > 160){
                stripeHeight = 160 - i;
            }
            graphics.fillRect(0, i, 128, stripeHeight);

            i += stripeHeight;
        }
    }

    // Match logic: 0 = init, 1 = update, 2 = draw, 8 = award results, 3 = release.
    // Each stage has 17 bytes of settings in tables[6].
    public static final void handleMatch(int action) {
        // The actions are separate ifs on distinct values, so exactly one block runs per call.
        if (action == 0) {
            state2 = new int[68];
            flags = new boolean[2];
            roundsLeft = 4;
            // Each stage owns a 17-byte row in tables[6], and & 255 reads each byte as 0..255.
            // tables[6] must hold at least 17 * (stageIndex + 1) bytes. The pairs 33/34, 35/36 and
            // 37/38 store a start and the start plus a length.
            state2[33] = (byteArrays[6][0 + 17 * startLevel] & 255);
            state2[34] = (state2[33] + (byteArrays[6][1 + 17 * startLevel] & 255));
            state2[35] = (byteArrays[6][2 + 17 * startLevel] & 255);
            state2[36] = (state2[35] + (byteArrays[6][3 + 17 * startLevel] & 255));
            state2[37] = (byteArrays[6][4 + 17 * startLevel] & 255);
            state2[38] = (state2[37] + (byteArrays[6][5 + 17 * startLevel] & 255));
            state2[60] = (byteArrays[6][7 + 17 * startLevel] & 255);
            state2[61] = (byteArrays[6][8 + 17 * startLevel] & 255);
            state2[39] = (byteArrays[6][6 + 17 * startLevel] & 255);
            state2[40] = (byteArrays[6][9 + 17 * startLevel] & 255);
            state2[1] = 1;
            state2[4] = 1;
            // The clock is truncated to int. Every elapsed time below is a difference of two
            // truncated values, which stays correct across wraparound as long as the interval is
            // under about 24 days.
            state2[9] = ((int) System.currentTimeMillis());
            state2[19] = 0;
            state2[20] = 0;
            state2[31] = leftChoice;
            state2[32] = modeResult;
            state2[64] = state2[31];
            state2[65] = state2[32];
            state2[29] = CHARACTER_SPRITES[state2[31]];
            state2[30] = CHARACTER_SPRITES[state2[32]];
            setAnimation(0, 0, true);
            setAnimation(1, 0, true);
            sprites[11].setAnimation(7, 15, true);
            sprites[11].setAnimation(8, 4, true);
            state = 7;
            elapsedMillis = 0L;
        }
        if (action == 1) {
            if (state == 9 || state == 7) {
                switch (state2[4]) {
                    case 1:
                        state2[5] = 1;
                        displayedRound = state2[5];
                        state2[6] = 100;
                        state2[7] = 100;
                        state2[45] = 100;
                        state2[46] = 100;
                        state2[47] = 0;
                        state2[48] = 0;
                        state2[2] = 1;
                        state2[3] = 1;
                        // 30999 rather than 30000 makes [8] / 1000 show 30 for the whole first
                        // second.
                        state2[8] = 30999;
                        state2[12] = 1000;
                        state2[11] = 0;
                        state2[42] = 2;
                        state2[43] = 0;
                        state2[4] = 2;
                        state2[9] = (int) System.currentTimeMillis();
                        state2[53] = 0;
                        state2[54] = 0;
                        state2[55] = 0;
                        state2[56] = 0;
                        state2[57] = 0;
                        playSound(4, 0);
                        break;
                    case 2: {
                        int elapsed = (int) System.currentTimeMillis() - state2[9];
                        state2[42] = 2;
                        // After 4500 ms, [57] becomes non-zero, and the draw step then shows
                        // nameText instead of introText.
                        if (elapsed > 4500) {
                            state2[57]++;
                        }
                        // 0x20 | 0x40000 equals keyMasks[4], so either key of that pair skips the
                        // rest of the 8000 ms wait.
                        if (elapsed <= 8000 && (pressedKeys & 0x20) == 0 && (pressedKeys & 0x40000) == 0) {
                            break;
                        }
                        state2[4] = 4;
                        state2[42] = 2;
                        state2[57] = 0;
                        state2[9] = (int) System.currentTimeMillis();
                        playSound(4, 0);
                        break;
                    }
                    case 4: {
                        int elapsed = (int) System.currentTimeMillis() - state2[9];
                        state2[42] = 2;
                        if (elapsed > 4000) {
                            state2[57]++;
                        }
                        if (elapsed <= 8000 && (pressedKeys & 0x20) == 0 && (pressedKeys & 0x40000) == 0) {
                            break;
                        }
                        state2[4] = 8;
                        state2[42] = -64;
                        state2[57] = 0;
                        state2[9] = (int) System.currentTimeMillis();
                        stopSound();
                        playSound(6, 1);
                        break;
                    }
                    case 8:
                        state2[2] = 1;
                        state2[3] = 1;
                        state2[63] = 0;
                        state2[66] = 0;
                        state2[67] = 0;
                        setAnimation(0, 0, true);
                        setAnimation(1, 0, true);
                        // [42] climbs from -64 by 21 per update and reaches the 64 cap on the
                        // seventh update (-64, -43, -22, -1, 20, 41, 62, then 83 capped). [0] is
                        // refreshed until then, so the 1500 ms wait only starts once the banner
                        // has finished sliding.
                        state2[42] += 21;
                        state2[10] = ((int) System.currentTimeMillis());
                        if (state2[42] > 64) {
                            state2[42] = 64;
                        } else {
                            state2[0] = state2[10];
                        }
                        // The phase moves on only after 1500 ms at the capped banner position.
                        if ((state2[10] - state2[0]) >= 1500) {
                            state2[12] = 1000;
                            state2[11] = 0;
                            state2[4] = 16;
                            state2[13] = 0;
                            state2[9] = state2[10];
                            // Both values are topped up by 35 and both [45] and [46] by 70 at
                            // round start, each capped at 100.
                            state2[7] = ((100) < (state2[7] + 35) ? (100) : (state2[7] + 35));
                            state2[6] = ((100) < (state2[6] + 35) ? (100) : (state2[6] + 35));
                            state2[46] = ((100) < (state2[46] + 70) ? (100) : (state2[46] + 70));
                            state2[45] = ((100) < (state2[45] + 70) ? (100) : (state2[45] + 70));
                            state2[47] = 0;
                            state2[48] = 0;
                        }
                        break;
                    case 16: {
                        state2[10] = ((int) System.currentTimeMillis());
                        int elapsed;
                        if ((elapsed = state2[10] - state2[9]) < 0)
                            elapsed = 0;
                        // While either side is in state 128, no time is charged to any timer this
                        // update.
                        if (state2[2] == 128 || state2[3] == 128)
                            elapsed = 0;
                        // elapsed is never negative here. So when pauseDuration is 0 the else
                        // branch cannot fire, and a pending pause is subtracted once and then
                        // cleared.
                        if (elapsedMillis > 0L && elapsed >= elapsedMillis) {
                            elapsed = (int) (elapsed - elapsedMillis);
                            elapsedMillis = 0L;
                        } else if (elapsed < elapsedMillis) {
                            elapsed = 100;
                        }
                        state2[8] -= elapsed;
                        state2[12] -= elapsed;
                        state2[14] -= elapsed;
                        state2[15] -= elapsed;
                        if (state2[14] <= 0) {
                            state2[14] = 0;
                        }
                        if (state2[15] <= 0) {
                            state2[15] = 0;
                        }
                        state2[17] -= elapsed;
                        state2[16] -= elapsed;
                        if (state2[17] <= 0) {
                            state2[17] = 0;
                        }
                        if (state2[16] <= 0) {
                            state2[16] = 0;
                        }
                        state2[9] = state2[10];
                        // Bits in 0x3c00 are ignored, so holding only those keys clears [13]
                        // completely. 0x4004 and 0x20100 match keyMasks[0] and keyMasks[1]; each
                        // pair is dropped from [13] only once neither of its keys is held.
                        if ((heldKeys & ~0x3c00) == 0) {
                            state2[13] = 0;
                        } else {
                            if ((heldKeys & 0x4004) == 0) {
                                state2[13] &= (~0x4004);
                            }
                            if ((heldKeys & 0x20100) == 0) {
                                state2[13] &= (~0x20100);
                            }
                        }
                        state2[67]--;
                        updatePlayerState();
                        updateOpponentState();
                        if (state2[12] <= 0) {
                            state2[12] = 0;
                            state2[11] = 0;
                        }
                        if (state2[8] <= 0) {
                            state2[8] = 0;
                            // After four rounds the match goes to the 2048 result wait. [24] is 0
                            // only if [6] is strictly greater than [7], so a tie sets it to 1.
                            // [5] stays 4, so the label and the grade count the 120 s played.
                            if (++state2[5] > 4) {
                                state2[5] = 4;
                                state2[4] = 2048;
                                state2[0] = ((int) System.currentTimeMillis());
                                state2[24] = (state2[6] > state2[7] ? 0 : 1);
                            } else {
                                state2[4] = 1024;
                                state2[8] = 30999;
                            }
                        }
                        // The parity of the update counter [1] makes [45] and [46] regain 1 point
                        // every second update, capped at 100.
                        if (state2[1] % 2 == 0) {
                            state2[45] = ((100) < (state2[45] + 1) ? (100) : (state2[45] + 1));
                            state2[46] = ((100) < (state2[46] + 1) ? (100) : (state2[46] + 1));
                        }
                        if (state2[45] >= 30 && state2[47] == 1 && state2[2] == 1) {
                            state2[47] = 0;
                            setAnimation(0, 0, true);
                        }
                        if (state2[46] >= 30 && state2[48] == 1 && state2[3] == 1) {
                            state2[48] = 0;
                            setAnimation(1, 0, true);
                        }
                        if (state2[6] > 0 && state2[7] > 0) {
                            break;
                        }
                        // [7] is tested first, so if both values reach 0 in the same update, [24]
                        // is set to 0.
                        if (state2[7] <= 0) {
                            state2[24] = 0;
                            setAnimation(0, 0, true);
                            state2[20]++;
                            // [4] stays 16 here until roundsLeft reaches 0. While [7] stays at or
                            // below 0, this branch runs again on later updates and decrements
                            // roundsLeft each time.
                            if (state2[20] >= 3) {
                                roundsLeft--;
                                if (roundsLeft <= 0) {
                                    state2[4] = 256;
                                }
                                break;
                            }
                            state2[4] = 32;
                            if ((((random.nextInt()) & 0x7fffffff) % 100 + 1) <= state2[40]) {
                                state2[41] = ((random.nextInt()) & 0x7fffffff)
                                        % ((2 > (99 - state2[40]) / 10 + 1 ? 2 : (99 - state2[40]) / 10 + 1) - 2 + 1) + 2;
                                break;
                            }
                            state2[41] = 16;
                            break;
                        }
                        state2[24] = 1;
                        setAnimation(1, 0, true);
                        state2[19]++;
                        if (state2[19] >= 3) {
                            roundsLeft--;
                            if (roundsLeft <= 0) {
                                state2[4] = 256;
                            }
                            break;
                        }
                        state2[4] = 32;
                        // The value is (100 - min(90, byte 10)) / 10, so it lies in 1..10.
                        // Example: byte 10 = 45 gives 55 / 10 = 5. A byte of 90 or more always
                        // gives 1.
                        state2[41] = (100 - ((90 < (byteArrays[6][10 + 17 * startLevel] & 255)) ? (90) : (byteArrays[6][10 + 17 * startLevel] & 255))) / 10;
                        break;
                    }
                    case 32:
                        if (state2[24] == 0) {
                            state2[2] = 1;
                            setAnimation(1, 16, true);
                        } else {
                            setAnimation(0, 16, true);
                            state2[3] = 1;
                        }
                        sprites[11].setAnimation(8, 4, true);
                        state2[21] = 0;
                        state2[22] = 0;
                        state2[23] = 0;
                        state2[28] = 0;
                        state2[4] = 128;
                        state2[9] = ((int) System.currentTimeMillis());
                        state2[27] = 0;
                        break;
                    case 128: {
                        state2[10] = ((int) System.currentTimeMillis());
                        // The clock difference is clamped to 0 when negative. Unlike state 16,
                        // there is no fixed step while a pause is pending.
                        int elapsed = state2[10] - state2[9] < 0 ? 0 : state2[10] - state2[9];
                        if (elapsedMillis > 0L && elapsed >= elapsedMillis) {
                            elapsed = (int) (elapsed - elapsedMillis);
                            elapsedMillis = 0L;
                        }
                        state2[21] += elapsed;
                        state2[12] -= elapsed;
                        state2[9] = state2[10];
                        updateEffectSprite();
                        if (state2[23] >= state2[41] && state2[27] > 0) {
                            state2[27] = 0;
                            state2[7] = ((100) < (state2[7] + 35) ? (100) : (state2[7] + 35));
                            state2[6] = ((100) < (state2[6] + 35) ? (100) : (state2[6] + 35));
                            state2[46] = ((100) < (state2[46] + 70) ? (100) : (state2[46] + 70));
                            state2[45] = ((100) < (state2[45] + 70) ? (100) : (state2[45] + 70));
                            state2[47] = 0;
                            state2[48] = 0;
                            state2[12] = 1000;
                            state2[11] = 0;
                            state2[13] = 0;
                            state2[0] = ((int) System.currentTimeMillis());
                            state2[4] = 512;
                            state2[2] = 1;
                            state2[3] = 1;
                            setAnimation(0, 0, true);
                            setAnimation(1, 0, true);
                            if (state2[24] == 0) {
                                state2[40] -= 15;
                                if (state2[40] < 0) {
                                    state2[40] = 0;
                                }
                            }
                            break;
                        }
                        // More than 10 in [22] ends the bonus phase through state 256.
                        if (state2[22] > 10) {
                            state2[4] = 256;
                        }
                        break;
                    }
                    case 256:
                        state2[0] = ((int) System.currentTimeMillis());
                        state2[4] = 2048;
                        playSound(4, 0);
                        break;
                    case 512:
                        state2[10] = ((int) System.currentTimeMillis());
                        // [9] is moved forward every update, so the 1500 ms wait is not later
                        // charged to the state-16 timers.
                        if ((state2[10] - state2[0]) >= 1500) {
                            state2[4] = 16;
                        }
                        state2[9] = state2[10];
                        break;
                    case 1024:
                        state2[4] = 8;
                        state2[42] = -64;
                        playSound(6, 1);
                        break;
                    case 2048:
                        state2[10] = ((int) System.currentTimeMillis());
                        // Results stay on screen for 7000 ms from [0] before startGame.
                        if ((state2[10] - state2[0]) >= 7000) {
                            state2[4] = 4096;
                        }
                        break;
                    case 4096:
                        startGame(state2[6] > state2[7]);
                        break;
                    default:
                        break;
                }
            }
            // [1] counts every update call; its parity drives bar blinking and regeneration.
            state2[1]++;
            tick();
        }
        if (action == 2) {
            screenGraphics.translate(offsetX, offsetY);
            if (state != 17 || forceRedraw) {
                Graphics g = screenGraphics;
                // && binds tighter than ||. The first background is therefore drawn when neither
                // [2] nor [3] is 64 or 128, or whenever roundsLeft is below 4; otherwise
                // alternateBackground is used.
                if (state2[2] != 64 && state2[2] != 128 && state2[3] != 64 && state2[3] != 128 || roundsLeft < 4) {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 120);
                    g.setColor(16700885);
                    g.fillRect(0, 150, 128, 10);
                    g.setColor(14084605);
                    g.fillArc(-64, 80, 256, 80, 0, 360);
                    g.setColor(16777215);
                    g.drawArc(-64, 80, 256, 80, 0, 360);
                    sprites[12].drawFrame(g, 0, 64, 80, 0, 0, 0);
                    drawBands(g, 21, 62, 16515115, 10420481, 5776661, 1, 1, 1);
                    drawBands(g, 21, 70, 16777215, 10332351, 7178930, 1, 1, 1);
                    drawBands(g, 21, 78, 3174895, 2050995, 3425906, 1, 1, 1);
                } else {
                    drawStripes(g, bannerColors);
                }
                if (state2[58] != 0) {
                    screenGraphics.translate(-state2[58], 0);
                }
                // health bar frames
                g.setColor(577568);
                g.fillRect(1, 3, 40, 8);
                g.setColor(14420273);
                g.fillRect(2, 4, 38, 6);
                g.setColor(577568);
                g.fillRect(87, 3, 40, 8);
                g.setColor(14420273);
                g.fillRect(88, 4, 38, 6);
                sprites[1].drawString(g, texts[115], 63, 7, 3);
                // Any of bits 1, 2 or 4 (the intro phases) hides the bars and the round label.
                if ((state2[4] & 7) == 0) {
                    // Width is value * 38 / 100, and white covers the rest. Example: 50 gives 19
                    // px of bar and 19 px of white. Below 20, the white is skipped on odd updates,
                    // so the bar flashes.
                    if ((state2[6] >= 20 || (state2[1] & 1) == 0) && state2[6] > 0) {
                        g.setColor(16777215);
                        g.fillRect(0 + state2[6] * 38 / 100 + 2, 4, 38 - state2[6] * 38 / 100, 6);
                    }
                    // [53] and [54] hold a recent loss, drawn next to the remaining bar for six
                    // draws (counter 0..5) and then cleared.
                    if (state2[53] > 0 && state2[6] > 0) {
                        if (state2[55] <= 5) {
                            g.setColor(16777028);
                            g.fillRect(0 + state2[6] * 38 / 100 + 2, 4, (state2[53] * 38 / 100) + 1, 6);
                            state2[55]++;
                        } else {
                            state2[55] = 0;
                            state2[53] = 0;
                        }
                    }
                    if (state2[7] >= 20 || (state2[1] & 1) == 0) {
                        int barWidth = state2[7] * 38 / 100;
                        if (state2[7] > 0) {
                            g.setColor(16777215);
                            g.fillRect(88, 4, 38 - barWidth, 6);
                        }
                    }
                    if (state2[54] > 0 && state2[7] > 0) {
                        if (state2[56] <= 5) {
                            g.setColor(16777028);
                            // The right bar is mirrored and fills toward x = 126, so the highlight
                            // starts at 126 minus the width of value plus loss.
                            g.fillRect(126 - ((state2[7] + state2[54]) * 38 / 100), 4, (state2[54] * 38 / 100) + 1, 6);
                            state2[56]++;
                        } else {
                            state2[56] = 0;
                            state2[54] = 0;
                        }
                    }
                    if (state2[7] <= 0) {
                        g.setColor(16777215);
                        g.fillRect(88, 4, 38, 6);
                    }
                    if (state2[6] <= 0) {
                        g.setColor(16777215);
                        g.fillRect(2, 4, 38, 6);
                    }
                    if ((state2[4] & 0xa0) == 0) {
                        sprites[1].setPalette(0);
                        // displayedRound is updated after drawing, so the label shows the new
                        // round one draw late.
                        sprites[1].drawString(g, new StringBuffer().append(texts[135]).append(" ").append(displayedRound).toString(), 64, 144, 3);
                        displayedRound = state2[5];
                    }
                }
                // 0x618 = 8 | 16 | 512 | 1024. The branches below test 0xa0 = 32 | 128, then 0x900
                // = 256 | 2048, then 6 = 2 | 4.
                if ((state2[4] & 0x618) != 0) {
                    int playerInFront;
                    // If [3] has any bit of 0x1f07, the [29] fighter is drawn after the [30]
                    // fighter so it appears on top; otherwise it is drawn first.
                    if ((playerInFront = (state2[3] & 0x1f07) != 0 ? 1 : 0) == 0) {
                        sprites[state2[29]].drawAnimation(g, 2, 24 + state2[50], 60, 0, 0, 0);
                        sprites[state2[29]].updateAnimation(2, animating);
                        sprites[28].setPalette(state2[64]);
                        sprites[28].drawAnimation(g, 0, 24 + state2[50], 60, 0, 0, 0);
                        sprites[28].updateAnimation(0, animating);
                    }
                    if (state2[58] != 0) {
                        g.translate(state2[58], 0);
                    }
                    sprites[state2[30]].drawAnimation(g, 3, 104 + state2[51], 60, 1, 0, 0);
                    sprites[state2[30]].updateAnimation(3, animating);
                    sprites[28].setPalette(state2[65]);
                    sprites[28].drawAnimation(g, 1, 104 + state2[51], 60, 1, 0, 0);
                    sprites[28].updateAnimation(1, animating);
                    if (state2[58] != 0) {
                        g.translate(-state2[58], 0);
                    }
                    if (playerInFront != 0) {
                        sprites[state2[29]].drawAnimation(g, 2, 24 + state2[50], 60, 0, 0, 0);
                        sprites[state2[29]].updateAnimation(2, animating);
                        sprites[28].setPalette(state2[64]);
                        sprites[28].drawAnimation(g, 0, 24 + state2[50], 60, 0, 0, 0);
                        sprites[28].updateAnimation(0, animating);
                    }
                    drawEffects(g);
                    sprites[1].setPalette(1);
                    sprites[1].drawString(g, Integer.toString(state2[8] / 1000), 64, 153, 3);
                    if ((state2[4] & 8) != 0) {
                        sprites[4].drawFrame(screenGraphics, 4, 128 - state2[42], 100, 0, 0, 0);
                        sprites[4].drawFrame(screenGraphics, 5, state2[42], 100, 0, 0, 0);
                        sprites[1].setPalette(0);
                        sprites[1].drawString(g, new StringBuffer().append(texts[135]).append(" ").append(state2[5]).toString(),
                                128 - state2[42], 100, 3);
                    } else if ((state2[4] & 0x200) != 0) {
                        sprites[1].setPalette(0);
                        sprites[1].drawString(g, texts[139], 64, 100, 3);
                    }
                    if (flags[0] && state2[4] != 8 && (frameCount & 4) == 0) {
                        sprites[1].setPalette(1);
                        // offsetY - -80 is offsetY + 80.
                        drawTooltip(screenGraphics, new StringBuffer().append(texts[134]).append(" 0").toString(), 1, true, 50 + offsetX, offsetY - -80, 0,
                                128, 1);
                    }
                } else if ((state2[4] & 0xa0) != 0) {
                    if (state2[24] == 0) {
                        sprites[28].setPalette(state2[64]);
                        sprites[state2[29]].drawAnimation(g, 2, 24, 60, 0, 0, 0);
                        sprites[state2[29]].updateAnimation(2, animating);
                        sprites[28].drawAnimation(g, 0, 24, 60, 0, 0, 0);
                        sprites[28].updateAnimation(0, animating);
                        sprites[28].setPalette(state2[65]);
                        sprites[state2[30]].drawAnimation(g, 3, 104, 68, 1, 0, 0);
                        sprites[state2[30]].updateAnimation(3, animating);
                        sprites[28].drawAnimation(g, 1, 104, 68, 1, 0, 0);
                        sprites[28].updateAnimation(1, animating);
                    } else {
                        sprites[28].setPalette(state2[65]);
                        sprites[state2[30]].drawAnimation(g, 3, 104, 60, 1, 0, 0);
                        sprites[state2[30]].updateAnimation(3, animating);
                        sprites[28].drawAnimation(g, 1, 104, 60, 1, 0, 0);
                        sprites[28].updateAnimation(1, animating);
                        sprites[28].setPalette(state2[64]);
                        sprites[state2[29]].drawAnimation(g, 2, 24, 68, 0, 0, 0);
                        sprites[state2[29]].updateAnimation(2, animating);
                        sprites[28].drawAnimation(g, 0, 24, 68, 0, 0, 0);
                        sprites[28].updateAnimation(0, animating);
                    }
                    drawEffects(g);
                    if (state2[22] > 0 && state2[12] > 0) {
                        sprites[29].drawFrame(g, 0 + state2[22] - 1, 64, 52, 0, 0, 0);
                    }
                    if ((state2[4] & 0x80) != 0) {
                        drawHealthBar(g);
                    }
                    if (state2[24] == 1) {
                        if (state2[4] == 128 && state2[22] > 0 && (state2[27] > 0 || sprites[11].getAnimation(8) != 4 && !sprites[11].isAnimationFinished(8))) {
                            sprites[12].drawFrame(g, 1, 64, state2[26], 0, 0, 0);
                            sprites[11].drawAnimation(g, 7, 64, 113, 0, 0, 0);
                            sprites[11].updateAnimation(7, animating);
                            sprites[11].drawAnimation(g, 8, state2[25], state2[26], 0, 0, 0);
                            sprites[11].updateAnimation(8, animating);
                        }
                        if (state2[28] > 0) {
                            sprites[1].setPalette(state2[44] == 112 ? 1 : 0);
                            sprites[1].drawString(g, texts[state2[44]], 31, 113 - state2[28], 3);
                        }
                        // The label shows while ([25], [26]) lies in the 16 px square centred on
                        // (64, 113), where layer 7 is drawn.
                        if (state2[25] >= 56 && state2[25] <= 72 && state2[26] >= 105 && state2[26] <= 121) {
                            sprites[1].setPalette(0);
                            sprites[1].drawString(g, texts[134], 64, 83, 3);
                        }
                    }
                } else if ((state2[4] & 0x900) != 0) {
                    if (state2[24] == 0) {
                        sprites[28].setPalette(state2[64]);
                        sprites[state2[29]].drawAnimation(g, 2, 38, 60, 0, 0, 0);
                        sprites[state2[29]].updateAnimation(2, animating);
                        sprites[28].drawAnimation(g, 0, 38, 60, 0, 0, 0);
                        sprites[28].updateAnimation(0, animating);
                    } else {
                        sprites[28].setPalette(state2[65]);
                        sprites[state2[30]].drawAnimation(g, 3, 90, 60, 1, 0, 0);
                        sprites[state2[30]].updateAnimation(3, animating);
                        sprites[28].drawAnimation(g, 1, 90, 60, 1, 0, 0);
                        sprites[28].updateAnimation(1, animating);
                    }
                    drawEffects(g);
                    drawResultPanel(g, 64, 100);
                    sprites[1].setPalette(0);
                    int messageIndex;
                    // Once either count reaches 3, message 136 replaces the 137/138 choice.
                    if (state2[20] < 3 && state2[19] < 3) {
                        if (state2[22] > 10) {
                            messageIndex = 137;
                        } else {
                            messageIndex = 138;
                        }
                    } else {
                        messageIndex = 136;
                    }
                    sprites[1].setPalette(1);
                    sprites[1].drawString(g, texts[messageIndex], 128 - state2[42], 100, 3);
                } else if ((state2[4] & 6) != 0) {
                    String introText;
                    String nameText;
                    if (state2[4] == 2) {
                        sprites[28].setPalette(state2[64]);
                        sprites[state2[29]].drawAnimation(g, 2, 38, 60, 0, 0, 0);
                        sprites[state2[29]].updateAnimation(2, animating);
                        sprites[28].drawAnimation(g, 0, 38, 60, 0, 0, 0);
                        sprites[28].updateAnimation(0, animating);
                        introText = new StringBuffer().append(texts[altMode ? 144 : 145]).append(" ").append(texts[161 + state2[31] * 6])
                                .append("").toString();
                        nameText = new StringBuffer().append(texts[140 + state2[31]]).append("").toString();
                    } else {
                        sprites[28].setPalette(state2[65]);
                        sprites[state2[30]].drawAnimation(g, 3, 90, 60, 1, 0, 0);
                        sprites[state2[30]].updateAnimation(3, animating);
                        sprites[28].drawAnimation(g, 1, 90, 60, 1, 0, 0);
                        sprites[28].updateAnimation(1, animating);
                        introText = new StringBuffer().append(texts[!altMode ? 144 : 145]).append(" ").append(texts[161 + state2[32] * 6])
                                .append("").toString();
                        nameText = new StringBuffer().append(texts[140 + state2[32]]).append("").toString();
                    }
                    drawEffects(g);
                    if (state2[4] == 2) {
                        g.setColor(altMode ? 16766166 : 10405887);
                    } else {
                        g.setColor(isMenuState(state2[32]) ? 16766166 : 10405887);
                    }
                    g.fillRect(0, 114, 128, 36);
                    if (state2[4] == 2) {
                        g.setColor(altMode ? 8851731 : 1250303);
                    } else {
                        g.setColor(isMenuState(state2[32]) ? 8851731 : 1250303);
                    }
                    g.fillRect(0, 112, 128, 2);
                    g.fillRect(0, 150, 128, 2);
                    sprites[2].setPalette(0);
                    // textSpacing is static and is not restored here, so later drawString calls
                    // keep a spacing of 3.
                    Sprite.lineGap = 3;
                    if (state2[57] < 1) {
                        sprites[2].drawString(g, introText, state2[42], 131, 6);
                    } else {
                        sprites[2].drawString(g, nameText, state2[42], 131, 6);
                    }
                    // [43] records the line count of the text just drawn.
                    state2[43] = Sprite.textLines;
                    if ((frameCount & 8) == 0) {
                        drawTooltip(g, texts[150], 1, true, 74, 110, 0, 60, 0);
                    }
                }
            }
            drawScene(screenGraphics);
            screenGraphics.translate(-offsetX, -offsetY);
            if (state2[58] != 0) {
                screenGraphics.translate(state2[58], 0);
            }
        }
        // applyResult(7) is always applied first. A tie or loss ([6] <= [7]) gives 5. Otherwise,
        // the fewer seconds used against the byte 11..14 limits, the higher the grade, from 10
        // down to 6.
        if (action == 8) {
            setLevelIndex(7);
            // [8] starts each round at 30999, so 30 - [8] / 1000 is the whole seconds used in the
            // current round, and each earlier round adds 30. Example: round 2 with 12500 ms left
            // gives 30 - 12 + 30 = 48.
            int secondsUsed = 30 - state2[8] / 1000 + (state2[5] - 1) * 30;
            if (state2[6] <= state2[7]) {
                setLevelIndex(5);
            } else if (secondsUsed <= (byteArrays[6][11 + 17 * startLevel] & 255)) {
                setLevelIndex(10);
            } else if (secondsUsed <= (byteArrays[6][12 + 17 * startLevel] & 255)) {
                setLevelIndex(9);
            } else if (secondsUsed <= (byteArrays[6][13 + 17 * startLevel] & 255)) {
                setLevelIndex(8);
            } else if (secondsUsed <= (byteArrays[6][14 + 17 * startLevel] & 255)) {
                setLevelIndex(7);
            } else {
                setLevelIndex(6);
            }
            // forcedGrade 1 or 2 adds one more grade on top of the earned one and is then reset,
            // so it affects a single result.
            if (pendingEvent == 1) {
                setLevelIndex(10);
            }
            if (pendingEvent == 2) {
                setLevelIndex(5);
            }
            pendingEvent = 0;
            if (mode4 == 0) {
                // Stat gains are doubled by << 1 and are applied only in gameMode 0.
                totalScore += getLevelTime() << 1;
                anchorX += getLevelGoal() << 1;
                score2 += getLevelGoal() << 1;
            }
        }
        if (action == 3) {
            // After release, actions 1, 2 and 8 index null arrays, so action 0 must run again
            // before them.
            state2 = null;
            flags = null;
        }
    }

    public static final void updatePlayerState() {
        if (state2[2] == 1) {
            // Bit 8 of state2[13] is set when this attack starts, and blocks it from starting
            // again until it is cleared. Attacks also need state2[0x2F] to be 0.
            if (((heldKeys & 8) != 0 || (pressedKeys & 0x20) != 0 || (pressedKeys & 0x40000) != 0) && ((state2[13] & 8) == 0 && state2[0x2F] == 0)) {
                state2[13] |= 8;
                state2[2] = 8;
                setAnimation(0, 1, false);
                state2[0x0b] = 0;
                return;
            }
            if ((heldKeys & 0x200) != 0 && ((state2[13] & 0x200) == 0 && state2[0x2F] == 0)) {
                state2[13] |= 0x200;
                state2[2] = 16;
                setAnimation(0, 4, false);
                state2[0x0b] = 0;
                return;
            }
            if ((heldKeys & 4) != 0 || (heldKeys & 0x4000) != 0) {
                state2[2] = 2;
                setAnimation(0, 11, true);
                state2[0x0b] = 0;
                state2[0x3E] = 0;
                return;
            }
            if ((heldKeys & 0x100) != 0 || (heldKeys & 0x20000) != 0) {
                state2[2] = 4;
                setAnimation(0, 13, true);
                state2[0x0b] = 0;
                state2[0x3E] = 0;
                return;
            }
            if ((heldKeys & 1) != 0 && flags[0] && state2[0x2F] == 0) {
                state2[2] = 128;
                setAnimation(0, 7, false);
                state2[0x0b] = 0;
                flags[0] = false;
                state2[0x0E] = 1200;
                return;
            }
        } else if (state2[2] == 2) {
            // state2[0x3E] holds the guard for 8 updates after frame 0xC, even if the key is
            // released.
            state2[0x3E]--;
            if ((heldKeys & 0x4004) == 0 && state2[0x3E] <= 0) {
                setAnimation(0, (state2[0x2F] == 1) ? 0x10 : 0, true);
                state2[2] = 1;
            } else if (getFrame(0) == 0xC) {
                state2[0x3E] = 8;
                // The push direction in state2[0x32] flips sign with the parity of state2[1].
                if (state2[1] % 2 == 0) {
                    state2[0x32] = 2;
                } else {
                    state2[0x32] = -2;
                }
                if (sprites[0x1C].isAnimationFinished(0)) {
                    state2[0x32] = 0;
                    setAnimation(0, 11, true);
                    state2[17] = 3000;
                }
            }
            // Pressing attack during the guard window goes straight into attack 8 and resolves it
            // at once.
            if (state2[0x3E] > 0 && ((heldKeys & 0x20) != 0 || (heldKeys & 0x40000) != 0)) {
                state2[2] = 8;
                setAnimation(0, 1, false);
                applyHitToPlayer();
                return;
            }
        } else if (state2[2] == 4) {
            state2[0x3E]--;
            if ((heldKeys & 0x20100) == 0 && state2[0x3E] <= 0) {
                setAnimation(0, (state2[0x2F] == 1) ? 0x10 : 0, true);
                state2[2] = 1;
            } else if (getFrame(0) == 0xE) {
                state2[0x3E] = 8;
                if (state2[1] % 2 == 0) {
                    state2[0x32] = 2;
                } else {
                    state2[0x32] = -2;
                }
                if (sprites[0x1C].isAnimationFinished(0)) {
                    state2[0x32] = 0;
                    setAnimation(0, 13, true);
                }
            }
            if (state2[0x3E] > 0 && ((heldKeys & 0x20) != 0 || (heldKeys & 0x40000) != 0)) {
                state2[2] = 8;
                setAnimation(0, 1, false);
                applyHitToPlayer();
                return;
            }
        } else if (state2[2] == 8 || state2[2] == 16 || state2[2] == 32) {
            if (sprites[0x1C].isAnimationFinished(0)) {
                // Animations 1 and 4 are the attacks started at the top of this method. If one
                // finished without being replaced by a block or reaction animation, the attack
                // lands now. Otherwise the player returns to idle.
                if (getFrame(0) == 1 || getFrame(0) == 4) {
                    applyHitToPlayer();
                    return;
                }
                state2[2] = 1;
                // Once health state2[0x2D] is 20 or less, state2[0x2F] becomes 1. This blocks
                // attacks 8, 16 and 128 and makes 0x10 the idle animation.
                if (state2[0x2D] <= 20) {
                    state2[0x2F] = 1;
                    state2[0x0b] = 0;
                }
                setAnimation(0, (state2[0x2F] == 1) ? 0x10 : 0, true);
            }
        } else if (state2[2] == 128) {
            // state2[0x3A] climbs by state2[0x3B] until it reaches 10. Then the step becomes -1,
            // and it stops once it goes negative.
            if (state2[0x3A] >= 0) {
                state2[0x3A] += state2[0x3B];
            }
            if (state2[0x3A] >= 10) {
                state2[0x3B] = -1;
            }
            if (sprites[0x1C].isAnimationFinished(0)) {
                // Animation 7 is the special started when flags[0] was spent. It lands only if it
                // finished unreplaced.
                if (getFrame(0) == 7) {
                    applyHitToPlayer();
                    return;
                }
                state2[2] = 1;
                if (state2[0x2D] <= 20) {
                    state2[0x2F] = 1;
                    state2[0x0b] = 0;
                }
                setAnimation(0, (state2[0x2F] == 1) ? 0x10 : 0, true);
            }
        } else if (state2[2] == 256 || state2[2] == 512) {
            if (sprites[0x1C].isAnimationFinished(0)) {
                state2[0x32] = 0;
                if (state2[0x43] > 0) {
                    state2[2] = 0x8000;
                    setAnimation(0, 16, true);
                } else {
                    state2[2] = 0x1000;
                    setAnimation(0, (state2[0x2F] == 1) ? 0x10 : 0, true);
                }
            }
            if (state2[1] % 2 == 0) {
                state2[0x32] = 2;
            } else {
                state2[0x32] = -2;
            }
        } else if (state2[2] == 0x400) {
            if (sprites[0x1C].isAnimationFinished(0)) {
                state2[2] = 0x1000;
                setAnimation(0, (state2[0x2F] == 1) ? 0x10 : 0, true);
            }
        } else if (state2[2] == 0x800) {
            if (sprites[0x1C].isAnimationFinished(0)) {
                state2[2] = 0x8000;
                setAnimation(0, 16, true);
            }
        } else if (state2[2] == 0x1000) {
            if (state2[16] <= 0) {
                state2[2] = 1;
                setAnimation(0, (state2[0x2F] == 1) ? 0x10 : 0, true);
            }
        } else if (state2[2] == 0x8000) {
            if (state2[0x43] <= 0) {
                state2[2] = 0x1000;
                setAnimation(0, (state2[0x2F] == 1) ? 0x10 : 0, true);
            }
        }
    }

    public static final void updateOpponentState() {
        state2[0x3F]++;
        // Masking the sign bit keeps the remainder non-negative, so roll is 1..100. A threshold of
        // 0 never passes and 100 always does.
        int roll = ((random.nextInt() & Integer.MAX_VALUE) % 100) + 1;
        if (state2[3] == 1) {
            // The opponent does nothing while the player is in special 128.
            if (state2[2] == 128) {
                return;
            }
            // state2[0x3F] counts updates since the last attack. After 70, an attack is forced.
            if (state2[0x3F] > 70) {
                chooseOpponentAttack();
                return;
            }
            // 0x1001 means idle or waiting, 0x6 means guarding, and 0xF8 means any attack state.
            // Each group has its own pair of attack and move thresholds. Attacking also needs the
            // opponent to have at least 50 health or state2[8] below 8000, and state2[0x30] to be
            // 0.
            if ((state2[2] & 0x1001) != 0) {
                if (roll <= state2[0x21] && (state2[0x2E] >= 50 || state2[8] < 8000) && state2[0x30] == 0) {
                    chooseOpponentAttack();
                    return;
                }
                if (roll <= state2[0x22]) {
                    chooseOpponentMove();
                    return;
                }
            } else if ((state2[2] & 0x6) != 0) {
                if (roll <= state2[0x23] && (state2[0x2E] >= 50 || state2[8] < 8000) && state2[0x30] == 0) {
                    chooseOpponentAttack();
                    return;
                }
                if (roll <= state2[0x24]) {
                    chooseOpponentMove();
                    return;
                }
            } else if ((state2[2] & 0xF8) != 0) {
                if (roll <= state2[0x25] && (state2[0x2E] >= 50 || state2[8] < 8000) && state2[0x30] == 0) {
                    chooseOpponentAttack();
                    return;
                }
                if (roll <= state2[0x26]) {
                    chooseOpponentMove();
                    return;
                }
            }
        } else if (state2[3] == 2) {
            // The guard holds until the timer from chooseOpponentMove runs out. Then the opponent
            // either attacks (chance state2[0x3D]) or goes back to idle.
            if (getFrame(1) == 11) {
                if (state2[0x0F] <= 0 && state2[2] != 128) {
                    if (roll <= state2[0x3D]) {
                        chooseOpponentAttack();
                        return;
                    }
                    state2[3] = 1;
                    setAnimation(1, (state2[0x30] == 1) ? 0x10 : 0, true);
                }
            } else {
                if (state2[1] % 2 == 0) {
                    state2[0x33] = 2;
                } else {
                    state2[0x33] = -2;
                }
                if (sprites[0x1C].isAnimationFinished(1)) {
                    state2[0x33] = 0;
                    setAnimation(1, 11, true);
                }
            }
        } else if (state2[3] == 4) {
            if (getFrame(1) == 13) {
                if (state2[0x0F] <= 0 && state2[2] != 128) {
                    if (roll <= state2[0x3D]) {
                        chooseOpponentAttack();
                        return;
                    }
                    state2[3] = 1;
                    setAnimation(1, (state2[0x30] == 1) ? 0x10 : 0, true);
                }
            } else {
                if (state2[1] % 2 == 0) {
                    state2[0x33] = 2;
                } else {
                    state2[0x33] = -2;
                }
                if (sprites[0x1C].isAnimationFinished(1)) {
                    state2[0x33] = 0;
                    setAnimation(1, 13, true);
                }
            }
        } else if (state2[3] == 8 || state2[3] == 16 || state2[3] == 32) {
            if (sprites[0x1C].isAnimationFinished(1)) {
                if (getFrame(1) == 1 || getFrame(1) == 4) {
                    applyHitToOpponent();
                    return;
                }
                state2[3] = 1;
                if (state2[0x2E] <= 20) {
                    state2[0x30] = 1;
                    state2[0x31] = 0;
                }
                setAnimation(1, (state2[0x30] == 1) ? 0x10 : 0, true);
            }
        } else if (state2[3] == 128) {
            if (sprites[0x1C].isAnimationFinished(1)) {
                if (getFrame(1) == 7) {
                    applyHitToOpponent();
                    return;
                }
                state2[3] = 1;
                if (state2[0x2E] <= 20) {
                    state2[0x30] = 1;
                    state2[0x31] = 0;
                }
                setAnimation(1, (state2[0x30] == 1) ? 0x10 : 0, true);
                // A blocked special makes the opponent wait in 0x1000 until state2[17] runs down.
                if (state2[17] > 0) {
                    setAnimation(1, 16, true);
                    state2[3] = 0x1000;
                    return;
                }
            }
        } else if (state2[3] == 256 || state2[3] == 512) {
            if (sprites[0x1C].isAnimationFinished(1)) {
                state2[0x33] = 0;
                // After a special hit, state2[0x43] is 30, and the reaction holds in 0x8000 until
                // that reaches 0.
                if (state2[0x43] > 0) {
                    state2[3] = 0x8000;
                    setAnimation(1, 16, true);
                } else {
                    state2[3] = 0x1000;
                    if (state2[17] <= 0) {
                        state2[17] = 0;
                    }
                    setAnimation(1, (state2[0x30] == 1) ? 0x10 : 0, true);
                }
            }
            if (state2[1] % 2 == 0) {
                state2[0x33] = 2;
            } else {
                state2[0x33] = -2;
            }
        } else if (state2[3] == 0x400) {
            if (sprites[0x1C].isAnimationFinished(1)) {
                state2[3] = 0x1000;
                // 1750 is set only if no wait is already pending.
                if (state2[17] <= 0) {
                    state2[17] = 1750;
                }
                setAnimation(1, (state2[0x30] == 1) ? 0x10 : 0, true);
            }
        } else if (state2[3] == 0x800) {
            if (sprites[0x1C].isAnimationFinished(1)) {
                state2[3] = 0x8000;
                setAnimation(1, 16, true);
            }
        } else if (state2[3] == 0x1000) {
            if (state2[17] <= 0) {
                state2[3] = 1;
                setAnimation(1, (state2[0x30] == 1) ? 0x10 : 0, true);
            }
        } else if (state2[3] == 0x8000) {
            if (state2[0x43] <= 0) {
                state2[3] = 0x1000;
                setAnimation(1, (state2[0x30] == 1) ? 0x10 : 0, true);
            }
        }
    }

    public static
    final void chooseOpponentAttack() {
        state2[0x3F] = 0;

        int roll = ((random.nextInt() & Integer.MAX_VALUE) % 100) + 1;
        // flags[1] grants one special. It is cleared as soon as it is used.
        if (flags[1]) {
            flags[1] = false;
            state2[3] = 128;
            setAnimation(1, 7, false);
            state2[0x0F] = 1200;
            return;
        }

        // state2[0x27] is the percent chance of attack 8 rather than 16.
        if (roll <= state2[0x27]) {
            setAnimation(1, 1, false);
            state2[3] = 8;
            // state2[0x31] keeps the last three opponent moves as 4-bit entries: shift, add a 5,
            // then keep 12 bits. From 0 it goes 0x005, 0x055, 0x555, and stays 0x555.
            state2[0x31] <<= 4;
            state2[0x31] |= 5;
            state2[0x31] &= 0xFFF;
            return;
        }

        setAnimation(1, 4, false);
        state2[3] = 16;
        state2[0x31] = 0;
    }

    public static
    final void chooseOpponentMove() {
        int roll = ((random.nextInt() & Integer.MAX_VALUE) % 100) + 1;

        if (roll <= state2[0x3C]) {
            // Against a player in attack 16 it picks guard 4, the only guard that stops 16.
            // Otherwise it picks 2.
            state2[3] = ((state2[2] & 0x10) != 0) ? 4 : 2;
        } else {
            roll = ((random.nextInt() & Integer.MAX_VALUE) % 100) + 1;
            // Random guard: 2 with 60% chance, 4 otherwise.
            state2[3] = (roll <= 60) ? 2 : 4;
        }

        setAnimation(1, ((state2[3] == 4) ? 13 : 11), true);
        // The guard timer is 250..1500 inclusive.
        roll = ((random.nextInt() & Integer.MAX_VALUE) % 1251) + 250;
        state2[0x0F] = roll;
        state2[0x31] = 0;
    }

    public static
    final void applyHitToPlayer() {
        int hitPercent = 0;
        state2[0x31] = 0;

        // Health is not reduced while state2[0x43] is positive. 8 is taken off for states 8 and 16
        // (mask 0x18), and 10 otherwise.
        if (state2[0x43] <= 0) {
            state2[0x2D] -= ((state2[2] & 0x18) != 0) ? 8 : 10;
        }
        // Clamp at zero so the percentage damage below can't go negative.
        if (state2[0x2D] < 0) {
            state2[0x2D] = 0;
        }

        // Opponent state 2 stops every player attack except 16. The player loses no health, and
        // state2[16] is set to 250.
        if (state2[3] == 2 && state2[2] != 16) {
            state2[0x10] = 250;
            if (state2[2] == 8) {
                setAnimation(0, 3, false);
                setAnimation(1, 12, false);
            } else if (state2[2] == 128) {
                setAnimation(0, 9, false);
                setAnimation(1, 12, false);
            }
            return;
        }

        // Opponent state 4 stops only attack 16.
        if (state2[3] == 4 && state2[2] == 16) {
            state2[0x10] = 250;
            setAnimation(0, 6, false);
            setAnimation(1, 14, false);
            return;
        }

        // Each counted hit while flags[0] is false adds one. On the fifth, the count resets and
        // flags[0] is set, which lets the player start move 128 again.
        if (state2[3] != 0x8000) {
            if (!flags[0]) {
                state2[0x42]++;
            }
        }
        if (state2[0x42] > 4) {
            state2[0x42] = 0;
            if (!flags[0]) {
                flags[0] = true;
            }
        }

        if (state2[2] == 8) {
            hitPercent = 8;
            setAnimation(0, 2, false);
            setAnimation(1, 15, false);
            state2[3] = 256;
        } else if (state2[2] == 16) {
            hitPercent = 8;
            setAnimation(0, 5, false);
            setAnimation(1, 17, false);
            state2[3] = 512;
        } else if (state2[2] == 128) {
            hitPercent = 20;
            setAnimation(0, 8, false);
            setAnimation(1, 15, false);
            state2[3] = 0x800;
            state2[0x43] = 30;
        }

        // Uses the health left after the cut above, so order matters. For example, 60 minus 8
        // leaves 52, and a state-8 hit then deals 8 * 52 / 100 = 4 (integer division).
        int damageAmount = hitPercent * state2[0x2D] / 100;
        if (state2[3] == 0x800 && state2[2] != 128) {
            damageAmount /= 2;
        }

        state2[7] -= damageAmount;
        state2[0x36] = damageAmount;
    }

    public static
    final void applyHitToOpponent() {
        int hitPercent = 0;
        state2[0x0b] = 0;

        state2[0x2E] -= ((state2[3] & 0x18) != 0) ? 8 : 10;
        if (state2[0x2E] < 0) {
            state2[0x2E] = 0;
        }

        if (state2[2] == 2 && state2[3] != 16) {
            state2[17] = 250;
            state2[0x31] = 0;
            if (state2[3] == 8) {
                setAnimation(1, 3, false);
                setAnimation(0, 12, false);
            } else if (state2[3] == 128) {
                setAnimation(1, 9, false);
                setAnimation(0, 12, false);
            }
            return;
        }

        if (state2[2] == 4 && state2[3] == 16) {
            state2[17] = 250;
            state2[0x31] = 0;
            setAnimation(1, 6, false);
            setAnimation(0, 14, false);
            return;
        }

        if (state2[3] == 8) {
            hitPercent = 8;
            setAnimation(1, 2, false);
            setAnimation(0, 15, false);
            state2[2] = 256;
        } else if (state2[3] == 16) {
            hitPercent = 8;
            setAnimation(1, 5, false);
            setAnimation(0, 17, false);
            state2[2] = 512;
        } else if (state2[3] == 128) {
            hitPercent = 20;
            setAnimation(1, 8, false);
            setAnimation(0, 15, false);
            state2[2] = 0x800;
            state2[0x43] = 30;
        }

        int damageAmount = hitPercent * state2[0x2E] / 100;
        if (state2[2] == 0x800 && state2[3] != 128) {
            damageAmount /= 2;
        }

        state2[0x35] = damageAmount;
        state2[6] -= damageAmount;
    }

    public static
    final void updateEffectSprite() {
        if (sprites[11].getAnimation(7) != 15 && sprites[11].isAnimationFinished(7)) {
            sprites[11].setAnimation(7, 15, true);
        }
        if (sprites[11].getAnimation(8) != 4 && sprites[11].isAnimationFinished(8)) {
            sprites[11].setAnimation(8, 4, true);
        }

        if (state2[0x1C] > 0) {
            state2[0x1C] += 2;
        }
        // state2[0x1C] runs 33, 35 … 43 after a prompt ends, then drops back to 0.
        if (state2[0x1C] > 43) {
            state2[0x1C] = 0;
        }

        if (state2[0x1B] > 0) {
            if (state2[0x18] == 0) {
                state2[0x17]++;
                sprites[11].setAnimation(8, 14, false);
                state2[0x1B] = 0;
            } else if ((pressedKeys & flagMasks[state2[0x34]]) != 0) {
                // A key press scores only inside a ±8 window around (64,113). That is x 56..72 and
                // y 105..121.
                if (state2[0x19] >= 56 && state2[0x19] <= 72
                        && state2[0x1A] >= 105 && state2[0x1A] <= 121) {
                    state2[0x17]++;
                    sprites[11].setAnimation(7, 16, false);
                    // 109, 110 or 111.
                    state2[0x2C] = 109 + ((random.nextInt() & Integer.MAX_VALUE) % 3 + 0);
                } else {
                    sprites[11].setAnimation(7, 17, false);
                    state2[0x2C] = 112;
                }
                state2[0x1C] = 33;
                sprites[11].setAnimation(8, 10 + state2[0x34], false);
                state2[0x1B] = 0;
            }
        }

        if (state2[0x1B] == 0) {
            if (sprites[11].getAnimation(8) != 4 && state2[0x18] == 1) {
                return;
            }
            // state2[0x15] / 1000 caps the number of prompts. For example, 5000 allows 5.
            // state2[0x16] counts those already spawned.
            if (state2[0x15] / 1000 <= state2[0x16]) {
                return;
            }

            state2[0x16]++;
            state2[0x19] = 64;
            state2[0x1A] = 113;

            if (state2[0x18] == 1) {
                // 3 slides in from the right, 4 from the left
                state2[0x1B] = (random.nextInt() & Integer.MAX_VALUE) % 2 + 3;
                if (state2[0x1B] == 3) {
                    state2[0x19] = 128;
                } else {
                    state2[0x19] = 0;
                }
            } else {
                // A prompt in mode 5 never moves. It ends only through a key press or the check
                // when state2[0x18] is 0.
                state2[0x1B] = 5;
            }

            state2[0x34] = (random.nextInt() & Integer.MAX_VALUE) % 5 + 0;
            sprites[11].setAnimation(8, 0 + state2[0x34], true);
        } else if (state2[0x1B] == 2) {
            state2[0x1A] -= 6;
            if (state2[0x1A] < 98) {
                state2[0x1B] = 0;
            }
        } else if (state2[0x1B] == 3) {
            // Starting from 128, it moves 6 per update and ends once x drops below 49. The mirror
            // case starts at 0 and ends above 79.
            state2[0x19] -= 6;
            if (state2[0x19] < 49) {
                state2[0x1B] = 0;
            }
        } else if (state2[0x1B] == 4) {
            state2[0x19] += 6;
            if (state2[0x19] > 79) {
                state2[0x1B] = 0;
            }
        }

        if (state2[0x19] >= 56 && state2[0x19] <= 72
                && state2[0x1A] >= 105 && state2[0x1A] <= 121) {
            state2[0xC] = 400;
        }

        // A prompt that left the window without a press ends here as a miss.
        if (state2[0x1B] == 0) {
            sprites[11].setAnimation(7, 17, false);
            sprites[11].setAnimation(8, 0 + state2[0x34], false);
            state2[0x2C] = 112;
            state2[0x1C] = 33;
        }
    }

    public static
    final void setAnimation(int robotIndex, int animId, boolean loop) {
        if (robotIndex == 0) {
            // state2[0x1F] and state2[0x20] index animOffsets, so they must be 0..5. Channel 0 is
            // the player and channel 1 the opponent.
            sprites[28].setAnimation(0, animOffsets[state2[0x1F]] + animId, loop);
            sprites[state2[0x1D]].setAnimation(2, 1 + animId, loop);
            state2[0x32] = 0;
            if (animId == 1 || animId == 4) {
                Sprite.timers[0] = 3;
                Sprite.timers[0] = 3;
            }
        } else {
            sprites[28].setAnimation(1, animOffsets[state2[0x20]] + animId, loop);
            sprites[state2[0x1E]].setAnimation(3, 1 + animId, loop);
            state2[0x33] = 0;
        }
    }

    public static
    final int getFrame(int robotIndex) {
        // This removes the per-robot offset that setAnimation added, so callers compare plain ids.
        // For example, with state2[0x1F] = 2, a stored 0x13 + 7 reads back as 7.
        return sprites[28].getAnimation(robotIndex) - ((robotIndex == 0)
                ? animOffsets[state2[0x1F]] - animOffsets[0]
                : animOffsets[state2[0x20]] - animOffsets[0]);
    }

    public static
    final void drawBands(Graphics g, int x, int y, int topColor, int midColor, int bottomColor, int topHeight, int midHeight, int bottomHeight) {
        g.setColor(topColor);
        // Each band spans x -10 through 127. Rows start at y and stack topHeight, midHeight, then bottomHeight. With y =
        // 90 and heights 1, 2, 1, they cover rows 90, 91..92 and 93.
        g.fillRect(-10, y, 138, topHeight);
        g.setColor(midColor);
        g.fillRect(-10, y + topHeight, 138, midHeight);
        g.setColor(bottomColor);
        g.fillRect(-10, y + topHeight + midHeight, 138, bottomHeight);
    }

    public static
    final void drawBackground(Graphics g) {
        drawBands(g, 0, 0x5a, 0xFC002B, 0x9F0101, 0x582515, 1, 2, 1);
        drawBands(g, 0, 0x6b, 0xFFFFFF, 0x9DA8BF, 0x6D8AB2, 1, 2, 1);
    }

    public static
    final void drawHealthBar(Graphics g) {
        g.setColor(0xFFFFFF);
        // White 7x47 frame with a 5x45 black well inside, leaving a 1-pixel border.
        g.fillRect(94, 49, 7, 47);

        g.setColor(0x000000);
        g.fillRect(95, 50, 5, 45);

        g.setColor(0x08D020);
        // state2[41] must be nonzero. For example, 45 * 3 / 9 = 15 pixels, drawn upward from y 95.
        int filledHeight = 45 * state2[0x17] / state2[41];
        g.fillRect(95, 45 - filledHeight + 50, 5, filledHeight);
        sprites[2].setPalette(0);
    }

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
			screenGraphics.setClip(0, 0, 128, 160);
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
				sprites[14 + leftChoice].drawFrame(screenGraphics, 0, 28, x, 1, 0, 0);
			}
			if (altMode)
			{
				sprites[1].setPalette(1);
			}
			else
			{
				sprites[1].setPalette(0);
			}
			sprites[1].drawString(screenGraphics, texts[151 + leftChoice], 70, 30, 3);
			screenGraphics.setColor(1317981);
			int hs = 0;
			screenGraphics.setColor(14739950);
			screenGraphics.fillRect(0, 47, 128, 102);
			screenGraphics.setColor(16773120);
			screenGraphics.fillRect(0, 47, 128, 1);
			screenGraphics.fillRect(0, 148, 128, 1);
			sprites[2].setPalette(0);
			int y = 0;
			int lineCount = 0;
			// Three rows are shown, starting at row phaseB, with headings texts[155 + row]. Rows 4
			// and 5 show enemyY[leftChoice] and enemyY[4 + leftChoice], or "-" when zero, so
			// enemyY needs at least 8 entries.
			for (int visibleRow = 0; visibleRow < 3; visibleRow++)
			{
				Sprite.lineGap = 4;
				sprites[2].drawString(screenGraphics, texts[155 + visibleRow + phaseB], 4, 54 + y, 6);
				if (phaseB + visibleRow < 4)
				{
					// Each choice owns six texts starting at 161 + leftChoice * 6, and rows 0 to 3
					// use the first four. For example, leftChoice 1 on row 3 reads texts[170].
					String line = texts[161 + leftChoice * 6 + visibleRow + phaseB];
					// y grows by each box's drawn height plus a 16-pixel gap, so a long text
					// pushes the later rows down.
					y += sprites[2].drawTextBox(screenGraphics, line, 9, 60 + y, 120, -1, -1, 20, 0, true);
					y += 16;
				}
				else if (phaseB + visibleRow == 4)
				{
					String line = enemyY[leftChoice] == 0 ? "-" : formatWithSeparator(enemyY[leftChoice], 3, " ");
					y += sprites[2].drawTextBox(screenGraphics, line, 9, 60 + y, 120, -1, -1, 20, 0, true);
					y += 16;
				}
				else if (phaseB + visibleRow == 5)
				{
					String line = enemyY[4 + leftChoice] == 0 ? "-" : formatWithSeparator(enemyY[4 + leftChoice], 3, " ");
					y += sprites[2].drawTextBox(screenGraphics, line, 9, 60 + y, 120, -1, -1, 20, 0, true);
					y += 16;
				}
			}
			// blinking scroll arrows
			if (phaseB > 0 && (frameCount & 0xc) != 0)
			{
				// (frameCount & 0xc) != 0 holds for 12 of every 16 frames, so the arrows blink off
				// for 4 of them.
				sprites[6].drawFrame(screenGraphics, 2, 64, 49, 0, 0, 0);
			}
			if (phaseB < 3 && (frameCount & 0xc) != 0)
			{
				sprites[6].drawFrame(screenGraphics, 3, 64, 147, 0, 0, 0);
			}
			sprites[6].updateAnimation(2, animating);
			sprites[6].drawAnimation(screenGraphics, 2, 122, 41, 0, 0, 0);
			sprites[6].drawAnimation(screenGraphics, 2, 6, 41, 1, 0, 0);
			drawSelection(screenGraphics, true);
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
						mode = 0;
					}
					else
					{
						mode = 2;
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
			currentKeys = 0;
			releasedKeys = 0;
			pressedKeys = 0;
			heldKeys = 0;
			forceRedraw = true;
		}
		if (phase == 2 && forceRedraw)
		{
			drawFrame(screenGraphics);
			drawMessage(screenGraphics, texts[7]);
			Sprite.lineGap = 4;
			int menuY = 65;
			if (levelIndex2 == 1)
			{
				menuY = 110;
				sprites[1].setPalette(0);
				sprites[1].drawTextBox(screenGraphics, texts[21], 63, 30, 128, -1, -1, 17, 0, true);
			}
			else if (levelIndex2 == 2)
			{
				menuY = 55;
				// The hint follows the cursor: texts[51] for item 0, texts[52] for item 1.
				sprites[2].drawTextBox(screenGraphics, texts[cursorIndex == 0 ? 51 : 52], 64, 110, 118, -1, -1, 3, 0, true);
			}
			drawMenu(screenGraphics, sprites[1], 64, menuY, 15);
			drawSelection(screenGraphics, true);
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
		paused2 = false;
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
					drawMessage(screenGraphics, texts[96 + counter]);
				}
				sprites[1].setPalette(0);
				sprites[1].drawString(screenGraphics, texts[68], 64, 140, 3);
				String title = "";
				String subtitle = "";
				int textY = 58;
				if (paused2)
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
				screenGraphics.setColor(16711680);
				screenGraphics.fillRect(0, 148, 128, 3);
				screenGraphics.setColor(255);
				// The width is 128 * mode2 / 30 with the multiply done first. At mode2 15 that
				// gives 1920 / 30 = 64 pixels; dividing 128 / 30 first would truncate to 4 and
				// give 60.
				screenGraphics.fillRect(0, 148, 128 * mode2 / 30, 3);
				if (sprites[1] != null)
				{
					sprites[1].setPalette(1);
					sprites[1].drawString(screenGraphics, title, 64, textY, 3);
					sprites[1].drawString(screenGraphics, subtitle, 64, textY + 15, 3);
				}
				if (sprites[1] != null)
				{
					sprites[1].setPalette(0);
				}
				if (paused2)
				{
					Sprite.lineGap = 4;
					sprites[2].drawTextBox(screenGraphics, texts[100 + counter], 64, 110, 118, -1, -1, 3, 0, true);
				}
			}
			dirty2 = true;
		}
		if (phase == 3)
		{
			fadeIn = true;
			System.gc();
			currentKeys = 0;
			releasedKeys = 0;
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
		if (phase == 1 && sprites[0].isAnimationFinished(0))
		{
			mode3 = 1;
			paused2 = false;
			tick = startLevel;
			enqueueAction(0);
			enqueueAction(55);
			enqueueAction(3);
			enqueueAction(2);
			hasQueuedAction();
		}
		if (phase == 2)
		{
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 128, 160);
			sprites[0].drawAnimation(screenGraphics, 0, 64, 80, 0, 0, 0);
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
			setupBanner(texts[86], 128, 140, 8947848, helpScroll);
			setSelection(-1, 3);
		}
		if (phase == 1 && ((pressedKeys & 0x2000) != 0 || isSoftKeyPressed(2)))
		{
			hasQueuedAction();
			currentKeys = 0;
			releasedKeys = 0;
			pressedKeys = 0;
			heldKeys = 0;
		}
		if (phase == 2)
		{
			drawBackground(true);
			// Scroll text is clipped to rows 10 to 149, and the clip is then restored to the full
			// screen for the selection.
			screenGraphics.setClip(0, 10, 128, 140);
			drawBanner(screenGraphics, 64, 10, helpScroll);
			screenGraphics.setClip(0, 0, 128, 160);
			drawSelection(screenGraphics, false);
		}
		if (phase == 3)
		{
			clearBanner();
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
			if (optionA != -1 && cellMark != -1)
			{
				addItem(texts[25], 73, true);
			}
			addItem(texts[6], 84, true);
			// Item 71 appears only with saved data or in cheat mode.
			if (hasCounters() || cheatEnabled)
			{
				addItem(texts[9], 71, true);
			}
			if (GameEngine.enabled)
			{
				addItem(texts[12], 52, 3);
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
						cheatEnabled = !cheatEnabled;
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
						if (optionA != -1 && cellMark != -1)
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
			currentKeys = 0;
			releasedKeys = 0;
			pressedKeys = 0;
			heldKeys = 0;
			forceRedraw = true;
		}
		if (phase == 2 && forceRedraw)
		{
			drawBackground(true);
			if (showPressKey)
			{
				sprites[8].drawFrame(screenGraphics, 7, 64, 70, 0, 0, 0);
			}
			else
			{
				sprites[8].drawFrame(screenGraphics, 8, 64, 70, 0, 0, 0);
			}
			sprites[8].drawFrame(screenGraphics, 0, 64, 22, 0, 0, 0);
			if (showPressKey)
			{
				sprites[7].drawFrame(screenGraphics, 1, 64, 150, 0, 0, 0);
			}
			// frameCount % 10 < 5 shows the prompt for 5 of every 10 frames.
			if (showPressKey && frameCount % 10 < 5)
			{
				sprites[1].setPalette(0);
				sprites[1].drawTextBox(screenGraphics, texts[67], 64, 97, 128, -1, -1, 3, 0, true);
			}
			if (state2[0] == 1)
			{
				sprites[1].setPalette(0);
				drawMessage(screenGraphics, texts[34]);
				drawMenu(screenGraphics, sprites[1], 64, 86, 15);
			}
			drawSelection(screenGraphics, true);
		}
		if (phase == 3)
		{
			state2 = null;
			clearMenu();
			drawHeader = true;
		}
	}

	public static final void drawBackground(boolean showTiles)
	{
		screenGraphics.setColor(10205694);
		screenGraphics.fillRect(0, 0, 128, 160);
		screenGraphics.setColor(16700885);
		screenGraphics.fillRect(0, 96, 128, 16);
		screenGraphics.fillRect(0, 128, 128, 16);
		screenGraphics.setColor(16777215);
		screenGraphics.fillRect(0, 80, 128, 16);
		screenGraphics.fillRect(0, 112, 128, 16);
		screenGraphics.fillRect(0, 144, 128, 16);
		if (showTiles)
		{
			int startX = 0;
			int startY = 0;
			// Draws 4 rows of 7 tiles at an 18-pixel pitch from (3, 3); the last tile sits at
			// (111, 57).
			for (int row = 0; row < 4; row++)
			{
				for (int col = 0; col < 7; col++)
				{
					sprites[6].drawFrame(screenGraphics, 6, 3 + col * 18, 3 + row * 18, 0, 0, 0);
				}
			}
		}
		// The header bar covers rows 0 to 14: 13 pixels of bar plus a 2-pixel line.
		if (drawHeader)
		{
			screenGraphics.setColor(277404);
			screenGraphics.fillRect(0, 0, 128, 13);
			screenGraphics.setColor(16773120);
			screenGraphics.fillRect(0, 13, 128, 2);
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
			for (int slot = 0; slot < 4; slot++)
			{
				int itemFlag = 0;
				// Slots are classed as follows: counters below -1 give state 1, exactly -1 gives
				// state 2, and 0 or more gives state 0.
				if ((counters[slot] >= -1 ? 1 : 0) == 0 && (counters[slot] == -1 ? 1 : 0) == 0)
				{
					itemFlag = 1;
				}
				else if (counters[slot] == -1)
				{
					itemFlag = 2;
				}
				addItem(texts[96 + slot], slot, itemFlag);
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
			else if (cheatEnabled && (pressedKeys & 0x800) != 0)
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
			currentKeys = 0;
			releasedKeys = 0;
			pressedKeys = 0;
			heldKeys = 0;
		}
		if (phase == 2 && forceRedraw)
		{
			sprites[1].setPalette(1);
			drawFrame(screenGraphics);
			drawMessage(screenGraphics, texts[9]);
			sprites[1].drawString(screenGraphics, new StringBuffer().append("^1").append(texts[96 + cursorIndex]).toString(), 64, 50, 3);
			sprites[6].updateAnimation(2, animating);
			sprites[6].drawAnimation(screenGraphics, 2, 122, 50, 0, 0, 0);
			sprites[6].drawAnimation(screenGraphics, 2, 6, 50, 1, 0, 0);
			if (itemFlags[cursorIndex] == 2)
			{
				sprites[9].drawAnimation(screenGraphics, 396, 64, 65, 0, 0, 0);
				sprites[9].updateAnimation(396, animating);
			}
			else if (itemFlags[cursorIndex] == 1)
			{
				sprites[10].drawFrame(screenGraphics, 1, 64, 66, 0, 0, 0);
			}
			Sprite.lineGap = 4;
			sprites[2].drawTextBox(screenGraphics, texts[100 + cursorIndex], 64, 110, 118, -1, -1, 3, 0, true);
			Sprite.lineGap = 4;
			screenGraphics.setClip(0, 0, 128, 160);
			sprites[1].setPalette(1);
			if (state2[2] == 5)
			{
				drawResultScreen(screenGraphics, -1, false);
			}
			sprites[1].setPalette(1);
			drawSelection(screenGraphics, true);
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
			GameEngine.enter(texts[68], cacheHits);
			// engineVisited changes from 0 to 1 only once and is saved right away.
			if (difficulty2 == 0)
			{
				difficulty2 = 1;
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
			currentKeys = 0;
			releasedKeys = 0;
			pressedKeys = 0;
			heldKeys = 0;
		}
		if (phase == 2)
		{
			GameEngine.paint(screenGraphics);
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
				if (dirty)
				{
					dirty = false;
				}
				hasQueuedAction();
			}
			currentKeys = 0;
			releasedKeys = 0;
			pressedKeys = 0;
			heldKeys = 0;
		}
		if (phase == 2 && forceRedraw)
		{
			drawFrame(screenGraphics);
			sprites[1].drawTextBox(screenGraphics, texts[148], 64, 80, 120, -1, -1, 3, 0, true);
			drawSelection(screenGraphics, true);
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
			setupBanner(text, 128, 140, 8947848, aboutScroll);
			setSelection(-1, 1);
		}
		// The text starts below the visible band and scrolls up a pixel a frame; once it has
		// passed, it starts again from the bottom.
		if (phase == 1 && scrollBanner(1))
		{
			blinkTimer2 = bannerLimit;
			blinkRate = 0;
		}
		if (phase == 1 && ((pressedKeys & 0x2000) != 0 || isSoftKeyPressed(2)))
		{
			// Unlike the help screen, back here also queues action 2.
			enqueueAction(2);
			hasQueuedAction();
			currentKeys = 0;
			releasedKeys = 0;
			pressedKeys = 0;
			heldKeys = 0;
		}
		if (phase == 2)
		{
			drawBackground(true);
			screenGraphics.setClip(0, 10, 128, 140);
			drawBanner(screenGraphics, 64, 10, aboutScroll);
			screenGraphics.setClip(0, 0, 128, 160);
			drawSelection(screenGraphics, false);
		}
		if (phase == 3)
		{
			clearBanner();
			drawHeader = true;
		}
	}

	/**
	 * Sets pauseMenuDone to false on setup and to true on shutdown, so the caller can tell when
	 * the pause menu has closed.
	 */
	public static final void stepPauseMenu( int state )
	{
		switch ( state )
		{
			case 0: // initializing ..
				drawHeader = false;
				initMenu( -1, 1, 0 );
				addItem( texts[35], 0, true );
				addItem( texts[36], 1, true );
				cursorIndex = 1;
				forceRedraw = true;
				break;

			case 1: // input/work
				// Across all menus, 0x20100 moves to the next item, 0x4004 to the previous one,
				// 0x41020 confirms and 0x2000 goes back.
				if ( ( pressedKeys & 0x20100 ) != 0 )
				{
					selectNext();
				}
				else if ( ( pressedKeys & 0x4004 ) != 0 )
				{
					selectPrevious();
				}
				else if ( ( pressedKeys & 0x41020 ) != 0 )
				{
					switch ( menuItems[cursorIndex] )
					{
						case 0:
							soundOn = true;
							hasQueuedAction();
							break;

						case 1:
							soundOn = false;
							hasQueuedAction();
							break;
					}
					dirty2 = true;
				}
				// The key fields are cleared after each input pass so a press is acted on only
				// once.
				currentKeys = 0;
				releasedKeys = 0;
				pressedKeys = 0;
				heldKeys = 0;

				forceRedraw = true;
				break;

			case 2: // redraw&draw
				if ( forceRedraw )
				{
					drawBackground( true );
					// draw texts
					sprites[1].drawString( screenGraphics, texts[41], 64, 50, Graphics.TOP | Graphics.HCENTER );
					drawMenu( screenGraphics, sprites[1], 64, 92, 15 );

					// fadeDone is a one-shot flag: setSelection(0, -1) runs on the first redraw
					// only, and not again until fadeDone is cleared.
					if ( !fadeDone )
					{
						setSelection( 0, -1 );
						fadeDone = true;
					}
					drawSelection( screenGraphics, true );
				}
				break;

			case 3: // shutdown
				clearMenu();
				drawHeader = true;
				break;

			default:
		}
	}

	public static final void stepMainMenu( int state )
	{
		switch ( state )
		{
			case 0: // initializing ..
				initMenu( -1, 1, 0 );
				addItem( texts[35], 0, true );
				addItem( texts[36], 1, true );
				cursorIndex = 1;
				setSelection( 0, 1 );
				forceRedraw = true;
				break;

			case 1: // input/work

				if ( ( pressedKeys & 0x20100 ) != 0 )
				{
					selectNext();
				}
				else if ( ( pressedKeys & 0x4004 ) != 0 )
				{
					selectPrevious();
				}
				else if ( ( pressedKeys & 0x41020 ) != 0 )
				{
					switch ( menuItems[cursorIndex] )
					{
						// Item 0 returns early. On this path the key fields are not cleared and
						// forceRedraw is not set.
						case 0:
							inverted ^= 1;
							cursorIndex = 0;
							return;

						case 1:
							enqueueAction( 2 );
							hasQueuedAction();
							break;
					}
				}
				else if ( ( pressedKeys & 0x2000 ) != 0 )
				{
					enqueueAction( 2 );
					hasQueuedAction();
				}
				currentKeys = 0;
				releasedKeys = 0;
				pressedKeys = 0;
				heldKeys = 0;

				forceRedraw = true;
				break;

			case 2: // redraw&draw
				if ( forceRedraw )
				{
					// draw texts
					drawFrame( screenGraphics );

					drawMessage( screenGraphics, texts[15] );

					sprites[1].setPalette( 1 );
					sprites[1].drawTextBox( screenGraphics, texts[40], 64, 57, 120, -1, -1, Graphics.TOP | Graphics.HCENTER, 0, true );
					drawMenu( screenGraphics, sprites[1], 64, 92, 15 );
					drawSelection( screenGraphics, true );
				}
				break;

			case 3: // shutdown
				clearMenu();
				break;

			default:
		}
	}

	public static final void stepSoundMenu( int state )
	{
		switch ( state )
		{
			case 0: // initializing ..
				initMenu( -1, 1, 0 );
				addItem( soundOn ? texts[28] : texts[29], 0, true );
				addItem( texts[18], 3, true );
				setSelection( 0, 1 );
				forceRedraw = true;
				break;

			case 1: // input/work

				if ( ( pressedKeys & 0x20100 ) != 0 )
				{
					selectNext();
				}
				else if ( ( pressedKeys & 0x4004 ) != 0 )
				{
					selectPrevious();
				}
				else if ( ( pressedKeys & 0x41020 ) != 0 )
				{
					switch ( menuItems[cursorIndex] )
					{
						case 0:
							// Sound is stopped only when turning audio off, but playSound(2, 0)
							// runs in both directions. The label is then swapped in place so the
							// menu does not need rebuilding.
							soundOn = !soundOn;
							if ( !soundOn )
							{
								stopSound();
							}
							playSound( 2, 0 );
							itemLabels[cursorIndex] = soundOn ? texts[28] : texts[29];
							break;

						case 3:
							enqueueAction( 63 );
							hasQueuedAction();
							break;
					}
				}
				else if ( ( pressedKeys & 0x2000 ) != 0 )
				{
					enqueueAction( 2 );
					hasQueuedAction();
				}
				currentKeys = 0;
				releasedKeys = 0;
				pressedKeys = 0;
				heldKeys = 0;

				forceRedraw = true;
				break;

			case 2: // redraw&draw
				if ( forceRedraw )
				{
					drawFrame( screenGraphics );

					drawMessage( screenGraphics, texts[11] );

					drawMenu( screenGraphics, sprites[1], 64, 74, 15 );
					drawSelection( screenGraphics, true );
				}
				break;

			case 3: // shutdown
				clearMenu();
				break;

			default:
		}
	}

	public static final void stepLevelSelect( int state )
	{
		switch ( state )
		{
			case 0: // initializing ..
				// state2[0] is the level set, wrapping through 0..2. state2[1] is the scroll
				// offset, clamped to 0..2.
				state2 = new int[11];
				state2[0] = 0;// level set
				setSelection( -1, 1 );
				forceRedraw = true;
				break;

			case 1: // input/work

				if ( ( pressedKeys & 0x2000 ) != 0 )
				{
					enqueueAction( 2 );
					hasQueuedAction();
				}
				else if ( ( pressedKeys & 0x8010 ) != 0 )
				{
					state2[1] = 0;
					state2[0]--;
					if ( state2[0] < 0 )
					{
						state2[0] = 2;
					}
					forceRedraw = true;
				}
				else if ( ( pressedKeys & 0x10040 ) != 0 )
				{
					state2[1] = 0;
					state2[0]++;
					if ( state2[0] > 2 )
					{
						state2[0] = 0;
					}
					forceRedraw = true;
				}
				else if ( ( pressedKeys & 0x4004 ) != 0 )
				{
					state2[1]--;
					if ( state2[1] < 0 )
					{
						state2[1] = 0;
					}
					forceRedraw = true;
				}
				else if ( ( pressedKeys & 0x20100 ) != 0 )
				{
					state2[1]++;
					if ( state2[1] > 2 )
					{
						state2[1] = 2;
					}
					forceRedraw = true;
				}
				currentKeys = 0;
				releasedKeys = 0;
				pressedKeys = 0;
				heldKeys = 0;
				break;

			case 2: // redraw&draw

				// This phase draws every frame, whether or not forceRedraw is set.
				sprites[1].setPalette( 0 );

				drawFrame( screenGraphics );

				drawMessage( screenGraphics, texts[10] );

				boolean atTop = true;
				boolean atBottom = true;

				drawTitle( screenGraphics, texts[42 + state2[0]] );

				// draw paged list
				for ( int row = 0; row < 6 - state2[1] && row < 4; ++row )
				{
					sprites[1].setPalette( 0 );
					sprites[1].drawString( screenGraphics, texts[53 + row + state2[1]], 64, 50 + row * 23, Graphics.VCENTER | Graphics.HCENTER );

					sprites[2].setPalette( 0 );
					// mapCells holds 6 values per set. Example: set 1, offset 2, row 3 reads index
					// 1*6 + 3 + 2 = 11.
					sprites[2].drawString( screenGraphics, formatWithSeparator( mapCells[state2[0] * 6 + row + state2[1]], 3, " " ), 64, 50 + row * 23 + 12, Graphics.VCENTER | Graphics.HCENTER );
				}

				// A false flag means the arrow is drawn. The up arrow appears when scrolled down,
				// and the down arrow appears while offset is below 2.
				if ( state2[1] != 0 )
				{
					atTop = false;
				}
				if ( state2[1] < 2 )
				{
					atBottom = false;
				}
				drawSelection( screenGraphics, true );
				sprites[6].drawFrame( screenGraphics, 5, 10, 30, 0, 0, 0 );
				sprites[6].drawFrame( screenGraphics, 4, 118, 30, 0, 0, 0 );
				if ( atBottom == false )
				{
					sprites[6].drawFrame( screenGraphics, 3, 64, 136, 0, 0, 0 );
				}
				if ( atTop == false )
				{
					sprites[6].drawFrame( screenGraphics, 2, 64, 42, 0, 0, 0 );
				}
				break;

			case 3: // shutdown
				// restore font type
				sprites[1].setPalette( 0 );
				state2 = null;
				break;

			default:
		}
	}

	public static final void drawTitle( Graphics g, String txt )
	{
		// Leaves sprites[1] on frame 1, so callers reset the frame before drawing other text.
		sprites[1].setPalette( 1 );
		sprites[1].drawString( g, txt, 64, 30, Graphics.VCENTER | Graphics.HCENTER );
	}

	public static final void stepStageSelect( int state )
	{
		switch ( state )
		{
			case 0: // initializing ..
				initMenu( 6, 1, 0 );
				addItem( texts[42], 0, true );
				addItem( texts[43], 1, true );
				// Mode for the third item: 1 when flagA is 0, 2 when flagA is 1, otherwise 0.
				int mode = 0;
				if ( flagA == 0 )
				{
					mode = 1;
				}
				else if ( flagA == 1 )
				{
					mode = 2;
				}
				addItem( texts[44], 2, mode );

				setSelection( 0, 1 );
				forceRedraw = true;
				break;

			case 1: // input/work

				if ( ( pressedKeys & 0x20100 ) != 0 )
				{
					selectNext();
					advanceStage( cursorIndex );
				}
				else if ( ( pressedKeys & 0x4004 ) != 0 )
				{
					selectPrevious();
					advanceStage( cursorIndex );
				}
				else if ( ( pressedKeys & 0x41020 ) != 0 )
				{
					// Confirming the third item is ignored while flagA is 0. Choosing it while
					// flagA is 1 raises flagA to 2.
					if ( !( flagA == 0 && cursorIndex == 2 ) )
					{
						cellMark = (byte)cursorIndex;
						if ( cellMark == 2 && flagA == 1 )
						{
							flagA = 2;
						}
						mode3 = 6;
						paused2 = false;
						// The play state is set before the actions are queued, so they run with
						// these values.
						tick = startLevel;
						enqueueAction( 0 );
						enqueueAction( 73 );
						hasQueuedAction();
					}
				}
				else if ( ( pressedKeys & 0x2000 ) != 0 )
				{
					enqueueAction( 2 );
					hasQueuedAction();
				}
				else if ( ( pressedKeys & 0x10 ) != 0 )
				{
					fontSize--;
					// fontSize has a floor of 1 but no ceiling.
					if ( fontSize <= 0 )
					{
						fontSize = 1;
					}
				}
				else if ( ( pressedKeys & 0x40 ) != 0 )
				{
					fontSize++;
				}
				else if ( ( pressedKeys & 1 ) != 0 )
				{
					lives--;
					// lives cycles downward: 0 goes to 3.
					if ( lives < 0 )
					{
						lives = 3;
					}
				}
				currentKeys = 0;
				releasedKeys = 0;
				pressedKeys = 0;
				heldKeys = 0;

				forceRedraw = true;
				break;

			case 2: // redraw&draw
				if ( forceRedraw )
				{
					drawFrame( screenGraphics );
					drawMessage( screenGraphics, texts[16] );
					drawMenu( screenGraphics, sprites[1], 64, 89, 15 );

					drawSelection( screenGraphics, true );
				}
				break;

			case 3: // shutdown
				clearMenu();
				state2 = null;
				break;

			default:
		}
	}

	public static final void advanceStage( int choice )
	{
		// the third option cannot be chosen while flagA is 0
		if ( 2 == choice && flagA == 0 )
		{
			setSelection( -1, 1 );
			return;
		}
		setSelection( 0, 1 );
	}

	public static final void stepSaveSlots( int state )
	{
		switch ( state )
		{
			case 0: // initializing ..
				initMenu( 6, 1, 0 );
				for ( int i = 0; i < 9; ++i )
				{
					addItem( new StringBuffer().append( texts[45] ).append( " " ).append( i + 1 ).toString(), i, true );
				}

				setSelection( 0, 1 );
				forceRedraw = true;
				break;

			case 1: // input/work

				if ( ( pressedKeys & 0x20100 ) != 0 )
				{
					selectNext();
				}
				else if ( ( pressedKeys & 0x4004 ) != 0 )
				{
					selectPrevious();
				}
				else if ( ( pressedKeys & 0x41020 ) != 0 )
				{
					// counter 8 is mapped to 3, so the first argument is 8 in both cases. Any
					// other counter c gives c + 5.
					if ( counter == 8 )
					{
						counter = 3;
					}
					beginLevel( counter + 5, (byte)cursorIndex );
				}
				else if ( ( pressedKeys & 0x2000 ) != 0 )
				{
					enqueueAction( 62 );
					hasQueuedAction();
				}
				currentKeys = 0;
				releasedKeys = 0;
				pressedKeys = 0;
				heldKeys = 0;

				forceRedraw = true;
				break;

			case 2: // redraw&draw
				if ( forceRedraw )
				{
					// Fills the whole 128x160 screen before the frame, since drawFrame is called
					// here over a solid fill.
					screenGraphics.setColor( 14739950 );
					screenGraphics.fillRect( 0, 0, 128, 160 );
					drawFrame( screenGraphics );
					drawMessage( screenGraphics, texts[96 + counter] );
					drawMenu( screenGraphics, sprites[1], 64, 89, 15 );

					drawSelection( screenGraphics, true );
				}
				break;

			case 3: // shutdown
				// Saves before the menu is cleared.
				saveRecordStore();
				clearMenu();
				state2 = null;
				break;

			default:
		}
	}

	public static final void stepContinueMenu( int state )
	{

		switch ( state )
		{
			case 0: // initializing ..
				state2 = new int[1];
				initMenu( -1, 1, 0 );
				addItem( texts[35], 0, true );
				addItem( texts[36], 1, true );
				cursorIndex = 1;
				setSelection( 0, 1 );
				forceRedraw = true;
				break;

			case 1: // input/work
				// state2[0] is 0 while asking for confirmation and 1 after the reset, when only
				// the confirm key is accepted.
				if ( state2[0] == 0 )
				{
					if ( ( pressedKeys & 0x20100 ) != 0 )
					{
						selectNext();
					}
					else if ( ( pressedKeys & 0x4004 ) != 0 )
					{
						selectPrevious();
					}
					else if ( ( pressedKeys & 0x41020 ) != 0 )
					{
						switch ( menuItems[cursorIndex] )
						{
							case 0:
								// reset all ! mode4 0 makes the save write the campaign bytes too.
								soundOn = false;
								stopSound();
								mode4 = 0;
								resetSaveData();
								state2[0] = 1;
								setSelection( 0, -1 );
								break;

							case 1:
								enqueueAction( 57 );
								hasQueuedAction();
								break;
						}

					}
					else if ( ( pressedKeys & 0x2000 ) != 0 )
					{
						enqueueAction( 57 );
						hasQueuedAction();
					}
				}
				else
				{
					// wait NEXT KEY
					if ( ( pressedKeys & 0x41020 ) != 0 )
					{
						enqueueAction( 57 );
						hasQueuedAction();
					}
				}
				currentKeys = 0;
				releasedKeys = 0;
				pressedKeys = 0;
				heldKeys = 0;

				forceRedraw = true;
				break;

			case 2: // redraw&draw
				if ( forceRedraw )
				{
					// draw texts
					drawFrame( screenGraphics );

					drawMessage( screenGraphics, texts[18] );
					if ( state2[0] == 0 )
					{
						sprites[1].setPalette( 0 );
						sprites[1].drawTextBox( screenGraphics, texts[20], 64, 57, 120, -1, -1, Graphics.TOP | Graphics.HCENTER, 0, true );

						drawMenu( screenGraphics, sprites[1], 64, 112, 15 );
					}
					else
					{
						sprites[1].setPalette( 0 );
						sprites[1].drawTextBox( screenGraphics, texts[22], 64, 80, 120, -1, -1, Graphics.TOP | Graphics.HCENTER, 0, true );
					}
					drawSelection( screenGraphics, true );
				}
				break;

			case 3: // shutdown
				clearMenu();
				break;

			default:
		}
	}

	public static final void stepCharacterSelect( int state )
	{
		switch ( state )
		{
			case 0:
				state2 = new int[1];
				cursorIndex = 0;
				// enter state + prepare buttons
				sprites[6].setAnimation( 2, 2, true );

				setSelection( -1, 1 );
				forceRedraw = true;
				break;

			case 1:
				// work: skip entries marked in enabledItems
				if ( ( pressedKeys & 0x8010 ) != 0 )
				{
					// Skips entries whose enabledItems flag is true, wrapping over indexes 0..3.
					// At least one of those four must be false, or the loop does not end.
					do
					{
						cursorIndex--;
						if ( cursorIndex < 0 )
						{
							cursorIndex = 3;
						}
					}
					while ( enabledItems[cursorIndex] );
				}
				else if ( ( pressedKeys & 0x10040 ) != 0 )
				{
					do
					{ // select next
						cursorIndex++;
						if ( cursorIndex >= 4 )
						{
							cursorIndex = 0;
						}
					}
					while ( enabledItems[cursorIndex] );
				}
				// Not chained to the moves above, so back is still handled in the same frame as a
				// move.
				if ( ( pressedKeys & 0x2000 ) != 0 )
				{
					enqueueAction( 2 );
					hasQueuedAction();
				}

				currentKeys = 0;
				releasedKeys = 0;
				pressedKeys = 0;
				heldKeys = 0;
				break;

			case 2:
				// draw
				sprites[1].setPalette( 0 );
				drawFrame( screenGraphics );
				drawMessage( screenGraphics, texts[13] );
				// texts[96..99] and texts[100..103] hold the name and description for each of the
				// four choices.
				sprites[1].drawString( screenGraphics, new StringBuffer().append( "^1" ).append( texts[96 + cursorIndex] ).toString(), 64, 50, Graphics.VCENTER | Graphics.HCENTER );

				sprites[6].updateAnimation( 2, animating );
				sprites[6].drawAnimation( screenGraphics, 2, 122, 50, 0, 0, 0 );
				sprites[6].drawAnimation( screenGraphics, 2, 6, 50, 1, 0, 0 );

				// Sprite.anchor is static and stays set after this method returns.
				Sprite.lineGap = 4;
				sprites[2].setPalette( 0 );
				sprites[2].drawTextBox( screenGraphics, texts[100 + cursorIndex], 64, 110, 118, -1, -1, Graphics.VCENTER | Graphics.HCENTER, 0, true );

				drawSelection( screenGraphics, true );
				break;

			case 3:
				// shutdown
				state2 = null;
				break;

			default:
		}
	}

    public static final void runGameState(int cmd) {
        if (cmd == 0) {
            doubleScore = false;
            // counter is 3 only on a stage's final sub-level, which advanceSubLevel sets. Its goal
            // is then shown doubled.
            if (counter + 5 == 8) {
                doubleScore = true;
            }
            System.currentTimeMillis();
            state = 0;
            // If this screen was entered from state 12, previousState becomes 0 and state returns
            // to 12. That is why the overlay is only shown from state 0.
            if (previousState == 12) {
                previousState = state;
                state = 12;
            }
            elapsedTicks = 0;
            // The text indices follow counter. For example, counter 2 shows texts[98] as the title
            // and texts[102] in the overlay.
            comboCount = 96 + counter;
            showResult = false;
            if (state == 0) {
                showOverlay = true;
                setSelection(0, -1);
            } else {
                setSelection(2, -1);
            }
        }
        if (cmd == 1) {
            if (showOverlay) {
                if ((pressedKeys & 0x41020) != 0) {
                    showOverlay = false;
                    setSelection(2, -1);
                    // When resuming, state 0 waits a 3000 ms countdown, measured against
                    // lastTimeMs, before moving on.
                    if (resumeFlag) {
                        playSound(-1, 0);
                        timeoutMs = 3000;
                        lastTimeMs = System.currentTimeMillis();
                    }
                }
                // While the overlay is up, nothing else steps. Only the mask that also picks menu
                // items at state 16 dismisses it.
                return;
            }
            long now;
            if (state == 18) {
                elapsedTicks++;
            }
            int nextState = 0;
            switch (state) {
            case 0:
                if (resumeFlag) {
                    now = System.currentTimeMillis();
                    timeoutMs -= (int) (now - lastTimeMs);
                    if (timeoutMs < 0) {
                        nextState = 1;
                    }
                } else {
                    nextState = 1;
                }
                if (nextState != 0) {
                    if (paused) {
                        state = 1;
                    } else if (finished) {
                        state = 2;
                    } else {
                        timeoutMs = 1000;
                        state = 3;
                    }
                    resumeFlag = false;
                }
                break;
            case 1:
            case 2:
                // Masking with 0x7fffffff keeps the value non-negative, so % 2 gives 0 or 1. The
                // same applies to the % 3 picks below, which give 0..2.
                int sound = (random.nextInt() & 0x7fffffff) % 2 + 0;
                if (state == 1) {
                    sound = sound == 1 ? 1 : 1;
                } else {
                    sound = sound == 1 ? 1 : 1;
                }
                playSound(sound, 0);
                animFrame = 0;
                state = 13;
                if (paused) {
                    if (isPlayingLevel()) {
                        animFrame2 = 81;
                    } else {
                        animFrame2 = 72 + ((random.nextInt() & 0x7fffffff) % 3 + 0);
                    }
                } else if (finished) {
                    if (lastDirection == 1) {
                        animFrame2 = 82;
                    } else {
                        animFrame2 = 75 + ((random.nextInt() & 0x7fffffff) % 3 + 0);
                    }
                }
                break;
            case 3:
                animFrame = 0;
                state = 4;
                break;
            case 4:
                // This is a post-increment, so the old value is compared. Starting from 0, the
                // state advances on the 17th tick, when animFrame was 16.
                if (animFrame++ >= 16) {
                    animFrame = 0;
                    timeoutMs = 800;
                    state = 5;
                }
                break;
            case 5:
                now = System.currentTimeMillis();
                timeoutMs -= (int) (now - lastTimeMs);
                if (animFrame++ >= 16) {
                    pauseTimer = 0;
                    state = 6;
                }
                break;
            case 13:
                // The wait here is 65 ticks during a level and 33 otherwise, for the same
                // post-increment reason.
                if (animFrame++ >= (isPlayingLevel() ? 64 : 32)) {
                    if (isPlayingLevel()) {
                        state = 18;
                        difficulty = 0;
                    } else if (paused) {
                        // After five such passes, startLevel is bumped and the cycle restarts at
                        // state 3 with a fresh 1000 ms countdown.
                        if (lastDirection < 5) {
                            lastDirection++;
                            state = 14;
                        } else {
                            startLevel++;
                            timeoutMs = 1000;
                            state = 3;
                        }
                    } else {
                        // Each pass through this branch spends one pressCount. At zero, state 15
                        // opens the two-item menu instead of the results.
                        lastDirection--;
                        state = 15;
                    }
                }
                break;
            case 14:
            case 15:
                if (state == 15 && lastDirection == 0) {
                    state = 16;
                    animating = true;
                    initMenu(-1, 1, 0);
                    addItem(texts[35], 0, true);
                    addItem(texts[36], 1, true);
                    setSelection(0, -1);
                    // Key state is cleared so the press that ended the animation is not read as a
                    // menu choice on the next tick.
                    currentKeys = 0;
                    releasedKeys = 0;
                    pressedKeys = 0;
                    heldKeys = 0;
                } else {
                    state = 18;
                    difficulty = 0;
                }
                break;
            case 16:
                if ((pressedKeys & 0x20100) != 0) {
                    selectNext();
                } else if ((pressedKeys & 0x4004) != 0) {
                    selectPrevious();
                } else if ((pressedKeys & 0x41020) != 0) {
                    switch (menuItems[cursorIndex]) {
                    case 0:
                        if (mode4 == 0) {
                            beginLevel(laneX, cellMark);
                        } else {
                            beginLevel(laneX, startLevel);
                        }
                        break;
                    case 1:
                        mode3 = 1;
                        paused2 = false;
                        tick = startLevel;
                        enqueueAction(0);
                        enqueueAction(2);
                        hasQueuedAction();
                        break;
                    }
                    // This is reached only on the select mask, so the clearing below still runs on
                    // every tick of state 16.
                    animating = false;
                }
                currentKeys = 0;
                releasedKeys = 0;
                pressedKeys = 0;
                heldKeys = 0;
                break;
            case 18:
                setSelection(0, -1);
                if ((pressedKeys & 0x41020) != 0) {
                    switch (difficulty) {
                    case 0:
                    case 4:
                        // Results accept input only once the roll-up has finished at tick 105. An
                        // earlier press just jumps elapsedTicks to 105, so the next press
                        // continues.
                        if (elapsedTicks >= 105) {
                            showResult = false;
                            if (!showResult && bonusPending && mode4 == 0) {
                                showResult = true;
                                bonusPending = false;
                                break;
                            }
                            if (difficulty == 0) {
                                if (mode4 != 0) {
                                    nextState = 1;
                                    break;
                                }
                                advanceSubLevel();
                            }
                            // stageIndex is -1 only after advanceSubLevel has finished the whole
                            // stage. Otherwise the next sub-level is started with its own counter
                            // and levelCode.
                            if (stageIndex != -1) {
                                beginLevel(counter + 5, cellMark);
                            } else if (currentStage < 5) {
                                difficulty = 1;
                                comboCount = 53 + currentStage;
                            } else {
                                statusText = "KEEP IT UP";
                                // On a finished stage, busy means the required votes were reached.
                                // Falling short shows the summary page as difficulty 1.
                                busy = anchorX >= scoreThresholds[currentStage];
                                if (mode == 0) {
                                    if (busy) {
                                        mode = 1;
                                        combo = 0;
                                        updateMode();
                                        statusText = texts[94];
                                        difficulty = 3;
                                    }
                                } else if (busy) {
                                    mode = -1;
                                    optionA = -1;
                                    combo = 1;
                                    cellMark = -1;
                                    statusText = texts[95];
                                    difficulty = 3;
                                    if (flagA == 0) {
                                        flagA = 1;
                                        difficulty = 2;
                                    }
                                }
                                if (busy) {
                                    comboCount = 59;
                                    // enemyY holds four entries per combo row, indexed by cellV.
                                    // Only a higher score2 replaces the stored one.
                                    if (score2 > enemyY[combo * 4 + leftChoice]) {
                                        enemyY[combo * 4 + leftChoice] = score2;
                                    }
                                    resetPartial();
                                } else {
                                    difficulty = 1;
                                    comboCount = 53 + currentStage;
                                }
                            }
                        } else {
                            elapsedTicks = 105;
                        }
                        break;
                    case 1:
                        nextState = 2;
                        break;
                    case 2:
                        difficulty = 3;
                        break;
                    case 3:
                        if (mode == -1 && GameEngine.enabled) {
                            difficulty = 5;
                            break;
                        }
                        nextState = 1;
                        break;
                    case 5:
                        nextState = 1;
                        break;
                    }
                    // Every exit pushes screen 0 and then a target screen. Target 73 is the stage
                    // grid, 52 follows difficulty 5, 62 is used when mode4 is set, and 2 is the
                    // default.
                    if (nextState == 1) {
                        if (mode4 == 0) {
                            if (mode == 1) {
                                currentStage = 0;
                                mode3 = 6;
                                paused2 = false;
                                tick = startLevel;
                                enqueueAction(0);
                                enqueueAction(73);
                            } else if (difficulty == 5) {
                                enqueueAction(52);
                            } else {
                                mode3 = 1;
                                paused2 = false;
                                tick = startLevel;
                                enqueueAction(0);
                                enqueueAction(2);
                            }
                        } else {
                            mode3 = 1;
                            paused2 = false;
                            tick = startLevel;
                            enqueueAction(0);
                            enqueueAction(62);
                        }
                        hasQueuedAction();
                    } else if (nextState == 2) {
                        mode3 = 6;
                        paused2 = false;
                        tick = startLevel;
                        enqueueAction(0);
                        enqueueAction(73);
                        // Leaving for the grid with inLevel 0 makes runLevelSelect open on the
                        // stage list rather than the detail page.
                        inLevel = 0;
                        hasQueuedAction();
                    }
                }
            }
            now = System.currentTimeMillis();
            tick();
        }
        if (cmd == 2) {
            if (state != 17 || forceRedraw) {
                if (state == 18 && difficulty == 0) {
                    // striped backdrop behind the level results
                    for (int i = 0; i < 11; i++) {
                        screenGraphics.setColor(16777215);
                        if ((i & 1) != 0) {
                            screenGraphics.setColor(16700885);
                        }
                        screenGraphics.fillRect(0, 160 - 16 * i, 128, 16);
                    }
                    screenGraphics.setColor(277404);
                    screenGraphics.fillRect(0, 0, 128, 13);
                    screenGraphics.setColor(16773120);
                    screenGraphics.fillRect(0, 13, 128, 2);
                } else {
                    drawBackground(true);
                }
                if (state == 18) {
                    screenGraphics.setColor(16700885);
                    drawMessage(screenGraphics, texts[comboCount]);
                    sprites[1].setPalette(0);
                    if (difficulty == 0) {
                        if (showResult) {
                            sprites[1].setPalette(0);
                            sprites[1].drawString(screenGraphics, texts[92], 64, 50, 3);
                            sprites[1].drawString(screenGraphics, texts[96 + heartCount], 64, 70, 3);
                            sprites[1].drawString(screenGraphics, texts[93], 64, 90, 3);
                        } else {
                            sprites[5].drawFrame(screenGraphics, 1, 15, 35, 0, 0, 0);
                            if (elapsedTicks > 5) {
                                int score = getLevelGoal();
                                if (doubleScore) {
                                    // The shift doubles the goal. For example, a goal of 1,500 is
                                    // shown as 3,000 on a final sub-level.
                                    score <<= 1;
                                }
                                if (mode4 == 0) {
                                    int shownVotes = anchorX;
                                    if (elapsedTicks >= 25) {
                                        if (elapsedTicks < 40) {
                                            // Votes roll up from 0 to anchorX between ticks 25 and
                                            // 40. At tick 30, 9,000 votes show as 9,000 * 5 / 15 =
                                            // 3,000, and from tick 40 the full value shows.
                                            shownVotes = anchorX * (elapsedTicks - 25) / 15;
                                        }
                                        sprites[1].setPalette(1);
                                        sprites[1].drawString(screenGraphics, " X " + formatWithSeparator(shownVotes, 3, ","), 98, 78,
                                                10);
                                        sprites[1].setPalette(0);
                                        sprites[1].drawString(screenGraphics, texts[53 + currentStage], 5, 63, 6);
                                    }
                                }
                                // the counter rolls up over the first ticks
                                if (elapsedTicks < 20) {
                                    // Drawing starts after tick 5, so the factor runs from 0/15 at
                                    // tick 5 to 14/15 at tick 19. The full goal shows from tick
                                    // 20.
                                    score = score * (elapsedTicks - 5) / 15;
                                }
                                sprites[1].setPalette(1);
                                sprites[1].drawString(screenGraphics, " X " + formatWithSeparator(score, 3, ","), 98, 50,
                                        10);
                                sprites[1].setPalette(0);
                                sprites[1].drawString(screenGraphics, texts[113], 30, 35, 6);
                                sprites[1].setPalette(0);
                            }
                            drawLevelInfo(screenGraphics, 3, 110);
                        }
                    } else if (difficulty == 1) {
                        sprites[1].setPalette(0);
                        sprites[1].drawString(screenGraphics, texts[62], 64, 30, 3);
                        sprites[1].setPalette(1);
                        sprites[1].drawString(screenGraphics, formatWithSeparator(scoreThresholds[currentStage], 3, ","), 64, 40, 3);
                        sprites[1].setPalette(0);
                        sprites[1].drawString(screenGraphics, texts[63], 64, 60, 3);
                        sprites[1].setPalette(1);
                        sprites[1].drawString(screenGraphics, formatWithSeparator(anchorX, 3, ","), 64, 70, 3);
                        sprites[1].setPalette(0);
                        sprites[1].drawString(screenGraphics, texts[66], 64, 130, 3);
                        sprites[1].setPalette(1);
                        sprites[1].drawString(screenGraphics, formatWithSeparator(score2, 3, ","), 64, 140, 3);
                        sprites[1].setPalette(0);
                        String summaryText;
                        if (helpShown) {
                            summaryText = texts[64];
                        } else {
                            summaryText = texts[65];
                        }
                        sprites[1].drawTextBox(screenGraphics, summaryText, 64, 100, 128, -1, -1, 3, 0, true);
                    } else if (difficulty == 3) {
                        sprites[1].setPalette(0);
                        sprites[1].drawTextBox(screenGraphics, statusText, 64, 80, 118, -1, -1, 3, 0, true);
                    } else if (difficulty == 2) {
                        sprites[1].setPalette(0);
                        sprites[1].drawTextBox(screenGraphics, texts[91], 64, 80, 128, -1, -1, 3, 0, true);
                    } else if (difficulty == 5) {
                        sprites[1].setPalette(0);
                        sprites[1].drawTextBox(screenGraphics, texts[148], 64, 80, 118, -1, -1, 3, 0, true);
                    }
                    // The prompt blinks. It is hidden whenever bits 2 and 3 of frameCount are both
                    // clear, which is 4 frames out of every 16.
                    if ((frameCount & 0xc) != 0) {
                        sprites[2].drawString(screenGraphics, texts[134] + " 5", 64, 155, 3);
                    }
                }
                if (showOverlay) {
                    drawMessage(screenGraphics, texts[comboCount]);
                    sprites[2].setPalette(0);
                    sprites[2].drawTextBox(screenGraphics, texts[100 + counter], 64, 90, 128, -1, -1, 3, 0, true);
                    if ((frameCount & 0xc) != 0) {
                        sprites[2].drawString(screenGraphics, texts[134] + " 5", 64, 155, 3);
                    }
                    drawSelection(screenGraphics, true);
                    return;
                }
            }
            drawScene(screenGraphics);
        }
        if (cmd == 3) {
            paused = false;
            finished = false;
        }
    }

    public static final void runLevelSelect(int cmd) {
        int i = 0;
        if (cmd == 0) {
            initMenu(1, 1, 0);
            cursor = currentStage;
            // countersA uses these values: -2 for locked, -1 for unlocked but not played, 0 for
            // started, and 1 or more for cleared. The cursor ends on the last stage still marked
            // -1, or stays on currentStage.
            for (i = 0; i < 6; i++) {
                addItem(texts[53 + i], i, true);
                if (countersA[i] == -1) {
                    cursor = i;
                }
            }
            mode4 = 0;
            stageIndex = -1;
            anchorX = 0;
            // A new visit always starts on the stage list with no stage in progress. stageIndex -1
            // makes the first advanceSubLevel start at sub-level 0.
            lastDifficulty = 1;
            anchorY = 0;
            inLevel = 0;
            setSelection(0, 1);
            forceRedraw = true;
        }
        if (cmd == 1) {
            anchorY++;
            if ((pressedKeys & 0x4004) != 0) {
                if (inLevel == 0) {
                    // The cursor only moves on the stage list. On the detail page (inLevel 1),
                    // direction keys just refresh the selection.
                    cursor = neighborTable[cursor * 4 + 0];
                }
                if (countersA[cursor] == -2) {
                    setSelection(-1, 1);
                } else {
                    setSelection(0, 1);
                }
            } else if ((pressedKeys & 0x20100) != 0) {
                if (inLevel == 0) {
                    cursor = neighborTable[cursor * 4 + 1];
                }
                if (countersA[cursor] == -2) {
                    setSelection(-1, 1);
                } else {
                    setSelection(0, 1);
                }
            } else if ((pressedKeys & 0x10040) != 0) {
                if (inLevel == 0) {
                    cursor = neighborTable[cursor * 4 + 3];
                }
                if (countersA[cursor] == -2) {
                    setSelection(-1, 1);
                } else {
                    setSelection(0, 1);
                }
            } else if ((pressedKeys & 0x8010) != 0) {
                if (inLevel == 0) {
                    cursor = neighborTable[cursor * 4 + 2];
                }
                if (countersA[cursor] == -2) {
                    setSelection(-1, 1);
                } else {
                    setSelection(0, 1);
                }
            } else if ((pressedKeys & 0x41020) != 0 && countersA[cursor] != -2) {
                if (inLevel == 0) {
                    inLevel = 1;
                    currentStage = cursor;
                    advanceSubLevel();
                } else {
                    beginLevel(counter + 5, levelCode);
                }
            } else if ((pressedKeys & 0x2000) != 0) {
                if (inLevel == 0) {
                    mode3 = 1;
                    paused2 = false;
                    tick = startLevel;
                    enqueueAction(0);
                    enqueueAction(2);
                    hasQueuedAction();
                } else {
                    inLevel = 0;
                    mode4 = 0;
                    currentStage = 0;
                    stageIndex = -1;
                    anchorX = 0;
                }
            } else if (cheatEnabled) {
                if ((pressedKeys & 0x400) != 0) {
                    if (cursor < 5) {
                        // This unlocks the next stage and stores 800000 as the current stage's
                        // best, then refreshes the total.
                        countersA[cursor + 1] = -1;
                        cellCodes[leftChoice * 6 + cursor] = 800000;
                        score2 = totalBestScore();
                        cursor++;
                    }
                }
            }

            currentKeys = 0;
            releasedKeys = 0;
            pressedKeys = 0;
            heldKeys = 0;
            // Redrawing happens only when forceRedraw is set. Since every step sets it, drawing
            // runs at most once per step.
            forceRedraw = true;
        }
        if (cmd == 2) {
            if (forceRedraw) {
                forceRedraw = false;
                screenGraphics.setClip(0, 0, 128, 160);
                if (inLevel == 0) {
                    drawFrame(screenGraphics);
                    drawMessage(screenGraphics, texts[7]);
                    drawLevelGrid(screenGraphics);
                    sprites[1].setPalette(lastHitX);
                    sprites[1].drawString(screenGraphics, itemLabels[cursor], 64, 110, 3);
                    if (countersA[cursor] == -2) {
                        sprites[2].drawString(screenGraphics, texts[190], 64, 120, 3);
                        // A locked stage shows the previous stage's threshold and name. This
                        // relies on stage 0 never being -2, because cursor - 1 would then be -1.
                        sprites[2].drawString(screenGraphics,
                                formatWithSeparator(scoreThresholds[cursor - 1], 3, ",") + " " + texts[191]
                                        + " " + texts[53 + cursor - 1],
                                64, 130, 3);
                    } else {
                        if (countersA[cursor] >= 1) {
                            sprites[2].drawString(screenGraphics, texts[192], 64, 120, 3);
                            sprites[2].drawString(screenGraphics,
                                    formatWithSeparator(mapCells[cellMark * 6 + cursor], 3,
                                            ",")
                                            + " " + texts[113],
                                    64, 130, 3);
                        } else {
                            sprites[2].drawString(screenGraphics, texts[192], 64, 120, 3);
                            sprites[2].drawString(screenGraphics, " -", 64, 130, 3);
                        }
                    }
                    sprites[2].drawString(screenGraphics, texts[66] + " " + formatWithSeparator(score2, 3, ","), 64, 140,
                            3);
                } else {
                    drawFrame(screenGraphics);
                    drawMessage(screenGraphics, texts[60]);
                    sprites[1].setPalette(0);
                    sprites[1].drawTextBox(screenGraphics, texts[53 + currentStage], 64, 50, 108, -1, -1,
                            3, 0, true);
                    sprites[1].drawTextBox(screenGraphics, texts[61], 64, 85, 108, -1, -1, 3, 0, true);
                    sprites[1].setPalette(1);
                    sprites[1].drawString(screenGraphics,
                            formatWithSeparator(scoreThresholds[currentStage], 3, ",") + " VOTES", 64, 100,
                            3);
                    // The hint shows on 10 of every 12 steps, because anchorY increases once per
                    // step.
                    if (anchorY % 12 > 1) {
                        sprites[2].drawString(screenGraphics, texts[150], 64, 150, 33);
                    }
                }
                drawSelection(screenGraphics, true);
            }
        }
        if (cmd == 3) {
            // Progress is saved on every exit from this screen, not only when a stage ends.
            saveRecordStore();
            clearMenu();
            System.gc();
        }
    }

    /**
     * Moves to the next sub-level of currentStage. Past the last one, it closes the stage: it
     * records the score, unlocks the next stage if the threshold was met, and saves.
     */
    public static final void advanceSubLevel() {
        int i;
        stageIndex++;
        if (stageIndex > maxLevels[currentStage]) {
            stageIndex = -1;
            countersA[currentStage] = (byte) (countersA[currentStage] >= 1 ? 1 : 0);
            if (currentStage <= 5) {
                recordScore(currentStage, cellMark, anchorX);
                score2 = totalBestScore();
                helpShown = false;
                // Only a locked next stage (-2) is changed to -1, so progress already made on it
                // is kept.
                if (anchorX >= scoreThresholds[currentStage]) {
                    countersA[currentStage] = 1;
                    helpShown = true;
                    if (currentStage < 5) {
                        if (countersA[currentStage + 1] == -2) {
                            countersA[currentStage + 1] = -1;
                        }
                    }
                }
                saveRecordStore();
            }
            return;
        } else if ((countersA[currentStage] >= 1 ? 1 : 0) == 0) {
            countersA[currentStage] = 0;
        }
        if (stageIndex == maxLevels[currentStage]) {
            counter = 3;
            // codeTable2 has three entries per stage, picked by cellMark. The decrement turns the
            // 1-based table value into the level code used elsewhere.
            levelCode = codeTable2[currentStage * 3 + cellMark];
            levelCode--;
            return;
        }
        int mapIndex = 0;
        // mapIndex counts the sub-levels of earlier stages. With two per stage, stage 3 gives 6,
        // so sub-level 1 reads cellWidths[7] = 6 (counter 1) and codeTable row 7.
        for (i = 0; i < currentStage; i++) {
            mapIndex += maxLevels[i];
        }
        if (stageIndex != -1) {
            counter = cellWidths[mapIndex + stageIndex] - 5;
            levelCode = codeTable[(mapIndex + stageIndex) * 3 + cellMark];
            levelCode--;
        }
    }

    /**
     * Tile 16 + i is drawn for every stage. The cursor stage adds tile 2 + i, and a locked stage
     * adds tile 10 + i. The frame is reset to 0 after each stage.
     */
    public static final void drawLevelGrid(Graphics g) {
        sprites[10].drawFrame(g, 0, 0, 20, 0, 0, 0);
        for (int i = 0; i < 6; i++) {
            if (i == cursor) {
                if ((countersA[i] == -2 ? 1 : 0) == 1) {
                    sprites[10].setPalette(0);
                } else {
                    if (isMenuState(leftChoice)) {
                        sprites[10].setPalette(3);
                    } else {
                        sprites[10].setPalette(1);
                    }
                }
                sprites[10].drawFrame(g, 16 + i, 0, 20, 0, 0, 0);
                sprites[10].drawFrame(g, 2 + i, 0, 20, 0, 0, 0);
            } else if ((countersA[i] == -2 ? 1 : 0) == 1) {
                sprites[10].setPalette(0);
                sprites[10].drawFrame(g, 16 + i, 0, 20, 0, 0, 0);
                sprites[10].drawFrame(g, 10 + i, 0, 20, 0, 0, 0);
            } else {
                if ((countersA[i] >= 1 ? 1 : 0) == 0) {
                    sprites[10].setPalette(0);
                } else {
                    if (isMenuState(leftChoice)) {
                        sprites[10].setPalette(4);
                    } else {
                        sprites[10].setPalette(2);
                    }
                }
                sprites[10].drawFrame(g, 16 + i, 0, 20, 0, 0, 0);
            }
            sprites[10].setPalette(0);
        }
    }

    /**
     * Updates two best-score tables with six stages per row. cellCodes is keyed by cellV and is
     * always updated when beaten; mapCells is keyed by mark and decides the return value.
     */
    public static final boolean recordScore(int stage, int mark, int score) {
        if (score > cellCodes[leftChoice * 6 + stage]) {
            cellCodes[leftChoice * 6 + stage] = score;
        }
        if (score > mapCells[mark * 6 + stage]) {
            mapCells[mark * 6 + stage] = score;
            return true;
        }
        // This returns false when the score only ties or trails the mark's best, even if the cellV
        // best was raised.
        return false;
    }

    /**
     * The sum of the six per-stage bests in the cellV row of cellCodes, which is the total shown
     * as score2.
     */
    public static final int totalBestScore() {
        int score = 0;
        for (int i = 0; i < 6; i++) {
            score += cellCodes[leftChoice * 6 + i];
        }
        return score;
    }

    public static final void dispatchScreen(int cmd) {
        // Before every handler call, sprites[2] is given priority 2 and sprites[1] priority -1,
        // whichever screen last changed them.
        if (sprites[2] != null && sprites[2].priority != 2) {
            sprites[2].priority = 2;
        }
        if (sprites[1] != null) {
            sprites[1].priority = -1;
        }
        // The screen id at actionQueue[currentScreen] selects the handler. An id not listed here
        // makes the call do nothing.
        if (actionQueue[currentScreen] == 5) {
            runScreen(cmd);
        } else if (actionQueue[currentScreen] == 6) {
            handleLevel(cmd);
        } else if (actionQueue[currentScreen] == 7) {
            runPhase(cmd);
        } else if (actionQueue[currentScreen] == 8) {
            handleMatch(cmd);
        } else if (actionQueue[currentScreen] == 0) {
            loadingScreen(cmd);
        } else if (actionQueue[currentScreen] == 1) {
            splashScreen(cmd);
        } else if (actionQueue[currentScreen] == 2) {
            titleScreen(cmd);
        } else if (actionQueue[currentScreen] == 3) {
            messageScreen(cmd);
        } else if (actionQueue[currentScreen] == 62) {
            slotScreen(cmd);
        } else if (actionQueue[currentScreen] == 52) {
            gameEngineScreen(cmd);
        } else if (actionQueue[currentScreen] == 53) {
            helpScreen(cmd);
        } else if (actionQueue[currentScreen] == 54) {
            aboutScreen(cmd);
        } else if (actionQueue[currentScreen] == 55) {
            stepPauseMenu(cmd);
        } else if (actionQueue[currentScreen] == 56) {
            stepMainMenu(cmd);
        } else if (actionQueue[currentScreen] == 57) {
            stepSoundMenu(cmd);
        } else if (actionQueue[currentScreen] == 58) {
            stepLevelSelect(cmd);
        } else if (actionQueue[currentScreen] == 59) {
            stepStageSelect(cmd);
        } else if (actionQueue[currentScreen] == 60) {
            stepSaveSlots(cmd);
        } else if (actionQueue[currentScreen] == 50) {
            stepCharacterSelect(cmd);
        } else if (actionQueue[currentScreen] == 51) {
            runGameState(cmd);
        } else if (actionQueue[currentScreen] == 63) {
            stepContinueMenu(cmd);
        } else if (actionQueue[currentScreen] == 83) {
            settingsScreen(cmd);
        } else if (actionQueue[currentScreen] == 84) {
            mainMenuScreen(cmd);
        } else if (actionQueue[currentScreen] == 73) {
            runLevelSelect(cmd);
        }
    }

	public static final void pauseGame() {
		// Repeated calls do nothing until resumeGame runs.
		if (cacheReady)
			return;
		cacheReady = true;
		if (state != 17)
			lastFrameMs = System.currentTimeMillis();
		inverted |= 2;
		// Keep the playing sound so resumeGame can restart it.
		nextMusic = currentPlayer;
		stopSound();
		// Clearing all key state prevents keys held across the pause from sticking.
		currentKeys = 0;
		releasedKeys = 0;
		pressedKeys = 0;
		heldKeys = 0;
	}

	public static final void resumeGame() {
		if (!cacheReady)
			return;
		cacheReady = false;
		inverted &= ~2;
		drawDirty = true;
		forceRedraw = true;
		busyFlag = true;
		currentKeys = 0;
		releasedKeys = 0;
		pressedKeys = 0;
		heldKeys = 0;
		if ((actionQueue[currentScreen] >= 5 && actionQueue[currentScreen] <= 8)
				|| actionQueue[currentScreen] == 51) {
			if (audioStateA == 2 || audioStateB == 2) {
				setSelection(0, 1);
				lastMusic = nextMusic;
				setSelection(0, 1);
				pendingUnlockA = true;
				forceRedraw = true;
				frameRate = 12;
				nextState = state;
				state = 17;
				animating = true;
				pendingUnlockA = true;
			} else if (state == 17) {
				if (confirmShown || hasItemB || exitShown)
					cursorIndex = 1;
			} else if (state == 16)
				cursorIndex = 0;
		} else if (actionQueue[currentScreen] == 55
				|| actionQueue[currentScreen] == 56
				|| actionQueue[currentScreen] == 63
				|| (actionQueue[currentScreen] == 84 && levelIndex2 == 1))
			cursorIndex = 1;
		// Only sound 0 is replayed, after a half-second wait. -1 marks nothing pending.
		if (nextMusic != 0) {
			if (nextMusic == -1) {
			}
		} else {
			try {
				Thread.sleep(500L);
			} catch (Exception exception) {
			}
			if (actionQueue[currentScreen] != 0)
				playSound(nextMusic, 0);
		}
		nextMusic = -1;
		currentKeys = 0;
		releasedKeys = 0;
		pressedKeys = 0;
		heldKeys = 0;
	}

	public static final void releaseBuffers() {
		releaseSounds();
		state2 = null;
		flags = null;
		System.gc();
	}

	public static final boolean enqueueAction(int action) {
		// inputPrev is the write index and currentScreen the read index. One slot always stays
		// empty, so at most 7 actions can wait, and enqueueing returns false when full.
		if ((inputPrev + 1 & 7) == currentScreen)
			return false;
		actionQueue[inputPrev] = action;
		inputPrev = ++inputPrev & 7;
		return true;
	}

	public static final boolean hasQueuedAction() {
		if (currentScreen != inputPrev) {
			// Setting this makes the next frame run step 3, collect garbage and advance
			// currentScreen.
			gcRequested = true;
			return true;
		}
		return false;
	}

	public final void renderFrame(Graphics gfx) {
		if ((inverted & 2) != 0)
			return;
		screenGraphics = gfx;
		try {
			saveKeyState();
			// Resume sets both flags, so forceRedraw stays on for two consecutive frames: busyFlag
			// re-arms drawDirty for the next frame.
			if (drawDirty) {
				drawDirty = false;
				forceRedraw = true;
			}
			if (busyFlag) {
				busyFlag = false;
				drawDirty = true;
			}
			if (inputFired) {
				dispatchScreen(0);
				inputFired = false;
			}
			dispatchScreen(1);
			// Bit 1 of inverted means running and bit 2 means paused. Without the running bit,
			// only steps 0 and 1 run.
			if ((inverted & 1) == 0) {
				forceRedraw = false;
				return;
			}
			dispatchScreen(2);
			if (gcRequested) {
				dispatchScreen(3);
				System.gc();
				gcRequested = false;
				inputFired = true;
				if (currentScreen != inputPrev)
					currentScreen = ++currentScreen & 7;
			}
			frameCount++;
			forceRedraw = false;
			clearHeldKeys();
			decayShake();
		} catch (Exception e) {
			System.out.println("--Err --- " + e);
			e.printStackTrace();
			errorText = "e:" + e.toString();

			gfx.setClip(0, 48, 100, 32);
			gfx.setColor(0xffffff);
			gfx.fillRect(0, 48, 240, 32);
			gfx.setColor(0x000000);
			gfx.drawString("e:" + e.toString(), 0, 48, 20);
		}
		// errorText is never cleared, so once set the error box is drawn on every frame.
		if (!errorText.equals("")) {
			gfx.setClip(0, 48, 240, 32);
			gfx.setColor(0xffffff);
			gfx.fillRect(0, 48, 240, 32);
			gfx.setColor(0x000000);
			gfx.drawString(errorText, 0, 48, 20);
		}
	}

	/**
	 * Each frame flips the sign and shrinks the size by one, for example 3, -2, 1, 0.
	 */
	public static final void decayShake() {
		if (offsetX != 0) {
			if (offsetX > 0)
				offsetX = -1 * (offsetX - 1);
			else
				offsetX = -1 * (offsetX + 1);
		}
		if (offsetY != 0) {
			if (offsetY > 0)
				offsetY = -1 * (offsetY - 1);
			else
				offsetY = -1 * (offsetY + 1);
		}
	}

	public GameCanvas() {
		setFullScreenMode(true);
		currentScreen = 0;
		inputPrev = 0;
		gcRequested = false;
		inputFired = true;
		actionQueue = new int[8];
		for (int i = 0; i < 8; i++)
			actionQueue[i] = -1;
		nextInputMs = System.currentTimeMillis();
		frameCount = 0;
		mode3 = 0;
		paused2 = false;

		tick = startLevel;

		// The first two screen actions, 0 and 1, are queued here.
		enqueueAction(0);
		enqueueAction(1);

		// Must run before loadSections, which reads the resource table.
		loadConfig();
	}

	public final void run() {
		inverted |= 1;
		do {
			if ((inverted & 1) == 0) {
				break;
			}
			if (exiting) {
				break;
			}
			frameStartMillis = System.currentTimeMillis();
			if ((inverted & 2) == 0) {
				try {
					for (int i = 0; i < 100; i++) {
						Thread.yield();
					}
					repaint();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			try {
				nextInputMs = System.currentTimeMillis();
				frameTimeMillis = nextInputMs - frameStartMillis;
				// Sleep for the rest of the frame slot. At frameRate 12 the slot is 83 ms, and
				// frameRate must stay positive.
				if (frameTimeMillis < 1000 / frameRate)
					Thread.sleep(1000 / frameRate - frameTimeMillis);
			} catch (Exception e) {
			}

			// Handle platform request after current frame completes
			if (GameEngine.pendingUrl != null) {
				try {
					String url = GameEngine.pendingUrl;
					GameEngine.pendingUrl = null;
					((MIDlet) GloftBFWH.instance).platformRequest(url);
					Thread.sleep(200);
				} catch (Exception e) {
				}
				// After handing the request to the platform, the game shuts down.
				exiting = true;
			}

		} while (!exiting);

		// Clear the display before destroying the MIDlet. With no MIDlet, the VM exits directly.
		if (GloftBFWH.instance != null) {
			Display.getDisplay(GloftBFWH.instance).setCurrent(null);
		}

		System.out.println("midlet_instance(run): " + GloftBFWH.instance);

		if (GloftBFWH.instance != null) {
			GloftBFWH.instance.destroyApp(true);
		} else {
			System.exit(0);
		}
	}

	public final void paint(Graphics gfx) {
		renderFrame(gfx);
	}

	public final void showNotify() {
		resumeGame();
	}

	public final void hideNotify() {
		// Pausing drops the frame rate to 12.
		frameRate = 12;
		pauseGame();
	}

	protected final void keyPressed(int keyCode) {
		releasedKeys = currentKeys = mapKeyCode(keyCode);
		if (cheatEnabled) {
			// A wrong key resets progress to the start. A full match toggles cheatToggle and
			// starts over.
			if (cheatSequence[cheatIndex] == currentKeys) {
				cheatIndex++;
				if (cheatIndex >= cheatSequence.length) {
					cheatIndex = 0;
					cheatToggle = !cheatToggle;
				}
			} else {
				cheatIndex = 0;
			}
		}
	}

	protected final void keyRepeated(int keyCode) {
		// Soft keys do not repeat.
		if (keyCode == -6 || keyCode == -7)
			return;
		releasedKeys |= mapKeyCode(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		keyHeld |= mapKeyCode(keyCode);
	}

	private void saveKeyState() {
		// Snapshot the keys before removing released ones, so a key pressed and released within
		// one frame is still seen for that frame.
		heldKeys = releasedKeys;
		pressedKeys = currentKeys;
		if (keyHeld != 0)
			currentKeys = releasedKeys &= ~keyHeld;
		keyHeld = 0;
	}

	private void clearHeldKeys() {
		// A press still present after the frame is consumed, so it counts only once.
		if ((pressedKeys & currentKeys) != 0)
			currentKeys = 0;
	}

	protected final int mapKeyCode(int keyCode) {
		switch (keyCode) {
		// Negative codes share bits with digits: -1 and 2 both give 4, and -2 and 8 both give 256.
		case -1:
			return 4;
		case 23:
			return 524288;
		case 24:
			return 1048576;
		case -2:
			return 256;
		case -4:
			return 65536;
		case -3:
			return 32768;
		case -5:
			return 262144;
		case -6: // SoftKey 1
			return 4096;
		case -7: // SoftKey 2
			return 8192;
		case 35: // #
			return 1024;
		case 42: // *
			return 2048;
		case 48: // 0
			return 1;
		case 49: // 1
			return 2;
		case 50: // 2
			return 4;
		case 51: // 3
			return 8;
		case 52: // 4
			return 16;
		case 53: // 5
			return 32;
		case 54: // 6
			return 64;
		case 55: // 7
			return 128;
		case 56: // 8
			return 256;
		case 57: // 9
			return 512;
		default:
			break;
		}
		return 0;
	}

	static final void openResource(String fileName) {
		try {
			if (dataStream != null) {
				dataStream.close();
			}
			dataStream = new DataInputStream(
					GameCanvas.class.getResourceAsStream(fileName));
		} catch (Exception exception) {
		}
	}

	static final void resetStream() {
		lastSaveTick = 0;
		imageIndex = 0;
		pendingSaves = 0;
		animationIndex = 0;
		errorCount = 0;
		currentFileIndex = -1;
		autoSave = 0;
		idleFrames = 0;
		if (dataStream != null) {
			try {
				dataStream.close();
				dataStream = null;
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
	}

	static final void skipBytes(int remaining) throws Exception {
		// Reads at most 5120 bytes at a time to bound allocation. For example, 12000 is read as
		// 5120, 5120 and 1760.
		for (; remaining > 0; remaining -= 5120) {
			int chunkSize;
			if (remaining > 5120)
				chunkSize = 5120;
			else
				chunkSize = remaining;
			byte buffer[] = new byte[chunkSize];
			dataStream.readFully(buffer);
		}

	}

	static final byte readByte() throws Exception {
		return dataStream.readByte();
	}

	static final void readBytes(byte buffer[]) throws Exception {
		dataStream.readFully(buffer);
	}

	static final String readUTF() throws Exception {
		return dataStream.readUTF();
	}

	static final short readShort() throws Exception {
		return dataStream.readShort();
	}

	static final int readInt() throws Exception {
		return dataStream.readInt();
	}

	static final void loadConfig() {
		try {
			openResource("/CONFIG");

			// Layout: a count byte, the names, one int per file, a short entry count, then four
			// ints per entry.
			byte count = readByte();
			fileNames = new String[count];
			fileOffsets = new int[count];
			for (int i = 0; i < count; i++)
				fileNames[i] = readUTF();

			for (int i = 0; i < count; i++)
				fileOffsets[i] = readInt();

			readCursor = readShort();
			keyDurations = new int[readCursor * 4];
			for (int i = 0; i < keyDurations.length; i++)
				keyDurations[i] = readInt();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	static final void loadTexts() {
		try {
			openResource("/TEXTS");
			if (texts != null)
				texts = null;
			// The text file must hold exactly 194 strings.
			texts = new String[194];

			for (int i = 0; i < 194; i++)
				texts[i] = readUTF();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/** True if the entry is loaded but no longer wanted in the given zone. */
	static final boolean isEntrySkipped(int idx, int zoneIdx, boolean checkTick) {
		// Word 1 holds one bit per zone. When checkTick is set, word 2 must also have bit tick + 16.
		if ((keyDurations[idx + 0] & 0x100) != 0
				&& ((keyDurations[idx + 1] & 1 << zoneIdx) == 0 || checkTick
						&& (keyDurations[idx + 2] & 1 << tick + 16) == 0))
			return true;
		else
			return false;
	}

	/** True if the entry is not loaded yet but wanted in the given zone. */
	static final boolean isEntryVisible(int idx, int zoneIdx, boolean checkTick) {
		if ((keyDurations[idx + 0] & 0x100) == 0
				&& (keyDurations[idx + 1] & 1 << zoneIdx) != 0
				&& (!checkTick || (keyDurations[idx + 2] & 1 << tick + 16) != 0)) {
			// Sprite groups 14 to 17 are alternatives. Mode 2 loads only the one matching
			// leftChoice, and mode 5 loads leftChoice and modeResult.
			if (lastSaveTick >= 14 && lastSaveTick <= 17) {
				if (2 == mode3 && lastSaveTick - 14 != leftChoice)
					return false;
				else if (5 == mode3 && lastSaveTick - 14 != leftChoice
						&& lastSaveTick - 14 != modeResult)
					return false;
			}
			return true;
		} else
			return false;
	}

	/**
	 * First call frees unneeded resources; each later call loads the next
	 * needed entry. Returns true once everything is loaded.
	 */
	static final boolean loadSections() {

		int zoneIdx = mode3;
		boolean checkTick = paused2;
		int k = tick;
		if (idleFrames == 0) {
			lastSaveTick = 0;
			imageIndex = 0;
			pendingSaves = 0;
			animationIndex = 0;
			errorCount = 0;
			int entry = 0;
			while (entry < readCursor) {
				int base = entry * 4;
				// Type codes in the low byte of word 0 are: 0 starts a sprite group, 1 continues
				// it, and 2 to 5 index imageData, tileData, frameData and levelData3 in entry
				// order. Bit 0x100 marks an entry as loaded.
				if ((keyDurations[base + 0] & 0xff) == 0) {
					int wantedParts = 0;
					int partEntry = entry;
					do {
						if (isEntrySkipped(partEntry * 4, zoneIdx, checkTick)) {
							if (sprites[lastSaveTick] != null
									&& sprites[lastSaveTick].frames != null)
								sprites[lastSaveTick].frames[partEntry - entry] = null;
							keyDurations[partEntry * 4 + 0] &= 0xff;
						} else if ((keyDurations[partEntry * 4 + 1] & 1 << zoneIdx) != 0
								&& (!checkTick || (keyDurations[partEntry * 4 + 2] & 1 << k + 16) != 0))
							wantedParts |= 1 << partEntry - entry;
						partEntry++;
					} while (partEntry < readCursor
							&& (keyDurations[partEntry * 4 + 0] & 0xff) == 1);
					if (sprites[lastSaveTick] != null && wantedParts == 0)
						sprites[lastSaveTick] = null;
					entry = partEntry;
					lastSaveTick++;
					continue;
				}
				if ((keyDurations[base + 0] & 0xff) == 2) {
					if (isEntrySkipped(base, zoneIdx, checkTick)) {
						imageData[imageIndex] = null;
						keyDurations[base + 0] &= 0xff;
					}
					entry++;
					imageIndex++;
					continue;
				}
				if ((keyDurations[base + 0] & 0xff) == 3) {
					if (isEntrySkipped(base, zoneIdx, checkTick)) {
						byteArrays[pendingSaves] = null;
						keyDurations[base + 0] &= 0xff;
					}
					entry++;
					pendingSaves++;
					continue;
				}
				if ((keyDurations[base + 0] & 0xff) == 4) {
					if (isEntrySkipped(base, zoneIdx, checkTick)) {
						frameData[animationIndex] = null;
						keyDurations[base + 0] &= 0xff;
					}
					entry++;
					animationIndex++;
					continue;
				}
				if ((keyDurations[base + 0] & 0xff) == 5) {
					if (isEntrySkipped(base, zoneIdx, checkTick)) {
						levelData3[errorCount] = null;
						keyDurations[base + 0] &= 0xff;
					}
					entry++;
					errorCount++;
				}
			}

			System.gc();
			lastSaveTick = 0;
			imageIndex = 0;
			pendingSaves = 0;
			animationIndex = 0;
			errorCount = 0;
			idleFrames++;
			return false;
		}
		int loadEntry;
		// Start from the entry saved by the previous call. Leaving the loop as soon as one section
		// is loaded spreads loading over many frames.
		boolean searching = (loadEntry = idleFrames - 1) < readCursor;
		while (searching) {
			int base = loadEntry * 4;
			if ((keyDurations[base + 0] & 0xff) == 0) {
				int zoneParts = 0;
				int newParts = 0;
				int groupEntry = loadEntry;
				do {
					if (isEntryVisible(groupEntry * 4, zoneIdx, checkTick)) {
						newParts |= 1 << groupEntry - loadEntry;
						keyDurations[groupEntry * 4 + 0] |= 0x100;
					}
					if ((keyDurations[groupEntry * 4 + 1] & 1 << zoneIdx) != 0)
						zoneParts |= 1 << groupEntry - loadEntry;
					groupEntry++;
				} while (groupEntry < readCursor
						&& (keyDurations[groupEntry * 4 + 0] & 0xff) == 1);
				if (newParts != 0) {
					loadSection(loadEntry, zoneParts, groupEntry);
					searching = false;
				}
				loadEntry = groupEntry;
				lastSaveTick++;
			} else {
				if (isEntryVisible(base, zoneIdx, checkTick)) {
					loadSection(loadEntry, 0, loadEntry + 1);
					keyDurations[base + 0] |= 0x100;
					searching = false;
				}
				loadEntry++;
				if ((keyDurations[base + 0] & 0xff) == 2)
					imageIndex++;
				else if ((keyDurations[base + 0] & 0xff) == 3)
					pendingSaves++;
				else if ((keyDurations[base + 0] & 0xff) == 4)
					animationIndex++;
				else if ((keyDurations[base + 0] & 0xff) == 5)
					errorCount++;
			}
			if (loadEntry >= readCursor)
				searching = false;
		}

		if (loadEntry < readCursor) {
			// Adding one keeps idleFrames above zero, so the free pass does not run again.
			idleFrames = loadEntry + 1;
			return false;
		} else {
			// currentFileIndex becomes -1 here, so the next load reopens its file.
			resetStream();
			loadingPending = false;
			return true;
		}
	}

	static final void loadSection(int entry, int partMask, int nextEntry) {
		boolean toFileEnd = false;
		// The length runs to the next entry's offset, or to fileOffsets of this file when this is
		// the last entry or the next offset is 0. For example, offsets 100 and 340 give 240 bytes.
		if (nextEntry == readCursor || keyDurations[nextEntry * 4 + 3] == 0)
			toFileEnd = true;
		int length;
		if (toFileEnd)
			length = fileOffsets[keyDurations[entry * 4 + 2] & 0xffff]
					- keyDurations[entry * 4 + 3];
		else
			length = keyDurations[nextEntry * 4 + 3] - keyDurations[entry * 4 + 3];
		try {
			if ((keyDurations[entry * 4 + 2] & 0xffff) != currentFileIndex) {
				currentFileIndex = keyDurations[entry * 4 + 2] & 0xffff;
				openResource((new StringBuffer()).append("/")
						.append(fileNames[currentFileIndex]).toString());
				// autoSave is the read position in the open file, so it restarts at 0 on each new
				// file.
				autoSave = 0;
			}
			if ((keyDurations[entry * 4 + 0] & 0xff) == 0) {
				if (sprites[lastSaveTick] != null)
					sprites[lastSaveTick] = null;
				sprites[lastSaveTick] = new Sprite();
				sprites[lastSaveTick].load(
						readChunk(keyDurations[entry * 4 + 3], length), 0);
				for (int part = 0; part < sprites[lastSaveTick].partCount; part++)
					if (5 != mode3 || lastSaveTick != 28 || leftChoice == part
							|| modeResult == part)
						if ((partMask & 1 << part) != 0)
							sprites[lastSaveTick].setPart(part, 0, -1, -1);

				sprites[lastSaveTick].finish();
			} else if ((keyDurations[entry * 4 + 0] & 0xff) == 2)
				imageData[imageIndex] = readChunk(keyDurations[entry * 4 + 3], length);
			else if ((keyDurations[entry * 4 + 0] & 0xff) == 3)
				byteArrays[pendingSaves] = readChunk(keyDurations[entry * 4 + 3], length);
			else if ((keyDurations[entry * 4 + 0] & 0xff) == 4) {
				int pos = 0;
				byte data[] = readChunk(keyDurations[entry * 4 + 3], length);
				// Frame block layout: one count byte, then for each frame a two-byte big-endian
				// length and its bytes. For example, 02 00 03 starts two frames, the first 3 bytes
				// long.
				frameData[animationIndex] = new byte[data[pos++]][];
				for (int frame = 0; frame < frameData[animationIndex].length; frame++) {
					frameData[animationIndex][frame] = new byte[((data[pos++] & 0xff) << 8)
							+ (data[pos++] & 0xff)];
					System.arraycopy(data, pos,
							frameData[animationIndex][frame], 0,
							frameData[animationIndex][frame].length);
					pos += frameData[animationIndex][frame].length;
				}

			} else if ((keyDurations[entry * 4 + 0] & 0xff) == 5) {
				int offset = 0;
				byte chunk[] = readChunk(keyDurations[entry * 4 + 3], length);
				// This block is little-endian, unlike frame blocks. A two-byte count comes first,
				// then four bytes per int. For example, 03 00 gives 3 ints.
				int count = chunk[offset++] & 0xff | (chunk[offset++] & 0xff) << 8;
				levelData3[errorCount] = new int[count];
				for (int idx = 0; idx < count; idx++)
					levelData3[errorCount][idx] = (chunk[offset++] & 0xff)
							| (chunk[offset++] & 0xff) << 8
							| (chunk[offset++] & 0xff) << 16
							| (chunk[offset++] & 0xff) << 24;

			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/** Skips forward to the given position in the open file and reads length bytes. */
	static final byte[] readChunk(int position, int length) throws Exception {
		// Streams only move forward. Entries of one file must be loaded in increasing offset
		// order, because a position behind autoSave is not sought back to.
		int gap = position - autoSave;
		if (gap > 0) {
			skipBytes(gap);
			autoSave += gap;
		}
		byte buffer[] = new byte[length];
		readBytes(buffer);
		autoSave += length;
		return buffer;
	}
	public static final void setLevelIndex(int level, int j) {
		setLevelIndex(level);
	}

	/** True while softKey (1 left, 2 right) is pressed this frame. */
	public static final boolean isSoftKeyPressed(int softKey) {
		return (pressedKeys & 0x800 << softKey) != 0;
	}

	/** The band behind the match result, the frames that frame the round banner. */
	public static final void drawResultPanel(Graphics g, int x, int y) {
		sprites[4].drawFrame(g, 4, x, y, 0, 0, 0);
		sprites[4].drawFrame(g, 5, x, y, 0, 0, 0);
	}

	/** Effects over the fighters: the match keeps no effect state, so there is nothing to draw. */
	public static final void drawEffects(Graphics g) {
	}
}

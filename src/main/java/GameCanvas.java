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
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	///////////////////////////////////////////////////////////////////////////
	//                                 FIELDS                                //
	///////////////////////////////////////////////////////////////////////////

	public static Random random = new Random();
	static boolean exiting;
	public static int[] COLORS = {836390, 16711680, 16765440, 255, 16494429, 16777215, 16777215, 16777215, 16777215,
			16777215};
	public static int[] noteTailFrames = {25, 31, 13, 19};
	public static int[] noteKeyMasks = {16388, 131328, 32784, 65600, 262176};
	public static int feedbackKind = -1;
	public static int feedbackFramesLeft = 0;
	public static byte[][] mazeMap;
	public static int campaignMenuPage;
	public static final int[] CHARACTER_SPRITES = {14, 15, 16, 17};
	public static final int[] animOffsets = {0, 0, 19, 0, 0, 0};
	public static final int[] promptKeyMasks = {16388, 131328, 32784, 65600, 262176};
	public static int loadingProgress;
	public static Sprite[] sprites = new Sprite[30];
	public static byte[][] dataTables = new byte[7][];
	public static byte[][] soundData = new byte[7][];
	public static byte[][][] levelLayouts = new byte[18][][];
	public static int[][] noteCharts = new int[9][];
	public static int zoneToLoad;
	public static int levelToLoad;
	public static boolean levelReload;
	public static boolean loadingPending;
	public static boolean showLoadingScreen;
	public static int playMode;
	public static boolean showPressKey = true;
	public static boolean cheatEnabled = false;
	public static int cheatStep = 0;
	public static int miniGameIndex;
	public static boolean dirty = false;
	public static int[] difficultyBestScores;
	public static int[] stageBestScores;
	public static int[] characterBestScores;
	public static int bestScoreRound = 0;
	public static byte campaignDifficulty;
	public static String statusText;
	public static int resultPage;
	public static boolean roundWon = false;
	public static int elapsedTicks;
	public static boolean levelWon;
	public static boolean levelLost;
	public static int resultTitleIndex;
	public static final int[] scoreThresholds = {200000, 250000, 300000, 350000, 400000, 500000};
	public static int currentStage;
	public static byte eventLevel;
	public static int eventIndex;
	public static int totalScore = 0;
	public static int totalVotes = 0;
	public static int stageVotes = 0;
	public static int stageMapTicks = 0;
	public static int[] maxLevels = {2, 2, 2, 2, 2, 2};
	public static int[] eventGameScreens = {7, 5, 6, 7, 5, 6, 7, 6, 6, 5, 7, 6};
	public static byte[] eventLevels = {1, 2, 3, 1, 2, 3, 1, 2, 3, 4, 5, 6, 4, 5, 6, 4, 5, 6, 4, 5, 6, 7, 8, 9, 1, 2, 3, 7, 8, 9,
			7, 8, 9, 7, 8, 9};
	public static byte[] finalEventLevels = {1, 2, 3, 2, 3, 4, 3, 4, 5, 4, 5, 6, 6, 7, 8, 7, 8, 9};
	public static int stageMapPage;
	public static int stageCursor;
	public static int[] neighborTable = {2, 2, 1, 5, 3, 3, 4, 0, 0, 0, 3, 5, 1, 1, 4, 2, 3, 3, 5, 1, 3, 3, 0, 4};
	public static int leftSoftKeyFrame;
	public static int rightSoftKeyFrame;
	public static int[] menuItems;
	public static int[] itemFlags;
	public static String[] itemLabels;
	public static int cursorIndex;
	public static int itemCount;
	public static int visibleRows;
	public static int firstVisibleRow;
	public static int unlockedItemsEnd;
	public static int itemPalette;
	public static int selectedItemPalette;
	public static int fontSize;
	public static int lives;
	public static int transitionTicks;
	public static long lastTimeMs;
	public static byte currentLevel;
	public static int previousState;
	public static int stateBeforePause;
	public static int state;
	public static int timeoutMs;
	public static int stateTimer;
	public static int animFrame;
	public static int levelGrade;
	public static int miniGameScreen;
	public static boolean altCharacter;
	public static int chosenCharacter;
	public static int profileScroll;
	public static int campaignCharacter;
	public static int opponentCharacter;
	public static int campaignRound;
	public static byte triesLeft;
	public static boolean rebuildPauseMenu;
	public static boolean quitConfirmShown;
	public static boolean exitConfirmShown;
	public static boolean restartConfirmShown;
	public static boolean pauseHelpShown;
	public static int outcomeTextIndex;
	public static boolean animationsFrozen;
	public static boolean levelStarting;
	public static short[] curveTable;
	public static int forcedLevelResult;
	public static int[] gradeScores;
	public static int[] gradeVotes;
	public static Player[] players;
	public static int currentPlayer;
	public static int lastMusic;
	public static int pausedMusic;
	public static boolean soundOn;
	public static String bannerText;
	public static int bannerWidth;
	public static int bannerStartY;
	public static int bannerEnd;
	public static int lineSpacing;
	public static int bannerGlyphHeight;
	public static int bannerScrollY;
	public static int bannerFirstLine;
	public static int bannerLineCount;
	public static int helpFontSprite;
	public static int aboutFontSprite;
	public static byte hardDifficultyState;
	public static byte[] stageStatus;
	public static byte[] freePlayStatus;
	public static byte[] counters3;
	public static byte dirtyFlag;
	public static byte moreGamesVisited;
	public static byte lastDifficulty;
	public static boolean unlockNoticePending;
	public static int unlockedGame;
	public static boolean titleMusicPending;
	public static int[] firstPlayedStage;
	public static Image rhythmBackground;
	public static Graphics rhythmBackgroundGraphics;
	public static Image mapBuffer;
	public static Graphics mapBufferGraphics;
	public static byte[][] mapLayers;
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
	public static long pausedMillis;
	public static long lastFrameMs;
	public static long frameStartMs;
	public static int initTicks;
	private static int introFrame;
	private static int introTicks;
	private static boolean launchHintDismissed;
	static int leaveTooltipX;
	public static int playerRise;
	public static int playerShiftX;
	public static int peakTimer;
	public static boolean playerRising;
	public static boolean landed;
	public static boolean playerAtPeak;
	public static final int[] blueStripeColors;
	public static final int[] yellowStripeColors;
	public static int colorIndex;
	public static int knockoutCountdown;
	public static int displayedRound;
	public static boolean drawHeader;
	public static boolean showUnlockNotice;
	public static boolean soundPromptKeysSet;
	public static final boolean[] disabledItems;
	public static boolean doubleScore;
	public static boolean showOverlay;
	public static boolean stageWon;
	public static Graphics screenGraphics;
	public static int runFlags;
	public static long frameStartMillis;
	public static long frameEndMillis;
	public static long frameTimeMillis;
	public static int[] cheatSequence;
	public static int cheatIndex;
	public static boolean cheatToggle;
	public static int frameCount;
	public static int screenQueueHead;
	public static int screenQueueTail;
	public static boolean screenChangePending;
	public static boolean screenInitPending;
	public static int[] screenQueue;
	public static int currentKeys;
	public static int pressedKeys;
	public static int liveHeldKeys;
	public static int heldKeys;
	public static int newlyReleasedKeys;
	public static boolean forceRedraw;
	public static boolean drawDirty;
	public static boolean secondRedrawPending;
	public static int[] gameData;
	public static boolean[] specialReady;
	public static int cacheHits;
	public static int keyDelay;
	public static boolean appSuspended;
	private String errorText = "";
	public static int shakeX;
	public static int shakeY;
	public static int frameRate;
	static DataInputStream dataStream;
	static String[] fileNames = null;
	static int[] fileSizes = null;
	static int[] resourceEntries = null;
	static int resourceEntryCount = 0;
	static int currentFileIndex;
	static int sectionLoadStep;
	static int streamPosition;
	static int spriteLoadIndex;
	static int soundDataIndex;
	static int dataTableIndex;
	static int levelLayoutIndex;
	static int noteChartIndex;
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
		forcedLevelResult = 0;
		gradeScores = new int[]{0, 1500000, 2500000, 3500000, 4500000, 5000000};
		gradeVotes = new int[]{5000, 25000, 50000, 100000, 150000, 200000};
		players = new Player[7];
		currentPlayer = -1;
		lastMusic = -1;
		pausedMusic = -1;
		helpFontSprite = 1;
		aboutFontSprite = 1;
		moreGamesVisited = 0;
		lastDifficulty = 0;
		unlockNoticePending = false;
		titleMusicPending = false;
		initTicks = 0;
		leaveTooltipX = 0;
		playerRise = 0;
		playerShiftX = 0;
		peakTimer = 0;
		playerRising = true;
		landed = false;
		playerAtPeak = false;
		blueStripeColors = new int[]{15597055, 14089215, 13367807, 12646655, 6156031, 6877183, 2807273, 9762047, 3859961, 1754585,
				3333617, 7598335, 5434879, 2280929, 11204351};
		yellowStripeColors = new int[]{14414950, 13954881, 15332407, 15790627, 15918627, 15656544, 16508503, 16377792, 16377792,
				16579970, 16447908, 14744238, 15530888, 16702091, 16182179};
		colorIndex = 0;
		drawHeader = true;
		showUnlockNotice = true;
		soundPromptKeysSet = false;
		disabledItems = new boolean[]{false, false, false, false, false, false, true, true, true, false, false, true};
		doubleScore = false;
		showOverlay = false;
		cheatSequence = new int[]{1024, 8, 128, 128};
		cheatIndex = 0;
		cheatToggle = false;
		cacheHits = 0;
		keyDelay = 0;
		frameRate = 12;
		currentFileIndex = -1;
		sectionLoadStep = 1;
		streamPosition = 0;
		spriteLoadIndex = 0;
		soundDataIndex = 0;
		dataTableIndex = 0;
		levelLayoutIndex = 0;
		noteChartIndex = 0;
	}

	/**
	 * Sets the two frames shown at the bottom of the screen.
	 */
	public static final void setSoftKeys(int leftFrame, int rightFrame) {
		// Skips the assignment when both frames are already set.
		if(leftSoftKeyFrame == leftFrame && rightSoftKeyFrame == rightFrame)
			return;

		leftSoftKeyFrame = leftFrame;
		rightSoftKeyFrame = rightFrame;
	}

	/**
	 * Paints the two bottom frames set by setSoftKeys; -1 hides a frame.
	 */
	public static final void drawSoftKeys(Graphics g, boolean hidden)
	{
		// The frames sit at x 1 and x 120 on the bottom line of the 128x160 screen.
		if (leftSoftKeyFrame > -1) {
			sprites[3].drawFrame(g, leftSoftKeyFrame, 1, 151, 0, 0, 0);
		}
		if (rightSoftKeyFrame > -1) {
			sprites[3].drawFrame(g, rightSoftKeyFrame, 120, 151, 0, 0, 0);
		}
	}

	public static final int sine(int degrees) {
		// Java's % keeps the sign of the dividend, so -30 % 360 is -30 and must be shifted to 330.
		// Any int, including values beyond ±360, ends up in 0..359.
		if ((degrees %= 360) < 0) {
			degrees += 360;
		}
		// dataTables[0] holds 91 big-endian 16-bit entries (182 bytes) for 0..90 degrees, two
		// bytes per degree. Other angles are mirrored onto that range. The result is positive for
		// 0..90 and 271..359 and negative for 91..270. The (short) cast sign-extends the 16-bit
		// value.
		if (degrees <= 90) {
			return (short)( ((dataTables[0][degrees<<1]&255) << 8) |
				(dataTables[0][ (degrees<<1) + 1]&255) );
		} else if (degrees <= 180) {
			return -(short)( ((dataTables[0][ (180-degrees)<<1]&255) << 8) |
				(dataTables[0][ ((180-degrees)<<1) + 1]&255) );
		} else if (degrees <= 270) {
			return -(short)( ((dataTables[0][ (degrees-180)<<1]&255) << 8) |
				(dataTables[0][ ((degrees-180)<<1) + 1]&255) );
		} else {
			return (short)( ((dataTables[0][ (360-degrees)<<1]&255) << 8) |
				(dataTables[0][ ((360-degrees)<<1) + 1]&255) );
		}
	}

	public static final void initMenu(
		int rows, int highlightColor, int textColor)
	{
		// The old arrays are dropped and collected before the new ones are allocated. A visibleRows of
		// zero or less, or one not below the item count, shows the whole list without scrolling.
		clearMenu();

		menuItems = new int[MAX_MENU_ITEMS];
		itemFlags = new int[MAX_MENU_ITEMS];
		itemLabels = new String[MAX_MENU_ITEMS];
		cursorIndex = 0;
		itemCount = 0;
		visibleRows = rows;
		firstVisibleRow = 0;
		// itemPalette holds the normal text color and selectedItemPalette the highlight color for the selected
		// row.
		itemPalette = textColor;
		selectedItemPalette = highlightColor;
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
			// unlockedItemsEnd ends up as one past the last item whose flag is not 1. selectPrevious uses
			// unlockedItemsEnd-1 as the last item when the cursor wraps to the end.
			unlockedItemsEnd = itemCount;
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
			if (visibleRows > 0 && visibleRows < itemCount) {
				// wenn das letzte item der liste ausgewählt wird, springe
				// direkt zum listenende
				if (cursorIndex==unlockedItemsEnd-1) {
					firstVisibleRow = unlockedItemsEnd-visibleRows;
				} else if (cursorIndex < firstVisibleRow+1) {
					firstVisibleRow = cursorIndex-1;
				}
				if (firstVisibleRow < 0) {
					firstVisibleRow = 0;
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
			if (visibleRows > 0 && visibleRows < itemCount) {
				// wenn das erste item der liste ausgewählt wird, springe
				// direkt zum listenanfang
				if (cursorIndex == 0) {
					firstVisibleRow = 0;
				} else if (cursorIndex > firstVisibleRow+visibleRows-2) {
					firstVisibleRow = cursorIndex-visibleRows+2;
				}
				// Stops the window from running past the end. It always shows visibleRows real items.
				if (firstVisibleRow > itemCount-visibleRows) {
					firstVisibleRow = itemCount-visibleRows;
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
		if (visibleRows > 0 && visibleRows < itemCount) {
			count = visibleRows;
		}

		// Centers the visible rows on y. With count 3 and distance 14, rows land at y-14, y and
		// y+14.
		int offset = -(count-1)*distance / 2;
		if (visibleRows > 0 && visibleRows < itemCount) {
			// scroll arrows above and below the list
			sprites[6].drawFrame(g, 3, 64, y+count*distance/2, 0, 0, 0);
			sprites[6].drawFrame(g, 2, 64, y-count*distance/2, 0, 0, 0);
		}
		// Draws only the window starting at firstVisibleRow. Without scrolling, firstVisibleRow stays 0 and all
		// items are drawn.
		for (int i = firstVisibleRow; i < firstVisibleRow+count; i++) {
			if (i == cursorIndex) {
				fontSprite.setPalette(selectedItemPalette);
			} else if (itemFlags[i] == 3) {
				fontSprite.setPalette(2);
			} else {
				fontSprite.setPalette(itemPalette);
			}
			fontSprite.measure(itemLabels[i]);
			if (i== firstVisibleRow+2 && screenQueue[screenQueueHead] == 57) {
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
				sprites[9].updateAnimation(396, animationsFrozen);
			} else if (itemFlags[i] == 1) {
				sprites[10].drawFrame(g, 1,
					cx + Sprite.measuredWidth/2 + 10,
					y + offset, 0, 0, 0);
			} else if (itemFlags[i] == 3 && moreGamesVisited == 0) {
				sprites[9].drawAnimation(g, 396,
					cx - Sprite.measuredWidth/2 - 0 + 85,
					y + offset, 0, 0, 0);
				sprites[9].updateAnimation(396, animationsFrozen);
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

	public static final void drawScreenBackground(Graphics g)
	{
		drawBackground(true);
	}

	public static final void drawBanner(Graphics g, int bandY, int bandHeight, boolean simpler)
	{
		// Clips to the band so the background redraw touches only it. A 2 px black line is drawn
		// at its top and bottom edges, and then the full-screen clip is restored.
		g.setClip(0, bandY, 128, bandHeight);
		drawScreenBackground(g);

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
					if (playMode == 0 && currentLevel / 3 == 2) {
						updateFreePlayStatus(campaignDifficulty, miniGameScreen - 5, triesLeft);
						setLevelGrade(5);
					}
					endLevel(true);
					forcedLevelResult = 1;
				} else if (cheatEnabled && (pressedKeys & 0x400) != 0) {
					endLevel(false);
					forcedLevelResult = 2;
				}
				break;
			default:
				break;
		}

		switch (state) {
			case 6:
				transitionTicks ++;
				// The actions are queued on tick 10; state 8 or 9 follows on tick 20. Whether
				// timeoutMs is zero decides between the two.
				if (transitionTicks == 10) {
					setSoftKeys(-1, -1);
					enqueueScreen(miniGameScreen);
					requestNextScreen();
				} else if (transitionTicks >= 20) {
					if (timeoutMs != 0) {
						state = 8;
					} else {
						state = 9;
					}
				}
				break;

			case 7:
				setSoftKeys(2, -1);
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
						liveHeldKeys = 0;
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
					if (playMode == 0) {
						updateFreePlayStatus(campaignDifficulty, miniGameScreen - 5, triesLeft);
					}
					transitionTicks = 0;
					state = 12;
					currentKeys = 0;
					liveHeldKeys = 0;
					pressedKeys = 0;
					heldKeys = 0;
				}
				lastTimeMs = System.currentTimeMillis();
				break;
				
			case 12:
				stopSound();
				transitionTicks ++;
				if (transitionTicks == 10) {
					timeoutMs = 0;
					if (!isFinalWin() && levelWon) {
						zoneToLoad = 2 + miniGameScreen - 5;
						levelReload = true;
						levelToLoad = currentLevel + (playMode == 0 ? 0 : 1);
						loadingPending = true;
						enqueueScreen(0);
					}
					
					enqueueScreen(51);
					requestNextScreen();
					previousState = state;
					setSoftKeys(-1, -1);
					
				} else if (transitionTicks >= 20) {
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
							closePauseMenu();
							break;

						case 1:
							initMenu(-1, 1, 0);
							addItem(texts[35], 12, true);
							addItem(texts[36], 13, true);
							cursorIndex = 1;
							restartConfirmShown = true;
							break;

						case 2:
							// The label is updated in place, so the menu does not need rebuilding.
							soundOn = !soundOn;
							playSound(2, 0);
							itemLabels[cursorIndex] = soundOn ? texts[28] : texts[29];
							break;

						case 5:
							if (!pauseHelpShown) {
								pauseHelpShown = true;
								setSoftKeys(-1, 1);
								forceRedraw = true;
							}
							break;

						case 6:
							initMenu(-1, 1, 0);
							addItem(texts[35], 7, true);
							addItem(texts[36], 8, true);
							cursorIndex = 1;
							quitConfirmShown = true;
							break;

						case 7:
							timeoutMs = 0;
							if (dirty) {
							    dirty = false;
							} 
							zoneToLoad = 1;
							levelReload = false;
							levelToLoad = currentLevel;
							enqueueScreen(0);
							enqueueScreen(2);
							requestNextScreen();
							animationsFrozen = false;
							break;

						case 8:
							quitConfirmShown = false;
							rebuildPauseMenu = true;
							break;

						case 9:
							initMenu(-1, 1, 0);
							addItem(texts[35], 10, true);
							addItem(texts[36], 11, true);
							cursorIndex = 1;
							exitConfirmShown = true;
							break;

						case 10:
							runFlags ^= 1;
							break;

						case 11:
							exitConfirmShown = false;
							rebuildPauseMenu = true;
							break;

						case 12:
							dispatchScreen(0);
							// Resuming goes back to the countdown if time is left. Otherwise it
							// enters state 7 with transitionTicks 11, so state 6 skips its tick-10
							// actions.
							if (timeoutMs != 0) {
								state = 8;
							} else {
								state = 7;
								transitionTicks = 11;
							}
							animationsFrozen = false;
							restartConfirmShown = false;
							setSoftKeys(2, -1);
							break;

						case 13:
							restartConfirmShown = false;
							rebuildPauseMenu = true;
							break;

						default:
							break;
					}
					
				} else if ((pressedKeys & 0x2000) != 0) {
					if (pauseHelpShown) {
						pauseHelpShown = false;
						rebuildPauseMenu = true;
						setSoftKeys(0, 1);
					} else if (restartConfirmShown) {
						restartConfirmShown = false;
						rebuildPauseMenu = true;
					} else if (quitConfirmShown) {
						quitConfirmShown = false;
						rebuildPauseMenu = true;
					} else if (exitConfirmShown) {
						exitConfirmShown = false;
						rebuildPauseMenu = true;
					} else {
						closePauseMenu();
					}
				} else if ((pressedKeys & 0x20100) != 0 && !pauseHelpShown) {
					selectNext();
				} else if ((pressedKeys & 0x4004) != 0 && !pauseHelpShown) {
					selectPrevious();
				}
				// Input is cleared on every menu tick, so one press triggers exactly one action,
				// even while a key stays held.
				currentKeys = 0;
				liveHeldKeys = 0;
				pressedKeys = 0;
				heldKeys = 0;
				liveHeldKeys = 0;
				currentKeys = 0;
				break;

			default:
				break;
		}

		// Every state's tick ends here, so the next tick's elapsed-time check in state 8 measures
		// exactly one tick gap.
		lastTimeMs = System.currentTimeMillis();

		// The menu key opens the pause menu from any state except 11, 16, 17 and 18. It is also
		// ignored on the tick where state 6 or 12 queues its actions (transitionTicks 10), so those
		// actions are never skipped. stateBeforePause and lastMusic record what to return to.
		if ((pressedKeys & 0x1000) != 0 && state != 17 &&
			state != 16 && state != 18 && 
			(state != 12 || transitionTicks != 10) && 
			(state != 6 || transitionTicks != 10) &&
			state != 11)
		{
			setSoftKeys(0, 1);
			stateBeforePause = state;
			state = 17;
			pausedMillis = 0L;
			animationsFrozen = true;
			rebuildPauseMenu = true;
			forceRedraw = true;
			lastMusic = currentPlayer;
			stopSound();
			lastFrameMs = System.currentTimeMillis();
			currentKeys = 0;
			liveHeldKeys = 0;
			pressedKeys = 0;
			heldKeys = 0;
			frameRate = 12;
		}

		// This rebuilds the main pause menu and closes every sub-dialog. Item 1 is offered only
		// while screenQueue[screenQueueHead] is 5..8 and the menu was not opened from state 6, 10 or
		// 12.
		if (rebuildPauseMenu) {
			initMenu(-1, 1, 0);
			addItem(texts[26], 0, true);
			addItem(soundOn ? texts[28] : texts[29], 2, true);
			addItem(texts[13], 5, true);
			if (screenQueue[screenQueueHead] >= 5 && screenQueue[screenQueueHead] <= 8 &&
				stateBeforePause != 10 && stateBeforePause != 12 && stateBeforePause != 6)
			{
				addItem(texts[33], 1, true);
			}
			addItem(texts[34], 6, true);
			addItem(texts[15], 9, true);

			pauseHelpShown = false;
			restartConfirmShown = false;
			quitConfirmShown = false;
			exitConfirmShown = false;
			rebuildPauseMenu = false;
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
				int textIndex = levelWon ?
					(playMode == 2 ? 69 : 70) : 71;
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
					sprites[1].setPalette(levelWon ? 1 : 0);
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
					sprites[1].drawTextBox(g, texts[outcomeTextIndex], 64, 100,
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
				if (pauseHelpShown) {
					// miniGameScreen - 5 selects one of the consecutive title and description texts.
					sprites[1].drawString(g, "^1" + texts[96 + miniGameScreen - 5],
						64, 45, Graphics.HCENTER|Graphics.VCENTER);
					Sprite.lineGap = 4;
					sprites[2].drawTextBox(g, texts[100 + miniGameScreen - 5],
						64, 80, 118,
						-1, -1, Graphics.HCENTER|Graphics.VCENTER, 0, true);
				} else if (restartConfirmShown) {
					sprites[1].drawTextBox(g, texts[39], 64, 54,128,
						-1,-1, Graphics.HCENTER|Graphics.TOP, 0, true);
					drawMenu(g, sprites[1], 64, 95, 14);
				} else if (quitConfirmShown) {
					sprites[1].drawTextBox(g, texts[37], 64, 54,128,
						-1,-1, Graphics.HCENTER|Graphics.TOP, 0, true);
					drawMenu(g, sprites[1], 64, 95, 14);
				} else if (exitConfirmShown) {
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
		drawSoftKeys(g, false);
	}

    public static final boolean isFinalWin ()
    {
        // True only when levelWon is set and either playMode is 0, or playMode is 1 at currentLevel 8.
        if (levelWon && (playMode == 0 || (playMode == 1 && currentLevel == 8))) return true;
        return false;
    }

    public static final void closePauseMenu ()
    {
        setSoftKeys(2, -1);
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
        state = stateBeforePause;
        animationsFrozen = false;
        pausedMillis += System.currentTimeMillis() - lastFrameMs;
        if (state == 9)
        {
            if (screenQueue[screenQueueHead] == 8)
            {
                // The cast keeps the low 32 bits of the millisecond clock, so only differences
                // between such stamps are meaningful.
                gameData[9] = (int)(System.currentTimeMillis());
            }
        }
    }

    public static final void drawStatus (Graphics g)
    {
        drawMessage(g, texts[96 + miniGameIndex]);
        sprites[2].setPalette(0);
        if (playMode == 0)
        {
            sprites[1].setPalette(0);
            sprites[1].drawString(g, "" + texts[53 + currentStage], 64, 26, Graphics.VCENTER | Graphics.HCENTER);
            // The stage number is shown 1-based, out of 3.
            sprites[1].drawString(g, "" + texts[84] + " " + (eventIndex + 1) + " / 3", 64, 48, Graphics.VCENTER | Graphics.HCENTER);
        }
        else
        {
            if (playMode == 1)
            {
                sprites[1].drawString(g, "" + texts[45] + " " + (currentLevel + 1), 64, 26, Graphics.VCENTER | Graphics.HCENTER);
            }
        }

        sprites[2].setPalette(0);
    }

    public static final void setBackgroundColor (Graphics g, int x, int y)
    {
        g.setColor(0xf4f272);
    }

    public static final void endLevel (boolean won)
    {
        animFrame = 0;
        state = 10;
        // levelWon and levelLost are always opposite after this. Sound 4 plays when won is true, 5
        // otherwise.
        levelWon = won;
        levelLost = !won;
        stopSound();
        playSound(levelWon ? 4 : 5, 0);
    }

    public static final void setLevelGrade (int i)
    {
        if (i < 5)
        {
            i = 5;
        }
        else
        {
            if (i > 10) i = 10;
        }
        // Clamps i into 5..10, so levelGrade stays in 0..5. getGradeVotes, getGradeScore, the grade
        // letter and texts[120 + levelGrade] rely on that range.
        levelGrade = i - 5;
    }

    public static final int getGradeVotes ()
    {
        return gradeVotes[levelGrade];
    }

    public static final int getGradeScore ()
    {
        return gradeScores[levelGrade];
    }

    public static final void drawLevelInfo (Graphics g, int x, int y)
    {
        int textLength;
        String grade = "";

        // Grade letter: F, then E..B, then A+
        if (levelGrade == 0)
        {
            grade = "F";
        }
        else
        {
            if (levelGrade == 5)
            {
                grade = "A+";
            }
            else
            {
                // levelGrade 1 gives 'D' and 4 gives 'A', so indices 0..5 read F, D, C, B, A, A+.
                grade = "" + ((char)(0x45 - levelGrade));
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
            textLength = texts[120 + levelGrade].length();
            // The same reveal from tick 85. texts[120..125] hold one line per levelGrade.
            sprites[1].drawString(g, elapsedTicks >= 85 + textLength ? texts[120 + levelGrade] : texts[120 + levelGrade].substring(0, elapsedTicks - 85), x, y + 18, Graphics.VCENTER | Graphics.LEFT);
        }
    }

    public static final void beginLevel (int i, byte level)
    {
        levelWon = false;
        levelLost = false;
        levelStarting = true;
        if (playMode == 0)
        {
            // Play mode 0 always starts eventLevel and ignores level.
            currentLevel = eventLevel;
        }
        else
        {
            currentLevel = level;
        }

        triesLeft = 3;
        // The zone is i - 3. Example: i = 5 gives 2.
        zoneToLoad = 2 + i - 5;
        levelReload = false;
        levelToLoad = currentLevel;
        enqueueScreen(0);
        miniGameScreen = i;
        enqueueScreen(51);
        requestNextScreen();
    }

    public static final void loadSounds ()
    {
        int i;
        try
        {
            for (i = 0; i < soundData.length; i++)
            {
                // Only slots with data and no player yet are filled, so a repeat call leaves
                // existing players in place. Data shorter than 4 bytes throws into the outer
                // catch, which also ends the loop for all later slots.
                if (soundData[i] != null && players[i] == null)
                {
                    // Pick the content type from the file header: "MThd" is MIDI, "RIFF" is WAV
                    if (soundData[i][0] == 77 && soundData[i][1] == 84 && soundData[i][2] == 104 && soundData[i][3] == 100)
                    {
                        players[i] = Manager.createPlayer(new ByteArrayInputStream(soundData[i]), "audio/midi");
                    }
                    else
                    {
                        if (soundData[i][0] == 82 && soundData[i][1] == 73 && soundData[i][2] == 70 && soundData[i][3] == 70)
                        {
                            players[i] = Manager.createPlayer(new ByteArrayInputStream(soundData[i]), "audio/x-wav");
                        }
                        else
                        {
                            // Any other header is opened as AMR.
                            players[i] = Manager.createPlayer(new ByteArrayInputStream(soundData[i]), "audio/amr");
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
        bannerStartY = height;
        bannerFirstLine = 0;
        bannerScrollY = height;
        bannerGlyphHeight = sprites[fontIndex].getGlyphHeight(33);
        lineSpacing = Sprite.lineGap + bannerGlyphHeight;
        // Visible line count. Example: height = 100 with lineSpacing 16 gives 100 / 16 + 2 = 8.
        bannerLineCount = height / lineSpacing + 2;
        bannerEnd = height + sprites[fontIndex].drawTextBox(null, bannerText, 0, 0, width, -1, -1, Graphics.TOP | Graphics.LEFT, 1, true);
    }

    public static final boolean scrollBanner (int delta)
    {
        boolean atEnd = false;
        // Scrolling back applies only while the offset is negative. On crossing zero it steps back
        // one line.
        if (delta < 0 && bannerScrollY < 0)
        {
            bannerScrollY -= delta;
            if (bannerScrollY >= 0)
            {
                bannerScrollY -= lineSpacing;
                bannerFirstLine--;
            }
        }
        else
        {
            bannerScrollY -= delta;
            // Once the top line has scrolled fully out, the offset moves back one line and the
            // first drawn line advances. This keeps bannerScrollY within one line of zero.
            if (bannerScrollY < -lineSpacing)
            {
                bannerScrollY += lineSpacing;
                bannerFirstLine++;
                // Signals the end once the first drawn line plus the visible count passes
                // bannerEnd in lines plus 2.
                if (bannerFirstLine + bannerLineCount > bannerEnd / lineSpacing + 2) atEnd = true;
            }
        }

        return atEnd;
    }

    public static final void drawBanner (Graphics g, int i, int i2, int fontIndex)
    {
        sprites[fontIndex].setPalette(0);
        sprites[fontIndex].drawTextBox(g, bannerText, 64, bannerScrollY, bannerWidth, bannerFirstLine, bannerLineCount, Graphics.TOP | Graphics.HCENTER, 2, false);
    }

    public static final void clearBanner ()
    {
        bannerText = null;
        Sprite.lineGap = 1;
        System.gc();
    }

    public static final void allocateSaveArrays ()
    {
        stageStatus = new byte[6];
        freePlayStatus = new byte[4];
        firstPlayedStage = new int[4];
        counters3 = new byte[3];
        difficultyBestScores = new int[18];
        stageBestScores = new int[24];
        characterBestScores = new int[8];
    }

    /**
     * Writes a fixed 230-byte layout: three flag bytes, three option bytes, totalVotes,
     * stageStatus, freePlayStatus, firstPlayedStage, counters3, then difficultyBestScores,
     * stageBestScores and characterBestScores as 4-byte values, then dirtyFlag, hardDifficultyState
     * and cacheHits. readSaveData reads the same offsets, so the two must change together, and the
     * buffer must hold at least 230 bytes.
     */
    public static final void writeSaveData (byte[] bData)
    {
        int offset = 0;
        bData[offset++] = moreGamesVisited;
        bData[offset++] = lastDifficulty;
        bData[offset++] = campaignDifficulty;
        if (playMode == 0)
        {
            bData[offset++] = (byte)campaignCharacter;
            bData[offset++] = (byte)campaignRound;
            bData[offset++] = (byte)(altCharacter ? 1 : 0);
        }
        else
        {
            // Skipping keeps every later offset fixed. The three bytes keep whatever the buffer
            // held: saveRecordStore reads the stored record into it first.
            offset += 3;
        }

        // Integers are stored big-endian
        bData[offset++] = (byte)((totalVotes & 0xff000000) >> 24);
        bData[offset++] = (byte)((totalVotes & 0xff0000) >> 16);
        bData[offset++] = (byte)((totalVotes & 0xff00) >> 8);
        bData[offset++] = (byte)(totalVotes & 0xff);
        for (int j = 0; j < 6; j++)
        {
            bData[offset++] = stageStatus[j];
        }

        for (int j = 0; j < 4; j++)
        {
            bData[offset++] = freePlayStatus[j];
        }

        for (int j = 0; j < 4; j++)
        {
            // Only the low byte is kept, so values in 0..255 come back unchanged and -1 comes back
            // as 255.
            bData[offset++] = (byte)(firstPlayedStage[j] & 0xff);
        }

        for (int j = 0; j < 3; j++)
        {
            bData[offset++] = counters3[j];
        }

        for (int j = 0; j < 18; j++)
        {
            bData[offset++] = (byte)((difficultyBestScores[j] & 0xff000000) >> 24);
            bData[offset++] = (byte)((difficultyBestScores[j] & 0xff0000) >> 16);
            bData[offset++] = (byte)((difficultyBestScores[j] & 0xff00) >> 8);
            bData[offset++] = (byte)(difficultyBestScores[j] & 0xff);
        }

        for (int j = 0; j < 24; j++)
        {
            bData[offset++] = (byte)((stageBestScores[j] & 0xff000000) >> 24);
            bData[offset++] = (byte)((stageBestScores[j] & 0xff0000) >> 16);
            bData[offset++] = (byte)((stageBestScores[j] & 0xff00) >> 8);
            bData[offset++] = (byte)(stageBestScores[j] & 0xff);
        }

        for (int j = 0; j < 8; j++)
        {
            bData[offset++] = (byte)((characterBestScores[j] & 0xff000000) >> 24);
            bData[offset++] = (byte)((characterBestScores[j] & 0xff0000) >> 16);
            bData[offset++] = (byte)((characterBestScores[j] & 0xff00) >> 8);
            bData[offset++] = (byte)(characterBestScores[j] & 0xff);
        }

        bData[offset++] = dirtyFlag;
        bData[offset++] = hardDifficultyState;
        // A single byte: readSaveData sign-extends it, so a cacheHits value above 127 reads back
        // negative.
        bData[offset] = (byte)cacheHits;
    }

    public static final void readSaveData (byte[] bData)
    {
        int offset = 0;
        moreGamesVisited = bData[offset++];
        lastDifficulty = bData[offset++];
        campaignDifficulty = bData[offset++];
        // Bytes sign-extend into the int fields, so a stored -1 reads back as -1.
        campaignCharacter = bData[offset++];
        campaignRound = bData[offset++];
        altCharacter = bData[offset++] == 1;
        totalVotes = ((bData[offset] & 0xff) << 24) |
                 ((bData[offset + 1] & 0xff) << 16) |
                 ((bData[offset + 2] & 0xff) << 8) |
                 (bData[offset + 3] & 0xff);
        offset += 4;
        for (int j = 0; j < 6; j++)
        {
            stageStatus[j] = bData[offset++];
        }

        for (int j = 0; j < 4; j++)
        {
            freePlayStatus[j] = bData[offset++];
        }

        for (int j = 0; j < 4; j++)
        {
            firstPlayedStage[j] = (bData[offset++] & 0xff);
        }

        for (int j = 0; j < 3; j++)
        {
            counters3[j] = bData[offset++];
        }

        for (int j = 0; j < 18; j++)
        {
            difficultyBestScores[j] =
                ((bData[offset] & 0xff) << 24) |
                ((bData[offset + 1] & 0xff) << 16) |
                ((bData[offset + 2] & 0xff) << 8) |
                (bData[offset + 3] & 0xff);
            offset += 4;
        }

        for (int j = 0; j < 24; j++)
        {
            stageBestScores[j] =
                ((bData[offset] & 0xff) << 24) |
                ((bData[offset + 1] & 0xff) << 16) |
                ((bData[offset + 2] & 0xff) << 8) |
                (bData[offset + 3] & 0xff);
            offset += 4;
        }

        for (int j = 0; j < 8; j++)
        {
            characterBestScores[j] =
                ((bData[offset] & 0xff) << 24) |
                ((bData[offset + 1] & 0xff) << 16) |
                ((bData[offset + 2] & 0xff) << 8) |
                (bData[offset + 3] & 0xff);
            offset += 4;
        }


        dirtyFlag = bData[offset++];
        hardDifficultyState = bData[offset++];
        cacheHits = bData[offset];
    }

    public static final void resetSaveData ()
    {
        lastDifficulty = 0;
        // Defaults: stageStatus all -2 except slot 0 at -1, freePlayStatus -2, firstPlayedStage -1 and
        // counters3 1. The closing saveRecordStore writes them out at once.
        campaignDifficulty = -1;
        campaignCharacter = -1;
        campaignRound = -1;
        altCharacter = false;
        totalScore = 0;
        totalVotes = 0;
        int j = 0;
        for (j = 0; j < 6; j++)
        {
            stageStatus[j] = -2;
        }

        stageStatus[0] = -1;
        for (j = 0; j < 4; j++)
        {
            freePlayStatus[j] = -2;
        }

        for (j = 0; j < 4; j++)
        {
            firstPlayedStage[j] = -1;
        }

        for (j = 0; j < 3; j++)
        {
            counters3[j] = 1;
        }

        for (j = 0; j < 18; j++)
        {
            difficultyBestScores[j] = 0;
        }

        for (j = 0; j < 24; j++)
        {
            stageBestScores[j] = 0;
        }

        for (j = 0; j < 8; j++)
        {
            characterBestScores[j] = 0;
        }

        dirtyFlag = 0;
        hardDifficultyState = 0;
        saveRecordStore();
    }

    public static final void resetProgress ()
    {
        lastDifficulty = 0;
        campaignDifficulty = -1;
        campaignCharacter = -1;
        campaignRound = -1;
        altCharacter = false;
        totalScore = 0;
        totalVotes = 0;
        currentStage = 0;
        for (int j = 0; j < 6; j++)
        {
            stageStatus[j] = -2;
        }

        for (int j = 0; j < 24; j++)
        {
            stageBestScores[j] = 0;
        }

        // Slot 0 restarts at 0 here rather than -1. freePlayStatus, firstPlayedStage, counters3,
        // difficultyBestScores and characterBestScores are kept.
        stageStatus[0] = (byte)(0);
        saveRecordStore();
    }

    public static final void resetPartial ()
    {
        currentStage = 0;
        lastDifficulty = 0;
        totalScore = 0;
        totalVotes = 0;
        for (int i = 0; i < 6; i++)
        {
            stageStatus[i] = -2;
        }

        // Only the stage, lastDifficulty, scores and stageStatus change. Everything else is kept.
        stageStatus[0] = 0;
        saveRecordStore();
    }

    public static final void updateFreePlayStatus (int i, int slot, int newValue)
    {
        // Any negative slot sets dirtyFlag.
        if (freePlayStatus[slot] < 0 && freePlayStatus[slot] < 0 && freePlayStatus[slot] < 0)
        {
            dirtyFlag = 1;
        }

        unlockNoticePending = false;
        // Per slot: -2 becomes -4 and records the current stage. -4 becomes -1, with unlockNoticePending
        // and unlockedGame set, once the stage differs. A non-negative value takes newValue. -1 and other
        // negatives stay as they are.
        if (freePlayStatus[slot] == -2)
        {
            freePlayStatus[slot] = -4;
            firstPlayedStage[slot] = currentStage;
        }
        else
        {
            if (freePlayStatus[slot] == -4)
            {
                if (currentStage != firstPlayedStage[slot])
                {
                    unlockNoticePending = true;
                    unlockedGame = slot;
                    freePlayStatus[slot] = -1;
                }
            }
            else
            {
                if (freePlayStatus[slot] > -1)
                {
                    freePlayStatus[slot] = (byte)newValue;
                }
            }
        }

        // Every call saves at once.
        saveRecordStore();
    }

    public static final boolean isFreePlayUnlocked ()
    {
        // False only when every slot is below -1, meaning none has reached -1 or a stored value.
        if (freePlayStatus[0] < -1 && freePlayStatus[1] < -1 && freePlayStatus[2] < -1 && freePlayStatus[3] < -1)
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
            // bitIndex counts shifts and bitsSeen counts the set bits seen. The loop stops right
            // after the chosen-th set bit, leaving bitIndex at its position. Example: bits = 0b1010
            // with chosen = 1 gives 3.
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
        Sprite.lineGap = 4;
        int boxWidth;
        // A result of 1 sizes the box to the measured text, otherwise to the full width maxWidth,
        // plus 6 either way.
        if (sprites[fontIndex].drawTextBox(null, text, 0, 0, maxWidth, -1, -1, Graphics.TOP | Graphics.LEFT, 3, true) == 1)
        {
            sprites[fontIndex].measure(text);
            boxWidth = Sprite.measuredWidth + 6;
        }
        else
        {
            boxWidth = maxWidth + 6;
        }
        final int boxHeight = sprites[fontIndex].drawTextBox(null, text, 0, 0, maxWidth, -1, -1, Graphics.TOP | Graphics.LEFT, 1, true) + 6;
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
        // The text is centered in the box. Font 2 is drawn one pixel higher.
        sprites[fontIndex].drawTextBox(g, text, boxX + (boxWidth >> 1), clamp + (boxHeight >> 1) - yShift, boxWidth - 6, -1, -1, Graphics.VCENTER | Graphics.HCENTER, 0, true);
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

    public static final boolean isAltCharacter (final int n)
    {
        if (n != 1 && n != 4 && n != 3)
        {
            return false;
        }
        return true;
    }

  /**
   * Picks opponentCharacter from campaignRound, chosenCharacter and isAltCharacter. Round 0 has
   * four outcomes (3, 1, 0, 2); any other round gives 2 or 1.
   */
  public static final void pickOpponent() {
    altCharacter = isAltCharacter(chosenCharacter);
    if (campaignRound == 0) {
      if (altCharacter) {
        if (chosenCharacter == 1) {
          opponentCharacter = 3;
        } else {
          opponentCharacter = 1;
        }
      } else if (chosenCharacter == 2) {
        opponentCharacter = 0;
      } else {
        opponentCharacter = 2;
      }
    } else if (altCharacter) {
      opponentCharacter = 2;
    } else {
      opponentCharacter = 1;
    }
  }

  /**
   * References are dropped before System.gc() so the old scroll buffer and map can be reclaimed.
   */
  static final void releaseMapBuffer() {
    mapBuffer = null;
    mapBufferGraphics = null;
    mapLayers = null;
    System.gc();
  }

  /**
   * Any previous scroll buffer is released first. The cached tile range is reset to -1 so the next
   * drawMap repaints everything.
   */
  static final void initMap(int baseIndex, int overlayIndex, byte[][] data, int offset, int columns, int rows, int tileWidth, int tileHeight) {
    if (mapBuffer != null)
    {
      releaseMapBuffer();
    }
    baseTileset = baseIndex;
    overlayTileset = overlayIndex;
    mapLayers = data;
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
    mapBuffer = Image.createImage(bufferWidth, bufferHeight);
    mapBufferGraphics = mapBuffer.getGraphics();
  }

  /**
   * Draws the 128x160 view whose top-left map pixel is (x, y). mapBuffer is a ring buffer: only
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
   * Paints map cells (firstColumn..lastColumn, firstRow..lastRow) into the ring buffer at wrapped
   * positions. Cells outside mapColumns or mapRows are skipped.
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
        mapBufferGraphics.setClip(bufferX, bufferY, cellWidth, cellHeight);

        byte tile;
        // A byte of -1 means no base tile, and the cell is filled black. Otherwise the low 7 bits
        // select the tile and the high bit is passed to drawFrame as its flags.
        if ((tile = mapLayers[1][mapOffset + row * mapColumns + column]) != -1)
        {
          int tileFrame = tile & 0x7F;
          int tileFlags = (tile & 0x80) == 0 ? 0 : 1;
          sprites[baseTileset].drawFrame(mapBufferGraphics, tileFrame, bufferX, bufferY, tileFlags);
        }
        else
        {
          mapBufferGraphics.setColor(0);
          mapBufferGraphics.fillRect(bufferX, bufferY, cellWidth, cellHeight);
        }
        if ((tile = mapLayers[0][mapOffset + row * mapColumns + column]) != -1)
        {
          int tileFrame = tile & 0x7F;
          int tileFlags = (tile & 0x80) == 0 ? 0 : 1;
          sprites[overlayTileset].drawFrame(mapBufferGraphics, tileFrame, bufferX, bufferY, tileFlags);
        }
        else
        {
          // Where there is no overlay tile, the cell centre in gameData[1] x gameData[2] units is
          // checked against the gameData[47..] triples, and a small dot is drawn for a matching
          // entry whose first value is 0.
          int centerX = column * gameData[1] + (gameData[1] >> 1);
          int centerY = row * gameData[2] + (gameData[2] >> 1);
          if (!isOccupied(centerX, centerY))
          {
            for (int entry = 0; entry < gameData[11]; entry++)
            {
              if ((gameData[(47 + entry * 3 + 1)] != centerX) || (gameData[(47 + entry * 3 + 2)] != centerY))
              {
                continue;
              }
              if (gameData[(47 + entry * 3 + 0)] == 0)
              {
                int dotX = centerX % bufferWidth;
                int dotY = centerY % bufferHeight;
                mapBufferGraphics.setColor(7960953);
                mapBufferGraphics.fillRect(dotX - 1, dotY - 1, 3, 4);
                mapBufferGraphics.setColor(16777215);
                mapBufferGraphics.fillRect(dotX - 1, dotY - 1, 2, 3);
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
   * the copy.
   */
  public static final void drawBuffer(Graphics g, int srcX, int srcY, int w, int h, int destX, int destY) {
    g.setClip(destX, destY, w, h);
    g.drawImage(mapBuffer, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
  }

  public static final void rhythmGameScreen(int phase) {
    if (phase == 0)
    {
      // 163 ints: the fixed slots end at 66, and 12 pieces of 8 ints each start at 67 (67 + 12 * 8
      // = 163).
      gameData = new int[163];

      // Each level has a 15-byte record in dataTables[3]. & 0xFF reads the bytes as unsigned 0..255.
      // Entries 2 to 4 are scaled by 100.
      gameData[8] = (dataTables[3][0 + 15 * currentLevel] & 0xFF);
      gameData[10] = (dataTables[3][1 + 15 * currentLevel] & 0xFF);
      gameData[14] = (100 * (dataTables[3][2 + 15 * currentLevel] & 0xFF));

      gameData[15] = (100 * (dataTables[3][3 + 15 * currentLevel] & 0xFF));

      gameData[16] = (100 * (dataTables[3][4 + 15 * currentLevel] & 0xFF));

      gameData[28] = (dataTables[3][5 + 15 * currentLevel] & 0xFF);
      gameData[17] = (dataTables[3][6 + 15 * currentLevel] & 0xFF);
      gameData[45] = (dataTables[3][7 + 15 * currentLevel] & 0xFF);
      gameData[18] = (dataTables[3][8 + 15 * currentLevel] & 0xFF);

      gameData[66] = -1;

      gameData[49] = 3;

      // each of the 12 pieces uses 8 slots starting at index 67
      for (int piece = 0; piece < 12; piece++)
      {
        gameData[(67 + piece * 8 + 0)] = 0;
      }
      clearFlag(1);
      setFlag(16);

      gameData[31] = (dataTables[3][0 + 15 * currentLevel] & 0xFF);

      gameData[29] = -1;

      gameData[32] = (noteCharts[currentLevel].length / 3);
      gameData[35] = 0;
      // gameData[40] starts at -1 and only decreases during play, so the end check in phase 1 fires
      // only after something sets a positive count.
      gameData[40] = -1;
      gameData[47] = 1;
      gameData[54] = 0;
      gameData[55] = 2;
      gameData[56] = -1;
      feedbackFramesLeft = 0;
      gameData[58] = 0;

      sprites[13].setPalette(0 + chosenCharacter);
      sprites[13].setAnimation(6, 0, true);
      gameData[39] = 100;
      gameData[41] = 118;
      feedbackKind = -1;
      gameData[62] = 14 + chosenCharacter;
      setPlayerAnimation(0);
      if (gameData[8] > 1)
      {
        setOutcome(0);
      }
      else
      {
        setOutcome(1);
      }
      gameData[6] = 0; gameData[22] = 0; gameData[1] = 0; gameData[4] = 0; gameData[36] = 50;
      gameData[25] = 5;
      sprites[11].setAnimation(14, 15, true);
      rhythmBackground = null;
      while (rhythmBackground == null)
      {
        System.gc();
        Thread.yield();
        rhythmBackground = Image.createImage(128, 160);
        rhythmBackgroundGraphics = rhythmBackground.getGraphics();
      }
      drawGradient(rhythmBackgroundGraphics, 0, 0, 128, 160, 196638, 852111, 10, false);
      sprites[12].drawFrame(rhythmBackgroundGraphics, 0, 64, 80, 0, 0, 0);

      sprites[12].drawFrame(rhythmBackgroundGraphics, gameData[37], 64, 100, 0, 0, 0);

      sprites[1].setPalette(2);
      sprites[1].drawString(rhythmBackgroundGraphics, texts[114], 7, 4, Graphics.TOP | Graphics.LEFT);
      sprites[1].drawString(rhythmBackgroundGraphics, texts[118], 83 + shakeX, 132 + shakeY, Graphics.TOP | Graphics.LEFT);

      sprites[1].drawString(rhythmBackgroundGraphics, texts[118], 83 + shakeX, 132 + shakeY, Graphics.TOP | Graphics.LEFT);

      sprites[1].setPalette(0);
      sprites[1].drawString(rhythmBackgroundGraphics, texts[113], 3 + shakeX, 132 + shakeY, Graphics.TOP | Graphics.LEFT);

      state = 7;
    }
    if (phase == 1)
    {
      if (state == 9)
      {
        if (hasFlag(16))
        {
          // Example: speed gameData[10] = 3 gives 6500.
          gameData[42] = (19500 / gameData[10]);
          gameData[34] = noteCharts[currentLevel][0];
          pausedMillis = System.currentTimeMillis();
          lastFrameMs = System.currentTimeMillis();
          gameData[43] = 0;
          gameData[43] = gameData[34];

          // gameData[43] equals gameData[34] here, so gameData[59] reduces to gameData[42].
          gameData[59] = (gameData[43] + gameData[42] - gameData[34]);

          clearFlag(16);
        }
        else
        {
          int deltaMs = (int)(System.currentTimeMillis() - lastFrameMs);
          lastFrameMs = System.currentTimeMillis();
          // Gaps over 200 ms count as 150 ms, so a stall does not jump the level clock ahead.
          deltaMs = deltaMs > 200 ? 150 : deltaMs;
          gameData[43] += deltaMs;

          if ((!hasFlag(1)) && (gameData[43] >= gameData[59]))
          {
            System.currentTimeMillis();

            gameData[56] = 100;
            playSound(gameData[49], -1);
            setFlag(1);
          }

          if (gameData[0] == 0)
          {
            int missed;
            if (--gameData[40] == 0)
            {
              if (gameData[36] > 0) gameData[0] = 1;
              else gameData[0] = 2;
              endLevel(gameData[36] > 0);
              return;
            }

            spawnNotes();

            missed = 0; int pieceInZone = 0;
            // Piece slot 0 is its state: 0 free, 1 moving, 2 hit animation, 3 being held, 4
            // sliding off. Slot 6 is -1 for a tap piece, and slot 7 picks the lane mask from
            // noteKeyMasks.
            for (int piece = 0; piece < 12; piece++)
            {
              if (gameData[(67 + piece * 8 + 0)] != 0)
              {
                if (gameData[(67 + piece * 8 + 0)] == 1)
                {
                  gameData[(67 + piece * 8 + 5)] -= gameData[10];
                  if (gameData[(67 + piece * 8 + 0)] != 3)
                  {
                    gameData[(67 + piece * 8 + 3)] -= gameData[10];
                  }
                  if (isInHitZone(piece))
                  {
                    if ((pressedKeys & noteKeyMasks[gameData[(67 + piece * 8 + 7)]]) != 0)
                    {
                      if (gameData[(67 + piece * 8 + 6)] == -1)
                      {
                        gameData[(67 + piece * 8 + 0)] = 2;
                        sprites[11].setAnimation(15 + piece, 10 + gameData[(67 + piece * 8 + 7)], false);
                        onResult(true);
                      }
                      else
                      {
                        // Starting a hold moves slot 3's offset into slot 5 and zeroes slot 3. The
                        // hold then completes when slot 5 counts down to 0 or below.
                        gameData[(67 + piece * 8 + 0)] = 3;
                        gameData[(67 + piece * 8 + 5)] -= gameData[(67 + piece * 8 + 3)];
                        gameData[(67 + piece * 8 + 3)] = 0;
                        sprites[11].setAnimation(14, 16, true);
                        sprites[11].setAnimation(15 + piece, 10 + gameData[(67 + piece * 8 + 7)], true);
                      }
                    }
                    else if (((pressedKeys & 0x7C174) != 0) && (gameData[(67 + piece * 8 + 6)] == -1))
                    {
                      missed = 1;
                      gameData[(67 + piece * 8 + 0)] = 4;
                    }

                  }
                  else if (isPastHitZone(piece, false))
                  {
                    missed = 1;
                    gameData[(67 + piece * 8 + 0)] = 0;
                  }
                }
                else if (gameData[(67 + piece * 8 + 0)] == 4)
                {
                  if (gameData[(67 + piece * 8 + 3)] < -8)
                  {
                    gameData[(67 + piece * 8 + 0)] = 0;
                  }
                  else
                  {
                    gameData[(67 + piece * 8 + 3)] -= gameData[10];
                  }
                }
                else if (gameData[(67 + piece * 8 + 0)] == 2)
                {
                  if (sprites[11].isAnimationFinished(15 + piece)) gameData[(67 + piece * 8 + 0)] = 0;
                }
                else if (gameData[(67 + piece * 8 + 0)] == 3)
                {
                  gameData[(67 + piece * 8 + 5)] -= gameData[10];
                  if ((heldKeys & noteKeyMasks[gameData[(67 + piece * 8 + 7)]]) != 0)
                  {
                    if (gameData[(67 + piece * 8 + 5)] <= gameData[(67 + piece * 8 + 3)])
                    {
                      gameData[(67 + piece * 8 + 0)] = 0;
                      onResult(true);
                    }
                    else
                    {
                      // Each frame the key stays held scores again.
                      addScore(atLeastOne(gameData[3]) * 10);
                    }
                  }
                  else {
                    missed = 1;
                    gameData[(67 + piece * 8 + 0)] = 0;
                  }
                }
                if (isInHitZone(piece)) pieceInZone = 1;
              }
            }
            // Pressing an action key with no aligned piece also counts as a miss.
            if ((pieceInZone == 0) && ((pressedKeys & 0x7C174) != 0)) missed = 1;
            if (missed != 0)
            {
              gameData[65] += 1;
              onResult(false);
            }
            if (gameData[3] >= 4)
            {
              if (gameData[54] == 0) gameData[54] = 1;
              if (gameData[22] == 1) {}
            }
            else
            {
              gameData[54] = 0;
            }

            updateFuel();
            checkPrompt();
            updateLevel();
          }
        }
      }
      gameData[7] -= 1;
      gameData[47] += 1;

      tick();
    }
    if (phase == 2)
    {
      if ((state != 17) || (forceRedraw))
      {
        int endTime;
        Graphics g = screenGraphics;

        g.drawImage(rhythmBackground, 0, 0, 0);

        sprites[gameData[62]].drawAnimation(g, 0, 64 + shakeX, 100 + shakeY, 0, 0, 0);

        sprites[gameData[62]].updateAnimation(0, animationsFrozen);

        sprites[13].drawAnimation(g, 6, 64 + shakeX, 100 + shakeY, 0, 0, 0);

        sprites[13].updateAnimation(6, animationsFrozen);

        sprites[12].drawFrame(g, 6, 59, 14, 0, 0, 0);
        endTime = noteCharts[currentLevel][(noteCharts[currentLevel].length - 3)];

        // Bar fill is elapsed time over the level's last time entry, scaled to 104 px and capped.
        // The marker is then drawn 6 px left of the fill end.
        int progress = 104 * gameData[43] / endTime;progress = progress > 104 ? 104 : progress;

        progress -= 6;

        g.setClip(7, 19, progress + 6 > 104 ? 104 : progress + 6, 5);

        g.setColor(16518670);
        g.fillRect(7, 19, progress + 6 > 104 ? 104 : progress + 6, 5);

        g.setClip(0, 16, 128, 13);

        sprites[12].drawFrame(g, 5, 7 + progress, 16, 0, 0, 0);

        g.setClip(7, 16, 121, 13);

        sprites[12].drawFrame(g, 7, 7 + progress, 16, 0, 0, 0);

        g.setClip(0, 0, 128, 160);

        sprites[11].drawAnimation(g, 14, 64, gameData[39], 0, 0, 0);

        sprites[11].updateAnimation(14, animationsFrozen);

        if ((sprites[11].getAnimation(14) != 15) && (sprites[11].isAnimationFinished(14)))
        {
          sprites[11].setAnimation(14, 15, true);
        }

        g.setColor(16777215);
        g.fillRect(83 + shakeX, 146 + shakeY - 1, 44, 5);
        g.setColor(16777215);
        g.fillRect(2, 145, 45, 5);
        g.setColor(16711680);
        g.fillRect(84 + shakeX, 146 + shakeY, 42, 3);
        g.setColor(16776960);
        g.fillRect(84 + shakeX, 146 + shakeY, 42 * gameData[4] / 100, 3);
        if (((gameData[22] == 1) || (gameData[4] == 100)) && (frameCount % 4 < 2))
        {
          g.setColor(65280);
          g.fillRect(84 + shakeX, 146 + shakeY, 42 * gameData[4] / 100, 3);
        }
        if ((gameData[22] != 1) && (gameData[4] == 100))
        {
          if ((frameCount & 0x4) == 0)
          {
            drawTooltip(screenGraphics, new StringBuffer().append(texts[134]).append(" 0").toString(), 1, true, 50 + shakeX, shakeY + 50, 0, 128, 1);
          }

          sprites[12].setAnimation(3, 0, true);
        }

        gameData[66] -= 1;

        if (gameData[53] > 0)
        {
          gameData[53] -= 1;
        } else if (gameData[53] == 0)
        {
          gameData[53] = -1; gameData[52] = -1;

          // Clearing the sign bit keeps the remainder non-negative, giving 30..70.
          gameData[66] = ((random.nextInt() & 0x7FFFFFFF) % 41 + 30);
        }

        drawNotes(g);

        if ((feedbackFramesLeft > 0) && (feedbackKind != -1))
        {
          if (feedbackKind == 1)
          {
            sprites[1].setPalette(1);
            if (gameData[57] == 108)
              sprites[1].drawString(g, new StringBuffer().append(texts[gameData[57]]).append(gameData[3]).toString(), 79, gameData[23] - 80, Graphics.TOP | Graphics.LEFT);
            else {
              sprites[1].drawString(g, texts[gameData[57]], 79, gameData[23] - 80, Graphics.TOP | Graphics.LEFT);
            }

          }
          else if (feedbackKind == 2)
          {
            sprites[1].setPalette(0);
            sprites[1].drawString(g, texts[gameData[57]], 79, gameData[23] - 80, Graphics.TOP | Graphics.LEFT);
          }

          sprites[1].setPalette(0);
          feedbackFramesLeft -= 1;
          if (feedbackFramesLeft == 0) feedbackKind = -1;
        }
        gameData[23] -= 2;

        sprites[1].setPalette(0);
        sprites[1].drawString(g, texts[113], 3, 132, Graphics.TOP | Graphics.LEFT);

        sprites[1].setPalette(0);
        sprites[1].drawString(g, texts[118], 83, 132, Graphics.TOP | Graphics.LEFT);

        if (gameData[22] == 1)
        {
          sprites[12].drawAnimation(g, 3, 84, 140, 0, 0, 0);

          sprites[12].updateAnimation(3, animationsFrozen);

          if (frameCount % 2 == 0)
          {
            sprites[1].setPalette(1);
            sprites[1].drawString(g, texts[118], 83, 132, Graphics.TOP | Graphics.LEFT);
          }
        }

        g.setColor(16711680);
        g.fillRect(3, 146, 43, 3);

        g.setColor(65280);
        g.fillRect(3, 146, 43 * gameData[36] / 100, 3);
      }

      drawScene(screenGraphics);
    }
    int missLimit8;
    if (phase == 8)
    {
      int missLimit10 = dataTables[3][9 + 15 * currentLevel] & 0xFF;
      int missLimit9 = dataTables[3][10 + 15 * currentLevel] & 0xFF;
      missLimit8 = dataTables[3][11 + 15 * currentLevel] & 0xFF;
      int missLimit7 = dataTables[3][12 + 15 * currentLevel] & 0xFF;
      // Misses in gameData[65] are compared with four per-level thresholds: the fewest misses give
      // index 10, more give 9 down to 6. A lost level gives 5, and forcedLevelResult 1 or 2 overrides
      // the result.
      if (gameData[0] == 2) setLevelGrade(5);
      else if (gameData[65] <= missLimit10) setLevelGrade(10);
      else if (gameData[65] <= missLimit9) setLevelGrade(9);
      else if (gameData[65] <= missLimit8) setLevelGrade(8);
      else if (gameData[65] <= missLimit7) setLevelGrade(7); else
        setLevelGrade(6);
      if (forcedLevelResult == 1)
      {
        setLevelGrade(10);
      }
      if (forcedLevelResult == 2)
      {
        setLevelGrade(5);
      }
      forcedLevelResult = 0;
      if (playMode == 0)
      {
        totalScore += getGradeScore();
        totalVotes += getGradeVotes();
        stageVotes += getGradeVotes();
      }

    }

    if (phase == 3)
    {
      stopSound();

      rhythmBackground = null;
      rhythmBackgroundGraphics = null;
      gameData = null;
    }
  }

  /**
   * While the boost is active (gameData[22] == 1), the meter drains by 1 every third update, since
   * gameData[7] drops by one per update. Key bit 0x1 activates the boost only when the meter is
   * exactly 100.
   */
  public static final void updateFuel() {
    if (gameData[22] == 1)
    {
      if (gameData[4] <= 0)
      {
        gameData[22] = 0;

        gameData[4] = 0;
        setNotesBoosted(false);
      }

      if (gameData[7] % 3 == 0)
        gameData[4] -= 1;
    }
    if ((gameData[4] == 100) && ((pressedKeys & 0x1) != 0))
    {
      gameData[22] = 1;

      setNotesBoosted(true);
    }
  }

  /**
   * Swaps the animation of every moving piece between boosted (offset 5) and normal.
   */
  public static final void setNotesBoosted(boolean boosted) {
    for (int i = 0; i < 12; i++)
    {
      if (gameData[(67 + i * 8 + 0)] == 1)
      {
        sprites[11].setAnimation(15 + i, (boosted ? 5 : 0) + gameData[(67 + i * 8 + 7)], true);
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
   * Score thresholds gameData[14] and gameData[15] set the rank in gameData[6]. Health at or below 0
   * ends the level as lost.
   */
  public static final void updateLevel() {
    if (gameData[1] >= gameData[15]) gameData[6] = 2;
    else if (gameData[1] >= gameData[14]) gameData[6] = 1;

    if (gameData[36] <= 0)
    {
      gameData[0] = 2;
      endLevel(false);
    }
  }

  /**
   * gameData[25] gets the index of the first changed digit of the 5-digit score, or 5 if none
   * changed. Example: 00990 + 10 = 01000 gives 1.
   */
  public static final void addScore(int points) {
    String old = padNumber(gameData[1], 5);
    gameData[1] += points;

    String after = padNumber(gameData[1], 5);

    // index of the first digit that changed
    int i;
    for (i = 0;
        (i < 5) && (old.charAt(i) == after.charAt(i));
        i++)
    {
    }
    gameData[25] = i;
  }

  /**
   * A hit raises the streak, adds health capped at 100 and, unless the boost is active, adds meter
   * capped at 100. A miss resets the streak and cycles gameData[55] through 0, 1, 2, and it costs
   * health only while the boost is inactive.
   */
  public static final void onResult(boolean hit) {
    if (hit)
    {
      gameData[58] = 0;clearFlag(2);
      gameData[2] += 1;
      addScore(atLeastOne(gameData[3]) * 10);
      gameData[36] += gameData[45];
      if (gameData[36] >= 100) gameData[36] = 100;
      if (gameData[22] != 1) gameData[4] += gameData[17];
      if (gameData[4] >= 100) gameData[4] = 100;
      sprites[11].setAnimation(14, 16, false);
      if (isMultiplierStep(gameData[2]))
      {
        gameData[7] = 8;
      }
      feedbackKind = 1;
      feedbackFramesLeft = 5;

      gameData[3] = streakMultiplier(gameData[2]);
      if ((gameData[3] != 0) && (gameData[5] != gameData[3]))
      {
        gameData[5] = gameData[3];
        gameData[57] = 108;
      }
      else {
        // Clearing the sign bit keeps the index in 109..111.
        gameData[57] = (109 + ((random.nextInt() & 0x7FFFFFFF) % 3 + 0));
      }

      gameData[23] = (gameData[39] + 50);

      gameData[56] = 100;
    }
    else
    {
      gameData[58] += 1;
      gameData[55] = ((gameData[55] + 1) % 3);
      setFlag(2);
      gameData[2] = 0;
      if (gameData[22] != 1) gameData[36] -= gameData[18];
      sprites[11].setAnimation(14, 17, false);
      feedbackKind = 2;
      feedbackFramesLeft = 5;

      gameData[57] = 112;
      gameData[23] = (gameData[39] + 50);

      gameData[56] = 0;
      gameData[3] = streakMultiplier(gameData[2]);
    }
  }

    // Note slots: 12 entries of 8 ints starting at gameData[67]
    // ([0] state, [1] direction, [2] direction copy, [3] position, [5] tail end, [6] tail frame or -1, [7] color).
    public static final void spawnNotes() {
        if (gameData[43] >= gameData[34] && gameData[29] <= gameData[32] - 2) {
            gameData[29]++;
            int slot = 0;
            // If all 12 slots are busy, the note index has already advanced, so that note is
            // skipped and not spawned.
            while (slot < 12) {
                if (gameData[67 + slot * 8 + 0] != 0) {
                    slot++;
                    continue;
                }
                gameData[67 + slot * 8 + 0] = 1;
                gameData[67 + slot * 8 + 1] = noteCharts[currentLevel][gameData[29] * 3 + 1];
                gameData[67 + slot * 8 + 3] = 130;
                gameData[67 + slot * 8 + 2] = noteCharts[currentLevel][gameData[29] * 3 + 1];
                // Masking the sign bit keeps the modulo non-negative, so the color is 0 to 4.
                gameData[67 + slot * 8 + 7] = (random.nextInt() & 0x7fffffff) % 5 + 0;
                int duration;
                if ((duration = noteCharts[currentLevel][gameData[29] * 3 + 2]) > 63) {
                    // Notes with a duration over 63 get a tail. Example: duration 300 and
                    // gameData[10] = 2 puts the tail end at 130 + 2 * 2 = 134.
                    gameData[67 + slot * 8 + 5] = gameData[67 + slot * 8 + 3] + gameData[10] * (duration / 150);
                    // noteTailFrames is indexed by direction, so note directions must be 0 to 3.
                    gameData[67 + slot * 8 + 6] = noteTailFrames[gameData[67 + slot * 8 + 1]];
                } else {
                    gameData[67 + slot * 8 + 6] = -1;
                }
                sprites[11].setAnimation(15 + slot, (gameData[22] == 1 ? 5 : 0) + gameData[67 + slot * 8 + 7], true);
                break;
            }
            // While more notes remain, the next note's start time becomes the new threshold in
            // gameData[34]. After the last note, gameData[40] is instead set to a tick count for
            // that note to finish travelling.
            if (gameData[29] < gameData[32] - 1) {
                gameData[34] = noteCharts[currentLevel][(gameData[29] + 1) * 3];
                return;
            }
            if (gameData[67 + slot * 8 + 6] == -1) {
                // Without a tail the note travels from its start at 130. Example: gameData[10] = 2
                // gives 12 + 65 = 77.
                gameData[40] = 12 + 130 / gameData[10];
                return;
            }
            // Example: tail end 134 and gameData[10] = 2 gives 12 + 67 = 79. gameData[10] must be
            // nonzero here and at the line above.
            gameData[40] = 12 + gameData[67 + slot * 8 + 5] / gameData[10];
            return;
        }
    }

    public static final boolean isInHitZone(int slot) {
        int position;
        // The hit zone is inclusive on both ends, so positions -8 to 8 count.
        if ((position = gameData[67 + slot * 8 + 3]) <= 8 && position >= -8) {
            return true;
        }
        return false;
    }

    public static final boolean isPastHitZone(int slot, boolean flag) {
        if (gameData[67 + slot * 8 + 3] < -8) {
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

    public static final int streakMultiplier(int value) {
        int capped = value > 8 ? 8 : value;
        // The value is capped at 8, then integer division gives steps of 0, 2 or 4, doubled when
        // gameData[22] == 1. Example: 7 gives 2.
        return capped / 4 * 2 * (gameData[22] == 1 ? 2 : 1);
    }

    public static final boolean isMultiplierStep(int value) {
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
        int rectX = 0;
        int rectY = 0;
        int rectWidth = 0;
        int rectHeight = 0;
        for (int slot = 0; slot < 12; slot++) {
            if (gameData[67 + slot * 8 + 0] != 0) {
                int headX = 64;
                int tailX = 64;
                int headY;
                int tailY = headY = gameData[39];
                int hasTail = gameData[67 + slot * 8 + 6] != -1 ? 1 : 0;
                // Direction 0 extends right of center x 64, 1 left, 2 down from gameData[39], and
                // 3 up. The tail rectangle spans from head to tail.
                if (gameData[67 + slot * 8 + 1] == 0) {
                    headX = 64 + gameData[67 + slot * 8 + 3];
                    if (hasTail != 0) {
                        tailX = 64 + gameData[67 + slot * 8 + 5];
                        rectX = headX;
                        rectY = headY - 6;
                        rectWidth = tailX - headX;
                        rectHeight = 12;
                    }
                } else if (gameData[67 + slot * 8 + 1] == 1) {
                    headX = 64 - gameData[67 + slot * 8 + 3];
                    if (hasTail != 0) {
                        rectX = tailX = 64 - gameData[67 + slot * 8 + 5];
                        rectY = tailY - 6;
                        rectWidth = headX - tailX;
                        rectHeight = 12;
                    }
                } else if (gameData[67 + slot * 8 + 1] == 2) {
                    headY += gameData[67 + slot * 8 + 3];
                    if (hasTail != 0) {
                        tailY += gameData[67 + slot * 8 + 5];
                        rectX = 58;
                        rectY = headY;
                        rectWidth = 12;
                        rectHeight = tailY - headY;
                    }
                } else if (gameData[67 + slot * 8 + 1] == 3) {
                    headY -= gameData[67 + slot * 8 + 3];
                    if (hasTail != 0) {
                        tailY -= gameData[67 + slot * 8 + 5];
                        rectX = 58;
                        rectY = tailY;
                        rectWidth = 12;
                        rectHeight = headY - tailY;
                    }
                }
                if (hasTail != 0) {
                    // In mode 22 == 1, tails alternate white and dark every frame. State 3 notes
                    // flash COLORS[5 + color], which is white for every color.
                    if (gameData[22] == 1 && frameCount % 2 == 0) {
                        screenGraphics.setColor(16777215);
                    } else if (gameData[22] == 1) {
                        screenGraphics.setColor(1708900);
                    } else if (gameData[67 + slot * 8 + 0] == 3 && frameCount % 2 == 0) {
                        screenGraphics.setColor(COLORS[5 + gameData[67 + slot * 8 + 7]]);
                    } else {
                        screenGraphics.setColor(COLORS[gameData[67 + slot * 8 + 7]]);
                    }
                    // The tail rectangle is filled only when it starts left of the 128-pixel
                    // screen edge.
                    if (rectX < 128) {
                        screenGraphics.fillRect(rectX, rectY, rectWidth, rectHeight);
                    }
                    if (gameData[22] == 1 && frameCount % 2 == 0) {
                        sprites[11].drawFrame(screenGraphics, gameData[67 + slot * 8 + 6] + 5, tailX, tailY, 0, 0, 0);
                    } else if (gameData[22] == 1) {
                        sprites[11].drawFrame(screenGraphics, 48 + gameData[67 + slot * 8 + 1], tailX, tailY, 0, 0, 0);
                    } else if (gameData[67 + slot * 8 + 0] == 3 && frameCount % 2 == 0) {
                        sprites[11].drawFrame(screenGraphics, gameData[67 + slot * 8 + 6] + 5, tailX, tailY, 0, 0, 0);
                    } else {
                        sprites[11].drawFrame(screenGraphics, gameData[67 + slot * 8 + 6] + gameData[67 + slot * 8 + 7], tailX,
                                tailY, 0, 0, 0);
                    }
                }
                sprites[11].drawAnimation(screenGraphics, 15 + slot, headX, headY, 0, 0, 0);
                sprites[11].updateAnimation(15 + slot, animationsFrozen);
            }
        }
    }

    public static final boolean hasFlag(int mask) {
        // gameData[46] holds the level's bit flags.
        if ((gameData[46] & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final void setFlag(int mask) {
        gameData[46] |= mask;
    }

    public static final void clearFlag(int mask) {
        gameData[46] &= ~mask;
    }

    public static final void setOutcome(int value) {
        // Zero maps to outcome 2 and any other value maps to 1.
        if (value == 0) {
            gameData[37] = 2;
            return;
        }
        gameData[37] = 1;
    }

    public static final void setPlayerAnimation(int animation) {
        sprites[gameData[62]].setAnimation(0, animation, true);
    }

    // Phases: 0 init, 1 update, 2 paint, 8 result, 3 cleanup.
    public static final void mazeGameScreen(int phase) {
        if (phase == 0) {
            // Layout: targets start at 47 (3 ints each), note slots at 67 (8 each), spawn points
            // at 947, jump positions at 953 (2 each), and actors at 969 (8 each, 13 fit in 1073).
            gameData = new int[1073];
            initLevel(false);
            initMap(22, 23, mazeMap, 4, gameData[3], gameData[4], gameData[1], gameData[2]);
            gameData[42] = -100;
            gameData[43] = -100;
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
                if (gameData[0] == 0) {
                    updatePlayer();
                } else if (gameData[0] == 1) {
                    spawnMonster();
                    collectTargets();
                    updateMonsters();
                    checkTeleportPads();
                    eatPowerItem();
                    updatePlayer();
                    updateRoamer();
                    // All targets are collected. The level moves to sub-state 2, rewrites tiles
                    // 83 to 85, 84 to 86, and 78 to -1, and has the whole view redrawn.
                    if (gameData[11] == gameData[12]) {
                        gameData[0] = 2;
                        for (int row = 0; row < gameData[4]; row++) {
                            for (int column = 0; column < gameData[3]; column++) {
                                byte tile;
                                if ((tile = mazeMap[0][4 + row * gameData[3] + column]) == 83) {
                                    mazeMap[0][4 + row * gameData[3] + column] = 85;
                                } else if (tile == 84) {
                                    mazeMap[0][4 + row * gameData[3] + column] = 86;
                                } else if (tile == 78) {
                                    mazeMap[0][4 + row * gameData[3] + column] = -1;
                                }
                            }
                        }
                        cachedLeft = -1;
                        sprites[18].setAnimation(gameData[969 + gameData[34] * 8 + 7], 37, true);
                    }
                } else if (gameData[0] == 2) {
                    endLevel(true);
                } else if (gameData[0] == 3 && sprites[18].isAnimationFinished(gameData[969 + gameData[34] * 8 + 7])) {
                    endLevel(false);
                }
            }
            tick();
        }
        if (phase == 2) {
            if (state != 17 || forceRedraw) {
                Graphics screen = screenGraphics;
                int mapWidth = gameData[1] * gameData[3];
                // The extra 13 rows leave room for the status bar drawn at y 147.
                int mapHeight = gameData[2] * gameData[4] + 13;
                int scrollX;
                // The camera centers on the player within a 128x160 screen, clamped to the map
                // edges. Example: map width 200 and player x 180 gives 244 > 200, so scrollX =
                // -72.
                if (gameData[969 + gameData[34] * 8 + 4] - 64 < 0) {
                    scrollX = 0;
                } else if (gameData[969 + gameData[34] * 8 + 4] + 64 > mapWidth) {
                    scrollX = -(mapWidth - 128);
                } else {
                    scrollX = -(gameData[969 + gameData[34] * 8 + 4] - 64);
                }
                int offsetX = scrollX - gameData[31];
                int scrollY;
                if (gameData[969 + gameData[34] * 8 + 5] - 80 < 0) {
                    scrollY = 0;
                } else if (gameData[969 + gameData[34] * 8 + 5] + 80 > mapHeight) {
                    scrollY = -(mapHeight - 160);
                } else {
                    scrollY = -(gameData[969 + gameData[34] * 8 + 5] - 80);
                }
                int offsetY = scrollY - gameData[32];
                screen.setColor(16777215);
                screen.fillRect(0, 0, 128, 160);
                drawMaze(screen, offsetX, offsetY);
                drawTeleportPads(screen, offsetX, offsetY);
                drawMazeEntities(screen, offsetX, offsetY);
                if (!sprites[18].isAnimationFinished(1)) {
                    sprites[18].drawAnimation(screenGraphics, 1, gameData[31] + gameData[42] + offsetX,
                            gameData[32] + gameData[43] + offsetY, 0, 0, 0);
                    sprites[18].updateAnimation(1, animationsFrozen);
                }
                screen.setColor(16510496);
                screen.fillRect(0, 147, 128, 13);
                sprites[1].setPalette(0);
                sprites[1].drawString(screenGraphics, padNumber(gameData[12], 3), 35, 154, Graphics.VCENTER | Graphics.RIGHT);
                sprites[1].setPalette(0);
                sprites[1].drawString(screenGraphics,
                        new StringBuffer().append(" / ").append(padNumber(gameData[11], 3)).toString(), 35, 154, Graphics.VCENTER | Graphics.LEFT);
                for (int life = 0; life < gameData[27]; life++) {
                    sprites[20].drawFrame(screen, 22, 88 + life * 9, 155, 0, 0, 0);
                }
            }
            drawScene(screenGraphics);
        }
        if (phase == 8) {
            // Grading is checked from best to worst. A forcedLevelResult of 1 or 2 then overrides it
            // and is reset to 0.
            if (gameData[12] == gameData[11] && gameData[44] >= 5) {
                setLevelGrade(10);
            } else if (gameData[12] == gameData[11] && gameData[44] >= 4) {
                setLevelGrade(9);
            } else if (gameData[12] == gameData[11] && gameData[44] >= 2) {
                setLevelGrade(8);
            } else if (gameData[12] == gameData[11]) {
                setLevelGrade(7);
            } else if (gameData[44] >= 1) {
                setLevelGrade(6);
            } else {
                setLevelGrade(5);
            }
            if (forcedLevelResult == 1) {
                setLevelGrade(10);
            }
            if (forcedLevelResult == 2) {
                setLevelGrade(5);
            }
            forcedLevelResult = 0;
            // Running totals grow only in playMode 0.
            if (playMode == 0) {
                totalScore += getGradeScore();
                totalVotes += getGradeVotes();
                stageVotes += getGradeVotes();
            }
        }
        if (phase == 3) {
            stopSound();
            releaseMapBuffer();
            // After cleanup gameData is null, so phase 0 must run again before any other phase.
            gameData = null;
            mazeMap = null;
        }
    }

    public static final void loadLevelMap() {
        mazeMap = levelLayouts[0 + currentLevel];
        // The map header bytes are cell width, cell height, columns and rows. Tiles follow
        // row-major from index 4. Header bytes are signed, so values over 127 read negative.
        gameData[1] = mazeMap[0][0];
        gameData[2] = mazeMap[0][1];
        gameData[3] = mazeMap[0][2];
        gameData[4] = mazeMap[0][3];
        // Centers the map horizontally. Subtraction binds before the shift, so 6 cells of 16
        // pixels gives (128 - 96) >> 1 = 16. The result is negative when the map is wider than
        // 128.
        gameData[31] = 128 - gameData[1] * gameData[3] >> 1;
        gameData[32] = 0;
    }

    public static final void drawMaze(Graphics graphics, int offsetX, int offsetY) {
        drawMap(graphics, offsetX * -1 - gameData[31], offsetY * -1 + gameData[32]);
        // Resets the clip to the full screen after the tiles are drawn.
        graphics.setClip(0, 0, 128, 160);
    }

    // Targets: entries of 3 ints starting at gameData[47] ([0] state, [1] x, [2] y).
    public static final void placeTargets() {
        gameData[11] = 0;
        for (int row = 0; row < gameData[4]; row++) {
            for (int column = 0; column < gameData[3]; column++) {
                byte tile;
                // Cells with tile -1 become targets at the cell center unless already occupied.
                if ((tile = mazeMap[0][4 + row * gameData[3] + column]) == -1) {
                    // The start frame is staggered over 4 values by cell index.
                    int animation = 0 + (row * gameData[3] + column) % 4;
                    int x = column * gameData[1] + (gameData[1] >> 1);
                    int y = row * gameData[2] + (gameData[2] >> 1);
                    if (!isOccupied(x, y)) {
                        sprites[20].setAnimation(8 + gameData[11], animation, true);
                        gameData[47 + gameData[11] * 3 + 0] = 0;
                        gameData[47 + gameData[11] * 3 + 1] = x;
                        gameData[47 + gameData[11] * 3 + 2] = y;
                        gameData[11]++;
                    }
                }
            }
        }
    }

    public static final void collectTargets() {
        for (int target = 0; target < gameData[11]; target++) {
            if (gameData[47 + target * 3 + 0] == 0) {
                // A target is taken when the Manhattan distance to the player is under 6. Its
                // state then goes 0 to 1, and becomes 2 once its sprite animation completes.
                if (Math.abs(gameData[47 + target * 3 + 1] - gameData[969 + gameData[34] * 8 + 4])
                        + Math.abs(gameData[47 + target * 3 + 2] - gameData[969 + gameData[34] * 8 + 5]) < 6) {
                    sprites[20].setAnimation(8 + target, 4, false);
                    gameData[47 + target * 3 + 0] = 1;
                    gameData[12]++;
                    int column = gameData[47 + target * 3 + 1] / cellWidth;
                    int row = gameData[47 + target * 3 + 2] / cellHeight;
                    drawTiles(column, row, column + 1, row + 1);
                }
            } else if (gameData[47 + target * 3 + 0] == 1 && sprites[20].isAnimationFinished(8 + target)) {
                gameData[47 + target * 3 + 0] = 2;
            }
        }
    }

    // Actors: entries of 8 ints starting at gameData[969]
    // ([1] state, [2] type, [3] direction, [4] x, [5] y, [6] speed, [7] animation slot).
    public static final void spawnMonster() {
        int monster;
        // Post-decrement: a monster spawns on the call where the counter was 0. The counter then
        // reloads from gameData[15].
        if (gameData[17]-- == 0 && (monster = findEntityOfType(4)) >= 0) {
            // Picks one of two spawn points, each stored as 3 ints with x at [1] and y at [2].
            int spawnPoint = (random.nextInt() & 0x7fffffff) % 2 + 0;
            gameData[969 + monster * 8 + 4] = gameData[947 + spawnPoint * 3 + 1];
            gameData[969 + monster * 8 + 5] = gameData[947 + spawnPoint * 3 + 2];
            gameData[969 + monster * 8 + 1] = 3;
            int spriteIndex = monsterSpriteIndex(gameData[969 + monster * 8 + 2]);
            sprites[spriteIndex].setAnimation(gameData[969 + monster * 8 + 7], 20, false);
            gameData[17] = gameData[15];
        }
    }

    public static final boolean canControlPlayer(boolean allowCaged) {
        if (gameData[30] <= 0 && gameData[0] == 1) {
            if (allowCaged) {
                // States 4, 7 and 9 always block control. State 8 blocks only when allowCaged is
                // false.
                if (gameData[969 + gameData[34] * 8 + 1] != 4 && gameData[969 + gameData[34] * 8 + 1] != 7
                        && gameData[969 + gameData[34] * 8 + 1] != 9) {
                    return true;
                }
            } else if (gameData[969 + gameData[34] * 8 + 1] != 4 && gameData[969 + gameData[34] * 8 + 1] != 7
                    && gameData[969 + gameData[34] * 8 + 1] != 9 && gameData[969 + gameData[34] * 8 + 1] != 8) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static final void updatePlayer() {
        gameData[30]--;
        gameData[10] = directionFromKeys(gameData[10]);
        int animation;
        // The player's current animation frame acts as its state. In altCharacter, frames 8 to 11 and
        // 33 shift by 12, so 8 to 11 become 20 to 23 and still move, while 33 becomes 45 and drops
        // out of the 32 to 36 reset range.
        if (((animation = sprites[18].getAnimation(gameData[969 + gameData[34] * 8 + 7])) >= 8 && animation <= 11 || animation == 33)
                && altCharacter) {
            animation += 12;
        }
        boolean complete = sprites[18].isAnimationFinished(gameData[969 + gameData[34] * 8 + 7]);
        // In state 7, the player moves to the position indexed by gameData[40] when animation 38
        // ends. When 39 ends, it restores the saved animation and state and gets a 50-tick
        // cooldown.
        if (gameData[969 + gameData[34] * 8 + 1] == 7) {
            if (animation == 38) {
                if (complete) {
                    gameData[969 + gameData[34] * 8 + 4] = gameData[953 + gameData[40] * 2 + 0];
                    gameData[969 + gameData[34] * 8 + 5] = gameData[953 + gameData[40] * 2 + 1];
                    sprites[18].setAnimation(gameData[969 + gameData[34] * 8 + 7], 39, false);
                    return;
                }
            } else if (animation == 39 && complete) {
                sprites[18].setAnimation(gameData[969 + gameData[34] * 8 + 7], gameData[39], true);
                gameData[969 + gameData[34] * 8 + 1] = gameData[38];
                gameData[30] = 50;
                return;
            }
        } else if (checkRoamerHitsPlayer()) {
            if (complete) {
                loseMazeLife();
                return;
            }
        } else if (gameData[969 + gameData[34] * 8 + 1] == 9) {
            if (complete) {
                loseMazeLife();
                return;
            }
        } else if (gameData[969 + gameData[34] * 8 + 1] == 8) {
            if (complete) {
                loseMazeLife();
                return;
            }
        } else {
            if (animation >= 0 && animation <= 23) {
                // States 3 and 5 move at double speed. gameData[18] == 4 freezes movement and the
                // countdown below.
                int speed = gameData[969 + gameData[34] * 8 + 1] != 3 && gameData[969 + gameData[34] * 8 + 1] != 5
                        ? gameData[969 + gameData[34] * 8 + 6]
                        : gameData[969 + gameData[34] * 8 + 6] << 1;
                if (gameData[18] == 4) {
                    speed = 0;
                }
                boolean alignedToTile;
                if (alignedToTile = isAlignedToTile(gameData[969 + gameData[34] * 8 + 4],
                        gameData[969 + gameData[34] * 8 + 5], speed)) {
                    int openMask = openDirections(gameData[969 + gameData[34] * 8 + 4] / gameData[1],
                            gameData[969 + gameData[34] * 8 + 5] / gameData[2], false, false);
                    // A queued direction is applied only on a tile boundary, and only if its bit
                    // is in the cell's open directions. Directions are bit codes (1 up, 2 down, 4 left,
                    // anything else right), so the & test works.
                    if ((gameData[10] & openMask) != 0 && gameData[969 + gameData[34] * 8 + 3] != gameData[10]) {
                        gameData[969 + gameData[34] * 8 + 3] = gameData[10];
                        gameData[10] = 0;
                        snapEntities(true, 0);
                        sprites[18].setAnimation(gameData[969 + gameData[34] * 8 + 7],
                                frameForDirection(animation, gameData[969 + gameData[34] * 8 + 3]), true);
                    }
                }
                // When aligned and the way ahead is blocked, the player is snapped and not advanced
                // this tick. Otherwise it moves by speed in its current direction.
                if (alignedToTile && isBlockedToward(gameData[969 + gameData[34] * 8 + 4] / gameData[1],
                        gameData[969 + gameData[34] * 8 + 5] / gameData[2], gameData[969 + gameData[34] * 8 + 3],
                        false, false)) {
                    snapEntities(true, 0);
                } else {
                    if (gameData[969 + gameData[34] * 8 + 3] == 1) {
                        gameData[969 + gameData[34] * 8 + 5] -= speed;
                    } else if (gameData[969 + gameData[34] * 8 + 3] == 2) {
                        gameData[969 + gameData[34] * 8 + 5] += speed;
                    } else if (gameData[969 + gameData[34] * 8 + 3] == 4) {
                        gameData[969 + gameData[34] * 8 + 4] -= speed;
                    } else {
                        gameData[969 + gameData[34] * 8 + 4] += speed;
                    }
                    // Wrap around the map edges
                    if (gameData[969 + gameData[34] * 8 + 4] < 0) {
                        gameData[969 + gameData[34] * 8 + 4] = gameData[1] * gameData[3]
                                + gameData[969 + gameData[34] * 8 + 4];
                    } else if (gameData[969 + gameData[34] * 8 + 4] >= gameData[1] * gameData[3]) {
                        gameData[969 + gameData[34] * 8 + 4] = gameData[969 + gameData[34] * 8 + 4]
                                - gameData[1] * gameData[3];
                    }
                    if (gameData[969 + gameData[34] * 8 + 5] < 0) {
                        gameData[969 + gameData[34] * 8 + 5] = gameData[2] * gameData[4]
                                + gameData[969 + gameData[34] * 8 + 5];
                    } else if (gameData[969 + gameData[34] * 8 + 5] >= gameData[2] * gameData[4]) {
                        gameData[969 + gameData[34] * 8 + 5] = gameData[969 + gameData[34] * 8 + 5]
                                - gameData[2] * gameData[4];
                    }
                }
            } else if (animation >= 32 && animation <= 36) {
                if (complete) {
                    // Example: animation 33 facing direction index 2 resets to frame 4 + 4 + 2 = 10.
                    sprites[18].setAnimation(gameData[969 + gameData[34] * 8 + 7],
                            4 + (animation - 32) * 4 + directionIndex(gameData[969 + gameData[34] * 8 + 3]), true);
                }
            } else if (animation == 29) {
                if (gameData[10] != 0) {
                    gameData[969 + gameData[34] * 8 + 3] = gameData[10];
                    gameData[0] = 1;
                    sprites[18].setAnimation(gameData[969 + gameData[34] * 8 + 7],
                            0 + directionIndex(gameData[969 + gameData[34] * 8 + 3]), true);
                    // This recursive call runs only once. The frame set just above is 0 to 3, so
                    // the second call takes the movement branch. That means gameData[30] and
                    // gameData[13] both drop twice on this tick.
                    updatePlayer();
                }
            } else if (animation == 30 && complete) {
                sprites[18].setAnimation(gameData[969 + gameData[34] * 8 + 7], 29, true);
            }
            if (gameData[18] != 4) {
                gameData[13]--;
            }
            // Only an exact zero switches the player to state 2.
            if (gameData[13] == 0) {
                gameData[969 + gameData[34] * 8 + 1] = 2;
                sprites[18].setAnimation(gameData[969 + gameData[34] * 8 + 7],
                        0 + directionIndex(gameData[969 + gameData[34] * 8 + 3]), true);
            }
        }
    }

    public static final void updateRoamer() {
    if (gameData[26] == 0) {
        return;
    }
    if (gameData[18] == 0) {
        gameData[25]--;
        if (gameData[25] < 0) {
            gameData[18] = 1;
            // Picks a lane index in 0..gameData[26]-1. The early return above keeps the modulo from
            // dividing by zero. Lane pairs sit at 961..968, so only four fit before the entity
            // records at 969.
            int lane = (random.nextInt() & 0x7FFFFFFF) % (gameData[26] - 1 - 0 + 1) + 0;
            // The first value of the lane pair selects the axis. A value of 0 crosses
            // horizontally, and anything else crosses vertically.
            if (gameData[961 + (lane * 2) + 0] == 0) {
                if ((random.nextInt() & 0x7FFFFFFF) % 2 + 0 == 0) {
                    gameData[19] = 8;
                    // It starts 20 pixels outside the board and is removed once it passes 20
                    // pixels beyond the far edge.
                    gameData[20] = -20;
                } else {
                    gameData[19] = 4;
                    gameData[20] = (gameData[1] * gameData[3]) + 20;
                }
                // Centers the mover on the lane's row. For example, a tile height of 16 and lane 3
                // give 8 + 48 = 56.
                gameData[21] = (gameData[2] >> 1) + (gameData[2] * gameData[961 + (lane * 2) + 1]);
            } else {
                if ((random.nextInt() & 0x7FFFFFFF) % 2 + 0 == 0) {
                    gameData[19] = 2;
                    gameData[21] = -20;
                } else {
                    gameData[19] = 1;
                    gameData[21] = (gameData[2] * gameData[4]) + 20;
                }
                gameData[20] = (gameData[1] >> 1) + (gameData[1] * gameData[961 + (lane * 2) + 1]);
            }
            sprites[20].setAnimation(2, 9 + directionIndex(gameData[19]), true);
        }
    } else if (gameData[18] == 1) {
        checkRoamerHitsPlayer();
        boolean off = false;
        if (gameData[19] == 1) {
            gameData[21] -= gameData[23];
            off = gameData[21] < -20;
        } else if (gameData[19] == 2) {
            gameData[21] += gameData[23];
            off = gameData[21] > (gameData[2] * gameData[4]) + 20;
        } else if (gameData[19] == 4) {
            gameData[20] -= gameData[23];
            off = gameData[20] < -20;
        } else {
            gameData[20] += gameData[23];
            off = gameData[20] > (gameData[1] * gameData[3]) + 20;
        }
        if (off) {
            // Back to waiting, with the countdown reloaded from gameData[24].
            gameData[18] = 0;
            gameData[25] = gameData[24];
        }
    } else if (gameData[18] == 4) {
        gameData[18] = 0;
        gameData[25] = gameData[24];
    }
}

    public static final boolean checkRoamerHitsPlayer() {
    // This checks the player's position against the roaming object, not against another entity.
    if (isNearRoamer(gameData[969 + (gameData[34] * 8) + 4], gameData[969 + (gameData[34] * 8) + 5])) {
        // When the player is in state 4, the roaming object is caught (state 4) and the next
        // update returns it to waiting.
        if (gameData[969 + (gameData[34] * 8) + 1] == 4) {
            gameData[18] = 4;
            sprites[20].setAnimation(2, 18, false);
        } else if (canControlPlayer(false)) {
            gameData[969 + (gameData[34] * 8) + 1] = 9;
            gameData[969 + (gameData[34] * 8) + 3] = gameData[19];
            sprites[18].setAnimation(gameData[969 + (gameData[34] * 8) + 7], 24 + directionIndex(gameData[969 + (gameData[34] * 8) + 3]), false);
        }
        // This is true on any contact, even when neither branch changed a state.
        return true;
    }
    return false;
}

    public static final boolean isNearRoamer(int x, int y) {
    // Nothing can touch while the object is waiting.
    if (gameData[18] == 0) {
        return false;
    }
    int rangeX = 14;
    int rangeY = 5;
    // Vertical movers (1, 2) use a narrow, tall box. Horizontal movers use a wide, flat box. Both
    // bounds are strict.
    if (gameData[19] == 1 || gameData[19] == 2) {
        rangeX = 5;
        rangeY = 9;
    }
    if (Math.abs(x - gameData[20]) < rangeX && Math.abs(y - gameData[21]) < rangeY) {
        return true;
    }
    return false;
}

    public static final int frameForDirection(int frame, int direction) {
    // Keeps the animation group of four and swaps in the direction. For example, frame 6 with
    // direction 8 gives 4 + 3 = 7. The direction must be 1, 2, 4 or 8.
    frame >>= 2;
    return (frame << 2) + directionIndex(direction);
}

    /**
     * Directions are bit flags: 1 up, 2 down, 4 left, 8 right. These match the axis signs used in
     * moveEntity.
     */
    public static final int directionIndex(int direction) {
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

    public static final int directionFromKeys(int direction) {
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

    public static final void checkTeleportPads() {
    boolean hit = false;
    for (int i = 0; i < 4; i++) {
        // Bonus i is live while bit i of gameData[37] is set, and its position is the pair at 953 +
        // 2i. A hit means a Manhattan distance under 6.
        if ((gameData[37] & (1 << i)) != 0
                && Math.abs(gameData[953 + (i * 2) + 0] - gameData[969 + (gameData[34] * 8) + 4])
                + Math.abs(gameData[953 + (i * 2) + 1] - gameData[969 + (gameData[34] * 8) + 5]) < 6) {
            hit = true;
            // gameData[41] latches the hit, so standing on a bonus triggers only once until the
            // player steps off all of them.
            if (gameData[41] == 0) {
                // Saves the player's state and animation before switching to state 7.
                gameData[38] = gameData[969 + (gameData[34] * 8) + 1];
                gameData[39] = sprites[18].getAnimation(gameData[969 + (gameData[34] * 8) + 7]);
                gameData[969 + (gameData[34] * 8) + 1] = 7;
                sprites[18].setAnimation(gameData[969 + (gameData[34] * 8) + 7], 38, false);
                gameData[40] = randomSetBit(gameData[37] & (~(1 << i)));
                gameData[41] = 1;
            }
            break;
        }
    }
    if (!hit) {
        gameData[41] = 0;
    }
}

    public static final void drawTeleportPads(Graphics g, int x, int y) {
    for (int i = 0; i < 4; i++) {
        if ((gameData[37] & (1 << i)) != 0) {
            sprites[20].drawAnimation(g, 4 + i, gameData[31] + gameData[953 + (i * 2) + 0] + x, gameData[32] + gameData[953 + (i * 2) + 1] + y, 0, 0, 0);
            sprites[20].updateAnimation(4 + i, animationsFrozen);
        }
    }
}

    public static final void eatPowerItem() {
    for (int i = 0; i < 13; i++) {
        // Only type 3 entities in state 2 can be eaten, and only the first one in range is taken
        // per call.
        if (gameData[969 + (i * 8) + 0] == 3 && gameData[969 + (i * 8) + 1] == 2
                && Math.abs(gameData[969 + (i * 8) + 4] - gameData[969 + (gameData[34] * 8) + 4])
                + Math.abs(gameData[969 + (i * 8) + 5] - gameData[969 + (gameData[34] * 8) + 5]) < 6) {
            gameData[969 + (i * 8) + 1] = 1;
            int frame = 32 + gameData[969 + (i * 8) + 2];
            if (gameData[969 + (i * 8) + 2] == 1 && altCharacter) {
                frame = 36;
            }
            sprites[18].setAnimation(gameData[969 + (gameData[34] * 8) + 7], frame, false);
            gameData[969 + (gameData[34] * 8) + 1] = 4;
            // This starts the gameData[13] countdown that updateMonsterFrame uses to pick the
            // frightened frames.
            gameData[13] = 150;
            return;
        }
    }
}

    public static final void updateMonsters() {
    int tileX;
    int tileY;
    for (int i = 0; i < 13; i++) {
        if (gameData[969 + (i * 8) + 0] == 4) {
            int spriteIdx = monsterSpriteIndex(gameData[969 + (i * 8) + 2]);
            tileX = gameData[969 + (i * 8) + 4] / gameData[1];
            tileY = gameData[969 + (i * 8) + 5] / gameData[2];
            if (gameData[969 + (i * 8) + 1] == 3) {
                if (sprites[spriteIdx].isAnimationFinished(gameData[969 + (i * 8) + 7])) {
                    gameData[969 + (i * 8) + 1] = 2;
                    gameData[969 + (i * 8) + 3] = pickRandomDirection(openDirections(tileX, tileY, true, false));
                    // Frames 4..7 are used while gameData[13] is running, and 0..3 otherwise.
                    sprites[spriteIdx].setAnimation(gameData[969 + (i * 8) + 7], (gameData[13] > 0 ? 4 : 0) + directionIndex(gameData[969 + (i * 8) + 3]), true);
                }
            } else if (gameData[969 + (i * 8) + 1] == 2) {
                if (!checkRoamerHitsMonster(spriteIdx, i) && !checkMonsterTouchesPlayer(spriteIdx, i)) {
                    // Full speed; this is halved while the player is in state 6 or 4.
                    int speed = gameData[969 + (i * 8) + 6] >> 0;
                    if (gameData[969 + (gameData[34] * 8) + 1] == 6 || gameData[969 + (gameData[34] * 8) + 1] == 4) {
                        speed = gameData[969 + (i * 8) + 6] >> 1;
                    }
                    int newDir;
                    // Turns are only chosen near a tile center. The tolerance equals the step
                    // size, so a mover stepping by that speed cannot pass a center without landing
                    // inside the window.
                    if (isAlignedToTile(gameData[969 + (i * 8) + 4], gameData[969 + (i * 8) + 5], speed)) {
                        // The roll is 0..100, so gameData[14] acts as a percentage for subtype 2.
                        if (gameData[969 + (i * 8) + 2] == 2 && (random.nextInt() & 0x7FFFFFFF) % 101 + 0 < gameData[14]) {
                            newDir = openDirections(tileX, tileY, true, true);
                        } else {
                            newDir = openDirections(tileX, tileY, true, false);
                            // Subtype 0 does not reverse unless reversing is its only exit.
                            if (gameData[969 + (i * 8) + 2] == 0 && countBits(newDir) > 1) {
                                newDir &= (~oppositeDirection(gameData[969 + (i * 8) + 3]));
                            }
                        }
                        if (countBits(newDir) != 1) {
                            int mask;
                            // While gameData[30] counts, all four directions stay open. Otherwise
                            // the choice is biased using the player's position.
                            if (gameData[30] >= 0) {
                                mask = 15;
                            } else {
                                mask = directionsToward(gameData[969 + (i * 8) + 4], gameData[969 + (i * 8) + 5],
                                        gameData[969 + (gameData[34] * 8) + 4], gameData[969 + (gameData[34] * 8) + 5], gameData[969 + (gameData[34] * 8) + 1] == 4);
                            }
                            // The bias applies only if it leaves at least one direction open.
                            if ((newDir & mask) != 0) {
                                newDir &= mask;
                            }
                        }
                        newDir = pickRandomDirection(newDir);
                        setEntityDirection(newDir, i, isBlockedToward(tileX, tileY, newDir, false, false));
                    }
                    moveEntity(i, speed);
                    updateMonsterFrame(i);
                }
            } else if (gameData[969 + (i * 8) + 1] == 4) {
                if (sprites[spriteIdx].isAnimationFinished(gameData[969 + (i * 8) + 7])) {
                    gameData[969 + (i * 8) + 1] = 2;
                    sprites[spriteIdx].setAnimation(gameData[969 + (i * 8) + 7], 0 + directionIndex(gameData[969 + (i * 8) + 3]), true);
                }
            } else if (gameData[969 + (i * 8) + 1] == 5 || gameData[969 + (i * 8) + 1] == 6) {
                if (sprites[spriteIdx].getAnimation(gameData[969 + (i * 8) + 7]) >= 16 && sprites[spriteIdx].getAnimation(gameData[969 + (i * 8) + 7]) <= 19) {
                    // This moves at eight times the speed, but only during animations 16..19.
                    moveEntity(i, gameData[969 + (i * 8) + 6] << 3);
                }
                if (sprites[spriteIdx].isAnimationFinished(gameData[969 + (i * 8) + 7])) {
                    gameData[969 + (i * 8) + 1] = 1;
                    gameData[17] = gameData[16] >> 2;
                }
            }
        }
    }
}

    public static final void updateMonsterFrame(int index) {
    int sprite = monsterSpriteIndex(gameData[969 + (index * 8) + 2]);
    int curFrame = sprites[sprite].getAnimation(gameData[969 + (index * 8) + 7]);
    if (gameData[13] > 0) {
        // Sets a group only when the current frame is outside it, so a running animation is not
        // restarted every tick.
        if (gameData[969 + (gameData[34] * 8) + 1] == 4 && (curFrame < 4 || curFrame > 7)) {
            sprites[sprite].setAnimation(gameData[969 + (index * 8) + 7], 4 + directionIndex(gameData[969 + (index * 8) + 3]), true);
        } else if (gameData[969 + (gameData[34] * 8) + 1] == 6 && (curFrame < 8 || curFrame > 11)) {
            sprites[sprite].setAnimation(gameData[969 + (index * 8) + 7], 8 + directionIndex(gameData[969 + (index * 8) + 3]), true);
        }
    } else if (gameData[13] == 0) {
        sprites[sprite].setAnimation(gameData[969 + (index * 8) + 7], 0 + directionIndex(gameData[969 + (index * 8) + 3]), true);
    }
}

    public static final boolean checkRoamerHitsMonster(int spriteIdx, int index) {
    if (isNearRoamer(gameData[969 + (index * 8) + 4], gameData[969 + (index * 8) + 5])) {
        gameData[969 + (index * 8) + 1] = 6;
        sprites[spriteIdx].setAnimation(gameData[969 + (index * 8) + 7], 12 + directionIndex(gameData[969 + (index * 8) + 3]), false);
        return true;
    }
    return false;
}

    public static final boolean checkMonsterTouchesPlayer(int spriteIdx, int index) {
    // Contact means a Manhattan distance under 6, the same test used for the bonuses and for
    // eating.
    if (Math.abs(gameData[969 + (index * 8) + 4] - gameData[969 + (gameData[34] * 8) + 4])
            + Math.abs(gameData[969 + (index * 8) + 5] - gameData[969 + (gameData[34] * 8) + 5]) < 6) {
        // When the player is in state 4 or 5, the monster is knocked away along the player's
        // direction and counted in gameData[44].
        if (gameData[969 + (gameData[34] * 8) + 1] == 4 || gameData[969 + (gameData[34] * 8) + 1] == 5) {
            gameData[44]++;
            gameData[969 + (index * 8) + 1] = 5;
            gameData[969 + (index * 8) + 3] = gameData[969 + (gameData[34] * 8) + 3];
            sprites[spriteIdx].setAnimation(gameData[969 + (index * 8) + 7], (gameData[969 + (gameData[34] * 8) + 1] == 4 ? 16 : 12) + directionIndex(gameData[969 + (index * 8) + 3]), false);
            if (gameData[969 + (gameData[34] * 8) + 1] == 4) {
                gameData[42] = gameData[969 + (gameData[34] * 8) + 4];
                gameData[43] = gameData[969 + (gameData[34] * 8) + 5];
                sprites[18].setAnimation(1, 40, false);
            }
            return true;
        }
        // Otherwise the monster takes the player: it moves onto the player's spot and the player
        // enters state 8.
        if (canControlPlayer(false)) {
            gameData[969 + (index * 8) + 1] = 4;
            gameData[969 + (index * 8) + 4] = gameData[969 + (gameData[34] * 8) + 4];
            gameData[969 + (index * 8) + 5] = gameData[969 + (gameData[34] * 8) + 5];
            snapEntities(false, index);
            sprites[spriteIdx].setAnimation(gameData[969 + (index * 8) + 7], 21, false);
            gameData[969 + (gameData[34] * 8) + 1] = 8;
            sprites[18].setAnimation(gameData[969 + (gameData[34] * 8) + 7], 28, false);
            return true;
        }
    }
    return false;
}

    public static final void moveEntity(int index, int amount) {
    if (gameData[969 + (index * 8) + 3] == 1) {
        gameData[969 + (index * 8) + 5] -= amount;
    } else if (gameData[969 + (index * 8) + 3] == 2) {
        gameData[969 + (index * 8) + 5] += amount;
    } else if (gameData[969 + (index * 8) + 3] == 4) {
        gameData[969 + (index * 8) + 4] -= amount;
    } else {
        gameData[969 + (index * 8) + 4] += amount;
    }
}

    public static final void sortEntitiesByY() {
    for (int i = 0; i < 13; i++) {
        for (int j = i + 1; j < 13; j++) {
            // Swaps all eight fields, so whole records move together.
            if (gameData[969 + (j * 8) + 5] < gameData[969 + (i * 8) + 5]) {
                for (int k = 0; k < 8; k++) {
                    swapEntityField(i, j, k);
                }
            }
        }
    }
    // Sorting moves the player record, so gameData[34] has to be found again after every sort. If
    // there is no type 1 entity, the old value stays.
    for (int i = 0; i < 13; i++) {
        if (gameData[969 + (i * 8) + 0] == 1) {
            gameData[34] = i;
            return;
        }
    }
}

    public static final void swapEntityField(int i, int j, int field) {
    int temp = gameData[969 + (i * 8) + field];
    gameData[969 + (i * 8) + field] = gameData[969 + (j * 8) + field];
    gameData[969 + (j * 8) + field] = temp;
}

    public static final void drawKnockedEntities(Graphics g, int x, int y) {
    for (int i = 0; i < 13; i++) {
        if (gameData[969 + (i * 8) + 0] == 4 && (gameData[969 + (i * 8) + 1] == 5 || gameData[969 + (i * 8) + 1] == 6)) {
            int spriteIdx = monsterSpriteIndex(gameData[969 + (i * 8) + 2]);
            sprites[spriteIdx].drawAnimation(g, gameData[969 + (i * 8) + 7], gameData[31] + gameData[969 + (i * 8) + 4] + x, gameData[32] + gameData[969 + (i * 8) + 5] + y, 0, 0, 0);
            sprites[spriteIdx].updateAnimation(gameData[969 + (i * 8) + 7], animationsFrozen);
        } else if (gameData[969 + (i * 8) + 0] == 1 && gameData[969 + (i * 8) + 1] == 9) {
            int frame = sprites[18].getFrame(gameData[969 + (i * 8) + 7]);
            sprites[18].drawAnimation(g, gameData[969 + (i * 8) + 7], gameData[31] + gameData[969 + (i * 8) + 4] + x, gameData[32] + gameData[969 + (i * 8) + 5] + y, 0, 0, 0);
            sprites[18].updateAnimation(gameData[969 + (i * 8) + 7], animationsFrozen);
            sprites[19].drawFrame(g, frame, gameData[31] + gameData[969 + (i * 8) + 4] + x, gameData[32] + gameData[969 + (i * 8) + 5] + y, 0, 0, 0);
        }
    }
}

    public static final void drawEntitiesInBand(Graphics g, int minY, int maxY, int x, int y) {
    // On about 20% of calls, an entity index 0..13 is picked and gameData[45] is set to 30. Index 13
    // matches no entity. A new pick is allowed only before the chosen entity has been drawn, or
    // after the counter runs out.
    if ((random.nextInt() & 0x7FFFFFFF) % 1000 + 1 > 800 && (gameData[45] <= 0 || gameData[45] == 30)) {
        gameData[46] = (random.nextInt() & 0x7FFFFFFF) % 14 + 0;
        gameData[45] = 30;
    }
    for (int i = 0; i < 13; i++) {
        // Draw bands are (minY, maxY], so a minY of -1 includes y = 0.
        if (gameData[969 + (i * 8) + 5] > minY && gameData[969 + (i * 8) + 5] <= maxY) {
            if (gameData[969 + (i * 8) + 0] == 4 && gameData[969 + (i * 8) + 1] >= 2 && gameData[969 + (i * 8) + 1] <= 4) {
                // The shadow frame is drawn before the monster so it appears underneath.
                sprites[20].drawFrame(g, 39, gameData[31] + gameData[969 + (i * 8) + 4] + x, gameData[32] + gameData[969 + (i * 8) + 5] + y, 0, 0, 0);
                int spriteIdx = monsterSpriteIndex(gameData[969 + (i * 8) + 2]);
                int px = gameData[31] + gameData[969 + (i * 8) + 4] + x;
                int py = gameData[32] + gameData[969 + (i * 8) + 5] + y;
                if (gameData[45] > 0 && gameData[46] == i) {
                    gameData[45]--;
                }
                sprites[spriteIdx].drawAnimation(g, gameData[969 + (i * 8) + 7], px, py, 0, 0, 0);
                sprites[spriteIdx].updateAnimation(gameData[969 + (i * 8) + 7], animationsFrozen);
            } else if (gameData[969 + (i * 8) + 0] == 1 && gameData[969 + (i * 8) + 1] != 9) {
                // Player blinks while gameData[30] counts
                if (gameData[30] >= 0 && (gameData[30] % 4 >= 2) && gameData[0] != 2) {
                    continue;
                }
                int frame = sprites[18].getFrame(gameData[969 + (i * 8) + 7]);
                sprites[18].drawAnimation(g, gameData[969 + (i * 8) + 7], gameData[31] + gameData[969 + (i * 8) + 4] + x, gameData[32] + gameData[969 + (i * 8) + 5] + y, 0, 0, 0);
                sprites[18].updateAnimation(gameData[969 + (i * 8) + 7], animationsFrozen);
                sprites[19].drawFrame(g, frame, gameData[31] + gameData[969 + (i * 8) + 4] + x, gameData[32] + gameData[969 + (i * 8) + 5] + y, 0, 0, 0);
            } else if (gameData[969 + (i * 8) + 0] == 3 && gameData[969 + (i * 8) + 1] == 2) {
                sprites[20].drawAnimation(g, gameData[969 + (i * 8) + 7], gameData[31] + gameData[969 + (i * 8) + 4] + x, gameData[32] + gameData[969 + (i * 8) + 5] + y, 0, 0, 0);
                sprites[20].updateAnimation(gameData[969 + (i * 8) + 7], animationsFrozen);
            }
        }
    }
}

    public static final void drawMazeEntities(Graphics g, int x, int y) {
    // Sorting first makes the draw order follow y, so lower entities overlap higher ones.
    sortEntitiesByY();
    drawKnockedEntities(g, x, y);
    if (gameData[18] == 0) {
        drawEntitiesInBand(g, -1, gameData[2] * gameData[4], x, y);
    } else {
        // Entities above the roaming object are drawn before it and the rest after it, so it
        // layers correctly by depth.
        drawEntitiesInBand(g, -1, gameData[21], x, y);
        sprites[20].drawAnimation(g, 2, gameData[31] + gameData[20] + x, gameData[32] + gameData[21] + y, 0, 0, 0);
        sprites[20].updateAnimation(2, animationsFrozen);
        drawEntitiesInBand(g, gameData[21], gameData[2] * gameData[4], x, y);
    }
}

    /** Index of the first entity of the given type (other than type 0, only in state 1), or -1. */
public static final int findEntityOfType(int type) {
    for (int i = 0; i < 13; i++) {
        if (gameData[969 + (i * 8) + 0] == type && (type == 0 || gameData[969 + (i * 8) + 1] == 1)) {
            return i;
        }
    }
    return -1;
}

    public static final int monsterSpriteIndex(int index) {
    // This always returns 21; the argument is not used.
    int result = 0;
    if (true) {
        result = 21;
    }
    return result;
}

    public static final void setEntityDirection(int direction, int index, boolean force) {
    // Setting the same direction again does nothing. Otherwise the current animation group is kept
    // and only the direction changes.
    if (gameData[969 + (index * 8) + 3] == direction) {
        return;
    }
    gameData[969 + (index * 8) + 3] = direction;
    snapEntities(false, index);
    int spriteIdx = monsterSpriteIndex(gameData[969 + (index * 8) + 2]);
    int frame = sprites[spriteIdx].getAnimation(gameData[969 + (index * 8) + 7]);
    sprites[spriteIdx].setAnimation(gameData[969 + (index * 8) + 7], frameForDirection(frame, gameData[969 + (index * 8) + 3]), true);
}

    public static final int oppositeDirection(int direction) {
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
    public static final int pickRandomDirection(int directionMask) {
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

    public static final boolean isAlignedToTile(int x, int y, int tolerance) {
    // Both offsets from the tile center must be under the tolerance. For example, with a tile
    // width of 16, x = 23 gives |7 - 8| = 1, which passes for a tolerance of 2.
    if (Math.abs(x % gameData[1] - (gameData[1] >> 1)) < tolerance
            && Math.abs(y % gameData[2] - (gameData[2] >> 1)) < tolerance) {
        return true;
    }
    return false;
}

    /**
     * x and y are tile coordinates. Stepping off one side wraps to the opposite edge.
     */
    public static final boolean isBlockedToward(int x, int y, int direction, boolean allowEdge, boolean checkBothTiles) {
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
        nx = gameData[3] - 1;
    } else if (nx == gameData[3]) {
        nx = 0;
    }
    if (ny == -1) {
        ny = gameData[4] - 1;
    } else if (ny == gameData[4]) {
        ny = 0;
    }
    boolean result;
    if (allowEdge) {
        // With allowEdge, border cells always count as blocked.
        result = nx == 0 || nx == gameData[3] - 1 || ny == 0 || ny == gameData[4] - 1 || mazeMap[0][4 + ny * gameData[3] + nx] >= 0;
    } else {
        // The cells follow a 4-byte header in row-major order, and a value of 0 or more is
        // a wall.
        result = mazeMap[0][4 + ny * gameData[3] + nx] >= 0;
    }
    if (checkBothTiles) {
        // With checkBothTiles, the way counts as blocked only if the tile one more step in the
        // same direction is blocked too.
        boolean result2 = isBlockedToward(nx, ny, direction, allowEdge, false);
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
			gameData[969 + gameData[34] * 8 + 4] = snapToGrid(gameData[969 + gameData[34] * 8 + 4], gameData[1]);
			gameData[969 + gameData[34] * 8 + 5] = snapToGrid(gameData[969 + gameData[34] * 8 + 5], gameData[2]);
		}
		else
		{
			gameData[969 + index * 8 + 4] = snapToGrid(gameData[969 + index * 8 + 4], gameData[1]);
			gameData[969 + index * 8 + 5] = snapToGrid(gameData[969 + index * 8 + 5], gameData[2]);
		}
	}

	// Moves a coordinate to the centre of its grid cell.
	public static final int snapToGrid(int coordinate, int cellSize)
	{
		// Worked example: coordinate = 37, cellSize = 16 gives 2 * 16 + 8 = 40. cellSize must not be
		// zero; a negative coordinate rounds toward zero first, so coordinate = -5, cellSize = 16 gives 8.
		return (coordinate / cellSize) * cellSize + (cellSize >> 1);
	}

	public static final int openDirections(int tileX, int tileY, boolean allowEdge, boolean checkBothTiles)
	{
		int openMask = 0;
		// Each open direction sets its own bit (1, 2, 4, 8), so the result is 0..15 and 0 means
		// no move is open.
		if (!isBlockedToward(tileX, tileY, 1, allowEdge, checkBothTiles))
			openMask = 1;
		if (!isBlockedToward(tileX, tileY, 2, allowEdge, checkBothTiles))
			openMask |= 2;
		if (!isBlockedToward(tileX, tileY, 4, allowEdge, checkBothTiles))
			openMask |= 4;
		if (!isBlockedToward(tileX, tileY, 8, allowEdge, checkBothTiles))
			openMask |= 8;
		return openMask;
	}

	public static final int directionsToward(int x, int y, int targetX, int targetY, boolean invert)
	{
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
			if (gameData[969 + k * 8 + 0] == 3 && x == gameData[969 + k * 8 + 4] && y == gameData[969 + k * 8 + 5])
				return true;

		for (int bonus = 0; bonus < 4; bonus++)
			if (x == gameData[953 + bonus * 2 + 0] && y == gameData[953 + bonus * 2 + 1])
				return true;

		if (x == gameData[969 + gameData[34] * 8 + 4] && y == gameData[969 + gameData[34] * 8 + 5])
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
				// Level records in dataTables[4] are 46 bytes (23 * 2) per currentLevel. A cell index
				// c becomes the pixel centre (size >> 1) + size * c; with a size of 16 and c = 3
				// that is 56.
				gameData[947 + i * 3 + 1] = (gameData[1] >> 1) + gameData[1] * dataTables[4][0 + i * 2 + 23 * 2 * currentLevel];
				gameData[947 + i * 3 + 2] = (gameData[2] >> 1) + gameData[2] * dataTables[4][0 + i * 2 + 1 + 23 * 2 * currentLevel];
				// A negative x makes the flag 0; otherwise it is 1.
				if (gameData[947 + i * 3 + 1] < 0)
					gameData[947 + i * 3 + 0] = 0;
				else
					gameData[947 + i * 3 + 0] = 1;
			}

			gameData[26] = 0;
			for (int j = 0; j < 4; j++)
			{
				gameData[961 + j * 2 + 0] = dataTables[4][4 + j * 2 + 23 * 2 * currentLevel];
				gameData[961 + j * 2 + 1] = dataTables[4][4 + j * 2 + 1 + 23 * 2 * currentLevel];
				// -1 marks an unused entry, and gameData[26] counts only the used ones.
				if (gameData[961 + j * 2 + 0] != -1)
					gameData[26]++;
			}

			for (int k = 0; k < 4; k++)
			{
				gameData[953 + k * 2 + 0] = dataTables[4][22 + k * 2 + 23 * 2 * currentLevel];
				if (gameData[953 + k * 2 + 0] >= 0)
				{
					// Bit k of gameData[37] records that pair k is present. The pair is converted
					// from cells to pixel centres, which matches the formula above when the cell
					// size is even.
					gameData[37] |= 1 << k;
					gameData[953 + k * 2 + 1] = dataTables[4][22 + k * 2 + 1 + 23 * 2 * currentLevel];
					gameData[953 + k * 2 + 0] = (1 + 2 * gameData[953 + k * 2 + 0]) * (gameData[1] >> 1);
					gameData[953 + k * 2 + 1] = (1 + 2 * gameData[953 + k * 2 + 1]) * (gameData[2] >> 1);
					sprites[20].setAnimation(4 + k, 17, true);
				}
			}

			gameData[23] = dataTables[4][12 + 23 * 2 * currentLevel];
			gameData[24] = 10 * dataTables[4][13 + 23 * 2 * currentLevel];
			for (int l = 0; l < 4; l++)
			{
				int slot = findEntityOfType(0);
				gameData[969 + slot * 8 + 2] = dataTables[4][30 + l * 3 + 23 * 2 * currentLevel];
				if (gameData[969 + slot * 8 + 2] != -1)
				{
					gameData[969 + slot * 8 + 0] = 3;
					gameData[969 + slot * 8 + 1] = 2;
					gameData[969 + slot * 8 + 4] = (gameData[1] >> 1) + gameData[1] * dataTables[4][30 + l * 3 + 1 + 23 * 2 * currentLevel];
					gameData[969 + slot * 8 + 5] = (gameData[2] >> 1) + gameData[2] * dataTables[4][30 + l * 3 + 2 + 23 * 2 * currentLevel];
					gameData[969 + slot * 8 + 7] = 308 + slot;
					sprites[20].setAnimation(gameData[969 + slot * 8 + 7], 5 + gameData[969 + slot * 8 + 2], true);
				}
			}

			// These three bytes are read at fixed offsets, independent of currentLevel. The & 0xff
			// mask reads them as 0..255.
			gameData[14] = dataTables[4][415] & 0xff;
			gameData[15] = dataTables[4][416] & 0xff;
			gameData[16] = dataTables[4][417] & 0xff;
		}
		// This part runs on resume too, so these entities and the player are rebuilt while the
		// earlier per-level data is kept.
		for (int i = 0; i < 4; i++)
		{
			int slot = findEntityOfType(0);
			gameData[969 + slot * 8 + 2] = dataTables[4][14 + i * 2 + 23 * 2 * currentLevel];
			if (gameData[969 + slot * 8 + 2] != -1)
			{
				gameData[969 + slot * 8 + 0] = 4;
				gameData[969 + slot * 8 + 1] = 1;
				gameData[969 + slot * 8 + 6] = dataTables[4][14 + i * 2 + 1 + 23 * 2 * currentLevel];
				gameData[969 + slot * 8 + 7] = 308 + slot;
			}
		}

		gameData[35] = dataTables[4][44 + 23 * 2 * currentLevel];
		gameData[36] = dataTables[4][45 + 23 * 2 * currentLevel];
		gameData[34] = findEntityOfType(0);
		gameData[969 + gameData[34] * 8 + 0] = 1;
		gameData[969 + gameData[34] * 8 + 1] = 2;
		gameData[969 + gameData[34] * 8 + 4] = (1 + 2 * gameData[35]) * (gameData[1] >> 1);
		gameData[969 + gameData[34] * 8 + 5] = (1 + 2 * gameData[36]) * (gameData[2] >> 1);
		gameData[969 + gameData[34] * 8 + 6] = dataTables[4][414] & 0xff;
		gameData[969 + gameData[34] * 8 + 3] = 1;
		gameData[969 + gameData[34] * 8 + 7] = 308 + gameData[34];
		gameData[13] = -1;
		if (!bResume)
			placeTargets();
		sprites[18].setAnimation(gameData[969 + gameData[34] * 8 + 7], 29, true);
		gameData[0] = 0;
		gameData[10] = 0;
		gameData[18] = 0;
		gameData[17] = 0;
		gameData[25] = 20;
		// The countdown of 3 is set only on a fresh start, so a resume keeps the remaining count.
		if (!bResume)
			gameData[27] = 3;
	}

	public static final void loseMazeLife()
	{
		gameData[27]--;
		// At zero or below, gameData[0] becomes 3. Otherwise the player is put back on the start
		// cell with gameData[30] = 50.
		if (gameData[27] <= 0)
		{
			gameData[0] = 3;
		}
		else
		{
			gameData[30] = 50;
			gameData[969 + gameData[34] * 8 + 1] = 2;
			gameData[969 + gameData[34] * 8 + 4] = (1 + 2 * gameData[35]) * (gameData[1] >> 1);
			gameData[969 + gameData[34] * 8 + 5] = (1 + 2 * gameData[36]) * (gameData[2] >> 1);
			gameData[969 + gameData[34] * 8 + 3] = 1;
			gameData[10] = 0;
			sprites[18].setAnimation(gameData[969 + gameData[34] * 8 + 7], 30, false);
		}
	}

	// Phases: 0 init, 1 update, 2 draw, 8 level end, 3 cleanup.
	public static final void runPhase(int phase)
	{
		if (phase == 0)
		{
			playerRise = 0;
			playerShiftX = 0;
			playerRising = true;
			landed = false;
			playerAtPeak = false;
			peakTimer = 0;
			introTicks = 0;
			launchHintDismissed = false;
			// A fresh array means every field starts at 0. This includes the entity count
			// gameData[32] and the pick mask gameData[66].
			gameData = new int[623];
			// dataTables[5] holds 12 bytes per level. Values shifted << 8 carry 8 fractional bits,
			// so 3 becomes 768.
			gameData[23] = dataTables[5][0 + 12 * currentLevel] & 0xff;
			gameData[24] = dataTables[5][1 + 12 * currentLevel] & 0xff;
			gameData[25] = dataTables[5][2 + 12 * currentLevel] & 0xff;
			gameData[48] = (dataTables[5][3 + 12 * currentLevel] & 0xff) << 8;
			gameData[49] = (dataTables[5][4 + 12 * currentLevel] & 0xff) << 8;
			gameData[50] = (dataTables[5][5 + 12 * currentLevel] & 0xff) << 8;
			gameData[51] = (dataTables[5][6 + 12 * currentLevel] & 0xff) << 8;
			gameData[52] = (dataTables[5][7 + 12 * currentLevel] & 0xff) << 8;
			gameData[53] = (dataTables[5][8 + 12 * currentLevel] & 0xff) << 8;
			gameData[54] = (dataTables[5][9 + 12 * currentLevel] & 0xff) << 8;
			gameData[2] = dataTables[5][10 + 12 * currentLevel] & 0xff;
			gameData[29] = dataTables[5][108] & 0xff;
			gameData[30] = dataTables[5][109] & 0xff;
			gameData[19] = 6;
			gameData[70] = 0;
			gameData[20] = 6;
			gameData[26] = 42;
			gameData[27] = 126;
			gameData[41] = 0;
			gameData[55] = -50;
			gameData[62] = 130;
			gameData[63] = -1;
			resetBall();
			// These four fixed entities fill indices 0..3. placeRandomItems must run after them so
			// its items start at index 4, where drawing begins.
			addEntity(0, gameData[26], gameData[27], gameData[26] + 42, gameData[27]);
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
			gameData[60] = (random.nextInt() & 0x7fffffff) % 91 + 10;
			setLevelGrade(6, 1);
			gameData[72] = 0;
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
				updatePaddlePlayer();
			}
			// State 17 freezes enemy updates, and the matching draw branch is skipped unless
			// forceRedraw is set.
			if (state != 17)
				updateEnemies();
			if (state == 9 && gameData[19] != 7)
			{
				moveForward();
				updateDrops();
				gameData[72]++;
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
				if (gameData[65] > 0 && gameData[19] != 7 && gameData[19] != 5)
					drawStripes(screenGraphics, gameData[64] != 2 ? yellowStripeColors : blueStripeColors);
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
				if (gameData[19] != 6 && gameData[19] != 7)
				{
					sprites[26].drawAnimation(screenGraphics, 2, gameData[15], gameData[16], 0, 0, 0);
					sprites[26].updateAnimation(2, animationsFrozen);
				}
				// Drawing starts at entity 4, which skips the four fixed edge entities added in
				// phase 0. The sprite slot is the entity index + 13, the same mapping addEntity
				// uses.
				gameData[33] = 4;
				int spriteSlot = gameData[33] + 13;
				// Entities behind the player
				while (gameData[33] < gameData[32] && gameData[76 + gameData[33] + 235] <= gameData[16])
				{
					if (gameData[76 + gameData[33] + 0] == 1 || gameData[76 + gameData[33] + 0] == 2)
					{
						int centerX = (gameData[76 + gameData[33] + 188] + gameData[76 + gameData[33] + 282]) / 2;
						// A non-negative gameData[70] pushes the sprite away from the centre column
						// x = 64 by gameData[70] * 64 / 90; for example, 45 shifts it by 32 pixels.
						if (gameData[70] >= 0)
							if (centerX > 64)
								centerX += gameData[70] * 64 / 90;
							else
								centerX -= gameData[70] * 64 / 90;
						sprites[26].drawAnimation(screenGraphics, spriteSlot, centerX, gameData[76 + gameData[33] + 235] - (gameData[70] < 0 ? 0 : gameData[70]) + (-108 + introFrame * 9), 0, 0, 0);
						sprites[26].updateAnimation(spriteSlot, animationsFrozen);
					}
					gameData[33]++;
					spriteSlot++;
				}
				if (gameData[18] == 2 || gameData[18] == 3)
				{
					if (gameData[19] != 7)
					{
						for (int l = 2; l >= 0; l--)
							if (gameData[76 + l + 517 + 15 + 0] == 1)
							{
								sprites[26].drawAnimation(screenGraphics, 9 + l + 1, gameData[76 + l + 517 + 15 + 6], gameData[76 + l + 517 + 15 + 9], 0, 0, 0);
								sprites[26].updateAnimation(9 + l + 1, animationsFrozen);
							}

						sprites[26].drawAnimation(screenGraphics, 9, gameData[15], gameData[16], 0, 0, 0);
						sprites[26].updateAnimation(9, animationsFrozen);
					}
				}
				else
				if (gameData[19] != 6 && gameData[19] != 7)
				{
					sprites[26].drawAnimation(screenGraphics, 3, gameData[15], gameData[16] - gameData[17], 0, 0, 0);
					sprites[26].updateAnimation(3, animationsFrozen);
				}
				// Entities in front of the player
				for (; gameData[33] < gameData[32]; spriteSlot++)
				{
					if (gameData[76 + gameData[33] + 0] == 1 || gameData[76 + gameData[33] + 0] == 2)
					{
						sprites[26].drawAnimation(screenGraphics, spriteSlot, (gameData[76 + gameData[33] + 188] + gameData[76 + gameData[33] + 282]) / 2, gameData[76 + gameData[33] + 235], 0, 0, 0);
						sprites[26].updateAnimation(spriteSlot, animationsFrozen);
					}
					gameData[33]++;
				}

				for (int j = 0; j < 3; j++)
					if (gameData[76 + j + 517 + 0] == 1)
					{
						sprites[26].drawAnimation(screenGraphics, 6 + j, gameData[76 + j + 517 + 6], gameData[76 + j + 517 + 9], 0, 0, 0);
						sprites[26].updateAnimation(6 + j, animationsFrozen);
					}

				if (gameData[19] != 6 && gameData[19] != 7 && gameData[63] != 0)
				{
					if (gameData[62] > 130 && gameData[62] < 134)
					{
						int tooltipX;
						if ((tooltipX = gameData[26]) >= 72)
							tooltipX = 72;
						drawTooltip(screenGraphics, texts[gameData[62]], 2, true, tooltipX, gameData[311] - 5, 10, 60, 2);
					}
				}
				if (gameData[19] == 6)
				{
					String tooltipText = null;
					if (introTicks < 10)
						tooltipText = texts[126];
					else
					if (introTicks > 10 && introTicks < 20)
						tooltipText = texts[127];
					else
					if (playerAtPeak)
						tooltipText = texts[128];
					if (tooltipText != null)
						drawTooltip(screenGraphics, tooltipText, 2, true, (gameData[264] + gameData[358]) / 2 + 45, gameData[311] - 5 - playerRise * 3, 10, 60, 0);
				}
				if (gameData[19] == 0 && !launchHintDismissed)
				{
					int tooltipX;
					if ((tooltipX = gameData[26]) >= 50)
						tooltipX = 50;
					drawTooltip(screenGraphics, texts[130], 2, true, tooltipX, gameData[311] - 5 - playerRise * 3, 10, 60, 2);
				}
				if (gameData[19] == 7 && gameData[72] <= 20)
				{
					leaveTooltipX = gameData[26];
					if (leaveTooltipX >= 65)
						leaveTooltipX = 65;
					drawTooltip(screenGraphics, texts[129], 2, true, leaveTooltipX, gameData[311] - 5, 10, 60, 2);
				}
				int animation = sprites[24].getAnimation(0);
				int frame = Sprite.slotFrames[0];
				sprites[25].drawFrame(screenGraphics, animation, frame, (gameData[264] + gameData[358]) / 2 + playerShiftX, gameData[311] + 23 - playerRise * 3, 0, 0, 0);
				if (state == 9)
				{
					if (playerRise >= 0 && playerRise < 12 && gameData[19] == 6 && introTicks > 40)
					{
						sprites[24].drawFrame(screenGraphics, 12, frameCount % 2, (gameData[264] + gameData[358]) / 2 + playerShiftX, gameData[311] + 23 - playerRise * 3, 0, 0, 0);
						if (playerRise == 0 && landed)
							gameData[19] = 0;
					} else
					{
						sprites[24].drawAnimation(screenGraphics, 0, (gameData[264] + gameData[358]) / 2 + playerShiftX, gameData[311] + 23 - playerRise * 3, 0, 0, 0);
						sprites[24].updateAnimation(0, animationsFrozen);
					}
				} else
				if (state < 9)
				{
					sprites[24].drawFrame(screenGraphics, 12, 0, (gameData[264] + gameData[358]) / 2 + playerShiftX, gameData[311] + 23, 0, 0, 0);
				} else
				{
					sprites[24].drawAnimation(screenGraphics, 0, (gameData[264] + gameData[358]) / 2 + playerShiftX, gameData[311] + 23 - playerRise * 3, 0, 0, 0);
					sprites[24].updateAnimation(0, animationsFrozen);
				}
				// Remaining lives
				for (int life = 0; life < gameData[20]; life++)
					sprites[26].drawAnimation(screenGraphics, 1, 110 - life * 8, 154, 0, 0, 0);

				sprites[26].updateAnimation(1, animationsFrozen);
			}
			drawScene(screenGraphics);
		}
		if (phase == 8)
		{
			// This awards lives + 4 points, so the starting 6 lives give 10 and 0 lives give 4.
			setLevelGrade(10 - (6 - gameData[20]));
			if (forcedLevelResult == 1)
				setLevelGrade(10);
			if (forcedLevelResult == 2)
				setLevelGrade(5);
			forcedLevelResult = 0;
			if (playMode == 0)
			{
				totalScore += getGradeScore();
				totalVotes += getGradeVotes();
				stageVotes += getGradeVotes();
			}
		}
		if (phase == 3)
		{
			stopSound();
			// After cleanup, any call that reads gameData throws NullPointerException until phase 0
			// runs again.
			gameData = null;
		}
	}

	public static final void setBallPositionFixed(int x, int y, int z)
	{
		gameData[12] = x;
		gameData[13] = y;
		gameData[14] = z;
		gameData[15] = gameData[12] >> 8;
		gameData[16] = gameData[13] >> 8;
		gameData[17] = gameData[14] >> 8;
	}

	public static final void setBallPosition(int x, int y, int z)
	{
		gameData[15] = x;
		gameData[16] = y;
		gameData[17] = z;
		gameData[12] = gameData[15] << 8;
		gameData[13] = gameData[16] << 8;
		gameData[14] = gameData[17] << 8;
	}

	/**
	 * Entities are stored as parallel arrays of 47 ints at 76 + {0, 47, 94, 141, 188, 235, 282,
	 * 329}, indexed by the running count gameData[32]. More than 47 entities would spill into the
	 * next field.
	 */
	public static final void addEntity(int type, int x1, int y1, int x2, int y2)
	{
		gameData[76 + gameData[32] + 0] = 1;
		gameData[76 + gameData[32] + 47] = type;
		gameData[76 + gameData[32] + 188] = x1;
		gameData[76 + gameData[32] + 235] = y1;
		gameData[76 + gameData[32] + 282] = x2;
		gameData[76 + gameData[32] + 329] = y2;
		int spriteSlot = gameData[32] + 13;
		switch (type)
		{
		case 2:
			gameData[76 + gameData[32] + 94] = 100;
			// Types 2 and 3 each add 100 to the total in gameData[46].
			gameData[46] += gameData[76 + gameData[32] + 94];
			sprites[26].setAnimation(spriteSlot, 2, true);
			break;

		case 3:
			gameData[76 + gameData[32] + 94] = 100;
			gameData[46] += gameData[76 + gameData[32] + 94];
			// A random direction of +6 or -6 selects animation 25 or 23.
			gameData[76 + gameData[32] + 141] = (random.nextInt() & 0x7fffffff) % 2 + 0 == 0 ? 6 : -6;
			sprites[26].setAnimation(spriteSlot, gameData[76 + gameData[32] + 141] >= 0 ? 25 : 23, true);
			break;
		}
		gameData[32]++;
	}

	/**
	 * This overwrites an entry in place; the count and the sprite animation stay unchanged.
	 */
	public static final void setEntity(int index, int type, int x1, int y1, int x2, int y2)
	{
		gameData[76 + index + 0] = 1;
		gameData[76 + index + 47] = type;
		gameData[76 + index + 188] = x1;
		gameData[76 + index + 235] = y1;
		gameData[76 + index + 282] = x2;
		gameData[76 + index + 329] = y2;
	}

	public static final void placeRandomItems()
	{
		byte cellWidth = levelLayouts[9 + currentLevel][0][0];
		byte cellHeight = levelLayouts[9 + currentLevel][0][1];
		byte columns = levelLayouts[9 + currentLevel][0][2];
		byte rows = levelLayouts[9 + currentLevel][0][3];
		// The grid is centred in a 127 x 162 area. For example, a cell width of 16 with 6 columns
		// gives shakeX = (127 - 96) / 2 = 15.
		int offsetX = (127 - cellWidth * columns) / 2;
		int offsetY = (162 - cellHeight * rows) / 2;
		int cellCount = levelLayouts[9 + currentLevel][0].length - 4;
		for (int cellIndex = 0; cellIndex < cellCount; cellIndex++)
		{
			byte cell;
			// Zero, negative and 5 cells are skipped; any other cell value c becomes entity type c
			// + 1.
			if ((cell = levelLayouts[9 + currentLevel][0][cellIndex + 4]) <= 0 || cell == 5)
				continue;
			// y uses the cell's bottom edge, (row + 1) * cellHeight, and x2 ends one pixel before
			// the next column.
			addEntity(cell - 1 + 2, offsetX + cellIndex % columns * cellWidth, offsetY + (cellIndex / columns + 1) * cellHeight, offsetX + (cellIndex % columns + 1) * cellWidth - 1, offsetY + (cellIndex / columns + 1) * cellHeight);
			gameData[40]++;
		}

		gameData[67] = 14;
		// Pick three distinct indices
		for (int i = 0; i < 3; i++)
		{
			int pick;
			// Picks are drawn from 0..min(9, items - 1). At least three placed items are needed:
			// with fewer, the loop never finds a third free index, and with none the modulus is
			// zero.
			do
				pick = (random.nextInt() & 0x7fffffff) % ((Math.min(9, gameData[40] - 1) - 0) + 1) + 0;
			while ((gameData[66] & 1 << pick) != 0);
			gameData[66] |= 1 << pick;
		}

	}

    public static final void updatePaddlePlayer()
    {
        //PAUSE MENU
        if (((heldKeys & 0x20) != 0 || (heldKeys & 0x41020) != 0) && gameData[19] == 0 && !launchHintDismissed)
        {
        	launchHintDismissed = true;
        }

        switch (gameData[19])
        {
            case 0: //STATE_PLAYER_NORMAL:
                if (gameData[1] == 0)
                {
                    // Launching needs gameData[1] == 0; after launch the same keys only start the
                    // move state.
                    if ((pressedKeys & 0x40020) != 0)
                    {
                        //Launch
                        gameData[1] = 1;
                        // Force is three times gameData[49], and the per-frame slowdown is two
                        // fifths of it, truncated.
                        launchProjectile(0, gameData[49] * 30 / 10, false);
                        gameData[73] = gameData[49] * 20 / 50;
                        gameData[74] = 5;
                        gameData[19] = 2;//STATE_PLAYER_LAUNCHED;
                        sprites[24].setAnimation(0, 4, false);
                        gameData[75] = 2;
                        // The countdown timers below tick only while positive, so a negative
                        // gameData[55] is turned positive to start counting and a negative
                        // gameData[63] is cleared.
                        if (gameData[55] < 0)
                            gameData[55] = -gameData[55];
                        if (gameData[63] < 0)
                            gameData[63] = 0;
                    }
                    else if ((heldKeys & 0x8010) != 0)
                    {
                        gameData[26] -= gameData[22];
                        // Paddle x stays in -10..95; with its 42-pixel width the right end reaches
                        // 137.
                        if (gameData[26] < -10) gameData[26] = -10;

                        if (sprites[24].getAnimation(0) != 1)
                            sprites[24].setAnimation(0, 1, true);
                    }
                    else if ((heldKeys & 0x10040) != 0)
                    {
                        gameData[26] += gameData[22];
                        if (gameData[26] > 95) gameData[26] = 95;
                        if (sprites[24].getAnimation(0) != 2)
                            sprites[24].setAnimation(0, 2, true);
                    }
                    else
                    {
                        if (sprites[24].getAnimation(0) != 0)
                            sprites[24].setAnimation(0, 0, true);
                    }
                    setEntity(0, 0, gameData[26], gameData[27], gameData[26] + 42, gameData[27]);
                    // x + 21 is the paddle's middle, moved left by 8 for the player; y is fixed at
                    // 126.
                    setBallPosition(gameData[26] + 21 - 8, 126, 0);


                    if ((heldKeys & 0x8010) != 0 || (heldKeys & 0x10040) != 0)
                    {
                        // Speed grows by gameData[25] each frame a direction is held, capped at
                        // gameData[24]. Entering the move state restarts it from gameData[23].
                        gameData[22] += gameData[25];
                        if (gameData[22] >gameData[24])  gameData[22] = gameData[24];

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
                        gameData[19] = 1;//STATE_PLAYER_MOVE;
                        gameData[22] = gameData[23];
                        sprites[24].setAnimation(0, 7, true);
                    }
                    else if ((heldKeys & 0x10040) != 0)
                    {
                        gameData[19] = 1;//STATE_PLAYER_MOVE;
                        gameData[22] = gameData[23];
                        sprites[24].setAnimation(0, 8, true);
                    }
                }

                break;

            case 1: //STATE_PLAYER_MOVE:
                if ((heldKeys & 0x8010) != 0)
                {
                    gameData[26] -= gameData[22];
                    if (gameData[26] < -10) gameData[26] = -10;
                    if (sprites[24].getAnimation(0) != 7)
                        sprites[24].setAnimation(0, 7, true);
                }
                else if ((heldKeys & 0x10040) != 0)
                {
                    gameData[26] += gameData[22];
                    if (gameData[26] > 95) gameData[26] = 95;
                    if (sprites[24].getAnimation(0) != 8)
                        sprites[24].setAnimation(0, 8, true);
                }
                else
                {
                    gameData[19] = 0;//STATE_PLAYER_NORMAL;
                    sprites[24].setAnimation(0, gameData[1] == 0 ? 0 : (sprites[24].getAnimation(0) == 8 ? 13 : 14), true);
                }
                setEntity(0, 0, gameData[26], gameData[27], gameData[26] + 42, gameData[27]);
                if ((heldKeys & 0x8010) != 0 || (heldKeys & 0x10040) != 0)
                {
                    gameData[22] += gameData[25];
                    if (gameData[22] > gameData[24]) gameData[22] = gameData[24];
                }

                break;

            case 2: //STATE_PLAYER_LAUNCHED:
                // A finished launch animation returns to the normal state, but a direction held in
                // the same frame switches to the move state at once.
                if (sprites[24].isAnimationFinished(0))
                {
                    gameData[19] = 0;//STATE_PLAYER_NORMAL;
                    sprites[24].setAnimation(0, sprites[24].getAnimation(0) == 3 ? 13 : 14, true);
                }

                if ((heldKeys & 0x8010) != 0)
                {
                    gameData[19] = 1;//STATE_PLAYER_MOVE;
                    gameData[22] = gameData[23];
                    sprites[24].setAnimation(0, 7, true);
                }
                else if ((heldKeys & 0x10040) != 0)
                {
                    gameData[19] = 1;//STATE_PLAYER_MOVE;
                    gameData[22] = gameData[23];
                    sprites[24].setAnimation(0, 8, true);
                }
                break;

            case 3: //STATE_PLAYER_HIT:
                gameData[21]--;
                if (gameData[21] <= 0)
                {
                    gameData[19] = 0;//STATE_PLAYER_NORMAL;
                    // When the hit time runs out, the paddle is placed flush with its old left
                    // edge after animation 7, otherwise with its old right edge.
                    if (sprites[24].getAnimation(0) == 7)
                        gameData[26] = gameData[264];
                    else
                        gameData[26] = gameData[358] - 42;
                    sprites[24].setAnimation(0, sprites[24].getAnimation(0) == 2 ? 13 : 14, true);
                    setEntity(0, 0, gameData[26], gameData[27], gameData[26] + 42, gameData[27]);
                }
                break;

            case 5:    //STATE_PLAYER_DEAD:
                if (sprites[24].isAnimationFinished(0))
                {
                    --gameData[20];
                    if (gameData[20] > 0)
                    {
                        gameData[1] = 0;
                        resetBall();
                        if (gameData[55] != 0)
                            gameData[55] = 0;
                        gameData[19] = 0;//STATE_PLAYER_NORMAL;
                        sprites[24].setAnimation(0,0,  true);
                    }
                }
                    break;

            case 6://STATE_PLAYER_LANDED:
                {
                    gameData[72]++;
                    if (gameData[72] > 40)
                    {
                        gameData[70] -= 3;
                        if (gameData[72] == 41)
                            sprites[24].setAnimation(0, 12, true);
                        if (playerAtPeak)
                            sprites[24].setAnimation(0, 12, false);
                    }
                    else
                    {
                        if (sprites[24].getAnimation(0) == 12)
                            sprites[24].setAnimation(0, 12, false);
                    }
                    // Runs only while landed is false and the 40-frame wait is over; after that
                    // wait gameData[70] drops by 3 a frame.
                    if (gameData[70] <= 0 && !landed && gameData[72] > 40)
                    {
                        if (playerRising)
                        {
                            if (!playerAtPeak)
                                playerRise++;
                            // Entered with playerRising set, playerRise climbs to 12 and holds there
                            // while playerAtPeak for 20 frames. Then playerRising clears and the other
                            // branch counts it down, and reaching 0 sets landed, which returns to
                            // the normal state.
                            if (playerRise == 11 + 1)
                            {
                                if (!playerAtPeak)
                                {
                                    playerAtPeak = true;
                                    peakTimer = 0;
                                }
                                peakTimer++;
                                if (peakTimer >= 20)
                                {
                                    peakTimer = 0;
                                    playerRising = false;
                                    playerAtPeak = false;
                                }
                            }
                        }
                        else
                        {
                            playerRise--;
                            if (playerRise == 0)
                            {
                                playerRising = true;
                                landed = true;
                            }
                        }
                    }
                    if (landed)
                        gameData[19] = 0;//STATE_PLAYER_NORMAL;
                }

                break;

            case 7://STATE_PLAYER_LEAVE:
                gameData[72]++;

                if (gameData[72] >= 20)
                {
                    //Transition
                    if (playerRise < 36)
                        playerRise++;
                    // playerShiftX eases the paddle's shown x toward 44 by 3 a frame without
                    // overshoot: from x 30 it goes 33 ... 42, then snaps to 44.
                    if ((gameData[26]+playerShiftX) < 44)
                    {
                        if (((gameData[26]+playerShiftX) + 3) > 44)
                            playerShiftX = 44 - gameData[26];
                        else
                            playerShiftX += 3;
                    }
                    else if ((gameData[26]+playerShiftX) > 44)
                    {
                        if (((gameData[26]+playerShiftX) - 3) < 44)
                            playerShiftX = 44 - gameData[26];
                        else
                            playerShiftX -= 3;
                    }

                    if (gameData[72] == 20)
                        sprites[24].setAnimation(0, 12, true);
                }
                else
                    sprites[24].setAnimation(0, 12, false);
                // The next game starts once playerRise reaches 36, climbing one a frame after the
                // 20-frame wait.
                if (playerRise >= 36)
                {
                    sprites[24].setAnimation(0, 12, false);
                    endLevel(true);
                }

                break;
        }

        if (gameData[19] != 7 && //STATE_PLAYER_LEAVE
            gameData[19] != 5)
        {
            switch (gameData[28])
            {
                // Power-up types 2 and 3 blink the player, switching frame every 3 counts of
                // gameData[72].
                case 2:
                case 3:
                    //Blink
                    if (gameData[72] % 6 < 3)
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

        // gameData[20] is the life count: dying takes one, a type 1 drop adds one, and animation 22
        // shows the last life.
        if (gameData[20] == 1)
        {
            if (sprites[26].getAnimation(1) != 22)
                sprites[26].setAnimation(1, 22, true);
        }
        else
        {
            if (gameData[20] != 1)
                if (sprites[26].getAnimation(1) != 8)
                    sprites[26].setAnimation(1, 8, true);
        }

        // gameData[41] guards both game over and wave end, so only the first of them to happen runs.
        if (gameData[20] <= 0)
        {
            if (gameData[41] == 0)
            {
                //Game Over
                gameData[41] = 1;
                endLevel(false);
                sprites[24].setAnimation(0, 6, true);
            }
        }

        //Count down timers
        if (gameData[63] > 0) gameData[63]--;
        if (gameData[55] > 0) gameData[55]--;
        if (gameData[65] > 0) gameData[65]--;
    }


    public static final void updateEnemies()
    {
        // Rebuilt every frame as the sum of the positive field-94 values of entities from index 4.
        gameData[47] = 0;

        int spriteSlot;
        // The entity loop starts at index 4, and spriteSlot tracks the sprite slot, always index + 13, so
        // entity 4 animates slot 17. gameData[33] is the loop counter itself, so nothing called
        // inside may change it.
        for(spriteSlot = gameData[33] = 4, spriteSlot += 13; gameData[33] < gameData[32]; gameData[33]++,spriteSlot++)
        {
            switch (gameData[76+gameData[33]+0])//ENTITY_ACTIVE])
            {
                case 1://ENTITY_STATE_ACTIVE:
                    {
                        switch (gameData[76+gameData[33]+47])//ENTITY_TYPE])
                        {
                            // Type 2 acts only during its reaction animations 5 or 6; when one
                            // finishes it returns to its looping animation 2 + subtype.
                            case 2:
                                if (sprites[26].getAnimation(spriteSlot) != 5 && sprites[26].getAnimation(spriteSlot) != 6)
                                    break;
                                if (sprites[26].isAnimationFinished(spriteSlot))
                                {
                                    sprites[26].setAnimation(spriteSlot, 2 + gameData[76+gameData[33]+423], true);
                                }

                                break;

                            case 3://ENTITY_TYPE_BOSS:
                                {
                                    if (sprites[26].getAnimation(spriteSlot) != 28 && sprites[26].getAnimation(spriteSlot) != 29)
                                    {
                                        //Check if we need to reverse direction
                                        if ((gameData[76+gameData[33]+141] > 0 && (gameData[76+gameData[33]+282] + gameData[76+gameData[33]+141]) >= 127) ||
                                            (gameData[76+gameData[33]+141] < 0 && (gameData[76+gameData[33]+188] + gameData[76+gameData[33]+141]) <= 0))
                                        {
                                            gameData[76+gameData[33]+141] = -gameData[76+gameData[33]+141];
                                            //Start moving
                                            sprites[26].setAnimation(spriteSlot, gameData[76+gameData[33]+141] < 0 ? 23 + gameData[76+gameData[33]+423] : 25 + gameData[76+gameData[33]+423], true);
                                        }
                                        gameData[76+gameData[33]+188] += (gameData[76+gameData[33]+141]);
                                        gameData[76+gameData[33]+282] += (gameData[76+gameData[33]+141]);
                                    }
                                    else
                                    {
                                        if (sprites[26].isAnimationFinished(spriteSlot))
                                        {
                                            if (gameData[76+gameData[33]+423] == 1)//ENTITY_SUBTYPE
                                            {
                                                // After animation 28 a subtype 1 boss resumes at
                                                // half its base speed, which truncates toward zero
                                                // (-3 gives -1).
                                                if (sprites[26].getAnimation(spriteSlot) == 28)
                                                    gameData[76+gameData[33]+141] = gameData[76+gameData[33]+376] / 2;
                                                else
                                                    gameData[76+gameData[33]+141] = gameData[76+gameData[33]+376];
                                                //Start moving
                                                sprites[26].setAnimation(spriteSlot, gameData[76+gameData[33]+141] < 0 ? 23 + gameData[76+gameData[33]+423] : 25 + gameData[76+gameData[33]+423], true);
                                            }
                                            else if (gameData[76+gameData[33]+423] == 2)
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
                    if ((sprites[26].getAnimation(spriteSlot) == 5 + gameData[76+gameData[33]+423])
                        || sprites[26].getAnimation(spriteSlot) == 28 + gameData[76+gameData[33]+423])
                        //If it's done stop the animation
                    {
                        if (sprites[26].isAnimationFinished(spriteSlot))
                        {
                            sprites[26].setAnimation(spriteSlot, 1, true);
                        }
                    }

                    break;
            }

            if (gameData[76+gameData[33]+94] > 0)
            {
                gameData[47] += gameData[76+gameData[33]+94];
            }

        }

        //Check for the end of the wave
        if (gameData[40] <= 0)
        {
            if (gameData[41] == 0)
            {
                gameData[41] = 1;
                gameData[72] = 0;
                gameData[19] = 7;//STATE_PLAYER_LEAVE;
                gameData[608] = 0;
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
            if (gameData[75] > 0)
            {
                gameData[75]--;
                return;
            }

        switch (gameData[1])
        {
            case 1:
                {
                    if (gameData[71] > 0)
                        gameData[71]--;
                    

                    // For the 5 frames set at launch, speed drops by gameData[73] each frame. With
                    // gameData[49] = 1000 the player starts at 3000 and loses 400 a frame to end at
                    // 1000, then the floor lifts it to 1024.
                    if (gameData[74] > 0)
                    {
                        gameData[4] -= gameData[73];
                        gameData[74]--;
                    }

                    // A speed floor of 1024 is 4 pixels per frame in 8.8, so the player never
                    // stalls however long the launch slowdown runs.
                    if (gameData[4] < 1024)
                            gameData[4] = 1024;
                    gameData[6] = gameData[4];

                    // gameData[6] is the distance left this frame. Each pass moves to the nearest
                    // hit, subtracts the distance travelled and carries on from the hit point
                    // until nothing is hit or handleBallHit returns false.
                    while (gameData[6] > 0)//Step forward, stopping at each collision
                    {
                        int mx1,
                            my1,
                            mx2,
                            my2;
                        gameData[37] = 0;
                        gameData[10] = gameData[9] = 0;
                        gameData[36] = -1;//Index of the nearest entity on collision course
                        gameData[7] = gameData[12];//Old position
                        gameData[8] = gameData[13];
                        // Positions are 8.8 fixed point and the sine product is shifted down by
                        // 12. The y step uses minus sine(90 - angle), so angle 0 moves toward
                        // smaller y.
                        gameData[12] += (clampMagnitude((gameData[6] * sine(gameData[3]))))>>12;
                        gameData[13] += (clampMagnitude((-gameData[6] * sine(90-gameData[3]))))>>12;
                        
                        // While homing (gameData[68] == 1), once this step's pixel length reaches
                        // the distance to the middle of the target's x range on its y1, the player
                        // snaps onto that point and homing ends.
                        if (gameData[68] == 1 && ((gameData[6] >> 8) >= distanceApprox(gameData[15], gameData[16], (gameData[76+gameData[69]+188] + gameData[76+gameData[69]+282])/2, gameData[76+gameData[69]+235])))
                    	{
                    		gameData[12] = (((gameData[76+gameData[69]+188] + gameData[76+gameData[69]+282])/2)<<8);
                    		gameData[13] = (gameData[76+gameData[69]+235]<<8);
                    		gameData[68] = 0;
                    	}
                    	
                        
                        for(gameData[33] = 0;gameData[33] < gameData[32]; gameData[33]++)
                        {
                            //Go and check through the entities
                            if (gameData[76+gameData[33]+0] == 1 && //ENTITY_ACTIVE
                                (gameData[38] & 1 << gameData[33])== 0)//PLAYER_COLLISIONMASK
                            {
                                if (boundsOverlap(gameData[33]))
                                {
                                    //Check that the entity's line intersects the movement
                                    mx1 = gameData[76+gameData[33]+188];
                                    my1 = gameData[76+gameData[33]+235];
                                    mx2 = gameData[76+gameData[33]+282];
                                    my2 = gameData[76+gameData[33]+329];
                                    int ox1 = gameData[7]>>8;
                                    int oy1 = gameData[8]>>8;
                                    int ox2 = gameData[12]>>8;
                                    int oy2 = gameData[13]>>8;
                                    if (intersectLines(mx1, my1, mx2, my2, ox1, oy1, ox2, oy2))
                                    {
                                        // Accepts the point in gameData[34], gameData[35] only when it
                                        // lies inside the bounding boxes of both the entity's
                                        // segment and this step's path.
                                        if (gameData[34] >= (mx1 < mx2? mx1: mx2)
                                                        && gameData[34] >= (ox1 < ox2? ox1: ox2)
                                                        && gameData[34] <= (mx1 > mx2? mx1: mx2)
                                                        && gameData[34] <= (ox1 > ox2? ox1: ox2)
                                                        && gameData[35] >= (my1 < my2? my1: my2)
                                                        && gameData[35] >= (oy1 < oy2? oy1: oy2)
                                                        && gameData[35] <= (my1 > my2? my1: my2)
                                                        && gameData[35] <= (oy1 > oy2? oy1: oy2))
                                        {
                                            
                                            int hitDistance = distanceApprox(ox1, oy1, gameData[34], gameData[35]);
                                            // Keeps only the nearest hit of this step; gameData[11]
                                            // is read only after gameData[36] has been set in this
                                            // pass.
                                            if (gameData[36] == -1 || (gameData[36]!= -1 && hitDistance < gameData[11]))
                                            {
                                                gameData[36] = gameData[33];
                                                gameData[9] = gameData[34];
                                                gameData[10] = gameData[35];
                                                gameData[11] = hitDistance;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (gameData[36] < 0)
                        {
                            gameData[6] = 0;
                        }
                        else
                        {
                            updateCollisions();
                            // The distance to the hit is in whole pixels, so it is shifted into
                            // 8.8 first; a hit 3 pixels away removes 768.
                            gameData[6] -= (gameData[11]<<8);//Subtract distance to the hit
                            steerAngle(gameData[36]);
                            gameData[12] = gameData[9] << 8;
                            gameData[13] = gameData[10] << 8;
                            
                            if (!handleBallHit(gameData[36]))
                                break;
                        }
                    }
                    gameData[14] =gameData[14] +  gameData[5];
                    // Z rises by the vertical speed, which falls 0x200 per frame. On reaching 0
                    // the speed is reset to the launch value in gameData[56], giving a bounce; a
                    // speed of 0x1000 climbs for 8 frames.
                    gameData[5] = gameData[5] - 0x200;    //Decrease the vertical speed as it travels

                    if (gameData[14] <= 0)
                    {
                        gameData[14] = 0;                //Reset Z
                        gameData[5] =  gameData[56];
                    }
                    setBallPositionFixed(gameData[12], gameData[13], gameData[14]);
                    // Keeps x inside 1..126.
                    if (gameData[15] <= 0) gameData[15] = 1;
                    else if (gameData[15] >= 127) gameData[15] = 126;
                    setBallPosition(gameData[15], gameData[16], gameData[17]);
                    if (gameData[68] ==1)
                	{
                		//Angle 
                		gameData[3] = angleBetween(gameData[15], -gameData[16], (gameData[76+gameData[69]+188] + gameData[76+gameData[69]+282])/2, -gameData[76+gameData[69]+235]);
                	}

                    // The state check plays the death animation only once, when y passes 40 below
                    // the paddle's y1.
                    if (gameData[19] != 5//STATE_PLAYER_DEAD
                         && gameData[16] > gameData[311] + 40)
                    {
                        gameData[19] = 5;//STATE_PLAYER_DEAD;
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
            if (gameData[76+i+517+0] == 1)
            {
                //Active drop reaching the ground
                if (gameData[76+i+517+9] < gameData[311]&& gameData[76+i+517+9] + gameData[76+i+517+12]  >= gameData[311])
                {
                    //Detect Collision
                    if (gameData[76+i+517+6] >= gameData[264] && gameData[76+i+517+6] <= gameData[358])
                    {
                        gameData[76+i+517+0] = 0;
                        gameData[62] = 131 + gameData[76+i+517+3] - 1;
                        // A 30-frame timer, counted down at the end of updatePaddlePlayer.
                        gameData[63] = 30;
                        //Pick it up
                        if (gameData[76+i+517+3] == 1)//DROP_TYPE
                        {
                            // Type 1 adds a life; any other type becomes the active power-up in
                            // gameData[28].
                            gameData[20]++;
                        }
                        else
                        {
                            gameData[28] = gameData[76+i+517+3];
                        }
                    }
                }
                // Checked again because catching deactivates the drop. A missed drop is removed
                // once it is 40 pixels below the paddle.
                if (gameData[76+i+517+0] == 1)
                {
                    gameData[76+i+517+9] += gameData[76+i+517+12];
                    if (gameData[76+i+517+9] > gameData[311] + 40)
                        gameData[76+i+517+0] = 0;
                }
            }
        }
    }


    /**
     * Counts the entity as cleared, not spawned: it marks the entity done, lowers the kills still
     * needed and may release a drop.
     */
    public static final void killEnemy(int index)
    {
        gameData[40]--;//WAVE_ENEMIES_NEEDKILLED
        
        gameData[76+index+0] = 2; //Mark the entity as done  ENTITY_ACTIVE

        // Bit gameData[31] of gameData[66] chooses which kills, in order, drop an item, never on the
        // last kill of the wave. With all three slots busy the drop is lost.
        if ((gameData[66] & (1 << gameData[31])) != 0
            && gameData[40] > 0)
        {
            //Get a Free Drop Slot To Store it
            for (int i=0; i < 3; i++)
            {
                if (gameData[76+i+517+0]==0)
                {
                    //Release Item!
                    gameData[76+i+517+0] = 1;
                    gameData[76+i+517+3] = randomSetBit(gameData[67]);
                    // Clears the chosen type's bit from gameData[67].
                    gameData[67] &= ~(1 << gameData[76+i+517+3]);
                    gameData[76+i+517+6] = (gameData[76+index+188] + gameData[76+index+282])/2;
                    gameData[76+i+517+9] = gameData[76+index+235];
                    gameData[76+i+517+12] = 5;
                    sprites[26].setAnimation(6 + i, 11 + gameData[76+i+517+3] - 1, true);
                    break;

                }

            }
        }
        gameData[31]++;//MAP_NEXTTOKILL
    }


    /**
     * Puts the player back on the paddle and clears the power-up state; mask 1 keeps the player
     * from hitting entity 0.
     */
    public static final void resetBall()
    {
        setBallPosition(gameData[26] + 21 - 8, 126, 0);
        sprites[26].setAnimation(3, 8, true);

        gameData[38]= 1;
        gameData[37]= 0;
        gameData[28]= 0;
        gameData[18]= 0;
        sprites[24].setPalette(0);
    }


    public static final void launchProjectile(int pos, int force, boolean enemy)
        {
            if (enemy)
            {
                if (pos == 0 || pos == 1)
                {
                    // The enemy angle is uniform over a spread of gameData[30] centred on 90, so a
                    // spread of 60 gives 60..120. Masking the sign bit keeps the remainder
                    // non-negative.
                    gameData[3] = (180 - gameData[30]) / 2 + (0
                                + (random.nextInt() & 0x7fffffff) % (gameData[30] - 0 + 1));
                    
                    if (pos == 1)
                        gameData[3] += 180;
                    gameData[4] = force;

                    gameData[5] = gameData[56]  = gameData[50];
                    setBallPosition(gameData[15], gameData[16], 0);
                                    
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
                    gameData[3] = (180 - gameData[29]) / 2
                                    + (gameData[358]- gameData[15]) * gameData[29]/ (gameData[358]- gameData[264]);
                    gameData[3] += (0 + (random.nextInt() & 0x7fffffff) % (2) == 0 ? 5 : -5);
                    // Slot 1 launches in the opposite direction.
                    if (pos == 1)
                        gameData[3] += 180;

                    gameData[4] = force;
                    // gameData[56] keeps the launch vertical speed for later bounces.
                    gameData[5] = gameData[56] = gameData[50];
                    setBallPosition(gameData[15], gameData[16], 0);
                    sprites[26].setAnimation(3, 9, true);
                }

            }
        }

    public static final boolean handleBallHit(int slot) {
        int animSlot = slot + 13;
        // Per-slot values sit in blocks of 47 starting at index 76 (offsets 0, 47, 94, 141, 188,
        // 235, 282, 329, 376, 423), so slot must stay below 47.
        switch (gameData[76 + slot + 47]) {
            case 0:
                if(gameData[40] == 1){
                    int shipSlot = 0;
                    // Slots 0 to 3 are never searched, so a shipSlot of 0 means no match was
                    // found.
                    for(int candidate= 4; candidate < gameData[32]; candidate++){
                        if(gameData[76 + candidate + 0] == 1){
                            shipSlot = candidate;
                            break;
                        }
                    }
                    if(shipSlot > 0 && (gameData[76 + shipSlot + 47] == 2 || gameData[76 + shipSlot + 47] == 3)){
                        gameData[68] = 1;
                        gameData[69] = shipSlot;

                        // The y values are negated so the angle is measured with y growing upward.
                        gameData[3] = angleBetween(gameData[9], -gameData[10], (gameData[76 + shipSlot + 188] + gameData[76 + shipSlot + 282]) / 2, -gameData[76 + shipSlot + 235]);
                    }
                }

                gameData[19] = 2;

                byte anim = 3;

                if(sprites[24].getAnimation(0) == 14){
                    anim = 4;
                }

                sprites[24].setAnimation(0, anim, false);

                gameData[75] = 2;
                gameData[5] = gameData[56] = gameData[50];

                if(gameData[18] == 3 && gameData[61] == 1){
                    gameData[18] = 0;
                }

                // Integer math truncates; for example 100 * 30 / 10 = 300 and 100 * 20 / 50 = 40.
                gameData[4] = gameData[49] * 30 / 10;
                gameData[73] = gameData[49] * 20 / 50;
                gameData[74] = 5;

                if(gameData[28] == 2 || gameData[28] == 3){
                    gameData[4] = gameData[48] * 30 / 10;
                    gameData[73] = gameData[48] * 20 / 50;
                    gameData[74] = 5;
                    gameData[18] = gameData[28];
                    gameData[28] = 0;
                    gameData[61] = 0;

                    sprites[24].setPalette(0);

                    for(int a = 0; a < 4; a++){
                        sprites[26].setAnimation(9 + a, (gameData[18] == 2) ? (14 + a) : (18 + a), true);
                    }
                    gameData[64] = gameData[18];
                    gameData[65] = 30;
                }
                break;
            case 4:
            case 5:
            default:
                break;

            case 2:
                // Cases 2 and 3 clear the counter at offset 94 the same way and differ only in
                // their else branch.
                if(gameData[18] == 2 || gameData[18] == 3){
                    if(gameData[18] == 2){
                        gameData[18] = 0;
                        gameData[4] = gameData[49];
                    }else{
                        gameData[61] = 1;
                    }
                    gameData[76 + slot + 94] = 0;
                    sprites[26].setAnimation(animSlot, 0, false );
                }else{
                    gameData[76 + slot + 94] -= gameData[2];

                    sprites[26].setAnimation(animSlot, 5 + gameData[76 + slot + 423], false);
                }
                break;

            case 3:
                if(gameData[18] == 2 || gameData[18] == 3){
                    if(gameData[18] == 2){
                        gameData[18] = 0;
                        gameData[4] = gameData[49];
                    }else{
                        gameData[61] = 1;
                    }
                    gameData[76 + slot + 94] = 0;
                    sprites[26].setAnimation(animSlot, 0, false );
                }else{
                    gameData[76 + slot + 376] = gameData[76 + slot + 141];
                    gameData[76 + slot + 141] = 0;

                    gameData[76 + slot + 94] -= gameData[2];

                    sprites[26].setAnimation(animSlot, 28 + gameData[76 + slot + 423], false);
                }
                break;

            case 1:
                gameData[56] -= gameData[54];

                if(gameData[56] < 0){
                    gameData[56] = 0;
                }

                if(gameData[5] > 0){
                    gameData[5] = 0;
                }
                break;
        }

        if(gameData[76 + slot + 47] == 2 || gameData[76 + slot + 47] == 3 || gameData[76 + slot + 47] == 4 || gameData[76 + slot + 47] == 5){
            // A value of 2 at offset 423 marks that the next subtraction of gameData[2] will take
            // the counter to zero or below.
            if(gameData[76 + slot + 94] <= gameData[2]){
                gameData[76 + slot + 423] = 2;
            }else{
                if(gameData[76 + slot + 423] == 0){
                    gameData[76 + slot + 423] = 1;
                }
            }

            if(gameData[76 + slot + 94] <= 0){
                killEnemy(slot);
            }

        }

        if(gameData[76 + slot + 47] == 1){
            gameData[4] -= gameData[53];
        }else{
            gameData[4] -= gameData[52];
        }

        // gameData[4] never ends a call below 1024.
        if(gameData[4] < 1024){
            gameData[4] = 1024;
        }
        return true;
    }

    public static final void steerAngle(int slot){
        int angle = 0;
        int prevAngle = gameData[3];
        // Two or more newly set contact bits reverse the heading instead of reflecting it.
        if(bitCount(gameData[37]) > 1){
            gameData[3] = (gameData[3] + 180) % 360;
        } else if(slot == 0 && bitCount(gameData[38]) == 1){
            // This maps gameData[9] linearly across the edge's x span, so the endpoint at offset 282
            // gives (180 - gameData[29]) / 2.
            gameData[3] = (180 - gameData[29]) / 2 + (gameData[76 + slot + 282] - gameData[9]) * gameData[29] / (gameData[76 + slot + 282] - gameData[76 + slot + 188]);
        }else{
            int hitX;
            int hitY;
            if(gameData[76 + slot + 188] != gameData[76 + slot + 282]) {
                // The >> 8 drops 8 fractional bits so both sides compare in whole units.
                if(gameData[9] > (gameData[7] >> 8)){
                    hitX = (gameData[76 + slot + 188] > gameData[76 + slot + 282]) ? gameData[76 + slot + 188] : gameData[76 + slot + 282];
                }else{
                    hitX = (gameData[76 + slot + 188] < gameData[76 + slot + 282]) ? gameData[76 + slot + 188] : gameData[76 + slot + 282];
                }
                hitY = (hitX == gameData[76 + slot + 188]) ? gameData[76 + slot + 235] : gameData[76 + slot + 329];
            }else{
                if(gameData[10] > (gameData[8] >> 8)){
                    hitY = (gameData[76 + slot + 235] > gameData[76 + slot + 329]) ? gameData[76 + slot + 235] : gameData[76 + slot + 329];
                }else{
                    hitY = (gameData[76 + slot + 235] < gameData[76 + slot + 329]) ? gameData[76 + slot + 235] : gameData[76 + slot + 329];
                }
                hitX = (hitY == gameData[76 + slot + 235]) ? gameData[76 + slot + 188] : gameData[76 + slot + 282];
            }

            int x2 = 0;
            int y2 = 0;
            if(hitX == gameData[76 + slot + 188] && hitY == gameData[76 + slot + 235]){
                x2 = gameData[76 + slot + 282];
                y2 = gameData[76 + slot + 329];
            }else{
                x2 = gameData[76 + slot + 188];
                y2 = gameData[76 + slot + 235];
            }

            // Reflect the heading about the direction of the hit edge
            angle = angleBetween(x2, y2, hitX, hitY);
            // This reflects about the edge as 2 * edge - heading; an edge at 0 with heading 30
            // gives -30, which becomes 330 below.
            gameData[3] = (angle + (angle - gameData[3])) % 360;

        }

        // Java's % keeps the sign of the dividend, so negatives need the +360 that follows.
        gameData[3] %= 360;

        if(gameData[3] < 0) {
            gameData[3] += 360;
        }

        // Keep the heading away from exact vertical
        if((gameData[3] >= 90 && gameData[3] < 100) || (gameData[3] >= 270 && gameData[3] < 280)){
            gameData[3] += 5;
        }

        if((gameData[3] > 80 && gameData[3] < 90) || (gameData[3] > 260 && gameData[3] < 270)){
            gameData[3] -= 5;
        }

        // In this case the heading set above is discarded.
        if(gameData[18] == 3 && bitCount(gameData[38]) == 1 && (gameData[76 + gameData[36] + 47] == 2 || gameData[76 + gameData[36] + 47] == 3
                || gameData[76 + gameData[36] + 47] == 4 || gameData[76 + gameData[36] + 47] == 5)){
            gameData[3] = prevAngle;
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
        int lx = gameData[76 + slot + 188] < gameData[76 + slot + 282] ? gameData[76 + slot + 188] : gameData[76 + slot + 282];
        int ly = gameData[76 + slot + 235] < gameData[76 + slot + 329] ? gameData[76 + slot + 235] : gameData[76 + slot + 329];

        int lx2 = gameData[76 + slot + 188] > gameData[76 + slot + 282] ? gameData[76 + slot + 188] : gameData[76 + slot + 282];
        int ly2 = gameData[76 + slot + 235] > gameData[76 + slot + 329] ? gameData[76 + slot + 235] : gameData[76 + slot + 329];

        int rx = gameData[7] >> 8 < gameData[12] >> 8 ? gameData[7] >> 8 : gameData[12] >> 8;
        int ry = gameData[8] >> 8 < gameData[13] >> 8 ? gameData[8] >> 8 : gameData[13] >> 8;

        int rx2 = gameData[7] >> 8 > gameData[12] >> 8 ? gameData[7] >> 8 : gameData[12] >> 8;
        int ry2 = gameData[8] >> 8 > gameData[13] >> 8 ? gameData[8] >> 8 : gameData[13] >> 8;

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
        // This early return leaves gameData[34] and gameData[35] untouched.
        if(gameData[71] > 0){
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

        gameData[34] = x;
        gameData[35] = y;

        return hasPoint;
    }

    public static final void updateCollisions() {
        int contactBits = 0;

        gameData[33] = 0;
        while(gameData[33] < gameData[32]){
            if(gameData[76 + gameData[33] + 0] == 1){
                if(onSegment(gameData[9], gameData[10], gameData[76 + gameData[33] + 188], gameData[76 + gameData[33] + 235], gameData[76 + gameData[33] + 282], gameData[76 + gameData[33] + 329])){
                    // gameData[37] only gains bits for slots that were not touching on the previous
                    // pass, while gameData[38] is replaced with the full current set. Shifts use the
                    // low 5 bits, so slots 32 and up share bits with lower ones.
                    if((gameData[38] & (1 << gameData[33])) == 0){
                        gameData[37] |= 1 << gameData[33];
                    }
                    contactBits |= 1 << gameData[33];
                }
            }
            gameData[33]++;
        }
        gameData[38] = contactBits;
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
    // Each stage has 17 bytes of settings in dataTables[6].
    public static final void handleMatch(int action) {
        // The actions are separate ifs on distinct values, so exactly one block runs per call.
        if (action == 0) {
            gameData = new int[68];
            specialReady = new boolean[2];
            knockoutCountdown = 4;
            // Each stage owns a 17-byte row in dataTables[6], and & 255 reads each byte as 0..255.
            // dataTables[6] must hold at least 17 * (eventIndex + 1) bytes. The pairs 33/34, 35/36 and
            // 37/38 store a start and the start plus a length.
            gameData[33] = (dataTables[6][0 + 17 * currentLevel] & 255);
            gameData[34] = (gameData[33] + (dataTables[6][1 + 17 * currentLevel] & 255));
            gameData[35] = (dataTables[6][2 + 17 * currentLevel] & 255);
            gameData[36] = (gameData[35] + (dataTables[6][3 + 17 * currentLevel] & 255));
            gameData[37] = (dataTables[6][4 + 17 * currentLevel] & 255);
            gameData[38] = (gameData[37] + (dataTables[6][5 + 17 * currentLevel] & 255));
            gameData[60] = (dataTables[6][7 + 17 * currentLevel] & 255);
            gameData[61] = (dataTables[6][8 + 17 * currentLevel] & 255);
            gameData[39] = (dataTables[6][6 + 17 * currentLevel] & 255);
            gameData[40] = (dataTables[6][9 + 17 * currentLevel] & 255);
            gameData[1] = 1;
            gameData[4] = 1;
            // The clock is truncated to int. Every elapsed time below is a difference of two
            // truncated values, which stays correct across wraparound as long as the interval is
            // under about 24 days.
            gameData[9] = ((int) System.currentTimeMillis());
            gameData[19] = 0;
            gameData[20] = 0;
            gameData[31] = chosenCharacter;
            gameData[32] = opponentCharacter;
            gameData[64] = gameData[31];
            gameData[65] = gameData[32];
            gameData[29] = CHARACTER_SPRITES[gameData[31]];
            gameData[30] = CHARACTER_SPRITES[gameData[32]];
            setAnimation(0, 0, true);
            setAnimation(1, 0, true);
            sprites[11].setAnimation(7, 15, true);
            sprites[11].setAnimation(8, 4, true);
            state = 7;
            pausedMillis = 0L;
        }
        if (action == 1) {
            if (state == 9 || state == 7) {
                switch (gameData[4]) {
                    case 1:
                        gameData[5] = 1;
                        displayedRound = gameData[5];
                        gameData[6] = 100;
                        gameData[7] = 100;
                        gameData[45] = 100;
                        gameData[46] = 100;
                        gameData[47] = 0;
                        gameData[48] = 0;
                        gameData[2] = 1;
                        gameData[3] = 1;
                        // 30999 rather than 30000 makes [8] / 1000 show 30 for the whole first
                        // second.
                        gameData[8] = 30999;
                        gameData[12] = 1000;
                        gameData[11] = 0;
                        gameData[42] = 2;
                        gameData[43] = 0;
                        gameData[4] = 2;
                        gameData[9] = (int) System.currentTimeMillis();
                        gameData[53] = 0;
                        gameData[54] = 0;
                        gameData[55] = 0;
                        gameData[56] = 0;
                        gameData[57] = 0;
                        playSound(4, 0);
                        break;
                    case 2: {
                        int elapsed = (int) System.currentTimeMillis() - gameData[9];
                        gameData[42] = 2;
                        // After 4500 ms, [57] becomes non-zero, and the draw step then shows
                        // nameText instead of introText.
                        if (elapsed > 4500) {
                            gameData[57]++;
                        }
                        // 0x20 | 0x40000 equals noteKeyMasks[4], so either key of that pair skips the
                        // rest of the 8000 ms wait.
                        if (elapsed <= 8000 && (pressedKeys & 0x20) == 0 && (pressedKeys & 0x40000) == 0) {
                            break;
                        }
                        gameData[4] = 4;
                        gameData[42] = 2;
                        gameData[57] = 0;
                        gameData[9] = (int) System.currentTimeMillis();
                        playSound(4, 0);
                        break;
                    }
                    case 4: {
                        int elapsed = (int) System.currentTimeMillis() - gameData[9];
                        gameData[42] = 2;
                        if (elapsed > 4000) {
                            gameData[57]++;
                        }
                        if (elapsed <= 8000 && (pressedKeys & 0x20) == 0 && (pressedKeys & 0x40000) == 0) {
                            break;
                        }
                        gameData[4] = 8;
                        gameData[42] = -64;
                        gameData[57] = 0;
                        gameData[9] = (int) System.currentTimeMillis();
                        stopSound();
                        playSound(6, 1);
                        break;
                    }
                    case 8:
                        gameData[2] = 1;
                        gameData[3] = 1;
                        gameData[63] = 0;
                        gameData[66] = 0;
                        gameData[67] = 0;
                        setAnimation(0, 0, true);
                        setAnimation(1, 0, true);
                        // [42] climbs from -64 by 21 per update and reaches the 64 cap on the
                        // seventh update (-64, -43, -22, -1, 20, 41, 62, then 83 capped). [0] is
                        // refreshed until then, so the 1500 ms wait only starts once the banner
                        // has finished sliding.
                        gameData[42] += 21;
                        gameData[10] = ((int) System.currentTimeMillis());
                        if (gameData[42] > 64) {
                            gameData[42] = 64;
                        } else {
                            gameData[0] = gameData[10];
                        }
                        // The phase moves on only after 1500 ms at the capped banner position.
                        if ((gameData[10] - gameData[0]) >= 1500) {
                            gameData[12] = 1000;
                            gameData[11] = 0;
                            gameData[4] = 16;
                            gameData[13] = 0;
                            gameData[9] = gameData[10];
                            // Both values are topped up by 35 and both [45] and [46] by 70 at
                            // round start, each capped at 100.
                            gameData[7] = ((100) < (gameData[7] + 35) ? (100) : (gameData[7] + 35));
                            gameData[6] = ((100) < (gameData[6] + 35) ? (100) : (gameData[6] + 35));
                            gameData[46] = ((100) < (gameData[46] + 70) ? (100) : (gameData[46] + 70));
                            gameData[45] = ((100) < (gameData[45] + 70) ? (100) : (gameData[45] + 70));
                            gameData[47] = 0;
                            gameData[48] = 0;
                        }
                        break;
                    case 16: {
                        gameData[10] = ((int) System.currentTimeMillis());
                        int elapsed;
                        if ((elapsed = gameData[10] - gameData[9]) < 0)
                            elapsed = 0;
                        // While either side is in state 128, no time is charged to any timer this
                        // update.
                        if (gameData[2] == 128 || gameData[3] == 128)
                            elapsed = 0;
                        // elapsed is never negative here. So when pausedMillis is 0 the else
                        // branch cannot fire, and a pending pause is subtracted once and then
                        // cleared.
                        if (pausedMillis > 0L && elapsed >= pausedMillis) {
                            elapsed = (int) (elapsed - pausedMillis);
                            pausedMillis = 0L;
                        } else if (elapsed < pausedMillis) {
                            elapsed = 100;
                        }
                        gameData[8] -= elapsed;
                        gameData[12] -= elapsed;
                        gameData[14] -= elapsed;
                        gameData[15] -= elapsed;
                        if (gameData[14] <= 0) {
                            gameData[14] = 0;
                        }
                        if (gameData[15] <= 0) {
                            gameData[15] = 0;
                        }
                        gameData[17] -= elapsed;
                        gameData[16] -= elapsed;
                        if (gameData[17] <= 0) {
                            gameData[17] = 0;
                        }
                        if (gameData[16] <= 0) {
                            gameData[16] = 0;
                        }
                        gameData[9] = gameData[10];
                        // Bits in 0x3c00 are ignored, so holding only those keys clears [13]
                        // completely. 0x4004 and 0x20100 match noteKeyMasks[0] and noteKeyMasks[1]; each
                        // pair is dropped from [13] only once neither of its keys is held.
                        if ((heldKeys & ~0x3c00) == 0) {
                            gameData[13] = 0;
                        } else {
                            if ((heldKeys & 0x4004) == 0) {
                                gameData[13] &= (~0x4004);
                            }
                            if ((heldKeys & 0x20100) == 0) {
                                gameData[13] &= (~0x20100);
                            }
                        }
                        gameData[67]--;
                        updatePlayerState();
                        updateOpponentState();
                        if (gameData[12] <= 0) {
                            gameData[12] = 0;
                            gameData[11] = 0;
                        }
                        if (gameData[8] <= 0) {
                            gameData[8] = 0;
                            // After four rounds the match goes to the 2048 result wait. [24] is 0
                            // only if [6] is strictly greater than [7], so a tie sets it to 1.
                            // [5] stays 4, so the label and the grade count the 120 s played.
                            if (++gameData[5] > 4) {
                                gameData[5] = 4;
                                gameData[4] = 2048;
                                gameData[0] = ((int) System.currentTimeMillis());
                                gameData[24] = (gameData[6] > gameData[7] ? 0 : 1);
                            } else {
                                gameData[4] = 1024;
                                gameData[8] = 30999;
                            }
                        }
                        // The parity of the update counter [1] makes [45] and [46] regain 1 point
                        // every second update, capped at 100.
                        if (gameData[1] % 2 == 0) {
                            gameData[45] = ((100) < (gameData[45] + 1) ? (100) : (gameData[45] + 1));
                            gameData[46] = ((100) < (gameData[46] + 1) ? (100) : (gameData[46] + 1));
                        }
                        if (gameData[45] >= 30 && gameData[47] == 1 && gameData[2] == 1) {
                            gameData[47] = 0;
                            setAnimation(0, 0, true);
                        }
                        if (gameData[46] >= 30 && gameData[48] == 1 && gameData[3] == 1) {
                            gameData[48] = 0;
                            setAnimation(1, 0, true);
                        }
                        if (gameData[6] > 0 && gameData[7] > 0) {
                            break;
                        }
                        // [7] is tested first, so if both values reach 0 in the same update, [24]
                        // is set to 0.
                        if (gameData[7] <= 0) {
                            gameData[24] = 0;
                            setAnimation(0, 0, true);
                            gameData[20]++;
                            // [4] stays 16 here until knockoutCountdown reaches 0. While [7] stays at or
                            // below 0, this branch runs again on later updates and decrements
                            // knockoutCountdown each time.
                            if (gameData[20] >= 3) {
                                knockoutCountdown--;
                                if (knockoutCountdown <= 0) {
                                    gameData[4] = 256;
                                }
                                break;
                            }
                            gameData[4] = 32;
                            if ((((random.nextInt()) & 0x7fffffff) % 100 + 1) <= gameData[40]) {
                                gameData[41] = ((random.nextInt()) & 0x7fffffff)
                                        % ((2 > (99 - gameData[40]) / 10 + 1 ? 2 : (99 - gameData[40]) / 10 + 1) - 2 + 1) + 2;
                                break;
                            }
                            gameData[41] = 16;
                            break;
                        }
                        gameData[24] = 1;
                        setAnimation(1, 0, true);
                        gameData[19]++;
                        if (gameData[19] >= 3) {
                            knockoutCountdown--;
                            if (knockoutCountdown <= 0) {
                                gameData[4] = 256;
                            }
                            break;
                        }
                        gameData[4] = 32;
                        // The value is (100 - min(90, byte 10)) / 10, so it lies in 1..10.
                        // Example: byte 10 = 45 gives 55 / 10 = 5. A byte of 90 or more always
                        // gives 1.
                        gameData[41] = (100 - ((90 < (dataTables[6][10 + 17 * currentLevel] & 255)) ? (90) : (dataTables[6][10 + 17 * currentLevel] & 255))) / 10;
                        break;
                    }
                    case 32:
                        if (gameData[24] == 0) {
                            gameData[2] = 1;
                            setAnimation(1, 16, true);
                        } else {
                            setAnimation(0, 16, true);
                            gameData[3] = 1;
                        }
                        sprites[11].setAnimation(8, 4, true);
                        gameData[21] = 0;
                        gameData[22] = 0;
                        gameData[23] = 0;
                        gameData[28] = 0;
                        gameData[4] = 128;
                        gameData[9] = ((int) System.currentTimeMillis());
                        gameData[27] = 0;
                        break;
                    case 128: {
                        gameData[10] = ((int) System.currentTimeMillis());
                        // The clock difference is clamped to 0 when negative. Unlike state 16,
                        // there is no fixed step while a pause is pending.
                        int elapsed = gameData[10] - gameData[9] < 0 ? 0 : gameData[10] - gameData[9];
                        if (pausedMillis > 0L && elapsed >= pausedMillis) {
                            elapsed = (int) (elapsed - pausedMillis);
                            pausedMillis = 0L;
                        }
                        gameData[21] += elapsed;
                        gameData[12] -= elapsed;
                        gameData[9] = gameData[10];
                        updateGetUpPrompts();
                        if (gameData[23] >= gameData[41] && gameData[27] > 0) {
                            gameData[27] = 0;
                            gameData[7] = ((100) < (gameData[7] + 35) ? (100) : (gameData[7] + 35));
                            gameData[6] = ((100) < (gameData[6] + 35) ? (100) : (gameData[6] + 35));
                            gameData[46] = ((100) < (gameData[46] + 70) ? (100) : (gameData[46] + 70));
                            gameData[45] = ((100) < (gameData[45] + 70) ? (100) : (gameData[45] + 70));
                            gameData[47] = 0;
                            gameData[48] = 0;
                            gameData[12] = 1000;
                            gameData[11] = 0;
                            gameData[13] = 0;
                            gameData[0] = ((int) System.currentTimeMillis());
                            gameData[4] = 512;
                            gameData[2] = 1;
                            gameData[3] = 1;
                            setAnimation(0, 0, true);
                            setAnimation(1, 0, true);
                            if (gameData[24] == 0) {
                                gameData[40] -= 15;
                                if (gameData[40] < 0) {
                                    gameData[40] = 0;
                                }
                            }
                            break;
                        }
                        // More than 10 in [22] ends the bonus phase through state 256.
                        if (gameData[22] > 10) {
                            gameData[4] = 256;
                        }
                        break;
                    }
                    case 256:
                        gameData[0] = ((int) System.currentTimeMillis());
                        gameData[4] = 2048;
                        playSound(4, 0);
                        break;
                    case 512:
                        gameData[10] = ((int) System.currentTimeMillis());
                        // [9] is moved forward every update, so the 1500 ms wait is not later
                        // charged to the state-16 timers.
                        if ((gameData[10] - gameData[0]) >= 1500) {
                            gameData[4] = 16;
                        }
                        gameData[9] = gameData[10];
                        break;
                    case 1024:
                        gameData[4] = 8;
                        gameData[42] = -64;
                        playSound(6, 1);
                        break;
                    case 2048:
                        gameData[10] = ((int) System.currentTimeMillis());
                        // Results stay on screen for 7000 ms from [0] before endLevel.
                        if ((gameData[10] - gameData[0]) >= 7000) {
                            gameData[4] = 4096;
                        }
                        break;
                    case 4096:
                        endLevel(gameData[6] > gameData[7]);
                        break;
                    default:
                        break;
                }
            }
            // [1] counts every update call; its parity drives bar blinking and regeneration.
            gameData[1]++;
            tick();
        }
        if (action == 2) {
            screenGraphics.translate(shakeX, shakeY);
            if (state != 17 || forceRedraw) {
                Graphics g = screenGraphics;
                // && binds tighter than ||. The first background is therefore drawn when neither
                // [2] nor [3] is 64 or 128, or whenever knockoutCountdown is below 4; otherwise
                // the second background is used.
                if (gameData[2] != 64 && gameData[2] != 128 && gameData[3] != 64 && gameData[3] != 128 || knockoutCountdown < 4) {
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
                    drawStripes(g, blueStripeColors);
                }
                if (gameData[58] != 0) {
                    screenGraphics.translate(-gameData[58], 0);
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
                sprites[1].drawString(g, texts[115], 63, 7, Graphics.VCENTER | Graphics.HCENTER);
                // Any of bits 1, 2 or 4 (the intro phases) hides the bars and the round label.
                if ((gameData[4] & 7) == 0) {
                    // Width is value * 38 / 100, and white covers the rest. Example: 50 gives 19
                    // px of bar and 19 px of white. Below 20, the white is skipped on odd updates,
                    // so the bar flashes.
                    if ((gameData[6] >= 20 || (gameData[1] & 1) == 0) && gameData[6] > 0) {
                        g.setColor(16777215);
                        g.fillRect(0 + gameData[6] * 38 / 100 + 2, 4, 38 - gameData[6] * 38 / 100, 6);
                    }
                    // [53] and [54] hold a recent loss, drawn next to the remaining bar for six
                    // draws (counter 0..5) and then cleared.
                    if (gameData[53] > 0 && gameData[6] > 0) {
                        if (gameData[55] <= 5) {
                            g.setColor(16777028);
                            g.fillRect(0 + gameData[6] * 38 / 100 + 2, 4, (gameData[53] * 38 / 100) + 1, 6);
                            gameData[55]++;
                        } else {
                            gameData[55] = 0;
                            gameData[53] = 0;
                        }
                    }
                    if (gameData[7] >= 20 || (gameData[1] & 1) == 0) {
                        int barWidth = gameData[7] * 38 / 100;
                        if (gameData[7] > 0) {
                            g.setColor(16777215);
                            g.fillRect(88, 4, 38 - barWidth, 6);
                        }
                    }
                    if (gameData[54] > 0 && gameData[7] > 0) {
                        if (gameData[56] <= 5) {
                            g.setColor(16777028);
                            // The right bar is mirrored and fills toward x = 126, so the highlight
                            // starts at 126 minus the width of value plus loss.
                            g.fillRect(126 - ((gameData[7] + gameData[54]) * 38 / 100), 4, (gameData[54] * 38 / 100) + 1, 6);
                            gameData[56]++;
                        } else {
                            gameData[56] = 0;
                            gameData[54] = 0;
                        }
                    }
                    if (gameData[7] <= 0) {
                        g.setColor(16777215);
                        g.fillRect(88, 4, 38, 6);
                    }
                    if (gameData[6] <= 0) {
                        g.setColor(16777215);
                        g.fillRect(2, 4, 38, 6);
                    }
                    if ((gameData[4] & 0xa0) == 0) {
                        sprites[1].setPalette(0);
                        // displayedRound is updated after drawing, so the label shows the new
                        // round one draw late.
                        sprites[1].drawString(g, new StringBuffer().append(texts[135]).append(" ").append(displayedRound).toString(), 64, 144, Graphics.VCENTER | Graphics.HCENTER);
                        displayedRound = gameData[5];
                    }
                }
                // 0x618 = 8 | 16 | 512 | 1024. The branches below test 0xa0 = 32 | 128, then 0x900
                // = 256 | 2048, then 6 = 2 | 4.
                if ((gameData[4] & 0x618) != 0) {
                    int playerInFront;
                    // If [3] has any bit of 0x1f07, the [29] fighter is drawn after the [30]
                    // fighter so it appears on top; otherwise it is drawn first.
                    if ((playerInFront = (gameData[3] & 0x1f07) != 0 ? 1 : 0) == 0) {
                        sprites[gameData[29]].drawAnimation(g, 2, 24 + gameData[50], 60, 0, 0, 0);
                        sprites[gameData[29]].updateAnimation(2, animationsFrozen);
                        sprites[28].setPalette(gameData[64]);
                        sprites[28].drawAnimation(g, 0, 24 + gameData[50], 60, 0, 0, 0);
                        sprites[28].updateAnimation(0, animationsFrozen);
                    }
                    if (gameData[58] != 0) {
                        g.translate(gameData[58], 0);
                    }
                    sprites[gameData[30]].drawAnimation(g, 3, 104 + gameData[51], 60, 1, 0, 0);
                    sprites[gameData[30]].updateAnimation(3, animationsFrozen);
                    sprites[28].setPalette(gameData[65]);
                    sprites[28].drawAnimation(g, 1, 104 + gameData[51], 60, 1, 0, 0);
                    sprites[28].updateAnimation(1, animationsFrozen);
                    if (gameData[58] != 0) {
                        g.translate(-gameData[58], 0);
                    }
                    if (playerInFront != 0) {
                        sprites[gameData[29]].drawAnimation(g, 2, 24 + gameData[50], 60, 0, 0, 0);
                        sprites[gameData[29]].updateAnimation(2, animationsFrozen);
                        sprites[28].setPalette(gameData[64]);
                        sprites[28].drawAnimation(g, 0, 24 + gameData[50], 60, 0, 0, 0);
                        sprites[28].updateAnimation(0, animationsFrozen);
                    }
                    drawEffects(g);
                    sprites[1].setPalette(1);
                    sprites[1].drawString(g, Integer.toString(gameData[8] / 1000), 64, 153, Graphics.VCENTER | Graphics.HCENTER);
                    if ((gameData[4] & 8) != 0) {
                        sprites[4].drawFrame(screenGraphics, 4, 128 - gameData[42], 100, 0, 0, 0);
                        sprites[4].drawFrame(screenGraphics, 5, gameData[42], 100, 0, 0, 0);
                        sprites[1].setPalette(0);
                        sprites[1].drawString(g, new StringBuffer().append(texts[135]).append(" ").append(gameData[5]).toString(),
                                128 - gameData[42], 100, Graphics.VCENTER | Graphics.HCENTER);
                    } else if ((gameData[4] & 0x200) != 0) {
                        sprites[1].setPalette(0);
                        sprites[1].drawString(g, texts[139], 64, 100, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    if (specialReady[0] && gameData[4] != 8 && (frameCount & 4) == 0) {
                        sprites[1].setPalette(1);
                        // shakeY - -80 is shakeY + 80.
                        drawTooltip(screenGraphics, new StringBuffer().append(texts[134]).append(" 0").toString(), 1, true, 50 + shakeX, shakeY - -80, 0,
                                128, 1);
                    }
                } else if ((gameData[4] & 0xa0) != 0) {
                    if (gameData[24] == 0) {
                        sprites[28].setPalette(gameData[64]);
                        sprites[gameData[29]].drawAnimation(g, 2, 24, 60, 0, 0, 0);
                        sprites[gameData[29]].updateAnimation(2, animationsFrozen);
                        sprites[28].drawAnimation(g, 0, 24, 60, 0, 0, 0);
                        sprites[28].updateAnimation(0, animationsFrozen);
                        sprites[28].setPalette(gameData[65]);
                        sprites[gameData[30]].drawAnimation(g, 3, 104, 68, 1, 0, 0);
                        sprites[gameData[30]].updateAnimation(3, animationsFrozen);
                        sprites[28].drawAnimation(g, 1, 104, 68, 1, 0, 0);
                        sprites[28].updateAnimation(1, animationsFrozen);
                    } else {
                        sprites[28].setPalette(gameData[65]);
                        sprites[gameData[30]].drawAnimation(g, 3, 104, 60, 1, 0, 0);
                        sprites[gameData[30]].updateAnimation(3, animationsFrozen);
                        sprites[28].drawAnimation(g, 1, 104, 60, 1, 0, 0);
                        sprites[28].updateAnimation(1, animationsFrozen);
                        sprites[28].setPalette(gameData[64]);
                        sprites[gameData[29]].drawAnimation(g, 2, 24, 68, 0, 0, 0);
                        sprites[gameData[29]].updateAnimation(2, animationsFrozen);
                        sprites[28].drawAnimation(g, 0, 24, 68, 0, 0, 0);
                        sprites[28].updateAnimation(0, animationsFrozen);
                    }
                    drawEffects(g);
                    if (gameData[22] > 0 && gameData[12] > 0) {
                        sprites[29].drawFrame(g, 0 + gameData[22] - 1, 64, 52, 0, 0, 0);
                    }
                    if ((gameData[4] & 0x80) != 0) {
                        drawGetUpMeter(g);
                    }
                    if (gameData[24] == 1) {
                        if (gameData[4] == 128 && gameData[22] > 0 && (gameData[27] > 0 || sprites[11].getAnimation(8) != 4 && !sprites[11].isAnimationFinished(8))) {
                            sprites[12].drawFrame(g, 1, 64, gameData[26], 0, 0, 0);
                            sprites[11].drawAnimation(g, 7, 64, 113, 0, 0, 0);
                            sprites[11].updateAnimation(7, animationsFrozen);
                            sprites[11].drawAnimation(g, 8, gameData[25], gameData[26], 0, 0, 0);
                            sprites[11].updateAnimation(8, animationsFrozen);
                        }
                        if (gameData[28] > 0) {
                            sprites[1].setPalette(gameData[44] == 112 ? 1 : 0);
                            sprites[1].drawString(g, texts[gameData[44]], 31, 113 - gameData[28], Graphics.VCENTER | Graphics.HCENTER);
                        }
                        // The label shows while ([25], [26]) lies in the 16 px square centred on
                        // (64, 113), where layer 7 is drawn.
                        if (gameData[25] >= 56 && gameData[25] <= 72 && gameData[26] >= 105 && gameData[26] <= 121) {
                            sprites[1].setPalette(0);
                            sprites[1].drawString(g, texts[134], 64, 83, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                } else if ((gameData[4] & 0x900) != 0) {
                    if (gameData[24] == 0) {
                        sprites[28].setPalette(gameData[64]);
                        sprites[gameData[29]].drawAnimation(g, 2, 38, 60, 0, 0, 0);
                        sprites[gameData[29]].updateAnimation(2, animationsFrozen);
                        sprites[28].drawAnimation(g, 0, 38, 60, 0, 0, 0);
                        sprites[28].updateAnimation(0, animationsFrozen);
                    } else {
                        sprites[28].setPalette(gameData[65]);
                        sprites[gameData[30]].drawAnimation(g, 3, 90, 60, 1, 0, 0);
                        sprites[gameData[30]].updateAnimation(3, animationsFrozen);
                        sprites[28].drawAnimation(g, 1, 90, 60, 1, 0, 0);
                        sprites[28].updateAnimation(1, animationsFrozen);
                    }
                    drawEffects(g);
                    drawResultPanel(g, 64, 100);
                    sprites[1].setPalette(0);
                    int messageIndex;
                    // Once either count reaches 3, message 136 replaces the 137/138 choice.
                    if (gameData[20] < 3 && gameData[19] < 3) {
                        if (gameData[22] > 10) {
                            messageIndex = 137;
                        } else {
                            messageIndex = 138;
                        }
                    } else {
                        messageIndex = 136;
                    }
                    sprites[1].setPalette(1);
                    sprites[1].drawString(g, texts[messageIndex], 128 - gameData[42], 100, Graphics.VCENTER | Graphics.HCENTER);
                } else if ((gameData[4] & 6) != 0) {
                    String introText;
                    String nameText;
                    if (gameData[4] == 2) {
                        sprites[28].setPalette(gameData[64]);
                        sprites[gameData[29]].drawAnimation(g, 2, 38, 60, 0, 0, 0);
                        sprites[gameData[29]].updateAnimation(2, animationsFrozen);
                        sprites[28].drawAnimation(g, 0, 38, 60, 0, 0, 0);
                        sprites[28].updateAnimation(0, animationsFrozen);
                        introText = new StringBuffer().append(texts[altCharacter ? 144 : 145]).append(" ").append(texts[161 + gameData[31] * 6])
                                .append("").toString();
                        nameText = new StringBuffer().append(texts[140 + gameData[31]]).append("").toString();
                    } else {
                        sprites[28].setPalette(gameData[65]);
                        sprites[gameData[30]].drawAnimation(g, 3, 90, 60, 1, 0, 0);
                        sprites[gameData[30]].updateAnimation(3, animationsFrozen);
                        sprites[28].drawAnimation(g, 1, 90, 60, 1, 0, 0);
                        sprites[28].updateAnimation(1, animationsFrozen);
                        introText = new StringBuffer().append(texts[!altCharacter ? 144 : 145]).append(" ").append(texts[161 + gameData[32] * 6])
                                .append("").toString();
                        nameText = new StringBuffer().append(texts[140 + gameData[32]]).append("").toString();
                    }
                    drawEffects(g);
                    if (gameData[4] == 2) {
                        g.setColor(altCharacter ? 16766166 : 10405887);
                    } else {
                        g.setColor(isAltCharacter(gameData[32]) ? 16766166 : 10405887);
                    }
                    g.fillRect(0, 114, 128, 36);
                    if (gameData[4] == 2) {
                        g.setColor(altCharacter ? 8851731 : 1250303);
                    } else {
                        g.setColor(isAltCharacter(gameData[32]) ? 8851731 : 1250303);
                    }
                    g.fillRect(0, 112, 128, 2);
                    g.fillRect(0, 150, 128, 2);
                    sprites[2].setPalette(0);
                    // Sprite.lineGap is static and is not restored here, so later drawString calls
                    // keep a spacing of 3.
                    Sprite.lineGap = 3;
                    if (gameData[57] < 1) {
                        sprites[2].drawString(g, introText, gameData[42], 131, Graphics.VCENTER | Graphics.LEFT);
                    } else {
                        sprites[2].drawString(g, nameText, gameData[42], 131, Graphics.VCENTER | Graphics.LEFT);
                    }
                    // [43] records the line count of the text just drawn.
                    gameData[43] = Sprite.textLines;
                    if ((frameCount & 8) == 0) {
                        drawTooltip(g, texts[150], 1, true, 74, 110, 0, 60, 0);
                    }
                }
            }
            drawScene(screenGraphics);
            screenGraphics.translate(-shakeX, -shakeY);
            if (gameData[58] != 0) {
                screenGraphics.translate(gameData[58], 0);
            }
        }
        // setLevelGrade(7) is always applied first. A tie or loss ([6] <= [7]) gives 5. Otherwise,
        // the fewer seconds used against the byte 11..14 limits, the higher the grade, from 10
        // down to 6.
        if (action == 8) {
            setLevelGrade(7);
            // [8] starts each round at 30999, so 30 - [8] / 1000 is the whole seconds used in the
            // current round, and each earlier round adds 30. Example: round 2 with 12500 ms left
            // gives 30 - 12 + 30 = 48.
            int secondsUsed = 30 - gameData[8] / 1000 + (gameData[5] - 1) * 30;
            if (gameData[6] <= gameData[7]) {
                setLevelGrade(5);
            } else if (secondsUsed <= (dataTables[6][11 + 17 * currentLevel] & 255)) {
                setLevelGrade(10);
            } else if (secondsUsed <= (dataTables[6][12 + 17 * currentLevel] & 255)) {
                setLevelGrade(9);
            } else if (secondsUsed <= (dataTables[6][13 + 17 * currentLevel] & 255)) {
                setLevelGrade(8);
            } else if (secondsUsed <= (dataTables[6][14 + 17 * currentLevel] & 255)) {
                setLevelGrade(7);
            } else {
                setLevelGrade(6);
            }
            // forcedLevelResult 1 or 2 adds one more grade on top of the earned one and is then reset,
            // so it affects a single result.
            if (forcedLevelResult == 1) {
                setLevelGrade(10);
            }
            if (forcedLevelResult == 2) {
                setLevelGrade(5);
            }
            forcedLevelResult = 0;
            if (playMode == 0) {
                // Stat gains are doubled by << 1 and are applied only in playMode 0.
                totalScore += getGradeScore() << 1;
                stageVotes += getGradeVotes() << 1;
                totalVotes += getGradeVotes() << 1;
            }
        }
        if (action == 3) {
            // After release, actions 1, 2 and 8 index null arrays, so action 0 must run again
            // before them.
            gameData = null;
            specialReady = null;
        }
    }

    public static final void updatePlayerState() {
        if (gameData[2] == 1) {
            // Bit 8 of gameData[13] is set when this attack starts, and blocks it from starting
            // again until it is cleared. Attacks also need gameData[0x2F] to be 0.
            if (((heldKeys & 8) != 0 || (pressedKeys & 0x20) != 0 || (pressedKeys & 0x40000) != 0) && ((gameData[13] & 8) == 0 && gameData[0x2F] == 0)) {
                gameData[13] |= 8;
                gameData[2] = 8;
                setAnimation(0, 1, false);
                gameData[0x0b] = 0;
                return;
            }
            if ((heldKeys & 0x200) != 0 && ((gameData[13] & 0x200) == 0 && gameData[0x2F] == 0)) {
                gameData[13] |= 0x200;
                gameData[2] = 16;
                setAnimation(0, 4, false);
                gameData[0x0b] = 0;
                return;
            }
            if ((heldKeys & 4) != 0 || (heldKeys & 0x4000) != 0) {
                gameData[2] = 2;
                setAnimation(0, 11, true);
                gameData[0x0b] = 0;
                gameData[0x3E] = 0;
                return;
            }
            if ((heldKeys & 0x100) != 0 || (heldKeys & 0x20000) != 0) {
                gameData[2] = 4;
                setAnimation(0, 13, true);
                gameData[0x0b] = 0;
                gameData[0x3E] = 0;
                return;
            }
            if ((heldKeys & 1) != 0 && specialReady[0] && gameData[0x2F] == 0) {
                gameData[2] = 128;
                setAnimation(0, 7, false);
                gameData[0x0b] = 0;
                specialReady[0] = false;
                gameData[0x0E] = 1200;
                return;
            }
        } else if (gameData[2] == 2) {
            // gameData[0x3E] holds the guard for 8 updates after frame 0xC, even if the key is
            // released.
            gameData[0x3E]--;
            if ((heldKeys & 0x4004) == 0 && gameData[0x3E] <= 0) {
                setAnimation(0, (gameData[0x2F] == 1) ? 0x10 : 0, true);
                gameData[2] = 1;
            } else if (getFighterAnimation(0) == 0xC) {
                gameData[0x3E] = 8;
                // The push direction in gameData[0x32] flips sign with the parity of gameData[1].
                if (gameData[1] % 2 == 0) {
                    gameData[0x32] = 2;
                } else {
                    gameData[0x32] = -2;
                }
                if (sprites[0x1C].isAnimationFinished(0)) {
                    gameData[0x32] = 0;
                    setAnimation(0, 11, true);
                    gameData[17] = 3000;
                }
            }
            // Pressing attack during the guard window goes straight into attack 8 and resolves it
            // at once.
            if (gameData[0x3E] > 0 && ((heldKeys & 0x20) != 0 || (heldKeys & 0x40000) != 0)) {
                gameData[2] = 8;
                setAnimation(0, 1, false);
                resolvePlayerPunch();
                return;
            }
        } else if (gameData[2] == 4) {
            gameData[0x3E]--;
            if ((heldKeys & 0x20100) == 0 && gameData[0x3E] <= 0) {
                setAnimation(0, (gameData[0x2F] == 1) ? 0x10 : 0, true);
                gameData[2] = 1;
            } else if (getFighterAnimation(0) == 0xE) {
                gameData[0x3E] = 8;
                if (gameData[1] % 2 == 0) {
                    gameData[0x32] = 2;
                } else {
                    gameData[0x32] = -2;
                }
                if (sprites[0x1C].isAnimationFinished(0)) {
                    gameData[0x32] = 0;
                    setAnimation(0, 13, true);
                }
            }
            if (gameData[0x3E] > 0 && ((heldKeys & 0x20) != 0 || (heldKeys & 0x40000) != 0)) {
                gameData[2] = 8;
                setAnimation(0, 1, false);
                resolvePlayerPunch();
                return;
            }
        } else if (gameData[2] == 8 || gameData[2] == 16 || gameData[2] == 32) {
            if (sprites[0x1C].isAnimationFinished(0)) {
                // Animations 1 and 4 are the attacks started at the top of this method. If one
                // finished without being replaced by a block or reaction animation, the attack
                // lands now. Otherwise the player returns to idle.
                if (getFighterAnimation(0) == 1 || getFighterAnimation(0) == 4) {
                    resolvePlayerPunch();
                    return;
                }
                gameData[2] = 1;
                // Once health gameData[0x2D] is 20 or less, gameData[0x2F] becomes 1. This blocks
                // attacks 8, 16 and 128 and makes 0x10 the idle animation.
                if (gameData[0x2D] <= 20) {
                    gameData[0x2F] = 1;
                    gameData[0x0b] = 0;
                }
                setAnimation(0, (gameData[0x2F] == 1) ? 0x10 : 0, true);
            }
        } else if (gameData[2] == 128) {
            // gameData[0x3A] climbs by gameData[0x3B] until it reaches 10. Then the step becomes -1,
            // and it stops once it goes negative.
            if (gameData[0x3A] >= 0) {
                gameData[0x3A] += gameData[0x3B];
            }
            if (gameData[0x3A] >= 10) {
                gameData[0x3B] = -1;
            }
            if (sprites[0x1C].isAnimationFinished(0)) {
                // Animation 7 is the special started when specialReady[0] was spent. It lands only if it
                // finished unreplaced.
                if (getFighterAnimation(0) == 7) {
                    resolvePlayerPunch();
                    return;
                }
                gameData[2] = 1;
                if (gameData[0x2D] <= 20) {
                    gameData[0x2F] = 1;
                    gameData[0x0b] = 0;
                }
                setAnimation(0, (gameData[0x2F] == 1) ? 0x10 : 0, true);
            }
        } else if (gameData[2] == 256 || gameData[2] == 512) {
            if (sprites[0x1C].isAnimationFinished(0)) {
                gameData[0x32] = 0;
                if (gameData[0x43] > 0) {
                    gameData[2] = 0x8000;
                    setAnimation(0, 16, true);
                } else {
                    gameData[2] = 0x1000;
                    setAnimation(0, (gameData[0x2F] == 1) ? 0x10 : 0, true);
                }
            }
            if (gameData[1] % 2 == 0) {
                gameData[0x32] = 2;
            } else {
                gameData[0x32] = -2;
            }
        } else if (gameData[2] == 0x400) {
            if (sprites[0x1C].isAnimationFinished(0)) {
                gameData[2] = 0x1000;
                setAnimation(0, (gameData[0x2F] == 1) ? 0x10 : 0, true);
            }
        } else if (gameData[2] == 0x800) {
            if (sprites[0x1C].isAnimationFinished(0)) {
                gameData[2] = 0x8000;
                setAnimation(0, 16, true);
            }
        } else if (gameData[2] == 0x1000) {
            if (gameData[16] <= 0) {
                gameData[2] = 1;
                setAnimation(0, (gameData[0x2F] == 1) ? 0x10 : 0, true);
            }
        } else if (gameData[2] == 0x8000) {
            if (gameData[0x43] <= 0) {
                gameData[2] = 0x1000;
                setAnimation(0, (gameData[0x2F] == 1) ? 0x10 : 0, true);
            }
        }
    }

    public static final void updateOpponentState() {
        gameData[0x3F]++;
        // Masking the sign bit keeps the remainder non-negative, so roll is 1..100. A threshold of
        // 0 never passes and 100 always does.
        int roll = ((random.nextInt() & Integer.MAX_VALUE) % 100) + 1;
        if (gameData[3] == 1) {
            // The opponent does nothing while the player is in special 128.
            if (gameData[2] == 128) {
                return;
            }
            // gameData[0x3F] counts updates since the last attack. After 70, an attack is forced.
            if (gameData[0x3F] > 70) {
                chooseOpponentAttack();
                return;
            }
            // 0x1001 means idle or waiting, 0x6 means guarding, and 0xF8 means any attack state.
            // Each group has its own pair of attack and move thresholds. Attacking also needs the
            // opponent to have at least 50 health or gameData[8] below 8000, and gameData[0x30] to be
            // 0.
            if ((gameData[2] & 0x1001) != 0) {
                if (roll <= gameData[0x21] && (gameData[0x2E] >= 50 || gameData[8] < 8000) && gameData[0x30] == 0) {
                    chooseOpponentAttack();
                    return;
                }
                if (roll <= gameData[0x22]) {
                    chooseOpponentMove();
                    return;
                }
            } else if ((gameData[2] & 0x6) != 0) {
                if (roll <= gameData[0x23] && (gameData[0x2E] >= 50 || gameData[8] < 8000) && gameData[0x30] == 0) {
                    chooseOpponentAttack();
                    return;
                }
                if (roll <= gameData[0x24]) {
                    chooseOpponentMove();
                    return;
                }
            } else if ((gameData[2] & 0xF8) != 0) {
                if (roll <= gameData[0x25] && (gameData[0x2E] >= 50 || gameData[8] < 8000) && gameData[0x30] == 0) {
                    chooseOpponentAttack();
                    return;
                }
                if (roll <= gameData[0x26]) {
                    chooseOpponentMove();
                    return;
                }
            }
        } else if (gameData[3] == 2) {
            // The guard holds until the timer from chooseOpponentMove runs out. Then the opponent
            // either attacks (chance gameData[0x3D]) or goes back to idle.
            if (getFighterAnimation(1) == 11) {
                if (gameData[0x0F] <= 0 && gameData[2] != 128) {
                    if (roll <= gameData[0x3D]) {
                        chooseOpponentAttack();
                        return;
                    }
                    gameData[3] = 1;
                    setAnimation(1, (gameData[0x30] == 1) ? 0x10 : 0, true);
                }
            } else {
                if (gameData[1] % 2 == 0) {
                    gameData[0x33] = 2;
                } else {
                    gameData[0x33] = -2;
                }
                if (sprites[0x1C].isAnimationFinished(1)) {
                    gameData[0x33] = 0;
                    setAnimation(1, 11, true);
                }
            }
        } else if (gameData[3] == 4) {
            if (getFighterAnimation(1) == 13) {
                if (gameData[0x0F] <= 0 && gameData[2] != 128) {
                    if (roll <= gameData[0x3D]) {
                        chooseOpponentAttack();
                        return;
                    }
                    gameData[3] = 1;
                    setAnimation(1, (gameData[0x30] == 1) ? 0x10 : 0, true);
                }
            } else {
                if (gameData[1] % 2 == 0) {
                    gameData[0x33] = 2;
                } else {
                    gameData[0x33] = -2;
                }
                if (sprites[0x1C].isAnimationFinished(1)) {
                    gameData[0x33] = 0;
                    setAnimation(1, 13, true);
                }
            }
        } else if (gameData[3] == 8 || gameData[3] == 16 || gameData[3] == 32) {
            if (sprites[0x1C].isAnimationFinished(1)) {
                if (getFighterAnimation(1) == 1 || getFighterAnimation(1) == 4) {
                    resolveOpponentPunch();
                    return;
                }
                gameData[3] = 1;
                if (gameData[0x2E] <= 20) {
                    gameData[0x30] = 1;
                    gameData[0x31] = 0;
                }
                setAnimation(1, (gameData[0x30] == 1) ? 0x10 : 0, true);
            }
        } else if (gameData[3] == 128) {
            if (sprites[0x1C].isAnimationFinished(1)) {
                if (getFighterAnimation(1) == 7) {
                    resolveOpponentPunch();
                    return;
                }
                gameData[3] = 1;
                if (gameData[0x2E] <= 20) {
                    gameData[0x30] = 1;
                    gameData[0x31] = 0;
                }
                setAnimation(1, (gameData[0x30] == 1) ? 0x10 : 0, true);
                // A blocked special makes the opponent wait in 0x1000 until gameData[17] runs down.
                if (gameData[17] > 0) {
                    setAnimation(1, 16, true);
                    gameData[3] = 0x1000;
                    return;
                }
            }
        } else if (gameData[3] == 256 || gameData[3] == 512) {
            if (sprites[0x1C].isAnimationFinished(1)) {
                gameData[0x33] = 0;
                // After a special hit, gameData[0x43] is 30, and the reaction holds in 0x8000 until
                // that reaches 0.
                if (gameData[0x43] > 0) {
                    gameData[3] = 0x8000;
                    setAnimation(1, 16, true);
                } else {
                    gameData[3] = 0x1000;
                    if (gameData[17] <= 0) {
                        gameData[17] = 0;
                    }
                    setAnimation(1, (gameData[0x30] == 1) ? 0x10 : 0, true);
                }
            }
            if (gameData[1] % 2 == 0) {
                gameData[0x33] = 2;
            } else {
                gameData[0x33] = -2;
            }
        } else if (gameData[3] == 0x400) {
            if (sprites[0x1C].isAnimationFinished(1)) {
                gameData[3] = 0x1000;
                // 1750 is set only if no wait is already pending.
                if (gameData[17] <= 0) {
                    gameData[17] = 1750;
                }
                setAnimation(1, (gameData[0x30] == 1) ? 0x10 : 0, true);
            }
        } else if (gameData[3] == 0x800) {
            if (sprites[0x1C].isAnimationFinished(1)) {
                gameData[3] = 0x8000;
                setAnimation(1, 16, true);
            }
        } else if (gameData[3] == 0x1000) {
            if (gameData[17] <= 0) {
                gameData[3] = 1;
                setAnimation(1, (gameData[0x30] == 1) ? 0x10 : 0, true);
            }
        } else if (gameData[3] == 0x8000) {
            if (gameData[0x43] <= 0) {
                gameData[3] = 0x1000;
                setAnimation(1, (gameData[0x30] == 1) ? 0x10 : 0, true);
            }
        }
    }

    public static
    final void chooseOpponentAttack() {
        gameData[0x3F] = 0;

        int roll = ((random.nextInt() & Integer.MAX_VALUE) % 100) + 1;
        // specialReady[1] grants one special. It is cleared as soon as it is used.
        if (specialReady[1]) {
            specialReady[1] = false;
            gameData[3] = 128;
            setAnimation(1, 7, false);
            gameData[0x0F] = 1200;
            return;
        }

        // gameData[0x27] is the percent chance of attack 8 rather than 16.
        if (roll <= gameData[0x27]) {
            setAnimation(1, 1, false);
            gameData[3] = 8;
            // gameData[0x31] keeps the last three opponent moves as 4-bit entries: shift, add a 5,
            // then keep 12 bits. From 0 it goes 0x005, 0x055, 0x555, and stays 0x555.
            gameData[0x31] <<= 4;
            gameData[0x31] |= 5;
            gameData[0x31] &= 0xFFF;
            return;
        }

        setAnimation(1, 4, false);
        gameData[3] = 16;
        gameData[0x31] = 0;
    }

    public static
    final void chooseOpponentMove() {
        int roll = ((random.nextInt() & Integer.MAX_VALUE) % 100) + 1;

        if (roll <= gameData[0x3C]) {
            // Against a player in attack 16 it picks guard 4, the only guard that stops 16.
            // Otherwise it picks 2.
            gameData[3] = ((gameData[2] & 0x10) != 0) ? 4 : 2;
        } else {
            roll = ((random.nextInt() & Integer.MAX_VALUE) % 100) + 1;
            // Random guard: 2 with 60% chance, 4 otherwise.
            gameData[3] = (roll <= 60) ? 2 : 4;
        }

        setAnimation(1, ((gameData[3] == 4) ? 13 : 11), true);
        // The guard timer is 250..1500 inclusive.
        roll = ((random.nextInt() & Integer.MAX_VALUE) % 1251) + 250;
        gameData[0x0F] = roll;
        gameData[0x31] = 0;
    }

    public static
    final void resolvePlayerPunch() {
        int hitPercent = 0;
        gameData[0x31] = 0;

        // Health is not reduced while gameData[0x43] is positive. 8 is taken off for states 8 and 16
        // (mask 0x18), and 10 otherwise.
        if (gameData[0x43] <= 0) {
            gameData[0x2D] -= ((gameData[2] & 0x18) != 0) ? 8 : 10;
        }
        // Clamp at zero so the percentage damage below can't go negative.
        if (gameData[0x2D] < 0) {
            gameData[0x2D] = 0;
        }

        // Opponent state 2 stops every player attack except 16. The player loses no health, and
        // gameData[16] is set to 250.
        if (gameData[3] == 2 && gameData[2] != 16) {
            gameData[0x10] = 250;
            if (gameData[2] == 8) {
                setAnimation(0, 3, false);
                setAnimation(1, 12, false);
            } else if (gameData[2] == 128) {
                setAnimation(0, 9, false);
                setAnimation(1, 12, false);
            }
            return;
        }

        // Opponent state 4 stops only attack 16.
        if (gameData[3] == 4 && gameData[2] == 16) {
            gameData[0x10] = 250;
            setAnimation(0, 6, false);
            setAnimation(1, 14, false);
            return;
        }

        // Each counted hit while specialReady[0] is false adds one. On the fifth, the count resets and
        // specialReady[0] is set, which lets the player start move 128 again.
        if (gameData[3] != 0x8000) {
            if (!specialReady[0]) {
                gameData[0x42]++;
            }
        }
        if (gameData[0x42] > 4) {
            gameData[0x42] = 0;
            if (!specialReady[0]) {
                specialReady[0] = true;
            }
        }

        if (gameData[2] == 8) {
            hitPercent = 8;
            setAnimation(0, 2, false);
            setAnimation(1, 15, false);
            gameData[3] = 256;
        } else if (gameData[2] == 16) {
            hitPercent = 8;
            setAnimation(0, 5, false);
            setAnimation(1, 17, false);
            gameData[3] = 512;
        } else if (gameData[2] == 128) {
            hitPercent = 20;
            setAnimation(0, 8, false);
            setAnimation(1, 15, false);
            gameData[3] = 0x800;
            gameData[0x43] = 30;
        }

        // Uses the health left after the cut above, so order matters. For example, 60 minus 8
        // leaves 52, and a state-8 hit then deals 8 * 52 / 100 = 4 (integer division).
        int damageAmount = hitPercent * gameData[0x2D] / 100;
        if (gameData[3] == 0x800 && gameData[2] != 128) {
            damageAmount /= 2;
        }

        gameData[7] -= damageAmount;
        gameData[0x36] = damageAmount;
    }

    public static
    final void resolveOpponentPunch() {
        int hitPercent = 0;
        gameData[0x0b] = 0;

        gameData[0x2E] -= ((gameData[3] & 0x18) != 0) ? 8 : 10;
        if (gameData[0x2E] < 0) {
            gameData[0x2E] = 0;
        }

        if (gameData[2] == 2 && gameData[3] != 16) {
            gameData[17] = 250;
            gameData[0x31] = 0;
            if (gameData[3] == 8) {
                setAnimation(1, 3, false);
                setAnimation(0, 12, false);
            } else if (gameData[3] == 128) {
                setAnimation(1, 9, false);
                setAnimation(0, 12, false);
            }
            return;
        }

        if (gameData[2] == 4 && gameData[3] == 16) {
            gameData[17] = 250;
            gameData[0x31] = 0;
            setAnimation(1, 6, false);
            setAnimation(0, 14, false);
            return;
        }

        if (gameData[3] == 8) {
            hitPercent = 8;
            setAnimation(1, 2, false);
            setAnimation(0, 15, false);
            gameData[2] = 256;
        } else if (gameData[3] == 16) {
            hitPercent = 8;
            setAnimation(1, 5, false);
            setAnimation(0, 17, false);
            gameData[2] = 512;
        } else if (gameData[3] == 128) {
            hitPercent = 20;
            setAnimation(1, 8, false);
            setAnimation(0, 15, false);
            gameData[2] = 0x800;
            gameData[0x43] = 30;
        }

        int damageAmount = hitPercent * gameData[0x2E] / 100;
        if (gameData[2] == 0x800 && gameData[3] != 128) {
            damageAmount /= 2;
        }

        gameData[0x35] = damageAmount;
        gameData[6] -= damageAmount;
    }

    public static
    final void updateGetUpPrompts() {
        if (sprites[11].getAnimation(7) != 15 && sprites[11].isAnimationFinished(7)) {
            sprites[11].setAnimation(7, 15, true);
        }
        if (sprites[11].getAnimation(8) != 4 && sprites[11].isAnimationFinished(8)) {
            sprites[11].setAnimation(8, 4, true);
        }

        if (gameData[0x1C] > 0) {
            gameData[0x1C] += 2;
        }
        // gameData[0x1C] runs 33, 35 … 43 after a prompt ends, then drops back to 0.
        if (gameData[0x1C] > 43) {
            gameData[0x1C] = 0;
        }

        if (gameData[0x1B] > 0) {
            if (gameData[0x18] == 0) {
                gameData[0x17]++;
                sprites[11].setAnimation(8, 14, false);
                gameData[0x1B] = 0;
            } else if ((pressedKeys & promptKeyMasks[gameData[0x34]]) != 0) {
                // A key press scores only inside a ±8 window around (64,113). That is x 56..72 and
                // y 105..121.
                if (gameData[0x19] >= 56 && gameData[0x19] <= 72
                        && gameData[0x1A] >= 105 && gameData[0x1A] <= 121) {
                    gameData[0x17]++;
                    sprites[11].setAnimation(7, 16, false);
                    // 109, 110 or 111.
                    gameData[0x2C] = 109 + ((random.nextInt() & Integer.MAX_VALUE) % 3 + 0);
                } else {
                    sprites[11].setAnimation(7, 17, false);
                    gameData[0x2C] = 112;
                }
                gameData[0x1C] = 33;
                sprites[11].setAnimation(8, 10 + gameData[0x34], false);
                gameData[0x1B] = 0;
            }
        }

        if (gameData[0x1B] == 0) {
            if (sprites[11].getAnimation(8) != 4 && gameData[0x18] == 1) {
                return;
            }
            // gameData[0x15] / 1000 caps the number of prompts. For example, 5000 allows 5.
            // gameData[0x16] counts those already spawned.
            if (gameData[0x15] / 1000 <= gameData[0x16]) {
                return;
            }

            gameData[0x16]++;
            gameData[0x19] = 64;
            gameData[0x1A] = 113;

            if (gameData[0x18] == 1) {
                // 3 slides in from the right, 4 from the left
                gameData[0x1B] = (random.nextInt() & Integer.MAX_VALUE) % 2 + 3;
                if (gameData[0x1B] == 3) {
                    gameData[0x19] = 128;
                } else {
                    gameData[0x19] = 0;
                }
            } else {
                // A prompt in mode 5 never moves. It ends only through a key press or the check
                // when gameData[0x18] is 0.
                gameData[0x1B] = 5;
            }

            gameData[0x34] = (random.nextInt() & Integer.MAX_VALUE) % 5 + 0;
            sprites[11].setAnimation(8, 0 + gameData[0x34], true);
        } else if (gameData[0x1B] == 2) {
            gameData[0x1A] -= 6;
            if (gameData[0x1A] < 98) {
                gameData[0x1B] = 0;
            }
        } else if (gameData[0x1B] == 3) {
            // Starting from 128, it moves 6 per update and ends once x drops below 49. The mirror
            // case starts at 0 and ends above 79.
            gameData[0x19] -= 6;
            if (gameData[0x19] < 49) {
                gameData[0x1B] = 0;
            }
        } else if (gameData[0x1B] == 4) {
            gameData[0x19] += 6;
            if (gameData[0x19] > 79) {
                gameData[0x1B] = 0;
            }
        }

        if (gameData[0x19] >= 56 && gameData[0x19] <= 72
                && gameData[0x1A] >= 105 && gameData[0x1A] <= 121) {
            gameData[0xC] = 400;
        }

        // A prompt that left the window without a press ends here as a miss.
        if (gameData[0x1B] == 0) {
            sprites[11].setAnimation(7, 17, false);
            sprites[11].setAnimation(8, 0 + gameData[0x34], false);
            gameData[0x2C] = 112;
            gameData[0x1C] = 33;
        }
    }

    public static
    final void setAnimation(int robotIndex, int animId, boolean loop) {
        if (robotIndex == 0) {
            // gameData[0x1F] and gameData[0x20] index animOffsets, so they must be 0..5. Channel 0 is
            // the player and channel 1 the opponent.
            sprites[28].setAnimation(0, animOffsets[gameData[0x1F]] + animId, loop);
            sprites[gameData[0x1D]].setAnimation(2, 1 + animId, loop);
            gameData[0x32] = 0;
            if (animId == 1 || animId == 4) {
                Sprite.timers[0] = 3;
                Sprite.timers[0] = 3;
            }
        } else {
            sprites[28].setAnimation(1, animOffsets[gameData[0x20]] + animId, loop);
            sprites[gameData[0x1E]].setAnimation(3, 1 + animId, loop);
            gameData[0x33] = 0;
        }
    }

    public static
    final int getFighterAnimation(int robotIndex) {
        // This removes the per-robot offset that setAnimation added, so callers compare plain ids.
        // For example, with gameData[0x1F] = 2, a stored 0x13 + 7 reads back as 7.
        return sprites[28].getAnimation(robotIndex) - ((robotIndex == 0)
                ? animOffsets[gameData[0x1F]] - animOffsets[0]
                : animOffsets[gameData[0x20]] - animOffsets[0]);
    }

    public static
    final void drawBands(Graphics g, int x, int y, int topColor, int midColor, int bottomColor, int topHeight, int midHeight, int bottomHeight) {
        g.setColor(topColor);
        // Each band spans x -10 through 127. Rows start at y and stack topHeight, midHeight, then
        // bottomHeight. With y = 90 and heights 1, 2, 1, they cover rows 90, 91..92 and 93.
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
    final void drawGetUpMeter(Graphics g) {
        g.setColor(0xFFFFFF);
        // White 7x47 frame with a 5x45 black well inside, leaving a 1-pixel border.
        g.fillRect(94, 49, 7, 47);

        g.setColor(0x000000);
        g.fillRect(95, 50, 5, 45);

        g.setColor(0x08D020);
        // gameData[41] must be nonzero. For example, 45 * 3 / 9 = 15 pixels, drawn upward from y 95.
        int filledHeight = 45 * gameData[0x17] / gameData[41];
        g.fillRect(95, 45 - filledHeight + 50, 5, filledHeight);
        sprites[2].setPalette(0);
    }

	public static final void characterScreen(int phase)
	{
		if (phase == 0)
		{
			drawHeader = false;
			gameData = new int[1];
			chosenCharacter = 0;
			sprites[6].setAnimation(2, 2, true);
			updateCharacterStyle();
			setSoftKeys(0, 1);
		}
		if (phase == 1)
		{
			// left
			if ((pressedKeys & 0x8010) != 0)
			{
				// chosenCharacter wraps over 0 to 3 in both directions; on the right, 3 plus one
				// becomes 0 through the modulo.
				chosenCharacter--;
				if (chosenCharacter < 0)
				{
					chosenCharacter = 3;
				}
				updateCharacterStyle();
			}
			// right
			else if ((pressedKeys & 0x10040) != 0)
			{
				chosenCharacter++;
				chosenCharacter %= 4;
				updateCharacterStyle();
			}
			// down
			else if ((pressedKeys & 0x20100) != 0)
			{
				// profileScroll stays within 0 to 3 and does not wrap. 3 is the last start row that still
				// fills three rows (rows 3 to 5).
				profileScroll++;
				if (profileScroll > 3)
				{
					profileScroll = 3;
				}
			}
			// up
			else if ((pressedKeys & 0x4004) != 0)
			{
				profileScroll--;
				if (profileScroll < 0)
				{
					profileScroll = 0;
				}
			}
			// fire
			else if ((pressedKeys & 0x41020) != 0 && isUnlocked(chosenCharacter))
			{
				// In playMode 1 the choice is not stored in campaignCharacter; only the other path records it
				// for continueCampaign.
				if (playMode == 1)
				{
					enqueueScreen(62);
				}
				else
				{
					campaignCharacter = chosenCharacter;
					enqueueScreen(59);
				}
				pickOpponent();
				requestNextScreen();
			}
			// back
			else if ((pressedKeys & 0x2000) != 0)
			{
				enqueueScreen(2);
				requestNextScreen();
			}
		}
		if (phase == 2)
		{
			screenGraphics.setClip(0, 0, 128, 160);
			drawBackground(true);
			// The name's x position depends on the choice: 75, 79, 78 and 80 for choices 0 to 3.
			int x = 75;
			if (chosenCharacter == 1)
			{
				x += 4;
			}
			else if (chosenCharacter == 2)
			{
				x += 3;
			}
			else if (chosenCharacter == 3)
			{
				x += 5;
			}
			if (isUnlocked(chosenCharacter))
			{
				sprites[14 + chosenCharacter].drawFrame(screenGraphics, 0, 28, x, 1, 0, 0);
			}
			if (altCharacter)
			{
				sprites[1].setPalette(1);
			}
			else
			{
				sprites[1].setPalette(0);
			}
			sprites[1].drawString(screenGraphics, texts[151 + chosenCharacter], 70, 30, Graphics.VCENTER | Graphics.HCENTER);
			screenGraphics.setColor(1317981);
			screenGraphics.setColor(14739950);
			screenGraphics.fillRect(0, 47, 128, 102);
			screenGraphics.setColor(16773120);
			screenGraphics.fillRect(0, 47, 128, 1);
			screenGraphics.fillRect(0, 148, 128, 1);
			sprites[2].setPalette(0);
			int y = 0;
			// Three rows are shown, starting at row profileScroll, with headings texts[155 + row].
			// Rows 4 and 5 show characterBestScores[chosenCharacter] and
			// characterBestScores[4 + chosenCharacter], or "-" when zero, so characterBestScores
			// needs at least 8 entries.
			for (int visibleRow = 0; visibleRow < 3; visibleRow++)
			{
				Sprite.lineGap = 4;
				sprites[2].drawString(screenGraphics, texts[155 + visibleRow + profileScroll], 4, 54 + y, Graphics.VCENTER | Graphics.LEFT);
				if (profileScroll + visibleRow < 4)
				{
					// Each choice owns six texts starting at 161 + chosenCharacter * 6, and rows 0 to 3
					// use the first four. For example, chosenCharacter 1 on row 3 reads texts[170].
					String line = texts[161 + chosenCharacter * 6 + visibleRow + profileScroll];
					// y grows by each box's drawn height plus a 16-pixel gap, so a long text
					// pushes the later rows down.
					y += sprites[2].drawTextBox(screenGraphics, line, 9, 60 + y, 120, -1, -1, Graphics.TOP | Graphics.LEFT, 0, true);
					y += 16;
				}
				else if (profileScroll + visibleRow == 4)
				{
					String line = characterBestScores[chosenCharacter] == 0 ? "-" : formatWithSeparator(characterBestScores[chosenCharacter], 3, " ");
					y += sprites[2].drawTextBox(screenGraphics, line, 9, 60 + y, 120, -1, -1, Graphics.TOP | Graphics.LEFT, 0, true);
					y += 16;
				}
				else if (profileScroll + visibleRow == 5)
				{
					String line = characterBestScores[4 + chosenCharacter] == 0 ? "-" : formatWithSeparator(characterBestScores[4 + chosenCharacter], 3, " ");
					y += sprites[2].drawTextBox(screenGraphics, line, 9, 60 + y, 120, -1, -1, Graphics.TOP | Graphics.LEFT, 0, true);
					y += 16;
				}
			}
			// blinking scroll arrows
			if (profileScroll > 0 && (frameCount & 0xc) != 0)
			{
				// (frameCount & 0xc) != 0 holds for 12 of every 16 frames, so the arrows blink off
				// for 4 of them.
				sprites[6].drawFrame(screenGraphics, 2, 64, 49, 0, 0, 0);
			}
			if (profileScroll < 3 && (frameCount & 0xc) != 0)
			{
				sprites[6].drawFrame(screenGraphics, 3, 64, 147, 0, 0, 0);
			}
			sprites[6].updateAnimation(2, animationsFrozen);
			sprites[6].drawAnimation(screenGraphics, 2, 122, 41, 0, 0, 0);
			sprites[6].drawAnimation(screenGraphics, 2, 6, 41, 1, 0, 0);
			drawSoftKeys(screenGraphics, true);
		}
		if (phase == 3)
		{
			gameData = null;
			// gameData is released before System.gc so the array can be reclaimed. profileScroll is reset
			// so the next visit starts at the top row.
			System.gc();
			drawHeader = true;
			profileScroll = 0;
		}
	}

	public static final void updateCharacterStyle()
	{
		// Choices 1, 3 and 4 set altCharacter and arrow animation 3; every other value clears altCharacter
		// and uses animation 2.
		if (chosenCharacter != 1 && chosenCharacter != 4 && chosenCharacter != 3)
		{
			altCharacter = false;
			sprites[6].setAnimation(2, 2, true);
			return;
		}
		altCharacter = true;
		sprites[6].setAnimation(2, 3, true);
	}

	public static final boolean isUnlocked(int stage)
	{
		return true;
	}

	public static final void campaignMenuScreen(int phase)
	{
		if (phase == 0)
		{
			initMenu(4, 1, 0);
			// campaignMenuPage selects the submenu: 0 shows texts 25/24, 1 a confirmation with texts
			// 35/36, and 2 texts 48/49. Other values add no items.
			if (campaignMenuPage == 0)
			{
				addItem(texts[25], 0, true);
				addItem(texts[24], 1, true);
			}
			else if (campaignMenuPage == 2)
			{
				addItem(texts[48], 0, true);
				addItem(texts[49], 1, true);
			}
			setSoftKeys(0, 1);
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
				if (campaignMenuPage == 0)
				{
					if (menuItems[cursorIndex] == 0)
					{
						continueCampaign();
					}
					else
					{
						initMenu(-1, 1, 0);
						addItem(texts[35], 0, true);
						addItem(texts[36], 1, true);
						// The confirmation opens on item 1, so an immediate fire returns to
						// submenu 0 without calling resetProgress.
						cursorIndex = 1;
						setSoftKeys(0, -1);
						campaignMenuPage = 1;
					}
				}
				else if (campaignMenuPage == 2)
				{
					if (menuItems[cursorIndex] == 0)
					{
						campaignRound = 0;
					}
					else
					{
						campaignRound = 2;
					}
					enqueueScreen(83);
					requestNextScreen();
				}
				else if (campaignMenuPage == 1)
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
						setSoftKeys(0, 1);
						campaignMenuPage = 2;
						break;
					case 1:
						initMenu(4, 1, 0);
						addItem(texts[25], 0, true);
						addItem(texts[24], 1, true);
						setSoftKeys(0, 1);
						campaignMenuPage = 0;
						break;
					default:
						break;
					}
				}
			}
			else if ((pressedKeys & 0x2000) != 0 && campaignMenuPage != 1)
			{
				// Back is ignored while the confirmation is open.
				enqueueScreen(2);
				requestNextScreen();
			}
			// Key state is cleared after every input pass so a press is handled once. forceRedraw
			// is set because phase 2 draws only when it is set.
			currentKeys = 0;
			liveHeldKeys = 0;
			pressedKeys = 0;
			heldKeys = 0;
			forceRedraw = true;
		}
		if (phase == 2 && forceRedraw)
		{
			drawScreenBackground(screenGraphics);
			drawMessage(screenGraphics, texts[7]);
			Sprite.lineGap = 4;
			int menuY = 65;
			if (campaignMenuPage == 1)
			{
				menuY = 110;
				sprites[1].setPalette(0);
				sprites[1].drawTextBox(screenGraphics, texts[21], 63, 30, 128, -1, -1, Graphics.TOP | Graphics.HCENTER, 0, true);
			}
			else if (campaignMenuPage == 2)
			{
				menuY = 55;
				// The hint follows the cursor: texts[51] for item 0, texts[52] for item 1.
				sprites[2].drawTextBox(screenGraphics, texts[cursorIndex == 0 ? 51 : 52], 64, 110, 118, -1, -1, Graphics.VCENTER | Graphics.HCENTER, 0, true);
			}
			drawMenu(screenGraphics, sprites[1], 64, menuY, 15);
			drawSoftKeys(screenGraphics, true);
		}
		if (phase == 3)
		{
			clearMenu();
			gameData = null;
		}
	}

	public static final void continueCampaign()
	{
		// Restores the choice from campaignCharacter and derives altCharacter from it, then queues action 0
		// followed by 73.
		chosenCharacter = campaignCharacter;
		altCharacter = isAltCharacter(chosenCharacter);
		pickOpponent();
		zoneToLoad = 6;
		levelReload = false;
		levelToLoad = currentLevel;
		enqueueScreen(0);
		enqueueScreen(73);
		stageMapPage = 0;
		requestNextScreen();
	}

	public static final void loadingScreen(int phase)
	{
		if (phase == 0)
		{
			if (zoneToLoad != 2 && zoneToLoad != 4 && zoneToLoad != 3 && zoneToLoad != 5)
			{
				drawHeader = false;
			}
			loadingProgress = 0;
			sectionLoadStep = 0;
			if (zoneToLoad != 0)
			{
				setSoftKeys(-1, -1);
			}
			if (zoneToLoad != 0)
			{
				sprites[6].setAnimation(0, 0, true);
			}
			gameData = null;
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
					requestNextScreen();
				}
				// Clearing showLoadingScreen here means the next paint draws nothing and only sets the flag
				// again.
				showLoadingScreen = false;
			}
			else if (loadingProgress < 30)
			{
				// Outside a pending load, loadingProgress goes up by one per input pass until it reaches 30,
				// so the bar takes 30 passes. Only zoneToLoad 0 jumps straight to 30 once loadSections
				// returns true.
				boolean loaded = loadSections();
				if (zoneToLoad == 0 && loaded)
				{
					loadingProgress = 30;
				}
				else
				{
					loadingProgress++;
				}
			}
			else
			{
				loadSounds();
				requestNextScreen();
			}
		}
		if (phase == 2)
		{
			// Nothing is drawn while zoneToLoad is 0, which the engine screen sets, so that load shows
			// no progress screen.
			if (showLoadingScreen && zoneToLoad != 0)
			{
				drawBackground(true);
				if (zoneToLoad == 2 || zoneToLoad == 4 || zoneToLoad == 3 || zoneToLoad == 5)
				{
					drawMessage(screenGraphics, texts[96 + miniGameIndex]);
				}
				sprites[1].setPalette(0);
				sprites[1].drawString(screenGraphics, texts[68], 64, 140, Graphics.VCENTER | Graphics.HCENTER);
				String title = "";
				String subtitle = "";
				int textY = 58;
				if (levelReload)
				{
					if (playMode == 0)
					{
						title = texts[6];
						subtitle = texts[96 + miniGameIndex];
					}
					else if (playMode == 1)
					{
						title = texts[9];
						subtitle = texts[96 + miniGameIndex];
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
				// progress bar
				screenGraphics.setColor(16711680);
				screenGraphics.fillRect(0, 148, 128, 3);
				screenGraphics.setColor(255);
				// The width is 128 * loadingProgress / 30 with the multiply done first. At loadingProgress 15 that
				// gives 1920 / 30 = 64 pixels; dividing 128 / 30 first would truncate to 4 and
				// give 60.
				screenGraphics.fillRect(0, 148, 128 * loadingProgress / 30, 3);
				if (sprites[1] != null)
				{
					sprites[1].setPalette(1);
					sprites[1].drawString(screenGraphics, title, 64, textY, Graphics.VCENTER | Graphics.HCENTER);
					sprites[1].drawString(screenGraphics, subtitle, 64, textY + 15, Graphics.VCENTER | Graphics.HCENTER);
				}
				if (sprites[1] != null)
				{
					sprites[1].setPalette(0);
				}
				if (levelReload)
				{
					Sprite.lineGap = 4;
					sprites[2].drawTextBox(screenGraphics, texts[100 + miniGameIndex], 64, 110, 118, -1, -1, Graphics.VCENTER | Graphics.HCENTER, 0, true);
				}
			}
			showLoadingScreen = true;
		}
		if (phase == 3)
		{
			titleMusicPending = true;
			System.gc();
			currentKeys = 0;
			liveHeldKeys = 0;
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
			zoneToLoad = 1;
			levelReload = false;
			levelToLoad = currentLevel;
			enqueueScreen(0);
			enqueueScreen(55);
			enqueueScreen(3);
			enqueueScreen(2);
			requestNextScreen();
		}
		if (phase == 2)
		{
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 128, 160);
			sprites[0].drawAnimation(screenGraphics, 0, 64, 80, 0, 0, 0);
			sprites[0].updateAnimation(0, animationsFrozen);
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
			setupBanner(texts[86], 128, 140, 8947848, helpFontSprite);
			setSoftKeys(-1, 3);
		}
		if (phase == 1 && ((pressedKeys & 0x2000) != 0 || isSoftKeyPressed(2)))
		{
			requestNextScreen();
			currentKeys = 0;
			liveHeldKeys = 0;
			pressedKeys = 0;
			heldKeys = 0;
		}
		if (phase == 2)
		{
			drawBackground(true);
			// Scroll text is clipped to rows 10 to 149, and the clip is then restored to the full
			// screen for the selection.
			screenGraphics.setClip(0, 10, 128, 140);
			drawBanner(screenGraphics, 64, 10, helpFontSprite);
			screenGraphics.setClip(0, 0, 128, 160);
			drawSoftKeys(screenGraphics, false);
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
			gameData = new int[3];
			initMenu(6, 1, 0);
			// Resume (73) is offered only when neither campaignCharacter nor campaignDifficulty is -1. Item ids
			// double as the actions that fire enqueues.
			if (campaignCharacter != -1 && campaignDifficulty != -1)
			{
				addItem(texts[25], 73, true);
			}
			addItem(texts[6], 84, true);
			// Item 71 appears only with saved data or in cheat mode.
			if (isFreePlayUnlocked() || cheatEnabled)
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
				gameData[0] = 0;
				gameData[1] = 70;
				gameData[2] = 0;
			}
			else
			{
				gameData[0] = 1;
				gameData[1] = 64;
				gameData[2] = 180;
			}
			if (titleMusicPending)
			{
				playSound(0, 0);
			}
			titleMusicPending = false;
			setSoftKeys(showPressKey ? -1 : 0, -1);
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
			else if (gameData[0] == 0)
			{
				gameData[0] = 1;
				setSoftKeys(0, -1);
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
						enqueueScreen(2);
						requestNextScreen();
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
						playMode = 0;
						enqueueScreen(menuItems[cursorIndex]);
						// The campaignMenuPage set here picks the main menu's submenu: 0 when a resume
						// is possible, 2 otherwise.
						if (campaignCharacter != -1 && campaignDifficulty != -1)
						{
							campaignMenuPage = 0;
						}
						else
						{
							campaignMenuPage = 2;
						}
					}
					else if (menuItems[cursorIndex] == 73)
					{
						continueCampaign();
					}
					else
					{
						if (menuItems[cursorIndex] == 71)
						{
							playMode = 1;
							// Item 71 is rewritten in place to 83, with playMode set to 1, before it
							// is queued. The entry keeps id 83 until the menu is rebuilt.
							menuItems[cursorIndex] = 83;
							chosenCharacter = 0;
						}
						enqueueScreen(menuItems[cursorIndex]);
					}
					requestNextScreen();
				}
			}
			currentKeys = 0;
			liveHeldKeys = 0;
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
				sprites[1].drawTextBox(screenGraphics, texts[67], 64, 97, 128, -1, -1, Graphics.VCENTER | Graphics.HCENTER, 0, true);
			}
			if (gameData[0] == 1)
			{
				sprites[1].setPalette(0);
				drawMessage(screenGraphics, texts[34]);
				drawMenu(screenGraphics, sprites[1], 64, 86, 15);
			}
			drawSoftKeys(screenGraphics, true);
		}
		if (phase == 3)
		{
			gameData = null;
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

	public static final void freePlayGameScreen(int phase)
	{
		if (phase == 0)
		{
			gameData = new int[10];
			miniGameIndex = 0;
			updateFreePlaySoftKeys(miniGameIndex);
			initMenu(-1, 1, 0);
			for (int slot = 0; slot < 4; slot++)
			{
				int itemFlag = 0;
				// Slots are classed as follows: freePlayStatus below -1 give state 1, exactly -1 gives
				// state 2, and 0 or more gives state 0.
				if ((freePlayStatus[slot] >= -1 ? 1 : 0) == 0 && (freePlayStatus[slot] == -1 ? 1 : 0) == 0)
				{
					itemFlag = 1;
				}
				else if (freePlayStatus[slot] == -1)
				{
					itemFlag = 2;
				}
				addItem(texts[96 + slot], slot, itemFlag);
			}
			updateFreePlaySoftKeys(cursorIndex);
			forceRedraw = true;
			gameData[2] = 4;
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
				updateFreePlaySoftKeys(cursorIndex);
			}
			else if ((pressedKeys & 0x10040) != 0)
			{
				// cursorIndex wraps over the four slots 0 to 3.
				cursorIndex++;
				if (cursorIndex >= 4)
				{
					cursorIndex = 0;
				}
				updateFreePlaySoftKeys(cursorIndex);
			}
			else if ((pressedKeys & 0x41020) != 0)
			{
				miniGameIndex = cursorIndex;
				// Only playMode 1 accepts a slot, and only when its counter is -1 or more. A -1
				// counter becomes 5 before action 60 is queued.
				if (playMode == 1 && freePlayStatus[miniGameIndex] >= -1)
				{
					if (freePlayStatus[miniGameIndex] == -1)
					{
						freePlayStatus[miniGameIndex] = 5;
					}
					stopSound();
					enqueueScreen(60);
					requestNextScreen();
				}
			}
			else if (cheatEnabled && (pressedKeys & 0x800) != 0)
			{
				// In cheat mode this key sets the slot's counter to -1.
				miniGameIndex = cursorIndex;
				freePlayStatus[miniGameIndex] = -1;
			}
			else if ((pressedKeys & 0x2000) != 0)
			{
				// Leaving saves the record store before queueing action 2.
				stopSound();
				saveRecordStore();
				enqueueScreen(2);
				requestNextScreen();
			}
			gameData[1]--;
			forceRedraw = true;
			currentKeys = 0;
			liveHeldKeys = 0;
			pressedKeys = 0;
			heldKeys = 0;
		}
		if (phase == 2 && forceRedraw)
		{
			sprites[1].setPalette(1);
			drawScreenBackground(screenGraphics);
			drawMessage(screenGraphics, texts[9]);
			sprites[1].drawString(screenGraphics, new StringBuffer().append("^1").append(texts[96 + cursorIndex]).toString(), 64, 50, Graphics.VCENTER | Graphics.HCENTER);
			sprites[6].updateAnimation(2, animationsFrozen);
			sprites[6].drawAnimation(screenGraphics, 2, 122, 50, 0, 0, 0);
			sprites[6].drawAnimation(screenGraphics, 2, 6, 50, 1, 0, 0);
			if (itemFlags[cursorIndex] == 2)
			{
				sprites[9].drawAnimation(screenGraphics, 396, 64, 65, 0, 0, 0);
				sprites[9].updateAnimation(396, animationsFrozen);
			}
			else if (itemFlags[cursorIndex] == 1)
			{
				sprites[10].drawFrame(screenGraphics, 1, 64, 66, 0, 0, 0);
			}
			Sprite.lineGap = 4;
			sprites[2].drawTextBox(screenGraphics, texts[100 + cursorIndex], 64, 110, 118, -1, -1, Graphics.VCENTER | Graphics.HCENTER, 0, true);
			Sprite.lineGap = 4;
			screenGraphics.setClip(0, 0, 128, 160);
			sprites[1].setPalette(1);
			if (gameData[2] == 5)
			{
				drawResultScreen(screenGraphics, -1, false);
			}
			sprites[1].setPalette(1);
			drawSoftKeys(screenGraphics, true);
		}
		if (phase == 3)
		{
			gameData = null;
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
			sprites[1].drawTextBox(graphics, texts[90], 64, 50, 128, -1, -1, Graphics.VCENTER | Graphics.HCENTER, 0, true);
			sprites[2].drawTextBox(graphics, texts[textIndex], 64, 80, 128, -1, -1, Graphics.VCENTER | Graphics.HCENTER, 0, true);
			setSoftKeys(0, -1);
			drawSoftKeys(graphics, true);
		}
	}

	public static final void updateFreePlaySoftKeys(int slot)
	{
		// The selection is hidden for slots that cannot be picked: -2 in playMode 0, and below -1 in
		// playMode 1.
		if (playMode == 0 && freePlayStatus[slot] == -2 || playMode == 1 && freePlayStatus[slot] < -1)
		{
			setSoftKeys(-1, 1);
			return;
		}
		setSoftKeys(0, 1);
	}

	public static final void gameEngineScreen(int phase)
	{
		if (phase == 0)
		{
			stopSound();
			// With zoneToLoad 0, loadingScreen skips its drawing and finishes as soon as loadSections
			// succeeds.
			zoneToLoad = 0;
			sectionLoadStep = 0;
			loadSections();
			GameEngine.enter(texts[68], cacheHits);
			// moreGamesVisited changes from 0 to 1 only once and is saved right away.
			if (moreGamesVisited == 0)
			{
				moreGamesVisited = 1;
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
			if (GameEngine.update(key))
			{
				// When update returns true, control goes back through loading with zoneToLoad 1,
				// queueing 0 then 2.
				zoneToLoad = 1;
				enqueueScreen(0);
				enqueueScreen(2);
				requestNextScreen();
			}
			currentKeys = 0;
			liveHeldKeys = 0;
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
			setSoftKeys(0, -1);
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
				requestNextScreen();
			}
			currentKeys = 0;
			liveHeldKeys = 0;
			pressedKeys = 0;
			heldKeys = 0;
		}
		if (phase == 2 && forceRedraw)
		{
			drawScreenBackground(screenGraphics);
			sprites[1].drawTextBox(screenGraphics, texts[148], 64, 80, 120, -1, -1, Graphics.VCENTER | Graphics.HCENTER, 0, true);
			drawSoftKeys(screenGraphics, true);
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
				String appProperty = GloftBFWH.instance.getAppProperty("MIDlet-Version");
				text = new StringBuffer().append(text.substring(0, index)).append(appProperty)
						.append(text.substring(index + 5, text.length())).toString();
			}
			setupBanner(text, 128, 140, 8947848, aboutFontSprite);
			setSoftKeys(-1, 1);
		}
		// The text starts below the visible band and scrolls up a pixel a frame; once it has
		// passed, it starts again from the bottom.
		if (phase == 1 && scrollBanner(1))
		{
			bannerScrollY = bannerStartY;
			bannerFirstLine = 0;
		}
		if (phase == 1 && ((pressedKeys & 0x2000) != 0 || isSoftKeyPressed(2)))
		{
			// Unlike the help screen, back here also queues action 2.
			enqueueScreen(2);
			requestNextScreen();
			currentKeys = 0;
			liveHeldKeys = 0;
			pressedKeys = 0;
			heldKeys = 0;
		}
		if (phase == 2)
		{
			drawBackground(true);
			screenGraphics.setClip(0, 10, 128, 140);
			drawBanner(screenGraphics, 64, 10, aboutFontSprite);
			screenGraphics.setClip(0, 0, 128, 160);
			drawSoftKeys(screenGraphics, false);
		}
		if (phase == 3)
		{
			clearBanner();
			drawHeader = true;
		}
	}

	/**
	 * Asks whether sound is on. Sets drawHeader to false on setup and back to true on shutdown,
	 * so the sound question is drawn without the header bar.
	 */
	public static final void soundPromptScreen( int phase )
	{
		switch ( phase )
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
							requestNextScreen();
							break;

						case 1:
							soundOn = false;
							requestNextScreen();
							break;
					}
					showLoadingScreen = true;
				}
				// The key fields are cleared after each input pass so a press is acted on only
				// once.
				currentKeys = 0;
				liveHeldKeys = 0;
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

					// soundPromptKeysSet is a one-shot flag: setSoftKeys(0, -1) runs on the first redraw
					// only, and not again until soundPromptKeysSet is cleared.
					if ( !soundPromptKeysSet )
					{
						setSoftKeys( 0, -1 );
						soundPromptKeysSet = true;
					}
					drawSoftKeys( screenGraphics, true );
				}
				break;

			case 3: // shutdown
				clearMenu();
				drawHeader = true;
				break;

			default:
		}
	}

	public static final void exitConfirmScreen( int phase )
	{
		switch ( phase )
		{
			case 0: // initializing ..
				initMenu( -1, 1, 0 );
				addItem( texts[35], 0, true );
				addItem( texts[36], 1, true );
				cursorIndex = 1;
				setSoftKeys( 0, 1 );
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
							runFlags ^= 1;
							cursorIndex = 0;
							return;

						case 1:
							enqueueScreen( 2 );
							requestNextScreen();
							break;
					}
				}
				else if ( ( pressedKeys & 0x2000 ) != 0 )
				{
					enqueueScreen( 2 );
					requestNextScreen();
				}
				currentKeys = 0;
				liveHeldKeys = 0;
				pressedKeys = 0;
				heldKeys = 0;

				forceRedraw = true;
				break;

			case 2: // redraw&draw
				if ( forceRedraw )
				{
					// draw texts
					drawScreenBackground( screenGraphics );

					drawMessage( screenGraphics, texts[15] );

					sprites[1].setPalette( 1 );
					sprites[1].drawTextBox( screenGraphics, texts[40], 64, 57, 120, -1, -1, Graphics.TOP | Graphics.HCENTER, 0, true );
					drawMenu( screenGraphics, sprites[1], 64, 92, 15 );
					drawSoftKeys( screenGraphics, true );
				}
				break;

			case 3: // shutdown
				clearMenu();
				break;

			default:
		}
	}

	public static final void optionsScreen( int phase )
	{
		switch ( phase )
		{
			case 0: // initializing ..
				initMenu( -1, 1, 0 );
				addItem( soundOn ? texts[28] : texts[29], 0, true );
				addItem( texts[18], 3, true );
				setSoftKeys( 0, 1 );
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
							enqueueScreen( 63 );
							requestNextScreen();
							break;
					}
				}
				else if ( ( pressedKeys & 0x2000 ) != 0 )
				{
					enqueueScreen( 2 );
					requestNextScreen();
				}
				currentKeys = 0;
				liveHeldKeys = 0;
				pressedKeys = 0;
				heldKeys = 0;

				forceRedraw = true;
				break;

			case 2: // redraw&draw
				if ( forceRedraw )
				{
					drawScreenBackground( screenGraphics );

					drawMessage( screenGraphics, texts[11] );

					drawMenu( screenGraphics, sprites[1], 64, 74, 15 );
					drawSoftKeys( screenGraphics, true );
				}
				break;

			case 3: // shutdown
				clearMenu();
				break;

			default:
		}
	}

	public static final void recordsScreen( int phase )
	{
		switch ( phase )
		{
			case 0: // initializing ..
				// gameData[0] is the level set, wrapping through 0..2. gameData[1] is the scroll
				// offset, clamped to 0..2.
				gameData = new int[11];
				gameData[0] = 0;// level set
				setSoftKeys( -1, 1 );
				forceRedraw = true;
				break;

			case 1: // input/work

				if ( ( pressedKeys & 0x2000 ) != 0 )
				{
					enqueueScreen( 2 );
					requestNextScreen();
				}
				else if ( ( pressedKeys & 0x8010 ) != 0 )
				{
					gameData[1] = 0;
					gameData[0]--;
					if ( gameData[0] < 0 )
					{
						gameData[0] = 2;
					}
					forceRedraw = true;
				}
				else if ( ( pressedKeys & 0x10040 ) != 0 )
				{
					gameData[1] = 0;
					gameData[0]++;
					if ( gameData[0] > 2 )
					{
						gameData[0] = 0;
					}
					forceRedraw = true;
				}
				else if ( ( pressedKeys & 0x4004 ) != 0 )
				{
					gameData[1]--;
					if ( gameData[1] < 0 )
					{
						gameData[1] = 0;
					}
					forceRedraw = true;
				}
				else if ( ( pressedKeys & 0x20100 ) != 0 )
				{
					gameData[1]++;
					if ( gameData[1] > 2 )
					{
						gameData[1] = 2;
					}
					forceRedraw = true;
				}
				currentKeys = 0;
				liveHeldKeys = 0;
				pressedKeys = 0;
				heldKeys = 0;
				break;

			case 2: // redraw&draw

				// This phase draws every frame, whether or not forceRedraw is set.
				sprites[1].setPalette( 0 );

				drawScreenBackground( screenGraphics );

				drawMessage( screenGraphics, texts[10] );

				boolean atTop = true;
				boolean atBottom = true;

				drawTitle( screenGraphics, texts[42 + gameData[0]] );

				// draw paged list
				for ( int row = 0; row < 6 - gameData[1] && row < 4; ++row )
				{
					sprites[1].setPalette( 0 );
					sprites[1].drawString( screenGraphics, texts[53 + row + gameData[1]], 64, 50 + row * 23, Graphics.VCENTER | Graphics.HCENTER );

					sprites[2].setPalette( 0 );
					// difficultyBestScores holds 6 values per set. Example: set 1, offset 2, row 3 reads index
					// 1*6 + 3 + 2 = 11.
					sprites[2].drawString( screenGraphics, formatWithSeparator( difficultyBestScores[gameData[0] * 6 + row + gameData[1]], 3, " " ), 64, 50 + row * 23 + 12, Graphics.VCENTER | Graphics.HCENTER );
				}

				// A false flag means the arrow is drawn. The up arrow appears when scrolled down,
				// and the down arrow appears while offset is below 2.
				if ( gameData[1] != 0 )
				{
					atTop = false;
				}
				if ( gameData[1] < 2 )
				{
					atBottom = false;
				}
				drawSoftKeys( screenGraphics, true );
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
				gameData = null;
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

	public static final void difficultyScreen( int phase )
	{
		switch ( phase )
		{
			case 0: // initializing ..
				initMenu( 6, 1, 0 );
				addItem( texts[42], 0, true );
				addItem( texts[43], 1, true );
				// Mode for the third item: 1 when hardDifficultyState is 0, 2 when hardDifficultyState is 1, otherwise 0.
				int mode = 0;
				if ( hardDifficultyState == 0 )
				{
					mode = 1;
				}
				else if ( hardDifficultyState == 1 )
				{
					mode = 2;
				}
				addItem( texts[44], 2, mode );

				setSoftKeys( 0, 1 );
				forceRedraw = true;
				break;

			case 1: // input/work

				if ( ( pressedKeys & 0x20100 ) != 0 )
				{
					selectNext();
					updateDifficultySoftKeys( cursorIndex );
				}
				else if ( ( pressedKeys & 0x4004 ) != 0 )
				{
					selectPrevious();
					updateDifficultySoftKeys( cursorIndex );
				}
				else if ( ( pressedKeys & 0x41020 ) != 0 )
				{
					// Confirming the third item is ignored while hardDifficultyState is 0. Choosing it while
					// hardDifficultyState is 1 raises hardDifficultyState to 2.
					if ( !( hardDifficultyState == 0 && cursorIndex == 2 ) )
					{
						campaignDifficulty = (byte)cursorIndex;
						if ( campaignDifficulty == 2 && hardDifficultyState == 1 )
						{
							hardDifficultyState = 2;
						}
						zoneToLoad = 6;
						levelReload = false;
						// The play phase is set before the actions are queued, so they run with
						// these values.
						levelToLoad = currentLevel;
						enqueueScreen( 0 );
						enqueueScreen( 73 );
						requestNextScreen();
					}
				}
				else if ( ( pressedKeys & 0x2000 ) != 0 )
				{
					enqueueScreen( 2 );
					requestNextScreen();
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
				liveHeldKeys = 0;
				pressedKeys = 0;
				heldKeys = 0;

				forceRedraw = true;
				break;

			case 2: // redraw&draw
				if ( forceRedraw )
				{
					drawScreenBackground( screenGraphics );
					drawMessage( screenGraphics, texts[16] );
					drawMenu( screenGraphics, sprites[1], 64, 89, 15 );

					drawSoftKeys( screenGraphics, true );
				}
				break;

			case 3: // shutdown
				clearMenu();
				gameData = null;
				break;

			default:
		}
	}

	public static final void updateDifficultySoftKeys( int choice )
	{
		// the third option cannot be chosen while hardDifficultyState is 0
		if ( 2 == choice && hardDifficultyState == 0 )
		{
			setSoftKeys( -1, 1 );
			return;
		}
		setSoftKeys( 0, 1 );
	}

	public static final void freePlayLevelScreen( int phase )
	{
		switch ( phase )
		{
			case 0: // initializing ..
				initMenu( 6, 1, 0 );
				for ( int i = 0; i < 9; ++i )
				{
					addItem( new StringBuffer().append( texts[45] ).append( " " ).append( i + 1 ).toString(), i, true );
				}

				setSoftKeys( 0, 1 );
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
					if ( miniGameIndex == 8 )
					{
						miniGameIndex = 3;
					}
					beginLevel( miniGameIndex + 5, (byte)cursorIndex );
				}
				else if ( ( pressedKeys & 0x2000 ) != 0 )
				{
					enqueueScreen( 62 );
					requestNextScreen();
				}
				currentKeys = 0;
				liveHeldKeys = 0;
				pressedKeys = 0;
				heldKeys = 0;

				forceRedraw = true;
				break;

			case 2: // redraw&draw
				if ( forceRedraw )
				{
					// Fills the whole 128x160 screen before the frame, since drawScreenBackground is called
					// here over a solid fill.
					screenGraphics.setColor( 14739950 );
					screenGraphics.fillRect( 0, 0, 128, 160 );
					drawScreenBackground( screenGraphics );
					drawMessage( screenGraphics, texts[96 + miniGameIndex] );
					drawMenu( screenGraphics, sprites[1], 64, 89, 15 );

					drawSoftKeys( screenGraphics, true );
				}
				break;

			case 3: // shutdown
				// Saves before the menu is cleared.
				saveRecordStore();
				clearMenu();
				gameData = null;
				break;

			default:
		}
	}

	public static final void resetDataScreen( int phase )
	{

		switch ( phase )
		{
			case 0: // initializing ..
				gameData = new int[1];
				initMenu( -1, 1, 0 );
				addItem( texts[35], 0, true );
				addItem( texts[36], 1, true );
				cursorIndex = 1;
				setSoftKeys( 0, 1 );
				forceRedraw = true;
				break;

			case 1: // input/work
				// gameData[0] is 0 while asking for confirmation and 1 after the reset, when only
				// the confirm key is accepted.
				if ( gameData[0] == 0 )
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
								// reset all ! playMode 0 makes the save write the campaign bytes too.
								soundOn = false;
								stopSound();
								playMode = 0;
								resetSaveData();
								gameData[0] = 1;
								setSoftKeys( 0, -1 );
								break;

							case 1:
								enqueueScreen( 57 );
								requestNextScreen();
								break;
						}

					}
					else if ( ( pressedKeys & 0x2000 ) != 0 )
					{
						enqueueScreen( 57 );
						requestNextScreen();
					}
				}
				else
				{
					// wait NEXT KEY
					if ( ( pressedKeys & 0x41020 ) != 0 )
					{
						enqueueScreen( 57 );
						requestNextScreen();
					}
				}
				currentKeys = 0;
				liveHeldKeys = 0;
				pressedKeys = 0;
				heldKeys = 0;

				forceRedraw = true;
				break;

			case 2: // redraw&draw
				if ( forceRedraw )
				{
					// draw texts
					drawScreenBackground( screenGraphics );

					drawMessage( screenGraphics, texts[18] );
					if ( gameData[0] == 0 )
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
					drawSoftKeys( screenGraphics, true );
				}
				break;

			case 3: // shutdown
				clearMenu();
				break;

			default:
		}
	}

	public static final void gameHelpScreen( int phase )
	{
		switch ( phase )
		{
			case 0:
				gameData = new int[1];
				cursorIndex = 0;
				// enter phase + prepare buttons
				sprites[6].setAnimation( 2, 2, true );

				setSoftKeys( -1, 1 );
				forceRedraw = true;
				break;

			case 1:
				// work: skip entries marked in disabledItems
				if ( ( pressedKeys & 0x8010 ) != 0 )
				{
					// Skips entries whose disabledItems flag is true, wrapping over indexes 0..3.
					// At least one of those four must be false, or the loop does not end.
					do
					{
						cursorIndex--;
						if ( cursorIndex < 0 )
						{
							cursorIndex = 3;
						}
					}
					while ( disabledItems[cursorIndex] );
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
					while ( disabledItems[cursorIndex] );
				}
				// Not chained to the moves above, so back is still handled in the same frame as a
				// move.
				if ( ( pressedKeys & 0x2000 ) != 0 )
				{
					enqueueScreen( 2 );
					requestNextScreen();
				}

				currentKeys = 0;
				liveHeldKeys = 0;
				pressedKeys = 0;
				heldKeys = 0;
				break;

			case 2:
				// draw
				sprites[1].setPalette( 0 );
				drawScreenBackground( screenGraphics );
				drawMessage( screenGraphics, texts[13] );
				// texts[96..99] and texts[100..103] hold the name and description for each of the
				// four choices.
				sprites[1].drawString( screenGraphics, new StringBuffer().append( "^1" ).append( texts[96 + cursorIndex] ).toString(), 64, 50, Graphics.VCENTER | Graphics.HCENTER );

				sprites[6].updateAnimation( 2, animationsFrozen );
				sprites[6].drawAnimation( screenGraphics, 2, 122, 50, 0, 0, 0 );
				sprites[6].drawAnimation( screenGraphics, 2, 6, 50, 1, 0, 0 );

				// Sprite.lineGap is static and stays set after this method returns.
				Sprite.lineGap = 4;
				sprites[2].setPalette( 0 );
				sprites[2].drawTextBox( screenGraphics, texts[100 + cursorIndex], 64, 110, 118, -1, -1, Graphics.VCENTER | Graphics.HCENTER, 0, true );

				drawSoftKeys( screenGraphics, true );
				break;

			case 3:
				// shutdown
				gameData = null;
				break;

			default:
		}
	}

    public static final void runGameState(int phase) {
        if (phase == 0) {
            doubleScore = false;
            // miniGameIndex is 3 only on a stage's final sub-level, which advanceSubLevel sets. Its goal
            // is then shown doubled.
            if (miniGameIndex + 5 == 8) {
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
            // The text indices follow miniGameIndex. For example, miniGameIndex 2 shows texts[98] as the title
            // and texts[102] in the overlay.
            resultTitleIndex = 96 + miniGameIndex;
            showUnlockNotice = false;
            if (state == 0) {
                showOverlay = true;
                setSoftKeys(0, -1);
            } else {
                setSoftKeys(2, -1);
            }
        }
        if (phase == 1) {
            if (showOverlay) {
                if ((pressedKeys & 0x41020) != 0) {
                    showOverlay = false;
                    setSoftKeys(2, -1);
                    // When resuming, state 0 waits a 3000 ms countdown, measured against
                    // lastTimeMs, before moving on.
                    if (levelStarting) {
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
                if (levelStarting) {
                    now = System.currentTimeMillis();
                    timeoutMs -= (int) (now - lastTimeMs);
                    if (timeoutMs < 0) {
                        nextState = 1;
                    }
                } else {
                    nextState = 1;
                }
                if (nextState != 0) {
                    if (levelWon) {
                        state = 1;
                    } else if (levelLost) {
                        state = 2;
                    } else {
                        timeoutMs = 1000;
                        state = 3;
                    }
                    levelStarting = false;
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
                if (levelWon) {
                    if (isFinalWin()) {
                        outcomeTextIndex = 81;
                    } else {
                        outcomeTextIndex = 72 + ((random.nextInt() & 0x7fffffff) % 3 + 0);
                    }
                } else if (levelLost) {
                    if (triesLeft == 1) {
                        outcomeTextIndex = 82;
                    } else {
                        outcomeTextIndex = 75 + ((random.nextInt() & 0x7fffffff) % 3 + 0);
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
                    transitionTicks = 0;
                    state = 6;
                }
                break;
            case 13:
                // The wait here is 65 ticks during a level and 33 otherwise, for the same
                // post-increment reason.
                if (animFrame++ >= (isFinalWin() ? 64 : 32)) {
                    if (isFinalWin()) {
                        state = 18;
                        resultPage = 0;
                    } else if (levelWon) {
                        // After five such passes, currentLevel is bumped and the cycle restarts at
                        // state 3 with a fresh 1000 ms countdown.
                        if (triesLeft < 5) {
                            triesLeft++;
                            state = 14;
                        } else {
                            currentLevel++;
                            timeoutMs = 1000;
                            state = 3;
                        }
                    } else {
                        // Each pass through this branch spends one of triesLeft. At zero, state 15
                        // opens the two-item menu instead of the results.
                        triesLeft--;
                        state = 15;
                    }
                }
                break;
            case 14:
            case 15:
                if (state == 15 && triesLeft == 0) {
                    state = 16;
                    animationsFrozen = true;
                    initMenu(-1, 1, 0);
                    addItem(texts[35], 0, true);
                    addItem(texts[36], 1, true);
                    setSoftKeys(0, -1);
                    // Key state is cleared so the press that ended the animation is not read as a
                    // menu choice on the next tick.
                    currentKeys = 0;
                    liveHeldKeys = 0;
                    pressedKeys = 0;
                    heldKeys = 0;
                } else {
                    state = 18;
                    resultPage = 0;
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
                        if (playMode == 0) {
                            beginLevel(miniGameScreen, campaignDifficulty);
                        } else {
                            beginLevel(miniGameScreen, currentLevel);
                        }
                        break;
                    case 1:
                        zoneToLoad = 1;
                        levelReload = false;
                        levelToLoad = currentLevel;
                        enqueueScreen(0);
                        enqueueScreen(2);
                        requestNextScreen();
                        break;
                    }
                    // This is reached only on the select mask, so the clearing below still runs on
                    // every tick of state 16.
                    animationsFrozen = false;
                }
                currentKeys = 0;
                liveHeldKeys = 0;
                pressedKeys = 0;
                heldKeys = 0;
                break;
            case 18:
                setSoftKeys(0, -1);
                if ((pressedKeys & 0x41020) != 0) {
                    switch (resultPage) {
                    case 0:
                    case 4:
                        // Results accept input only once the roll-up has finished at tick 105. An
                        // earlier press just jumps elapsedTicks to 105, so the next press
                        // continues.
                        if (elapsedTicks >= 105) {
                            showUnlockNotice = false;
                            if (!showUnlockNotice && unlockNoticePending && playMode == 0) {
                                showUnlockNotice = true;
                                unlockNoticePending = false;
                                break;
                            }
                            if (resultPage == 0) {
                                if (playMode != 0) {
                                    nextState = 1;
                                    break;
                                }
                                advanceSubLevel();
                            }
                            // eventIndex is -1 only after advanceSubLevel has finished the whole
                            // stage. Otherwise the next sub-level is started with its own counter
                            // and eventLevel.
                            if (eventIndex != -1) {
                                beginLevel(miniGameIndex + 5, campaignDifficulty);
                            } else if (currentStage < 5) {
                                resultPage = 1;
                                resultTitleIndex = 53 + currentStage;
                            } else {
                                statusText = "KEEP IT UP";
                                // On a finished stage, roundWon means the required votes were reached.
                                // Falling short shows the summary page as resultPage 1.
                                roundWon = stageVotes >= scoreThresholds[currentStage];
                                if (campaignRound == 0) {
                                    if (roundWon) {
                                        campaignRound = 1;
                                        bestScoreRound = 0;
                                        pickOpponent();
                                        statusText = texts[94];
                                        resultPage = 3;
                                    }
                                } else if (roundWon) {
                                    campaignRound = -1;
                                    campaignCharacter = -1;
                                    bestScoreRound = 1;
                                    campaignDifficulty = -1;
                                    statusText = texts[95];
                                    resultPage = 3;
                                    if (hardDifficultyState == 0) {
                                        hardDifficultyState = 1;
                                        resultPage = 2;
                                    }
                                }
                                if (roundWon) {
                                    resultTitleIndex = 59;
                                    // characterBestScores holds four entries per bestScoreRound
                                    // row, indexed by chosenCharacter. Only a higher totalVotes
                                    // replaces the stored one.
                                    if (totalVotes > characterBestScores[bestScoreRound * 4 + chosenCharacter]) {
                                        characterBestScores[bestScoreRound * 4 + chosenCharacter] = totalVotes;
                                    }
                                    resetPartial();
                                } else {
                                    resultPage = 1;
                                    resultTitleIndex = 53 + currentStage;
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
                        resultPage = 3;
                        break;
                    case 3:
                        if (campaignRound == -1 && GameEngine.enabled) {
                            resultPage = 5;
                            break;
                        }
                        nextState = 1;
                        break;
                    case 5:
                        nextState = 1;
                        break;
                    }
                    // Every exit pushes screen 0 and then a target screen. Target 73 is the stage
                    // grid, 52 follows resultPage 5, 62 is used when playMode is set, and 2 is the
                    // default.
                    if (nextState == 1) {
                        if (playMode == 0) {
                            if (campaignRound == 1) {
                                currentStage = 0;
                                zoneToLoad = 6;
                                levelReload = false;
                                levelToLoad = currentLevel;
                                enqueueScreen(0);
                                enqueueScreen(73);
                            } else if (resultPage == 5) {
                                enqueueScreen(52);
                            } else {
                                zoneToLoad = 1;
                                levelReload = false;
                                levelToLoad = currentLevel;
                                enqueueScreen(0);
                                enqueueScreen(2);
                            }
                        } else {
                            zoneToLoad = 1;
                            levelReload = false;
                            levelToLoad = currentLevel;
                            enqueueScreen(0);
                            enqueueScreen(62);
                        }
                        requestNextScreen();
                    } else if (nextState == 2) {
                        zoneToLoad = 6;
                        levelReload = false;
                        levelToLoad = currentLevel;
                        enqueueScreen(0);
                        enqueueScreen(73);
                        // Leaving for the grid with stageMapPage 0 makes runLevelSelect open on the
                        // stage list rather than the detail page.
                        stageMapPage = 0;
                        requestNextScreen();
                    }
                }
            }
            now = System.currentTimeMillis();
            tick();
        }
        if (phase == 2) {
            if (state != 17 || forceRedraw) {
                if (state == 18 && resultPage == 0) {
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
                    drawMessage(screenGraphics, texts[resultTitleIndex]);
                    sprites[1].setPalette(0);
                    if (resultPage == 0) {
                        if (showUnlockNotice) {
                            sprites[1].setPalette(0);
                            sprites[1].drawString(screenGraphics, texts[92], 64, 50, Graphics.VCENTER | Graphics.HCENTER);
                            sprites[1].drawString(screenGraphics, texts[96 + unlockedGame], 64, 70, Graphics.VCENTER | Graphics.HCENTER);
                            sprites[1].drawString(screenGraphics, texts[93], 64, 90, Graphics.VCENTER | Graphics.HCENTER);
                        } else {
                            sprites[5].drawFrame(screenGraphics, 1, 15, 35, 0, 0, 0);
                            if (elapsedTicks > 5) {
                                int score = getGradeVotes();
                                if (doubleScore) {
                                    // The shift doubles the goal. For example, a goal of 1,500 is
                                    // shown as 3,000 on a final sub-level.
                                    score <<= 1;
                                }
                                if (playMode == 0) {
                                    int shownVotes = stageVotes;
                                    if (elapsedTicks >= 25) {
                                        if (elapsedTicks < 40) {
                                            // Votes roll up from 0 to stageVotes between ticks 25 and
                                            // 40. At tick 30, 9,000 votes show as 9,000 * 5 / 15 =
                                            // 3,000, and from tick 40 the full value shows.
                                            shownVotes = stageVotes * (elapsedTicks - 25) / 15;
                                        }
                                        sprites[1].setPalette(1);
                                        sprites[1].drawString(screenGraphics, " X " + formatWithSeparator(shownVotes, 3, ","), 98, 78,
                                                Graphics.VCENTER | Graphics.RIGHT);
                                        sprites[1].setPalette(0);
                                        sprites[1].drawString(screenGraphics, texts[53 + currentStage], 5, 63, Graphics.VCENTER | Graphics.LEFT);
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
                                        Graphics.VCENTER | Graphics.RIGHT);
                                sprites[1].setPalette(0);
                                sprites[1].drawString(screenGraphics, texts[113], 30, 35, Graphics.VCENTER | Graphics.LEFT);
                                sprites[1].setPalette(0);
                            }
                            drawLevelInfo(screenGraphics, 3, 110);
                        }
                    } else if (resultPage == 1) {
                        sprites[1].setPalette(0);
                        sprites[1].drawString(screenGraphics, texts[62], 64, 30, Graphics.VCENTER | Graphics.HCENTER);
                        sprites[1].setPalette(1);
                        sprites[1].drawString(screenGraphics, formatWithSeparator(scoreThresholds[currentStage], 3, ","), 64, 40, Graphics.VCENTER | Graphics.HCENTER);
                        sprites[1].setPalette(0);
                        sprites[1].drawString(screenGraphics, texts[63], 64, 60, Graphics.VCENTER | Graphics.HCENTER);
                        sprites[1].setPalette(1);
                        sprites[1].drawString(screenGraphics, formatWithSeparator(stageVotes, 3, ","), 64, 70, Graphics.VCENTER | Graphics.HCENTER);
                        sprites[1].setPalette(0);
                        sprites[1].drawString(screenGraphics, texts[66], 64, 130, Graphics.VCENTER | Graphics.HCENTER);
                        sprites[1].setPalette(1);
                        sprites[1].drawString(screenGraphics, formatWithSeparator(totalVotes, 3, ","), 64, 140, Graphics.VCENTER | Graphics.HCENTER);
                        sprites[1].setPalette(0);
                        String summaryText;
                        if (stageWon) {
                            summaryText = texts[64];
                        } else {
                            summaryText = texts[65];
                        }
                        sprites[1].drawTextBox(screenGraphics, summaryText, 64, 100, 128, -1, -1, Graphics.VCENTER | Graphics.HCENTER, 0, true);
                    } else if (resultPage == 3) {
                        sprites[1].setPalette(0);
                        sprites[1].drawTextBox(screenGraphics, statusText, 64, 80, 118, -1, -1, Graphics.VCENTER | Graphics.HCENTER, 0, true);
                    } else if (resultPage == 2) {
                        sprites[1].setPalette(0);
                        sprites[1].drawTextBox(screenGraphics, texts[91], 64, 80, 128, -1, -1, Graphics.VCENTER | Graphics.HCENTER, 0, true);
                    } else if (resultPage == 5) {
                        sprites[1].setPalette(0);
                        sprites[1].drawTextBox(screenGraphics, texts[148], 64, 80, 118, -1, -1, Graphics.VCENTER | Graphics.HCENTER, 0, true);
                    }
                    // The prompt blinks. It is hidden whenever bits 2 and 3 of frameCount are both
                    // clear, which is 4 frames out of every 16.
                    if ((frameCount & 0xc) != 0) {
                        sprites[2].drawString(screenGraphics, texts[134] + " 5", 64, 155, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                if (showOverlay) {
                    drawMessage(screenGraphics, texts[resultTitleIndex]);
                    sprites[2].setPalette(0);
                    sprites[2].drawTextBox(screenGraphics, texts[100 + miniGameIndex], 64, 90, 128, -1, -1, Graphics.VCENTER | Graphics.HCENTER, 0, true);
                    if ((frameCount & 0xc) != 0) {
                        sprites[2].drawString(screenGraphics, texts[134] + " 5", 64, 155, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    drawSoftKeys(screenGraphics, true);
                    return;
                }
            }
            drawScene(screenGraphics);
        }
        if (phase == 3) {
            levelWon = false;
            levelLost = false;
        }
    }

    public static final void runLevelSelect(int phase) {
        int i = 0;
        if (phase == 0) {
            initMenu(1, 1, 0);
            stageCursor = currentStage;
            // stageStatus uses these values: -2 for locked, -1 for unlocked but not played, 0 for
            // started, and 1 or more for cleared. The cursor ends on the last stage still marked
            // -1, or stays on currentStage.
            for (i = 0; i < 6; i++) {
                addItem(texts[53 + i], i, true);
                if (stageStatus[i] == -1) {
                    stageCursor = i;
                }
            }
            playMode = 0;
            eventIndex = -1;
            stageVotes = 0;
            // A new visit always starts on the stage list with no stage in progress. eventIndex -1
            // makes the first advanceSubLevel start at sub-level 0.
            lastDifficulty = 1;
            stageMapTicks = 0;
            stageMapPage = 0;
            setSoftKeys(0, 1);
            forceRedraw = true;
        }
        if (phase == 1) {
            stageMapTicks++;
            if ((pressedKeys & 0x4004) != 0) {
                if (stageMapPage == 0) {
                    // The cursor only moves on the stage list. On the detail page (stageMapPage 1),
                    // direction keys just refresh the selection.
                    stageCursor = neighborTable[stageCursor * 4 + 0];
                }
                if (stageStatus[stageCursor] == -2) {
                    setSoftKeys(-1, 1);
                } else {
                    setSoftKeys(0, 1);
                }
            } else if ((pressedKeys & 0x20100) != 0) {
                if (stageMapPage == 0) {
                    stageCursor = neighborTable[stageCursor * 4 + 1];
                }
                if (stageStatus[stageCursor] == -2) {
                    setSoftKeys(-1, 1);
                } else {
                    setSoftKeys(0, 1);
                }
            } else if ((pressedKeys & 0x10040) != 0) {
                if (stageMapPage == 0) {
                    stageCursor = neighborTable[stageCursor * 4 + 3];
                }
                if (stageStatus[stageCursor] == -2) {
                    setSoftKeys(-1, 1);
                } else {
                    setSoftKeys(0, 1);
                }
            } else if ((pressedKeys & 0x8010) != 0) {
                if (stageMapPage == 0) {
                    stageCursor = neighborTable[stageCursor * 4 + 2];
                }
                if (stageStatus[stageCursor] == -2) {
                    setSoftKeys(-1, 1);
                } else {
                    setSoftKeys(0, 1);
                }
            } else if ((pressedKeys & 0x41020) != 0 && stageStatus[stageCursor] != -2) {
                if (stageMapPage == 0) {
                    stageMapPage = 1;
                    currentStage = stageCursor;
                    advanceSubLevel();
                } else {
                    beginLevel(miniGameIndex + 5, eventLevel);
                }
            } else if ((pressedKeys & 0x2000) != 0) {
                if (stageMapPage == 0) {
                    zoneToLoad = 1;
                    levelReload = false;
                    levelToLoad = currentLevel;
                    enqueueScreen(0);
                    enqueueScreen(2);
                    requestNextScreen();
                } else {
                    stageMapPage = 0;
                    playMode = 0;
                    currentStage = 0;
                    eventIndex = -1;
                    stageVotes = 0;
                }
            } else if (cheatEnabled) {
                if ((pressedKeys & 0x400) != 0) {
                    if (stageCursor < 5) {
                        // This unlocks the next stage and stores 800000 as the current stage's
                        // best, then refreshes the total.
                        stageStatus[stageCursor + 1] = -1;
                        stageBestScores[chosenCharacter * 6 + stageCursor] = 800000;
                        totalVotes = totalBestScore();
                        stageCursor++;
                    }
                }
            }

            currentKeys = 0;
            liveHeldKeys = 0;
            pressedKeys = 0;
            heldKeys = 0;
            // Redrawing happens only when forceRedraw is set. Since every step sets it, drawing
            // runs at most once per step.
            forceRedraw = true;
        }
        if (phase == 2) {
            if (forceRedraw) {
                forceRedraw = false;
                screenGraphics.setClip(0, 0, 128, 160);
                if (stageMapPage == 0) {
                    drawScreenBackground(screenGraphics);
                    drawMessage(screenGraphics, texts[7]);
                    drawLevelGrid(screenGraphics);
                    sprites[1].setPalette(itemPalette);
                    sprites[1].drawString(screenGraphics, itemLabels[stageCursor], 64, 110, Graphics.VCENTER | Graphics.HCENTER);
                    if (stageStatus[stageCursor] == -2) {
                        sprites[2].drawString(screenGraphics, texts[190], 64, 120, Graphics.VCENTER | Graphics.HCENTER);
                        // A locked stage shows the previous stage's threshold and name. This
                        // relies on stage 0 never being -2, because stageCursor - 1 would then be -1.
                        sprites[2].drawString(screenGraphics,
                                formatWithSeparator(scoreThresholds[stageCursor - 1], 3, ",") + " " + texts[191]
                                        + " " + texts[53 + stageCursor - 1],
                                64, 130, Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        if (stageStatus[stageCursor] >= 1) {
                            sprites[2].drawString(screenGraphics, texts[192], 64, 120, Graphics.VCENTER | Graphics.HCENTER);
                            sprites[2].drawString(screenGraphics,
                                    formatWithSeparator(difficultyBestScores[campaignDifficulty * 6 + stageCursor], 3,
                                            ",")
                                            + " " + texts[113],
                                    64, 130, Graphics.VCENTER | Graphics.HCENTER);
                        } else {
                            sprites[2].drawString(screenGraphics, texts[192], 64, 120, Graphics.VCENTER | Graphics.HCENTER);
                            sprites[2].drawString(screenGraphics, " -", 64, 130, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                    sprites[2].drawString(screenGraphics, texts[66] + " " + formatWithSeparator(totalVotes, 3, ","), 64, 140,
                            Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    drawScreenBackground(screenGraphics);
                    drawMessage(screenGraphics, texts[60]);
                    sprites[1].setPalette(0);
                    sprites[1].drawTextBox(screenGraphics, texts[53 + currentStage], 64, 50, 108, -1, -1,
                            Graphics.VCENTER | Graphics.HCENTER, 0, true);
                    sprites[1].drawTextBox(screenGraphics, texts[61], 64, 85, 108, -1, -1, Graphics.VCENTER | Graphics.HCENTER, 0, true);
                    sprites[1].setPalette(1);
                    sprites[1].drawString(screenGraphics,
                            formatWithSeparator(scoreThresholds[currentStage], 3, ",") + " VOTES", 64, 100,
                            Graphics.VCENTER | Graphics.HCENTER);
                    // The hint shows on 10 of every 12 steps, because stageMapTicks increases once per
                    // step.
                    if (stageMapTicks % 12 > 1) {
                        sprites[2].drawString(screenGraphics, texts[150], 64, 150, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
                drawSoftKeys(screenGraphics, true);
            }
        }
        if (phase == 3) {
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
        eventIndex++;
        if (eventIndex > maxLevels[currentStage]) {
            eventIndex = -1;
            stageStatus[currentStage] = (byte) (stageStatus[currentStage] >= 1 ? 1 : 0);
            if (currentStage <= 5) {
                recordScore(currentStage, campaignDifficulty, stageVotes);
                totalVotes = totalBestScore();
                stageWon = false;
                // Only a locked next stage (-2) is changed to -1, so progress already made on it
                // is kept.
                if (stageVotes >= scoreThresholds[currentStage]) {
                    stageStatus[currentStage] = 1;
                    stageWon = true;
                    if (currentStage < 5) {
                        if (stageStatus[currentStage + 1] == -2) {
                            stageStatus[currentStage + 1] = -1;
                        }
                    }
                }
                saveRecordStore();
            }
            return;
        } else if ((stageStatus[currentStage] >= 1 ? 1 : 0) == 0) {
            stageStatus[currentStage] = 0;
        }
        if (eventIndex == maxLevels[currentStage]) {
            miniGameIndex = 3;
            // finalEventLevels has three entries per stage, picked by campaignDifficulty. The
            // decrement turns the 1-based table value into the level code used elsewhere.
            eventLevel = finalEventLevels[currentStage * 3 + campaignDifficulty];
            eventLevel--;
            return;
        }
        int mapIndex = 0;
        // mapIndex counts the sub-levels of earlier stages. With two per stage, stage 3 gives 6,
        // so sub-level 1 reads eventGameScreens[7] = 6 (counter 1) and eventLevels row 7.
        for (i = 0; i < currentStage; i++) {
            mapIndex += maxLevels[i];
        }
        if (eventIndex != -1) {
            miniGameIndex = eventGameScreens[mapIndex + eventIndex] - 5;
            eventLevel = eventLevels[(mapIndex + eventIndex) * 3 + campaignDifficulty];
            eventLevel--;
        }
    }

    /**
     * Tile 16 + i is drawn for every stage. The cursor stage adds tile 2 + i, and a locked stage
     * adds tile 10 + i. The frame is reset to 0 after each stage.
     */
    public static final void drawLevelGrid(Graphics g) {
        sprites[10].drawFrame(g, 0, 0, 20, 0, 0, 0);
        for (int i = 0; i < 6; i++) {
            if (i == stageCursor) {
                if ((stageStatus[i] == -2 ? 1 : 0) == 1) {
                    sprites[10].setPalette(0);
                } else {
                    if (isAltCharacter(chosenCharacter)) {
                        sprites[10].setPalette(3);
                    } else {
                        sprites[10].setPalette(1);
                    }
                }
                sprites[10].drawFrame(g, 16 + i, 0, 20, 0, 0, 0);
                sprites[10].drawFrame(g, 2 + i, 0, 20, 0, 0, 0);
            } else if ((stageStatus[i] == -2 ? 1 : 0) == 1) {
                sprites[10].setPalette(0);
                sprites[10].drawFrame(g, 16 + i, 0, 20, 0, 0, 0);
                sprites[10].drawFrame(g, 10 + i, 0, 20, 0, 0, 0);
            } else {
                if ((stageStatus[i] >= 1 ? 1 : 0) == 0) {
                    sprites[10].setPalette(0);
                } else {
                    if (isAltCharacter(chosenCharacter)) {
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
     * Updates two best-score tables with six stages per row. stageBestScores is keyed by
     * chosenCharacter and is always updated when beaten; difficultyBestScores is keyed by mark and
     * decides the return value.
     */
    public static final boolean recordScore(int stage, int mark, int score) {
        if (score > stageBestScores[chosenCharacter * 6 + stage]) {
            stageBestScores[chosenCharacter * 6 + stage] = score;
        }
        if (score > difficultyBestScores[mark * 6 + stage]) {
            difficultyBestScores[mark * 6 + stage] = score;
            return true;
        }
        // This returns false when the score only ties or trails the mark's best, even if the chosenCharacter
        // best was raised.
        return false;
    }

    /**
     * The sum of the six per-stage bests in the chosenCharacter row of stageBestScores, which is
     * the total shown as totalVotes.
     */
    public static final int totalBestScore() {
        int score = 0;
        for (int i = 0; i < 6; i++) {
            score += stageBestScores[chosenCharacter * 6 + i];
        }
        return score;
    }

    public static final void dispatchScreen(int phase) {
        // Before every handler call, sprites[2] is given priority 2 and sprites[1] priority -1,
        // whichever screen last changed them.
        if (sprites[2] != null && sprites[2].priority != 2) {
            sprites[2].priority = 2;
        }
        if (sprites[1] != null) {
            sprites[1].priority = -1;
        }
        // The screen id at screenQueue[screenQueueHead] selects the handler. An id not listed here
        // makes the call do nothing.
        if (screenQueue[screenQueueHead] == 5) {
            rhythmGameScreen(phase);
        } else if (screenQueue[screenQueueHead] == 6) {
            mazeGameScreen(phase);
        } else if (screenQueue[screenQueueHead] == 7) {
            runPhase(phase);
        } else if (screenQueue[screenQueueHead] == 8) {
            handleMatch(phase);
        } else if (screenQueue[screenQueueHead] == 0) {
            loadingScreen(phase);
        } else if (screenQueue[screenQueueHead] == 1) {
            splashScreen(phase);
        } else if (screenQueue[screenQueueHead] == 2) {
            titleScreen(phase);
        } else if (screenQueue[screenQueueHead] == 3) {
            messageScreen(phase);
        } else if (screenQueue[screenQueueHead] == 62) {
            freePlayGameScreen(phase);
        } else if (screenQueue[screenQueueHead] == 52) {
            gameEngineScreen(phase);
        } else if (screenQueue[screenQueueHead] == 53) {
            helpScreen(phase);
        } else if (screenQueue[screenQueueHead] == 54) {
            aboutScreen(phase);
        } else if (screenQueue[screenQueueHead] == 55) {
            soundPromptScreen(phase);
        } else if (screenQueue[screenQueueHead] == 56) {
            exitConfirmScreen(phase);
        } else if (screenQueue[screenQueueHead] == 57) {
            optionsScreen(phase);
        } else if (screenQueue[screenQueueHead] == 58) {
            recordsScreen(phase);
        } else if (screenQueue[screenQueueHead] == 59) {
            difficultyScreen(phase);
        } else if (screenQueue[screenQueueHead] == 60) {
            freePlayLevelScreen(phase);
        } else if (screenQueue[screenQueueHead] == 50) {
            gameHelpScreen(phase);
        } else if (screenQueue[screenQueueHead] == 51) {
            runGameState(phase);
        } else if (screenQueue[screenQueueHead] == 63) {
            resetDataScreen(phase);
        } else if (screenQueue[screenQueueHead] == 83) {
            characterScreen(phase);
        } else if (screenQueue[screenQueueHead] == 84) {
            campaignMenuScreen(phase);
        } else if (screenQueue[screenQueueHead] == 73) {
            runLevelSelect(phase);
        }
    }

	public static final void pauseGame() {
		// Repeated calls do nothing until resumeGame runs.
		if (appSuspended)
			return;
		appSuspended = true;
		if (state != 17)
			lastFrameMs = System.currentTimeMillis();
		runFlags |= 2;
		// Keep the playing sound so resumeGame can restart it.
		pausedMusic = currentPlayer;
		stopSound();
		// Clearing all key state prevents keys held across the pause from sticking.
		currentKeys = 0;
		liveHeldKeys = 0;
		pressedKeys = 0;
		heldKeys = 0;
	}

	public static final void resumeGame() {
		if (!appSuspended)
			return;
		appSuspended = false;
		runFlags &= ~2;
		drawDirty = true;
		forceRedraw = true;
		secondRedrawPending = true;
		currentKeys = 0;
		liveHeldKeys = 0;
		pressedKeys = 0;
		heldKeys = 0;
		if ((screenQueue[screenQueueHead] >= 5 && screenQueue[screenQueueHead] <= 8)
				|| screenQueue[screenQueueHead] == 51) {
			if (leftSoftKeyFrame == 2 || rightSoftKeyFrame == 2) {
				setSoftKeys(0, 1);
				lastMusic = pausedMusic;
				setSoftKeys(0, 1);
				rebuildPauseMenu = true;
				forceRedraw = true;
				frameRate = 12;
				stateBeforePause = state;
				state = 17;
				animationsFrozen = true;
				rebuildPauseMenu = true;
			} else if (state == 17) {
				if (quitConfirmShown || exitConfirmShown || restartConfirmShown)
					cursorIndex = 1;
			} else if (state == 16)
				cursorIndex = 0;
		} else if (screenQueue[screenQueueHead] == 55
				|| screenQueue[screenQueueHead] == 56
				|| screenQueue[screenQueueHead] == 63
				|| (screenQueue[screenQueueHead] == 84 && campaignMenuPage == 1))
			cursorIndex = 1;
		// Only sound 0 is replayed, after a half-second wait. -1 marks nothing pending.
		if (pausedMusic != 0) {
			if (pausedMusic == -1) {
			}
		} else {
			try {
				Thread.sleep(500L);
			} catch (Exception exception) {
			}
			if (screenQueue[screenQueueHead] != 0)
				playSound(pausedMusic, 0);
		}
		pausedMusic = -1;
		currentKeys = 0;
		liveHeldKeys = 0;
		pressedKeys = 0;
		heldKeys = 0;
	}

	public static final void releaseBuffers() {
		releaseSounds();
		gameData = null;
		specialReady = null;
		System.gc();
	}

	public static final boolean enqueueScreen(int action) {
		// screenQueueTail is the write index and screenQueueHead the read index. One slot always stays
		// empty, so at most 7 actions can wait, and enqueueing returns false when full.
		if ((screenQueueTail + 1 & 7) == screenQueueHead)
			return false;
		screenQueue[screenQueueTail] = action;
		screenQueueTail = ++screenQueueTail & 7;
		return true;
	}

	public static final boolean requestNextScreen() {
		if (screenQueueHead != screenQueueTail) {
			// Setting this makes the next frame run step 3, collect garbage and advance
			// screenQueueHead.
			screenChangePending = true;
			return true;
		}
		return false;
	}

	public final void renderFrame(Graphics gfx) {
		if ((runFlags & 2) != 0)
			return;
		screenGraphics = gfx;
		try {
			saveKeyState();
			// Resume sets both flags, so forceRedraw stays on for two consecutive frames: secondRedrawPending
			// re-arms drawDirty for the next frame.
			if (drawDirty) {
				drawDirty = false;
				forceRedraw = true;
			}
			if (secondRedrawPending) {
				secondRedrawPending = false;
				drawDirty = true;
			}
			if (screenInitPending) {
				dispatchScreen(0);
				screenInitPending = false;
			}
			dispatchScreen(1);
			// Bit 1 of runFlags means running and bit 2 means paused. Without the running bit,
			// only steps 0 and 1 run.
			if ((runFlags & 1) == 0) {
				forceRedraw = false;
				return;
			}
			dispatchScreen(2);
			if (screenChangePending) {
				dispatchScreen(3);
				System.gc();
				screenChangePending = false;
				screenInitPending = true;
				if (screenQueueHead != screenQueueTail)
					screenQueueHead = ++screenQueueHead & 7;
			}
			frameCount++;
			forceRedraw = false;
			consumeKeyPress();
			decayShake();
		} catch (Exception e) {
			System.out.println("--Err --- " + e);
			e.printStackTrace();
			errorText = "e:" + e.toString();

			gfx.setClip(0, 48, 100, 32);
			gfx.setColor(0xffffff);
			gfx.fillRect(0, 48, 240, 32);
			gfx.setColor(0x000000);
			gfx.drawString("e:" + e.toString(), 0, 48, Graphics.TOP | Graphics.LEFT);
		}
		// errorText is never cleared, so once set the error box is drawn on every frame.
		if (!errorText.equals("")) {
			gfx.setClip(0, 48, 240, 32);
			gfx.setColor(0xffffff);
			gfx.fillRect(0, 48, 240, 32);
			gfx.setColor(0x000000);
			gfx.drawString(errorText, 0, 48, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Each frame flips the sign and shrinks the size by one, for example 3, -2, 1, 0.
	 */
	public static final void decayShake() {
		if (shakeX != 0) {
			if (shakeX > 0)
				shakeX = -1 * (shakeX - 1);
			else
				shakeX = -1 * (shakeX + 1);
		}
		if (shakeY != 0) {
			if (shakeY > 0)
				shakeY = -1 * (shakeY - 1);
			else
				shakeY = -1 * (shakeY + 1);
		}
	}

	public GameCanvas() {
		setFullScreenMode(true);
		screenQueueHead = 0;
		screenQueueTail = 0;
		screenChangePending = false;
		screenInitPending = true;
		screenQueue = new int[8];
		for (int i = 0; i < 8; i++)
			screenQueue[i] = -1;
		frameEndMillis = System.currentTimeMillis();
		frameCount = 0;
		zoneToLoad = 0;
		levelReload = false;

		levelToLoad = currentLevel;

		// The first two screen actions, 0 and 1, are queued here.
		enqueueScreen(0);
		enqueueScreen(1);

		// Must run before loadSections, which reads the resource table.
		loadConfig();
	}

	public final void run() {
		runFlags |= 1;
		do {
			if ((runFlags & 1) == 0) {
				break;
			}
			if (exiting) {
				break;
			}
			frameStartMillis = System.currentTimeMillis();
			if ((runFlags & 2) == 0) {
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
				frameEndMillis = System.currentTimeMillis();
				frameTimeMillis = frameEndMillis - frameStartMillis;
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
					GloftBFWH.instance.platformRequest(url);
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
		liveHeldKeys = currentKeys = mapKeyCode(keyCode);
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
		liveHeldKeys |= mapKeyCode(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		newlyReleasedKeys |= mapKeyCode(keyCode);
	}

	private void saveKeyState() {
		// Snapshot the keys before removing released ones, so a key pressed and released within
		// one frame is still seen for that frame.
		heldKeys = liveHeldKeys;
		pressedKeys = currentKeys;
		if (newlyReleasedKeys != 0)
			currentKeys = liveHeldKeys &= ~newlyReleasedKeys;
		newlyReleasedKeys = 0;
	}

	private void consumeKeyPress() {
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
		case Canvas.KEY_POUND:
			return 1024;
		case Canvas.KEY_STAR:
			return 2048;
		case Canvas.KEY_NUM0:
			return 1;
		case Canvas.KEY_NUM1:
			return 2;
		case Canvas.KEY_NUM2:
			return 4;
		case Canvas.KEY_NUM3:
			return 8;
		case Canvas.KEY_NUM4:
			return 16;
		case Canvas.KEY_NUM5:
			return 32;
		case Canvas.KEY_NUM6:
			return 64;
		case Canvas.KEY_NUM7:
			return 128;
		case Canvas.KEY_NUM8:
			return 256;
		case Canvas.KEY_NUM9:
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
		spriteLoadIndex = 0;
		soundDataIndex = 0;
		dataTableIndex = 0;
		levelLayoutIndex = 0;
		noteChartIndex = 0;
		currentFileIndex = -1;
		streamPosition = 0;
		sectionLoadStep = 0;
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
			dataStream.readFully(new byte[chunkSize]);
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
			fileSizes = new int[count];
			for (int i = 0; i < count; i++)
				fileNames[i] = readUTF();

			for (int i = 0; i < count; i++)
				fileSizes[i] = readInt();

			resourceEntryCount = readShort();
			resourceEntries = new int[resourceEntryCount * 4];
			for (int i = 0; i < resourceEntries.length; i++)
				resourceEntries[i] = readInt();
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
	static final boolean shouldFreeEntry(int idx, int zoneIdx, boolean checkTick) {
		// Word 1 holds one bit per zone. When checkTick is set, word 2 must also have bit levelToLoad + 16.
		if ((resourceEntries[idx + 0] & 0x100) != 0
				&& ((resourceEntries[idx + 1] & 1 << zoneIdx) == 0 || checkTick
						&& (resourceEntries[idx + 2] & 1 << levelToLoad + 16) == 0))
			return true;
		else
			return false;
	}

	/** True if the entry is not loaded yet but wanted in the given zone. */
	static final boolean shouldLoadEntry(int idx, int zoneIdx, boolean checkTick) {
		if ((resourceEntries[idx + 0] & 0x100) == 0
				&& (resourceEntries[idx + 1] & 1 << zoneIdx) != 0
				&& (!checkTick || (resourceEntries[idx + 2] & 1 << levelToLoad + 16) != 0)) {
			// Sprite groups 14 to 17 are alternatives. Mode 2 loads only the one matching
			// chosenCharacter, and mode 5 loads chosenCharacter and opponentCharacter.
			if (spriteLoadIndex >= 14 && spriteLoadIndex <= 17) {
				if (2 == zoneToLoad && spriteLoadIndex - 14 != chosenCharacter)
					return false;
				else if (5 == zoneToLoad && spriteLoadIndex - 14 != chosenCharacter
						&& spriteLoadIndex - 14 != opponentCharacter)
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

		int zoneIdx = zoneToLoad;
		boolean checkTick = levelReload;
		int k = levelToLoad;
		if (sectionLoadStep == 0) {
			spriteLoadIndex = 0;
			soundDataIndex = 0;
			dataTableIndex = 0;
			levelLayoutIndex = 0;
			noteChartIndex = 0;
			int entry = 0;
			while (entry < resourceEntryCount) {
				int base = entry * 4;
				// Type codes in the low byte of word 0 are: 0 starts a sprite group, 1 continues
				// it, and 2 to 5 index soundData, dataTables, levelLayouts and noteCharts in entry
				// order. Bit 0x100 marks an entry as loaded.
				if ((resourceEntries[base + 0] & 0xff) == 0) {
					int wantedParts = 0;
					int partEntry = entry;
					do {
						if (shouldFreeEntry(partEntry * 4, zoneIdx, checkTick)) {
							if (sprites[spriteLoadIndex] != null
									&& sprites[spriteLoadIndex].frames != null)
								sprites[spriteLoadIndex].frames[partEntry - entry] = null;
							resourceEntries[partEntry * 4 + 0] &= 0xff;
						} else if ((resourceEntries[partEntry * 4 + 1] & 1 << zoneIdx) != 0
								&& (!checkTick || (resourceEntries[partEntry * 4 + 2] & 1 << k + 16) != 0))
							wantedParts |= 1 << partEntry - entry;
						partEntry++;
					} while (partEntry < resourceEntryCount
							&& (resourceEntries[partEntry * 4 + 0] & 0xff) == 1);
					if (sprites[spriteLoadIndex] != null && wantedParts == 0)
						sprites[spriteLoadIndex] = null;
					entry = partEntry;
					spriteLoadIndex++;
					continue;
				}
				if ((resourceEntries[base + 0] & 0xff) == 2) {
					if (shouldFreeEntry(base, zoneIdx, checkTick)) {
						soundData[soundDataIndex] = null;
						resourceEntries[base + 0] &= 0xff;
					}
					entry++;
					soundDataIndex++;
					continue;
				}
				if ((resourceEntries[base + 0] & 0xff) == 3) {
					if (shouldFreeEntry(base, zoneIdx, checkTick)) {
						dataTables[dataTableIndex] = null;
						resourceEntries[base + 0] &= 0xff;
					}
					entry++;
					dataTableIndex++;
					continue;
				}
				if ((resourceEntries[base + 0] & 0xff) == 4) {
					if (shouldFreeEntry(base, zoneIdx, checkTick)) {
						levelLayouts[levelLayoutIndex] = null;
						resourceEntries[base + 0] &= 0xff;
					}
					entry++;
					levelLayoutIndex++;
					continue;
				}
				if ((resourceEntries[base + 0] & 0xff) == 5) {
					if (shouldFreeEntry(base, zoneIdx, checkTick)) {
						noteCharts[noteChartIndex] = null;
						resourceEntries[base + 0] &= 0xff;
					}
					entry++;
					noteChartIndex++;
				}
			}

			System.gc();
			spriteLoadIndex = 0;
			soundDataIndex = 0;
			dataTableIndex = 0;
			levelLayoutIndex = 0;
			noteChartIndex = 0;
			sectionLoadStep++;
			return false;
		}
		int loadEntry;
		// Start from the entry saved by the previous call. Leaving the loop as soon as one section
		// is loaded spreads loading over many frames.
		boolean searching = (loadEntry = sectionLoadStep - 1) < resourceEntryCount;
		while (searching) {
			int base = loadEntry * 4;
			if ((resourceEntries[base + 0] & 0xff) == 0) {
				int zoneParts = 0;
				int newParts = 0;
				int groupEntry = loadEntry;
				do {
					if (shouldLoadEntry(groupEntry * 4, zoneIdx, checkTick)) {
						newParts |= 1 << groupEntry - loadEntry;
						resourceEntries[groupEntry * 4 + 0] |= 0x100;
					}
					if ((resourceEntries[groupEntry * 4 + 1] & 1 << zoneIdx) != 0)
						zoneParts |= 1 << groupEntry - loadEntry;
					groupEntry++;
				} while (groupEntry < resourceEntryCount
						&& (resourceEntries[groupEntry * 4 + 0] & 0xff) == 1);
				if (newParts != 0) {
					loadSection(loadEntry, zoneParts, groupEntry);
					searching = false;
				}
				loadEntry = groupEntry;
				spriteLoadIndex++;
			} else {
				if (shouldLoadEntry(base, zoneIdx, checkTick)) {
					loadSection(loadEntry, 0, loadEntry + 1);
					resourceEntries[base + 0] |= 0x100;
					searching = false;
				}
				loadEntry++;
				if ((resourceEntries[base + 0] & 0xff) == 2)
					soundDataIndex++;
				else if ((resourceEntries[base + 0] & 0xff) == 3)
					dataTableIndex++;
				else if ((resourceEntries[base + 0] & 0xff) == 4)
					levelLayoutIndex++;
				else if ((resourceEntries[base + 0] & 0xff) == 5)
					noteChartIndex++;
			}
			if (loadEntry >= resourceEntryCount)
				searching = false;
		}

		if (loadEntry < resourceEntryCount) {
			// Adding one keeps sectionLoadStep above zero, so the free pass does not run again.
			sectionLoadStep = loadEntry + 1;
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
		// The length runs to the next entry's offset, or to fileSizes of this file when this is
		// the last entry or the next offset is 0. For example, offsets 100 and 340 give 240 bytes.
		if (nextEntry == resourceEntryCount || resourceEntries[nextEntry * 4 + 3] == 0)
			toFileEnd = true;
		int length;
		if (toFileEnd)
			length = fileSizes[resourceEntries[entry * 4 + 2] & 0xffff]
					- resourceEntries[entry * 4 + 3];
		else
			length = resourceEntries[nextEntry * 4 + 3] - resourceEntries[entry * 4 + 3];
		try {
			if ((resourceEntries[entry * 4 + 2] & 0xffff) != currentFileIndex) {
				currentFileIndex = resourceEntries[entry * 4 + 2] & 0xffff;
				openResource((new StringBuffer()).append("/")
						.append(fileNames[currentFileIndex]).toString());
				// streamPosition is the read position in the open file, so it restarts at 0 on each new
				// file.
				streamPosition = 0;
			}
			if ((resourceEntries[entry * 4 + 0] & 0xff) == 0) {
				if (sprites[spriteLoadIndex] != null)
					sprites[spriteLoadIndex] = null;
				sprites[spriteLoadIndex] = new Sprite();
				sprites[spriteLoadIndex].load(
						readChunk(resourceEntries[entry * 4 + 3], length), 0);
				for (int part = 0; part < sprites[spriteLoadIndex].partCount; part++)
					if (5 != zoneToLoad || spriteLoadIndex != 28 || chosenCharacter == part
							|| opponentCharacter == part)
						if ((partMask & 1 << part) != 0)
							sprites[spriteLoadIndex].setPart(part, 0, -1, -1);

				sprites[spriteLoadIndex].finish();
			} else if ((resourceEntries[entry * 4 + 0] & 0xff) == 2)
				soundData[soundDataIndex] = readChunk(resourceEntries[entry * 4 + 3], length);
			else if ((resourceEntries[entry * 4 + 0] & 0xff) == 3)
				dataTables[dataTableIndex] = readChunk(resourceEntries[entry * 4 + 3], length);
			else if ((resourceEntries[entry * 4 + 0] & 0xff) == 4) {
				int pos = 0;
				byte data[] = readChunk(resourceEntries[entry * 4 + 3], length);
				// Frame block layout: one count byte, then for each frame a two-byte big-endian
				// length and its bytes. For example, 02 00 03 starts two frames, the first 3 bytes
				// long.
				levelLayouts[levelLayoutIndex] = new byte[data[pos++]][];
				for (int frame = 0; frame < levelLayouts[levelLayoutIndex].length; frame++) {
					levelLayouts[levelLayoutIndex][frame] = new byte[((data[pos++] & 0xff) << 8)
							+ (data[pos++] & 0xff)];
					System.arraycopy(data, pos,
							levelLayouts[levelLayoutIndex][frame], 0,
							levelLayouts[levelLayoutIndex][frame].length);
					pos += levelLayouts[levelLayoutIndex][frame].length;
				}

			} else if ((resourceEntries[entry * 4 + 0] & 0xff) == 5) {
				int offset = 0;
				byte chunk[] = readChunk(resourceEntries[entry * 4 + 3], length);
				// This block is little-endian, unlike frame blocks. A two-byte count comes first,
				// then four bytes per int. For example, 03 00 gives 3 ints.
				int count = chunk[offset++] & 0xff | (chunk[offset++] & 0xff) << 8;
				noteCharts[noteChartIndex] = new int[count];
				for (int idx = 0; idx < count; idx++)
					noteCharts[noteChartIndex][idx] = (chunk[offset++] & 0xff)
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
		// order, because a position behind streamPosition is not sought back to.
		int gap = position - streamPosition;
		if (gap > 0) {
			skipBytes(gap);
			streamPosition += gap;
		}
		byte buffer[] = new byte[length];
		readBytes(buffer);
		streamPosition += length;
		return buffer;
	}
	public static final void setLevelGrade(int level, int j) {
		setLevelGrade(level);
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

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

	///////////////////////////////////////////////////////////////////////////
	//                                 FIELDS                                //
	///////////////////////////////////////////////////////////////////////////

	public static Random random = new Random();
	static boolean started;
	public static int[] palette = {836390, 16711680, 16765440, 255, 16494429, 16777215, 16777215, 16777215, 16777215,
			16777215};
	public static int[] delayTable = {25, 31, 13, 19};
	public static int[] keyMasks = {16388, 131328, 32784, 65600, 262176};
	public static int currentIndex = -1;
	public static int counter = 0;
	public static byte[][] levelData;
	public static int loadIndex;
	public static final int[] frameIds = {14, 15, 16, 17};
	public static final int[] offsets = {0, 0, 19, 0, 0, 0};
	public static final int[] defaultKeyMasks = {16388, 131328, 32784, 65600, 262176};
	public static int frameCounter;
	public static Sprite[] sprites = new Sprite[30];
	public static byte[][] byteArrays = new byte[7][];
	public static byte[][] resourceData = new byte[7][];
	public static byte[][][] tileData = new byte[18][][];
	public static int[][] intTables = new int[9][];
	public static int mode3;
	public static int tick;
	public static boolean paused2;
	public static boolean loadingPending;
	public static boolean levelLoaded;
	public static int mode4;
	public static boolean firstStart = true;
	public static boolean cheatEnabled = false;
	public static int score = 0;
	public static int bonus;
	public static boolean dirty = false;
	public static int[] highScores;
	public static int[] levelScores;
	public static int[] levelTimes;
	public static int itemTotal = 0;
	public static byte cellMark;
	public static String message;
	public static int messageTimer;
	public static boolean demoMode = false;
	public static int levelTime;
	public static boolean paused;
	public static boolean gameOver;
	public static int targetScore;
	public static final int[] scoreThresholds = {200000, 250000, 300000, 350000, 400000, 500000};
	public static int bestScore;
	public static byte rank;
	public static int timeBonus;
	public static int collected = 0;
	public static int destroyed = 0;
	public static int missed = 0;
	public static int combo = 0;
	public static int[] levelLives = {2, 2, 2, 2, 2, 2};
	public static int[] levelLengths = {7, 5, 6, 7, 5, 6, 7, 6, 6, 5, 7, 6};
	public static byte[] levelOrder = {1, 2, 3, 1, 2, 3, 1, 2, 3, 4, 5, 6, 4, 5, 6, 4, 5, 6, 4, 5, 6, 7, 8, 9, 1, 2, 3, 7, 8, 9,
			7, 8, 9, 7, 8, 9};
	public static byte[] levelTiers = {1, 2, 3, 2, 3, 4, 3, 4, 5, 4, 5, 6, 6, 7, 8, 7, 8, 9};
	public static int viewX;
	public static int viewY;
	public static int[] levelThemes = {2, 2, 1, 5, 3, 3, 4, 0, 0, 0, 3, 5, 1, 1, 4, 2, 3, 3, 5, 1, 3, 3, 0, 4};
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
	public static int titleY;
	public static int titleLines;
	public static int pauseTimer;
	public static long lastTimeMs;
	public static byte startLevel;
	public static int previousState;
	public static int nextState;
	public static int state;
	public static int timeoutMs;
	public static int stateTimer;
	public static int animFrame;
	public static int animSpeed;
	public static int laneX;
	public static boolean laneChanged;
	public static int playerX;
	public static int playerY;
	public static int playerSpeed;
	public static int playerFrame;
	public static int playerLane;
	public static byte lastDirection;
	public static boolean pendingUnlockA;
	public static boolean confirmShown;
	public static boolean hasItemB;
	public static boolean exitShown;
	public static boolean resetShown;
	public static int animFrame2;
	public static boolean animating;
	public static boolean soundLoaded;
	public static short[] curveTable;
	public static int pendingEvent;
	public static int[] rankScores;
	public static int[] bonusScores;
	public static Player[] players;
	public static int currentPlayer;
	public static int lastMusic;
	public static int queuedMusic;
	public static boolean soundOn;
	public static String statusText;
	public static int roundCount;
	public static int roundTime;
	public static int hitCount;
	public static int missCount;
	public static int streak;
	public static int bestStreak;
	public static int speed;
	public static int maxSpeed;
	public static int speedFactor;
	public static int zoomFactor;
	public static byte levelType;
	public static byte[] saveData;
	public static byte[] optionData;
	public static byte[] progressData;
	public static byte optionIndex;
	public static byte difficulty2;
	public static byte gameSpeed;
	public static boolean hudHidden;
	public static int bufferIndex;
	public static boolean bufferReady;
	public static int[] rgbBuffer;
	public static Image backBuffer;
	public static Graphics backGraphics;
	public static Image overlayImage;
	public static Graphics overlayGraphics;
	public static byte[][] mapRows;
	public static int mapWidth;
	public static int mapHeight;
	public static int tileWidth;
	public static int tileHeight;
	public static int cameraX;
	public static int cameraY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int mapOffset;
	public static int rowIndex;
	public static int columnIndex;
	public static int visibleRows;
	public static int visibleColumns;
	public static long elapsedMillis;
	public static long lastFrameMs;
	public static long frameStartMs;
	public static int frameTime;
	private static int loadStep;
	private static int loadTotal;
	private static boolean loadDone;
	static int pauseCount;
	public static int totalDistance;
	public static int totalTime;
	public static int totalScore;
	public static boolean showHud;
	public static boolean showMap;
	public static boolean showTimer;
	public static final int[] skyColors;
	public static final int[] groundColors;
	public static int colorIndex;
	public static int fadeStep;
	public static int fadeTarget;
	public static boolean effectsOn;
	public static boolean backlightOn;
	public static boolean settingsChanged;
	public static final boolean[] loopingSounds;
	public static boolean keyLock;
	public static boolean softKeysSwapped;
	public static boolean fullScreen;
	public static Graphics screenGraphics;
	public static int inverted;
	public static long startTime;
	public static long pauseTime;
	public static long resumeTime;
	public static int[] bufferSizes;
	public static int bufferOffset;
	public static boolean bufferFull;
	public static int frameCount;
	public static int currentScreen;
	public static int screenCount;
	public static boolean screenChanged;
	public static boolean screenReady;
	public static int[] actionQueue;
	public static int currentKeys;
	public static int pressedKeys;
	public static int releasedKeys;
	public static int heldKeys;
	public static int lastKeyCode;
	public static boolean forceRedraw;
	public static boolean repaintPending;
	public static boolean shown;
	public static int[] keyCodes;
	public static boolean[] keyStates;
	public static int keyRepeat;
	public static int keyDelay;
	public static boolean keyRepeatOn;
	private String errorText = "";
	public static int softKeyLeft;
	public static int softKeyRight;
	public static int frameRate;
	static DataInputStream input;
	static String[] resourceNames;
	static int[] resourceOffsets;
	static int[] resourceSizes;
	static int resourceCount;
	static int openResource;
	static int readStep;
	static int readPosition;
	static int readLength;
	static int readTotal;
	static int readIndex;
	static int readOffset;
	static int readCount;
	public static String[] texts;

	static {
		int[] colorValues = {16341080, 16777215, 5801416};
		titleY = 83;
		titleLines = 3;
		short[] offsetValues = {40, 0, -10, 0};
		curveTable = new short[]{-64, 0, -32, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -40, 0, -80, 0, -160};
		pendingEvent = 0;
		rankScores = new int[]{0, 1500000, 2500000, 3500000, 4500000, 5000000};
		bonusScores = new int[]{5000, 25000, 50000, 100000, 150000, 200000};
		players = new Player[7];
		currentPlayer = -1;
		lastMusic = -1;
		queuedMusic = -1;
		speedFactor = 1;
		zoomFactor = 1;
		difficulty2 = 0;
		gameSpeed = 0;
		hudHidden = false;
		bufferReady = false;
		frameTime = 0;
		pauseCount = 0;
		totalDistance = 0;
		totalTime = 0;
		totalScore = 0;
		showHud = true;
		showMap = false;
		showTimer = false;
		skyColors = new int[]{15597055, 14089215, 13367807, 12646655, 6156031, 6877183, 2807273, 9762047, 3859961, 1754585,
				3333617, 7598335, 5434879, 2280929, 11204351};
		groundColors = new int[]{14414950, 13954881, 15332407, 15790627, 15918627, 15656544, 16508503, 16377792, 16377792,
				16579970, 16447908, 14744238, 15530888, 16702091, 16182179};
		colorIndex = 0;
		effectsOn = true;
		backlightOn = true;
		settingsChanged = false;
		loopingSounds = new boolean[]{false, false, false, false, false, false, true, true, true, false, false, true};
		keyLock = false;
		softKeysSwapped = false;
		bufferSizes = new int[]{1024, 8, 128, 128};
		bufferOffset = 0;
		bufferFull = false;
		keyRepeat = 0;
		keyDelay = 0;
		frameRate = 12;
		openResource = -1;
		readStep = 1;
		readPosition = 0;
		readLength = 0;
		readTotal = 0;
		readIndex = 0;
		readOffset = 0;
		readCount = 0;
	}

	/**
	 * Sets the two frames shown at the bottom of the screen.
	 */
	public static final void setSelection(int m, int menu) {
		// Skips the assignment when both frames are already set.
		if(audioStateA == m && audioStateB == menu)
			return;

		audioStateA = m;
		audioStateB = menu;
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
	
	// -- menu stuff -----------------------------------------------

	private static final int MAX_MENU_ITEMS = 20;

	public static final void initMenu(
		int _scrollY, int _boxColor, int _textColor)
	{
		// The old arrays are dropped and collected before the new ones are allocated. A scrollY of
		// zero or less, or one not below the item count, shows the whole list without scrolling.
		clearMenu();

		menuItems = new int[MAX_MENU_ITEMS];
		itemFlags = new int[MAX_MENU_ITEMS];
		itemLabels = new String[MAX_MENU_ITEMS];
		cursorIndex = 0;
		itemCount = 0;
		scrollY = _scrollY;
		cursorX = 0;
		// lastHitX holds the normal text color and bonusCount the highlight color for the selected
		// row.
		lastHitX = _textColor;
		bonusCount = _boxColor;
	}

	public static final void clearMenu() {
		itemCount = 0;
		menuItems = null;
		itemFlags = null;
		menuItems = null;
		System.gc();
	}

	public static final void addItem(String text, int _menuItem, boolean removeJustBox) {
		// true maps to flag 0, which has no marker; false maps to flag 2, the animated marker
		// drawn by drawMenu.
		addItem(text, _menuItem, removeJustBox ? 0 : 2);
	}

	/**
	 * There are MAX_MENU_ITEMS slots. A 21st item throws ArrayIndexOutOfBoundsException.
	 */
	public static final void addItem(String text, int _menuItem, int _itemFlag)
	{
		itemLabels[itemCount] = text;
		menuItems[itemCount] = _menuItem;
		itemFlags[itemCount] = _itemFlag;
		itemCount++;

		if (_itemFlag != 1) {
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
		Graphics g, Sprite s, int cx, int y, int distance)
	{
		int textColor = s.getColor();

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
				s.setColor(bonusCount);
			} else if (itemFlags[i] == 3) {
				s.setColor(2);
			} else {
				s.setColor(lastHitX);
			}
			s.setText(itemLabels[i]);
			if (i== cursorX+2 && actionQueue[currentScreen] == 57) {
				s.drawText(g, itemLabels[i], cx, y + offset, Graphics.HCENTER|Graphics.VCENTER);
			} else {
				s.drawText(g, itemLabels[i], cx, y + offset, Graphics.HCENTER|Graphics.VCENTER);
			}

			// Draw arrow next to selected entry:
			if (i == cursorIndex) {
				sprites[3].drawFrame(g, 11,
					cx-Sprite.charWidth/2-10,
					y + offset, 0,0,0);
			}

			if (itemFlags[i] == 2) {
				sprites[9].drawSprite(g, 396,
					cx + Sprite.charWidth/2 + 10,
					y + offset, 0, 0, 0);
				sprites[9].setAnimation(396, animating);
			} else if (itemFlags[i] == 1) {
				sprites[10].drawFrame(g, 1,
					cx + Sprite.charWidth/2 + 10,
					y + offset, 0, 0, 0);
			} else if (itemFlags[i] == 3 && difficulty2 == 0) {
				sprites[9].drawSprite(g, 396,
					cx - Sprite.charWidth/2 - 0 + 85,
					y + offset, 0, 0, 0);
				sprites[9].setAnimation(396, animating);
			}

			offset += distance;
		}

		// The sprite's color is changed per row, so the caller's color is restored here.
		s.setColor(textColor);
	}

	public static final void drawMessage(Graphics g, String text) {
		sprites[1].setColor(1);
		sprites[1].drawTextBox(g, text, 64, 7, 120,
			-1,-1, Graphics.HCENTER|Graphics.VCENTER, 0, true);
	}

	public static final void drawFrame(Graphics g)
	{
		drawBackground(true);
	}

	public static final void drawBanner(Graphics g, int by, int bhei, boolean simpler)
	{
		// Clips to the band so the background redraw touches only it. A 2 px black line is drawn
		// at its top and bottom edges, and then the full-screen clip is restored.
		g.setClip(0, by, 128, bhei);
		drawFrame(g);

		g.setColor(0x000000);
		g.fillRect(0, by, 128, 2);
		g.fillRect(0, by + bhei - 2, 128, 2);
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
				// lastTimeMs, which every tick resets at the end.
				if (timeoutMs >= 0 && System.currentTimeMillis()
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
		sprites[1].setColor(1);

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
				int iextB2, iexty2;
				// curveTable holds (x, y) offset pairs. Case 4 plays the first 12 pairs, indices
				// 0..23, and then rests at (64, 100). Pair 0 gives x 0, pair 1 gives 32, pair 2
				// overshoots to 74, and later pairs settle at 64.
				if (animFrame < curveTable.length >> 2) {
					iextB2 = 64 + curveTable[animFrame * 2];
					iexty2 = 100 + curveTable[animFrame * 2 + 1];
				} else {
					iextB2 = 64;
					iexty2 = 100;
				}
				// The two frames mirror each other around x 64: one sits at iextB2 and the other
				// at 128 - iextB2, so they meet in the middle.
				sprites[4].drawFrame(g, 4, 128 - iextB2, iexty2, 0,0,0);
				sprites[4].drawFrame(g, 5, iextB2, iexty2, 0,0,0);
				sprites[1].setColor(1);
				sprites[1].drawTextBox(g, texts[104], 128 - iextB2, iexty2,88,
					-1, -1, Graphics.HCENTER|Graphics.VCENTER, 0, true);
			}
			break;

			case 5:
			{
				drawStatus(g);
				int iextB2, iexty2;
				// Case 5 plays the second half of curveTable, from index 24. Once the index would
				// reach the end, it holds the last pair, which puts y at 100 - 160 = -60.
				if ((curveTable.length >> 1) + animFrame * 2 <
					curveTable.length - 1)
				{
					iextB2 = 64 + curveTable[(curveTable.length >> 1) + animFrame * 2];
					iexty2 = 100 + curveTable[(curveTable.length >> 1) + animFrame * 2 + 1];
				} else {
					iextB2 = 64 + curveTable[curveTable.length - 2];
					iexty2 = 100 + curveTable[curveTable.length - 1];
				}
				sprites[4].drawFrame(g, 4, 128 - iextB2, iexty2, 0,0,0);
				sprites[4].drawFrame(g, 5, iextB2, iexty2, 0,0,0);
				sprites[1].setColor(1);
				sprites[1].drawTextBox(g, texts[105], 128 - iextB2, iexty2,88,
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
				int iextA2 = 21 * animFrame;
				boolean paintText = false;
				if (iextA2 > 64) {
					iextA2 = 64;
					// blink once the text has slid in
					if ((animFrame % 4) < 2) {
						paintText = true;
					}
				}
				if (paintText) {
					sprites[1].setColor(paused ? 1 : 0);
					sprites[1].drawTextBox(g, texts[textIndex], iextA2, 80,88,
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
					sprites[1].setColor(1);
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
					sprites[1].drawText(g, "^1" + texts[96 + laneX - 5],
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
		
}

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

	public static int[] palette = { 836390, 16711680, 16765440, 255, 16494429,
			16777215, 16777215, 16777215, 16777215, 16777215 };
	public static int[] durations = { 25, 31, 13, 19 };
	public static int[] bitMasks = { 16388, 131328, 32784, 65600, 262176 };
	public static int cheatIndex;
	/** Ring buffer of eight queued screen actions. */
	public static int[] actionQueue;
	public static Graphics screenGraphics;
	public static final int levelIds[] = { 14, 15, 16, 17 };
	public static final int animOffsets[] = { 0, 0, 19, 0, 0, 0 };
	public static Sprite sprites[] = new Sprite[30];
	public static byte[][] tileData = new byte[7][];
	public static byte[][] imageData = new byte[7][];
	public static byte[][][] frameData = new byte[18][][];
	public static int[][] levelData3 = new int[9][];
	public static int inverted;
	public static boolean cheatToggle;
	public static int frameCount;
	public static int currentScreen;
	public static int inputPrev;
	public static boolean gcRequested;
	public static boolean inputFired;
	public static boolean cheatEnabled = false;
	public static int cheatSequence[];
	public static long frameStartMillis;
	public static long nextInputMs;
	public static long frameTimeMillis;
	public static long lastFrameMs;
	public static int currentPlayer;
	public static int lastMusic;
	public static int nextMusic;
	public static int keyA;
	public static int pressedKeys;
	public static int keyC;
	public static int heldKeys;
	public static int keyHeld;
	public static boolean forceRedraw;
	public static boolean drawDirty;
	public static boolean busyFlag;
	public static int mode3;
	public static int tick;
	public static boolean animating;
	static boolean exiting;
	public static boolean exitShown;
	public static boolean hasItemB;
	public static boolean confirmShown;
	public static boolean pendingUnlockA;
	public static int modeResult;
	public static int leftChoice;
	public static int state;
	public static int nextState;
	public static byte startLevel;
	public static int lives;
	public static int fontSize;
	public static boolean paused2;
	public static int[] state2;
	public static boolean[] flags;
	public static int bonusCount;
	public static int neighborTable[] = { 2, 2, 1, 5, 3, 3, 4, 0, 0, 0, 3, 5, 1,
			1, 4, 2, 3, 3, 5, 1, 3, 3, 0, 4 };
	public static boolean cacheReady;
	public static int lastHitX;
	public static byte[][] levelData2;
	public static int levelIndex2;
	public static int audioStateA;
	public static int audioStateB;
	public static boolean loadingPending;
	public static int[] menuItems;
	public static int[] itemFlags;
	public static String[] itemLabels;
	public static int cursorIndex;
	public static int itemCount;
	public static int scrollY;
	public static int cursorX;
	public static int cursorY;
	/** Horizontal shake offset for screen-shake effects. */
	public static int offsetX;
	/** Vertical shake offset for screen-shake effects. */
	public static int offsetY;
	public static int frameRate;
	static DataInputStream dataStream;
	static String fileNames[] = null;
	static int fileOffsets[] = null;
	/**
	 * Resource table, four ints per entry: type and loaded flag, zone mask,
	 * file index, offset in the file.
	 */
	static int keyDurations[] = null;
	static int readCursor = 0;
	static int currentFileIndex = 0;
	static int idleFrames = 0;
	static int autoSave = 0;
	static int lastSaveTick = 0;
	static int imageIndex = 0;
	static int pendingSaves = 0;
	static int animationIndex = 0;
	static int errorCount = 0;
	public static String[] texts;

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
		keyA = 0;
		keyC = 0;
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
		keyA = 0;
		keyC = 0;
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
		keyA = 0;
		keyC = 0;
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

	String errorText = "";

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
					((MIDlet) GloftBFWH.midlet).platformRequest(url);
					Thread.sleep(200);
				} catch (Exception e) {
				}
				// After handing the request to the platform, the game shuts down.
				exiting = true;
			}

		} while (!exiting);

		// Clear the display before destroying the MIDlet. With no MIDlet, the VM exits directly.
		if (GloftBFWH.midlet != null) {
			Display.getDisplay(GloftBFWH.midlet).setCurrent(null);
		}

		System.out.println("midlet_instance(run): " + GloftBFWH.midlet);

		if (GloftBFWH.midlet != null) {
			GloftBFWH.midlet.destroyApp(true);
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
		keyC = keyA = mapKeyCode(keyCode);
		if (cheatEnabled) {
			// A wrong key resets progress to the start. A full match toggles cheatToggle and
			// starts over.
			if (cheatSequence[cheatIndex] == keyA) {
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
		keyC |= mapKeyCode(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		keyHeld |= mapKeyCode(keyCode);
	}

	private void saveKeyState() {
		// Snapshot the keys before removing released ones, so a key pressed and released within
		// one frame is still seen for that frame.
		heldKeys = keyC;
		pressedKeys = keyA;
		if (keyHeld != 0)
			keyA = keyC &= ~keyHeld;
		keyHeld = 0;
	}

	private void clearHeldKeys() {
		// A press still present after the frame is consumed, so it counts only once.
		if ((pressedKeys & keyA) != 0)
			keyA = 0;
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
					(new String()).getClass().getResourceAsStream(fileName));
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

	static final void skipBytes(int i) throws Exception {
		// Reads at most 5120 bytes at a time to bound allocation. For example, 12000 is read as
		// 5120, 5120 and 1760.
		for (; i > 0; i -= 5120) {
			int j;
			if (i > 5120)
				j = 5120;
			else
				j = i;
			byte buffer[] = new byte[j];
			dataStream.read(buffer);
		}

	}

	static final byte readByte() throws Exception {
		return dataStream.readByte();
	}

	static final void readBytes(byte buffer[]) throws Exception {
		dataStream.read(buffer);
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
	static final boolean isEntrySkipped(int i, int j, boolean flag) {
		// Word 1 holds one bit per zone. When flag is set, word 2 must also have bit tick + 16.
		if ((keyDurations[i + 0] & 0x100) != 0
				&& ((keyDurations[i + 1] & 1 << j) == 0 || flag
						&& (keyDurations[i + 2] & 1 << tick + 16) == 0))
			return true;
		else
			return false;
	}

	/** True if the entry is not loaded yet but wanted in the given zone. */
	static final boolean isEntryVisible(int idx, int zoneIdx, boolean flag) {
		if ((keyDurations[idx + 0] & 0x100) == 0
				&& (keyDurations[idx + 1] & 1 << zoneIdx) != 0
				&& (!flag || (keyDurations[idx + 2] & 1 << tick + 16) != 0)) {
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

		int i = mode3;
		boolean flag = paused2;
		int k = tick;
		if (idleFrames == 0) {
			lastSaveTick = 0;
			imageIndex = 0;
			pendingSaves = 0;
			animationIndex = 0;
			errorCount = 0;
			int l = 0;
			while (l < readCursor) {
				int base = l * 4;
				// Type codes in the low byte of word 0 are: 0 starts a sprite group, 1 continues
				// it, and 2 to 5 index imageData, tileData, frameData and levelData3 in entry
				// order. Bit 0x100 marks an entry as loaded.
				if ((keyDurations[base + 0] & 0xff) == 0) {
					int i1 = 0;
					int k4 = l;
					do {
						if (isEntrySkipped(k4 * 4, i, flag)) {
							if (sprites[lastSaveTick] != null
									&& sprites[lastSaveTick].frames != null)
								sprites[lastSaveTick].frames[k4 - l] = null;
							keyDurations[k4 * 4 + 0] &= 0xff;
						} else if ((keyDurations[k4 * 4 + 1] & 1 << i) != 0
								&& (!flag || (keyDurations[base + 2] & 1 << k + 16) != 0))
							i1 |= 1 << k4 - l;
						k4++;
					} while (k4 < readCursor
							&& (keyDurations[k4 * 4 + 0] & 0xff) == 1);
					if (sprites[lastSaveTick] != null && i1 == 0)
						sprites[lastSaveTick] = null;
					l = k4;
					lastSaveTick++;
					continue;
				}
				if ((keyDurations[base + 0] & 0xff) == 2) {
					if (isEntrySkipped(base, i, flag)) {
						imageData[imageIndex] = null;
						keyDurations[base + 0] &= 0xff;
					}
					l++;
					imageIndex++;
					continue;
				}
				if ((keyDurations[base + 0] & 0xff) == 3) {
					if (isEntrySkipped(base, i, flag)) {
						tileData[pendingSaves] = null;
						keyDurations[base + 0] &= 0xff;
					}
					l++;
					pendingSaves++;
					continue;
				}
				if ((keyDurations[base + 0] & 0xff) == 4) {
					if (isEntrySkipped(base, i, flag)) {
						frameData[animationIndex] = null;
						keyDurations[base + 0] &= 0xff;
					}
					l++;
					animationIndex++;
					continue;
				}
				if ((keyDurations[base + 0] & 0xff) == 5) {
					if (isEntrySkipped(base, i, flag)) {
						levelData3[errorCount] = null;
						keyDurations[base + 0] &= 0xff;
					}
					l++;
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
		int l1;
		// Start from the entry saved by the previous call. Leaving the loop as soon as one section
		// is loaded spreads loading over many frames.
		boolean flag1 = (l1 = idleFrames - 1) < readCursor;
		while (flag1) {
			int base = l1 * 4;
			if ((keyDurations[base + 0] & 0xff) == 0) {
				int j1 = 0;
				int j2 = 0;
				int j4 = l1;
				do {
					if (isEntryVisible(j4 * 4, i, flag)) {
						j2 |= 1 << j4 - l1;
						keyDurations[j4 * 4 + 0] |= 0x100;
					}
					if ((keyDurations[j4 * 4 + 1] & 1 << i) != 0)
						j1 |= 1 << j4 - l1;
					j4++;
				} while (j4 < readCursor
						&& (keyDurations[j4 * 4 + 0] & 0xff) == 1);
				if (j2 != 0) {
					loadSection(l1, j1, j4);
					flag1 = false;
				}
				l1 = j4;
				lastSaveTick++;
			} else {
				if (isEntryVisible(base, i, flag)) {
					loadSection(l1, 0, l1 + 1);
					keyDurations[base + 0] |= 0x100;
					flag1 = false;
				}
				l1++;
				if ((keyDurations[base + 0] & 0xff) == 2)
					imageIndex++;
				else if ((keyDurations[base + 0] & 0xff) == 3)
					pendingSaves++;
				else if ((keyDurations[base + 0] & 0xff) == 4)
					animationIndex++;
				else if ((keyDurations[base + 0] & 0xff) == 5)
					errorCount++;
			}
			if (l1 >= readCursor)
				flag1 = false;
		}

		if (l1 < readCursor) {
			// Adding one keeps idleFrames above zero, so the free pass does not run again.
			idleFrames = l1 + 1;
			return false;
		} else {
			// currentFileIndex becomes -1 here, so the next load reopens its file.
			resetStream();
			loadingPending = false;
			return true;
		}
	}

	static final void loadSection(int i, int j, int id) {
		boolean flag = false;
		// The length runs to the next entry's offset, or to fileOffsets of this file when this is
		// the last entry or the next offset is 0. For example, offsets 100 and 340 give 240 bytes.
		if (id == readCursor || keyDurations[id * 4 + 3] == 0)
			flag = true;
		int k;
		if (flag)
			k = fileOffsets[keyDurations[i * 4 + 2] & 0xffff]
					- keyDurations[i * 4 + 3];
		else
			k = keyDurations[id * 4 + 3] - keyDurations[i * 4 + 3];
		try {
			if ((keyDurations[i * 4 + 2] & 0xffff) != currentFileIndex) {
				currentFileIndex = keyDurations[i * 4 + 2] & 0xffff;
				openResource((new StringBuffer()).append("/")
						.append(fileNames[currentFileIndex]).toString());
				// autoSave is the read position in the open file, so it restarts at 0 on each new
				// file.
				autoSave = 0;
			}
			if ((keyDurations[i * 4 + 0] & 0xff) == 0) {
				if (sprites[lastSaveTick] != null)
					sprites[lastSaveTick] = null;
				sprites[lastSaveTick] = new Sprite();
				sprites[lastSaveTick].load(
						readChunk(keyDurations[i * 4 + 3], k), 0);
				for (int l = 0; l < sprites[lastSaveTick].partCount; l++)
					if (5 != mode3 || lastSaveTick != 28 || leftChoice == l
							|| modeResult == l)
						if ((j & 1 << l) != 0)
							sprites[lastSaveTick].setPart(l, 0, -1, -1);

				sprites[lastSaveTick].finish();
			} else if ((keyDurations[i * 4 + 0] & 0xff) == 2)
				imageData[imageIndex] = readChunk(keyDurations[i * 4 + 3], k);
			else if ((keyDurations[i * 4 + 0] & 0xff) == 3)
				tileData[pendingSaves] = readChunk(keyDurations[i * 4 + 3], k);
			else if ((keyDurations[i * 4 + 0] & 0xff) == 4) {
				int i1 = 0;
				byte data[] = readChunk(keyDurations[i * 4 + 3], k);
				// Frame block layout: one count byte, then for each frame a two-byte big-endian
				// length and its bytes. For example, 02 00 03 starts two frames, the first 3 bytes
				// long.
				frameData[animationIndex] = new byte[data[i1++]][];
				for (int k1 = 0; k1 < frameData[animationIndex].length; k1++) {
					frameData[animationIndex][k1] = new byte[((data[i1++] & 0xff) << 8)
							+ (data[i1++] & 0xff)];
					System.arraycopy(data, i1,
							frameData[animationIndex][k1], 0,
							frameData[animationIndex][k1].length);
					i1 += frameData[animationIndex][k1].length;
				}

			} else if ((keyDurations[i * 4 + 0] & 0xff) == 5) {
				int j1 = 0;
				byte chunk[] = readChunk(keyDurations[i * 4 + 3], k);
				// This block is little-endian, unlike frame blocks. A two-byte count comes first,
				// then four bytes per int. For example, 03 00 gives 3 ints.
				int l1 = chunk[j1++] & 0xff | (chunk[j1++] & 0xff) << 8;
				levelData3[errorCount] = new int[l1];
				for (int i2 = 0; i2 < l1; i2++)
					levelData3[errorCount][i2] = (chunk[j1++] & 0xff)
							| (chunk[j1++] & 0xff) << 8
							| (chunk[j1++] & 0xff) << 16
							| (chunk[j1++] & 0xff) << 24;

			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/** Skips forward to the given position in the open file and reads length bytes. */
	static final byte[] readChunk(int position, int length) throws Exception {
		// Streams only move forward. Entries of one file must be loaded in increasing offset
		// order, because a position behind autoSave is not sought back to.
		int i1 = position - autoSave;
		if (i1 > 0) {
			skipBytes(i1);
			autoSave += i1;
		}
		byte buffer[] = new byte[length];
		readBytes(buffer);
		autoSave += length;
		return buffer;
	}

}

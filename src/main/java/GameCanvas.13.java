import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Screen handlers share all state through static fields. Each run method takes cmd 0 to set up, 1
 * to step on input, 2 to draw and 3 to leave, as dispatchScreen passes it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Random random = new Random();
    public static int[] palette = { 834088 + 2302, 0xff0000, 16765440, 0xff, 16494429, 0xffffff, 0xffffff,
            0xffffff, 0xffffff, 0xffffff, };
    public static int[] durations = { 25, 31, 13, 19, };
    public static int[] bitMasks = { 0x4004, 0x20100, 0x8010, 0x10040, 0x40020, };
    public static int focusIndex = -1;
    public static int subMode = 0;
    public static byte[][] levelData2;
    public static Sprite[] sprites = new Sprite[30];
    public static byte[][] imageData = new byte[7][];
    public static int[][] levelData3 = new int[9][];
    public static int mode3;
    public static int tick;
    public static boolean paused2;
    public static int mode4;
    public static boolean running = true;
    public static boolean cheatEnabled = false;
    public static int counter;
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
    /**
     * One required vote total per stage, indexed by stage 0..5. A stage counts as passed only when
     * anchorX reaches its entry.
     */
    public static final int[] scoreThresholds = { 200000, 250000, 300000, 350000, 400000, 500000, };
    public static int currentStage;
    public static byte levelCode;
    public static int stageIndex;
    public static int totalScore = 0;
    public static int score2 = 0;
    public static int anchorX = 0;
    public static int anchorY = 0;
    /**
     * Last stageIndex of each stage. Stage s has sub-levels 0..maxLevels[s], and the last one
     * reads codeTable2 instead of codeTable.
     */
    public static int[] maxLevels = { 2, 2, 2, 2, 2, 2, };
    /**
     * Two entries per stage, one per non-final sub-level, so its length must equal the sum of
     * maxLevels. The same flat index, times three, selects a row of codeTable.
     */
    public static int[] cellWidths = { 7, 5, 6, 7, 5, 6, 7, 6, 6, 5, 7, 6, };
    public static byte[] codeTable = { 1, 2, 3, 1, 2, 3, 1, 2, 3, 4, 5, 6, 4, 5, 6, 4, 5, 6, 4, 5, 6, 7, 8, 9, 1, 2, 3,
            7, 8, 9, 7, 8, 9, 7, 8, 9, };
    public static byte[] codeTable2 = { 1, 2, 3, 2, 3, 4, 3, 4, 5, 4, 5, 6, 6, 7, 8, 7, 8, 9, };
    public static int inLevel;
    public static int cursor;
    /**
     * Four neighbours per stage for the six grid cells. Offset 0 goes with mask 0x4004, 1 with
     * 0x20100, 2 with 0x8010 and 3 with 0x10040.
     */
    public static int[] neighborTable = { 2, 2, 1, 5, 3, 3, 4, 0, 0, 0, 3, 5, 1, 1, 4, 2, 3, 3, 5, 1, 3, 3, 0, 4, };
    public static int audioStateA;
    public static int audioStateB;
    public static int[] menuItems;
    public static String[] itemLabels;
    public static int cursorIndex;
    public static int lastHitX;
    public static int pauseTimer;
    public static long lastTimeMs;
    public static byte startLevel;
    public static int previousState;
    public static int state;
    public static int countdown;
    public static int animFrame;
    public static int laneX;
    public static int cellV;
    public static int optionA;
    public static int mode;
    public static byte pressCount;
    public static int animFrame2;
    public static boolean animating;
    public static boolean resumeFlag;
    public static byte flagA;
    public static byte[] countersA;
    public static byte lastDifficulty;
    public static boolean bonusPending;
    public static int heartCount;
    public static boolean showResult;
    public static boolean doubleScore;
    public static boolean showOverlay;
    public static boolean helpShown;
    public static Graphics screenGraphics;
    public static int frameCount;
    public static int currentScreen;
    public static int[] actionQueue;
    public static int keyA;
    public static int pressedKeys;
    public static int keyC;
    public static int heldKeys;
    public static boolean forceRedraw;
    public static String[] texts;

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
                        countdown = 3000;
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
                    countdown -= (int) (now - lastTimeMs);
                    if (countdown < 0) {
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
                        countdown = 1000;
                        state = 3;
                    }
                    resumeFlag = false;
                }
                break;
            case 1:
            case 2:
                // Masking with 0x7fffffff keeps the value non-negative, so % 2 gives 0 or 1. The
                // same applies to the % 3 picks below, which give 0..2.
                int snd = (random.nextInt() & 0x7fffffff) % 2 + 0;
                if (state == 1) {
                    snd = snd == 1 ? 1 : 1;
                } else {
                    snd = snd == 1 ? 1 : 1;
                }
                playSound(snd, 0);
                animFrame = 0;
                state = 13;
                if (paused) {
                    if (isPlayingLevel()) {
                        animFrame2 = 81;
                    } else {
                        animFrame2 = 72 + ((random.nextInt() & 0x7fffffff) % 3 + 0);
                    }
                } else if (finished) {
                    if (pressCount == 1) {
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
                    countdown = 800;
                    state = 5;
                }
                break;
            case 5:
                now = System.currentTimeMillis();
                countdown -= (int) (now - lastTimeMs);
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
                        if (pressCount < 5) {
                            pressCount++;
                            state = 14;
                        } else {
                            startLevel++;
                            countdown = 1000;
                            state = 3;
                        }
                    } else {
                        // Each pass through this branch spends one pressCount. At zero, state 15
                        // opens the two-item menu instead of the results.
                        pressCount--;
                        state = 15;
                    }
                }
                break;
            case 14:
            case 15:
                if (state == 15 && pressCount == 0) {
                    state = 16;
                    animating = true;
                    initMenu(-1, 1, 0);
                    addItem(texts[35], 0, true);
                    addItem(texts[36], 1, true);
                    setSelection(0, -1);
                    // Key state is cleared so the press that ended the animation is not read as a
                    // menu choice on the next tick.
                    keyA = 0;
                    keyC = 0;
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
                            setSelection(laneX, cellMark);
                        } else {
                            setSelection(laneX, startLevel);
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
                keyA = 0;
                keyC = 0;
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
                                setSelection(counter + 5, cellMark);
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
                                    if (score2 > enemyY[combo * 4 + cellV]) {
                                        enemyY[combo * 4 + cellV] = score2;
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
                        if (mode == -1 && Settings.running) {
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
            updateScene();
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
                    sprites[1].setFrame(0);
                    if (difficulty == 0) {
                        if (showResult) {
                            sprites[1].setFrame(0);
                            sprites[1].drawText(screenGraphics, texts[92], 64, 50, 3);
                            sprites[1].drawText(screenGraphics, texts[96 + heartCount], 64, 70, 3);
                            sprites[1].drawText(screenGraphics, texts[93], 64, 90, 3);
                        } else {
                            sprites[5].drawTile(screenGraphics, 1, 15, 35, 0, 0, 0);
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
                                        sprites[1].setFrame(1);
                                        sprites[1].drawText(screenGraphics, " X " + formatWithSeparator(shownVotes, 3, ","), 98, 78,
                                                10);
                                        sprites[1].setFrame(0);
                                        sprites[1].drawText(screenGraphics, texts[53 + currentStage], 5, 63, 6);
                                    }
                                }
                                // the counter rolls up over the first ticks
                                if (elapsedTicks < 20) {
                                    // Drawing starts after tick 5, so the factor runs from 0/15 at
                                    // tick 5 to 14/15 at tick 19. The full goal shows from tick
                                    // 20.
                                    score = score * (elapsedTicks - 5) / 15;
                                }
                                sprites[1].setFrame(1);
                                sprites[1].drawText(screenGraphics, " X " + formatWithSeparator(score, 3, ","), 98, 50,
                                        10);
                                sprites[1].setFrame(0);
                                sprites[1].drawText(screenGraphics, texts[113], 30, 35, 6);
                                sprites[1].setFrame(0);
                            }
                            drawLevelInfo(screenGraphics, 3, 110);
                        }
                    } else if (difficulty == 1) {
                        sprites[1].setFrame(0);
                        sprites[1].drawText(screenGraphics, texts[62], 64, 30, 3);
                        sprites[1].setFrame(1);
                        sprites[1].drawText(screenGraphics, formatWithSeparator(scoreThresholds[currentStage], 3, ","), 64, 40, 3);
                        sprites[1].setFrame(0);
                        sprites[1].drawText(screenGraphics, texts[63], 64, 60, 3);
                        sprites[1].setFrame(1);
                        sprites[1].drawText(screenGraphics, formatWithSeparator(anchorX, 3, ","), 64, 70, 3);
                        sprites[1].setFrame(0);
                        sprites[1].drawText(screenGraphics, texts[66], 64, 130, 3);
                        sprites[1].setFrame(1);
                        sprites[1].drawText(screenGraphics, formatWithSeparator(score2, 3, ","), 64, 140, 3);
                        sprites[1].setFrame(0);
                        String str;
                        if (helpShown) {
                            str = texts[64];
                        } else {
                            str = texts[65];
                        }
                        sprites[1].drawWrappedText(screenGraphics, str, 64, 100, 128, -1, -1, 3, 0, true);
                    } else if (difficulty == 3) {
                        sprites[1].setFrame(0);
                        sprites[1].drawWrappedText(screenGraphics, statusText, 64, 80, 118, -1, -1, 3, 0, true);
                    } else if (difficulty == 2) {
                        sprites[1].setFrame(0);
                        sprites[1].drawWrappedText(screenGraphics, texts[91], 64, 80, 128, -1, -1, 3, 0, true);
                    } else if (difficulty == 5) {
                        sprites[1].setFrame(0);
                        sprites[1].drawWrappedText(screenGraphics, texts[148], 64, 80, 118, -1, -1, 3, 0, true);
                    }
                    // The prompt blinks. It is hidden whenever bits 2 and 3 of frameCount are both
                    // clear, which is 4 frames out of every 16.
                    if ((frameCount & 0xc) != 0) {
                        sprites[2].drawText(screenGraphics, texts[134] + " 5", 64, 155, 3);
                    }
                }
                if (showOverlay) {
                    drawMessage(screenGraphics, texts[comboCount]);
                    sprites[2].setFrame(0);
                    sprites[2].drawWrappedText(screenGraphics, texts[100 + counter], 64, 90, 128, -1, -1, 3, 0, true);
                    if ((frameCount & 0xc) != 0) {
                        sprites[2].drawText(screenGraphics, texts[134] + " 5", 64, 155, 3);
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
                    setSelection(counter + 5, levelCode);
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
                        cellCodes[cellV * 6 + cursor] = 800000;
                        score2 = totalBestScore();
                        cursor++;
                    }
                }
            }

            keyA = 0;
            keyC = 0;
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
                    sprites[1].setFrame(lastHitX);
                    sprites[1].drawText(screenGraphics, itemLabels[cursor], 64, 110, 3);
                    if (countersA[cursor] == -2) {
                        sprites[2].drawText(screenGraphics, texts[190], 64, 120, 3);
                        // A locked stage shows the previous stage's threshold and name. This
                        // relies on stage 0 never being -2, because cursor - 1 would then be -1.
                        sprites[2].drawText(screenGraphics,
                                formatWithSeparator(scoreThresholds[cursor - 1], 3, ",") + " " + texts[191]
                                        + " " + texts[53 + cursor - 1],
                                64, 130, 3);
                    } else {
                        if (countersA[cursor] >= 1) {
                            sprites[2].drawText(screenGraphics, texts[192], 64, 120, 3);
                            sprites[2].drawText(screenGraphics,
                                    formatWithSeparator(mapCells[cellMark * 6 + cursor], 3,
                                            ",")
                                            + " " + texts[113],
                                    64, 130, 3);
                        } else {
                            sprites[2].drawText(screenGraphics, texts[192], 64, 120, 3);
                            sprites[2].drawText(screenGraphics, " -", 64, 130, 3);
                        }
                    }
                    sprites[2].drawText(screenGraphics, texts[66] + " " + formatWithSeparator(score2, 3, ","), 64, 140,
                            3);
                } else {
                    drawFrame(screenGraphics);
                    drawMessage(screenGraphics, texts[60]);
                    sprites[1].setFrame(0);
                    sprites[1].drawWrappedText(screenGraphics, texts[53 + currentStage], 64, 50, 108, -1, -1,
                            3, 0, true);
                    sprites[1].drawWrappedText(screenGraphics, texts[61], 64, 85, 108, -1, -1, 3, 0, true);
                    sprites[1].setFrame(1);
                    sprites[1].drawText(screenGraphics,
                            formatWithSeparator(scoreThresholds[currentStage], 3, ",") + " VOTES", 64, 100,
                            3);
                    // The hint shows on 10 of every 12 steps, because anchorY increases once per
                    // step.
                    if (anchorY % 12 > 1) {
                        sprites[2].drawText(screenGraphics, texts[150], 64, 150, 33);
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
            countersA[currentStage] = 1;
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
        sprites[10].drawTile(g, 0, 0, 20, 0, 0, 0);
        for (int i = 0; i < 6; i++) {
            if (i == cursor) {
                if ((countersA[i] == -2 ? 1 : 0) == 1) {
                    sprites[10].setFrame(0);
                } else {
                    if (isMenuState(cellV)) {
                        sprites[10].setFrame(3);
                    } else {
                        sprites[10].setFrame(1);
                    }
                }
                sprites[10].drawTile(g, 16 + i, 0, 20, 0, 0, 0);
                sprites[10].drawTile(g, 2 + i, 0, 20, 0, 0, 0);
            } else if ((countersA[i] == -2 ? 1 : 0) == 1) {
                sprites[10].setFrame(0);
                sprites[10].drawTile(g, 16 + i, 0, 20, 0, 0, 0);
                sprites[10].drawTile(g, 10 + i, 0, 20, 0, 0, 0);
            } else {
                if ((countersA[i] >= 1 ? 1 : 0) == 0) {
                    sprites[10].setFrame(0);
                } else {
                    if (isMenuState(cellV)) {
                        sprites[10].setFrame(4);
                    } else {
                        sprites[10].setFrame(2);
                    }
                }
                sprites[10].drawTile(g, 16 + i, 0, 20, 0, 0, 0);
            }
            sprites[10].setFrame(0);
        }
    }

    /**
     * Updates two best-score tables with six stages per row. cellCodes is keyed by cellV and is
     * always updated when beaten; mapCells is keyed by mark and decides the return value.
     */
    public static final boolean recordScore(int stage, int mark, int score) {
        if (score > cellCodes[cellV * 6 + stage]) {
            cellCodes[cellV * 6 + stage] = score;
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
            score += cellCodes[cellV * 6 + i];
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
            handlePhase(cmd);
        } else if (actionQueue[currentScreen] == 7) {
            runPhase(cmd);
        } else if (actionQueue[currentScreen] == 8) {
            dispatchPhase(cmd);
        } else if (actionQueue[currentScreen] == 0) {
            gameScreen(cmd);
        } else if (actionQueue[currentScreen] == 1) {
            splashScreen(cmd);
        } else if (actionQueue[currentScreen] == 2) {
            titleScreen(cmd);
        } else if (actionQueue[currentScreen] == 3) {
            messageScreen(cmd);
        } else if (actionQueue[currentScreen] == 62) {
            slotScreen(cmd);
        } else if (actionQueue[currentScreen] == 52) {
            storageScreen(cmd);
        } else if (actionQueue[currentScreen] == 53) {
            stepVoteMenu(cmd);
        } else if (actionQueue[currentScreen] == 54) {
            versionScreen(cmd);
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
}

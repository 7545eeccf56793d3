import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static Random random = new Random();
    /**
     * Entries 0 to 4 are note colors. Entries 5 to 9 are their flash color.
     */
    public static int[] COLORS = {836390, 16711680, 16765440, 255, 16494429, 16777215, 16777215, 16777215, 16777215,
            16777215};
    public static int[] PARTICLE_OFFSETS = {25, 31, 13, 19};
    public static int[] sideMasks = {16388, 131328, 32784, 65600, 262176};
    public static int selectedItem = -1;
    public static int scrollOffset = 0;
    public static byte[][] levelMap;
    public static int loadStage;
    public static final int[] levelIds = {14, 15, 16, 17};
    public static final int[] animOffsets = {0, 0, 19, 0, 0, 0};
    public static final int[] flagMasks = {16388, 131328, 32784, 65600, 262176};
    public static int spriteCount;
    public static Sprite[] sprites = new Sprite[30];
    public static byte[][] tiles = new byte[7][];
    public static byte[][] icons = new byte[7][];
    public static byte[][][] frames = new byte[18][][];
    public static int[][] levelInfo = new int[9][];
    public static int tickCount;
    public static boolean initLogo;
    public static int gameMode;
    public static boolean requestDraw = true;
    public static boolean requestStop = false;
    public static int newLevelState = 0;
    public static int lastKey;
    public static boolean mapDirty = false;
    public static int[] mapData;
    public static int[] mapFlags;
    public static int[] levelScores;
    public static int msgTime = 0;
    public static byte levelUnlocked;
    public static String msgText;
    public static boolean drawDoneMessage = false;
    public static int totalScore = 0;
    public static int totalStars = 0;
    public static int sessionStars = 0;
    public static byte levelIndex;
    public static int gameState;
    public static boolean altMode;
    public static boolean animating;
    public static int forcedResult;
    public static int cellWidth;
    public static int cellHeight;
    public static int initTicks;
    public static Graphics gScreen;
    public static int frameCount;
    public static boolean forceFullUpdate;
    public static int[] gameData;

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
                gameData[67 + slot * 8 + 1] = levelInfo[levelIndex][gameData[29] * 3 + 1];
                gameData[67 + slot * 8 + 3] = 130;
                gameData[67 + slot * 8 + 2] = levelInfo[levelIndex][gameData[29] * 3 + 1];
                // Masking the sign bit keeps the modulo non-negative, so the color is 0 to 4.
                gameData[67 + slot * 8 + 7] = (random.nextInt() & 0x7fffffff) % 5 + 0;
                int duration;
                if ((duration = levelInfo[levelIndex][gameData[29] * 3 + 2]) > 63) {
                    // Notes with a duration over 63 get a tail. Example: duration 300 and
                    // gameData[10] = 2 puts the tail end at 130 + 2 * 2 = 134.
                    gameData[67 + slot * 8 + 5] = gameData[67 + slot * 8 + 3] + gameData[10] * (duration / 150);
                    // PARTICLE_OFFSETS is indexed by direction, so note directions must be 0 to 3.
                    gameData[67 + slot * 8 + 6] = PARTICLE_OFFSETS[gameData[67 + slot * 8 + 1]];
                } else {
                    gameData[67 + slot * 8 + 6] = -1;
                }
                sprites[11].setFrame(15 + slot, (gameData[22] == 1 ? 5 : 0) + gameData[67 + slot * 8 + 7], true);
                break;
            }
            // While more notes remain, the next note's start time becomes the new threshold in
            // gameData[34]. After the last note, gameData[40] is instead set to a tick count for
            // that note to finish travelling.
            if (gameData[29] < gameData[32] - 1) {
                gameData[34] = levelInfo[levelIndex][(gameData[29] + 1) * 3];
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

    public static final int stepFor(int value) {
        int capped = value > 8 ? 8 : value;
        // The value is capped at 8, then integer division gives steps of 0, 2 or 4, doubled when
        // gameData[22] == 1. Example: 7 gives 2.
        return capped / 4 * 2 * (gameData[22] == 1 ? 2 : 1);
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
                        gScreen.setColor(16777215);
                    } else if (gameData[22] == 1) {
                        gScreen.setColor(1708900);
                    } else if (gameData[67 + slot * 8 + 0] == 3 && frameCount % 2 == 0) {
                        gScreen.setColor(COLORS[5 + gameData[67 + slot * 8 + 7]]);
                    } else {
                        gScreen.setColor(COLORS[gameData[67 + slot * 8 + 7]]);
                    }
                    // The tail rectangle is filled only when it starts left of the 128-pixel
                    // screen edge.
                    if (rectX < 128) {
                        gScreen.fillRect(rectX, rectY, rectWidth, rectHeight);
                    }
                    if (gameData[22] == 1 && frameCount % 2 == 0) {
                        sprites[11].drawFrame(gScreen, gameData[67 + slot * 8 + 6] + 5, tailX, tailY, 0, 0, 0);
                    } else if (gameData[22] == 1) {
                        sprites[11].drawFrame(gScreen, 48 + gameData[67 + slot * 8 + 1], tailX, tailY, 0, 0, 0);
                    } else if (gameData[67 + slot * 8 + 0] == 3 && frameCount % 2 == 0) {
                        sprites[11].drawFrame(gScreen, gameData[67 + slot * 8 + 6] + 5, tailX, tailY, 0, 0, 0);
                    } else {
                        sprites[11].drawFrame(gScreen, gameData[67 + slot * 8 + 6] + gameData[67 + slot * 8 + 7], tailX,
                                tailY, 0, 0, 0);
                    }
                }
                sprites[11].drawSlot(gScreen, 15 + slot, headX, headY, 0, 0, 0);
                sprites[11].animate(15 + slot, animating);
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
        sprites[gameData[62]].setFrame(0, animation, true);
    }

    // Phases: 0 init, 1 update, 2 paint, 8 result, 3 cleanup.
    public static final void handleLevel(int phase) {
        if (phase == 0) {
            // Layout: targets start at 47 (3 ints each), note slots at 67 (8 each), spawn points
            // at 947, jump positions at 953 (2 each), and actors at 969 (8 each, 13 fit in 1073).
            gameData = new int[1073];
            resetLevel(false);
            initMap(22, 23, levelMap, 4, gameData[3], gameData[4], gameData[1], gameData[2]);
            gameData[42] = -100;
            gameData[43] = -100;
            sprites[18].setFrame(1, 40, false);
            gameState = 7;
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
            if (gameState == 9) {
                if (gameData[0] == 0) {
                    updatePlayer();
                } else if (gameData[0] == 1) {
                    spawnMonster();
                    collectTargets();
                    updateMonsters();
                    updateBonuses();
                    checkCollisions();
                    updatePlayer();
                    updateEffects();
                    // All targets are collected. The level moves to sub-state 2 and rewrites tiles
                    // 83 to 85, 84 to 86, and 78 to -1.
                    if (gameData[11] == gameData[12]) {
                        gameData[0] = 2;
                        for (int row = 0; row < gameData[4]; row++) {
                            for (int column = 0; column < gameData[3]; column++) {
                                byte tile;
                                if ((tile = levelMap[0][4 + row * gameData[3] + column]) == 83) {
                                    levelMap[0][4 + row * gameData[3] + column] = 85;
                                } else if (tile == 84) {
                                    levelMap[0][4 + row * gameData[3] + column] = 86;
                                } else if (tile == 78) {
                                    levelMap[0][4 + row * gameData[3] + column] = -1;
                                }
                            }
                        }
                        sprites[18].setFrame(gameData[969 + gameData[34] * 8 + 7], 37, true);
                    }
                } else if (gameData[0] == 2) {
                    finishLevel(true);
                } else if (gameData[0] == 3 && sprites[18].isComplete(gameData[969 + gameData[34] * 8 + 7])) {
                    finishLevel(false);
                }
            }
            updateAnimations();
        }
        if (phase == 2) {
            if (gameState != 17 || forceFullUpdate) {
                Graphics screen = gScreen;
                int originX = 0;
                int originY = 0;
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
                drawMap(screen, offsetX, offsetY);
                drawTargets(screen, offsetX, offsetY);
                drawActors(screen, offsetX, offsetY);
                if (!sprites[18].isComplete(1)) {
                    sprites[18].drawSlot(gScreen, 1, gameData[31] + gameData[42] + offsetX,
                            gameData[32] + gameData[43] + offsetY, 0, 0, 0);
                    sprites[18].animate(1, animating);
                }
                screen.setColor(16510496);
                screen.fillRect(0, 147, 128, 13);
                sprites[1].setFontColor(0);
                sprites[1].drawString(gScreen, formatNumber(gameData[12], 3), 35, 154, 10);
                sprites[1].setFontColor(0);
                sprites[1].drawString(gScreen,
                        new StringBuffer().append(" / ").append(formatNumber(gameData[11], 3)).toString(), 35, 154, 6);
                for (int life = 0; life < gameData[27]; life++) {
                    sprites[20].drawFrame(screen, 22, 88 + life * 9, 155, 0, 0, 0);
                }
            }
            drawOverlay(gScreen);
        }
        if (phase == 8) {
            // Grading is checked from best to worst. A forcedResult of 1 or 2 then overrides it
            // and is reset to 0.
            if (gameData[12] == gameData[11] && gameData[44] >= 5) {
                showResult(10);
            } else if (gameData[12] == gameData[11] && gameData[44] >= 4) {
                showResult(9);
            } else if (gameData[12] == gameData[11] && gameData[44] >= 2) {
                showResult(8);
            } else if (gameData[12] == gameData[11]) {
                showResult(7);
            } else if (gameData[44] >= 1) {
                showResult(6);
            } else {
                showResult(5);
            }
            if (forcedResult == 1) {
                showResult(10);
            }
            if (forcedResult == 2) {
                showResult(5);
            }
            forcedResult = 0;
            // Running totals grow only in gameMode 0.
            if (gameMode == 0) {
                totalScore += levelScore();
                totalStars += levelStars();
                sessionStars += levelStars();
            }
        }
        if (phase == 3) {
            stopSounds();
            releaseResources();
            // After cleanup gameData is null, so phase 0 must run again before any other phase.
            gameData = null;
            levelMap = null;
        }
    }

    public static final void loadLevelMap() {
        levelMap = frames[0 + levelIndex];
        // The map header bytes are cell width, cell height, columns and rows. Tiles follow
        // row-major from index 4. Header bytes are signed, so values over 127 read negative.
        gameData[1] = levelMap[0][0];
        gameData[2] = levelMap[0][1];
        gameData[3] = levelMap[0][2];
        gameData[4] = levelMap[0][3];
        int column = 0;
        int row = 0;
        // Centers the map horizontally. Subtraction binds before the shift, so 6 cells of 16
        // pixels gives (128 - 96) >> 1 = 16. The result is negative when the map is wider than
        // 128.
        gameData[31] = 128 - gameData[1] * gameData[3] >> 1;
        gameData[32] = 0;
    }

    public static final void drawMap(Graphics graphics, int offsetX, int offsetY) {
        drawTiles(graphics, offsetX * -1 - gameData[31], offsetY * -1 + gameData[32]);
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
                if ((tile = levelMap[0][4 + row * gameData[3] + column]) == -1) {
                    // The start frame is staggered over 4 values by cell index.
                    int animation = 0 + (row * gameData[3] + column) % 4;
                    int x = column * gameData[1] + (gameData[1] >> 1);
                    int y = row * gameData[2] + (gameData[2] >> 1);
                    if (!isOccupied(x, y)) {
                        sprites[20].setFrame(8 + gameData[11], animation, true);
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
                    sprites[20].setFrame(8 + target, 4, false);
                    gameData[47 + target * 3 + 0] = 1;
                    gameData[12]++;
                    int column = gameData[47 + target * 3 + 1] / cellWidth;
                    int row = gameData[47 + target * 3 + 2] / cellHeight;
                    redraw(column, row, column + 1, row + 1);
                }
            } else if (gameData[47 + target * 3 + 0] == 1 && sprites[20].isComplete(8 + target)) {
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
        if (gameData[17]-- == 0 && (monster = findFreeMonster(4)) >= 0) {
            // Picks one of two spawn points, each stored as 3 ints with x at [1] and y at [2].
            int spawnPoint = (random.nextInt() & 0x7fffffff) % 2 + 0;
            gameData[969 + monster * 8 + 4] = gameData[947 + spawnPoint * 3 + 1];
            gameData[969 + monster * 8 + 5] = gameData[947 + spawnPoint * 3 + 2];
            gameData[969 + monster * 8 + 1] = 3;
            int spriteIndex = spriteForType(gameData[969 + monster * 8 + 2]);
            sprites[spriteIndex].setFrame(gameData[969 + monster * 8 + 7], 20, false);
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
        int event;
        // The player's current animation frame acts as its state. In altMode, frames 8 to 11 and
        // 33 shift by 12, so 8 to 11 become 20 to 23 and still move, while 33 becomes 45 and drops
        // out of the 32 to 36 reset range.
        if (((event = sprites[18].frameOf(gameData[969 + gameData[34] * 8 + 7])) >= 8 && event <= 11 || event == 33)
                && altMode) {
            event += 12;
        }
        boolean complete = sprites[18].isComplete(gameData[969 + gameData[34] * 8 + 7]);
        // In state 7, the player moves to the position indexed by gameData[40] when animation 38
        // ends. When 39 ends, it restores the saved animation and state and gets a 50-tick
        // cooldown.
        if (gameData[969 + gameData[34] * 8 + 1] == 7) {
            if (event == 38) {
                if (complete) {
                    gameData[969 + gameData[34] * 8 + 4] = gameData[953 + gameData[40] * 2 + 0];
                    gameData[969 + gameData[34] * 8 + 5] = gameData[953 + gameData[40] * 2 + 1];
                    sprites[18].setFrame(gameData[969 + gameData[34] * 8 + 7], 39, false);
                    return;
                }
            } else if (event == 39 && complete) {
                sprites[18].setFrame(gameData[969 + gameData[34] * 8 + 7], gameData[39], true);
                gameData[969 + gameData[34] * 8 + 1] = gameData[38];
                gameData[30] = 50;
                return;
            }
        } else if (checkPlayerCollision()) {
            if (complete) {
                tickCountdown();
                return;
            }
        } else if (gameData[969 + gameData[34] * 8 + 1] == 9) {
            if (complete) {
                tickCountdown();
                return;
            }
        } else if (gameData[969 + gameData[34] * 8 + 1] == 8) {
            if (complete) {
                tickCountdown();
                return;
            }
        } else {
            if (event >= 0 && event <= 23) {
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
                    int outcode = getOutcode(gameData[969 + gameData[34] * 8 + 4] / gameData[1],
                            gameData[969 + gameData[34] * 8 + 5] / gameData[2], false, false);
                    // A queued direction is applied only on a tile boundary, and only if its bit
                    // is in the cell's outcode. Directions are bit codes (1 up, 2 down, 4 left,
                    // anything else right), so the & test works.
                    if ((gameData[10] & outcode) != 0 && gameData[969 + gameData[34] * 8 + 3] != gameData[10]) {
                        gameData[969 + gameData[34] * 8 + 3] = gameData[10];
                        gameData[10] = 0;
                        snapEntities(true, 0);
                        sprites[18].setFrame(gameData[969 + gameData[34] * 8 + 7],
                                frameForDirection(event, gameData[969 + gameData[34] * 8 + 3]), true);
                    }
                }
                // When aligned and canMoveTo returns true, the player is snapped and not advanced
                // this tick. Otherwise it moves by speed in its current direction.
                if (alignedToTile && canMoveTo(gameData[969 + gameData[34] * 8 + 4] / gameData[1],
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
            } else if (event >= 32 && event <= 36) {
                if (complete) {
                    // Example: event 33 facing direction index 2 resets to frame 4 + 4 + 2 = 10.
                    sprites[18].setFrame(gameData[969 + gameData[34] * 8 + 7],
                            4 + (event - 32) * 4 + directionIndex(gameData[969 + gameData[34] * 8 + 3]), true);
                }
            } else if (event == 29) {
                if (gameData[10] != 0) {
                    gameData[969 + gameData[34] * 8 + 3] = gameData[10];
                    gameData[0] = 1;
                    sprites[18].setFrame(gameData[969 + gameData[34] * 8 + 7],
                            0 + directionIndex(gameData[969 + gameData[34] * 8 + 3]), true);
                    // This recursive call runs only once. The frame set just above is 0 to 3, so
                    // the second call takes the movement branch. That means gameData[30] and
                    // gameData[13] both drop twice on this tick.
                    updatePlayer();
                }
            } else if (event == 30 && complete) {
                sprites[18].setFrame(gameData[969 + gameData[34] * 8 + 7], 29, true);
            }
            if (gameData[18] != 4) {
                gameData[13]--;
            }
            // Only an exact zero switches the player to state 2.
            if (gameData[13] == 0) {
                gameData[969 + gameData[34] * 8 + 1] = 2;
                sprites[18].setFrame(gameData[969 + gameData[34] * 8 + 7],
                        0 + directionIndex(gameData[969 + gameData[34] * 8 + 3]), true);
            }
        }
    }
}

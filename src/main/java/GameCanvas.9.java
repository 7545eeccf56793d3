import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static Random random = new Random();
    public static int[] colors = {836390, 16711680, 16765440, 255, 16494429, 16777215, 16777215, 16777215, 16777215,
            16777215};
    public static int[] offsetTable = {25, 31, 13, 19};
    public static int[] keyMasks = {16388, 131328, 32784, 65600, 262176};
    public static int selectedIndex = -1;
    public static int stateCounter = 0;
    public static byte[][] mapData;
    public static final int[] CHARACTER_SPRITES = {14, 15, 16, 17};
    public static final int[] LAYER_OFFSETS = {0, 0, 19, 0, 0, 0};
    public static Sprite[] sprites = new Sprite[30];
    public static byte[][] tables = new byte[7][];
    public static int gameMode;
    public static int[] savedValues;
    public static boolean optionFlag;
    public static final int[] SCORE_THRESHOLDS = {200000, 250000, 300000, 350000, 400000, 500000};
    public static int statPoints;
    public static int primaryStat = 0;
    public static int secondaryStat = 0;
    public static int tertiaryStat = 0;
    public static int[] frameCounts = {7, 5, 6, 7, 5, 6, 7, 6, 6, 5, 7, 6};
    public static byte stageIndex;
    public static int gameState;
    public static boolean playerTeamFlag;
    public static int playerCharacter;
    public static int opponentCharacter;
    public static boolean animationFlag;
    public static int forcedGrade;
    public static long pauseDuration;
    public static final int[] alternateBackground;
    public static int roundsLeft;
    public static int displayedRound;
    public static Graphics canvasGraphics;
    public static int hintFlags;
    public static int keysPressed;
    public static int keysHeld;
    public static boolean forceRedraw;
    public static int[] matchState;
    public static boolean[] matchFlags;
    public static int offsetX;
    public static int offsetY;
    public static String[] strings;

    // Match logic: 0 = init, 1 = update, 2 = draw, 8 = award results, 3 = release.
    // Each stage has 17 bytes of settings in tables[6].
    public static final void handleMatch(int action) {
        // The actions are separate ifs on distinct values, so exactly one block runs per call.
        if (action == 0) {
            matchState = new int[68];
            matchFlags = new boolean[2];
            roundsLeft = 4;
            // Each stage owns a 17-byte row in tables[6], and & 255 reads each byte as 0..255.
            // tables[6] must hold at least 17 * (stageIndex + 1) bytes. The pairs 33/34, 35/36 and
            // 37/38 store a start and the start plus a length.
            matchState[33] = (tables[6][0 + 17 * stageIndex] & 255);
            matchState[34] = (matchState[33] + (tables[6][1 + 17 * stageIndex] & 255));
            matchState[35] = (tables[6][2 + 17 * stageIndex] & 255);
            matchState[36] = (matchState[35] + (tables[6][3 + 17 * stageIndex] & 255));
            matchState[37] = (tables[6][4 + 17 * stageIndex] & 255);
            matchState[38] = (matchState[37] + (tables[6][5 + 17 * stageIndex] & 255));
            matchState[60] = (tables[6][7 + 17 * stageIndex] & 255);
            matchState[61] = (tables[6][8 + 17 * stageIndex] & 255);
            matchState[39] = (tables[6][6 + 17 * stageIndex] & 255);
            matchState[40] = (tables[6][9 + 17 * stageIndex] & 255);
            matchState[1] = 1;
            matchState[4] = 1;
            // The clock is truncated to int. Every elapsed time below is a difference of two
            // truncated values, which stays correct across wraparound as long as the interval is
            // under about 24 days.
            matchState[9] = ((int) System.currentTimeMillis());
            matchState[19] = 0;
            matchState[20] = 0;
            matchState[31] = playerCharacter;
            matchState[32] = opponentCharacter;
            matchState[64] = matchState[31];
            matchState[65] = matchState[32];
            matchState[29] = CHARACTER_SPRITES[matchState[31]];
            matchState[30] = CHARACTER_SPRITES[matchState[32]];
            setFighterAnimation(0, 0, true);
            setFighterAnimation(1, 0, true);
            sprites[11].setAnimation(7, 15, true);
            sprites[11].setAnimation(8, 4, true);
            gameState = 7;
            pauseDuration = 0L;
        }
        if (action == 1) {
            if (gameState == 9 || gameState == 7) {
                switch (matchState[4]) {
                    case 1:
                        matchState[5] = 1;
                        displayedRound = matchState[5];
                        matchState[6] = 100;
                        matchState[7] = 100;
                        matchState[45] = 100;
                        matchState[46] = 100;
                        matchState[47] = 0;
                        matchState[48] = 0;
                        matchState[2] = 1;
                        matchState[3] = 1;
                        // 30999 rather than 30000 makes [8] / 1000 show 30 for the whole first
                        // second.
                        matchState[8] = 30999;
                        matchState[12] = 1000;
                        matchState[11] = 0;
                        matchState[42] = 2;
                        matchState[43] = 0;
                        matchState[4] = 2;
                        matchState[9] = (int) System.currentTimeMillis();
                        matchState[53] = 0;
                        matchState[54] = 0;
                        matchState[55] = 0;
                        matchState[56] = 0;
                        matchState[57] = 0;
                        playSound(4, 0);
                        break;
                    case 2: {
                        int elapsed = (int) System.currentTimeMillis() - matchState[9];
                        matchState[42] = 2;
                        // After 4500 ms, [57] becomes non-zero, and the draw step then shows
                        // nameText instead of introText.
                        if (elapsed > 4500) {
                            matchState[57]++;
                        }
                        // 0x20 | 0x40000 equals keyMasks[4], so either key of that pair skips the
                        // rest of the 8000 ms wait.
                        if (elapsed <= 8000 && (keysPressed & 0x20) == 0 && (keysPressed & 0x40000) == 0) {
                            break;
                        }
                        matchState[4] = 4;
                        matchState[42] = 2;
                        matchState[57] = 0;
                        matchState[9] = (int) System.currentTimeMillis();
                        playSound(4, 0);
                        break;
                    }
                    case 4: {
                        int elapsed = (int) System.currentTimeMillis() - matchState[9];
                        matchState[42] = 2;
                        if (elapsed > 4000) {
                            matchState[57]++;
                        }
                        if (elapsed <= 8000 && (keysPressed & 0x20) == 0 && (keysPressed & 0x40000) == 0) {
                            break;
                        }
                        matchState[4] = 8;
                        matchState[42] = -64;
                        matchState[57] = 0;
                        matchState[9] = (int) System.currentTimeMillis();
                        stopSound();
                        playSound(6, 1);
                        break;
                    }
                    case 8:
                        matchState[2] = 1;
                        matchState[3] = 1;
                        matchState[63] = 0;
                        matchState[66] = 0;
                        matchState[67] = 0;
                        setFighterAnimation(0, 0, true);
                        setFighterAnimation(1, 0, true);
                        // [42] climbs from -64 by 21 per update and reaches the 64 cap on the
                        // seventh update (-64, -43, -22, -1, 20, 41, 62, then 83 capped). [0] is
                        // refreshed until then, so the 1500 ms wait only starts once the banner
                        // has finished sliding.
                        matchState[42] += 21;
                        matchState[10] = ((int) System.currentTimeMillis());
                        if (matchState[42] > 64) {
                            matchState[42] = 64;
                        } else {
                            matchState[0] = matchState[10];
                        }
                        // The phase moves on only after 1500 ms at the capped banner position.
                        if ((matchState[10] - matchState[0]) >= 1500) {
                            matchState[12] = 1000;
                            matchState[11] = 0;
                            matchState[4] = 16;
                            matchState[13] = 0;
                            matchState[9] = matchState[10];
                            // Both values are topped up by 35 and both [45] and [46] by 70 at
                            // round start, each capped at 100.
                            matchState[7] = ((100) < (matchState[7] + 35) ? (100) : (matchState[7] + 35));
                            matchState[6] = ((100) < (matchState[6] + 35) ? (100) : (matchState[6] + 35));
                            matchState[46] = ((100) < (matchState[46] + 70) ? (100) : (matchState[46] + 70));
                            matchState[45] = ((100) < (matchState[45] + 70) ? (100) : (matchState[45] + 70));
                            matchState[47] = 0;
                            matchState[48] = 0;
                        }
                        break;
                    case 16: {
                        matchState[10] = ((int) System.currentTimeMillis());
                        int elapsed;
                        if ((elapsed = matchState[10] - matchState[9]) < 0)
                            elapsed = 0;
                        // While either side is in state 128, no time is charged to any timer this
                        // update.
                        if (matchState[2] == 128 || matchState[3] == 128)
                            elapsed = 0;
                        // elapsed is never negative here. So when pauseDuration is 0 the else
                        // branch cannot fire, and a pending pause is subtracted once and then
                        // cleared.
                        if (pauseDuration > 0L && elapsed >= pauseDuration) {
                            elapsed = (int) (elapsed - pauseDuration);
                            pauseDuration = 0L;
                        } else if (elapsed < pauseDuration) {
                            elapsed = 100;
                        }
                        matchState[8] -= elapsed;
                        matchState[12] -= elapsed;
                        matchState[14] -= elapsed;
                        matchState[15] -= elapsed;
                        if (matchState[14] <= 0) {
                            matchState[14] = 0;
                        }
                        if (matchState[15] <= 0) {
                            matchState[15] = 0;
                        }
                        matchState[17] -= elapsed;
                        matchState[16] -= elapsed;
                        if (matchState[17] <= 0) {
                            matchState[17] = 0;
                        }
                        if (matchState[16] <= 0) {
                            matchState[16] = 0;
                        }
                        matchState[9] = matchState[10];
                        // Bits in 0x3c00 are ignored, so holding only those keys clears [13]
                        // completely. 0x4004 and 0x20100 match keyMasks[0] and keyMasks[1]; each
                        // pair is dropped from [13] only once neither of its keys is held.
                        if ((keysHeld & ~0x3c00) == 0) {
                            matchState[13] = 0;
                        } else {
                            if ((keysHeld & 0x4004) == 0) {
                                matchState[13] &= (~0x4004);
                            }
                            if ((keysHeld & 0x20100) == 0) {
                                matchState[13] &= (~0x20100);
                            }
                        }
                        matchState[67]--;
                        updatePlayerState();
                        updateOpponentState();
                        if (matchState[12] <= 0) {
                            matchState[12] = 0;
                            matchState[11] = 0;
                        }
                        if (matchState[8] <= 0) {
                            matchState[8] = 0;
                            // After four rounds the match goes to the 2048 result wait. [24] is 0
                            // only if [6] is strictly greater than [7], so a tie sets it to 1.
                            if (++matchState[5] > 4) {
                                matchState[4] = 2048;
                                matchState[0] = ((int) System.currentTimeMillis());
                                matchState[24] = (matchState[6] > matchState[7] ? 0 : 1);
                            } else {
                                matchState[4] = 1024;
                                matchState[8] = 30999;
                            }
                        }
                        // The parity of the update counter [1] makes [45] and [46] regain 1 point
                        // every second update, capped at 100.
                        if (matchState[1] % 2 == 0) {
                            matchState[45] = ((100) < (matchState[45] + 1) ? (100) : (matchState[45] + 1));
                            matchState[46] = ((100) < (matchState[46] + 1) ? (100) : (matchState[46] + 1));
                        }
                        if (matchState[45] >= 30 && matchState[47] == 1 && matchState[2] == 1) {
                            matchState[47] = 0;
                            setFighterAnimation(0, 0, true);
                        }
                        if (matchState[46] >= 30 && matchState[48] == 1 && matchState[3] == 1) {
                            matchState[48] = 0;
                            setFighterAnimation(1, 0, true);
                        }
                        if (matchState[6] > 0 && matchState[7] > 0) {
                            break;
                        }
                        // [7] is tested first, so if both values reach 0 in the same update, [24]
                        // is set to 0.
                        if (matchState[7] <= 0) {
                            matchState[24] = 0;
                            setFighterAnimation(0, 0, true);
                            matchState[20]++;
                            // [4] stays 16 here until roundsLeft reaches 0. While [7] stays at or
                            // below 0, this branch runs again on later updates and decrements
                            // roundsLeft each time.
                            if (matchState[20] >= 3) {
                                roundsLeft--;
                                if (roundsLeft <= 0) {
                                    matchState[4] = 256;
                                }
                                break;
                            }
                            matchState[4] = 32;
                            if ((((random.nextInt()) & 0x7fffffff) % 100 + 1) <= matchState[40]) {
                                matchState[41] = ((random.nextInt()) & 0x7fffffff)
                                        % ((2 > (99 - matchState[40]) / 10 + 1 ? 2 : (99 - matchState[40]) / 10 + 1) - 2 + 1) + 2;
                                break;
                            }
                            matchState[41] = 16;
                            break;
                        }
                        matchState[24] = 1;
                        setFighterAnimation(1, 0, true);
                        matchState[19]++;
                        if (matchState[19] >= 3) {
                            roundsLeft--;
                            if (roundsLeft <= 0) {
                                matchState[4] = 256;
                            }
                            break;
                        }
                        matchState[4] = 32;
                        // The value is (100 - min(90, byte 10)) / 10, so it lies in 1..10.
                        // Example: byte 10 = 45 gives 55 / 10 = 5. A byte of 90 or more always
                        // gives 1.
                        matchState[41] = (100 - ((90 < (tables[6][10 + 17 * stageIndex] & 255)) ? (90) : (tables[6][10 + 17 * stageIndex] & 255))) / 10;
                        break;
                    }
                    case 32:
                        if (matchState[24] == 0) {
                            matchState[2] = 1;
                            setFighterAnimation(1, 16, true);
                        } else {
                            setFighterAnimation(0, 16, true);
                            matchState[3] = 1;
                        }
                        sprites[11].setAnimation(8, 4, true);
                        matchState[21] = 0;
                        matchState[22] = 0;
                        matchState[23] = 0;
                        matchState[28] = 0;
                        matchState[4] = 128;
                        matchState[9] = ((int) System.currentTimeMillis());
                        matchState[27] = 0;
                        break;
                    case 128: {
                        matchState[10] = ((int) System.currentTimeMillis());
                        // The clock difference is clamped to 0 when negative. Unlike state 16,
                        // there is no fixed step while a pause is pending.
                        int elapsed = matchState[10] - matchState[9] < 0 ? 0 : matchState[10] - matchState[9];
                        if (pauseDuration > 0L && elapsed >= pauseDuration) {
                            elapsed = (int) (elapsed - pauseDuration);
                            pauseDuration = 0L;
                        }
                        matchState[21] += elapsed;
                        matchState[12] -= elapsed;
                        matchState[9] = matchState[10];
                        updateEffectSprite();
                        if (matchState[23] >= matchState[41] && matchState[27] > 0) {
                            matchState[27] = 0;
                            matchState[7] = ((100) < (matchState[7] + 35) ? (100) : (matchState[7] + 35));
                            matchState[6] = ((100) < (matchState[6] + 35) ? (100) : (matchState[6] + 35));
                            matchState[46] = ((100) < (matchState[46] + 70) ? (100) : (matchState[46] + 70));
                            matchState[45] = ((100) < (matchState[45] + 70) ? (100) : (matchState[45] + 70));
                            matchState[47] = 0;
                            matchState[48] = 0;
                            matchState[12] = 1000;
                            matchState[11] = 0;
                            matchState[13] = 0;
                            matchState[0] = ((int) System.currentTimeMillis());
                            matchState[4] = 512;
                            matchState[2] = 1;
                            matchState[3] = 1;
                            setFighterAnimation(0, 0, true);
                            setFighterAnimation(1, 0, true);
                            if (matchState[24] == 0) {
                                matchState[40] -= 15;
                                if (matchState[40] < 0) {
                                    matchState[40] = 0;
                                }
                            }
                            break;
                        }
                        // More than 10 in [22] ends the bonus phase through state 256.
                        if (matchState[22] > 10) {
                            matchState[4] = 256;
                        }
                        break;
                    }
                    case 256:
                        matchState[0] = ((int) System.currentTimeMillis());
                        matchState[4] = 2048;
                        playSound(4, 0);
                        break;
                    case 512:
                        matchState[10] = ((int) System.currentTimeMillis());
                        // [9] is moved forward every update, so the 1500 ms wait is not later
                        // charged to the state-16 timers.
                        if ((matchState[10] - matchState[0]) >= 1500) {
                            matchState[4] = 16;
                        }
                        matchState[9] = matchState[10];
                        break;
                    case 1024:
                        matchState[4] = 8;
                        matchState[42] = -64;
                        playSound(6, 1);
                        break;
                    case 2048:
                        matchState[10] = ((int) System.currentTimeMillis());
                        // Results stay on screen for 7000 ms from [0] before startGame.
                        if ((matchState[10] - matchState[0]) >= 7000) {
                            matchState[4] = 4096;
                        }
                        break;
                    case 4096:
                        startGame(matchState[6] > matchState[7]);
                        break;
                    default:
                        break;
                }
            }
            // [1] counts every update call; its parity drives bar blinking and regeneration.
            matchState[1]++;
            updateEffects();
        }
        if (action == 2) {
            canvasGraphics.translate(offsetX, offsetY);
            if (gameState != 17 || forceRedraw) {
                Graphics g2 = canvasGraphics;
                // && binds tighter than ||. The first background is therefore drawn when neither
                // [2] nor [3] is 64 or 128, or whenever roundsLeft is below 4; otherwise
                // alternateBackground is used.
                if (matchState[2] != 64 && matchState[2] != 128 && matchState[3] != 64 && matchState[3] != 128 || roundsLeft < 4) {
                    g2.setColor(0);
                    g2.fillRect(0, 0, 128, 120);
                    g2.setColor(16700885);
                    g2.fillRect(0, 150, 128, 10);
                    g2.setColor(14084605);
                    g2.fillArc(-64, 80, 256, 80, 0, 360);
                    g2.setColor(16777215);
                    g2.drawArc(-64, 80, 256, 80, 0, 360);
                    sprites[12].drawFrame(g2, 0, 64, 80, 0, 0, 0);
                    drawBanner(g2, 21, 62, 16515115, 10420481, 5776661, 1, 1, 1);
                    drawBanner(g2, 21, 70, 16777215, 10332351, 7178930, 1, 1, 1);
                    drawBanner(g2, 21, 78, 3174895, 2050995, 3425906, 1, 1, 1);
                } else {
                    drawBackground(g2, alternateBackground);
                }
                if (matchState[58] != 0) {
                    canvasGraphics.translate(-matchState[58], 0);
                }
                // health bar frames
                g2.setColor(577568);
                g2.fillRect(1, 3, 40, 8);
                g2.setColor(14420273);
                g2.fillRect(2, 4, 38, 6);
                g2.setColor(577568);
                g2.fillRect(87, 3, 40, 8);
                g2.setColor(14420273);
                g2.fillRect(88, 4, 38, 6);
                sprites[1].drawString(g2, strings[115], 63, 7, 3);
                // Any of bits 1, 2 or 4 (the intro phases) hides the bars and the round label.
                if ((matchState[4] & 7) == 0) {
                    // Width is value * 38 / 100, and white covers the rest. Example: 50 gives 19
                    // px of bar and 19 px of white. Below 20, the white is skipped on odd updates,
                    // so the bar flashes.
                    if ((matchState[6] >= 20 || (matchState[1] & 1) == 0) && matchState[6] > 0) {
                        g2.setColor(16777215);
                        g2.fillRect(0 + matchState[6] * 38 / 100 + 2, 4, 38 - matchState[6] * 38 / 100, 6);
                    }
                    // [53] and [54] hold a recent loss, drawn next to the remaining bar for six
                    // draws (counter 0..5) and then cleared.
                    if (matchState[53] > 0 && matchState[6] > 0) {
                        if (matchState[55] <= 5) {
                            g2.setColor(16777028);
                            g2.fillRect(0 + matchState[6] * 38 / 100 + 2, 4, (matchState[53] * 38 / 100) + 1, 6);
                            matchState[55]++;
                        } else {
                            matchState[55] = 0;
                            matchState[53] = 0;
                        }
                    }
                    if (matchState[7] >= 20 || (matchState[1] & 1) == 0) {
                        int barWidth = matchState[7] * 38 / 100;
                        if (matchState[7] > 0) {
                            g2.setColor(16777215);
                            g2.fillRect(88, 4, 38 - barWidth, 6);
                        }
                    }
                    if (matchState[54] > 0 && matchState[7] > 0) {
                        if (matchState[56] <= 5) {
                            g2.setColor(16777028);
                            // The right bar is mirrored and fills toward x = 126, so the highlight
                            // starts at 126 minus the width of value plus loss.
                            g2.fillRect(126 - ((matchState[7] + matchState[54]) * 38 / 100), 4, (matchState[54] * 38 / 100) + 1, 6);
                            matchState[56]++;
                        } else {
                            matchState[56] = 0;
                            matchState[54] = 0;
                        }
                    }
                    if (matchState[7] <= 0) {
                        g2.setColor(16777215);
                        g2.fillRect(88, 4, 38, 6);
                    }
                    if (matchState[6] <= 0) {
                        g2.setColor(16777215);
                        g2.fillRect(2, 4, 38, 6);
                    }
                    if ((matchState[4] & 0xa0) == 0) {
                        sprites[1].setStyle(0);
                        // displayedRound is updated after drawing, so the label shows the new
                        // round one draw late.
                        sprites[1].drawString(g2, new StringBuffer().append(strings[135]).append(" ").append(displayedRound).toString(), 64, 144, 3);
                        displayedRound = matchState[5];
                    }
                }
                // 0x618 = 8 | 16 | 512 | 1024. The branches below test 0xa0 = 32 | 128, then 0x900
                // = 256 | 2048, then 6 = 2 | 4.
                if ((matchState[4] & 0x618) != 0) {
                    int opponentInFront;
                    // If [3] has any bit of 0x1f07, the [29] fighter is drawn after the [30]
                    // fighter so it appears on top; otherwise it is drawn first.
                    if ((opponentInFront = (matchState[3] & 0x1f07) != 0 ? 1 : 0) == 0) {
                        sprites[matchState[29]].drawLayer(g2, 2, 24 + matchState[50], 60, 0, 0, 0);
                        sprites[matchState[29]].updateLayer(2, animationFlag);
                        sprites[28].setStyle(matchState[64]);
                        sprites[28].drawLayer(g2, 0, 24 + matchState[50], 60, 0, 0, 0);
                        sprites[28].updateLayer(0, animationFlag);
                    }
                    if (matchState[58] != 0) {
                        g2.translate(matchState[58], 0);
                    }
                    sprites[matchState[30]].drawLayer(g2, 3, 104 + matchState[51], 60, 1, 0, 0);
                    sprites[matchState[30]].updateLayer(3, animationFlag);
                    sprites[28].setStyle(matchState[65]);
                    sprites[28].drawLayer(g2, 1, 104 + matchState[51], 60, 1, 0, 0);
                    sprites[28].updateLayer(1, animationFlag);
                    if (matchState[58] != 0) {
                        g2.translate(-matchState[58], 0);
                    }
                    if (opponentInFront != 0) {
                        sprites[matchState[29]].drawLayer(g2, 2, 24 + matchState[50], 60, 0, 0, 0);
                        sprites[matchState[29]].updateLayer(2, animationFlag);
                        sprites[28].setStyle(matchState[64]);
                        sprites[28].drawLayer(g2, 0, 24 + matchState[50], 60, 0, 0, 0);
                        sprites[28].updateLayer(0, animationFlag);
                    }
                    drawEffects(g2);
                    sprites[1].setStyle(1);
                    sprites[1].drawString(g2, Integer.toString(matchState[8] / 1000), 64, 153, 3);
                    if ((matchState[4] & 8) != 0) {
                        sprites[4].drawFrame(canvasGraphics, 4, 128 - matchState[42], 100, 0, 0, 0);
                        sprites[4].drawFrame(canvasGraphics, 5, matchState[42], 100, 0, 0, 0);
                        sprites[1].setStyle(0);
                        sprites[1].drawString(g2, new StringBuffer().append(strings[135]).append(" ").append(matchState[5]).toString(),
                                128 - matchState[42], 100, 3);
                    } else if ((matchState[4] & 0x200) != 0) {
                        sprites[1].setStyle(0);
                        sprites[1].drawString(g2, strings[139], 64, 100, 3);
                    }
                    if (matchFlags[0] && matchState[4] != 8 && (hintFlags & 4) == 0) {
                        sprites[1].setStyle(1);
                        // offsetY - -80 is offsetY + 80.
                        drawHint(canvasGraphics, new StringBuffer().append(strings[134]).append(" 0").toString(), 1, true, 50 + offsetX, offsetY - -80, 0,
                                128, 1);
                    }
                } else if ((matchState[4] & 0xa0) != 0) {
                    if (matchState[24] == 0) {
                        sprites[28].setStyle(matchState[64]);
                        sprites[matchState[29]].drawLayer(g2, 2, 24, 60, 0, 0, 0);
                        sprites[matchState[29]].updateLayer(2, animationFlag);
                        sprites[28].drawLayer(g2, 0, 24, 60, 0, 0, 0);
                        sprites[28].updateLayer(0, animationFlag);
                        sprites[28].setStyle(matchState[65]);
                        sprites[matchState[30]].drawLayer(g2, 3, 104, 68, 1, 0, 0);
                        sprites[matchState[30]].updateLayer(3, animationFlag);
                        sprites[28].drawLayer(g2, 1, 104, 68, 1, 0, 0);
                        sprites[28].updateLayer(1, animationFlag);
                    } else {
                        sprites[28].setStyle(matchState[65]);
                        sprites[matchState[30]].drawLayer(g2, 3, 104, 60, 1, 0, 0);
                        sprites[matchState[30]].updateLayer(3, animationFlag);
                        sprites[28].drawLayer(g2, 1, 104, 60, 1, 0, 0);
                        sprites[28].updateLayer(1, animationFlag);
                        sprites[28].setStyle(matchState[64]);
                        sprites[matchState[29]].drawLayer(g2, 2, 24, 68, 0, 0, 0);
                        sprites[matchState[29]].updateLayer(2, animationFlag);
                        sprites[28].drawLayer(g2, 0, 24, 68, 0, 0, 0);
                        sprites[28].updateLayer(0, animationFlag);
                    }
                    drawEffects(g2);
                    if (matchState[22] > 0 && matchState[12] > 0) {
                        sprites[29].drawFrame(g2, 0 + matchState[22] - 1, 64, 52, 0, 0, 0);
                    }
                    if ((matchState[4] & 0x80) != 0) {
                        drawBonusGame(g2);
                    }
                    if (matchState[24] == 1) {
                        if (matchState[4] == 128 && matchState[22] > 0 && (matchState[27] > 0 || sprites[11].getAnimation(8) != 4 && !sprites[11].isAnimationFinished(8))) {
                            sprites[12].drawFrame(g2, 1, 64, matchState[26], 0, 0, 0);
                            sprites[11].drawLayer(g2, 7, 64, 113, 0, 0, 0);
                            sprites[11].updateLayer(7, animationFlag);
                            sprites[11].drawLayer(g2, 8, matchState[25], matchState[26], 0, 0, 0);
                            sprites[11].updateLayer(8, animationFlag);
                        }
                        if (matchState[28] > 0) {
                            sprites[1].setStyle(matchState[44] == 112 ? 1 : 0);
                            sprites[1].drawString(g2, strings[matchState[44]], 31, 113 - matchState[28], 3);
                        }
                        // The label shows while ([25], [26]) lies in the 16 px square centred on
                        // (64, 113), where layer 7 is drawn.
                        if (matchState[25] >= 56 && matchState[25] <= 72 && matchState[26] >= 105 && matchState[26] <= 121) {
                            sprites[1].setStyle(0);
                            sprites[1].drawString(g2, strings[134], 64, 83, 3);
                        }
                    }
                } else if ((matchState[4] & 0x900) != 0) {
                    if (matchState[24] == 0) {
                        sprites[28].setStyle(matchState[64]);
                        sprites[matchState[29]].drawLayer(g2, 2, 38, 60, 0, 0, 0);
                        sprites[matchState[29]].updateLayer(2, animationFlag);
                        sprites[28].drawLayer(g2, 0, 38, 60, 0, 0, 0);
                        sprites[28].updateLayer(0, animationFlag);
                    } else {
                        sprites[28].setStyle(matchState[65]);
                        sprites[matchState[30]].drawLayer(g2, 3, 90, 60, 1, 0, 0);
                        sprites[matchState[30]].updateLayer(3, animationFlag);
                        sprites[28].drawLayer(g2, 1, 90, 60, 1, 0, 0);
                        sprites[28].updateLayer(1, animationFlag);
                    }
                    drawEffects(g2);
                    drawResultPanel(g2, 64, 100);
                    sprites[1].setStyle(0);
                    int messageIndex;
                    // Once either count reaches 3, message 136 replaces the 137/138 choice.
                    if (matchState[20] < 3 && matchState[19] < 3) {
                        if (matchState[22] > 10) {
                            messageIndex = 137;
                        } else {
                            messageIndex = 138;
                        }
                    } else {
                        messageIndex = 136;
                    }
                    sprites[1].setStyle(1);
                    sprites[1].drawString(g2, strings[messageIndex], 128 - matchState[42], 100, 3);
                } else if ((matchState[4] & 6) != 0) {
                    String introText;
                    String nameText;
                    if (matchState[4] == 2) {
                        sprites[28].setStyle(matchState[64]);
                        sprites[matchState[29]].drawLayer(g2, 2, 38, 60, 0, 0, 0);
                        sprites[matchState[29]].updateLayer(2, animationFlag);
                        sprites[28].drawLayer(g2, 0, 38, 60, 0, 0, 0);
                        sprites[28].updateLayer(0, animationFlag);
                        introText = new StringBuffer().append(strings[playerTeamFlag ? 144 : 145]).append(" ").append(strings[161 + matchState[31] * 6])
                                .append("").toString();
                        nameText = new StringBuffer().append(strings[140 + matchState[31]]).append("").toString();
                    } else {
                        sprites[28].setStyle(matchState[65]);
                        sprites[matchState[30]].drawLayer(g2, 3, 90, 60, 1, 0, 0);
                        sprites[matchState[30]].updateLayer(3, animationFlag);
                        sprites[28].drawLayer(g2, 1, 90, 60, 1, 0, 0);
                        sprites[28].updateLayer(1, animationFlag);
                        introText = new StringBuffer().append(strings[!playerTeamFlag ? 144 : 145]).append(" ").append(strings[161 + matchState[32] * 6])
                                .append("").toString();
                        nameText = new StringBuffer().append(strings[140 + matchState[32]]).append("").toString();
                    }
                    drawEffects(g2);
                    if (matchState[4] == 2) {
                        g2.setColor(playerTeamFlag ? 16766166 : 10405887);
                    } else {
                        g2.setColor(isTeamCharacter(matchState[32]) ? 16766166 : 10405887);
                    }
                    g2.fillRect(0, 114, 128, 36);
                    if (matchState[4] == 2) {
                        g2.setColor(playerTeamFlag ? 8851731 : 1250303);
                    } else {
                        g2.setColor(isTeamCharacter(matchState[32]) ? 8851731 : 1250303);
                    }
                    g2.fillRect(0, 112, 128, 2);
                    g2.fillRect(0, 150, 128, 2);
                    sprites[2].setStyle(0);
                    // textSpacing is static and is not restored here, so later drawString calls
                    // keep a spacing of 3.
                    Sprite.textSpacing = 3;
                    if (matchState[57] < 1) {
                        sprites[2].drawString(g2, introText, matchState[42], 131, 6);
                    } else {
                        sprites[2].drawString(g2, nameText, matchState[42], 131, 6);
                    }
                    // [43] records the line count of the text just drawn.
                    matchState[43] = Sprite.textLines;
                    if ((hintFlags & 8) == 0) {
                        drawHint(g2, strings[150], 1, true, 74, 110, 0, 60, 0);
                    }
                }
            }
            drawOverlay(canvasGraphics);
            canvasGraphics.translate(-offsetX, -offsetY);
            if (matchState[58] != 0) {
                canvasGraphics.translate(matchState[58], 0);
            }
        }
        // applyResult(7) is always applied first. A tie or loss ([6] <= [7]) gives 5. Otherwise,
        // the fewer seconds used against the byte 11..14 limits, the higher the grade, from 10
        // down to 6.
        if (action == 8) {
            applyResult(7);
            // [8] starts each round at 30999, so 30 - [8] / 1000 is the whole seconds used in the
            // current round, and each earlier round adds 30. Example: round 2 with 12500 ms left
            // gives 30 - 12 + 30 = 48.
            int secondsUsed = 30 - matchState[8] / 1000 + (matchState[5] - 1) * 30;
            if (matchState[6] <= matchState[7]) {
                applyResult(5);
            } else if (secondsUsed <= (tables[6][11 + 17 * stageIndex] & 255)) {
                applyResult(10);
            } else if (secondsUsed <= (tables[6][12 + 17 * stageIndex] & 255)) {
                applyResult(9);
            } else if (secondsUsed <= (tables[6][13 + 17 * stageIndex] & 255)) {
                applyResult(8);
            } else if (secondsUsed <= (tables[6][14 + 17 * stageIndex] & 255)) {
                applyResult(7);
            } else {
                applyResult(6);
            }
            // forcedGrade 1 or 2 adds one more grade on top of the earned one and is then reset,
            // so it affects a single result.
            if (forcedGrade == 1) {
                applyResult(10);
            }
            if (forcedGrade == 2) {
                applyResult(5);
            }
            forcedGrade = 0;
            if (gameMode == 0) {
                // Stat gains are doubled by << 1 and are applied only in gameMode 0.
                primaryStat += primaryStatGain() << 1;
                tertiaryStat += statGain() << 1;
                secondaryStat += statGain() << 1;
            }
        }
        if (action == 3) {
            // After release, actions 1, 2 and 8 index null arrays, so action 0 must run again
            // before them.
            matchState = null;
            matchFlags = null;
        }
    }

}

 
// end of GameCanvas.java

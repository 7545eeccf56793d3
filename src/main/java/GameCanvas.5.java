import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static Random random = new Random();

    public static int[] palette = new int[]{
        0x000CC326, 0x00FF0000, 0x00FFD200, 0x000000FF,
        0x00FBAF5D, 0x00FFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x00FFFFFF
    };

    public static int[] durations = new int[]{25, 31, 13, 19};

    public static int[] bitMasks = new int[]{0x4004, 0x20100, 0x8010, 0x10040, 0x40020};

    public static int focusIndex = -1;

    public static int frameCounter = 0;

    public static byte[][] levelData2;

    public static Sprite[] sprites = new Sprite[30];

    public static byte[][][] frameData = new byte[18][][];

    public static int[][] levelData3 = new int[9][];

    public static int mode3;

    public static int tick;
    public static boolean paused2;
    public static boolean loadingPending;

    public static boolean dirty2;

    public static int mode4;

    public static int[] cellCodes;

    public static int[] enemyY;

    public static int combo = 0;
    public static byte cellMark;
    public static String statusText;
    public static int difficulty;
    public static boolean altMode;
    public static boolean animating;

    public static int pressedKeys;
    /** Game state; 13 entity records of 8 ints each start at index 969. */
    public static int[] state2;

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
            int idx = (random.nextInt() & 0x7FFFFFFF) % (state2[26] - 1 - 0 + 1) + 0;
            // The first value of the lane pair selects the axis. A value of 0 crosses
            // horizontally, and anything else crosses vertically.
            if (state2[961 + (idx * 2) + 0] == 0) {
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
                state2[21] = (state2[2] >> 1) + (state2[2] * state2[961 + (idx * 2) + 1]);
            } else {
                if ((random.nextInt() & 0x7FFFFFFF) % 2 + 0 == 0) {
                    state2[19] = 2;
                    state2[21] = -20;
                } else {
                    state2[19] = 1;
                    state2[21] = (state2[2] * state2[4]) + 20;
                }
                state2[20] = (state2[1] >> 1) + (state2[1] * state2[961 + (idx * 2) + 1]);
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
        } else if (m_canAct(false)) {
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
                state2[40] = m_randomSetBit(newMask);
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
            sprites[20].draw(g, 4 + i, state2[31] + state2[953 + (i * 2) + 0] + x, state2[32] + state2[953 + (i * 2) + 1] + y, 0, 0, 0);
            sprites[20].animate(4 + i, animating);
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
                if (sprites[spriteIdx].isAnimationDone(state2[969 + (i * 8) + 7])) {
                    state2[969 + (i * 8) + 1] = 2;
                    state2[969 + (i * 8) + 3] = m_pickRandomDirection(m_getOutcode(tileX, tileY, true, false));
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
                            newDir = m_getOutcode(tileX, tileY, true, true);
                        } else {
                            newDir = m_getOutcode(tileX, tileY, true, false);
                            // Subtype 0 does not reverse unless reversing is its only exit.
                            if (state2[969 + (i * 8) + 2] == 0 && m_countBits(newDir) > 1) {
                                newDir &= (~m_oppositeDirection(state2[969 + (i * 8) + 3]));
                            }
                        }
                        if (m_countBits(newDir) != 1) {
                            int mask;
                            // While state2[30] counts, all four directions stay open. Otherwise
                            // the choice is biased using the player's position.
                            if (state2[30] >= 0) {
                                mask = 15;
                            } else {
                                mask = m_computeOutcode(state2[969 + (i * 8) + 4], state2[969 + (i * 8) + 5],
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
                if (sprites[spriteIdx].isAnimationDone(state2[969 + (i * 8) + 7])) {
                    state2[969 + (i * 8) + 1] = 2;
                    sprites[spriteIdx].setAnimation(state2[969 + (i * 8) + 7], 0 + m_getDirectionIndex(state2[969 + (i * 8) + 3]), true);
                }
            } else if (state2[969 + (i * 8) + 1] == 5 || state2[969 + (i * 8) + 1] == 6) {
                if (sprites[spriteIdx].getAnimation(state2[969 + (i * 8) + 7]) >= 16 && sprites[spriteIdx].getAnimation(state2[969 + (i * 8) + 7]) <= 19) {
                    // This moves at eight times the speed, but only during animations 16..19.
                    m_moveEntity(i, state2[969 + (i * 8) + 6] << 3);
                }
                if (sprites[spriteIdx].isAnimationDone(state2[969 + (i * 8) + 7])) {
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
        if (m_canAct(false)) {
            state2[969 + (index * 8) + 1] = 4;
            state2[969 + (index * 8) + 4] = state2[969 + (state2[34] * 8) + 4];
            state2[969 + (index * 8) + 5] = state2[969 + (state2[34] * 8) + 5];
            m_snapEntities(false, index);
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
            sprites[spriteIdx].draw(g, state2[969 + (i * 8) + 7], state2[31] + state2[969 + (i * 8) + 4] + x, state2[32] + state2[969 + (i * 8) + 5] + y, 0, 0, 0);
            sprites[spriteIdx].animate(state2[969 + (i * 8) + 7], animating);
        } else if (state2[969 + (i * 8) + 0] == 1 && state2[969 + (i * 8) + 1] == 9) {
            int frame = sprites[18].getFrame(state2[969 + (i * 8) + 7]);
            sprites[18].draw(g, state2[969 + (i * 8) + 7], state2[31] + state2[969 + (i * 8) + 4] + x, state2[32] + state2[969 + (i * 8) + 5] + y, 0, 0, 0);
            sprites[18].animate(state2[969 + (i * 8) + 7], animating);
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
                sprites[spriteIdx].draw(g, state2[969 + (i * 8) + 7], px, py, 0, 0, 0);
                sprites[spriteIdx].animate(state2[969 + (i * 8) + 7], animating);
            } else if (state2[969 + (i * 8) + 0] == 1 && state2[969 + (i * 8) + 1] != 9) {
                // Player blinks while state2[30] counts
                if (state2[30] >= 0 && (state2[30] % 4 >= 2) && state2[0] != 2) {
                    continue;
                }
                int frame = sprites[18].getFrame(state2[969 + (i * 8) + 7]);
                sprites[18].draw(g, state2[969 + (i * 8) + 7], state2[31] + state2[969 + (i * 8) + 4] + x, state2[32] + state2[969 + (i * 8) + 5] + y, 0, 0, 0);
                sprites[18].animate(state2[969 + (i * 8) + 7], animating);
                sprites[19].drawFrame(g, frame, state2[31] + state2[969 + (i * 8) + 4] + x, state2[32] + state2[969 + (i * 8) + 5] + y, 0, 0, 0);
            } else if (state2[969 + (i * 8) + 0] == 3 && state2[969 + (i * 8) + 1] == 2) {
                sprites[20].draw(g, state2[969 + (i * 8) + 7], state2[31] + state2[969 + (i * 8) + 4] + x, state2[32] + state2[969 + (i * 8) + 5] + y, 0, 0, 0);
                sprites[20].animate(state2[969 + (i * 8) + 7], animating);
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
        sprites[20].draw(g, 2, state2[31] + state2[20] + x, state2[32] + state2[21] + y, 0, 0, 0);
        sprites[20].animate(2, animating);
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
    m_snapEntities(false, index);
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
    int count = m_countBits(directionMask);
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

}

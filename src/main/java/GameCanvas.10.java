import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static int palette[] = {
        0x0CC326, 0xFF0000, 0xFFD200, 0x0000FF,
        0xFBAF5D, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
        0xFFFFFF, 0xFFFFFF
    };

    public static int selectedIndex = -1;
    public static boolean isPaused = false;
    public static int gameState = 0;
    public static int stageNumber;
    public static int tickCounter = 0;
    public static int scrollOffset = 0;
    public static int menuCursor = 0;
    public static int roundIndex = 0;

    public static int pressedKeys;
    public static int heldKeys;

    public static Random random = new Random();

    public static final int[] animOffsets = {
        0, 0, 0x13, 0, 0, 0
    };

    public static final int[] flagMasks = {
        0x4004, 0x20100, 0x8010, 0x10040, 0x40020
    };

    public static Sprite[] sprites = new Sprite[0x1E];

    public static int[] maxLevels = {
        0x2, 0x2, 0x2, 0x2, 0x2, 0x2
    };

    public static int[] cellWidths = {
        7, 5, 6, 7, 5, 6, 7, 6, 6, 5, 7, 6
    };

    public static int[] bitMasks = {
        0x4004, 0x20100, 0x8010, 0x10040, 0x40020
    };

    public static int[] state2;
    public static boolean[] flags;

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
            if ((heldKeys & 4) == 0 && state2[0x3E] <= 0) {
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
            if ((heldKeys & 0x100) == 0 && state2[0x3E] <= 0) {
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
            sprites[11].playAnimation(7, 15, true);
        }
        if (sprites[11].getAnimation(8) != 4 && sprites[11].isAnimationFinished(8)) {
            sprites[11].playAnimation(8, 4, true);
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
                sprites[11].playAnimation(8, 14, false);
                state2[0x1B] = 0;
            } else if ((pressedKeys & flagMasks[state2[0x34]]) != 0) {
                // A key press scores only inside a ±8 window around (64,113). That is x 56..72 and
                // y 105..121.
                if (state2[0x19] >= 56 && state2[0x19] <= 72
                        && state2[0x1A] >= 105 && state2[0x1A] <= 121) {
                    state2[0x17]++;
                    sprites[11].playAnimation(7, 16, false);
                    // 109, 110 or 111.
                    state2[0x2C] = 109 + ((random.nextInt() & Integer.MAX_VALUE) % 3 + 0);
                } else {
                    sprites[11].playAnimation(7, 17, false);
                    state2[0x2C] = 112;
                }
                state2[0x1C] = 33;
                sprites[11].playAnimation(8, 10 + state2[0x34], false);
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
            sprites[11].playAnimation(8, 0 + state2[0x34], true);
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
            sprites[11].playAnimation(7, 17, false);
            sprites[11].playAnimation(8, 0 + state2[0x34], false);
            state2[0x2C] = 112;
            state2[0x1C] = 33;
        }
    }

    public static
    final void setAnimation(int robotIndex, int animId, boolean loop) {
        if (robotIndex == 0) {
            // state2[0x1F] and state2[0x20] index animOffsets, so they must be 0..5. Channel 0 is
            // the player and channel 1 the opponent.
            sprites[28].playAnimation(0, animOffsets[state2[0x1F]] + animId, loop);
            sprites[state2[0x1D]].playAnimation(2, 1 + animId, loop);
            state2[0x32] = 0;
            if (animId == 1 || animId == 4) {
                Sprite.timers[0] = 3;
                Sprite.timers[0] = 3;
            }
        } else {
            sprites[28].playAnimation(1, animOffsets[state2[0x20]] + animId, loop);
            sprites[state2[0x1E]].playAnimation(3, 1 + animId, loop);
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
    final void drawBands(Graphics g, int x, int y, int topColor, int midColor, int bottomColor, int h1, int h2, int h3) {
        g.setColor(topColor);
        // Each band spans x -10 through 127. Rows start at y and stack h1, h2, then h3. With y =
        // 90 and heights 1, 2, 1, they cover rows 90, 91..92 and 93.
        g.fillRect(-10, y, 138, h1);
        g.setColor(midColor);
        g.fillRect(-10, y + h1, 138, h2);
        g.setColor(bottomColor);
        g.fillRect(-10, y + h1 + h2, 138, h3);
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
        sprites[2].render(0);
    }
}

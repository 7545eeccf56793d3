import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * All game state lives in statics, most of it in the flat int array state2. Per-entity fields sit
 * at 76 + index + 47*k, so one field holds at most 47 entities. Drop fields sit at 593 + drop +
 * 3*k for the three drops. Entity 0 is the paddle, so state2[264], state2[311] and state2[358] are
 * its x1, y1 and x2.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public static Random random = new Random();

    public static int palette[] = { 0xCC326, 0xFF0000, 0xFFD200, 0x0000FF,
        0xFBAF5D, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF };

    public static int g_startLogo = -1;
    public static int g_startMainMenu = 0;

    public static Sprite sprites[] = new Sprite[30];

    public static boolean bReadyToQuit = false;
    public static int gameFrame = 0;
    public static int stateTimer;
    public static int[] recordValues;
    public static int[] recordScores;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static int selectedItem;
    public static final int[] SCORE_STEPS = {200000, 250000, 300000, 350000, 400000, 500000};
    public static int currentLevel;
    public static byte languageIndex;
    private static boolean paused;

    //Transition / blinking state
    public static int firstIndex;
    public static int menuShift;
    public static int blinkTimer;
    public static boolean nightMode;
    public static boolean landed;
    public static boolean flashing;

    //Controller state
    public static int gameKeyPressed;
    public static int gameKeyState;

    //Game state values
    public static int[] state2;

    public static final void updateMainState()
    {
        //PAUSE MENU
        if (((gameKeyState & 0x20) != 0 || (gameKeyState & 0x41020) != 0) && state2[19] == 0 && !paused)
        {
        	paused = true;
        }

        switch (state2[19])
        {
            case 0: //STATE_PLAYER_NORMAL:
                if (state2[1] == 0)
                {
                    // Launching needs state2[1] == 0; after launch the same keys only start the
                    // move state.
                    if ((gameKeyPressed & 0x40020) != 0)
                    {
                        //Launch
                        state2[1] = 1;
                        // Force is three times state2[49], and the per-frame slowdown is two
                        // fifths of it, truncated.
                        launchProjectile(0, state2[49] * 30 / 10, false);
                        state2[73] = state2[49] * 20 / 50;
                        state2[74] = 5;
                        state2[19] = 2;//STATE_PLAYER_LAUNCHED;
                        sprites[24].play(0, 4, false);
                        state2[75] = 2;
                        // The countdown timers below tick only while positive, so a negative
                        // state2[55] is turned positive to start counting and a negative
                        // state2[63] is cleared.
                        if (state2[55] < 0)
                            state2[55] = -state2[55];
                        if (state2[63] < 0)
                            state2[63] = 0;
                    }
                    else if ((gameKeyState & 0x8010) != 0)
                    {
                        state2[26] -= state2[22];
                        // Paddle x stays in -10..95; with its 42-pixel width the right end reaches
                        // 137.
                        if (state2[26] < -10) state2[26] = -10;

                        if (sprites[24].currentAnim(0) != 1)
                            sprites[24].play(0, 1, true);
                    }
                    else if ((gameKeyState & 0x10040) != 0)
                    {
                        state2[26] += state2[22];
                        if (state2[26] > 95) state2[26] = 95;
                        if (sprites[24].currentAnim(0) != 2)
                            sprites[24].play(0, 2, true);
                    }
                    else
                    {
                        if (sprites[24].currentAnim(0) != 0)
                            sprites[24].play(0, 0, true);
                    }
                    setEntity(0, 0, state2[26], state2[27], state2[26] + 42, state2[27]);
                    // x + 21 is the paddle's middle, moved left by 8 for the player; y is fixed at
                    // 126.
                    setPlayerPosition(state2[26] + 21 - 8, 126, 0);


                    if ((gameKeyState & 0x8010) != 0 || (gameKeyState & 0x10040) != 0)
                    {
                        // Speed grows by state2[25] each frame a direction is held, capped at
                        // state2[24]. Entering the move state restarts it from state2[23].
                        state2[22] += state2[25];
                        if (state2[22] >state2[24])  state2[22] = state2[24];

                        if (sprites[26].currentAnim(3) != 9)
                            sprites[26].play(3, 9, true);
                    }
                    else
                    {
                        if (sprites[26].currentAnim(3) != 8)
                            sprites[26].play(3, 8, true);
                    }
                }
                else
                {
                    if ((gameKeyState & 0x8010) != 0)
                    {
                        state2[19] = 1;//STATE_PLAYER_MOVE;
                        state2[22] = state2[23];
                        sprites[24].play(0, 7, true);
                    }
                    else if ((gameKeyState & 0x10040) != 0)
                    {
                        state2[19] = 1;//STATE_PLAYER_MOVE;
                        state2[22] = state2[23];
                        sprites[24].play(0, 8, true);
                    }
                }

                break;

            case 1: //STATE_PLAYER_MOVE:
                if ((gameKeyState & 0x8010) != 0)
                {
                    state2[26] -= state2[22];
                    if (state2[26] < -10) state2[26] = -10;
                    if (sprites[24].currentAnim(0) != 7)
                        sprites[24].play(0, 7, true);
                }
                else if ((gameKeyState & 0x10040) != 0)
                {
                    state2[26] += state2[22];
                    if (state2[26] > 95) state2[26] = 95;
                    if (sprites[24].currentAnim(0) != 8)
                        sprites[24].play(0, 8, true);
                }
                else
                {
                    state2[19] = 0;//STATE_PLAYER_NORMAL;
                    sprites[24].play(0, state2[1] == 0 ? 0 : (sprites[24].currentAnim(0) == 8 ? 13 : 14), true);
                }
                setEntity(0, 0, state2[26], state2[27], state2[26] + 42, state2[27]);
                if ((gameKeyState & 0x8010) != 0 || (gameKeyState & 0x10040) != 0)
                {
                    state2[22] += state2[25];
                    if (state2[22] > state2[24]) state2[22] = state2[24];
                }

                break;

            case 2: //STATE_PLAYER_LAUNCHED:
                // A finished launch animation returns to the normal state, but a direction held in
                // the same frame switches to the move state at once.
                if (sprites[24].isFinished(0))
                {
                    state2[19] = 0;//STATE_PLAYER_NORMAL;
                    sprites[24].play(0, sprites[24].currentAnim(0) == 3 ? 13 : 14, true);
                }

                if ((gameKeyState & 0x8010) != 0)
                {
                    state2[19] = 1;//STATE_PLAYER_MOVE;
                    state2[22] = state2[23];
                    sprites[24].play(0, 7, true);
                }
                else if ((gameKeyState & 0x10040) != 0)
                {
                    state2[19] = 1;//STATE_PLAYER_MOVE;
                    state2[22] = state2[23];
                    sprites[24].play(0, 8, true);
                }
                break;

            case 3: //STATE_PLAYER_HIT:
                state2[21]--;
                if (state2[21] <= 0)
                {
                    state2[19] = 0;//STATE_PLAYER_NORMAL;
                    // When the hit time runs out, the paddle is placed flush with its old left
                    // edge after animation 7, otherwise with its old right edge.
                    if (sprites[24].currentAnim(0) == 7)
                        state2[26] = state2[264];
                    else
                        state2[26] = state2[358] - 42;
                    sprites[24].play(0, sprites[24].currentAnim(0) == 2 ? 13 : 14, true);
                    setEntity(0, 0, state2[26], state2[27], state2[26] + 42, state2[27]);
                }
                break;

            case 5:    //STATE_PLAYER_DEAD:
                if (sprites[24].isFinished(0))
                {
                    --state2[20];
                    if (state2[20] > 0)
                    {
                        state2[1] = 0;
                        resetPlayer();
                        if (state2[55] != 0)
                            state2[55] = 0;
                        state2[19] = 0;//STATE_PLAYER_NORMAL;
                        sprites[24].play(0,0,  true);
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
                            sprites[24].play(0, 12, true);
                        if (flashing)
                            sprites[24].play(0, 12, false);
                    }
                    else
                    {
                        if (sprites[24].currentAnim(0) == 12)
                            sprites[24].play(0, 12, false);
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
                        sprites[24].play(0, 12, true);
                }
                else
                    sprites[24].play(0, 12, false);
                // The next game starts once firstIndex reaches 36, climbing one a frame after the
                // 20-frame wait.
                if (firstIndex >= 36)
                {
                    sprites[24].play(0, 12, false);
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
                        sprites[24].setFrame(1);
                    else
                        sprites[24].setFrame(0);
                    break;
            }
        }
        else
        {
            sprites[24].setFrame(0);
        }

        // state2[20] is the life count: dying takes one, a type 1 drop adds one, and animation 22
        // shows the last life.
        if (state2[20] == 1)
        {
            if (sprites[26].currentAnim(1) != 22)
                sprites[26].play(1, 22, true);
        }
        else
        {
            if (state2[20] != 1)
                if (sprites[26].currentAnim(1) != 8)
                    sprites[26].play(1, 8, true);
        }

        // state2[41] guards both game over and wave end, so only the first of them to happen runs.
        if (state2[20] <= 0)
        {
            if (state2[41] == 0)
            {
                //Game Over
                state2[41] = 1;
                startGame(false);
                sprites[24].play(0, 6, true);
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

        int j;
        // The entity loop starts at index 4, and j tracks the sprite slot, always index + 13, so
        // entity 4 animates slot 17. state2[33] is the loop counter itself, so nothing called
        // inside may change it.
        for(j = state2[33] = 4, j += 13; state2[33] < state2[32]; state2[33]++,j++)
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
                                if (sprites[26].currentAnim(j) != 5 && sprites[26].currentAnim(j) != 6)
                                    break;
                                if (sprites[26].isFinished(j))
                                {
                                    sprites[26].play(j, 2 + state2[76+state2[33]+423], true);
                                }

                                break;

                            case 3://ENTITY_TYPE_BOSS:
                                {
                                    if (sprites[26].currentAnim(j) != 28 && sprites[26].currentAnim(j) != 29)
                                    {
                                        //Check if we need to reverse direction
                                        if ((state2[76+state2[33]+141] > 0 && (state2[76+state2[33]+282] + state2[76+state2[33]+141]) >= 127) ||
                                            (state2[76+state2[33]+141] < 0 && (state2[76+state2[33]+188] + state2[76+state2[33]+141]) <= 0))
                                        {
                                            state2[76+state2[33]+141] = -state2[76+state2[33]+141];
                                            //Start moving
                                            sprites[26].play(j, state2[76+state2[33]+141] < 0 ? 23 + state2[76+state2[33]+423] : 25 + state2[76+state2[33]+423], true);
                                        }
                                        state2[76+state2[33]+188] += (state2[76+state2[33]+141]);
                                        state2[76+state2[33]+282] += (state2[76+state2[33]+141]);
                                    }
                                    else
                                    {
                                        if (sprites[26].isFinished(j))
                                        {
                                            if (state2[76+state2[33]+423] == 1)//ENTITY_SUBTYPE
                                            {
                                                // After animation 28 a subtype 1 boss resumes at
                                                // half its base speed, which truncates toward zero
                                                // (-3 gives -1).
                                                if (sprites[26].currentAnim(j) == 28)
                                                    state2[76+state2[33]+141] = state2[76+state2[33]+376] / 2;
                                                else
                                                    state2[76+state2[33]+141] = state2[76+state2[33]+376];
                                                //Start moving
                                                sprites[26].play(j, state2[76+state2[33]+141] < 0 ? 23 + state2[76+state2[33]+423] : 25 + state2[76+state2[33]+423], true);
                                            }
                                            else if (state2[76+state2[33]+423] == 2)
                                            {
                                                sprites[26].play(j, 27, true);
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
                    if ((sprites[26].currentAnim(j) == 5 + state2[76+state2[33]+423])
                        || sprites[26].currentAnim(j) == 28 + state2[76+state2[33]+423])
                        //If it's done stop the animation
                    {
                        if (sprites[26].isFinished(j))
                        {
                            sprites[26].play(j, 1, true);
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
                sprites[24].play(0, 12, true);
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
                                            
                                            int e = distanceApprox(ox1, oy1, state2[34], state2[35]);
                                            // Keeps only the nearest hit of this step; state2[11]
                                            // is read only after state2[36] has been set in this
                                            // pass.
                                            if (state2[36] == -1 || (state2[36]!= -1 && e < state2[11]))
                                            {
                                                state2[36] = state2[33];
                                                state2[9] = state2[34];
                                                state2[10] = state2[35];
                                                state2[11] = e;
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
                            handleCollision();
                            // The distance to the hit is in whole pixels, so it is shifted into
                            // 8.8 first; a hit 3 pixels away removes 768.
                            state2[6] -= (state2[11]<<8);//Subtract distance to the hit
                            hitEntity(state2[36]);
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
                        sprites[24].play(0, 6, false);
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
                    sprites[26].play(6 + i, 11 + state2[76+i+517+3] - 1, true);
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
        sprites[26].play(3, 8, true);

        state2[38]= 1;
        state2[37]= 0;
        state2[28]= 0;
        state2[18]= 0;
        sprites[24].setFrame(0);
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
                                    
                    sprites[26].play(3, 9, true);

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
                    sprites[26].play(3, 9, true);
                }

            }
        }

}

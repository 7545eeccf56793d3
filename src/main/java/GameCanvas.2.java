import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    public static Random random = new Random();
    public static int[] palette = {836390, 16711680, 16765440, 255, 16494429, 16777215, 16777215, 16777215, 16777215, 16777215};
    public static int[] durations = {25, 31, 13, 19};
    public static int[] bitMasks = {0x4004, 0x20100, 0x8010, 0x10040, 0x40020};
    public static int focusIndex = -1;
    public static int frameCounter = 0;
    public static byte[][] levelData2;
    public static int levelIndex2;
    public static final int[] levelIds = {14, 15, 16, 17};
    public static final int[] animOffsets = {0, 0, 19, 0, 0, 0};
    public static final int[] flagMasks = {0x4004, 0x20100, 0x8010, 0x10040, 0x40020};
    public static int mode2;
    public static Sprite[] sprites = new Sprite[30];
    public static byte[][] tileData = new byte[7][];
    public static byte[][] imageData = new byte[7][];
    public static byte[][][] byteTables = new byte[18][][];
    public static int[][] intTables = new int[9][];
    public static int laneOffset;
    public static int tick;
    public static boolean paused2;
    public static int mode4;
    public static int counter;
    public static int[] mapCells;
    public static int[] cellCodes;
    public static int[] enemyY;
    public static byte cellMark;
    public static int elapsedTicks;
    public static boolean paused;
    public static boolean finished;
    public static final int[] scoreThresholds = {0x30d40, 0x3d090, 0x493e0, 0x55730, 0x61a80, 0x7a120};
    public static int currentStage;
    public static byte defaultLevel;
    public static int stageIndex;
    public static int totalScore = 0;
    public static int score2 = 0;
    public static int tableIndex;
    public static int[] valueTable;
    public static byte startLevel;
    public static int nextState;
    public static int state;
    public static int animFrame;
    public static int levelIndex;
    public static int laneX;
    public static boolean altMode;
    public static int optionA;
    public static int mode;
    public static byte pressCount;
    public static boolean animating;
    public static boolean resumeFlag;
    public static int[] levelTimes;
    public static int[] levelGoals;
    public static Player[] players;
    public static int currentPlayer;
    public static int lastMusic;
    public static boolean audioReady;
    public static String bannerText;
    public static int bannerWidth;
    public static int bannerLimit;
    public static int bannerEnd;
    public static int lineSpacing;
    public static int drawCount;
    public static int blinkTimer2;
    public static int blinkRate;
    public static int fadeLevel;
    public static byte flagA;
    public static byte[] countersA;
    public static byte[] counters;
    public static byte[] counters3;
    public static byte dirtyFlag;
    public static byte difficulty2;
    public static byte lastDifficulty;
    public static boolean bonusPending;
    public static int heartCount;
    public static int[] gradientColors;
    public static long elapsedMillis;
    public static long lastFrameMs;
    public static int currentScreen;
    public static int[] actionQueue;
    public static int[] state2;
    public static int cacheHits;
    public static String[] texts;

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
        sprites[2].setStyle(0);
        if (mode4 == 0)
        {
            sprites[1].setStyle(0);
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

        sprites[2].setStyle(0);
    }

    public static final void setBackgroundColor (Graphics g, int x, int y)
    {
        g.setColor(0xf4f272);
    }

    public static final void startGame (boolean b)
    {
        animFrame = 0;
        state = 10;
        // paused and finished are always opposite after this. Sound 4 plays when b is true, 5
        // otherwise.
        paused = b;
        finished = !b;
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
        int i;
        String s = "";

        // Grade letter: F, then E..B, then A+
        if (levelIndex == 0)
        {
            s = "F";
        }
        else
        {
            if (levelIndex == 5)
            {
                s = "A+";
            }
            else
            {
                // levelIndex 1 gives 'D' and 4 gives 'A', so indices 0..5 read F, D, C, B, A, A+.
                s = "" + ((char)(0x45 - levelIndex));
            }
        }

        i = texts[119].length();
        if (elapsedTicks > 45)
        {
            // Reveals one character per tick after tick 45. Example: at tick 50 the first five
            // characters show. The length check keeps substring inside the string.
            sprites[1].drawString(g, elapsedTicks >= 45 + i ? texts[119] : texts[119].substring(0, elapsedTicks - 45), x, y - 13, Graphics.VCENTER | Graphics.LEFT);
        }

        sprites[1].setStyle(1);
        if (elapsedTicks > 70)
        {
            sprites[1].drawString(g, s, x + 60, y + 5, Graphics.VCENTER | Graphics.HCENTER);
        }

        sprites[1].setStyle(0);
        if (elapsedTicks > 85)
        {
            i = texts[120 + levelIndex].length();
            // The same reveal from tick 85. texts[120..125] hold one line per levelIndex.
            sprites[1].drawString(g, elapsedTicks >= 85 + i ? texts[120 + levelIndex] : texts[120 + levelIndex].substring(0, elapsedTicks - 85), x, y + 18, Graphics.VCENTER | Graphics.LEFT);
        }
    }

    public static final void beginLevel (int i, byte b)
    {
        paused = false;
        finished = false;
        resumeFlag = true;
        if (mode4 == 0)
        {
            // Mode 0 always starts from defaultLevel and ignores b.
            startLevel = defaultLevel;
        }
        else
        {
            startLevel = b;
        }

        pressCount = 3;
        // laneOffset is i - 3. Example: i = 5 gives 2.
        laneOffset = 2 + i - 5;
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

    public static final void playSound (int i, int i2)
    {
        if (i < 0) return;
        if (! audioReady)
        {
            // Without audio, only the request is remembered and nothing starts.
            currentPlayer = i;
            return;
        }
        stopSound();
        currentPlayer = i;
        try
        {
            players[i].realize();
            players[i].prefetch();
            // A loop count of 0 leaves the player's setting, and -1 loops without end. The earlier
            // stopSound ensures the player is not STARTED, which setLoopCount requires.
            if (i2 != 0)
            {
                players[i].setLoopCount(i2);
            }
            players[i].start();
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

    public static final void setupBanner (String s, int i, int i2, int i3, int i4)
    {
        Sprite.lineGap = 4;
        lineSpacing = 1;
        if (i4 == 1)
        {
            Sprite.lineGap = 10;
            lineSpacing = 23;
        }

        bannerText = s;
        bannerWidth = i;
        bannerLimit = i2;
        blinkRate = 0;
        blinkTimer2 = i2;
        drawCount = sprites[i4].getGlyphHeight(33);
        lineSpacing = Sprite.lineGap + drawCount;
        // Visible line count. Example: i2 = 100 with lineSpacing 16 gives 100 / 16 + 2 = 8.
        fadeLevel = i2 / lineSpacing + 2;
        bannerEnd = i2 + sprites[i4].drawText(null, bannerText, 0, 0, i, -1, -1, Graphics.TOP | Graphics.LEFT, 1, true);
    }

    public static final boolean scrollBanner (int i)
    {
        boolean b = false;
        // Scrolling back applies only while the offset is negative. On crossing zero it steps back
        // one line.
        if (i < 0 && blinkTimer2 < 0)
        {
            blinkTimer2 -= i;
            if (blinkTimer2 >= 0)
            {
                blinkTimer2 -= lineSpacing;
                blinkRate--;
            }
        }
        else
        {
            blinkTimer2 -= i;
            // Once the top line has scrolled fully out, the offset moves back one line and the
            // first drawn line advances. This keeps blinkTimer2 within one line of zero.
            if (blinkTimer2 < -lineSpacing)
            {
                blinkTimer2 += lineSpacing;
                blinkRate++;
                // Signals the end once the first drawn line plus the visible count passes
                // bannerEnd in lines plus 2.
                if (blinkRate + fadeLevel > bannerEnd / lineSpacing + 2) b = true;
            }
        }

        return b;
    }

    public static final void drawBanner (Graphics g, int i, int i2, int i3)
    {
        sprites[i3].setStyle(0);
        sprites[i3].drawText(g, bannerText, 64, blinkTimer2, bannerWidth, blinkRate, fadeLevel, Graphics.TOP | Graphics.HCENTER, 2, false);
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
        int i = 0;
        bData[i++] = difficulty2;
        bData[i++] = lastDifficulty;
        bData[i++] = cellMark;
        if (mode4 == 0)
        {
            bData[i++] = (byte)optionA;
            bData[i++] = (byte)mode;
            bData[i++] = (byte)(altMode ? 1 : 0);
        }
        else
        {
            // Skipping keeps every later offset fixed. The three bytes keep whatever the buffer
            // held, which is 0 for the fresh buffer from saveRecordStore.
            i += 3;
        }

        // Integers are stored big-endian
        bData[i++] = (byte)((score2 & 0xff000000) >> 24);
        bData[i++] = (byte)((score2 & 0xff0000) >> 16);
        bData[i++] = (byte)((score2 & 0xff00) >> 8);
        bData[i++] = (byte)(score2 & 0xff);
        for (int j = 0; j < 6; j++)
        {
            bData[i++] = countersA[j];
        }

        for (int j = 0; j < 4; j++)
        {
            bData[i++] = counters[j];
        }

        for (int j = 0; j < 4; j++)
        {
            // Only the low byte is kept, so values in 0..255 come back unchanged and -1 comes back
            // as 255.
            bData[i++] = (byte)(gradientColors[j] & 0xff);
        }

        for (int j = 0; j < 3; j++)
        {
            bData[i++] = counters3[j];
        }

        for (int j = 0; j < 18; j++)
        {
            bData[i++] = (byte)((mapCells[j] & 0xff000000) >> 24);
            bData[i++] = (byte)((mapCells[j] & 0xff0000) >> 16);
            bData[i++] = (byte)((mapCells[j] & 0xff00) >> 8);
            bData[i++] = (byte)(mapCells[j] & 0xff);
        }

        for (int j = 0; j < 24; j++)
        {
            bData[i++] = (byte)((cellCodes[j] & 0xff000000) >> 24);
            bData[i++] = (byte)((cellCodes[j] & 0xff0000) >> 16);
            bData[i++] = (byte)((cellCodes[j] & 0xff00) >> 8);
            bData[i++] = (byte)(cellCodes[j] & 0xff);
        }

        for (int j = 0; j < 8; j++)
        {
            bData[i++] = (byte)((enemyY[j] & 0xff000000) >> 24);
            bData[i++] = (byte)((enemyY[j] & 0xff0000) >> 16);
            bData[i++] = (byte)((enemyY[j] & 0xff00) >> 8);
            bData[i++] = (byte)(enemyY[j] & 0xff);
        }

        bData[i++] = dirtyFlag;
        bData[i++] = flagA;
        // A single byte: readSaveData sign-extends it, so a cacheHits value above 127 reads back
        // negative.
        bData[i] = (byte)cacheHits;
    }

    public static final void readSaveData (byte[] bData)
    {
        int i = 0;
        difficulty2 = bData[i++];
        lastDifficulty = bData[i++];
        cellMark = bData[i++];
        // Bytes sign-extend into the int fields, so a stored -1 reads back as -1.
        optionA = bData[i++];
        mode = bData[i++];
        altMode = bData[i++] == 1;
        score2 = ((bData[i] & 0xff) << 24) |
                 ((bData[i + 1] & 0xff) << 16) |
                 ((bData[i + 2] & 0xff) << 8) |
                 (bData[i + 3] & 0xff);
        i += 4;
        for (int j = 0; j < 6; j++)
        {
            countersA[j] = bData[i++];
        }

        for (int j = 0; j < 4; j++)
        {
            counters[j] = bData[i++];
        }

        for (int j = 0; j < 4; j++)
        {
            gradientColors[j] = (bData[i++] & 0xff);
        }

        for (int j = 0; j < 3; j++)
        {
            counters3[j] = bData[i++];
        }

        for (int j = 0; j < 18; j++)
        {
            mapCells[j] =
                ((bData[i] & 0xff) << 24) |
                ((bData[i + 1] & 0xff) << 16) |
                ((bData[i + 2] & 0xff) << 8) |
                (bData[i + 3] & 0xff);
            i += 4;
        }

        for (int j = 0; j < 24; j++)
        {
            cellCodes[j] =
                ((bData[i] & 0xff) << 24) |
                ((bData[i + 1] & 0xff) << 16) |
                ((bData[i + 2] & 0xff) << 8) |
                (bData[i + 3] & 0xff);
            i += 4;
        }

        for (int j = 0; j < 8; j++)
        {
            enemyY[j] =
                ((bData[i] & 0xff) << 24) |
                ((bData[i + 1] & 0xff) << 16) |
                ((bData[i + 2] & 0xff) << 8) |
                (bData[i + 3] & 0xff);
            i += 4;
        }


        dirtyFlag = bData[i++];
        flagA = bData[i++];
        cacheHits = bData[i];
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

    public static final void updateCounter (int i, int n, int j)
    {
        // Any negative slot sets dirtyFlag.
        if (counters[n] < 0 && counters[n] < 0 && counters[n] < 0)
        {
            dirtyFlag = 1;
        }

        bonusPending = false;
        // Per slot: -2 becomes -4 and records the current stage. -4 becomes -1, with bonusPending
        // and heartCount set, once the stage differs. A non-negative value takes j. -1 and other
        // negatives stay as they are.
        if (counters[n] == -2)
        {
            counters[n] = -4;
            gradientColors[n] = currentStage;
        }
        else
        {
            if (counters[n] == -4)
            {
                if (currentStage != gradientColors[n])
                {
                    bonusPending = true;
                    heartCount = n;
                    counters[n] = -1;
                }
            }
            else
            {
                if (counters[n] > -1)
                {
                    counters[n] = (byte)j;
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
        writeSaveData(bData);
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore("FT_GL", true);
            if (recordStore.getNumRecords() == 0)
            {
                // In a store that has never held a record, the first id is 1, the id that
                // setRecord and loadRecordStore use afterwards.
                recordStore.addRecord(bData, 0, bData.length);
            }
            else
            {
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

    public static final int bitCount (long l)
    {
        int i;
        // Each pass clears the lowest set bit, so the pass count equals the number of set bits. A
        // negative long ends after at most 64 passes.
        for (i = 0; l != 0; i++)
        {
            l = l & (l - 1);
        }

        return i;
    }

    // Returns the position of a randomly chosen set bit, or -1 if none is set
    public static final int randomSetBit (long l)
    {
        int i = -1;
        int j = bitCount(l);
        if (j > 0)
        {
            int k = -1;
            // Picks which set bit to return, uniformly in 0..j-1. The mask keeps nextInt
            // non-negative, so the remainder is never negative.
            int i0 = (0 + (((random.nextInt() & 0x7FFFFFFF) % (j - 1 - 0 + 1))));
            // i counts shifts and k counts the set bits seen. The loop stops right after the i0-th
            // set bit, leaving i at its position. Example: l = 0b1010 with i0 = 1 gives 3.
            for (; k < i0; i++)
            {
                if ((l & 1) == 1)
                {
                    k++;
                }

                l >>= 1;
            }
        }

        return i;
    }

    /**
     * Fills the rectangle with strips step pixels thick, blending two 0xRRGGBB values across the
     * width when horizontal, else down the height. Channels come from a signed shift, so colors
     * must fit in 24 bits.
     */
    public static final void drawGradient (final Graphics g, final int x, final int y, final int w, final int h, final int min, final int max, final int step, final boolean horizontal)
    {
        final int n = min >> 16;
        final int n2 = (min & 0xFF00) >> 8;
        final int n3 = min & 0xFF;
        final int n4 = max >> 16;
        final int n5 = (max & 0xFF00) >> 8;
        final int n6 = max & 0xFF;
        int i = 0;
        if (horizontal)
        {
            while (i < w)
            {
                // The color starts at min for i = 0 and nears max, which it reaches only at i = w,
                // a point the loop never draws. step must be positive or the loop never ends. The
                // last strip reaches past w when w is not a multiple of step.
                g.setColor(((n4 + (n - n4) * (w - i) / w & 0xFF) << 16) | ((n5 + (n2 - n5) * (w - i) / w & 0xFF) << 8) | (n6 + (n3 - n6) * (w - i) / w & 0xFF));
                g.fillRect(x + i, y, step, h);
                i += step;
            }
        }
        else
        {
            while (i < h)
            {
                g.setColor(((n4 + (n - n4) * (h - i) / h & 0xFF) << 16) | ((n5 + (n2 - n5) * (h - i) / h & 0xFF) << 8) | (n6 + (n3 - n6) * (h - i) / h & 0xFF));
                g.fillRect(x, y + i, w, step);
                i += step;
            }
        }
    }

    public static final int clamp (final int n, final int n2, final int n3)
    {
        // The lower bound is checked first, so it wins if n2 > n3.
        if (n < n2)
        {
            return n2;
        }
        if (n > n3)
        {
            return n3;
        }
        return n;
    }

    // Approximates the distance between two points without a square root
    public static final int distanceApprox (int a, int b, int c, int d)
    {
        final int i = a - c;
        final int j = b - d;
        final int abs = (i < 0) ? (-i) : i;
        final int abs2 = (j < 0) ? (-j) : j;
        if (abs2 >= abs)
        {
            // Both differences are zero here, so the points coincide, and the division by abs2 is
            // never by zero.
            if (abs2 == 0) return 0;
            // Adds about 0.43 * minor² / major to the larger difference. Example: differences 30
            // and 40 give 40 + (110*900/40 >> 8) = 49, against an exact 50. 110*minor² stays
            // inside int only while the smaller difference is at most 4418.
            return abs2 + (110 * abs * abs / abs2 >> 8);
        }
        else
        {
            if (abs == 0) return 0;
            return abs + (110 * abs2 * abs2 / abs >> 8);
        }
    }

    public static final void drawTooltip (final Graphics g, final String s, final int n, final boolean b, final int n2, final int n3, final int n4, final int n5, final int n6)
    {
        final int n7 = 4;
        Sprite.lineGap = n7;
        int n8;
        // Anchor 20 is Graphics.TOP | Graphics.LEFT. A result of 1 sizes the box to the measured
        // text, otherwise to the full width n5, plus 6 either way.
        if (sprites[n].drawText(null, s, 0, 0, n5, -1, -1, 20, 3, true) == 1)
        {
            sprites[n].measure(s);
            n8 = Sprite.measuredWidth + 6;
        }
        else
        {
            n8 = n5 + 6;
        }
        final int j = sprites[n].drawText(null, s, 0, 0, n5, -1, -1, 20, 1, true) + 6;
        // Box height is the text height plus 6. The box sits above n3 when b is set, else below,
        // and is kept within 0..160 - j.
        final int clamp = clamp(b ? (n3 - (j + 1)) : (n3 + 1), b ? 0 : 1, 160 - j - (b ? 1 : 0));
        boolean b2;
        if (n6 == 1)
        {
            b2 = true;
        }
        else
        {
            if (n6 == 2)
            {
                b2 = false;
            }
            else
            {
                // Unless n6 forces a side (1 left, 2 right), the box flips left only when its
                // right edge would pass x 125. Example: n2 100, n4 10 and n8 30 reach 140, so the
                // box starts at 60.
                b2 = (n2 + n4 + n8 > 125);
            }
        }
        final int n9 = b2 ? (n2 - n4 - n8) : (n2 + n4);
        g.setColor(16777215);
        g.fillRect(n9, clamp, n8, j);
        g.setColor(0);
        g.drawRect(n9, clamp, n8, j);
        if (n == 2)
        {
            sprites[n].setStyle(0);
        }
        int n10 = 0;
        if (n == 2)
        {
            n10 = 1;
        }
        // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, which centers the text in the box. Font
        // 2 is drawn one pixel higher.
        sprites[n].drawText(g, s, n9 + (n8 >> 1), clamp + (j >> 1) - n10, n8 - 6, -1, -1, 3, 0, true);
    }

    public static final String padNumber (int n, final int n2)
    {
        String s = "" + n;
        n = s.length();
        // Left-pads with zeros to n2 characters. Example: 7 with n2 = 3 gives "007". Longer
        // strings stay as they are.
        while (n++ < n2)
        {
            s = "0" + s;
        }
        return s;
    }

    public static final String formatWithSeparator (int n, final int n2, String s)
    {
        if (s.equals(" "))
        {
            s = ",";
        }
        int n3 = 1;
        for (int i = 0; i < n2; i++)
        {
            n3 *= 10;
        }
        String s2 = "";
        for (; n / n3 != 0; n /= n3)
        {
            // Takes n2 digits at a time from the right and zero-pads each group. Example: 1234567
            // with n2 = 3 and "," gives "1,234,567", and 0 gives "0".
            s2 = s + padNumber(n % n3, n2) + s2;
        }
        return "" + n + s2;
    }

    public static final boolean isMenuState (final int n)
    {
        if (n != 1 && n != 4 && n != 3)
        {
            return false;
        }
        return true;
    }

}

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen code for a 128x160 display. runScreen takes a phase number: 0 sets up a level, 1 advances
 * one update, 2 draws one frame, 8 grades the finished level and 3 releases its buffers.
 */
public final class GameCanvas
extends Canvas
implements Runnable
{
  public static Random random = new Random();

  public static int[] palette = {
    836390, 16711680, 16765440, 255, 16494429, 16777215, 16777215, 16777215, 16777215, 16777215
  };
  /**
   * Bit pairs per lane. OR-ing all five gives 0x7C174, the "any action key" mask tested in
   * runScreen.
   */
  public static int[] layoutOffsets = { 25, 31, 13, 19 };
  public static int[] bitMasks = { 16388, 131328, 32784, 65600, 262176 };
  public static int focusIndex = -1;
  public static int frameCounter = 0;
  public static byte[][] levelData2;
  public static int selection;
  public static final int[] levelIds = { 14, 15, 16, 17 };
  public static final int[] animOffsets = { 0, 0, 19, 0, 0, 0 };
  public static final int[] flagMasks = { 16388, 131328, 32784, 65600, 262176 };
  public static int counter;
  public static Sprite[] sprites = new Sprite[30];
  public static byte[][] tileData = new byte[7][];
  public static int[][] levelData3 = new int[9][];
  public static int timer;
  public static boolean soundEnabled;
  public static boolean musicEnabled;
  public static boolean vibrationEnabled;
  public static int newGame;
  public static boolean firstRun = true;
  public static int totalScore = 0;
  public static int score2 = 0;
  public static int anchorX = 0;
  public static byte startLevel;
  public static int state;
  public static boolean altMode;
  public static int leftChoice;
  public static int modeResult;
  public static int mode;
  public static boolean animationToggle;
  public static int pendingEvent;
  public static Image backBuffer;
  public static Graphics backGraphics2;
  public static Image backBuffer2;
  public static Graphics backGraphics;
  public static byte[][] levelData;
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
  public static long startTime;
  public static long lastTime;
  public static Graphics screenGraphics;
  public static int frameCount;
  public static int pressedKeys;
  public static int heldKeys;
  public static boolean screenRefreshMode;
  public static int[] state2;
  public static int screenOffsetX;
  public static int screenOffsetY;
  public static String[] texts;

  /**
   * Picks modeResult from mode, leftChoice and isMenuState. Mode 0 has four outcomes (3, 1, 0, 2);
   * any other mode gives 2 or 1.
   */
  public static final void updateMode() {
    altMode = isMenuState(leftChoice);
    if (mode == 0) {
      if (altMode) {
        if (leftChoice == 1) {
          modeResult = 3;
        } else {
          modeResult = 1;
        }
      } else if (leftChoice == 2) {
        modeResult = 0;
      } else {
        modeResult = 2;
      }
    } else if (altMode) {
      modeResult = 2;
    } else {
      modeResult = 1;
    }
  }

  /**
   * References are dropped before System.gc() so the old scroll buffer and map can be reclaimed.
   */
  static final void releaseBuffers2() {
    backBuffer2 = null;
    backGraphics = null;
    levelData = (byte[][])null;
    System.gc();
  }

  /**
   * Any previous scroll buffer is released first. The cached tile range is reset to -1 so the next
   * drawMap repaints everything.
   */
  static final void initMap(int baseIndex, int overlayIndex, byte[][] data, int offset, int columns, int rows, int tileWidth, int tileHeight) {
    if (backBuffer2 != null)
    {
      releaseBuffers2();
    }
    baseTileset = baseIndex;
    overlayTileset = overlayIndex;
    levelData = data;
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
    int i = 128 % tileWidth == 0 ? 128 / tileWidth : 128 / tileWidth + 1;
    int j = 160 % tileHeight == 0 ? 160 / tileHeight : 160 / tileHeight + 1;

    // one spare cell in each direction so the buffer can wrap while scrolling
    bufferWidth = (i + 1) * cellWidth;
    bufferHeight = (j + 1) * cellHeight;
    backBuffer2 = Image.createImage(bufferWidth, bufferHeight);
    backGraphics = backBuffer2.getGraphics();
  }

  /**
   * Draws the 128x160 view whose top-left map pixel is (i, j). backBuffer2 is a ring buffer: only
   * the tile columns or rows that scrolled into view since the last call are repainted. This
   * relies on the buffer holding one spare cell beyond the visible range.
   */
  public static final void drawMap(Graphics g, int i, int j) {
    int k = i / cellWidth;
    int l = k + 128 / cellWidth;
    int i1 = j / cellHeight;
    int j1 = i1 + 160 / cellHeight;
    // Right after initMap nothing is cached, so the whole visible range is painted once.
    if (cachedLeft == -1)
    {
      drawTiles(k, i1, l, j1);

      cachedLeft = k;
      cachedTop = i1;
      cachedRight = l;
      cachedBottom = j1;
    }
    // Only the newly exposed strip is repainted: right of the old range when moving right, left of
    // it when moving left.
    if (cachedLeft != k)
    {
      int l1;
      int i2;
      if (cachedLeft < k)
      {
        l1 = cachedRight + 1;
        i2 = l;
      }
      else
      {
        l1 = k;
        i2 = cachedLeft - 1;
      }

      drawTiles(l1, i1, i2, j1);
      cachedLeft = k;
      cachedRight = l;
    }
    if (cachedTop != i1)
    {
      int j2;
      int k2;
      if (cachedTop < i1)
      {
        j2 = cachedBottom + 1;
        k2 = j1;
      }
      else
      {
        j2 = i1;
        k2 = cachedTop - 1;
      }

      drawTiles(k, j2, l, k2);
      cachedTop = i1;
      cachedBottom = j1;
    }
    // k and i1 are now where the view's right and bottom edges fall inside the ring buffer. If an
    // edge is not past the matching start, the view wraps on that axis, and the copy is split into
    // two or four pieces.
    k = (i + 128) % bufferWidth;
    i1 = (j + 160) % bufferHeight;
    i %= bufferWidth;
    j %= bufferHeight;
    if (k > i)
    {
      if (i1 > j)
      {
        drawBuffer(g, i, j, 128, 160, 0, 0);
      }
      else
      {
        drawBuffer(g, i, j, 128, 160 - i1, 0, 0);

        drawBuffer(g, i, 0, 128, i1, 0, 160 - i1);
      }
    } else if (i1 > j)
    {
      drawBuffer(g, i, j, 128 - k, 160, 0, 0);

      drawBuffer(g, 0, j, k, 160, 128 - k, 0);
    }
    else
    {
      drawBuffer(g, i, j, 128 - k, 160 - i1, 0, 0);

      drawBuffer(g, i, 0, 128 - k, i1, 0, 160 - i1);

      drawBuffer(g, 0, j, k, 160 - i1, 128 - k, 0);

      drawBuffer(g, 0, 0, k, i1, 128 - k, 160 - i1);
    }
  }

  /**
   * Paints map cells (i..k, j..l) into the ring buffer at wrapped positions. Cells outside
   * mapColumns or mapRows are skipped.
   */
  public static final void drawTiles(int i, int j, int k, int l) {
    int i1 = j * cellHeight % bufferHeight;
    for (int j1 = j; j1 <= l; j1++)
    {
      int i2 = i * cellWidth % bufferWidth;
      for (int k1 = i; k1 <= k; k1++)
      {
        if ((k1 >= mapColumns) || (j1 >= mapRows))
        {
          continue;
        }
        backGraphics.setClip(i2, i1, cellWidth, cellHeight);

        byte l1;
        // A byte of -1 means no base tile, and the cell is filled black. Otherwise the low 7 bits
        // select the tile and the high bit is passed to drawTile as its last argument.
        if ((l1 = levelData[1][mapOffset + j1 * mapColumns + k1]) != -1)
        {
          int i3 = l1 & 0x7F;
          int i4 = (l1 & 0x80) == 0 ? 0 : 1;
          sprites[baseTileset].drawTile(backGraphics, i3, i2, i1, i4);
        }
        else
        {
          backGraphics.setColor(0);
          backGraphics.fillRect(i2, i1, cellWidth, cellHeight);
        }
        if ((l1 = levelData2[0][mapOffset + j1 * mapColumns + k1]) != -1)
        {
          int j3 = l1 & 0x7F;
          int j4 = (l1 & 0x80) == 0 ? 0 : 1;
          sprites[overlayTileset].drawTile(backGraphics, j3, i2, i1, j4);
        }
        else
        {
          // Where there is no overlay tile, the cell centre in state2[1] x state2[2] units is
          // checked against the state2[47..] triples, and a small dot is drawn for a matching
          // entry whose first value is 0.
          int i5 = k1 * state2[1] + (state2[1] >> 1);
          int j5 = j1 * state2[2] + (state2[2] >> 1);
          if (!isOccupied(i5, j5))
          {
            for (int k5 = 0; k5 < state2[11]; k5++)
            {
              if ((state2[(47 + k5 * 3 + 1)] != i5) || (state2[(47 + k5 * 3 + 2)] != j5))
              {
                continue;
              }
              if (state2[(47 + k5 * 3 + 0)] == 0)
              {
                int l5 = i5 % bufferWidth;
                int i6 = j5 % bufferHeight;
                backGraphics.setColor(7960953);
                backGraphics.fillRect(l5 - 1, i6 - 1, 3, 4);
                backGraphics.setColor(16777215);
                backGraphics.fillRect(l5 - 1, i6 - 1, 2, 3);
              }
              break;
            }
          }
        }

        // Positions wrap so drawing continues at the buffer's start after its right or bottom
        // edge.
        i2 += cellWidth;
        if (i2 >= bufferWidth)
        {
          i2 -= bufferWidth;
        }
      }
      i1 += cellHeight;
      if (i1 >= bufferHeight)
      {
        i1 -= bufferHeight;
      }
    }
  }

  /**
   * Copies the (k x l) area at buffer position (i, j) to screen position (i1, j1). The clip limits
   * the copy, and anchor 20 is TOP | LEFT.
   */
  public static final void drawBuffer(Graphics g, int i, int j, int k, int l, int i1, int j1) {
    g.setClip(i1, j1, k, l);
    g.drawImage(backBuffer2, i1 - i, j1 - j, 20);
  }

  public static final void runScreen(int i) {
    if (i == 0)
    {
      // 163 ints: the fixed slots end at 66, and 12 pieces of 8 ints each start at 67 (67 + 12 * 8
      // = 163).
      state2 = new int[163];

      // Each level has a 15-byte record in tileData[3]. & 0xFF reads the bytes as unsigned 0..255.
      // Entries 2 to 4 are scaled by 100.
      state2[8] = (tileData[3][0 + 15 * startLevel] & 0xFF);
      state2[10] = (tileData[3][1 + 15 * startLevel] & 0xFF);
      state2[14] = (100 * (tileData[3][2 + 15 * startLevel] & 0xFF));

      state2[15] = (100 * (tileData[3][3 + 15 * startLevel] & 0xFF));

      state2[16] = (100 * (tileData[3][4 + 15 * startLevel] & 0xFF));

      state2[28] = (tileData[3][5 + 15 * startLevel] & 0xFF);
      state2[17] = (tileData[3][6 + 15 * startLevel] & 0xFF);
      state2[45] = (tileData[3][7 + 15 * startLevel] & 0xFF);
      state2[18] = (tileData[3][8 + 15 * startLevel] & 0xFF);

      state2[66] = -1;

      state2[49] = 3;

      // each of the 12 pieces uses 8 slots starting at index 67
      for (int l2 = 0; l2 < 12; l2++)
      {
        state2[(67 + l2 * 8 + 0)] = 0;
      }
      clearFlag(1);
      setFlag(16);

      state2[31] = (tileData[3][0 + 15 * startLevel] & 0xFF);

      state2[29] = -1;

      state2[32] = (levelData3[startLevel].length / 3);
      state2[35] = 0;
      // state2[40] starts at -1 and only decreases during play, so the end check in phase 1 fires
      // only after something sets a positive count.
      state2[40] = -1;
      state2[47] = 1;
      state2[54] = 0;
      state2[55] = 2;
      state2[56] = -1;
      frameCounter = 0;
      state2[58] = 0;

      sprites[13].setStyle(0 + leftChoice);
      sprites[13].setAnimation(6, 0, true);
      state2[39] = 100;
      state2[41] = 118;
      focusIndex = -1;
      state2[62] = 14 + leftChoice;
      playAnimation(0);
      if (state2[8] > 1)
      {
        setPhase(0);
      }
      else
      {
        setPhase(1);
      }
      state2[6] = 0; state2[22] = 0; state2[1] = 0; state2[4] = 0; state2[36] = 50;
      state2[25] = 5;
      sprites[11].setAnimation(14, 15, true);
      backBuffer = null;
      while (backBuffer == null)
      {
        System.gc();
        Thread.yield();
        backBuffer = Image.createImage(128, 160);
        backGraphics2 = backBuffer.getGraphics();
      }
      drawGradient(backGraphics2, 0, 0, 128, 160, 196638, 852111, 10, false);
      sprites[12].drawFrame(backGraphics2, 0, 64, 80, 0, 0, 0);

      sprites[12].drawFrame(backGraphics2, state2[37], 64, 100, 0, 0, 0);

      sprites[1].setStyle(2);
      sprites[1].drawString(backGraphics2, texts[114], 7, 4, 20);
      sprites[1].drawString(backGraphics2, texts[118], 83 + screenOffsetX, 132 + screenOffsetY, 20);

      sprites[1].drawString(backGraphics2, texts[118], 83 + screenOffsetX, 132 + screenOffsetY, 20);

      sprites[1].setStyle(0);
      sprites[1].drawString(backGraphics2, texts[113], 3 + screenOffsetX, 132 + screenOffsetY, 20);

      state = 7;
    }
    if (i == 1)
    {
      if (state == 9)
      {
        if (hasFlag(16))
        {
          // Example: speed state2[10] = 3 gives 6500.
          state2[42] = (19500 / state2[10]);
          state2[34] = levelData3[startLevel][0];
          startTime = System.currentTimeMillis();
          lastTime = System.currentTimeMillis();
          state2[43] = 0;
          state2[43] = state2[34];

          // state2[43] equals state2[34] here, so state2[59] reduces to state2[42].
          state2[59] = (state2[43] + state2[42] - state2[34]);

          clearFlag(16);
        }
        else
        {
          int j1 = (int)(System.currentTimeMillis() - lastTime);
          lastTime = System.currentTimeMillis();
          // Gaps over 200 ms count as 150 ms, so a stall does not jump the level clock ahead.
          j1 = j1 > 200 ? 150 : j1;
          state2[43] += j1;

          if ((!hasFlag(1)) && (state2[43] >= state2[59]))
          {
            System.currentTimeMillis();

            state2[56] = 100;
            playSound(state2[49], -1);
            setFlag(1);
          }

          if (state2[0] == 0)
          {
            int k3;
            if (--state2[40] == 0)
            {
              if (state2[36] > 0) state2[0] = 1;
              else state2[0] = 2;
              startGame(state2[36] > 0);
              return;
            }

            spawnPiece();

            k3 = 0; int l3 = 0;
            // Piece slot 0 is its state: 0 free, 1 moving, 2 hit animation, 3 being held, 4
            // sliding off. Slot 6 is -1 for a tap piece, and slot 7 picks the lane mask from
            // bitMasks.
            for (int k2 = 0; k2 < 12; k2++)
            {
              if (state2[(67 + k2 * 8 + 0)] != 0)
              {
                if (state2[(67 + k2 * 8 + 0)] == 1)
                {
                  state2[(67 + k2 * 8 + 5)] -= state2[10];
                  if (state2[(67 + k2 * 8 + 0)] != 3)
                  {
                    state2[(67 + k2 * 8 + 3)] -= state2[10];
                  }
                  if (isAligned(k2))
                  {
                    if ((pressedKeys & bitMasks[state2[(67 + k2 * 8 + 7)]]) != 0)
                    {
                      if (state2[(67 + k2 * 8 + 6)] == -1)
                      {
                        state2[(67 + k2 * 8 + 0)] = 2;
                        sprites[11].setAnimation(15 + k2, 10 + state2[(67 + k2 * 8 + 7)], false);
                        onResult(true);
                      }
                      else
                      {
                        // Starting a hold moves slot 3's offset into slot 5 and zeroes slot 3. The
                        // hold then completes when slot 5 counts down to 0.
                        state2[(67 + k2 * 8 + 0)] = 3;
                        state2[(67 + k2 * 8 + 5)] -= state2[(67 + k2 * 8 + 3)];
                        state2[(67 + k2 * 8 + 3)] = 0;
                        sprites[11].setAnimation(14, 16, true);
                        sprites[11].setAnimation(15 + k2, 10 + state2[(67 + k2 * 8 + 7)], true);
                      }
                    }
                    else if (((pressedKeys & 0x7C174) != 0) && (state2[(67 + k2 * 8 + 6)] == -1))
                    {
                      k3 = 1;
                      state2[(67 + k2 * 8 + 0)] = 4;
                    }

                  }
                  else if (isOffscreen(k2, false))
                  {
                    k3 = 1;
                    state2[(67 + k2 * 8 + 0)] = 0;
                  }
                }
                else if (state2[(67 + k2 * 8 + 0)] == 4)
                {
                  if (state2[(67 + k2 * 8 + 3)] < -8)
                  {
                    state2[(67 + k2 * 8 + 0)] = 0;
                  }
                  else
                  {
                    state2[(67 + k2 * 8 + 3)] -= state2[10];
                  }
                }
                else if (state2[(67 + k2 * 8 + 0)] == 2)
                {
                  if (sprites[11].isAnimationDone(15 + k2)) state2[(67 + k2 * 8 + 0)] = 0;
                }
                else if (state2[(67 + k2 * 8 + 0)] == 3)
                {
                  state2[(67 + k2 * 8 + 5)] -= state2[10];
                  if ((heldKeys & bitMasks[state2[(67 + k2 * 8 + 7)]]) != 0)
                  {
                    if (state2[(67 + k2 * 8 + 5)] == state2[(67 + k2 * 8 + 3)])
                    {
                      state2[(67 + k2 * 8 + 0)] = 0;
                      onResult(true);
                    }
                    else
                    {
                      // Each frame the key stays held scores again.
                      addScore(atLeastOne(state2[3]) * 10);
                    }
                  }
                  else {
                    k3 = 1;
                    state2[(67 + k2 * 8 + 0)] = 0;
                  }
                }
                if (isAligned(k2)) l3 = 1;
              }
            }
            // Pressing an action key with no aligned piece also counts as a miss.
            if ((l3 == 0) && ((pressedKeys & 0x7C174) != 0)) k3 = 1;
            if (k3 != 0)
            {
              state2[65] += 1;
              onResult(false);
            }
            if (state2[3] >= 4)
            {
              if (state2[54] == 0) state2[54] = 1;
              if (state2[22] == 1) {}
            }
            else
            {
              state2[54] = 0;
            }

            updateFuel();
            checkPrompt();
            updateLevel();
          }
        }
      }
      state2[7] -= 1;
      state2[47] += 1;

      tick();
    }
    if (i == 2)
    {
      if ((state != 17) || (screenRefreshMode))
      {
        int i2;
        Graphics g = screenGraphics;

        g.drawImage(backBuffer, 0, 0, 0);

        sprites[state2[62]].drawAnimation(g, 0, 64 + screenOffsetX, 100 + screenOffsetY, 0, 0, 0);

        sprites[state2[62]].updateAnimation(0, animationToggle);

        sprites[13].drawAnimation(g, 6, 64 + screenOffsetX, 100 + screenOffsetY, 0, 0, 0);

        sprites[13].updateAnimation(6, animationToggle);

        sprites[12].drawFrame(g, 6, 59, 14, 0, 0, 0);
        i2 = levelData3[startLevel][(levelData3[startLevel].length - 3)];

        // Bar fill is elapsed time over the level's last time entry, scaled to 104 px and capped.
        // The marker is then drawn 6 px left of the fill end.
        int j = 104 * state2[43] / i2;j = j > 104 ? 104 : j;

        j -= 6;

        g.setClip(7, 19, j + 6 > 104 ? 104 : j + 6, 5);

        g.setColor(16518670);
        g.fillRect(7, 19, j + 6 > 104 ? 104 : j + 6, 5);

        g.setClip(0, 16, 128, 13);

        sprites[12].drawFrame(g, 5, 7 + j, 16, 0, 0, 0);

        g.setClip(7, 16, 121, 13);

        sprites[12].drawFrame(g, 7, 7 + j, 16, 0, 0, 0);

        g.setClip(0, 0, 128, 160);

        sprites[11].drawAnimation(g, 14, 64, state2[39], 0, 0, 0);

        sprites[11].updateAnimation(14, animationToggle);

        if ((sprites[11].getAnimation(14) != 15) && (sprites[11].isAnimationDone(14)))
        {
          sprites[11].setAnimation(14, 15, true);
        }

        g.setColor(16777215);
        g.fillRect(83 + screenOffsetX, 146 + screenOffsetY - 1, 44, 5);
        g.setColor(16777215);
        g.fillRect(2, 145, 45, 5);
        g.setColor(16711680);
        g.fillRect(84 + screenOffsetX, 146 + screenOffsetY, 42, 3);
        g.setColor(16776960);
        g.fillRect(84 + screenOffsetX, 146 + screenOffsetY, 42 * state2[4] / 100, 3);
        if (((state2[22] == 1) || (state2[4] == 100)) && (frameCount % 4 < 2))
        {
          g.setColor(65280);
          g.fillRect(84 + screenOffsetX, 146 + screenOffsetY, 42 * state2[4] / 100, 3);
        }
        if ((state2[22] != 1) && (state2[4] == 100))
        {
          if ((frameCount & 0x4) == 0)
          {
            drawTooltip(screenGraphics, new StringBuffer().append(texts[134]).append(" 0").toString(), 1, true, 50 + screenOffsetX, screenOffsetY + 50, 0, 128, 1);
          }

          sprites[12].setAnimation(3, 0, true);
        }

        state2[66] -= 1;

        if (state2[53] > 0)
        {
          state2[53] -= 1;
        } else if (state2[53] == 0)
        {
          state2[53] = -1; state2[52] = -1;

          // Clearing the sign bit keeps the remainder non-negative, giving 30..70.
          state2[66] = ((random.nextInt() & 0x7FFFFFFF) % 41 + 30);
        }

        drawPieces(g);

        if ((frameCounter > 0) && (focusIndex != -1))
        {
          if (focusIndex == 1)
          {
            sprites[1].setStyle(1);
            if (state2[57] == 108)
              sprites[1].drawString(g, new StringBuffer().append(texts[state2[57]]).append(state2[3]).toString(), 79, state2[23] - 80, 20);
            else {
              sprites[1].drawString(g, texts[state2[57]], 79, state2[23] - 80, 20);
            }

          }
          else if (focusIndex == 2)
          {
            sprites[1].setStyle(0);
            sprites[1].drawString(g, texts[state2[57]], 79, state2[23] - 80, 20);
          }

          sprites[1].setStyle(0);
          frameCounter -= 1;
          if (frameCounter == 0) focusIndex = -1;
        }
        state2[23] -= 2;

        sprites[1].setStyle(0);
        sprites[1].drawString(g, texts[113], 3, 132, 20);

        sprites[1].setStyle(0);
        sprites[1].drawString(g, texts[118], 83, 132, 20);

        if (state2[22] == 1)
        {
          sprites[12].drawAnimation(g, 3, 84, 140, 0, 0, 0);

          sprites[12].updateAnimation(3, animationToggle);

          if (frameCount % 2 == 0)
          {
            sprites[1].setStyle(1);
            sprites[1].drawString(g, texts[118], 83, 132, 20);
          }
        }

        g.setColor(16711680);
        g.fillRect(3, 146, 43, 3);

        g.setColor(65280);
        g.fillRect(3, 146, 43 * state2[36] / 100, 3);
      }

      drawScene(screenGraphics);
    }
    int j2;
    if (i == 8)
    {
      int l4 = tileData[3][9 + 15 * startLevel] & 0xFF;
      int i5 = tileData[3][10 + 15 * startLevel] & 0xFF;
      j2 = tileData[3][11 + 15 * startLevel] & 0xFF;
      int j5 = tileData[3][12 + 15 * startLevel] & 0xFF;
      // Misses in state2[65] are compared with four per-level thresholds: the fewest misses give
      // index 10, more give 9 down to 6. A lost level gives 5, and pendingEvent 1 or 2 overrides
      // the result.
      if (state2[0] == 2) setLevelIndex(5);
      else if (state2[65] <= l4) setLevelIndex(10);
      else if (state2[65] <= i5) setLevelIndex(9);
      else if (state2[65] <= j2) setLevelIndex(8);
      else if (state2[65] <= j5) setLevelIndex(7); else
        setLevelIndex(6);
      if (pendingEvent == 1)
      {
        setLevelIndex(10);
      }
      if (pendingEvent == 2)
      {
        setLevelIndex(5);
      }
      pendingEvent = 0;
      if (newGame == 0)
      {
        totalScore += getLevelTime();
        score2 += getLevelGoal();
        anchorX += getLevelGoal();
      }

    }

    if (i == 3)
    {
      stopSound();

      backBuffer = null;
      backGraphics2 = null;
      state2 = null;
    }
  }

  /**
   * While the boost is active (state2[22] == 1), the meter drains by 1 every third update, since
   * state2[7] drops by one per update. Key bit 0x1 activates the boost only when the meter is
   * exactly 100.
   */
  public static final void updateFuel() {
    if (state2[22] == 1)
    {
      if (state2[4] <= 0)
      {
        state2[22] = 0;

        state2[4] = 0;
        setItemsState(false);
      }

      if (state2[7] % 3 == 0)
        state2[4] -= 1;
    }
    if ((state2[4] == 100) && ((pressedKeys & 0x1) != 0))
    {
      state2[22] = 1;

      setItemsState(true);
    }
  }

  /**
   * Swaps the animation of every moving piece between boosted (offset 5) and normal.
   */
  public static final void setItemsState(boolean equals) {
    for (int i = 0; i < 12; i++)
    {
      if (state2[(67 + i * 8 + 0)] == 1)
      {
        sprites[11].setAnimation(15 + i, (equals ? 5 : 0) + state2[(67 + i * 8 + 7)], true);
      }
    }
  }

  public static final void checkPrompt() {
    if (sprites[13].isAnimationDone(6))
    {
      playAnimation(0);
    }
  }

  /**
   * Score thresholds state2[14] and state2[15] set the rank in state2[6]. Health at or below 0
   * ends the level as lost.
   */
  public static final void updateLevel() {
    if (state2[1] >= state2[15]) state2[6] = 2;
    else if (state2[1] >= state2[14]) state2[6] = 1;

    if (state2[36] <= 0)
    {
      state2[0] = 2;
      startGame(false);
    }
  }

  /**
   * state2[25] gets the index of the first changed digit of the 5-digit score, or 5 if none
   * changed. Example: 00990 + 10 = 01000 gives 1.
   */
  public static final void addScore(int points) {
    String old = padNumber(state2[1], 5);
    state2[1] += points;

    String after = padNumber(state2[1], 5);

    // index of the first digit that changed
    int i;
    for (i = 0;
        (i < 5) && (old.charAt(i) == after.charAt(i));
        i++)
    {
    }
    state2[25] = i;
  }

  /**
   * A hit raises the streak, adds health capped at 100 and, unless the boost is active, adds meter
   * capped at 100. A miss resets the streak and cycles state2[55] through 0, 1, 2, and it costs
   * health only while the boost is inactive.
   */
  public static final void onResult(boolean equals) {
    if (equals)
    {
      state2[58] = 0;clearFlag(2);
      state2[2] += 1;
      addScore(atLeastOne(state2[3]) * 10);
      state2[36] += state2[45];
      if (state2[36] >= 100) state2[36] = 100;
      if (state2[22] != 1) state2[4] += state2[17];
      if (state2[4] >= 100) state2[4] = 100;
      sprites[11].setAnimation(14, 16, false);
      if (isStepBoundary(state2[2]))
      {
        state2[7] = 8;
      }
      focusIndex = 1;
      frameCounter = 5;

      state2[3] = stepFor(state2[2]);
      if ((state2[3] != 0) && (state2[5] != state2[3]))
      {
        state2[5] = state2[3];
        state2[57] = 108;
      }
      else {
        // Clearing the sign bit keeps the index in 109..111.
        state2[57] = (109 + ((random.nextInt() & 0x7FFFFFFF) % 3 + 0));
      }

      state2[23] = (state2[39] + 50);
      int i = 0;

      state2[56] = 100;
    }
    else
    {
      state2[58] += 1;
      state2[55] = ((state2[55] + 1) % 3);
      setFlag(2);
      state2[2] = 0;
      if (state2[22] != 1) state2[36] -= state2[18];
      sprites[11].setAnimation(14, 17, false);
      focusIndex = 2;
      frameCounter = 5;

      state2[57] = 112;
      state2[23] = (state2[39] + 50);
      int i = 0;

      state2[56] = 0;
      state2[3] = stepFor(state2[2]);
    }
  }

}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Each stepX method is driven with a phase number: 0 sets up, 1 handles input, 2 draws and 3 tears
 * down. Other values do nothing.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	public static int[] palette = { 836390, 16711680, 16765440, 255, 16494429, 16777215, 16777215, 16777215, 16777215, 16777215 };

	public static int focusIndex = -1;

	public static int frameCounter = 0;

	public static final int[] animOffsets = { 0, 0, 19, 0, 0, 0 };

	public static Sprite[] sprites = new Sprite[30];

	public static int[][] levelData3 = new int[9][];

	public static int mode3;
	public static int tick;
	public static boolean paused2;
	public static boolean dirty2;

	public static int counter;
	public static int[] mapCells;
	public static byte cellMark;
	public static int totalScore = 0;
	public static int score2 = 0;
	public static int anchorX = 0;
	public static int anchorY = 0;

	public static int[] maxLevels = { 2, 2, 2, 2, 2, 2 };
	public static int[] cellWidths = { 7, 5, 6, 7, 5, 6, 7, 6, 6, 5, 7, 6 };

	public static byte[] codeTable = {
		1, 2, 3, 1, 2, 3, 1, 2, 3, 4, 5, 6, 4, 5, 6, 4, 5, 6, 4, 5, 6, 7, 8, 9, 1, 2, 3, 7, 8, 9, 7, 8, 9, 7, 8, 9,
	};
	public static byte[] codeTable2 = {
		1, 2, 3, 2, 3, 4, 3, 4, 5, 4, 5, 6, 6, 7, 8, 7, 8, 9
	};

	public static int inLevel;
	public static int audioStateB;

	public static int[] menuItems;
	public static String[] itemLabels;
	public static int cursorIndex;
	public static int fontSize;
	public static int lives;
	public static byte startLevel;
	public static boolean animating;
	public static boolean audioReady;
	public static byte flagA;
	public static boolean pauseMenuDone;
	public static boolean fadeDone;

	public static final boolean[] enabledItems;

	public static Graphics screenGraphics;

	public static int inverted;
	public static int keyA;
	public static int pressedKeys;
	public static int keyC;
	public static int heldKeys;
	public static boolean forceRedraw;
	public static int[] state2;
	public static String[] texts;

	/**
	 * Sets pauseMenuDone to false on setup and to true on shutdown, so the caller can tell when
	 * the pause menu has closed.
	 */
	public static final void stepPauseMenu( int state )
	{
		switch ( state )
		{
			case 0: // initializing ..
				pauseMenuDone = false;
				initMenu( -1, 1, 0 );
				addItem( texts[35], 0, true );
				addItem( texts[36], 1, true );
				cursorIndex = 1;
				forceRedraw = true;
				break;

			case 1: // input/work
				// Across all menus, 0x20100 moves to the next item, 0x4004 to the previous one,
				// 0x41020 confirms and 0x2000 goes back.
				if ( ( pressedKeys & 0x20100 ) != 0 )
				{
					selectNext();
				}
				else if ( ( pressedKeys & 0x4004 ) != 0 )
				{
					selectPrevious();
				}
				else if ( ( pressedKeys & 0x41020 ) != 0 )
				{
					switch ( menuItems[cursorIndex] )
					{
						case 0:
							audioReady = true;
							hasQueuedAction();
							break;

						case 1:
							audioReady = false;
							hasQueuedAction();
							break;
					}
					dirty2 = true;
				}
				// The key fields are cleared after each input pass so a press is acted on only
				// once.
				keyA = 0;
				keyC = 0;
				pressedKeys = 0;
				heldKeys = 0;

				forceRedraw = true;
				break;

			case 2: // redraw&draw
				if ( forceRedraw )
				{
					drawBackground( true );
					// draw texts
					sprites[1].drawText( screenGraphics, texts[41], 64, 50, Graphics.TOP | Graphics.HCENTER );
					drawMenu( screenGraphics, sprites[1], 64, 92, 15 );

					// fadeDone is a one-shot flag: setSelection(0, -1) runs on the first redraw
					// only, and not again until fadeDone is cleared.
					if ( !fadeDone )
					{
						setSelection( 0, -1 );
						fadeDone = true;
					}
					drawSelection( screenGraphics, true );
				}
				break;

			case 3: // shutdown
				clearMenu();
				pauseMenuDone = true;
				break;

			default:
		}
	}

	public static final void stepMainMenu( int state )
	{
		switch ( state )
		{
			case 0: // initializing ..
				initMenu( -1, 1, 0 );
				addItem( texts[35], 0, true );
				addItem( texts[36], 1, true );
				cursorIndex = 1;
				setSelection( 0, 1 );
				forceRedraw = true;
				break;

			case 1: // input/work

				if ( ( pressedKeys & 0x20100 ) != 0 )
				{
					selectNext();
				}
				else if ( ( pressedKeys & 0x4004 ) != 0 )
				{
					selectPrevious();
				}
				else if ( ( pressedKeys & 0x41020 ) != 0 )
				{
					switch ( menuItems[cursorIndex] )
					{
						// Item 0 returns early. On this path the key fields are not cleared and
						// forceRedraw is not set.
						case 0:
							inverted ^= 1;
							cursorIndex = 0;
							return;

						case 1:
							enqueueAction( 2 );
							hasQueuedAction();
							break;
					}
				}
				else if ( ( pressedKeys & 0x2000 ) != 0 )
				{
					enqueueAction( 2 );
					hasQueuedAction();
				}
				keyA = 0;
				keyC = 0;
				pressedKeys = 0;
				heldKeys = 0;

				forceRedraw = true;
				break;

			case 2: // redraw&draw
				if ( forceRedraw )
				{
					// draw texts
					drawFrame( screenGraphics );

					drawMessage( screenGraphics, texts[15] );

					sprites[1].setFrame( 1 );
					sprites[1].drawTextWrapped( screenGraphics, texts[40], 64, 57, 120, -1, -1, Graphics.TOP | Graphics.HCENTER, 0, true );
					drawMenu( screenGraphics, sprites[1], 64, 92, 15 );
					drawSelection( screenGraphics, true );
				}
				break;

			case 3: // shutdown
				clearMenu();
				break;

			default:
		}
	}

	public static final void stepSoundMenu( int state )
	{
		switch ( state )
		{
			case 0: // initializing ..
				initMenu( -1, 1, 0 );
				addItem( audioReady ? texts[28] : texts[29], 0, true );
				addItem( texts[18], 3, true );
				setSelection( 0, 1 );
				forceRedraw = true;
				break;

			case 1: // input/work

				if ( ( pressedKeys & 0x20100 ) != 0 )
				{
					selectNext();
				}
				else if ( ( pressedKeys & 0x4004 ) != 0 )
				{
					selectPrevious();
				}
				else if ( ( pressedKeys & 0x41020 ) != 0 )
				{
					switch ( menuItems[cursorIndex] )
					{
						case 0:
							// Sound is stopped only when turning audio off, but playSound(2, 0)
							// runs in both directions. The label is then swapped in place so the
							// menu does not need rebuilding.
							audioReady = !audioReady;
							if ( !audioReady )
							{
								stopSound();
							}
							playSound( 2, 0 );
							itemLabels[cursorIndex] = audioReady ? texts[28] : texts[29];
							break;

						case 3:
							enqueueAction( 63 );
							hasQueuedAction();
							break;
					}
				}
				else if ( ( pressedKeys & 0x2000 ) != 0 )
				{
					enqueueAction( 2 );
					hasQueuedAction();
				}
				keyA = 0;
				keyC = 0;
				pressedKeys = 0;
				heldKeys = 0;

				forceRedraw = true;
				break;

			case 2: // redraw&draw
				if ( forceRedraw )
				{
					drawFrame( screenGraphics );

					drawMessage( screenGraphics, texts[11] );

					drawMenu( screenGraphics, sprites[1], 64, 74, 15 );
					drawSelection( screenGraphics, true );
				}
				break;

			case 3: // shutdown
				clearMenu();
				break;

			default:
		}
	}

	public static final void stepLevelSelect( int state )
	{
		switch ( state )
		{
			case 0: // initializing ..
				// state2[0] is the level set, wrapping through 0..2. state2[1] is the scroll
				// offset, clamped to 0..2.
				state2 = new int[11];
				state2[0] = 0;// level set
				setSelection( -1, 1 );
				forceRedraw = true;
				break;

			case 1: // input/work

				if ( ( pressedKeys & 0x2000 ) != 0 )
				{
					enqueueAction( 2 );
					hasQueuedAction();
				}
				else if ( ( pressedKeys & 0x8010 ) != 0 )
				{
					state2[1] = 0;
					state2[0]--;
					if ( state2[0] < 0 )
					{
						state2[0] = 2;
					}
					forceRedraw = true;
				}
				else if ( ( pressedKeys & 0x10040 ) != 0 )
				{
					state2[1] = 0;
					state2[0]++;
					if ( state2[0] > 2 )
					{
						state2[0] = 0;
					}
					forceRedraw = true;
				}
				else if ( ( pressedKeys & 0x4004 ) != 0 )
				{
					state2[1]--;
					if ( state2[1] < 0 )
					{
						state2[1] = 0;
					}
					forceRedraw = true;
				}
				else if ( ( pressedKeys & 0x20100 ) != 0 )
				{
					state2[1]++;
					if ( state2[1] > 2 )
					{
						state2[1] = 2;
					}
					forceRedraw = true;
				}
				keyA = 0;
				keyC = 0;
				pressedKeys = 0;
				heldKeys = 0;
				break;

			case 2: // redraw&draw

				// This phase draws every frame, whether or not forceRedraw is set.
				sprites[1].setFrame( 0 );

				drawFrame( screenGraphics );

				drawMessage( screenGraphics, texts[10] );

				boolean allowMoveUp = true;
				boolean allowMoveDown = true;

				drawTitle( screenGraphics, texts[42 + state2[0]] );

				// draw paged list
				for ( int iL = 0; iL < 6 - state2[1] && iL < 4; ++iL )
				{
					sprites[1].setFrame( 0 );
					sprites[1].drawText( screenGraphics, texts[53 + iL + state2[1]], 64, 50 + iL * 23, Graphics.VCENTER | Graphics.HCENTER );

					sprites[2].setFrame( 0 );
					// mapCells holds 6 values per set. Example: set 1, offset 2, iL 3 reads index
					// 1*6 + 3 + 2 = 11.
					sprites[2].drawText( screenGraphics, formatWithSeparator( mapCells[state2[0] * 6 + iL + state2[1]], 3, " " ), 64, 50 + iL * 23 + 12, Graphics.VCENTER | Graphics.HCENTER );
				}

				// A false flag means the arrow is drawn. The up arrow appears when scrolled down,
				// and the down arrow appears while offset is below 2.
				if ( state2[1] != 0 )
				{
					allowMoveUp = false;
				}
				if ( state2[1] < 2 )
				{
					allowMoveDown = false;
				}
				drawSelection( screenGraphics, true );
				sprites[6].drawPart( screenGraphics, 5, 10, 30, 0, 0, 0 );
				sprites[6].drawPart( screenGraphics, 4, 118, 30, 0, 0, 0 );
				if ( allowMoveDown == false )
				{
					sprites[6].drawPart( screenGraphics, 3, 64, 136, 0, 0, 0 );
				}
				if ( allowMoveUp == false )
				{
					sprites[6].drawPart( screenGraphics, 2, 64, 42, 0, 0, 0 );
				}
				break;

			case 3: // shutdown
				// restore font type
				sprites[1].setFrame( 0 );
				state2 = null;
				break;

			default:
		}
	}

	public static final void drawTitle( Graphics g, String txt )
	{
		// Leaves sprites[1] on frame 1, so callers reset the frame before drawing other text.
		sprites[1].setFrame( 1 );
		sprites[1].drawText( g, txt, 64, 30, Graphics.VCENTER | Graphics.HCENTER );
	}

	public static final void stepStageSelect( int state )
	{
		switch ( state )
		{
			case 0: // initializing ..
				initMenu( 6, 1, 0 );
				addItem( texts[42], 0, true );
				addItem( texts[43], 1, true );
				// Mode for the third item: 1 when flagA is 0, 2 when flagA is 1, otherwise 0.
				int mode = 0;
				if ( flagA == 0 )
				{
					mode = 1;
				}
				else if ( flagA == 1 )
				{
					mode = 2;
				}
				addOptionItem( texts[44], 2, mode );

				setSelection( 0, 1 );
				forceRedraw = true;
				break;

			case 1: // input/work

				if ( ( pressedKeys & 0x20100 ) != 0 )
				{
					selectNext();
					advanceStage( cursorIndex );
				}
				else if ( ( pressedKeys & 0x4004 ) != 0 )
				{
					selectPrevious();
					advanceStage( cursorIndex );
				}
				else if ( ( pressedKeys & 0x41020 ) != 0 )
				{
					// Confirming the third item is ignored while flagA is 0. Choosing it while
					// flagA is 1 raises flagA to 2.
					if ( !( flagA == 0 && cursorIndex == 2 ) )
					{
						cellMark = (byte)cursorIndex;
						if ( cellMark == 2 && flagA == 1 )
						{
							flagA = 2;
						}
						mode3 = 6;
						paused2 = false;
						// The play state is set before the actions are queued, so they run with
						// these values.
						tick = startLevel;
						enqueueAction( 0 );
						enqueueAction( 73 );
						hasQueuedAction();
					}
				}
				else if ( ( pressedKeys & 0x2000 ) != 0 )
				{
					enqueueAction( 2 );
					hasQueuedAction();
				}
				else if ( ( pressedKeys & 0x10 ) != 0 )
				{
					fontSize--;
					// fontSize has a floor of 1 but no ceiling.
					if ( fontSize <= 0 )
					{
						fontSize = 1;
					}
				}
				else if ( ( pressedKeys & 0x40 ) != 0 )
				{
					fontSize++;
				}
				else if ( ( pressedKeys & 1 ) != 0 )
				{
					lives--;
					// lives cycles downward: 0 goes to 3.
					if ( lives < 0 )
					{
						lives = 3;
					}
				}
				keyA = 0;
				keyC = 0;
				pressedKeys = 0;
				heldKeys = 0;

				forceRedraw = true;
				break;

			case 2: // redraw&draw
				if ( forceRedraw )
				{
					drawFrame( screenGraphics );
					drawMessage( screenGraphics, texts[16] );
					drawMenu( screenGraphics, sprites[1], 64, 89, 15 );

					drawSelection( screenGraphics, true );
				}
				break;

			case 3: // shutdown
				clearMenu();
				state2 = null;
				break;

			default:
		}
	}

	public static final void advanceStage( int choice )
	{
		// the third option cannot be chosen while flagA is 0
		if ( 2 == choice && flagA == 0 )
		{
			setSelection( -1, 1 );
			return;
		}
		setSelection( 0, 1 );
	}

	public static final void stepSaveSlots( int state )
	{
		switch ( state )
		{
			case 0: // initializing ..
				initMenu( 6, 1, 0 );
				for ( int i = 0; i < 9; ++i )
				{
					addItem( new StringBuffer().append( texts[45] ).append( " " ).append( i + 1 ).toString(), i, true );
				}

				setSelection( 0, 1 );
				forceRedraw = true;
				break;

			case 1: // input/work

				if ( ( pressedKeys & 0x20100 ) != 0 )
				{
					selectNext();
				}
				else if ( ( pressedKeys & 0x4004 ) != 0 )
				{
					selectPrevious();
				}
				else if ( ( pressedKeys & 0x41020 ) != 0 )
				{
					// counter 8 is mapped to 3, so the first argument is 8 in both cases. Any
					// other counter c gives c + 5.
					if ( counter == 8 )
					{
						counter = 3;
					}
					beginLevel( counter + 5, (byte)cursorIndex );
				}
				else if ( ( pressedKeys & 0x2000 ) != 0 )
				{
					enqueueAction( 62 );
					hasQueuedAction();
				}
				keyA = 0;
				keyC = 0;
				pressedKeys = 0;
				heldKeys = 0;

				forceRedraw = true;
				break;

			case 2: // redraw&draw
				if ( forceRedraw )
				{
					// Fills the whole 128x160 screen before the frame, since drawFrame is called
					// here over a solid fill.
					screenGraphics.setColor( 14739950 );
					screenGraphics.fillRect( 0, 0, 128, 160 );
					drawFrame( screenGraphics );
					drawMessage( screenGraphics, texts[96 + counter] );
					drawMenu( screenGraphics, sprites[1], 64, 89, 15 );

					drawSelection( screenGraphics, true );
				}
				break;

			case 3: // shutdown
				// Saves before the menu is cleared.
				saveRecordStore();
				clearMenu();
				state2 = null;
				break;

			default:
		}
	}

	public static final void stepContinueMenu( int state )
	{

		switch ( state )
		{
			case 0: // initializing ..
				state2 = new int[1];
				initMenu( -1, 1, 0 );
				addItem( texts[35], 0, true );
				addItem( texts[36], 1, true );
				cursorIndex = 1;
				setSelection( 0, 1 );
				forceRedraw = true;
				break;

			case 1: // input/work
				// state2[0] is 0 while asking for confirmation and 1 after the reset, when only
				// the confirm key is accepted.
				if ( state2[0] == 0 )
				{
					if ( ( pressedKeys & 0x20100 ) != 0 )
					{
						selectNext();
					}
					else if ( ( pressedKeys & 0x4004 ) != 0 )
					{
						selectPrevious();
					}
					else if ( ( pressedKeys & 0x41020 ) != 0 )
					{
						switch ( menuItems[cursorIndex] )
						{
							case 0:
								// reset all !
								audioReady = false;
								stopSound();
								resetSaveData();
								state2[0] = 1;
								setSelection( 0, -1 );
								break;

							case 1:
								enqueueAction( 57 );
								hasQueuedAction();
								break;
						}

					}
					else if ( ( pressedKeys & 0x2000 ) != 0 )
					{
						enqueueAction( 57 );
						hasQueuedAction();
					}
				}
				else
				{
					// wait NEXT KEY
					if ( ( pressedKeys & 0x41020 ) != 0 )
					{
						enqueueAction( 57 );
						hasQueuedAction();
					}
				}
				keyA = 0;
				keyC = 0;
				pressedKeys = 0;
				heldKeys = 0;

				forceRedraw = true;
				break;

			case 2: // redraw&draw
				if ( forceRedraw )
				{
					// draw texts
					drawFrame( screenGraphics );

					drawMessage( screenGraphics, texts[18] );
					if ( state2[0] == 0 )
					{
						sprites[1].setFrame( 0 );
						sprites[1].drawTextWrapped( screenGraphics, texts[20], 64, 57, 120, -1, -1, Graphics.TOP | Graphics.HCENTER, 0, true );

						drawMenu( screenGraphics, sprites[1], 64, 112, 15 );
					}
					else
					{
						sprites[1].setFrame( 0 );
						sprites[1].drawTextWrapped( screenGraphics, texts[22], 64, 80, 120, -1, -1, Graphics.TOP | Graphics.HCENTER, 0, true );
					}
					drawSelection( screenGraphics, true );
				}
				break;

			case 3: // shutdown
				clearMenu();
				break;

			default:
		}
	}

	public static final void stepCharacterSelect( int state )
	{
		switch ( state )
		{
			case 0:
				state2 = new int[1];
				cursorIndex = 0;
				// enter state + prepare buttons
				sprites[6].setMode( 2, 2, true );

				setSelection( -1, 1 );
				forceRedraw = true;
				break;

			case 1:
				// work: skip entries marked in enabledItems
				if ( ( pressedKeys & 0x8010 ) != 0 )
				{
					// Skips entries whose enabledItems flag is true, wrapping over indexes 0..3.
					// At least one of those four must be false, or the loop does not end.
					do
					{
						cursorIndex--;
						if ( cursorIndex < 0 )
						{
							cursorIndex = 3;
						}
					}
					while ( enabledItems[cursorIndex] );
				}
				else if ( ( pressedKeys & 0x10040 ) != 0 )
				{
					do
					{ // select next
						cursorIndex++;
						if ( cursorIndex >= 4 )
						{
							cursorIndex = 0;
						}
					}
					while ( enabledItems[cursorIndex] );
				}
				// Not chained to the moves above, so back is still handled in the same frame as a
				// move.
				if ( ( pressedKeys & 0x2000 ) != 0 )
				{
					enqueueAction( 2 );
					hasQueuedAction();
				}

				keyA = 0;
				keyC = 0;
				pressedKeys = 0;
				heldKeys = 0;
				break;

			case 2:
				// draw
				sprites[1].setFrame( 0 );
				drawFrame( screenGraphics );
				drawMessage( screenGraphics, texts[13] );
				// texts[96..99] and texts[100..103] hold the name and description for each of the
				// four choices.
				sprites[1].drawText( screenGraphics, new StringBuffer().append( "^1" ).append( texts[96 + cursorIndex] ).toString(), 64, 50, Graphics.VCENTER | Graphics.HCENTER );

				sprites[6].setFlag( 2, animating );
				sprites[6].drawAnimation( screenGraphics, 2, 122, 50, 0, 0, 0 );
				sprites[6].drawAnimation( screenGraphics, 2, 6, 50, 1, 0, 0 );

				// Sprite.anchor is static and stays set after this method returns.
				Sprite.anchor = 4;
				sprites[2].setFrame( 0 );
				sprites[2].drawTextWrapped( screenGraphics, texts[100 + cursorIndex], 64, 110, 118, -1, -1, Graphics.VCENTER | Graphics.HCENTER, 0, true );

				drawSelection( screenGraphics, true );
				break;

			case 3:
				// shutdown
				state2 = null;
				break;

			default:
		}
	}
}

/*
 * These tests check the start-up screens in order (0, 1, 55, 3, 2) and the sound choice made
 * there. They also check that readChunk skips and reads whole even when each read gives one byte.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class StartupTest extends GameHarness {

	@Test
	public void startShowsSplashLoadingSoundQuestionNoticeThenTitle() {
		assertEquals(0, screenId());
		until(1, 400);
		until(55, 400);
		MenusTest.assertShown(GameCanvas.texts[41]);
		assertFalse(GameCanvas.soundOn);
		// UP picks Yes on the sound question, and the FIRE below confirms it.
		press(UP);
		// The notice is drawn once, on the frame after the one that leaves 55.
		canvas.keyPressed(FIRE);
		frames(1);
		canvas.keyReleased(FIRE);
		assertTrue(GameCanvas.soundOn);
		assertEquals(3, screenId());
		MenusTest.assertShown(GameCanvas.texts[148]);
		press(FIRE);
		until(2, 400);
		// 'Press any key' blinks: 5 frames of 10.
		String text = "";
		for (int i = 0; i < 10 && !text.contains(GameCanvas.texts[67]); i++)
			text = MenusTest.shown();
		assertTrue(text, text.contains(GameCanvas.texts[67]));
		// Any key, '*' here, leaves 'Press any key' for the menu.
		press(STAR);
		frames(2);
		MenusTest.assertShown(GameCanvas.texts[34]);
		MenusTest.assertShown(GameCanvas.texts[6]);
		assertFalse(MenusTest.shown().contains(GameCanvas.texts[67]));
	}

	@Test
	public void resourceChunksSkipAndReadWholeWhenTheStreamGivesOneByteAReadAtATime() throws Exception {
		byte[] data = new byte[6000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		// The stream and its position are static, so they are restored in finally for the tests
		// that follow.
		DataInputStream saved = GameCanvas.dataStream;
		int savedPosition = GameCanvas.streamPosition;
		GameCanvas.dataStream = new DataInputStream(new ByteArrayInputStream(data) {
			// Every read is capped at one byte, with 0 passed through. readChunk must therefore
			// loop both to skip to 5200 and to fill all 3 bytes, which leaves the position at 5200
			// + 3.
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, len < 1 ? len : 1);
			}
		});
		GameCanvas.streamPosition = 0;
		try {
			byte[] chunk = GameCanvas.readChunk(5200, 3);
			assertArrayEquals(new byte[] {data[5200], data[5201], data[5202]}, chunk);
			assertEquals(5203, GameCanvas.streamPosition);
		} finally {
			GameCanvas.dataStream = saved;
			GameCanvas.streamPosition = savedPosition;
		}
	}
}

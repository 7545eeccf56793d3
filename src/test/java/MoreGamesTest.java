/*
 * Checks the title's 'more games' item: Back returns to the title, and selecting runs the game
 * loop on this thread until it passes the JAD's MoreGames-URL to platformRequest and destroys the
 * MIDlet.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The title's 'more games' item and the GameEngine stand-in's screen. */
public class MoreGamesTest extends GameHarness {

	@Test
	public void moreGamesOpensBackReturnsSelectHandsTheJadUrlToThePlatformAndQuits() throws Exception {
		MenusTest.toTitleMenu();
		MenusTest.choose(52);
		until(52, 100);
		MenusTest.assertShown(GameCanvas.texts[68]);
		MenusTest.back();
		MenusTest.choose(52);
		until(52, 100);
		press(FIRE);
		assertEquals(52, screenId());
		// The MIDlet's loop, here on the test thread: it hands the URL over, then quits.
		canvas.run();
		assertEquals(Arrays.asList(jad.getProperty("MoreGames-URL")), requested);
		assertEquals(1, destroyed);
	}
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest extends GameHarness {

	@Test
	public void startShowsSplashLoadingSoundQuestionNoticeThenTitle() {
		assertEquals(0, screenId());
		until(1, 400);
		until(55, 400);
		press(FIRE);
		until(3, 400);
		press(FIRE);
		until(2, 400);
	}
}

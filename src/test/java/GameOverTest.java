/*
 * Crashes a fresh race until no trailing cars remain. It then checks for the GAME OVER banner and
 * the result screen, and that no track was saved.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest
{
	@Test
	public void losingTheThirdCarEndsTheGameOnTheResultScreen() throws Exception
	{
		Handset.start();
		Handset.choose(0);
		final RaceCanvas race = Handset.race();
		Driver.crashUntil(race, 0);
		String[] banners = (String[]) Handset.get(race, "bannerTexts");
		assertEquals("GAME OVER", banners[(Integer) Handset.get(race, "bannerAction")]);
		Handset.waitFor("the result screen", () -> Handset.screen() == Handset.SUBMIT);
		assertEquals(0, Handset.game().getTrackCount());
	}
}

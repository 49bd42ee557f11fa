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
		final Driver driver = new Driver(race);
		Handset.waitFor("three crashes", () -> {
			driver.reckless();
			return race.trailingCars == 0;
		}, 120000);
		String[] banners = (String[]) Handset.get(race, "bannerTexts");
		assertEquals("GAME OVER", banners[(Integer) Handset.get(race, "bannerAction")]);
		Handset.waitFor("the result screen", () -> Handset.screen() == Handset.SUBMIT);
		assertEquals(0, Handset.game().getTrackCount());
	}
}

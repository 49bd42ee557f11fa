/*
 * Loses one car in a crash, then drives carefully to the end of level 1. Checks the LEVEL
 * COMPLETED banner and, once the next level begins, one saved track with a non-empty first row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest
{
	@Test
	public void aCrashCostsACarAndTheFinishedLevelIsSavedAsItsBestTrack() throws Exception
	{
		Handset.start();
		Handset.choose(0);
		final RaceCanvas race = Handset.race();
		final Driver driver = new Driver(race);
		Driver.crashUntil(race, 2);
		// A crash alone saves no track.
		assertEquals(0, Handset.game().getTrackCount());
		Handset.waitFor("the finish", () -> {
			driver.careful();
			return race.playerCar.getState() == CarController.STATE_FINISHED;
		}, 120000);
		driver.let();
		String[] banners = (String[]) Handset.get(race, "bannerTexts");
		assertEquals("LEVEL COMPLETED", banners[(Integer) Handset.get(race, "bannerAction")]);
		// The track count is checked only after the level index moves on.
		Handset.waitFor("the next level", () -> (Integer) Handset.get(race, "levelIndex") == 1);
		assertEquals(1, Handset.game().getTrackCount());
		int[][] track = Handset.game().loadTrack(0);
		assertTrue(track[0].length > 0);
	}
}

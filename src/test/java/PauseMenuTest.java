/*
 * Opens the pause menu in a moving race and checks its three items. The frame count must stall
 * while paused and go on after Continue. End Game must show the result, and Exit Game in a second
 * race must end the MIDlet.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest
{
	private RaceCanvas startRace() throws Exception
	{
		Handset.choose(0);
		final RaceCanvas race = Handset.race();
		final Driver driver = new Driver(race);
		// Holds keys at full speed until the car is in gear, so the pause comes in a running race.
		Handset.waitFor("the car moving", () -> {
			driver.reckless();
			return race.playerCar.getGear() > 0;
		});
		driver.let();
		return race;
	}

	@Test
	public void continueResumesEndGameShowsTheResultAndExitGameEndsTheMidlet() throws Exception
	{
		Handset.start();
		final RaceCanvas race = startRace();
		Handset.press(Handset.SOFT_LEFT);
		String menu = Handset.shown();
		assertTrue(menu, menu.contains("Continue\n") && menu.contains("End Game\n") && menu.contains("Exit Game\n"));
		// A frame the race had begun before the pause may still end: no more
		final int frame = (Integer) Handset.get(race, "frameCount");
		Thread.sleep(300);
		// Over 300 ms of pause, at most one more frame may be counted.
		assertTrue((Integer) Handset.get(race, "frameCount") <= frame + 1);

		Handset.press('5');
		Handset.waitFor("the race going on", () -> (Integer) Handset.get(race, "frameCount") > frame + 1);

		Driver.endGame(race);

		Handset.press(Handset.SOFT_RIGHT);
		Handset.waitFor("the main menu", () -> Handset.screen() == Handset.MAIN);
		Driver.exitGame(startRace());
	}
}

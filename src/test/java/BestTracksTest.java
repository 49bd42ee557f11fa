/*
 * Races level 1, ends the game from the pause menu and goes back to the main menu. It then checks
 * that a Best Tracks entry has appeared. Picking that entry races level 1 against the saved run,
 * replayed as a ghost. The test drives until the player finishes and the menu returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BestTracksTest
{
	@Test
	public void aSavedTrackIsRacedAsAGhostAndTheRaceReturnsToTheMenu() throws Exception
	{
		Handset.start();
		// Before any level is finished, the menu draws no Best Tracks entry.
		assertTrue(!Handset.shown().contains("Best Tracks"));
		Driver.endGame(Driver.finishFirstLevel());
		Handset.press(Handset.SOFT_RIGHT);
		Handset.waitFor("the main menu", () -> Handset.screen() == Handset.MAIN);
		assertTrue(Handset.shown().contains("Best Tracks\n"));

		Handset.choose(1);
		assertTrue(Handset.shown().startsWith("Level 1\n"));
		// Selecting the level opens the account screen. Moving down one item and selecting it
		// starts the race in ghost mode.
		Handset.press('5');
		assertEquals(Handset.ACCOUNT, Handset.screen());
		Handset.press(Handset.DOWN);
		Handset.press('5');
		final RaceCanvas ghostRace = Handset.race();
		assertEquals(RaceCanvas.MODE_GHOST, ghostRace.getState());
		final Driver ghostDriver = new Driver(ghostRace);
		// Keeps steering until the rival car has covered some distance, which shows the saved run
		// is being replayed.
		Handset.waitFor("the ghost moving", () -> {
			ghostDriver.careful();
			return ghostRace.rivalCar.getDistance() > 0;
		});
		Handset.waitFor("the finish", () -> {
			ghostDriver.careful();
			return ghostRace.playerCar.getState() == CarController.STATE_FINISHED;
		}, 120000);
		ghostDriver.let();
		// Either result banner passes, because the outcome depends on how this run compares with
		// the saved one.
		String banner = ((String[]) Handset.get(ghostRace, "bannerTexts"))[(Integer) Handset.get(ghostRace, "bannerAction")];
		assertTrue(banner, banner.equals("YOU WIN") || banner.equals("YOU LOST"));
		Handset.waitFor("the main menu", () -> Handset.screen() == Handset.MAIN);
	}
}

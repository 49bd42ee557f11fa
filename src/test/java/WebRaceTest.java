import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WebRaceTest
{
	@Test
	public void aNewNameListsTheServersTracksAndOneIsRacedAsAGhost() throws Exception
	{
		SpeedsterServer server = Handset.serve();
		// Another player's level 1: faster from frame 5 on
		Handset.ask(server, "action=3&username=ZED&password=X&level=1&numtrack=1&track=2_1_5_1_&type=2");
		Handset.start();
		Handset.choose(2);
		Handset.type("AMY");
		Handset.press(Handset.SOFT_LEFT);
		Handset.waitFor("the server's tracks", () -> Handset.screen() == Handset.SERVER_TRACKS);
		assertTrue(Handset.shown().startsWith("Level 1\n"));
		Handset.press('5');
		final RaceCanvas race = Handset.race();
		assertEquals(RaceCanvas.MODE_GHOST, race.getState());
		Handset.waitFor("the ghost at top speed", () -> race.rivalCar.getGear() == CarController.MAX_SKID);
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WebRaceTest
{
	@Test
	public void aNewNameListsTheServersTracksAndOneIsRacedAsAGhost() throws Exception
	{
		SpeedsterServer server = Handset.serve();
		// Another player's level 1: faster from frame 5 on, then 199 more inputs, over 1000 bytes in all
		StringBuffer frames = new StringBuffer("2_200_"), codes = new StringBuffer("1_");
		for (int i = 1; i <= 200; i++)
			frames.append(5 * i).append('_');
		for (int i = 1; i < 200; i++)
			codes.append("3_");
		String track = frames.toString() + codes;
		for (int chunk = 0; chunk * 100 < track.length(); chunk++)
			Handset.ask(server, "action=3&username=ZED&password=X&level=1&numtrack=" + (chunk + 1) + "&track="
					+ track.substring(chunk * 100, Math.min(track.length(), chunk * 100 + 100)) + "&type=2");
		Handset.start();
		Handset.choose(2);
		Handset.type("AMY");
		Handset.press(Handset.SOFT_LEFT);
		Handset.waitFor("the server's tracks", () -> Handset.screen() == Handset.SERVER_TRACKS);
		assertTrue(Handset.shown().startsWith("Level 1\n"));
		Handset.press('5');
		final RaceCanvas race = Handset.race();
		assertEquals(RaceCanvas.MODE_GHOST, race.getState());
		assertEquals(1000, ((int[][]) Handset.get(race, "replayData"))[0][199]);
		Handset.waitFor("the ghost at top speed", () -> race.rivalCar.getGear() == CarController.MAX_SKID);
	}
}

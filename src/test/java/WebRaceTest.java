/*
 * Uploads ZED's level 1 track in chunks, registers AMY, and checks the listed track is raced as a
 * ghost that reaches top gear.
 */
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
		int[][] inputs = new int[2][200];
		for (int i = 0; i < 200; i++)
		{
			// Frame numbers run 5, 10, …, 1000 in steps of 5.
			inputs[0][i] = 5 * (i + 1);
			inputs[1][i] = i == 0 ? 1 : 3;
		}
		String track = Handset.text(inputs);
		// Sends 100 characters per request; numtrack 1 restarts the stored track and later chunks
		// are appended to it.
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
		// The last frame, 5 × 200 = 1000, shows every chunk arrived in order.
		assertEquals(1000, ((int[][]) Handset.get(race, "replayData"))[0][199]);
		Handset.waitFor("the ghost at top speed", () -> race.rivalCar.getGear() == CarController.MAX_GEAR);
	}
}

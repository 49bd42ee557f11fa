/*
 * Finishes level 1, then from Best Tracks logs in as AMY with PW and registers the saved track.
 * The success message and the levels screen must follow. The server must then return, for level 1
 * and user 1, exactly the text of the saved track, which is over 100 characters long.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegisterTrackTest
{
	@Test
	public void registerUploadsTheBestTrackInChunks() throws Exception
	{
		SpeedsterServer server = Handset.serve();
		Handset.start();
		Driver.endGame(Driver.finishFirstLevel());
		Handset.press(Handset.SOFT_RIGHT);
		Handset.waitFor("the main menu", () -> Handset.screen() == Handset.MAIN);
		Handset.choose(1);
		Handset.press('5');
		Handset.press('5');
		Handset.waitFor("the name screen", () -> Handset.screen() == Handset.LOGIN);
		Handset.type("AMY");
		Handset.press(Handset.DOWN);
		Handset.type("PW");
		// Uses send, because the message is shown while the registration runs.
		Handset.send(Handset.SOFT_LEFT);
		Handset.waitFor("the message", () -> "Track Succesfully / Registered".equals(Handset.message()));
		Handset.waitFor("the levels", () -> Handset.screen() == Handset.LEVELS);
		String track = Handset.text(Handset.game().loadTrack(0));
		assertTrue(track.length() > 100);
		assertTrue(Handset.ask(server, "action=5&id_level=1&id_user=1").equals(track));
	}
}

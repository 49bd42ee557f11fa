/*
 * Stores a score of 99999 for ZED, then finishes level 1 and sends the result as CAT with the
 * password DOG. The server's table must show ZED first and CAT second with the game's score. The
 * saved track must reach the server under level 1 and user 2. A later submit for CAT with another
 * password must answer Fail.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SendScoreTest
{
	@Test
	public void sendSubmitsTheScoreShowsTheServersTableAndUploadsTheSavedTrack() throws Exception
	{
		SpeedsterServer server = Handset.serve();
		Handset.ask(server, "action=1&username=ZED&password=X&score=99999");
		Handset.start();
		Driver.endGame(Driver.finishFirstLevel());
		Handset.type("CAT");
		Handset.press(Handset.DOWN);
		Handset.type("DOG");
		Handset.press(Handset.SOFT_LEFT);
		Handset.waitFor("the high scores", () -> Handset.screen() == Handset.SCORES);
		int score = (Integer) Handset.get(Handset.game(), "score");
		assertTrue(score > 0);
		// Only the table's lines, before the Update item, are compared.
		assertEquals("1. ZED\n99999\n2. CAT\n" + score + "\n", Handset.shown().substring(0, Handset.shown().indexOf("Update")));
		final String track = Handset.text(Handset.game().loadTrack(0));
		// The server is polled until it returns the saved track's text.
		Handset.waitFor("the track uploaded", () -> Handset.ask(server, "action=5&id_level=1&id_user=2").equals(track));
		assertEquals("Fail", Handset.ask(server, "action=1&username=CAT&password=CAB&score=1"));
	}
}

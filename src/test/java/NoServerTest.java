/*
 * Points the HTTP proxy at a port whose socket has already been closed, so requests get no answer.
 * The scores update and the result submission must each show Connection Error and then return to
 * their own screen.
 */
import java.net.ServerSocket;

import org.junit.Test;

public class NoServerTest
{
	@Test
	public void connectionErrorIsShownAndTheScreenComesBack() throws Exception
	{
		try (ServerSocket closed = new ServerSocket(0))
		{
			Handset.proxy(closed.getLocalPort());
		}
		Handset.start();
		Handset.choose(3);
		// Uses send rather than press, because the message is shown while the key's handling runs.
		Handset.send('5');
		Handset.waitFor("the error", () -> "Connection Error".equals(Handset.message()));
		Handset.waitFor("the high scores", () -> Handset.screen() == Handset.SCORES);

		Handset.press(Handset.SOFT_RIGHT);
		Handset.waitFor("the main menu", () -> Handset.screen() == Handset.MAIN);
		Handset.choose(0);
		Driver.endGame(Handset.race());
		Handset.type("CAT");
		Handset.press(Handset.DOWN);
		Handset.type("DOG");
		Handset.send(Handset.SOFT_LEFT);
		Handset.waitFor("the error", () -> "Connection Error".equals(Handset.message()));
		Handset.waitFor("the result screen", () -> Handset.screen() == Handset.SUBMIT);
	}
}

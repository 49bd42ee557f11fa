/*
 * Claims the name ZED on the server, then checks that the game refuses ZED with a message and
 * returns to the name screen.
 */
import org.junit.Test;

public class TakenNameTest
{
	@Test
	public void aTakenNameIsRefused() throws Exception
	{
		SpeedsterServer server = Handset.serve();
		// Signing in stores ZED's password, so the server treats the name as taken.
		Handset.ask(server, "action=1&username=ZED&password=X&score=5");
		Handset.start();
		Handset.choose(2);
		Handset.type("ZED");
		Handset.send(Handset.SOFT_LEFT);
		Handset.waitFor("the message", () -> "Try to use / other user name".equals(Handset.message()));
		Handset.waitFor("the name screen", () -> Handset.screen() == Handset.REGISTER);
	}
}

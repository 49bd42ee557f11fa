/*
 * Selecting main-menu item 7 ends the MIDlet.
 */
import org.junit.Test;

public class ExitTest
{
	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		Handset.start();
		Handset.choose(7);
		Handset.waitFor("the MIDlet to end", () -> !(Handset.midlet() instanceof SpeedsterN30));
	}
}

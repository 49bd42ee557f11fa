/*
 * Stores two scores on the local server before the game starts. Update on the scores screen must
 * then load them highest first: AMY with 700 above ZED with 300.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighscoresTest
{
	@Test
	public void updateLoadsTheServersTable() throws Exception
	{
		SpeedsterServer server = Handset.serve();
		Handset.ask(server, "action=1&username=ZED&password=X&score=300");
		Handset.ask(server, "action=1&username=AMY&password=Y&score=700");
		Handset.start();
		Handset.choose(3);
		// Before an update, the scores screen draws only its two items.
		assertEquals("Update\nBack\n", Handset.shown());
		Handset.press('5');
		Handset.waitFor("the table", () -> Handset.shown().startsWith("1. AMY\n700\n2. ZED\n300\n"));
		assertEquals(Handset.SCORES, Handset.screen());
	}
}

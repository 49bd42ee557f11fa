/*
 * Starts the game and checks that the main menu lists Start first and Exit eighth.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void theSplashLeadsToTheMainMenu() throws Exception
	{
		Handset.start();
		String[] items = (String[]) Handset.get(Handset.current(), "menuItems");
		assertEquals("Start", items[0]);
		assertEquals("Exit", items[7]);
	}
}

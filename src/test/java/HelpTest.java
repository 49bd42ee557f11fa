import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest
{
	@Test
	public void downAndNextTurnThePagesUpToTheLast() throws Exception
	{
		Handset.start();
		Handset.choose(5);
		Handset.waitFor("the help", () -> Handset.screen() == Handset.HELP && Handset.shown().startsWith("MENU\n"));
		Handset.press(Handset.DOWN);
		assertTrue(Handset.shown().startsWith("RACE\n"));
		Handset.press('5');
		Handset.press(Handset.SOFT_LEFT);
		assertTrue(Handset.shown().startsWith("NAME\n"));
		Handset.press('5');
		assertEquals(3, Handset.get(Handset.current(), "selection"));
		Handset.press(Handset.UP);
		assertTrue(Handset.shown().startsWith("Soft key:\n"));
		Handset.press(Handset.SOFT_RIGHT);
		Handset.waitFor("the main menu", () -> Handset.screen() == Handset.MAIN);
	}
}

/*
 * Reaches the result screen by End Game and types a name by multi-tap. '*' and then '#' each
 * remove one letter. DOWN moves to the password field, where typing leaves the name as it was. The
 * right soft key returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResultTest
{
	@Test
	public void nameAndPasswordAreTypedByMultiTapAndCancelGoesToTheMenu() throws Exception
	{
		Handset.start();
		Handset.choose(0);
		Driver.endGame(Handset.race());
		SpeedsterN30.MenuCanvas result = (SpeedsterN30.MenuCanvas) Handset.current();

		Handset.type("CAR");
		assertEquals("CAR", result.getUserName());
		Handset.press('*');
		assertEquals("CA", result.getUserName());
		Handset.press('#');
		assertEquals("C", result.getUserName());
		Handset.press(Handset.DOWN);
		Handset.type("GO");
		assertEquals("GO", result.getPassword());
		assertEquals("C", result.getUserName());

		Handset.press(Handset.SOFT_RIGHT);
		Handset.waitFor("the main menu", () -> Handset.screen() == Handset.MAIN);
	}
}

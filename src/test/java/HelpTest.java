/*
 * Turns the help pages with DOWN, '5' and the left soft key. It then writes a help.en file next to
 * the compiled test class and checks how the game shows that text. The file holds a backslash that
 * starts no unicode escape, and its text ends on a two-line page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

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
		// After '5' on the NAME page, the help's selection stands at 3. UP from there shows the
		// page that starts with Soft key:.
		assertEquals(3, Handset.get(Handset.current(), "selection"));
		Handset.press(Handset.UP);
		assertTrue(Handset.shown().startsWith("Soft key:\n"));
		Handset.press(Handset.SOFT_RIGHT);
		Handset.waitFor("the main menu", () -> Handset.screen() == Handset.MAIN);

		// A help text with a backslash that starts no unicode escape, and a last page of two lines
		File help = new File(new File(HelpTest.class.getResource("HelpTest.class").toURI()).getParentFile(), "help.en");
		try
		{
			Files.write(help.toPath(), "MENU\nC:\\GAMES\n3\n4\n5\n6\n7\n8\n9\n".getBytes("ISO-8859-1"));
			Handset.choose(5);
			Handset.waitFor("the help", () -> Handset.screen() == Handset.HELP && Handset.shown().startsWith("MENU\nC:\\GAMES\n3\n"));
			Handset.press(Handset.DOWN);
			assertEquals("8\n9\n", Handset.shown());
		}
		finally
		{
			// The file is deleted in finally, so a failed assertion still leaves no extra help
			// file for later runs.
			help.delete();
		}
	}
}

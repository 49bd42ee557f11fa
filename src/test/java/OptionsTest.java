/*
 * Changes settings through the options menu, ending with German as the language. In a race,
 * nothing about sound or vibra is printed while cars crash; a '*' press then brings the printed
 * start-light tones. After Exit Game and a restart, the settings bytes and the German menu, help
 * and About texts must remain.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest
{
	@Test
	public void soundVibraAndLanguageAreKeptOverARestart() throws Exception
	{
		Handset.start();
		Handset.choose(4);
		Handset.press('5');
		Handset.press(Handset.DOWN);
		Handset.press('5');
		for (int i = 0; i < 3; i++)
			Handset.press(Handset.DOWN);
		Handset.press('5');
		assertTrue(Handset.shown().contains("German"));
		Handset.press(Handset.SOFT_RIGHT);
		// The menu item Optionen confirms the language has changed.
		Handset.waitFor("the main menu", () -> Handset.screen() == Handset.MAIN && Handset.shown().contains("Optionen\n"));

		// Clears earlier output so that only what the race prints is checked.
		Handset.printed();
		Handset.choose(0);
		final RaceCanvas race = Handset.race();
		Driver.crashUntil(race, 2);
		String printed = Handset.printed();
		assertFalse(printed, printed.contains("Sound:") || printed.contains("vibra"));
		Handset.press('*');
		Handset.waitFor("the start lights beeping", () -> Handset.printed().contains("Sound:"));

		Driver.exitGame(race);

		Handset.restart();
		// The restarted game reads back the three settings bytes stored before the exit.
		assertArrayEquals(new byte[] {1, 0, 2}, Handset.game().settings);
		assertTrue(Handset.shown().contains("Optionen\n"));
		Handset.choose(5);
		Handset.waitFor("the help", () -> Handset.screen() == Handset.HELP && Handset.shown().startsWith("MEN\u00dc\n"));
		Handset.press(Handset.SOFT_RIGHT);
		Handset.waitFor("the main menu", () -> Handset.screen() == Handset.MAIN);
		Handset.choose(6);
		Handset.waitFor("About", () -> Handset.screen() == Handset.ABOUT && Handset.shown().startsWith("Herausgegeben von\n"));
	}
}

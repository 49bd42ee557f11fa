import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.fail;

/**
 * The phone for the tests: MicroEmulator's Headless host on a 96x65 screen, running the game as
 * a player would, with keys sent to the displayed canvas.
 */
public class Handset
{
	public static final int SOFT_LEFT = FullCanvas.KEY_SOFTKEY1;
	public static final int SOFT_RIGHT = FullCanvas.KEY_SOFTKEY2;
	public static final int UP = FullCanvas.KEY_UP_ARROW;
	public static final int DOWN = FullCanvas.KEY_DOWN_ARROW;

	// The menu screens, by the game's own numbers
	public static final int MAIN = SpeedsterN30.MenuCanvas.SCREEN_MAIN;
	public static final int LEVELS = SpeedsterN30.MenuCanvas.SCREEN_LEVELS;
	public static final int SERVER_TRACKS = SpeedsterN30.MenuCanvas.SCREEN_SERVER_TRACKS;
	public static final int SCORES = SpeedsterN30.MenuCanvas.SCREEN_SCORES;
	public static final int HELP = SpeedsterN30.MenuCanvas.SCREEN_HELP;
	public static final int ABOUT = SpeedsterN30.MenuCanvas.SCREEN_ABOUT;
	public static final int MESSAGE = SpeedsterN30.MenuCanvas.SCREEN_MESSAGE;
	public static final int REGISTER = SpeedsterN30.MenuCanvas.SCREEN_REGISTER;
	public static final int LOGIN = SpeedsterN30.MenuCanvas.SCREEN_LOGIN;
	public static final int SUBMIT = SpeedsterN30.MenuCanvas.SCREEN_SUBMIT;
	public static final int ACCOUNT = SpeedsterN30.MenuCanvas.SCREEN_ACCOUNT;

	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	/** Starts the game server's stand-in and makes it the phone's HTTP proxy. */
	public static SpeedsterServer serve() throws Exception
	{
		SpeedsterServer server = new SpeedsterServer(0);
		new Thread(server).start();
		proxy(server.getPort());
		return server;
	}

	public static void proxy(int port)
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** A track as the game sends it: its sizes, then its numbers, each ended by '_'. */
	public static String text(int[][] track)
	{
		StringBuffer text = new StringBuffer(track.length + "_" + track[0].length + "_");
		for (int i = 0; i < track.length; i++)
			for (int j = 0; j < track[i].length; j++)
				text.append(track[i][j]).append('_');
		return text.toString();
	}

	/** Sends the server what the game would, as another player's phone. */
	public static String ask(SpeedsterServer server, String query) throws Exception
	{
		return server.answer("GET http://www.speedster-server.example/speedster.php?" + query + " HTTP/1.1");
	}

	/** Starts the MIDlet and skips the splash images: the main menu is shown. */
	public static void start() throws Exception
	{
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new java.io.OutputStream()
		{
			public void write(int b)
			{
				console.write(b);
				synchronized (printed)
				{
					printed.write(b);
				}
			}
		}, true));
		Headless.main(new String[] {"--resizableDevice", "96", "65", "--appclassloader", "system", "SpeedsterN30"});
		skipSplash();
	}

	/** Starts the MIDlet again on the same phone, its record stores kept. */
	public static void restart() throws Exception
	{
		// The game's exit clears its instance as its last step, after the MIDlet has ended: not the new one's
		final Field last = SpeedsterN30.class.getDeclaredField("instance");
		last.setAccessible(true);
		waitFor("the exit to end", () -> last.get(null) == null);
		Field instance = Common.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, org.microemu.MIDletAccess.class);
		startMidlet.setAccessible(true);
		startMidlet.invoke(instance.get(null), SpeedsterN30.class, MIDletBridge.getMIDletAccess());
		skipSplash();
	}

	private static void skipSplash() throws Exception
	{
		waitFor("the splash", () -> current() instanceof SpeedsterN30.SplashCanvas);
		press('0');
		press('0');
		waitFor("the main menu", () -> screen() == MAIN);
	}

	public static MIDlet midlet()
	{
		return MIDletBridge.getCurrentMIDlet();
	}

	public static SpeedsterN30 game()
	{
		return (SpeedsterN30) midlet();
	}

	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current()
	{
		return display().getCurrent();
	}

	/** The MenuCanvas screen shown, or -1 while another canvas is shown. */
	public static int screen() throws Exception
	{
		Displayable shown = current();
		return shown instanceof SpeedsterN30.MenuCanvas ? (Integer) get(shown, "currentScreen") : -1;
	}

	public static RaceCanvas race() throws Exception
	{
		waitFor("a race", () -> current() instanceof RaceCanvas);
		return (RaceCanvas) current();
	}

	/** Presses the key and returns once the game has handled it, or the MIDlet it was pressed on has ended. */
	public static void press(int key) throws Exception
	{
		final MIDlet pressedOn = midlet();
		final AtomicBoolean handled = new AtomicBoolean();
		// MicroEmulator hands keys and serial calls to the MIDlet on one event thread, in turn
		send(key).getDisplay().callSerially(() -> handled.set(true));
		waitFor("key " + key + " handled", () -> handled.get() || midlet() != pressedOn);
	}

	/** Presses the key and returns at once: for a key whose handling shows a message while it runs. */
	public static DisplayAccess send(int key)
	{
		// One display for both: a key that ends the MIDlet leaves the next one none
		DisplayAccess display = display();
		display.keyPressed(key);
		display.keyReleased(key);
		return display;
	}

	public static void down(int key)
	{
		display().keyPressed(key);
	}

	public static void up(int key)
	{
		display().keyReleased(key);
	}

	/** Types a name by multi-tap: each letter as the key and the presses it takes. */
	public static void type(String letters) throws Exception
	{
		String[] keys = {"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
		int lastKey = -1;
		for (int i = 0; i < letters.length(); i++)
		{
			for (int k = 0; k < keys.length; k++)
			{
				int taps = keys[k].indexOf(letters.charAt(i));
				if (taps >= 0)
				{
					if (k + '2' == lastKey)
						waitFor("the letter taken", () -> {
							// The game moves the cursor on to an empty place once the key rests
							Object screen = current();
							byte[] buffer = (byte[]) get(screen, (Boolean) get(screen, "editingUser") ? "nameBuffer" : "passwordBuffer");
							return buffer[(Integer) get(screen, "cursorPos")] == 0;
						});
					for (int t = 0; t <= taps; t++)
						press(k + '2');
					lastKey = k + '2';
				}
			}
		}
	}

	/** Moves the main menu's arrow to the item and selects it. */
	public static void choose(int item) throws Exception
	{
		while ((Integer) get(current(), "selection") > item)
			press(UP);
		while ((Integer) get(current(), "selection") < item)
			press(DOWN);
		press('5');
	}

	public static Object get(Object target, String name) throws Exception
	{
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass())
		{
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target);
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		throw new NoSuchFieldException(name);
	}

	public static void waitFor(String what, Condition condition) throws Exception
	{
		waitFor(what, condition, 60000);
	}

	public static void waitFor(String what, Condition condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			try
			{
				if (condition.holds())
					return;
			}
			catch (RuntimeException e)
			{
			}
			Thread.sleep(5);
		}
		fail("timed out waiting for " + what);
	}

	/** What the game printed since the last call: the stand-ins' tones and vibra. */
	public static String printed()
	{
		synchronized (printed)
		{
			String text = printed.toString();
			printed.reset();
			return text;
		}
	}

	/** The text the shown canvas draws, a line each string. */
	public static String shown() throws Exception
	{
		J2SEMutableImage image = new J2SEMutableImage(96, 65);
		final StringBuffer text = new StringBuffer();
		Graphics2D canvas = (Graphics2D) image.getImage().getGraphics();
		canvas.setClip(0, 0, 96, 65);
		Graphics graphics = new J2SEDisplayGraphics(canvas, image)
		{
			public void drawString(String string, int x, int y, int anchor)
			{
				text.append(string).append('\n');
			}
		};
		Displayable shown = current();
		Method paint = (shown instanceof RaceCanvas ? RaceCanvas.class : shown.getClass()).getDeclaredMethod("paint", Graphics.class);
		paint.setAccessible(true);
		paint.invoke(shown, graphics);
		return text.toString();
	}

	/** The lines of the message screen, while it is shown. */
	public static String message() throws Exception
	{
		String[] lines = screen() == MESSAGE ? (String[]) get(current(), "messages") : null;
		return lines == null ? null : String.join(" / ", lines);
	}
}

/*
 * Runs the front end of a phone racing game: a splash canvas shows its images and then hands over
 * to a menu canvas that draws and drives every menu, list, help, credits, message and text-entry
 * screen. The MIDlet holds the state the canvases share: a three-byte settings record (sound,
 * vibration, language), stored credentials, the last server response and the last race score. It
 * keeps these in record stores and offers track storage, HTTP requests that return a status of 0,
 * 1 or 2, localization, sounds and the launching of race canvases. Control runs from startApp to
 * showSplash, then through SplashCanvas.run to showMainMenu. From there, MenuCanvas key handling
 * calls back into the MIDlet to fetch or upload data or to start a race, and showResult brings the
 * menu back on the score-submit screen.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public
class SpeedsterN30
	extends MIDlet {
	/**
	 * Set in the constructor so that the static exitApp can reach the running MIDlet, and cleared
	 * once notifyDestroyed has been called.
	 */
	private static SpeedsterN30 instance;
	/**
	 * The language indices follow the order of the two-letter codes in LANGUAGE_CODES, and
	 * detectLanguage, localize and getLanguageCode all rely on that order.
	 */
	public static final int LANG_EN = 0;
	public static final int LANG_DE = 1;
	public static final int LANG_FR = 2;
	public static final int LANG_ES = 3;
	public static final int LANG_COUNT = 4;
	/**
	 * Hex-encoded tone data. The constructor turns each entry into a Sound in FORMAT_TONE, and the
	 * array position is the id that playSound expects.
	 */
	private static final String[] SOUND_DATA = {
		"024A3A69CDC1959591CDD195C8C40400091CCAE59000",
		"024A3A69CDC1959591CDD195C8C80400091CCAE6C800",
		"024A3A69CD85B9D1857D91C9BDC00400111CCAE6606205E05A056000",
		"024A3A6D4D3D5539117D31155915300400111CCAE660660660A24900",
		"024A3A454D3D5539117D0D49054D217D4D053951040400111CCAE52052052062049800"};
	private Sound[] sounds;
	/**
	 * Three bytes. Index 0 is sound, on when 1. Index 1 is vibration, on when 1. Index 2 is the
	 * language choice: 0 uses the detected languageIndex, and n greater than 0 selects language
	 * n-1. The bytes are stored as record 1 of speedster_setup.
	 */
	public byte[] settings;
	/**
	 * Written to settings[2] on first start, so localize falls back to the language detected from
	 * the device locale.
	 */
	private static final int LANG_AUTO = 0;
	private static final int LANG_CUSTOM_ONE = 1;
	private static final int LANG_CUSTOM_TWO = 2;
	/**
	 * Cleared and refilled by fetchScores and parseScores from the server reply. The scores screen
	 * draws only its first five entries.
	 */
	private ScoreTable highScores = new ScoreTable("speedster", 10);
	private boolean loaded;
	/**
	 * Body of the most recent sendRequest. It is reset to an empty string at the start of each
	 * call and again when the server answers "Fail".
	 */
	private String serverResponse;
	/**
	 * The login and submit screens use userName and password, and the register screen uses
	 * pendingUserName. saveUserData stores all three as space-padded 8-byte fields.
	 */
	private String userName;
	private String password;
	private String pendingUserName;
	private static final String SERVER_URL = "http://www.speedster-server.example/speedster.php";
	private int score;
	/**
	 * Index derived from the device locale. It is used only while settings[2] is 0.
	 */
	private int languageIndex;
	/**
	 * Each code fills a three-character slot, so a match position divided by 3 gives the language
	 * index. The trailing space lets the search for code plus space also match the last code.
	 */
	private static final String LANGUAGE_CODES = "en de fr es ";
	/**
	 * Sent as the type parameter in the register query and in every track upload query.
	 */
	private static final byte REQUEST_TYPE = 2;

	/**
	 * Shows the logo and then the splash image. It advances on any key press, or after 3 seconds
	 * without one. Once the index passes the last image, the loop ends and the main menu is shown.
	 */
	public static
	class SplashCanvas
		extends FullCanvas
		implements Runnable {
		private final SpeedsterN30 midlet;
		/**
		 * Starts at -1, so the first showNextImage call displays entry 0.
		 */
		private int imageIndex;
		private String[] splashImages;
		/**
		 * Time of the last advance. Both key presses and automatic steps reset it, so the 3000 ms
		 * timer always restarts.
		 */
		private long lastKeyTime;
		/**
		 * Set by stop and checked by run every 200 ms, so the splash can take up to one poll
		 * interval to end.
		 */
		private boolean finished;
		private Thread thread;
		private Image image;

		public
		SplashCanvas(final SpeedsterN30 midlet) {
			this.midlet = midlet;
			splashImages = new String[] {"logo.png", "splash.png"};
			imageIndex = -1;
		}

		protected
		void keyPressed(final int key) {
			// Any key moves on immediately and also restarts the timeout.
			lastKeyTime = System.currentTimeMillis();
			showNextImage();
		}

		private
		void showNextImage() {
			imageIndex += 1;
			// With two images, the third advance gives index 2. That sets finished, no image is
			// loaded, and run leaves its loop at the next poll.
			if (imageIndex >= splashImages.length) {
				this.stop();
			}
			if (imageIndex < splashImages.length) {
				// If loading fails, the previous image stays in place. If no image was ever
				// loaded, paint draws nothing.
				try {
					image = Image.createImage("/images/" + splashImages[imageIndex]);
				} catch (final Exception e) {
				}
				// serviceRepaints forces the new image to be painted before this method returns,
				// rather than at some later time.
				this.repaint();
				this.serviceRepaints();
			}
		}

		public
		void paint(final Graphics g) {
			// The dark blue background is drawn only together with an image, so the screen stays
			// untouched until the first image loads.
			if (image != null) {
				g.setColor(0x000066);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
				g.drawImage(image, this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
			}
		}

		public
		void start() {
			// Flags any earlier loop to stop before a new thread runs run().
			if (thread != null) {
				stop();
				thread = null;
			}
			thread = new Thread(this);
			thread.start();
		}

		public
		void stop() {
			finished = true;
		}

		public
		void run() {
			// The first image appears at once. After that the loop only checks the 3000 ms timeout
			// and otherwise sleeps.
			finished = false;
			lastKeyTime = System.currentTimeMillis();
			showNextImage();
			while (!finished) {
				if (System.currentTimeMillis() - lastKeyTime > 3000) {
					lastKeyTime = System.currentTimeMillis();
					showNextImage();
				}
				try {
					Thread.sleep(200);
				} catch (final Exception e) {
				}
			}
			// The image is dropped and collection is requested before the menu canvas loads its
			// own background, which lowers peak memory. showMainMenu is called from this splash
			// thread.
			image = null;
			System.gc();
			midlet.showMainMenu();
		}
	}

	/**
	 * One canvas serves every menu screen, selected by currentScreen. keyPressed changes the
	 * selection or the screen and starts network requests through the MIDlet, and paint draws the
	 * active screen. On text-entry screens, a background thread blinks the cursor and commits
	 * multi-tap letters after a pause.
	 */
	public static
	class MenuCanvas
		extends FullCanvas
		implements Runnable {

		/**
		 * Aktiver Hindergrund.
		 */
		private Image background;
		/**
		 * Fills an axis-aligned rectangle as a four-point polygon through DirectGraphics, using
		 * ARGB 0xCCFFFFFF. The result is a partly transparent white layer, which paint lays over
		 * the whole background image.
		 */
		public void fillQuad(Graphics g, int x1, int y1, int x2, int y2) {
			int[] xPoints = new int[4];
			int[] yPoints = new int[4];
			xPoints[0] = x1;
			xPoints[1] = x2;
			xPoints[2] = x2;
			xPoints[3] = x1;
			yPoints[0] = y1;
			yPoints[1] = y1;
			yPoints[2] = y2;
			yPoints[3] = y2;
			DirectUtils.getDirectGraphics(g).fillPolygon(xPoints, 0, yPoints, 0, 4, 0xCCFFFFFF);
		}
		private final SpeedsterN30 midlet;
		/**
		 * hintsLeft and hintsRight are indexed by screen id, with 12 entries for SCREEN_MAIN
		 * through SCREEN_ACCOUNT. An empty string draws no soft-key label, and an empty right hint
		 * also turns off the back action of soft key 2.
		 */
		private String[] menuItems;
		private String[] hintsLeft;
		private String[] hintsRight;
		private String[] accountItems;
		/**
		 * Number of list rows that fit. The scrolling lists keep the selected row as the last
		 * visible one.
		 */
		public int visibleRows;
		/**
		 * These screen ids double as indices into hintsLeft and hintsRight, so they must stay
		 * within 0 to 11.
		 */
		public static final int SCREEN_MAIN = 0;
		public static final int SCREEN_LEVELS = 1;
		public static final int SCREEN_SERVER_TRACKS = 2;
		public static final int SCREEN_SCORES = 3;
		public static final int SCREEN_OPTIONS = 4;
		public static final int SCREEN_HELP = 5;
		public static final int SCREEN_ABOUT = 6;
		public static final int SCREEN_MESSAGE = 7;
		public static final int SCREEN_REGISTER = 8;
		public static final int SCREEN_LOGIN = 9;
		public static final int SCREEN_SUBMIT = 10;
		public static final int SCREEN_ACCOUNT = 11;
		/**
		 * Aktiver Bildschirm.
		 */
		private int currentScreen;
		/**
		 * Its meaning depends on the screen: a list row, an options row, or a page number on the
		 * help screen.
		 */
		private int selection;
		/**
		 * Keeps the main menu cursor while other screens are open, and setScreen restores it on
		 * return.
		 */
		private int savedSelection;
		/**
		 * Number of records in speedster_tracks, refreshed in showNotify and after a score submit.
		 * When it is 0, main menu item 1 is skipped.
		 */
		private int trackCount;
		/**
		 * Row 0 holds user ids and row 1 holds level ids, one column per server track. It is null
		 * before a list is parsed or when parsing fails.
		 */
		private int[][] serverEntries;
		private String[] messages;
		/**
		 * The screen that returnFromMessage switches to.
		 */
		private int returnScreen;
		/**
		 * Index into whichever buffer editingUser selects. The code keeps it between 0 and
		 * MAX_NAME_LENGTH-1.
		 */
		private int cursorPos;
		private static final int MAX_NAME_LENGTH = 8;
		/**
		 * A zero byte marks an empty slot, and lengthOf counts the positive bytes.
		 */
		private byte[] nameBuffer;
		private byte[] passwordBuffer;
		/**
		 * Multi-tap state. Pressing the same key again within 1000 ms cycles letters at the same
		 * slot, and a different key or a pause moves the cursor on.
		 */
		private long lastKeyTime;
		private char[][] keypadLetters;
		private int letterIndex;
		private int lastKey;
		/**
		 * Incremented on each tick of run. The cursor is drawn only on even values, which makes it
		 * blink.
		 */
		private int frameCounter;
		/**
		 * True while the name field is edited, false while the password field is edited.
		 */
		private boolean editingUser;
		private Thread thread;
		private boolean stopped;
		/**
		 * Level chosen on the level list. The login upload and the rival race use it.
		 */
		private int selectedLevel;
		private String[] helpLines;
		private int helpLineCount;
		/**
		 * Language byte captured on entering the options screen. It is compared on leaving to
		 * decide whether strings and help must be reloaded.
		 */
		private byte savedLanguage;

		public
		MenuCanvas(final SpeedsterN30 midlet) {
			this.midlet = midlet;
			menuItems = new String[8];
			hintsLeft = new String[12];
			hintsRight = new String[12];
			accountItems = new String[2];
			visibleRows = 5;
			trackCount = 0;
			nameBuffer = new byte[MAX_NAME_LENGTH];
			passwordBuffer = new byte[MAX_NAME_LENGTH];
			lastKeyTime = 0;
			// Row k holds the letters for keypad key k+2, from key 2 through key 9.
			keypadLetters = new char[][] {
				{'A', 'B', 'C'},
				{'D', 'E', 'F'},
				{'G', 'H', 'I'},
				{'J', 'K', 'L'},
				{'M', 'N', 'O'},
				{'P', 'Q', 'R', 'S'},
				{'T', 'U', 'V'},
				{'W', 'X', 'Y', 'Z'}};
			selection = 0;
			savedSelection = 0;
			this.setScreen(SCREEN_MAIN);
			this.loadMenuStrings();
		}

		public
		void setScreen(final int id) {
			this.stopLoop();
			if (currentScreen == SCREEN_OPTIONS) {
				midlet.saveSettings();
				if (savedLanguage != midlet.settings[2]) {
					this.loadMenuStrings();
					this.loadHelp();
				}
			}
			if (currentScreen == SCREEN_HELP) {
				helpLines = null;
			}
			System.gc();
			if (currentScreen == SCREEN_MAIN) {
				savedSelection = selection;
			}
			currentScreen = id;
			if (id == SCREEN_MAIN) {
				selection = savedSelection;
			} else {
				selection = 0;
			}
			// The register screen fills the name buffer from pendingUserName and starts the blink
			// and commit thread.
			if (id == SCREEN_REGISTER) {
				this.setUserName(midlet.pendingUserName);
				editingUser = true;
				this.startLoop();
			}
			if ((id == SCREEN_LOGIN) || (id == SCREEN_SUBMIT)) {
				// setUserName runs last, so cursorPos ends at the end of the name, which matches
				// editingUser being true.
				this.setPassword(midlet.password);
				this.setUserName(midlet.userName);
				editingUser = true;
				this.startLoop();
			}
			if (id == SCREEN_LEVELS) {
				// Returns to the previously chosen level only while it still exists.
				if (selectedLevel < trackCount) {
					selection = selectedLevel;
				}
			}
			if (id == SCREEN_ACCOUNT) {
				selection = 0;
			}
			if (id == SCREEN_HELP) {
				selection = 0;
				this.loadHelp();
			}
			if (id == SCREEN_OPTIONS) {
				savedLanguage = midlet.settings[2];
			}
			this.repaint();
			this.serviceRepaints();
			System.gc();
		}

		private
		void loadMenuStrings() {
			menuItems[0] = midlet.localize(LocalizedStrings.START);
			menuItems[1] = midlet.localize(LocalizedStrings.BEST_TRACKS);
			menuItems[2] = midlet.localize(LocalizedStrings.WEB_RACE);
			menuItems[3] = midlet.localize(LocalizedStrings.HIGHSCORES);
			menuItems[4] = midlet.localize(LocalizedStrings.OPTIONS);
			menuItems[5] = midlet.localize(LocalizedStrings.HELP);
			menuItems[6] = midlet.localize(LocalizedStrings.ABOUT);
			menuItems[7] = midlet.localize(LocalizedStrings.EXIT);
			hintsLeft[0] = midlet.localize(LocalizedStrings.SELECT);
			hintsLeft[1] = midlet.localize(LocalizedStrings.SELECT);
			hintsLeft[2] = midlet.localize(LocalizedStrings.LOAD);
			hintsLeft[3] = midlet.localize(LocalizedStrings.UPDATE);
			hintsLeft[4] = midlet.localize(LocalizedStrings.CHANGE);
			hintsLeft[5] = midlet.localize(LocalizedStrings.NEXT);
			hintsLeft[6] = "";
			hintsLeft[7] = "";
			hintsLeft[8] = midlet.localize(LocalizedStrings.SEND);
			hintsLeft[9] = midlet.localize(LocalizedStrings.SEND);
			hintsLeft[10] = midlet.localize(LocalizedStrings.SEND);
			hintsLeft[11] = midlet.localize(LocalizedStrings.SELECT);
			hintsRight[0] = "";
			hintsRight[1] = midlet.localize(LocalizedStrings.BACK);
			hintsRight[2] = midlet.localize(LocalizedStrings.BACK);
			hintsRight[3] = midlet.localize(LocalizedStrings.BACK);
			hintsRight[4] = midlet.localize(LocalizedStrings.BACK);
			hintsRight[5] = midlet.localize(LocalizedStrings.BACK);
			hintsRight[6] = midlet.localize(LocalizedStrings.BACK);
			hintsRight[7] = "";
			hintsRight[8] = midlet.localize(LocalizedStrings.BACK);
			hintsRight[9] = midlet.localize(LocalizedStrings.BACK);
			hintsRight[10] = midlet.localize(LocalizedStrings.CANCEL);
			hintsRight[11] = midlet.localize(LocalizedStrings.BACK);
			accountItems[0] = midlet.localize(LocalizedStrings.REGISTER);
			accountItems[1] = midlet.localize(LocalizedStrings.RACE);
		}

		private
		void loadHelp() {
			try {
				final InputStream in = midlet.getClass().getResourceAsStream("/help." + midlet.getLanguageCode());
				StringBuffer line = new StringBuffer();
				int character = in.read();
				helpLineCount = 0;
				helpLines = new String[48];
				while (character != -1) {
					if (character != 12 && character != 10) {
						line.append((char) character);
					}
					if (character == 10) {
						helpLines[helpLineCount++] = line.toString();
						line = new StringBuffer();
					}
					character = in.read();
				}
				in.close();
				System.gc();
			} catch (final Exception e) {
			}
			// \\uXXXX-Sequenzen in den Hilfetexten in Zeichen umwandeln
			for (int i = 0; i < helpLineCount; ++i) {
				int pos = helpLines[i].indexOf('\\');
				while (pos != -1) {
					try {
						switch (helpLines[i].charAt(pos + 1)) {
						case 'u':
							final char c = (char) Integer.parseInt(helpLines[i].substring(pos + 2, pos + 6), 16);
							helpLines[i] = helpLines[i].substring(0, pos) + c + helpLines[i].substring(pos + 6);
							pos = helpLines[i].indexOf('\\');
							break;
						default:
							throw new Exception();
						}
					} catch (final Exception e) {
						pos = helpLines[i].indexOf('\\', pos + 1);
					}
				}
			}
		}

		public
		void showMessage(final String message, final int screenAfter, final int wait) {
			// Wraps a single line so it shares the multi-line message path.
			this.showMessages(new String[] {message}, screenAfter, wait);
		}

		public
		void showMessages(final String[] text, final int screenAfter, final int wait) {
			// setScreen paints the message synchronously, and then the calling thread sleeps for
			// wait ms so the message stays visible. The caller is expected to call
			// returnFromMessage afterwards.
			messages = text;
			returnScreen = screenAfter;
			this.setScreen(SCREEN_MESSAGE);
			try {
				Thread.sleep(wait);
			} catch (final Exception e) {
			}
		}

		public
		void returnFromMessage() {
			messages = null;
			this.setScreen(returnScreen);
		}

		public
		void parseTrackList(final String response) {
			serverEntries = null;
			int spaceCount = 0;
			for (int i = 0; i < response.length(); ++i) {
				if (response.charAt(i) == ' ') {
					++spaceCount;
				}
			}
			serverEntries = new int[2][spaceCount / 2];
			int pos = 0;
			int counter = 0;
			while (response.indexOf(" ", pos) > 0) {
				final String authorIdString = response.substring(pos, response.indexOf(" ", pos));
				pos = response.indexOf(" ", pos) + 1;
				final String idString = response.substring(pos, response.indexOf(" ", pos));
				pos = response.indexOf(" ", pos) + 1;
				try {
					serverEntries[0][counter] = Integer.parseInt(authorIdString.trim());
					serverEntries[1][counter] = Integer.parseInt(idString.trim());
					++counter;
				} catch (final Exception e) {
					serverEntries = null;
					break;
				}
			}
			this.returnFromMessage();
		}

		protected
		void showNotify() {
			try {
				background = Image.createImage("/images/splash.png");
			} catch (final Exception e) {
				System.out.println(e);
			}
			trackCount = midlet.getTrackCount();
			selection = 0;
		}

		protected
		void keyPressed(final int key) {
			if (key == FullCanvas.KEY_NUM2 || key == FullCanvas.KEY_UP_ARROW) {
				if (currentScreen == SCREEN_MAIN) {
					selection = selection > 0 ? selection - 1 : 0;
					// Skips item 1 when there are no tracks. Moving up from 2 lands on 1 and is
					// then pushed down to 0.
					if (selection == 1 && trackCount == 0) {
						--selection;
					}
				} else if (currentScreen == SCREEN_LEVELS) {
					selection = selection > 0 ? selection - 1 : 0;
				} else if (currentScreen == SCREEN_OPTIONS) {
					selection = selection > 0 ? selection - 1 : 0;
				} else if (currentScreen == SCREEN_SERVER_TRACKS && serverEntries != null) {
					selection = selection > 0 ? selection - 1 : 0;
				} else if (currentScreen == SCREEN_ACCOUNT) {
					selection = selection > 0 ? selection - 1 : 0;
				} else if (currentScreen == SCREEN_HELP) {
					selection = selection > 0 ? selection - 1 : 0;
				}
				this.repaint();
			}
			if (key == FullCanvas.KEY_NUM8 || key == FullCanvas.KEY_DOWN_ARROW) {
				if (currentScreen == SCREEN_MAIN) {
					// Moving down from 0 lands on 1, and with no tracks it moves on to 2.
					selection = selection < menuItems.length - 1 ? selection + 1 : menuItems.length - 1;
					if (selection == 1 && trackCount == 0) {
						++selection;
					}
				} else if (currentScreen == SCREEN_LEVELS) {
					selection = selection < trackCount - 1 ? selection + 1 : trackCount - 1;
				} else if (currentScreen == SCREEN_OPTIONS) {
					// The options rows are sound (0), vibration (1), and then one row per language
					// name. With 4 names, the selection runs from 0 to 5.
					selection = selection < LocalizedStrings.LANGUAGE_NAMES.length + 1 ? selection + 1 : LocalizedStrings.LANGUAGE_NAMES.length + 1;
				} else if (currentScreen == SCREEN_SERVER_TRACKS && serverEntries != null) {
					selection = selection < serverEntries[0].length - 1 ? selection + 1 : serverEntries[0].length - 1;
				} else if (currentScreen == SCREEN_ACCOUNT) {
					selection = selection < accountItems.length - 1 ? selection + 1 : accountItems.length - 1;
				} else if (currentScreen == SCREEN_HELP) {
					// Help pages hold 7 lines each. With 20 lines, (20-1)/7 = 2, so the pages are
					// 0 to 2.
					selection = selection < (helpLineCount - 1) / 7 ? selection + 1 : (helpLineCount - 1) / 7;
				}
				this.repaint();
			}
			if (key == FullCanvas.KEY_NUM5 || key == FullCanvas.KEY_SOFTKEY1) {
				// The return after a main menu choice matters: without it, choosing the web race
				// with soft key 1 would switch to SCREEN_REGISTER and the register block below
				// would send a request at once.
				if (currentScreen == SCREEN_MAIN) {
					if (selection == 0) {
						this.clearBackground();
						midlet.startRace();
					} else if ((selection == 1) && (trackCount > 0)) {
						this.setScreen(SCREEN_LEVELS);
					} else if (selection == 2) {
						this.setScreen(SCREEN_REGISTER);
					} else if (selection == 3) {
						this.setScreen(SCREEN_SCORES);
					} else if (selection == 4) {
						this.setScreen(SCREEN_OPTIONS);
					} else if (selection == 5) {
						this.setScreen(SCREEN_HELP);
					} else if (selection == 6) {
						this.setScreen(SCREEN_ABOUT);
					} else if (selection == 7) {
						SpeedsterN30.exitApp();
					}
					return;
				} else if (currentScreen == SCREEN_LEVELS) {
					selectedLevel = selection;
					this.setScreen(SCREEN_ACCOUNT);
				} else if (currentScreen == SCREEN_ACCOUNT) {
					if (selection == 0) {
						this.setScreen(SCREEN_LOGIN);
						// Same reason as on the main menu: the login block below also reacts to
						// soft key 1.
						return;
					} else if (selection == 1) {
						this.clearBackground();
						// Starts a race against the stored track. The false flag chooses
						// startRivalRun in openTrack.
						midlet.openTrack(selectedLevel, false);
					}
				} else if (currentScreen == SCREEN_SERVER_TRACKS && serverEntries != null) {
					this.clearBackground();
					midlet.downloadTrack(serverEntries[0][selection], serverEntries[1][selection]);
				} else if (currentScreen == SCREEN_OPTIONS) {
					if (selection == 0) {
						midlet.toggleSound();
					} else if (selection == 1) {
						midlet.toggleVibration();
					} else {
						// Selection 2 stores 0, which means automatic; selection 3 stores 1; and
						// so on. The filled marker in paint sits on row 3 plus settings[2], which
						// is the row the cursor was on.
						midlet.settings[2] = (byte) (selection - 2);
						this.loadMenuStrings();
					}
					this.repaint();
					this.serviceRepaints();
				} else if (currentScreen == SCREEN_SCORES) {
					// fetchScores finishes through returnFromMessage, which returns to
					// SCREEN_SCORES as set by this message.
					this.showMessage(midlet.localize(LocalizedStrings.LOADING), SCREEN_SCORES, 500);
					this.fetchScores();
				} else if (currentScreen == SCREEN_HELP) {
					// Select on the help screen also turns to the next page, stopping at the last
					// one.
					selection = selection < (helpLineCount - 1) / 7 ? selection + 1 : (helpLineCount - 1) / 7;

					this.repaint();
					this.serviceRepaints();
				}
			}
			if (key == FullCanvas.KEY_SOFTKEY2) {
				// Options are saved here, and again inside setScreen when the screen is left.
				if (currentScreen == SCREEN_OPTIONS) {
					midlet.saveSettings();
				}
				// Only screens with a right-hand label react. The account and login screens go
				// back to the level list, and the others go to the main menu.
				if (hintsRight[currentScreen].length() > 0) {
					if (currentScreen == SCREEN_ACCOUNT || currentScreen == SCREEN_LOGIN) {
						this.setScreen(SCREEN_LEVELS);
					} else {
						this.setScreen(SCREEN_MAIN);
					}
				}
			}
			if (currentScreen == SCREEN_LOGIN || currentScreen == SCREEN_SUBMIT) {
				// The arrows switch between the name and password fields and put the cursor at the
				// end of the chosen field, limited to 7 so that it stays inside the buffer.
				if (key == FullCanvas.KEY_UP_ARROW || key == FullCanvas.KEY_DOWN_ARROW) {
					editingUser = !editingUser;
					if (editingUser) {
						cursorPos = this.lengthOf(nameBuffer);
					} else {
						cursorPos = this.lengthOf(passwordBuffer);
					}
					if (cursorPos == MAX_NAME_LENGTH) {
						--cursorPos;
					}
				}
			}
			if (currentScreen == SCREEN_REGISTER || currentScreen == SCREEN_LOGIN || currentScreen == SCREEN_SUBMIT) {
				// Registers the name with action=4. Status 0 parses the returned track list and
				// shows SCREEN_SERVER_TRACKS. Status 1 shows an error and returns to the main
				// menu. Status 2 asks for another name and returns to register.
				if (currentScreen == SCREEN_REGISTER && key == FullCanvas.KEY_SOFTKEY1) {
					if (this.getUserName().length() > 0) {
						this.showMessage(midlet.localize(LocalizedStrings.LOADING), SCREEN_SERVER_TRACKS, 500);
						midlet.pendingUserName = this.getUserName();
						final String query = "?action=4&username=" + midlet.pendingUserName + "&type=" + REQUEST_TYPE;
						final int status = midlet.sendRequest(query);
						if (status == 0) {
							this.parseTrackList(midlet.serverResponse);
						} else if (status == 1) {
							this.showMessage(midlet.localize(LocalizedStrings.CONNECTION_ERROR), SCREEN_MAIN, 2000);
							this.returnFromMessage();
						} else if (status == 2) {
							this.showMessages(new String[] {midlet.localize(LocalizedStrings.TRY_TO_USE), midlet.localize(LocalizedStrings.OTHER_USER_NAME)}, SCREEN_REGISTER, 2000);
							this.returnFromMessage();
						}
					}
				}
				// Logs in by uploading the selected track. The grid is serialized as
				// rows_cols_values_. For example, [[1,2],[3,4]] becomes "2_2_1_2_3_4_".
				if (currentScreen == SCREEN_LOGIN && key == FullCanvas.KEY_SOFTKEY1) {
					if (this.getUserName().length() > 0 && this.getPassword().length() > 0) {
						this.showMessage(midlet.localize(LocalizedStrings.CONNECTING), SCREEN_LEVELS, 500);
						midlet.userName = this.getUserName();
						midlet.password = this.getPassword();

						final int[][] levelData = midlet.loadTrack(selectedLevel);
						final StringBuffer buffer = new StringBuffer();
						if (levelData != null) {
							buffer.append(levelData.length + "_");
							buffer.append(levelData[0].length + "_");
							for (int x = 0; x < levelData.length; ++x) {
								for (int y = 0; y < levelData[x].length; ++y) {
									buffer.append(levelData[x][y] + "_");
								}
							}
						}
						int status = 0;

						// Die Level-Datei wird in Pakete zu höchstens 100 Zeichen aufgeteilt
						final int dataPackageLength = 100;
						// A 250-character string gives 3 packages of 100, 100 and 50 characters.
						// When the length is an exact multiple of 100, the last package is empty.
						// Packages are numbered from 1 in numtrack, and the loop stops at the
						// first non-zero status.
						final int maxPackage = buffer.length() / dataPackageLength + 1;
						for (int curPackage = 0; curPackage < maxPackage && status == 0; ++curPackage) {
							String dataPackage = "";

							// Datenpaket wird zusammengesetzt
							if (curPackage < maxPackage - 1) {
								dataPackage = buffer.toString().substring(curPackage * dataPackageLength, (curPackage + 1) * dataPackageLength);
							} else {
								dataPackage = buffer.toString().substring(curPackage * dataPackageLength, buffer.length());
							}
							// Datenpaket wird hochgeladen
							final String query = "?action=3" + "&username=" + midlet.userName + "&password=" + midlet.password + "&level=" + (selectedLevel + 1)
									+ "&numtrack=" + (curPackage + 1) + "&track=" + dataPackage + "&type=" + REQUEST_TYPE;
							status = midlet.sendRequest(query);
						}

						// Credentials are saved only after every package succeeded.
						if (status == 0) {
							midlet.saveUserData();
							this.showMessages(new String[] {midlet.localize(LocalizedStrings.TRACK_SUCCESSFUL), midlet.localize(LocalizedStrings.REGISTERED)}, SCREEN_LEVELS, 2000);
							this.returnFromMessage();
						} else if (status == 1) {
							this.showMessage(midlet.localize(LocalizedStrings.CONNECTION_ERROR), SCREEN_LEVELS, 2000);
							this.returnFromMessage();
						} else if (status == 2) {
							this.showMessages(new String[] {midlet.localize(LocalizedStrings.TRY_TO_USE), midlet.localize(LocalizedStrings.OTHER_USER_NAME)}, SCREEN_LOGIN, 2000);
							this.returnFromMessage();
						}
					}
				}
				// A different key commits the current letter by moving right if the slot is
				// filled, but never past the last slot.
				if (lastKey != key) {
					letterIndex = -1;
					if (editingUser && nameBuffer[cursorPos] != 0) {
						if (cursorPos < MAX_NAME_LENGTH - 1) {
							++cursorPos;
						}
					}
					if (!editingUser && passwordBuffer[cursorPos] != 0) {
						if (cursorPos < MAX_NAME_LENGTH - 1) {
							++cursorPos;
						}
					}
				}
				lastKeyTime = System.currentTimeMillis();
				lastKey = key;

				// Star or pound deletes. A filled slot is cleared and the cursor steps back;
				// otherwise the cursor steps back and clears that slot. For example, with "AB" and
				// the cursor on empty slot 2, slot 1 is cleared and the cursor moves to 1. At slot
				// 0 only that slot is cleared.
				if (key == FullCanvas.KEY_STAR || key == FullCanvas.KEY_POUND) {
					if (cursorPos > 0) {
						if (editingUser) {
							if (nameBuffer[cursorPos] != 0) {
								nameBuffer[cursorPos--] = 0;
							} else {
								nameBuffer[--cursorPos] = 0;
							}
						} else {
							if (passwordBuffer[cursorPos] != 0) {
								passwordBuffer[cursorPos--] = 0;
							} else {
								passwordBuffer[--cursorPos] = 0;
							}
						}
					} else if (editingUser) {
						nameBuffer[cursorPos] = 0;
					} else {
						passwordBuffer[cursorPos] = 0;
					}
				}
				if (cursorPos < MAX_NAME_LENGTH) {
					int numIndex = -1;
					switch (key) {
					case FullCanvas.KEY_NUM2:
						numIndex = 0;
						break;
					case FullCanvas.KEY_NUM3:
						numIndex = 1;
						break;
					case FullCanvas.KEY_NUM4:
						numIndex = 2;
						break;
					case FullCanvas.KEY_NUM5:
						numIndex = 3;
						break;
					case FullCanvas.KEY_NUM6:
						numIndex = 4;
						break;
					case FullCanvas.KEY_NUM7:
						numIndex = 5;
						break;
					case FullCanvas.KEY_NUM8:
						numIndex = 6;
						break;
					case FullCanvas.KEY_NUM9:
						numIndex = 7;
						break;
					}
					// Each press of the same key overwrites the slot with the next letter. For
					// example, key 7 pressed three times gives P, then Q, then R, and a fifth
					// press wraps back to P.
					if (numIndex >= 0) {
						++letterIndex;
						if (letterIndex >= keypadLetters[numIndex].length) {
							letterIndex = 0;
						}
						if (editingUser) {
							nameBuffer[cursorPos] = (byte) keypadLetters[numIndex][letterIndex];
						} else {
							passwordBuffer[cursorPos] = (byte) keypadLetters[numIndex][letterIndex];
						}
					}
				}
			}
			// Submits the score with action=1. On success it saves the credentials, fetches the
			// scores (which switches to SCREEN_SCORES), and then uploads every stored track with
			// the same package scheme as login.
			if (currentScreen == SCREEN_SUBMIT && key == FullCanvas.KEY_SOFTKEY1) {
				if (this.getUserName().length() > 0 && this.getPassword().length() > 0) {
					this.showMessage(midlet.localize(LocalizedStrings.CONNECTING), SCREEN_SCORES, 500);
					midlet.userName = this.getUserName();
					midlet.password = this.getPassword();
					final String query = "?action=1&username=" + midlet.userName + "&password=" + midlet.password + "&score=" + midlet.score;
					final int status = midlet.sendRequest(query);
					if (status == 0) {
						midlet.saveUserData();
						this.fetchScores();

						// Alle Level, die hochgeladen werden sollen, einlesen
						trackCount = midlet.getTrackCount();
						// One slot per stored track. A track that fails to load is sent as an
						// empty package.
						final int[][][] levelToUpload = new int[trackCount][][];
						for (int i = 0; i < trackCount; ++i) {
							levelToUpload[i] = midlet.loadTrack(i);

							final StringBuffer buffer = new StringBuffer();
							if (levelToUpload[i] != null) {
								buffer.append(levelToUpload[i].length + "_");
								buffer.append(levelToUpload[i][0].length + "_");
								for (int j = 0; j < levelToUpload[i].length; ++j) {
									for (int k = 0; k < levelToUpload[i][j].length; ++k) {
										buffer.append(levelToUpload[i][j][k] + "_");
									}
								}
							}
							// Die Level-Datei wird in Pakete zu höchstens 100 Zeichen aufgeteilt
							final int dataPackageLength = 100;
							final int maxPackage = buffer.length() / dataPackageLength + 1;
							for (int curPackage = 0, statusTrack = 0; curPackage < maxPackage && statusTrack == 0; ++curPackage) {
								String dataPackage = "";

								// Datenpaket wird zusammengesetzt
								if (curPackage < maxPackage - 1) {
									dataPackage = buffer.toString().substring(curPackage * dataPackageLength, (curPackage + 1) * dataPackageLength);
								} else {
									dataPackage = buffer.toString().substring(curPackage * dataPackageLength, buffer.length());
								}
								// Datenpaket wird hochgeladen
								final String trackQuery = "?action=3" + "&username=" + midlet.userName + "&password=" + midlet.password + "&level=" + (i + 1) + "&numtrack="
										+ (curPackage + 1) + "&track=" + dataPackage + "&type=" + REQUEST_TYPE;
								// A failing package ends only this track's loop. The other tracks
								// are still sent, and the screen stays unchanged.
								statusTrack = midlet.sendRequest(trackQuery);
							}
						}
						this.returnFromMessage();
					} else if (status == 1) {
						this.showMessage(midlet.localize(LocalizedStrings.CONNECTION_ERROR), SCREEN_SUBMIT, 2000);
						this.returnFromMessage();
					} else if (status == 2) {
						this.showMessages(new String[] {midlet.localize(LocalizedStrings.TRY_TO_USE), midlet.localize(LocalizedStrings.OTHER_USER_NAME)}, SCREEN_SUBMIT, 2000);
						this.returnFromMessage();
					}
				}
			}
		}

		public
		void paint(final Graphics g) {
			g.setClip(0, 0, this.getWidth(), this.getHeight());
			g.setColor(0x000088);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			if (background != null) {
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			DirectUtils.getDirectGraphics(g);
			this.fillQuad(g, 0, 0, this.getWidth(), this.getHeight());

			if (currentScreen == SCREEN_MAIN) {
				g.setColor(0x000000);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				int y = 3 + 3;
				int selectionY = y;
				int firstVisibleRow = 0;
				int row = 0;
				if (selection >= visibleRows) {
					// The selected row is kept as the last visible row. With selection 6 and 5
					// visible rows, rows 2 to 6 are drawn.
					firstVisibleRow = selection - visibleRows + 1;
				}
				for (int i = firstVisibleRow; (i < menuItems.length) && (row < visibleRows); ++i) {
					++row;
					// Jumps over item 1 when there are no tracks, so that row shows item 2
					// instead.
					if (i == 1 && trackCount == 0) {
						++i;
					}
					if (i == selection) {
						selectionY = y;
					}
					g.drawString(menuItems[i], 10, y, Graphics.TOP | Graphics.LEFT);
					y += 9;
				}
				// Four vertical lines that shorten by 2 pixels each form a small right-pointing
				// triangle beside the selected row.
				for (int i = 0; i < 4; ++i) {
					g.drawLine(4 + i, selectionY + i, 4 + i, selectionY + 8 - i);
				}
			} else if (currentScreen == SCREEN_LEVELS) {
				g.setColor(0x000000);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				int y = 3 + 3;
				int selectionY = y;
				int firstVisibleRow = 0;
				int row = 0;
				if (selection >= visibleRows) {
					firstVisibleRow = selection - visibleRows + 1;
				}
				for (int i = firstVisibleRow; (i < trackCount) && (row < visibleRows); ++i) {
					++row;
					if (i == selection) {
						selectionY = y;
					}
					g.drawString(midlet.localize(LocalizedStrings.LEVEL) + " " + (i + 1), 10, y, Graphics.TOP | Graphics.LEFT);
					y += 9;
				}
				for (int i = 0; i < 4; ++i) {
					g.drawLine(4 + i, selectionY + i, 4 + i, selectionY + 8 - i);
				}
			} else if (currentScreen == SCREEN_ACCOUNT) {
				g.setColor(0x000000);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				for (int i = 0; i < accountItems.length; ++i) {
					g.drawString(accountItems[i], 10, 3 + 3 + i * 8, Graphics.TOP | Graphics.LEFT);
				}
				for (int i = 0; i < 4; ++i)
					g.drawLine(4 + i, 3 + 3 + selection * 9 + i, 4 + i, 3 + 3 + selection * 9 + 8 - i);
			} else if (currentScreen == SCREEN_SERVER_TRACKS) {
				if (serverEntries != null) {
					g.setColor(0x000000);
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
					int row = 0;
					int firstVisibleRow = 0;
					if (selection >= visibleRows) {
						firstVisibleRow = selection - visibleRows + 1;
					}
					for (int i = firstVisibleRow; i < serverEntries[0].length && row < visibleRows; ++i) {
						++row;
						g.drawString(midlet.localize(LocalizedStrings.LEVEL) + " " + serverEntries[1][i], 10, 3 + 3 + (i - firstVisibleRow) * 9, Graphics.TOP | Graphics.LEFT);
					}
					for (int i = 0; i < 4; ++i) {
						g.drawLine(4 + i, 3 + 3 + (selection - firstVisibleRow) * 9 + i, 4 + i, 3 + 3 + (selection - firstVisibleRow) * 9 + 8 - i);
					}
				}
			} else if (currentScreen == SCREEN_OPTIONS) {
				int baseLine = 0;
				// Once the selection reaches 3, the list shifts up by selection minus 3. With
				// selection 5, baseLine is -2, sound and vibration are hidden, and "Language:"
				// sits on row 0. Rows with a negative index, and language rows at 5 or below, are
				// not drawn.
				if (selection >= 3) {
					baseLine = -(selection - 3);
				}
				g.setColor(0x000000);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				if (baseLine + 0 >= 0) {
					g.drawString("   " + midlet.localize(LocalizedStrings.SOUND), 10, 3 + 3 + (baseLine + 0) * 9, Graphics.TOP | Graphics.LEFT);
				}
				if (baseLine + 1 >= 0) {
					g.drawString("   " + midlet.localize(LocalizedStrings.VIBRA), 10, 3 + 3 + (baseLine + 1) * 9, Graphics.TOP | Graphics.LEFT);
				}
				if (midlet.isSoundOn() && baseLine + 0 >= 0) {
					g.fillRect(10, 3 + 3 + (baseLine + 0) * 9, 7, 7);
				}
				if (midlet.isVibrationOn() && baseLine + 1 >= 0) {
					g.fillRect(10, 3 + 3 + (baseLine + 1) * 9, 7, 7);
				}
				if (baseLine + 2 >= 0) {
					g.drawString("   Language:", 10, 3 + 3 + (baseLine + 2) * 9, Graphics.TOP | Graphics.LEFT);
				}
				for (int i = 0; i < LocalizedStrings.LANGUAGE_NAMES.length; ++i) {
					if (baseLine + 3 + i < 5) {
						g.drawString("   " + LocalizedStrings.LANGUAGE_NAMES[i], 10, 3 + 3 + (baseLine + 3 + i) * 9, Graphics.TOP | Graphics.LEFT);
						g.drawArc(10, 3 + 3 + (baseLine + 3 + i) * 9, 7, 7, 0, 360);
					}
				}
				if (baseLine + 3 + midlet.settings[2] < 5) {
					g.fillArc(10, 3 + 3 + (baseLine + 3 + midlet.settings[2]) * 9, 7, 7, 0, 360);
				}

				// Die Zeile "Language:" ist nicht auswählbar und wird übersprungen
				int row = selection;
				// The unselectable "Language:" row makes selections from 2 upward one row lower on
				// screen.
				if (selection > 1) {
					++row;
				}
				int selectionRow = row + baseLine;
				for (int i = 0; i < 4; ++i) {
					// The end y of 14 + row*9 equals 6 + row*9 + 8, which matches the marker
					// height used on the other screens.
					g.drawLine(4 + i, 3 + 3 + selectionRow * 9 + i, 4 + i, 14 + selectionRow * 9 - i);
				}
			} else if (currentScreen == SCREEN_SCORES) {
				g.setColor(0x000000);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				// Draws the first five named entries, with the score right-aligned at the screen
				// edge.
				for (int i = 0; i < 5; ++i) {
					if (midlet.highScores.getName(i).length() > 0) {
						g.drawString(i + 1 + ". " + midlet.highScores.getName(i), 4, 3 + 3 + 9 * i, Graphics.TOP | Graphics.LEFT);
						g.drawString("" + midlet.highScores.getScore(i), this.getWidth() - 4, 3 + 3 + 9 * i, Graphics.TOP | Graphics.RIGHT);
					}
				}
			} else if (currentScreen == SCREEN_HELP) {
				g.setColor(0x000000);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				for (int i = 0; i < 7; ++i) {
					// Page selection shows lines selection*7 to selection*7+6.
					if (i + selection * 7 < helpLineCount) {
						g.drawString(helpLines[i + selection * 7], this.getWidth() / 2, 1 + 9 * i, Graphics.TOP | Graphics.HCENTER);
					}
				}
			} else if (currentScreen == SCREEN_ABOUT) {
				g.setColor(0x000000);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				// Credits are read from the row matching the active language index.
				for (int i = 0; i < LocalizedStrings.CREDITS[midlet.getLanguageIndex()].length; ++i) {
					g.drawString(LocalizedStrings.CREDITS[midlet.getLanguageIndex()][i], this.getWidth() / 2, 1 + 9 * i, Graphics.TOP | Graphics.HCENTER);
				}
			} else if (currentScreen == SCREEN_MESSAGE) {
				if (messages != null) {
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
					g.setColor(0x000000);
					for (int i = 0; i < messages.length; ++i) {
						// Lines are spaced by the font height, starting at y 20.
						g.drawString(messages[i], this.getWidth() / 2, 20 + (g.getFont().getHeight() * i), Graphics.TOP | Graphics.HCENTER);
					}
				}
			} else if (currentScreen == SCREEN_REGISTER) {
				g.setColor(0x000000);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				g.drawString(midlet.localize(LocalizedStrings.PLAYER_NAME_LABEL), 10, 3 + 3, Graphics.TOP | Graphics.LEFT);
				int y = 18;
				g.drawRoundRect(10, y, this.getWidth() - 20, 16, 4, 4);
				g.drawRoundRect(10 + 1, y + 1, this.getWidth() - 20 - 2, 16 - 2, 4, 4);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				// Each character sits in a 9-pixel cell centred at 15+9i, and the blinking
				// underline marks the cursor slot.
				for (int i = 0; i < nameBuffer.length; ++i) {
					if (nameBuffer[i] > 0) {
						g.drawString("" + (char) nameBuffer[i], 15 + 9 * i, y + 4, Graphics.TOP | Graphics.HCENTER);
					}
				}
				if (cursorPos < MAX_NAME_LENGTH && (frameCounter % 2 == 0)) {
					g.fillRect(12 + 9 * cursorPos, y - 3 + 16, 7, 2);
				}
			} else if (currentScreen == SCREEN_LOGIN || currentScreen == SCREEN_SUBMIT) {
				g.setColor(0x000000);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				g.drawString(midlet.localize(LocalizedStrings.YOUR_NAME_LABEL), 10, 1 + 3, Graphics.TOP | Graphics.LEFT);
				int y = 10 + 3;
				g.drawRoundRect(10, y, this.getWidth() - 20, 16, 4, 4);
				g.drawRoundRect(10 + 1, y + 1, this.getWidth() - 20 - 2, 16 - 2, 4, 4);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				for (int i = 0; i < nameBuffer.length; ++i) {
					if (nameBuffer[i] > 0) {
						g.drawString("" + (char) nameBuffer[i], 15 + 9 * i, y + 4, Graphics.TOP | Graphics.HCENTER);
					}
				}
				// Each field draws its cursor only while it is the one being edited.
				if (editingUser && cursorPos < MAX_NAME_LENGTH && (frameCounter % 2 == 0)) {
					g.fillRect(12 + 9 * cursorPos, y - 3 + 16, 7, 2);
				}
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				g.drawString(midlet.localize(LocalizedStrings.PASSWORD_LABEL), 10, 32, Graphics.TOP | Graphics.LEFT);
				y = 41;
				g.drawRoundRect(10, y, this.getWidth() - 20, 16, 4, 4);
				g.drawRoundRect(10 + 1, y + 1, this.getWidth() - 20 - 2, 16 - 2, 4, 4);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				for (int i = 0; i < passwordBuffer.length; ++i) {
					if (passwordBuffer[i] > 0) {
						g.drawString("" + (char) passwordBuffer[i], 15 + 9 * i, y + 4, Graphics.TOP | Graphics.HCENTER);
					}
				}
				if (!editingUser && cursorPos < MAX_NAME_LENGTH && (frameCounter % 2 == 0)) {
					g.fillRect(12 + 9 * cursorPos, y - 3 + 16, 7, 2);
				}
			}

			if (hintsLeft[currentScreen].length() > 0 || hintsRight[currentScreen].length() > 0) {
				if (currentScreen != SCREEN_HELP && currentScreen != SCREEN_ABOUT) {

					g.setColor(0x000000);
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

					g.drawString(hintsLeft[currentScreen], 2, this.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
					g.drawString(hintsRight[currentScreen], this.getWidth() - 2, this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
				}
			}
		}

		public
		void fetchScores() {
			final int status = midlet.sendRequest("?action=2");
			if (status == 0) {
				midlet.highScores.reset();
				this.parseScores(midlet.serverResponse);
			} else if (status == 1) {
				this.showMessage(midlet.localize(LocalizedStrings.CONNECTION_ERROR), SCREEN_SCORES, 2000);
				this.returnFromMessage();
			} else if (status == 2) {
				this.showMessage(midlet.localize(LocalizedStrings.SERVER_ERROR), SCREEN_SCORES, 2000);
				this.returnFromMessage();
			}
		}

		public
		void parseScores(final String response) {
			int pos = 0;
			while (response.indexOf(" ", pos) > 0) {
				final String userName = response.substring(pos, response.indexOf(" ", pos));
				pos = response.indexOf(" ", pos) + 1;
				final String score = response.substring(pos, response.indexOf(" ", pos));
				pos = response.indexOf(" ", pos) + 1;

				try {
					midlet.highScores.insert(userName.trim(), Integer.parseInt(score.trim()));
				} catch (final Exception e) {
					System.out.println(e);
				}
			}
			this.returnFromMessage();
		}

		public
		void setUserName(final String name) {
			for (int i = 0; i < nameBuffer.length; ++i) {
				if (i < name.length()) {
					nameBuffer[i] = name.getBytes()[i];
				} else {
					nameBuffer[i] = 0;
				}
			}
			cursorPos = name.length();
			if (cursorPos == MAX_NAME_LENGTH) {
				--cursorPos;
			}
		}

		public
		String getUserName() {
			// Takes the first lengthOf bytes, so filled slots are expected to be contiguous from
			// slot 0.
			return new String(nameBuffer, 0, this.lengthOf(nameBuffer));
		}

		public
		void setPassword(final String password) {
			for (int i = 0; i < passwordBuffer.length; ++i) {
				if (i < password.length()) {
					passwordBuffer[i] = password.getBytes()[i];
				} else {
					passwordBuffer[i] = 0;
				}
			}
			cursorPos = password.length();
			if (cursorPos == MAX_NAME_LENGTH) {
				--cursorPos;
			}
		}

		public
		String getPassword() {
			return new String(passwordBuffer, 0, this.lengthOf(passwordBuffer));
		}

		public
		int lengthOf(final byte[] array) {
			int count = 0;
			for (int i = 0; i < array.length; ++i) {
				if (array[i] > 0) {
					++count;
				}
			}
			return count;
		}

		public
		void startLoop() {
			thread = new Thread(this);
			thread.start();
		}

		public
		void clearBackground() {
			background = null;
		}

		public
		void stopLoop() {
			if (!stopped) {
				stopped = true;
				thread = null;
				System.gc();
			}
		}

		public
		void run() {
			stopped = false;
			while (!stopped) {
				if (this.isShown()) {
					frameCounter += 1;

					if (System.currentTimeMillis() - lastKeyTime > 1000) {
						letterIndex = -1;
						if (editingUser) {
							if ((nameBuffer[cursorPos] != 0) && (cursorPos < MAX_NAME_LENGTH - 1)) {
								++cursorPos;
							}
						} else {
							if ((passwordBuffer[cursorPos] != 0) && (cursorPos < MAX_NAME_LENGTH - 1)) {
								++cursorPos;
							}
						}
					}
					this.repaint();
					this.serviceRepaints();
				}
				try {
					Thread.sleep(1000 / 40);
				} catch (final Exception e) {
				}
			}
		}
	}

	public
	SpeedsterN30() {
		instance = this;
		settings = new byte[3];
		loaded = false;

		this.loadUserData();

		this.detectLanguage();

		sounds = new Sound[SOUND_DATA.length];
		for (int index = 0; index < sounds.length; ++index) {
			sounds[index] = new Sound(hexToBytes(SOUND_DATA[index]), Sound.FORMAT_TONE);
		}
	}

	public static
	byte[] hexToBytes(final String hexValues) {
		final byte[] bytes = new byte[hexValues.length() / 2];
		for (int index = 0; index < bytes.length; ++index) {
			final String hex = hexValues.substring(index * 2, index * 2 + 2);
			int value = 0;
			try {
				value = Integer.parseInt(hex, 16);
			} catch (final Exception e) {
				value = 0x00;
			}
			bytes[index] = (byte) value;
		}
		return bytes;
	}

	public
	void loadUserData() {
		try {
			// Opens the store with creation allowed. Record 1 holds the settings, and a missing
			// record falls back to the defaults given beside it.
			final RecordStore recordStore = RecordStore.openRecordStore("speedster_setup", true);
			try {
				settings = recordStore.getRecord(1);
			} catch (final InvalidRecordIDException e) {
				settings = new byte[] {1, 1, LANG_AUTO}; // Ton und Vibration beim ersten Start an und Sprache automatisch auswählen
			}
			recordStore.closeRecordStore();
		} catch (final RecordStoreException e) {
			System.out.println("RS exception: " + e);
		}

		try {
			// Opened without creation, so a first start raises RecordStoreException and all three
			// names become empty strings. Each field is 8 bytes, and trim removes the space
			// padding that saveUserData adds.
			final RecordStore recordStore = RecordStore.openRecordStore("speedster_userdata", false);
			final byte[] data = recordStore.getRecord(1);
			final byte[] name = new byte[8];
			final InputStream in = new ByteArrayInputStream(data);
			final DataInputStream din = new DataInputStream(in);
			try {
				din.read(name);
				userName = new String(name, 0, 8).trim();
				final byte[] password = new byte[8];
				din.read(password);
				this.password = new String(password, 0, 8).trim();
				final byte[] nextName = new byte[8];
				din.read(nextName);
				pendingUserName = new String(nextName, 0, 8).trim();
			} catch (final Exception e) {
			} finally {
				try {
					din.close();
					in.close();
				} catch (final Exception e) {
				}
			}

			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (final RecordStoreException e) {
			userName = "";
			password = "";
			pendingUserName = "";
		}
	}

	public
	void detectLanguage() {
		String language = null;
		try {
			language = System.getProperty("microedition.locale").substring(0, 2);
		} catch (final NullPointerException e) {
		}

		if (language == null) {
			languageIndex = 0;
		} else {
			languageIndex = LANGUAGE_CODES.indexOf(language + " ");
			if (languageIndex < 0) {
				languageIndex = 0;
			} else {
				languageIndex /= 3;
			}
		}
	}

	public
	void saveUserData() {
		try {
			final RecordStore recordStore = RecordStore.openRecordStore("speedster_userdata", true);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final DataOutputStream dout = new DataOutputStream(out);
			String name = userName;
			while (name.length() < 8) {
				name += " ";
			}
			dout.write(name.getBytes());
			String password = this.password;
			while (password.length() < 8) {
				password += " ";
			}
			dout.write(password.getBytes());
			String pendingName = pendingUserName;
			while (pendingName.length() < 8) {
				pendingName += " ";
			}
			dout.write(pendingName.getBytes());
			final byte[] userBytes = out.toByteArray();
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(userBytes, 0, userBytes.length);
			} else {
				recordStore.setRecord(1, userBytes, 0, userBytes.length);
			}
			dout.close();
			out.close();
			recordStore.closeRecordStore();
		} catch (final Exception e) {
		}
	}

	public
	void saveSettings() {
		try {
			final RecordStore recordStore = RecordStore.openRecordStore("speedster_setup", true);
			try {
				recordStore.setRecord(1, settings, 0, 3);
			} catch (final InvalidRecordIDException e) {
				recordStore.addRecord(settings, 0, 3);
			}
			recordStore.closeRecordStore();
		} catch (final RecordStoreException e) {
			System.out.println("RS exception: " + e);
		}
	}

	public
	void toggleSound() {
		// 1 - x switches between 0 and 1, and the new value is saved at once.
		settings[0] = (byte) (1 - settings[0]);
		this.saveSettings();
	}

	public
	void toggleVibration() {
		settings[1] = (byte) (1 - settings[1]);
		this.saveSettings();
	}

	public
	void playSound(final int id) {
		// The id indexes into sounds, and the tone plays once. Failures are ignored.
		if (this.isSoundOn()) {
			try {
				sounds[id].play(1);
			} catch (final Exception e) {
			}
		}
	}

	public
	void vibrate() {
		if (this.isVibrationOn()) {
			try {
				// Runs only when vibration is enabled; the second argument is the duration in
				// milliseconds.
				DeviceControl.startVibra(100, 500);
			} catch (final Exception e) {
			}
		}
	}

	public
	boolean isSoundOn() {
		return settings[0] == 1;
	}

	public
	boolean isVibrationOn() {
		return settings[1] == 1;
	}

	public
	String localize(final String[] strings) {
		if (settings[2] == 0) {
			return strings[languageIndex];
		} else {
			return strings[settings[2] - 1];
		}
	}

	/**
	 * Wird beim Starten der MIDP vom System aufgerufen.
	 */
	public
	void startApp() {
		// MIDP may call startApp again after a pause, so each resume shows the splash again.
		this.showSplash();
	}

	/**
	 * Wird vor einem Interrupt (z.B. durch Anruf) aufgerufen.
	 */
	public
	void pauseApp() {
	}

	/**
	 * Wird bei normaler/unerwarteter Beendigung aufgerufen.
	 */
	public
	void destroyApp(final boolean unconditional) {
	}

	/**
	 * Beendet die MIDP regelkonform.
	 */
	public static
	void exitApp() {
		// destroyApp is called before notifyDestroyed, and the static reference is then cleared.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public
	void showMainMenu() {
		MenuCanvas menuCanvas = new MenuCanvas(this);
		Display.getDisplay(this).setCurrent(menuCanvas);
		menuCanvas = null;
		System.gc();
	}

	public
	void startRace() {
		RaceCanvas raceCanvas = new RaceCanvas(this);
		raceCanvas.resetRun();
		raceCanvas.loadLevel(0);
		Display.getDisplay(this).setCurrent(raceCanvas);
		raceCanvas = null;
		System.gc();
	}

	public
	void deleteRecords() {
		try {
			RecordStore.deleteRecordStore("speedster_tracks");
		} catch (final Exception e) {
			System.out.println(e);
		}
		try {
			RecordStore.deleteRecordStore("speedster_userdata");
		} catch (final Exception e) {
			System.out.println(e);
		}
	}

	public
	int getTrackCount() {
		int trackCount = 0;
		try {
			final RecordStore trackStore = RecordStore.openRecordStore("speedster_tracks", false);
			trackCount = trackStore.getNumRecords();
			trackStore.closeRecordStore();
			System.gc();
		} catch (final Exception e) {
			System.out.println(e);
		}
		return trackCount;
	}

	public
	boolean isNewBestTrack(final int level, final int score) {
		int bestScore = -1;
		try {
			final RecordStore levelStore = RecordStore.openRecordStore("speedster_tracks", false);
			InputStream in = null;
			DataInputStream din = null;

			byte[] data = levelStore.getRecord(level + 1);
			in = new ByteArrayInputStream(data);
			din = new DataInputStream(in);
			// Gespeicherte Punktzahl des Tracks lesen
			final int levelCheck = din.readInt();
			din.close();
			in.close();
			din = null;

			levelStore.closeRecordStore();
			data = null;
			System.gc();
			// -1 bedeutet verriegelt
			if (levelCheck == -1) {
				return true;
			}
			bestScore = levelCheck;
		} catch (final Exception e) {
			System.out.println(e);
			return true;
		}
		if (bestScore <= score) {
			return false;
		}
		return true;
	}

	public
	void saveTrack(final int id, final int score, final int[][] data) {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final DataOutputStream dout = new DataOutputStream(out);
			dout.writeInt(score);
			dout.writeInt(data.length);
			dout.writeInt(data[0].length);
			for (int i = 0; i < data.length; ++i) {
				for (int j = 0; j < data[i].length; ++j) {
					dout.writeInt(data[i][j]);
				}
			}
			final byte[] levelData = out.toByteArray();
			dout.close();
			out.close();
			// Level speichern
			final RecordStore levelStore = RecordStore.openRecordStore("speedster_tracks", true);
			// Wenn recordcount niedriger als aktuelle Level-ID ist, neuen Eintrag anhängen
			if (levelStore.getNumRecords() <= id) {
				levelStore.addRecord(levelData, 0, levelData.length);
			} else {
				levelStore.setRecord(id + 1, levelData, 0, levelData.length);
			}
			levelStore.closeRecordStore();
			System.gc();
		} catch (final Exception e) {
			System.out.println(e);
		}
	}

	public
	int[][] loadTrack(final int id) {
		int[][] levelData = null;
		try {
			final RecordStore levelStore = RecordStore.openRecordStore("speedster_tracks", false);
			final byte[] data = levelStore.getRecord(id + 1);
			final InputStream in = new ByteArrayInputStream(data);
			final DataInputStream din = new DataInputStream(in);
			// Punktzahl überspringen, danach Abmessungen und Inhalt des Tracks lesen
			din.readInt();
			levelData = new int[din.readInt()][din.readInt()];
			for (int i = 0; i < levelData.length; ++i) {
				for (int j = 0; j < levelData[i].length; ++j) {
					levelData[i][j] = din.readInt();
				}
			}
			din.close();
			in.close();
			levelStore.closeRecordStore();
			System.gc();
		} catch (final Exception e) {
			System.out.println(e);
		}
		return levelData;
	}

	public
	void openTrack(final int level, final boolean record) {
		final int[][] levelData = this.loadTrack(level);
		RaceCanvas raceCanvas = new RaceCanvas(this);
		if (levelData != null) {
			raceCanvas.resetRun();
			if (record) {
				raceCanvas.startRecordedRun(level, levelData);
			} else {
				raceCanvas.startRivalRun(level, levelData);
			}
			Display.getDisplay(this).setCurrent(raceCanvas);
		}
		raceCanvas = null;
		System.gc();
	}

	public
	void downloadTrack(final int playerID, final int levelID) {
		final int result = this.sendRequest("?action=5&id_level=" + levelID + "&id_user=" + playerID);
		final String response = serverResponse;
		int[][] levelData;
		if (result == 0) {
			try {
				int pos = 0;
				final int x, y;
				x = Integer.parseInt(response.substring(pos, response.indexOf("_", pos)));
				pos = response.indexOf("_", pos) + 1;
				y = Integer.parseInt(response.substring(pos, response.indexOf("_", pos)));
				pos = response.indexOf("_", pos) + 1;
				levelData = new int[x][y];
				for (int i = 0; i < levelData.length; ++i) {
					for (int j = 0; j < levelData[0].length; ++j) {
						String valueString = response.substring(pos, response.indexOf("_", pos));
						pos = response.indexOf("_", pos) + 1;
						try {
							levelData[i][j] = Integer.parseInt(valueString);
						} catch (final Exception e) {
							System.out.println(e);
						}
					}
					System.gc();
				}
			} catch (final Exception e) {
				System.out.println(e);
				levelData = null; // Fehlerhafte Tracks beim Empfang nicht darstellen
			}
			if (levelData != null) {
				RaceCanvas raceCanvas = new RaceCanvas(this);
				raceCanvas.resetRun();
				raceCanvas.startRivalRun(levelID - 1, levelData);
				Display.getDisplay(this).setCurrent(raceCanvas);
				raceCanvas = null;
				System.gc();
			}
		} else {
			// Any failed request returns to a fresh main menu.
			this.showMainMenu();
		}
	}

	public
	void showResult(final int score) {
		this.score = score;
		MenuCanvas menuCanvas = new MenuCanvas(this);
		menuCanvas.setScreen(MenuCanvas.SCREEN_SUBMIT);
		Display.getDisplay(this).setCurrent(menuCanvas);
		menuCanvas = null;
		System.gc();
	}

	public
	int sendRequest(String param) {
		int resultCode = 0;
		serverResponse = "";
		InputStream in = null;
		HttpConnection connection = null;
		param = SERVER_URL + param;
		try {
			connection = (HttpConnection) Connector.open(param);
			in = connection.openInputStream();
		} catch (final IOException e) {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (final Exception ex) {
			}
			return 1;
		}
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		if (in != null) {
			try {
				int ind;

				ind = in.read();
				while (ind != -1) {
					data.write(ind);
					ind = in.read();
				}
			} catch (final IOException e) {
				resultCode = 1;
			}
		}
		try {
			if (in != null) {
				in.close();
			}
			if (connection != null) {
				connection.close();
			}
		} catch (final Exception e) {
		}
		if (data.size() == 0) {
			resultCode = 1;
		} else {
			serverResponse = new String(data.toByteArray());
		}
		in = null;
		connection = null;
		System.gc();

		if (serverResponse.equals("Fail")) {
			serverResponse = "";
			resultCode = 2;
		}

		return resultCode;
	}

	public
	String getLanguageCode() {
		if (settings[2] == 0) {
			return LANGUAGE_CODES.substring(languageIndex * 3, languageIndex * 3 + 2);
		} else {
			return LANGUAGE_CODES.substring((settings[2] - 1) * 3, (settings[2] - 1) * 3 + 2);
		}
	}

	public
	int getLanguageIndex() {
		if (settings[2] == 0) {
			return languageIndex;
		} else {
			return settings[2] - 1;
		}
	}

	public
	void showSplash() {
		final SplashCanvas splashCanvas = new SplashCanvas(this);
		Display.getDisplay(this).setCurrent(splashCanvas);
		splashCanvas.start();
		System.gc();
	}
}

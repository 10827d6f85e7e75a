/*
 * Starts the chat client and holds its shared state. The constructor picks a language file from
 * the device locale and decodes it into the strings table that every screen indexes, sizes lines
 * from the default font, and cuts the animation frames out of one image strip. Screens and
 * connection objects live in public static fields so any class can reach them. startApp shows the
 * splash first, which later hands over to the login form through showMainScreen. Logout and exit
 * both ask the connection to finish and wait for the session controller to reach state -1, then
 * either clear session data in cleanup or end the midlet.
 */
package pica;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ChatCanvas;
import unnamed.ChatTextBox;
import unnamed.ContactItem;
import unnamed.ContactListScreen;
import unnamed.ConnectionThread;
import unnamed.InfoForm;
import unnamed.LoadingCanvas;
import unnamed.LoginForm;
import unnamed.MainCanvas;
import unnamed.MessageHistory;
import unnamed.PhraseList;
import unnamed.SessionController;
import unnamed.SmileyPicker;
import unnamed.SplashCanvas;
import unnamed.Utils;

// The main midlet.
public class Pica extends MIDlet {
	
	/**
	 * Screen size in pixels, filled in by the loading canvas constructor from its own canvas size.
	 */
	public static int width;
	public static int height;
	
	public static MessageHistory history;
	public static ChatCanvas chatScreen;
	public static ChatTextBox inputBox;
	public static SmileyPicker pickerScreen;
	public static PhraseList phraseList;
	public static SessionController sender;
	public static ConnectionThread connection;
	
	public static String lastText = null;
	
	public static Display display;
	public static LoginForm mainScreen = null;
	public static LoadingCanvas loadingCanvas;
	private static SplashCanvas splash = null;
	public static MainCanvas mainCanvas;
	public static ContactListScreen contacts;
	
	public static int lineHeight;
	
	public static Font font;
	public static int fontHeight;
	
	public static Image[] icons = new Image[8];
	public static Image msnLogo;
	public static Image stateImage;
	public static Image emotionImage;
	public static Image titleImage;
	public static Image signImage;
	
	/**
	 * Starts at 4; the loading canvas treats 16 as the mode in which a finished sign-out destroys
	 * the midlet instead of returning to login.
	 */
	public static byte mode = 0x4;
    public static boolean signOutRequested = false;
	
	public static boolean pendingError = false;
	
    public static Pica instance;
	
    private static boolean paused = false;
	
	public static String nickname = "";
	public static String userName = "";

    public static boolean loggedIn = false;
	
	public static Vector subscriptionRequests;
	
	public static String useProxy;
	
	public static byte refreshLevel = 1;
	
	public static int refreshInterval = 10;
	
	public static boolean needsRegistration = false;
	
	public static boolean connected = false;
	
	// language support
	public static String resourcePath = "";
	public static int localeIndex = 0;
	/**
	 * Localised texts split on '*' from the resource chosen by locale; screens index them by
	 * number, so every language file must keep the same order.
	 */
	public static String[] strings;
	
	public static boolean exitRequested = false;
	
	/**
	 * Constructor. the constructor is invoked only at startup
	 */
	public Pica() {
		// Set first so static helpers such as exitApp and getInstance can reach the midlet.
		instance = this;
		String locale;
		
		display = Display.getDisplay(this);
		
		// Null when the descriptor has no Use-Proxy entry.
		useProxy = getAppProperty("Use-Proxy");
		// The gateway's dispatch host and the operator proxy, when the JAD names them.
		if (getAppProperty("Dispatch-Host") != null) {
			LoginForm.dispatchHost = getAppProperty("Dispatch-Host");
		}
		if (getAppProperty("Proxy-Url") != null) {
			LoginForm.serverUrl = getAppProperty("Proxy-Url");
		}
			
		// An absent or empty locale falls back to the simplified Chinese file. Matching ignores
		// case, so "ZH-cn" picks the same file. Any locale starting with "en" picks English at
		// index 2, and Hong Kong and Taiwan share index 1 but use separate files.
		if ((locale = System.getProperty("microedition.locale")) == null || 
			locale.length() == 0) {
			resourcePath = "/res/china.txt";
			localeIndex = 0;
		} else {
			if (locale.toLowerCase().equals("zh-CN".toLowerCase())) {
				resourcePath = "/res/china.txt";
				localeIndex = 0;
			} else if (locale.toLowerCase().startsWith("en")) {
				resourcePath = "/res/english.txt";
				localeIndex = 2;
			} else if (locale.toLowerCase().equals("zh-HK".toLowerCase())) {
				resourcePath = "/res/hongkong.txt";
				localeIndex = 1;
			} else if (locale.toLowerCase().equals("zh-TW".toLowerCase())) {
				resourcePath = "/res/taiwan.txt";
				localeIndex = 1;
			} else {
				resourcePath = "/res/china.txt";
				localeIndex = 0;
			}
		}

		/* language */
		try {
			InputStream is;
			StringBuffer buffer;
			// Holds the whole language file, at most 13000 bytes; the read loop also ends once the
			// buffer is full, because a read asking for zero bytes returns 0.
			byte[] data = new byte[13000];
			int count;
			int p;
			int c0;
			int c1;
			char ch;
			String content = null;
			
			try {
				is = this.getClass().getResourceAsStream(resourcePath);
				
				is.skip(2); // skip the leading 0xfeff
				
				// read until the end: one read may return only part of the file
				count = 0;
				while ((p = is.read(data, count, data.length - count)) > 0) {
					count += p;
				}
				
				is.close();
				
				buffer = new StringBuffer("");
				
				// Each byte pair is one UTF-16 little-endian character, low byte first, so 0x41
				// 0x00 gives 'A'; p advances twice per character.
				for (p = 0; p < count; p++) {
					c0 = (((int) data[p++]) & 0x00ff);
					c1 = (((int) data[p]) << 8) & 0xff00 ;
					ch = (char) (c0 | c1);
					buffer.append(ch);	
				}
				
				content = buffer.toString();
			} catch (IOException e) {
			}
			
			// Runs even when reading failed and content is still null; any exception is swallowed
			// and strings is left unset.
			strings = Utils.split(content, '*');

		} catch (Exception e) {
		}
		
		try {
			font = Font.getDefaultFont();
			fontHeight = font.getHeight();
			
			// Lines are at least 28 pixels: a 16-pixel font gives 28 and a 30-pixel font gives 34.
			// If the font cannot be queried, 24 is used.
			if (fontHeight < 24) {
				lineHeight = 28;
			} else {
				lineHeight = fontHeight + 4;
			}
		} catch (Exception ee) {
			lineHeight = 24;
		}
		
		mainScreen = new LoginForm();
		
		splash = new SplashCanvas();

		loadImages();
		
		// Cuts the sign strip into eight 42x42 frames. Drawing it at x = -42*i into a blank image
		// leaves columns 42*i to 42*i+41 visible, so frame 3 shows columns 126 to 167. createImage
		// then keeps an immutable copy in icons.
		Image[] images = new Image[8];
		
		for (int i = 0; i < 8; i++) {
			images[i] = Image.createImage(42, 42);
			Graphics g = images[i].getGraphics();
			
			g.drawImage(signImage, -42 * i, 0, Graphics.LEFT | Graphics.TOP);
			icons[i] = Image.createImage(images[i]);
			images[i] = null;	
		}
	}
	
	/**
	 * Returns null instead of throwing when the resource is missing or cannot be decoded, so
	 * callers must allow a null image.
	 */
	public static Image loadImage(String location) {
		Image i = null;
		
		try {
			i = Image.createImage(location);
		} catch (Exception e) {
			i = null;
		}
		
		return i;
	}
	
	private void loadImages() {
		signImage = loadImage("/res/sign.png");
		msnLogo = loadImage("/res/MSNlogo.png");
		stateImage = loadImage("/res/state.png");
		emotionImage = loadImage("/res/emotion.png");
		titleImage = loadImage("/res/title.png");
	}
	
    public final void startApp() throws MIDletStateChangeException {
		// On resume after pauseApp only the flag is cleared and the current screen stays; the
		// splash is shown and started only on first start.
		if (paused) {
			paused = false;
		} else {
			display.setCurrent(splash);
			splash.start();
		}
    }

	/**
	 * Polls every 30 ms, up to 300 times (about nine seconds plus yields), until the session
	 * controller reports state -1 or is gone. The finally block then tells the connection thread
	 * to stop, even after a timeout or exception.
	 */
	public static void waitForConnection() {
		try {
			int count = 0;

			while (sender != null && count < 300 && sender.state != -1) {
				Thread.yield();
				Thread.sleep(30);
				count++;
			}
		} catch (Exception e) {
		} finally {
			connection.stopRequested = true;
		}
	}
	
	/**
	 * Finishes the connection's logout and waits for it before destroying the midlet; failures in
	 * either step are ignored so the app still exits.
	 */
	public static void exitApp() {
		try {
			loadingCanvas.exiting = true;

			if (connection != null) {
				connection.finishLogout(true);
				waitForConnection();
			}
		} catch (Exception e) {
		}
		
		try {
			instance.notifyDestroyed();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Shows the login form, lets it try an automatic login, and drops the splash reference so it
	 * can be collected.
	 */
	public static void showMainScreen() {
		display.setCurrent(mainScreen);
		mainScreen.autoLogin();
		splash = null;
    }
	
	/**
	 * Ends the current session and returns to the login form; logoff is stored in the loading
	 * canvas exiting flag before the connection is finished. Setting stage 0 afterwards resets the
	 * loading message and its cancel command for the next attempt.
	 */
	public static void resetSession(boolean logoff) {
		try {
			lastText = null;
			loadingCanvas.exiting = logoff;

			if (connection != null) {
				connection.finishLogout(true);
				waitForConnection();
			}

			cleanup();
		} catch (Exception ee) {
		}
		
		display.setCurrent(mainScreen);
		loadingCanvas.setStage(0, display.getCurrent());
	}

	/**
	 * Empties each contact group's info before clearing the list, then clears history and pending
	 * subscription requests. All three fields are set to null, so the next session must create
	 * them again.
	 */
	public static void cleanup() {
		int i;

		if (contacts != null) {
			ContactItem item;
			
			for (i = 0; i < contacts.size(); i++) {
				item = (ContactItem) contacts.getItem(i);
				
				item.info.clear();
			}

			contacts.clear();
			contacts = null;
		}
		
		if (Pica.history != null) {
			Pica.history.clear();
			Pica.history = null;
		}

		if (Pica.subscriptionRequests != null) {
			Pica.subscriptionRequests.removeAllElements();
			Pica.subscriptionRequests = null;
		}
	}

    public final void pauseApp() {
		paused = true;
    }

	//destroyApp(boolean unconditional) implemented.
    public final void destroyApp(boolean unconditional) {
    }
	
	/**
	 * Blocks the calling thread while an Alert is on screen, checking every 100 ms; an interrupted
	 * sleep ends the wait early.
	 */
	public static void waitForAlert()
	{
		while (Pica.display.getCurrent() instanceof Alert)
		{
			try {
				Thread.sleep(100L);
			} catch (Exception e){
				return;	
			}
		}
	}
	
	public static void showForm(String title, String msg, Displayable disp) {
		try {
			InfoForm popupForm = new InfoForm(title, msg, disp);
			
			display.setCurrent(popupForm);

		} catch (Exception e) {
		}
	}

	/**
	 * interval is the alert timeout in milliseconds; disp becomes current once the alert is
	 * dismissed.
	 */
	public static void showInfo(String msg, int interval, Displayable disp) {
		Alert alert = new Alert(Pica.strings[35], msg, null, AlertType.INFO);
		alert.setTimeout(interval);
		
		display.setCurrent(alert, disp);
	}

	public static void showError(String msg, Displayable disp) {
		Alert alert = new Alert(Pica.strings[98], msg, null, AlertType.ERROR);
		alert.setTimeout(3000);

		display.setCurrent(alert, disp);
	}

	/**
	 * Draws the iw by ih region of img that starts at (ix, iy) at screen point (x, y). The clip is
	 * narrowed to that rectangle and the whole image is shifted so the region lands there, then
	 * the caller's clip is restored. With ix 48 and 24-pixel cells, this shows the third cell of a
	 * strip.
	 */
	public static void drawImageClipped(Graphics g, int x, int y, 
				Image img, int ix, int iy, int iw, int ih) {
		int cx;
		int cy;
		int cw;
		int ch;
		
		cx = g.getClipX();
		cy = g.getClipY();
		cw = g.getClipWidth();
		ch = g.getClipHeight();
		
		g.clipRect(x, y, iw, ih);
				
		g.drawImage(img, x - ix, y - iy, Graphics.LEFT | Graphics.TOP);
		
		g.setClip(cx, cy, cw, ch); 
	}

	/**
	 * Returns false as soon as the input contains any of the 23 listed punctuation characters, and
	 * true otherwise, including for an empty string.
	 */
	public static boolean hasNoSpecialChars(String input) {
		char[] special;
		int i;
		boolean result = true;

		special = new char[23];
		special[0] = '!';
		special[1] = '#';
		special[2] = '$';
		special[3] = '%';
		special[4] = '^';
		special[5] = '&';
		special[6] = '*';
		special[7] = '(';
		special[8] = ')';
		special[9] = '+';
		special[10] = '=';
		special[11] = '|';
		special[12] = '[';
		special[13] = '{';
		special[14] = ']';
		special[15] = '}';
		special[16] = '?';
		special[17] = '/';
		special[18] = ',';
		special[19] = '<';
		special[20] = '>';
		special[21] = '~';
		special[22] = '`';
		
		for (i = 0; i < special.length; i++) {
			if (input.indexOf(special[i]) >= 0) {
				result = false;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Hands the URL to the platform; any exception, including a refused request, is ignored.
	 */
	public final void openUrl(String url) {
		try {	
			platformRequest(url);	
		} catch (Exception e) {
		}	
	}
	
	public static Pica getInstance() {
		return instance;
	}
}

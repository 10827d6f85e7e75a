/*
 * Builds the sign-in form and several follow-up screens from one class, and keeps each account's
 * settings in the record store. The main constructor restores the last account name from the
 * "loginaccount" store, then loads that account's settings and fills the form. The other
 * constructors build an upgrade prompt, notice pages and an SMS prompt. One commandAction serves
 * every variant: signing in checks the account, reloads settings if the account changed, and calls
 * startSession, which replaces the shared connection thread. The notice pages lead from one to the
 * next and end by showing the SMS prompt or by waking the waiting connection thread.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import pica.Pica;

public final class LoginForm extends Form implements CommandListener, ItemStateListener, Runnable {

	public static String serverUrl = "http://10.0.0.172:80";
	public static String dispatchHost = "dispatch1.example:22246";
	public static String clientVersion = "";
	public static String domain = "msn.pica";

	/**
	 * Indexed by domainIndex in the same order as domainChoice; only indexes 0 and 1 are ever
	 * shown in suffixItem and appended to the typed name.
	 */
	public String[] domainSuffixes = {"@hotmail.com", "@msn.com", " "};

	public TextField accountField; //account string
	public TextField passwordField; //password string

	private String warningText = Pica.strings[21];

	public static ChoiceGroup proxyChoice; //yes or no
	public static ChoiceGroup passwordSavedChoice; //yes or no
	public static ChoiceGroup domainChoice; //domain choice
	public static ChoiceGroup autoSignInChoice; //yes or no

	public static String serverAddress = null;

	/**
	 * The yes/no states hold 0 for yes and -1 for no, the same ints saveSettings writes and
	 * loadSettings reads back.
	 */
	private int proxyState = -1;
	private int passwordSaved = -1;
	private int autoSignInState = -1;
	public boolean soundEnabled = true;
	public boolean hideOffline = true;
	public String loginName = "";
	public String password = "";
	public int domainIndex = 0;
	/**
	 * Domain and account found at construction; choosing this domain again in domainChoice brings
	 * the stored account back into the form.
	 */
	public int lastDomainIndex = 0;
	public String lastAccount;
	/**
	 * Sits at form index 2, right after the account field, only while domain 0 or 1 is chosen;
	 * get(2) being a StringItem is how the code decides whether to append a suffix.
	 */
	private StringItem suffixItem = new StringItem("", "");
	/**
	 * Full account name with its suffix; its first 32 characters also name the per-account record
	 * store.
	 */
	public String accountKey = "";
	private Command cmdAbout;
	private Command cmdLogin;
	private Command cmdUpgrade;
	private Command cmdExit;
	private Command cmdSkipUpgrade;
	private Command cmdContinue;
	private Command cmdConfirmContinue;
	private Command cmdSkipContinue;
	private Command cmdSendSms;
	private Command cmdCloseSms;

	public static String sessionId = "";
	public static String sessionSecret = "";
	private String upgradeUrl = "";
	private String smsDestination = null;
	private String smsText = null;

	private InfoForm confirmScreen = null;

	public LoginForm() {
		super(Pica.strings[22]);
		// A localeIndex other than 0, 1 or 2 leaves clientVersion empty.
		if (Pica.localeIndex == 0) {
			clientVersion = "1.000.1020.cn";
		}
		else if (Pica.localeIndex == 1) {
			clientVersion = "1.000.1020.cht";
		}
		else if (Pica.localeIndex == 2) {
			clientVersion = "1.000.1020.en";
		}
		// Default from the global setting; loadSettings below overrides it when the account has a
		// stored record.
		proxyState = Pica.useProxy.equals("YES") ? 0 : -1;
		// Order matters: loadAccount sets accountKey, which loadSettings uses as the store name.
		this.loadAccount();
		this.loadSettings(true);
		this.lastDomainIndex = this.domainIndex;
		this.lastAccount = this.accountKey;
		domainChoice = new ChoiceGroup(Pica.strings[23], Choice.EXCLUSIVE);
		domainChoice.append("@hotmail.com", null);
		domainChoice.append("@msn.com", null);
		domainChoice.append(Pica.strings[24], null);
		domainChoice.setSelectedIndex(this.domainIndex, true);
		append(domainChoice);
		// The account field sits at form index 1 after domainChoice, which makes the suffix item's
		// index 2.
		this.accountField = new TextField("", "", 113, TextField.EMAILADDR);
		if (this.domainIndex <= 1) {
			this.accountField.setLabel(Pica.strings[25]);
		}
		else {
			this.accountField.setLabel(Pica.strings[26]);
		}
		append(this.accountField);
		if (this.domainIndex <= 1) {
			if ((this.accountKey != null) && (this.accountKey.length() != 0)) {
				String name = this.accountKey.substring(0, this.accountKey.indexOf("@"));
				this.accountField.setString(name);
			}
		}
		else {
			this.accountField.setString(this.accountKey);
		}
		if (this.domainIndex <= 1) {
			this.suffixItem.setText(this.domainSuffixes[this.domainIndex]);
			append(this.suffixItem);
		}
		// A maximum of 16 characters.
		this.passwordField = new TextField(Pica.strings[27], "", 16, TextField.PASSWORD | TextField.URL);
		append(this.passwordField);
		// The password is only filled in when the account chose to save it.
		if (this.passwordSaved == 0) {
			this.passwordField.setString(this.password); //在表单中显示密码
		}
		passwordSavedChoice = new ChoiceGroup(null, Choice.MULTIPLE);
		passwordSavedChoice.append(Pica.strings[28], null);
		append(passwordSavedChoice);
		passwordSavedChoice.setSelectedIndex(0, this.passwordSaved == 0);
		autoSignInChoice = new ChoiceGroup(null, Choice.MULTIPLE);
		autoSignInChoice.append(Pica.strings[29], null);
		append(autoSignInChoice);
		autoSignInChoice.setSelectedIndex(0, this.autoSignInState == 0);
		proxyChoice = new ChoiceGroup(null, Choice.MULTIPLE);
		proxyChoice.append(Pica.strings[30], null);
		proxyChoice.setSelectedIndex(0, this.proxyState == 0);
		append(proxyChoice);
		initCommands();
		setItemStateListener(this);
	}

	/**
	 * Only the main form gets these three commands; the other constructors add their own.
	 */
	private void initCommands() {
		this.cmdExit = new Command(Pica.strings[31], Command.BACK, 0);
		this.cmdAbout = new Command(Pica.strings[32], Command.SCREEN, 5);
		this.cmdLogin = new Command(Pica.strings[33], Command.SCREEN, 1);
		addCommand(this.cmdLogin);
		addCommand(this.cmdAbout);
		addCommand(this.cmdExit);
		setCommandListener(this);
	}

	/**
	 * Serves both this form and the confirmation InfoForm, telling them apart by the displayable's
	 * type. The upgrade and notice variants of this form share this handler, so only the commands
	 * each constructor created can match.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if ((displayable instanceof LoginForm)) {
			if (command == this.cmdExit) {
				Pica.exitApp();
				return;
			}
			//关于
			if (command == this.cmdAbout) {
				String res = "Windows Live Messager.\nPowered by Example Software Ltd.\n" + Pica.strings[34] + clientVersion +
						"\n" + Pica.strings[164];
				Pica.showForm(Pica.strings[32], res, this);
			}
			else if (command == this.cmdLogin) {
				String account = this.accountField.getString();
				int selectedIndex = domainChoice.getSelectedIndex();
				// For domains 0 and 1 the field holds just the name, limited to 64 characters.
				if (selectedIndex <= 1) {
					if ((!Pica.hasNoSpecialChars(account)) || (account.length() > 64)) {
						Pica.showError(Pica.strings[45], this);
						return;
					}
				}
				else {
					// A free-form account is rejected if its '@' comes after index 64, or if it
					// has no '@' (or one at index 0) and is longer than 64 characters.
					if (((account.indexOf("@") > 64) || ((account.indexOf("@") <= 0) && (account.length() > 64))) ||
							(!Pica.hasNoSpecialChars(account))) {
						Pica.showError(Pica.strings[45], this);
						return;
					}
					String host = "";
					if (account.indexOf('@') >= 0) {
						this.loginName = account.substring(0, account.indexOf('@'));
						if (account.length() > this.loginName.length() + 1)
							host = account.substring(account.indexOf('@') + 1);
					}
					if (host.length() > 48) {
						Pica.showError(Pica.strings[45], Pica.display.getCurrent());
						return;
					}
				}
				this.loginName = this.accountField.getString();
				this.password = this.passwordField.getString();
				// An empty name or password shows a 3-second alert and stays on this form.
				if ((this.loginName == null) || (this.loginName.length() == 0) || (this.password == null) || (this.password.length() == 0)) {
					Alert alert = new Alert(Pica.strings[35], Pica.strings[36], Pica.msnLogo, AlertType.INFO);
					alert.setTimeout(3000);
					Pica.display.setCurrent(alert, this);
					return;
				}
				// With a fixed domain the suffix is appended, so "joe" with index 1 becomes "joe"
				// plus the second suffix.
				if ((get(2) instanceof StringItem)) {
					String name = this.loginName;
					this.loginName = (name + this.domainSuffixes[this.domainIndex]);
				}
				// After the suffix is added, a free-form name still needs '@' after its first
				// character, so "joe" alone is refused here.
				if (this.loginName.indexOf('@') <= 0) {
					Pica.showError(Pica.strings[37], this);
					return;
				}
				// On an account change, loadSettings(false) loads that account's flags and session
				// but keeps the chosen domain and the typed password.
				if (!this.accountKey.equals(this.loginName)) {
					this.accountKey = this.loginName;
					loadSettings(false);
				}
				if ((sessionId == null) || (sessionId.length() == 0)) { // no stored session: ask for confirmation first
					// The confirmation screen shares this listener; its two commands are told
					// apart by label in the InfoForm branch below.
					confirmScreen = new InfoForm(Pica.strings[38], Pica.strings[39]);
					confirmScreen.addCommand(new Command(Pica.strings[40], Command.OK, 1));
					confirmScreen.addCommand(new Command(Pica.strings[41], Command.BACK, 1));
					confirmScreen.setCommandListener(this);
					Pica.display.setCurrent(confirmScreen);
				}
				else {
					LoginForm.startSession(true);
				}
			}
			else if (command == this.cmdUpgrade) {
				// After the url is handed off, the app ends; an exception from notifyDestroyed is
				// ignored.
				Pica.getInstance().openUrl(this.upgradeUrl);
				try {
					Pica.getInstance().notifyDestroyed();
				}
				catch (Exception e) {
				}

			}
			else if (command == this.cmdSkipUpgrade) {
				// Wakes the connection thread, which waits on this monitor while the
				// prompt is shown, then returns to the loading animation.
				synchronized (Pica.connection) {
					Pica.connection.notify();
				}
				Pica.display.setCurrent(Pica.loadingCanvas);
				Pica.loadingCanvas.startAnimation();
			}
			else if (command == this.cmdContinue) {
				// Notices are shown in turn: this page, then secondaryNotice, then extraNotice.
				// Each later step is skipped when its text is empty. After that, registration
				// shows the SMS prompt and otherwise the connection thread resumes.
				if ((Pica.connection.secondaryNotice != null) && (Pica.connection.secondaryNotice.length() > 0)) {
					Pica.display.setCurrent(new LoginForm(2));
				}
				else if (Pica.needsRegistration) {
					Pica.display.setCurrent(new LoginForm(""));
				}
				else {
					Pica.display.setCurrent(Pica.loadingCanvas);
					synchronized (Pica.connection) {
						Pica.connection.notify();
					}
					Pica.loadingCanvas.startAnimation();
				}
			}
			else if (command == this.cmdConfirmContinue) {
				if ((Pica.connection.extraNotice != null) && (Pica.connection.extraNotice.length() > 0))
					Pica.display.setCurrent(new LoginForm(3));
				else if (Pica.needsRegistration)
					Pica.display.setCurrent(new LoginForm(""));
				else {
					Pica.display.setCurrent(Pica.loadingCanvas);
					synchronized (Pica.connection) {
						Pica.connection.notify();
					}
					Pica.loadingCanvas.startAnimation();
				}
			}
			else if (command == this.cmdSkipContinue) {
				if (Pica.needsRegistration) {
					Pica.display.setCurrent(new LoginForm(""));
				}
				else {
					Pica.display.setCurrent(Pica.loadingCanvas);
					synchronized (Pica.connection) {
						Pica.connection.notify();
					}
					Pica.loadingCanvas.startAnimation();
				}

			}
			else if (command == this.cmdSendSms) {
				// Sending runs on its own thread so the blocking SMS send stays out of this
				// callback.
				try {
					new Thread(this).start();
				}
				catch (Exception e) {
				}
			}
			else if (command == this.cmdCloseSms)
				Pica.display.setCurrent(Pica.mainScreen);
		}
		else if ((displayable instanceof InfoForm)) {
			// The InfoForm's commands are built in place and not kept in fields, so they are
			// matched by label.
			String label = command.getLabel();
			if (label.equals(Pica.strings[40])) {
				startSession(true);
				confirmScreen = null;
			}
			else if (label.equals(Pica.strings[41])) {
				Pica.display.setCurrent(Pica.mainScreen);
				confirmScreen = null;
			}
		}
	}

	/**
	 * Signs in with whatever the constructor placed in the fields, without the checks or the
	 * confirmation step used by the login command.
	 */
	public final void autoLogin() {
		if (this.autoSignInState == 0) {
			this.loginName = this.accountField.getString();
			this.password = this.passwordField.getString();
			if ((get(2) instanceof StringItem)) {
				String name = this.loginName;
				this.loginName = (name + this.domainSuffixes[this.domainIndex]);
			}
			startSession(true);
		}
	}

	/**
	 * Resets all session state and starts a new ConnectionThread. When fresh is false, requests
	 * queued on the old connection are carried over to the new one. Exceptions are swallowed, so a
	 * failure leaves the state partly reset.
	 */
	public static void startSession(boolean fresh) {
		try {
			Pica.nickname = "";
			Pica.userName = "";
			Pica.signOutRequested = false;
			Pica.pendingError = false;
			serverAddress = null;
			Pica.connected = false;
			Pica.loadingCanvas = new LoadingCanvas();
			Pica.sender = new SessionController();
			Pica.needsRegistration = false;
			Pica.exitRequested = false;
			Vector requests = null;
			// The old connection's queue must be read before Pica.connection is replaced on the
			// next step.
			if (!fresh) {
				requests = Pica.connection.pendingRequests;
			}
			Pica.connection = new ConnectionThread(Pica.sender);
			if (!fresh) {
				Pica.connection.pendingRequests = requests;
			}
			Pica.connection.start();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Stores only the latest account name as record 1 of "loginaccount"; the main constructor
	 * reads it back through loadAccount.
	 */
	public final void saveAccount() {
		DataOutputStream output = null;
		RecordStore store = null;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			output = new DataOutputStream(buffer);
			output.writeUTF(this.loginName);
			byte[] data = buffer.toByteArray();
			buffer.close();
			output.close();
			store = RecordStore.openRecordStore("loginaccount", true);
			// Record 1 is overwritten in place, so the store never holds more than one name.
			if (store.getNumRecords() > 0)
				store.setRecord(1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
			if (store != null)
				store.closeRecordStore();
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Leaves accountKey unchanged when the store is empty.
	 */
	private void loadAccount() {
		DataInputStream input = null;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("loginaccount", true);
			if ((store != null) && (store.getNumRecords() > 0)) {
				byte[] data = store.getRecord(1);
				ByteArrayInputStream bytes = new ByteArrayInputStream(data);
				input = new DataInputStream(bytes);
				this.accountKey = input.readUTF();
				input.close();
			}
			store.closeRecordStore();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Reads the per-account store named after the account key, cut to 32 characters. Field order
	 * must match saveSettings exactly: four ints, four UTF strings, then two "true"/"false"
	 * strings. The encrypted password is kept as record 2. When atStartup is false the stored
	 * domain index is read and discarded so the one already in the form is kept.
	 */
	private void loadSettings(boolean atStartup) {
		DataInputStream input = null;
		RecordStore store = null;
		// E.g. a 40-character account uses a store named after its first 32 characters, the same
		// cut saveSettings makes.
		String storeName = this.accountKey;
		if ((storeName != null) && (storeName.length() > 32)) {
			storeName = storeName.substring(0, 32);
		}
		try {
			if (!storeName.equals("")) { //load only if the account key is not empty
				store = RecordStore.openRecordStore(storeName, true);
				if ((store != null) && (store.getNumRecords() > 0)) {
					byte[] data = store.getRecord(1);
					ByteArrayInputStream bytes = new ByteArrayInputStream(data);
					input = new DataInputStream(bytes);
					// Reads the first stored int back into proxyState, in the order saveSettings
					// wrote them.
					this.proxyState = input.readInt();
					if (atStartup) { //if atStartup is true, restore the saved domain index
						this.domainIndex = input.readInt();
					}
					else
						input.readInt();
					this.passwordSaved = input.readInt();
					this.autoSignInState = input.readInt();
					// The stored name replaces accountKey, so the suffix written by saveSettings
					// comes back with it.
					this.accountKey = input.readUTF();
					sessionId = input.readUTF();
					sessionSecret = input.readUTF();
					this.hideOffline = bool(input.readUTF());
					this.soundEnabled = bool(input.readUTF());
					input.close();
					if (atStartup && this.passwordSaved == 0) {
						data = store.getRecord(2);
						data = BlockCipher.decrypt(data, BlockCipher.key);
						this.password = new String(data);
					}
					else {
						// At startup an unsaved password starts empty. On an account switch the
						// password the user typed is kept, saved or not.
						this.password = (atStartup ? "" : this.passwordField.getString());
					}
				}
				else {
					// An account with no record yet has no session, so a sign-in asks for
					// confirmation first, and both flags start on.
					sessionId = null;
					this.soundEnabled = true;
					this.hideOffline = true;
				}
			}
		}
		catch (Exception e) {
		}
		if (store != null)
			try {
				store.closeRecordStore();
			}
			catch (Exception e) {
			}
	}

	/**
	 * Writes record 1 with the fields in the order loadSettings expects, and record 2 with the
	 * encrypted password or no bytes at all.
	 */
	public final void saveSettings() {
		RecordStore store = null;
		DataOutputStream output = null;
		byte[] passwordData = null;
		try {
			String storeName = this.accountKey;
			if (storeName.length() > 32)
				storeName = storeName.substring(0, 32);
			// The store is deleted and reopened so that the two addRecord calls below get ids 1
			// and 2, the ids loadSettings reads.
			RecordStore.deleteRecordStore(storeName);
			store = RecordStore.openRecordStore(storeName, true);
			if (store.getNumRecords() > 0) {
				store.closeRecordStore();
				RecordStore.deleteRecordStore(storeName);
				store = RecordStore.openRecordStore(storeName, true);
			}
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			output = new DataOutputStream(buffer);
			// Checkbox states are read from the form, so unsaved changes to them are written too.
			int i = proxyChoice.isSelected(0) ? 0 : -1;
			output.writeInt(i);
			output.writeInt(this.domainIndex);
			output.writeInt(passwordSavedChoice.isSelected(0) ? 0 : -1);
			output.writeInt(autoSignInChoice.isSelected(0) ? 0 : -1);
			output.writeUTF(this.loginName);
			output.writeUTF(sessionId);
			output.writeUTF(sessionSecret);
			output.writeUTF(this.hideOffline ? "true" : "false");
			output.writeUTF(this.soundEnabled ? "true" : "false");
			byte[] data = buffer.toByteArray();
			output.close();
			// When the password is not saved, record 2 is still added as empty so the record ids
			// stay the same.
			if (passwordSavedChoice.isSelected(0)) { //encrypt the password only when it should be saved
				passwordData = BlockCipher.encrypt(this.password.getBytes(), BlockCipher.key);
			}
			else
				passwordData = "".getBytes();
			store.addRecord(data, 0, data.length);
			store.addRecord(passwordData, 0, passwordData.length);
			if (store != null)
				store.closeRecordStore();
		}
		catch (Exception e) {
			try {
				if (store != null)
					store.closeRecordStore();
			}
			catch (Exception ex) {
			}
		}
	}

	/**
	 * Only the exact string "true" counts as true; anything else reads as false.
	 */
	private static boolean bool(String str) {
		if (str.equals("true")) {
			return true;
		}
		return false;
	}

	/**
	 * Resets the form to defaults; the proxy box follows the global setting, as in the
	 * constructor.
	 */
	private void clearFields() {
		this.accountField.setString("");
		this.passwordField.setString("");
		passwordSavedChoice.setSelectedIndex(0, false);
		autoSignInChoice.setSelectedIndex(0, false);
		proxyState = Pica.useProxy.equals("YES") ? 0 : -1;
		proxyChoice.setSelectedIndex(0, proxyState == 0);
	}

	/**
	 * The upgrade prompt. Its OK command passes the url to openUrl and then ends the app; Cancel
	 * goes on signing in.
	 */
	public LoginForm(String version, String url) {
		super(Pica.strings[42]);
		this.upgradeUrl = url;
		this.cmdUpgrade = new Command(Pica.strings[0], Command.SCREEN, 1);
		this.cmdSkipUpgrade = new Command(Pica.strings[1], Command.BACK, 0);
		append(Pica.strings[43]);
		addCommand(this.cmdUpgrade);
		addCommand(this.cmdSkipUpgrade);
		setCommandListener(this);
	}

	/**
	 * A non-empty message gives a notice page with a single continue command; null or empty gives
	 * the SMS prompt, built from the connection's destination and text.
	 */
	public LoginForm(String message) {
		super(Pica.strings[44]);
		if ((message != null) && (message.length() > 0)) {
			this.cmdContinue = new Command(Pica.strings[0], Command.SCREEN, 1);
			append(message);
			addCommand(this.cmdContinue);
		}
		else {
			this.cmdSendSms = new Command(Pica.strings[0], Command.SCREEN, 1);
			this.cmdCloseSms = new Command(Pica.strings[1], Command.BACK, 0);
			StringBuffer buffer = new StringBuffer();
			buffer.append(Pica.strings[19]);
			buffer.append(Pica.mainScreen.loginName);
			buffer.append(Pica.strings[152]);
			// The number and text are copied here because run sends them later on another thread.
			this.smsDestination = Pica.connection.destination;
			this.smsText = Pica.connection.smsText;
			buffer.append("\n");
			buffer.append(this.smsDestination);
			buffer.append("\n");
			buffer.append(this.smsText);
			append(buffer.toString());
			addCommand(this.cmdSendSms);
			addCommand(this.cmdCloseSms);
		}
		setCommandListener(this);
	}

	/**
	 * Kind 2 shows secondaryNotice and kind 3 shows extraNotice, each with its own command so
	 * commandAction knows which step comes next; any other kind gives an empty page.
	 */
	private LoginForm(int kind) {
		super(Pica.strings[44]);
		if (kind == 2) {
			this.cmdConfirmContinue = new Command(Pica.strings[0], Command.SCREEN, 1);
			append(Pica.connection.secondaryNotice);
			addCommand(this.cmdConfirmContinue);
		}
		else if (kind == 3) {
			this.cmdSkipContinue = new Command(Pica.strings[0], Command.SCREEN, 1);
			append(Pica.connection.extraNotice);
			addCommand(this.cmdSkipContinue);
		}
		setCommandListener(this);
	}

	/**
	 * Account edits get the same checks as the login command, but an error here only warns and
	 * changes nothing.
	 */
	public final void itemStateChanged(Item item) {
		if (item == this.accountField) {
			String account = this.accountField.getString();
			int selectedIndex = domainChoice.getSelectedIndex();
			if (selectedIndex <= 1) {
				if ((!Pica.hasNoSpecialChars(account)) || (account.length() > 64)) {
					Pica.showError(Pica.strings[45], this);
				}
			}
			else {
				if (((account.indexOf("@") > 64) || ((account.indexOf("@") <= 0) && (account.length() > 64))) || (!Pica.hasNoSpecialChars(account))) {
					Pica.showError(Pica.strings[45], this);
				}
				String host = "";
				if (account.indexOf('@') >= 0) {
					this.loginName = account.substring(0, account.indexOf('@'));
					if (account.length() > this.loginName.length() + 1)
						host = account.substring(account.indexOf('@') + 1);
				}
				if (host.length() > 48)
					Pica.showError(Pica.strings[45], Pica.display.getCurrent());
			}
		}
		else {
			String loginName;
			// A domain change first clears the fields; going back to the domain found at startup
			// reloads the stored account and settings into the form.
			if (item == domainChoice) {
				clearFields();
				this.domainIndex = domainChoice.getSelectedIndex();
				// loadSettings(true) may reset domainIndex from the store, so the choice is set
				// again from it.
				if (this.lastDomainIndex == this.domainIndex) {
					loadAccount();
					loadSettings(true);
					domainChoice.setSelectedIndex(this.domainIndex, true);
					if (this.domainIndex <= 1) {
						if ((this.lastAccount != null) && (this.lastAccount.length() != 0)) {
							loginName = this.lastAccount;
							if (loginName.indexOf("@") >= 0) //trancate string
								loginName = loginName.substring(0, loginName.indexOf("@"));
							this.accountField.setString(loginName);
						}
					}
					else {
						this.accountField.setString(this.lastAccount);
					}
					if (this.passwordSaved == 0)
						this.passwordField.setString(this.password);
					autoSignInChoice.setSelectedIndex(0, this.autoSignInState == 0);
					proxyChoice.setSelectedIndex(0, this.proxyState == 0);
					passwordSavedChoice.setSelectedIndex(0, this.passwordSaved == 0);
				}
				// Index 2 holds the suffix item only for domains 0 and 1, so it is added or
				// removed here to keep that rule.
				Item item1 = get(2);
				if (this.domainIndex <= 1) {
					this.accountField.setLabel(Pica.strings[25]);
					if (!(item1 instanceof StringItem))
						insert(2, this.suffixItem);
					this.suffixItem.setText(this.domainSuffixes[this.domainIndex]);
				}
				else {
					this.accountField.setLabel(Pica.strings[26]);
					if ((item1 instanceof StringItem))
						delete(2);
				}
			}
			else if (item == passwordSavedChoice) {
				if (passwordSavedChoice.isSelected(0))
					Pica.showForm(Pica.strings[46], this.warningText, this);
				else
					autoSignInChoice.setSelectedIndex(0, false);
			}
			else if (item == autoSignInChoice)
				if (autoSignInChoice.isSelected(0)) {
					if (!passwordSavedChoice.isSelected(0)) {
						Pica.showForm(Pica.strings[46], this.warningText, this);
					}
					passwordSavedChoice.setSelectedIndex(0, true);
				}
		}
	}

	public final void run() {
		String address = "sms://" + this.smsDestination;
		MessageConnection connection = null;
		try {
			connection = (MessageConnection) Connector.open(address);
			TextMessage message = (TextMessage) connection.newMessage("text");
			message.setPayloadText(this.smsText);
			connection.send(message);
		}
		catch (Throwable e) {
		}
		if (connection != null)
			try {
				connection.close();
			}
			catch (Exception e) {
			}
		// The main screen is shown whether or not the send worked.
		Pica.display.setCurrent(Pica.mainScreen);
	}
}

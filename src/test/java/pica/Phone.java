package pica;

import com.sun.net.httpserver.HttpExchange;
import gateway.Gateway;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import org.microemu.app.Headless;
import unnamed.ChatCanvas;
import unnamed.ContactItem2;
import unnamed.InfoForm;

/** Runs pica.Pica in MicroEmulator's headless runtime against the stub gateway, and drives it. */
public final class Phone {
    public static Gateway gateway;

    /** Starts the gateway and the MIDlet; extra JAD attributes come in pairs of name and value. */
    public static void start(String... attributes) throws Exception {
        gateway = new Gateway();
        gateway.load(Path.of("stubs/gateway/accounts.txt"));
        // The port is read back from the server wherever it is needed, so no port is fixed here.
        gateway.start(0);
        // MicroEmulator's headless runtime paints on its event thread, so a screen set just before a
        // request can be shown after an alert that the reply raised at once: answer after a pause,
        // as a phone network does.
        Method serve = Gateway.class.getDeclaredMethod("serve", HttpExchange.class);
        serve.setAccessible(true);
        gateway.server.removeContext("/");
        gateway.server.createContext("/", exchange -> {
            pause(100);
            try {
                serve.invoke(gateway, exchange);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        String host = "127.0.0.1:" + gateway.server.getAddress().getPort();
        // The MIDlet connects directly, with both the dispatch host and the proxy pointing at the
        // stub gateway. Extra pairs given later override these defaults.
        Map<String, String> jad = new LinkedHashMap<>(Map.of("Use-Proxy", "NO", "Dispatch-Host", host,
                "Proxy-Url", "http://" + host));
        for (int i = 0; i < attributes.length; i += 2) {
            jad.put(attributes[i], attributes[i + 1]);
        }
        Path file = Files.createTempFile("pica", ".jad");
        StringBuilder text = new StringBuilder();
        jad.forEach((k, v) -> text.append(k).append(": ").append(v).append('\n'));
        Files.writeString(file, text);
        // The tests read Pica's static fields, which works only when the MIDlet is loaded by the
        // system class loader.
        Headless.main(new String[] {"--appclassloader", "system", "pica.Pica", "--propertiesjad", file.toString()});
        await(() -> Pica.display != null && Pica.display.getCurrent() != null);
    }

    public static Displayable current() {
        return Pica.display.getCurrent();
    }

    public static void await(BooleanSupplier condition) {
        // Polls every 10 ms for up to 30 s; the failure names the screen shown at the time.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out, showing " + describe(current()));
            }
            pause(10);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static String describe(Displayable d) {
        return d == null ? "nothing" : d.getClass().getSimpleName() + " '" + d.getTitle() + "'"
                + (d instanceof Alert ? ": " + ((Alert) d).getString() : "");
    }

    /** Waits for an alert with this text, dismisses it and waits for the screen it leads to. */
    public static void awaitAlert(String text) throws Exception {
        await(() -> current() instanceof Alert && ((Alert) current()).getString().equals(text));
        Alert alert = (Alert) current();
        ((CommandListener) hidden(alert, "getCommandListener")).commandAction(Alert.DISMISS_COMMAND, alert);
        await(() -> current() != alert);
    }

    private static Object hidden(Displayable d, String method) throws Exception {
        // Calls a non-public method of MicroEmulator's Displayable by reflection.
        Method m = Displayable.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(d);
    }

    public static boolean hasCommand(Displayable d, String label) throws Exception {
        for (Object c : (Vector<?>) hidden(d, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                return true;
            }
        }
        return false;
    }

    /** Chooses the command with this label on the screen shown now, as the phone's soft key does. */
    public static void command(String label) throws Exception {
        Displayable d = current();
        for (Object c : (Vector<?>) hidden(d, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) hidden(d, "getCommandListener")).commandAction((Command) c, d);
                return;
            }
        }
        // An absent command fails the test instead of being skipped.
        throw new AssertionError("no command " + label + " on " + describe(d));
    }

    /** Presses a game key (Canvas.UP, DOWN, FIRE) on the canvas shown now. */
    public static void game(int action) {
        Canvas canvas = (Canvas) current();
        press(canvas.getKeyCode(action));
    }

    /** Presses a key on the canvas shown now; the list and the chat are painted around it, as on the phone. */
    public static void press(int keyCode) {
        Canvas canvas = (Canvas) current();
        paint(canvas);
        try {
            canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        paint(canvas);
    }

    static void paint(Canvas canvas) {
        if (canvas == Pica.mainCanvas) {
            // Only the contact list and the chat are painted, into an off-screen image the size of
            // the screen.
            Pica.mainCanvas.paint(Image.createImage(Pica.width, Pica.height).getGraphics());
        } else if (canvas instanceof ChatCanvas) {
            ((ChatCanvas) canvas).paint(Image.createImage(Pica.width, Pica.height).getGraphics());
        }
    }

    public static void awaitTitle(String title) {
        await(() -> current() != null && title.equals(current().getTitle()));
    }

    /** The text of the form shown now. */
    public static String text() {
        return ((StringItem) ((Form) current()).get(0)).getText();
    }

    /** Fills in the login form and chooses sign in, confirming the first time. */
    public static void login(String account, String password) throws Exception {
        await(() -> current() == Pica.mainScreen);
        Pica.mainScreen.accountField.setString(account);
        Pica.mainScreen.passwordField.setString(password);
        command(Pica.strings[33]);
        await(() -> current() != Pica.mainScreen);
        // Only the first sign-in shows a form titled with string 38; command 40 confirms it.
        if (current() instanceof InfoForm && current().getTitle().equals(Pica.strings[38])) {
            command(Pica.strings[40]);
        }
    }

    /** Signs in and waits for the contact list. */
    public static void signIn(String account, String password) throws Exception {
        login(account, password);
        await(() -> current() == Pica.mainCanvas);
    }

    /** Starts the MIDlet, signs bob in over HTTP and alice on the phone; returns bob once alice sees him online. */
    public static Peer startAliceBesideBob() throws Exception {
        start();
        press(Canvas.KEY_NUM5);
        Peer bob = new Peer("bob@hotmail.com", "bob1");
        signIn("alice", "alice1");
        await(() -> groupOf("bob@hotmail.com") == 2);
        return bob;
    }

    /** Chooses a command that asks first, confirms the dialog and waits for the alert with the outcome. */
    public static void confirm(String label, String outcome) throws Exception {
        command(label);
        awaitTitle(Pica.strings[35]);
        command(Pica.strings[0]);
        awaitAlert(outcome);
    }

    /** Signs out from the contact list and waits until the connection has ended. */
    public static void signOut() throws Exception {
        command(Pica.strings[60]);
        awaitAlert(Pica.strings[72]);
        await(() -> !Pica.connection.isAlive());
    }

    /** Selects the row of this contact in the contact list, opening all groups first. */
    public static ContactItem2 select(String address) {
        press(Canvas.KEY_NUM7);
        // Gives up after 30 moves. If a header is still selected then, the cast below throws.
        for (int i = 0; i < 30 && !(Pica.contacts.selected instanceof ContactItem2
                && ((ContactItem2) Pica.contacts.selected).address.equals(jid(address))); i++) {
            game(Canvas.DOWN);
        }
        return (ContactItem2) Pica.contacts.selected;
    }

    /** The group (1 chats, 2 online, 3 offline, 4 blocked) this contact is listed in; 0 when not listed. */
    public static int groupOf(String address) {
        ContactItem2 contact = Pica.contacts.findContact(jid(address));
        return contact == null ? 0 : Pica.contacts.findGroup(contact).type;
    }

    public static String jid(String address) {
        return address.replace('@', '%') + "@msn.pica";
    }

    /** Another account, driven over the gateway's own HTTP protocol. */
    public static final class Peer {
        final String address;
        String sid;

        public Peer(String address, String password) throws Exception {
            this.address = address;
            // The dispatch reply is cut by position: the id runs from character 3 to the first
            // '&', and the password lies between "password=" and "&ip=".
            String d = get("/dispatch.xml?picaid=&email=" + address + "&version=1&type=h");
            String id = d.substring(3, d.indexOf('&'));
            String secret = d.substring(d.indexOf("password=") + 9, d.indexOf("&ip="));
            String login = get("/login-sid.xml?jid=" + id + "&pass=" + secret);
            // The sid lies between "sid='" and the first "'/>".
            sid = login.substring(login.indexOf("sid='") + 5, login.indexOf("'/>"));
            // Registers the account, then asks for the roster and goes available.
            raw("<iq type='set' to='msn.pica'><query xmlns='jabber:iq:register'><username>" + address
                    + "</username><password>" + password + "</password></query></iq>");
            raw("<iq type='get'><query xmlns='jabber:iq:roster'/></iq><presence type='available'/>");
        }

        public String raw(String stanzas) throws Exception {
            // The stanzas must form one <jabber> element, as ServerResponse parses it.
            return http("/raw.xml?sid=" + sid, "<jabber>" + stanzas + "</jabber>");
        }

        public String cache() throws Exception {
            return get("/cache.xml?sid=" + sid);
        }

        /** Polls the cache until a reply holds the text; returns that reply. */
        public String awaitCache(String text) throws Exception {
            StringBuilder seen = new StringBuilder();
            // Up to 200 polls 100 ms apart. Every reply is kept, so a match in any earlier poll
            // counts.
            for (int i = 0; i < 200 && seen.indexOf(text) < 0; i++) {
                seen.append(cache());
                pause(100);
            }
            if (seen.indexOf(text) < 0) {
                throw new AssertionError(text + " never came; got " + seen);
            }
            return seen.toString();
        }

        public void signOut() throws Exception {
            // The account is unregistered before the session is logged out.
            raw("<iq type='set' to='msn.pica'><query xmlns='jabber:iq:register'><remove/></query></iq>");
            get("/logout-sid.xml?sid=" + sid);
        }

        public void send(String to, String text) throws Exception {
            // The text goes in as is, so callers write entities themselves, as job11 does.
            raw("<message to='" + jid(to) + "' type='chat'><body>" + text + "</body></message>");
        }

        static String get(String path) throws Exception {
            return http(path, null);
        }

        static String http(String path, String body) throws Exception {
            URL url = new URL("http://127.0.0.1:" + gateway.server.getAddress().getPort() + path);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            if (body != null) {
                // Setting the output flag turns the request into a POST.
                c.setDoOutput(true);
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            // A status of 400 or above makes getInputStream throw an IOException.
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }
}

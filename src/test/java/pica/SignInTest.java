/*
 * Drives the running MIDlet through sign-in against the Gateway held in Phone's gateway field,
 * then checks the screens, saved records and HTTP requests that follow. The class setup gets past
 * the splash, and the @After hook signs out and waits for the login form, so each test starts on
 * that form. The tests rely on running in name order: job23 runs first and replaces the gateway on
 * the same port, job4SignIn creates the record store that job4WrongPassword rewrites, and job6z,
 * which ends the MIDlet, runs last. Where a test changes the static dispatch host, the proxy
 * settings or the gateway's notices, it puts them back in a finally block.
 */
package pica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pica.Phone.*;

import com.sun.net.httpserver.HttpServer;
import gateway.Gateway;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import unnamed.BlockCipher;
import unnamed.ContactItem;
import unnamed.ContactItem2;
import unnamed.LoginForm;

/** Jobs 4, 5, 6 and 23: signing in, the proxy, the gateway's notices, a lost connection. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest {
    /**
     * Pressing 5 moves past the splash canvas, as StartTest job1 checks.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        start();
        press(Canvas.KEY_NUM5);
    }

    @After
    public void backToTheLoginForm() throws Exception {
        // Once job6z has ended the MIDlet there is no form to return to, so the hook does nothing.
        if (MIDletBridge.getCurrentMIDlet() != Pica.instance) {
            return;
        }
        // A test that ends signed in is still on the main canvas and signs out first; the others
        // only wait.
        if (current() == Pica.mainCanvas) {
            signOut();
        }
        await(() -> current() == Pica.mainScreen);
    }

    @Test
    public void job4SignInShowsTheContactsAndSavesTheAccount() throws Exception {
        // Index 0 is selected before signing in so that the password is saved, because the fresh
        // LoginForm below expects to show it.
        LoginForm.passwordSavedChoice.setSelectedIndex(0, true);
        signIn("alice", "alice1");
        // Alice is the name the gateway sends for the account, not the typed alice.
        assertEquals("Alice", Pica.userName);
        ContactItem2 bob = Pica.contacts.findContact(jid("bob@hotmail.com"));
        ContactItem2 dave = Pica.contacts.findContact(jid("dave@hotmail.com"));
        assertEquals(3, Pica.contacts.findGroup(bob).type);
        assertEquals(4, Pica.contacts.findGroup(dave).type);
        // the next start fills in what was saved; the password is not stored as typed
        LoginForm next = new LoginForm();
        assertEquals("alice", next.accountField.getString());
        assertEquals("alice1", next.passwordField.getString());
        // Domain index 2 empties the account field, and going back to index 0 brings the saved
        // alice back.
        LoginForm.domainChoice.setSelectedIndex(2, true);
        next.itemStateChanged(LoginForm.domainChoice);
        assertEquals("", next.accountField.getString());
        LoginForm.domainChoice.setSelectedIndex(0, true);
        next.itemStateChanged(LoginForm.domainChoice);
        assertEquals("alice", next.accountField.getString());
        // The store is named by the full address and opened with false, so MIDP throws if sign-in
        // did not create it.
        RecordStore store = RecordStore.openRecordStore("alice@hotmail.com", false);
        assertFalse(new String(store.getRecord(2)).contains("alice1"));
        store.closeRecordStore();
        // the cipher is two-key triple DES: encrypt with the first half, decrypt with the second, encrypt again
        byte[] key = "0123456789abcdef".getBytes();
        // A 16-byte key makes DESedeEngine use two-key triple DES, with the first 8 bytes as both
        // outer keys.
        DESedeEngine desede = new DESedeEngine();
        desede.init(true, new KeyParameter(key));
        byte[] block = new byte[8];
        // alice1 is six bytes, so two zero bytes fill the 8-byte block. Encrypt must pad the same
        // way to match, and decrypt must drop the zeros to give back exactly alice1.
        desede.processBlock("alice1\0\0".getBytes(), 0, block, 0);
        assertArrayEquals(block, BlockCipher.encrypt("alice1".getBytes(), key));
        assertEquals("alice1", new String(BlockCipher.decrypt(block, key)));
    }

    @Test
    public void job4WrongPasswordShowsTheGatewaysError() throws Exception {
        // bob exists but the password is wrong, so the gateway's error text appears as the alert
        // and the form stays up.
        login("bob", "wrong");
        awaitAlert("Wrong password for bob@hotmail.com");
        assertEquals(Pica.mainScreen, current());
        // switching to an account whose saved password is out of date: the typed one is used and saved
        RecordStore store = RecordStore.openRecordStore("alice@hotmail.com", false);
        // Record 2 now holds a different password enciphered under the client's own key, so the
        // saved value no longer matches what will be typed.
        byte[] old = BlockCipher.encrypt("old".getBytes(), BlockCipher.key);
        store.setRecord(2, old, 0, old.length);
        store.closeRecordStore();
        LoginForm.passwordSavedChoice.setSelectedIndex(0, true);
        signIn("alice", "alice1");
        // A fresh form reads alice1 from the store, so the typed password replaced the stale one.
        assertEquals("alice1", new LoginForm().passwordField.getString());
    }

    @Test
    public void job4UnreachableGatewayShowsString20() throws Exception {
        // a host that hangs up without a reply; it answers after a moment, as a far host would,
        // because MicroEmulator shows a queued screen after an alert set at the same instant
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                // Each connection is held for half a second and then closed without a reply. The
                // loop ends when silent.close() in the finally block makes accept throw.
                while (true) {
                    try (Socket socket = silent.accept()) {
                        Thread.sleep(500);
                    }
                }
            } catch (Exception e) {
                // closed
            }
        }).start();
        // dispatchHost is static and later tests read it, so it is saved here and restored in
        // finally on every outcome.
        String dispatch = LoginForm.dispatchHost;
        try {
            LoginForm.dispatchHost = "127.0.0.1:" + silent.getLocalPort();
            login("alice", "alice1");
            awaitAlert(Pica.strings[20]);
        } finally {
            LoginForm.dispatchHost = dispatch;
            silent.close();
        }
    }

    @Test
    public void job5ProxyCarriesEveryRequestWithXOnlineHost() throws Exception {
        // The handler runs on the HTTP server's threads while the test thread reads the list,
        // hence a concurrent list.
        List<String> seen = new CopyOnWriteArrayList<>();
        String target = "127.0.0.1:" + gateway.server.getAddress().getPort();
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String self = "127.0.0.1:" + proxy.getAddress().getPort();
        // Records the path and X-Online-Host of each request, then forwards it. A host equal to
        // the proxy's own address goes to the gateway, and any other host is used as given. Every
        // request that arrives must carry the header, since equals is called on it.
        proxy.createContext("/", ex -> {
            String host = ex.getRequestHeaders().getFirst("X-Online-Host");
            seen.add(ex.getRequestURI().getPath() + " " + host);
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + (host.equals(self) ? target : host)
                    + ex.getRequestURI()).openConnection();
            byte[] body = ex.getRequestBody().readAllBytes();
            // Writing a body makes HttpURLConnection send a POST; with an empty body the request
            // stays a GET.
            if (body.length > 0) {
                c.setDoOutput(true);
                c.getOutputStream().write(body);
            }
            byte[] reply;
            try (InputStream in = c.getInputStream()) {
                reply = in.readAllBytes();
            }
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        proxy.start();
        String dispatch = LoginForm.dispatchHost;
        String proxyUrl = LoginForm.serverUrl;
        try {
            // Both dispatch settings name the proxy, so the dispatch request reaches the gateway
            // only through it.
            LoginForm.dispatchHost = self;
            LoginForm.serverUrl = "http://" + self;
            // without the proxy: only dispatch goes to the dispatch host, the rest to the ip it gives
            LoginForm.proxyChoice.setSelectedIndex(0, false);
            signIn("alice", "alice1");
            assertEquals(List.of("/dispatch.xml " + self), seen);
            signOut();
            seen.clear();
            // With the proxy on, every request passes through it, and X-Online-Host carries the
            // real target: dispatch still names the proxy, while login-sid and raw.xml name the
            // gateway.
            LoginForm.proxyChoice.setSelectedIndex(0, true);
            signIn("alice", "alice1");
            assertEquals("/dispatch.xml " + self, seen.get(0));
            assertEquals("/login-sid.xml " + target, seen.get(1));
            assertTrue(seen.contains("/raw.xml " + target));
        } finally {
            LoginForm.proxyChoice.setSelectedIndex(0, false);
            LoginForm.dispatchHost = dispatch;
            LoginForm.serverUrl = proxyUrl;
            proxy.stop(0);
        }
    }

    @Test
    public void job6ThreeNoticesThenTheUpgradePromptWhoseCancelGoesOnSigningIn() throws Exception {
        // The gateway sends at most three notices per dispatch, and it adds version and url to its
        // reply only when 9.0 compares above the client's version part by part.
        gateway.notices.addAll(List.of("first", "second", "third"));
        gateway.version = "9.0";
        gateway.url = "http://example.invalid/pica.jad";
        try {
            login("alice", "alice1");
            for (String notice : List.of("first", "second", "third")) {
                // Each notice gets its own screen, in the order given, and command 0 moves to the
                // next one.
                await(() -> Pica.strings[44].equals(current().getTitle()) && text().equals(notice));
                command(Pica.strings[0]);
            }
            // Sign-in is held in the connection thread while the upgrade prompt shows.
            await(() -> Pica.strings[42].equals(current().getTitle())
                    && Pica.connection.getState() == Thread.State.WAITING);
            pause(200); // the prompt stays in front
            assertEquals(Pica.strings[42], current().getTitle());
            // Command 1 declines the upgrade and sign-in carries on; job6z covers accepting it.
            command(Pica.strings[1]);
            await(() -> current() == Pica.mainCanvas);
        } finally {
            // url stays set, but with version empty the gateway offers no upgrade.
            gateway.notices.clear();
            gateway.version = "";
        }
    }

    @Test
    public void job6SmsRegistrationForAnUnknownAccount() throws Exception {
        // newcomer has no account at the gateway, so dispatch answers with an SMS number and REG
        // text instead of credentials, after the welcome notice.
        gateway.notices.add("welcome");
        try {
            login("newcomer", "pw");
            await(() -> Pica.strings[44].equals(current().getTitle()) && text().equals("welcome"));
            command(Pica.strings[0]);
            // 10658000 is the gateway's default SMS number. Command 1 declines, so nothing is
            // sent.
            await(() -> Pica.strings[44].equals(current().getTitle()) && text().contains("10658000"));
            command(Pica.strings[1]);
            await(() -> current() == Pica.mainScreen);
        } finally {
            gateway.notices.clear();
        }
        // This is checked after the decline, so any value found later can only come from the
        // second round.
        assertEquals(null, org.microemu.cldc.sms.Connection.lastSent);
        // The notices are cleared by now, so the first screen is the registration one, and command
        // 0 sends the SMS.
        login("newcomer", "pw");
        await(() -> Pica.strings[44].equals(current().getTitle()));
        command(Pica.strings[0]);
        await(() -> current() == Pica.mainScreen);
        assertEquals("10658000: REG newcomer@hotmail.com", org.microemu.cldc.sms.Connection.lastSent);
    }

    @Test
    public void job23RestartedGatewayEndsTheSession() throws Exception {
        signIn("alice", "alice1");
        int port = gateway.server.getAddress().getPort();
        // A new Gateway starts with no sessions, so the signed-in client's next request carries a
        // sid it does not know and gets its error back.
        gateway.stop();
        // gateway is the shared field, so every later test talks to this instance.
        gateway = new Gateway();
        // The accounts must be loaded again, because the tests after this one sign in with them.
        gateway.load(java.nio.file.Path.of("stubs/gateway/accounts.txt"));
        gateway.start(port);
        awaitAlert("Session not found");
        assertEquals(Pica.mainScreen, current());
    }

    @Test
    public void job6zUpgradeOkEndsTheMidlet() throws Exception {
        // The lowercase z sorts this name after every other, so this test runs last. After it, the
        // @After hook returns at once.
        gateway.version = "9.0";
        login("alice", "alice1");
        // The upgrade prompt is shown on a LoginForm, and command 0 accepts it.
        await(() -> current() instanceof LoginForm && Pica.strings[42].equals(current().getTitle()));
        command(Pica.strings[0]);
        await(() -> MIDletBridge.getCurrentMIDlet() != Pica.instance);
    }
}

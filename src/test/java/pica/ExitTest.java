/*
 * Tests signing out, cancelling a sign-in and exiting, on a phone session started once with a peer
 * account online. Each test signs in, or starts to, on its own and ends signed out, so the next
 * can begin from the login form. The peer's cache confirms the unavailable presence that each
 * sign-out sends. The last test ends the MIDlet itself, so it must stay last in name order.
 */
package pica;

import static org.junit.Assert.assertEquals;
import static pica.Phone.*;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import unnamed.LoadingCanvas;

/** Jobs 20 and 21: signing out, cancelling a sign-in, exiting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {
    static Peer bob;

    @BeforeClass
    public static void startPhone() throws Exception {
        start();
        press(Canvas.KEY_NUM5);
        bob = new Peer("bob@hotmail.com", "bob1");
    }

    @Test
    public void job20SignOutIsConfirmedWhileChatsAreOpen() throws Exception {
        signIn("alice", "alice1");
        // A message from the peer puts it in the chats group, and that open chat is what makes
        // sign-out ask first.
        bob.send("alice@hotmail.com", "hi");
        await(() -> groupOf("bob@hotmail.com") == 1);
        confirm(Pica.strings[60], Pica.strings[72]);
        // Sign-out returns to the login screen before the connection thread has finished.
        assertEquals(Pica.mainScreen, current());
        await(() -> !Pica.connection.isAlive());
        bob.awaitCache("<presence from='alice%hotmail.com@msn.pica' type='unavailable'/>");
    }

    @Test
    public void job21aCancelOnTheLoadingScreenReturnsToTheLoginForm() throws Exception {
        Thread connection;
        synchronized (gateway) { // the gateway answers nothing until the cancel is done
            login("alice", "alice1");
            await(() -> current() instanceof LoadingCanvas);
            // Kept so that the wait below watches this sign-in's own thread.
            connection = Pica.connection;
            command(Pica.strings[1]);
        }
        await(() -> !connection.isAlive());
        assertEquals(Pica.mainScreen, current());
    }

    @Test
    public void job21bExitSignsOutAndEndsTheMidlet() throws Exception {
        signIn("alice", "alice1");
        command(Pica.strings[31]);
        awaitTitle(Pica.strings[35]);
        command(Pica.strings[0]);
        // The MIDlet has ended once MicroEmulator's bridge no longer reports this instance as
        // current.
        await(() -> MIDletBridge.getCurrentMIDlet() != Pica.instance);
        bob.awaitCache("<presence from='alice%hotmail.com@msn.pica' type='unavailable'/>");
    }
}

/*
 * Tests sending, receiving and subscription requests on a single phone session that is started
 * once for the class. JUnit runs them in name order, and each test relies on the screen the
 * previous one leaves: job11 receives into the chat that job10 left open. The peer account is
 * driven over HTTP. Each message it sends reaches the phone through the stub gateway, and the
 * peer's cache shows what the phone sent back. The last test builds Message and ChatCanvas objects
 * directly to check how smileys are coded and split.
 */
package pica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pica.Phone.*;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.ChatCanvas;
import unnamed.ChatTextBox;
import unnamed.Message;
import unnamed.PhraseList;
import unnamed.SmileyPicker;
import unnamed.SubscriptionRequestForm;

/** Jobs 10, 11 and 16: sending, receiving, subscription requests; the other accounts talk over HTTP. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    /**
     * The peer account, signed in once in the class setup and shared by every test.
     */
    static Peer bob;

    @BeforeClass
    public static void signInAlice() throws Exception {
        bob = startAliceBesideBob();
    }

    /**
     * Serves both as a wait and as an accessor: it blocks until a chat screen is current, then
     * returns it.
     */
    static ChatCanvas chat() {
        await(() -> current() instanceof ChatCanvas);
        return (ChatCanvas) current();
    }

    @Test
    public void job10SendWithASmileyAndAPhrase() throws Exception {
        select("bob@hotmail.com");
        game(Canvas.FIRE);
        chat();
        command(Pica.strings[91]);
        await(() -> current() instanceof ChatTextBox);
        ChatTextBox box = (ChatTextBox) current();
        pause(350); // the box ignores commands in its first 300 ms
        // The same command that later sends the text, tried while the box is still empty, must
        // raise the alert at strings[89] instead.
        command(Pica.strings[86]);
        awaitAlert(Pica.strings[89]);
        command(Pica.strings[87]);
        await(() -> current() instanceof SmileyPicker);
        // One step right in the picker selects the smiley that inserts ":D", as the assertion
        // below shows.
        game(Canvas.RIGHT);
        game(Canvas.FIRE);
        await(() -> current() == box);
        command(Pica.strings[88]);
        await(() -> current() instanceof PhraseList);
        PhraseList phrases = (PhraseList) current();
        phrases.setSelectedIndex(0, true);
        // Drives the list's own listener with the select command, as the phone's select key would.
        phrases.commandAction(List.SELECT_COMMAND, phrases);
        await(() -> current() == box);
        assertEquals(":D" + Pica.strings[120], box.getString());
        command(Pica.strings[86]);
        // The chat shows the smiley as its code, the marker followed by index 1. The peer receives
        // the plain ":D" text instead.
        assertTrue(chat().text.contains("<$%&@>:1" + Pica.strings[120]));
        bob.awaitCache("<body>:D" + Pica.strings[120] + "</body>");
    }

    @Test
    public void job11ReceiveIntoTheOpenChatAndFromAStranger() throws Exception {
        // The body checks three things at once. The escaped entities must be unescaped and ":)"
        // must become smiley code 0. Nine extra lines make the text taller than the screen, so
        // scrolling can be checked.
        bob.send("alice@hotmail.com", "hello :) &lt;there&gt; &amp;\n1\n2\n3\n4\n5\n6\n7\n8\n9");
        await(() -> chat().text.contains("hello <$%&@>:0 <there> &"));
        assertTrue(chat().parts.contains(Byte.valueOf((byte) 0)));
        // Receiving a message puts its sender in group 1, the chats group.
        assertEquals(1, groupOf("bob@hotmail.com"));
        game(Canvas.DOWN);
        // Scrolling down gives a negative offset, and scrolling back up returns it exactly to
        // zero.
        assertTrue(chat().item.scrollOffset < 0);
        game(Canvas.UP);
        assertEquals(0, chat().item.scrollOffset);
        command(Pica.strings[85]);
        await(() -> current() == Pica.mainCanvas);
        select("bob@hotmail.com");
        game(Canvas.FIRE);
        // Closing and reopening the chat must keep the text already received.
        await(() -> chat().text.contains("hello <$%&@>:0 <there> &"));
        new Peer("carol@msn.com", "carol1").send("alice@hotmail.com", "who is this?");
        // A message from an account not on the list adds it to the chats group with state 1.
        await(() -> groupOf("carol@msn.com") == 1);
        assertEquals(1, Pica.contacts.findContact(jid("carol@msn.com")).state);
    }

    @Test
    public void job16SubscriptionRequestsAcceptedOrDeniedInARow() throws Exception {
        // A roster set naming the phone's account, sent by two other accounts, reaches the phone
        // as two subscription requests.
        String add = "<iq type='set' to='msn.pica'><query xmlns='jabber:iq:roster'><item jid='"
                + jid("alice@hotmail.com") + "'/></query></iq>";
        new Peer("carol@msn.com", "carol1").raw(add);
        new Peer("erin@msn.com", "erin1").raw(add);
        for (String asker : new String[] {"carol@msn.com(Carol)", "erin@msn.com(Erin)"}) {
            // The forms arrive one after another, each label starting with the asker's address and
            // its name in parentheses. Choice 0 accepts and choice 1 denies, as the final checks
            // show.
            await(() -> current() instanceof SubscriptionRequestForm
                    && ((SubscriptionRequestForm) current()).choice.getLabel().startsWith(asker));
            ((SubscriptionRequestForm) current()).choice.setSelectedIndex(asker.startsWith("carol") ? 0 : 1, true);
            command(Pica.strings[0]);
        }
        // The accepted asker ends with state 0, while the denied one is not listed at all.
        await(() -> Pica.contacts.findContact(jid("carol@msn.com")).state == 0);
        assertEquals(0, groupOf("erin@msn.com"));
    }

    @Test
    public void rulesSmileysAreCodedAndDrawnInPlace() {
        // Each smiley's text becomes the marker plus an index: ":-)" gives 0, ":d" 1, "(H)" 5 and
        // ":(" 9. The lone trailing ':' is left as it is.
        Message message = new Message("a", ":-)x:d(H):(:", (byte) 0);
        assertEquals("<$%&@>:0x<$%&@>:1<$%&@>:5<$%&@>:9:", message.body);
        ChatCanvas canvas = new ChatCanvas(message.body + "<$%&@>:z", Pica.contacts.findContact(jid("bob@hotmail.com")));
        // Parts alternate between strings and Byte indexes, with an empty string wherever smileys
        // start the text or touch each other. An unknown code such as ":z" stays in the text,
        // together with the ':' before it.
        assertEquals(Arrays.asList("", (byte) 0, "x", (byte) 1, "", (byte) 5, "", (byte) 9, ":<$%&@>:z"),
                canvas.parts);
        // a text that ends in a smiley is as high as one with a letter after it, so its last row scrolls into view
        new ChatCanvas("\n".repeat(20) + "<$%&@>:0x", canvas.item).clampScroll();
        int offset = canvas.item.scrollOffset;
        new ChatCanvas("\n".repeat(20) + "<$%&@>:0", canvas.item).clampScroll();
        assertEquals(offset, canvas.item.scrollOffset);
    }
}

/*
 * Tests the contact list of the phone's account on a single session started once, with a peer
 * account online over HTTP. JUnit runs them in name order, and each test builds on the state the
 * previous ones leave. job09 replaces the peer's session. job13 adds an account that job14 then
 * removes, and job14 also removes the blocked contact that job07 and job09 rely on. Keys, commands
 * and forms are driven through Phone's helpers. The checks read the resulting group of each
 * contact, the alert shown, or values saved to storage. The last test calls the list and
 * SessionController directly to check how presence maps to icon and group.
 */
package pica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pica.Phone.*;

import java.util.HashSet;
import java.util.Set;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.AddressForm;
import unnamed.ChatCanvas;
import unnamed.ChatTextBox;
import unnamed.ContactItem;
import unnamed.ContactItem2;
import unnamed.ContactListScreen;
import unnamed.InfoForm;
import unnamed.LoginForm;
import unnamed.SubscriptionRequestForm;

/** Jobs 7 to 9, 12 to 15, 17 to 19 and 22: alice's contact list, with bob signed in over HTTP. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactListTest {
    /**
     * Replaced in job09 when the peer signs out and back in, so every later test uses the new
     * session.
     */
    static Peer bob;

    @BeforeClass
    public static void signInAlice() throws Exception {
        bob = startAliceBesideBob();
    }

    /**
     * Returns the group type of the selected row; it throws ClassCastException when a contact row,
     * not a group header, is selected.
     */
    static int header() {
        return ((ContactItem) Pica.contacts.selected).type;
    }

    /** Enters an address in the address form shown now and chooses OK. */
    static void enter(String address) throws Exception {
        await(() -> current() instanceof AddressForm);
        ((AddressForm) current()).addressField.setString(address);
        command(Pica.strings[0]);
    }

    @Test
    public void job07KeysMoveOpenAndCloseGroupsAndTheCommandsFollowTheRow() throws Exception {
        // Key 1 selects the header of group 1. UP from that first header wraps to the last one,
        // the blocked group 4.
        press(Canvas.KEY_NUM1);
        assertEquals(1, header());
        assertTrue(hasCommand(current(), Pica.strings[135]));
        game(Canvas.UP);
        assertEquals(4, header());
        // FIRE opens the blocked group. Its one contact then offers the unblock command that job15
        // uses, and loses the command that headers offer.
        game(Canvas.FIRE);
        game(Canvas.DOWN);
        assertEquals(jid("dave@hotmail.com"), select("dave@hotmail.com").address);
        assertTrue(hasCommand(current(), Pica.strings[56]));
        assertFalse(hasCommand(current(), Pica.strings[135]));
        // DOWN past the last row wraps back to the first header.
        game(Canvas.DOWN);
        assertEquals(1, header());
        assertTrue(hasCommand(current(), Pica.strings[135]));
        // six rows, five to a page: 9 moves a page down, 3 a page back, each keeping one row
        press(Canvas.KEY_NUM9);
        assertEquals(4, header());
        // topIndex is the first row shown; it becomes 4, so the old bottom row is kept at the top
        // of the new page.
        assertEquals(4, Pica.contacts.topIndex);
        press(Canvas.KEY_NUM3);
        assertEquals(0, Pica.contacts.topIndex);
        press(Canvas.KEY_NUM3);
        assertEquals(1, header());
        // FIRE on an open header closes it.
        game(Canvas.FIRE);
        assertFalse(((ContactItem) Pica.contacts.selected).expanded);
        select("bob@hotmail.com");
        // An online contact offers the block command, not unblock.
        assertTrue(hasCommand(current(), Pica.strings[55]));
        assertFalse(hasCommand(current(), Pica.strings[56]));
    }

    @Test
    public void job08InfoShowsAddressNameAndStatus() throws Exception {
        select("bob@hotmail.com");
        command(Pica.strings[139]);
        awaitTitle(Pica.strings[139]);
        // The info text holds address, name and status lines, each after its own label from
        // Pica.strings.
        assertEquals(Pica.strings[146] + "bob@hotmail.com\n" + Pica.strings[147] + "Bob\n" + Pica.strings[148]
                + Pica.strings[115], text());
        command(Pica.strings[0]);
        await(() -> current() == Pica.mainCanvas);
    }

    @Test
    public void job09ChatOpensOnlyForContactsOnline() throws Exception {
        select("bob@hotmail.com");
        game(Canvas.FIRE);
        await(() -> current() instanceof ChatCanvas);
        assertEquals(jid("bob@hotmail.com"), ((ChatCanvas) current()).item.address);
        command(Pica.strings[85]);
        await(() -> current() == Pica.mainCanvas);
        // A contact who is not online gets an alert instead of a chat. A blocked contact raises
        // strings[9]; after the peer signs out, the offline contact raises strings[8].
        select("dave@hotmail.com");
        game(Canvas.FIRE);
        awaitAlert(Pica.strings[9]);
        bob.signOut();
        await(() -> groupOf("bob@hotmail.com") == 3);
        select("bob@hotmail.com");
        game(Canvas.FIRE);
        awaitAlert(Pica.strings[8]);
        // A fresh session for the same account moves the contact back to the online group.
        bob = new Peer("bob@hotmail.com", "bob1");
        await(() -> groupOf("bob@hotmail.com") == 2);
    }

    @Test
    public void job12ChatWithAnAddressChecksItFirst() throws Exception {
        press(Canvas.KEY_NUM1);
        command(Pica.strings[135]);
        // Addresses are checked in this order: empty, then the account's own address, then one
        // without '@'. Only a valid address opens a chat box titled with it.
        enter("");
        awaitAlert(Pica.strings[3]);
        enter("alice@hotmail.com");
        awaitAlert(Pica.strings[4]);
        enter("carol");
        awaitAlert(Pica.strings[6]);
        enter("carol@msn.com");
        await(() -> current() instanceof ChatTextBox);
        assertEquals(Pica.strings[7] + "carol@msn.com", current().getTitle());
        // The box addresses the contact by its gateway jid, not by the address as typed.
        assertEquals(jid("carol@msn.com"), ((ChatTextBox) current()).userId);
    }

    @Test
    public void job13AddContactAsksTheOtherAccount() throws Exception {
        // job12 leaves the chat box on screen, so the list is set current directly before its
        // commands are used.
        Pica.display.setCurrent(Pica.mainCanvas);
        await(() -> current() == Pica.mainCanvas);
        Peer carol = new Peer("carol@msn.com", "carol1");
        command(Pica.strings[57]);
        // An address already listed and a blocked one each raise their own alert. Only the new
        // address sends an ask presence to that account, and it is then listed online.
        enter("bob@hotmail.com");
        awaitAlert(Pica.strings[11]);
        enter("dave@hotmail.com");
        awaitAlert(Pica.strings[13]);
        enter("carol@msn.com");
        awaitAlert(Pica.strings[106]);
        carol.awaitCache("<presence from='alice%hotmail.com@msn.pica' type='ask'>");
        await(() -> groupOf("carol@msn.com") == 2);
    }

    @Test
    public void job14RemoveWithTheBoxTickedAlsoBlocks() throws Exception {
        select("carol@msn.com");
        command(Pica.strings[58]);
        await(() -> current() instanceof InfoForm);
        ((ChoiceGroup) ((Form) current()).get(1)).setSelectedIndex(0, true);
        command(Pica.strings[0]);
        awaitAlert(Pica.strings[102]);
        assertEquals(0, groupOf("carol@msn.com"));
        select("dave@hotmail.com");
        confirm(Pica.strings[58], Pica.strings[103]);
        assertEquals(0, groupOf("dave@hotmail.com"));
    }

    @Test
    public void job15BlockAndUnblockFromTheListAndTheChat() throws Exception {
        select("bob@hotmail.com");
        // Block and unblock move the contact between groups 4 and 2, and blocking works the same
        // from an open chat.
        confirm(Pica.strings[55], Pica.strings[105]);
        assertEquals(4, groupOf("bob@hotmail.com"));
        select("bob@hotmail.com");
        confirm(Pica.strings[56], Pica.strings[104]);
        assertEquals(2, groupOf("bob@hotmail.com"));
        select("bob@hotmail.com");
        game(Canvas.FIRE);
        await(() -> current() instanceof ChatCanvas);
        confirm(Pica.strings[55], Pica.strings[105]);
        assertEquals(4, groupOf("bob@hotmail.com"));
    }

    @Test
    public void job17StatusIsSentAndTheTitleIconFollows() throws Exception {
        command(Pica.strings[113]);
        await(() -> current() instanceof SubscriptionRequestForm);
        ((SubscriptionRequestForm) current()).choice.setSelectedIndex(1, true);
        command(Pica.strings[0]);
        awaitAlert(Pica.strings[100]);
        assertEquals(5, Pica.mode);
        press(Canvas.KEY_STAR);
        await(() -> current() instanceof SubscriptionRequestForm);
        assertEquals(1, ((SubscriptionRequestForm) current()).choice.getSelectedIndex());
        ((SubscriptionRequestForm) current()).choice.setSelectedIndex(3, true);
        command(Pica.strings[0]);
        awaitAlert(Pica.strings[100]);
        assertEquals(9, Pica.mode);
    }

    @Test
    public void job18SettingsSendTheNameAndSaveTheChoices() throws Exception {
        command(Pica.strings[109]);
        await(() -> current() instanceof SubscriptionRequestForm);
        Form form = (Form) current();
        ((TextField) form.get(0)).setString("Alice A");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
        command(Pica.strings[0]);
        awaitAlert(Pica.strings[100]);
        assertEquals("Alice A", Pica.userName);
        assertTrue(new LoginForm().hideOffline);
    }

    @Test
    public void job19SoundToggleIsSavedAndZeroCyclesTheRefresh() throws Exception {
        // Sound may be on or off at this point, so the expected alert and saved value are both
        // derived from its current state.
        boolean sound = Pica.mainScreen.soundEnabled;
        press(Canvas.KEY_POUND);
        awaitAlert(Pica.strings[sound ? 54 : 53]);
        assertEquals(!sound, new LoginForm().soundEnabled);
        Set<Integer> intervals = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            // Each press of 0 steps the refresh interval. Three presses must show three different
            // values: 10, 20 and 60, in any order.
            press(Canvas.KEY_NUM0);
            awaitTitle(Pica.strings[35]);
            assertTrue(text().contains(Pica.strings[51] + " " + Pica.refreshInterval + " "));
            intervals.add(Pica.refreshInterval);
            command(Pica.strings[0]);
            await(() -> current() == Pica.mainCanvas);
        }
        assertEquals(Set.of(10, 20, 60), intervals);
    }

    @Test
    public void job22About() throws Exception {
        command(Pica.strings[136]);
        awaitTitle(Pica.strings[136]);
        assertEquals(Pica.contacts.aboutText, text());
    }

    @Test
    public void rulesPresenceSetsTheIconAndTheGroup() {
        // Works on the list directly, without the network. A contact with subscription "normal"
        // starts in the offline group.
        String x = jid("x@y.com");
        Pica.sender.updateContact(x, "X", "", "normal");
        assertEquals(3, groupOf("x@y.com"));
        ContactItem2 contact = Pica.contacts.findContact(x);
        // Case is ignored ("BUSY" gives 5), "dnd" falls back to the plain available icon 4, and
        // "iv" lists the contact offline. Unavailable gives icon 7 whatever show says.
        String[][] presences = {{"available", null}, {"available", "BUSY"}, {"available", "away"},
            {"available", "dnd"}, {"available", "iv"}, {"unavailable", "busy"}};
        int[][] iconAndGroup = {{4, 2}, {5, 2}, {6, 2}, {4, 2}, {9, 3}, {7, 3}};
        for (int i = 0; i < presences.length; i++) {
            Pica.sender.updatePresence(x, presences[i][0], "X", presences[i][1]);
            assertEquals(iconAndGroup[i][0], contact.iconType);
            assertEquals(iconAndGroup[i][1], groupOf("x@y.com"));
        }
        // A "block" subscription gives icon 8 and the blocked group 4.
        Pica.contacts.applyContactUpdate(contact, contact.presence, contact.show, contact.statusText, "block",
                (byte) -1, contact.nickname);
        assertEquals(8, contact.iconType);
        assertEquals(4, groupOf("x@y.com"));
        // With inChats set, groupIndex returns 1 even though the contact is blocked.
        contact.inChats = true;
        assertEquals(1, ContactListScreen.groupIndex(contact));
    }
}

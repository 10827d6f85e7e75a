package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

import pica.Pica;

/**
 * state is -1 after a reset, 0 after initSession, 1 after a fatal error, 4 after a lost-connection
 * alert, and 5 once the roster is requested.
 */
public final class SessionController {

    public byte state;
    private boolean reconnecting;
    private long lastAlertTime;

    /**
     * resetAndRefresh runs first, so the fresh screens and lists below replace any from an earlier
     * session.
     */
    public final void initSession() {
        resetAndRefresh();
        reconnecting = false;
        Pica.mainCanvas = new MainCanvas();
        Pica.contacts = new ContactListScreen();
        Pica.history = new MessageHistory();

        // The contact list must be added as a page before activatePage is called.
        Pica.mainCanvas.pages.addElement(Pica.contacts);
        Pica.mainCanvas.activatePage();
        Pica.subscriptionRequests = new Vector();
        state = 0;

        // The loading canvas is reused across sessions and created only once.
        if (Pica.loadingCanvas == null) {
            Pica.loadingCanvas = new LoadingCanvas();
        }
        Pica.loadingCanvas.startAnimation();
        Pica.display.setCurrent(Pica.loadingCanvas);
    }

    public final void logoutQuietly() {
        try {
            resetAndRefresh();
        } catch (Exception exception) {
        }
    }

    /**
     * Ignored during a disconnect so a user-requested logout shows no error.
     */
    public final void showErrorAndReset(String s) {
        if (Pica.connection.disconnecting) {
            return;
        }
        state = 1;
        Pica.showError(s, Pica.mainScreen);
        resetAndRefresh();
    }

    public final void onConnectionLost(String s) {
        if (Pica.connection.disconnecting) {
            return;
        }
        Pica.waitForAlert();
        boolean flag1 = false;
        try {
            if (!Pica.loadingCanvas.exiting) {
                if (!reconnecting) {
                    // State above 4 means the roster was already requested, so the server's own
                    // error text s is shown. Before that, a generic message is used.
                    if (state > 4) {
                        Pica.display.setCurrent(new Alert(Pica.strings[98], s, null, AlertType.ERROR), Pica.mainScreen);
                    } else {
                        showAlert(Pica.strings[99]);
                    }
                } else {
                    Pica.display.setCurrent(Pica.mainScreen);
                    Pica.showError(Pica.strings[99], Pica.mainScreen);
                    flag1 = Pica.loadingCanvas.exiting ? false : true;
                }
            } else {
                Pica.display.setCurrent(Pica.mainScreen);
            }
            Pica.loadingCanvas.exiting = false;
            resetAndRefresh();
            // Stop the old thread's loop before starting a new session, so two threads never drain
            // the queue together.
            if (flag1) {
                Pica.connection.stopRequested = true;
                LoginForm.startSession(false);
            }
        } catch (Exception exception1) {
        }
    }

    public final void requestRoster() throws Exception {
        if (Pica.connection.disconnecting) {
            return;
        }
        // The password is read from the field at this moment, not cached.
        String s1 = Pica.mainScreen.passwordField.getString();
        Pica.connection.registerAccount(Pica.mainScreen.loginName, s1, "all");
        // Marks the login as established, changing how onConnectionLost reports errors.
        state = 5;
        Thread.sleep(200L);
    }

    private void showAlert(String s) {
        if (Pica.connection.disconnecting) {
            return;
        }
        state = 4;
        Pica.showError(s, Pica.mainScreen);
        resetAndRefresh();
    }

    public final void updateContact(String s, String s1, String s2, String s3) {
        if (Pica.connection.disconnecting) {
            return;
        }
        try {
            Pica.contacts.addUnavailableContact(s, s1, s2, s3);
        } catch (Exception exception) {
        }
    }

    public static void showStatus(String s) {
        Pica.token = s;
        Pica.userName = MainCanvas.truncateText(Pica.token, 0);
        Pica.showInfo(Pica.strings[100], 3000, Pica.mainCanvas);
    }

    /**
     * Pica.loggedIn is set just before the check, so only the other three conditions can return
     * early.
     */
    public static void showPendingRequests() {
        Pica.loggedIn = true;
        if (!Pica.loggedIn || Pica.mainCanvas == null || Pica.subscriptionRequests == null || Pica.subscriptionRequests.isEmpty()) {
            return;
        }
        if (Pica.display.getCurrent() instanceof ChatCanvas) {
            Pica.display.setCurrent(new SubscriptionRequestForm(Pica.strings[101], Pica.chatScreen));
        } else {
            Pica.display.setCurrent(new SubscriptionRequestForm(Pica.strings[101], Pica.mainCanvas));
        }
    }

    public final void addPendingRequest(String s, String s1, String s2) {
        if (Pica.connection.disconnecting || Pica.contacts == null) {
            return;
        }
        if (s1 == null) {
            s1 = s.substring(0, s.indexOf('@')).replace('%', '@');
        }
        // Only requests of type "ask" are stored, as "jid#name".
        if (s2.equals("ask")) {
            Pica.subscriptionRequests.addElement(new StringBuffer(String.valueOf(s)).append("#").append(s1).toString());
        }
    }

    public final void updatePresence(String s, String s1, String s2, String s3) {
        if (Pica.connection.disconnecting) {
            return;
        }
        try {
            if (s1 != null) {
                s1 = s1.toLowerCase();
            }
            if (s3 != null) {
                s3 = s3.toLowerCase();
            }
            // Presence is applied only to contacts already in the list; unknown jids are ignored.
            if (s1 != null) {
                ContactItem2 contactitem = Pica.contacts.findContact(s);
                String s4 = "";
                try {
                    s4 = s.substring(0, s.indexOf('@')).replace('%', '@');
                } catch (Exception exception1) {
                }
                // A non-empty s2 overrides the name derived from the jid.
                if (s2 != null && s2.length() > 0) {
                    s4 = s2;
                }
                if (contactitem != null) {
                    Pica.contacts.applyContactUpdate(contactitem, s1, s3, s2, contactitem.subscription, (byte) -1, s4);
                }
            }
        } catch (Exception exception) {
        }
    }

    public final void receiveMessage(String s, String s1) {
        if (Pica.connection.disconnecting) {
            return;
        }
        try {
            Pica.waitForAlert();
            Message message1 = new Message(s, s1, (byte) 0);
            Pica.history.addMessage(message1);
            ContactItem2 contactitem3 = Pica.contacts.findContact(s);
            // A message from an unknown sender gets a temporary contact entry so it can still be
            // shown.
            if (contactitem3 == null) {
                String s2 = s.substring(0, s.indexOf("@")).replace('%', '@');
                contactitem3 = new ContactItem2(s, "", "", s2, "", s2, "", (byte) 4, (byte) 1);
                contactitem3.displayText = MainCanvas.truncateText(s2, 1);
            }
            HistorySearch historysearch = new HistorySearch(contactitem3.displayText, s);
            String s3 = historysearch.search();
            if (Pica.chatScreen == null) {
                Pica.chatScreen = new ChatCanvas(s3, contactitem3);
            } else if (Pica.chatScreen.item.address != null && Pica.chatScreen.item.address.equals(s)) {
                Pica.chatScreen.setText(s3);
                Pica.chatScreen.item = contactitem3;
            }
            updateRosterEntry(contactitem3, s, contactitem3.iconType);
            // The sound plays only after 3 s of silence. lastAlertTime is updated on every
            // message, so a steady stream within 3 s stays quiet.
            if (Pica.mainScreen.soundEnabled && System.currentTimeMillis() - lastAlertTime > 3000L) {
                AlertType.ALARM.playSound(Pica.display);
                AlertType.WARNING.playSound(Pica.display);
                AlertType.INFO.playSound(Pica.display);
                AlertType.WARNING.playSound(Pica.display);
                AlertType.INFO.playSound(Pica.display);
            }
            lastAlertTime = System.currentTimeMillis();
            if (Pica.display.getCurrent() instanceof ChatCanvas) {
                Pica.chatScreen.repaint();
            }
            Pica.mainCanvas.repaint();
        } catch (Exception exception) {
        }
    }

    public static void updateRosterEntry(ContactItem2 contactItem, String jid, byte b) {
        // Only jids containing "@msn.pica" after the first character are marked.
        if (jid.indexOf("@msn.pica") > 0 && contactItem != null) {
            contactItem.chatActive = true;
            // The first time only, the full state is applied and the contact joins the chats group;
            // afterwards only the icon changes.
            if (!contactItem.inChats) {
                Pica.contacts.applyContactUpdate(contactItem, contactItem.presence, contactItem.show, contactItem.statusText, contactItem.subscription, b, contactItem.nickname);
                contactItem.inChats = true;
            } else {
                contactItem.iconType = b;
            }
        }
    }

    /**
     * Every reset returns state to -1 and the loading canvas to stage 0 before clearing global
     * data.
     */
    private void resetAndRefresh() {
        state = -1;
        Pica.loadingCanvas.setStage(0, Pica.display.getCurrent());
        Pica.cleanup();
    }

    /**
     * Unknown types are ignored.
     */
    public final void handlePresence(String jid, String type, String group) {
        if (type.equals("remove")) {
            removeContact(jid, false);
        } else if (type.equals("block")) {
            blockContact(jid);
        } else if (type.equals("rmblk")) {
            clearBlock(jid);
        } else if (type.equals("unblock")) {
            unblockContact(jid);
        } else if (type.equals("normal")) {
            addNormalContact(jid, group);
        }
    }

    private void clearBlock(String jid) {
        // The flag suppresses the removal notice; this path shows its own message instead.
        removeContact(jid, true);
        Pica.showInfo(Pica.strings[102], 3000, Pica.mainCanvas);
    }

    private void removeContact(String address, boolean flag) {
        if (Pica.connection.disconnecting) {
            return;
        }
        ContactItem2 contactitem = Pica.contacts.findContact(address);
        int j = Pica.contacts.getSelectionType();
        if (contactitem != null) {
            Pica.contacts.removeFromGroup(contactitem);
            Pica.contacts.updateSelection();
            // Clamp the selection after removal so it stays within the shorter list.
            if (Pica.contacts.selectedIndex > Pica.contacts.anchor - 1) {
                Pica.contacts.selectedIndex = Pica.contacts.anchor - 1;
                Pica.contacts.updateSelection();
            }
            int k = Pica.contacts.getSelectionType();
            // The page view is told only when the removal changed the number of pages.
            if (k != j) {
                Pica.contacts.updateCommands(Pica.mainCanvas, j, k);
            }
            if (!flag) {
                Pica.showInfo(Pica.strings[103], 3000, Pica.mainCanvas);
            }
        }
    }

    private static void unblockContact(String address) {
        ContactItem2 contactitem1 = Pica.contacts.findContact(address);
        if (contactitem1 == null) {
            return;
        }
        Pica.contacts.applyContactUpdate(contactitem1, contactitem1.presence, contactitem1.show, contactitem1.statusText, "normal", (byte) -1, contactitem1.nickname);
        Displayable displayable = Pica.display.getCurrent();
        if (displayable instanceof ChatCanvas) {
            Pica.showInfo(Pica.strings[104], 3000, Pica.chatScreen);
        } else {
            Pica.showInfo(Pica.strings[104], 3000, Pica.mainCanvas);
        }
    }

    private static void blockContact(String address) {
        ContactItem2 contactitem1 = Pica.contacts.findContact(address);
        if (contactitem1 != null) {
            Pica.contacts.applyContactUpdate(contactitem1, contactitem1.presence, contactitem1.show, contactitem1.statusText, "block", (byte) -1, contactitem1.nickname);
            Displayable displayable = Pica.display.getCurrent();
            if (displayable instanceof ChatCanvas) {
                Pica.showInfo(Pica.strings[105], 3000, Pica.chatScreen);
            } else {
                Pica.showInfo(Pica.strings[105], 3000, Pica.mainCanvas);
            }
        }
    }

    private static void addNormalContact(String jid, String sortKey) {
        String s2 = jid.substring(0, jid.indexOf("@")).replace('%', '@');
        ContactItem2 contactitem1 = Pica.contacts.findContact(jid);
        boolean flag = true;
        // An existing entry with state 1 or icon 7 is updated in place and not added again;
        // anything else gets a new entry.
        if (contactitem1 != null && contactitem1.state == 1 || contactitem1 != null && contactitem1.iconType == 7) {
            contactitem1.setFields(jid, "", "", s2, sortKey, s2, "", (byte) 7, (byte) 0);
            flag = false;
        } else {
            contactitem1 = new ContactItem2(jid, "", "", s2, sortKey, s2, "", (byte) 7, (byte) 0);
        }
        contactitem1.displayText = MainCanvas.truncateText(s2, 1);
        if (flag) {
            Pica.contacts.applyChatFlag(contactitem1, contactitem1.inChats);
        }
        Displayable displayable = Pica.display.getCurrent();
        // While subscription requests are pending, the notice stays on the current screen.
        if (Pica.subscriptionRequests != null && !Pica.subscriptionRequests.isEmpty()) {
            Pica.showInfo(Pica.strings[106], 3000, displayable);
        } else if (displayable instanceof ChatCanvas) {
            Pica.showInfo(Pica.strings[106], 3000, Pica.chatScreen);
        } else {
            Pica.showInfo(Pica.strings[106], 3000, Pica.mainCanvas);
        }
    }

    public SessionController() {
        state = -1;
        reconnecting = false;
        lastAlertTime = 0L;
    }
}

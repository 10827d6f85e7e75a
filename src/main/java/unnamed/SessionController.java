/*
 * Reacts to session and roster events. ConnectionThread calls initSession, showErrorAndReset,
 * onConnectionLost, requestRoster and logoutQuietly; the other public methods apply contact,
 * presence, message and block changes to the shared Pica screens and lists. Many handlers return
 * at once when the connection is disconnecting. The byte state records progress: -1 after each
 * reset, 0 after initSession, 5 once registration is queued; onConnectionLost picks its message
 * from it. resetAndRefresh is the common teardown for the error paths.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

import pica.Pica;

public final class SessionController {

    public byte state;
    /**
     * Cleared by the constructor and initSession; when true, onConnectionLost restarts the session
     * instead of only alerting.
     */
    private boolean reconnecting;
    /**
     * Time of the last received message, set even when no sound plays; messages arriving less than
     * 3 s apart stay silent.
     */
    private long lastAlertTime;

    /**
     * Resets first, then builds a fresh main canvas, contact list, history and request vector; the
     * contacts page is added and activated before the loading canvas is shown.
     */
    public final void initSession() {
        resetAndRefresh();
        reconnecting = false;
        Pica.mainCanvas = new MainCanvas();
        Pica.contacts = new ContactListScreen();
        Pica.history = new MessageHistory();

        Pica.mainCanvas.pages.addElement(Pica.contacts);
        Pica.mainCanvas.activatePage();
        Pica.subscriptionRequests = new Vector();
        state = 0;

        // The loading canvas is kept between sessions and only its animation is restarted.
        if (Pica.loadingCanvas == null) {
            Pica.loadingCanvas = new LoadingCanvas();
        }
        Pica.loadingCanvas.startAnimation();
        Pica.display.setCurrent(Pica.loadingCanvas);
    }

    /**
     * Teardown after a logout; failures are ignored.
     */
    public final void logoutQuietly() {
        try {
            resetAndRefresh();
        } catch (Exception e) {
        }
    }

    /**
     * Ignored while disconnecting; the state of 1 lasts only until resetAndRefresh sets -1.
     */
    public final void showErrorAndReset(String message) {
        if (Pica.connection.disconnecting) {
            return;
        }
        state = 1;
        Pica.showError(message, Pica.mainScreen);
        resetAndRefresh();
    }

    /**
     * Called by ConnectionThread.run after its queue loop ends without a stop request.
     */
    public final void onConnectionLost(String error) {
        if (Pica.connection.disconnecting) {
            return;
        }
        Pica.waitForAlert();
        boolean restart = false;
        try {
            // If the loading canvas is exiting, the main screen is shown with no alert.
            if (!Pica.loadingCanvas.exiting) {
                if (!reconnecting) {
                    // State above 4 means the roster was already requested, so the server's own
                    // error text is shown. Before that, a generic message is used.
                    if (state > 4) {
                        Pica.display.setCurrent(new Alert(Pica.strings[98], error, null, AlertType.ERROR), Pica.mainScreen);
                    } else {
                        showAlert(Pica.strings[99]);
                    }
                } else {
                    Pica.display.setCurrent(Pica.mainScreen);
                    Pica.showError(Pica.strings[99], Pica.mainScreen);
                    restart = Pica.loadingCanvas.exiting ? false : true;
                }
            } else {
                Pica.display.setCurrent(Pica.mainScreen);
            }
            // The exiting flag is cleared before the reset so the next session starts without it.
            Pica.loadingCanvas.exiting = false;
            resetAndRefresh();
            // The current connection is marked stopped before LoginForm starts a new session.
            if (restart) {
                Pica.connection.stopRequested = true;
                LoginForm.startSession(false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the password from the screen, queues registration with roster "all" and sets state 5,
     * the value onConnectionLost checks with state > 4.
     */
    public final void requestRoster() throws Exception {
        if (Pica.connection.disconnecting) {
            return;
        }
        String password = Pica.mainScreen.passwordField.getString();
        Pica.connection.registerAccount(Pica.mainScreen.loginName, password, "all");
        state = 5;
        Thread.sleep(200L);
    }

    /**
     * Ignored while disconnecting; state 4 is overwritten by the reset right after.
     */
    private void showAlert(String message) {
        if (Pica.connection.disconnecting) {
            return;
        }
        state = 4;
        Pica.showError(message, Pica.mainScreen);
        resetAndRefresh();
    }

    /**
     * Failures in the contact list are ignored.
     */
    public final void updateContact(String jid, String name, String sortKey, String subscription) {
        if (Pica.connection.disconnecting) {
            return;
        }
        try {
            Pica.contacts.addUnavailableContact(jid, name, sortKey, subscription);
        } catch (Exception e) {
        }
    }

    /**
     * Stores the nickname and its truncated form, then shows an info message for 3000 ms over the
     * main canvas.
     */
    public static void showStatus(String nickname) {
        Pica.nickname = nickname;
        Pica.userName = MainCanvas.truncateText(Pica.nickname, 0);
        Pica.showInfo(Pica.strings[100], 3000, Pica.mainCanvas);
    }

    /**
     * Pica.loggedIn is set first; the form is shown only when the main canvas exists and requests
     * are waiting, returning to the chat screen if one is showing.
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

    /**
     * Only "ask" requests are stored, as "jid#name"; other types are ignored.
     */
    public final void addPendingRequest(String jid, String name, String type) {
        if (Pica.connection.disconnecting || Pica.contacts == null) {
            return;
        }
        if (name == null) {
            // Local part of the jid with '%' turned into '@', e.g. "u%d@h" gives "u@d"; a jid
            // without '@' throws here.
            name = jid.substring(0, jid.indexOf('@')).replace('%', '@');
        }
        if (type.equals("ask")) {
            Pica.subscriptionRequests.addElement(new StringBuffer(String.valueOf(jid)).append("#").append(name).toString());
        }
    }

    /**
     * Presence for a contact not in the list is ignored, as is a null type.
     */
    public final void updatePresence(String jid, String type, String statusText, String show) {
        if (Pica.connection.disconnecting) {
            return;
        }
        try {
            if (type != null) {
                type = type.toLowerCase();
            }
            if (show != null) {
                show = show.toLowerCase();
            }
            if (type != null) {
                ContactItem2 contact = Pica.contacts.findContact(jid);
                String name = "";
                try {
                    // A jid without '@' leaves the name empty.
                    name = jid.substring(0, jid.indexOf('@')).replace('%', '@');
                } catch (Exception ex) {
                }
                // A non-empty statusText overrides the name derived from the jid.
                if (statusText != null && statusText.length() > 0) {
                    name = statusText;
                }
                if (contact != null) {
                    // -1 goes in the icon-type position that updateRosterEntry fills with a real
                    // value.
                    Pica.contacts.applyContactUpdate(contact, type, show, statusText, contact.subscription, (byte) -1, name);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores the message, then refreshes the chat and list views; any failure is ignored.
     */
    public final void receiveMessage(String jid, String text) {
        if (Pica.connection.disconnecting) {
            return;
        }
        try {
            Pica.waitForAlert();
            Message message = new Message(jid, text, (byte) 0);
            Pica.history.addMessage(message);
            ContactItem2 contact = Pica.contacts.findContact(jid);
            if (contact == null) {
                String name = jid.substring(0, jid.indexOf("@")).replace('%', '@');
                // An unknown sender gets a new item named from the jid's local part, used for the
                // chat and roster update below.
                contact = new ContactItem2(jid, "", "", name, "", name, "", (byte) 4, (byte) 1);
                contact.displayText = MainCanvas.truncateText(name, 1);
            }
            HistorySearch search = new HistorySearch(contact.displayText, jid);
            String chatText = search.search();
            if (Pica.chatScreen == null) {
                Pica.chatScreen = new ChatCanvas(chatText, contact);
            } else if (Pica.chatScreen.item.address != null && Pica.chatScreen.item.address.equals(jid)) {
                Pica.chatScreen.setText(chatText);
                Pica.chatScreen.item = contact;
            }
            updateRosterEntry(contact, jid, contact.iconType);
            // Sound plays only if more than 3000 ms passed since the previous message.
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
        } catch (Exception e) {
        }
    }

    /**
     * Acts only when the jid contains the domain suffix checked here after at least one character,
     * and the item is not null.
     */
    public static void updateRosterEntry(ContactItem2 contactItem, String jid, byte iconType) {
        if (jid.indexOf("@msn.pica") > 0 && contactItem != null) {
            contactItem.chatActive = true;
            // The first time only, the full state is applied and the contact joins the chats group;
            // afterwards only the icon changes.
            if (!contactItem.inChats) {
                Pica.contacts.applyContactUpdate(contactItem, contactItem.presence, contactItem.show, contactItem.statusText, contactItem.subscription, iconType, contactItem.nickname);
                contactItem.inChats = true;
            } else {
                contactItem.iconType = iconType;
            }
        }
    }

    /**
     * Sets state -1, moves the loading canvas to stage 0 with the current displayable, then has
     * Pica clean up.
     */
    private void resetAndRefresh() {
        state = -1;
        Pica.loadingCanvas.setStage(0, Pica.display.getCurrent());
        Pica.cleanup();
    }

    /**
     * Types other than the five matched here are ignored.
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

    /**
     * Removes quietly, then shows its own info message.
     */
    private void clearBlock(String jid) {
        removeContact(jid, true);
        Pica.showInfo(Pica.strings[102], 3000, Pica.mainCanvas);
    }

    /**
     * Ignored while disconnecting or when the address is unknown; quiet suppresses the removal
     * message.
     */
    private void removeContact(String address, boolean quiet) {
        if (Pica.connection.disconnecting) {
            return;
        }
        ContactItem2 contact = Pica.contacts.findContact(address);
        int oldType = Pica.contacts.getSelectionType();
        if (contact != null) {
            Pica.contacts.removeFromGroup(contact);
            Pica.contacts.updateSelection();
            // Keeps the selection within the rows above the anchor; e.g. anchor 5 and selected 6
            // gives 4.
            if (Pica.contacts.selectedIndex > Pica.contacts.anchor - 1) {
                Pica.contacts.selectedIndex = Pica.contacts.anchor - 1;
                Pica.contacts.updateSelection();
            }
            int newType = Pica.contacts.getSelectionType();
            // The commands are swapped only when the removal changed the kind of the selected row.
            if (newType != oldType) {
                Pica.contacts.updateCommands(Pica.mainCanvas, oldType, newType);
            }
            if (!quiet) {
                Pica.showInfo(Pica.strings[103], 3000, Pica.mainCanvas);
            }
        }
    }

    /**
     * Sets the subscription to "normal" and shows the info over the chat screen if one is showing,
     * else over the main canvas.
     */
    private static void unblockContact(String address) {
        ContactItem2 contact = Pica.contacts.findContact(address);
        if (contact == null) {
            return;
        }
        Pica.contacts.applyContactUpdate(contact, contact.presence, contact.show, contact.statusText, "normal", (byte) -1, contact.nickname);
        Displayable displayable = Pica.display.getCurrent();
        if (displayable instanceof ChatCanvas) {
            Pica.showInfo(Pica.strings[104], 3000, Pica.chatScreen);
        } else {
            Pica.showInfo(Pica.strings[104], 3000, Pica.mainCanvas);
        }
    }

    /**
     * Same as unblocking but with subscription "block"; unknown addresses are ignored.
     */
    private static void blockContact(String address) {
        ContactItem2 contact = Pica.contacts.findContact(address);
        if (contact != null) {
            Pica.contacts.applyContactUpdate(contact, contact.presence, contact.show, contact.statusText, "block", (byte) -1, contact.nickname);
            Displayable displayable = Pica.display.getCurrent();
            if (displayable instanceof ChatCanvas) {
                Pica.showInfo(Pica.strings[105], 3000, Pica.chatScreen);
            } else {
                Pica.showInfo(Pica.strings[105], 3000, Pica.mainCanvas);
            }
        }
    }

    /**
     * Adds or refreshes a contact with icon type 7; the sortKey parameter takes the group passed
     * by handlePresence.
     */
    private static void addNormalContact(String jid, String sortKey) {
        String name = jid.substring(0, jid.indexOf("@")).replace('%', '@');
        ContactItem2 contact = Pica.contacts.findContact(jid);
        boolean isNew = true;
        // An existing item is reused only when its state is 1 or its icon type is 7; otherwise a
        // new item is built.
        if (contact != null && contact.state == 1 || contact != null && contact.iconType == 7) {
            contact.setFields(jid, "", "", name, sortKey, name, "", (byte) 7, (byte) 0);
            isNew = false;
        } else {
            contact = new ContactItem2(jid, "", "", name, sortKey, name, "", (byte) 7, (byte) 0);
        }
        contact.displayText = MainCanvas.truncateText(name, 1);
        // Only a newly built item goes through applyChatFlag.
        if (isNew) {
            Pica.contacts.applyChatFlag(contact, contact.inChats);
        }
        Displayable displayable = Pica.display.getCurrent();
        // While subscription requests are pending, the info is shown over whatever is current.
        if (Pica.subscriptionRequests != null && !Pica.subscriptionRequests.isEmpty()) {
            Pica.showInfo(Pica.strings[106], 3000, displayable);
        } else if (displayable instanceof ChatCanvas) {
            Pica.showInfo(Pica.strings[106], 3000, Pica.chatScreen);
        } else {
            Pica.showInfo(Pica.strings[106], 3000, Pica.mainCanvas);
        }
    }

    /**
     * State starts at -1, the same value resetAndRefresh sets.
     */
    public SessionController() {
        state = -1;
        reconnecting = false;
        lastAlertTime = 0L;
    }
}

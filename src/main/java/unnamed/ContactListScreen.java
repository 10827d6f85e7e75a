/*
 * Keeps the user's contacts under four group headers, each holding a nested list, and draws them
 * as one flat, scrollable list of rows in which an expanded header is followed by its contacts. A
 * contact's group is worked out from its icon type and chat flag by groupIndex, so any change to
 * those fields must go through removeFromGroup, then the field update, then applyChatFlag, which
 * adds the contact back; applyContactUpdate runs that order for presence updates. Navigation moves
 * selectedIndex and topIndex against anchor, the row count that only drawItems recomputes, while
 * drawItems and updateSelection turn the selected row into the selected field. The menu commands
 * follow the selection's type from getSelectionType and are swapped by updateCommands.
 * handleCommand dispatches on command identity and sends block, unblock and remove through a
 * confirmation dialog that first stores targetAddress for the later send.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import pica.Pica;

/**
 * This list's own items are only the four group headers, and contacts live in each header's info
 * list, so size() and getItem here count headers, not contacts.
 */
public final class ContactListScreen extends PagedList {

    public ContactListScreen() {
        super(Pica.height);
        try {
            // The type bytes 1 to 4 match the values groupIndex returns, and applyContactUpdate
            // compares group.type against them.
            chatGroup = new ContactItem(ContactItem.labelChats, (byte) 1);
            onlineGroup = new ContactItem(ContactItem.labelOnline,
                    (byte) 2);
            offlineGroup = new ContactItem(ContactItem.labelOffline, (byte) 3);
            blockedGroup = new ContactItem(ContactItem.labelBlocked, (byte) 4);
            // The order of these adds fixes the row order on screen, so the group built with type
            // 1 is the first row.
            addItem(chatGroup);
            addItem(onlineGroup);
            addItem(offlineGroup);
            addItem(blockedGroup);
        } catch (Exception e) {
        }

        // Each dialog gets its own yes/no pair even though the labels repeat strings 0 and 1,
        // because handleCommand tells commands apart by reference; with one shared object, every
        // confirmation would run the first branch that matches it.
        logoutYesCommand = new Command(Pica.strings[0],
                Command.SCREEN, 1);
        logoutNoCommand = new Command(Pica.strings[1],
                Command.BACK, 0);
        confirmRemoveCommand = new Command(Pica.strings[0],
                Command.SCREEN, 1);
        cancelRemoveCommand = new Command(Pica.strings[1],
                Command.BACK, 0);
        confirmBlockCommand = new Command(Pica.strings[0],
                Command.SCREEN, 1);
        cancelBlockCommand = new Command(Pica.strings[1],
                Command.BACK, 0);
        confirmRemoveBlockCommand = new Command(Pica.strings[0],
                Command.SCREEN, 1);
        cancelRemoveBlockCommand = new Command(Pica.strings[1],
                Command.BACK, 0);
        confirmUnblockCommand = new Command(Pica.strings[0],
                Command.SCREEN, 1);
        cancelUnblockCommand = new Command(Pica.strings[1],
                Command.BACK, 0);
        exitYesCommand = new Command(Pica.strings[0],
                Command.SCREEN, 1);
        exitNoCommand = new Command(Pica.strings[1],
                Command.BACK, 0);

        // The third argument is the MIDP command priority, where a lower value means more
        // important, which orders these entries in the menu.
        statusCommand = new Command(Pica.strings[113],
                Command.SCREEN, 2);
        addContactCommand = new Command(Pica.strings[57],
                Command.SCREEN, 3);
        settingsCommand = new Command(Pica.strings[109],
                Command.SCREEN, 4);
        addressCommand = new Command(Pica.strings[135], Command.SCREEN, 5);

        logoutCommand = new Command(Pica.strings[60],
                Command.SCREEN, 7);
        aboutCommand = new Command(Pica.strings[136],
                Command.SCREEN, 10);
        exitCommand = new Command(Pica.strings[31],
                Command.BACK, 0);

        // These per-contact commands are not added here; updateCommands puts them on the canvas
        // according to the selection type.
        chatCommand = new Command(Pica.strings[91], Command.SCREEN, 0);
        endChatCommand = new Command(Pica.strings[138], Command.SCREEN, 0);
        infoCommand = new Command(Pica.strings[139], Command.SCREEN, 1);
        blockCommand = new Command(Pica.strings[55], Command.SCREEN, 6);
        unblockCommand = new Command(Pica.strings[56], Command.SCREEN, 6);
        removeCommand = new Command(Pica.strings[58], Command.SCREEN, 5);
    }

    /**
     * findGroup returns one of these headers, and removeFromGroup and applyChatFlag move contacts
     * between their info lists.
     */
    private ContactItem chatGroup = null;
    private ContactItem onlineGroup = null;
    private ContactItem offlineGroup = null;
    private ContactItem blockedGroup = null;

    private Command logoutCommand;
    private Command addContactCommand;
    private Command aboutCommand;
    private Command settingsCommand;
    private Command logoutYesCommand;
    private Command exitCommand;
    private Command exitNoCommand;
    private Command addressCommand;
    private Command exitYesCommand;
    private Command statusCommand;
    private Command infoCommand;
    private Command blockCommand;
    private Command unblockCommand;
    private Command removeCommand;
    private Command logoutNoCommand;
    private Command confirmRemoveCommand;
    private Command cancelRemoveCommand;
    private Command confirmBlockCommand;
    private Command cancelBlockCommand;
    private Command confirmRemoveBlockCommand;
    private Command cancelRemoveBlockCommand;
    private Command confirmUnblockCommand;
    private Command cancelUnblockCommand;
    private Command chatCommand;
    private Command endChatCommand;

    /**
     * Set when a block, unblock or remove dialog opens and read by the matching send method after
     * confirmation, so a confirm command acts on whatever address the last dialog stored.
     */
    private String targetAddress;
    /**
     * Built once from fixed text and string-table entries when the object is created, so later
     * changes to Pica.strings don't reach it.
     */
    public String aboutText = "Windows Live Messenger  \n" + Pica.strings[129] + "\n" + Pica.strings[130] + "\n" + Pica.strings[131] + "\n" + Pica.strings[132] + "\n" + Pica.strings[133] + "\n" + Pica.strings[134] + "\n" + Pica.strings[153] + "\n";
    /**
     * Holds either a group header (ContactItem) or a contact (ContactItem2), rewritten by
     * drawItems and updateSelection from selectedIndex, and stays null until one of them matches a
     * row.
     */
    public Object selected;

    /**
     * Searches every group in header order and returns the first contact that matches, or null
     * when none does or the list is empty.
     */
    public final ContactItem2 findContact(String address) {
        ContactItem group = null;
        ContactItem2 contact = null;
        for (int i = 0; i < size(); i++) {
            group = (ContactItem) getItem(i);
            PagedList contacts = group.info;
            for (int j = 0; j < contacts.size(); j++) {
                contact = (ContactItem2) contacts.getItem(j);
                // The match uses ContactItem2's own equals with a String argument, so what counts
                // as equal depends on that method.
                if (contact.equals(address)) {
                    return contact;
                }
            }

        }
        return null;
    }

    /**
     * Returns null when groupIndex gives 0, for example an icon type of 2 or 3 on a contact that
     * isn't in chats.
     */
    public final ContactItem findGroup(ContactItem2 contact) {
        ContactItem group = null;
        final int groupId = groupIndex(contact);
        if (groupId == 1) {
            group = chatGroup;
        } else if (groupId == 2) {
            group = onlineGroup;
        } else if (groupId == 3) {
            group = offlineGroup;
        } else if (groupId == 4) {
            group = blockedGroup;
        }
        return group;
    }

    /**
     * This returns 1 to 4, matching the type bytes given to the four groups in the constructor,
     * and 0 when no rule applies. inChats, or icon 0 or 1, always gives 1 whatever the icon. For
     * example, iconType 8 with inChats false gives 4, but with inChats true gives 1.
     */
    public static int groupIndex(ContactItem2 contact) {
        int groupId = 0;
        if (contact.iconType == 1 || contact.iconType == 0 || contact.inChats) {
            groupId = 1;
        } else if ((contact.iconType == 4 && !contact.inChats)
                || (contact.iconType == 6 && !contact.inChats)
                || (contact.iconType == 5 && !contact.inChats)) {
            groupId = 2;
        } else if ((contact.iconType == 7 && !contact.inChats)
                || (contact.iconType == 9 && !contact.inChats)) {
            groupId = 3;
        } else if (contact.iconType == 8 && !contact.inChats) {
            groupId = 4;
        }
        return groupId;
    }

    /**
     * A null or "normal" subscription puts the contact in group 3; any other value gives iconType
     * 8, which is group 4. A null subscription is stored as "".
     */
    public final void addUnavailableContact(String address, String displayName,
            String sortKey, String subscription) {
        try {
            int iconType = 0;
            if (subscription == null) {
                subscription = "";
                iconType = 7;
            } else if (subscription.equals("normal")) {
                iconType = 7;
            } else {
                iconType = 8;
            }
            // The contact is added only after it is built and its text truncated, so an exception
            // before addToGroup leaves every group as it was.
            ContactItem2 contact = new ContactItem2(
                    address,
                    "unavailable",
                    "",
                    displayName,
                    sortKey,
                    "",
                    subscription,
                    (byte) iconType,
                    (byte) 0);
            contact.displayText = MainCanvas.truncateText(displayName, 1);
            // With iconType 7 or 8, findGroup picks the group of type 3 or 4, unless the new
            // contact is flagged as in chats.
            ContactItem group = findGroup(contact);
            addToGroup(contact, group);
        } catch (Exception e) {
        }
    }

    /**
     * Repeats the groupIndex rules for the selected contact, so the two must change together. A
     * header gives 0, and so does null or a contact that no rule matches; updateCommands uses
     * these same numbers to pick command sets.
     */
    public final int getSelectionType() {
        int type = 0;
        if (selected instanceof ContactItem) {
            type = 0;
        } else if (selected instanceof ContactItem2) {
            ContactItem2 contact = (ContactItem2) selected;
            if (contact.iconType == 1 || contact.iconType == 0
                    || contact.inChats) {
                type = 1;
            } else if ((contact.iconType == 4 && !contact.inChats)
                    || (contact.iconType == 6 && !contact.inChats)
                    || (contact.iconType == 5 && !contact.inChats)) {
                type = 2;
            } else if ((contact.iconType == 7 && !contact.inChats)
                    || (contact.iconType == 9 && !contact.inChats)) {
                type = 3;
            } else if (contact.iconType == 8 && !contact.inChats) {
                type = 4;
            }
        }
        return type;
    }

    /**
     * Adds the commands that stay on the canvas whatever is selected, plus addressCommand, which
     * is also the type-0 set that updateCommands removes when the old type is 0, and registers the
     * canvas as its own listener.
     */
    public final void attachCommands(MainCanvas canvas) {
        canvas.addCommand(addContactCommand);
        canvas.addCommand(statusCommand);
        canvas.addCommand(logoutCommand);
        canvas.addCommand(settingsCommand);
        canvas.addCommand(aboutCommand);
        canvas.addCommand(exitCommand);
        canvas.addCommand(addressCommand);
        canvas.setCommandListener(canvas);
    }

    /**
     * Removes the set for oldType and then adds the set for newType, so oldType must be the type
     * whose commands are on the canvas now, or stale commands remain. Values outside 0 to 4 change
     * nothing. Example: moving from a header (0) to a group-2 contact removes addressCommand and
     * adds chat, info, block and remove.
     */
    public final void updateCommands(MainCanvas canvas, int oldType, int newType) {
        if (oldType == 0) {
            canvas.removeCommand(addressCommand);
        } else if (oldType == 1) {
            canvas.removeCommand(chatCommand);
            canvas.removeCommand(endChatCommand);
            canvas.removeCommand(infoCommand);
        } else if (oldType == 2) {
            canvas.removeCommand(chatCommand);
            canvas.removeCommand(infoCommand);
            canvas.removeCommand(blockCommand);
            canvas.removeCommand(removeCommand);
        } else if (oldType == 3) {
            canvas.removeCommand(infoCommand);
            canvas.removeCommand(blockCommand);
            canvas.removeCommand(removeCommand);
        } else if (oldType == 4) {
            canvas.removeCommand(removeCommand);
            canvas.removeCommand(infoCommand);
            canvas.removeCommand(unblockCommand);
        }

        if (newType == 0) {
            canvas.addCommand(addressCommand);
        } else if (newType == 1) {
            canvas.addCommand(chatCommand);
            canvas.addCommand(endChatCommand);
            canvas.addCommand(infoCommand);
        } else if (newType == 2) {
            canvas.addCommand(chatCommand);
            canvas.addCommand(infoCommand);
            canvas.addCommand(blockCommand);
            canvas.addCommand(removeCommand);
        } else if (newType == 3) {
            canvas.addCommand(infoCommand);
            canvas.addCommand(blockCommand);
            canvas.addCommand(removeCommand);
        } else if (newType == 4) {
            canvas.addCommand(removeCommand);
            canvas.addCommand(infoCommand);
            canvas.addCommand(unblockCommand);
        }

        canvas.setCommandListener(canvas);
    }

    /**
     * Commands are matched by reference against the fields, and every branch returns, so a command
     * that matches none has no effect.
     */
    public final void handleCommand(Command c) {
        if (c == statusCommand) {
            Pica.display.setCurrent(new SubscriptionRequestForm(Pica.mainCanvas));
            return;
        } else if (c == unblockCommand) {
            showUnblockConfirm();
            return;
        } else if (c == confirmUnblockCommand) {
            sendUnblock();
            return;
        } else if (c == cancelUnblockCommand) {
            Pica.display.setCurrent(Pica.mainCanvas);
            return;
        } else if (c == confirmRemoveBlockCommand) {
            removeBlock();
            return;
        } else if (c == cancelRemoveBlockCommand) {
            Pica.display.setCurrent(Pica.mainCanvas);
            return;
        } else if (c == endChatCommand) {
            endChat();
            return;
        } else if (c == addressCommand) {
            // Mode 9 also stops openChat for contacts outside the chats group.
            if (Pica.mode == 9) {
                Pica.showInfo(Pica.strings[94],
                        3000, Pica.mainCanvas);
            } else {
                Pica.display.setCurrent(new AddressForm(Pica.strings[140],
                        true));
            }
            return;
        } else if (c == infoCommand) {
            showContactInfo();
            return;
        } else if (c == removeCommand) {
            showRemoveConfirm();
            return;
        } else if (c == confirmRemoveCommand) {
            // When the dialog's "also block" box is ticked, the confirmed removal sends "rmblk"
            // instead of "remove".
            if (InfoForm.isChoiceSelected()) {
                removeBlock();
            } else {
                sendRemove();
            }
            return;
        } else if (c == cancelRemoveCommand) {
            Pica.display.setCurrent(Pica.mainCanvas);
            return;
        } else if (c == blockCommand) {
            showBlockConfirm();
            return;
        } else if (c == confirmBlockCommand) {
            sendBlock();
            return;
        } else if (c == cancelBlockCommand) {
            Pica.display.setCurrent(Pica.mainCanvas);
            return;
        } else if (c == addContactCommand) {
            Pica.display.setCurrent(new AddressForm(Pica.strings[57],
                    false));
            return;
        } else if (c == aboutCommand) {
            showAbout();
            return;
        } else if (c == settingsCommand) {
            // Opens the same form class as statusCommand, but built without the main canvas
            // argument.
            Pica.display.setCurrent(new SubscriptionRequestForm());
            return;
        } else if (c == logoutCommand) {
            // The loading stage is recorded with the current displayable before the decision, so
            // it is in place whether the dialog shows or the sign-out starts at once.
            Pica.loadingCanvas.setStage(6,
                    Pica.display.getCurrent());
            // Confirmation is asked only while the chats group holds contacts; with it empty the
            // user is signed out directly.
            if (chatGroup.info.size() > 0) {
                PagedList.showDialog(Pica.strings[35],
                        Pica.strings[141], logoutYesCommand, logoutNoCommand);
            } else {
                signOut(false);
            }
            return;
        } else if (c == logoutYesCommand) {
            signOut(false);
            return;
        } else if (c == logoutNoCommand) {
            Pica.display.setCurrent(Pica.mainCanvas);
            return;
        } else if (c == exitCommand) {
            // Unlike logout, exit always asks; showExitConfirm only chooses the message text.
            Pica.loadingCanvas.setStage(8,
                    Pica.display.getCurrent());
            showExitConfirm();
            return;
        } else if (c == exitYesCommand) {
            signOut(true);
            return;
        } else if (c == exitNoCommand) {
            Pica.display.setCurrent(Pica.mainCanvas);
            return;
        } else if (c == chatCommand) {
            openChat();
        }
    }

    /**
     * State 0 refreshes the contact in place. In that call, applyChatFlag clears chatEnded and
     * sets inChats false, which moves the contact out of group 1. State 1 drops the contact, and
     * the commands are reset if the selection falls onto a header.
     */
    private void endChat() {
        // Clearing chatActive keeps later updates from pulling the contact back into group 1,
        // since applyChatFlag sets inChats whenever chatActive is true.
        ContactItem2 contact = (ContactItem2) selected;
        contact.chatActive = false;
        contact.chatEnded = true;
        if (contact.state == 0) {
            // Passing the stored values back changes nothing but the chat flag, and the stored
            // iconType means the derivation branch runs only if that value is negative.
            applyContactUpdate(contact,
                    contact.presence,
                    contact.show,
                    contact.statusText,
                    contact.subscription,
                    contact.iconType,
                    contact.nickname);
        } else if (contact.state == 1) {
            removeFromGroup(contact);
            updateSelection();
            if (selected instanceof ContactItem) {
                // Passes 1 as the old type, so only the group-1 command set is removed before the
                // header set is added.
                updateCommands(Pica.mainCanvas,
                        1, 0);
            }
        }
    }

    /**
     * Sends the rmblk action for targetAddress. It sets loading stage 5 itself, as sendRemove sets
     * 4, because showRemoveConfirm opens its dialog without setting a stage.
     */
    private void removeBlock() {
        try {
            Pica.loadingCanvas.setStage(5,
                    Pica.display.getCurrent());
            Pica.connection.sendSubscription(targetAddress, "rmblk");
            Pica.display.setCurrent(Pica.loadingCanvas);
            Pica.loadingCanvas.startAnimation();
        } catch (Exception e) {
        }
    }

    /**
     * Sets no loading stage: showUnblockConfirm set stage 2 when the dialog opened, and that value
     * is still in effect here.
     */
    private void sendUnblock() {
        try {
            Pica.connection.sendSubscription(targetAddress, "unblock");
            Pica.display.setCurrent(Pica.loadingCanvas);
            Pica.loadingCanvas.startAnimation();
        } catch (Exception e) {
        }
    }

    private void showUnblockConfirm() {
        Pica.loadingCanvas.setStage(2,
                Pica.display.getCurrent());
        // The stage is set before this check, so it changes even when nothing is selected.
        if (selected == null) {
            return;
        }
        ContactItem2 contact = (ContactItem2) selected;
        final String yourSelf = Pica.mainScreen.loginName.replace('@', '%')
                + "@" + LoginForm.domain;
        if (contact.address.equals(yourSelf)) {
            Pica.showError(Pica.strings[158],
                    Pica.mainCanvas);
        } else {
            final String warningMessage = Pica.strings[97];
            // Stored only when the dialog really opens, so the self case leaves the previous
            // target in place.
            targetAddress = contact.address;
            PagedList.showDialog(Pica.strings[35],
                    warningMessage, confirmUnblockCommand, cancelUnblockCommand);
        }
    }

    private void showBlockConfirm() {
        Pica.loadingCanvas.setStage(1,
                Pica.display.getCurrent());
        if (selected == null) {
            return;
        }
        ContactItem2 contact = (ContactItem2) selected;
        final String yourSelf = Pica.mainScreen.loginName.replace('@', '%')
                + "@" + LoginForm.domain;
        if (contact.address.equals(yourSelf)) {
            Pica.showError(Pica.strings[157],
                    Pica.mainCanvas);
        } else {
            final String warningMessage = Pica.strings[142];
            targetAddress = contact.address;
            PagedList.showDialog(Pica.strings[35],
                    warningMessage, confirmBlockCommand, cancelBlockCommand);
        }
    }

    /**
     * Stage 1 comes from showBlockConfirm, which ran when the dialog opened, so no stage is set
     * here.
     */
    private void sendBlock() {
        try {
            Pica.connection.sendSubscription(targetAddress, "block");
            Pica.display.setCurrent(Pica.loadingCanvas);
            Pica.loadingCanvas.startAnimation();
        } catch (Exception e) {
        }
    }

    /**
     * A header or null selection opens nothing. The dialog receives two extra strings, and the
     * choice they build is what InfoForm.isChoiceSelected reads when handleCommand gets
     * confirmRemoveCommand.
     */
    private void showRemoveConfirm() {
        if (selected instanceof ContactItem) {
            return;
        }
        ContactItem2 contact = (ContactItem2) selected;
        if (contact == null) {
            return;
        }
        final String yourSelf = Pica.mainScreen.loginName.replace('@', '%')
                + "@" + LoginForm.domain;
        if (contact.address.equals(yourSelf)) {
            Pica.showError(Pica.strings[155],
                    Pica.mainCanvas);
        } else {
            final String warningMessage = Pica.strings[143];
            targetAddress = contact.address;
            PagedList.showDialog(Pica.strings[35],
                    warningMessage,
                    Pica.strings[144],
                    Pica.strings[145],
                    confirmRemoveCommand, cancelRemoveCommand);
        }
    }

    /**
     * Sends the plain remove action. The rmblk variant goes through removeBlock.
     */
    private void sendRemove() {
        try {
            Pica.loadingCanvas.setStage(4,
                    Pica.display.getCurrent());
            Pica.connection.sendSubscription(targetAddress, "remove");
            Pica.display.setCurrent(Pica.loadingCanvas);
            Pica.loadingCanvas.startAnimation();
        } catch (Exception e) {
        }
    }

    /**
     * Builds a three-line text with the address, a name line and a status label, and shows it over
     * the main canvas.
     */
    private void showContactInfo() {
        if (selected instanceof ContactItem) {
            return;
        }
        ContactItem2 contact = (ContactItem2) selected;
        if (contact == null) {
            return;
        }
        String status = "";
        // Icon types outside 4 to 9 leave the status empty, and state 1 then replaces any status
        // with a single space.
        switch (contact.iconType) {
            case 4:
                status = Pica.strings[115];
                break;
            case 5:
                status = Pica.strings[116];
                break;
            case 6:
                status = Pica.strings[117];
                break;
            case 9:
                status = Pica.strings[118];
                break;
            case 7:
                status = Pica.strings[17];
                break;
            case 8:
                status = Pica.strings[18];
                break;
        }
        if (contact.state == 1) {
            status = " ";
        }
        String nickname = null;
        // Same rule as displayText in applyContactUpdate: icons 7 and 8 show the nickname, all
        // others the status text.
        if (contact.iconType != 7 && contact.iconType != 8) {
            nickname = contact.statusText;
        } else {
            nickname = contact.nickname;
        }
        Pica.showForm(Pica.strings[139],
                Pica.strings[146] + contact.address.substring(0,
                contact.address.indexOf('@')).replace('%', '@')
                + "\n" + Pica.strings[147]
                + nickname
                + "\n" + Pica.strings[148]
                + status,
                Pica.mainCanvas);
    }

    private void showAbout() {
        Pica.showForm(Pica.strings[136], aboutText,
                Pica.mainCanvas);
    }

    /**
     * Mode 16 marks an exit and mode 7 a plain logout; it is set before logout so that whatever
     * runs next can see which one was asked for.
     */
    private static void signOut(boolean exit) {
        try {
            if (exit) {
                Pica.mode = 16;
            } else {
                Pica.mode = 7;
            }
            Pica.connection.logout();
            Pica.display.setCurrent(Pica.loadingCanvas);
            Pica.loadingCanvas.startAnimation();
        } catch (Exception e) {
        }
    }

    /**
     * The two branches differ only in the message, chosen by whether the chats group holds any
     * contacts, and they use the same yes/no pair.
     */
    private void showExitConfirm() {
        String warningMessage = "";
        if (chatGroup.info.size() > 0) {
            warningMessage = Pica.strings[149];
            PagedList.showDialog(Pica.strings[35],
                    warningMessage,
                    exitYesCommand, exitNoCommand);
        } else {
            warningMessage = Pica.strings[150];
            PagedList.showDialog(Pica.strings[35],
                    warningMessage,
                    exitYesCommand, exitNoCommand);
        }
    }

    /**
     * Contacts with icon 7 or 8 that are not in the chats group cannot be chatted with. In mode 9,
     * only contacts in the chats group can be opened.
     */
    private void openChat() {
        // The checks run in order, icon type first, then mode 9, then self, so a self entry with
        // icon 7 outside chats gets the icon message rather than the self error.
        ContactItem2 contact = (ContactItem2) selected;
        if (contact == null) {
            return;
        }
        if (contact.iconType == 7 && !contact.inChats) {
            Pica.showInfo(Pica.strings[8],
                    3000, Pica.mainCanvas);
            return;
        } else if (contact.iconType == 8 && !contact.inChats) {
            Pica.showInfo(Pica.strings[9],
                    3000, Pica.mainCanvas);
            return;
        }
        if (Pica.mode == 9 && !contact.inChats) {
            Pica.showInfo(Pica.strings[151],
                    3000, Pica.mainCanvas);
            return;
        }
        final String yourSelf = Pica.mainScreen.loginName.replace('@', '%')
                + "@" + LoginForm.domain;
        if (contact.address.equals(yourSelf)) {
            Pica.showError(Pica.strings[156],
                    Pica.mainCanvas);
            return;
        }
        // The caption comes from HistorySearch.search for this contact. The new ChatCanvas is kept
        // in Pica.chatScreen, which applyContactUpdate checks so it can refresh an open chat.
        final HistorySearch info = new HistorySearch(
                contact.displayText,
                contact.address);
        final String caption = info.search();
        Pica.chatScreen = new ChatCanvas(caption, contact);
        Pica.display.setCurrent(Pica.chatScreen);
    }

    /**
     * Walks the same flat rows as drawItems without drawing, to point selected at the row under
     * selectedIndex after the list changes. Unlike drawItems it leaves anchor untouched, and if no
     * visible row matches, selected keeps its old value.
     */
    public final void updateSelection() {
        int visible = visibleCount;
        int numRows = 0;
        if (items.size() == 0) {
            return;
        }
        ContactItem group = null;
        PagedList contacts = null;

        for (int i = 0; i < items.size(); i++) {
            group = (ContactItem) items.elementAt(i);

            // A collapsed header above the window takes one row and nothing more.
            if (!group.expanded && (numRows < topIndex)) {
                numRows++;
                continue;
            }

            // A header inside the window uses one of the visible slots.
            if ((visible > 0) && (numRows >= topIndex)) {
                if (selectedIndex == numRows) {
                    selected = (ContactItem) items.elementAt(i);
                }
                visible--;
            }

            if (group.expanded) {
                contacts = group.info;

                for (int j = 0; j < contacts.size(); j++) {
                    // A contact's row number is its header's row plus j + 1. Rows above topIndex
                    // are skipped here but still counted when numRows advances.
                    if (numRows + j + 1 < topIndex) {
                        continue;
                    }
                    if (visible > 0) {
                        if (selectedIndex == numRows + j + 1) {
                            selected = (ContactItem2) contacts.items.elementAt(j);
                        }
                        visible--;
                    } else {
                        // Once the window is full the rest of this group is skipped, but numRows
                        // still adds the whole group size, so the rows after it keep their
                        // numbers.
                        break;
                    }
                }

                numRows = numRows + contacts.size();
            }
            numRows++;
        }
    }

    /**
     * Draws the rows from topIndex down until visibleCount are used, and also updates selected and
     * anchor. Example: chats expanded with 2 contacts, next group expanded with 3, the other two
     * collapsed, topIndex 2, visibleCount 4. Row 1 is skipped, and rows 2 (second chat), 3
     * (header), 4 and 5 are drawn. Row 6 breaks out of the loop, and anchor ends at 9.
     */
    public final void drawItems(Graphics g) {
        int itemHeight = PagedList.itemHeight;
        int visible = visibleCount;
        int numRows = 0;
        if (items.size() == 0) {
            return;
        }
        ContactItem group = null;
        ContactItem2 contact = null;
        PagedList contacts = null;

        for (int i = 0; i < items.size(); i++) {
            group = (ContactItem) items.elementAt(i);

            if (!group.expanded && (numRows < topIndex)) {
                numRows++;
                continue;
            }

            if ((visible > 0) && (numRows >= topIndex)) {
                if (selectedIndex == numRows) {
                    // The frame is drawn before the item so the item paints over it. Each row
                    // starts at itemHeight, and the item is placed half a line lower.
                    drawFrame(g, itemHeight, Pica.lineHeight);
                    selected = (ContactItem) items.elementAt(i);
                }
                group.drawItem(g, itemHeight + Pica.lineHeight / 2);
                visible--;
                itemHeight = itemHeight + Pica.lineHeight;
            }

            if (group.expanded) {
                contacts = group.info;

                for (int j = 0; j < contacts.size(); j++) {
                    if (numRows + j + 1 < topIndex) {
                        continue;
                    }
                    if (visible > 0) {
                        if (selectedIndex == numRows + j + 1) {
                            drawFrame(g, itemHeight, Pica.lineHeight);
                            selected = (ContactItem2) contacts.items.elementAt(j);
                        }
                        contact = (ContactItem2) contacts.items.elementAt(j);
                        contact.drawItem(g, itemHeight + Pica.lineHeight / 2);
                        visible--;
                        itemHeight = itemHeight + Pica.lineHeight;
                    } else {
                        break;
                    }
                }

                numRows = numRows + contacts.size();
            }
            numRows++;
        }

        // anchor becomes the total row count: one per header plus every contact of each expanded
        // group, counted even past the window. Navigation reads this value until the next paint.
        anchor = numRows;
    }

    /**
     * Goes back to the top because collapsing shortens the rows and could leave selectedIndex and
     * topIndex past the end.
     */
    public final void collapseAll() {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.getItem(i) instanceof ContactItem) {
                ((ContactItem) this.getItem(i)).expanded = false;
            }
        }
        selectedIndex = 0;
        topIndex = 0;
    }

    /**
     * Leaves selectedIndex and topIndex unchanged, so the same row number may now hold a different
     * item, which the next drawItems or updateSelection resolves.
     */
    public final void expandAll() {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.getItem(i) instanceof ContactItem) {
                ((ContactItem) this.getItem(i)).expanded = true;
            }
        }
    }

    /**
     * Toggling a header changes the row count, but anchor is only corrected at the next drawItems.
     */
    public final void toggleSelected() {
        if (selected instanceof ContactItem) {
            ((ContactItem) selected).expanded = !((ContactItem) selected).expanded;
        } else if (selected instanceof ContactItem2) {
            openChat();
        }
    }

    /**
     * Scrolls when the selection goes above the window and wraps from row 0 to the last row.
     * Example: anchor 9, visibleCount 4, selection 0 gives selectedIndex 8 and topIndex 5, showing
     * rows 5 to 8; topIndex is clamped to 0 when all rows fit.
     */
    public final void moveUp() {
        if (items.size() == 0) {
            selectedIndex = -1;
            return;
        }
        selectedIndex--;
        if (selectedIndex < topIndex) {
            topIndex--;
        }
        if (selectedIndex < 0) {
            selectedIndex = anchor - 1;
            topIndex = anchor - visibleCount;
            if (topIndex < 0) {
                topIndex = 0;
            }
        }
    }

    /**
     * Scrolls one row when the selection passes the window's bottom and wraps to the top once it
     * reaches anchor. Example: anchor 9, selection 8 goes to 0 with topIndex 0.
     */
    public final void moveDown() {
        if (items.size() == 0) {
            selectedIndex = -1;
            return;
        }
        selectedIndex++;
        if (selectedIndex >= topIndex + visibleCount) {
            topIndex++;
        }
        if (selectedIndex >= anchor) {
            selectedIndex = 0;
            topIndex = 0;
        }
    }

    /**
     * Keeps one row of overlap: the last visible row becomes the first. Example: anchor 9,
     * visibleCount 4, topIndex 0 gives topIndex 3 and selection 3, then 6. After that, 6 + 4 is
     * not below 9, so the selection moves to row 8 with topIndex unchanged.
     */
    public final void pageDown() {
        if (anchor == 0) {
            return;
        }
        if (topIndex + visibleCount < anchor) {
            topIndex = topIndex + visibleCount - 1;
            selectedIndex = topIndex;
        } else {
            selectedIndex = anchor - 1;
        }
    }

    /**
     * A negative iconType asks for one to be derived from the other values. Example: status
     * "available" with show "busy" gives 5, and status "unavailable" with show "away" first gives
     * 6, then 7. The contact is then moved to its new group, and the chat view, selection and
     * commands are refreshed.
     */
    public final void applyContactUpdate(
            ContactItem2 item,
            String status,
            String show,
            String statusText,
            String subscription,
            byte iconType,
            String nickname) {
        // Taken before anything changes so updateCommands can remove the set that belongs to the
        // old selection.
        final int oldType = getSelectionType();
        if (iconType < 0) {
            if (subscription != null && subscription.equals("block")) {
                iconType = 8; //blocked
            } else {
                if (status == null || status.length() == 0) {
                    if (statusText == null) {
                        iconType = 7; //offline
                    } else {
                        if (show == null) {
                            iconType = 4;//online
                        } else if (show.equals("busy")) {
                            iconType = 5;//busy
                        } else if (show.equals("away")) {
                            iconType = 6;//away
                        }
                    }
                } else if (status.equals("available")
                        && (show == null || show.length() == 0)) {
                    iconType = 4;//online
                } else if (show != null && show.equals("busy")) {
                    iconType = 5;//busy
                } else if (show != null && show.equals("away")) {
                    iconType = 6;//away
                } else if (show != null && show.equals("iv")) {
                    iconType = 9;
                } else if (status.equals("available")) {
                    iconType = 4;//online, whatever other show it gives
                }

                // This check runs after every show rule, so unavailable overrides any show value,
                // while the blocked branch never reaches it.
                if (status != null && status.equals("unavailable")) {
                    iconType = 7; //offline
                }
            }
        }

        // The old group must be looked up before setFields, because findGroup works from the
        // current iconType and inChats flag; after the update it would point at the new group.
        final ContactItem groupOld = findGroup(item);
        // Saved before setFields and passed to applyChatFlag, which puts the flag back before its
        // own adjustments.
        final boolean wasInChats = item.inChats;

        // Removed while its fields still match the old group, since removeFromGroup finds the
        // group from those fields.
        removeFromGroup(item);
        item.setFields(item.address, status, show, nickname,
                item.sortKey, statusText, subscription, iconType, item.state);
        String text = null;
        if (item.iconType != 7 && item.iconType != 8) {
            text = item.statusText;
        } else {
            text = item.nickname;
        }
        item.displayText = MainCanvas.truncateText(text, 1);
        // This is where the contact is added again, into the group for its new fields.
        applyChatFlag(item, wasInChats);

        // Only a move from group 3 or 4 into group 2 sets Pica.connected, and only with sound
        // enabled. For example, icon 7 to 4 outside chats sets it, while a contact in chats stays
        // in group 1 and doesn't.
        if ((groupOld.type == 3
                || groupOld.type == 4)
                && findGroup(item).type == 2) {
            if (Pica.mainScreen.soundEnabled) {
                Pica.connected = true;
            }
        }

        // If the chat on screen is with this contact, it is given the updated object and repainted
        // so it shows the new state.
        if (Pica.display.getCurrent() instanceof ChatCanvas
                && Pica.chatScreen.item.address.equals(item.address)) {
            Pica.chatScreen.item = item;
            Pica.chatScreen.repaint();
        }
        updateSelection();
        // Clamps a selection that fell past the last row. anchor still holds the count from the
        // last paint, because updateSelection doesn't recompute it.
        if (selectedIndex > anchor - 1) {
            selectedIndex = anchor - 1;
            updateSelection();
        }
        final int newType = getSelectionType();
        if (newType != oldType) {
            updateCommands(Pica.mainCanvas, oldType, newType);
        }
        Pica.mainCanvas.repaint();
    }

    /**
     * The inChats flag is first restored, then chatActive forces it true and chatEnded forces it
     * false, in that order; chatEnded therefore wins and is cleared so it applies only once.
     */
    public final void applyChatFlag(ContactItem2 contact, boolean wasInChats) {
        if (wasInChats) {
            contact.inChats = true;
        } else {
            contact.inChats = false;
        }

        if (contact.chatActive) {
            contact.inChats = true;
        }

        if (contact.chatEnded) {
            contact.chatEnded = false;
            contact.inChats = false;
        }

        // The group is chosen after the flag is settled, because groupIndex puts any contact with
        // inChats set into group 1.
        addToGroup(contact, findGroup(contact));
    }

    /**
     * Must be called while the contact's fields still match the group it was added to, since the
     * group is found from them rather than searched for.
     */
    public final void removeFromGroup(ContactItem2 contact) {
        ContactItem contactGroup = findGroup(contact);
        PagedList contacts = contactGroup.info;
        contacts.removeItem(contact);
        contacts.scrollUp();
    }

    /**
     * Uses the group it is given, and both callers pass findGroup of the contact's current fields.
     */
    private static void addToGroup(ContactItem2 contact, ContactItem contactGroup) {
        PagedList contacts = contactGroup.info;
        contacts.addItem(contact);
    }
}

/*
 * Text entry screen for writing one chat message. It preloads an optional message body and offers
 * send, back, emoticon and phrase commands. On send it checks the contact's state and group,
 * forwards the text through the connection, records it in the shared history and opens a fresh
 * chat view built from that history.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import pica.Pica;

public final class ChatTextBox extends TextBox implements CommandListener {
	public String userId;
	private Displayable returnScreen;

	private Command sendCommand, backCommand, emoticonCommand, phraseCommand;
	
	public ContactItem2 contact;
	
	public long openedAt;
	
	public ChatTextBox(String title, String user, Message initialData,
					   Displayable backScreen, ContactItem2 person) {
		// Input is limited to 256 characters and the device may allow fewer, so the initial text
		// is cut to getMaxSize: a 300-character body on a 256 limit keeps its first 256.
		super(title, "", 256, TextField.ANY);
		
		int maxSize = getMaxSize();
		
		userId = user;
		returnScreen = backScreen;
	
		contact = person;
		
		setString(initialData == null ? "" : 
			(initialData.body.length() <= maxSize ? initialData.body : 
			initialData.body.substring(0, maxSize)));

		openedAt = System.currentTimeMillis();
		
		createCommands();
	}

	private void createCommands() {
		sendCommand = new Command(Pica.strings[86], Command.OK, 2); 
		backCommand = new Command(Pica.strings[1], Command.BACK, 0); 
		emoticonCommand = new Command(Pica.strings[87], Command.SCREEN, 2); 
		phraseCommand = new Command(Pica.strings[88], Command.SCREEN, 3); 

		addCommand(sendCommand);
		addCommand(backCommand);
		addCommand(emoticonCommand);
		addCommand(phraseCommand);

		setCommandListener(this);
	}
	
	public final void commandAction(Command command, Displayable displayable) {
		String body;
		int group;

		try {
			// ignore commands arriving right after the box was opened
			if (System.currentTimeMillis() - openedAt <= 300) {
				return;
			}
			
			if (command == sendCommand) {
				body = getString();

				if (body.length() == 0) { // Empty message
					Pica.showError(Pica.strings[89], this);

					return;
				}
			
				// For a contact in state 0, the list group decides. Group 2 first updates the
				// roster entry with the contact's address, while groups 3 and 4 only show an info
				// alert and nothing is sent. State 1 updates the roster entry with this box's user
				// id before sending.
				if (contact != null) {
					if (contact.state == 0) {
						group = ContactListScreen.groupIndex(contact);
						
						if (group == 2) {
							SessionController.updateRosterEntry(contact, 
								contact.address, contact.iconType);
						} else if (group == 3) {
							Pica.showInfo(Pica.strings[8], 3000, this);
							return;
						} else if (group == 4) {
							Pica.showInfo(Pica.strings[9], 3000, this);
							return;
						}
					} else if (contact.state == 1) {
						SessionController.updateRosterEntry(contact, userId, 
							contact.iconType);
					}
				}
	
				sendMessage(body);
			} else if (command == backCommand) {
				Pica.display.setCurrent(returnScreen);
			} else if (command == emoticonCommand) {
				Pica.pickerScreen = new SmileyPicker(this);
			
				Pica.display.setCurrent(Pica.pickerScreen);
			} else if (command == phraseCommand) {
				Pica.phraseList = new PhraseList(this);

				Pica.display.setCurrent(Pica.phraseList);	
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Sends as a chat message and stores it in history as an outgoing message (kind 1). It then
	 * rebuilds the conversation text from history for this contact and shows it in a new chat
	 * canvas. Any failure shows an error and leaves this box on screen.
	 */
	private void sendMessage(String body) {
		try {
			Pica.connection.sendMessage(userId, body, "chat");			
			
			Message msg = new Message(userId, body, (byte) 1);
			
			Pica.history.addMessage(msg);
			
			HistorySearch search;
			
			search = new HistorySearch(contact.displayText, contact.address);
			
			String chatText = search.search();
			
			Pica.chatScreen = new ChatCanvas(chatText, contact);

			Pica.chatScreen.clampScroll();
			
			Pica.display.setCurrent(Pica.chatScreen);
			
		} catch (Exception e) {
			Pica.showError(Pica.strings[90], this);
		}
	}
}

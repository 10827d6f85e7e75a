/*
 * Lets the user type an e-mail style address and, on OK, checks it and then either sends an
 * add-contact request or opens a ChatTextBox to message it, depending on the creating flag given
 * to the constructor. The typed address becomes a lookup key by swapping '@' for '%' and appending
 * '@' plus LoginForm.domain. That key is what findContact, addContact and ChatTextBox receive.
 * Back returns to Pica.mainCanvas.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import pica.Pica;

public final class AddressForm extends Form implements CommandListener {
    public ContactItem2 item = null;
    public TextField addressField;
    private boolean creating;
    private Command okCommand;
    private Command backCommand;
    
    public void commandAction(Command cmd, Displayable d) {
	
	if (cmd == okCommand) {
	    String address = addressField.getString();
	    
	    // local part and domain of the typed address
	    String localPart = "";
	    String domain = "";
	    
	    String s = address.replace('@', '%');
	    
	    s = s + "@" + LoginForm.domain; 
	    item = Pica.contacts.findContact(s);
	    
	    if (address.indexOf('@') >= 0) {
		localPart = address.substring(0, address.indexOf('@'));
		// Domain stays empty when '@' is the last character, e.g. "bob@" gives local part "bob"
		// and domain "", which the check below rejects.
		if (address.length() > localPart.length() + 1) {
		    domain = address.substring(address.indexOf('@') + 1);
		}
	    }

	    if (address.length() == 0) {
	    	Pica.showError(Pica.strings[3], this);
		return;
	    }
	    
	    // Entering one's own login name is refused, with a different message in creating mode and
	    // in adding mode.
	    if (Pica.mainScreen.loginName.equals(address)) {
		if (creating) {
		    Pica.showError(Pica.strings[4], this);
		    return;
		} else {
		    Pica.showError(Pica.strings[5], this);
		    return;
		}
	    }
	    
	    boolean allowed = Pica.hasNoSpecialChars(address);
	    
	    // Rejects characters refused by hasNoSpecialChars, a local part over 64 or a domain over
	    // 48 characters, a missing or leading '@', an empty side, or no '.' after the first
	    // character of the whole address.
	    if ((!allowed) 
	    || (localPart.length() > 64) 
	    || (domain.length() > 48) 
	    || (address.indexOf('@') <= 0) 
	    || (localPart.length() == 0)
	    || (domain.length() <= 0)
	    || (address.indexOf(".") <= 0) ) {
		
	    	Pica.showError(Pica.strings[6], this);
		return;	
	    }
	    
	    if (!creating) {
		// && binds tighter than ||, so a request goes out when the contact is unknown, or when its
		// group has type 1 and its state is 1. The null test short-circuits before findGroup.
		// Stage 3 and the current screen are handed to the loading canvas before it is shown.
		if (item == null || Pica.contacts.findGroup(item).type == 1 && item.state == 1) {
		    try {
			Pica.connection.addContact(s);
			Pica.loadingCanvas.setStage(3, Pica.display.getCurrent());
			Pica.display.setCurrent(Pica.loadingCanvas);
			Pica.loadingCanvas.startAnimation();
			return;
		    } catch (Exception e) { 
			Pica.showInfo(Pica.strings[10], 3000, Pica.mainCanvas);
			return;
		    }
		}
		
		// Any other known contact gets an info message chosen by its group's type instead of a new
		// request.
		ContactItem entry = Pica.contacts.findGroup(item);
		if (entry != null)
		{
		    if (entry.type == 2)
		    	Pica.showInfo(Pica.strings[11], 3000, this);
		    else if (entry.type == 1 && item.state == 0)
		    	Pica.showInfo(Pica.strings[12], 3000, this);
		    else if (entry.type == 4)
		    	Pica.showInfo(Pica.strings[13], 3000, this);
		    else if (entry.type == 3)
		    	Pica.showInfo(Pica.strings[14], 3000, this);
		    return;
		}
	    } else {
	    	if (item == null) {
	    		// contact is not in the contact list yet
	    		item = new ContactItem2(s, "", "", "", "", address, "", (byte) 4, (byte) 1);
	    		// The placeholder uses the key as address, the typed address as status text, icon
	    		// type 4 and state 1.
	    		item.displayText = MainCanvas.truncateText(address, 1);
	    		
	    		// open a box to type the message in
	    		Pica.inputBox = new ChatTextBox(Pica.strings[7] + address, s, null, this, item);
	    		Pica.display.setCurrent(Pica.inputBox);
	    		
	    		return;
	    	} else if (item.iconType == 7) {
	    		Pica.showInfo(Pica.strings[8], 3000, Pica.mainCanvas);
	    		return;
	    	} else if (item.iconType == 8) {
	    		Pica.showInfo(Pica.strings[9], 3000, Pica.mainCanvas);
	    		return;
	    	}

	    	// Rebuilds the same key as above; for a known contact the box title uses its display
	    	// text.
	    	s = address.replace('@', '%');
			s = s + "@" + LoginForm.domain; 
	    
		    Pica.inputBox = new ChatTextBox(Pica.strings[7] + item.displayText, s, null, this, item);
		    Pica.display.setCurrent(Pica.inputBox);

		    return;
	    }
	} 
	else if (cmd == backCommand) {
	    Pica.display.setCurrent(Pica.mainCanvas);
	}
	
    }
    

    /**
     * The field accepts at most 113 characters under the EMAILADDR constraint. initCommands then
     * makes this form the listener of its own OK and Back commands.
     */
    public AddressForm(String title, boolean creating) {
	super(title);
	addressField = new TextField(Pica.strings[2],"", 113, TextField.EMAILADDR);
	this.append(addressField);
	this.creating = creating;
	initCommands();
    }
    
    private void initCommands() {
    
	this.okCommand = new Command(Pica.strings[0], Command.OK, 1);
	this.backCommand = new Command(Pica.strings[1], Command.BACK, 0);
	this.addCommand(okCommand);
	this.addCommand(backCommand);		
	this.setCommandListener(this);
    }
    
    
}

/*
 * Offers ten stock phrases for the chat text box; choosing one appends it to the box's text and
 * returns there, and both paths clear the shared phraseList reference.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import pica.Pica;

public final class PhraseList extends List implements CommandListener {
	public Command backCommand;
	private Displayable returnScreen;

	private String selectedPhrase;

	/** Creates a new instance of PhraseList */
	public PhraseList(Displayable backScreen) {
		// IMPLICIT lists report a pick as SELECT_COMMAND, which commandAction handles.
		super(Pica.strings[119], List.IMPLICIT);

		this.returnScreen = backScreen;

		append(Pica.strings[120], null);
		append(Pica.strings[121], null);
		append(Pica.strings[122], null);
		append(Pica.strings[123], null);
		append(Pica.strings[124], null);
		append(Pica.strings[125], null);
		append(Pica.strings[126], null);
		append(Pica.strings[127], null);
		append(Pica.strings[128], null);
		append(Pica.strings[163], null);
		
		backCommand = new Command(Pica.strings[1], Command.BACK, 0);

		addCommand(backCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == backCommand) {
			Pica.display.setCurrent(returnScreen);
			Pica.phraseList = null;
		} else if (command == List.SELECT_COMMAND) {
			// The back screen must be a TextBox because it is cast to one below. The phrase goes
			// after the current text, so with 5 characters it lands at index 5.
			selectedPhrase = getString(getSelectedIndex());

			// insert the chosen phrase at the end of the text box
			((TextBox) returnScreen).insert(selectedPhrase, 
											((TextBox) returnScreen).size());
			Pica.display.setCurrent(returnScreen);
			Pica.phraseList = null;
		}
	}
}

package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import pica.Pica;

/*
* Represents generic popup form for warnings or other info.
*/
public final class InfoForm extends Form implements CommandListener {
	private Command okCommand;
	private Displayable backScreen;
	private StringItem textItem;
	
	/**
	 * Static, so isChoiceSelected reads whichever four-argument form was built last. It throws if
	 * no such form has been built yet.
	 */
	private static ChoiceGroup choiceGroup;
	
	/**
	 * Adds no command or listener. The caller attaches them with attachCommand and bindListener.
	 */
	public InfoForm(String title, String text, String choice, String note){
		super(title);

		append(new StringItem("", text));

		choiceGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
		choiceGroup.append(choice, null);

		append(choiceGroup);
		append(new StringItem("", note));
	}
	
	public static boolean isChoiceSelected() {
		return choiceGroup.isSelected(0);
	}
	
	/*
	* Creates generic popup form for warnings or other info.
	* IMPORTANT! No Commands attached!
	*/
	public InfoForm(String title, String msg) {
		super(title);
		
		try {
			textItem = new StringItem("", msg);
			append(textItem);
		} catch (Exception e) {
		}
	}
	
	/*
	* Creates generic popup form for warnings or other info.
	* Attaches a Command that returns to the given screen.
	*/
	public InfoForm(String title, String msg, Displayable parent) {
		super(title);

		backScreen = parent;
		textItem = new StringItem("", msg);
		okCommand = new Command(Pica.strings[0], Command.SCREEN, 0);

		addCommand(okCommand);

		setCommandListener(this);

		try {
			append(textItem);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Commands other than okCommand are ignored.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			Pica.display.setCurrent(backScreen);
		}
	}
	
	/*
	* Adds a Command to the form.
	*/
	public final void attachCommand(Command command) {
		addCommand(command);
	}
	
	/*
	* Sets a custom listener for the form's Commands.
	*/
	public final void bindListener(CommandListener listener) {
		setCommandListener(listener);
	}
}

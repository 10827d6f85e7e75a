package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import pica.Pica;

/**
* The class is responsible for three forms: a list of all the usual user's statuses: "Online", "Busy"
* and etc., shown when the user needs to change the current status; an answer to a subscription
* request; and the settings form with the user's name and two options.
*/

public final class SubscriptionRequestForm
        extends Form
        implements CommandListener
{
    /**
     * Target of the Back command; for requests, also where the display returns after the last
     * answer.
     */
    public Displayable previous;
    public ChoiceGroup choice;
    private Command applyCommand, backCommand, acceptCommand, saveCommand;
    private String jid;
    private TextField nameField;
    /**
     * Static, so only the most recently built settings form's toggles are read on Save.
     */
    private static ChoiceGroup hideOfflineChoice, soundChoice;
    private static final String[] choiceLabels = {
                                                 Pica.strings[107], Pica.strings[108]
                                         };
    private int statusIndex;

    // settings form with the name field and two options
    public SubscriptionRequestForm()
    {
        super(Pica.strings[109]);
        previous = Pica.mainCanvas;

        // 130 caps the editable name length.
        nameField = new TextField(Pica.strings[110], Pica.nickname, 130, TextField.ANY);
        append(nameField);

        hideOfflineChoice = new ChoiceGroup("", Choice.MULTIPLE);
        hideOfflineChoice.append(Pica.strings[111], null);
        hideOfflineChoice.setSelectedIndex(0, Pica.mainScreen.hideOffline);
        append(hideOfflineChoice);

        soundChoice = new ChoiceGroup("", Choice.MULTIPLE);
        soundChoice.append(Pica.strings[112], null);
        soundChoice.setSelectedIndex(0, Pica.mainScreen.soundEnabled);
        append(soundChoice);

        // Save, Apply and Accept share the same label and priority; commandAction tells them apart
        // only by object identity.
        saveCommand = new Command(Pica.strings[0], Command.SCREEN, 1);
        backCommand = new Command(Pica.strings[1], Command.BACK, 0);
        addCommand(saveCommand);
        addCommand(backCommand);

        setCommandListener(this);
    }

    // subscription request form
    public SubscriptionRequestForm(String title, Displayable back)
    {
        super(title);

        // Cleared while a request is pending and set back to true only in respondRequest once no
        // request is queued.
        Pica.loggedIn = false;
        previous = back;

        // The head of subscriptionRequests must be a "from#name" string; a missing '#' makes
        // indexOf return -1 and substring throws.
        String request = (String) Pica.subscriptionRequests.elementAt(0);
        int index = request.indexOf("#");
        String from = request.substring(0, index), name = request.substring(index + 1);

        buildRequestChoice(from, name);
    }

    public SubscriptionRequestForm(Displayable d)
    {
        // Status form: shows the date, nickname and login name above the status choice.
        super(Pica.strings[113]);
        previous = d;
        append(Utils.formatDate(new Date()));
        append("\n");
        append(Pica.nickname + " (" + Pica.mainScreen.loginName + ")\n");
        choice = new ChoiceGroup(Pica.strings[114], Choice.EXCLUSIVE);
        choice.append(Pica.strings[115], null);
        choice.append(Pica.strings[116], null);
        choice.append(Pica.strings[117], null);
        choice.append(Pica.strings[118], null);

        // Modes not in the switch fall back to the first status.
        int index = 0;
        switch (Pica.mode)
        {
            case 4: index         = 0; break;
            case 5: index         = 1; break;
            case 6: index         = 2; break;
            case 9: index         = 3; break;
        }
        choice.setSelectedIndex(index, true);
        // Kept so that Apply with an unchanged selection skips the network call.
        statusIndex = index;
        append(choice);
        initCommands();
    }

    private void initCommands()
    {
        backCommand  = new Command(Pica.strings[1], Command.BACK, 0);
        addCommand(backCommand);
        applyCommand = new Command(Pica.strings[0], Command.SCREEN, 1);
        addCommand(applyCommand);
        setCommandListener(this);
    }

    private void buildRequestChoice(String from, String name)
    {
        // The field keeps the full address for respondRequest.
        jid           = from;

        // Only the part before the first '@' is shown, with '%' turned back into '@'; the full
        // address stays in the field for the reply.
        String label = from.substring(0, from.indexOf('@')).replace('%', '@');
        label = label + "(" + name + ") " + Pica.strings[160];
        choice = new ChoiceGroup(label, Choice.EXCLUSIVE, choiceLabels, null);
        append(choice);
        acceptCommand = new Command(Pica.strings[0], Command.SCREEN, 1);
        addCommand(acceptCommand);
        setCommandListener(this);
    }

    /**
     This method handles the status, back, subscription answer and settings commands.
     */
    public final void commandAction(Command command, Displayable screen)
    {

        if (command == applyCommand)
        {
            try
            {
                switch (choice.getSelectedIndex())
                {
                    // The first status is sent as an empty text.
                    case 0: Pica.lastText = "";
                        break;
                    case 1: Pica.lastText = "busy";
                        break;
                    case 2: Pica.lastText = "away";
                        break;
                    case 3: Pica.lastText = "iv";
                        break;
                    default: break;
                }

                // lastText has already been updated above even when nothing is sent.
                if (statusIndex == choice.getSelectedIndex())
                {
                    Pica.display.setCurrent(Pica.mainCanvas);
                    return;
                }

                Pica.connection.sendPresence(Pica.nickname, Pica.lastText);
                // The loading canvas is given the current screen, which at this point is still
                // this form.
                Pica.loadingCanvas.setStage(7, Pica.display.getCurrent());
                Pica.loadingCanvas.startAnimation();
                Pica.display.setCurrent(Pica.loadingCanvas);
            }
            catch (Exception ex)
            {
            }
        }
        else if (command == backCommand)
        {
            Pica.display.setCurrent(previous);
        }
        // if accept subscription is selected
        else if (command == acceptCommand)
        {
            try
            {
                switch (choice.getSelectedIndex())
                {
                    case 0: // accept
                        respondRequest("accept", jid, previous);
                        break;
                    case 1: // deny
                        respondRequest("deny", jid, previous);
                        break;
                    default:
                        break;
                }
            }
            catch (Exception e)
            {}
        }
        else if (command == saveCommand)
        {
            // Toggles are stored before the name is checked, so they persist even if the name
            // update throws.
            Pica.mainScreen.hideOffline = hideOfflineChoice.isSelected(0);
            Pica.mainScreen.soundEnabled = soundChoice.isSelected(0);
            Pica.mainScreen.saveSettings();

            try
            {
                // get the entered name
                String status = nameField.getString();

                // Only a changed name triggers a server call; an unchanged one just returns to the
                // contact list.
                if (!Pica.nickname.equals(status))
                {
                    // A blank entry falls back to the login name instead of sending whitespace.
                    if (status.trim().length() == 0)
                    {
                        status = Pica.mainScreen.loginName;
                    }
                    Pica.connection.sendNickname(status);
                    Pica.loadingCanvas.setStage(7, Pica.display.getCurrent());
                    Pica.loadingCanvas.startAnimation();
                    Pica.display.setCurrent(Pica.loadingCanvas);
                
                    return;
                }
                Pica.display.setCurrent(Pica.mainCanvas);
            }
            catch (Exception ex)
            {
            }
        }
    }

    // this method is responsible for subscription response
    private static void respondRequest(String answer, String jid, Displayable back)
    {
        try
        {
            Pica.connection.verifyContact(answer, jid);
            // Removes the request that was just answered, so the head of subscriptionRequests is
            // always the one being shown.
            Pica.subscriptionRequests.removeElementAt(0);

            if (Pica.subscriptionRequests.isEmpty())
            {
                Pica.loggedIn = true;
                
                Pica.display.setCurrent(back);
            }
            else
            {
                // just show the subscription request form
                Displayable d = new SubscriptionRequestForm(Pica.strings[101], back);
                Pica.display.setCurrent(d);
            }
        }
        catch (Exception e)
        {}
    }
}

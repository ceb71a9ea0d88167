/*
 * Shows a licence prompt with a key field and three commands, and hands the user's choice on to
 * the SpeedAlert midlet through its shared static fields. OK stores the typed key and asks the
 * midlet to send a registration. The trial command stores a fixed code, sets trial mode and
 * continues startup. Exit asks for confirmation through an alert. Labels come from the Strings
 * tables indexed by SpeedAlert.langIndex, so the language must be chosen before the form is built.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import speedalert.SpeedAlert;

public final class LicenseForm extends Form implements CommandListener
{
    private SpeedAlert app;
    /**
     * commandAction tells the commands apart by object identity, not by label or type, so these
     * three fields must hold exactly the objects that layout adds.
     */
    private Command okCommand = new Command(Strings.okLabel[SpeedAlert.langIndex], Command.OK, 0);
    private Command trialCommand = new Command(Strings.trialLabel[SpeedAlert.langIndex], Command.CANCEL, 0);
    private Command exitCommand = new Command(Strings.exitLabel[SpeedAlert.langIndex], Command.EXIT, 1);
    private TextField keyField;

    public LicenseForm(SpeedAlert midlet, String title)
    {
        super(title);
        // The field allows up to 40 characters, and the constraint value is
        // TextField.INITIAL_CAPS_WORD on top of ANY input.
        keyField = new TextField(null, "", 40, 1048576);
        app = midlet;
        // these devices get all commands as OK type
        if (SpeedAlert.platformInfo != null &&
                (SpeedAlert.platformInfo.indexOf("M600") >= 0 || SpeedAlert.platformInfo.indexOf("P990") >= 0
                || SpeedAlert.platformInfo.indexOf("P1") >= 0 || SpeedAlert.platformInfo.indexOf("W950") >= 0
                || SpeedAlert.platformInfo.indexOf("W960") >= 0))
        {
            // Only the command type changes here; labels and priorities stay as above. The
            // replacements happen before layout adds the commands, so the objects shown are the
            // same ones commandAction compares against.
            exitCommand = new Command(Strings.exitLabel[SpeedAlert.langIndex], Command.OK, 1);
            trialCommand = new Command(Strings.trialLabel[SpeedAlert.langIndex], Command.OK, 0);
        }
        layout();
    }

    private void layout()
    {
        setCommandListener(this);
        append(new StringItem(Strings.licenseLabel[SpeedAlert.langIndex], Strings.licenseText[SpeedAlert.langIndex]));
        append(keyField);
        addCommand(okCommand);
        addCommand(trialCommand);
        addCommand(exitCommand);
    }

    public final void commandAction(Command cmd, Displayable screen)
    {
        if (cmd == okCommand)
        {
            // The text is taken as typed, even when it is empty, and is put in the shared static
            // field before sendRegistration runs.
            SpeedAlert.licenseCode = keyField.getString();
            app.sendRegistration();
        }
        else if (cmd == trialCommand)
        {
            // Trial start uses a fixed licence code, which continueStartup then registers.
            SpeedAlert.licenseCode = "TRIAL5DAYS";
            SpeedAlert.trialMode = true;
            app.continueStartup();
        }
        else if (cmd == exitCommand)
        {
            // The alert carries the tag "exit" and no follow-up objects; whatever happens on
            // confirmation is up to showAlert in the midlet.
            app.showAlert(Strings.exitAlertText[SpeedAlert.langIndex], Strings.exitAlertTitle[SpeedAlert.langIndex], AlertType.CONFIRMATION, true, "exit", null, null);
        }
    }
}

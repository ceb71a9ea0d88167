package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import speedalert.SpeedAlert;

/**
 * Licence-key entry, from the main menu or after the server ended the trial. OK stores the key and
 * sends the registration again.
 */
public final class InputScreen extends Form implements CommandListener {
	private SpeedAlert app;
	private TextField keyField = new TextField(null, "", 40, TextField.NON_PREDICTIVE);
	private Command okCommand;
	private Command backCommand = new Command(Strings.backLabel[SpeedAlert.langIndex], Command.BACK, 1);
	private Command exitCommand = new Command(Strings.exitLabel[SpeedAlert.langIndex], Command.EXIT, 1);

	public InputScreen(SpeedAlert app, boolean fromMenu, String title, String text, String okLabel) {
		super(title);
		this.app = app;
		okCommand = new Command(okLabel, Command.OK, 0);
		append(new StringItem(Strings.licenseLabel[SpeedAlert.langIndex], text));
		append(keyField);
		addCommand(okCommand);
		// From the menu the way out is back to the map; otherwise there is no map to go back to.
		addCommand(fromMenu ? backCommand : exitCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			SpeedAlert.licenseCode = keyField.getString();
			app.sendRegistration();
		} else if (command == backCommand) {
			app.showNextScreen();
		} else if (command == exitCommand) {
			app.showAlert(Strings.exitQuestion[SpeedAlert.langIndex], Strings.exitLabel[SpeedAlert.langIndex],
					AlertType.CONFIRMATION, true, "exit", null, null);
		}
	}
}

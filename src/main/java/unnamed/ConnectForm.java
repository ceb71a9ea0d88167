package unnamed;

import javax.bluetooth.BluetoothStateException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import speedalert.SpeedAlert;

/**
 * The GPS step of the first-start wizard, and its end. Search opens the Bluetooth device list,
 * which comes back here with the chosen device. Finishing starts the first download.
 */
public final class ConnectForm extends Form implements CommandListener
{
	private SpeedAlert app;
	private String name;
	private String url;
	private Command okCommand = new Command(Strings.okLabel[SpeedAlert.langIndex], Command.OK, 0);
	private Command searchCommand = new Command(Strings.searchLabel[SpeedAlert.langIndex], Command.SCREEN, 1);
	private Command finishCommand = new Command(Strings.finishLabel[SpeedAlert.langIndex], Command.SCREEN, 2);

	/**
	 * No device chosen yet. Every caller passes false for both flags, and the screen does not read
	 * them.
	 */
	public ConnectForm(SpeedAlert app, boolean first, boolean second)
	{
		super("GPS");
		this.app = app;
		append(new StringItem(null, Strings.gpsText[SpeedAlert.langIndex]));
		addCommand(searchCommand);
		addCommand(finishCommand);
		setCommandListener(this);
	}

	/**
	 * A device from the list. An empty url means its serial port service was not found, so it
	 * can't be taken.
	 */
	public ConnectForm(SpeedAlert app, String name, String url)
	{
		super("GPS");
		this.app = app;
		this.name = name;
		this.url = url;
		append(new StringItem(Strings.gpsDeviceLabel[SpeedAlert.langIndex], name));
		if(url.length() > 0)
		{
			addCommand(okCommand);
		}
		else
		{
			append(new StringItem(null, Strings.noServiceText[SpeedAlert.langIndex]));
			addCommand(finishCommand);
		}
		addCommand(searchCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if(command == searchCommand)
		{
			try
			{
				app.display.setCurrent(new BluetoothPicker(app, app.internalGpsAvailable));
			}
			catch(BluetoothStateException e)
			{
				app.showAlert(Strings.bluetoothErrorText[SpeedAlert.langIndex] + " " + e.getMessage(), Strings.errorTitle[SpeedAlert.langIndex], AlertType.ERROR, false, null, null, this);
			}
		}
		else if(command == okCommand)
		{
			// Saved and set as loadSettings does on the next start, so GPS starts in this session too.
			app.locationStore.saveGpsDevice(url, name, false);
			app.gpsUrl = url;
			app.gpsName = name;
			SpeedAlert.gpsSourcePending = true;
			finish();
		}
		else if(command == finishCommand)
		{
			finish();
		}
	}

	/**
	 * Marks the wizard done and starts the first download: registration stores no "lufin", so
	 * splashDone is still true and would skip it.
	 */
	private void finish()
	{
		app.locationStore.saveWizardDone();
		app.licensed = true;
		SpeedAlert.splashDone = false;
		app.showNextScreen();
	}
}

package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

import speedalert.SpeedAlert;

/**
 * The progress screen of a download. It sends the request itself: a full load, or an update when
 * upgradeFlag is set. The reply's pages move the gauge, and the end of the load shows the count.
 */
public final class SpeedDialog extends Form implements CommandListener, Runnable {
	private SpeedAlert app;
	private Gauge gauge = new Gauge(null, false, 1000, 0);
	private Command okCommand = new Command(Strings.okLabel[SpeedAlert.langIndex], Command.OK, 0);
	private Command cancelCommand = new Command(Strings.cancelLabel[SpeedAlert.langIndex], Command.CANCEL, 1);

	public SpeedDialog(SpeedAlert app, String title) {
		super(title);
		this.app = app;
		append(gauge);
		addCommand(cancelCommand);
		setCommandListener(this);
		// Set before the request goes out, so that its reply reaches this dialog. exitFlag makes
		// onAlertDismissed end the load here with setSpeed.
		app.progressScreen = this;
		SpeedAlert.exitFlag = true;
		// Sent once the dialog is on screen, so that the alert of a request that fails at once is
		// not covered by it.
		app.display.callSerially(this);
	}

	public final void run() {
		app.refreshSpeedData(SpeedAlert.upgradeFlag, true, false);
	}

	public final void updateGauge(int max, int value) {
		gauge.setMaxValue(max);
		gauge.setValue(value);
	}

	public final void setProgress(int max, int value) {
		updateGauge(max, value);
	}

	/**
	 * The load is done: shows the number of locations and an OK that goes on to the next screen.
	 */
	public final void showLoaded(int count) {
		deleteAll();
		append(new StringItem(null, count + " " + Strings.locationsText[SpeedAlert.langIndex]));
		removeCommand(cancelCommand);
		addCommand(okCommand);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == cancelCommand) {
			// A flipped toggleFlag makes the reply stale, so it is dropped when it arrives. The map's
			// camera search, held off while a load runs, goes on again.
			SpeedAlert.toggleFlag = !SpeedAlert.toggleFlag;
			SpeedAlert.skipRefresh = true;
			app.showNextScreen();
		} else if (command == okCommand) {
			app.showNextScreen();
		}
	}
}

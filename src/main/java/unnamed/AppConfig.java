/*
 * Supplies the browser engine's settings: a static table of menu and status strings, the main page
 * address and a tunneling flag, shared by every instance. The constructor replaces the main page
 * address, then opens the engine and reloads, so the table must be filled first. Its close command
 * stops the map screen's threads and moves the app to its next screen.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import speedalert.SpeedAlert;

public final class AppConfig extends AppController {

	private static String mainUrl = "http://services-1-eu.services.example?s=eu&c=wf-speedcam";
	private static Hashtable strings = new Hashtable();
	static {
		strings.put("menuCmdBack",   "Back");
		strings.put("menuCmdCancel", "Cancel");
		strings.put("menuCmdClose",  "Close");
		strings.put("menuCmdEdit",   "Edit");
		strings.put("menuCmdMainPage", "Main Page");
		strings.put("menuCmdNext",   "Go Forward");
		strings.put("menuCmdOpen",   "Open");
		strings.put("menuCmdSelect", "Select");
		strings.put("statusLoading",       "Loading");
		strings.put("statusStringGetting", "Getting");
		strings.put("statusStringimages",  "images");

		strings.put("mainPageParams", "");

		strings.put("mainPage", mainUrl);

		// The table mixes String and Boolean values, so readers must cast by key.
		strings.put("use_tunneling", new Boolean(false));
	}

	private SpeedAlert app;

	public AppConfig(SpeedAlert app, String mainUrl) {
		AppConfig.mainUrl = mainUrl;
		strings.put("mainPage", AppConfig.mainUrl);

		this.app = app;
		openEngine().reloadPage();
	}

	public final boolean dispatchUrl(String url) {
		return url == null || url.equals("wf://go2saclient");
	}

	public final void onCommand(Command command) {
		if (command == closeCommand) {
			app.mapScreen.startThreads(false);
			app.showNextScreen();
		}
	}

	public final Hashtable getStrings() {
		return strings;
	}

	public final Display getDisplay() {
		return Display.getDisplay(app);
	}

}

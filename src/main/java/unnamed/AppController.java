package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

/**
 * The application side of the browser. The engine hands closeCommand to onCommand when it closes.
 */
public abstract class AppController {

	public Command closeCommand = new Command("Close", Command.EXIT, 1);

	/**
	 * Opens a new engine for this controller; its canvas becomes current when it shows a page.
	 */
	public final BrowserEngine openEngine() {
		return BrowserEngine.open(this);
	}

	public abstract boolean dispatchUrl(String url);

	public abstract void onCommand(Command command);

	public abstract Hashtable getStrings();

	public abstract Display getDisplay();
}

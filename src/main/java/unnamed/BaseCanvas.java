package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;

/**
 * The canvas behind the browser: it hands keys to handleKey, scrolls the page and moves the focus
 * through the Navigator, and carries the browser's commands, labelled from the engine's strings.
 * While a page loads it offers Cancel and Close; otherwise Back, Go Forward, Main Page (away from
 * the main page), Close, and the command for the focused entry.
 */
public abstract class BaseCanvas extends Canvas implements CommandListener {

	/**
	 * The thread that animates the canvas while a page loads.
	 */
	public static abstract class UpdateThread extends Thread {
		public abstract void requestStop();

		public abstract void wakeUpdate();
	}

	public Display display;
	public UpdateThread updateThread;
	public BrowserEngine engine;
	public int canvasWidth;
	public int canvasHeight;
	public PageLayout page;
	public Command focusBoxCommand;
	public Command selectableCommand;
	public Command textConsumerCommand;

	private Command backCommand;
	private Command cancelCommand;
	private Command closeCommand;
	private Command mainPageCommand;
	private Command forwardCommand;
	// The field that the open edit box or option list writes to, and the list's option values
	private TextConsumer editing;
	private Vector options = new Vector();

	public BaseCanvas(String title) {
		setTitle(title);
		engine = BrowserEngine.current();
		focusBoxCommand = command("menuCmdOpen", Command.ITEM);
		selectableCommand = command("menuCmdSelect", Command.ITEM);
		textConsumerCommand = command("menuCmdEdit", Command.ITEM);
		backCommand = command("menuCmdBack", Command.BACK);
		cancelCommand = command("menuCmdCancel", Command.STOP);
		closeCommand = command("menuCmdClose", Command.EXIT);
		mainPageCommand = command("menuCmdMainPage", Command.SCREEN);
		forwardCommand = command("menuCmdNext", Command.SCREEN);
	}

	private Command command(String key, int type) {
		return new Command((String) engine.getAttribute(key), type, 1);
	}

	public abstract void paintScreen(Graphics graphics);

	public void paint(Graphics graphics) {
		paintScreen(graphics);
	}

	protected void keyPressed(int keyCode) {
		handleKey(keyCode, 0);
	}

	protected void keyRepeated(int keyCode) {
		handleKey(keyCode, 0);
	}

	/**
	 * Keys that the subclass does not use; none is used here.
	 */
	public boolean handleKey(int keyCode, int action) {
		return false;
	}

	public int computeHeight() {
		return getHeight();
	}

	public int getVisibleHeight() {
		return getHeight();
	}

	/**
	 * The next entry if it starts within three quarters of a screen below the bottom edge, scrolled
	 * just into view; otherwise the page scrolls down three quarters of a screen.
	 */
	public void scrollDown() {
		Widget next = Navigator.getInstance().peekNext();
		if (next != null && next.top < -page.scrollY + getVisibleHeight() * 7 / 4) {
			Navigator.getInstance().forward();
			show(next);
		} else
			scrollBy(getVisibleHeight() * 3 / 4);
	}

	public void scrollUp() {
		Widget previous = Navigator.getInstance().peekPrevious();
		if (previous != null && previous.top + previous.height > -page.scrollY - getVisibleHeight() * 3 / 4) {
			Navigator.getInstance().back();
			show(previous);
		} else
			scrollBy(-getVisibleHeight() * 3 / 4);
	}

	public void scrollRight() {
		Focusable next = Navigator.getInstance().forward();
		if (next != null)
			show((Widget) next);
	}

	public void scrollLeft() {
		Focusable previous = Navigator.getInstance().back();
		if (previous != null)
			show((Widget) previous);
	}

	// Scrolls as little as brings the widget on screen
	private void show(Widget widget) {
		int y = -page.scrollY;
		if (widget.top + widget.height > y + getVisibleHeight())
			y = widget.top + widget.height - getVisibleHeight();
		if (widget.top < y)
			y = widget.top;
		scrollTo(y);
	}

	// A focus scrolled off screen moves to the first entry on screen, or the last when scrolling up
	private void scrollBy(int dy) {
		scrollTo(-page.scrollY + dy);
		Navigator navigator = Navigator.getInstance();
		Focusable current = navigator.current();
		if (current != null && !canActivate((Widget) current)) {
			Focusable focusable = dy > 0 ? navigator.findAt(viewport()) : navigator.findTopAt(viewport());
			if (focusable != null)
				navigator.goTo(focusable);
		}
	}

	private void scrollTo(int y) {
		if (y > page.contentHeight - getVisibleHeight())
			y = page.contentHeight - getVisibleHeight();
		if (y < 0)
			y = 0;
		page.scrollY = -y;
	}

	// The screen in page coordinates, one pixel larger on each side, as Navigator.intersects needs
	private Rectangle viewport() {
		return new Rectangle(-page.scrollX - 1, -page.scrollY - 1, -page.scrollX + getWidth() + 1,
				-page.scrollY + getVisibleHeight() + 1);
	}

	public boolean canActivate(Widget widget) {
		Rectangle r = viewport();
		return Navigator.intersects(widget, r.left, r.top, r.right, r.bottom);
	}

	public void onKeyNavigated() {
		setCommands();
		repaint();
	}

	/**
	 * Shows the page from its top, laid out to the canvas width, and makes this canvas current.
	 */
	public void setPage(PageLayout page) {
		this.page = page;
		page.scrollX = 0;
		page.scrollY = 0;
		page.maxWidth = getWidth();
		if (display.getCurrent() != this)
			display.setCurrent(this);
		repaint();
	}

	/**
	 * Scrolls back to the top of the page.
	 */
	public void clear() {
		if (page != null) {
			page.scrollX = 0;
			page.scrollY = 0;
		}
		repaint();
	}

	public void relayout() {
		canvasWidth = getWidth();
		canvasHeight = computeHeight();
		if (page != null)
			scrollTo(-page.scrollY);
		setCommands();
	}

	private void setCommands() {
		boolean loading = engine.loading;
		show(cancelCommand, loading);
		show(backCommand, !loading);
		show(forwardCommand, !loading);
		show(mainPageCommand, !loading && !BrowserEngine.isMainPage());
		addCommand(closeCommand);
		Focusable focusable = Navigator.getInstance().current();
		Command context = loading || focusable == null ? null : commandFor(focusable);
		show(focusBoxCommand, context == focusBoxCommand);
		show(selectableCommand, context == selectableCommand);
		show(textConsumerCommand, context == textConsumerCommand);
	}

	private void show(Command command, boolean shown) {
		if (shown)
			addCommand(command);
		else
			removeCommand(command);
	}

	private Command commandFor(Focusable focusable) {
		if (focusable instanceof FocusBox)
			return focusBoxCommand;
		else if (focusable instanceof SelectableItem)
			return selectableCommand;
		else if (focusable instanceof TextConsumer)
			return textConsumerCommand;
		return null;
	}

	public void commandAction(Command command, Displayable displayable) {
		if (displayable != this) {
			// The edit box or the option list: Select or a picked option keeps the value, Cancel
			// drops it.
			if (command == selectableCommand)
				editing.acceptText(((TextBox) displayable).getString());
			else if (command == List.SELECT_COMMAND)
				editing.acceptText((String) options.elementAt(((List) displayable).getSelectedIndex()));
			editing = null;
			display.setCurrent(this);
			return;
		}
		Focusable focusable = Navigator.getInstance().current();
		if (command == focusBoxCommand) {
			FocusBox box = (FocusBox) focusable;
			engine.load(box.getText(), true, box.external);
		} else if (command == selectableCommand) {
			UrlQuery form = ((SelectableItem) focusable).form;
			if (form != null)
				engine.load(form.path + form.toQueryString(), true, false);
		} else if (command == textConsumerCommand) {
			edit((TextConsumer) focusable);
		} else if (command == backCommand) {
			if (SessionInfo.getInstance().back())
				engine.refresh(true);
		} else if (command == forwardCommand) {
			if (SessionInfo.getInstance().forward())
				engine.refresh(true);
		} else if (command == mainPageCommand) {
			engine.reloadPage();
		} else if (command == cancelCommand) {
			engine.stopLoad();
		} else if (command == closeCommand) {
			engine.close(true);
		}
	}

	/**
	 * A checkbox is ticked or cleared at once; a select offers its options in a list; other fields
	 * open an edit box with the field's constraints.
	 */
	private void edit(TextConsumer consumer) {
		if (consumer instanceof CheckBoxItem) {
			consumer.acceptText("true".equals(consumer.getText()) ? "false" : "true");
			repaint();
			return;
		}
		Screen screen;
		if (consumer instanceof MenuModel) {
			MenuModel menu = (MenuModel) consumer;
			List list = new List(menu.getTitle(), Choice.IMPLICIT);
			options.removeAllElements();
			for (int i = 0; i < menu.children.size(); i++) {
				if (menu.children.elementAt(i) instanceof String) {
					options.addElement(menu.children.elementAt(i));
					list.append(menu.getLabel((String) menu.children.elementAt(i)), null);
				}
			}
			screen = list;
		} else {
			screen = new TextBox(consumer.getTitle(), consumer.getText(), 256, ((TextLabel) consumer).constraints);
			screen.addCommand(selectableCommand);
		}
		screen.addCommand(cancelCommand);
		screen.setCommandListener(this);
		editing = consumer;
		display.setCurrent(screen);
	}
}

package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * A screen showing a ChoiceBase, its content, laid out to the screen's width from the top. Keys go
 * to handleKey, and a handled key repaints. While shown, the panel is Constants' current screen.
 */
public class Panel extends Canvas {
  public ChoiceBase content;
  private CommandListener commandListener;

  /**
   * With makeContent the panel starts with an empty content in the given style; otherwise the
   * subclass sets content. The constructor does not call init.
   */
  public Panel(String title, Style style, boolean makeContent) {
    setTitle(title);
    if (makeContent) {
      content = new ChoiceBase(null, false, style, -1, -1);
      content.screen = this;
    }
  }

  /**
   * Applies a style to the content.
   */
  public void init(Style style) {
    if (content != null) {
      content.setStyle(style);
    }
  }

  /**
   * True while the content's layout is valid.
   */
  public boolean isValid() {
    return content != null && content.layoutValid;
  }

  /**
   * Called by PollThread: repaints while the content's decoration is active, and tells whether it
   * did.
   */
  public boolean poll() {
    if (content != null && content.isIconActive()) {
      repaint();
      return true;
    }
    return false;
  }

  public boolean handleKey(int keyCode, int gameAction) {
    return content != null && content.keyPressed(keyCode, gameAction);
  }

  /**
   * Hands the command to the command listener, as a soft key would.
   */
  public void fireCommand(Command command) {
    if (commandListener != null) {
      commandListener.commandAction(command, this);
    }
  }

  public void setCommandListener(CommandListener listener) {
    super.setCommandListener(listener);
    this.commandListener = listener;
  }

  public void showChoices(ChoiceBase choices) {
    content = choices;
    choices.screen = this;
    repaint();
  }

  public void onItemStyled(FormItem item) {
    repaint();
  }

  public void onItemUnstyled(FormItem item) {
    repaint();
  }

  protected void keyPressed(int keyCode) {
    if (handleKey(keyCode, getGameAction(keyCode))) {
      repaint();
    }
  }

  protected void paint(Graphics graphics) {
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, 0, getWidth(), getHeight());
    if (content != null) {
      content.paint(0, 0, 0, getWidth(), graphics);
    }
  }

  protected void showNotify() {
    Constants.currentScreen = this;
    Constants.activePanel = this;
  }

  protected void hideNotify() {
    if (Constants.currentScreen == this) {
      Constants.currentScreen = null;
      Constants.activePanel = null;
    }
  }
}

/*
 * A status screen whose commands and text follow static load flags in SpeedAlert. Ok opens the
 * units form. Exit or close reports a load error, asks to confirm exit, or moves on to the next
 * screen. buildMenu runs at construction and again in reset, so the form shows the flags as they
 * stand at that moment.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import speedalert.SpeedAlert;

final public class MessageForm
  extends Form
  implements CommandListener {

  private SpeedAlert app;

  private Command okCommand =
    new Command(Strings.okLabel[SpeedAlert.langIndex], Command.SCREEN, 0);

  private Command exitCommand =
    new Command(Strings.exitLabel[SpeedAlert.langIndex], Command.EXIT, 1);

  private Command closeCommand =
    new Command(Strings.closeLabel[SpeedAlert.langIndex], Command.EXIT, 1);

  public MessageForm(SpeedAlert app, String title) {
    super(title);
    this.app = app;

    // Field initializers have already built EXIT-type commands. When platformInfo contains any
    // listed substring, these are replaced by SCREEN-type commands with the same labels before
    // buildMenu adds them.
    if (SpeedAlert.platformInfo != null) {
      if (SpeedAlert.platformInfo.indexOf("M600") >= 0 ||
          SpeedAlert.platformInfo.indexOf("P990") >= 0 ||
          SpeedAlert.platformInfo.indexOf("P1") >= 0 ||
          SpeedAlert.platformInfo.indexOf("W950") >= 0 ||
          SpeedAlert.platformInfo.indexOf("W960") >= 0)
      {
        exitCommand = new Command(Strings.exitLabel[SpeedAlert.langIndex], Command.SCREEN, 1);
        closeCommand = new Command(Strings.closeLabel[SpeedAlert.langIndex], Command.SCREEN, 1);
      }
    }

    buildMenu();
  }

  public final void reset() {
    deleteAll();
    // Each removal has its own guard, so an exception from one does not skip the others or the
    // rebuild.
    try { removeCommand(okCommand); } catch (Exception exc) {}
    try { removeCommand(exitCommand); } catch (Exception exc) {}
    try { removeCommand(closeCommand); } catch (Exception exc) {}
    buildMenu();
  }

  private void buildMenu() {
    setCommandListener(this);

    addCommand(okCommand);
    // With a pending load, exit is offered and a status line is shown. When stillLoading is false,
    // the ok command is withdrawn again and only the loading text follows.
    if (SpeedAlert.pendingLoad) {
      addCommand(exitCommand);
      append(new StringItem(Strings.statusLabel[SpeedAlert.langIndex] + " " + Strings.speedLabel[SpeedAlert.langIndex], ""));
      if (SpeedAlert.stillLoading) {
        appendStatus();
      } else {
        removeCommand(okCommand);
        append(new StringItem("", Strings.stillLoadingText[SpeedAlert.langIndex]));
      }
    } else {
      addCommand(closeCommand);
      append(new StringItem(Strings.noMessagesText[SpeedAlert.langIndex], ""));
    }
  }

  private void appendStatus() {
    if (SpeedAlert.trialMode) {
      append(new StringItem("", Strings.trialNote[SpeedAlert.langIndex]));
    } else {
      append(new StringItem("", Strings.fullNote[SpeedAlert.langIndex]));
    }
  }

  public final void commandAction(Command c, Displayable d) {
    if (c == okCommand) {
      app.display.setCurrent(new UnitsForm(app));
    } else if (c == exitCommand || c == closeCommand) {
      // A press while not stillLoading and without an earlier error sets both error flags and
      // calls onLoadError. Presses while stillLoading, or after an error, show a confirmation
      // alert tagged exit.
      if (SpeedAlert.pendingLoad) {
        if (!SpeedAlert.stillLoading && !SpeedAlert.errorState) {
          SpeedAlert.errorState = true;
          SpeedAlert.licenseError = true;
          app.onLoadError();
        } else {
          app.showAlert(Strings.confirmText[SpeedAlert.langIndex],
                        Strings.confirmTitle[SpeedAlert.langIndex],
                        AlertType.CONFIRMATION,
                        true,
                        "exit",
                        null,
                        null);
        }
      } else {
        app.showNextScreen();
      }
    }
  }
}

/*
 * Builds a four-group settings form whose selections start from SpeedAlert's static settings, and
 * on its only command writes each choice back to those statics and to locationStore before showing
 * a ConnectForm. The constructor only reads the statics and commandAction only writes them, so the
 * values saved are whatever the user leaves selected.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import speedalert.SpeedAlert;

/**
 * First step of the first-start wizard: the settings that only the wizard writes. Next saves them
 * and opens the GPS step.
 */
final public class UnitsForm
  extends Form
  implements CommandListener {

  private SpeedAlert app;

  private Command nextCommand =
    new Command(Strings.nextLabel[SpeedAlert.langIndex], Command.OK, 0);

  private ChoiceGroup unitsGroup =
    new ChoiceGroup(Strings.unitsLabel[SpeedAlert.langIndex], Choice.EXCLUSIVE);

  private ChoiceGroup periodGroup =
    new ChoiceGroup(Strings.checkPeriodLabel[SpeedAlert.langIndex], Choice.EXCLUSIVE, SpeedAlert.checkPeriodNames, null);

  private ChoiceGroup countryGroup =
    new ChoiceGroup(Strings.countryLabel[SpeedAlert.langIndex], Choice.EXCLUSIVE, SpeedAlert.countryNames, null);

  private ChoiceGroup warningsGroup =
    new ChoiceGroup(Strings.warningsLabel[SpeedAlert.langIndex], Choice.MULTIPLE, SpeedAlert.buttonLabels, null);

  public UnitsForm(SpeedAlert app) {
    super(Strings.settingsTitle[SpeedAlert.langIndex]);
    this.app = app;

    // index 0 is km/h, index 1 mph
    unitsGroup.append(Strings.metricSpeedUnit[SpeedAlert.langIndex], null);
    unitsGroup.append(Strings.imperialSpeedUnit[SpeedAlert.langIndex], null);
    unitsGroup.setSelectedIndex(SpeedScreen.useImperial ? 1 : 0, true);
    // checkPeriodNames is indexed by checkPeriodType
    periodGroup.setSelectedIndex(SpeedAlert.checkPeriodType, true);
    countryGroup.setSelectedIndex(SpeedAlert.selectedCountry, true);
    // countrySelected must hold at least one flag per entry of buttonLabels, or setSelectedFlags
    // throws IllegalArgumentException; commandAction fills the same array back in place.
    warningsGroup.setSelectedFlags(SpeedAlert.countrySelected);

    append(unitsGroup);
    append(periodGroup);
    append(countryGroup);
    append(warningsGroup);
    addCommand(nextCommand);
    setCommandListener(this);
  }

  public final void commandAction(Command c, Displayable d) {
    if (c == nextCommand) {
      // Passes true only when the second entry, mph, is chosen.
      app.mapScreen.setUnits(unitsGroup.getSelectedIndex() == 1);

      SpeedAlert.checkPeriodType = periodGroup.getSelectedIndex();
      // Stores the period's index into checkPeriodNames, the same value just kept in
      // checkPeriodType, not a time.
      app.locationStore.saveUpdateInterval(SpeedAlert.checkPeriodType, false);

      int country = countryGroup.getSelectedIndex();
      SpeedAlert.setSelectedCountry(country, true);
      app.locationStore.saveCid(country);

      // The region and country lists are stored only here; the next start reads them back.
      warningsGroup.getSelectedFlags(SpeedAlert.countrySelected);
      // Runs only after getSelectedFlags has written the user's ticks into countrySelected, so the
      // regions and countries saved next follow the current choice.
      SpeedAlert.updateCountrySelection();
      app.locationStore.saveRecords(SpeedAlert.regions, SpeedAlert.countries);

      app.display.setCurrent(new ConnectForm(app, false, false));
    }
  }
}

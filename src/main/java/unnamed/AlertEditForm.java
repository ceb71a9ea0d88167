/*
 * Shows one LCDUI form in either a message (view) mode or a warning-editing mode, and turns the
 * edit into a report request sent through the midlet. The first constructor builds a view-only
 * screen from a title and message, and the second fills two popup choice groups from SpeedAlert's
 * region and speed lists and preselects them from a GeoInfo entry or a speed threshold. buildItems
 * lays out items for the current mode, and commandAction submits the request, sets the shared
 * SpeedAlert.reportPending flag and rebuilds the form in view mode, where that flag replaces the
 * content with a pending notice.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import speedalert.SpeedAlert;

/**
 * A form for displaying feedback messages and/or creating/updating a warning
 * Form items: 
 * typeChoice: A ChoiceGroup of warning types 
 * limitChoice: A ChoiceGroup of speed limits 
 * nameField: A TextField for entering a warning name
 */
public final class AlertEditForm extends Form implements CommandListener {
    private SpeedAlert midlet;
    
    private ChoiceGroup typeChoice;
    private ChoiceGroup limitChoice;
    private boolean viewMode;
    private boolean showDetails;
    private int mode;
    private GeoInfo entry;
    private double threshold;
    private String selectedLimit;
    private double latitude;
    private double longitude;
    private double direction;
    private Command saveCommand;
    private Command backCommand;
    private TextField nameField;
    private String titleLabel;
    private String detailText;
    private int typeIndex;
    private int limitIndex;
    private int selectedType;

    /**
     * Message constructor: it leaves typeChoice and limitChoice null, and buildItems and
     * commandAction read them only outside view mode or after the pending check.
     */
    public AlertEditForm(SpeedAlert midlet, String title, boolean showDetails, String messageTitle, String msg) {
        super(title);
        saveCommand = new Command(Strings.okLabel[SpeedAlert.langIndex], Command.OK, 0);
        backCommand = new Command(Strings.cancelLabel[SpeedAlert.langIndex], Command.CANCEL, 1);
        nameField = new TextField(Strings.nameLabel[SpeedAlert.langIndex], "", 40, TextField.INITIAL_CAPS_WORD);
        this.midlet = midlet;
        this.showDetails = showDetails;
        titleLabel = messageTitle;
        detailText = msg;
        viewMode = true;
        buildItems();
    }
    
    /**
     * deleteAll removes items but not commands, so commands added by an earlier build stay on the
     * form; this is why the pending branch removes saveCommand explicitly.
     */
    private void reset() {
        deleteAll();
        buildItems();
    }
    
    private void buildItems() {
        setCommandListener(this);
        if (viewMode) {
            // While a report is pending, only the notice and the cancel command remain, whatever
            // mode the form was built for.
            if (SpeedAlert.reportPending) { 
                append(new StringItem("", Strings.pendingMessage[SpeedAlert.langIndex]));
                removeCommand(saveCommand);
                addCommand(backCommand);
                return;
            }
            
            if (showDetails) { 
                // Both strings must be non-empty; otherwise nothing is appended and the form shows
                // only the OK command.
                if (titleLabel != null && titleLabel.length() > 0 && 
                        detailText != null && detailText.length() > 0) {
                    append(new StringItem(titleLabel, "")); 
                    append(new Spacer(1, 4));
                    append(new StringItem("", detailText)); 
                }
            } else { 
                append(new StringItem("", Strings.noDetailsMessage[SpeedAlert.langIndex]));
            }
            addCommand(saveCommand);
            return;
        } else {  
            // <---- Edit mode ----> 
            append(new StringItem("", Strings.routePrefix[SpeedAlert.langIndex] + " " + SpeedAlert.lastPositionText));

			// Update mode shows the region and limit that selectCurrent chose as read-only text
			// instead of the choice groups; commandAction still reads the selections of these
			// unappended groups.
			if (mode == 2) { // warning update mode
			    append(new StringItem(Strings.regionLabel[SpeedAlert.langIndex], 
			            typeChoice.getString(typeChoice.getSelectedIndex()))); 
			    append(new StringItem(Strings.speedLimitLabel[SpeedAlert.langIndex], 
			            limitChoice.getString(limitChoice.getSelectedIndex()))); 
			    
			    append(nameField); 
			    append(new StringItem(Strings.updateNoteLabel[SpeedAlert.langIndex], 
			            Strings.updateNoteText[SpeedAlert.langIndex]));
			} else {  
			    append(typeChoice);
			    append(limitChoice);
			    append(nameField);
			}

        }
        addCommand(saveCommand);
        addCommand(backCommand);
    }
    
    public final void commandAction(Command c, Displayable d) {
        // OK in view mode just moves on; in edit mode it reads the selections, flips the shared
        // flags, submits, and rebuilds as view.
        if (c == saveCommand) {
            if (viewMode && !SpeedAlert.reportPending) {
                // <--- View mode or welcome ----->
                midlet.showNextScreen();
                return;
            }
            
            // <----  Edit mode ---->
            limitIndex = limitChoice.getSelectedIndex();
            selectedLimit = limitChoice.getString(limitIndex);
            
            typeIndex = typeChoice.getSelectedIndex();
            // The region id is looked up from the displayed region name, not from the list index.
            selectedType = SpeedAlert.findRegionId(typeChoice.getString(typeIndex));
            // reportPending makes the rebuilt form show the pending notice; toggleFlag alternates on
            // every submission and travels with the request.
            SpeedAlert.reportPending = true;
            
            SpeedAlert.toggleFlag = (!SpeedAlert.toggleFlag);
            // Reports on an existing entry send its id and stored position. Mode 2 with a null
            // entry falls to the else branch, sending id -1 and the position passed to the
            // constructor.
            if ((mode == 1 || mode == 2) && entry != null) {
	            midlet.submitRequest(ServerMessenger.repWarnRequest(mode, entry.id, 
	                    entry.latitude, entry.longitude, entry.direction,
	                        selectedType, selectedLimit, nameField.getString(), SpeedAlert.languageCode, 
	                        SpeedAlert.appVersion, SpeedAlert.licenseCode, SpeedAlert.installId), 
	                        4,
	                        false,
	                        SpeedAlert.toggleFlag);
            } else { // mode is new warning
	            midlet.submitRequest(ServerMessenger.repWarnRequest(mode, 
	                    -1, latitude, longitude, direction, selectedType, selectedLimit, nameField.getString(),
	                    SpeedAlert.languageCode, 
	                    SpeedAlert.appVersion, SpeedAlert.licenseCode, SpeedAlert.installId), 
	                    4,
	                    false,
	                    SpeedAlert.toggleFlag);
            } 
            // Rebuilding in view mode with reportPending set leaves only the pending notice and the
            // back command, so OK cannot submit the request again.
            viewMode = true;
            reset();  // Changes to View mode
        } else if (c == backCommand) {
            midlet.showNextScreen();
        }
    }
    
    /**
     * Edit constructor: it builds both choice groups before buildItems runs, so every edit-mode
     * branch can read them.
     */
    public AlertEditForm(SpeedAlert midlet, String title, GeoInfo geo, double threshold, double lat,
            double lng, double direction, int mode) {
        super(title);
        saveCommand = new Command(Strings.okLabel[SpeedAlert.langIndex], Command.OK, 0);
        backCommand = new Command(Strings.cancelLabel[SpeedAlert.langIndex], Command.CANCEL, 1);

        nameField = new TextField(Strings.nameLabel[SpeedAlert.langIndex], "", 40, TextField.INITIAL_CAPS_WORD);
                
        this.midlet = midlet;
        typeChoice = new ChoiceGroup(Strings.regionLabel[SpeedAlert.langIndex], 
                ChoiceGroup.POPUP, SpeedAlert.regionNames, null);
        
        limitChoice = new ChoiceGroup(Strings.speedLimitLabel[SpeedAlert.langIndex], 
                ChoiceGroup.POPUP, SpeedAlert.speedValues, null);
        
        limitChoice.setSelectedIndex(3, true); // set default in case of no speed area
        typeIndex = SpeedAlert.mkIndex;
        typeChoice.setSelectedIndex(typeIndex, true);// set default to the home region
        
        this.mode = mode;
        this.entry = geo;
        this.threshold = threshold;
        
        this.latitude = lat;
        this.longitude = lng;
        this.direction = direction;
        viewMode = false;
        
        // When mode is 2, geo must be non-null, because selectCurrent reads its typeId and
        // speedLimit. New warnings preselect the limit from threshold instead.
        if ((geo != null && this.mode == 1) || this.mode == 2) { 
            selectCurrent(geo); 
        } else {
            limitChoice = selectChoice(limitChoice, threshold);
        }
        // On platforms whose platformInfo contains one of these substrings, cancel is recreated
        // with type OK. This happens before buildItems, so the command added to the form is the
        // same object that commandAction compares against.
        if (SpeedAlert.platformInfo != null) { 
            if (SpeedAlert.platformInfo.indexOf("M600") >= 0 ||
                    SpeedAlert.platformInfo.indexOf("P990") >= 0 ||
                    SpeedAlert.platformInfo.indexOf("P1") >= 0 ||
                    SpeedAlert.platformInfo.indexOf("W950") >= 0 ||
                    SpeedAlert.platformInfo.indexOf("W960") >= 0) {
                backCommand = new Command(Strings.cancelLabel[SpeedAlert.langIndex], Command.OK, 1);
            }
        }
        buildItems();
    }
    
    /**
     * Picks the region whose name equals the entry's region code; if several match, the last one
     * wins, and if none match, the home region set by the constructor stays selected.
     */
    private void selectCurrent(GeoInfo entry) {       
        int idx = -1;
        String areaCategory = SpeedAlert.getRegionCode(entry.typeId);
        for (int i = 0; i < typeChoice.size(); i++) {
            if (typeChoice.getString(i).equals(areaCategory)) {
                idx = i;
            }
        }
        
        if (idx != -1) {
            typeChoice.setSelectedIndex(idx, true);
        }
        limitChoice = selectChoice(limitChoice, entry.speedLimit);        
    }

    /**
     * Rounds the limit down to a multiple of ten and selects the matching entry, falling back to
     * index 0. Example: 57.5 gives (int)5.75 = 5, then "50"; 25 goes straight to index 0; a value
     * with no matching string also gives index 0.
     */
    private static ChoiceGroup selectChoice(ChoiceGroup choice, double geoLimit) {
        if (geoLimit < 30) { 
            choice.setSelectedIndex(0, true);
        } else { 
            String limitText = ((int) (geoLimit / 10) * 10) + "";
            boolean found = false;
            for (int i = 0; i < SpeedAlert.speedValues.length; i++) {
                if (SpeedAlert.speedValues[i].equals(limitText)) {
                    choice.setSelectedIndex(i, true);
                    found = true;
                }
            }
            if (!found) {
                choice.setSelectedIndex(0, true);
            }
        }
        return choice;
    }

}

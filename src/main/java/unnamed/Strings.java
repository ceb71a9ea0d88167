/*
 * Holds the user-visible texts as public two-entry arrays, and a caller picks the wording by
 * indexing with SpeedAlert.langIndex, as InputScreen and SpeedDialog do when they build their
 * commands and items. languageIndex turns a locale's language code into that index. The arrays are
 * grouped by screen or feature, and several pairs repeat the same words under different names.
 * Nothing here is computed at run time beyond that one lookup.
 */
package unnamed;

/**
 * The application's string table: each entry holds one text per language, indexed by SpeedAlert.langIndex
 * (0 German, 1 English).
 */
public class Strings {
	/** Maps a locale's language code to the index of its texts: German for "de", English otherwise. */
	public static int languageIndex(String language) {
		// Only the exact lower-case code "de" gives 0; "en", "fr", "DE" and null all give 1,
		// because equals on the literal returns false for null instead of throwing.
		return "de".equals(language) ? 0 : 1;
	}

	// Commands and common labels
	public static final String[] okLabel = { "OK", "OK" };
	public static final String[] yesLabel = { "Ja", "Yes" };
	public static final String[] noLabel = { "Nein", "No" };
	/**
	 * backLabel is the caption of InputScreen's Back command, which that screen adds only when it
	 * was opened from the menu.
	 */
	public static final String[] backLabel = { "Zurück", "Back" };
	/**
	 * cancelLabel labels SpeedDialog's Cancel command; showLoaded removes that command once the
	 * load ends and adds the okLabel command in its place.
	 */
	public static final String[] cancelLabel = { "Abbrechen", "Cancel" };
	/**
	 * The German entries contain non-ASCII letters such as ü and ß, so the source has to be
	 * compiled with the encoding it is saved in.
	 */
	public static final String[] closeLabel = { "Schließen", "Close" };
	public static final String[] openLabel = { "Öffnen", "Open" };
	public static final String[] selectLabel = { "Wählen", "Select" };
	public static final String[] refreshLabel = { "Neu suchen", "Search again" };
	public static final String[] nameLabel = { "Name", "Name" };
	public static final String[] infoTitle = { "Info", "Info" };
	public static final String[] noticeTitle = { "Hinweis", "Notice" };
	public static final String[] errorTitle = { "Fehler", "Error" };
	/**
	 * alertTitle and errorTitle hold the same texts in both languages but are separate entries, so
	 * either can be reworded without touching the other.
	 */
	public static final String[] alertTitle = { "Fehler", "Error" };

	// Main menu and report submenu (the menu tells its entries apart by these texts)
	public static final String[] mainMenuTitle = { "Hauptmenü", "Main menu" };
	public static final String[] reportLabel = { "Melden", "Report" };
	public static final String[] muteLabel = { "Ton aus", "Mute" };
	public static final String[] unmuteLabel = { "Ton an", "Unmute" };
	public static final String[] updateLabel = { "Aktualisieren", "Update" };
	public static final String[] browseLabel = { "Web", "Browse" };
	public static final String[] messagesLabel = { "Nachrichten", "Messages" };
	public static final String[] inputLabel = { "Eingabe", "Input" };
	/**
	 * exitLabel serves twice in InputScreen: as the label of its Exit command and as the title of
	 * the confirmation alert that command raises.
	 */
	public static final String[] exitLabel = { "Beenden", "Exit" };
	/**
	 * exitQuestion is the text of that alert; exitAlertTitle and exitAlertText below hold the same
	 * words under their own names.
	 */
	public static final String[] exitQuestion = { "Programm beenden?", "Exit the program?" };
	public static final String[] newCameraLabel = { "Neuer Blitzer", "New camera" };
	public static final String[] changeCameraLabel = { "Blitzer ändern", "Change camera" };
	public static final String[] removeCameraLabel = { "Blitzer entfernen", "Remove camera" };
	public static final String[] trialText = { "In der Testversion können keine Blitzer gemeldet werden.",
			"Cameras cannot be reported in the trial version." };
	public static final String[] registerText = { "Zum Melden bitte zuerst in der Community registrieren.",
			"Please register with the community before reporting." };
	public static final String[] reportUnavailableText = { "Melden geht erst mit einer GPS-Position.",
			"Reporting needs a GPS position." };

	// Start-up, licence and registration
	public static final String[] startupErrorText = { "Das Programm ist gesperrt.", "The program is locked." };
	public static final String[] licenseTitle = { "Lizenz", "Licence" };
	/**
	 * licenseLabel captions the StringItem that InputScreen places above its key field, with the
	 * screen's text argument as that item's content.
	 */
	public static final String[] licenseLabel = { "Lizenzschlüssel", "Licence key" };
	/**
	 * licenseText names both ways forward, a key or the trial; trialLabel below holds the label
	 * for the second choice.
	 */
	public static final String[] licenseText = { "Bitte den Lizenzschlüssel eingeben oder die Testversion wählen.",
			"Please enter the licence key or choose the trial." };
	public static final String[] trialLabel = { "Testen", "Trial" };
	public static final String[] exitAlertTitle = { "Beenden", "Exit" };
	public static final String[] exitAlertText = { "Programm beenden?", "Exit the program?" };
	public static final String[] registrationText = { "Registrierung", "Registration" };
	public static final String[] statusLabel = { "Status:", "Status:" };
	/**
	 * speedLabel starts with a lower-case letter in English, unlike the German, which capitalises
	 * the noun.
	 */
	public static final String[] speedLabel = { "Blitzerwarner", "speed camera warner" };
	public static final String[] stillLoadingText = { "Bitte warten, die Registrierung läuft ...",
			"Please wait, registering ..." };
	public static final String[] trialNote = { "Registriert. Die Testversion läuft 5 Tage.",
			"Registered. The trial runs for 5 days." };
	public static final String[] fullNote = { "Registriert. Die Vollversion ist freigeschaltet.",
			"Registered. The full version is enabled." };
	public static final String[] confirmTitle = { "Beenden", "Exit" };
	public static final String[] confirmText = { "Registrierung abbrechen und beenden?",
			"Cancel the registration and exit?" };
	public static final String[] noMessagesText = { "Keine Nachrichten.", "No messages." };
	public static final String[] trialTitle = { "Testversion abgelaufen", "Trial ended" };
	/**
	 * trialButton repeats licenseTitle's texts but is a separate entry from that title.
	 */
	public static final String[] trialButton = { "Lizenz", "Licence" };
	public static final String[] tokenLabel = { "Kennung", "Token" };

	// Warning types (default list before the server sends its own)
	public static final String[] firstRegionLabel = { "Fixe Blitzer", "Fixed cameras" };
	public static final String[] secondRegionLabel = { "Rotlichtblitzer", "Red-light cameras" };
	public static final String[] thirdRegionLabel = { "Abstandskontrollen", "Distance checks" };
	public static final String[] fourthRegionLabel = { "Abschnittskontrollen", "Section controls" };
	public static final String[] fifthRegionLabel = { "Mobile Blitzer", "Mobile cameras" };
	public static final String[] sixthRegionLabel = { "Nutzermeldungen", "User reports" };

	// Data check periods, indexed by SpeedAlert.checkPeriodType
	public static final String[] firstFormTitle = { "Nie", "Never" };
	public static final String[] secondFormTitle = { "Alle 30 Tage", "Every 30 days" };
	public static final String[] thirdFormTitle = { "Alle 7 Tage", "Every 7 days" };
	public static final String[] fourthFormTitle = { "Bei jedem Start", "On every start" };
	public static final String[] fifthFormTitle = { "Alle 15 Minuten", "Every 15 minutes" };

	// Download titles
	public static final String[] loadingTitle = { "Laden", "Loading" };
	public static final String[] updateTitle = { "Aktualisierung", "Update" };
	public static final String[] downloadTitle = { "Download", "Download" };

	// Camera report form
	public static final String[] regionLabel = { "Typ", "Type" };
	public static final String[] speedLimitLabel = { "Tempolimit", "Speed limit" };
	public static final String[] routePrefix = { "Straße:", "Road:" };
	/**
	 * pendingMessage ends with a space and an ellipsis, as do searchingLabel and stillLoadingText.
	 */
	public static final String[] pendingMessage = { "Meldung wird gesendet ...", "Sending the report ..." };
	public static final String[] noDetailsMessage = { "Keine Details.", "No details." };
	public static final String[] updateNoteLabel = { "Hinweis", "Note" };
	public static final String[] updateNoteText = { "Typ und Tempolimit bleiben unverändert.",
			"Type and speed limit stay unchanged." };

	// GPS receiver
	public static final String[] searchingLabel = { "Suche Geräte ...", "Searching for devices ..." };
	public static final String[] noDevicesLabel = { "Keine Geräte gefunden.", "No devices found." };
	public static final String[] internalGpsLabel = { "Internes GPS", "Internal GPS" };
	public static final String[] serialGpsLabel = { "Serielles GPS", "Serial GPS" };
	public static final String[] securityAlertTitle = { "Kein Zugriff", "Access denied" };
	public static final String[] securityAlertText = { "Der Zugriff auf den GPS-Empfänger wurde nicht erlaubt.",
			"Access to the GPS receiver was not allowed." };

	// Server errors (errorPrefix and parseErrorPrefix are followed by a space, responseMessage is not)
	public static final String[] errorPrefix = { "Fehler:", "Error:" };
	public static final String[] parseErrorPrefix = { "Fehler:", "Error:" };
	public static final String[] notFoundMessage = { "Verbindung nicht gefunden.", "Connection not found." };
	public static final String[] connectionMessage = { "Keine Verbindung zum Server.", "No connection to the server." };
	public static final String[] securityMessage = { "Netzzugriff nicht erlaubt.", "Network access not allowed." };
	public static final String[] responseMessage = { "Serverfehler: ", "Server error: " };
	public static final String[] abortedMessage = { "Zeitüberschreitung, Anfrage abgebrochen.", "Timed out, request aborted." };
	public static final String[] genericError = { "Unbekannter Fehler.", "Unknown error." };

	// Speed screen: status row labels in SpeedScreen's row order, then values, units and footer
	public static final String[] distanceLabel = { "Strecke", "Distance" };
	public static final String[] averageSpeedLabel = { "Durchschnitt", "Average speed" };
	public static final String[] durationLabel = { "Fahrzeit", "Driving time" };
	public static final String[] maxSpeedLabel = { "Höchstgeschwindigkeit", "Top speed" };
	public static final String[] modeLabel = { "Modus", "Mode" };
	public static final String[] infoLabel = { "Info", "Info" };
	public static final String[] checkPeriodLabel = { "Datenabgleich", "Data check" };
	public static final String[] cameraLabel = { "Blitzer", "Cameras" };
	public static final String[] positionLabel = { "Position", "Position" };
	public static final String[] satellitesLabel = { "Satelliten", "Satellites" };
	public static final String[] spareLabel = { "Reserve", "Spare" };
	public static final String[] nearestCameraLabel = { "Nächster Blitzer", "Nearest camera" };
	public static final String[] modeActiveText = { "Deutschland-Modus aktiv", "Germany mode active" };
	public static final String[] loadingText = { "Lade Daten", "Loading data" };
	/**
	 * loadingValue and loadingValueSuffix are the two halves of one phrase, "Bitte warten" or
	 * "Please wait", kept as separate entries.
	 */
	public static final String[] loadingValue = { "Bitte", "Please" };
	public static final String[] loadingValueSuffix = { "warten", "wait" };
	public static final String[] footerText = { "Menü", "Menu" };
	/**
	 * percentUnit and the metric units read the same in both languages but still keep one entry
	 * per language, so indexing by langIndex works the same for every array.
	 */
	public static final String[] percentUnit = { "%", "%" };
	/**
	 * hoursUnit and minutesUnit differ by language: the German texts are abbreviations ending in a
	 * period.
	 */
	public static final String[] hoursUnit = { "Std.", "h" };
	public static final String[] minutesUnit = { "Min.", "min" };
	public static final String[] metricSpeedUnit = { "km/h", "km/h" };
	public static final String[] metricDistanceUnit = { "m", "m" };
	public static final String[] metricNearestUnit = { "km", "km" };
	public static final String[] imperialSpeedUnit = { "mph", "mph" };
	public static final String[] imperialDistanceUnit = { "mi", "mi" };

	// First-start wizard: settings (UnitsForm), GPS receiver (ConnectForm), download (SpeedDialog)
	public static final String[] settingsTitle = { "Einstellungen", "Settings" };
	public static final String[] nextLabel = { "Weiter", "Next" };
	public static final String[] unitsLabel = { "Einheiten", "Units" };
	public static final String[] countryLabel = { "Land", "Country" };
	public static final String[] warningsLabel = { "Warnen vor", "Warn of" };
	/**
	 * searchLabel and finishLabel are the two ways forward that gpsText describes.
	 */
	public static final String[] searchLabel = { "Suchen", "Search" };
	public static final String[] finishLabel = { "Fertig", "Finish" };
	public static final String[] gpsText = { "Bluetooth-GPS-Empfänger suchen oder ohne GPS fertigstellen.",
			"Search for a Bluetooth GPS receiver, or finish without one." };
	public static final String[] gpsDeviceLabel = { "GPS-Empfänger", "GPS receiver" };
	public static final String[] noServiceText = { "Das Gerät bietet keinen seriellen Dienst an.",
			"The device offers no serial port service." };
	/**
	 * bluetoothErrorText ends in a colon with no trailing space, so any text joined after it needs
	 * its own separator.
	 */
	public static final String[] bluetoothErrorText = { "Bluetooth ist nicht verfügbar:", "Bluetooth is not available:" };
	/**
	 * SpeedDialog.showLoaded writes the location count, a space, then this text: a count of 250 in
	 * English gives "250 locations loaded."
	 */
	public static final String[] locationsText = { "Standorte geladen.", "locations loaded." };
}

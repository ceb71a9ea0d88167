/*
 * Drives a MIDlet built around a map screen (SpeedScreen) drawn on an AlertCanvas. startApp shows
 * a splash and reads JAD properties and the locale, then continueStartup chooses between the
 * license form, trial handling, a forced data update and the map. Server requests go through
 * ServerRequest on a short-lived thread, with a ServerMessenger registered as its listener. A
 * stack of PopupBox menus can be painted over the canvas, and a worker thread repaints it while
 * stackMode is set. Most state is held in public static fields shared with the other classes, and
 * each alert keeps its action, tag and return screen in statics that commandAction reads.
 */
package speedalert;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.AlertCanvas;
import unnamed.AlertEditForm;
import unnamed.AppConfig;
import unnamed.Bounds;
import unnamed.BluetoothPicker;
import unnamed.CameraList;
import unnamed.GeoInfo;
import unnamed.InputScreen;
import unnamed.LicenseForm;
import unnamed.ListMenu;
import unnamed.LocationStore;
import unnamed.MessageForm;
import unnamed.PopupBox;
import unnamed.Record;
import unnamed.ServerMessenger;
import unnamed.ServerRequest;
import unnamed.SpeedDialog;
import unnamed.SpeedScreen;
import unnamed.Strings;

public class SpeedAlert extends MIDlet implements Runnable, CommandListener {
	/**
	 * Set by the constructor and cleared by exitApp. A second exitApp call therefore hits null and
	 * takes the catch path instead.
	 */
	private static SpeedAlert instance = null;
	public static String appVersion;
	public SpeedScreen mapScreen = null;
	public AlertEditForm editForm = null;
	private boolean upgradeNeeded = false;
	private Image splashImage;
	/**
	 * Replaced by the SA-Serverurl property in readSettings when that property is present and
	 * non-empty.
	 */
	public ServerRequest httpClient = new ServerRequest(this,
			"http://speed-eu-prod-1.services.example/SpeedAlertServer/speedalertserver");
	private Thread requestThread;
	public ServerMessenger serverMessenger = null;
	/**
	 * Flipped before each registration or full/update data request. submitSpeedQuery acts only
	 * when the caller passes the current value, so calls carrying the value from before a later
	 * flip are dropped.
	 */
	public static boolean toggleFlag = true;
	public LocationStore locationStore = new LocationStore(this);
	public static int flagOff = 0;
	public static int flagOn = 1;
	public static String serviceUrl = "http://services-1-eu.services.example";
	public static String serviceParams = "s=eu&c=wf-speedcam";
	public static String extensionUrl = "http://wap.example/extension.php";
	public static String registrationUrl = "http://speed-eu-prod-1.services.example/SpeedAlertServer/comreg.jsp";
	public static MessageForm messageScreen;
	private static Command okCommand;
	private static Command backCommand;
	private static Command cancelCommand;
	private static Command browserCommand;
	private static Command closeCommand;
	public static AlertCanvas mapView = null;
	public static int canvasHeight;
	public static int canvasWidth = 0;
	public static boolean largeScreen = false;
	/**
	 * Guarded by synchronizing on the Vector itself, because the repaint thread and key handling
	 * both read it. Index 0 is the bottom box.
	 */
	public static Vector screenStack;
	public boolean stackMode = false;
	public boolean pausedFlag = false;
	/**
	 * The alert fields hold one alert at a time. Each showAlert call overwrites the action, tag
	 * and return screen of the previous alert.
	 */
	public static Alert alertDialog = null;
	public static String alertAction;
	public static String alertTag = null;
	public static Displayable returnScreen = null;
	private static GeoInfo selectedCamera;
	public static String layoutSize;
	public boolean waitingForLoad;
	public boolean needsFirstDraw;
	/**
	 * Absolute time in milliseconds, computed in startApp as the start time plus splashDelayMs.
	 */
	public static long splashDeadline;
	public static long splashDelayMs = 4000L;
	public static int satBarGapPx = 5;
	public static int headerGapPx = 2;
	private Thread workerThread;
	/**
	 * Volatile because stopLoop is called from another thread and run must see the change on its
	 * next pass.
	 */
	private volatile boolean running;
	private boolean hasDelay;
	/**
	 * Sleep time in ms for run. A value of zero or less makes hasDelay false, and run then sleeps
	 * 300 ms.
	 */
	private int delay;
	/**
	 * Game actions that act as select and back in stacked menus, fixed to LEFT and RIGHT in
	 * startApp.
	 */
	private int selectAction;
	private int backAction;
	private Displayable pausedScreen;
	public Display display;
	public static boolean networkEnabled;
	public static boolean gzipEnabled;
	/**
	 * Earliest time at which refreshSpeedData accepts a call that is not forced. Each accepted
	 * call moves it refreshIntervalMs ahead.
	 */
	public static long nextAllowedTime = 0L;
	public static long refreshIntervalMs = 4000L;
	public static boolean stillLoading;
	public static boolean skipRefresh;
	public static boolean errorState;
	public static boolean licenseError;
	public static boolean upgradeFlag;
	public static boolean loadingFlag;
	public static boolean exitFlag;
	public static boolean reportPending;
	public static boolean dlFlag;
	public static boolean noticePending;
	public static String sessionId = null;
	/**
	 * Index 0 is the notice text and index 1 a URL for the browser alert. Index 2 is the mode
	 * passed to sendRequestOrFallback when that URL is opened.
	 */
	public static String[] resultUrls = new String[3];
	public static boolean pendingLoad;
	public static boolean splashDone;
	public static String lastCheckDate;
	public static String lastCamDate;
	public static String errorText;
	public static int gpsStatus = -1;
	public static Vector updateList;
	public SpeedDialog progressScreen;
	public static String[] buttonLabels;
	public static boolean[] countrySelected;
	public static String[] countryNames;
	public static boolean communityRegistered;
	public static boolean allSelected;
	public static boolean trialMode;
	public static boolean overrideMode;
	public static int selectedCountry;
	public static int pendingCountry;
	public static int cameraCount;
	public static int savedCount;
	public static int checkPeriodType;
	public static int langIndex;
	public static int mkIndex;
	public static int urIndex;
	public static String[] checkPeriodNames;
	public static Vector regions;
	public static Vector countries;
	public static String lastTimestamp;
	public static int startCount;
	public static String licenseCode;
	public static String installId;
	public static String deviceToken;
	public static String infoText;
	public static String countryCode;
	public static String languageCode;
	public static String platformInfo;
	public static String[] commandLabels;
	public static String[] speedValues;
	public static String[] regionNames;
	public boolean licensed;
	public boolean exitPending;
	public String gpsUrl;
	public String gpsName;
	public boolean internalGpsAvailable = false;
	public boolean commAvailable = false;
	public static boolean gpsSourcePending;
	public static int lastSpeed;
	public static double lastLatitude;
	public static double lastLongitude;
	public static double lastCourse;
	public static String lastPositionText;
	public static boolean positionKnown;
	public static boolean loadingLocations;
	public static double maxSpeed;
	public static CameraList currentCamera;
	public static String loadPercent;
	public static boolean splashDismissed;
	public static double baseSpeed;
	public static double areaInset;
	public static double hitRadius;
	public static double angleMargin;
	public static double maxZoomSpeed;
	public static double minSpeed;
	public static int minSpeedStep;
	public static int maxSpeedStep;
	public static double speedFactor;
	public static double reachSeconds;
	public static double currentSpeed;
	public static double searchRadius;
	public static double minLonDelta;
	public static double lowSpeedBound;
	public static double midSpeedBound;
	public static double highSpeedBound;
	public static double upperMidBound;
	public static double centerSpeed;
	public static double rangeLow;
	public static double rangeSpan;
	public static double speedSpan;
	public static double sectorHalfAngle;
	public static double speedDelta;
	public static double directionTolerance;
	public static long shortDelay;
	public static long longDelay;
	public static double areaLimit;
	public static int tickCount;
	public static int topSpeed;
	public static int gridSize;
	public static int defaultSpeed;
	public static boolean muted;

	static {
		// Only the first five of the six flags start true, and loadRegions later replaces the
		// array. The derived values are worked out once here: hitRadius is 50 times the constant,
		// searchRadius is 5 times it, and minLonDelta is that divided by 80.
		boolean[] selected = new boolean[6];
		selected[0] = true;
		selected[1] = true;
		selected[2] = true;
		selected[3] = true;
		selected[4] = true;
		countrySelected = selected;
		countryNames = new String[] { "Austria", "Europe" };
		selectedCountry = 0;
		cameraCount = 0;
		savedCount = 0;
		checkPeriodType = 2;
		regions = null;
		countries = null;
		speedValues = new String[] { "?", "30", "40", "50", "60", "70", "80", "90", "100", "110", "120", "130" };
		gpsSourcePending = false;
		lastSpeed = -1;
		maxSpeed = 130.0D;
		loadPercent = "";
		baseSpeed = 50.0D;
		areaInset = 0.04491576420597608D;
		hitRadius = baseSpeed * 0.008983152841195215D;
		angleMargin = 0.5D;
		maxZoomSpeed = 80.0D;
		minSpeed = 3.0D;
		minSpeedStep = 1;
		maxSpeedStep = 5;
		speedFactor = 0.34D;
		reachSeconds = 7.0D;
		currentSpeed = 5.0D;
		searchRadius = currentSpeed * 0.008983152841195215D;
		minLonDelta = 0.008983152841195215D * currentSpeed / maxZoomSpeed;
		lowSpeedBound = 30.0D;
		midSpeedBound = 35.0D;
		highSpeedBound = 130.0D;
		upperMidBound = 45.0D;
		centerSpeed = 45.0D;
		rangeLow = 25.0D;
		// These spans are 105, 15 and 10. setSectorAngles divides by rangeSpan, so it must stay
		// non-zero.
		rangeSpan = highSpeedBound - rangeLow;
		speedSpan = upperMidBound - lowSpeedBound;
		// sectorHalfAngle 45 and directionTolerance 35 hold only until setSectorAngles first runs.
		// That method gives 45 and 45 at offset 0.
		sectorHalfAngle = 45.0D;
		speedDelta = centerSpeed - midSpeedBound;
		directionTolerance = 35.0D;
		shortDelay = 2000L;
		longDelay = 15000L;
		areaLimit = 400000.0D;
		tickCount = 10;
		topSpeed = 130;
		gridSize = 8;
		defaultSpeed = 50;
	}

	public SpeedAlert() {
		// The static reference is what exitApp uses to destroy the instance.
		instance = this;
		pausedFlag = false;
	}

	public void startApp() {
		// A resume after pauseApp restarts the map threads without restarting them fresh and shows
		// the screen saved at pause time. It skips all of the setup below.
		if (pausedFlag) {
			pausedFlag = false;
			mapScreen.startThreads(false);
			display.setCurrent(pausedScreen);
			return;
		}
		// The platform string is later searched for device substrings and is sent with the
		// registration request.
		platformInfo = System.getProperty("microedition.platform") + "Profile/" +
				System.getProperty("microedition.profiles") + " Configuration/" +
				System.getProperty("microedition.configuration");
		loadSplash();
		serverMessenger = new ServerMessenger(this);
		httpClient.addListener(serverMessenger);
		mapView = new AlertCanvas(this);
		display = Display.getDisplay(this);
		// 200 lies outside any valid latitude or longitude.
		lastLatitude = 200.0D;
		lastLongitude = 200.0D;
		lastCourse = -1.0D;
		selectAction = Canvas.LEFT;
		backAction = Canvas.RIGHT;
		screenStack = new Vector();
		// With a locale such as "de-AT", the code gives language "de" and country "AT". A
		// two-letter locale throws on substring(3), which leaves language set and fills in only
		// the country. A null locale throws at once, so both defaults apply.
		try {
			String locale;
			languageCode = locale = System.getProperty("microedition.locale");
			languageCode = locale.substring(0, 2);
			countryCode = locale.substring(3);
		} catch (Exception e) {
			if ((languageCode == null) || (languageCode.length() == 0)) {
				languageCode = "de";
			}
			if ((countryCode == null) || (countryCode.length() == 0)) {
				countryCode = "AT";
			}
		}
		// langIndex must be set before readSettings, because the command and menu labels are built
		// from it there.
		langIndex = Strings.languageIndex(languageCode);
		// SpeedScreen builds its row labels in the language of this moment, when it is first used.
		if ((platformInfo.indexOf("6280") == -1) && (platformInfo.indexOf("6234") == -1)) {
			SpeedScreen.setFastRefresh(false);
		} else {
			SpeedScreen.setFastRefresh(true);
		}
		waitingForLoad = true;
		// The SpeedScreen is created before the first repaint, because paintScreen draws its
		// splash while needsFirstDraw is set.
		mapScreen = new SpeedScreen(this, mapView, splashImage);
		needsFirstDraw = true;
		mapView.repaint();
		display.setCurrent(mapView);
		splashDeadline = System.currentTimeMillis() + splashDelayMs;
		// readSettings runs while the splash is visible, so loading the location store counts
		// toward the splash time.
		readSettings();
		mapView.repaint();
		if (waitingForLoad) {
			// keep the splash screen up until the deadline has passed
			while (System.currentTimeMillis() < splashDeadline) {
			}
		}
		// Stops any loop left from an earlier thread before the new worker thread sets running
		// true again.
		stopLoop();
		workerThread = new Thread(this);
		workerThread.start();
		continueStartup();
	}

	public final void continueStartup() {
		// The checks run in a fixed order: the startup error, then the license, then trial expiry,
		// then the update schedule. Only the first one that matches acts.
		if (exitPending) {
			showAlert(Strings.startupErrorText[langIndex], Strings.errorTitle[langIndex], AlertType.ERROR, false, "exit",
					null, null);
		} else if (!licensed) {
			// A license code from the JAD is sent straight to the server. Without one the user is
			// asked for it.
			if ((licenseCode != null) && (licenseCode.length() > 0)) {
				sendRegistration();
			} else {
				display.setCurrent(new LicenseForm(this, Strings.licenseTitle[langIndex]));
			}
		} else if ((trialMode)
				&& ((startCount >= 5) || (millisSince(lastTimestamp) > 432000000L))) {
			overrideMode = true;
			sendSpeedCheck();
		} else {
			upgradeNeeded = false;
			// Period type 3 always updates. Type 1 updates after 2592000000 ms (30 days) and type
			// 2 after 604800000 ms (7 days). Any other type never updates. A missing lastCheckDate
			// gives 0 ms and so no update.
			if (checkPeriodType == 3) {
				upgradeNeeded = true;
			} else if (checkPeriodType == 1) {
				if (millisSince(lastCheckDate) > 2592000000L) {
					upgradeNeeded = true;
				}
			} else if ((checkPeriodType == 2) && (millisSince(lastCheckDate) > 604800000L)) {
				upgradeNeeded = true;
			}
			if (upgradeNeeded) {
				upgradeFlag = true;
				skipRefresh = false;
				showProgress();
			} else {
				showNextScreen();
			}
		}
	}

	private void loadSplash() {
		try {
			// A missing image leaves splashImage null, which is passed to SpeedScreen as it is.
			splashImage = Image.createImage("/icons/newsplash.png");
		} catch (Exception e) {
		}
	}

	private void readSettings() {
		// Startup defaults. Code that runs later clears these flags as loading and dialogs
		// progress.
		networkEnabled = true;
		gzipEnabled = true;
		allSelected = true;
		pendingLoad = true;
		stillLoading = true;
		skipRefresh = true;
		splashDone = true;
		splashDismissed = true;
		String str;
		try {
			appVersion = getAppProperty("MIDlet-Version");
		} catch (Exception e) {
			appVersion = "1.0";
		}
		try {
			// A missing property yields null rather than an exception, so licenseCode can be null
			// here. The trim below checks for that.
			licenseCode = getAppProperty("SA-Licencecode");
		} catch (Exception e) {
			licenseCode = "";
		}
		try {
			if (((str = getAppProperty("SA-Serverurl")) != null) &&
					(str.length() > 0)) {
				httpClient.url = str;
				// The registration page sits in the same directory as the server URL, so
				// "a/b/server" gives "a/b/comreg.jsp".
				registrationUrl = (str.substring(0, str.lastIndexOf('/') + 1) + "comreg.jsp");
			}
		} catch (Exception e) {
		}
		// The Yes command is stored in backCommand and the Back label in closeCommand.
		okCommand = new Command(Strings.okLabel[langIndex], Command.OK, 0);
		backCommand = new Command(Strings.yesLabel[langIndex], Command.OK, 0);
		cancelCommand = new Command(Strings.noLabel[langIndex], Command.EXIT, 1);
		browserCommand = new Command(Strings.openLabel[langIndex], Command.OK, 0);
		closeCommand = new Command(Strings.backLabel[langIndex], Command.EXIT, 1);
		// On platforms whose identifier contains one of these substrings, No and Back use type OK.
		// Priority 1 still keeps them after the positive command.
		if ((platformInfo != null) && ((platformInfo.indexOf("M600") >= 0) || (platformInfo.indexOf("P990") >= 0) ||
				(platformInfo.indexOf("P1") >= 0) || (platformInfo.indexOf("W950") >= 0) || (platformInfo
				.indexOf("W960") >= 0))) {
			cancelCommand = new Command(Strings.noLabel[langIndex], Command.OK, 1);
			closeCommand = new Command(Strings.backLabel[langIndex], Command.OK, 1);
		}
		buttonLabels = new String[7];
		buttonLabels[0] = Strings.firstRegionLabel[langIndex];
		buttonLabels[1] = Strings.firstRegionLabel[langIndex];
		buttonLabels[2] = Strings.secondRegionLabel[langIndex];
		buttonLabels[3] = Strings.thirdRegionLabel[langIndex];
		buttonLabels[4] = Strings.fourthRegionLabel[langIndex];
		buttonLabels[5] = Strings.fifthRegionLabel[langIndex];
		buttonLabels[6] = Strings.sixthRegionLabel[langIndex];
		checkPeriodNames = new String[5];
		checkPeriodNames[0] = Strings.firstFormTitle[langIndex];
		checkPeriodNames[1] = Strings.secondFormTitle[langIndex];
		checkPeriodNames[2] = Strings.thirdFormTitle[langIndex];
		checkPeriodNames[3] = Strings.fourthFormTitle[langIndex];
		checkPeriodNames[4] = Strings.fifthFormTitle[langIndex];
		commandLabels = new String[3];
		commandLabels[0] = Strings.newCameraLabel[langIndex];
		commandLabels[1] = Strings.changeCameraLabel[langIndex];
		commandLabels[2] = Strings.removeCameraLabel[langIndex];
		// The available size is read before load().
		gpsStatus = locationStore.getAvailableSize();
		locationStore.load();
		if (licenseCode != null) {
			// The code is trimmed in place, so later comparisons and request strings use the
			// trimmed value.
			if ((licenseCode = licenseCode.trim()).equals("TRIAL5DAYS")) {
				trialMode = true;
			}
		}
		if (!commAvailable) {
			commAvailable = BluetoothPicker.isCommAvailable();
		}
	}

	public void pauseApp() {
		// The current screen is saved so that startApp can restore it on resume.
		pausedFlag = true;
		pausedScreen = display.getCurrent();
		mapScreen.stopThreads();
	}

	public void destroyApp(boolean unconditional) {
		// Each shutdown step after closing the store has its own try, so a failure in one step
		// does not skip the rest.
		locationStore.closeAll();
		try {
			mapScreen.startGps();
		} catch (Exception e) {
		}
		try {
			mapScreen.stopThreads();
		} catch (Exception e) {
		}
		try {
			clearRequestThread();
		} catch (Exception e) {
		}
		try {
			stopLoop();
		} catch (Exception e) {
		}
	}

	public final void exitApp() {
		try {
			// When the static instance is already null, the NullPointerException is caught and
			// destroy runs on this object instead.
			instance.destroyApp(true);
			instance.notifyDestroyed();
			instance = null;
		} catch (Exception e) {
			destroyApp(true);
			notifyDestroyed();
		}
	}

	public final void handleKey(int keyCode, boolean repeated) {
		// The canvas maps the raw key code to a game action before dispatch.
		handleKeyEvent(keyCode, mapView.getGameAction(keyCode), repeated);
	}

	/**
	 * All keys are ignored until loading finishes. LEFT is selectAction and RIGHT backAction.
	 */
	public final void handleKeyEvent(int keyCode, int gameAction, boolean repeated) {
		// Keys go to the popup stack when stackMode is set, and to SpeedScreen otherwise. On
		// SpeedScreen a first press and a repeated key take different paths.
		if (!waitingForLoad) {
			if (stackMode) {
				// Key -6 on an empty stack opens the main menu. Position 1 on an empty stack is
				// appended, so the menu lands at index 0.
				if ((screenStack.size() == 0) && (keyCode == -6)) {
					pushScreen(buildMenu(0), 1);
				} else {
					PopupBox topBox;
					PopupBox lowerBox;
					synchronized (screenStack) {
						int topIndex = screenStack.size() - 1;
						topBox = (PopupBox) screenStack.elementAt(topIndex);
						if (topIndex > 0) {
							lowerBox = (PopupBox) screenStack.elementAt(topIndex - 1);
						} else {
							lowerBox = null;
						}
					}
					// UP and DOWN on a type 3 box that sits over a type 1 or type 4 box move the
					// lower box. All other keys go to the top box.
					if ((lowerBox != null) && ((lowerBox.boxType == 1) || (lowerBox.boxType == 4)) &&
							(topBox.boxType == 3) && ((gameAction == Canvas.UP) || (gameAction == Canvas.DOWN))) {
						lowerBox.onSelect(gameAction);
					} else {
						topBox.onSelect(gameAction);
					}
					if (topBox.boxType == 2) {
						// The back action, key -7 and key -4 with FIRE do not count as a
						// selection. They fall through to the back-label check below.
						if ((gameAction != backAction) && (keyCode != -7) && ((keyCode != -4) || (gameAction != Canvas.FIRE))) {
							if ((gameAction == Canvas.FIRE) || (keyCode == -5) || (gameAction == selectAction) ||
									(keyCode == -6) || (keyCode == -11) ||
									((keyCode == -1) && (gameAction == Canvas.FIRE))) {
								// Menu items are told apart by comparing the box title with the
								// localized label. A title therefore matches only in the current
								// langIndex.
								if (topBox.title.equals(Strings.reportLabel[langIndex])) {
									// Reporting needs a full license, community registration and a
									// known position, checked in that order. Only when all three
									// hold does the report submenu open at position 2.
									if ((licenseCode == null) || (licenseCode.equals("TRIAL5DAYS"))) {
										showAlert(Strings.trialText[langIndex], Strings.infoTitle[langIndex], AlertType.INFO,
												false, null, null, null);
										popScreen();
									} else if (!communityRegistered) {
										// Builds the registration URL from the selected country
										// record. The ternaries send 1 or 0 for each flag, and
										// mode "0" in resultUrls[2] sends the browser alert down
										// the in-app path.
										resultUrls[1] = (registrationUrl + "?iid=" + installId + "&rc=" + ((Record) countries
												.elementAt(selectedCountry)).code + "&cr=" +
												(((Record) countries.elementAt(selectedCountry)).region ? flagOn : flagOff) +
												"&ir=" + (communityRegistered ? flagOn : flagOff));
										resultUrls[2] = "0";
										showAlert(Strings.registerText[langIndex], Strings.infoTitle[langIndex], AlertType.INFO, true,
												"browser", null, null);
										popScreen();
									} else if (!positionKnown) {
										showAlert(Strings.reportUnavailableText[langIndex], Strings.infoTitle[langIndex],
												AlertType.INFO, false, null, null, null);
										popScreen();
									} else {
										pushScreen(buildMenu(1), 2);
									}
								} else if ((topBox.title.equals(Strings.muteLabel[langIndex]))
										|| (topBox.title.equals(Strings.unmuteLabel[langIndex]))) {
									muted = (!muted);
									try {
										SpeedScreen.volumeControl.setMute(muted);
									} catch (Exception e) {
									}
									popScreen();
								} else if (topBox.title.equals(Strings.updateLabel[langIndex])) {
									// dlFlag is set only around showProgress. It is cleared again
									// once the progress screen has been created.
									dlFlag = true;
									exitFlag = true;
									upgradeFlag = true;
									mapScreen.autoOffDeadline = 0L;
									skipRefresh = false;
									showProgress();
									popScreen();
									dlFlag = false;
								} else if (topBox.title.equals(Strings.browseLabel[langIndex])) {
									sendBrowseRequest();
									popScreen();
								} else if (topBox.title.equals(Strings.messagesLabel[langIndex])) {
									upgradeFlag = false;
									display.setCurrent(new MessageForm(this, Strings.messagesLabel[langIndex]));
									popScreen();
								} else if (topBox.title.equals(Strings.inputLabel[langIndex])) {
									showUpdateScreen();
									popScreen();
								} else if (topBox.title.equals(Strings.exitLabel[langIndex])) {
									popScreen();
									showAlert(Strings.exitQuestion[langIndex], Strings.exitLabel[langIndex],
											AlertType.CONFIRMATION, true, "exit", null, null);
								} else if (topBox.title.equals(Strings.newCameraLabel[langIndex])) {
									// Each camera action pops twice: first the report submenu,
									// then the menu below it, each only if its box type is 2. The
									// edit form is opened before the pops.
									openEditForm(0, Strings.newCameraLabel[langIndex]);
									popScreen();
									popScreen();
								} else if (topBox.title.equals(Strings.changeCameraLabel[langIndex])) {
									openEditForm(1, Strings.changeCameraLabel[langIndex]);
									popScreen();
									popScreen();
								} else if (topBox.title.equals(Strings.removeCameraLabel[langIndex])) {
									openEditForm(2, Strings.removeCameraLabel[langIndex]);
									popScreen();
									popScreen();
								}
							}
						} else if (topBox.rightText.equals(topBox.fitText(Strings.backLabel[langIndex]))) {
							// Back closes the top box only when its right soft label matches the
							// fitted Back label.
							popStack(2);
						}
					}
				}
				mapView.repaint();
			} else if (mapScreen != null) {
				if (!repeated) {
					mapScreen.handleKey(keyCode);
				} else {
					mapScreen.onKey(keyCode);
				}
			}
		}
	}

	public final void paintScreen(Graphics graphics) {
		// The canvas size is read on the first paint with a zero dimension. The layout class and
		// the SpeedScreen size both derive from it.
		if ((canvasWidth == 0) || (canvasHeight == 0)) {
			canvasWidth = mapView.getWidth();
			canvasHeight = mapView.getHeight();
			updateLayoutSize();
			mapScreen.setScreenSize(canvasWidth, canvasHeight);
		}
		if (stackMode) {
			synchronized (screenStack) {
				int topIndex = screenStack.size() - 1;
				PopupBox topBox = (PopupBox) screenStack.elementAt(topIndex);
				// An expired top box is removed before drawing, and the box below becomes the one
				// painted. When it was the last one, the screen below is painted on the next pass.
				if (topBox.isExpired()) {
					popStack(topBox.boxType);
					topIndex = screenStack.size() - 1;
					if (topIndex < 0) {
						mapView.repaint();
						return;
					}
					topBox = (PopupBox) screenStack.elementAt(topIndex);
				}
				// a full-screen box hides everything below it
				for (int index = topBox.fillBackground ? topIndex : 0; index < screenStack.size(); index++) {
					((PopupBox) screenStack.elementAt(index)).paint(graphics);
				}
				return;
			}
		}
		if (mapScreen != null) {
			// The very first paint shows the splash, and each paint after that shows the map.
			if (needsFirstDraw) {
				mapScreen.drawSplash(graphics);
				needsFirstDraw = false;
			} else {
				mapScreen.paint(graphics);
			}
		}
	}

	/**
	 * Type 0 gives the seven-item main menu. Type 1 gives the report menu, and any other type
	 * gives an empty list with a null title.
	 */
	public final ListMenu buildMenu(int menuType) {
		Vector items = new Vector();
		String str = null;
		switch (menuType) {
			case 0:
				str = Strings.mainMenuTitle[langIndex];
				items.addElement(Strings.reportLabel[langIndex]);
				if (muted) {
					items.addElement(Strings.unmuteLabel[langIndex]);
				} else {
					items.addElement(Strings.muteLabel[langIndex]);
				}
				items.addElement(Strings.updateLabel[langIndex]);
				items.addElement(Strings.browseLabel[langIndex]);
				items.addElement(Strings.messagesLabel[langIndex]);
				items.addElement(Strings.inputLabel[langIndex]);
				items.addElement(Strings.exitLabel[langIndex]);
				break;
			case 1:
				str = Strings.reportLabel[langIndex];
				items.addElement(Strings.newCameraLabel[langIndex]);
				// The nearest camera is stored here for openEditForm. Change and remove are
				// offered only when its distance is below 500.
				selectedCamera = mapScreen.nearestCamera;
				if ((selectedCamera != null) && (selectedCamera.distance < 500)) {
					items.addElement(Strings.changeCameraLabel[langIndex]);
					items.addElement(Strings.removeCameraLabel[langIndex]);
				}
				break;
			default:
				break;
		}
		return new ListMenu(canvasWidth, canvasHeight, null, items, str);
	}

	private void pushScreen(PopupBox box, int position) {
		// The new box's repaint delay drives the worker loop from now on.
		setDelay(box.repaintDelay);
		synchronized (screenStack) {
			// A position beyond the current top appends the box, and any other position replaces
			// the box there.
			if (screenStack.size() - 1 < position) {
				screenStack.addElement(box);
			} else {
				screenStack.setElementAt(box, position);
			}
			for (int index = position + 1; index < screenStack.size(); index++) {
				screenStack.removeElementAt(position + 1);
			}
		}
	}

	private void popStack(int boxType) {
		synchronized (screenStack) {
			int size;
			PopupBox topBox;
			// Removes the top box only when its type matches. Other types leave the stack as it
			// is.
			if (((size = screenStack.size()) >= 0)
					&& ((topBox = (PopupBox) screenStack.elementAt(size - 1)).boxType == boxType)) {
				screenStack.removeElementAt(size - 1);
				if (screenStack.size() != 0) {
					// The box that is now on top sets the repaint delay again and rebuilds its
					// texts.
					PopupBox lowerBox = (PopupBox) screenStack.elementAt(size - 2);
					setDelay(lowerBox.repaintDelay);
					lowerBox.refreshTexts();
				} else {
					// With the stack empty, key and paint handling return to SpeedScreen, and run
					// stops repainting.
					stackMode = false;
				}
			}
		}
	}

	private void setDelay(int newDelay) {
		delay = newDelay;
		hasDelay = (delay > 0);
	}

	public final void startLoop() {
		running = true;
	}

	public final void run() {
		running = true;
		while (running) {
			// Only popup menus need the timed repaint, because the map screen paints itself.
			if ((mapView != null) && (stackMode)) {
				mapView.repaint();
			}
			try {
				Thread.sleep(hasDelay ? delay : 300);
			} catch (InterruptedException e) {
			}
		}
	}

	public final void stopLoop() {
		running = false;
	}

	private void showUpdateScreen() {
		display.setCurrent(new InputScreen(this, true, "", "", Strings.okLabel[langIndex]));
	}

	private void openEditForm(int mode, String title) {
		// mode 0, 1 or 2 selects new, change or remove. The camera is the one stored by
		// buildMenu(1), together with the last known position and course.
		editForm = new AlertEditForm(this, title, selectedCamera, SpeedScreen.currentSpeed, lastLatitude, lastLongitude,
				lastCourse, mode);
		display.setCurrent(editForm);
	}

	public final void showProgress() {
		String str = Strings.loadingTitle[langIndex];
		// upgradeFlag takes priority and gives the update title. Otherwise a load that is no
		// longer pending gives the download title, and the initial load keeps the loading title.
		if ((!pendingLoad) || (upgradeFlag)) {
			if (upgradeFlag) {
				str = Strings.updateTitle[langIndex];
			} else {
				str = Strings.downloadTitle[langIndex];
			}
		}
		progressScreen = new SpeedDialog(this, str);
		// The gauge is reset to 0 of 1000 only for a first load that is not skipped, an upgrade,
		// or an active load.
		if (((pendingLoad) && (!skipRefresh)) || (upgradeFlag) || (loadingFlag)) {
			progressScreen.updateGauge(1000, 0);
		}
		display.setCurrent(progressScreen);
	}

	public final void showAlert(String text, String title, AlertType type,
                           boolean twoButtons, String action, String tag, Displayable returnTo) {
		alertDialog = new Alert("");
		// The alert stays until a command is chosen.
		alertDialog.setTimeout(Alert.FOREVER);
		alertDialog.setTitle(title);
		alertDialog.setString(text);
		if (type != null) {
			alertDialog.setType(type);
		}
		// Browser alerts get Open and Back. Other two-button alerts get Yes and No, and one-button
		// alerts get OK. commandAction tells them apart by object identity.
		if (twoButtons) {
			if ((action != null) && (action.equals("browser"))) {
				alertDialog.addCommand(browserCommand);
				alertDialog.addCommand(closeCommand);
			} else {
				alertDialog.addCommand(backCommand);
				alertDialog.addCommand(cancelCommand);
			}
		} else {
			alertDialog.addCommand(okCommand);
		}
		alertDialog.setCommandListener(this);
		alertAction = action;
		alertTag = tag;
		// Without an explicit target, the dialog returns to whatever was on screen before it.
		if (returnTo != null) {
			returnScreen = returnTo;
		} else {
			returnScreen = display.getCurrent();
		}
		display.setCurrent(alertDialog);
	}

	public final void showNextScreen() {
		// Until splashDone is set, a progress screen with exitFlag set is shown instead of the
		// map.
		if (!splashDone) {
			exitFlag = true;
			skipRefresh = false;
			upgradeFlag = false;
			showProgress();
		} else {
			display.setCurrent(mapView);
			SpeedScreen.cameraName = countryNames[selectedCountry];
			mapScreen.startThreads(pendingLoad);
			// Only on the first arrival after a load is the splash dropped and the trial counted.
			// The first trial start also stamps lastTimestamp, and an expired trial exits here.
			if (pendingLoad) {
				waitingForLoad = false;
				mapScreen.background = null;
				pendingLoad = false;
				if (trialMode) {
					if (overrideMode) {
						exitApp();
					} else {
						if (startCount == 0) {
							lastTimestamp = formatDateTime(new Date(System.currentTimeMillis()));
						}
						startCount += 1;
						locationStore.saveFirstTrial();
					}
				}
			}
			// A GPS source chosen earlier is applied only now, once the map threads are running.
			if (gpsSourcePending) {
				mapScreen.setGpsSource(gpsUrl);
				gpsSourcePending = false;
			}
			String url;
			// A pending notice is shown over the map. It gets Open and Back when a URL came with
			// it, and a single OK otherwise.
			if (noticePending) {
				url = resultUrls[1];
				String action = null;

				boolean hasUrl = false;
				if ((url != null) && (url.length() > 0)) {
					hasUrl = true;
					action = "browser";
				}
				showAlert(resultUrls[0], Strings.noticeTitle[langIndex], AlertType.INFO,
						hasUrl, action, null, mapView);
				noticePending = false;
			}
		}
	}

	/**
	 * Truncates toward zero rather than rounding. Value 3.789 with 2 digits gives factor 100, then
	 * 378, then "3.78". With 0 digits it gives "3". A negative digit count skips the loop but
	 * still returns the double form, such as "3.0".
	 */
	public static String formatNumber(double value, int digits) {
		double factor = 1.0D;
		if (digits != 0) {
			for (int n = 1; n <= digits; n++) {
				factor *= 10.0D;
			}
		} else {
			factor = 1.0D;
		}
		int truncated = (int) (value * factor);
		double rounded = truncated / factor;
		if (digits != 0) {
			return String.valueOf(rounded);
		}
		return String.valueOf(truncated);
	}

	public static void updateLayoutSize() {
		// A 240x320 canvas gives "l" and 176x220 gives "m". Anything narrower than 176 or shorter
		// than 208 gives "s". largeScreen is never set back to false here.
		if ((canvasWidth < 176) || (canvasHeight < 208)) {
			layoutSize = "s";
		} else if ((canvasWidth >= 240) && (canvasHeight >= 320)) {
			layoutSize = "l";
			largeScreen = true;
		} else {
			layoutSize = "m";
			largeScreen = true;
		}
	}

	public static void setSelectedCountry(int index, boolean select) {
		// Indexes at or beyond countryNames are ignored. A true select sets the active country,
		// and false sets the pending one.
		if (index < countryNames.length) {
			if (select) {
				selectedCountry = index;
				countries.elementAt(index);
			} else {
				pendingCountry = index;
				countries.elementAt(index);
			}
		}
	}

	/**
	 * Returns the code of the first region whose label matches, or -1 when none does.
	 */
	public static int findRegionId(String label) {
		int id = -1;
		Enumeration elements = regions.elements();
		while (elements.hasMoreElements()) {
			Record record = (Record) elements.nextElement();
			if (record.label.equals(label)) {
				id = record.code;
				break;
			}
		}
		return id;
	}

	/**
	 * Returns the label of the first region with the given code, or "" when none has it.
	 */
	public static String getRegionCode(int code) {
		Enumeration elements = regions.elements();
		String str = "";
		while (elements.hasMoreElements()) {
			Record record = (Record) elements.nextElement();
			if (record.code == code) {
				str = record.label;
				break;
			}
		}
		return str;
	}

	/**
	 * Returns the abbr of the first region with the given code, or "" when none has it.
	 */
	public static String getRegionName(int code) {
		Enumeration elements = regions.elements();
		String str = "";
		while (elements.hasMoreElements()) {
			Record record = (Record) elements.nextElement();
			if (record.code == code) {
				str = record.abbr;
				break;
			}
		}
		return str;
	}

	/**
	 * Looks in countries rather than regions and returns the abbr of the first match, or "".
	 */
	public static String getCountryName(int code) {
		Enumeration elements = countries.elements();
		String str = "";
		while (elements.hasMoreElements()) {
			Record record = (Record) elements.nextElement();
			if (record.code == code) {
				str = record.abbr;
				break;
			}
		}
		return str;
	}

	public final void storeUpdate(Bounds source) {
		// The fields are copied one by one, so later changes to the caller's object do not reach
		// the stored entry.
		Bounds copy = new Bounds();
		copy.startRecord = source.startRecord;
		copy.endRecord = source.endRecord;
		copy.minX = source.minX;
		copy.maxX = source.maxX;
		copy.minY = source.minY;
		copy.maxY = source.maxY;
		copy.name = source.name;
		copy.storeIndex = source.storeIndex;
		if (updateList == null) {
			updateList = new Vector();
		}
		Bounds existing = findUpdate(copy.name);
		if (existing == null) {
			updateList.addElement(copy);
		} else {
			// Only one entry exists per name. endRecord takes the latest value, and for "upd" the
			// box widens to cover both areas.
			existing.endRecord = copy.endRecord;
			if ("upd".equals(copy.name)) {
				if (existing.maxX < copy.maxX) {
					existing.maxX = copy.maxX;
				}
				if (existing.minX > copy.minX) {
					existing.minX = copy.minX;
				}
				if (existing.maxY < copy.maxY) {
					existing.maxY = copy.maxY;
				}
				if (existing.minY > copy.minY) {
					existing.minY = copy.minY;
				}
			}
		}
	}

	/**
	 * Returns the first entry whose name matches. It returns null for a missing or empty list, or
	 * when no entry matches.
	 */
	public static Bounds findUpdate(String type) {
		Bounds result = null;
		if ((updateList != null) && (!updateList.isEmpty())) {
			Enumeration elements = updateList.elements();
			while (elements.hasMoreElements()) {
				Bounds bounds = (Bounds) elements.nextElement();
				if ((bounds.name != null) && (bounds.name.equals(type))) {
					result = bounds;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Counts the inclusive span: start 3 and end 7 give 5. A missing entry or startRecord -1 gives
	 * 0.
	 */
	private int countUpdateDays() {
		int days = 0;
		if ((updateList != null) && (!updateList.isEmpty())) {
			Bounds update = findUpdate("upd");
			if ((update != null) && (update.startRecord != -1)) {
				days = Math.abs(update.endRecord - update.startRecord) + 1;
			}
		}
		return days;
	}

	public final void sendRegistration() {
		stillLoading = false;
		skipRefresh = false;
		// The form is shown as soon as the request has started. The "!" is appended to the
		// localized text.
		messageScreen = new MessageForm(this, Strings.registrationText[langIndex] + "!");
		// Request type 1. Flipping toggleFlag first makes any pending submitSpeedQuery call
		// carrying the old value a no-op.
		toggleFlag = (!toggleFlag);
		String str = ServerMessenger.getInitListsRequest(licenseCode, installId, countryCode,
				languageCode, gpsStatus, appVersion, platformInfo);
		submitRequest(str, 1, false, toggleFlag);
		display.setCurrent(messageScreen);
	}

	public final void refreshSpeedData(boolean useUpdate, boolean force, boolean resume) {
		// savedCount is reset even when the call is throttled and sends nothing.
		savedCount = 0;
		// Unless forced, a second call within 4000 ms of an accepted one does nothing. For
		// example, calls at 0 ms and 3000 ms send one request, and one at 4000 ms sends another.
		if ((force) || (System.currentTimeMillis() >= nextAllowedTime)) {
			errorState = false;
			skipRefresh = false;
			nextAllowedTime = (System.currentTimeMillis() + refreshIntervalMs);
			Record country = (Record) countries.elementAt(selectedCountry);
			String str;
			if (useUpdate) {
				str = ServerMessenger.updLocDataRequest(country.code, country.region, languageCode, "-1",
						compactDate(lastCamDate), compactDate(lastCheckDate), countUpdateDays(), appVersion,
						licenseCode, installId);
			} else {
				// A full load clears both the update list and the stored locations before sending
				// request type 2. An update keeps them and sends type 3 along with the day span.
				updateList = new Vector();
				locationStore.deleteAll();
				locationStore.saveLastUpdate(false, false, true, true, toggleFlag);
				str = ServerMessenger.getLocDataRequest(country.code, country.region, languageCode, "-1",
						"-1", appVersion, licenseCode, installId);
			}
			toggleFlag = (!toggleFlag);
			submitRequest(str, useUpdate ? 3 : 2, resume, toggleFlag);
		}
	}

	public final void submitSpeedQuery(String firstValue, String secondValue, boolean useUpdate,
                                       boolean resume, boolean toggle) {
		// Runs only when the caller's toggle still equals toggleFlag. toggleFlag itself is not
		// flipped here.
		if (toggle == toggleFlag) {
			errorState = false;
			skipRefresh = false;
			Record country = (Record) countries.elementAt(selectedCountry);
			String str;
			if (useUpdate) {
				str = ServerMessenger.updLocDataRequest(country.code, country.region, languageCode,
						secondValue, compactDate(lastCamDate), compactDate(lastCheckDate), countUpdateDays(),
						appVersion, licenseCode, installId);
			} else {
				str = ServerMessenger.getLocDataRequest(country.code, country.region, languageCode,
						firstValue, secondValue, appVersion, licenseCode, installId);
			}
			submitRequest(str, useUpdate ? 3 : 2, resume, toggle);
		}
	}

	public final void onLoadError() {
		clearRequestThread();
		// Shows a license error as an exit question tagged "dlinit" and any other error as a plain
		// exit alert. Without an error flag, the splash is dropped and the message form is reset.
		if (errorState) {
			if (licenseError) {
				showAlert(Strings.exitQuestion[langIndex], Strings.exitLabel[langIndex], AlertType.ERROR, true, "exit",
						"dlinit", null);
				licenseError = false;
			} else {
				showAlert(errorText, Strings.errorTitle[langIndex], AlertType.ERROR, false, "exit", null, null);
			}
			errorState = false;
		} else {
			waitingForLoad = false;
			mapScreen.background = null;
			messageScreen.reset();
		}
	}

	public final void onAlertDismissed(int result) {
		clearRequestThread();
		// A positive result clears the current camera and marks the splash dismissed.
		if (result > 0) {
			currentCamera = null;
			splashDismissed = true;
		}
		if (errorState) {
			skipRefresh = false;
			errorState = false;
			// On an error during the first load without a license the app exits. Any other error
			// goes on to the next screen.
			if ((pendingLoad) && (!licensed)) {
				exitApp();
			} else {
				showNextScreen();
			}
		} else {
			skipRefresh = true;
			// Without an error the progress screen reports the result, but only while exitFlag is
			// set.
			if (exitFlag) {
				loadingFlag = false;
				progressScreen.showLoaded(result);
			}
		}
		sessionId = null;
		exitFlag = false;
	}

	public final void showRegistration(boolean flag, String firstText, String secondText) {
		reportPending = false;
		display.setCurrent(new AlertEditForm(this, Strings.reportLabel[langIndex], flag, firstText, secondText));
	}

	private void startRequestThread() {
		requestThread = new Thread() {
			public final void run() {
				httpClient.send();
				// The reference is cleared once send returns, on the request thread itself.
				requestThread = null;
			}
		};
		requestThread.start();
	}

	private void clearRequestThread() {
		requestThread = null;
	}

	public final void submitRequest(String request, int requestType, boolean resume, boolean toggle) {
		// The map threads stop while the client is configured. With resume they restart normally.
		// Otherwise SpeedScreen is marked paused and only its updater runs.
		mapScreen.stopThreads();
		httpClient.configure(request, requestType, toggle);
		startRequestThread();
		if (resume) {
			mapScreen.startThreads(false);
		} else {
			SpeedScreen.threadPaused = true;
			mapScreen.startUpdater();
		}
	}

	public static void loadRegions(Vector regionList, int labelCount) {
		// A null or empty list leaves all the previous arrays in place.
		if ((regionList != null) && (!regionList.isEmpty())) {
			regions = regionList;
			int size = regionList.size();
			regionNames = new String[size];
			// regionNames gets every label in list order. buttonLabels and countrySelected get
			// only enabled records and are sized by labelCount, so labelCount must cover every
			// enabled record.
			buttonLabels = new String[labelCount];
			countrySelected = new boolean[labelCount];
			int labelIndex = 0;
			int nameIndex = 0;
			Enumeration elements = regionList.elements();
			boolean selected = false;
			boolean collectLabels = true;
			boolean collectNames = true;
			while (elements.hasMoreElements()) {
				Record record = (Record) elements.nextElement();
				if (collectNames) {
					regionNames[nameIndex] = record.label;
					String type;
					if ((type = record.abbr).equalsIgnoreCase("MK")) {
						// mkIndex is a position in regionNames, while urIndex below is a position
						// among enabled records.
						mkIndex = nameIndex;
					} else if (!type.equalsIgnoreCase("SC") && !type.equalsIgnoreCase("SCE")) {
						type.equalsIgnoreCase("G");
					}
					nameIndex++;
					if (nameIndex > size - 1) {
						collectNames = false;
					}
				}
				if (collectLabels && record.enabled) {
					buttonLabels[labelIndex] = record.label;
					if (record.abbr.equalsIgnoreCase("UR")) {
						urIndex = labelIndex;
					}
					// Each enabled record starts selected exactly when its selected flag equals flagOn.
					if (record.selected == flagOn) {
						selected = true;
					}
					countrySelected[labelIndex] = selected;
					selected = false;
					if (++labelIndex >= size) {
						collectLabels = false;
					}
				}
			}
		}
	}

	public static void loadCountries(Vector countryList) {
		// Country names keep the list order, so an index into countryNames is also an index into
		// countries.
		if ((countryList != null) && (!countryList.isEmpty())) {
			countries = countryList;
			int size = countryList.size();
			countryNames = new String[size];
			int index = 0;
			Enumeration elements = countryList.elements();
			while (elements.hasMoreElements()) {
				countryNames[index] = ((Record) elements.nextElement()).label;
				if (++index >= size) {
					break;
				}
			}
		}
	}

	public static void updateCountrySelection() {
		// Enabled regions take their own checkbox in order. The last region, if disabled, takes
		// the last box, and other disabled regions take the second-to-last box. The array must
		// have at least two entries.
		int length = countrySelected.length;
		boolean secondLast = countrySelected[length - 2];
		boolean last = countrySelected[length - 1];
		Enumeration elements = regions.elements();
		int labelIndex = 0;
		int index = 0;
		int size = regions.size();
		// allSelected stays true only when every enabled region's box is ticked.
		allSelected = true;
		while (elements.hasMoreElements()) {
			Record record = (Record) elements.nextElement();
			if (record.enabled) {
				record.selected = (countrySelected[labelIndex] ? flagOn : flagOff);
				if ((allSelected) && (!countrySelected[labelIndex])) {
					allSelected = false;
				}
				labelIndex++;
			} else if (index == size - 1) {
				record.selected = (last ? flagOn : flagOff);
			} else {
				record.selected = (secondLast ? flagOn : flagOff);
			}
			index++;
		}
	}

	/**
	 * Returns false when no region has the code, and otherwise whether the first match is set to
	 * flagOn.
	 */
	public static boolean isRegionSelected(int code) {
		Enumeration elements = regions.elements();
		Record record;
		do {
			if (!elements.hasMoreElements()) {
				return false;
			}
		} while ((record = (Record) elements.nextElement()).code != code);
		if (record.selected == flagOn) {
			return true;
		}
		return false;
	}

	public final void updateLocation(double latitude, double longitude) {
		// Searches a square of plus and minus hitRadius around the position, which is also passed
		// as the centre.
		locationStore.findLocations(latitude - hitRadius, latitude + hitRadius, longitude - hitRadius,
				longitude + hitRadius, latitude, longitude);
	}

	public final void setCommunityRegistered(boolean enabled) {
		communityRegistered = enabled;
		locationStore.saveRegistered(communityRegistered);
	}

	/**
	 * Expects the formatDateTime pattern "dd.MM.yyyy, HH:mm". Seconds and milliseconds keep their
	 * current values. A null or malformed text gives 0, and a future time gives a negative result.
	 */
	public static long millisSince(String dateText) {
		try {
			Calendar calendar;
			(calendar = Calendar.getInstance()).set(Calendar.HOUR_OF_DAY,
					Integer.parseInt(dateText.substring(12, 14)));
			// MONTH is zero-based, hence the -1.
			calendar.set(Calendar.MINUTE, Integer.parseInt(dateText.substring(15)));

			calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateText.substring(0, 2)));
			calendar.set(Calendar.MONTH, Integer.parseInt(dateText.substring(3, 5)) - 1);
			calendar.set(Calendar.YEAR, Integer.parseInt(dateText.substring(6, 10)));
			return (System.currentTimeMillis() - calendar.getTime().getTime());
		} catch (Exception e) {
		}
		return (0L);
	}

	/**
	 * Produces "dd.MM.yyyy, HH:mm" with two-digit padding. millisSince and compactDate read
	 * exactly these positions.
	 */
	public static String formatDateTime(Date date) {
		Calendar calendar;
		(calendar = Calendar.getInstance()).setTime(date);
		String time = padTwo(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + padTwo(calendar.get(Calendar.MINUTE));
		String day = padTwo(calendar.get(Calendar.DAY_OF_MONTH)) + "." + padTwo(calendar.get(Calendar.MONTH) + 1) + "." +
				new Integer(calendar.get(Calendar.YEAR)).toString();
		return day + ", " + time;
	}

	/**
	 * Drops the separators from the formatDateTime pattern to give ddMMyyyyHHmm. A null text gives
	 * a fixed twelve-digit fallback.
	 */
	public static String compactDate(String dateText) {
		if (dateText != null) {
			return (dateText.substring(0, 2) +
					dateText.substring(3, 5) +
					dateText.substring(6, 10) +
					dateText.substring(12, 14) +
					dateText.substring(15));
		}
		return ("010119000000");
	}

	private static String padTwo(int value) {
		return (value < 10 ? "0" + value : "" + value);
	}

	public final void sendSpeedCheck() {
		// Trial users get an extra ts parameter, "ov" once the trial has expired and "dm" before
		// that.
		String str = extensionUrl + "?" + serviceParams + "&l=" + languageCode + "&v=" + appVersion + "&lc=" +
				licenseCode + (trialMode ? "&ts=" + (overrideMode ? "ov" : "dm") : "");
		sendRequestOrFallback(str, "1");
	}

	private void sendBrowseRequest() {
		String str = serviceUrl + "?" + serviceParams + "&l=" + languageCode +
				"&v=" + appVersion + "&lc=" + licenseCode +
				(trialMode ? "&ts=" + (overrideMode ? "ov" : "dm") : "");
		sendRequestOrFallback(str, "0");
	}

	private void sendRequestOrFallback(String url, String mode) {
		// Mode "1" or "2", or disabled networking, hands the URL to the platform. The app exits
		// when platformRequest reports that it must close first.
		if ((!networkEnabled) || (mode != null) &&
				((mode.equals("1")) || (mode.equals("2")))) {
			if (openPlatformUrl(url)) {
				exitApp();
			}
		} else {
			mapScreen.stopThreads();
			try {
				// Otherwise the URL is handled in-app through AppConfig. If that throws, the call
				// is retried with mode "1", which takes the platform branch and so cannot recurse
				// again.
				new AppConfig(this, url);
			} catch (Exception e) {
				sendRequestOrFallback(url, "1");
			}
		}
	}

	public static void setSearchRadius(double speed, boolean useBase) {
		int step;
		if (!useBase) {
			// A speed of 600 gives 0.34 / 60 * 600 = 3.4, which becomes 3. A speed of 100 gives
			// 0.57, which becomes 0 and is raised to 1. The result is kept within 1 to 5. useBase
			// uses 50 and skips the limits.
			if ((step = (int) (speedFactor / 60.0D *
					speed)) < minSpeedStep) {
				step = minSpeedStep;
			}
			if (step > maxSpeedStep) {
				step = maxSpeedStep;
			}
		} else {
			step = (int) baseSpeed;
		}
		currentSpeed = step;
		// Both scale values are recomputed from currentSpeed, and minLonDelta always stays
		// searchRadius / maxZoomSpeed.
		searchRadius = (currentSpeed * 0.008983152841195215D);
		minLonDelta = (0.008983152841195215D * currentSpeed / maxZoomSpeed);
	}

	/**
	 * The offset is speed - 25, clamped to 0..105. sectorHalfAngle then runs linearly from 45 down
	 * to 30 and directionTolerance from 45 down to 35. Speed 77.5 gives offset 52.5, half the span,
	 * so sectorHalfAngle is 37.5 and directionTolerance is 40.
	 */
	public static void setSectorAngles(double speed) {
		double offset;
		if ((offset = speed - rangeLow) < 0.0D) {
			offset = 0.0D;
		} else if (offset > rangeSpan) {
			offset = rangeSpan;
		}
		sectorHalfAngle = (upperMidBound - speedSpan * (offset / rangeSpan));
		directionTolerance = (centerSpeed - speedDelta * (offset / rangeSpan));
	}

	public final void popScreen() {
		// Closes the top box only when it has type 2.
		popStack(2);
	}

	public final boolean openPlatformUrl(String url) {
		boolean result = false;
		try {
			// A missing handler for the URL counts as false, so the caller does not exit.
			result = platformRequest(url);
		} catch (ConnectionNotFoundException e) {
		}
		return (result);
	}

	public final void commandAction(Command command, Displayable displayable) {
		String url;
		// Yes exits for "exit" alerts and otherwise returns to the saved screen.
		if (command == backCommand) {
			if ((alertAction != null) && (alertAction.equals("exit"))) {
				exitApp();
			} else {
				display.setCurrent(returnScreen);
			}
		} else if (command == browserCommand) {
			url = resultUrls[1];
			// Open appends the service, language, country, version and license parameters with "?"
			// or "&" as needed. It routes the result by the mode saved in resultUrls[2].
			if ((alertAction != null) && (alertAction.equals("browser")) && (url != null)) {
				sendRequestOrFallback(url + (url.indexOf("?") < 0 ? "?" : "&") + serviceParams + "&l=" + languageCode +
						"&ct=" + countryCode + "&v=" + appVersion + "&lc=" + licenseCode, resultUrls[2]);
			} else {
				display.setCurrent(returnScreen);
			}
		} else if (command == cancelCommand) {
			// No on the "dlinit" license error retries registration instead of closing the dialog.
			if ((alertTag != null) && (alertTag.equals("dlinit"))) {
				sendRegistration();
			} else {
				display.setCurrent(returnScreen);
			}
		} else if (command == okCommand) {
			// OK acts on the alert's action: "exit" quits, "finlocdl" finishes the load with
			// result -1, and "finrep" opens the report form. Any other action goes back to the
			// saved screen.
			if ((alertAction != null) && (alertAction.equals("exit"))) {
				exitApp();
			} else if ((alertAction != null) && (alertAction.equals("finlocdl"))) {
				onAlertDismissed(-1);
			} else if ((alertAction != null) && (alertAction.equals("finrep"))) {
				showRegistration(false, null, null);
			} else {
				display.setCurrent(returnScreen);
			}
		} else if ((command.getCommandType() == Command.OK) && (alertAction != null) &&
				(alertAction.equals("exit"))) {
			exitApp();
		} else {
			display.setCurrent(mapView);
		}
	}
}

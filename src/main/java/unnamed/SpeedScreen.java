/*
 * Drives a speed-camera display on a MIDP canvas and the background work behind it. GPS readings
 * arrive through onFix into pendingFix. A 500 ms loop thread started by startThreads copies
 * pendingFix into currentFix on every second pass, searches SpeedAlert.currentCamera for a camera
 * ahead, chooses the screen mode and starts or stops the alert sound. An updater thread animates
 * the rotating status row, runs blink and backlight timing and requests repaints every
 * frameDelayMs, and paint then draws header, the part for screenMode (0 camera warning, 1 speed
 * status, 2 diagnostic text), the limit popup and the footer from the state those threads leave
 * behind. Key handling, both threads and paint share the static flags and fixes without any
 * locking. Images and pixel positions come from loadImages, which paint calls while
 * app.waitingForLoad is set, so every drawing path relies on that load having run first.
 */
package unnamed;

import java.io.InputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import speedalert.SpeedAlert;

/**
 * Pixel positions are computed once by loadImages from image sizes and the layout size, while
 * per-frame counters drive the scrolling texts; the package-level static accessors at the end give
 * the anonymous thread classes access to this state.
 */
public final class SpeedScreen {
   /**
    * These three are set together by setFastRefresh: the updater's sleep per frame, the frames per
    * second that follow from it, and frameTicks, the number of counted hold steps a status row
    * stays still.
    */
   public static int frameDelayMs;
   public static int framesPerSecond;
   public static int frameTicks;
   /**
    * The order of these labels fixes the meaning of each rowValues index that buildRowValues
    * fills. Being a static final initialiser, it reads SpeedAlert.langIndex once when the class is
    * initialised, and resetRowLabels copies it so loading text written into rowLabels never alters
    * this array.
    */
   private static final String[] defaultRowLabels = new String[]{Strings.distanceLabel[SpeedAlert.langIndex], Strings.averageSpeedLabel[SpeedAlert.langIndex], Strings.durationLabel[SpeedAlert.langIndex], Strings.maxSpeedLabel[SpeedAlert.langIndex], Strings.speedLimitLabel[SpeedAlert.langIndex], Strings.modeLabel[SpeedAlert.langIndex], Strings.infoLabel[SpeedAlert.langIndex], Strings.checkPeriodLabel[SpeedAlert.langIndex], Strings.cameraLabel[SpeedAlert.langIndex], Strings.positionLabel[SpeedAlert.langIndex], Strings.satellitesLabel[SpeedAlert.langIndex], Strings.spareLabel[SpeedAlert.langIndex], Strings.nearestCameraLabel[SpeedAlert.langIndex]};
   /**
    * currentFix is the reading the render loop and the drawing code work with; pendingFix is the
    * latest good reading from onFix, copied into currentFix on every full pass of the render loop.
    */
   private static GpsFix currentFix;
   private static GpsFix pendingFix;
   /**
    * fixTimeout is the time at which the last good reading counts as stale, and 0 when none is
    * pending; the render loop drops both fixes once its pass time passes it.
    */
   private static long fixTimeout;
   /**
    * Stamped by onFix for each good reading; the debug screen shows its age in tenths of a second.
    */
   private static long lastFixTime;
   /**
    * Text naming the kind of the last reading, shown only on the debug screen.
    */
   private static String lruType;
   private static String checkSent;
   private int screenWidth = 0;
   private int screenHeight = 0;
   /**
    * 0 draws the camera warning, 1 the speed status and 2 the diagnostic text; changes go through
    * setMode, which refuses to leave 2 unless forced.
    */
   private int screenMode;
   private SpeedAlert app;
   private AlertCanvas canvas;
   /**
    * Each loop runs only while its static reference still points at its own thread, so setting a
    * reference to null or to a new thread ends the old loop at its next check.
    */
   private static Thread renderThread;
   private static Thread updateThread;
   private static Thread fetchThread;
   /**
    * Repeating task created by startReminder; at most one exists, and stopReminder cancels it and
    * clears the reference.
    */
   private static Timer reminderTimer;
   private GpsSource gpsSource;
   /**
    * Time of the last full render pass, compared with fixTimeout and autoOffDeadline.
    */
   private static long lastUpdateMs;
   /**
    * Deadline until which stopThreads blocks its caller.
    */
   private static long pauseUntil;
   private Font boldFont;
   private Font smallBoldFont;
   private Font smallFont;
   /**
    * Line heights are the font heights plus 2 px and are used to step drawY between text lines.
    */
   private int fontLineHeight = 0;
   private int smallLineHeight = 0;
   /**
    * startThreads clears this; while it is true the updater skips the row animation and the
    * repaint but still runs backlight and blink timing.
    */
   public static boolean threadPaused;
   /**
    * Steps of the 8, 0, # key sequence: 8 arms, 0 fires when armed, and # acts on a fired
    * sequence; most other keys clear both.
    */
   public static boolean zeroKeyArmed;
   public static boolean zeroKeyFired;
   /**
    * menuOpen means key 1 opened the limit menu, so number keys pick 100 to 160; popupShowing and
    * popupVisible track the popup that goes with it.
    */
   public static boolean menuOpen;
   public static boolean settingsOpen;
   /**
    * Keys write speedLimitSet and germanyModeSet; the render loop copies them into
    * speedLimitActive and germanyModeActive on each full pass, and drawing and warnings read only
    * the copies.
    */
   public static boolean speedLimitActive;
   public static boolean speedLimitSet;
   /**
    * Set by updateSpeed whenever an active limit is exceeded; it makes the status digits blink and
    * can start the endless alert.
    */
   public static boolean overSpeedWarning;
   public static boolean popupShowing;
   /**
    * True for 16 of every 31 updater frames; blinking digits and the speed sign are drawn only
    * while it holds.
    */
   public static boolean blinkOn;
   public static boolean germanyModeActive;
   public static boolean germanyModeSet;
   /**
    * The show flags are set per layout size in loadImages and decide which parts drawMain paints.
    */
   public static boolean showSpeedo;
   public static boolean showMaxLabel;
   public static boolean showTrip;
   public static boolean showWarnBars;
   public static boolean showSectionText;
   public static boolean popupVisible;
   public static boolean showCameraName;
   public static boolean showNearest;
   /**
    * Flipped at the end of every render loop pass, so full passes alternate with extrapolation
    * passes.
    */
   public static boolean blinkPhase;
   public static boolean useImperial;
   public static boolean backlightEnabled;
   public static boolean compactStatus;
   /**
    * True when the current status row is wider than the room right of statusXPx, which makes the
    * updater slide it out instead of switching at once.
    */
   public static boolean statusOverflow;
   /**
    * targetFound lives only within one search; targetAnnounced marks a pass that started a new
    * camera alert so the same pass does not stop it.
    */
   public static boolean targetFound;
   public static boolean threadStopped;
   public static boolean targetAnnounced;
   /**
    * The updater runs it every frame while backlightEnabled is true; when it is false, warnings
    * call app.display.flashBacklight directly instead.
    */
   private static BacklightFlasher backlightFlasher;
   /**
    * Shown in status row 8 next to SpeedAlert.cameraCount; an empty or null name hides that row.
    */
   public static String cameraName;
   /**
    * Frame counter of the blink cycle, running from 0 to 30.
    */
   private static int idleTicks;
   /**
    * Speed of the last full pass in km/h, which updateCameras converts in place to mph when
    * imperial units apply.
    */
   public static double currentSpeed;
   /**
    * The two most recent reading speeds; the render loop extrapolates from them between full
    * passes.
    */
   private double prevSpeed;
   private double speedValue;
   /**
    * Trip maximum and average from updateSpeed, distinct from SpeedAlert.maxSpeed, which holds the
    * alert limit.
    */
   private double maxSpeed;
   private double avgSpeed;
   private String speedText;
   private String maxText;
   /**
    * Remains 0 until the first reading faster than SpeedAlert.minSpeed; formatDuration counts the
    * trip time from it.
    */
   private long startTime = 0L;
   private String avgText;
   /**
    * Running count and sum behind avgSpeed; both are longs, so the average is truncated to a whole
    * value.
    */
   private long sampleCount = 1L;
   private long speedSum = 0L;
   private String unitText;
   private String unitShortText;
   private String unitLabel;
   private String distanceText;
   /**
    * Parallel arrays indexed like defaultRowLabels; a value of "-" hides that row from the
    * rotation.
    */
   private String[] rowLabels;
   private String[] rowValues;
   private int rowCount;
   /**
    * Index of the status row currently shown; layout resets it to 0.
    */
   private int rowIndex = 0;
   /**
    * textX is the row's current left edge while it slides; pixelsPerSlot is the step it moves per
    * counted frame.
    */
   private int textX;
   private int pixelsPerSlot;
   private int idleFrames = 0;
   private int rowTextWidth;
   /**
    * State of the row animation in the updater: 1 slides in, 2 holds, 3 slides out.
    */
   private int rowStep = 1;
   /**
    * Satellite count of the last reading, drawn as up to three bars and zeroed when the reading
    * times out or the source disconnects.
    */
   private int satellites;
   /**
    * Speed, angle and course handed to findTarget; they come from the current reading or, when its
    * angle is unset, from the camera already shown.
    */
   private int searchSpeed;
   /**
    * nearestCamera is the camera the warning screen shows, secondaryCamera the one offered on the
    * status screen, and activeCamera whichever of the two updateCameras used last.
    */
   public GeoInfo nearestCamera;
   public GeoInfo secondaryCamera;
   public GeoInfo activeCamera;
   private double searchAngle;
   private double searchCourse;
   private int titleWidth;
   private int subtitleWidth;
   private int statusWidth;
   /**
    * -1 scrolls the camera texts left and 1 back right; updateScroll flips it once all three texts
    * are done.
    */
   private int scrollDir = -1;
   private int titleScroll;
   private int subtitleScroll;
   private int statusScroll;
   private int textRightEdge;
   private int textRightLimit;
   private int bottomBarHeight;
   /**
    * Each text sets its done flag when it reaches the end of its scroll or needs no scrolling;
    * updateScroll waits for all three.
    */
   private boolean titleDone;
   private boolean subtitleDone;
   private boolean statusDone;
   /**
    * When non-zero, the time until which the texts rest at their start position before scrolling
    * left again.
    */
   private long scrollPauseUntil;
   private int marginPx;
   private int drawY;
   /**
    * scrollOffset and textLeftPx are the debug screen's vertical and horizontal pan set by the
    * arrow keys.
    */
   private int scrollOffset = 0;
   private int textLeftPx = 0;
   /**
    * y just after the last drawn line; handleKey allows scrolling down only while it lies below
    * the screen.
    */
   private int nextDrawYPx = 0;
   private int footerHeightPx;
   private int footerYPx;
   /**
    * popupDeadline is when the limit popup closes on its own; autoOffDeadline keeps the warning
    * screen up for a while after the latest camera hit.
    */
   public long popupDeadline;
   public long autoOffDeadline;
   /**
    * Half the compass image width; the heading point is placed on this radius.
    */
   private double compassRadius;
   private int muteIconXPx;
   private int muteIconYPx;
   private int speedSignPadPx;
   private int rowsYPx;
   private int statusYPx;
   private int statusXPx;
   private int statusTopYPx;
   private int distXPx;
   private int distYPx;
   private int speedoYPx;
   private int distSpacingPx;
   private int digitSpacingPx;
   private int statusTotalWidthPx;
   private int compassXPx;
   private int compassYPx;
   private int popupWidthPx;
   private int popupHeightPx;
   public Image background;
   private Image largeSignBg;
   private Image headerImage;
   private Image headerBg;
   private Image muteIcon;
   private Image gpsGreen;
   private Image gpsGrey;
   private Image satImage;
   private Image noSatImage;
   private Image speedSign;
   private Image sectionSign;
   private Image mobileSign;
   private Image userSign;
   private Image dangerSign;
   private Image distanceSign;
   private Image redSign;
   private Image distRed;
   private Image distGrey;
   private Image distArrow;
   private Image speedoSegment;
   private Image speedoGreen;
   private Image speedoYellow;
   private Image speedoEmpty;
   private Image compassImage;
   private Image compassGermany;
   private Image compassCurrent;
   private Image maxLabel;
   private Image warnBar;
   private Image mphImage;
   private Image kmhImage;
   private Image metersImage;
   private Image noMaxLabelM;
   private Image noMaxLabelK;
   private Image nearestBox;
   private Image variableDigit;
   private Image currentDigit;
   private Image pointImage;
   private Image[] bigDigits;
   private Image[] smallDigits;
   /**
    * Points at smallDigits or bigDigits depending on layout size and is used for warning speed and
    * distance.
    */
   private Image[] activeDigits;
   private Image[] arrowImages;
   private Image[] directionImages;
   private Image[] statusDigits;
   private int speedoWidth;
   private int speedoHeight;
   private int centerX;
   private int panelLeft;
   private int centerY;
   private int panelTop;
   private int speedSignX;
   private int speedSignY;
   private int speedSignCx;
   private int speedSignCy;
   private int warnX1;
   private int warnY1;
   private int warnX2;
   private int warnY2;
   private int warnX3;
   private int warnY3;
   private int warnDigitsX;
   private int warnDigitsY;
   private int unitX;
   private int unitY;
   private int nearestX;
   private int nearestY;
   private int nearestTextY;
   /**
    * The sound stream and player are static and shared between the render loop and stopThreads;
    * setup and release keep both references in step.
    */
   private static InputStream soundStream;
   private static Player player;
   public static VolumeControl volumeControl;
   /**
    * -1 means the player was started to loop without end, 0 that no play is active.
    */
   private static int loopCount;
   private static boolean soundPlaying;
   private static boolean startSoundPending;
   /**
    * Last error texts of play, setup, stop and release, shown on the debug screen.
    */
   private String playErr;
   private String ppErr;
   private String ssErr;
   private String dpErr;

   /**
    * The constructor starts in status mode with trip counters at zero; it loads no images, so no
    * drawing may happen before paint has run loadImages.
    */
   public SpeedScreen(SpeedAlert app, AlertCanvas canvas, Image background) {
      // The speed starts as SpeedAlert.lastSpeed, the same value the render loop uses when it has
      // no reading.
      currentSpeed = SpeedAlert.lastSpeed;
      speedText = "";
      maxText = "";
      avgText = "";
      popupDeadline = 0L;
      lastFixTime = 0L;
      showSpeedo = true;
      backlightEnabled = true;
      backlightFlasher = new BacklightFlasher(app);
      fixTimeout = 0L;
      satellites = 0;
      this.app = app;
      this.canvas = canvas;
      this.background = background;
      this.resetRowLabels();
      // rowCount is the last valid row index, 12 for the thirteen labels, and nextRow wraps after
      // it.
      this.rowCount = rowLabels.length - 1;
      // screenMode starts at 0, so this sets status mode.
      this.setMode(1, true);
      // By MIDP Font constants these are proportional bold medium, proportional bold small and
      // proportional plain small.
      this.boldFont = Font.getFont(64, 1, 0);
      this.smallBoldFont = Font.getFont(64, 1, 8);
      this.smallFont = Font.getFont(64, 0, 8);
      Font.getFont(64, 0, 0);
      this.fontLineHeight = this.boldFont.getHeight() + 2;
      this.smallLineHeight = this.smallFont.getHeight() + 2;
   }

   /**
    * true gives 500 ms frames (2 per second) and false 25 ms frames (40 per second). Because a row
    * holds for frameTicks + 1 counted steps and steps come every second frame, the hold lasts 41 x
    * 50 ms, about 2 s, at 25 ms and 3 x 1000 ms, 3 s, at 500 ms.
    */
   public static void setFastRefresh(boolean fast) {
      if (fast) {
         frameDelayMs = 500;
      } else {
         frameDelayMs = 25;
      }

      framesPerSecond = 1000 / frameDelayMs;
      frameTicks = framesPerSecond;
   }

   /**
    * marginPx is 10 percent of the width, 24 px on a 240 px screen, and bounds the debug text
    * panning in handleKey; textLeftPx restarts at 2 px.
    */
   public final void setScreenSize(int width, int height) {
      screenWidth = width;
      screenHeight = height;
      marginPx = width * 10 / 100;
      textLeftPx = 2;
   }

   public final void setGpsSource(String url) {
      // "intgps" tries to load speedalert.bluetooth.IntGPSMediator by name; any failure is
      // swallowed and leaves gpsSource as it was, so the GpsReader fallback below takes over when
      // no source existed yet.
      if (url.equals("intgps")) {
         try {
            gpsSource = (GpsSource)Class.forName("speedalert.bluetooth.IntGPSMediator").newInstance();
            gpsSource.setSpeedAlert(this.app);
            gpsSource.addListener(this);
         } catch (Exception e) {
         }
      }

      // An existing source is paused and handed the new URL instead of being replaced, so its
      // listener registration stays in place.
      if (gpsSource == null) {
         gpsSource = new GpsReader(url, this.app);
         gpsSource.addListener(this);
      } else {
         try {
            gpsSource.pause();
         } catch (Exception e) {
         }

         gpsSource.setConnectionUrl(url);
      }

      // start2 runs on both paths; its failure is ignored, and the debug screen is where the
      // source state then shows.
      try {
         gpsSource.start2();
      } catch (Exception e) {
      }

   }

   /**
    * As in the other GPS wrappers, every exception is swallowed, including the one from a source
    * not yet created.
    */
   public final void pauseGps() {
      try {
         gpsSource.pause();
      } catch (Exception e) {
      }

   }

   /**
    * Called from startThreads to resume the source paused by stopThreads.
    */
   private void restartGps() {
      try {
         gpsSource.resume();
      } catch (Exception e) {
      }

   }

   /**
    * Asks the GPS source to stop and ignores any failure.
    */
   public final void startGps() {
      try {
         gpsSource.stop();
      } catch (Exception e) {
      }

   }

   /**
    * The number keys, '*' and '#' are handled here; any other code goes through getGameAction.
    */
   public final void handleKey(int keyCode) {
      // Key code -6 turns on the app's stackMode and passes the key on to the app.
      if (keyCode == -6) {
         app.stackMode = true;
         app.handleKey(keyCode, false);
      } else if (keyCode == -7) {
         // Key code -7 only opens the settings step; a following # toggles backlightEnabled.
         settingsOpen = true;
      } else if (keyCode == Canvas.KEY_NUM0) {
         // 0 fires the sequence only if 8 armed it, and it clears no flags, so the following #
         // still sees the fired state.
         if (zeroKeyArmed) {
            zeroKeyArmed = false;
            zeroKeyFired = true;
         }

         // Inside the menu, 0 picks 100.
         if (menuOpen) {
            this.setSpeedLimit(100);
         }
      } else if (keyCode == Canvas.KEY_NUM1) {
         // Inside the menu keys 1 to 6 pick 110 to 160; outside it 1 opens the menu and 3 to 9
         // pick 30 to 90 directly.
         clearKeyFlags();
         if (menuOpen) {
            this.setSpeedLimit(110);
         } else {
            // Opening sets both popup flags and repaints; paint starts the 4 second deadline and
            // applies 100 if no key follows.
            popupVisible = true;
            menuOpen = true;
            popupShowing = true;
            canvas.repaint();
         }
      } else if (keyCode == Canvas.KEY_NUM2) {
         clearKeyFlags();
         if (menuOpen) {
            this.setSpeedLimit(120);
         } else if (useImperial) {
            this.setSpeedLimit(20);
         }
      } else if (keyCode == Canvas.KEY_NUM3) {
         clearKeyFlags();
         if (menuOpen) {
            this.setSpeedLimit(130);
         } else {
            this.setSpeedLimit(30);
         }
      } else if (keyCode == Canvas.KEY_NUM4) {
         clearKeyFlags();
         if (menuOpen) {
            this.setSpeedLimit(140);
         } else {
            this.setSpeedLimit(40);
         }
      } else if (keyCode == Canvas.KEY_NUM5) {
         clearKeyFlags();
         if (menuOpen) {
            this.setSpeedLimit(150);
         } else {
            this.setSpeedLimit(50);
         }
      } else if (keyCode == Canvas.KEY_NUM6) {
         clearKeyFlags();
         if (menuOpen) {
            this.setSpeedLimit(160);
         } else {
            this.setSpeedLimit(60);
         }
      } else if (keyCode == Canvas.KEY_NUM7) {
         clearKeyFlags();
         // 7 and 9 ignore the menu state and always pick 70 and 90.
         this.setSpeedLimit(70);
      } else if (keyCode == Canvas.KEY_NUM8) {
         // 8 does not clear the flags: it picks 80 and arms the sequence, so 8, 0, # reaches the
         // debug toggle.
         this.setSpeedLimit(80);
         zeroKeyArmed = true;
         zeroKeyFired = false;
      } else if (keyCode == Canvas.KEY_NUM9) {
         clearKeyFlags();
         this.setSpeedLimit(90);
      } else if (keyCode == Canvas.KEY_STAR) {
         clearKeyFlags();
         // While popupShowing is set, '*' toggles germanyModeSet and closes the popup.
         // Otherwise it clears the set limit and mutes the player.
         if (popupShowing) {
            germanyModeSet = !germanyModeSet;
            popupShowing = false;
            popupVisible = false;
            popupDeadline = 0L;
         } else {
            speedLimitSet = false;

            try {
               volumeControl.setMute(true);
            } catch (Exception e) {
            }
         }

         // Both branches leave the limit menu closed.
         menuOpen = false;
      } else if (keyCode == Canvas.KEY_POUND) {
         // 8, 0, # switches the debug screen on or off
         if (zeroKeyFired) {
            // Mode 2 goes back to 1 and any other mode goes to 2; force is needed because setMode
            // otherwise never leaves mode 2.
            if (screenMode != 2) {
               this.setMode(2, true);
            } else {
               this.setMode(1, true);
            }

            zeroKeyArmed = false;
            zeroKeyFired = false;
            canvas.repaint();
         }

         // -7 followed by # toggles whether the updater runs the backlight flasher each frame.
         if (settingsOpen) {
            backlightEnabled = !backlightEnabled;
            settingsOpen = false;
         }

         // Every # press toggles mute, also when it completed the debug sequence or the settings
         // step; volumeControl stays null until the first sound setup, a case the catch absorbs.
         SpeedAlert.muted = !SpeedAlert.muted;

         try {
            volumeControl.setMute(SpeedAlert.muted);
         } catch (Exception e) {
         }
      } else {
         // All other keys go through game actions: UP and DOWN scroll the debug screen and adjust
         // an active limit by 1, LEFT and RIGHT pan the debug text by 10 px.
         switch(canvas.getGameAction(keyCode)) {
         case Canvas.UP:
            // scrollOffset never rises above 0, so the debug text cannot be pulled below its
            // start.
            if (screenMode == 2 && scrollOffset < 0) {
               scrollOffset += 10;
               canvas.repaint();
            }

            // UP raises SpeedAlert.maxSpeed only while a limit is active and caps it at 400.
            if (!speedLimitActive) {
               break;
            }

            ++SpeedAlert.maxSpeed;
            if (SpeedAlert.maxSpeed > 400.0D) {
               SpeedAlert.maxSpeed = 400.0D;
            }
            break;
         case Canvas.LEFT:
            // Panning stays near the range marginPx - 200 to marginPx, on a 240 px screen about
            // -176 to 24.
            if (screenMode == 2 && textLeftPx < marginPx) {
               textLeftPx += 10;
               canvas.repaint();
               return;
            }
            break;
         case Canvas.RIGHT:
            if (screenMode == 2 && textLeftPx > marginPx - 200) {
               textLeftPx -= 10;
               canvas.repaint();
            }
            break;
         case Canvas.DOWN:
            // Scrolling down is allowed only while nextDrawYPx lies below the screen's bottom
            // edge.
            if (nextDrawYPx > screenHeight && screenMode == 2) {
               scrollOffset -= 10;
               canvas.repaint();
            }

            // DOWN lowers an active limit by 1 and stops at 0.
            if (speedLimitActive) {
               if (SpeedAlert.maxSpeed > 0.0D) {
                  --SpeedAlert.maxSpeed;
                  return;
               }

               SpeedAlert.maxSpeed = 0.0D;
            }
            break;
         default:
            break;
         }
      }

   }

   public final void onKey(int keyCode) {
      this.handleKey(keyCode);
   }

   /**
    * Draws one frame; as long as app.waitingForLoad is set it shows the splash and calls
    * loadImages on every frame.
    */
   public final void paint(Graphics graphics) {
      System.gc();
      // A width of 0 means setScreenSize was never called, so the canvas size is used.
      if (screenWidth == 0) {
         screenWidth = canvas.getWidth();
         screenHeight = canvas.getHeight();
      }

      if (this.app.waitingForLoad) {
         try {
            this.drawSplash(graphics);
            // Any exception is swallowed, so a failed load still leaves the splash on screen.
            this.loadImages();
         } catch (Exception e) {
         }

      } else {
         try {
            // The red fill is the warning mode's background; status mode paints its blue over it.
            graphics.setColor(121, 11, 11);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            if (this.screenMode == 0) {
               // Only the large layout has the large sign backdrop, which loadImages loads when
               // layoutSize is l.
               if (SpeedAlert.layoutSize.equalsIgnoreCase("l")) {
                  graphics.drawImage(this.largeSignBg, this.panelLeft + 5, this.panelTop + 62, 20);
               }

               // Modes 0 and 1 reset scrollOffset; only the debug mode keeps the offset the arrow
               // keys set.
               this.scrollOffset = 0;
            }

            if (this.screenMode == 1) {
               graphics.setColor(0, 54, 89);
               graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
               this.scrollOffset = 0;
            }

            this.drawHeader(graphics);
            graphics.setFont(this.smallFont);
            this.drawMain(graphics);
            if (popupVisible) {
               graphics.setColor(255, 255, 255);
               // The popup is a white box sized in loadImages for two big digits and centred on
               // the screen, with big digit 1 in its middle.
               graphics.fillRect((this.screenWidth - this.popupWidthPx) / 2, (this.screenHeight - this.popupHeightPx) / 2, this.popupWidthPx, this.popupHeightPx);
               graphics.drawImage(this.bigDigits[1], this.screenWidth / 2 - this.bigDigits[1].getWidth() / 2, this.screenHeight / 2 - this.bigDigits[1].getHeight() / 2, 20);
               // The 4 second countdown starts with the first frame that shows the popup, not with
               // the key press.
               if (popupDeadline == 0L) {
                  popupDeadline = System.currentTimeMillis() + 4000L;
               }
            }

            // On timeout an open menu applies 100 as its default limit before the popup closes.
            if (popupVisible && System.currentTimeMillis() > popupDeadline) {
               if (menuOpen) {
                  this.setSpeedLimit(100);
               }

               popupVisible = false;
               popupDeadline = 0L;
            }

            // The footer is painted last, so it covers anything drawn into the bottom band.
            this.drawFooter(graphics);
         } catch (Exception e) {
         }

      }
   }

   /**
    * drawY starts at scrollOffset, so the debug screen scrolls the header along with its text; the
    * mute icon sits at per-layout offsets from the screen centre.
    */
   private void drawHeader(Graphics graphics) {
      this.drawY = this.scrollOffset;
      graphics.setColor(0, 255, 0);

      try {
         graphics.drawImage(this.headerBg, 0, this.scrollOffset, 20);
         graphics.drawImage(this.headerImage, this.screenWidth / 2 - this.headerImage.getWidth() / 2, this.scrollOffset, 20);
         if (SpeedAlert.muted) {
            graphics.drawImage(this.muteIcon, this.screenWidth / 2 + this.muteIconXPx, this.scrollOffset + this.muteIconYPx, 20);
         }
      } catch (Exception e) {
      }

      // drawY then points below the header plus SpeedAlert.headerGapPx, where the debug text
      // begins.
      this.drawY = this.drawY + this.headerImage.getHeight() + SpeedAlert.headerGapPx;
      this.drawSatellites(graphics, this.satellites);
   }

   /**
    * Draws the satellite icon and three bars beside it, starting speedSignPadPx to the right of
    * the header image's left edge.
    */
   private void drawSatellites(Graphics graphics, int bars) {
      graphics.setColor(0, 255, 0);
      // More than three satellites still fill only three bars.
      if (bars > 3) {
         bars = 3;
      }

      int x = this.screenWidth / 2 - this.headerImage.getWidth() / 2 + this.speedSignPadPx;
      // Without a connected source the no-satellite icon is shown and all bars are grey, whatever
      // the count.
      if (!this.hasFix()) {
         try {
            graphics.drawImage(this.noSatImage, x, this.scrollOffset + this.statusYPx, 20);
         } catch (Exception e) {
         }

         bars = 0;
      } else {
         try {
            graphics.drawImage(this.satImage, x, this.scrollOffset + this.statusYPx, 20);
         } catch (Exception e) {
         }
      }

      // Bar n starts at barX + (n - 1) bar widths + n gaps; with 6 px bars and a 2 px gap, the
      // bars start at barX + 2, + 10 and + 18.
      int barX = x + (this.satImage.getWidth() + SpeedAlert.satBarGapPx);

      for(int bar = 1; bar <= 3; ++bar) {
         if (bar <= bars) {
            try {
               graphics.drawImage(this.gpsGreen, barX + this.gpsGreen.getWidth() * (bar - 1) + SpeedAlert.satBarGapPx * bar, this.scrollOffset + this.rowsYPx, 20);
            } catch (Exception e) {
            }
         } else {
            try {
               graphics.drawImage(this.gpsGrey, barX + this.gpsGrey.getWidth() * (bar - 1) + SpeedAlert.satBarGapPx * bar, this.scrollOffset + this.rowsYPx, 20);
            } catch (Exception e) {
            }
         }
      }

   }

   /**
    * Fills a footerHeightPx band at the bottom and writes the localised footer text 1 px below
    * footerYPx, which loadImages sets to that band's top.
    */
   private void drawFooter(Graphics graphics) {
      graphics.setFont(this.boldFont);
      graphics.setColor(0, 54, 89);
      graphics.fillRect(0, this.screenHeight - this.footerHeightPx, this.screenWidth, this.footerHeightPx);
      graphics.setColor(255, 255, 255);
      graphics.drawString(Strings.footerText[SpeedAlert.langIndex], 3, this.footerYPx + 1, 0);
   }

   private void drawMain(Graphics graphics) {
      graphics.setColor(0, 0, 0);
      if (this.screenMode == 0 && nearestCamera != null) {
         int cameraType;
         String region;
         // SpeedAlert.getRegionName maps the camera's typeId to a code that selects the sign: G
         // the speed sign with its limit, AK, A, MK and UR their own images, SC and SCE the
         // section sign, anything else the danger sign, each centred on speedSignCx and
         // speedSignCy.
         if ((region = SpeedAlert.getRegionName(cameraType = nearestCamera.typeId)).equalsIgnoreCase("G")) {
            this.drawSpeedSign(graphics);
         } else if (region.equalsIgnoreCase("AK")) {
            graphics.drawImage(this.distanceSign, this.speedSignCx - this.distanceSign.getWidth() / 2, this.speedSignCy - this.distanceSign.getHeight() / 2, 20);
         } else if (region.equalsIgnoreCase("A")) {
            graphics.drawImage(this.redSign, this.speedSignCx - this.redSign.getWidth() / 2, this.speedSignCy - this.redSign.getHeight() / 2, 20);
         } else if (!region.equalsIgnoreCase("SC") && !region.equalsIgnoreCase("SCE")) {
            if (region.equalsIgnoreCase("MK")) {
               graphics.drawImage(this.mobileSign, this.speedSignCx - this.mobileSign.getWidth() / 2, this.speedSignCy - this.mobileSign.getHeight() / 2, 20);
            } else if (region.equalsIgnoreCase("UR")) {
               graphics.drawImage(this.userSign, this.speedSignCx - this.userSign.getWidth() / 2, this.speedSignCy - this.userSign.getHeight() / 2, 20);
            } else {
               graphics.drawImage(this.dangerSign, this.speedSignCx - this.dangerSign.getWidth() / 2, this.speedSignCy - this.dangerSign.getHeight() / 2, 20);
            }
         } else {
            graphics.drawImage(this.sectionSign, this.speedSignCx - this.sectionSign.getWidth() / 2, this.speedSignCy - this.sectionSign.getHeight() / 2, 20);
         }

         graphics.setColor(255, 255, 255);
         // The type text and the district and street lines scroll horizontally; drawLimitText and
         // drawCameraNames move them one step per frame and updateScroll then decides whether the
         // direction flips.
         if (showCameraName) {
            this.drawLimitText(graphics, cameraType, region, false);
         }

         if (showSectionText) {
            this.drawCameraNames(graphics);
         }

         // These red strips are painted after the scrolling texts, so text that has scrolled past
         // the left margin, the right edge or into the area right of textRightLimit is covered
         // again.
         graphics.setColor(121, 11, 11);
         graphics.fillRect(0, this.headerImage.getHeight(), 5, this.bottomBarHeight);
         // The strip at the right screen edge is needed only when names may use the full width,
         // that is when textRightEdge is screenWidth - 5.
         if (this.textRightEdge != this.textRightLimit) {
            graphics.fillRect(this.screenWidth - 5, this.headerImage.getHeight(), 5, this.bottomBarHeight);
         }

         graphics.fillRect(this.textRightLimit, this.panelTop, this.screenWidth - this.textRightLimit, this.bottomBarHeight);
         this.updateScroll();
         if (showWarnBars) {
            for(int bar = 1; bar <= 5; ++bar) {
               if (bar <= 4) {
                  Image barImage;
                  // Bars 1 to 4 turn red when nearestCamera.distance exceeds 1000, 250, 111 and 62 in
                  // turn. Bar 5 is always the arrow, and the bars stack upward from distYPx.
                  if (nearestCamera.distance > 1000 / (bar * bar)) {
                     barImage = this.distRed;
                  } else {
                     barImage = this.distGrey;
                  }

                  try {
                     graphics.drawImage(barImage, this.distXPx, this.distYPx - barImage.getHeight() * bar - (bar - 1) * this.distSpacingPx, 20);
                  } catch (Exception e) {
                  }
               } else {
                  try {
                     graphics.drawImage(this.distArrow, this.distXPx, this.distYPx - this.distArrow.getHeight() * bar - (bar - 1) * this.distSpacingPx, 20);
                  } catch (Exception e) {
                  }
               }
            }
         }

         // Two blue bars frame the direction arrow, at positions that depend on the layout size.
         graphics.drawImage(this.warnBar, this.warnX1, this.warnY1, 20);
         graphics.drawImage(this.warnBar, this.warnX2, this.warnY2, 20);
         // nearestCamera.sector picks one of the nine arrow images, so it must be between 1 and 9
         // here.
         if (nearestCamera.direction != 0 && nearestCamera.sector != -1) {
            int direction = nearestCamera.sector;
            graphics.drawImage(this.arrowImages[direction - 1], this.warnX3, this.warnY3, 20);
         }

         // Speed fills three digit cells and distance four, both right-aligned with activeDigits,
         // with the unit image placed right after the last cell.
         this.drawDigits(graphics, this.activeDigits, this.speedText, 3, this.warnDigitsX, this.warnDigitsY, false);
         if (useImperial) {
            graphics.drawImage(this.mphImage, this.warnDigitsX + this.activeDigits[0].getWidth() * 3, this.warnDigitsY, 20);
         } else {
            graphics.drawImage(this.kmhImage, this.warnDigitsX + this.activeDigits[0].getWidth() * 3, this.warnDigitsY, 20);
         }

         this.drawDigits(graphics, this.activeDigits, this.distanceText, 4, this.unitX, this.unitY, false);
         graphics.drawImage(this.metersImage, this.unitX + 4 * this.activeDigits[0].getWidth(), this.unitY, 20);
      } else if (this.screenMode == 1) {
         // The small layout has room for three status digits or for two plus the compass: under
         // 100 it shows two digits with max label and compass, from 100 on three without them, and
         // the block is re-laid out for that width on every frame.
         if (SpeedAlert.layoutSize.equals("s")) {
            if (currentSpeed < 100.0D) {
               showMaxLabel = true;
               this.statusTotalWidthPx = 2 * this.statusDigits[0].getWidth() + 5 + this.compassImage.getWidth();
               this.layout(this.statusTotalWidthPx);
               // The status digits blink while overSpeedWarning is set.
               this.drawDigits(graphics, this.statusDigits, (new StringBuffer(String.valueOf((int)currentSpeed))).toString(), 2, this.statusXPx, this.statusTopYPx, overSpeedWarning);
            } else {
               showMaxLabel = false;
               this.statusTotalWidthPx = 3 * this.statusDigits[0].getWidth();
               this.layout(this.statusTotalWidthPx);
               this.drawDigits(graphics, this.statusDigits, (new StringBuffer(String.valueOf((int)currentSpeed))).toString(), 3, this.statusXPx, this.statusTopYPx, overSpeedWarning);
            }
         } else {
            this.drawDigits(graphics, this.statusDigits, (new StringBuffer(String.valueOf((int)currentSpeed))).toString(), 3, this.statusXPx, this.statusTopYPx, overSpeedWarning);
         }

         if (showSpeedo) {
            Image segment = this.speedoSegment;
            int filled;
            // With a limit the bar fills around it: at limit 100, 90 km/h gives int(15 / 100 * 40
            // + 0.99) = 6 green segments, 100 gives 10 yellow and 105 gives 12 in the plain
            // segment image; below 75 percent of the limit the count is 0 or less and nothing
            // fills.
            if (speedLimitActive) {
               // segments relative to the set limit: green well below, yellow close to it
               if ((filled = (int)((currentSpeed - SpeedAlert.maxSpeed * 0.75D) / SpeedAlert.maxSpeed * 40.0D + 0.99D)) < 10) {
                  segment = this.speedoGreen;
               } else if (filled <= 11) {
                  segment = this.speedoYellow;
               }
            } else {
               // Without a limit the count grows faster than linearly: 100 km/h gives 5 + 3.2, so
               // 8 segments, and 150 km/h gives 7.5 + 8.45, so 15, cut down to 13 below.
               filled = (int)(currentSpeed / 20.0D + (currentSpeed - 20.0D) * (currentSpeed - 20.0D) / 2000.0D);
            }

            if (filled > 13) {
               filled = 13;
            }

            // Each of the 13 slots starts 6 px right of statusXPx and steps by one segment width
            // plus digitSpacingPx, the gap layout spreads across the block.
            for(int slot = 1; slot <= 13; ++slot) {
               if (slot <= filled) {
                  graphics.drawImage(segment, this.statusXPx + 6 + (this.speedoSegment.getWidth() + this.digitSpacingPx) * (slot - 1), this.speedoYPx, 20);
               } else {
                  graphics.drawImage(this.speedoEmpty, this.statusXPx + 6 + (this.speedoSegment.getWidth() + this.digitSpacingPx) * (slot - 1), this.speedoYPx, 20);
               }
            }

            // drawY moves below the bar, or stays at the bar's top when the bar is hidden, and the
            // status row and nearest-camera box are placed from there.
            this.drawY = this.speedoYPx + this.speedoSegment.getHeight() + 5;
         } else {
            this.drawY = this.speedoYPx;
         }

         // Without an active limit a "no max" label in the current unit takes the max label's
         // place.
         if (showMaxLabel) {
            if (speedLimitActive) {
               this.drawMaxSpeed(graphics);
            } else if (useImperial) {
               graphics.drawImage(this.noMaxLabelM, this.statusXPx + this.statusTotalWidthPx - this.noMaxLabelM.getWidth(), this.statusTopYPx + this.statusDigits[0].getHeight() - this.noMaxLabelM.getHeight(), 20);
            } else {
               graphics.drawImage(this.noMaxLabelK, this.statusXPx + this.statusTotalWidthPx - this.noMaxLabelK.getWidth(), this.statusTopYPx + this.statusDigits[0].getHeight() - this.noMaxLabelK.getHeight(), 20);
            }

            // With no reading, -1 is passed, which drawCompass treats as no course and draws the
            // ring without a point.
            this.drawCompass(graphics, currentFix != null ? currentFix.course : -1.0D);
         }

         // The row moves drawY down one bold line, so drawNearestCamera centres its box in the
         // space below.
         if (showTrip) {
            this.drawRow(graphics);
            this.drawY += this.boldFont.getHeight();
         }

         // The nearest-camera box appears only where showNearest is set, outside germanyModeActive
         // and once a secondary camera was found; otherwise that camera goes into status row 12.
         if (!germanyModeActive && showNearest && secondaryCamera != null) {
            this.drawNearestCamera(graphics);
         }
      } else if (this.screenMode == 2) {
         try {
            // Each diagnostic line is drawn at textLeftPx and drawY, one small line apart; the
            // arrow keys change textLeftPx and scrollOffset to reach lines off screen.
            graphics.setColor(255, 255, 255);
            String line = (new StringBuffer("sndPlay: ")).append(soundPlaying).toString();
            graphics.drawString(line, this.textLeftPx, this.drawY, 0);
            this.drawY += this.smallLineHeight;
            line = (new StringBuffer("LLC: ")).append(loopCount).toString();
            graphics.drawString(line, this.textLeftPx, this.drawY, 0);
            this.drawY += this.smallLineHeight;
            line = (new StringBuffer("SExc PP: ")).append(this.ppErr).toString();
            graphics.drawString(line, this.textLeftPx, this.drawY, 0);
            this.drawY += this.smallLineHeight;
            line = (new StringBuffer("SExc Pl: ")).append(this.playErr).toString();
            graphics.drawString(line, this.textLeftPx, this.drawY, 0);
            this.drawY += this.smallLineHeight;
            line = (new StringBuffer("SExc Ss: ")).append(this.ssErr).toString();
            graphics.drawString(line, this.textLeftPx, this.drawY, 0);
            this.drawY += this.smallLineHeight;
            line = (new StringBuffer("SExc Dp: ")).append(this.dpErr).toString();
            graphics.drawString(line, this.textLeftPx, this.drawY, 0);
            this.drawY += this.smallLineHeight;
            line = (new StringBuffer("GC: ")).append(this.gpsSource != null ? (new StringBuffer(String.valueOf(this.gpsSource.isConnected()))).toString() : "null").toString();
            graphics.drawString(line, this.textLeftPx, this.drawY, 0);
            this.drawY += this.smallLineHeight;

            // The source details have their own try, so a failing call skips only those lines; a
            // null source fails on the first call here.
            try {
               graphics.drawString(this.gpsSource.getConnectionUrl(), this.textLeftPx, this.drawY, 0);
               this.drawY += this.smallLineHeight;
               line = (new StringBuffer("GC Reading: ")).append(this.gpsSource.isRunning()).toString();
               graphics.drawString(line, this.textLeftPx, this.drawY, 0);
               this.drawY += this.smallLineHeight;
               line = (new StringBuffer("GC Pause: ")).append(this.gpsSource.isPaused()).toString();
               graphics.drawString(line, this.textLeftPx, this.drawY, 0);
               this.drawY += this.smallLineHeight;
               line = (new StringBuffer("GC BytesRead: ")).append(this.gpsSource.getReadResult()).toString();
               graphics.drawString(line, this.textLeftPx, this.drawY, 0);
               this.drawY += this.smallLineHeight;
               line = (new StringBuffer("GC Exc: ")).append(this.gpsSource.getLastError() != null ? this.gpsSource.getLastError() : "none").toString();
               graphics.drawString(line, this.textLeftPx, this.drawY, 0);
               this.drawY += this.smallLineHeight;
               line = (new StringBuffer("GC Stc.: ")).append(this.gpsSource.getLastSentence()).toString();
               graphics.drawString(line, this.textLeftPx, this.drawY, 0);
               this.drawY += this.smallLineHeight;
            } catch (Exception e) {
            }

            line = (new StringBuffer("Chk. sent.: ")).append(checkSent).toString();
            graphics.drawString(line, this.textLeftPx, this.drawY, 0);
            this.drawY += this.smallLineHeight;
            line = (new StringBuffer("Pos: ")).append(currentFix != null ? (new StringBuffer(String.valueOf(currentFix.latitudeDms))).append(" / ").append(currentFix.longitudeDms).toString() : "-").toString();
            graphics.drawString(line, this.textLeftPx, this.drawY, 0);
            this.drawY += this.smallLineHeight;
            line = (new StringBuffer("PosCalc: ")).append(currentFix != null ? (new StringBuffer(String.valueOf(currentFix.latitude))).append(" / ").append(currentFix.longitude).toString() : "-").toString();
            graphics.drawString(line, this.textLeftPx, this.drawY, 0);
            this.drawY += this.smallLineHeight;
            line = (new StringBuffer("NearLoc: ")).append(nearestCamera != null ? (new StringBuffer(String.valueOf(nearestCamera.latitude))).append(" / ").append(nearestCamera.longitude).toString() : "-").toString();
            graphics.drawString(line, this.textLeftPx, this.drawY, 0);
            this.drawY += this.smallLineHeight;
            line = (new StringBuffer("NearLocUL: ")).append(secondaryCamera != null ? (new StringBuffer(String.valueOf(secondaryCamera.latitude))).append(" / ").append(secondaryCamera.longitude).toString() : "-").toString();
            graphics.drawString(line, this.textLeftPx, this.drawY, 0);
            this.drawY += this.smallLineHeight;
            line = (new StringBuffer("Dir: ")).append(currentFix != null ? (new StringBuffer()).append(currentFix.course).toString() : "").toString();
            graphics.drawString(line, this.textLeftPx, this.drawY, 0);
            this.drawY += this.smallLineHeight;
            line = (new StringBuffer("BC Type: ")).append(backlightFlasher != null ? (new StringBuffer()).append(backlightFlasher.backlightSupported).toString() : "").toString();
            graphics.drawString(line, this.textLeftPx, this.drawY, 0);
            this.drawY += this.smallLineHeight;
            line = (new StringBuffer("Speed: ")).append(currentFix != null ? (new StringBuffer()).append(currentFix.speedKmh).toString() : "").toString();
            graphics.drawString(line, this.textLeftPx, this.drawY, 0);
            this.drawY += this.smallLineHeight;
            line = (new StringBuffer("Qual: ")).append(currentFix != null ? (new StringBuffer()).append(currentFix.quality).toString() : "").toString();
            graphics.drawString(line, this.textLeftPx, this.drawY, 0);
            this.drawY += this.smallLineHeight;
            // The reading's age is shown in tenths of a second: 2500 ms since lastFixTime prints
            // 25.
            line = (new StringBuffer("LRU: ")).append((System.currentTimeMillis() - lastFixTime) / 100L).append(" sec/10").toString();
            graphics.drawString(line, this.textLeftPx, this.drawY, 0);
            this.drawY += this.smallLineHeight;
            line = (new StringBuffer("LRU-type: ")).append(lruType).toString();
            graphics.drawString(line, this.textLeftPx, this.drawY, 0);
            this.drawY += this.smallLineHeight;
            line = (new StringBuffer("Load LC: ")).append(SpeedAlert.loadingLocations ? "true" : "false").toString();
            graphics.drawString(line, this.textLeftPx, this.drawY, 0);
         } catch (Exception e) {
         }

         this.drawY += this.smallLineHeight;
      }

      // nextDrawYPx marks the line after the last one drawn; handleKey uses it to allow scrolling
      // down.
      this.nextDrawYPx = this.drawY + this.smallLineHeight;
   }

   /**
    * Centres the splash image on a dark blue screen and clamps x to 0 for images wider than the
    * screen; the small layout pins it at y = -22 instead of centring it vertically.
    */
   public final void drawSplash(Graphics graphics) {
      graphics.setColor(0, 44, 82);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      int y = this.screenHeight / 2 - this.background.getHeight() / 2;
      if (SpeedAlert.layoutSize.equals("s")) {
         y = -22;
      }

      int x;
      if ((x = this.screenWidth / 2 - this.background.getWidth() / 2) < 0) {
         x = 0;
      }

      graphics.drawImage(this.background, x, y, 20);
   }

   /**
    * Draws the district in the small font and the street in bold below the header, each scrolling
    * on its own: text wider than textRightEdge - 5 moves 1 px per frame in scrollDir until its
    * right end reaches textRightEdge going left, or its left end is back at 5 going right, and
    * then marks itself done.
    */
   private void drawCameraNames(Graphics graphics) {
      graphics.setFont(this.smallFont);
      this.drawY = this.headerImage.getHeight() + 5;
      this.titleWidth = this.smallFont.stringWidth(nearestCamera.district);
      if (5 + this.titleWidth > this.textRightEdge) {
         if (!this.titleDone) {
            this.titleScroll += this.scrollDir;
         }

         if (this.titleScroll == 5 && this.titleScroll + this.titleWidth > this.textRightEdge || this.titleScroll + this.titleWidth <= this.textRightEdge) {
            this.titleDone = true;
         }
      } else if (!this.titleDone) {
         this.titleDone = true;
      }

      graphics.drawString(nearestCamera.district, this.titleScroll, this.drawY, 0);
      this.drawY += this.smallFont.getHeight();
      graphics.setFont(this.boldFont);
      this.subtitleWidth = this.boldFont.stringWidth(nearestCamera.street);
      if (5 + this.subtitleWidth > this.textRightEdge) {
         if (!this.subtitleDone) {
            this.subtitleScroll += this.scrollDir;
         }

         if (this.subtitleScroll == 5 && this.subtitleScroll + this.subtitleWidth > this.textRightEdge || this.subtitleScroll + this.subtitleWidth <= this.textRightEdge) {
            this.subtitleDone = true;
         }
      } else if (!this.subtitleDone) {
         this.subtitleDone = true;
      }

      graphics.drawString(nearestCamera.street, this.subtitleScroll, this.drawY, 0);
   }

   /**
    * While currentSpeed exceeds the camera's limit the sign follows blinkOn and vanishes in its
    * off phase. The limit digits are centred on the sign: a limit of 80 with 20 px digits starts
    * 20 px left of speedSignCx.
    */
   private void drawSpeedSign(Graphics graphics) {
      boolean visible = true;
      if (currentSpeed > nearestCamera.speedLimit) {
         visible = blinkOn;
      }

      if (visible) {
         graphics.drawImage(this.speedSign, this.speedSignX, this.speedSignY, 20);
         String limit = (new StringBuffer(String.valueOf(nearestCamera.speedLimit))).toString();
         int halfWidth = this.bigDigits[0].getWidth() * limit.length() / 2;
         this.drawDigits(graphics, this.bigDigits, limit, limit.length(), this.speedSignCx - halfWidth, this.speedSignCy - this.bigDigits[0].getHeight() + 7, false);
      }
   }

   /**
    * Writes the region code, plus " (limit unit)" when the camera has a limit, just below the sign
    * area. G cameras already show their limit on the sign, so nothing is written and the text
    * counts as done; wider text scrolls like drawCameraNames, and text that fits is centred on
    * speedSignCx the first time.
    */
   private void drawLimitText(Graphics graphics, int cameraType, String region, boolean hidden) {
      graphics.setFont(this.smallFont);
      if (!hidden) {
         if (region.equals("G")) {
            this.statusDone = true;
         } else {
            String text = SpeedAlert.getRegionCode(cameraType);
            if (nearestCamera.speedLimit > 0) {
               text = (new StringBuffer(String.valueOf(text))).append(" (").append(nearestCamera.speedLimit).append(" ").append(this.unitText).append(")").toString();
            }

            this.statusWidth = this.smallFont.stringWidth(text);
            if (5 + this.statusWidth > this.textRightLimit) {
               if (!this.statusDone) {
                  this.statusScroll += this.scrollDir;
               }

               if (this.statusScroll == 5 && this.statusScroll + this.statusWidth > this.textRightLimit || this.statusScroll + this.statusWidth <= this.textRightLimit) {
                  this.statusDone = true;
               }
            } else if (!this.statusDone) {
               this.statusScroll = this.speedSignCx - this.smallFont.stringWidth(text) / 2;
               this.statusDone = true;
            }

            graphics.drawString(text, this.statusScroll, this.speedSignCy + this.dangerSign.getHeight() / 2, 0);
         }
      }
   }

   /**
    * Draws text as digit images right-aligned in a field of minDigits cells, widened when the text
    * is longer: "7" with minDigits 3 lands at x + 2 widths, "42" fills cells two and three. Text
    * equal to the string form of SpeedAlert.lastSpeed draws nothing, and with blink set the digits
    * appear only in blinkOn phases.
    */
   private void drawDigits(Graphics graphics, Image[] digits, String text, int minDigits, int x, int y, boolean blink) {
      if (!text.equals((new StringBuffer(String.valueOf(SpeedAlert.lastSpeed))).toString())) {
         boolean visible = true;
         if (blink) {
            visible = blinkOn;
         }

         if (visible) {
            int length = text.length();
            int width = digits[0].getWidth();
            // Texts longer than four characters reach the default case and draw nothing; a
            // non-digit character throws in parseInt, and the catch ends drawing there while
            // earlier digits stay drawn.
            if (length > minDigits) {
               minDigits = length;
            }

            try {
               switch(length) {
               case 1:
                  if (text.equals("-1")) {
                     this.currentDigit = this.variableDigit;
                  } else {
                     this.currentDigit = digits[Integer.parseInt(text)];
                  }

                  graphics.drawImage(this.currentDigit, x + width * (minDigits - 1), y, 20);
                  break;
               case 2:
                  graphics.drawImage(digits[Integer.parseInt(text.substring(0, 1))], x + width * (minDigits - 2), y, 20);
                  graphics.drawImage(digits[Integer.parseInt(text.substring(1, 2))], x + width * (minDigits - 1), y, 20);
                  break;
               case 3:
                  graphics.drawImage(digits[Integer.parseInt(text.substring(0, 1))], x + width * (minDigits - 3), y, 20);
                  graphics.drawImage(digits[Integer.parseInt(text.substring(1, 2))], x + width * (minDigits - 2), y, 20);
                  graphics.drawImage(digits[Integer.parseInt(text.substring(2, 3))], x + width * (minDigits - 1), y, 20);
                  break;
               case 4:
                  graphics.drawImage(digits[Integer.parseInt(text.substring(0, 1))], x + width * (minDigits - 4), y, 20);
                  graphics.drawImage(digits[Integer.parseInt(text.substring(1, 2))], x + width * (minDigits - 3), y, 20);
                  graphics.drawImage(digits[Integer.parseInt(text.substring(2, 3))], x + width * (minDigits - 2), y, 20);
                  graphics.drawImage(digits[Integer.parseInt(text.substring(3, 4))], x + width * (minDigits - 1), y, 20);
                  break;
               default:
                  break;
               }
            } catch (Exception e) {
            }

         }
      }
   }

   /**
    * Draws the max label and the alert limit as three small digits at the right end of the status
    * block, 2 px in from its edge; both are placed up from the bottom of the status digits by the
    * no-max label's height, so they sit where that label would be.
    */
   private void drawMaxSpeed(Graphics graphics) {
      try {
         graphics.drawImage(this.maxLabel, this.statusXPx + this.statusTotalWidthPx - this.maxLabel.getWidth(), this.statusTopYPx + this.statusDigits[0].getHeight() - this.noMaxLabelK.getHeight() - 11, 20);
      } catch (Exception e) {
      }

      String limit = (new StringBuffer(String.valueOf((int)SpeedAlert.maxSpeed))).toString();
      int x = this.statusXPx + this.statusTotalWidthPx - this.smallDigits[0].getWidth() * 3 - 2;
      int y = this.statusTopYPx + this.statusDigits[0].getHeight() - this.noMaxLabelK.getHeight() - 8;
      this.drawDigits(graphics, this.smallDigits, limit, 3, x, y, false);
   }

   /**
    * Turns the course into a point on a ring of radius compassRadius, course 0 at the top and 90
    * at the right: dy comes from the sine of the angle to the horizontal and dx from Pythagoras,
    * with signs set per quadrant. Course 135 gives an angle of 45 with dx = +0.71r and dy =
    * -0.71r, so the point sits lower right.
    */
   private void drawCompass(Graphics graphics, double course) {
      // germanyModeActive swaps only the ring image; placement still uses compassImage's size.
      if (germanyModeActive) {
         this.compassCurrent = this.compassGermany;
      } else {
         this.compassCurrent = this.compassImage;
      }

      graphics.drawImage(this.compassCurrent, this.compassXPx - this.compassImage.getWidth() / 2, this.compassYPx - this.compassImage.getHeight() / 2, 20);
      if (course != -1.0D) {
         // place the point on the compass ring, one quadrant at a time
         double xSign = 1.0D;
         double ySign = 1.0D;
         double angle;
         if (course <= 90.0D) {
            angle = 90.0D - course;
         } else if (course <= 180.0D) {
            angle = course - 90.0D;
            ySign = -1.0D;
         } else if (course <= 270.0D) {
            angle = 270.0D - course;
            xSign = -1.0D;
            ySign = -1.0D;
         } else {
            angle = course - 270.0D;
            xSign = -1.0D;
         }

         int dy = (int)(Math.sin(Math.toRadians(angle)) * this.compassRadius * ySign);
         // dy is truncated to int before dx is derived from it, so the point stays on the ring to
         // within a pixel.
         int dx = (int)(Math.sqrt(this.compassRadius * this.compassRadius - dy * dy) * xSign);
         graphics.drawImage(this.pointImage, this.compassXPx - this.pointImage.getWidth() / 2 + dx, this.compassYPx - this.pointImage.getHeight() / 2 - dy, 20);
      }
   }

   private void drawRow(Graphics graphics) {
      graphics.setColor(255, 255, 255);
      // While locations load after the splash, the shown row's label is replaced by the loading
      // text and percent; updateLayout restores the labels once loading ends.
      if (SpeedAlert.splashDismissed && SpeedAlert.loadingLocations) {
         this.rowLabels[this.rowIndex] = (new StringBuffer(String.valueOf(Strings.loadingText[SpeedAlert.langIndex]))).append(" (").append(SpeedAlert.loadPercent).append(" ").append(Strings.percentUnit[SpeedAlert.langIndex]).append(")").toString();
      }

      // Compact layouts put label and value on one bold line; the others use a small label line
      // above a bold value line.
      if (compactStatus) {
         graphics.setFont(this.boldFont);
         graphics.drawString((new StringBuffer(String.valueOf(this.rowLabels[this.rowIndex]))).append(" ").append(this.rowValues[this.rowIndex]).toString(), this.textX, this.drawY, 0);
      } else {
         graphics.setFont(this.smallFont);
         graphics.drawString(this.rowLabels[this.rowIndex], this.textX, this.drawY, 0);
         this.drawY += this.smallLineHeight;
         graphics.setFont(this.boldFont);
         graphics.drawString(this.rowValues[this.rowIndex], this.textX, this.drawY, 0);
      }
   }

   /**
    * Fills rowValues in the order of defaultRowLabels; a value of "-" makes nextRow skip that row,
    * so rows without data drop out of the rotation.
    */
   private void buildRowValues() {
      if (this.rowValues == null) {
         this.rowValues = new String[13];
      }

      if (currentFix != null) {
         // Imperial distance is the reading's distance divided by 1000 and by 1.609344, the
         // kilometres per mile, and handed to SpeedAlert.formatNumber with 3.
         this.rowValues[0] = useImperial ? (new StringBuffer(String.valueOf(SpeedAlert.formatNumber(currentFix.distance / 1000.0D / 1.609344D, 3)))).append(" ").append(this.unitShortText).toString() : (new StringBuffer(String.valueOf(currentFix.distance))).append(" ").append(this.unitShortText).toString();
         this.rowValues[9] = (new StringBuffer(String.valueOf(currentFix.latitudeDms))).append(" / ").append(currentFix.longitudeDms).toString();
         // The spare row gets "-" on both paths, so the rotation always skips it.
         this.rowValues[11] = "-";
      } else {
         this.rowValues[0] = "-";
         this.rowValues[9] = "-";
         this.rowValues[11] = "-";
      }

      this.rowValues[1] = (new StringBuffer(String.valueOf(this.avgText))).append(" ").append(this.unitText).toString();
      this.rowValues[2] = this.formatDuration();
      this.rowValues[3] = (new StringBuffer(String.valueOf(this.maxText))).append(" ").append(this.unitText).toString();
      this.rowValues[4] = speedLimitActive ? (new StringBuffer(String.valueOf(SpeedAlert.formatNumber(SpeedAlert.maxSpeed, 0)))).append(" ").append(this.unitText).toString() : "-";
      this.rowValues[5] = germanyModeActive ? Strings.modeActiveText[SpeedAlert.langIndex] : "-";
      this.rowValues[6] = SpeedAlert.infoText != null && SpeedAlert.infoText.length() != 0 ? SpeedAlert.infoText : "-";
      // The check period row shows the name at SpeedAlert.checkPeriodType, or an empty value when
      // no names are loaded.
      this.rowValues[7] = SpeedAlert.checkPeriodNames != null ? SpeedAlert.checkPeriodNames[SpeedAlert.checkPeriodType] : "";
      this.rowValues[8] = cameraName != null && cameraName.length() != 0 ? (new StringBuffer(String.valueOf(SpeedAlert.cameraCount))).append(" (").append(cameraName).append(")").toString() : "-";
      this.rowValues[10] = (new StringBuffer(String.valueOf(this.satellites))).toString();
      // Row 12 carries the secondary camera only while the box in drawMain does not show it, the
      // mirror of that condition.
      if (!germanyModeActive && !showNearest && secondaryCamera != null) {
         this.rowValues[12] = (new StringBuffer(String.valueOf(this.distanceText))).append(" ").append(this.unitLabel).append(", ").append(secondaryCamera.street).toString();
      } else {
         this.rowValues[12] = "-";
      }
   }

   /**
    * Copies the default labels, so loading text written into rowLabels is undone by the next
    * reset.
    */
   private void resetRowLabels() {
      this.rowLabels = new String[defaultRowLabels.length];
      System.arraycopy(defaultRowLabels, 0, this.rowLabels, 0, defaultRowLabels.length);
   }

   /**
    * Centres the box vertically between drawY and the footer: with drawY 200, screen height 320,
    * footer 20 and a 40 px box it lands at 200 + 50 - 20 = 230. Distance sits 40 px in, its unit
    * bottom-aligned beside it, and below it the street shortened to 91 px.
    */
   private void drawNearestCamera(Graphics graphics) {
      this.nearestY = this.drawY + (this.screenHeight - this.drawY - this.footerHeightPx) / 2 - this.nearestBox.getHeight() / 2;
      graphics.drawImage(this.nearestBox, this.nearestX, this.nearestY, 20);
      graphics.setColor(255, 255, 255);
      graphics.setFont(this.boldFont);
      graphics.drawString(this.distanceText, this.nearestX + 40, this.nearestY + this.nearestTextY, 0);
      graphics.setFont(this.smallBoldFont);
      graphics.drawString(this.unitLabel, this.nearestX + 42 + this.boldFont.stringWidth(this.distanceText), this.nearestY + this.nearestTextY + this.boldFont.getHeight() - this.smallBoldFont.getHeight(), 0);
      graphics.drawString(ellipsize(secondaryCamera.street, 91, this.smallBoldFont), this.nearestX + 40, this.nearestY + this.nearestTextY + this.fontLineHeight - 2, 0);
      // secondaryCamera.sector is 1 to 8, so image sector - 1 is drawn.
      // SpeedAlert.lastSpeed there means no direction is drawn.
      if (secondaryCamera.sector != SpeedAlert.lastSpeed) {
         graphics.drawImage(this.directionImages[secondaryCamera.sector - 1], this.nearestX + 136, this.nearestY + 3, 20);
      }
   }

   /**
    * Cancels the 8, 0, # sequence and the -7 settings step.
    */
   private static void clearKeyFlags() {
      zeroKeyArmed = false;
      zeroKeyFired = false;
      settingsOpen = false;
   }

   /**
    * Stores the limit in SpeedAlert.maxSpeed and sets speedLimitSet, which the render loop copies
    * into speedLimitActive on its next full pass; closing menu and popup and clearing
    * popupDeadline gives the next popup a fresh 4 seconds.
    */
   private void setSpeedLimit(int limit) {
      SpeedAlert.maxSpeed = limit;
      speedLimitSet = true;
      menuOpen = false;
      popupShowing = false;
      popupVisible = false;
      popupDeadline = 0L;
   }

   /**
    * Loads every image for SpeedAlert.layoutSize and derives all pixel positions from their sizes:
    * s and m have their own blocks and any other size uses the large positions. All loads share
    * one try, so a missing file skips the loads after it while the layout code still runs.
    */
   private void loadImages() {
      try {
         this.headerImage = Image.createImage((new StringBuffer("/icons/header_")).append(SpeedAlert.layoutSize).append(".png").toString());
         this.headerBg = Image.createImage((new StringBuffer("/icons/header_bg_")).append(SpeedAlert.layoutSize).append(".png").toString());
         this.muteIcon = Image.createImage((new StringBuffer("/icons/mute_")).append(SpeedAlert.layoutSize).append(".png").toString());
         this.gpsGreen = Image.createImage("/icons/gpsindicgreen.png");
         this.gpsGrey = Image.createImage("/icons/gpsindicgrey.png");
         this.satImage = Image.createImage((new StringBuffer("/icons/sat_")).append(SpeedAlert.layoutSize).append(".png").toString());
         this.noSatImage = Image.createImage((new StringBuffer("/icons/satno_")).append(SpeedAlert.layoutSize).append(".png").toString());
         this.speedSign = Image.createImage("/icons/speedsign.png");
         this.dangerSign = Image.createImage("/icons/dangersign.png");
         this.distanceSign = Image.createImage("/icons/distancesign.png");
         this.redSign = Image.createImage("/icons/redsign.png");
         this.sectionSign = Image.createImage("/icons/sectionsign.png");
         this.mobileSign = Image.createImage("/icons/mobilesign.png");
         this.userSign = Image.createImage("/icons/usersign.png");
         this.distRed = Image.createImage((new StringBuffer("/icons/distred_")).append(SpeedAlert.layoutSize).append(".png").toString());
         this.distGrey = Image.createImage((new StringBuffer("/icons/distgrey_")).append(SpeedAlert.layoutSize).append(".png").toString());
         this.distArrow = Image.createImage((new StringBuffer("/icons/distarrow_")).append(SpeedAlert.layoutSize).append(".png").toString());
         this.speedoSegment = Image.createImage("/icons/status_speedo.png");
         this.speedoGreen = Image.createImage("/icons/maxspeedo_green.png");
         this.speedoYellow = Image.createImage("/icons/maxspeedo_yellow.png");
         this.speedoEmpty = Image.createImage("/icons/status_speedoempty.png");
         this.maxLabel = Image.createImage("/icons/status_maxlabel.png");
         this.noMaxLabelK = Image.createImage("/icons/status_nomaxlabelk.png");
         this.noMaxLabelM = Image.createImage("/icons/status_nomaxlabelm.png");
         this.compassImage = Image.createImage("/icons/status_compass.png");
         this.compassGermany = Image.createImage("/icons/status_compass_germany.png");
         this.pointImage = Image.createImage("/icons/point.png");
         this.warnBar = Image.createImage("/icons/warning_bluebar.png");
         this.nearestBox = Image.createImage("/icons/status_nearestradarbox.png");
         // Only the l layout loads the large backdrop and the "large" unit images, such as
         // /icons/warning_largekmh.png.
         String sizePrefix = "";
         if (SpeedAlert.layoutSize.equalsIgnoreCase("l")) {
            this.largeSignBg = Image.createImage("/icons/warning_largesignbackgr.png");
            sizePrefix = "large";
         }

         this.mphImage = Image.createImage((new StringBuffer("/icons/warning_")).append(sizePrefix).append("mph.png").toString());
         this.kmhImage = Image.createImage((new StringBuffer("/icons/warning_")).append(sizePrefix).append("kmh.png").toString());
         this.metersImage = Image.createImage((new StringBuffer("/icons/warning_")).append(sizePrefix).append("m.png").toString());
         this.bigDigits = new Image[10];
         this.smallDigits = new Image[10];
         this.statusDigits = new Image[10];
         this.arrowImages = new Image[9];
         this.directionImages = new Image[8];

         // Digits 0 to 9 load in three sizes, and the same loop fills the 8 direction images and
         // the 9 arrow images, whose file numbers start at 1.
         for(int digit = 0; digit <= 9; ++digit) {
            this.bigDigits[digit] = Image.createImage((new StringBuffer("/icons/number_")).append(digit).append("_l.png").toString());
            this.smallDigits[digit] = Image.createImage((new StringBuffer("/icons/number_")).append(digit).append("_s.png").toString());
            this.statusDigits[digit] = Image.createImage((new StringBuffer("/icons/status_digit_")).append(digit).append(".png").toString());
            if (digit <= 7) {
               this.directionImages[digit] = Image.createImage((new StringBuffer("/icons/status_direction")).append(digit + 1).append(".png").toString());
            }

            if (digit <= 8) {
               this.arrowImages[digit] = Image.createImage((new StringBuffer("/icons/pfeil")).append(digit + 1).append("_").append(SpeedAlert.layoutSize).append(".png").toString());
            }
         }

         this.variableDigit = Image.createImage("/icons/number_var_l.png");
      } catch (Exception e) {
      }

      // The footer band is one bold line plus 2 px high.
      this.footerHeightPx = this.boldFont.getHeight() + 2;
      this.footerYPx = this.screenHeight - this.footerHeightPx;
      // The status block is three digits, a 5 px gap and the compass wide; the small layout
      // recomputes this width per frame in drawMain.
      this.statusTotalWidthPx = 3 * this.statusDigits[0].getWidth() + 5 + this.compassImage.getWidth();
      this.statusTopYPx = this.headerImage.getHeight() + 4;
      // The speedometer starts 5 px below the status digits; the compass top lines up with the
      // digits' top.
      this.speedoYPx = this.statusTopYPx + this.statusDigits[0].getHeight() + 5;
      this.compassYPx = this.statusTopYPx + this.compassImage.getHeight() / 2;
      this.compassRadius = this.compassImage.getWidth() / 2.0D;
      this.layout(this.statusTotalWidthPx);
      // The popup box holds two big digits with 4 px to spare in each direction.
      this.popupWidthPx = this.bigDigits[0].getWidth() * 2 + 4;
      this.popupHeightPx = this.bigDigits[0].getHeight() + 4;
      // The nearest-camera box is centred horizontally, and nearestTextY centres its bold and
      // small bold lines inside it.
      this.nearestX = (this.screenWidth - this.nearestBox.getWidth()) / 2;
      this.nearestTextY = (this.nearestBox.getHeight() - (this.boldFont.getHeight() + this.smallBoldFont.getHeight())) / 2;
      // The small layout uses a 128 px panel and hides warn bars, names, speedometer and nearest
      // box; every layout centres its panel between header and footer.
      if (SpeedAlert.layoutSize.equals("s")) {
         this.muteIconXPx = 35;
         this.muteIconYPx = 5;
         this.speedSignPadPx = 32;
         this.statusYPx = 12;
         // rowsYPx bottom-aligns the satellite bars with the satellite icon.
         this.rowsYPx = this.statusYPx + this.satImage.getHeight() - this.gpsGreen.getHeight();
         this.speedoWidth = 128;
         this.speedoHeight = 128 - this.headerImage.getHeight() - this.footerHeightPx - 2;
         this.centerX = this.screenWidth / 2;
         // The panel centre lies midway between header and footer: header 30, screen 320 and
         // footer 20 give 30 + 135 = 165.
         this.centerY = this.headerImage.getHeight() + (this.screenHeight - this.headerImage.getHeight() - this.footerHeightPx) / 2;
         this.panelLeft = this.centerX - this.speedoWidth / 2;
         this.panelTop = this.centerY - this.speedoHeight / 2;
         this.speedSignX = this.panelLeft - 6;
         this.speedSignY = this.panelTop;
         this.speedSignCx = this.speedSignX + this.speedSign.getWidth() / 2;
         this.speedSignCy = this.speedSignY + this.speedSign.getHeight() / 2;
         this.warnX1 = this.panelLeft + 89;
         this.warnY1 = this.panelTop + 24;
         this.warnX2 = this.panelLeft + 89;
         this.warnY2 = this.panelTop + 54;
         this.warnX3 = this.panelLeft + 95;
         this.warnY3 = this.panelTop + 32;
         this.activeDigits = this.smallDigits;
         this.warnDigitsY = this.panelTop + 5;
         this.unitX = this.panelLeft + this.speedoWidth - (4 * this.activeDigits[0].getWidth() + this.metersImage.getWidth());
         this.unitY = this.warnY2 + this.warnBar.getHeight() + 1;
         showWarnBars = false;
         showSectionText = false;
         showCameraName = false;
         showSpeedo = false;
         showNearest = false;
      } else if (SpeedAlert.layoutSize.equals("m")) {
         this.muteIconXPx = 47;
         this.muteIconYPx = 7;
         this.speedSignPadPx = 44;
         this.statusYPx = 18;
         this.rowsYPx = this.statusYPx + this.satImage.getHeight() - this.gpsGreen.getHeight();
         this.speedoWidth = 176;
         this.speedoHeight = 208 - this.headerImage.getHeight() - this.footerHeightPx - 2;
         this.centerX = this.screenWidth / 2;
         this.centerY = this.headerImage.getHeight() + (this.screenHeight - this.headerImage.getHeight() - this.footerHeightPx) / 2;
         this.panelLeft = this.centerX - this.speedoWidth / 2;
         this.panelTop = this.centerY - this.speedoHeight / 2;
         this.speedSignX = this.panelLeft + 20;
         this.speedSignY = this.panelTop + 39;
         this.speedSignCx = this.speedSignX + this.speedSign.getWidth() / 2;
         this.speedSignCy = this.speedSignY + this.speedSign.getHeight() / 2;
         this.warnX1 = this.panelLeft + 136;
         this.warnY1 = this.panelTop + 22;
         this.warnX2 = this.panelLeft + 136;
         this.warnY2 = this.panelTop + 54;
         this.warnX3 = this.panelLeft + 136;
         this.warnY3 = this.panelTop + 26;
         this.activeDigits = this.smallDigits;
         this.warnDigitsY = this.panelTop + 2;
         this.unitX = this.panelLeft + this.speedoWidth - (4 * this.activeDigits[0].getWidth() + this.metersImage.getWidth());
         this.distXPx = this.panelLeft + 136;
         this.distSpacingPx = 2;
         // distYPx is the bottom of the five-bar stack, chosen so the arrow on top starts 2 px
         // below the second warn bar.
         this.distYPx = this.warnY2 + this.warnBar.getHeight() + 2 + this.distArrow.getHeight() * 5 + 4 * this.distSpacingPx;
         this.unitY = this.distYPx + 2;
         // not enough room below the speedometer for label and value on two lines
         if (this.footerYPx - (this.speedoYPx + this.speedoSegment.getHeight()) < this.boldFont.getHeight() + 2 + this.smallFont.getHeight()) {
            compactStatus = true;
         }

         showNearest = false;
         showWarnBars = true;
         showSectionText = true;
         showCameraName = true;
         showSpeedo = true;
         showMaxLabel = true;
         showTrip = true;
      } else {
         this.muteIconXPx = 60;
         this.muteIconYPx = 10;
         this.speedSignPadPx = 60;
         this.statusYPx = 30;
         this.rowsYPx = this.statusYPx + this.satImage.getHeight() - this.gpsGreen.getHeight() - 4;
         this.speedoWidth = 240;
         this.speedoHeight = 320 - this.headerImage.getHeight() - this.footerHeightPx - 2;
         this.centerX = this.screenWidth / 2;
         this.centerY = this.headerImage.getHeight() + (this.screenHeight - this.headerImage.getHeight() - this.footerHeightPx) / 2;
         this.panelLeft = this.centerX - this.speedoWidth / 2;
         this.panelTop = this.centerY - this.speedoHeight / 2;
         this.speedSignX = this.panelLeft + 40;
         this.speedSignY = this.panelTop + 84;
         this.speedSignCx = this.speedSignX + this.speedSign.getWidth() / 2;
         this.speedSignCy = this.speedSignY + this.speedSign.getHeight() / 2;
         this.warnX1 = this.panelLeft + 185;
         this.warnY1 = this.panelTop + 37;
         this.warnX2 = this.panelLeft + 185;
         this.warnY2 = this.panelTop + 80;
         // The arrow is centred horizontally on the first warn bar and starts just below it.
         this.warnX3 = this.warnX1 + (this.warnBar.getWidth() - this.arrowImages[0].getWidth()) / 2;
         this.warnY3 = this.warnY1 + this.warnBar.getHeight();
         this.activeDigits = this.bigDigits;
         this.warnDigitsY = this.panelTop + 4;
         this.unitX = this.panelLeft + this.speedoWidth - (4 * this.activeDigits[0].getWidth() + this.metersImage.getWidth());
         this.distXPx = this.warnX1 + (this.warnBar.getWidth() - this.distArrow.getWidth()) / 2;
         this.distSpacingPx = 3;
         this.distYPx = this.warnY2 + this.warnBar.getHeight() + 2 + this.distArrow.getHeight() * 5 + 4 * this.distSpacingPx;
         this.unitY = this.distYPx + 2;
         showWarnBars = true;
         showSectionText = true;
         showCameraName = true;
         showSpeedo = true;
         showMaxLabel = true;
         showTrip = true;
         showNearest = true;
      }

      // warnDigitsX right-aligns three digit cells plus the km/h image in the panel; scrolling
      // type text has to stop 5 px left of it.
      this.warnDigitsX = this.panelLeft + this.speedoWidth - (3 * this.activeDigits[0].getWidth() + this.kmhImage.getWidth());
      this.textRightLimit = this.warnDigitsX - 5;
      // Names may run almost to the screen edge only when header, gap and both text lines fit
      // above the panel; otherwise they stop at textRightLimit.
      if (this.headerImage.getHeight() + 5 + this.smallFont.getHeight() + this.boldFont.getHeight() < this.panelTop) {
         this.textRightEdge = this.screenWidth - 5;
      } else {
         this.textRightEdge = this.textRightLimit;
      }

      // Height of the area between header and footer, used for the red masking strips.
      this.bottomBarHeight = this.screenHeight - this.headerImage.getHeight() - this.footerHeightPx;
      // The stream is opened here so that the first initSound finds it ready; a later call keeps
      // the open one.
      if (soundStream == null) {
         soundStream = this.getClass().getResourceAsStream("/snd/endofturn.mp3");
      }
   }

   /**
    * Centres a block of the given width and derives the speedometer gap, compass centre and row
    * slide step from it; it also restarts the status row at index 0.
    */
   private void layout(int width) {
      this.statusXPx = (this.screenWidth - width) / 2;
      // 13 segments leave 12 gaps: a 200 px block with 12 px segments gives (200 - 156) / 12 = 3
      // px.
      this.digitSpacingPx = (width - 13 * this.speedoSegment.getWidth()) / 12;
      this.compassXPx = this.statusXPx + width - this.compassImage.getWidth() / 2;
      // The slide step is the distance from the block's left edge to the screen's right edge
      // divided by 60: with the block at 40 on a 240 px screen, 200 / 60 = 3 px.
      this.pixelsPerSlot = (this.screenWidth - this.statusXPx) / 60;
      this.rowIndex = 0;
      this.updateLayout();
   }

   /**
    * Only fixes with a quality above 0 replace pendingFix and push fixTimeout SpeedAlert.longDelay ahead.
    * Any other fix only resets the current speed through setSpeedKnots. The satellite
    * bars use satellites either way.
    */
   public final void onFix(GpsFix fix) {
      if (fix.quality > 0) {
         pendingFix = fix;
         fixTimeout = System.currentTimeMillis() + SpeedAlert.longDelay;
         lruType = "GPRMC/GPGGA";
         // The debug screen's age line counts from this time.
         lastFixTime = System.currentTimeMillis();
      } else {
         lruType = "GPRMC/GPGGA Quality 0";
         if (currentFix != null) {
            currentFix.setSpeedKnots(SpeedAlert.lastSpeed);
         }
      }

      this.satellites = fix.satellites;
   }

   /**
    * Starts the render loop when none runs, resumes GPS, unpauses and starts a new updater, and
    * for SpeedAlert.checkPeriodType 4 the reminder; the loop's first pass uses playStartSound.
    */
   public final void startThreads(boolean playStartSound) {
      startSoundPending = playStartSound;
      this.app.startLoop();
      threadStopped = false;
      if (renderThread == null) {
         renderThread = new Thread() {
            public final void run() {
               // Each pass takes 500 ms; as blinkPhase alternates, full passes (reading promotion,
               // camera search, mode and sound) come every second pass, and the passes between
               // only extrapolate speed.
               while(SpeedScreen.getRenderThread() == Thread.currentThread()) {
                  try {
                     // startSoundPending carries the playStartSound request. It is cleared before
                     // playing, so the two-loop sound plays once per start.
                     if (SpeedScreen.isStartSoundPending()) {
                        SpeedScreen.setStartSoundPending(false);
                        SpeedScreen.this.playSound(2);
                     }

                     if (SpeedScreen.blinkPhase) {
                        SpeedScreen.targetAnnounced = false;
                        // pendingFix is copied, not cleared, so the same reading is reused until
                        // onFix delivers another or the timeout drops it.
                        SpeedScreen.setCurrentFix(SpeedScreen.getPendingFix());
                        SpeedScreen.speedLimitActive = SpeedScreen.speedLimitSet;
                        SpeedScreen.germanyModeActive = SpeedScreen.germanyModeSet;
                        // A usable reading shifts the speed history; without one
                        // SpeedAlert.lastSpeed is recorded, which keeps the extrapolation branch
                        // idle.
                        if (SpeedScreen.getCurrentFix() != null && SpeedScreen.getCurrentFix().quality > 0) {
                           SpeedScreen.setPrevSpeed(SpeedScreen.this, SpeedScreen.getSpeedValue(SpeedScreen.this));
                           SpeedScreen.setSpeedValue(SpeedScreen.this, SpeedScreen.getCurrentFix().speedKmh);
                        } else {
                           SpeedScreen.setPrevSpeed(SpeedScreen.this, SpeedScreen.getSpeedValue(SpeedScreen.this));
                           SpeedScreen.setSpeedValue(SpeedScreen.this, SpeedAlert.lastSpeed);
                        }

                        SpeedScreen.setLastUpdateMs(System.currentTimeMillis());
                        // fixTimeout is non-zero only after onFix saw such a fix. Once
                        // lastUpdateMs passes it, both fixes are dropped.
                        if (SpeedScreen.getFixTimeout() > 0L) {
                           if (SpeedScreen.getLastUpdateMs() > SpeedScreen.getFixTimeout()) {
                              SpeedScreen.setFixTimeout(0L);
                              SpeedScreen.setCurrentFix(null);
                              SpeedScreen.setPendingFix(null);
                              SpeedScreen.setSatellites(SpeedScreen.this, 0);
                           } else if (!SpeedScreen.hasFixFor(SpeedScreen.this)) {
                              SpeedScreen.setSatellites(SpeedScreen.this, 0);
                              SpeedScreen.getCurrentFix().mathAngle = SpeedAlert.lastSpeed;
                              SpeedScreen.getCurrentFix().course = SpeedAlert.lastSpeed;
                              SpeedScreen.getCurrentFix().speedKmh = SpeedAlert.lastSpeed;
                           }
                        }

                        // Once the auto-off deadline passes it is cleared, which lets the
                        // no-reading branch below return to status mode.
                        if (SpeedScreen.this.autoOffDeadline > 0L && SpeedScreen.getLastUpdateMs() > SpeedScreen.this.autoOffDeadline) {
                           SpeedScreen.this.autoOffDeadline = 0L;
                        }

                        // Position work needs a good reading and, when a camera is shown, that the
                        // reading lies within SpeedAlert.areaLimit of it by CameraList.distance;
                        // otherwise the screen leaves warning mode only after autoOffDeadline has
                        // lapsed.
                        if (SpeedScreen.getCurrentFix() != null && SpeedScreen.getCurrentFix().quality > 0 && (SpeedScreen.this.nearestCamera == null || CameraList.distance(SpeedScreen.getCurrentFix().latitude, SpeedScreen.getCurrentFix().longitude, SpeedScreen.this.nearestCamera.latitude, SpeedScreen.this.nearestCamera.longitude) < SpeedAlert.areaLimit)) {
                           SpeedAlert.lastLatitude = SpeedScreen.getCurrentFix().latitude;
                           SpeedAlert.lastLongitude = SpeedScreen.getCurrentFix().longitude;
                           SpeedAlert.lastPositionText = (new StringBuffer(String.valueOf(SpeedScreen.getCurrentFix().latitudeDms))).append(" / ").append(SpeedScreen.getCurrentFix().longitudeDms).toString();
                           SpeedAlert.lastCourse = SpeedScreen.getCurrentFix().course;
                           SpeedAlert.positionKnown = true;
                           // On the debug screen no search runs and the mode stays as it is.
                           if (SpeedScreen.getScreenMode(SpeedScreen.this) != 2) {
                              if (SpeedScreen.hasFixFor(SpeedScreen.this)) {
                                 // A latitude or longitude of exactly 0 counts as no position.
                                 if (SpeedScreen.getCurrentFix() != null && SpeedScreen.getCurrentFix().latitude != 0.0D && SpeedScreen.getCurrentFix().longitude != 0.0D) {
                                    // Trip duration starts at the first fix faster than
                                    // SpeedAlert.minSpeed and is not reset here.
                                    if (SpeedScreen.getStartTime(SpeedScreen.this) == 0L && SpeedScreen.getCurrentFix().speedKmh > SpeedAlert.minSpeed) {
                                       SpeedScreen.setStartTime(SpeedScreen.this, System.currentTimeMillis());
                                    }

                                    // In germanyModeActive, or while SpeedAlert.skipRefresh is
                                    // false, no search runs and the status screen is shown.
                                    if (!SpeedScreen.germanyModeActive && SpeedAlert.skipRefresh) {
                                       SpeedScreen.targetFound = false;
                                       // When no loaded location set contains the reading and
                                       // neither loading nor SpeedAlert.dlFlag is active, the
                                       // status screen is shown and a fetch thread loads data for
                                       // this position.
                                       if (!SpeedAlert.loadingLocations && !SpeedAlert.dlFlag && (SpeedAlert.currentCamera == null || !SpeedAlert.currentCamera.contains(SpeedScreen.getCurrentFix().latitude, SpeedScreen.getCurrentFix().longitude))) {
                                          SpeedScreen.applyMode(SpeedScreen.this, 1, false);
                                          SpeedScreen.startFetchThread(SpeedScreen.this);
                                       } else if (SpeedAlert.currentCamera != null) {
                                          // The search uses the reading's angle, course and speed;
                                          // a reading whose angle equals SpeedAlert.lastSpeed
                                          // takes those of the shown camera instead, if that
                                          // camera has a sector.
                                          SpeedScreen.setSearchAngle(SpeedScreen.this, SpeedScreen.getCurrentFix().mathAngle);
                                          SpeedScreen.setSearchCourse(SpeedScreen.this, SpeedScreen.getCurrentFix().course);
                                          SpeedScreen.setSearchSpeed(SpeedScreen.this, SpeedScreen.getCurrentFix().speedKmh);
                                          if (SpeedScreen.this.nearestCamera != null && SpeedScreen.getSearchAngle(SpeedScreen.this) == SpeedAlert.lastSpeed && SpeedScreen.this.nearestCamera.sector != SpeedAlert.lastSpeed) {
                                             SpeedScreen.setSearchAngle(SpeedScreen.this, SpeedScreen.this.nearestCamera.mathAngle);
                                             SpeedScreen.setSearchCourse(SpeedScreen.this, SpeedScreen.this.nearestCamera.course);
                                             SpeedScreen.setSearchSpeed(SpeedScreen.this, SpeedScreen.this.nearestCamera.speed);
                                          }

                                          GeoInfo found;
                                          if ((found = SpeedAlert.currentCamera.findTarget(SpeedScreen.getCurrentFix().latitude, SpeedScreen.getCurrentFix().longitude, SpeedScreen.getSearchAngle(SpeedScreen.this), SpeedScreen.getSearchSpeed(SpeedScreen.this), SpeedScreen.getSearchCourse(SpeedScreen.this), false)) != null) {
                                             SpeedScreen.targetFound = true;
                                             // A camera counts as new by its id, so finding the
                                             // same camera again neither re-announces nor replays
                                             // the alert.
                                             if (SpeedScreen.this.nearestCamera == null || SpeedScreen.this.nearestCamera.id != found.id) {
                                                SpeedScreen.this.nearestCamera = found;
                                                if (!SpeedScreen.backlightEnabled) {
                                                   SpeedScreen.getApp(SpeedScreen.this).display.flashBacklight(1);
                                                }

                                                // targetAnnounced keeps the stop branch further down
                                                // from cutting off this two-loop alert in the same
                                                // pass.
                                                SpeedScreen.targetAnnounced = true;
                                                SpeedScreen.this.playSound(2);
                                             }
                                          }

                                          if (SpeedScreen.targetFound) {
                                             // Each hit pushes autoOffDeadline
                                             // SpeedAlert.shortDelay ahead, which keeps the
                                             // warning screen up that long after the latest hit.
                                             SpeedScreen.this.autoOffDeadline = System.currentTimeMillis() + SpeedAlert.shortDelay;
                                             SpeedScreen.applyMode(SpeedScreen.this, 0, false);
                                             SpeedScreen.targetFound = false;
                                          } else {
                                             SpeedScreen.this.nearestCamera = null;
                                             SpeedScreen.applyMode(SpeedScreen.this, 1, false);
                                             // Without a hit, the second findTarget call, with
                                             // true as its last argument, gives the camera for the
                                             // status screen's box or row 12.
                                             SpeedScreen.this.secondaryCamera = SpeedAlert.currentCamera.findTarget(SpeedScreen.getCurrentFix().latitude, SpeedScreen.getCurrentFix().longitude, SpeedScreen.getSearchAngle(SpeedScreen.this), SpeedScreen.getSearchSpeed(SpeedScreen.this), SpeedScreen.getSearchCourse(SpeedScreen.this), true);
                                          }
                                       }
                                    } else {
                                       SpeedScreen.applyMode(SpeedScreen.this, 1, false);
                                    }
                                 } else {
                                    SpeedScreen.applyMode(SpeedScreen.this, 1, false);
                                    SpeedAlert.positionKnown = false;
                                 }
                              } else {
                                 SpeedScreen.applyMode(SpeedScreen.this, 1, false);
                                 SpeedAlert.positionKnown = false;
                              }
                           }
                        } else if (SpeedScreen.this.autoOffDeadline <= 0L) {
                           SpeedScreen.applyMode(SpeedScreen.this, 1, false);
                           SpeedAlert.positionKnown = false;
                        }

                        SpeedScreen.updateSpeedState(SpeedScreen.this);
                        // Exceeding the user limit loops the alert without end, unless the shown
                        // camera's limit is below the user's, which hands the choice to the camera
                        // check below: near enough or too fast for the camera, the alert loops
                        // with a strong backlight flash; otherwise it is stopped.
                        if (SpeedScreen.overSpeedWarning && (SpeedScreen.this.nearestCamera == null || SpeedScreen.this.nearestCamera.speedLimit >= SpeedAlert.maxSpeed)) {
                           SpeedScreen.this.playSound(-1);
                        } else if (SpeedScreen.getScreenMode(SpeedScreen.this) == 0 && SpeedScreen.this.nearestCamera != null) {
                           if (SpeedScreen.isCameraOk(SpeedScreen.this, SpeedScreen.this.nearestCamera, SpeedScreen.currentSpeed)) {
                              SpeedScreen.this.playSound(-1);
                              if (!SpeedScreen.backlightEnabled) {
                                 SpeedScreen.getApp(SpeedScreen.this).display.flashBacklight(10);
                              }
                           } else {
                              if (!SpeedScreen.backlightEnabled) {
                                 SpeedScreen.getApp(SpeedScreen.this).display.flashBacklight(1);
                              }

                              // stopSound(false) stops only endless plays; targetAnnounced also
                              // skips it in the pass that started the two-loop alert.
                              if (!SpeedScreen.targetAnnounced) {
                                 SpeedScreen.this.stopSound(false);
                              }
                           }
                        } else {
                           SpeedScreen.this.stopSound(false);
                        }
                     } else if (SpeedScreen.getCurrentFix() != null && SpeedScreen.getSpeedValue(SpeedScreen.this) != SpeedScreen.getPrevSpeed(SpeedScreen.this) && SpeedScreen.getSpeedValue(SpeedScreen.this) != SpeedAlert.lastSpeed && SpeedScreen.getPrevSpeed(SpeedScreen.this) != SpeedAlert.lastSpeed) {
                        // between fixes, extrapolate the speed from the last two readings
                        SpeedScreen.getCurrentFix().speedKmh = (int)(SpeedScreen.getSpeedValue(SpeedScreen.this) + (SpeedScreen.getSpeedValue(SpeedScreen.this) - SpeedScreen.getPrevSpeed(SpeedScreen.this)) / 2.0D);
                        // Readings 50 then 60 give 60 + 5 = 65; a falling pair 10 then 0 gives -5,
                        // which is raised to 0.
                        if (SpeedScreen.getCurrentFix().speedKmh < 0) {
                           SpeedScreen.getCurrentFix().speedKmh = 0;
                        }
                     }

                     SpeedScreen.blinkPhase = !SpeedScreen.blinkPhase;
                     Thread.sleep(500L);
                  } catch (InterruptedException e) {
                  }
               }

               // The loop ends only when renderThread no longer points at it; unless stopThreads
               // set threadStopped, a fresh loop starts without the start sound.
               if (!SpeedScreen.threadStopped) {
                  SpeedScreen.this.startThreads(false);
               }

            }
         };
         renderThread.start();
      }

      this.restartGps();
      threadPaused = false;
      this.startUpdater();
      if (SpeedAlert.checkPeriodType == 4) {
         this.startReminder();
      }

   }

   /**
    * Ends both loops by clearing their references, pauses GPS, stops the sound with release and,
    * for check period type 4, cancels the reminder, then blocks the caller until 1.5 s after the
    * call began.
    */
   public final void stopThreads() {
      pauseUntil = System.currentTimeMillis() + 1500L;
      this.app.stopLoop();
      threadStopped = true;
      this.pauseGps();
      renderThread = null;
      clearUpdater();
      clearFetch();
      this.stopSound(true);
      if (SpeedAlert.checkPeriodType == 4) {
         stopReminder();
      }

      // busy-wait until the pause deadline has passed
      while(System.currentTimeMillis() <= pauseUntil) {
      }

   }

   /**
    * Starts a new updater on each call; replacing updateThread makes any older one exit after its
    * current sleep. Each frame it advances the row animation on every second frame in status mode,
    * repaints, runs the backlight flasher when enabled and steps the blink cycle, then sleeps
    * frameDelayMs.
    */
   public final void startUpdater() {
      updateThread = new Thread() {
         public final void run() {
            boolean moveStep = true;

            while(SpeedScreen.getUpdateThread() == Thread.currentThread()) {
               try {
                  if (!SpeedScreen.threadPaused) {
                     if (moveStep && SpeedScreen.getScreenMode(SpeedScreen.this) == 1) {
                        // Step 1 slides the row left by pixelsPerSlot until it reaches statusXPx,
                        // then switches to the hold.
                        if (SpeedScreen.getRowStep(SpeedScreen.this) == 1) {
                           SpeedScreen screen = SpeedScreen.this;
                           SpeedScreen.setTextX(screen, SpeedScreen.getTextX(screen) - SpeedScreen.getPixelsPerSlot(SpeedScreen.this));
                           if (SpeedScreen.getTextX(SpeedScreen.this) <= SpeedScreen.getStatusX(SpeedScreen.this)) {
                              SpeedScreen.setTextX(SpeedScreen.this, SpeedScreen.getStatusX(SpeedScreen.this));
                              SpeedScreen.setRowStep(SpeedScreen.this, 2);
                           }
                        } else if (SpeedScreen.getRowStep(SpeedScreen.this) == 2) {
                           SpeedScreen screen = SpeedScreen.this;
                           SpeedScreen.setIdleFrames(screen, SpeedScreen.getIdleFrames(screen) + 1);
                           // The hold lasts frameTicks + 1 counted steps; afterwards rows wider
                           // than the screen slide out, while the others switch straight to the
                           // next row.
                           if (SpeedScreen.getIdleFrames(SpeedScreen.this) > SpeedScreen.frameTicks) {
                              if (SpeedScreen.statusOverflow) {
                                 SpeedScreen.setRowStep(SpeedScreen.this, 3);
                              } else {
                                 SpeedScreen.advanceRow(SpeedScreen.this);
                              }

                              SpeedScreen.setIdleFrames(SpeedScreen.this, 0);
                           }
                        } else if (SpeedScreen.getRowStep(SpeedScreen.this) == 3) {
                           SpeedScreen screen = SpeedScreen.this;
                           SpeedScreen.setTextX(screen, SpeedScreen.getTextX(screen) - SpeedScreen.getPixelsPerSlot(SpeedScreen.this));
                           // The row counts as gone once its right end has passed the screen's
                           // left edge.
                           if (SpeedScreen.getTextX(SpeedScreen.this) + SpeedScreen.getRowTextWidth(SpeedScreen.this) < 0) {
                              SpeedScreen.advanceRow(SpeedScreen.this);
                           }
                        }
                     }

                     SpeedScreen.getCanvas(SpeedScreen.this).repaint();
                     moveStep = !moveStep;
                  }

                  if (SpeedScreen.backlightEnabled) {
                     SpeedScreen.getBacklightFlasher().flash();
                  }

                  // idleTicks runs from 0 to 30: blinkOn holds for 0 to 15 and drops for 16 to 30,
                  // so with 25 ms frames the blink is about 400 ms on and 375 ms off.
                  if (SpeedScreen.getIdleTicks() <= 15) {
                     SpeedScreen.blinkOn = true;
                  } else {
                     SpeedScreen.blinkOn = false;
                  }

                  SpeedScreen.setIdleTicks(SpeedScreen.getIdleTicks() + 1);
                  if (SpeedScreen.getIdleTicks() > 30) {
                     SpeedScreen.setIdleTicks(0);
                  }

                  Thread.sleep(SpeedScreen.frameDelayMs);
               } catch (InterruptedException e) {
               }
            }

         }
      };
      updateThread.start();
   }

   private static void clearUpdater() {
      updateThread = null;
   }

   /**
    * Loads location data for the current reading on its own thread; SpeedAlert.loadingLocations
    * makes the status row show progress and keeps the render loop from starting a second fetch,
    * and the loop checked currentFix for null before starting it.
    */
   private void startFetch() {
      fetchThread = new Thread() {
         public final void run() {
            SpeedAlert.loadingLocations = true;
            SpeedAlert.loadPercent = "0";
            SpeedScreen.getApp(SpeedScreen.this).updateLocation(SpeedScreen.getCurrentFix().latitude, SpeedScreen.getCurrentFix().longitude);
            SpeedAlert.loadPercent = "100";
            // The final 100 percent goes into the shown label before the loading flag clears; the
            // next updateLayout without the flag restores the default labels.
            SpeedScreen.getRowLabels(SpeedScreen.this)[SpeedScreen.getRowIndex(SpeedScreen.this)] = (new StringBuffer(String.valueOf(Strings.loadingText[SpeedAlert.langIndex]))).append(" (").append(SpeedAlert.loadPercent).append(" ").append(Strings.percentUnit[SpeedAlert.langIndex]).append(")").toString();
            SpeedAlert.loadingLocations = false;
            SpeedScreen.setFetchThread(null);
         }
      };
      fetchThread.start();
   }

   private static void clearFetch() {
      fetchThread = null;
   }

   /**
    * The first run is immediate and later runs follow every 900000 ms, that is 15 minutes; an
    * existing timer is kept.
    */
   private void startReminder() {
      if (reminderTimer == null) {
         reminderTimer = new Timer();
         reminderTimer.schedule(new TimerTask() {
            public final void run() {
               SpeedAlert.exitFlag = false;
               SpeedScreen.getApp(SpeedScreen.this).refreshSpeedData(true, false, true);
            }
         }, new Date(System.currentTimeMillis()), 900000L);
      }

   }

   /**
    * Cancels and drops the timer when one exists; calling it without a timer does nothing.
    */
   private static void stopReminder() {
      try {
         if (reminderTimer == null) {
            return;
         }

         reminderTimer.cancel();
         reminderTimer = null;
      } catch (Exception e) {
      }

   }

   private void initSound() {
      // the stage reached is reported on the debug screen when setup fails
      int stage = 0;

      try {
         stage = 1;
         // The stream may still be open from loadImages; after releasePlayer closed it, it is
         // reopened here.
         if (soundStream == null) {
            soundStream = this.getClass().getResourceAsStream("/snd/endofturn.mp3");
         }

         stage = 2;
         // The MMAPI steps run in order: create, realize, prefetch, then look up the volume
         // control, and stage records how far they got.
         player = Manager.createPlayer(soundStream, "audio/mp3");
         stage = 3;
         player.realize();
         stage = 4;
         player.prefetch();
         stage = 5;
         volumeControl = (VolumeControl)player.getControl("VolumeControl");
      } catch (Exception e) {
         this.ppErr = (new StringBuffer("pp (")).append(stage).append(")").append(e.toString()).toString();
         if (player != null) {
            this.releasePlayer();
         } else {
            soundPlaying = false;
            loopCount = 0;
         }

         // Either way the player is dropped, so the next playSound runs the whole setup again.
         player = null;
      }

   }

   /**
    * loops follows MMAPI setLoopCount, where -1 repeats without end and 2 plays twice. A sound
    * already looping without end is left alone; any other playing sound has its flag cleared
    * first, and a failed start releases player and stream and records the message for the debug
    * screen.
    */
   public final void playSound(int loops) {
      if (!soundPlaying || loopCount != -1) {
         if (soundPlaying && loopCount != -1) {
            this.stopSound(false);
         }

         soundPlaying = true;
         if (player == null) {
            this.initSound();
         }

         if (player != null) {
            try {
               player.setLoopCount(loops);
               loopCount = loops;
               player.start();
               // Mute and full level are set on every start, so a # toggle made while silent takes
               // effect.
               volumeControl.setMute(SpeedAlert.muted);
               volumeControl.setLevel(100);
            } catch (Exception e) {
               soundPlaying = false;
               loopCount = 0;
               if (player != null) {
                  this.releasePlayer();
               }

               player = null;
               this.playErr = (new StringBuffer("ps: ")).append(e.getMessage()).toString();
            }

         }
      }
   }

   /**
    * Does nothing unless soundPlaying. With release it rewinds and deallocates the player but
    * keeps the reference for reuse; without it only an endless play (loopCount -1) is stopped, and
    * finite plays run out on their own.
    */
   public final void stopSound(boolean release) {
      if (soundPlaying) {
         soundPlaying = false;

         try {
            if (player == null) {
               return;
            }

            if (release) {
               loopCount = 0;
               player.setMediaTime(0L);
               player.deallocate();
               return;
            }

            if (loopCount != -1) {
               return;
            }

            loopCount = 0;
            player.stop();
         } catch (Exception e) {
            loopCount = 0;
            if (player != null) {
               this.releasePlayer();
            }

            player = null;
            this.ssErr = (new StringBuffer("ss ")).append(e.toString()).toString();
            System.gc();
         }
      }

   }

   /**
    * Player and stream are released in separate tries, so the stream is closed even when the
    * player fails; both references end null, and errors go to dpErr.
    */
   private void releasePlayer() {
      soundPlaying = false;
      loopCount = 0;

      try {
         player.deallocate();
         player.close();
         player = null;
      } catch (Exception e) {
         this.dpErr = (new StringBuffer("dp1 ")).append(e.toString()).toString();
         player = null;
      }

      try {
         soundStream.close();
         soundStream = null;
      } catch (Exception e) {
         this.dpErr = (new StringBuffer("dp2 ")).append(e.toString()).toString();
         soundStream = null;
      }

   }

   /**
    * Takes the speed from currentFix, or SpeedAlert.lastSpeed without one, updates trip maximum
    * and average, refreshes unit texts through updateCameras and then sets the overspeed state.
    */
   private void updateSpeed() {
      currentSpeed = currentFix != null ? currentFix.speedKmh : SpeedAlert.lastSpeed;
      if (this.maxSpeed < currentSpeed) {
         this.maxSpeed = currentSpeed;
      }

      // Negative speeds are left out of the average; each sample is truncated into the long sum,
      // so a sum of 300 over a count of 7 gives 42.
      if (currentSpeed >= 0.0D) {
         ++this.sampleCount;
         this.speedSum = (long)(this.speedSum + currentSpeed);
         this.avgSpeed = this.speedSum / this.sampleCount;
      }

      // Status mode asks for distance in whole kilometres; the warning screen rounds it to 10 m.
      this.updateCameras(this.nearestCamera, this.secondaryCamera, this.screenMode == 1);
      // At limit 100: above 100 up to 105 warns with a 10-step backlight flash, above 105 warns
      // with a 1-step flash, above 80 up to 100 flashes once without warning, and 80 or less does
      // neither.
      if (speedLimitActive) {
         if (currentSpeed > SpeedAlert.maxSpeed && currentSpeed <= SpeedAlert.maxSpeed * 1.05D) {
            if (!backlightEnabled) {
               this.app.display.flashBacklight(10);
            }

            overSpeedWarning = true;
         } else if (currentSpeed > SpeedAlert.maxSpeed * 1.05D) {
            if (!backlightEnabled) {
               this.app.display.flashBacklight(1);
            }

            overSpeedWarning = true;
         } else if (currentSpeed > SpeedAlert.maxSpeed - 20.0D) {
            if (!backlightEnabled) {
               this.app.display.flashBacklight(1);
            }

            overSpeedWarning = false;
         } else {
            overSpeedWarning = false;
         }
      } else {
         overSpeedWarning = false;
      }

   }

   /**
    * Formats speed, maximum, average and distance for the nearest camera, or the secondary one
    * without it. A camera in Great Britain by isInGreatBritain switches to imperial units and
    * converts by 1.609344, any other camera switches back to metric, and with no camera the
    * current unit setting stays.
    */
   private void updateCameras(GeoInfo nearest, GeoInfo secondary, boolean inKilometres) {
      this.activeCamera = nearest;
      if (this.activeCamera == null) {
         this.activeCamera = secondary;
      }

      if (this.activeCamera != null) {
         int distance = this.activeCamera.distance;
         if (this.activeCamera.isInGreatBritain(this.app)) {
            if (!useImperial) {
               this.setUnits(true);
            }

            this.maxText = SpeedAlert.formatNumber(milesFromKm(this.maxSpeed), 0);
            this.avgText = SpeedAlert.formatNumber(milesFromKm(this.avgSpeed), 0);
            if (currentSpeed != -1.0D) {
               // currentSpeed itself is converted, so the render loop's camera check after this
               // pass compares mph values; -1 counts as no speed and gives empty text.
               currentSpeed /= 1.609344D;
               this.speedText = SpeedAlert.formatNumber(currentSpeed, 0);
            } else {
               this.speedText = "";
            }

            // 1609 m becomes formatNumber of about 1.0 with 2, plus a trailing space.
            this.distanceText = (new StringBuffer(String.valueOf(SpeedAlert.formatNumber(distance / 1000.0D / 1.609344D, 2)))).append(" ").toString();
         } else {
            if (useImperial) {
               this.setUnits(false);
            }

            this.maxText = SpeedAlert.formatNumber(this.maxSpeed, 0);
            this.avgText = SpeedAlert.formatNumber(this.avgSpeed, 0);
            if (currentSpeed != -1.0D) {
               this.speedText = SpeedAlert.formatNumber(currentSpeed, 0);
            } else {
               this.speedText = "";
            }

            this.setDistanceText(distance, inKilometres);
         }
      } else {
         if (useImperial) {
            if (currentSpeed != -1.0D) {
               currentSpeed = milesFromKm(currentSpeed);
            }

            this.maxText = SpeedAlert.formatNumber(milesFromKm(this.maxSpeed), 0);
            this.avgText = SpeedAlert.formatNumber(milesFromKm(this.avgSpeed), 0);
         } else {
            this.maxText = SpeedAlert.formatNumber(this.maxSpeed, 0);
            this.avgText = SpeedAlert.formatNumber(this.avgSpeed, 0);
         }

         if (currentSpeed == -1.0D) {
            this.speedText = "";
         } else {
            this.speedText = SpeedAlert.formatNumber(currentSpeed, 0);
         }
      }

   }

   /**
    * In kilometres the text is whole kilometres with a floor of 1: 999 m gives 1 and 2500 m gives
    * 2. Otherwise metres round to 10: 1234 gives 1230 and 1235 gives 1240.
    */
   private void setDistanceText(int meters, boolean inKilometres) {
      if (inKilometres) {
         if (meters < 1000) {
            meters = 1000;
         }

         this.distanceText = (new StringBuffer()).append(meters / 1000).toString();
      } else {
         this.distanceText = (new StringBuffer()).append((int)(meters / 10.0D + 0.5D) * 10).toString();
      }

   }

   /**
    * True when the speed exceeds the camera's limit by more than 5 percent, or when the camera is
    * at most 5 s ahead at the current speed; any exception gives false.
    */
   private static boolean isSpeedWithinCamera(GeoInfo camera, double speed) {
      try {
         int distance = camera.distance;
         if (useImperial) {
            distance = (int)(distance / 1.609344D);
         }

         // seconds left until the camera at the current speed
         int seconds = distance / (int)(speed * 1000.0D / 3600.0D);
         // With limit 50, 53 beats 52.5 and returns true; at 72 km/h, 20 m/s, a camera 90 m ahead
         // is 4 s away and also returns true.
         if (camera.speedLimit > 0 && speed > camera.speedLimit * 1.05D) {
            return true;
         }

         if (seconds > 5) {
            return false;
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Reflects only whether the source reports a connection, not the quality of its readings.
    */
   private boolean hasFix() {
      return this.gpsSource != null && this.gpsSource.isConnected();
   }

   /**
    * 5,400,000 ms since startTime gives 1.5 hours, shown as 1 hour part and 30 minutes; before the
    * trip starts it shows 0 minutes without an hour part.
    */
   private String formatDuration() {
      double hours;
      int fullHours = (int)Math.floor(hours = (this.startTime > 0L ? System.currentTimeMillis() - this.startTime : 0.0D) / 3600000.0D);
      int minutes = (int)Math.floor((hours - fullHours) * 60.0D);
      return (new StringBuffer(String.valueOf(fullHours > 0 ? (new StringBuffer(String.valueOf(fullHours))).append(" ").append(Strings.hoursUnit[SpeedAlert.langIndex]).append(", ").toString() : ""))).append(minutes).append(" ").append(Strings.minutesUnit[SpeedAlert.langIndex]).toString();
   }

   /**
    * Restarts the row animation at statusXPx in step 1, refreshes labels and values (or the
    * loading text while loading), measures the shown row and flags whether it overflows the
    * screen.
    */
   private void updateLayout() {
      this.textX = this.statusXPx;
      this.rowStep = 1;
      if (SpeedAlert.splashDismissed && SpeedAlert.loadingLocations) {
         this.rowLabels[this.rowIndex] = (new StringBuffer(String.valueOf(Strings.loadingText[SpeedAlert.langIndex]))).append(" (").append(SpeedAlert.loadPercent).append(" ").append(Strings.percentUnit[SpeedAlert.langIndex]).append(")").toString();
         this.rowValues[this.rowIndex] = (new StringBuffer(String.valueOf(Strings.loadingValue[SpeedAlert.langIndex]))).append(" ").append(Strings.loadingValueSuffix[SpeedAlert.langIndex]).toString();
      } else {
         this.resetRowLabels();
         this.buildRowValues();
      }

      if (compactStatus) {
         // Compact rows measure label, space and value in bold; two-line rows take the wider of
         // the small label and the bold value.
         this.rowTextWidth = this.boldFont.stringWidth((new StringBuffer(String.valueOf(this.rowLabels[this.rowIndex]))).append(" ").toString()) + this.boldFont.stringWidth(this.rowValues[this.rowIndex]);
      } else {
         this.rowTextWidth = Math.max(this.boldFont.stringWidth(this.rowValues[this.rowIndex]), this.smallFont.stringWidth(this.rowLabels[this.rowIndex]));
      }

      // With statusXPx 40 on a 240 px screen, a row wider than 200 px overflows.
      if (this.statusXPx + this.rowTextWidth > this.screenWidth) {
         statusOverflow = true;
      } else {
         statusOverflow = false;
      }
   }

   /**
    * Moves to the next row whose value is not "-", wrapping after rowCount; a missing array or a
    * null value throws, and the catch rebuilds the values and leaves rowIndex where the loop
    * stopped.
    */
   private void nextRow() {
      try {
         do {
            ++this.rowIndex;
            if (this.rowIndex > this.rowCount) {
               this.rowIndex = 0;
            }
         } while(this.rowValues[this.rowIndex].equals("-"));
      } catch (Exception e) {
         this.buildRowValues();
      }

      this.updateLayout();
   }

   /**
    * Switches screenMode only when it changes and, unless forced, never away from mode 2, so the
    * render loop's unforced calls leave the debug screen alone; entering mode 0 restarts all three
    * scrolling texts at x = 5 moving left.
    */
   private void setMode(int mode, boolean force) {
      if ((this.screenMode != 2 || force) && mode != this.screenMode) {
         this.screenMode = mode;
         if (mode == 0) {
            this.titleScroll = 5;
            this.subtitleScroll = 5;
            this.statusScroll = 5;
            this.scrollDir = -1;
            this.titleDone = false;
            this.subtitleDone = false;
            this.statusDone = false;
         }

      }
   }

   /**
    * Once all three texts are done: after a leftward run the direction flips at once; after a
    * rightward run the first call starts a 5 s pause, and a later call flips back to leftward once
    * the pause has passed.
    */
   private void updateScroll() {
      if (this.titleDone && this.subtitleDone && this.statusDone) {
         if (this.scrollDir == 1 && this.scrollPauseUntil == 0L) {
            this.scrollPauseUntil = System.currentTimeMillis() + 5000L;
            return;
         }

         if (this.scrollDir == -1 || this.scrollPauseUntil < System.currentTimeMillis()) {
            this.scrollPauseUntil = 0L;
            this.scrollDir *= -1;
            this.titleDone = false;
            this.subtitleDone = false;
            this.statusDone = false;
         }
      }

   }

   /**
    * Drops the last space-separated word until the rest plus "..." fits maxWidth: a too-wide "Main
    * Street North" tries "Main Street..." and then "Main...".
    */
   private static String ellipsize(String text, int maxWidth, Font font) {
      if (font.stringWidth(text) <= maxWidth) {
         return text;
      } else {
         String shortened;
         for(shortened = text.substring(0, text.lastIndexOf(32)); font.stringWidth((new StringBuffer(String.valueOf(shortened))).append("...").toString()) > maxWidth; shortened = shortened.substring(0, shortened.lastIndexOf(32))) {
         }

         return (new StringBuffer(String.valueOf(shortened))).append("...").toString();
      }
   }

   /**
    * The imperial nearest-box label reuses the distance unit, while metric has its own label;
    * every call saves the choice through locationStore.saveMph.
    */
   public final void setUnits(boolean imperial) {
      if (imperial) {
         useImperial = true;
         this.unitText = Strings.imperialSpeedUnit[SpeedAlert.langIndex];
         this.unitShortText = Strings.imperialDistanceUnit[SpeedAlert.langIndex];
         this.unitLabel = this.unitShortText;
      } else {
         useImperial = false;
         this.unitText = Strings.metricSpeedUnit[SpeedAlert.langIndex];
         this.unitShortText = Strings.metricDistanceUnit[SpeedAlert.langIndex];
         this.unitLabel = Strings.metricNearestUnit[SpeedAlert.langIndex];
      }

      this.app.locationStore.saveMph(useImperial);
   }

   /**
    * 60 km/h gives about 37.3 mph.
    */
   private static double milesFromKm(double kilometres) {
      return kilometres / 1.609344D;
   }

   /**
    * The static accessors below let the anonymous thread classes read and write this screen's
    * private and static state.
    */
   static Thread getRenderThread() {
      return renderThread;
   }

   static boolean isStartSoundPending() {
      return startSoundPending;
   }

   static void setStartSoundPending(boolean value) {
      startSoundPending = value;
   }

   static GpsFix getPendingFix() {
      return pendingFix;
   }

   static void setCurrentFix(GpsFix fix) {
      currentFix = fix;
   }

   static GpsFix getCurrentFix() {
      return currentFix;
   }

   static double getSpeedValue(SpeedScreen screen) {
      return screen.speedValue;
   }

   static void setPrevSpeed(SpeedScreen screen, double value) {
      screen.prevSpeed = value;
   }

   static void setSpeedValue(SpeedScreen screen, double value) {
      screen.speedValue = value;
   }

   static void setLastUpdateMs(long value) {
      lastUpdateMs = value;
   }

   static long getFixTimeout() {
      return fixTimeout;
   }

   static long getLastUpdateMs() {
      return lastUpdateMs;
   }

   static void setFixTimeout(long value) {
      fixTimeout = value;
   }

   static void setPendingFix(GpsFix fix) {
      pendingFix = fix;
   }

   static void setSatellites(SpeedScreen screen, int value) {
      screen.satellites = value;
   }

   static boolean hasFixFor(SpeedScreen screen) {
      return screen.hasFix();
   }

   static int getScreenMode(SpeedScreen screen) {
      return screen.screenMode;
   }

   static long getStartTime(SpeedScreen screen) {
      return screen.startTime;
   }

   static void setStartTime(SpeedScreen screen, long value) {
      screen.startTime = value;
   }

   static SpeedAlert getApp(SpeedScreen screen) {
      return screen.app;
   }

   static void applyMode(SpeedScreen screen, int mode, boolean force) {
      screen.setMode(mode, force);
   }

   static void startFetchThread(SpeedScreen screen) {
      screen.startFetch();
   }

   static void setSearchAngle(SpeedScreen screen, double value) {
      screen.searchAngle = value;
   }

   static void setSearchCourse(SpeedScreen screen, double value) {
      screen.searchCourse = value;
   }

   static void setSearchSpeed(SpeedScreen screen, int value) {
      screen.searchSpeed = value;
   }

   static double getSearchAngle(SpeedScreen screen) {
      return screen.searchAngle;
   }

   static int getSearchSpeed(SpeedScreen screen) {
      return screen.searchSpeed;
   }

   static double getSearchCourse(SpeedScreen screen) {
      return screen.searchCourse;
   }

   static void updateSpeedState(SpeedScreen screen) {
      screen.updateSpeed();
   }

   static boolean isCameraOk(SpeedScreen screen, GeoInfo camera, double speed) {
      return isSpeedWithinCamera(camera, speed);
   }

   static double getPrevSpeed(SpeedScreen screen) {
      return screen.prevSpeed;
   }

   static Thread getUpdateThread() {
      return updateThread;
   }

   static int getRowStep(SpeedScreen screen) {
      return screen.rowStep;
   }

   static int getTextX(SpeedScreen screen) {
      return screen.textX;
   }

   static int getPixelsPerSlot(SpeedScreen screen) {
      return screen.pixelsPerSlot;
   }

   static void setTextX(SpeedScreen screen, int value) {
      screen.textX = value;
   }

   static int getStatusX(SpeedScreen screen) {
      return screen.statusXPx;
   }

   static void setRowStep(SpeedScreen screen, int value) {
      screen.rowStep = value;
   }

   static int getIdleFrames(SpeedScreen screen) {
      return screen.idleFrames;
   }

   static void setIdleFrames(SpeedScreen screen, int value) {
      screen.idleFrames = value;
   }

   static void advanceRow(SpeedScreen screen) {
      screen.nextRow();
   }

   static int getRowTextWidth(SpeedScreen screen) {
      return screen.rowTextWidth;
   }

   static AlertCanvas getCanvas(SpeedScreen screen) {
      return screen.canvas;
   }

   static BacklightFlasher getBacklightFlasher() {
      return backlightFlasher;
   }

   static int getIdleTicks() {
      return idleTicks;
   }

   static void setIdleTicks(int value) {
      idleTicks = value;
   }

   static String[] getRowLabels(SpeedScreen screen) {
      return screen.rowLabels;
   }

   static int getRowIndex(SpeedScreen screen) {
      return screen.rowIndex;
   }

   static void setFetchThread(Thread thread) {
      fetchThread = thread;
   }
}

/*
 * Runs the app's main paths in the emulator. map brings a fresh app up to the speed screen, then
 * keys and menu choices drive the screen and menu, and each result is awaited through until. The
 * app, SpeedAlert's statics and the display persist across tests in the same JVM, so a test that
 * toggles a setting turns it back. A GPS test feeds generated NMEA sentences over a local socket.
 * Labels are read from Strings at index 0 so they match the German locale.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import harness.Emu;
import speedalert.SpeedAlert;

/** The core jobs of the app, from the splash to the speed screen's keys; the emulator's locale gives German (index 0). */
public class CoreTest {
    /**
     * Replaced by each test that starts or prepares the app.
     */
    private static SpeedAlert app;

    /** First start as a user makes it: trial, the wizard's defaults, then the first download; gps is a GPS URL or null. */
    static SpeedAlert map(String gps) throws Exception {
        app = StartTest.wizard(null);
        if (gps == null) {
            // Without a receiver the wizard is simply finished.
            Emu.command(Strings.finishLabel[0]);
        } else {
            // as the Bluetooth list hands back a chosen receiver
            app.display.setCurrent(new ConnectForm(app, "GPS", gps));
            // Waits up to 10 s until the form offers OK, then confirms the receiver.
            Emu.waitCommand(ConnectForm.class, "OK", 10000);
            Emu.command("OK");
        }
        StartTest.loaded(Strings.loadingTitle[0]);
        return app;
    }

    /** Keys reach the app through the emulator's event queue: wait for what they do. */
    static void until(BooleanSupplier condition) {
        assertTrue(Emu.waitFor(condition, 5000));
    }

    private static ListMenu menu() {
        // The top of the screen stack, which after key code -6 is the main menu.
        return (ListMenu) SpeedAlert.screenStack.lastElement();
    }

    /** Opens the main menu, moves to the entry at index (painting, which gives the menu its chosen title) and chooses it. */
    static void choose(int index) {
        Emu.key(-6);
        // A freshly opened menu starts at index 0.
        until(() -> menu().selectedIndex == 0);
        for (int i = 1; i <= index; i++) {
            Emu.screenshot();
            Emu.key(SpeedAlert.mapView.getKeyCode(Canvas.DOWN));
            int n = i;
            // Each move is awaited before the next key; n copies i because the lambda needs an
            // effectively final value.
            until(() -> menu().selectedIndex == n);
        }
        Emu.screenshot();
        Emu.key(SpeedAlert.mapView.getKeyCode(Canvas.FIRE));
    }

    @Test
    public void splashShowsFourSecondsThenTheLicenceFormAndExitsAsk() throws Exception {
        long t = System.currentTimeMillis();
        app = Emu.start();
        // Start blocks until the splash has been shown for at least 4 s.
        assertTrue(System.currentTimeMillis() - t >= 4000);
        assertEquals(176, app.mapScreen.background.getWidth());
        Emu.waitForCurrent(LicenseForm.class, 10000);
        // its exit asks first: the question as text, the title as title
        Emu.command(Strings.exitLabel[0]);
        Alert a = Emu.waitForCurrent(Alert.class, 5000);
        assertEquals(Strings.exitAlertTitle[0], a.getTitle());
        assertEquals(Strings.exitAlertText[0], a.getString());
        Emu.command(Strings.noLabel[0]);
        Emu.waitForCurrent(LicenseForm.class, 5000);
        // so does the registration's, once the reply is in
        Emu.command(Strings.trialLabel[0]);
        // Registering for a trial may take a server round trip, hence the 30 s wait for the reply
        // form's OK.
        Emu.waitCommand(MessageForm.class, "OK", 30000);
        Emu.command(Strings.exitLabel[0]);
        a = Emu.waitForCurrent(Alert.class, 5000);
        assertEquals(Strings.confirmTitle[0], a.getTitle());
        assertEquals(Strings.confirmText[0], a.getString());
    }

    @Test
    public void statusRowsRotateAndEightZeroPoundTogglesTheDebugView() throws Exception {
        map(null);
        SpeedScreen s = app.mapScreen;
        // Mode 1 is the normal speed view.
        assertEquals(1, SpeedScreen.getScreenMode(s));
        assertEquals(Strings.distanceLabel[0], SpeedScreen.getRowLabels(s)[0]);
        int row = SpeedScreen.getRowIndex(s);
        // The row index changes on its own within 10 s, showing that the status rows rotate.
        assertTrue(Emu.waitFor(() -> SpeedScreen.getRowIndex(s) != row, 10000));
        Emu.screenshot();
        // The key sequence 8, 0, # switches to mode 2, and the same sequence switches back.
        Emu.keys("80#");
        until(() -> SpeedScreen.getScreenMode(s) == 2);
        Emu.screenshot();
        Emu.keys("80#");
        until(() -> SpeedScreen.getScreenMode(s) == 1);
    }

    @Test
    public void aCameraAheadShowsTheWarningView() throws Exception {
        ServerSocket server = new ServerSocket(0);
        Thread feeder = new Thread(() -> {
            // east along 48.2100 towards camera 1002 (lon 16.3600) at 90 km/h
            double lon = 16.3480;
            // The loop accepts again after each disconnect and ends when the finally block closes
            // the server socket, which makes accept throw.
            while (!server.isClosed()) {
                try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                    while (true) {
                        // NMEA writes longitude as three degree digits then minutes: 16.3480 gives
                        // "016" and 0.3480 × 60 = 20.88, so "01620.8800"; 4812.6000 is 48° 12.6',
                        // that is 48.21.
                        String pos = String.format(Locale.US, "4812.6000,N,%03d%07.4f,E", (int) lon, (lon - (int) lon) * 60);
                        out.write((nmea("GPGGA,120000.00," + pos + ",1,08,1.0,200.0,M,0.0,M,,")
                                + nmea("GPRMC,120000.00,A," + pos + ",48.6,90.0,171226,,,A")).getBytes("US-ASCII"));
                        out.flush();
                        // At latitude 48.21, 0.000337° of longitude is about 25 m, and 25 m per
                        // second is 90 km/h; the camera 0.012° ahead, about 890 m, is reached in
                        // about 36 s, inside the 40 s wait.
                        lon += 0.000337;
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    // reconnects or ends with the server socket
                }
            }
        });
        feeder.setDaemon(true);
        feeder.start();
        try {
            map("socket://127.0.0.1:" + server.getLocalPort());
            SpeedScreen s = app.mapScreen;
            // Mode 0 together with a nearest camera is the warning view.
            assertTrue(Emu.waitFor(() -> SpeedScreen.getScreenMode(s) == 0 && s.nearestCamera != null, 40000));
            Emu.screenshot();
        } finally {
            server.close();
        }
    }

    private static String nmea(String body) {
        int sum = 0;
        // The NMEA checksum is the XOR of every character between $ and *, written as two
        // upper-case hex digits.
        for (int i = 0; i < body.length(); i++) sum ^= body.charAt(i);
        return "$" + body + "*" + String.format("%02X", sum) + "\r\n";
    }

    @Test
    public void mainMenuHasSevenEntriesMovesAndClosesWithBack() throws Exception {
        map(null);
        Emu.key(-6);
        // Key code -6 opens the menu as the single screen on the stack.
        until(() -> SpeedAlert.screenStack.size() == 1);
        assertEquals(7, menu().items.size());
        assertEquals(Strings.reportLabel[0], menu().items.elementAt(0));
        assertEquals(Strings.exitLabel[0], menu().items.elementAt(6));
        Emu.key(SpeedAlert.mapView.getKeyCode(Canvas.DOWN));
        Emu.key(SpeedAlert.mapView.getKeyCode(Canvas.DOWN));
        // Down, down, up ends on index 1, so both directions are checked.
        Emu.key(SpeedAlert.mapView.getKeyCode(Canvas.UP));
        until(() -> menu().selectedIndex == 1);
        Emu.key(-7);
        // Key code -7 closes the menu, emptying the stack and leaving stack mode.
        until(() -> SpeedAlert.screenStack.isEmpty() && !app.stackMode);
    }

    @Test
    public void muteTurnsIntoUnmute() throws Exception {
        map(null);
        boolean before = SpeedAlert.muted;
        // Entry 1 toggles muting.
        choose(1);
        until(() -> SpeedAlert.muted != before);
        Emu.key(-6);
        until(() -> SpeedAlert.screenStack.size() == 1);
        // The entry then offers the opposite action: mute if sound was just turned back on, unmute
        // if it was just muted.
        assertEquals((before ? Strings.muteLabel : Strings.unmuteLabel)[0], menu().items.elementAt(1));
        Emu.key(-7);
        choose(1);
        // Choosing it again restores the state so later tests start alike.
        until(() -> SpeedAlert.muted == before);
    }

    @Test
    public void messagesShowsTheFormAndCloseReturnsToTheMap() throws Exception {
        map(null);
        choose(4);
        MessageForm form = Emu.waitForCurrent(MessageForm.class, 5000);
        assertEquals(Strings.messagesLabel[0], form.getTitle());
        Emu.command(Strings.closeLabel[0]);
        // Closing the messages form returns to the AlertCanvas.
        Emu.waitForCurrent(AlertCanvas.class, 5000);
    }

    @Test
    public void mapKeysSetAndClearTheLimitAndMute() throws Exception {
        map(null);
        Emu.keys("1");
        // Key 1 opens a speed menu in which the next digit chooses.
        until(() -> SpeedScreen.menuOpen);
        Emu.keys("2");
        // With the menu open, 2 sets the limit to 120 and closes it.
        until(() -> SpeedAlert.maxSpeed == 120 && !SpeedScreen.menuOpen);
        Emu.keys("5");
        // Alone, 5 sets a limit of 50 and turns the limit on.
        until(() -> SpeedAlert.maxSpeed == 50 && SpeedScreen.speedLimitActive);
        Emu.key(SpeedAlert.mapView.getKeyCode(Canvas.UP));
        until(() -> SpeedAlert.maxSpeed == 51);
        Emu.key(SpeedAlert.mapView.getKeyCode(Canvas.DOWN));
        Emu.key(SpeedAlert.mapView.getKeyCode(Canvas.DOWN));
        // UP and DOWN change the limit by 1 km/h: 50, then 51, then two steps down to 49.
        until(() -> SpeedAlert.maxSpeed == 49);
        Emu.keys("*");
        // * clears the limit.
        until(() -> !SpeedScreen.speedLimitSet);
        boolean germany = SpeedScreen.germanyModeSet;
        // 1 followed by * toggles Germany mode through the menu.
        Emu.keys("1*");
        until(() -> SpeedScreen.germanyModeSet != germany && !SpeedScreen.menuOpen);
        boolean muted = SpeedAlert.muted;
        // # toggles muting directly.
        Emu.keys("#");
        until(() -> SpeedAlert.muted != muted);
        assertNotNull(Emu.screenshot());
        Emu.keys("1*#"); // statics outlive a restart in this JVM: back to sound on, Germany mode off
        until(() -> SpeedScreen.germanyModeSet == germany && SpeedAlert.muted == muted);
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import harness.Emu;
import speedalert.SpeedAlert;

/**
 * The server exchange and the camera stores, started as the app starts them (startApp's registration, the
 * progress dialog's download or update, the report form, the position search), against the stand-in server.
 */
public class ServerExchangeTest {

    /** A first start with the trial licence: startApp registers; returns once the answer is handled. */
    private static SpeedAlert register() throws Exception {
        // The app's statics outlive a restart in this JVM (a phone starts a new VM): clear what an earlier test left.
        SpeedAlert.countries = null;
        SpeedAlert.errorState = false;
        SpeedAlert app = Emu.start("SA-Licencecode", "TRIAL5DAYS");
        assertTrue("registered", Emu.waitFor(() -> SpeedAlert.countries != null && !app.waitingForLoad, 20000));
        return app;
    }

    /** Opens the progress dialog, which asks for the download (or the update); returns the count line it ends on. */
    private static String load(SpeedAlert app, boolean update) {
        SpeedAlert.upgradeFlag = update;
        Emu.serially(app::showProgress);
        SpeedDialog dialog = app.progressScreen;
        assertTrue("load ended", Emu.waitFor(() -> dialog.get(0) instanceof StringItem, 20000));
        return ((StringItem) dialog.get(0)).getText();
    }

    /** The value of a key in the settings store "cfg", or null. */
    private static String cfg(String key) throws Exception {
        RecordStore store = RecordStore.openRecordStore("cfg", false);
        try {
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                String record = new String(e.nextRecord());
                if (record.startsWith(key + "=")) {
                    return record.substring(key.length() + 1);
                }
            }
            return null;
        } finally {
            store.closeRecordStore();
        }
    }

    private static int records(String storeName) throws Exception {
        RecordStore store = RecordStore.openRecordStore(storeName, false);
        try {
            return store.getNumRecords();
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void registrationLoadsAndSavesTheListsAndInstallId() throws Exception {
        register();
        // Locs: 7 types; Cts then Regs in one list, "Austria-s" preselected and stripped.
        assertEquals(7, SpeedAlert.regions.size());
        assertEquals(8, SpeedAlert.countries.size());
        assertEquals("Austria", SpeedAlert.countryNames[SpeedAlert.selectedCountry]);
        assertEquals("Wien", ((Record) SpeedAlert.countries.elementAt(4)).label);
        assertTrue(((Record) SpeedAlert.countries.elementAt(4)).region);
        assertNotNull(SpeedAlert.installId);
        assertEquals(SpeedAlert.installId, cfg("iid"));
        assertEquals("TRIAL5DAYS", cfg("lic"));
        assertEquals(String.valueOf(SpeedAlert.selectedCountry), cfg("cid"));
        assertEquals("1", cfg("cw"));
    }

    @Test
    public void fullDownloadStoresTheStationsAndShowsTheCount() throws Exception {
        SpeedAlert app = register();
        assertEquals("8 " + Strings.locationsText[SpeedAlert.langIndex], load(app, false));
        // Austria: stations AT-W (4 cameras), AT-S (3), AT-G (1); one index entry each.
        assertEquals(3, records("locStIdx"));
        assertEquals(3, SpeedAlert.updateList.size());
        assertEquals(8, records("locs0"));
        assertEquals("1", cfg("lufin"));
        // The next start reads the settings back, those after the units ("mph") too.
        String camDate = SpeedAlert.lastCamDate;
        SpeedAlert.lastCamDate = null;
        Emu.restart("SA-Licencecode", "TRIAL5DAYS");
        assertEquals(camDate, SpeedAlert.lastCamDate);
    }

    @Test
    public void updatesAreStoredOnceAndMergedIntoTheUpdArea() throws Exception {
        SpeedAlert app = register();
        load(app, false);
        // Two updates since 15 January: each brings cameras 1004 (48.26, 16.25) and 1021 (47.07, 15.44).
        for (int i = 0; i < 2; i++) {
            SpeedAlert.lastCamDate = "15.01.2026, 00:00";
            SpeedAlert.lastCheckDate = "15.01.2026, 00:00";
            assertEquals("2 " + Strings.locationsText[SpeedAlert.langIndex], load(app, true));
        }
        Bounds upd = SpeedAlert.findUpdate("upd");
        assertEquals(4, upd.endRecord - upd.startRecord + 1);
        assertEquals(47.07, upd.minX, 1e-9);
        assertEquals(48.26, upd.maxX, 1e-9);
        assertEquals(15.44, upd.minY, 1e-9);
        assertEquals(16.25, upd.maxY, 1e-9);
        assertEquals(4, SpeedAlert.updateList.size());
        assertEquals(12, records("locs0"));
    }

    @Test
    public void reportShowsTheServersAnswer() throws Exception {
        SpeedAlert app = register();
        // The new-camera form, as the Report menu opens it: position, heading 90, the type preset to MK.
        AlertEditForm form = new AlertEditForm(app, "New", null, 50.0, 48.21, 16.345, 90.0, 0);
        Emu.serially(() -> app.display.setCurrent(form));
        Emu.waitForCurrent(AlertEditForm.class, 5000);
        Emu.command(Strings.okLabel[SpeedAlert.langIndex]);
        // the pending notice offers back only: OK again would send the report twice
        Emu.serially(() -> { });
        for (Command k : Emu.commands(form)) assertFalse(k.getLabel().equals(Strings.okLabel[SpeedAlert.langIndex]));
        assertTrue(Emu.waitFor(() -> Emu.current() instanceof AlertEditForm && Emu.current() != form, 20000));
        AlertEditForm view = (AlertEditForm) Emu.current();
        assertEquals("New camera recorded", ((StringItem) view.get(0)).getLabel());
        String body = ((StringItem) view.get(2)).getText();
        assertTrue(body, body.contains("(Mobile speed check, limit 50) at 48.2100, 16.3450 for drivers heading 90"));
    }

    @Test
    public void errorAnswerShowsItsMessageAndExits() throws Exception {
        SpeedAlert.alertAction = null;
        Emu.start("SA-Licencecode", "NOT-A-KEY");
        // GeneralResp 111 to the registration.
        assertTrue("exit alert", Emu.waitFor(() -> "exit".equals(SpeedAlert.alertAction), 20000));
        Alert alert = SpeedAlert.alertDialog;
        assertTrue(alert.getString(), alert.getString().startsWith("The licence key is not valid."));
    }

    /**
     * Asks for the download as the progress dialog does, from this url, and returns the text of the alert that it ends
     * on, once the request has settled.
     */
    private static String failedLoad(SpeedAlert app, String url) throws InterruptedException {
        app.httpClient.url = url;
        SpeedAlert.alertDialog = null;
        SpeedAlert.alertAction = null;
        Emu.serially(app::showProgress);
        // The alert itself, not the display: a refused connection can fail before showProgress shows its dialog.
        assertTrue("exit alert", Emu.waitFor(() -> "exit".equals(SpeedAlert.alertAction), 40000));
        Thread.sleep(500);
        return SpeedAlert.alertDialog.getString();
    }

    @Test
    public void failedConnectionOnDownloadShowsAnAlertAndLeavesTheLoadUnfinished() throws Exception {
        SpeedAlert app = register();
        // Nothing listens on port 1 here.
        String text = failedLoad(app, "http://127.0.0.1:1/SpeedAlertServer/speedalertserver");
        assertTrue(text, text.endsWith(Strings.connectionMessage[SpeedAlert.langIndex]));
        // lufin 0: the next start runs the download again.
        assertEquals("0", cfg("lufin"));
        // a connection that cannot even be opened is reported once, as such
        text = failedLoad(app, "nosuch://127.0.0.1/SpeedAlertServer/speedalertserver");
        assertTrue(text, text.endsWith(Strings.notFoundMessage[SpeedAlert.langIndex]));
    }

    /** Reads the request's head and body, so that the answer is not cut off by unread input. */
    private static void readRequest(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        StringBuilder head = new StringBuilder();
        for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1;) head.append((char) c);
        Matcher m = Pattern.compile("(?i)content-length: *([0-9]+)").matcher(head);
        for (int n = m.find() ? Integer.parseInt(m.group(1)) : 0; n > 0 && in.read() != -1; n--) {
            // the body is not needed
        }
    }

    @Test
    public void anAnswerCutShortFailsAtOnceAndAStalledOneAtTheTimeout() throws Exception {
        SpeedAlert app = register();
        try (ServerSocket raw = new ServerSocket(0)) {
            Thread server = new Thread(() -> {
                try {
                    // first a body that ends before its separator byte, then one that stops coming
                    for (int i = 0; i < 2; i++) {
                        Socket socket = raw.accept();
                        readRequest(socket);
                        socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n12".getBytes("US-ASCII"));
                        if (i == 0) socket.close();
                    }
                } catch (IOException e) {
                    // the test closed the server
                }
            });
            server.setDaemon(true);
            server.start();
            String url = "http://127.0.0.1:" + raw.getLocalPort() + "/SpeedAlertServer/speedalertserver";
            long start = System.currentTimeMillis();
            String text = failedLoad(app, url);
            assertTrue(text, text.endsWith(Strings.connectionMessage[SpeedAlert.langIndex]));
            assertTrue(System.currentTimeMillis() - start < 10000);
            // the request's 30 s timeout closes the stalled connection
            assertEquals(Strings.abortedMessage[SpeedAlert.langIndex], failedLoad(app, url));
        }
    }

    @Test
    public void plainGz0ReplyIsReadAsIs() throws Exception {
        SpeedAlert app = register();
        // As after a failed inflate: later requests carry ?gz=0 and the server answers in plain XML.
        SpeedAlert.gzipEnabled = false;
        assertEquals("8 " + Strings.locationsText[SpeedAlert.langIndex], load(app, false));
    }

    @Test
    public void pagedDownloadInTheBackgroundStoresEveryPage() throws Exception {
        SpeedAlert app = register();
        Emu.server().setPageSize(1);
        try {
            // No progress dialog: each station comes in its own page, chained by NStId/NStIdx.
            app.progressScreen = null;
            SpeedAlert.exitFlag = false;
            Emu.serially(() -> app.refreshSpeedData(false, true, false));
            assertTrue("download ended", Emu.waitFor(() -> SpeedAlert.skipRefresh, 30000));
        } finally {
            Emu.server().setPageSize(50);
        }
        assertEquals(8, SpeedAlert.cameraCount);
        assertEquals(3, records("locStIdx"));
        assertEquals(8, records("locs0"));
    }

    @Test
    public void positionSearchFindsTheCameraAhead() throws Exception {
        SpeedAlert app = register();
        load(app, false);
        // 370 m west of camera 1001 (16.33, warns drivers heading east), heading east (math angle 0, course 90) at 60.
        app.updateLocation(48.21, 16.325);
        CameraList cameras = SpeedAlert.currentCamera;
        GeoInfo ahead = cameras.findTarget(48.21, 16.325, 0.0, 60, 90.0, false);
        assertEquals(1001, ahead.id);
        assertEquals("Hauptstrasse", ahead.street);
        assertEquals(50, ahead.speedLimit);
        assertTrue(String.valueOf(ahead.distance), Math.abs(ahead.distance - 371) < 5);
        // East of it heading west: the camera is ahead but warns the other direction only.
        assertNull(cameras.findTarget(48.21, 16.335, 180.0, 60, 270.0, false));
    }
}

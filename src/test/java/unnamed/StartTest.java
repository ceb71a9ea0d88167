package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import harness.Emu;
import speedalert.SpeedAlert;

/**
 * First start, registration, the wizard's end and the download dialogs, with the stand-in server and no Bluetooth stack
 * (this JVM starts no receiver). The emulator's locale gives German texts (index 0).
 */
public class StartTest {

    /** A first start with these descriptor props (pairs, as for Emu.start) that chooses the trial on the licence form. */
    static SpeedAlert trial(String... props) throws Exception {
        SpeedAlert app = Emu.start(props);
        Emu.waitForCurrent(LicenseForm.class, 10000);
        Emu.command(Strings.trialLabel[0]);
        return app;
    }

    /** Trial, registration, the units step as units sets it (null: as it comes), Next: the wizard's GPS step. */
    static SpeedAlert wizard(Consumer<UnitsForm> units) throws Exception {
        SpeedAlert app = trial();
        MessageForm m = (MessageForm) Emu.waitCommand(MessageForm.class, "OK", 30000);
        assertEquals(Strings.registrationText[0] + "!", m.getTitle());
        Emu.command("OK");
        UnitsForm u = Emu.waitForCurrent(UnitsForm.class, 10000);
        if (units != null) units.accept(u);
        Emu.command(Strings.nextLabel[0]);
        Emu.waitForCurrent(ConnectForm.class, 10000);
        return app;
    }

    /** Trial, registration, the wizard with this data-check period and without GPS, the first download: the speed screen. */
    static SpeedAlert map(int period) throws Exception {
        SpeedAlert app = wizard(u -> ((ChoiceGroup) u.get(1)).setSelectedIndex(period, true));
        Emu.command(Strings.finishLabel[0]);
        assertTrue(loaded(Strings.loadingTitle[0]) > 0);
        return app;
    }

    /**
     * A download dialog with this title that ends with the count of locations; its OK goes to the speed screen, over
     * which an install's first download shows the stand-in's notice: Back closes it.
     */
    static int loaded(String title) {
        SpeedDialog d = (SpeedDialog) Emu.waitCommand(SpeedDialog.class, "OK", 60000);
        assertEquals(title, d.getTitle());
        String text = ((StringItem) d.get(0)).getText();
        assertTrue(text, text.matches("[0-9]+ " + Strings.locationsText[0]));
        boolean notice = SpeedAlert.noticePending;
        Emu.command("OK");
        if (notice) {
            Emu.waitCommand(Alert.class, Strings.backLabel[0], 5000);
            Emu.command(Strings.backLabel[0]);
        }
        Emu.waitForCurrent(AlertCanvas.class, 10000);
        return Integer.parseInt(text.substring(0, text.indexOf(' ')));
    }

    /** Opens the main menu and chooses the entry at index, as CoreTest does. */
    private static void menu(int index) {
        Emu.key(-6);
        for (int i = 1; i <= index; i++) {
            int n = i;
            Emu.screenshot();
            Emu.key(SpeedAlert.mapView.getKeyCode(Canvas.DOWN));
            assertTrue(Emu.waitFor(() -> ((ListMenu) SpeedAlert.screenStack.lastElement()).selectedIndex == n, 5000));
        }
        Emu.screenshot();
        Emu.key(SpeedAlert.mapView.getKeyCode(Canvas.FIRE));
    }

    @Test
    public void aTypedKeyGoesToRegistrationWhichRefusesItAndTheAppExits() throws Exception {
        SpeedAlert app = Emu.start();
        LicenseForm f = Emu.waitForCurrent(LicenseForm.class, 10000);
        ((TextField) f.get(1)).setString("ABCD-EFGH-1234");
        Emu.command("OK");
        Alert a = (Alert) Emu.waitCommand(Alert.class, "OK", 30000);
        assertEquals(AlertType.ERROR, a.getType());
        assertFalse(app.licensed);
        Emu.command("OK");
        assertTrue(Emu.waitFor(() -> Emu.midlet() == null, 10000));
        // nothing of the key was kept: the next start asks again
        Emu.restart();
        Emu.waitForCurrent(LicenseForm.class, 10000);
    }

    @Test
    public void withoutABluetoothStackTheSearchShowsItsErrorAndFinishStillLoads() throws Exception {
        wizard(null);
        Emu.command(Strings.searchLabel[0]);
        Alert a = Emu.waitForCurrent(Alert.class, 10000);
        assertEquals(AlertType.ERROR, a.getType());
        assertTrue(a.getString(), a.getString().startsWith(Strings.bluetoothErrorText[0]));
        Emu.command("OK");
        Emu.waitForCurrent(ConnectForm.class, 5000);
        Emu.command(Strings.finishLabel[0]);
        loaded(Strings.loadingTitle[0]);
    }

    @Test
    public void theFirstDownloadBringsTheStandInsNoticeWhoseOpenShowsItsPage() throws Exception {
        String[] notice = null;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                StartTest.class.getResourceAsStream("/stubs/server/notices.csv"), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                notice = line.startsWith("#") ? notice : line.split(";");
            }
        }
        wizard(null);
        Emu.command(Strings.finishLabel[0]);
        Emu.waitCommand(SpeedDialog.class, "OK", 60000);
        Emu.command("OK");
        Alert a = (Alert) Emu.waitCommand(Alert.class, Strings.openLabel[0], 5000);
        assertEquals(Strings.noticeTitle[0], a.getTitle());
        assertEquals(notice[0], a.getString());
        Emu.command(Strings.openLabel[0]);
        BrowserCanvas c = Emu.waitForCurrent(BrowserCanvas.class, 10000);
        String url = notice[1];
        assertTrue(Emu.waitFor(() -> !c.engine.loading && SessionInfo.getInstance().getUrl().startsWith(url), 10000));
    }

    @Test
    public void theQuarterHourRefreshLeavesTheSpeedScreenRunning() throws Exception {
        SpeedAlert app = wizard(u -> ((ChoiceGroup) u.get(1)).setSelectedIndex(4, true));
        Emu.command(Strings.finishLabel[0]);
        Emu.waitCommand(SpeedDialog.class, "OK", 60000);
        // read for 4 s, as a user does, so that the refresh which the speed screen starts at once goes out
        SpeedAlert.skipRefresh = false;
        Thread.sleep(4000);
        loaded(Strings.loadingTitle[0]);
        assertTrue("the refresh's answer", Emu.waitFor(() -> SpeedAlert.skipRefresh, 20000));
        int row = SpeedScreen.getRowIndex(app.mapScreen);
        assertTrue(Emu.waitFor(() -> SpeedScreen.getRowIndex(app.mapScreen) != row, 10000));
    }

    @Test
    public void menuUpdateShowsProgressThenTheCountAndOkGoesBackToTheMap() throws Exception {
        map(0);
        menu(2);
        loaded(Strings.updateTitle[0]);
    }

    private static void pipe(Socket from, Socket to) {
        try {
            byte[] b = new byte[4096];
            for (int n; (n = from.getInputStream().read(b)) > 0;) to.getOutputStream().write(b, 0, n);
            to.shutdownOutput();
        } catch (IOException e) {
            // closed
        }
    }

    @Test
    public void cancelDropsTheLateAnswerAndGoesToTheMap() throws Exception {
        map(0);
        // the update's answer comes 2 s late, through a forwarder to the stand-in
        String port = System.getProperty("http.proxyPort");
        ServerSocket late = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        AtomicBoolean answered = new AtomicBoolean();
        new Thread(() -> {
            try (Socket in = late.accept(); Socket out = new Socket("127.0.0.1", Integer.parseInt(port))) {
                Thread.sleep(2000);
                new Thread(() -> pipe(in, out)).start();
                pipe(out, in);
                answered.set(true);
            } catch (Exception e) {
                // not answered
            }
        }).start();
        System.setProperty("http.proxyPort", String.valueOf(late.getLocalPort()));
        try {
            menu(2);
            SpeedDialog d = (SpeedDialog) Emu.waitCommand(SpeedDialog.class, Strings.cancelLabel[0], 5000);
            Emu.command(Strings.cancelLabel[0]);
            Emu.waitForCurrent(AlertCanvas.class, 5000);
            assertTrue(Emu.waitFor(answered::get, 10000));
            Thread.sleep(1000);
            // the answer was dropped: no count on the dialog, the map stays, its camera search is on again
            assertEquals(1, Emu.commands(d).length);
            assertEquals(Strings.cancelLabel[0], Emu.commands(d)[0].getLabel());
            assertTrue(Emu.current() instanceof AlertCanvas);
            assertTrue(SpeedAlert.skipRefresh);
        } finally {
            System.setProperty("http.proxyPort", port);
            late.close();
        }
    }

    @Test
    public void menuInputOpensTheKeyScreenAndBackReturnsToTheMap() throws Exception {
        map(0);
        menu(5);
        InputScreen s = Emu.waitForCurrent(InputScreen.class, 5000);
        assertTrue(s.get(1) instanceof TextField);
        Emu.command(Strings.backLabel[0]);
        Emu.waitForCurrent(AlertCanvas.class, 5000);
    }

    @Test
    public void aDataCheckOnEveryStartShowsTheUpdateProgressAtTheNextStart() throws Exception {
        map(3);
        Emu.restart();
        loaded(Strings.updateTitle[0]);
    }
}

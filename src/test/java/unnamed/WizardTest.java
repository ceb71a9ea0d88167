package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emu;
import speedalert.SpeedAlert;
import stubs.gps.GpsReceiver;

/**
 * The first-start wizard with its GPS search, on bluecove's emulated stack: the receiver stand-in and a second device that
 * offers no serial-port service, each in a child JVM.
 */
public class WizardTest {
    private static GpsReceiver receiver;
    private static Process other;

    /** The second device: joins the emulator at this registry port, is discoverable, offers nothing. */
    public static void main(String[] args) throws Exception {
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", args[0]);
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        System.out.println(LocalDevice.getLocalDevice().getFriendlyName());
        Thread.sleep(Long.MAX_VALUE);
    }

    @BeforeClass
    public static void startDevices() throws Exception {
        receiver = GpsReceiver.launch(0);
        other = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), WizardTest.class.getName(),
                String.valueOf(receiver.getPort())).start();
        new BufferedReader(new InputStreamReader(other.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopDevices() {
        other.destroy();
        receiver.stop();
    }

    /** Chooses Search on the wizard's GPS step and waits for the list of devices found. */
    static BluetoothPicker search() {
        Emu.command(Strings.searchLabel[0]);
        return (BluetoothPicker) Emu.waitCommand(BluetoothPicker.class, "OK", 30000);
    }

    /** Chooses on the list the device whose name is (or is not) the receiver's, and returns the GPS step it opens. */
    private static ConnectForm choose(BluetoothPicker p, boolean receiverName) {
        ChoiceGroup list = (ChoiceGroup) p.get(0);
        assertEquals(2, list.size());
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(GpsReceiver.NAME) == receiverName) {
                list.setSelectedIndex(i, true);
            }
        }
        Object before = Emu.current();
        for (Command k : Emu.commands(p)) if (k.getLabel().equals("OK")) p.commandAction(k, p);
        assertTrue(Emu.waitFor(() -> Emu.current() instanceof ConnectForm && Emu.current() != before, 30000));
        return (ConnectForm) Emu.current();
    }

    @Test
    public void theWizardEndsOnTheSpeedScreenAndTheNextStartKeepsItsSettings() throws Exception {
        SpeedAlert app = StartTest.wizard(u -> {
            ((ChoiceGroup) u.get(0)).setSelectedIndex(1, true); // mph
            ((ChoiceGroup) u.get(1)).setSelectedIndex(1, true); // every 30 days
            ((ChoiceGroup) u.get(2)).setSelectedIndex(2, true);
            ((ChoiceGroup) u.get(3)).setSelectedIndex(0, false); // no warning of the first type
        });

        BluetoothPicker p = search();
        choose(p, true);
        // a second service search on the same list (OK pressed again), on a device without the service, must not
        // connect to the first device's record
        ConnectForm c = choose(p, false);
        assertEquals(2, c.size());
        assertEquals(Strings.noServiceText[0], ((StringItem) c.get(1)).getText());
        for (Command k : Emu.commands(c)) assertFalse(k.getLabel().equals("OK"));
        choose(search(), true);
        Emu.command("OK");
        StartTest.loaded(Strings.loadingTitle[0]);
        assertTrue(app.gpsUrl.startsWith("btspp://" + GpsReceiver.ADDRESS + ":"));

        // settings as the defaults again, so that the next start must read them back
        SpeedScreen.useImperial = false;
        SpeedAlert.checkPeriodType = 2;
        SpeedAlert.selectedCountry = 0;
        SpeedAlert.countrySelected[0] = true;
        app = Emu.restart();
        Emu.waitForCurrent(AlertCanvas.class, 10000);
        assertTrue(Emu.waitFor(() -> !Emu.midlet().waitingForLoad, 10000));
        assertTrue(app.licensed);
        assertTrue(SpeedScreen.useImperial);
        assertEquals(1, SpeedAlert.checkPeriodType);
        assertEquals(2, SpeedAlert.selectedCountry);
        assertFalse(SpeedAlert.countrySelected[0]);
        assertEquals(GpsReceiver.NAME, app.gpsName);
    }
}

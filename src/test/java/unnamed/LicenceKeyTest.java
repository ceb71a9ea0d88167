package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

import harness.Emu;
import speedalert.SpeedAlert;

/** A typed licence key on the first start (alone in its JVM: the app exits, and the host then runs its launcher). */
public class LicenceKeyTest {
    @Test
    public void aTypedKeyGoesToRegistrationWhichRefusesItAndTheAppExits() throws Exception {
        SpeedAlert app = Emu.start();
        LicenseForm f = Emu.waitForCurrent(LicenseForm.class, 10000);
        ((TextField) f.get(1)).setString("ABCD-EFGH-1234");
        Emu.command("OK");
        Alert a = (Alert) StartTest.waitCommand(Alert.class, "OK", 30000);
        assertEquals(AlertType.ERROR, a.getType());
        assertFalse(app.licensed);
        Emu.command("OK");
        assertTrue(Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != app, 10000));
    }
}

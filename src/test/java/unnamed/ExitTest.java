package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.MIDletBridge;

import harness.Emu;
import speedalert.SpeedAlert;

/** Exit from the main menu; in a class of its own, since the emulator has no SpeedAlert running after it. */
public class ExitTest {
    @Test
    public void exitAsksAndNoStaysYesEnds() throws Exception {
        SpeedAlert app = CoreTest.map(null);
        CoreTest.choose(6);
        Alert a = Emu.waitForCurrent(Alert.class, 5000);
        assertEquals(Strings.exitLabel[0], a.getTitle());
        assertEquals(Strings.exitQuestion[0], a.getString());
        Emu.command(Strings.noLabel[0]);
        Emu.waitForCurrent(AlertCanvas.class, 5000);
        CoreTest.choose(6);
        Emu.waitForCurrent(Alert.class, 5000);
        Emu.command(Strings.yesLabel[0]);
        assertTrue(Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != app, 5000));
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.app.ui.Message;

import harness.Emu;
import speedalert.SpeedAlert;

/** The end of the trial: by the app's own count of starts and days, and by the server's answer 114. */
public class TrialTest {
    /** The URLs that the app handed to the platform (the headless host reports each as a message). */
    private static final List<String> handed = new Vector<>();

    static {
        Message.addListener((level, title, text, e) -> {
            if (text != null && text.startsWith("MIDlet requests that the device handle the following URL: ")) {
                handed.add(text.substring(text.indexOf(": ") + 2));
            }
        });
    }

    /** A start that the trial ends: the speed-check URL goes to the platform and the splash stays. */
    private static void ended() {
        assertTrue(Emu.waitFor(() -> !handed.isEmpty(), 10000));
        assertTrue(handed.get(0), handed.get(0).startsWith(SpeedAlert.extensionUrl + "?"));
        assertTrue(handed.get(0), handed.get(0).endsWith("&lc=TRIAL5DAYS&ts=ov"));
        assertTrue(Emu.midlet().waitingForLoad);
        assertTrue(Emu.current() instanceof AlertCanvas);
        handed.clear();
    }

    @Test
    public void theSixthStartOrAStartFiveDaysAfterTheFirstEndsTheTrial() throws Exception {
        StartTest.map(0);
        for (int start = 2; start <= 5; start++) {
            SpeedAlert app = Emu.restart();
            assertTrue("start " + start, Emu.waitFor(() -> !app.waitingForLoad, 10000));
        }
        assertEquals(5, SpeedAlert.startCount);
        Emu.restart();
        ended();

        // a new install
        SpeedAlert app = StartTest.map(0);
        SpeedAlert.lastTimestamp = SpeedAlert.formatDateTime(new Date(System.currentTimeMillis() - 5 * 86400000L - 120000));
        app.locationStore.saveFirstTrial();
        Emu.restart();
        ended();
    }

    @Test
    public void fiveDaysAfterTheTrialRegisteredTheServerEndsItAndTheKeyScreenOpens() throws Exception {
        StartTest.map(3);
        Emu.server().moveTrialStart(SpeedAlert.installId, 5 * 86400000L + 60000);
        // the next start's data check gets the stand-in's 114
        Emu.restart();
        InputScreen s = Emu.waitForCurrent(InputScreen.class, 30000);
        assertEquals(Strings.trialTitle[0], s.getTitle());
        assertEquals("The five-day trial of this install has ended. " + Strings.tokenLabel[0] + ": " + SpeedAlert.deviceToken,
                ((StringItem) s.get(0)).getText());
        Emu.command(Strings.exitLabel[0]);
        assertEquals(AlertType.CONFIRMATION, Emu.waitForCurrent(Alert.class, 5000).getType());
        Emu.command(Strings.noLabel[0]);
        Emu.waitForCurrent(InputScreen.class, 5000);
        // its button sends the registration again, with the (empty) key, which the stand-in refuses
        Emu.command(Strings.trialButton[0]);
        Alert a = Emu.waitForCurrent(Alert.class, 30000);
        assertEquals(AlertType.ERROR, a.getType());
        assertTrue(a.getString(), a.getString().startsWith("The licence key is not valid."));
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import harness.Emu;
import speedalert.SpeedAlert;

/** An English phone gets English texts, the speed screen's row labels included (built when SpeedScreen is first used). */
public class LanguageTest {
    @Test
    public void anEnglishLocaleGivesEnglishTexts() throws Exception {
        System.setProperty("microedition.locale", "en-GB");
        SpeedAlert app = Emu.start();
        assertEquals(1, SpeedAlert.langIndex);
        Emu.waitForCurrent(LicenseForm.class, 10000);
        assertTrue(Arrays.stream(Emu.commands()).anyMatch(c -> c.getLabel().equals("Trial")));
        assertEquals("Distance", SpeedScreen.getRowLabels(app.mapScreen)[0]);
    }
}

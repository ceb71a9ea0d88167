package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emu;
import speedalert.SpeedAlert;
import stubs.gps.GpsReceiver;

/**
 * The GPS jobs, from a first start with the receiver stand-in running on bluecove's emulated stack. The receiver drives
 * its route (stubs/data/gps/route.csv); the tests move it to the rows they need: 10 is on the way east at 60 km/h,
 * camera 1001 (limit 50) is passed at row 134, 1002 at row 260.
 */
public class GpsTest {
    private static GpsReceiver receiver;
    private SpeedAlert app;

    @BeforeClass
    public static void startReceiver() throws Exception {
        receiver = GpsReceiver.launch(0);
    }

    @AfterClass
    public static void stopReceiver() {
        receiver.stop();
    }

    /** First start through the wizard, choosing the receiver that the GPS search lists; ends on the speed screen. */
    private ChoiceGroup map() throws Exception {
        app = StartTest.wizard(null);
        ChoiceGroup devices = (ChoiceGroup) WizardTest.search().get(0);
        Emu.command("OK");
        Emu.waitCommand(ConnectForm.class, "OK", 30000);
        Emu.command("OK");
        StartTest.loaded(Strings.loadingTitle[0]);
        return devices;
    }

    /** Moves the receiver to a row and waits for a fix from there (longitude about from..to) on the speed screen. */
    private GpsFix driveFrom(int row, double from, double to) throws Exception {
        receiver.jumpTo(row);
        assertTrue("no fix from row " + row, Emu.waitFor(() -> SpeedScreen.getCurrentFix() != null
                && SpeedScreen.getCurrentFix().longitude > from && SpeedScreen.getCurrentFix().longitude < to, 20000));
        return SpeedScreen.getCurrentFix();
    }

    /** The value of a status row, as the screen built it at the last turn of its rotating rows. */
    private static String row(SpeedScreen s, int index) {
        try {
            Field values = SpeedScreen.class.getDeclaredField("rowValues");
            values.setAccessible(true);
            return ((String[]) values.get(s))[index];
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theSearchListsTheReceiverAndItsServiceUrlIsSaved() throws Exception {
        ChoiceGroup devices = map();
        assertEquals(GpsReceiver.NAME, devices.getString(devices.getSelectedIndex()));
        String url = app.gpsUrl;
        assertTrue(url, url.startsWith("btspp://" + GpsReceiver.ADDRESS + ":1;"));
        assertEquals(url, Emu.restart().gpsUrl);
    }

    @Test
    public void speedPositionHeadingSatellitesAndTripComeFromTheReceiver() throws Exception {
        map();
        SpeedScreen s = app.mapScreen;
        GpsFix fix = driveFrom(10, 16.302, 16.305);
        // between fixes the screen extrapolates the speed in place, so it reads 60 once steady
        assertTrue(Emu.waitFor(() -> SpeedScreen.getCurrentFix().speedKmh == 60 && SpeedScreen.getSpeedValue(s) == 60, 5000));
        assertEquals(90.0, fix.course, 0.0);
        assertEquals(0.0, fix.mathAngle, 0.0);
        assertEquals(48.21, fix.latitude, 1e-6);
        assertEquals("48\u00b012'36.0\"N", fix.latitudeDms);
        assertTrue(Emu.waitFor(() -> "8".equals(row(s, 10)), 15000)); // satellites in use
        double trip = fix.distance;
        assertTrue(Emu.waitFor(() -> SpeedScreen.getCurrentFix().distance >= trip + 30, 5000));
    }

    @Test
    public void approachingACameraShowsTheWarningWithDistanceAndLimit() throws Exception {
        map();
        SpeedScreen s = app.mapScreen;
        driveFrom(118, 16.325, 16.33);
        assertTrue(Emu.waitFor(() -> SpeedScreen.getScreenMode(s) == 0 && s.nearestCamera != null, 20000));
        assertEquals(1001, s.nearestCamera.id);
        assertEquals(50, s.nearestCamera.speedLimit);
        assertTrue("distance " + s.nearestCamera.distance, s.nearestCamera.distance > 0 && s.nearestCamera.distance < 300);
        Emu.screenshot();
    }

    @Test
    public void drivingOverTheLimitSetOnTheKeysRaisesTheAlarm() throws Exception {
        map();
        driveFrom(10, 16.302, 16.305);
        Emu.keys("5");
        assertTrue(Emu.waitFor(() -> SpeedScreen.overSpeedWarning, 5000));
        Emu.keys("7");
        assertTrue(Emu.waitFor(() -> !SpeedScreen.overSpeedWarning, 5000));
    }

    @Test
    public void theNearestCameraRowShowsTheNextCameraAhead() throws Exception {
        map();
        SpeedScreen s = app.mapScreen;
        // 1001 stays the nearest until about 400 m behind, then 1002 ahead takes its place
        driveFrom(165, 16.336, 16.34);
        assertTrue(Emu.waitFor(() -> s.secondaryCamera != null && s.secondaryCamera.id == 1002, 10000));
        assertTrue(Emu.waitFor(() -> row(s, 12).endsWith(", Ringstrasse"), 15000));
        assertTrue(row(s, 12), row(s, 12).matches("[0-9]+ km, Ringstrasse"));
    }
}

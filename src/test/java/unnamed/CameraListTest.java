package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import speedalert.SpeedAlert;

/**
 * The camera search's direction rules that the warnings rest on: the heading sector and the driving directions a camera
 * warns of. Positions as SpeedScreen hands them on: latitude, longitude, math angle, km/h, course.
 */
public class CameraListTest {

    /** A list of one camera at this offset from 48.0, 16.0, warning of direction (DrvDir) by type ("0", "1", other). */
    private static CameraList camera(double dLat, double dLon, String type, int direction) {
        GeoInfo camera = new GeoInfo();
        camera.enabled = true;
        camera.latitude = 48.0 + dLat;
        camera.longitude = 16.0 + dLon;
        camera.directionType = type;
        camera.direction = direction;
        CameraList list = new CameraList(null);
        list.addElement(camera);
        return list;
    }

    @Test
    public void aCameraJustInsideTheSectorEdgeIsFound() {
        // heading 135 at 20 km/h, as the last fix: the sector's low edge is 90, kept at 89.5; the camera lies at 89.8,
        // 556 m away
        SpeedAlert.setSectorAngles(20);
        assertNotNull(camera(0.005, 0.00002, "2", 0).findTarget(48.0, 16.0, 135.0, 20, 315.0, false));
    }

    @Test
    public void directionsAreComparedAcrossNorth() {
        // warns of direction 10: heading 170 gives 350, 20 degrees off
        assertNotNull(camera(0.0005, 0.0, "0", 10).findTarget(48.0, 16.0, 280.0, 60, 170.0, false));
        // warns of 180 both ways: heading 90 gives 270, 90 degrees off either way
        assertNull(camera(0.0005, 0.0, "1", 180).findTarget(48.0, 16.0, 0.0, 60, 90.0, false));
    }
}

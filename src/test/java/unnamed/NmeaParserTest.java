package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The NMEA parser's rules that the speed screen rests on, and its error paths. Lines come as GpsReader cuts them. */
public class NmeaParserTest {
    private final Resources parser = new Resources();

    @Test
    public void anInvalidFixHasQualityZeroAndTheNextValidOneCounts() {
        GpsFix fix = parser.parse("$GPRMC,120000.00,V,,,,,,,171226,,*1D\r");
        assertEquals(0, fix.quality);
        fix = parser.parse("$GPGGA,120000.00,,,,,0,00,,,M,,M,,*4B\r");
        assertEquals(0, fix.quality);
        assertEquals(0.0, fix.latitude, 0.0); // no position, as SpeedScreen reads 0/0
        assertEquals(0.0, fix.distance, 0.0);
        // a valid RMC after a GGA without a fix still counts as a fix
        assertEquals(1, parser.parse("$GPRMC,120001.00,A,4812.6000,N,01618.0000,E,,,171226,,*37\r").quality);
    }

    @Test
    public void emptyFieldsAreUnknownAndSouthWestAreNegative() {
        GpsFix fix = parser.parse("$GPRMC,120001.00,A,4812.6000,N,01618.0000,E,,,171226,,*37\r");
        assertEquals(-1, fix.speedKmh);
        assertEquals(-1.0, fix.course, 0.0);
        assertEquals(-1.0, fix.mathAngle, 0.0);
        assertEquals(48.21, fix.latitude, 1e-9);
        assertEquals(16.3, fix.longitude, 1e-9);
        fix = parser.parse("$GPGGA,120001.00,4812.6000,S,01618.0000,W,1,,0.9,180.0,M,43.0,M,,*61\r");
        assertEquals(0, fix.satellites);
        assertEquals(-48.21, fix.latitude, 1e-9);
        assertEquals(-16.3, fix.longitude, 1e-9);
        assertEquals("48\u00b012'36.0\"S", fix.latitudeDms);
        // heading west: 270 clockwise from north is 180 counter-clockwise from east
        fix = parser.parse("$GPRMC,120001.00,A,4812.6000,N,01618.0000,E,32.4,270.0,171226,,*07\r");
        assertEquals(60, fix.speedKmh);
        assertEquals(180.0, fix.mathAngle, 0.0);
    }

    @Test
    public void aLineCutShortOrCorruptGivesNoFix() {
        assertNull(parser.parse("$GPRMC,120001.00,A,4812.6000,N,0161"));
        assertNull(parser.parse("$GPRMC,120001.00,A,4812.6000,N,01618.0000,E,32.4,270.0,171226,,*0"));
        assertNull(parser.parse("$GPRMC,120001.00,A,4812.6000,N,01618.0000,E,32.4,270.0,171226,,*08\r"));
        assertNull(parser.parse("$GPRMC,120001.00,A,4812.6000,N*4F\r")); // too few fields, right checksum
        assertNull(parser.parse("$GPGGA,120001.00,48x2.6000,N,01618.0000,E,1,08,0.9,180.0,M,43.0,M,,*2F\r"));
    }
}

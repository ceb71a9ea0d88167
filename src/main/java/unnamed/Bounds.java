package unnamed;

import java.util.Vector;

/**
 * The GeoInfo records of one station: minX..maxX is its latitude range and minY..maxY its
 * longitude range. Once stored, startRecord..endRecord are its record ids in store "locs" +
 * storeIndex. name is the station id, or "upd" for the updates.
 */
public final class Bounds extends Vector {
    public double minX;
    public double maxX;
    public double minY;
    public double maxY;
    public int startRecord = -1;
    public int endRecord = -1;
    public String name;
    public int storeIndex;
}

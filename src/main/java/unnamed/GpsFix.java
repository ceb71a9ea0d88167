package unnamed;

/**
 * One GPS fix, under the names SpeedScreen and CameraList read. quality is the fix quality (0 = no
 * fix), latitude and longitude are in decimal degrees (south and west negative). Speed, course and
 * mathAngle are -1 when unknown.
 */
public final class GpsFix {
   public int quality;
   public int satellites;
   public int speedKmh;
   /** Course over ground, degrees clockwise from north. */
   public double course;
   /** The heading counter-clockwise from east, (90 - course) mod 360, as CameraList takes it. */
   public double mathAngle;
   public double latitude;
   public double longitude;
   public String latitudeDms;
   public String longitudeDms;
   /** Trip distance in whole metres. */
   public double distance;

   /**
    * -1 (no speed) stays -1.
    */
   public final void setSpeedKnots(double knots) {
      if (knots == -1.0D) {
         speedKmh = -1;
      } else {
         speedKmh = (int)(knots * 1.852D);
      }
   }
}

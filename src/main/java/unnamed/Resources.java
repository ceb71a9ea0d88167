package unnamed;

import java.util.Vector;

/**
 * The NMEA parser, one per connection. parse takes one $GPRMC or $GPGGA line and returns a new
 * GpsFix holding what the sentences so far told, or null for a line it cannot use: no checksum or
 * a wrong one, too few fields, a number that does not parse. RMC gives position, speed and course;
 * GGA gives position, the fix quality and the satellites in use, which the following RMC fixes
 * carry on. The trip distance adds up the steps between the positions of valid fixes.
 */
public final class Resources {
   // the merged state; each parse hands out a copy
   private GpsFix state;
   private int quality;
   private boolean hasLast;
   private double lastLatitude;
   private double lastLongitude;
   private double tripMetres;

   public Resources() {
      state = new GpsFix();
      state.speedKmh = -1;
      state.course = -1.0D;
      state.mathAngle = -1.0D;
   }

   public final GpsFix parse(String sentence) {
      String[] fields = split(sentence);
      if (fields == null) return null;
      try {
         if (fields[0].equals("$GPRMC") && fields.length >= 10) {
            double latitude = degrees(fields[3], fields[4]);
            double longitude = degrees(fields[5], fields[6]);
            double knots = number(fields[7]);
            double course = number(fields[8]);
            // A (valid) takes the quality of the last GGA, V has none
            state.quality = fields[2].equals("A") ? (quality > 0 ? quality : 1) : 0;
            state.setSpeedKnots(knots);
            state.course = course;
            state.mathAngle = course == -1.0D ? -1.0D : (450.0D - course) % 360.0D;
            setPosition(latitude, longitude);
         } else if (fields[0].equals("$GPGGA") && fields.length >= 8) {
            double latitude = degrees(fields[2], fields[3]);
            double longitude = degrees(fields[4], fields[5]);
            int newQuality = fields[6].length() == 0 ? 0 : Integer.parseInt(fields[6]);
            int inUse = fields[7].length() == 0 ? 0 : Integer.parseInt(fields[7]);
            quality = newQuality;
            state.quality = newQuality;
            state.satellites = inUse;
            setPosition(latitude, longitude);
         } else {
            return null;
         }
      } catch (NumberFormatException e) {
         return null;
      }

      GpsFix fix = new GpsFix();
      fix.quality = state.quality;
      fix.satellites = state.satellites;
      fix.speedKmh = state.speedKmh;
      fix.course = state.course;
      fix.mathAngle = state.mathAngle;
      fix.latitude = state.latitude;
      fix.longitude = state.longitude;
      fix.latitudeDms = state.latitudeDms;
      fix.longitudeDms = state.longitudeDms;
      fix.distance = state.distance;
      return fix;
   }

   /**
    * An empty position is 0/0, which SpeedScreen takes for none. Only valid fixes add to the trip,
    * on a flat earth, which is close enough for one second's step.
    */
   private void setPosition(double latitude, double longitude) {
      state.latitude = latitude;
      state.longitude = longitude;
      state.latitudeDms = dms(latitude, 'N', 'S');
      state.longitudeDms = dms(longitude, 'E', 'W');
      if (state.quality > 0 && latitude != 0.0D && longitude != 0.0D) {
         if (hasLast) {
            double north = (latitude - lastLatitude) * 111319.49D;
            double east = (longitude - lastLongitude) * 111319.49D * Math.cos(Math.toRadians(latitude));
            tripMetres += Math.sqrt(north * north + east * east);
         }
         hasLast = true;
         lastLatitude = latitude;
         lastLongitude = longitude;
         state.distance = (double)(long)tripMetres;
      }
   }

   /**
    * The fields between '$' and '*', after checking the two hex digits that follow '*' against
    * the XOR of those characters. A '\r' after them is ignored.
    */
   private static String[] split(String sentence) {
      int end = sentence.indexOf('*');
      if (end < 0 || sentence.length() < end + 3) return null;
      int sum = 0;
      for (int i = 1; i < end; i++) {
         sum ^= sentence.charAt(i);
      }
      try {
         if (Integer.parseInt(sentence.substring(end + 1, end + 3), 16) != sum) return null;
      } catch (NumberFormatException e) {
         return null;
      }

      Vector fields = new Vector();
      int start = 0;
      for (int i = 0; i <= end; i++) {
         if (i == end || sentence.charAt(i) == ',') {
            fields.addElement(sentence.substring(start, i));
            start = i + 1;
         }
      }
      String[] result = new String[fields.size()];
      fields.copyInto(result);
      return result;
   }

   private static double number(String field) {
      return field.length() == 0 ? -1.0D : Double.parseDouble(field);
   }

   /**
    * ddmm.mmmm (dddmm.mmmm for longitude) to decimal degrees, negative for S and W.
    */
   private static double degrees(String field, String hemisphere) {
      if (field.length() == 0) return 0.0D;
      double value = Double.parseDouble(field);
      int whole = (int)(value / 100.0D);
      double result = whole + (value - whole * 100) / 60.0D;
      return hemisphere.equals("S") || hemisphere.equals("W") ? -result : result;
   }

   /**
    * Degrees, minutes and seconds to a tenth, e.g. 48°12'36.0"N.
    */
   private static String dms(double degrees, char positive, char negative) {
      long tenths = (long)(Math.abs(degrees) * 36000.0D + 0.5D);
      return new StringBuffer().append(tenths / 36000L).append('\u00b0').append(tenths % 36000L / 600L).append('\'').append(tenths % 600L / 10L).append('.').append(tenths % 10L).append('"').append(degrees < 0.0D ? negative : positive).toString();
   }
}

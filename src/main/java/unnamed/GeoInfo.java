/*
 * Holds one location record with its ids, place text, speed limit, coordinates, direction and
 * motion values, and checks whether its country id resolves to the name "GB".
 */
package unnamed;

import speedalert.SpeedAlert;

public final class GeoInfo {
   public int id;
   public int countryId;
   public String district;
   public String street;
   public String description;
   public int speedLimit;
   public double latitude;
   public double longitude;
   public int typeId;
   public int direction;
   public String directionType;
   public int distance;
   public int sector;
   public boolean enabled;
   public double mathAngle;
   public double course;
   public int speed;

   /**
    * True only when getCountryName(countryId) returns "GB" in any case; a null name gives false.
    */
   public final boolean isInGreatBritain(SpeedAlert midlet) {
      // The name comes from a static lookup keyed only by countryId.
      String countryName = SpeedAlert.getCountryName(countryId);
      if (countryName != null && countryName.equalsIgnoreCase("GB")) {
         return true;
      }
      return false;
   }
}

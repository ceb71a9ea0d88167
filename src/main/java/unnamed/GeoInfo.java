package unnamed;

import speedalert.SpeedAlert;

public final class GeoInfo {
   public int width;
   public int height;
   public String title;
   public String url;
   public String label;
   public int level;
   public double latitude;
   public double longitude;
   public int x;
   public int y;
   public String name;
   public int min;
   public int max;
   public boolean enabled;
   public double minLatitude;
   public double maxLatitude;
   public int index;

   /**
    * True only when getCountryName(height) returns "GB" in any case; a null name gives false.
    */
   public final boolean isInGreatBritain(SpeedAlert midlet) {
      String countryName = SpeedAlert.getCountryName(height);
      if (countryName != null && countryName.equalsIgnoreCase("GB")) {
         return true;
      }
      return false;
   }
}

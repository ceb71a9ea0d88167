/*
 * Flashes the backlight once per call to flash, using Nokia's DeviceControl when the constructor's
 * single class probe finds it and the display's flashBacklight otherwise.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import speedalert.SpeedAlert;

public final class BacklightFlasher {
   private int flashCounter;
   public int backlightSupported;
   private int flashLimit;
   private SpeedAlert app;

   public BacklightFlasher(SpeedAlert app) {
      flashCounter = -1;
      this.app = app;
      flashLimit = 20 * SpeedScreen.framesPerSecond;
      checkDeviceControl();
   }

   public final void flash() {
      if(backlightSupported == 1) {
         // flashCounter starts at -1, so the first call goes to flashBacklight and resets the
         // count to 0. The next flashLimit calls set the lights to 100 before flashBacklight runs
         // again.
         if((flashCounter != -1) && (flashCounter < flashLimit)) {
            DeviceControl.setLights(0,100);
            flashCounter++;
            return;
         } else {
            app.display.flashBacklight(500);
            flashCounter = 0;
         }
      } else {
         app.display.flashBacklight(500);
      }
   }

   private void checkDeviceControl() {
      try {
         Class.forName("com.nokia.mid.ui.DeviceControl");
         backlightSupported = 1;
      } catch(Exception e) {
         backlightSupported = 0;
      }
   }
}

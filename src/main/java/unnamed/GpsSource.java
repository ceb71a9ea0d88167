/*
 * Contract for a GPS sentence source: listeners are added, start2 begins delivery, and pause,
 * resume and stop control it. Getters expose connection status, the last sentence, the last error
 * and the read result.
 */
package unnamed;

import java.io.IOException;

import speedalert.SpeedAlert;

public interface GpsSource {
   public void setSpeedAlert(SpeedAlert sAlert);

   public void addListener(SpeedScreen screen);

   public void start2() throws IOException;

   public void pause();

   public void resume();

   public void stop();

   public boolean isConnected();

   public String getLastError();

   public boolean isRunning();

   public boolean isPaused();

   public String getLastSentence();

   public int getReadResult();

   public String getConnectionUrl();

   public void setConnectionUrl(String connectionUrl);
}

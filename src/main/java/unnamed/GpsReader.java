/*
 * Reads NMEA text from a serial or stream connection on its own thread and hands $GPRMC and $GPGGA
 * sentences to SpeedScreen listeners as GpsFix objects. start2 starts the thread, whose readLoop
 * opens the connection when needed, fills lineBuffer through readInput, splits off whole lines and
 * notifies listeners. readResult is shared state: -1 marks end of input or a read failure and
 * makes the loop close the connection, while openConnection and pause reset it to 0.
 * closeConnection also drops the parser, which openConnection recreates.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.AlertType;

import speedalert.SpeedAlert;

public final class GpsReader implements GpsSource, Runnable {
   private Resources parser;
   private Vector listeners;
   public boolean running;
   public boolean paused;
   private boolean connecting;
   public String connectionUrl;
   private InputStream inputStream;
   private StreamConnection streamConnection;
   private CommConnection commConnection;
   private OutputStream outputStream;
   private Thread thread;
   private byte[] readBuffer;
   public int readResult;
   private LineBuffer lineBuffer;
   public String lastSentence;
   private int dollarIndex;
   public String lastError;
   private static int pollDelayMs = 100;
   private static int bufferSize = 500;
   private SpeedAlert speedAlert;
   
   public GpsReader(String connectionUrl, SpeedAlert alert) {
      listeners = new Vector();
      running = false;
      paused = false;
      lineBuffer = new LineBuffer();
      this.connectionUrl = connectionUrl;
      speedAlert = alert;
   }

   public final void addListener(SpeedScreen screen) {
      // notifyListeners holds the same lock while it iterates, so an addition waits for any
      // delivery pass in progress.
      synchronized(listeners) {
         listeners.addElement(screen);
      }
   }

   private void notifyListeners(String sentence) {
      synchronized(listeners) {
         Enumeration enumeration = listeners.elements();
         while(enumeration.hasMoreElements()) {
            try {
               // each listener gets the parsed sentence on its own thread
               final SpeedScreen screen = (SpeedScreen) enumeration.nextElement();
               final String line = sentence;
               Thread thread = new Thread() {
                  // Parsing happens in the field initializer, on the reader thread; only onFix
                  // runs on the new thread. A failure while parsing, such as a null parser after
                  // closeConnection, is caught below and skips that listener.
                  private final GpsFix fix = GpsReader.parseLineOf(GpsReader.this, line);

                  public void run() {
                     if(fix != null)
                        screen.onFix(fix);
                  }
               };
               thread.start();
            } catch(Exception ex) {}
         }
      }
   }

   private void readInput() {
      try {
         while(!lineBuffer.hasLine()) {
            // After end of input or an error, reading stops until readResult is reset to 0. A
            // fresh buffer is allocated for every read.
            if(readResult == -1) return;
            readBuffer = new byte[bufferSize];
            readResult = inputStream.read(readBuffer);
            if(readResult != -1)
               lineBuffer.append(readBuffer, readResult);
         }
      } catch(Exception ex) {
         readResult = -1;
      }
   }

   private void openConnection() {
      if(parser == null) parser = new Resources();
      // The connecting flag stops a second open from starting while one is in progress.
      if(!connecting) {
         connecting = true;
         try {
            paused = false;
            // a CommConnection when commAvailable is set, a plain StreamConnection otherwise
            if(speedAlert.commAvailable) {
               commConnection = (CommConnection)Connector.open(connectionUrl);
               inputStream = commConnection.openInputStream();
               outputStream = commConnection.openOutputStream();
               
               // write the start command
               outputStream.write("$START\r\n".getBytes());
               
               outputStream.flush();
               // Only the output side is closed after the command; the input stream stays open for
               // reading.
               outputStream.close();
            } else {
               //retrieve gps data from streamconnection
               streamConnection = (StreamConnection)Connector.open(connectionUrl);
               inputStream = streamConnection.openInputStream();
            }
            
            readResult = 0;
         } catch(IOException ex) {
            lastError = "-cio: " + ex.toString();
            closeConnection();
         } catch(SecurityException ex) {
            // Pausing stops readLoop from retrying the open while the alert is shown; it sleeps
            // until resume is called.
            paused = true;
            // an exception while connecting is likely to be a signed app permissions issue.
            speedAlert.showAlert(Strings.securityAlertText[SpeedAlert.langIndex], Strings.securityAlertTitle[SpeedAlert.langIndex], AlertType.ERROR, false, "exit", null, null);
         } catch(Exception ex) {
            lastError = "-cex: " + ex.toString();
            closeConnection();
         }
         connecting = false;
      }
   }

   public final void setSpeedAlert(SpeedAlert sAlert) {
      speedAlert = sAlert;
   }

   public final void start2() throws IOException {
      running = true;
      thread = new Thread(this);
      thread.start();
   }

   public final void pause() {
      paused = true;
      readResult = 0;
   }

   public final void resume() {
      paused = false;
   }

   public final void stop() {
      running = false;
      closeConnection();
   }

   /**
    * Must test the same connection field that openConnection fills for the current commAvailable
    * value.
    */
   public final boolean isConnected() {
      if((speedAlert.commAvailable ? commConnection != null : streamConnection != null) && inputStream != null)
         return true;
      else
         return false;
   }

   public final void run() {
      running = true;
      try {
         readLoop();
      } finally {
         // stop runs even if readLoop throws, so the connection is closed when the thread ends.
         stop();
      }
   }

   private void readLoop() {
      while(running) {
         if(!paused) {
            try {
               if(!isConnected())
                  openConnection();

               readInput();

               while(lineBuffer.hasLine()) {
                  lastSentence = lineBuffer.readLine();
                  // Searching from index 1 finds a later '$' in the line. If there is one, the
                  // text before it is dropped, and the line is kept from that '$' on.
                  dollarIndex = lastSentence.indexOf("$", 1);
                  if(dollarIndex != -1)
                     lastSentence = lastSentence.substring(dollarIndex);

                  if(lastSentence.startsWith("$GPRMC") || lastSentence.startsWith("$GPGGA")) {
                     notifyListeners(lastSentence);
                  }
               }
            } catch(Exception ex) {
               lastError = "-rex: " + ex.toString();
               closeConnection();
            }
         } else {
            try {
               // While paused the loop polls ten times slower: 1000 ms with pollDelayMs at 100.
               Thread.sleep(pollDelayMs * 10);
            } catch(InterruptedException ex) {}
         }

         if(readResult != -1) {
            try {
               Thread.sleep(pollDelayMs);
            } catch(InterruptedException ex) {
               lastError = "-iex: " + ex.toString();
               closeConnection();
            }
         }
         // Closing here lets the next pass reopen the connection through isConnected and
         // openConnection.
         if(readResult == -1) closeConnection();
      }
   }

   private void closeConnection() {
      try {
         if(inputStream != null) inputStream.close();
         if(streamConnection != null) streamConnection.close();
         if(commConnection != null) commConnection.close();
         inputStream = null;
         streamConnection = null;
         commConnection = null;
      } catch(IOException ex) {
         lastError = "clex: " + ex.toString();
         // The fields are cleared even when a close fails, so isConnected reports false and the
         // loop reopens.
         inputStream = null;
         streamConnection = null;
         commConnection = null;
      }
      parser = null;
   }

   private GpsFix parseLine(String sentence) {
      return parser.parse(sentence);
   }

   public final int getReadResult() {
      return readResult;
   }

   public final String getLastSentence() {
      return lastSentence;
   }

   public final boolean isPaused() {
      return paused;
   }

   public final boolean isRunning() {
      return running;
   }

   public final String getLastError() {
      return lastError;
   }

   public final String getConnectionUrl() {
      return connectionUrl;
   }

   public final void setConnectionUrl(String connectionUrl) {
      this.connectionUrl = connectionUrl;
   }

   public static GpsFix parseLineOf(GpsReader gpsReader, String sentence) {
      return gpsReader.parseLine(sentence);
   }

}

package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Fetches the images that the page's layout queued, on the thread that calls fetchImages (the load
 * thread, so the loading bar shows while it runs), and lays the page out again once they are in.
 */
public final class ImageLoader {
   public boolean busy = false; // True while fetchImages runs
   public Vector pending = new Vector(); // Images still to fetch, in page order

   public final void enqueue(LabelItem image) {
      pending.addElement(image);
   }

   public final int pendingCount() {
      return pending.size();
   }

   /**
    * Drops the queue, so a running fetchImages stops after the image it is fetching.
    */
   public final synchronized void cancel() {
      pending.removeAllElements();
   }

   private synchronized LabelItem next() {
      if (pending.isEmpty()) {
         return null;
      }
      LabelItem item = (LabelItem) pending.firstElement();
      pending.removeElementAt(0);
      return item;
   }

   /**
    * Images that cannot be had keep their place without one.
    */
   public final void fetchImages() {
      if (pending.isEmpty()) {
         return;
      }
      busy = true;
      BrowserEngine engine = BrowserEngine.current();
      PageLayout page = engine.getPage();
      boolean fetched = false;
      LabelItem item;
      while ((item = next()) != null) {
         Image image = fetch(UrlUtils.resolveUrl(item.src));
         if (image != null) {
            item.setImage(image);
            fetched = true;
         }
      }
      if (fetched) {
         page.reset();
         page.layout();
         // The layout queues the images that are still missing again; they are not fetched twice.
         cancel();
         engine.refresh(false);
      }
      busy = false;
   }

   private Image fetch(String url) {
      HttpConnection connection = null;
      InputStream in = null;
      try {
         if (url.startsWith("file:///")) {
            in = getClass().getResourceAsStream(url.substring(7));
         } else {
            connection = UrlUtils.openConnection(url);
            if (connection != null) {
               in = connection.openInputStream();
            }
         }
         return in != null ? Image.createImage(in) : null;
      } catch (IOException e) {
         return null;
      } finally {
         try {
            if (in != null) {
               in.close();
            }
            if (connection != null) {
               connection.close();
            }
         } catch (IOException e) {
         }
      }
   }
}

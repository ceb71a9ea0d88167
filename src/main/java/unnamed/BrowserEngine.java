package unnamed;

import java.util.Hashtable;

/**
 * One engine is current at a time, held in instance. Pages load on a LoadThread, and close() waits
 * for that thread to finish.
 */
public final class BrowserEngine {// Class representing the browser interface to handle loading
   // and displaying web content
   private BrowserCanvas loader = null; // Canvas to render web pages
   private static BrowserEngine instance = null; // Singleton instance of the browser
   private static String mainPage; // Main page URL
   private static String mainPageParams; // Parameters for the main page
   public AppController host = null; // Host application managing this engine
   private LoadThread loadThread = null; // Thread for loading web pages
   public boolean loading = false; // Flag indicating if a load operation is in progress
   private Hashtable attributes = null; // Hashtable to store browser attributes
   private ImageLoader imageLoader; // Loads images for the current page
   public boolean pendingReload = false; // Flag indicating a pending reload of the page
   private static boolean useTunneling = false; // Flag indicating whether to use tunneling
   private static Fetcher tunnel; // Fetcher instance for tunneling

   // Private constructor to initialize the browser
   private BrowserEngine(Hashtable attributes) {
      this.attributes = attributes; // Set attributes
   }

   /**
    * Always creates a new instance and overwrites any previous one without closing it.
    */
   public static BrowserEngine open(AppController app) {
      System.gc();
      instance = new BrowserEngine(app.getStrings());
      instance.host = app; // Set the host application
      instance.loader = new BrowserCanvas(app.getDisplay()); // Initialize the loader
      mainPage = (String) app.getStrings().get("mainPage"); // Get the main page URL
      mainPageParams = (String) app.getStrings().get("mainPageParams"); // Get parameters for the main page
      // The strings table must hold a Boolean under "use_tunneling". tunnel is read only when it
      // is true; otherwise the static keeps its earlier value.
      useTunneling = ((Boolean) app.getStrings().get("use_tunneling")).booleanValue(); // Check if using tunneling

      if (useTunneling) {
         tunnel = (Fetcher) app.getStrings().get("tunnel"); // Get tunnel instance if using tunneling
      }

      instance.imageLoader = new ImageLoader(); // Create the image loader
      return instance; // Return the instance of the browser engine
   }

   public static BrowserEngine current() {
      return instance; // Return the current instance of the browser engine
   }

   public final Object getAttribute(Object key) {
      return attributes.get(key); // Retrieve attribute by key
   }

   /**
    * Returns false only for a null or empty URL. URLs that are handed to the host or ignored still
    * return true.
    */
   public final boolean load(String urlIn, boolean keepHistory, boolean external) {
      // This runs before the URL check, so even a rejected URL clears the canvas.
      loader.clear();

      if ((urlIn == null) || (urlIn.length() == 0)) {
         return false; // Return false if URL is invalid
      }

      // With a host, requests flagged external return without loading anything.
      if (external && host != null) {
         return true;
      }

      System.gc();

      // After the first load, a busy image loader is cancelled and replaced. Before any load, the
      // canvas gets a blank page instead.
      if (loadThread != null) {
         if (imageLoader.busy) { // If the image loader is busy, cancel it
            imageLoader.cancel();
            imageLoader = new ImageLoader();
         }
      } else {
         PageLayout blankPage = new PageLayout(0, 0);
         loader.setPage(blankPage); // Set a new layout for the loader
         flushLoader(); // Flush the loader content
      }

      // These scheme checks apply only when a host is set; without one, every URL goes to
      // startLoad. The engine closes only if the host reports that it handled the URL.
      if (urlIn.startsWith("wf:") && host != null) {
         if (host.dispatchUrl(urlIn)) {
            this.close(true); // Dispatch URL to host application
         }

         return true;
      }

      if (urlIn.startsWith("https:") && host != null) {
         return true; // https URLs are not loaded here
      }

      if (urlIn.startsWith("callto:") && host != null) {
         host.dispatchUrl(urlIn); // Dispatch call-to URL
         return true;
      }

      // keepHistory goes on to the load thread, which decides by it whether the URL is stored in
      // SessionInfo.
      this.startLoad(UrlUtils.resolveUrl(urlIn), keepHistory); // Start loading the resolved URL
      return true; // Successful load operation
   }

   private boolean flushLoader() {
      if (loader == null) {
         return false; // Return false if loader is not initialized
      } else {
         this.loader.clear(); // Clear the loader content
         return true; // Operation successful
      }
   }

   /**
    * Before any load has started there is no load thread to cancel or wait for.
    */
   public final void close(boolean notifyHost) {
      SessionInfo.getInstance().save(); // Save the current session info
      this.loader.stopUpdates(); // Stop updates to the loader
      if (this.loadThread != null) {
         this.loadThread.cancel(); // Cancel the load thread
      }
      this.imageLoader.cancel(); // Cancel any ongoing image loading
      if (notifyHost) {
         this.host.onCommand(host.closeCommand); // Signal the host to close
      }

      this.host = null; // Dereference host application
      // Waits on the same LoadThread object that run() notifies at its end. run() clears loading
      // before notifying, so this loop can exit.
      if (this.loadThread != null) synchronized (this.loadThread) {
         while (this.loading) { // Wait for any ongoing load operations to finish
            try {
               this.loadThread.wait(); // Wait for notification
            } catch (InterruptedException e) {
            }
         }
      }

      // The load thread may use the image loader until it ends, so it is dropped only now.
      this.imageLoader = null; // Dereference image loader
      this.loadThread = null; // Dereference load thread
      instance = null; // Reset instance
      this.loader = null; // Dereference loader
      System.gc(); // Hint garbage collection
   }

   public final void refresh(boolean reload) {
      if (reload) { // If needed, reload the URL
         // Reloads with keepHistory false, so the session URL is not written again.
         this.startLoad(SessionInfo.getInstance().getUrl(), false); // Reload the page
         return;
      }

      this.loader.relayout(); // Re-layout the loader
      this.loader.repaint(); // Repaint the loader
   }

   // Background thread that fetches and lays out one page
   private final class LoadThread extends Thread {
      public String url = null; // The URL to load
      public PageLayout layout = null; // The layout for the loaded content
      public ResourceLoader resourceLoader = null; // Resource loader instance

      private boolean cancelled = false; // Cancellation flag
      private boolean keepHistory = true; // Whether to record the URL in the session
      public StringBuffer progress = new StringBuffer("["); // Progress indicator buffer

      LoadThread(String urlIn, PageLayout pageLayout, boolean keepHistory) {
         url = urlIn; // Set the URL
         layout = pageLayout; // Set the page layout
         this.keepHistory = keepHistory; // Set history flag
         resourceLoader = new ResourceLoader(urlIn, pageLayout); // Initialize resource loader
      }

      public final void run() {
         loader.resumeUpdates(); // Resume updates to the loader
         resourceLoader.load(); // Load resources for the page layout

         System.gc();

         // cancelled is checked before each stage; a cancel between the stages skips layout.
         // stopLoad has restored the Navigator already, at once, even while a fetch hangs.
         if (!cancelled) {
            // Nulling the old page before gc lets it be reclaimed before the new page is
            // installed.
            // Under the canvas's lock, so that a paint never sees the page go in the middle.
            synchronized (loader) {
               loader.page = null; // Drop the old page before setting the new one
            }
            System.gc();
            loader.setPage(layout); // Set the loaded layout

            if (keepHistory) {
               SessionInfo.getInstance().setUrl(url); // Update session info with the URL
            }

            if (pendingReload) {
               SessionInfo.getInstance().clearReload(); // Clear reload state if needed
               pendingReload = false;
            }

            imageLoader.fetchImages(); // Fetch images for the page
         }

         if (!cancelled) {
            System.gc();
            layout.layout(); // Layout the page content
            BrowserEngine.this.refresh(false); // Refresh the browser without reloading

            // When content is taller than the view, the page is laid out again 8 pixels narrower.
            // Images queued by the first pass are dropped first.
            if (layout.contentHeight > loader.getVisibleHeight()) {
               layout.maxWidth = loader.getWidth() - 8; // Adjust layout width
               layout.reset(); // Reset layout
               imageLoader.pending.setSize(0); // Drop queued images
               layout.layout(); // Layout again
               BrowserEngine.this.refresh(false); // Repaint
            }
            imageLoader.fetchImages(); // Fetch images for the layout
         }

         // Cleared before notifyAll so that close() sees it false when it wakes. A load replaced
         // by a newer one leaves it to that one.
         if (loadThread == this) {
            loading = false; // Reset loading flag
         }
         BrowserEngine.this.refresh(false); // Refresh the UI

         synchronized (this) {
            notifyAll(); // Notify all waiting threads
         }
      }

      public final synchronized void cancel() {
         imageLoader.cancel(); // Cancel image loading
         cancelled = true; // Set cancelled flag
         resourceLoader.cancel(); // Cancel resource loading
      }

      /**
       * Resolution is half a kilobyte, so the fraction digit is always 0 or 5. Example: 1536 bytes
       * gives halfKilobytes 3, shown as "[1.5Kb]".
       */
      public final String getProgress() {
         progress.setLength(1); // Keep only the opening bracket
         int halfKilobytes = (int) (resourceLoader.getLength() / 512L);
         progress.append(halfKilobytes / 2) // Append integer part of progress
                 .append('.') // Append decimal point
                 .append(halfKilobytes % 2 * 5) // Append fractional part
                 .append('K') // Append unit
                 .append('b')
                 .append(']'); // Append closing bracket
         return progress.toString(); // Return the progress string
      }
   }

   private void startLoad(String urlIn, boolean keepHistory) {
      // A load still running is stopped as Cancel stops it, so that it installs no page.
      if (loading) {
         stopLoad();
      }
      // Set before the thread starts so that close() waits for it. The Navigator is saved so a
      // cancelled load can restore it.
      loading = true; // Set loading flag to true

      loader.relayout(); // Relayout the loader

      Navigator.getInstance().save(); // Save navigation state

      PageLayout layout = new PageLayout(0, 0);

      loadThread = new LoadThread(urlIn, layout, keepHistory);
      loadThread.start(); // Start the loading thread
   }

   public final String getProgress() {
      // Returns "" before any load has started.
      return loadThread != null ? loadThread.getProgress() : ""; // Return the current load progress or empty string
   }

   /**
    * The host part of the URL being loaded, between "//" and the next '/' or '?'. Returns "" before
    * any load has started.
    */
   public final String getHostName() {
      if (loadThread == null) {
         return "";
      }
      String url = loadThread.url;
      int start = url.indexOf("//") + 2;
      int end = start;
      while (end < url.length() && url.charAt(end) != '/' && url.charAt(end) != '?') {
         end++;
      }
      return url.substring(start, end);
   }

   public final boolean isBusy() {
      return imageLoader.busy; // Check if the image loader is busy
   }

   public final synchronized void stopLoad() {
      // A page already shown (its images still loading) keeps its own focus list.
      if (loader.page != loadThread.layout) {
         Navigator.getInstance().restore(); // Restore navigation state
      }
      loading = false; // Reset loading flag
      this.refresh(false); // Refresh UI
      loadThread.cancel(); // Cancel load thread
   }

   /**
    * The page the canvas shows; the image loader lays it out again.
    */
   public final PageLayout getPage() {
      return loader.page;
   }

   public final void addEntry(LabelItem image) {
      imageLoader.enqueue(image); // Queue an image for loading
   }

   public static boolean isMainPage() {
      return (new StringBuffer()).append(mainPage).append(mainPageParams).toString()
              .equals(SessionInfo.getInstance().getUrl()); // True when the session URL is the main page
   }

   public final void reloadPage() {
      // Uses keepHistory true, so the main URL is recorded in the session.
      this.load((new StringBuffer()).append(mainPage).append(mainPageParams).toString(), true, false); // Reload main
                                                                                                       // page with
                                                                                                       // parameters
   }

   /**
    * Counts pending images, not visited pages.
    */
   public final int getPendingImageCount() {
      return imageLoader.pendingCount(); // Return the count of pending images
   }

   public static boolean isTunneling() {
      return useTunneling; // Return whether tunneling is enabled
   }

   public static Fetcher getTunnel() {
      return tunnel; // Return the tunnel fetcher instance
   }
}

package unnamed;

import java.util.Stack;

/**
 * The pages visited in this session: the top of the history is the current URL, the base for
 * relative links. Back moves the top onto the forward stack, and Go Forward moves it back.
 */
public final class SessionInfo {
   private static final SessionInfo instance = new SessionInfo();

   private Stack history = new Stack(); // Visited URLs, the current one on top
   private Stack forward = new Stack(); // URLs left by Back

   private SessionInfo() {
   }

   public static SessionInfo getInstance() {
      return instance;
   }

   /**
    * Null before any page has loaded.
    */
   public final String getUrl() {
      return history.empty() ? null : (String) history.peek();
   }

   /**
    * A newly visited URL drops the pages that Go Forward would return to.
    */
   public final void setUrl(String url) {
      history.push(url);
      forward.removeAllElements();
   }

   /**
    * Returns false, with nothing changed, when there is no earlier page.
    */
   public final boolean back() {
      if (history.size() < 2) {
         return false;
      }
      forward.push(history.pop());
      return true;
   }

   /**
    * Returns false, with nothing changed, when Back has not been used since the last new page.
    */
   public final boolean forward() {
      if (forward.empty()) {
         return false;
      }
      history.push(forward.pop());
      return true;
   }

   /**
    * The session is kept in memory only, so there is nothing to write.
    */
   public final void save() {
   }

   /**
    * No reload state is kept.
    */
   public final void clearReload() {
   }
}

/*
 * Keeps one shared, ordered list of focusables and the index of the current one. Selection moves
 * by stepping, by jumping to an entry, or by hit-testing rectangles. Each move deselects the old
 * entry before selecting the new one. save parks the whole list and its index so a fresh list can
 * be built, and restore brings them back and reselects the saved entry.
 */
package unnamed;

import java.util.Vector;

final public class Navigator {
  private static final Navigator instance = new Navigator();

  private Vector screens = null;
  private Vector suspended = null;

  /**
   * -1 means the list is empty or was just saved. push sets it to 0 on the first entry and selects
   * that entry.
   */
  private int currentIndex = -1;
  private int savedIndex = -1;

  private Navigator() {
    screens = new Vector();
    suspended = new Vector();
  }

  public static Navigator getInstance() {
    return instance;
  }

  public final void push(Focusable focusable) {
    screens.addElement(focusable);
    if (currentIndex < 0) {
      currentIndex = 0;
      ((Focusable)screens.firstElement()).select();
    }
  }

  /**
   * Returns null, changing nothing, when already at the last entry; back does the same at the
   * first.
   */
  public final Focusable forward() {
    Focusable node = null;
    if (currentIndex < screens.size() - 1) {
      Focusable f = (Focusable)screens.elementAt(currentIndex);
      f.deselect();
      ++currentIndex;
      node = (Focusable)screens.elementAt(currentIndex);
      node.select();
    }
    return node;
  }

  public final Focusable back() {
    Focusable node = null;
    if (currentIndex > 0) {
      Focusable f = (Focusable)screens.elementAt(currentIndex);
      f.deselect();
      --currentIndex;
      node = (Focusable)screens.elementAt(currentIndex);
      node.select();
    }
    return node;
  }

  public final Widget peekNext() {
    if (currentIndex + 1 < screens.size())
      return (Widget)screens.elementAt(currentIndex + 1);
    return null;
  }

  public final Widget peekPrevious() {
    if (currentIndex - 1 >= 0)
      return (Widget)screens.elementAt(currentIndex - 1);
    return null;
  }

  public final Focusable current() {
    if (currentIndex >= 0)
      return (Focusable)screens.elementAt(currentIndex);
    return null;
  }

  /**
   * Copies the entries into suspended before clearing, so later pushes build a new list while the
   * old one stays available to restore.
   */
  public final void save() {
    suspended.removeAllElements();
    savedIndex = currentIndex;
    Focusable f = current();
    if (f != null)
      f.deselect();
    for (int i = 0; i < screens.size(); ++i)
      suspended.addElement(screens.elementAt(i));
    screens.removeAllElements();
    currentIndex = -1;
  }

  public final void restore() {
    // Entries pushed since save are dropped, so the saved index points at the saved entry again.
    screens.removeAllElements();
    currentIndex = savedIndex;
    if (currentIndex == -1)
      return;
    for (int i = 0; i < suspended.size(); ++i)
      screens.addElement(suspended.elementAt(i));
    goTo((Focusable)screens.elementAt(currentIndex));
  }

  /**
   * Returns false and leaves the selection unchanged when the focusable is not in the list.
   */
  public final boolean goTo(Focusable focusable) {
    int i = screens.indexOf(focusable);
    if (i >= 0) {
      Focusable f = (Focusable)screens.elementAt(currentIndex);
      f.deselect();
      f = (Focusable)screens.elementAt(i);
      f.select();
      currentIndex = i;
      return true;
    }
    return false;
  }

  public final Focusable findAt(Rectangle r) {
    // first hit in insertion order
    Focusable f = null;
    for (int i = 0; i < screens.size(); ++i) {
      Widget w = (Widget)screens.elementAt(i);
      if (hits(w, r)) {
        f = (Focusable)w;
        break;
      }
    }
    return f;
  }

  public final Focusable findTopAt(Rectangle r) {
    // last hit in insertion order
    Focusable f = null;
    for (int i = screens.size() - 1; i >= 0; --i) {
      Widget w = (Widget)screens.elementAt(i);
      if (hits(w, r)) {
        f = (Focusable)w;
        break;
      }
    }
    return f;
  }

  /**
   * True when the left or right edge of w lies strictly inside the horizontal span and its top or
   * bottom edge strictly inside the vertical span, so a corner of w is inside. For example, w at
   * 5,5 sized 10 by 10 against 0,0,12,12 hits; a w exactly matching the edges does not.
   */
  public static boolean intersects(Widget w, int left, int top, int right, int bottom) {
    int wRight = w.left + w.width;
    int wBottom = w.top + w.height;

    if (w.left > left && w.left < right) {
      if (w.top > top && w.top < bottom)
        return true;
      else if (wBottom > top && wBottom < bottom)
        return true;
    }

    if (wRight > left && wRight < right) {
      if (w.top > top && w.top < bottom)
        return true;
      else if (wBottom > top && wBottom < bottom)
        return true;
    }

    return false;
  }

  private static boolean hits(Widget w, Rectangle r) {
    return intersects(w, r.left, r.top, r.right, r.bottom);
  }
}

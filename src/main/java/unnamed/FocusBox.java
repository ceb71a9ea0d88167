/*
 * Groups child widgets as one link target that carries an href and an external flag. layout places
 * the box at the page cursor, lets the parent group lay out the children, then rebuilds outline
 * rectangles from the children's final positions. paint draws those outlines only while the box is
 * selected, and reset clears them together with the group state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final public class FocusBox
      extends ItemGroup2
      implements Focusable
{
  private boolean selected = false;

  public String href = null;
  public boolean external = false;

  private ItemList highlights;

  public FocusBox(ItemGroup2 parent, String href, boolean external)
  {
    super(parent);
    this.href = href;
    this.external = external;
    this.padding = 221;
    this.highlights = new ItemList(1);
  }

  public final void reset() {
    super.reset();
    this.highlights.clear();
  }

  /**
   * Always reports true, so callers always see the selection as accepted.
   */
  public final boolean select() {
    this.selected = true;
    return selected;
  }

  public final void deselect() {
    this.selected = false;
  }

  public final void layout(PageLayout pl) {

    this.left = pl.cursorX;
    this.top = pl.rowTop;

    super.layout(pl);

    if (children.size() > 0) {
      // Snaps the box top to the first child's top, which can differ from the row top the cursor
      // gave.
      if (top != ((Widget)children.firstElement()).top)
        top = ((Widget)children.firstElement()).top;
      computeHighlights(children);
    }

    this.width = getWidth();
    this.height = getHeight();
  }

  /**
   * Builds one rectangle per visual line. A widget starting right of the current span extends that
   * span, and one starting at or left of it opens a new rectangle. Nested groups recurse into
   * their own children. For example, widgets at left 10 width 30 and at left 45 width 20 give left
   * 8 and right 65.
   */
  private void computeHighlights(Vector widgets) {
    Widget w = (Widget)widgets.firstElement();

    if (w instanceof ItemGroup2)
      computeHighlights(((ItemGroup2)w).children);

    int left = w.left - 2;
    int right = w.left + w.width;
    int top = w.top - 1;
    int bottom = w.top + w.height - 1;

    for (int i = 1; i < widgets.size(); ++i) {
      w = (Widget)widgets.elementAt(i);
      if (w instanceof ItemGroup2) {
        computeHighlights(((ItemGroup2)w).children);
      } else {
        if (right < w.left) {
          right = w.left + w.width;
          if (bottom >= w.top + w.height)
            continue;
        } else {
          highlights.add(new Rectangle(left, top, right, bottom));
          left = w.left - 2;
          right = left + w.width;
          top = w.top - 1;
        }
        bottom = top + w.height;
      }
    }

    if (!(w instanceof ItemGroup2)) {
      highlights.add(new Rectangle(left, top, right, bottom));
    }
  }

  public final void paint(Graphics gr) {
    super.paint(gr);
    if (this.selected) {
      gr.setColor(0);
      for (int i = 0; i < this.highlights.size; ++i) {
        Rectangle h = (Rectangle)this.highlights.get(i);
        gr.drawRect(h.left, h.top, h.right - h.left, h.bottom - h.top);
      }
    }
  }

  public final String getTitle() {
    return null;
  }

  public final String getText() {
    return this.href;
  }
}

package unnamed;

import java.util.Vector;

/**
 * A table cell (td), laid out from the cursor with its own margin. GridLayout widens the cells of
 * a column to the widest and moves the later ones with moveBy.
 */
public class Cell extends ItemGroup2 {
   // Space between a cell's content and the next cell
   private static final int GAP = 4;

   public Cell(ItemGroup2 parent) {
      super(parent);
   }

   public void layout(PageLayout pl) {
      left = pl.cursorX;
      top = pl.rowTop;
      int marginX = pl.marginX;
      int rowBase = pl.rowBase;
      // The cell's lines wrap within it, below its own content rather than the row's
      pl.marginX = left;
      pl.rowBase = top;
      super.layout(pl);
      pl.marginX = marginX;
      pl.rowBase = rowBase;
      width = super.getWidth() + GAP;
      height = super.getHeight();
      pl.cursorX = left + width;
      pl.rowTop = top;
      pl.extendHeight(this);
   }

   public final int getWidth() {
      return width;
   }

   public final int getHeight() {
      return height;
   }

   public final void moveBy(int dx) {
      moveBy(this, dx);
   }

   private static void moveBy(Widget w, int dx) {
      w.left += dx;
      if (w instanceof ItemGroup2) {
         Vector children = ((ItemGroup2) w).children;
         for (int i = 0; i < children.size(); i++) {
            if (children.elementAt(i) instanceof Widget) {
               moveBy((Widget) children.elementAt(i), dx);
            }
         }
      }
   }
}

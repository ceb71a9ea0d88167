package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Children are Centered rows of Cell columns. Every row needs at least as many cells as the first
 * row.
 */
final public class GridLayout
      extends ItemGroup2 {

  public GridLayout(ItemGroup2 parent) {
    super(parent);
  }

  public final void layout(PageLayout pl) {
    pl.rowTop = pl.rowBase; // reset row top
    left = pl.cursorX; // row margin
    top = pl.rowTop;
    int marginX = pl.marginX;
    pl.marginX = left;
    super.layout(pl);
    // Needs the cell widths from super.layout, and must run before the size is read so that
    // widened rows count.
    alignColumns();
    pl.marginX = marginX;
    width = getWidth();
    height = getHeight();
  }

  public final void paint(Graphics gr) {
    super.paint(gr);
  }

  private void alignColumns() {
    if (children.isEmpty())
      return;

    int rowCount = getChildCount();
    int colCount = ((Centered)children.elementAt(0)).getChildCount();

    for (int colIx = 0; colIx < colCount; ++colIx) {
      int maxWidth = maxColumnWidth(colIx);
      for (int rowIx = 0; rowIx < rowCount; ++rowIx) {
        Centered row = (Centered)children.elementAt(rowIx);
        Cell cell = (Cell)row.children.elementAt(colIx);
        // For example, a column maximum of 80 and a cell width of 50 widen the cell by 30. The row
        // grows by 30, and every later cell in the row moves by 30.
        int extraWidth = maxWidth - cell.width;
        if (extraWidth > 0) {
          // widen the cell to the column width
          cell.width = maxWidth;
          // extend cellGroup -> row
          row.width += extraWidth;
          for (int laterIx = colIx + 1; laterIx < colCount; ++laterIx) {
            Cell laterCell = (Cell)row.children.elementAt(laterIx);
            laterCell.moveBy(extraWidth);
          }
        }
      }
    }
  }

  private int maxColumnWidth(int colIx) {
    int maxWidth = 0;
    for (int rowIx = 0; rowIx < getChildCount(); ++rowIx) {
      Centered row = (Centered)children.elementAt(rowIx);
      Cell cell = (Cell)row.children.elementAt(colIx);
      if (maxWidth < cell.width)
        maxWidth = cell.width;
    }
    return maxWidth;
  }
}

package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The horizontal line of an hr tag, on a row of its own across the width.
 */
public final class EndTagItem extends Widget {
   public EndTagItem(ItemGroup2 parent) {
      super(parent);
   }

   public final void layout(PageLayout pl) {
      left = pl.marginX;
      top = pl.rowBase + 2;
      width = pl.maxWidth - pl.marginX;
      height = 2;
      pl.extendHeight(this);
      pl.cursorX = pl.marginX;
      pl.rowTop = pl.rowBase + 2;
   }

   public final void paint(Graphics g) {
      g.setColor(0x808080);
      g.fillRect(left, top, width, 1);
   }
}

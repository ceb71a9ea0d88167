/*
 * A group item drawn with a 4 by 4 black square at its top-left corner, with its children indented
 * beside the square.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MarkerItem extends ItemGroup2 {
     public MarkerItem(ItemGroup2 parent) {
          super(parent);
     }

     public final void layout(PageLayout pageLayout) {
          left = pageLayout.cursorX;
          top = pageLayout.rowTop;
          int marginX = pageLayout.marginX;
          // Children are laid out with cursorX and marginX moved 7 right, past the square. Both
          // are restored afterwards so later items keep the outer margin.
          pageLayout.cursorX += 7;
          pageLayout.marginX = pageLayout.cursorX;
          super.layout(pageLayout);
          this.width = this.getWidth();
          this.height = this.getHeight();
          pageLayout.cursorX = left;
          pageLayout.marginX = marginX;
          pageLayout.extendHeight(this);
          pageLayout.rowTop = pageLayout.rowBase;
     }

     public final void paint(Graphics graphics) {
          graphics.setColor(0);
          graphics.fillRect(left, top, 4, 4);
          super.paint(graphics);
     }
}

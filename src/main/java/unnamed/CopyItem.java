/*
 * Paints nothing; its layout acts as a line break, resetting cursorX to marginX and rowTop to
 * rowBase plus one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CopyItem extends Widget {
   public CopyItem(ItemGroup2 page) {
      super(page);
   }

   public final void layout(PageLayout layout) {
      layout.cursorX = layout.marginX;
      layout.rowTop = layout.rowBase + 1;
   }

   public final void paint(Graphics gfx) {
   }
}

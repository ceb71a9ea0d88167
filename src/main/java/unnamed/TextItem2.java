package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A run of text, wrapped from the cursor to maxWidth, later lines starting at the margin. A text
 * inside a link draws in padding, the link colour.
 */
public final class TextItem2 extends Widget {
   public String text;
   private String[] lines;
   // Offsets from left of the first line and of the later lines, and from top of the second line
   private int firstX;
   private int restX;
   private int secondY;

   public TextItem2(ItemGroup2 parent, String text) {
      super(parent);
      this.text = text;
   }

   public final void layout(PageLayout pl) {
      int lineHeight = font.getHeight();
      int space = text.indexOf(' ');
      // A first word that does not fit the rest of the row starts a new row
      if (pl.cursorX > pl.marginX && pl.cursorX + font.stringWidth(space < 0 ? text : text.substring(0, space)) > pl.maxWidth) {
         pl.cursorX = pl.marginX;
         pl.rowTop = pl.rowBase;
      }
      lines = TextWrapper.wrap(text, font, pl.maxWidth - pl.cursorX, pl.maxWidth - pl.marginX);
      top = pl.rowTop;
      left = lines.length > 1 && pl.marginX < pl.cursorX ? pl.marginX : pl.cursorX;
      firstX = pl.cursorX - left;
      restX = pl.marginX - left;
      // The second line goes below everything on the first line's row
      secondY = Math.max(pl.rowBase, top + lineHeight) - top;
      int x = pl.cursorX;
      int y = top;
      width = 0;
      for (int i = 0; i < lines.length; i++) {
         if (i > 0) {
            x = pl.marginX;
            y = i == 1 ? top + secondY : y + lineHeight;
         }
         width = Math.max(width, x + font.stringWidth(lines[i]) - left);
      }
      height = y + lineHeight - top;
      pl.cursorX = x + font.stringWidth(lines[lines.length - 1]) + font.charWidth(' ');
      pl.rowTop = y;
      pl.extendHeight(this);
   }

   public final void paint(Graphics g) {
      if (lines == null) {
         return;
      }
      g.setFont(font);
      g.setColor(padding != 0 ? padding : color);
      int y = top;
      for (int i = 0; i < lines.length; i++) {
         g.drawString(lines[i], left + (i == 0 ? firstX : restX), y, Graphics.TOP | Graphics.LEFT);
         y = i == 0 ? top + secondY : y + font.getHeight();
      }
   }
}

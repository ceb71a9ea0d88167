package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An img tag. Until its image is set it is queued with the engine on every layout and shown as a
 * frame with its alt text, sized by the tag's width and height when given.
 */
public final class LabelItem extends Widget {
   public String src;
   private String alt;
   private int imageWidth;
   private int imageHeight;
   private Image image;

   public LabelItem(ItemGroup2 parent, String alt, String src, int width, int height) {
      super(parent);
      this.alt = alt != null ? alt : "";
      this.src = src;
      imageWidth = width;
      imageHeight = height;
   }

   public final void setImage(Image image) {
      this.image = image;
   }

   public final void layout(PageLayout pl) {
      if (image != null) {
         width = image.getWidth();
         height = image.getHeight();
      } else {
         BrowserEngine.current().addEntry(this);
         width = imageWidth > 0 ? imageWidth : font.stringWidth(alt) + 4;
         height = imageHeight > 0 ? imageHeight : font.getHeight() + 4;
      }
      if (pl.cursorX > pl.marginX && pl.cursorX + width > pl.maxWidth) {
         pl.cursorX = pl.marginX;
         pl.rowTop = pl.rowBase;
      }
      left = pl.cursorX;
      top = pl.rowTop;
      pl.cursorX += width + 2;
      pl.extendHeight(this);
   }

   public final void paint(Graphics g) {
      if (image != null) {
         g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
         return;
      }
      g.setColor(0x808080);
      g.drawRect(left, top, width - 1, height - 1);
      g.setFont(font);
      g.drawString(alt, left + 2, top + 2, Graphics.TOP | Graphics.LEFT);
   }
}

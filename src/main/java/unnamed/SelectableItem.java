/*
 * Lays out a submit button as one inline box on the current row and paints it with its caption;
 * select and deselect only toggle the inner focus frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A submit button. Activating it sends form, which is null outside a form.
 */
public final class SelectableItem extends Widget implements Focusable {
   public UrlQuery form;
   private String name;
   private String value;
   private boolean selected = false;

   public SelectableItem(ItemGroup2 parent, UrlQuery form, String name, String value) {
      super(parent);
      this.form = form;
      this.name = name;
      this.value = value;
   }

   public final boolean select() {
      selected = true;
      return true;
   }

   public final void deselect() {
      selected = false;
   }

   public final String getTitle() {
      return name;
   }

   public final String getText() {
      return value;
   }

   // The button's caption, "Submit" without a value as in HTML
   private String label() {
      return value != null ? value : "Submit";
   }

   public final void layout(PageLayout pl) {
      // The 10 extra pixels pad the caption, which paint draws 5 pixels in from left.
      width = font.stringWidth(label()) + 10;
      height = font.getHeight() + 3;
      left = pl.cursorX + 2;
      top = pl.rowTop;
      // Wraps only when the row already holds something, so a button wider than maxWidth at a
      // row's start stays put; e.g. maxWidth 176, cursorX 150, width 40: left 152 ends at 192, so
      // the button moves down to rowBase at marginX + 2.
      if (left + width > pl.maxWidth && pl.cursorX > pl.marginX) {
         top = pl.rowTop = pl.rowBase;
         left = pl.cursorX = pl.marginX + 2;
      }
      pl.cursorX = left + width + 2;
      pl.extendHeight(this);
   }

   public final void paint(Graphics g) {
      g.setColor(0xd3d3d3);
      g.fillRect(left, top, width, height);
      g.setColor(0x808080);
      g.drawRect(left, top, width, height);
      g.setFont(font);
      g.setColor(0);
      g.drawString(label(), left + 5, top + 2, Graphics.TOP | Graphics.LEFT);
      if (selected) {
         g.setColor(0x203d69);
         g.drawRect(left + 1, top + 1, width - 2, height - 2);
      }
   }
}

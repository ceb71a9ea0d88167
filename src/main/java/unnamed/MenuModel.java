package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A select. Its children are the String values of its options, each followed by the TextItem2
 * label of that option when the option has text. The children are not laid out: the select shows
 * as one box with the chosen option's label.
 */
public final class MenuModel extends ItemGroup2 implements TextConsumer {
   private String name;
   private String value;
   private boolean selected = false;

   public MenuModel(ItemGroup2 parent, String name) {
      super(parent);
      this.name = name;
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

   /**
    * The chosen value, at first the first option's.
    */
   public final String getText() {
      if (value == null) {
         for (int i = 0; i < children.size(); i++) {
            if (children.elementAt(i) instanceof String) {
               return (String) children.elementAt(i);
            }
         }
      }
      return value;
   }

   public final void acceptText(String text) {
      value = text;
   }

   /**
    * The label of the option with this value, or the value itself when the option has no text.
    */
   public final String getLabel(String optionValue) {
      int i = children.indexOf(optionValue);
      if (i >= 0 && i + 1 < children.size() && children.elementAt(i + 1) instanceof TextItem2) {
         return ((TextItem2) children.elementAt(i + 1)).text;
      }
      return optionValue;
   }

   private String label() {
      String text = getText();
      return text != null ? getLabel(text) : "";
   }

   public final void layout(PageLayout pl) {
      width = font.stringWidth(label()) + 10 + 8;
      height = font.getHeight() + 3;
      left = pl.cursorX + 2;
      top = pl.rowTop;
      if (left + width > pl.maxWidth && pl.cursorX > pl.marginX) {
         top = pl.rowTop = pl.rowBase;
         left = pl.cursorX = pl.marginX + 2;
      }
      pl.cursorX = left + width + 2;
      pl.extendHeight(this);
   }

   public final int getWidth() {
      return width;
   }

   public final int getHeight() {
      return height;
   }

   public final void paint(Graphics g) {
      g.setColor(0xffffff);
      g.fillRect(left, top, width, height);
      g.setColor(0x808080);
      g.drawRect(left, top, width, height);
      g.setFont(font);
      g.drawString(label(), left + 4, top + 2, Graphics.TOP | Graphics.LEFT);
      // A small triangle pointing down at the right edge
      int x = left + width - 10;
      int y = top + height / 2 - 2;
      g.fillTriangle(x, y, x + 6, y, x + 3, y + 4);
      if (selected) {
         g.setColor(0x203d69);
         g.drawRect(left + 1, top + 1, width - 2, height - 2);
      }
   }
}

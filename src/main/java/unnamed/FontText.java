package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A table header cell (th): a Cell in bold.
 */
public final class FontText extends Cell {
   public FontText(ItemGroup2 parent) {
      super(parent);
      addFontStyle(Font.STYLE_BOLD);
   }
}

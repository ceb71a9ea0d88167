/*
 * A form item that shows text wrapped by TextWrapper in its style's font and color. layoutContent
 * wraps the text for the given widths and stores the lines, height and widest line. paintContent
 * draws that stored array, so layout must follow any text change before painting.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem extends FormItem {
  public String text;
  public String[] lines;
  public int color;
  public Font font;

  public TextItem(String label, String text, Style style) {
    this(label, text, 0, style);
  }

  public TextItem(String label, String text, int align, Style style) {
    super(label, align, 0, style);
    this.text = text;
  }

  /**
   * A null text also drops the stored lines. Any other text keeps the previous lines until
   * layoutContent runs again.
   */
  public final void setString(String text) {
    this.text = text;
    if (text == null) {
      this.lines = null;
    }
    invalidate();
  }

  // x: start of the first line; left/right: edges for the following lines
  public void paintContent(int x, int y, int left, int right, Graphics graphics) {
    if (this.text != null) {
      graphics.setFont(this.font);
      graphics.setColor(this.color);
      // Lines advance by font height plus lineGap. Centered lines all share one midpoint between
      // left and right.
      int step = lineGap + font.getHeight();
      int divPos = 0;
      if (centered) {
        divPos = left + (right - left) / 2;
      }
      for (int i = 0; i < lines.length; ++i) {
        String line = lines[i];
        // Right alignment takes precedence over centering when both flags are set.
        if (rightAligned) {
          graphics.drawString(line, right, y, graphics.RIGHT + graphics.TOP);
        } else if (centered) {
          graphics.drawString(line, divPos, y, graphics.HCENTER + graphics.TOP);
        } else {
          graphics.drawString(line, x, y, graphics.LEFT + graphics.TOP);
        }
        x = left;
        y += step;
      }
    }
  }

  public void layoutContent(int firstWidth, int width) {
    // The default font is used only when there is text and no style has supplied a font.
    if (this.text != null && this.font == null) {
      this.font = Font.getDefaultFont();
    }

    if (this.text == null) {
      // no lines of text are available.
      minHeight = 0;
      contentWidth = 0;
      return;
    }

    String[] lines;
    lines = TextWrapper.wrap(this.text, this.font, firstWidth, width);

    int fontHeight = this.font.getHeight();

    // Gaps fall only between lines. For example, 3 lines at font height 12 with lineGap 2 give
    // 3*14-2 = 40.
    minHeight = lines.length * (fontHeight + lineGap) - lineGap;

    int largestWidth = 0;
    for (int i = 0; i < lines.length; ++i) {
      String line = lines[i];
      int lineWidth = this.font.stringWidth(line);
      if (lineWidth > largestWidth)
        largestWidth = lineWidth;
    }
    // contentWidth holds the width of the widest line.
    contentWidth = largestWidth;

    this.lines = lines;
  }

  public void applyStyle(Style style) {
    super.applyStyle(style);
    this.color = style.color;
    this.font = style.font;
  }
}

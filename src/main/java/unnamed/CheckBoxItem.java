/*
 * A checkbox widget that keeps its checked state as the text "true" or "false", so getText and
 * acceptText round-trip it. layout places a 10×10 box with a 5-pixel margin on each side and
 * advances the row cursor, and paint draws the box and, when checked, a black cross.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Checkbox element
 */
public final class CheckBoxItem extends Widget implements TextConsumer{

  private boolean pressed = false;
  public boolean checked = true;
  private String label;

  public CheckBoxItem(ItemGroup2 parent, String label, boolean checked) {
    super(parent);
    this.label = label;
    this.checked = checked;
  }

  public final String getText() {
    return checked ? "true" : "false";
  }

  public final void acceptText(String text) {
    // Any text other than exactly "true", including null, unchecks the box.
    checked = ("true".equals(text));
  }

  public final String getTitle() {
    return label;
  }

  public final boolean select() {
    pressed = true;
    return pressed;
  }

  public final void deselect() {
    pressed = false;
  }

  public final void layout(PageLayout cpl) {
    left = cpl.cursorX + 5;
    top = cpl.rowTop + 3;
    width = 10;
    height = 10;
    // The cursor moves by the box width plus both margins, so 10 + 5 + 5 = 20 pixels per checkbox.
    cpl.cursorX += width + 5 + 5;
    cpl.extendHeight(this);
  }

  public final void paint(Graphics g) {
    int oldColor = g.getColor();

    //draw box
    g.setColor(0, 0, 0);
    g.drawRect(left - 1, top - 1, width + 1, height + 1);
    g.setColor(0xd3d3d3);
    g.fillRect(left, top, width, height);
    // The inner border is dark only while pressed, between select and deselect; otherwise it
    // blends into the grey fill.
    g.setColor(pressed ? 0x203d69 : 0xd3d3d3);
    g.drawRect(left, top, width, height);

    //draw cross
    if (checked) {
      g.setColor(0, 0, 0);
    }
    else {
      g.setColor(0xd3d3d3);
    }
    g.drawLine(left + 2, top + 2, left + width - 2, top + height - 2);
    g.drawLine(left + width - 2, top + 2, left + 2, top + height - 2);

    g.setColor(oldColor);
  }

  public final int getWidth() {
    return 5 + width + 5;
  }

  public final int getHeight() {
    return 3 + height + 3;
  }

}

/*
 * Widget that fills its rectangle with its color field and draws its label at the top-left in its
 * padding field's color; layout does nothing, so position and size come only from the constructor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LabelButton extends Widget {
	public String label = null;
	public LabelButton(ItemGroup2 cont, String label, int x, int y, int width, int height) {
		super(cont);
		this.left = x;
		this.top = y;
		this.width = width;
		this.height = height;
		this.label = label;
	}
	public final void layout(PageLayout pageLayout) {
	}
	public final void paint(Graphics g) {
		g.setFont(font);
		g.setColor(color);
		g.fillRect(left, top, width, height);
		g.setColor(padding);
		g.drawString(label, left, top, Graphics.TOP | Graphics.LEFT);
	}
}

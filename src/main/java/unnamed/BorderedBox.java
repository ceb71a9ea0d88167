/*
 * Paints a filled rectangle with an outline, adding nested outlines inward so the border is
 * thickness pixels wide.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BorderedBox extends Decoration
{
	private final int fillColor;
	private final int borderColor;
	
	public BorderedBox(int fillColor, int borderColor, int depth)
	{
		this.fillColor = fillColor;
		this.borderColor = borderColor;
		this.thickness = depth;
	}
	
	public final void paint(int x, int y, int w, int h, Graphics graphics)
	{
		graphics.setColor(fillColor);
		// drawRect spans w + 1 by h + 1 pixels, so the fill is grown by one to reach the outline's
		// right and bottom edges.
		graphics.fillRect(x, y, w + 1, h + 1);
		graphics.setColor(borderColor);
		graphics.drawRect(x, y, w, h);
		// thickness adds inset outlines: thickness 3 also draws rectangles inset by 2 and 1 pixels.
		if(thickness > 1)
		{
			int i = thickness - 1;
			do
			{
				if(i <= 0)
					break;
				graphics.drawRect(x + i, y + i, w - 2 * i, h - 2 * i);
				i--;
			} while(true);
		}
	}
}

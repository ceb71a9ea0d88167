/*
 * Base for positioned drawable elements. It holds their bounds, padding, color and font, while
 * subclasses supply paint and layout against a shared PageLayout.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Widget
{

	public int left;
	public int top;
	public int width;
	public int height;
	public int padding;
	public int color;
	public Font font;
	public boolean visible;

	public Widget(ItemGroup2 style)
	{
		left = 0;
		top = 0;
		width = 0;
		height = 0;
		padding = 0;
		color = 0xffffff;
		// Without a style, color stays white and font stays null.
		if(style != null)
		{
			padding = style.padding;
			color = style.color;
			font = style.font;
		}
	}

	public abstract void paint(Graphics g);

	public abstract void layout(PageLayout pageLayout);

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public void reset()
	{
		// Clears visibility and bounds, but keeps padding, color and font.
		visible = false;
		left = 0;
		top = 0;
		width = 0;
		height = 0;
	}
}

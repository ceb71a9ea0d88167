package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Drawn behind a FormItem, inside its insets. thickness is also the spacing between the
 * decoration's edge and the item's paddings.
 */
public abstract class Decoration
{
	public int thickness;
	
	public abstract void paint(int x, int y, int w, int h, Graphics graphics);
	
	/**
	 * True while the decoration changes over time and needs repainting; a Panel's poll asks this.
	 */
	public boolean isActive()
	{
		return false;
	}
}

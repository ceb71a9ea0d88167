/*
 * Draws a boxed text field whose gray text is clipped to the box width, with an inner outline
 * while focused. It holds a key that it reports as its title, and takes new text through
 * acceptText. layout places it left to right on the current row of a PageLayout, wrapping when it
 * does not fit. A disabled label neither paints nor lays out, so it takes no space.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLabel extends Widget implements TextConsumer
{
	private boolean focused = false;
	public int constraints = 0;
	public String text = null;
	public String key = null;
	public boolean enabled = true;
	
	private TextLabel(ItemGroup2 style, String key, String value)
	{
		super(style);
		this.key = key;
		// A null value becomes an empty string, so paint and layout can measure text without a
		// null check.
		this.text = value != null ? value : "";
	}
	
	public TextLabel(ItemGroup2 style, String key, String value, int constraints)
	{
		this(style, key, value);
		this.constraints = constraints;
	}
	
	public TextLabel(ItemGroup2 style, String key, String value, int constraints, boolean enabled)
	{
		this(style, key, value, constraints);
		this.enabled = enabled;
	}
	
	public final void paint(Graphics g)
	{
		if(!enabled)
			return;
		int w = width;
		int h = height;
		g.setColor(0xffffff);
		g.fillRect(left, top, w, h);
		g.setColor(0x808080);
		g.drawRect(left, top, w, h);
		// The text is cut to the full box width, although it is drawn 4 pixels in from the left.
		String str = TextLabel.truncateText(font, text, w);
		g.setColor(0x808080);
		g.drawString(str, left + 4, top + 2, Graphics.TOP | Graphics.LEFT);
		if(focused)
		{
			g.setColor(0x203d69);
			g.drawRect(left + 1, top + 1, w - 2, h - 2);
		}
	}
	
	public final void layout(PageLayout pageLayout)
	{
		if(!enabled)
			return;
		int w = pageLayout.maxWidth;
		left = pageLayout.cursorX + 2;
		top = pageLayout.rowTop;
		width = font.stringWidth(text) + 10;
		// Width is the text width plus 10, but never less than 60.
		if(width < 60)
			width = 60;
		// Wraps to a new row at rowBase. If the label is still too wide, it is clamped: with
		// maxWidth 100 and left 2, width becomes 88.
		if(left + width > w)
		{
			pageLayout.marginX = 0;
			top = pageLayout.rowTop = pageLayout.rowBase;
			left = pageLayout.cursorX = pageLayout.marginX + 2;
			if(left + width > w)
				width = w - left - 10;
		}
		height = font.getHeight() + 3;
		pageLayout.cursorX += width + 2;
		pageLayout.extendHeight(this);
	}
	
	// Cuts the text to the prefix that fits within maxwidth pixels
	public static String truncateText(Font font, String text, int maxwidth)
	{
		String truncatedtext = "";
		if(text != null)
		{
			if(text.length() > 0 && maxwidth > 0)
			{
				int charwidth = 0;
				int counter = 0;
				for(;; counter++)
				{
					// Sums character widths until the total reaches maxwidth or the text ends.
					// With 6-pixel characters and maxwidth 20, the loop stops after 4 characters
					// at 24 pixels.
					if(charwidth >= maxwidth || counter >= text.length())
						break;
					charwidth += font.charWidth(text.charAt(counter));
				}

				// An overshoot drops the last counted character, so the 24-pixel example keeps 3
				// characters (18 pixels). Null, empty text, or maxwidth 0 or less give an empty
				// string.
				if(charwidth > maxwidth)
				{
					counter--;
				}
				truncatedtext = text.substring(0, counter);
			}
		}
		return truncatedtext;
	}
	
	public final boolean select()
	{
		focused = true;
		return true;
	}
	
	public final void deselect()
	{
		focused = false;
	}

	public final String getText()
	{
		return text;
	}
	
	public final void acceptText(String text)
	{
		this.text = text;
	}
	
	public final String getTitle()
	{
		return key;
	}
}

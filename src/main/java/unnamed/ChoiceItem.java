package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An entry of a ChoiceMenu: a mark, an optional image, then the text. The mark shows whether the
 * entry is selected: round for choice type 1 (exclusive), square for 2 (multiple), none for 3.
 */
public class ChoiceItem extends TextItem
{
	public boolean selected;
	private final Image picture;
	private final int choiceType;
	
	public ChoiceItem(String text, Image image, int choiceType, Style style)
	{
		super(null, text, style);
		this.picture = image;
		this.choiceType = choiceType;
	}
	
	public final void setSelected(boolean selected)
	{
		this.selected = selected;
		requestRepaint();
	}
	
	public final void toggle()
	{
		setSelected(!selected);
	}
	
	// The mark's side: two thirds of the font height.
	private int markSize()
	{
		return (font != null ? font : Font.getDefaultFont()).getHeight() * 2 / 3;
	}
	
	// The room before the text: the mark and the image, each followed by a 4 pixel gap.
	private int leadWidth()
	{
		int width = 0;
		if(choiceType != Choice.IMPLICIT)
			width += markSize() + 4;
		if(picture != null)
			width += picture.getWidth() + 4;
		return width;
	}
	
	public void layoutContent(int firstWidth, int width)
	{
		int lead = leadWidth();
		super.layoutContent(firstWidth - lead, width - lead);
		contentWidth += lead;
		if(choiceType != Choice.IMPLICIT && minHeight < markSize())
			minHeight = markSize();
		if(picture != null && minHeight < picture.getHeight())
			minHeight = picture.getHeight();
	}
	
	public void paintContent(int x, int y, int left, int right, Graphics graphics)
	{
		int lead = leadWidth();
		int markX = x;
		if(choiceType != Choice.IMPLICIT)
		{
			int size = markSize();
			int markY = y + size / 4;
			graphics.setColor(color);
			if(choiceType == Choice.EXCLUSIVE)
			{
				graphics.drawArc(markX, markY, size, size, 0, 360);
				if(selected)
					graphics.fillArc(markX + 3, markY + 3, size - 5, size - 5, 0, 360);
			} else
			{
				graphics.drawRect(markX, markY, size, size);
				if(selected)
					graphics.fillRect(markX + 3, markY + 3, size - 5, size - 5);
			}
			markX += size + 4;
		}
		if(picture != null)
			graphics.drawImage(picture, markX, y, Graphics.LEFT | Graphics.TOP);
		super.paintContent(x + lead, y, left + lead, right, graphics);
	}
}

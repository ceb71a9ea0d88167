package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A widget holding children in document order. Children that are not widgets (the String values
 * of a select's options) are kept but neither laid out nor painted.
 */
public class ItemGroup2 extends Widget
{

	public Vector children = new Vector();

	public ItemGroup2(ItemGroup2 parent)
	{
		super(parent);
	}

	/**
	 * A null child is not added.
	 */
	public void addChild(Object child)
	{
		if(child != null)
			children.addElement(child);
	}

	public int getChildCount()
	{
		return children.size();
	}

	public void layout(PageLayout pageLayout)
	{
		for(int i = 0; i < children.size(); i++)
		{
			Object child = children.elementAt(i);
			if(child instanceof Widget)
				((Widget)child).layout(pageLayout);
		}
	}

	public void paint(Graphics g)
	{
		for(int i = 0; i < children.size(); i++)
		{
			Object child = children.elementAt(i);
			if(child instanceof Widget)
				((Widget)child).paint(g);
		}
	}

	/**
	 * The width of the children's bounding box, measured from left.
	 */
	public int getWidth()
	{
		int right = left;
		for(int i = 0; i < children.size(); i++)
		{
			Object child = children.elementAt(i);
			if(child instanceof Widget)
			{
				Widget w = (Widget)child;
				if(w.left + w.getWidth() > right)
					right = w.left + w.getWidth();
			}
		}
		return right - left;
	}

	/**
	 * The height of the children's bounding box, measured from top.
	 */
	public int getHeight()
	{
		int bottom = top;
		for(int i = 0; i < children.size(); i++)
		{
			Object child = children.elementAt(i);
			if(child instanceof Widget)
			{
				Widget w = (Widget)child;
				if(w.top + w.getHeight() > bottom)
					bottom = w.top + w.getHeight();
			}
		}
		return bottom - top;
	}

	public void reset()
	{
		super.reset();
		for(int i = 0; i < children.size(); i++)
		{
			Object child = children.elementAt(i);
			if(child instanceof Widget)
				((Widget)child).reset();
		}
	}

	public void addFontStyle(int style)
	{
		font = Font.getFont(font.getFace(), font.getStyle() | style, font.getSize());
	}

	public void setFontSize(int size)
	{
		font = Font.getFont(font.getFace(), font.getStyle(), size);
	}
}

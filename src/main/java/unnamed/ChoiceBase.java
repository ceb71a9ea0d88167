package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A FormItem holding a column of items (group), one of which may have the focus: focusedIndex,
 * -1 for none. UP and DOWN move the focus; the focused row is framed in the style's color.
 */
public class ChoiceBase extends FormItem
{
	public ItemList group = new ItemList();
	public int focusedIndex;
	public FormItem focusedItem;
	/**
	 * Set by layout. A selection made while it is false waits in pendingIndex, with
	 * selectionPending set, until the next layout focuses it.
	 */
	public boolean attached;
	public boolean selectionPending;
	public int pendingIndex;
	/**
	 * Cleared when an item's size may have changed; set by layout.
	 */
	public boolean sizeValid;
	/**
	 * Set by SelectionScreen; nothing reads it.
	 */
	public boolean closeOnSelect;
	
	public ChoiceBase(String label, boolean closeOnSelect, Style style, int focusedIndex, int pendingIndex)
	{
		super(label, 0, 0, style);
		this.closeOnSelect = closeOnSelect;
		this.focusedIndex = focusedIndex;
		this.pendingIndex = pendingIndex;
	}
	
	public void add(FormItem item)
	{
		item.parent = this;
		group.add(item);
		refreshLayout();
	}
	
	public final int size()
	{
		return group.size;
	}
	
	public final FormItem[] getItems()
	{
		FormItem[] items = new FormItem[group.size];
		group.toArray(items);
		return items;
	}
	
	public final Panel getPanel()
	{
		return getScreen();
	}
	
	/**
	 * Drops the focus.
	 */
	public final void dismiss()
	{
		selectItem(-1, null);
	}
	
	public final void refreshLayout()
	{
		sizeValid = false;
		invalidate();
	}
	
	public final void selectItem(int index, FormItem item)
	{
		focusedIndex = index;
		focusedItem = item;
		requestRepaint();
	}
	
	public boolean keyPressed(int key, int gameAction)
	{
		if(gameAction == Canvas.UP && focusedIndex > 0)
		{
			selectItem(focusedIndex - 1, (FormItem)group.get(focusedIndex - 1));
			return true;
		}
		if(gameAction == Canvas.DOWN && focusedIndex < group.size - 1)
		{
			selectItem(focusedIndex + 1, (FormItem)group.get(focusedIndex + 1));
			return true;
		}
		return false;
	}
	
	public void layoutContent(int availWidth, int availHeight)
	{
		int height = 0;
		int widest = 0;
		for(int i = 0; i < group.size; i++)
		{
			FormItem item = (FormItem)group.get(i);
			// Every item starts at the left edge, so its first line gets the full width too.
			item.layout(availHeight, availHeight);
			height += item.preferredHeight;
			if(item.preferredWidth > widest)
				widest = item.preferredWidth;
		}
		minHeight = height;
		contentWidth = widest;
		sizeValid = true;
		attached = true;
		if(selectionPending)
		{
			selectionPending = false;
			if(pendingIndex != -1 && pendingIndex < group.size)
				selectItem(pendingIndex, (FormItem)group.get(pendingIndex));
		}
	}
	
	public void paintContent(int x, int y, int left, int right, Graphics graphics)
	{
		for(int i = 0; i < group.size; i++)
		{
			FormItem item = (FormItem)group.get(i);
			item.paint(x, y, x, right, graphics);
			if(i == focusedIndex)
			{
				graphics.setColor(layoutSpec != null ? layoutSpec.color : 0);
				graphics.drawRect(x, y, right - x - 1, item.preferredHeight - 1);
			}
			y += item.preferredHeight;
		}
	}
}

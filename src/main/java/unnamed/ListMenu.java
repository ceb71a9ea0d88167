/*
 * A popup listing strings under a bold title bar, with a highlighted selected row whose gray shade
 * pulses on each paint, and a scroll bar when there are more items than rows. A title or selected
 * item that is wider than the space scrolls sideways one pixel per paint, reversing at either end.
 * onSelect moves the selection with UP and DOWN, wrapping at both ends and adjusting topIndex so
 * the selected row stays within the visible window.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import speedalert.SpeedAlert;

public final class ListMenu extends PopupBox
{
	public String headerText;
	public Vector items;
	public int topIndex;
	public int selectedIndex;
	public int topY;
	public int visibleRows;
	/**
	 * The shade changes by 10 per paint in the direction of shadeStep and reverses once it goes
	 * above 175 or below 80.
	 */
	public int highlightShade;
	public int shadeStep;
	public int scrollBarWidth;
	public int listHeight;
	public int textOffset;
	/**
	 * Sideways scroll position and direction of the selected row, reset whenever the selection
	 * moves.
	 */
	public int textStep;
	public int titleOffset;
	public int titleStep;
	public boolean scrollable;
	public String currentItem;
	
	public ListMenu(int width, int height, String title, Vector items, String header)
	{
		super(width, height, 1, false);
		boxType = 2;
		repaintDelay = 50;
		this.items = items;
		headerText = header + (title != null ? " " + title : "");
		topY = contentY + boldFont.getHeight() + 3;
		topIndex = 0;
		selectedIndex = 0;
		// Rows that fit below the title bar: with contentHeight 200, a 20-pixel title area and
		// 18-pixel rows this gives 10, capped at the item count.
		visibleRows = (contentHeight - (topY - contentY)) / plainFont.getHeight();
		if(visibleRows > items.size())
			visibleRows = items.size();
		highlightShade = 150;
		shadeStep = -1;
		scrollBarWidth = 7;
		listHeight = visibleRows * plainFont.getHeight();
		textOffset = 0;
		textStep = 1;
		titleOffset = 0;
		titleStep = 1;
		scrollable = items.size() > visibleRows;
		// Height is the title area, all rows, and 2 pixels of margin.
		setContentHeight(topY - contentY + listHeight + 2);
		setTexts(Strings.selectLabel[SpeedAlert.langIndex], Strings.backLabel[SpeedAlert.langIndex]);
	}
	
	public final void paint(Graphics graphics)
	{
		super.paint(graphics);
		graphics.setClip(contentX, contentY, contentWidth, contentHeight);
     	graphics.setColor(0, 54, 89);
		graphics.fillRect(contentX, contentY, contentWidth, boldFont.getHeight() + 2);
		graphics.setFont(boldFont);
		graphics.setColor(255, 255, 255);
		int titleWidth;
		if((titleWidth = boldFont.stringWidth(headerText)) > contentWidth)
		{
			// With a 150-pixel title in 120 pixels of content, the offset climbs to 31, reverses,
			// falls to 0 and reverses again.
			titleOffset += titleStep;
			if((titleOffset > titleWidth - contentWidth) || (titleOffset < 1))
				titleStep *= -1;
			graphics.drawString(headerText, contentX - titleOffset, topY - 2, Graphics.BOTTOM | Graphics.LEFT);
		}
		else
		{
			graphics.drawString(headerText, contentX + contentWidth / 2, topY - 2, Graphics.HCENTER | Graphics.BOTTOM);
		}

		graphics.setColor(0, 0, 0);
		graphics.setFont(plainFont);
		int k = 0;
		int i = 0;
		// The shade is updated once per paint, so the pulse speed follows repaintDelay.
		highlightShade += 10 * shadeStep;
		if((highlightShade > 175) || (highlightShade < 80))
			shadeStep *= -1;
		for(k = topIndex, i = 0; k < items.size(); i++)
		{
			if((i >= visibleRows))
				break;
			currentItem = (String)items.elementAt(k);
			if(k == selectedIndex)
			{
				graphics.setColor(highlightShade, highlightShade, highlightShade);
				graphics.fillRect(contentX, topY + i * plainFont.getHeight(), contentWidth, plainFont.getHeight());
				graphics.setColor(255, 255, 255);
				title = (String)items.elementAt(k);
				int stringWidth = scrollable ? (contentWidth - scrollBarWidth) : contentWidth;
				// The space available to the selected text shrinks by the scroll bar width when
				// the bar is shown.
				if((stringWidth = plainFont.stringWidth(title)) > (scrollable ? contentWidth - scrollBarWidth : contentWidth))
				{
					textOffset += textStep;
					if((textOffset > stringWidth - (scrollable ? contentWidth - scrollBarWidth : contentWidth)) || (textOffset < 1))
							textStep *= -1;
				}
				else
					textOffset = 0;
				// Anchored at the bottom of row i, which lines the text up with the top-anchored
				// text of the other rows.
				graphics.drawString(currentItem, contentX - textOffset, topY + (i + 1) * plainFont.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
			} else
			{
				graphics.setColor(0, 0, 0);
				graphics.drawString(currentItem, contentX, topY + i * plainFont.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			k++;
		}
		if(scrollable)
		{
			graphics.setColor(255, 255, 255);
			graphics.fillRect(contentX + contentWidth - scrollBarWidth - 1, topY, scrollBarWidth + 1, listHeight);
			graphics.setColor(80, 80, 80);
			graphics.drawLine(contentX + contentWidth - scrollBarWidth / 2 - 1, topY, contentX + contentWidth - scrollBarWidth / 2 - 1, topY + listHeight - 1);
			graphics.drawLine((contentX + contentWidth) - scrollBarWidth, topY, contentX + contentWidth, topY);
			graphics.drawLine((contentX + contentWidth) - scrollBarWidth, (topY + listHeight) - 1, contentX + contentWidth, (topY + listHeight) - 1);
			// Values are scaled by 1000 to keep precision in integer math. With topIndex 5, 20
			// items and listHeight 100, the thumb starts at 1000*5/20=250, *100/1000 = 25 pixels
			// down.
			graphics.fillRect((contentX + contentWidth) - scrollBarWidth, topY + (1000 * topIndex / items.size() * listHeight) / 1000, scrollBarWidth, (1000 * visibleRows / items.size() * listHeight) / 1000);
			graphics.setClip(0, 0, width, height);
		}
	}
	
	public final void onSelect(int gameAction)
	{
		switch (gameAction)
		{
		default:
			break;
	
		case Canvas.UP:
			textOffset = 0;
			textStep = 1;
			if(selectedIndex - 1 >= 0)
			{
				selectedIndex--;
				topIndex = selectedIndex < topIndex ? selectedIndex : topIndex; 
			} else
			{
				// Wrapping up from the first item shows the last visibleRows items, with the last
				// one selected.
				selectedIndex = items.size() - 1;
				topIndex = items.size() - visibleRows;
			}
			break;
	
		case Canvas.DOWN:
			textOffset = 0;
			textStep = 1;
			if(selectedIndex + 1 < items.size())
			{
				selectedIndex++;
				// Scrolls just enough to keep the new selection on the bottom row.
				topIndex = selectedIndex >= topIndex + visibleRows ? selectedIndex - visibleRows + 1 : topIndex; 
			} else
			{
				selectedIndex = 0;
				topIndex = 0;
			}
			break;
		}
	}	
}

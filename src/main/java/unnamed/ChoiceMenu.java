/*
 * A menu of ChoiceItems built from parallel text and image arrays, in one of three modes:
 * exclusive, multiple, or implicit with a command fired on each pick. Key presses go to the
 * superclass first. Unhandled FIRE or digit keys then toggle an item, or move the single selection
 * through setItemSelected. They may also dismiss the menu and, in command mode, fire customCommand
 * or the default select command on the enclosing panel.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class ChoiceMenu extends ChoiceBase
{
	private int selectedIndex;
	private boolean multipleChoice;
	private int choiceType;
	private boolean showCommand;
	public Command customCommand;
	
	public ChoiceMenu(String title, int choiceType, String choices[], Image images[], Style style, boolean showCommand)
	{
		super(title, false, style, -1, -1);
		// Any other type, including IMPLICIT without showCommand, throws IllegalArgumentException.
		// The implicit command mode also marks a selection as pending from the start.
		if(choiceType != Choice.EXCLUSIVE)
		{
			if(choiceType == Choice.MULTIPLE)
				multipleChoice = true;
			else
				if(choiceType == Choice.IMPLICIT && showCommand)
				{
					this.showCommand = true;
					selectionPending = true;
				} 
			else { 
				throw new IllegalArgumentException(); };
			}
		
		this.choiceType = choiceType;
		for(int index = 0; index < choices.length; index++)
		{
			Image image = null;
			// When images is given, it must have at least as many entries as choices.
			if(images != null)
				image = images[index];
			append(choices[index], image, style);
		}
	}
	
	public final int append(String text, Image image, Style style)
	{
		add(new ChoiceItem(text, image, choiceType, style));
		// The new item is last, so its index is the group size minus one.
		return group.size - 1;
	}
	
	/**
	 * Returns -1 for type 2 or an empty menu. With showCommand it reports the focused
	 * index instead of the stored selection.
	 */
	public final int getSelectedIndex()
	{
		if(multipleChoice || group.size == 0)
			return -1;
		if(showCommand)
			return focusedIndex;
		else
			return selectedIndex;
	}
	
	private void setItemSelected(int index, boolean flag)
	{
		// In multiple mode the flag sets just that item. In single mode only true has an effect,
		// and it clears the previous item first.
		if(multipleChoice)
		{
			ChoiceItem item = (ChoiceItem)group.get(index);
			item.setSelected(flag);
		}
		else
		if(!flag)
			return;
		else
		{
			if(selectedIndex != -1)
			{
				ChoiceItem previous = (ChoiceItem)group.get(selectedIndex);
				previous.setSelected(false);
			}
			ChoiceItem item = (ChoiceItem)group.get(index);
			item.setSelected(true);
			selectedIndex = index;
			// When the menu is not attached, the selection is stored as pending instead of being
			// applied right away.
			if(attached)
				selectItem(index, item);
			else
			{
				selectionPending = true;
				pendingIndex = index;
			}
		}
		// After a change made while attached, attached is cleared and the layout is refreshed.
		if(attached)
		{
			attached = false;
			refreshLayout();
		}
	}
	
	public final boolean keyPressed(int key, int gameAction)
	{
		int idx;
		if(group.size == 0)
			return false;
		boolean flag;
		if(!(flag = super.keyPressed(key, gameAction)))
		{
			if(gameAction == Canvas.FIRE && focusedIndex != -1)
			{
				if(multipleChoice)
				{
					((ChoiceItem)focusedItem).toggle();
				} else
				{
					setItemSelected(focusedIndex, true);
				}
				
				// Non-implicit menus shown inside an ItemGroup close after a pick.
				if(choiceType != Choice.IMPLICIT && getPanel() instanceof ItemGroup)
					dismiss();
				Panel panel;
				if(showCommand && (panel = getPanel()) != null)
				{
					panel.fireCommand(customCommand != null ? customCommand : SelectionScreen.selectCommand);
				}
				return true;
			}
			
			// Digit keys 1 to 9 pick items directly: key 3 selects index 2 if the menu has at
			// least three items.
			if(key >= '1' && key <= '9' && (idx = key - Canvas.KEY_NUM1) < group.size)
			{
				setItemSelected(idx, true);
				if(choiceType != Choice.IMPLICIT && getPanel() instanceof ItemGroup)
					dismiss();
				Panel panel;
				if(showCommand && (panel = getPanel()) != null)
					panel.fireCommand(customCommand != null ? customCommand : SelectionScreen.selectCommand);
				return true;
			}
		}
		return flag;
	}
}

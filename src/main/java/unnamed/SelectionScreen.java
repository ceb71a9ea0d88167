package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Wraps a ChoiceMenu. When style property 37 is true, item texts move into values and the selected
 * one is shown as the title.
 */
public class SelectionScreen extends Panel { // Core selection menu controller

   // Default select command
   public static final Command selectCommand = new Command("Select", Command.ITEM, 10);

   // Stored select command for dynamic binding
   private Command selectAction = selectCommand;

   // Choice type of this screen
   private int type;

   // Container for selectable menu items
   private ChoiceMenu choices;

     // Optional list of values associated with each choice item
   private ItemList values;

    // Flag indicating whether value display mode is active
   private boolean hasValues;

   public SelectionScreen(String title, int type, Style style) {
      // Delegate to main constructor with empty lists
      this(title, type, new String[0], new Image[0], style);
   }

   public SelectionScreen(String title, int type, String[] choiceTexts, Image[] choiceImages, Style style) {
      super(title, style, false);

      this.type = type; // Store choice type

      // Create backing menu component for selectable items
      choices = new ChoiceMenu(null, this.type, choiceTexts, choiceImages, style, true);
      choices.closeOnSelect = true;

      // Link this screen as the menu's parent listener
      choices.screen = this;

      // Assign backing component as visible content
      content = choices;
   }

   public final int append(String choiceText, Image choiceImage, Style style) {
      // values must stay index-aligned with the menu items, so every append adds exactly one
      // entry. Text moves there only when an image is also present.
      if (hasValues) {
         // Track optional value strings
         if (choiceImage != null && choiceText != null) {
            values.add(choiceText); // Store value string
            choiceText = null;      // Discard text to avoid duplicate

            // Clear the title once the first text has been moved
            if (values.size == 1) {
               setTitle(null);
            }
         } else {
            values.add("");
         }
      }

      // Add item to backing menu
      int addResult = choices.append(choiceText, choiceImage, style);
      // First item added
      if (addResult == 0) {
         if (type == Choice.IMPLICIT && selectAction != null) {
            addCommand(selectAction);
         } else {
            // Otherwise hand the menu to the panel
            showChoices(choices);
         }
      }

      return addResult;
   }

   public final int getSelectedIndex() {
      return choices.getSelectedIndex();
   }

   // Intercept removal of custom select command
   public void removeCommand(Command cmd) {
      // Clearing this stops setSelectCommand from later removing a command the caller has already
      // removed.
      if (cmd == selectAction) {
         selectAction = null; // Clear custom binding
      }
      super.removeCommand(cmd);
   }

   public final void setSelectCommand(Command cmd) {
      // Only type 3 uses a select command; for other types this call does nothing.
      if (type == Choice.IMPLICIT) {
         // Remove old action if bound
         if (selectAction != null) {
            // Calls super directly so that the override does not clear selectAction just before it
            // is reassigned.
            super.removeCommand(selectAction);
         }

         selectAction = cmd;

         // With no items yet, append adds the command when the first item arrives.
         if (choices.size() > 0) {
            addCommand(cmd);
         }
         choices.customCommand = cmd;
      }
   }

   public final void init(Style style) {
      super.init(style);

      Boolean flag;
      // If property 37 is absent, hasValues is left unchanged. values is built only once, so a
      // later init does not move texts again.
      if ((flag = style.getBooleanProperty(37)) != null) {
         hasValues = flag.booleanValue();
         if (hasValues && values == null) {
            values = new ItemList();
            // Move item texts into the value list; the first one becomes the title
            FormItem[] itemArr = choices.getItems();
            for (int i = 0; i < itemArr.length; i++) {
               ChoiceItem choiceItem;
               String choiceText = (choiceItem = (ChoiceItem) itemArr[i]).text;
               if (choiceText != null) {
                  choiceItem.setString(null);
                  values.add(choiceText);
                  // The title comes from the first item only; if that item has no text, the title
                  // is left as it was.
                  if (i == 0) {
                     setTitle(choiceText);
                  }
               } else {
                  values.add("");
               }
            }
         }
      }
   }

   public final boolean handleKey(int keyCode, int gameAction) {
      boolean keyHandled;
      int index;
      // Reflect selected value in title when enabled
      if ((keyHandled = choices.keyPressed(keyCode, gameAction)) && hasValues && (index = choices.getSelectedIndex()) != -1) {
         setTitle((String) values.get(index));
      }

      return keyHandled; // Return original handling result
   }
}

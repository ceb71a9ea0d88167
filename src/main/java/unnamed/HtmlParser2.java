/*
 * Builds a PageLayout's item tree from the tokens of one HtmlParser tokenizer, which all instances
 * share. The constructor points the tokenizer at the reader and makes the page the current group,
 * and parse() then runs the token loop. Start tags either append a leaf item to the current group
 * or push the current group on the stack and open a new one. The matching end tag pops the parent
 * back and appends the finished group to it. Every focusable item appended is also pushed to the
 * Navigator in document order, and inputs and selects register with the form that is open at the
 * time.
 */
package unnamed;

import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

public final class HtmlParser2 {
   // Current page layout
   private PageLayout page = null;

   // Flag indicating if parsing should stop
   private boolean finished;

   // Flag indicating we're parsing title content
   private boolean inTitle = false;

   // Node stack for nested elements
   private Stack stack = new Stack();

   // Current structural node
   private ItemGroup2 current = null;

   // Tokenizer instance
   private static HtmlParser tokenizer;

   // Current form being processed
   private UrlQuery form;

   // Default constructor
   public HtmlParser2() {}

   // Initialize parser with input stream and display target
   public HtmlParser2(CountingReader reader, PageLayout page) throws IOException {
      // The tokenizer is static, so it is built once with the tag and attribute name tables and
      // then reused; each new parser only re-points its input at the new reader.
      if (tokenizer == null) {
         tokenizer = new HtmlParser(HtmlConstants.tagNames, HtmlConstants.attributeNames);
      }
      tokenizer.setInput(reader);
      this.page = page;
      this.current = this.page;
      // The page stays at the bottom of the stack, beneath every group pushed later.
      stack.push(current);
   }

   // Main parsing loop over the tokenizer's tokens
   private void parseTokens() throws IOException {
      // True while start tokens are read with advanceToken; false switches the loop to walking
      // closing tokens with moveNext.
      boolean hasToken = true;
      // Main token loop
      while (true) {
         // stop() may set this at any time; it is checked once per pass, so parsing ends before
         // the next token is handled.
         if (finished) {
            break;
         }

         if (hasToken) {
            if (tokenizer.getTokenType() == -1) {
               // An unknown tag adds nothing but stays open, so that its end tag closes it rather
               // than the element around it.
               hasToken = tokenizer.advanceToken();
            } else {
               handleStartTag();
               hasToken = tokenizer.advanceToken();
            }
         } else {
            if (tokenizer.getTokenType() != -1) {
               handleEndTag();
            }
            // In this mode each token goes through handleEndTag, and the loop ends once the
            // tokenizer's depth reaches 0.
            hasToken = tokenizer.moveNext();
            if (tokenizer.depth == 0) {
               break;
            }
         }
      }
   }

   // Process closing tags and manage node hierarchy
   private void handleEndTag() {
      ItemGroup2 closed;
      int tokenType = tokenizer.getTokenType();

      if (tokenType == -1) {
         return;
      }

      switch (tokenType) {
         case 0:
            append(new CopyItem(current));
            break;

         case 3:
         case 4:
         case 5:
         case 6:
         case 10:
            // Popping before appending puts the finished group into its parent, so a group joins
            // the tree only when its end tag is seen.
            closed = current;
            current = (ItemGroup2) stack.pop();
            append(closed);

            // Token 3 shares the pop with 4, 5, 6 and 10 but adds no CopyItem after it.
            if (tokenType != 3) {
               append(new CopyItem(current));
            }
            break;

         case 7:
         case 8:
            closed = current;
            current = (ItemGroup2) stack.pop();
            append(closed);
            break;

         case 9:
            closed = current;
            current = (ItemGroup2) stack.pop();
            append(closed);
            append(new CopyItem(current));
            break;

         case 11:
            closed = current;
            current = (ItemGroup2) stack.pop();
            append(closed);
            // Unlike the other cases, this CopyItem is built on the closed form group rather than
            // on its parent. Clearing form stops later inputs from registering with it.
            append(new CopyItem(closed));

            form = null;
            return;

         case 12:
            closed = current;
            current = (ItemGroup2) stack.pop();
            append(closed);
            break;

         case 13:
            closed = current;
            current = (ItemGroup2) stack.pop();
            append(closed);
            break;

         case 14:
         case 15:
            closed = current;
            current = (ItemGroup2) stack.pop();
            append(closed);
            break;

         case 16:
            inTitle = false;
            return;

         case 21:
         case 22:
            closed = current;
            current = (ItemGroup2) stack.pop();
            append(closed);
            break;

         case 23:
            closed = current;
            current = (ItemGroup2) stack.pop();
            append(closed);
            break;

         case 25:
            append(new EndTagItem(current));
            break;

         // Every type that opens a group in handleStartTag (3 to 15, 21, 22 and 23) pops exactly
         // one here, which keeps the stack balanced for well-nested input; other types change
         // nothing.
         default:
            return;
      }
   }

   // Process opening tags and create corresponding nodes
   private void handleStartTag() throws IllegalStateException, IOException {
      ItemGroup2 indentNode;
      Object insertNode;
      String value;
      TextBuffer buffer;

      int tokenType = tokenizer.getTokenType();

      switch (tokenType) {
         case 1: {
            String alt = tokenizer.getAttribute("alt");
            String src = tokenizer.getAttribute("src");
            // A missing width or height stays 0; for width="120", parseInt gives 120.
            buffer = tokenizer.findAttribute("width");
            int width = 0;
            if (buffer != null) {
               width = buffer.parseInt();
            }
            TextBuffer heightValue = tokenizer.findAttribute("height");
            int height = 0;
            if (heightValue != null) {
               height = heightValue.parseInt();
            }

            append(new LabelItem(current, alt, src, width, height));
            break;
         }

         case 2: {
            String name = tokenizer.getAttribute("name");
            value = tokenizer.getAttribute("value");
            buffer = tokenizer.findAttribute("type");

            // Without a type attribute the input is a text field (type 0).
            int inputType = buffer == null ? 0 : buffer.findLastMatch(HtmlConstants.inputTypes);
            // Only the indices 0 to 4 create an item, so any other input type leaves insertNode
            // null.
            insertNode = null;
            switch (inputType) {
               case 0:
                  insertNode = new TextLabel(current, name, value, TextField.ANY);
                  break;

               case 1:
                  insertNode = new TextLabel(current, name, value, TextField.NUMERIC);
                  break;

               case 2:
                  insertNode = new SelectableItem(current, form, name, value);
                  break;

               case 3:
                  boolean checked = false;
                  // The box starts checked only when the value is exactly "true", with case
                  // counting.
                  if ("true".equals(value)) {
                     checked = true;
                  }

                  insertNode = new CheckBoxItem(current, name, checked);
                  break;

               case 4:
                  insertNode = new TextLabel(current, name, value, TextField.ANY, false);
                  break;

               default:
                  break;
            }
            append(insertNode);
            // Inputs of a known type are appended; they are also registered with a form only while
            // one is open.
            if (form != null && insertNode != null) {
               form.addParam((Focusable) insertNode);
            }
            break;
         }

         case 3: {
            String href = tokenizer.getAttribute("href");
            String rel = tokenizer.getAttribute("rel");

            // Only rel="_blank" marks the link external. The FocusBox becomes current, so the
            // link's content nests inside it until the end tag.
            boolean external = "_blank".equals(rel);
            FocusBox focusBox = new FocusBox(current, href, external);

            // Save parent state and switch context to new child node
            stack.push(current);
            current = focusBox;

            break;
         }

         case 4:
         case 5:
         case 6:
         case 10: {
            // These tags first add a CopyItem to the enclosing group, then fall through to open a
            // plain group like 21 and 22.
            append(new CopyItem(current));
         }
         // fall through: these tags also open a plain group
         case 21:
         case 22: {
            indentNode = new ItemGroup2(current);
            stack.push(current);
            current = indentNode;

            // At this point current is already the new group, so the font or style is set on it.
            // Tokens 5 and 6 also put a CopyItem as its first child.
            switch (tokenType) {
               case 4:
                  current.font = HtmlConstants.largeBoldFont;
                  break;
               case 5:
                  current.font = HtmlConstants.mediumBoldFont;
                  append(new CopyItem(current));
                  break;
               case 6:
                  current.font = HtmlConstants.smallBoldFont;
                  append(new CopyItem(current));
                  break;
               case 21:
                  current.addFontStyle(Font.STYLE_ITALIC);
                  break;
               case 22:
                  current.addFontStyle(Font.STYLE_BOLD);
                  break;
               default:
                  break;
            }
         }
            break;
         case 7:
         case 8:
            indentNode = new Indented(current);
            stack.push(current);
            current = indentNode;
            break;

         case 9: {
            MarkerItem markerNode = new MarkerItem(current);
            stack.push(current);
            current = markerNode;
            break;
         }

         case 11: {
            String action = tokenizer.getAttribute("action");
            tokenizer.getAttribute("method");

            UrlQuery formNode = new UrlQuery(current, action);
            // Inputs and selects until the matching end tag register with this form; a nested form
            // replaces it here.
            form = formNode;

            stack.push(current);
            current = formNode;

            break;
         }

         case 12: {
            GridLayout gridNode = new GridLayout(current);
            stack.push(current);
            current = gridNode;
            break;
         }

         case 13: {
            Centered centeredNode = new Centered(current);
            stack.push(current);
            current = centeredNode;
            break;
         }

         case 14: {
            FontText fontNode = new FontText(current);
            stack.push(current);
            current = fontNode;
            break;
         }

         case 15: {
            Cell cellNode = new Cell(current);
            stack.push(current);
            current = cellNode;
            break;
         }

         case 16:
            // In the title, each text token overwrites page.caption, so only the last text
            // before the closing tag is kept.
            inTitle = true;
            break;

         case 20: {
            // Each attribute is mapped through a pair of tables of names and values, so the font
            // is built from three looked-up numbers.
            int face = HtmlConstants.lookupValue(tokenizer.findAttribute("face"), HtmlConstants.fontFaces, HtmlConstants.fontFaceFlags);
            int size = HtmlConstants.lookupValue(tokenizer.findAttribute("size"), HtmlConstants.fontSizeNames, HtmlConstants.fontSizeValues);
            int style = HtmlConstants.lookupValue(tokenizer.findAttribute("STYLE"), HtmlConstants.fontStyleNames, HtmlConstants.fontStyleFlags);
            // No group is opened for this tag, so the font and colour stay on the enclosing group
            // until that group ends.
            current.font = Font.getFont(face, style, size);
            TextBuffer colorValue = tokenizer.findAttribute("color");
            // Without a colour that parses, the text keeps its colour, as in parseStyle.
            int fontColor = HtmlConstants.parseColor(colorValue);
            if (fontColor != -1) current.color = fontColor;
            break;
         }

         case 23: {
            String selId = tokenizer.getAttribute("name");
            // The select box is registered with the open form before it becomes current, so the
            // option values of token 24 are appended inside it.
            MenuModel selectBox = new MenuModel(current, selId);
            if (form != null) {
               form.addParam(selectBox);
            }
            stack.push(current);
            current = selectBox;
            break;
         }

         case 24:
            append(tokenizer.getAttribute("value"));
            break;

         case 27: {
            String text;
            if ((text = tokenizer.getText().trim().toString()) != null) {
               if (inTitle) {
                  page.caption = text;
               } else {
                  // Whitespace-only text is kept as a single space rather than dropped.
                  if (text.length() == 0) text = " ";

                  append(new TextItem2(current, text));
               }
            }
            break;
         }

         default:
            break;
      }

      // For tags that opened a group, current is now that group, so the style applies to it; for
      // leaf tags it applies to the enclosing group.
      if (tokenType != 27) {
         // Handle inline style attribute
         TextBuffer styleValue = tokenizer.findAttribute("STYLE");
         if (styleValue != null) {
            parseStyle(styleValue);
         }

      }
   }

   // Process inline CSS properties
   private void parseStyle(TextBuffer styleValue) {
      // The original range is saved so that it can be restored at the end. Positions found by
      // indexOf are added to position, the start of the remaining text.
      int offset = styleValue.start;
      int end = styleValue.end;
      int position = styleValue.start;
      int colon = styleValue.indexOf(':');

      while (colon != -1) {
         int property = styleValue.select(0, colon).trim()
                 .findLastMatch(HtmlConstants.cssProperties);

         // An unknown property name ends parsing, so any declarations after it are ignored.
         if (property == -1) {
            break;
         }
         // Example: with the text "a:b;c:d" starting at 10, colon is 1 and the value range starts
         // at 12. The semicolon found there is 1, so the value is "b", and the next start is
         // 10+1+1+1+1 = 14, which is at "c".
         styleValue.setRange(position + colon + 1, end);
         // Get property value until semicolon
         int semicolon = styleValue.indexOf(';');
         if (semicolon != -1) {
            styleValue.select(0, semicolon);
         }
         TextBuffer propValue = styleValue.trim();
         switch (property) {
            case 0:
               int fsize = HtmlConstants.lookupValue(propValue, HtmlConstants.fontSizeNames, HtmlConstants.fontSizeValues);
               current.setFontSize(fsize);
               break;
            case 1:
               current.addFontStyle(Font.STYLE_BOLD);
               break;
            case 2:
               current.addFontStyle(Font.STYLE_ITALIC);
               break;
            case 3:
               int textColor = HtmlConstants.parseColor(propValue);
               if (textColor != -1) current.color = textColor;
               break;
            case 4:
               int bgColor = HtmlConstants.parseColor(propValue);
               if (bgColor != -1) current.padding = bgColor;
               break;
            default:
               break;
         }
         // Move to next property
         int startPos = position + colon + 1 + semicolon + 1;
         styleValue.setRange(startPos, end);
         position = startPos;
         colon = styleValue.indexOf(':');
      }
      // The buffer is left spanning the whole style value again.
      styleValue.setRange(offset, end);
   }

   // Force parser to stop
   public final void stop() {
      finished = true;
   }

   // Add child node to current parent and register focusable elements
   private void append(Object newContent) {
      current.addChild(newContent);

      boolean validFocusable = true;
      if (newContent instanceof TextLabel) {
         // A TextLabel goes to the Navigator only when its enabled flag is set; it is added to the
         // group in any case.
         validFocusable = ((TextLabel) newContent).enabled;
      }
      // Check if it's both Focusable and not hidden
      if ((newContent instanceof Focusable) && validFocusable) {
         Navigator.getInstance().push((Focusable) newContent);
      }
   }

   // Start parsing HTML content from input stream
   public final void parse() throws IOException {
      // When the first advanceToken returns false, nothing is parsed and the page keeps no
      // children.
      if (tokenizer.advanceToken()) {
         parseTokens();
      }
   }
}

package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Splits text into lines, either at a delimiter or by measured width for a given Font.
 */
final public class TextWrapper {
  /**
   * Consecutive delimiters yield empty strings, and a trailing delimiter yields a trailing empty
   * string, e.g. "a\n\nb\n" gives "a", "", "b", "". With no delimiter the result is a one-element
   * array holding str itself.
   */
  public static String[] split(String str, char delimiter) {
    char[] text = str.toCharArray();
    ItemList paragraphs = null;
    int offset = 0;
    for (int counter = 0; counter < text.length; ++counter) {
      if (text[counter] == delimiter) {
        // Created lazily, so the no-delimiter case allocates no list.
        if (paragraphs == null)
          paragraphs = new ItemList();
        paragraphs.add(new String(text, offset, counter - offset));
        offset = counter + 1; // skip delimiter
      }
    }
    if (paragraphs != null) {
      // The text after the last delimiter is always added, even when empty.
      paragraphs.add(new String(text, offset, text.length - offset));
      return (String[])paragraphs.toArray(new String[paragraphs.size]);
    } else {
      String[] array = new String[1];
      array[0] = str;
      return array;
    }
  }

  // totalWidth: width for first line
  // secondaryWidth: width for every line after first one
  public static String[] wrap(String str, Font font, int totalWidth, int secondaryWidth) {
    if (totalWidth <= 0 || secondaryWidth <= 0) {
      // without a positive width the wrapping is impossible.
      String[] lines = new String[1];
      lines[0] = str;
      return lines;
    }
    boolean newlines = (str.indexOf('\n') != -1);
    int width = font.stringWidth(str);
    // The whole text fits the first-line width, so only existing newlines can break it.
    if (width <= totalWidth) {
      if (newlines)
        return split(str, '\n');
      else {
        String[] array = new String[1];
        array[0] = str;
        return array;
      }
    }

    ItemList lines = new ItemList();

    if (newlines) {
      // lets treat every text block enclosed in newlines as separate
      char[] chars = str.toCharArray();
      int offset = 0;
      for (int i = 0; i < chars.length; ++i) {
        if (chars[i] == '\n' || i == (chars.length - 1)) {
          // the last block takes its last char unless that is a newline
          String entry = (chars[i] != '\n')
            ? new String(chars, offset, i + 1 - offset)
            : new String(chars, offset, i - offset);

          width = font.stringWidth(entry);
          if (width <= totalWidth) {
            lines.add(entry);
          } else {
            // entry is wider than the line
            wrapWord(entry, font, width, totalWidth, secondaryWidth, lines);
          }
          offset = i + 1;
          // Every block after the first gets the narrower secondary width.
          totalWidth = secondaryWidth;
        }
      }
      // A trailing newline ends with an empty line, as in split.
      if (chars[chars.length - 1] == '\n')
        lines.add("");
    } else {
      // this is similiar to previous case but no newlines
      wrapWord(str, font, width, totalWidth, secondaryWidth, lines);
    }
    return (String[])lines.toArray(new String[lines.size]);
  }

  /**
   * Appends the wrapped lines of str to lines. The first line is limited to firstLineWidth and
   * every later line to restWidth. Each line's length is guessed from the average char width,
   * pulled back to a space, then shortened until it fits, down to one char on a line as wide as
   * the later ones.
   */
  private static void wrapWord(String str,
                               Font font,
                               int width,
                               int firstLineWidth,
                               int restWidth,
                               ItemList lines)
  {
    try {
      char[] chars = str.toCharArray();

      // average char width, scaled by 100
      int oneCharWidth = width * 100 / chars.length;
      int offset = 0;
      do {
        // For example, firstLineWidth 120 with oneCharWidth 500 gives a guess of 24 chars.
        int maxChars = firstLineWidth * 100 / oneCharWidth;
        // A line as wide as the lines after it keeps at least one char, even one wider than the
        // line, or the text would never move on.
        int least = firstLineWidth == restWidth ? 1 : 0;
        if (maxChars < least)
          maxChars = least;

        int index = offset + maxChars;
        if (index < chars.length) {
          // find first SPACE backwards; without one the word is broken
          while (chars[index] != ' ') {
            // If no space is found between offset and the guess, the word is cut at the guessed
            // position.
            if (--index < offset) {
              index = maxChars + offset;
              break;
            }
          }
          // drop chars until the line fits
          while (index - offset > least && font.charsWidth(chars, offset, index - offset) > firstLineWidth)
            --index;

          lines.add(new String(chars, offset, index - offset));

          // go to begining of next word.
          if (chars[index] == ' ' || chars[index] == '\t')
            offset = index + 1;
          else
            offset = index;

          firstLineWidth = restWidth;
        } else {
          // The remainder is shorter than the guess and is added whole without being measured.
          lines.add(new String(chars, offset, chars.length - offset));
          break;
        }
      } while (true);
    } catch (ArithmeticException exc) {
      System.out.println("unable to split: " + exc);
      System.out.println("complete width=" + width + " number of chars=" + str.length());
    }
  }
}

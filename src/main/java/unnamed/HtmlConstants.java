/*
 * Lookup tables for the HTML subset and its styling, plus fixed fonts. Each names array pairs by
 * index with the values array after it, so both must keep the same length and order. parseColor
 * turns a color attribute into a 24-bit RGB int, and lookupValue maps a name through any such pair
 * of arrays.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class HtmlConstants {

	/**
	 * Order is significant, because the parser uses these indexes as token types and reports text
	 * as the array length (27). Inserting a tag shifts every later index.
	 */
	public static final String[] tagNames = {
			/*0*/ "br",
			/*1*/ "img",
			/*2*/ "input",
			/*3*/ "a",
			/*4*/ "h1",
			/*5*/ "h2",
			/*6*/ "h3",
			/*7*/ "ul",
			/*8*/ "ol",
			/*9*/ "li",
			/*10*/"p",
			/*11*/"form",
			/*12*/"table",
			/*13*/"tr",
			/*14*/"th",
			/*15*/"td",
			/*16*/"title",
			/*17*/"body",
			/*18*/"head",
			/*19*/"html",
			/*20*/"textstyle",
			/*21*/"i",
			/*22*/"b",
			/*23*/"select",
			/*24*/"option",
			/*25*/"hr",
	        /*26*/"div",
	};

	/**
	 * When this is the parser's attribute table, findAttribute compares names by identity, so
	 * lookups must pass these same String instances; an equal copy never matches.
	 */
	public static final String[] attributeNames = {
			/*0*/ "STYLE",
			/*1*/ "href",
			/*2*/ "rel",
			/*3*/ "alt",
			/*4*/ "src",
			/*5*/ "width",
			/*6*/ "height",
			/*7*/ "type",
			/*8*/ "name",
			/*9*/ "value",
			/*10*/"action",
			/*11*/"method",
			/*12*/"face",
			/*13*/"size",
			/*14*/"color",
	};

	public static final String[] fontFaces = {
			"monospace",
			"proportional",
			"system",
	};

	public static final int[] fontFaceFlags = {
			Font.FACE_MONOSPACE,
			Font.FACE_PROPORTIONAL,
			Font.FACE_SYSTEM,
	};

	public static final String[] fontSizeNames = {
			"small",
			"medium",
			"large",
			"x-large",
			"xx-large",
	};

	/**
	 * Five names map to three sizes: medium and large both give SIZE_MEDIUM, x-large and xx-large
	 * give SIZE_LARGE.
	 */
	public static final int[] fontSizeValues = {
			Font.SIZE_SMALL,
			Font.SIZE_MEDIUM,
			Font.SIZE_MEDIUM,
			Font.SIZE_LARGE,
			Font.SIZE_LARGE,
	};

	public static final String[] fontStyleNames = {
			"bold",
			"italic",
			"plain",
			"underline",
	};

	public static final int[] fontStyleFlags = {
			Font.STYLE_BOLD,
			Font.STYLE_ITALIC,
			Font.STYLE_PLAIN,
			Font.STYLE_UNDERLINED,
	};

	public static final String[] colorNames = {
			"yellow",
			"white",
			"teal",
			"silver",
			"red",
			"purple",
			"olive",
			"navy",
			"maroon",
			"lime",
			"green",
			"gray",
			"fuchsia",
			"blue",
			"black",
			"aqua",
	};

	public static final int[] colorValues = {
			0xffff00,
			0xffffff,
			0x008080,
			0xc0c0c0,
			0xff0000,
			0x800080,
			0x808000,
			0x000080,
			0x800000,
			0x00ff00,
			0x008000,
			0x808080,
			0xff00ff,
			0x0000ff,
			0x000000,
			0x00ffff,
	};

	public static final String[] inputTypes = {
			/*0*/ "text",
			/*1*/ "numeric",
			/*2*/ "submit",
			/*3*/ "checkbox",
			/*4*/ "hidden",
	};

	public static final String[] cssProperties = {
			"font-size",
			"font-weight",
			"font-style",
			"color",
			"background-color",
	};

	public static final Font largeBoldFont = Font.getFont(
			Font.FACE_SYSTEM,
			Font.STYLE_BOLD,
			Font.SIZE_LARGE);

	public static final Font mediumBoldFont = Font.getFont(
			Font.FACE_SYSTEM,
			Font.STYLE_BOLD,
			Font.SIZE_MEDIUM);

	public static final Font smallBoldFont = Font.getFont(
			Font.FACE_SYSTEM,
			Font.STYLE_BOLD,
			Font.SIZE_SMALL);

	public static final Font smallPlainFont = Font.getFont(
			Font.FACE_SYSTEM,
			Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	public static int parseColor(final TextBuffer color) {

		if (color == null) {
			// -1 is the not-found result; as a 32-bit int it lies outside the 24-bit range of
			// every real color.
			return -1;
		}

		if (color.charAt(0) == '#') {
			return color.skip(1).parseHex();
		}

		// A comma past the first character selects the comma-separated form; the buffer's start
		// and end are saved and restored so the caller's range is unchanged.
		if (color.indexOf(',') > 0) {
			// rgb(r, g, b) form
			System.out.println(new StringBuffer().append("Parsing a color: ").append(color.toString()).toString());

			int oldS = color.start;
			int oldE = color.end;
			color.select(color.indexOf('(') + 1, color.indexOf(')') - color.indexOf('(') - 1);
			int s = color.start;
			int e = color.end;
			int r = 0;
			int g = 0;
			int b = 0;
			int index = color.indexOf(',');
			r = color.select(0, index).trim().parseInt();
			color.setRange(s + index + 1, e);
			int secondIndex = color.indexOf(',');
			g = color.select(0, secondIndex).trim().parseInt();
			color.setRange(s + index + 1 + secondIndex + 1, e);
			b = color.trim().parseInt();
			color.setRange(oldS, oldE);
			// Example: rgb(10, 20, 30) yields 10, 20 and 30, and (10 << 16) + (20 << 8) + 30 =
			// 660510.
			return (r << 16) + (g << 8) + b;
		}

		// Named colors are tried last; an unknown name falls through to -1.
		int index = color.findLastMatch(colorNames);
		if (index != -1) {
			return colorValues[index];
		}

		return -1;
	}

	public static int lookupValue(TextBuffer input, String[] names, int[] values) {
		if (input == null) {
			return 0;
		}
		
		final int index = input.findLastMatch(names);
		if (index != -1) {
			return values[index];
		}

		// 0 is also Font.FACE_SYSTEM, STYLE_PLAIN and SIZE_MEDIUM, so with the font tables a
		// missing or unknown name yields those defaults.
		return 0;
	}

}

package unnamed;

/**
 * A growable char buffer with a window (start, end) over its contents. The lexer appends to it,
 * and the parsers read tokens, names, numbers and colours through the window. Offsets given to
 * select, skip, charAt and indexOf are relative to start; setRange and length are absolute.
 */
public final class TextBuffer {

	private char[] chars;
	private int count;
	public int start;
	public int end;

	public TextBuffer(int capacity) {
		chars = new char[capacity];
	}

	public final void reset() {
		count = start = end = 0;
	}

	public final void append(char c) {
		if (count == chars.length) {
			char[] grown = new char[count * 2];
			System.arraycopy(chars, 0, grown, 0, count);
			chars = grown;
		}
		chars[count++] = c;
		end = count;
	}

	public final int length() {
		return count;
	}

	public final void setRange(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public final TextBuffer select(int offset, int length) {
		start += offset;
		end = start + length;
		return this;
	}

	public final TextBuffer skip(int n) {
		start += n;
		return this;
	}

	public final TextBuffer trim() {
		while (start < end && chars[start] <= ' ')
			start++;
		while (end > start && chars[end - 1] <= ' ')
			end--;
		return this;
	}

	public final char charAt(int index) {
		return chars[start + index];
	}

	public final int indexOf(char c) {
		for (int i = start; i < end; i++) {
			if (chars[i] == c)
				return i - start;
		}
		return -1;
	}

	/**
	 * An optional sign and the digits up to the first other char, so "100px" gives 100.
	 */
	public final int parseInt() {
		int i = start;
		boolean negative = false;
		if (i < end && (chars[i] == '-' || chars[i] == '+'))
			negative = chars[i++] == '-';
		int value = 0;
		while (i < end && chars[i] >= '0' && chars[i] <= '9')
			value = value * 10 + chars[i++] - '0';
		return negative ? -value : value;
	}

	public final int parseHex() {
		int value = 0;
		for (int i = start; i < end; i++) {
			int digit = Character.digit(chars[i], 16);
			if (digit < 0)
				break;
			value = value * 16 + digit;
		}
		return value;
	}

	/**
	 * The index of the name equal to the window, ignoring case as HTML does, or -1.
	 */
	public final int findLastMatch(String[] names) {
		int length = end - start;
		for (int i = names.length - 1; i >= 0; i--) {
			String name = names[i];
			if (name.length() != length)
				continue;
			int j = 0;
			while (j < length && Character.toLowerCase(chars[start + j]) == Character.toLowerCase(name.charAt(j)))
				j++;
			if (j == length)
				return i;
		}
		return -1;
	}

	public final String toString() {
		return new String(chars, start, end - start);
	}
}

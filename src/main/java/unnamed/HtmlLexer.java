package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * Character scanner behind HtmlParser. It keeps one char of lookahead (-1 at the end of input)
 * and never consumes the '>' that ends a tag; the next scanToken skips it. Token codes: 1 a start
 * tag, 2 an end tag or the end of input, 7 text, 13 an attribute, 11 "/>" and 3 '>'.
 */
public final class HtmlLexer {

	public TextBuffer textBuffer = new TextBuffer(128);
	private Reader input;
	private int ch = -1;
	// True from a text token until its text is collected by collectUntil
	private boolean inText;

	public final void setInput(Reader input) throws IOException {
		this.input = input;
		reset();
		ch = input.read();
	}

	public final void reset() {
		textBuffer.reset();
		inText = false;
	}

	public final boolean eof() {
		return ch == -1;
	}

	private void read() throws IOException {
		if (ch != -1)
			ch = input.read();
	}

	private static boolean isSpace(int c) {
		return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f';
	}

	private static boolean isNameChar(int c) {
		return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == ':' || c == '.';
	}

	public final void skipWhitespace() throws IOException {
		while (isSpace(ch))
			read();
	}

	/**
	 * Skips whitespace, a '>' left by the previous tag, comments and declarations, and reports
	 * what follows. On text the lookahead stays on its first char.
	 */
	public final int scanToken() throws IOException {
		if (ch == '>')
			read();
		while (true) {
			skipWhitespace();
			if (ch != '<')
				break;
			read();
			if (ch == '/') {
				read();
				return 2;
			}
			if (ch == '!' || ch == '?') {
				skipMarkup();
				continue;
			}
			textBuffer.reset();
			if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z')
				return 1;
			// A '<' that starts no tag is text
			textBuffer.append('<');
			inText = true;
			return 7;
		}
		if (ch == -1)
			return 2;
		textBuffer.reset();
		inText = true;
		return 7;
	}

	// Skips "<!-- ... -->", "<!...>" or "<?...>" after the '<', including the closing '>'
	private void skipMarkup() throws IOException {
		read();
		if (ch == '-') {
			int dashes = 0;
			while (ch != -1 && !(ch == '>' && dashes >= 2)) {
				dashes = ch == '-' ? dashes + 1 : 0;
				read();
			}
		} else
			skipUntil('>');
		read();
	}

	public final void readName() throws IOException {
		textBuffer.reset();
		while (isNameChar(ch)) {
			textBuffer.append((char) ch);
			read();
		}
	}

	/**
	 * Inside a tag: 13 when an attribute name follows, 11 for "/>", 3 for '>' or the end of input.
	 */
	public final int nextToken() throws IOException {
		while (true) {
			skipWhitespace();
			if (ch == '>' || ch == -1)
				return 3;
			if (isNameChar(ch))
				return 13;
			boolean slash = ch == '/';
			read();
			if (slash && ch == '>')
				return 11;
		}
	}

	/**
	 * Reads an attribute's value: ="v", ='v' or =v, or nothing when no '=' follows. The value is
	 * appended to textBuffer, or dropped when discard is true.
	 */
	public final void readValue(boolean discard) throws IOException {
		skipWhitespace();
		if (ch != '=')
			return;
		read();
		skipWhitespace();
		int quote = -1;
		if (ch == '"' || ch == '\'') {
			quote = ch;
			read();
		}
		while (ch != -1 && (quote != -1 ? ch != quote : ch != '>' && !isSpace(ch))) {
			if (!discard)
				textBuffer.append((char) ch);
			read();
		}
		if (quote != -1)
			read();
	}

	public final void skipUntil(char c) throws IOException {
		while (ch != c && ch != -1)
			read();
	}

	/**
	 * Collects text into textBuffer until c, each run of whitespace becoming one space.
	 */
	public final void collectUntil(char c) throws IOException {
		while (ch != c && ch != -1) {
			if (isSpace(ch)) {
				skipWhitespace();
				textBuffer.append(' ');
			} else {
				textBuffer.append((char) ch);
				read();
			}
		}
		inText = false;
	}

	public final boolean isInText() {
		return inText;
	}
}

/*
 * setInput resets all state; advanceToken then skips to the first tag at depth 0, afterwards reads
 * one token, and pushes each tag's index on nodeStack. moveNext leaves the current item, popping
 * the element or skipping pending text, and returns false once the stack empties. Values of known
 * attributes are appended into one buffer with their end offsets kept, and findAttribute slices
 * that buffer. getText and findAttribute return buffers that later reads reuse.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * Pull parser over HtmlLexer. tokenType is an index into tagNames, -1 means no element, and text
 * reports tagNames.length.
 */
public final class HtmlParser {

	private final HtmlLexer lexer;
	/**
	 * Number of open elements; at 0 checkInside throws IllegalStateException.
	 */
	public int depth;
	private int[] nodeStack;

	private int tokenType;
	private boolean atEnd;
	private boolean textPending;
	private final boolean textEnabled;
	private boolean selfClosing;

	private int attributeCount;
	private int[] attributeNameIds;
	/**
	 * attributeEnds[i] is where the i-th kept value ends in textBuffer; it starts where the
	 * previous one ended, or at 0.
	 */
	private int[] attributeEnds;
	private TextBuffer textBuffer;

	private final String[] tagNames;
	private final String[] attributeNames;

	public HtmlParser(String[] tagNames, String[] attributeNames) {
		// Starts with room for 16 open elements, and grows by doubling in readTag. It holds at
		// most 18 kept attributes per tag; those arrays never grow.
		nodeStack = new int[16];
		lexer = new HtmlLexer();
		textEnabled = true;
		attributeNameIds = new int[18];
		attributeEnds = new int[18];
		textBuffer = new TextBuffer(128);
		this.tagNames = tagNames;
		this.attributeNames = attributeNames;
	}

	private void reset() {
		depth = 0;
		tokenType = -1;
		atEnd = false;
		textPending = false;
		selfClosing = false;
		textBuffer.reset();
		attributeCount = 0;
	}

	public final void setInput(Reader input) throws IOException {
		lexer.setInput(input);
		reset();
	}

	private void readTag() throws IOException {
		lexer.readName();
		tokenType = lexer.textBuffer.findLastMatch(tagNames);

		// Doubles when full, for example from 16 to 32 slots when the 17th element opens.
		if (depth == nodeStack.length) {
			int[] grown = new int[depth * 2];
			System.arraycopy(nodeStack, 0, grown, 0, depth);
			nodeStack = grown;
		}
		nodeStack[depth++] = tokenType;
		// When the token that stops attribute reading is 11, advanceToken returns false until
		// moveNext pops this element.
		if (readAttributes() == 11) {
			selfClosing = true;
			atEnd = true;
		} else
			selfClosing = atEnd = false;
	}

	private void popElement() throws IOException {
		if (!selfClosing)
			lexer.skipUntil('>');
		tokenType = --depth != 0 ? nodeStack[depth - 1] : -1;
		selfClosing = atEnd = false;
	}

	private int readAttributes() throws IOException {
		attributeCount = 0;
		TextBuffer textBuf = textBuffer;
		textBuf.reset();
		int token;
		while ((token = lexer.nextToken()) == 13) {
			lexer.readName();
			int attrId;
			if ((attrId = lexer.textBuffer.findLastMatch(attributeNames)) != -1) {
				attributeNameIds[attributeCount] = attrId;
				// Collect the value into this parser's buffer instead of the lexer's
				TextBuffer current = lexer.textBuffer;
				// The lexer's buffer is swapped for the parser's so readValue appends there, then
				// restored for the next name.
				lexer.textBuffer = textBuf;
				lexer.readValue(false);
				attributeEnds[attributeCount++] = textBuf.length();
				lexer.textBuffer = current;
			} else
				lexer.readValue(true);
		}
		return token;
	}

	public final boolean moveNext() throws IllegalStateException, IOException {
		checkInside();
		if (textPending) {
			lexer.skipUntil('<');
			textPending = false;
		} else {
			if (!atEnd)
				lexer.skipWhitespace();
			popElement();
			if (depth == 0) {
				atEnd = true;
				return false;
			}
		}
		return advanceToken();
	}

	public final boolean advanceToken() throws IOException {
		int token;
		// No further tokens are read until moveNext clears a self-closing tag or pending text.
		if (selfClosing || textPending)
			return false;
		checkNotEnded();

		token = depth == 0 ? skipToTagStart() : lexer.scanToken();

		switch (token) {

			case 2:
				// Sets atEnd, so getText returns null and the next moveNext pops the element
				// without skipping whitespace.
				atEnd = true;
				break;

			case 1:
				readTag();
				return true;

			case 7:
				if (textEnabled) {
					textPending = true;
					atEnd = false;
					selfClosing = false;
					attributeCount = 0;
					return true;
				}
		}
		return false;
	}

	public final TextBuffer getText() throws IllegalStateException, IOException {
		if (selfClosing)
			return null;
		if (atEnd)
			return null;
		if (lexer.isInText()) {
			lexer.collectUntil('<');
			return lexer.textBuffer;
		} else {
			return lexer.textBuffer;
		}
	}

	public final int getTokenType() throws IllegalStateException {
		checkInside();
		return textPending ? tagNames.length : tokenType;
	}

	private int skipToTagStart() throws IOException {
		lexer.reset();
		int token;
		// Input with no start tag ends as an end tag, so the parse stops at the end of input.
		while ((token = lexer.scanToken()) != 1 && !lexer.eof())
			lexer.skipUntil('>');
		return token;
	}

	public final String getAttribute(String name) throws IllegalStateException, IOException {
		TextBuffer value = findAttribute(name);
		return value != null ? value.toString() : null;
	}

	public final TextBuffer findAttribute(String name) throws IllegalStateException, IOException {
		checkInside();
		int i = attributeCount;
		while (i != 0) {
			// Names match by reference, searching from the last kept attribute, so a repeated
			// attribute returns its later value. Example: values a then xy give ends 1 and 3, so
			// the second is range 1 to 3.
			if (attributeNames[attributeNameIds[--i]] == name) {
				textBuffer.setRange(i == 0 ? 0 : attributeEnds[i - 1], attributeEnds[i]);
				return textBuffer;
			}
		}
		return null;
	}

	private void checkNotEnded() throws IllegalStateException {
		if (atEnd)
			throw new IllegalStateException();
	}

	private void checkInside() throws IllegalStateException {
		if (depth == 0)
			throw new IllegalStateException();
	}
}

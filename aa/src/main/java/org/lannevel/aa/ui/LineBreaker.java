package org.lannevel.aa.ui;

/**
 * A class for breaking lines at a certain maximum line width.
 * Words are never broken in half.
 */
public class LineBreaker {

    /**
     * Breaks lines from a passed string and returns the string with
     * newlines.
     * @param s string in which to break lines
     * @param maxLineLen maximum length of lines
     * @return params s (passed as argument) with lines broken using
     *         '\n' characters
     */
    public static String breakLine(String s, int maxLineLen) {
	StringBuffer buf = new StringBuffer();
	int lastWhitespaceIndex = 0;
	int lineLen = 0;
	int lastWriteIndex = 0;
	// When a line reaches maxLineLen, it breaks at the last whitespace seen since the previous
	// break. A word longer than the limit is left whole.
	for (int i = 0; i < s.length(); ++i) {
	    if (Character.isSpace(s.charAt(i))) {
		lastWhitespaceIndex = i;
	    }

	    // only break at whitespace found after the previous break
	    if (lineLen >= maxLineLen && i - lastWhitespaceIndex <= maxLineLen
		&& lastWhitespaceIndex > lastWriteIndex) {
		// Scanning resumes just after the whitespace. Example: "aaa bbb ccc" with max 5 gives
		// "aaa\nbbb\nccc".
		i = lastWhitespaceIndex;
		lineLen = 0;
		buf.append(s.substring(lastWriteIndex, i).trim());
		buf.append('\n');
		lastWriteIndex = i;
	    }
	    ++lineLen;
	}
	// The remaining text is appended trimmed; an empty s returns "".
	buf.append(s.substring(lastWriteIndex).trim());
	return buf.toString();
    }

    /**
     * Prevents instantiation by marking the constructor private. User
     * should use the static methods in this class.
     */
    private LineBreaker() {}
}

/*
 * Reusable string splitter in the manner of StringTokenizer: reset sets the text and delimiter
 * set, and tokens are runs of non-delimiter characters. hasMoreTokens skips delimiters and caches
 * where the next token starts, so the following nextToken does not scan again. reset always turns
 * delimiter tokens off, so for example reset("a;;b", ";") yields "a" then "b", and empty text
 * yields nothing.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class Tokenizer {

    private int position, nextStart, maxPos;
    private String text;
    private String delimiters;
    private boolean returnDelims, delimsChanged;
    private char maxDelimChar;

    /**
     * The highest delimiter character lets the scans rule out larger characters without calling
     * indexOf.
     */
    private void findMaxDelimiter() {
        if (delimiters == null) {
            maxDelimChar = 0;
            return;
        }
        char m = 0;
        for (int i = 0; i < delimiters.length(); i++) {
            char c = delimiters.charAt(i);
            if (m < c) {
                m = c;
            }
        }
        maxDelimChar = m;
    }

    private void init(String str, String delim, boolean returnDelims) {
        position = 0;
        nextStart = -1;
        delimsChanged = false;
        text = str;
        maxPos = str.length();
        delimiters = delim;
        this.returnDelims = returnDelims;
        findMaxDelimiter();
    }

    public final void reset(String str, String delim) {
        init(str, delim, false);
    }

    private int skipDelimiters(int startPos) {
        if (delimiters == null) {
            throw new NullPointerException();
        }
        int position = startPos;
        // Moves past a run of delimiters and stops at the first other character or at the end.
        while (!returnDelims && position < maxPos) {
            char c = text.charAt(position);
            if ((c > maxDelimChar) || (delimiters.indexOf(c) < 0)) {
                break;
            }
            position++;
        }
        return position;
    }

    /**
     * Stops at the next delimiter or at the end of the text, so the token runs from startPos up to
     * that position.
     */
    private int scanToken(int startPos) {
        int position = startPos;
        while (position < maxPos) {
            char c = text.charAt(position);
            if ((c <= maxDelimChar) && (delimiters.indexOf(c) >= 0)) {
                break;
            }
            position++;
        }
        if (returnDelims && (startPos == position)) {
            char c = text.charAt(position);
            if ((c <= maxDelimChar) && (delimiters.indexOf(c) >= 0)) {
                position++;
            }
        }
        return position;
    }

    public final boolean hasMoreTokens() {
        // Caches the start of the next token for nextToken to reuse.
        nextStart = skipDelimiters(position);
        return (nextStart < maxPos);
    }

    public final String nextToken() {
        position = ((nextStart >= 0) && !delimsChanged)
                ? nextStart : skipDelimiters(position);
        delimsChanged = false;
        nextStart = -1;
        // Only delimiters remain, or none at all, so there is no token to return.
        if (position >= maxPos) {
            throw new NoSuchElementException();
        }
        int start = position;
        position = scanToken(position);
        return text.substring(start, position);
    }
}

/*
 * Walks a string left to right with one position. Each token ends at the next delimiter, and runs
 * of delimiters before and after tokens are skipped, so "a//b/" with "/" gives only a and b.
 */
package unnamed;

/**
 * Splits a text at any of the delimiter characters; empty tokens are skipped.
 */
public final class Tokenizer {

    private final String text;
    private final String delimiters;
    private int position;

    public Tokenizer(String text, String delimiters) {
        this.text = StringUtil.nonNull(text);
        this.delimiters = delimiters;
        // Skipping here lets hasMoreElements be a plain bounds check from the start.
        skipDelimiters();
    }

    private void skipDelimiters() {
        while (position < text.length() && delimiters.indexOf(text.charAt(position)) >= 0) {
            position++;
        }
    }

    public boolean hasMoreElements() {
        return position < text.length();
    }

    public String nextToken() {
        int start = position;
        while (position < text.length() && delimiters.indexOf(text.charAt(position)) < 0) {
            position++;
        }
        String token = text.substring(start, position);
        skipDelimiters();
        return token;
    }
}

package telvezo.streaming;

import java.util.StringTokenizer;

/**
 * Splits a reply line at white space; next() returns null once the tokens are used up.
 */
class Tokenizer {
    private StringTokenizer tokens;

    Tokenizer(String line) {
        // Default delimiters are space, tab, newline, carriage return and form feed, so runs of
        // them never yield empty tokens.
        tokens = new StringTokenizer(line);
    }

    String next() {
        return tokens.hasMoreTokens() ? tokens.nextToken() : null;
    }
}

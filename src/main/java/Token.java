/**
 * Item of an LZ77 token stream: a literal, a match or the end of the data.
 */
public class Token {

    /** Whether this token marks the end of the data */
    final boolean isEnd;

    public Token(boolean isEnd) {
        this.isEnd = isEnd;
    }
}

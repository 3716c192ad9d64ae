/**
 * Token carrying a single literal symbol value; toString prints that number.
 */
public final class LiteralToken extends Token {

    int value;

    public LiteralToken(int value) {
        super(false);
        this.value = value;
    }

    public final String toString() {
        return String.valueOf(value);
    }


}

/**
 * Pairs a symbol with its repeat count, held in plain mutable fields.
 */
final class CodeLengthSymbol {
    int symbol;
    int repeat;

    public CodeLengthSymbol(int symbol, int repeat) {
        this.symbol = symbol;
        this.repeat = repeat;
    }
}

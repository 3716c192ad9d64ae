/**
 * Struct to hold Huffman code and its length
 */
public final class CodeEntry {
    /**
     * Code of size 'length'
     */
    int code;

    /**
     * Length of the code in bits
     */
    int length;

    /**
     * Creates new instance of the code entry
     *
     * @param code   code to use
     * @param length length of the code in bits
     */
    public CodeEntry(int code, int length) {
        // Only the low "length" bits of code are meaningful. HuffmanCode fills both fields per
        // symbol.
        this.code = code;
        this.length = length;
    }
}

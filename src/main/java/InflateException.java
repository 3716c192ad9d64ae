/**
 * When DEFLATE data or its Huffman codes can't be decoded
 *
 */
public final class InflateException extends DecodeException {
    public InflateException(String message) {
        super(message);
    }
}

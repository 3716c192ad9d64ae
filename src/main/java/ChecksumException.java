/**
 * The CRC of a chunk doesn't match its data
 *
 */
public final class ChecksumException extends PngException {
    public ChecksumException(String text) {
        super(text);
    }
}

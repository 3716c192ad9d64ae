/**
 * The stream doesn't start with the PNG signature
 *
 */
public final class PngSignatureException extends PngException {
    public PngSignatureException(String text) {
        super(text);
    }
}

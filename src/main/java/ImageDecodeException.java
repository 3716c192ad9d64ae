/**
 * Signals undecodable image data; GifFrame.getPixels throws it for damaged LZW data or an
 * out-of-range palette index.
 */
public final class ImageDecodeException extends ImageCodecException {

    public ImageDecodeException() {
    }

    public ImageDecodeException(String s) {
        super(s);
    }

}

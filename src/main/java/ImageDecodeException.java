public final class ImageDecodeException extends CodecException2 {

    public ImageDecodeException() {
    }

    public ImageDecodeException(String s) {
        super(s);
    }

}

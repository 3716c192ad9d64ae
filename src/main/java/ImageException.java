public class ImageException extends CodecException2 {
    public ImageException() {
        super();
    }

    public ImageException(String message) {
        super(message);
    }
}

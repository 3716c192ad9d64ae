/**
 * Unchecked exception with no message or cause, since only a no-argument constructor exists.
 */
public final class ImageRuntimeException extends RuntimeException {

    public ImageRuntimeException() {
    }

}

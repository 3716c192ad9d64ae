/** Exception of the PNG codec. */
public final class PngException2 extends ImageException {

    public PngException2() {
    }

    /**
     * reason becomes the detail message.
     */
    public PngException2(String reason) {
        super(reason);
    }

}

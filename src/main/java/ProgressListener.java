/**
 * Receiver of the progress of a long codec operation (the codecs are always given null)
 */
public interface ProgressListener {
}

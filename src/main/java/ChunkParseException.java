/**
 * Chunk data can't be parsed
 *
 */
public final class ChunkParseException extends PngException {
    public ChunkParseException(String text) {
        super(text);
    }
}

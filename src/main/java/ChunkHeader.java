/**
 * Header of a chunk, without the chunk data.
 */
final class ChunkHeader {

	/** Chunk type code */
	/* package */ String type;

	/* package */ boolean ancillary;

	/* package */ boolean safeToCopy;

}

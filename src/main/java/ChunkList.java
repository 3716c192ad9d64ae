import java.util.Vector;

/**
 * This is a list of metadata chunks together with their keywords
 */
public final class ChunkList {

    /**
     * Parallel lists: index i of names holds the keyword of the chunk at index i of entries. add
     * and remove keep both in step.
     */
    public Vector names, entries;

    public ChunkList() {
        names = new Vector();
        entries = new Vector();
    }

    /**
     * Adds a chunk to this list
     */
    public final void add(MetadataChunk metadatachunk) {
        names.addElement(metadatachunk.keyword);
        entries.addElement(metadatachunk);
    }

    /**
     * Removes a chunk from this list
     */
    public final void remove(MetadataChunk metadatachunk) {
        for (int i = 0; i < entries.size(); i++)
            if (entries.elementAt(i).equals(metadatachunk)) {
                names.removeElementAt(i);
                // Stepping i back rechecks the element that shifted into slot i, so every equal
                // chunk is removed, not only the first.
                entries.removeElementAt(i--);
            }

    }

    /**
     * Finds the chunks with the given keyword
     */
    public final MetadataChunk[] find(String keyword) {
        Vector found = new Vector();
        for (int i = 0; i < names.size(); i++)
            if (names.elementAt(i).equals(keyword))
                found.addElement(entries.elementAt(i));
        // Returns an empty array, never null, when no keyword matches.
        MetadataChunk[] chunks = new MetadataChunk[found.size()];
        found.copyInto(chunks);
        return chunks;
    }
}

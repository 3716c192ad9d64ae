/*
 * Writes a PNG image in chunk order: the signature bytes, IHDR, optional PLTE, bKGD and tRNS,
 * chunks of order 1, the text chunks, IDAT, chunks of order 2, optional tIME and an end chunk.
 * Each chunk goes through PngChunkIo.writeChunk. IHDR and IDAT are fetched without a hasChunk
 * check, unlike the optional ones.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public final class PngWriter {
    public static void writePng(PngImage img, DataOutputStream out) throws IOException {
        // 1. Signature
        int[] signature = PngImage.PNG_SIGNATURE;
        for (int i = 0; i < signature.length; i++) {
            // write(int) sends the low 8 bits of each signature entry.
            out.write(signature[i]);
        }

        // 2. IHDR
        PngChunkIo.writeChunk(img.getChunk("IHDR"), out);

        // 3. PLTE, (If applicable)
        writeOptionalChunk("PLTE", img, out);

        // 4. bKGD, tRNS
        writeOptionalChunk("bKGD", img, out);
        writeOptionalChunk("tRNS", img, out);

        // 5. PREIDAT chunks
        UnknownChunk[] ancillaryChunks = img.getChunksByOrder(1);
        for (int i = 0; i < ancillaryChunks.length; i++) {
            PngChunkIo.writeChunk(ancillaryChunks[i], out);
        }

        // 5.5 Textual chunks
        ChunkList textChunks = img.getTextChunks();

        for (Enumeration enumer = textChunks.entries.elements(); enumer.hasMoreElements();) {
            PngChunkIo.writeChunk((Chunk)enumer.nextElement(), out);
        }

        // 6. IDAT
        PngChunkIo.writeChunk(img.getChunk("IDAT"), out);

        // 7. POSTIDAT chunks
        UnknownChunk[] postIdatChunks = img.getChunksByOrder(2);
        for (int i = 0; i < postIdatChunks.length; i++) {
            PngChunkIo.writeChunk(postIdatChunks[i], out);
        }

        // 8. tIME (If applicable), then IEND
        writeOptionalChunk("tIME", img, out);
        // The end chunk is created here rather than taken from img.
        PngChunkIo.writeChunk(new EndChunk(), out);
    }

    /**
     * Writes nothing when img lacks the chunk.
     */
    private static void writeOptionalChunk(String chunkType, PngImage img, DataOutputStream out) throws IOException {
        if (img.hasChunk(chunkType)) {
            PngChunkIo.writeChunk(img.getChunk(chunkType), out);
        }
    }
}

/*
 * Decodes and encodes LZW image data framed as length-prefixed sub-blocks. decompress reads the
 * initial code size, joins the sub-blocks until a zero or missing length byte, and hands the
 * joined bytes to decodeCodes through an LSB-first bit reader. compress writes the code size and
 * lets encodeCodes pack codes into a buffer. It then cuts that buffer into blocks of at most 255
 * bytes, each preceded by its length, and ends with a zero byte. Codes start one bit wider than
 * the code size and widen as the string table fills.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class LzwCodec {

    private LzwCodec() {
    }

    public static void decompress(InputStream in, OutputStream out) throws ImageDecodeException, IOException {
        // For a code size of 8 this gives a clear code of 256 and an end code of 257.
        int clen = in.read();

        ByteArrayOutputStream dataBuf = new ByteArrayOutputStream();
        byte[] buffer = null;
        int blockSize;

        // A zero length byte ends the sub-blocks, and end of stream (-1) also stops collection.
        while ((blockSize = in.read()) != 0 && blockSize != -1) {
            buffer = new byte[blockSize];
            new DataInputStream(in).readFully(buffer);
            dataBuf.write(buffer);
        }
        dataBuf.close();

        decodeCodes(new LsbFirstBitInputStream(new ByteArrayInputStream(dataBuf.toByteArray())), out, clen);
    }

    private static void decodeCodes(LsbFirstBitInputStream in, OutputStream out, int clen) throws ImageDecodeException, IOException {
        int cc = (1 << clen);
        int eoi = cc + 1;
        byte[] prevString = null;

        // The data must open with a clear code, read at width clen+1.
        if (in.readBits(clen + 1) != cc) {
            throw new ImageDecodeException("First decoded code is not CC (possible header parsing error)");
        }

        while (true) {
            int dlen = clen + 1;
            // Each clear code starts a fresh table. Roots 0..cc-1 hold single bytes, cc and eoi
            // are reserved, and new entries start at cc+2.
            byte[][] table = new byte[TreeIndex.capacity][];
            int tp = cc + 2;
            for (int j = 0; j < cc; j++)
                table[j] = new byte[] { (byte) j };

            // The first code after a clear is written out as a single byte and becomes the
            // previous string.
            int tableCode = in.readBits(dlen);
            out.write(tableCode);
            prevString = table[tableCode];
            while (true) {
                // The width grows when the next free slot is one short of the limit for the
                // current width, and it stays fixed at 12 bits.
                if (tp == TreeIndex.codeLimits[dlen] - 1 && dlen != 12)
                    dlen++;

                int code;

                try {
                    code = in.readBits(dlen);
                } catch (EOFException e) {
                    System.out.println("End of LZW datastream at " + in.position);
                    return;
                }

                if (code == cc) {
                    break;
                }
                if (code == eoi) {
                    return;
                }

                byte[] codeString;
                if (code < tp) {
                    codeString = table[code];
                } else if (code == tp) {
                    codeString = new byte[prevString.length + 1];
                    System.arraycopy(prevString, 0, codeString, 0, prevString.length);
                    codeString[prevString.length] = prevString[0];
                } else {
                    throw new ImageDecodeException("Invalid LZW code: " + code);
                }
                out.write(codeString);

                // When tp reaches the table capacity, no entries are added until the next clear
                // code.
                if (tp != table.length) {
                    byte[] entry = new byte[prevString.length + 1];
                    System.arraycopy(prevString, 0, entry, 0, prevString.length);
                    entry[prevString.length] = codeString[0];
                    table[tp++] = entry;
                }

                prevString = codeString;
            }
        }
    }

    public static void compress(OutputStream out, InputStream in, int clen) throws IOException {
        // The code size byte comes before the data so that the decoder knows the starting width.
        out.write(clen);

        ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
        encodeCodes(in, dataBuffer, clen);

        ByteArrayInputStream codeInBuff = new ByteArrayInputStream(dataBuffer.toByteArray());
        while (codeInBuff.available() > 0) {
            try {
                // Each block holds at most 255 bytes because its length is written as a single
                // byte.
                byte[] dataSubBlock = new byte[Math.min(255, codeInBuff.available())];
                codeInBuff.read(dataSubBlock);
                out.write(dataSubBlock.length); // Store block header
                out.write(dataSubBlock);         // Write to data stream
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
        out.write(0);
    }

    private static void encodeCodes(InputStream in, OutputStream out, int clen) throws IOException {
        BitOutputStream dataOut = new BitOutputStream(out);
        TreeIndex table;
        PathNode prevTerminal = null;
        // -2 means no carried-over byte yet, so the first table starts without a root. -1 is kept
        // for end of input.
        int b = -2;
        final int cc = 1 << clen; // Special "Clear Table" code
        final int eoi = cc + 1; // Special "End of Information" code.
        int dlen = clen + 1;

        while (true) {
            table = new TreeIndex(clen);
            // The clear code is written at dlen. This is clen+1 on the first pass, and after a
            // reset it is the width the table had reached before clearing.
            dataOut.writeBits(cc, dlen);

            // Start again from the byte that did not fit into the previous table
            if (b != -2) prevTerminal = table.getRoot(b);

            // Read input bytes until something not in table seen
            while (true) {
                b = in.read();
                if (b == -1) {
                    // The decoder has already widened its codes if the table is at a limit
                    dlen = table.getNodeCount() == TreeIndex.codeLimits[table.getBits()] ? table.getBits() + 1 : table.getBits();
                    if (prevTerminal != null) dataOut.writeBits(prevTerminal.code, dlen); // Send prefix code (none for an empty input)
                    dataOut.writeBits(eoi, table.getBits()); // Send end code
                    dataOut.close(); // Output last bytes
                    return;
                }

                // A non-null result means the prefix extended by b is already in the table, so
                // matching continues with the longer string.
                PathNode next = table.findOrInsert(b, prevTerminal);
                if (next != null) {
                    prevTerminal = next;
                    continue;
                }

                // The byte is not in table
                dataOut.writeBits(prevTerminal.code, table.getBits()); // Send prefix code
                // At 4094 nodes the encoder emits a new clear code, and the unmatched byte b
                // starts the next table.
                if (table.getNodeCount() == 4094) {
                    dlen = table.getBits();
                    // We need to clear
                    break;
                }
                prevTerminal = table.getRoot(b);
            }
        }
    }
}

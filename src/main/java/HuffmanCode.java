/**
 * Table of codes for Huffman encoding
 */
public final class HuffmanCode {
    /**
     * Code lengths for symbols
     */
    byte[] codeLengths;

    private int heapCount;
    private int heapStart;
    private int maxSymbol;
    private int[] heap, depths, weights, parents;

    /**
     * Longest code length
     */
    private byte maxLength = 0;

    /**
     * Shortest length of the code
     */
    private int minLength;

    /**
     * Table of codes for each symbols
     */
    CodeEntry[] codes;

    /**
     * Create a new instance of the Huffman code lengths table
     *
     * @param codeLengths code lengths to use in the code
     */
    private HuffmanCode(byte[] codeLengths) {
        this.codeLengths = codeLengths;
        codes = new CodeEntry[codeLengths.length];
        assignCodes(countLengths());
        findMinLength();
    }

    private HuffmanCode() {
        // Do nothing, since it is just a temporary holder
    }

    /**
     * Builds code lengths for the code frequencies
     *
     * @param frequencies          encoding frequencies
     * @param maxPermittedBitCount maximum length of the code in bits
     * @return code lengths table
     */
    static HuffmanCode buildLengths(int[] frequencies,
                                    final int maxPermittedBitCount) {

        final HuffmanCode data = new HuffmanCode();

        // Room for n leaves plus at most n-1 merged nodes. Slot 0 is unused because the heap is
        // 1-based.
        final int heapSize = (frequencies.length << 1) + 1;

        int n, r;
        final byte[] codeLengths = data.codeLengths = new byte[heapSize];

        final int[] heap = data.heap = new int[heapSize];
        // Popped nodes are stored downward from the array end. The root lands last at heapStart,
        // so walking upward visits every parent before its children.
        data.heapStart = heapSize;

        final int[] depths = data.depths = new int[heapSize];

        final int[] weights = data.weights = new int[heapSize];
        final int[] parents = data.parents = new int[heapSize];

        System.arraycopy(frequencies, 0, weights, 0, frequencies.length);

        for (n = 0; n < frequencies.length; n++) {
            if (frequencies[n] != 0) {
                // Only symbols with a nonzero frequency join the heap. maxSymbol ends as the
                // highest such symbol.
                heap[++data.heapCount] = data.maxSymbol = n;
                depths[n] = 0;
            } else codeLengths[n] = 0;
        }

        // At least two leaves are needed to form a tree, so with zero or one used symbol, weight-1
        // placeholder symbols are added.
        while (data.heapCount < 2) {
            int i = 0;
            if (data.maxSymbol < 2)
                i = ++data.maxSymbol;
            heap[++data.heapCount] = i;
            weights[i] = 1;
            depths[i] = 0;
        }

        for (n = data.heapCount / 2; n >= 1; n--) {
            siftDown(data, n);
        }

        // Merged nodes are numbered from frequencies.length up, so they never collide with symbol
        // indices.
        n = frequencies.length;

        // Each round takes the two lightest nodes and pushes their merged node back in place of
        // the second.
        do {
            int n1 = heap[1];
            heap[1] = heap[data.heapCount--];
            siftDown(data, 1);

            int n2 = heap[1];
            heap[--data.heapStart] = n1;
            heap[--data.heapStart] = n2;

            weights[n] = weights[n1] + weights[n2];
            depths[n] = Math.max(depths[n1], depths[n2]) + 1;
            parents[n1] = parents[n2] = n;
            heap[1] = n++;
            siftDown(data, 1);
        } while (data.heapCount >= 2);
        heap[--data.heapStart] = heap[1];

        final int[] bitLengthCount = new int[maxPermittedBitCount + 1];
        int extraBits = 0;
        int i;

        // The root's length stays 0, and each later node gets its parent's length + 1. Lengths
        // over the limit are clamped, and extraBits counts how many were.
        for (n = data.heapStart + 1; n < heapSize; n++) {
            r = heap[n];
            byte bits = (byte) (codeLengths[parents[r]] + 1);
            if (bits > maxPermittedBitCount) {
                bits = (byte) maxPermittedBitCount;
                extraBits++;
            }
            codeLengths[r] = bits;
            // Merged nodes keep a length for their children's sake but are not counted as codes.
            if (r > data.maxSymbol) continue;
            bitLengthCount[bits]++;
            if (bits > data.maxLength) {
                data.maxLength = bits;
            }
        }

        if (extraBits > 0) {
            // Each pass splits one code of length i into two of length i+1 and takes one away from
            // the longest length. This accounts for two clamped codes.
            do {
                for (i = data.maxLength - 1; bitLengthCount[i] == 0; i--) ;
                bitLengthCount[i]--;
                bitLengthCount[i + 1] += 2;
                bitLengthCount[data.maxLength]--;
                extraBits -= 2;
            } while (extraBits > 0);
            // Walk the sorted nodes backwards and reassign the lengths
            for (i = maxPermittedBitCount; i != 0; i--) {
                int count = bitLengthCount[i];
                while (count != 0) {
                    final int symbol = heap[--n];
                    if (symbol <= data.maxSymbol) {
                        if (codeLengths[symbol] != i) {
                            codeLengths[symbol] = (byte) i;
                        }
                        count--;
                    }
                }
            }
        }

        // Keeps only the symbol entries and drops the merged-node slots.
        final byte[] lengths = new byte[frequencies.length];
        System.arraycopy(data.codeLengths, 0, lengths, 0, lengths.length);

        return new HuffmanCode(lengths);
    }

    /**
     * Equal weights prefer the shallower subtree, which keeps the resulting tree lower.
     */
    private static boolean isLighter(HuffmanCode data, int i, int j) {
        if (data.weights[i] < data.weights[j]) return true;
        if (data.weights[i] != data.weights[j]) return false;
        return data.depths[i] <= data.depths[j];
    }

    private static void siftDown(HuffmanCode data, int k) {
        int v = data.heap[k];
        // In the 1-based heap, the children of k sit at 2k and 2k+1.
        for (int j = k << 1; j <= data.heapCount; j <<= 1) {
            if (j < data.heapCount)
                if (isLighter(data, data.heap[j + 1], data.heap[j]))
                    j++;

            int t = data.heap[j];
            if (isLighter(data, v, t)) break;
            data.heap[k] = t;
            k = j;
        }
        data.heap[k] = v;
    }

    /**
     * Assign codes for the frequency counts
     *
     * @param bl_count count of each code length
     */
    private void assignCodes(int[] bl_count) {
        // Array bl_count contains the number of codes of each length
        int code = 0;

        final int[] nextCode = new int[maxLength + 1];
        byte bits;
        final int[] blCountCopy = new int[maxLength + 1];
        // Index 0 is left out so unused symbols (length 0) do not shift the codes.
        System.arraycopy(bl_count, 1, blCountCopy, 1, blCountCopy.length - 1);

        for (bits = 1; bits <= maxLength; bits++) {
            // First code per length is (previous first code + count at previous length) << 1.
            // Counts {1:1, 2:1, 3:2} give 0, 2 and 6, that is codes 0, 10, 110 and 111.
            code = (code + blCountCopy[bits - 1]) << 1;
            nextCode[bits] = code;
        }

        // nextCode[n] is the next code to be assigned for length n
        for (int i = 0; i < codes.length; i++) {
            int len;
            if ((len = codeLengths[i]) != 0) {
                // Within one length, codes are handed out in increasing symbol order.
                codes[i] = new CodeEntry(HuffmanTable.reverseBits(nextCode[len]++, len), len);
            }
        }
    }

    /**
     * Count distribution of code lengths (length=count)
     *
     * @return counts of code lengths
     */
    private int[] countLengths() {
        // Indexed by code length. Index 0 counts the unused symbols.
        final int[] bl_count = new int[32];
        for (int i = 0; i < codeLengths.length; i++) {
            final byte tmpLen = codeLengths[i];
            bl_count[tmpLen]++;
            if (tmpLen > maxLength) {
                maxLength = tmpLen;
            }
        }
        return bl_count;
    }

    private void findMinLength() {
        // Zero lengths are ignored. If every length is 0, minLength stays 0.
        minLength = maxLength;
        for (int i = 0; i < codeLengths.length; i++) {
            if (codeLengths[i] != 0 && codeLengths[i] < minLength) {
                minLength = codeLengths[i];
            }
        }
    }
}

/**
 * Two-level decoding table for canonical prefix codes. It is indexed by the first tableBits bits,
 * taken LSB first. A slot holds either an IntPair (symbol, length) or an IntPair[] overflow table
 * for longer codes.
 */
public class HuffmanTable {
    public Object[] table;
    public int minLength;
    public int maxLength;

    public int tableBits;
    public int overflowBits;

    /**
     * lengths[i] is the code length of symbol i, from 0 to 15, where 0 means unused. bits is the
     * requested size of the first-level table, clamped to between minLength and maxLength.
     */
    static HuffmanTable build(byte[] lengths, int bits) throws InflateException {
        HuffmanTable htable = new HuffmanTable();
        htable.tableBits = bits;

        // Count number of codes of each length, at the same time finding the longest and shortest code
        int[] counts = new int[16];
        // Symbols without a code keep -1 and are skipped when the table is built.
        int[] prefixes = new int[lengths.length];

        for (int i = 0; i < prefixes.length; i++) {
            prefixes[i] = -1;
        }

        byte length;
        for (int i = 0; i < lengths.length; i++) {
            length = lengths[i];
            // counts[0] also tallies unused symbols. It is cleared before the codes are assigned.
            counts[length]++;
        }

        htable.maxLength = 15;
        while (htable.maxLength >= 1 && counts[htable.maxLength] == 0) {
            htable.maxLength--;
        }

        // A first-level table wider than the longest code would only add duplicate entries.
        if (htable.tableBits > htable.maxLength) {
            htable.tableBits = htable.maxLength;
        }

        // Every length was 0.
        if (htable.maxLength == 0) {
            throw new InflateException("No symbols to code at all");
        }

        htable.minLength = 1; // Minimum code length possible
        while (htable.minLength <= 15 && counts[htable.minLength] == 0) {
            htable.minLength++;
        }

        if (htable.tableBits < htable.minLength) {
            htable.tableBits = htable.minLength;
        }

        // Initialize the Huffman lookup table
        htable.table = new Object[1 << htable.tableBits];
        final int tableMask = htable.table.length - 1;

        // Calculate the first prefix code of each length
        int prefix = 0;
        // Zero-length symbols must not shift the first code of length 1.
        counts[0] = 0;
        int codeLength;
        int[] prefixByLength = new int[16];

        // Canonical first codes. For example, lengths {2, 1, 3, 3} give 0 for length 1, 10 for
        // length 2 and 110 for length 3.
        for (int len = 1; len <= 15; len++) {
            prefix += counts[len - 1]; // Add in the number of codes of the previous length
            prefix <<= 1; // Shift left one bit (next code has one more bit than previous)
            prefixByLength[len] = prefix; // Save in the prefixes array
        }

        // Figure out the code prefixes of each code length from the lengths
        for (int i = 0; i < prefixes.length; i++) {
            codeLength = lengths[i];
            if (codeLength != 0) { // If current symbol has non-zero code length
                prefixes[i] = prefixByLength[codeLength]; // Assign the code prefix
                // Symbols of equal length get consecutive codes in symbol order. The example gives
                // 10, 0, 110 and 111.
                prefixByLength[codeLength]++; // Increment the ith next prefix of the code length
            }
        }

        // Each overflow table covers the bits of the longest code beyond tableBits.
        htable.overflowBits = htable.maxLength - htable.tableBits;

        int value;
        // Build the table
        for (int code = 0; code < prefixes.length; code++) {
            value = prefixes[code];
            if (value != -1) {
                codeLength = lengths[code]; // Length of the code

                // Reverse the codes since BitInputStream delivers bits with the LSB first
                // e.g. 110 => 011, 100011 => 110001
                final int reverse = reverseBits(value, codeLength);

                // Determine whether code fits in table directly
                if (codeLength <= htable.tableBits) {
                    // Direct mapping, code fits in table
                    // Replicate value for all possible bits up to tableBits
                    final int spareBits = htable.tableBits - codeLength;
                    final IntPair codeEntry = new IntPair(code, codeLength);
                    // A short code fills every slot whose low codeLength bits match it. With
                    // codeLength 3 and tableBits 5 that is 4 slots: reverse, then reverse plus 8,
                    // 16 and 24.
                    for (int i = (1 << spareBits) - 1; i >= 0; i--) {
                        final int index = (i << codeLength) | reverse;
                        htable.table[index] = codeEntry;
                    }
                } else {
                    // Overflow table
                    // Determine which entry in lower-order table
                    // If currently null, allocate overflow bits and put pointer
                    final int tableIndex = (tableMask & reverse);
                    IntPair[] overflow;
                    final int overflowBitsLength;

                    // Longer codes with the same low tableBits bits share one overflow table. For
                    // a prefix code this slot is null or an IntPair[], never a direct entry.
                    if (htable.table[tableIndex] == null) {
                        overflow = new IntPair[1 << htable.overflowBits];
                        htable.table[tableIndex] = overflow;
                    } else {
                        overflow = (IntPair[]) htable.table[tableIndex];
                    }

                    // Build direct lookup table in overflow list
                    overflowBitsLength = codeLength - htable.tableBits;
                    // An overflow entry stores only the length beyond tableBits.
                    final IntPair codeEntry = new IntPair(code, overflowBitsLength);
                    final int overflowIndex = reverse >>> htable.tableBits;

                    // Replicates the entry across the overflow bits that it leaves free.
                    for (int i = (1 << (htable.overflowBits - overflowBitsLength)) - 1; i >= 0; i--) {
                        final int index = (i << overflowBitsLength) | overflowIndex;
                        overflow[index] = codeEntry;
                    }
                }
            }
        }

        return htable;
    }

    /**
     * Reverses the low bits of num, so 110 with 3 bits gives 011. bits must be 1 to 31. For 0,
     * mask starts negative and the result is 0.
     */
    static int reverseBits(int num, int bits) {
        // Reverse the bit order of the bits, 1 bit at a time
        // Bits array of num is read from MSB to LSB,
        int ret = 0;
        for (int mask = 1 << (bits - 1), shift = 0; mask > 0; mask >>= 1, shift++) {
            // Mask and shift is used to set the MSB of the ret
            // Shift right MSB to LSB, then shift left to appropriate place
            ret |= (((num & mask) != 0) ? 1 : 0) << shift;
        }

        return ret;
    }
}

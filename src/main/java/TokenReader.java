import java.io.IOException;
import java.io.InputStream;

/**
 * LZ77 matcher for the deflate encoder: turns the input into literals and
 * length/distance matches, found through hash chains over a 32 KB window.
 * It keeps the Adler-32 checksum of the input it has read.
 */
public final class TokenReader {
    private static final int WINDOW = 32768;
    private static final int MIN_MATCH = 3;
    private static final int MAX_MATCH = 258;
    private static final int HASH_BITS = 15;
    private static final int HASH_MASK = (1 << HASH_BITS) - 1;
    /** Longest hash chain followed for one position */
    private static final int MAX_CHAIN = 128;
    /** A match this long is good enough to stop the search */
    private static final int NICE_MATCH = 128;
    private static final int ADLER_BASE = 65521;

    private InputStream in;
    private boolean eof;

    /** Input bytes, the window behind the current position and the lookahead */
    private byte[] buffer = new byte[2 * WINDOW];
    /** Stream position of buffer[0] */
    private int base;
    /** Number of valid bytes in the buffer */
    private int end;
    /** Stream position of the next byte to tokenize */
    private int position;

    /** Latest position (plus one) of each hash value */
    private int[] head = new int[1 << HASH_BITS];
    /** Previous position (plus one) with the same hash, by position in the window */
    private int[] prev = new int[WINDOW];

    private long adlerA = 1;
    private long adlerB = 0;

    public TokenReader(InputStream in) {
        this.in = in;
    }

    /**
     * Returns the next token: a literal, a match, or the end token once all the input is used.
     */
    public final Token next() throws IOException {
        fill();
        final int index = position - base;
        final int available = end - index;
        // The index is at or past the end only once the input has ended, because fill keeps
        // MAX_MATCH bytes of lookahead otherwise.
        if (available <= 0) {
            return new Token(true);
        }
        int bestLength = 0;
        int bestDistance = 0;
        if (available >= MIN_MATCH) {
            // A match may run past the index (distance shorter than length) but never past the
            // read bytes.
            final int maxLength = available < MAX_MATCH ? available : MAX_MATCH;
            // head and prev store position plus one, so 0 means no entry and becomes -1. available
            // >= MIN_MATCH lets hash read three bytes.
            int candidate = head[hash(index)] - 1;
            int chain = MAX_CHAIN;
            while (candidate >= 0 && position - candidate <= WINDOW && chain-- > 0) {
                // The slide keeps WINDOW bytes behind the position and distances are at most
                // WINDOW, so from never drops below 0.
                final int from = candidate - base;
                // A candidate can only beat bestLength if it matches at that byte, so other
                // candidates are skipped without a full compare.
                if (buffer[from + bestLength] == buffer[index + bestLength]) {
                    int length = 0;
                    while (length < maxLength && buffer[from + length] == buffer[index + length]) {
                        length++;
                    }
                    if (length > bestLength) {
                        bestLength = length;
                        bestDistance = position - candidate;
                        if (length >= NICE_MATCH || length == maxLength) {
                            break;
                        }
                    }
                }
                // WINDOW is a power of two, so the mask is the position modulo WINDOW.
                candidate = prev[candidate & (WINDOW - 1)] - 1;
            }
        }
        if (bestLength >= MIN_MATCH) {
            // Every position inside the match is linked too, so later searches can find it.
            for (int k = 0; k < bestLength; k++) {
                insert(position++);
            }
            return new LzMatchCode(bestLength, bestDistance);
        }
        insert(position++);
        return new LiteralToken(buffer[index] & 0xff);
    }

    /**
     * @return Adler-32 checksum of the input read so far
     */
    public final long getChecksum() {
        // B goes in the high 16 bits and A in the low ones. For the input "a", A = 1 + 97 = 98 and
        // B = 98, giving 0x00620062.
        return (adlerB << 16) | adlerA;
    }

    /**
     * @return number of input bytes turned into tokens
     */
    public final int getPosition() {
        return position;
    }

    /** Hash of the three bytes at the buffer index */
    private int hash(int index) {
        return ((buffer[index] & 0xff) << 10 ^ (buffer[index + 1] & 0xff) << 5 ^ (buffer[index + 2] & 0xff))
                & HASH_MASK;
    }

    /** Links the position into its hash chain, if three bytes are there to hash */
    private void insert(int pos) {
        final int index = pos - base;
        if (index + MIN_MATCH <= end) {
            final int h = hash(index);
            prev[pos & (WINDOW - 1)] = head[h];
            head[h] = pos + 1;
        }
    }

    /** Makes sure the lookahead holds a longest match, unless the input ends first */
    private void fill() throws IOException {
        // Nothing to do while a longest match fits in the lookahead, or once the input has ended.
        if (eof || end - (position - base) >= MAX_MATCH) {
            return;
        }
        // The slide happens only when fewer than MAX_MATCH bytes of room remain past the position.
        // head and prev hold stream positions, so they stay valid when base moves.
        if (buffer.length - (position - base) < MAX_MATCH) {
            // Slide: keep one window of bytes behind the position
            final int shift = position - base - WINDOW;
            System.arraycopy(buffer, shift, buffer, 0, end - shift);
            end -= shift;
            base += shift;
        }
        // read may return fewer bytes than asked, so reading goes on until the buffer is full or
        // the input ends.
        while (end < buffer.length) {
            final int count = in.read(buffer, end, buffer.length - end);
            if (count == -1) {
                eof = true;
                break;
            }
            // The checksum covers every byte read, including lookahead not yet tokenized.
            updateAdler(end, count);
            end += count;
        }
    }

    private void updateAdler(int offset, int length) {
        long a = adlerA;
        long b = adlerB;
        while (length > 0) {
            // 5552 bytes at most keep the sums from overflowing before the modulo
            int n = length < 5552 ? length : 5552;
            length -= n;
            while (n-- > 0) {
                a += buffer[offset++] & 0xff;
                b += a;
            }
            a %= ADLER_BASE;
            b %= ADLER_BASE;
        }
        adlerA = a;
        adlerB = b;
    }
}

/**
 * Returns the smallest bits with 2^bits >= num, e.g. 5 gives 3; num <= 1 gives 0.
 */
public final class BitUtil {
    private BitUtil() {}

    public static int ceilLog2(final int num) {
        int bits = 0;

        for (int val = 1; val < num; val <<= 1) {
            bits++;
        }

        return bits;
    }
}

/**
 * Zigzag order of the 64 coefficients of an 8x8 block (ITU T.81, figure A.6).
 */
public final class ZigZag {

    /**
     * Natural (row-major) index of each zigzag position
     */
    static final int[] ORDER = new int[64];

    static {
        // Walk the anti-diagonals, turning at the edges of the block
        int row = 0;
        int col = 0;
        for (int i = 0; i < 64; i++) {
            ORDER[i] = row * 8 + col;
            if (((row + col) & 1) == 0) {
                // going up and to the right
                if (col == 7) {
                    row++;
                } else if (row == 0) {
                    col++;
                } else {
                    row--;
                    col++;
                }
            } else {
                // going down and to the left
                if (row == 7) {
                    col++;
                } else if (col == 0) {
                    row++;
                } else {
                    row++;
                    col--;
                }
            }
        }
    }

    /**
     * Puts coefficients given in zigzag order back in natural order.
     *
     * @param zz      coefficients in zigzag order
     * @param natural destination, in natural order
     */
    public static void scan(int[] zz, int[] natural) {
        for (int i = 0; i < 64; i++) {
            natural[ORDER[i]] = zz[i];
        }
    }

    private ZigZag() {}
}

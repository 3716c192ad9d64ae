/**
 * Last step of the integer forward DCT: Dct8x8 leaves the coefficients in natural order,
 * the quantizer and the entropy coder take them in zigzag order.
 */
public final class IntegerDct {

    /**
     * Reorders DCT coefficients from natural to zigzag order.
     *
     * @param natural coefficients in natural (row-major) order
     * @param zz      destination, in zigzag order
     */
    public static void transform(int[] natural, int[] zz) {
        for (int i = 0; i < 64; i++) {
            zz[i] = natural[ZigZag.ORDER[i]];
        }
    }

    private IntegerDct() {}
}

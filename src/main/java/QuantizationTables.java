/**
 * Dequantization tables the JPEG decoder hands to BlockEncoder: entry 0 for the luma
 * component, entry 1 for the chroma components, each 64 values in zigzag order as in DQT.
 */
public final class QuantizationTables {

    /**
     * Luma (0) and chroma (1) tables
     */
    static int[][] tables = new int[2][];

    private QuantizationTables() {}
}

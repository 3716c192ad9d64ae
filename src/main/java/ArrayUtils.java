/**
 * Helpers for arrays.
 */
public final class ArrayUtils {

    /**
     * Copies all the elements of one array into another, at least as long.
     *
     * @param src source array
     * @param dst destination array
     */
    public static void copy(int[] src, int[] dst) {
        System.arraycopy(src, 0, dst, 0, src.length);
    }

    private ArrayUtils() {}
}

/**
 * Struct to hold pair of ints as a single map key
 *
 */
public final class IntPair {
    /**
     * The first value of the pair
     */
    public int first;

    /**
     * The second value of the pair
     */
    public int second;

    /**
     * Create pair of integers without allocating a collection
     *
     * @param first  the first value
     * @param second the second value
     */
    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Equals and hashCode are required to use instances with hashSet
     *
     * @param o object to test
     * @return true if both values of the pairs are equal
     */
    public final boolean equals(Object o) {
        // Requires the exact same class, so only another IntPair can be equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final IntPair roughPair = (IntPair) o;
        return first == roughPair.first && second == roughPair.second;
    }

    public final int hashCode() {
        // (1, 2) hashes to 33, the same as (0, 33). equals tells them apart.
        return 31 * first + second;
    }
}

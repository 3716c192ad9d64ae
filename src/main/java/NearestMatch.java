/**
 * Helper structure to hold nearest color match index and distance
 */
final class NearestMatch {
    /**
     * distance is the best squared distance found so far. index is the palette index of that
     * match.
     */
    int distance;
    int index;
}

/**
 * Shared state for an OctreeNode tree over samples: leafLevel is the number of base-4 digits of
 * maxColors, clamped to 2..8, e.g. 256 gives 5 and 0 gives 2; the root is built last, once
 * leafLevel is set.
 */
final class TileContext {
    int[][] samples;
    int maxColors;

    int[] palette;
    OctreeNode root;
    int leafLevel;
    int cursor;

    int nodeCount;

    TileContext(int[][] samples, int maxColors) {
        this.samples = samples;
        this.maxColors = maxColors;

        int base = 4;
        int tempValue = maxColors;
        this.leafLevel = 1;

        while (tempValue != 0) {
            tempValue /= base;
            this.leafLevel++;
        }

        if (this.leafLevel > 1) {
            this.leafLevel--;
        }

        if (this.leafLevel > 8) {
            this.leafLevel = 8;
        } else if (this.leafLevel < 2) {
            this.leafLevel = 2;
        }

        this.root = new OctreeNode(this);
    }
}

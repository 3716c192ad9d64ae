final class TileContext {
    int[][] samples;
    int blockSize;

    int[] values;
    OctreeNode scanner;
    int digitCount;
    int cursor;

    int index;

    TileContext(int[][] samples, int blockSize) {
        this.samples = samples;
        this.blockSize = blockSize;

        int base = 4;
        int tempValue = blockSize;
        this.digitCount = 1;

        while (tempValue != 0) {
            tempValue /= base;
            this.digitCount++;
        }

        if (this.digitCount > 1) {
            this.digitCount--;
        }

        if (this.digitCount > 8) {
            this.digitCount = 8;
        } else if (this.digitCount < 2) {
            this.digitCount = 2;
        }

        this.scanner = new OctreeNode(this);
    }
}

/**
 * Converts pixel arrays between the flat (row after row) form and rows.
 */
public final class PixelGrid {

    /** Splits a flat pixel array into <code>height</code> rows of <code>width</code> */
    public static int[][] toRows(int[] pixels, int width, int height) {
        int[][] rows = new int[height][width];
        for (int y = 0; y < height; y++) {
            System.arraycopy(pixels, y * width, rows[y], 0, width);
        }
        return rows;
    }

    /** Joins rows into one flat array */
    public static int[] flatten(int[][] rows) {
        int width = rows.length == 0 ? 0 : rows[0].length;
        int[] flat = new int[rows.length * width];
        for (int y = 0; y < rows.length; y++) {
            System.arraycopy(rows[y], 0, flat, y * width, width);
        }
        return flat;
    }

    /** Joins rows of bytes into one flat array */
    public static byte[] flatten(byte[][] rows) {
        int width = rows.length == 0 ? 0 : rows[0].length;
        byte[] flat = new byte[rows.length * width];
        for (int y = 0; y < rows.length; y++) {
            System.arraycopy(rows[y], 0, flat, y * width, width);
        }
        return flat;
    }

    /** Narrows rows of color indexes (0-255) to bytes */
    public static byte[][] toIndices(int[][] rows) {
        byte[][] indices = new byte[rows.length][];
        for (int y = 0; y < rows.length; y++) {
            indices[y] = new byte[rows[y].length];
            for (int x = 0; x < rows[y].length; x++) {
                indices[y][x] = (byte) rows[y][x];
            }
        }
        return indices;
    }

    private PixelGrid() {}
}

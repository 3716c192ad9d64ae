/**
 * Reduces the number of colors in an image using tree color quantization
 */
public final class ColorQuantizer {

    /**
     * Indexed by difference + 255, covering -255..255. For example, a difference of -3 reads
     * squares[252], which is 9.
     */
    static int[] squares = new int[511];
    private static int[] powers;

    static {
        // Table of squared differences of color components
        for (int i = -255; i <= 255; i++) {
            squares[i + 255] = i * i;
        }
        
        // Weights added to the nodes on each tree level
        powers = new int[9];
        for (int i = 0; i < 9; i++) {
            // Each level weighs half the one above it: level 1 adds 16384 and level 8 adds 128.
            powers[i] = 1 << (15 - i);
        }
    }

    /**
     * Reduce number of colors in the tile
     *
     * @param model       pixel array in rows/columns format
     * @param maxColors   create color map with at most this number of colors
     * @param hasZeroItem store zero item in the color table and shift all others
     * @return color map for the image
     */
    public static int[] quantize(int[][] model, int maxColors, boolean hasZeroItem) {
        // Reserves one slot for the zero item, so the returned table still holds at most the
        // requested number of colors.
        if (hasZeroItem) {
            maxColors--;
        }

        TileContext context = new TileContext(model, maxColors);
        
        int rows = context.samples.length;
        int columns = context.samples[0].length;
        for (int r = rows; r-- > 0; ) {
            for (int c = columns; c-- > 0; ) {
                int red, green, blue;

                int pixel = context.samples[r][c];
                red = (pixel >> 16) & 0xFF;
                green = (pixel >> 8) & 0xFF;
                blue = pixel & 0xFF;

                // Prune the tree when it grows too large
                if (context.nodeCount > 266816 + 1) {
                    System.out.println("pruning");
                    // After pruning, leafLevel drops by one, so later pixels stop one level higher
                    // and the tree stops growing as deep.
                    context.root.prune();
                    context.leafLevel--;
                }

                // Descend the tree, creating missing nodes
                OctreeNode node = context.root;
                int level = 1;
                while (level <= context.leafLevel) {
                    // Red sets bit 1, green bit 2 and blue bit 4, each when the component is above
                    // the node's value. Only blue above gives branch 4.
                    int branchIndex = 0;

                    // Each of the color components gives one bit of the branch index
                    if (red > node.red) branchIndex |= 1;
                    if (green > node.green) branchIndex |= 2;
                    if (blue > node.blue) branchIndex |= 4;

                    // Create the branch if it does not exist yet
                    if (node.children[branchIndex] == null) {
                        new OctreeNode(node, branchIndex, level);
                    }

                    // Move to the next level of accuracy
                    node = node.children[branchIndex];

                    // Add the level weight to the node
                    node.weight += powers[level];
                
                    level++;
                }

                // Add pixel to the final node status collection
                node.pixelCount++;
                node.redSum += red;
                node.greenSum += green;
                node.blueSum += blue;
            }
        }
        
        // Reduce the tree until the palette fits
        int currentLevelReductions = 1;
        // cursor is cleared before every reduce pass so each pass recounts from zero. The loop
        // ends once the count fits maxColors.
        while (context.cursor > context.maxColors) {
            context.cursor = 0;
            currentLevelReductions = context.root.reduce(currentLevelReductions, Integer.MAX_VALUE);
        }

        // Create the palette from the remaining nodes
        context.palette = new int[context.cursor];
        // Restarted at 0 so makePaletteEntry fills the palette from its first slot.
        context.cursor = 0;
        context.root.makePaletteEntry();
      
        // Finally, populate a color table for the picture

        rows = context.samples.length;
        columns = context.samples[0].length;
        final NearestMatch match = new NearestMatch();
        for (int r = rows; r-- > 0; ) {
            for (int c = columns; c-- > 0; ) {
                int pixel = context.samples[r][c];

                int red = (pixel >> 16) & 0xFF;
                int green = (pixel >> 8) & 0xFF;
                int blue = pixel & 0xFF;

                // Descend to the deepest existing node for the color
                OctreeNode node = context.root;

                // Descends as deep as existing children go. No nodes are created in this pass.
                findDefiniteNode:
                {
                    while (true) {
                        int mIndex = 0;

                        if (red > node.red) mIndex |= 1;
                        if (green > node.green) mIndex |= 2;
                        if (blue > node.blue) mIndex |= 4;

                        if (node.children[mIndex] != null) {
                            node = node.children[mIndex];
                            continue;
                        }
                        break findDefiniteNode;
                    }
                }

              // Reset before each search so any candidate beats the starting distance.
              match.distance = Integer.MAX_VALUE;
              // Actually proceed with search
              node.parent.findNearest(red, green, blue, match);
              // From here on, samples holds palette indices instead of packed colors.
              context.samples[r][c] = match.index;

            }
        }


        // With a zero item the palette is shifted to start at index 1. Every model entry is
        // incremented to match.
        int[] result = new int[context.palette.length + 1];
        if (hasZeroItem) {
            System.arraycopy(context.palette, 0, result, 1, context.palette.length);
            for (int r = 0; r < model.length; r++) {
                for (int c = 0; c < model[0].length; c++) {
                    model[r][c]++;
                }
            }
        } else {
            // Without a zero item the palette itself is returned, and the array allocated above is
            // dropped.
            result = context.palette;
        }

        return result;
    }
}

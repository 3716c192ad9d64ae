/**
 * Builds a tree of RGB cubes: the root constructor centres its cube at 128 on each axis, and each
 * child constructor links itself to its parent and to the shared TileContext, whose counters and
 * palette all nodes update. prune and reduce fold subtrees into their parents, makePaletteEntry
 * writes averaged colours into owner.palette, and findNearest must follow it because it reads
 * paletteIndex.
 */
final class OctreeNode {

	private int paletteIndex;
	private TileContext owner;

	OctreeNode parent;
	OctreeNode[] children;
	int pixelCount, redSum, greenSum, blueSum;
	int red, green, blue;
	private int childCount;
	private int childIndex;
	private int level;
	int weight;

	OctreeNode(TileContext owner) {
		this.owner = owner;
		this.parent = this;
		this.children = new OctreeNode[8];
		this.childIndex = 0;
		this.level = 0;
		// With the root at Integer.MAX_VALUE, reduce never detaches it unless threshold is
		// MAX_VALUE too.
		this.weight = Integer.MAX_VALUE;
		this.red = 128;
		this.green = 128;
		this.blue = 128;
	}

	OctreeNode(OctreeNode parent, int index, int level) {
		this.owner = parent.owner;
		this.parent = parent;
		this.children = new OctreeNode[8];
		this.childIndex = index;
		this.level = level;
		++this.owner.nodeCount;
		if (level == this.owner.leafLevel)
			++this.owner.cursor;
		++parent.childCount;
		parent.children[index] = this;
		// Half-width is 1 << (7 - level), so a level 1 child lies 64 from the root centre; index 5
		// (bits 1 and 4) gives red 192, green 64, blue 192.
		int isize = 1 << 7 - level;
		this.red = parent.red + ((index & 1) > 0 ? isize : -isize);
		this.green = parent.green + ((index & 2) > 0 ? isize : -isize);
		this.blue = parent.blue + ((index & 4) > 0 ? isize : -isize);
	}

	private void detach() {
		--parent.childCount;
		parent.pixelCount += pixelCount;
		parent.redSum += redSum;
		parent.greenSum += greenSum;
		parent.blueSum += blueSum;
		parent.children[childIndex] = null;
		--owner.nodeCount;
		owner = null;
		parent = null;
	}

	final void prune() {
		if (childCount != 0) {
			for (int k = 0; k < 8; ++k) {
				if (children[k] != null) {
					children[k].prune();
				}
			}
		}
		if (level == owner.leafLevel) {
			detach();
		}
	}

	/**
	 * Post-order: nodes at or under threshold fold their pixels into the parent, survivors holding
	 * pixels are counted in owner.cursor, and the smallest surviving weight below next is
	 * returned.
	 */
	final int reduce(int threshold, int next) {
		if (childCount != 0)
			for (int k = 0; k < 8; ++k) {
				OctreeNode n = children[k];
				if (n != null)
					next = n.reduce(threshold, next);
			}
		if (weight <= threshold) {
			detach();
		} else {
			if (pixelCount != 0)
				++owner.cursor;
			if (weight < next)
				next = weight;
		}
		return next;
	}

	final void makePaletteEntry() {
		if (childCount != 0) {
			for (int k = 0; k < 8; ++k) {
				if (children[k] != null) {
					children[k].makePaletteEntry();
				}
			}
		}
		if (pixelCount != 0) {
			// Rounded mean: redSum 10 over 4 pixels gives (10 + 2) / 4 = 3.
			int r = (redSum + (pixelCount >> 1)) / pixelCount;
			int g = (greenSum + (pixelCount >> 1)) / pixelCount;
			int b = (blueSum + (pixelCount >> 1)) / pixelCount;
			owner.palette[owner.cursor] = 255 << 24 | (r & 255) << 16 | (g & 255) << 8 | b & 255;
			paletteIndex = owner.cursor++;
		}
	}

	final void findNearest(int r, int g, int b, NearestMatch match) {
		if (childCount != 0) {
			for (int k = 0; k < 8; ++k)
				if (children[k] != null)
					children[k].findNearest(r, g, b, match);
		}
		if (pixelCount != 0) {
			int v = owner.palette[paletteIndex];
			// Differences run from -255 to 255, so adding 255 keeps every squares index
			// non-negative.
			int d = ColorQuantizer.squares[(v >> 16 & 255) - r + 255] + ColorQuantizer.squares[(v >> 8 & 255) - g + 255] + ColorQuantizer.squares[(v & 255) - b + 255];
			if (d < match.distance) {
				match.distance = d;
				match.index = paletteIndex;
			}
		}
	}

	public final String toString() {
		StringBuffer buf = new StringBuffer();
		if (parent == this) {
			buf.append("root");
		} else {
			buf.append("node");
		}
		buf.append(' ').append(level).append(' ').append('[');
		buf.append(red).append(',').append(green).append(',').append(blue).append(']');
		return new String(buf);
	}
}

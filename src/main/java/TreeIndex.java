/**
 * Holds a multilevel index of integer paths used by tree structures.
 * Nodes on the same level are linked to their neighbours in increasing order of value.
 */
public final class TreeIndex
{
	/**
	 * The maximum number of nodes the index can hold.
	 */
	public static final int capacity = 4096;

	private PathNode[] nodes = new PathNode[capacity];

	// Node counts at which the code width grows by one bit
	public static final int[] codeLimits = new int [13];

	private int rootCount;

	private int nodeCount;

	private int bits;

	static
	{
		for (int k = 1; k < codeLimits.length; k ++)
		{
			// codeLimits[k] = 2^k + 1, e.g. [9] = 513; entry 0 stays 0.
			codeLimits[k] = (1 << k) + 1;
		}
	}

	public TreeIndex(int exponent)
	{
		// With exponent e, roots take codes 0 to 2^e - 1 and the two special codes follow. For e =
		// 8 that is roots 0-255, specials 256 and 257, and width 9.
		bits = exponent + 1;
		// Add ground nodes
		nodeCount = rootCount = 1 << exponent;

		PathNode prev = null;

		for (int k = 0; k < rootCount; k ++)
		{
			PathNode node = new PathNode(k);
			node.code = k;

			if (prev != null)
			{
				prev.right = node;
			}
			node.left = prev;

			nodes[k] = node;
			prev = node;

		}

		// Add the two special codes
		nodes[nodeCount ++] = new PathNode( - 2);
			// The nodes array holds 4096 entries; inserting past it throws
			// ArrayIndexOutOfBoundsException.
			nodes[nodeCount ++] = new PathNode( - 3);
	}
	/**
	 * Looks up a node by a code, creates one if not found.
	 *
	 * @param id the code to search for
	 * @param prefix the previous known prefix node, or null to get a root node
	 * @return the node corresponding to a given id if found, null if a new node was inserted
	 */
	public final PathNode findOrInsert(int id, PathNode prefix)
	{
		PathNode current, next;
		if (prefix == null) // Trivial case: root node
		{
			// Not range-checked: an id past the roots returns a special node or null.
			return nodes[id];
		}
		if (prefix.child == null)
		{
			// The first child of a prefix needs no sibling links.
			prefix.child = next = new PathNode(id, prefix);
		}
		else
		{
			current = prefix.child;
			if (id == current.value)
			{
				return current;
			}
			// Siblings form a doubly linked list sorted by value; the search walks from the first
			// child toward id.
			if (id > current.value) // to the right
			{
				while (true)
				{
					if (current.right == null)
					{
						next = new PathNode(id, prefix);
						current.right = next;
						next.left = current;
						break;
					}
					next = current.right;
					if (next.value == id)
					{
						return next;
					}
					if (next.value > id)
					{
						PathNode right = next;
						next = new PathNode(id, prefix);
						link(next, current, right);
						break;
					}
					// Next node is treated as a new current
					current = next;
				}
			}
			else // to the left
			{
				while (true)
				{
					if (current.left == null)
					{
						next = new PathNode(id, prefix);
						current.left = next;
						next.right = current;
						break;
					}
					next = current.left;
					if (next.value == id)
					{
						return next;
					}
					if (next.value < id)
					{
						PathNode left = next;
						next = new PathNode(id, prefix);
						link(next, left, current);
						break;
					}
					// Also treated as a current
					current = next;
				}
			}
		}
		// See if limit of the alphabet has been reached
		if (codeLimits[bits] == nodeCount)
		{
			bits ++;
		}
		next.code = nodeCount;
		nodes[nodeCount ++] = next;

		// Null tells the caller a new entry was added; an existing match is returned instead.
		return null;
	}
	/**
	 * Returns a node of the lowest level.
	 *
	 * @param value the value to search for
	 * @return the corresponding node
	 * @throws IllegalArgumentException if the value is too big
	 */
	public final PathNode getRoot(int value)
	{
		if (value >= rootCount)
		{
			throw new IllegalArgumentException("There is no root node with value " + value);
		}
		return nodes[value];
	}

	/**
	 * Places middle between left and right, updating both neighbours.
	 */
	private static void link(PathNode middle, PathNode left, PathNode right)
	{
		middle.left = left;
		middle.right = right;
		right.left = middle;
		left.right = middle;
	}
	public final int getBits()
	{
		return bits;
	}
	public final int getNodeCount()
	{
		return nodeCount;
	}
}

/**
 * Node with a value, a code and child, left and right links; toString lists values from the root
 * down to this node, space-separated.
 */
public final class PathNode {
    int value;
    int code;

    private PathNode parent;
    PathNode child;
    PathNode left;
    PathNode right;

    public PathNode(int value) {
        this.value = value;
    }

    public PathNode(int value, PathNode parent) {
        this.value = value;
        this.parent = parent;
    }

    public final String toString() {
        return (this.parent == null ? "" : this.parent.toString() + " ") + this.value;
    }

}

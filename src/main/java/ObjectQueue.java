import java.util.Vector;

/**
 * This is a general tool to manage queues of objects (strings usually).
 */
public final class ObjectQueue extends Vector {

    /**
     * Gets the first element and deletes it.
     */
    public final synchronized Object pop() {
        // FIFO order: pop takes from the head. On an empty queue, peek throws
        // ImageRuntimeException, so check isDrained first.
        Object obj = peek();
        removeElementAt(0);
        return obj;
    }

    /**
     * Gets the first element. Thows up (when the queue is empty)
     */
    private synchronized Object peek() {
        if (size() == 0) throw new ImageRuntimeException();
        return elementAt(0);
    }

    /**
     * Tells whether all elements were retrieved from the queue or not
     */
    public final boolean isDrained() {
        if (size() == 0) return true;
        return false;
    }
}

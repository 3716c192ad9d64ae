/**
 * A plain holder for three int fields that are set and read directly.
 */
final class Triple {
    int first, second, third;
}

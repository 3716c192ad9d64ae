final class IntPair4 {

    int first;
    int second;

    public IntPair4(int first, int second) {
        super();
        this.first = first;
        this.second = second;
    }
}

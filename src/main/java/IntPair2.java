final class IntPair2 {
    int row;
    int column;

    public IntPair2(int row, int col) {
        this.row = row;
        this.column = col;
    }
}

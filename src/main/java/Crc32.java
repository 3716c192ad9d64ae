/**
 * Computes a CRC-32 over byte arrays using a 256-entry table built once from the constant
 * 0xedb88320, folding in one byte per step from the low end. crc starts at -1 and getValue returns
 * its complement; count totals the lengths passed to update since the last reset.
 */
public final class Crc32 {
    private int crc;
    private long count;
    private static int table[];

    static {
        table = new int[256];

        for (int i = 0; i < 256; i++) {
            int r = i;
            for (int j = 0; j < 8; j++) {
                int flag = r & 1;
                r >>>= 1;
                if (flag != 0) {
                    r ^= 0xedb88320;
                }
            }
            table[i] = r;
        }
    }

    public Crc32() {
        this.crc = -1;
    }

    public final long getValue() {
        return ~this.crc;
    }

    public final void reset() {
        this.crc = -1;
        this.count = 0;
    }

    /** Number of bytes checked since the last reset */
    public final long count() {
        return this.count;
    }

    public final void update(byte buffer[], int offset, int length) {
        this.count += length;
        for (int i = 0; i < length; i++) {
            this.crc = table[(this.crc ^ buffer[offset++]) & 0xff]
                    ^ (this.crc >>> 8);
        }
    }

    public final void update(byte b[]) {
        this.update(b, 0, b.length);
    }
}

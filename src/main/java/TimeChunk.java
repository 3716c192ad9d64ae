import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Contains information about the image last modification moment
 */
public final class TimeChunk extends Chunk {
    private TimeValue time;

    /**
     * Reads the chunk from the stream
     *
     * @param header chunk header
     * @param in     stream to read the chunk from
     */
    TimeChunk(ChunkHeader header, DataInputStream in)
            throws PngFormatException, ChunkParseException, IOException {
        super(header, in);
    }

    /**
     * Stamps the chunk with the given moment. The public constructor passes the current time.
     */
    private TimeChunk(long time) {
        super("tIME");
        this.time = new TimeValue(time);
    }

    public TimeChunk() {
        this(System.currentTimeMillis());
    }

    final void readData(DataInputStream in) throws IOException {
        // Layout is a 2-byte year, then one byte each for month, day, hour, minute and second: 7
        // bytes in all.
        final short year = in.readShort();
        final int month = in.read();
        final int day = in.read();
        final int hour = in.read();
        final int minute = in.read();
        final int second = in.read();
        time = new TimeValue(year, month, day, hour, minute, second);
    }

    final void writeData(DataOutputStream out) throws IOException {
        // Written in the same order and sizes readData reads.
        out.writeShort(time.getYear());
        out.write(time.getMonth());
        out.write(time.getDay());
        out.write(time.getHour());
        out.write(time.getMinute());
        out.write(time.getSecond());
    }
}

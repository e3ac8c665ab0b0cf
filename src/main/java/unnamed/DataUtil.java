package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Numbers and strings of the scene format. Mode 0 is big-endian and any other mode
 * little-endian; a number is four bytes and a string a two-byte length followed by UTF-8 bytes.
 */
public final class DataUtil {
    public static int readNumber(InputStream in, int mode) throws IOException {
        int b0 = in.read();
        int b1 = in.read();
        int b2 = in.read();
        int b3 = in.read();
        if ((b0 | b1 | b2 | b3) < 0) {
            throw new EOFException();
        }
        if (mode == 0) {
            return b0 << 24 | b1 << 16 | b2 << 8 | b3;
        }
        return b3 << 24 | b2 << 16 | b1 << 8 | b0;
    }

    public static String readString(InputStream in, int mode) throws IOException {
        int b0 = in.read();
        int b1 = in.read();
        if ((b0 | b1) < 0) {
            throw new EOFException();
        }
        byte[] bytes = new byte[mode == 0 ? b0 << 8 | b1 : b1 << 8 | b0];
        if (readFully(in, bytes) < bytes.length) {
            throw new EOFException();
        }
        return new String(bytes, "UTF-8");
    }

    /**
     * Reads until data is full or the stream ends, as a stream may return fewer bytes than asked,
     * and returns how many bytes it read.
     */
    public static int readFully(InputStream in, byte[] data) throws IOException {
        int done = 0;
        int n;
        while (done < data.length && (n = in.read(data, done, data.length - done)) > 0) {
            done += n;
        }
        return done;
    }
}

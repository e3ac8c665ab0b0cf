/*
 * Wraps a one-record RMS store behind data-stream reads and writes. A write session buffers
 * everything in memory from open(name, 6) until close(), which then creates the record or replaces
 * record 1. A read session copies record 1 whole at open and serves every read from that copy.
 * close must follow writing, since nothing reaches storage before it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * One record store holding one record. open(name, 6) starts a new record that close() writes;
 * open(name, 1) reads the record and returns false when the store does not exist.
 */
public final class SaveStore {
    /**
     * Byte length of the record copied at open; 0 for an empty record.
     */
    public int recordSize;
    public byte[] recordData;
    private String name;
    /**
     * Collects every written byte until close stores them as the record.
     */
    private ByteArrayOutputStream buffer;
    private DataOutputStream out;
    private DataInputStream in;

    /**
     * Any failure, such as a store that does not exist, is swallowed.
     */
    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * Every mode other than 6 reads. Returns false when opening or reading throws, for example
     * when the store is missing.
     */
    public boolean open(String name, int mode) {
        this.name = name;
        try {
            // Storage is not touched here; the store is opened only at close.
            if (mode == 6) {
                this.buffer = new ByteArrayOutputStream();
                this.out = new DataOutputStream(this.buffer);
                return true;
            }
            // With false, a missing store throws instead of being created, and the catch turns
            // that into a false return.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            this.recordData = rs.getRecord(1);
            rs.closeRecordStore();
            // An empty record reads as zero bytes, so the reader below still gets a stream.
            if (this.recordData == null) {
                this.recordData = new byte[0];
            }
            this.recordSize = this.recordData.length;
            this.in = new DataInputStream(new ByteArrayInputStream(this.recordData));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only a write session saves; a read session just drops its stream. Both streams are cleared
     * so the object can be opened again.
     */
    public void close() {
        if (this.out != null) {
            try {
                byte[] data = this.buffer.toByteArray();
                RecordStore rs = RecordStore.openRecordStore(this.name, true);
                // A fresh store gets its first record, which has id 1; otherwise record 1 is
                // overwritten in place.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
                rs.closeRecordStore();
            } catch (Exception e) {
                // A failed save is printed, not thrown to the caller.
                e.printStackTrace();
            }
        }
        this.out = null;
        this.in = null;
    }

    public void writeByte(int v) throws IOException {
        this.out.writeByte(v);
    }

    public void writeShort(int v) throws IOException {
        this.out.writeShort(v);
    }

    public void writeInt(int v) throws IOException {
        this.out.writeInt(v);
    }

    public void writeBoolean(boolean v) throws IOException {
        this.out.writeBoolean(v);
    }

    public void writeUTF(String s) throws IOException {
        this.out.writeUTF(s);
    }

    /**
     * Writes raw bytes with no length prefix, so the reader must already know the count it passes
     * to readFully.
     */
    public void writeBytes(byte[] b) throws IOException {
        this.out.write(b);
    }

    public byte readByte() throws IOException {
        return this.in.readByte();
    }

    public short readShort() throws IOException {
        return this.in.readShort();
    }

    public int readInt() throws IOException {
        return this.in.readInt();
    }

    public boolean readBoolean() throws IOException {
        return this.in.readBoolean();
    }

    public String readUTF() throws IOException {
        return this.in.readUTF();
    }

    /**
     * Fills all of b or throws at the end of the data.
     */
    public void readFully(byte[] b) throws IOException {
        this.in.readFully(b);
    }
}

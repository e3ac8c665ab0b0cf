/*
 * Opens a packed archive from the classpath and reads entries from it by name. open reads a
 * 16-byte header and checks its magic, format and version. It then loads a table of name hashes
 * with an offset, size and flags for each entry, and keeps the stream open. readEntry finds a key
 * by the hash of its upper-case form, then reaches the entry by skipping forward or, if the entry
 * lies behind, by rewinding through reset or a reopen. position records where the stream sits
 * inside the data section, so every read depends on the reads before it; close releases
 * everything.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class HashedResourceArchive {
    /**
     * Passed by readEntry to readData: true looks keys up in the archive table, false loads the
     * key itself as a standalone resource.
     */
    private static boolean indexed = true;
    /**
     * Static, so it is shared by every archive: once reset throws in any instance, every later
     * rewind reopens the resource instead.
     */
    private static boolean resetSupported = true;
    private int entryCount;
    /**
     * nameHashes, offsets, sizes and flags are parallel arrays of length entryCount, indexed by
     * table slot.
     */
    private int[] nameHashes;
    private int[] offsets;
    private int[] sizes;
    private int[] flags;
    private String path;
    private InputStream stream;
    /**
     * Byte offset of the stream relative to the start of the data section, the same origin as the
     * stored offsets, so offset - position is the distance still to skip.
     */
    private int position;

    private HashedResourceArchive() {
    }

    /**
     * Returns null for a null path, a path shorter than 2 characters, a missing resource or a
     * wrong magic, format or version. A truncated header or table throws EOFException after the
     * stream is closed.
     */
    public static HashedResourceArchive open(String aPath) throws IOException {
        if (aPath != null && aPath.length() >= 2) {
            InputStream input = null;
            if ((input = aPath.getClass().getResourceAsStream(aPath)) == null) {
                return null;
            } else {
                try {
                    int magicHigh = input.read();
                    int magicLow = input.read();
                    // The OR of the two read results is negative only if either read returned -1.
                    if ((magicHigh | magicLow) < 0) {
                        throw new EOFException();
                    }

                    // header: "RC" magic, version byte, flags byte (bit 7 = little-endian, low nibble = format)
                    int magic = (magicHigh & 255) << 8 | magicLow & 255;
                    int version = readUnsignedByte(input);
                    int headerFlags = readUnsignedByte(input);
                    // Bit 7 becomes readInt's mode, 1 meaning little-endian; for example flags 129
                    // (0x81) give byteOrder 1 and format 1.
                    int byteOrder = (headerFlags & 128) >> 7;
                    int format = headerFlags & 15;
                    // Two header ints are read and discarded so the stream stays aligned; the
                    // header totals 2+1+1+4+4+4 = 16 bytes, which readData skips when it rewinds.
                    readInt(input, byteOrder);
                    readInt(input, byteOrder);
                    // readData takes slots modulo this count.
                    int count = readInt(input, byteOrder);
                    if (magic != 21059) {
                        input.close();
                        return null;
                    }

                    if (format != 1) {
                        input.close();
                        return null;
                    }

                    if (version != 1) {
                        input.close();
                        return null;
                    }

                    // The hash block (4 bytes per entry) comes first, then offset, size and flags
                    // (12 bytes per entry), so the table takes 16 bytes per entry.
                    int[] hashes = new int[count];
                    int[] entryOffsets = new int[count];
                    int[] entrySizes = new int[count];
                    int[] entryFlags = new int[count];

                    for (int i = 0; i < count; ++i) {
                        hashes[i] = readInt(input, byteOrder);
                    }

                    for (int i = 0; i < count; ++i) {
                        entryOffsets[i] = readInt(input, byteOrder);
                        entrySizes[i] = readInt(input, byteOrder);
                        entryFlags[i] = readInt(input, byteOrder);
                    }

                    HashedResourceArchive archive = new HashedResourceArchive();
                    archive.entryCount = count;
                    archive.nameHashes = hashes;
                    archive.offsets = entryOffsets;
                    archive.sizes = entrySizes;
                    archive.flags = entryFlags;
                    archive.path = aPath;
                    archive.stream = input;
                    // The stream now sits just past the table, which is offset 0 of the data
                    // section.
                    archive.position = 0;
                    return archive;
                } catch (Exception e) {
                    input.close();
                    throw e;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Guarded by path, so a second call does nothing.
     */
    public final void close() throws IOException {
        if (this.path != null) {
            this.nameHashes = null;
            this.offsets = null;
            this.sizes = null;
            this.flags = null;
            this.path = null;
            this.position = 0;
            if (this.stream != null) {
                this.stream.close();
            }

            this.stream = null;
        }
    }

    public final byte[] readEntry(String aKey) throws IOException {
        return this.readData(aKey, indexed);
    }

    private byte[] readData(String aKey, boolean aUseIndex) throws IOException {
        byte[] data;
        int slot;
        if (aUseIndex) {
            // Upper-casing before hashing makes the lookup ignore case; the result is compared
            // with the stored hashes.
            aKey = aKey.toUpperCase();
            int hash = aKey.hashCode();
            // An empty table returns null here, which also keeps the modulo below from dividing by
            // zero.
            if (this.entryCount == 0) {
                return null;
            }
            // Clearing the sign bit keeps the slot non-negative: hash -7 becomes 2147483641, and
            // with 10 entries 2147483641 % 10 = 1.
            slot = (hash & Integer.MAX_VALUE) % this.entryCount;
            int start = slot;

            // linear probing until the hash matches or the table wraps around
            int found = -1;
            do {
                // Only the hash is compared, not the name, so of two keys with equal hashes the
                // first slot reached wins.
                if (this.nameHashes[slot] == hash) {
                    found = slot;
                    break;
                }

                slot = (slot + 1) % this.entryCount;
                if (this.nameHashes[slot] == hash) {
                    found = slot;
                    break;
                }
            } while (slot != start);

            int offset;
            if (found == -1) {
                return null;
            }

            offset = this.offsets[found];
            int size = this.sizes[found];
            int delta = offset - this.position;
            if (delta >= 0) {
                this.position += delta;
                // Forward seek: position moves by delta and the stream skips the same number of
                // bytes.
                this.stream.skip(delta);
            } else {
                // the entry lies behind the current position: rewind to the start of the data section
                try {
                    if (this.path != null && this.stream != null) {
                        // reset is tried first; if it throws, the static flag is cleared and the
                        // resource is reopened from its start.
                        if (resetSupported) {
                            try {
                                this.stream.reset();
                            } catch (IOException e) {
                                resetSupported = false;
                                this.reopen();
                            }
                        } else {
                            this.reopen();
                        }

                        // After a rewind the stream is at the archive start; the skip passes the
                        // 16-byte header plus 16 bytes per entry, for example 16 + 160 = 176 bytes
                        // with 10 entries.
                        this.stream.skip(16 + (this.entryCount << 4));
                        this.position = 0;
                    }

                    this.stream.skip(offset);
                    this.position = offset;
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            }

            data = new byte[size];
            // Advanced by size before reading; an entry cut short by the end of the stream returns
            // null.
            this.position += size;
            int bytesRead = DataUtil.readFully(this.stream, data);
            if (bytesRead != size) {
                return null;
            }
        } else {
            InputStream resource;
            // Unindexed mode treats the key as a resource path; the buffer is sized from
            // available() and the stream is closed after reading.
            if ((resource = aKey.getClass().getResourceAsStream(aKey)) == null) {
                return null;
            }

            data = new byte[resource.available()];
            DataUtil.readFully(resource, data);
            resource.close();
        }

        return data;
    }

    /**
     * Replaces the stream with a fresh one at the archive start and throws IOException if the
     * resource cannot be found; the caller then skips the header and table.
     */
    private void reopen() throws IOException {
        this.stream.close();
        this.stream = this.path.getClass().getResourceAsStream(this.path);
        if (this.stream == null) {
            throw new IOException();
        }
    }

    private static int readUnsignedByte(InputStream aInputStream) throws IOException {
        int value;
        if ((value = aInputStream.read()) < 0) {
            throw new EOFException();
        } else {
            return value;
        }
    }

    /**
     * Mode 0 is big-endian and any other mode is little-endian: bytes 01 02 03 04 give 0x01020304
     * in mode 0 and 0x04030201 in mode 1; any -1 read throws EOFException.
     */
    private static int readInt(InputStream aInputStream, int aMode) throws IOException {
        int b0 = aInputStream.read();
        int b1 = aInputStream.read();
        int b2 = aInputStream.read();
        int b3 = aInputStream.read();
        if ((b0 | b1 | b2 | b3) < 0) {
            throw new EOFException();
        } else {
            int result;
            if (aMode == 0) {
                result = (b0 & 255) << 24 | (b1 & 255) << 16 | (b2 & 255) << 8 | b3 & 255;
            } else {
                result = b0 & 255 | (b1 & 255) << 8 | (b2 & 255) << 16 | (b3 & 255) << 24;
            }

            return result;
        }
    }
}

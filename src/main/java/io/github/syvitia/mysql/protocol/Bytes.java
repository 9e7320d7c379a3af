/*
 * Accumulates a byte sequence as an ordered list of pieces (single bytes, byte arrays and nested
 * Bytes) and keeps a running length, so packet framing can learn the size without flattening. The
 * pieces are joined only when getBytes or writeBytes runs, in the order they were added,
 * descending into nested builders.
 */
package io.github.syvitia.mysql.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class Bytes {
    private final List<Object> list = new LinkedList<>();
    /**
     * Sum of all piece sizes at the time each was added; a nested Bytes contributes its own length
     * as it stood then.
     */
    private int length = 0;

    public int getLength() {
        return length;
    }

    public Bytes put(byte[] item) {
        list.add(item);
        length += item.length;
        return this;
    }

    public Bytes put(Bytes item) {
        list.add(item);
        length += item.length;
        return this;
    }

    public Bytes put(int... array) {
        for (int item : array) {
            // Only the low 8 bits are kept, so 0xFE is stored as -2 and 256 as 0.
            list.add((byte) item);
            length += 1;
        }
        return this;
    }

    public byte[] getBytes() {
        var out = new ByteArrayOutputStream();
        writeBytes(out);
        return out.toByteArray();
    }

    public void writeBytes(ByteArrayOutputStream out) {
        for (Object item : list) {
            if (item instanceof Byte b) {
                // write(int) emits the low 8 bits, so -2 goes out as 0xFE again.
                out.write(b);
            } else if (item instanceof byte[] bytes) {
                try {
                    out.write(bytes);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            } else if (item instanceof Bytes nested) {
                nested.writeBytes(out);
            } else {
                throw new RuntimeException();
            }
        }
    }

    @Override public String toString() {
        return Arrays.toString(getBytes());
    }
}

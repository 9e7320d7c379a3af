/*
 * Converts between MySQL client/server protocol bytes and Java values: it pulls the SQL text out
 * of a query packet, encodes a ResultSet as a text result-set response, and decodes such a
 * response back into a ResultSet. Every packet is a 3-byte little-endian payload length, a
 * sequence byte and the payload. The encoders build these frames from Bytes pieces, length-encoded
 * integers and length-encoded strings, and getResultSet splits them apart again with the private
 * readers.
 */
package io.github.syvitia.mysql.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Translator {
    private static final Logger log = LoggerFactory.getLogger(Translator.class);

    /**
     * Little-endian: bytes 0x2C 0x01 with length 2 give 0x012C = 300; with length 4 a top byte of
     * 0x80 or more makes the result negative.
     */
    public static int getInteger(byte[] bytes, int start, int length) {
        int integer = 0;
        for (int i = 0; i < length; i++) {
            integer |= (bytes[start + i] & 0xFF) << (8 * i);
        }
        return integer;
    }

    public static String getQuery(byte[] bytes) {
        int payloadLength = getInteger(bytes, 0, 3);
        // The buffer must hold exactly one packet: the 4-byte header plus the declared payload.
        if (payloadLength != bytes.length - 4) {
            log.warn("payloadLength != bytes.length - 4 {}({} {} {}) {}", payloadLength, bytes[0], bytes[1], bytes[2], bytes.length);
            return null;
        }
        // Offset 4 is the first payload byte and must be 0x03, and at least one byte must follow
        // offset 7, otherwise null.
        if (bytes.length <= 7 || bytes[4] != 0x03) {
            return null;
        }
        return new String(bytes, 7, bytes.length - 7, StandardCharsets.UTF_8);
    }

    /**
     * Reads a text result-set response as encodeQueryResponse writes it, up to the closing 0xFE
     * packet. Every cell comes back as a String, or null for a NULL cell.
     */
    public static ResultSet getResultSet(byte[] bytes) {
        var in = ByteBuffer.wrap(bytes);
        var payloads = new ArrayList<ByteBuffer>();
        // Each pass reads a 4-byte header, takes its 3-byte length and copies that many payload
        // bytes; the sequence byte is ignored.
        while (in.hasRemaining()) {
            payloads.add(ByteBuffer.wrap(getBytes(in, getInteger(getBytes(in, 4), 0, 3))));
        }

        // The first payload holds only the column count as a length-encoded integer.
        int columns = getInteger(payloads.get(0));
        var titles = new ArrayList<String>();
        // The next columns payloads are column definitions, one per title.
        for (var payload : payloads.subList(1, 1 + columns)) {
            // catalog, schema, table and org_table come before the title
            for (int i = 0; i < 4; i++) {
                getString(payload);
            }
            // The fifth string is the column name; the rest of the definition is left unread.
            titles.add(getString(payload));
        }

        var values = new ArrayList<List<Object>>();
        for (var payload : payloads.subList(1 + columns, payloads.size())) {
            // An end packet starts with 0xFE and is short, whereas a row whose first cell length
            // starts with 0xFE needs 8 more length bytes and so has at least 9.
            if (payload.get(0) == (byte) 0xFE && payload.limit() < 9) {
                break;
            }
            var row = new ArrayList<Object>();
            // The number of cells comes from the payload itself, not from the column count.
            while (payload.hasRemaining()) {
                row.add(getString(payload));
            }
            values.add(row);
        }

        var resultSet = new ResultSet();
        resultSet.setTitles(titles);
        resultSet.setValues(values);
        return resultSet;
    }

    private static byte[] getBytes(ByteBuffer in, int length) {
        var bytes = new byte[length];
        in.get(bytes);
        return bytes;
    }

    /**
     * Reads a length-encoded integer as encodeInteger(int) writes it; of the 8 bytes after 0xFE
     * only the low 4 fit an int.
     */
    private static int getInteger(ByteBuffer in) {
        int first = in.get() & 0xFF;
        // Example: 0xFC 0x2C 0x01 reads two more bytes and gives 300.
        int length = first == 0xFC ? 2 : first == 0xFD ? 3 : first == 0xFE ? 8 : 0;
        return length == 0 ? first : getInteger(getBytes(in, length), 0, Math.min(length, 4));
    }

    /**
     * Reads a length-encoded UTF-8 string, or null for the 0xFB of a NULL cell.
     */
    private static String getString(ByteBuffer in) {
        // The absolute get peeks without moving the position, so a normal string still starts at
        // its length prefix.
        if (in.get(in.position()) == (byte) 0xFB) {
            in.get();
            return null;
        }
        return new String(getBytes(in, getInteger(in)), StandardCharsets.UTF_8);
    }

    /**
     * Writes the low length bytes little-endian; encodeInteger(300, 3) gives 0x2C 0x01 0x00.
     */
    public static Bytes encodeInteger(int number, int length) {
        var bytes = new Bytes();
        for (int i = 0; i < length; i++) {
            // widened to long so that shifts of 32 bits and more are not wrapped
            bytes.put((int) ((long) number >> (8 * i)));
        }
        return bytes;
    }

    public static Bytes encodeInteger(int number) {
        // 251 and above need a prefix because the single bytes 0xFB to 0xFF are reserved as
        // markers; 300 becomes 0xFC 0x2C 0x01.
        if (number < 251) {
            return new Bytes().put(number);
        } else if (number < Math.pow(2, 16)) {
            return new Bytes().put(0xFC).put(encodeInteger(number, 2));
        } else if (number < Math.pow(2, 24)) {
            return new Bytes().put(0xFD).put(encodeInteger(number, 3));
        } else {
            return new Bytes().put(0xFE).put(encodeInteger(number, 8));
        }
    }

    public static Bytes encodeString(String string) {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        // The prefix counts UTF-8 bytes, not characters: "é" becomes 0x02 0xC3 0xA9.
        return new Bytes().put(encodeInteger(bytes.length)).put(bytes);
    }

    public static Bytes encodePacket(int sequence, Bytes payload) {
        return new Bytes()
                .put(encodeInteger(payload.getLength(), 3))
                .put(sequence)
                .put(payload);
    }

    public static Bytes encodeQueryResponse(ResultSet resultSet) {
        var bytes = new Bytes();
        // Pre-increment makes the first response packet sequence 1.
        int sequence = 0;

        bytes.put(encodePacket(++sequence, encodeInteger(resultSet.getTitles().size())));

        for (int i = 0; i < resultSet.getTitles().size(); i++) {
            var title = resultSet.getTitles().get(i);
            // Catalog "def", empty schema, table and org_table, the title as name and org_name,
            // then 0x0c announcing the fixed-length block that follows.
            bytes.put(encodePacket(++sequence, new Bytes()
                    .put(encodeString("def"))
                    .put(encodeString(""))
                    .put(encodeString(""))
                    .put(encodeString(""))
                    .put(encodeString(title))
                    .put(encodeString(title))
                    .put(0x0c)
                    .put(45, 0)
                    .put(0x06, 0x00, 0x00, 0x00)
                    .put(0xFD)
                    .put(0x00, 0x00)
                    .put(0x00)
                    .put(0x00, 0x00)
            ));
        }

        for (int r = 0; r < resultSet.getValues().size(); r++) {
            var row = resultSet.getValues().get(r);
            var payload = new Bytes();
            for (var value : row) {
                // A NULL cell is the single marker byte 0xFB, which getString turns back into
                // null.
                if (value == null) {
                    payload.put(0xFB);
                } else {
                    // Non-null cells are sent as text, so getResultSet returns them as Strings.
                    payload.put(encodeString(String.valueOf(value)));
                }
            }
            bytes.put(encodePacket(++sequence, payload));
        }

        // A 7-byte payload starting with 0xFE, short enough for getResultSet to treat as the end.
        bytes.put(encodePacket(++sequence, new Bytes().put(0xFE, 0, 0, 2, 0, 0, 0)));

        return bytes;
    }
}

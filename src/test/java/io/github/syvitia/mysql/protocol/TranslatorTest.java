/*
 * Checks Translator against byte-level MySQL packets, each with a three-byte little-endian length
 * and a sequence number: query parsing, length-prefixed integers and strings, an exact result-set
 * response, and a round trip of one.
 */
package io.github.syvitia.mysql.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TranslatorTest {
    private static byte[] bytes(int... values) {
        return new Bytes().put(values).getBytes();
    }

    /**
     * Puts the command byte, two fixed bytes and the UTF-8 SQL into a packet with sequence number
     * 0.
     */
    private static byte[] queryPacket(int command, String sql) {
        return Translator.encodePacket(0, new Bytes()
                .put(command, 0x00, 0x01)
                .put(sql.getBytes(StandardCharsets.UTF_8))).getBytes();
    }

    @Test
    void getQueryReadsComQueryText() {
        assertEquals("SELECT 'é'", Translator.getQuery(queryPacket(0x03, "SELECT 'é'")));
    }

    @Test
    void getQueryRejectsWrongLengthOrCommand() {
        var packet = queryPacket(0x03, "SELECT 1");
        // Once the header's length disagrees with the payload, getQuery returns null, just as it
        // does for a command other than 0x03.
        packet[0]++;
        assertNull(Translator.getQuery(packet));
        assertNull(Translator.getQuery(queryPacket(0x02, "SELECT 1")));
    }

    @Test
    void encodeIntegerAndStringUseLengthEncoding() {
        assertArrayEquals(bytes(250), Translator.encodeInteger(250).getBytes());
        // Values above 250 get a marker byte and then a little-endian value: 0xFC with two bytes,
        // 0xFD with three, 0xFE with eight.
        assertArrayEquals(bytes(0xFC, 0xFB, 0x00), Translator.encodeInteger(251).getBytes());
        assertArrayEquals(bytes(0xFD, 0x00, 0x00, 0x01), Translator.encodeInteger(65536).getBytes());
        assertArrayEquals(bytes(0xFE, 0, 0, 0, 1, 0, 0, 0, 0), Translator.encodeInteger(16777216).getBytes());
        assertArrayEquals(bytes(0x02, 0xC3, 0xA9), Translator.encodeString("é").getBytes());
    }

    @Test
    void encodeQueryResponseWritesPacketsInSequence() {
        var resultSet = new ResultSet();
        resultSet.setTitles(List.of("a"));
        resultSet.setValues(List.of(Arrays.asList((Object) null)));
        // Sequence numbers run from 1 to 4. The 0x18 length is 24: 4 bytes for def, 3 empty
        // strings, 2 for each a, the 0x0C byte and 12 fixed bytes. 0xFB marks the null cell.
        assertArrayEquals(bytes(
                0x01, 0, 0, 1, 0x01,
                0x18, 0, 0, 2, 3, 'd', 'e', 'f', 0, 0, 0, 1, 'a', 1, 'a',
                0x0C, 45, 0, 0x06, 0, 0, 0, 0xFD, 0, 0, 0, 0, 0,
                0x01, 0, 0, 3, 0xFB,
                0x07, 0, 0, 4, 0xFE, 0, 0, 2, 0, 0, 0), Translator.encodeQueryResponse(resultSet).getBytes());
    }

    @Test
    void getResultSetReadsEncodedResponseBack() {
        var resultSet = new ResultSet();
        resultSet.setTitles(List.of("id", "name"));
        // At 300 characters, this value needs the 0xFC two-byte length prefix.
        var longValue = "x".repeat(300);
        resultSet.setValues(List.of(List.of(1, "Zoë"), Arrays.asList(2, null), List.of(3, longValue)));
        var bytes = Translator.encodeQueryResponse(resultSet).getBytes();
        var decoded = Translator.getResultSet(bytes);
        assertEquals(List.of("id", "name"), decoded.getTitles());
        assertEquals(List.of(List.of("1", "Zoë"), Arrays.asList("2", null), List.of("3", longValue)),
                decoded.getValues());
    }
}

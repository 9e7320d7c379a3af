/*
 * Extracts the SQL from a built query packet and from the same packet with a corrupted length,
 * then encodes a two-row result set and prints both its bytes and the table decoded from them.
 */
package io.github.syvitia.mysql.protocol;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a client's query, then writes a result-set response and reads it back.
 */
public class Example {
    public static void main(String[] args) {
        var sql = "SELECT id, name FROM users";
        var packet = Translator.encodePacket(0, new Bytes()
                .put(0x03, 0x00, 0x01)
                .put(sql.getBytes(StandardCharsets.UTF_8))).getBytes();
        System.out.println("query: " + Translator.getQuery(packet));
        // Raises the low byte of the length header so that it no longer matches the payload.
        packet[0]++;
        System.out.println("query with a wrong length field: " + Translator.getQuery(packet));

        var resultSet = new ResultSet();
        resultSet.setTitles(List.of("id", "name"));
        // Arrays.asList is used here because List.of rejects the null cell.
        resultSet.setValues(List.of(List.of(1, "Ada"), Arrays.asList(2, null)));
        var response = Translator.encodeQueryResponse(resultSet);
        System.out.println("response: " + response);
        System.out.println("decoded:\n" + Translator.getResultSet(response.getBytes()));
    }
}

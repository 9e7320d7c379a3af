/*
 * Checks ResultSet's text form: a pipe-delimited line for the titles and one for each row, with
 * null cells printed as null, and a single Empty cell when nothing is set.
 */
package io.github.syvitia.mysql.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ResultSetTest {
    @Test
    void printsTitlesAndRowsAsTable() {
        var resultSet = new ResultSet();
        resultSet.setTitles(List.of("id", "name"));
        resultSet.setValues(List.of(List.of(1, "x"), Arrays.asList(2, null)));
        assertEquals("| id | name |\n| 1 | x |\n| 2 | null |", resultSet.toString());
    }

    @Test
    void printsEmptyWithoutTitlesOrValues() {
        assertEquals("| Empty |", new ResultSet().toString());
    }
}

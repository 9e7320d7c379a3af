/*
 * Holds a query result as column titles plus rows of cell values, filled through setters and read
 * back through getters. Translator fills one when decoding a response and reads one when encoding.
 * toString turns the header and each row into a pipe-separated line.
 */
package io.github.syvitia.mysql.protocol;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ResultSet {
    private List<String> titles;
    private List<List<Object>> values;

    /**
     * A null titles list gives no header line and a null values list no row lines, so a ResultSet
     * with neither prints "| Empty |". Null cells print as "null".
     */
    @Override public String toString() {
        // Example: titles [id, name] and one row [1, null] give "| id | name |", a newline, then
        // "| 1 | null |".
        var str = Stream.concat(
                Optional.ofNullable(titles).stream()
                        .map(list -> list.stream()
                                .collect(Collectors.joining(" | ", "| ", " |"))),
                Optional.ofNullable(values).stream()
                        .flatMap(Collection::stream)
                        .map(row -> Optional.ofNullable(row).stream()
                                .flatMap(Collection::stream)
                                .map(String::valueOf)
                                .collect(Collectors.joining(" | ", "| ", " |")))
        ).collect(Collectors.joining("\n"));
        // Empty only when no line was produced, for instance with null titles and an empty values
        // list; an empty titles list still yields "|  |".
        if (str.isEmpty()) {
            return "| Empty |";
        }
        return str;
    }

    public List<String> getTitles() {
        return titles;
    }

    public List<List<Object>> getValues() {
        return values;
    }

    public void setTitles(List<String> titles) {
        this.titles = titles;
    }

    public void setValues(List<List<Object>> values) {
        this.values = values;
    }
}

/*
 * Parses an exported DXF for the tests and asserts its framing as it goes. The constructor splits
 * the CRLF lines into code/value pairs, finds the ENTITIES section, records each entity type and
 * the x and y of every VERTEX and POINT, then checks that EOF is the last pair, right after
 * ENDSEC. Any malformed layout fails the test through an assertion or an index error.
 */
package com.telsalin.dxfcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A DXF file as a reader takes it: CRLF lines, two by two a group code and a value, with an
 * ENTITIES section closed by ENDSEC and then EOF. points holds the VERTEX and POINT coordinates.
 */
final class DxfFile {
    final List<String[]> pairs = new ArrayList<>();
    final List<String> entities = new ArrayList<>();
    final List<double[]> points = new ArrayList<>();

    DxfFile(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
        // The -1 limit keeps the trailing empty string after the last CRLF, which the next line
        // requires, so a file without a final CRLF fails.
        String[] lines = text.split("\r\n", -1);
        assertEquals("", lines[lines.length - 1]);
        // Only the last, empty line is left unpaired, because a well-formed file has 2n+1 pieces
        // after the split.
        for (int i = 0; i + 1 < lines.length; i += 2) {
            assertTrue(lines[i].trim().matches("\\d+"));
            pairs.add(new String[]{lines[i].trim(), lines[i + 1]});
        }
        int start = 0;
        while (!(value(start, "0", "SECTION") && value(start + 1, "2", "ENTITIES"))) start++;
        int end = start + 2;
        for (; !value(end, "0", "ENDSEC"); end++) {
            if (pairs.get(end)[0].equals("0")) entities.add(pairs.get(end)[1]);
            String entity = entities.get(entities.size() - 1);
            if (pairs.get(end)[0].equals("10") && (entity.equals("VERTEX") || entity.equals("POINT"))) {
                // Takes y from the next pair, so this relies on code 20 directly following code
                // 10, as PolylineEntity writes them.
                points.add(new double[]{Double.parseDouble(pairs.get(end)[1]), Double.parseDouble(pairs.get(end + 1)[1])});
            }
        }
        assertTrue(value(end + 1, "0", "EOF"));
        // EOF must be the last pair, so nothing may follow the end of the file.
        assertEquals(end + 2, pairs.size());
    }

    private boolean value(int index, String code, String value) {
        return pairs.get(index)[0].equals(code) && pairs.get(index)[1].equals(value);
    }

    List<String> values(String code) {
        List<String> values = new ArrayList<>();
        for (String[] pair : pairs) {
            if (pair[0].equals(code)) values.add(pair[1]);
        }
        return values;
    }
}

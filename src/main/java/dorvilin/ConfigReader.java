/*
 * Reads a line-based key=value file into a map, skipping any leading UTF-8, UTF-16 or UTF-32 byte
 * order mark before decoding with the given charset. Reading stops at end of file or at a line
 * that is exactly ".", blank lines are skipped, and in values an escaped n becomes a space and a
 * doubled backslash becomes one backslash.
 */
package dorvilin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;

public abstract class ConfigReader {
    /**
     * SneakyThrows lets the format exception and I/O errors propagate without a throws clause.
     */
    @SneakyThrows
    public static Map<String, String> readKeyValueFile(String filePath, String encoding) {
        BOMInputStream inputStream = BOMInputStream.builder().setFile(filePath).setByteOrderMarks(new ByteOrderMark[]{ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_32BE, ByteOrderMark.UTF_32LE})
                .setInclude(false)
                .get();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, encoding))) {
            Map<String, String> map = new HashMap<>();
            String line;
            while ((line = reader.readLine()) != null && !line.equals(".")) {
                if (!line.isBlank()) {
                    // Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c"; the key
                    // is not trimmed, and a repeated key keeps its last value.
                    int delIdx = line.indexOf('=');
                    if (delIdx >= 0) {
                        String key = line.substring(0, delIdx);
                        String val = line.substring(delIdx + 1);
                        // For example the raw value a\nb\\c becomes "a b\c"; a backslash before
                        // any other character is left as it is.
                        val = Pattern.compile("\\\\([\\\\n])").matcher(val).replaceAll(r -> r.group(1).equals("n") ? " " : "\\\\");
                        map.put(key, val);
                    } else {
                        // The UTF-8 bytes are appended so that invisible characters in the
                        // rejected line can be seen.
                        throw new Exception("Invalid file format, missing delimiter '=': '" + line + "', " + Arrays.toString(line.getBytes(StandardCharsets.UTF_8)));
                    }
                }
            }
            return map;
        }
    }
}

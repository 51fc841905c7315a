/*
 * Drains an InputStream into a String.
 */
package app.common.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamUtils {

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String readString(InputStream inputStream) throws IOException {
        StringBuilder builder = new StringBuilder();
        // Closing the reader in try-with-resources also closes inputStream, even when reading
        // throws; bytes that are not valid UTF-8 become replacement characters rather than an
        // error, and an empty stream gives "".
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, n);
            }
        }
        return builder.toString();
    }
}

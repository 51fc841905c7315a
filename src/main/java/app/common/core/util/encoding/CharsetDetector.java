/*
 * Feeds a file through a juniversalchardet UniversalDetector in 4096-byte chunks and returns its
 * verdict.
 */
package app.common.core.util.encoding;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Guesses the text encoding of a file with juniversalchardet.
 */
public class CharsetDetector {

    /**
     * Returns the detected charset name, or null when the file cannot be read or no charset is
     * recognised (plain ASCII gives null too).
     */
    public static String detect(String filePath) {
        UniversalDetector detector = new UniversalDetector(null);
        try (InputStream in = new FileInputStream(filePath)) {
            byte[] buf = new byte[4096];
            int n;
            // Stops early once the detector has decided; an empty file skips the loop and goes
            // straight to dataEnd.
            while ((n = in.read(buf)) > 0 && !detector.isDone()) {
                detector.handleData(buf, 0, n);
            }
            // dataEnd must run before getDetectedCharset, because the detector only settles its
            // guess once told the input is over.
            detector.dataEnd();
            return detector.getDetectedCharset();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}

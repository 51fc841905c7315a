/*
 * Checks that the engine path names a regular file and marks it executable.
 */
package app.common.engine;

import java.io.File;
import java.io.IOException;

/**
 * Installs an engine file unpacked into the app's files directory, where it is run by name.
 */
public class EngineInstaller {

    /**
     * Makes the unpacked engine runnable. Throws IOException when it is not a file or cannot be
     * made executable.
     */
    public static void install(File engine) throws IOException {
        // setExecutable is only tried when isFile holds; ownerOnly false grants execute to every
        // user, not just the app.
        if (!engine.isFile() || !engine.setExecutable(true, false)) {
            throw new IOException("cannot install " + engine);
        }
    }
}

/*
 * Prepares a native library directory for engine tests. install links both engine library names to
 * the system stockfish binary in a fixed target folder, then points the Robolectric application's
 * nativeLibraryDir there so the engine is found.
 */
package com.dorvinex.moves;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The host's part of an engine game, as Android does when it unpacks the app's native libraries:
 * nativeLibraryDir holds the engine under the names the code runs (libstockfish_nosimd.so,
 * libstockfish.so); here they link to Debian's stockfish.
 */
public final class EngineHost {

    public static final String STOCKFISH = "/usr/games/stockfish";

    private EngineHost() {
    }

    public static File install() throws Exception {
        File dir = new File("target/engine-lib").getAbsoluteFile();
        dir.mkdirs();
        for (String name : new String[]{"libstockfish_nosimd.so", "libstockfish.so"}) {
            File link = new File(dir, name);
            // Existing links are skipped, so install can run again in the same build;
            // createSymbolicLink throws when the name is already taken.
            if (!Files.isSymbolicLink(link.toPath())) {
                Files.createSymbolicLink(link.toPath(), Paths.get(STOCKFISH));
            }
        }
        // This is set on the running application's info, so install must be called after
        // Robolectric creates the application and before the engine is looked up.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = dir.getPath();
        return dir;
    }
}

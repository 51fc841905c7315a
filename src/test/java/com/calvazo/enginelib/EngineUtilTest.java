/*
 * Checks which Stockfish library EngineUtil picks under Robolectric, where the native probe cannot
 * load, and that the file resolves under the application's nativeLibraryDir.
 */
package com.calvazo.enginelib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EngineUtilTest {

    /** Without the native probe (libengineutil) the probe fails and the no-SIMD engine is chosen. */
    @Test
    public void withoutTheProbeTheNoSimdLibraryIsRun() {
        // The directory is set by hand so that the expected path is known.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = "/data/app/lib/x86_64";
        assertEquals("libstockfish_nosimd.so", EngineUtil.getStockfishLibName());
        assertEquals(new File("/data/app/lib/x86_64", "libstockfish_nosimd.so"),
                EngineUtil.getStockfishLibFile(RuntimeEnvironment.getApplication()));
    }
}

/*
 * Runs EngineInstallService end to end against a local download server. A helper packs the host's
 * engine binary into a zip at the path the server serves, and a system property points the service
 * at that server. Each install starts the service as an install request would and polls until it
 * stops itself. The first test checks that the unpacked engine is executable, that its zip is gone
 * and that an EngineConnection gets a best move from it. The second asks for an engine the server
 * lacks and expects nothing written. tearDown clears the property and stops the server and
 * connection so the tests share none of them.
 */
package com.dorvinex.moves.engine;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dorvinex.common.play.EngineAnalysisService;
import com.dorvinex.common.play.EngineConnection;
import com.dorvinex.common.play.EngineConnectionTest;
import com.dorvinex.moves.EngineHost;
import com.dorvinex.moves.prefs.MoveUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.engine.CpuArchitecture;
import app.engine.EngineMove;
import chess.position.Position;
import stubs.engines.EngineDownloadStubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EngineInstallServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private EngineDownloadStubServer server;
    private EngineConnection connection;

    @After
    public void tearDown() {
        System.clearProperty(EngineInstallService.ENGINE_URL_PROPERTY);
        if (server != null) {
            server.stop();
        }
        EngineConnectionTest.disconnect(app, connection);
    }

    /** The download server's folder: <eid>/<abi>/<engine>.zip, the engine in a top folder. */
    private static File servedFolder(String eid, String engineName) throws Exception {
        // The folder under target is reused, so an archive built once serves later runs, and both
        // tests serve the same root.
        File folder = new File("target/engine-downloads").getAbsoluteFile();
        File zip = new File(folder, eid + "/" + CpuArchitecture.getAbi() + "/" + engineName + ".zip");
        if (!zip.isFile()) {
            zip.getParentFile().mkdirs();
            // Writing to a ".part" file and renaming it only after the stream closes means an
            // interrupted write never leaves a file that the isFile check above would take as
            // finished.
            File part = new File(zip.getPath() + ".part");
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(part))) {
                // Fastest compression is enough; the binary only has to come back unchanged.
                out.setLevel(Deflater.BEST_SPEED);
                // The entry name "<engine>/<engine>" puts the binary inside a top folder of the
                // same name.
                out.putNextEntry(new ZipEntry(engineName + "/" + engineName));
                Files.copy(Paths.get(EngineHost.STOCKFISH), out);
                out.closeEntry();
            }
            assertTrue(part.renameTo(zip));
        }
        return folder;
    }

    /** Starts the service as an install request would, and waits until it has handled it. */
    private static void install(String eid, String engineName) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EngineInstallService.class)
                .putExtra("eid", eid).putExtra("efna", engineName);
        ServiceController<EngineInstallService> controller =
                Robolectric.buildService(EngineInstallService.class, intent).create().startCommand(0, 1);
        // Polls up to 600 times at 50 ms, about 30 seconds, because the download and unzip do not
        // finish on the test thread. The assertion below fails if the service never stopped
        // itself.
        for (int i = 0; i < 600 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void installFromTheDownloadServerLeavesARunnableEngine() throws Exception {
        // The file name is built from MoveUtils's character array and is the same name passed to
        // the service and looked up in the files folder.
        String engineName = new String(MoveUtils.engineNameChars);
        server = EngineDownloadStubServer.start(servedFolder("sf", engineName), 0);
        System.setProperty(EngineInstallService.ENGINE_URL_PROPERTY, server.getEnginesUrl());

        install("sf", engineName);

        File engine = new File(app.getFilesDir(), engineName);
        // Requires the unpacked engine to be a file with its execute permission set.
        assertTrue(engine.isFile() && engine.canExecute());
        // The downloaded archive must be deleted once it is unpacked.
        assertFalse(new File(app.getFilesDir(), engineName + ".zip").exists());

        // The installed engine is the one the auto-AI analysis runs.
        EngineConnectionTest.registerAnalysisService(app);
        final BlockingQueue<EngineMove> results = new LinkedBlockingQueue<>();
        connection = new EngineConnection(app, new EngineAnalysisService.AnalysisListener() {
            @Override
            public void onResult(EngineMove engineMove) {
                // Only final results are queued; onLine updates are ignored.
                results.add(engineMove);
            }

            @Override
            public void onLine(EngineMove engineMove) {
            }
        }, engineName);
        // Runs the main-thread work of connecting to the analysis service before a position is
        // sent.
        shadowOf(Looper.getMainLooper()).idle();
        connection.forwardPosition(new Position(EngineConnectionTest.WHITE_UP));
        // Waits up to 20 seconds for the engine's answer; a null means no result came in time.
        EngineMove result = results.poll(20, TimeUnit.SECONDS);
        assertNotNull(result);
        assertNotNull(result.bestMove);
    }

    @Test
    public void missingDownloadInstallsNothing() throws Exception {
        // Serves the root folder, which has no "unknown" folder, so the request for that engine
        // finds no archive.
        server = EngineDownloadStubServer.start(new File("target/engine-downloads").getAbsoluteFile(), 0);
        System.setProperty(EngineInstallService.ENGINE_URL_PROPERTY, server.getEnginesUrl());

        install("unknown", new String(MoveUtils.engineNameChars));

        // The files folder must be empty: neither a partial archive nor an engine may be left
        // behind.
        assertEquals(0, app.getFilesDir().list().length);
    }
}

/*
 * Checks that RemoteAnalysis.RemoteAnalysisStub serves one implementation in two ways. asInterface
 * on the stub itself returns that object for direct calls. asInterface on a separate Binder
 * returns a client that sends each call as a transaction, which the stub must decode and dispatch
 * to the matching method.
 */
package app.engine;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** An analysis service built on the stub answers calls made in its own process and through a binder. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAnalysisTest {

    /**
     * Filled by the one-way methods in arrival order, so one assertion checks both the decoded
     * arguments and the order of the calls.
     */
    private final List<String> calls = new ArrayList<>();
    private final RemoteAnalysis.RemoteAnalysisStub service = new RemoteAnalysis.RemoteAnalysisStub() {
        @Override
        public void analyze(String fen, int playSideNum, String goCommand) {
            calls.add("analyze " + fen + " " + playSideNum + " " + goCommand);
        }

        @Override
        public void shutdown() {
            calls.add("shutdown");
        }

        @Override
        public void stopAnalysis() {
            calls.add("stop");
        }

        @Override
        public List<String> getAnalysisLines() {
            return Arrays.asList("e2e4 e7e5", "d2d4");
        }
    };

    @Test
    public void callsReachTheServiceLocallyAndThroughTheBinder() throws RemoteException {
        assertSame(service, RemoteAnalysis.RemoteAnalysisStub.asInterface(service));

        // what the binder driver does for a client in another process: hand each transaction on
        Binder otherProcess = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // otherProcess is not the stub, so the client built on it writes each call into
                // data and reads any result from reply; this hands both Parcels to the stub
                // unchanged.
                return service.transact(code, data, reply, flags);
            }
        };
        RemoteAnalysis client = RemoteAnalysis.RemoteAnalysisStub.asInterface(otherProcess);
        client.analyze("8/8/8/8/8/8/8/K6k w - - 0 1", 1, "movetime 2000");
        client.stopAnalysis();
        client.shutdown();
        // The FEN with its spaces and the two-word go command must arrive as whole strings, and
        // playSideNum as 1.
        assertEquals(Arrays.asList("analyze 8/8/8/8/8/8/8/K6k w - - 0 1 1 movetime 2000", "stop", "shutdown"), calls);
        // This list travels back through the reply Parcel, so its two entries must be written and
        // read in order.
        assertEquals(Arrays.asList("e2e4 e7e5", "d2d4"), client.getAnalysisLines());
    }
}

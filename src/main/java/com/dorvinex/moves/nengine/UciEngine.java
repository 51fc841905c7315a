/*
 * Runs an external UCI engine binary as a child process and talks to it line by line. start
 * launches the binary, starts a reader thread that passes each output line to handleLine, and
 * opens a buffered writer on the process's stdin for send. A uciok line leads to an option being
 * set and then onReady; a bestmove line is parsed and handed to onBestMove. The stopped flag, set
 * by shutdown or by a failed write, makes the next analyze relaunch the process.
 */
package com.dorvinex.moves.nengine;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.calvazo.enginelib.EngineUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class UciEngine implements ChessEngine {
    private static final String TAG = "e";
    private File binary;
    /**
     * Nulled by shutdown so output arriving afterwards triggers no callbacks.
     */
    private EngineListener listener;
    private Process process;
    protected InputStream stderr;
    protected OutputStream stdin;
    protected InputStream stdout;
    /**
     * False after construction, so analyze expects start to have run already.
     */
    private boolean stopped;
    protected BufferedWriter writer;

    public interface EngineListener {
        void onBestMove(String move);

        void onReady();
    }

    public UciEngine(Context context, EngineListener engineListener) {
        this.binary = EngineUtil.getStockfishLibFile(context);
        this.listener = engineListener;
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Runs before the streams are closed. The reader threads then see end of stream or an
     * IOException, which they log.
     */
    private void destroyProcess() {
        Process process = this.process;
        if (process != null) {
            process.destroy();
            this.process = null;
        }
    }

    /**
     * Each field is nulled after closing, so a repeated teardown skips it.
     */
    private synchronized void closeStreams() {
        destroyProcess();
        try {
            if (this.stdout != null) {
                this.stdout.close();
                this.stdout = null;
            }
            if (this.stderr != null) {
                this.stderr.close();
                this.stderr = null;
            }
            if (this.stdin != null) {
                this.stdin.close();
                this.stdin = null;
            }
            if (this.writer != null) {
                this.writer.close();
                this.writer = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the output reader thread. Example: 'bestmove e2e4 ponder e7e5' calls
     * onBestMove("e2e4") after the 500 ms pause, and a 'null' move is dropped.
     */
    private void handleLine(String line) {
        if (this.listener != null) {
            if (line.startsWith("bestmove ")) {
                String extractValue = EngineHelper.extractValue(line, "bestmove ");
                if (extractValue != null && !"null".equals(extractValue)) {
                    SystemClock.sleep(500);
                    // Read into a local because shutdown on another thread may null the field
                    // between the check and the call.
                    EngineListener engineListener = this.listener;
                    if (engineListener != null) {
                        engineListener.onBestMove(extractValue);
                    }
                }
            } else if (line.startsWith("uciok")) {
                // Sent before onReady so the option is set ahead of any search the listener
                // starts.
                setOption("Use NNUE", "false");
                this.listener.onReady();
            }
        }
    }

    @Override
    public void analyze(String command, int depth, int unused) {
        // Relaunches after shutdown or a write failure. The 200 ms pause gives the new process
        // time to answer before the search commands follow.
        if (this.stopped) {
            try {
                start();
                send("uci");
                Thread.sleep(200);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            // A running engine is told to drop any current search before the new command.
            stop();
        }
        send(command);
        goDepth(depth);
    }

    @Override
    public void shutdown() {
        // Cleared first so the bestmove that stop may produce is not delivered.
        this.listener = null;
        stop();
        send("quit");
        closeStreams();
        this.stopped = true;
    }

    @Override
    public void start() throws IOException {
        // redirectErrorStream(true) merges the engine's stderr into the stream the output reader
        // parses.
        this.process = new ProcessBuilder(new String[]{this.binary.getAbsolutePath()}).redirectErrorStream(true).start();
        if (this.process != null) {
            this.stopped = false;
            startOutputReader();
            startErrorReader();
            this.stdin = this.process.getOutputStream();
            this.writer = new BufferedWriter(new OutputStreamWriter(this.stdin));
            send("uci");
        }
    }

    public void startErrorReader() {
        new Thread() {
            @Override
            public void run() {
                if (UciEngine.this.process != null) {
                    if (UciEngine.this.process != null) {
                        UciEngine uciEngine = UciEngine.this;
                        uciEngine.stderr = uciEngine.process.getErrorStream();
                    }
                    if (UciEngine.this.stderr != null) {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(UciEngine.this.stderr), 8192);
                        try {
                            // Drain the error stream until it ends.
                            while (bufferedReader.readLine() != null) {
                            }
                        } catch (IOException e) {
                            Log.e(UciEngine.getTag(), UciEngine.this.binary.getName() + ": Some error occurred while processing error stream");
                            e.printStackTrace();
                        }
                    } else {
                        Log.w(UciEngine.getTag(), UciEngine.this.binary.getName() + ": Errorstream is null, could not read from engine process");
                    }
                }
            }
        }.start();
    }

    protected void startOutputReader() {
        new Thread() {
            @Override
            public void run() {
                // Reads until readLine returns null, which happens once the process exits or its
                // stream is closed.
                if (UciEngine.this.process != null) {
                    UciEngine uciEngine = UciEngine.this;
                    uciEngine.stdout = uciEngine.process.getInputStream();
                    if (UciEngine.this.stdout != null) {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(UciEngine.this.stdout), 8192);
                        try {
                            while (true) {
                                String readLine = bufferedReader.readLine();
                                if (readLine == null) {
                                    return;
                                }
                                UciEngine.this.handleLine(readLine);
                            }
                        } catch (IOException e) {
                            Log.e(UciEngine.getTag(), UciEngine.this.binary.getName() + ": Some error occurred while processing message from engine");
                            e.printStackTrace();
                        }
                    } else {
                        Log.w(UciEngine.getTag(), UciEngine.this.binary.getName() + ": Inputstream is null, could not read from engine process");
                    }
                }
            }
        }.start();
    }

    /**
     * flush pushes the line to the engine at once rather than leaving it buffered. An IOException
     * tears the engine down and marks it stopped, so the next analyze starts a fresh process.
     * Without a writer the command is only logged.
     */
    public boolean send(String command) {
        try {
            if (this.writer != null) {
                this.writer.write(command);
                this.writer.newLine();
                this.writer.flush();
                return true;
            }
            Log.e(TAG, this.binary.getName() + ": null out");
            return false;
        } catch (IOException e) {
            Log.e(TAG, this.binary.getName() + ": Some error occurred while sending message to engine: " + e.getMessage());
            closeStreams();
            this.stopped = true;
            return false;
        }
    }

    public void setOption(String name, Object value) {
        // Example: name "Use NNUE" and value "false" send 'setoption name Use NNUE value false'.
        send(String.format("setoption name %s value %s", new Object[]{name, value}));
    }

    protected void goDepth(int depth) {
        send("go depth " + depth);
    }

    public void stop() {
        send("stop");
    }
}

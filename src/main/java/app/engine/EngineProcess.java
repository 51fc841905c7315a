package app.engine;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Handles IO with native engine
 * 
 *
 */
public class EngineProcess {

	protected Process process;
	protected InputStream inputStream, errorStream;
	protected OutputStream outputStream;

	protected BufferedWriter writer;

	/**
	 * Separate locks let each reader thread keep its own stream while close() waits for both.
	 */
	private final Object inputLock = new Object(), errorLock = new Object();
	public boolean closed;
	private final EngineListener listener;
	private boolean terminated;
	private File engineFile;

	/**
	 * Destroys the native engine process
	 */
	private void destroyProcess() {
		if (process != null) {
			process.destroy();
			process = null;
		}
	}

	private void close() {
		// Destroying first makes both reader loops reach end of stream and release their locks,
		// which the stream closes below must acquire.
		destroyProcess();

		try {
			closeInputStream();
			closeErrorStream();

			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}

			if (writer != null) {
				writer.close();
				writer = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		closed = true;
		terminated = true;
	}

	private void closeErrorStream() throws IOException {
		synchronized (errorLock) {
			if (errorStream != null) {
				errorStream.close();
				errorStream = null;
			}
		}
	}

	private void closeInputStream() throws IOException {
		synchronized (inputLock) {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		}
	}

	private void drainErrorStream() {
		if (process != null) {
			errorStream = process.getErrorStream();
			if (errorStream != null) {
				try {
					// The lines are discarded; reading them only keeps the pipe from filling.
					BufferedReader errorReader = new BufferedReader(new InputStreamReader(errorStream), 8192);
					while (errorReader.readLine() != null) {
						// No action required.
					}
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * Reads the native engine output and passes each line to the listener
	 *
	 */
	private void readOutput() {
		if(process != null)
			inputStream = process.getInputStream();
		if (inputStream != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 8192);
			try {
				String line;
				// Runs on the input thread until end of stream, so listener callbacks execute
				// there and not on the caller's thread.
				while ((line = reader.readLine()) != null) {
					listener.onOutput(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public EngineProcess(EngineListener listener) {
		this.listener = listener;
	}

	public void shutdown() {
		close();
	}

	/**
	 * Starts the native engine process
	 * @throws IOException
	 *
	 */
	public void start(File file) throws IOException {
		this.engineFile = file;
		if(process != null)
			process.destroy();
		
		ProcessBuilder pb = new ProcessBuilder(file.getAbsolutePath());

		// Merging stderr into stdout sends the engine's error text through onOutput as well.
		process = pb.redirectErrorStream(true).start();
		if (process == null) {
			listener.onStarted(0);
		} else {
			closed = false;
			terminated = false;

			Thread inputThread = new Thread() {
				@Override
				public void run() {
					// Read from both streams to prevent the engine from blocking.
					synchronized (inputLock) {
						readOutput();
					}
				}
			};
			inputThread.start();

			Thread errorThread = new Thread() {
				@Override
				public void run() {
					// Read from both streams to prevent the engine from blocking.
					synchronized (errorLock) {
						drainErrorStream();
					}
				}
			};
			errorThread.start();

			outputStream = process.getOutputStream();
			writer = new BufferedWriter(new OutputStreamWriter(outputStream));

			// The listener hears of the start before the UCI handshake is written; the engine's
			// replies arrive through onOutput.
			listener.onStarted(1);
			send("uci");
		}
	}

	/**
	 * Sends a command to the native engine
	 *
	 * @param command
	 * @return true if the command was written, false otherwise
	 */
	public boolean send(String command) {
		boolean ok = false;
		try {
			// Before start or after close the writer is null, so nothing is sent and false is
			// returned.
			if (writer != null) {
				writer.write(command);
				writer.newLine();
				// Flushing each command delivers it at once instead of when the buffer fills.
				writer.flush();
				ok = true;
			}
		} catch (IOException e) {
			logError(engineFile.getName() + ": Some error occurred while sending message to engine: " + e.getMessage());
			// The terminated flag keeps repeated failed writes from running close again.
			if(!terminated)
				this.close();
		}
		return ok;
	}

	/**
	 * Sends a command to the running process
	 * 
	 * @param command
	 */
	public void sendCommand(String command) {
		send(command);
	}

	/**
	 * Stops the current search or analysis
	 *
	 */
	public void stop() {
		send("stop");
	}
	private static void logError(String s) {
	}
}

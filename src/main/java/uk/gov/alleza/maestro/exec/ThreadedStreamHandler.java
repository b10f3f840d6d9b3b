package uk.gov.alleza.maestro.exec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Reads a process stream to its end on a thread of its own, keeping what it read.
 */
public class ThreadedStreamHandler extends Thread {
	private InputStream inputStream;
	private OutputStream outputStream;
	private StringBuilder outputBuffer = new StringBuilder();

	public ThreadedStreamHandler(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	/**
	 * The output stream is only kept for getOutputStream, e.g. the process's stdin.
	 */
	public ThreadedStreamHandler(InputStream inputStream, OutputStream outputStream) {
		this.inputStream = inputStream;
		this.outputStream = outputStream;
	}

	@Override
	public void run() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
			String line;
			while ((line = reader.readLine()) != null) {
				outputBuffer.append(line).append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public StringBuilder getOutputBuffer() {
		return outputBuffer;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}
}

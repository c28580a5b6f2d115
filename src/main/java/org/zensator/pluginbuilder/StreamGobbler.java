/*
 * Reads an input stream line by line on its own thread into a buffer. getMessage joins that thread
 * before reading the buffer, so call start() first; on a thread that was never started, join
 * returns at once with an empty result.
 */
package org.zensator.pluginbuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a stream to its end on its own thread and keeps the text it gave.
 */
class StreamGobbler extends Thread {

	private final InputStream is;
	private final StringBuilder message = new StringBuilder();

	public StreamGobbler(InputStream is) {
		this.is = is;
	}

	@Override
	public void run() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			String line = null;
			// readLine strips line endings, so each line is stored with '\n'; '\r\n' becomes '\n',
			// and a last line with no ending still gains one.
			while ((line = in.readLine()) != null)
				message.append(line).append('\n');
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Waits until the stream has been read to its end, so no output is cut.
	 */
	public String getMessage() throws InterruptedException {
		join();
		return message.toString();
	}

}

package yq.unitrust.io.input;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.ClosedInputStream;
import org.apache.commons.io.input.ProxyInputStream;

/**
 * Proxy stream that automatically closes the underlying stream once all of its
 * input has been read. Although a stream type this can be helpful where
 * external processes are implicated with streams and this will ensure that
 * streams are closed even when EOF has not been reached. Also when using a
 * networking streams this can be quite beneficial in ensuring that streams are
 * closed in a timely manner to prevent locked connections.
 * 
 */
public class AutoCloseInputStream extends ProxyInputStream {
	/** 
	 * Creates an automatically closing proxy for the given input stream. 
	 * 
	 * @param in underlying input stream 
	 */
	public AutoCloseInputStream(InputStream in) { 
		super(in); 
	}

	/**
	 * Closes the underlying input stream and replaces the <code>in</code> field
	 * with a {@link ClosedInputStream} instance.
	 *
	 * @throws IOException
	 *             if the stream could not be closed
	 */
	public void close() throws IOException {
		// After the swap, later calls go to the ClosedInputStream rather than to the closed
		// original. This lets close run again from afterRead or finalize.
		in.close();
		in = new ClosedInputStream();
	}

	/**
	 * Automatically closes the stream if the end of stream was reached.
	 *
	 * @param n
	 *            number of bytes read, or -1 if no more bytes are available
	 * @throws IOException
	 *             if the stream could not be closed
	 */
	protected void afterRead(int n) throws IOException {
		// -1 is the end-of-stream result of read. Any other count, including 0, leaves the stream
		// open.
		if (n == -1) {
			close();
		}
	}

	/**
	 * Ensures that the stream is closed before it gets garbage-collected.
	 * This should not be necessary as the stream should have already been
	 * closed automatically, but it acts as an extra precaution.
	 *
	 * @throws Throwable if an error occurs
	 */
	protected void finalize() throws Throwable {
		// This may be a second close; the replacement in close keeps it from reaching the original
		// stream again.
		close();
		super.finalize();
	}
}

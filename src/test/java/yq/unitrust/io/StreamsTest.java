/*
 * Checks three stream wrappers: AutoCloseInputStream closes its source once a read reaches end of
 * stream, and the two close shields leave their targets open on close. The closed field is set by
 * anonymous close overrides; JUnit makes a new instance for each test, so it starts false.
 */
package yq.unitrust.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

import yq.unitrust.io.input.AutoCloseInputStream;
import yq.unitrust.io.input.CloseShieldInputStream;
import yq.unitrust.io.output.CloseShieldOutputStream;

public class StreamsTest {
	private boolean closed;

	@Test
	public void autoCloseClosesAtTheEndOnly() throws IOException {
		AutoCloseInputStream in = new AutoCloseInputStream(new ByteArrayInputStream(new byte[] { 7 }) {
			public void close() {
				closed = true;
			}
		});
		assertEquals(7, in.read());
		assertFalse(closed);
		// Reaching the end closes the source, and a later read still gives -1.
		assertEquals(-1, in.read());
		assertTrue(closed);
		assertEquals(-1, in.read());
	}

	@Test
	public void closeShieldsLeaveTheirStreamsOpen() throws IOException {
		CloseShieldInputStream in = new CloseShieldInputStream(new ByteArrayInputStream(new byte[] { 7 }) {
			public void close() {
				closed = true;
			}
		});
		in.close();
		assertFalse(closed);
		assertEquals(-1, in.read());

		ByteArrayOutputStream target = new ByteArrayOutputStream() {
			public void close() {
				closed = true;
			}
		};
		CloseShieldOutputStream out = new CloseShieldOutputStream(target);
		out.write(1);
		out.close();
		assertFalse(closed);
		// After close the shield rejects writes with an IOException, and only the byte written
		// before close reached target.
		try {
			out.write(2);
			assertTrue("write after close", false);
		} catch (IOException e) {
			assertEquals(1, target.size());
		}
	}
}

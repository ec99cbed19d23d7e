/*
 * Output stream that discards every byte written to it.
 */
package unnamed;

import java.io.OutputStream;

public final class NullOutputStream extends OutputStream {

	@Override
	public final void write(int b) {
	}

	@Override
	public final void write(byte[] bytes) {
		// getClass forces a NullPointerException for a null array.
		bytes.getClass();
	}

	@Override
	public final void write(byte[] bytes, int off, int len) {
		bytes.getClass();
		// Validates the range off to off+len against bytes.length before discarding.
		IndexChecks.checkPositionIndexes(off, len + off, bytes.length);
	}

	@Override
	public final String toString() {
		return "ByteStreams.nullOutputStream()";
	}
}

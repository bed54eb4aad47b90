/*
 * Wraps another stream with a 1024-byte buffer that fill() refills only after every buffered byte
 * has been taken. The read and skip methods take bytes from that buffer by moving bufferPos
 * forward and bufferLength down together. Once the source returns -1, endOfStream stays set and
 * reads return -1. close sets a flag so that any later read throws.
 */
package jg.buffer;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that reads its source in blocks of up to 1024 bytes
 * and keeps reading until data or the end of the stream arrives.
 * Marking is not supported.
 */
public class PrefetchInputStream extends InputStream {

	private InputStream source;

	private byte[] buffer;
	private int bufferLength;
	private int bufferPos;

	private boolean closed;
	private boolean endOfStream;

	public PrefetchInputStream(InputStream input) {
		this.source = input;
		this.buffer = new byte[1024];
	}

	private void fill() throws IOException {
		if (closed) {
			throw new IOException("InputStream closed");
		}
		if (endOfStream) {
			return;
		}
		// The loop repeats while the source returns 0 bytes, so a read here waits for real data or
		// for -1.
		while (bufferLength == 0) {
			bufferPos = 0;
			bufferLength = source.read(buffer, 0, 1024);
			if (bufferLength == -1) {
				endOfStream = true;
				break;
			}
		}
	}

	public int read() throws IOException {
		fill();
		if (endOfStream) {
			return -1;
		}
		// bufferLength counts the unread bytes starting at bufferPos, so both change together.
		bufferLength--;
		return buffer[bufferPos++] & 0xFF;
	}

	public int read(byte b[]) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte b[], int off, int len) throws IOException {
		fill();
		if (endOfStream) {
			return -1;
		}
		// Returns at most what is buffered and does not read the source again, so asking for 2000
		// bytes with 300 buffered returns 300.
		int n = Math.min(len, bufferLength);
		System.arraycopy(buffer, bufferPos, b, off, n);
		bufferLength -= n;
		bufferPos += n;
		return n;
	}

	public long skip(long n) throws IOException {
		int count = 0;
		while (n > 0) {
			fill();
			int i = Math.min((int) n, bufferLength);
			bufferLength -= i;
			bufferPos += i;
			n -= i;
			if (endOfStream) {
				break;
			}
			count += i;
		}
		return count;
	}

	public int available() {
		return endOfStream ? 0 : bufferLength;
	}

	public void close() throws IOException {
		// Setting closed first makes fill throw on a later read before the nulled buffer is
		// touched.
		closed = true;
		if (source != null) {
			source.close();
			source = null;
		}
		buffer = null;
	}

	public synchronized void mark(int readlimit) {
	}

	public synchronized void reset() {
	}

	public boolean markSupported() {
		return false;
	}
}

/*
 * Wraps a buffered stream and caps how many bytes may be read in total. It also stops reading once
 * the thread is interrupted and, when timeoutNanos is nonzero, once that many nanoseconds have
 * passed since construction. remaining counts the bytes still allowed. mark and reset save and
 * restore remaining together with the buffer position, so re-read bytes are not charged twice. An
 * allowance of 0 means no byte limit.
 */
package monitoring.io;

import helper.DocumentParser;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

public final class TimeoutInputStream extends FilterInputStream {
    public boolean interrupted;
    public int markedRemaining;
    public final boolean timeoutEnabled;
    public final int timeout;
    public long timeoutNanos;
    public int remaining;
    public long startNanos;

    /**
     * The constructor checks that the allowance is not negative, starts the clock, and sets
     * markedRemaining to -1 until mark is called.
     */
    public TimeoutInputStream(BufferedInputStream inputStream, int i) {
        super(inputStream);
        this.timeoutNanos = 0;
        DocumentParser.isTrue(i >= 0);
        this.timeoutEnabled = i != 0;
        this.timeout = i;
        this.remaining = i;
        this.markedRemaining = -1;
        this.startNanos = System.nanoTime();
    }

    /**
     * An existing TimeoutInputStream is returned as it is, and its original allowance stays in
     * force. Other streams are wrapped in a 32768-byte buffer unless they are already buffered,
     * which gives mark and reset their support.
     */
    public static TimeoutInputStream wrap(InputStream inputStream, int i) {
        if (inputStream instanceof TimeoutInputStream) {
            return (TimeoutInputStream) inputStream;
        }
        if (inputStream instanceof BufferedInputStream) {
            return new TimeoutInputStream((BufferedInputStream) inputStream, i);
        }
        return new TimeoutInputStream(new BufferedInputStream(inputStream, 32768), i);
    }

    @Override // java.io.FilterInputStream, java.io.InputStream
    public final void mark(int i) {
        super.mark(i);
        // This stores the bytes consumed so far rather than the bytes left. With an allowance of
        // 100 and 30 bytes read, it stores 30.
        this.markedRemaining = this.timeout - this.remaining;
    }

    @Override // java.io.FilterInputStream, java.io.InputStream
    public final int read(byte[] bArr, int i, int i2) throws IOException {
        // An interrupt already seen, or a spent allowance when the limit is on, ends the stream
        // with -1 without touching the wrapped stream.
        if (!this.interrupted && (!this.timeoutEnabled || this.remaining > 0)) {
            // The interrupt is recorded in a flag that stays set, so later reads also return -1
            // even after the thread's interrupt status is cleared.
            if (Thread.currentThread().isInterrupted()) {
                this.interrupted = true;
                return -1;
            } else if (this.timeoutNanos == 0 || System.nanoTime() - this.startNanos <= this.timeoutNanos) {
                // never read past the remaining allowance
                if (this.timeoutEnabled) {
                    // The request is trimmed to what is left, so a request for 4096 bytes with 20
                    // remaining reads at most 20.
                    int i3 = this.remaining;
                    if (i2 > i3) {
                        i2 = i3;
                    }
                }
                try {
                    int read = super.read(bArr, i, i2);
                    this.remaining -= read;
                    return read;
                } catch (SocketTimeoutException unused) {
                    // A socket timeout from the wrapped stream is reported as zero bytes read, not
                    // as an exception, and remaining stays unchanged.
                    return 0;
                }
            } else {
                // This is reached only when timeoutNanos is nonzero and the time since
                // construction exceeds it.
                throw new SocketTimeoutException("Read timeout");
            }
        }
        return -1;
    }

    @Override // java.io.FilterInputStream, java.io.InputStream
    public final void reset() throws IOException {
        super.reset();
        // This restores remaining to its value at mark time. Continuing the example, after 50 more
        // bytes remaining is 20, and reset sets it to 100 - 30 = 70. If super.reset throws,
        // remaining is left unchanged.
        this.remaining = this.timeout - this.markedRemaining;
    }
}

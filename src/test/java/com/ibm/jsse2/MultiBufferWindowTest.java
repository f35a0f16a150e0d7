/*
 * Tests MultiBufferWindow both ways. In gather mode several source buffers are copied into one
 * destination up to a byte limit, with limits and positions restored afterwards. In scatter mode
 * one source is spread over several buffers. The last test covers argument checks on the buffer
 * array, the offset and length, null elements and read-only targets.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MultiBufferWindowTest {

    @Test
    void gathersUpToLimitAndRollsBack() {
        ByteBuffer a = ByteBuffer.wrap(new byte[] { 1, 2 });
        ByteBuffer b = ByteBuffer.wrap(new byte[] { 3, 4, 5 });
        ByteBuffer dest = ByteBuffer.allocate(10);
        MultiBufferWindow window = new MultiBufferWindow(new ByteBuffer[] { a, b }, 0, 2, dest);
        // The total is a's 2 bytes plus b's 3, which is 5.
        assertEquals(5, window.getTotalRemaining());

        // Four bytes take all of a and two of b. b's limit is cut to 2, its position, so no more
        // than four bytes can be read from the sources.
        window.transferBytes(4);
        assertEquals(4, window.getBytesConsumed());
        assertEquals(4, window.getPositionDelta());
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Arrays.copyOf(dest.array(), dest.position()));
        assertEquals(2, b.position());
        assertEquals(2, b.limit());

        // restoreLimits puts back b's limit of 3 and the destination's 10.
        window.restoreLimits();
        assertEquals(3, b.limit());
        assertEquals(10, dest.limit());
        // restorePositions rewinds every buffer to where it started, and the position delta drops
        // to 0.
        window.restorePositions();
        assertEquals(0, dest.position());
        assertEquals(0, a.position());
        assertEquals(0, b.position());
        assertEquals(0, window.getPositionDelta());
    }

    @Test
    void scattersSourceOverBuffers() {
        ByteBuffer a = ByteBuffer.allocate(2);
        ByteBuffer b = ByteBuffer.allocate(4);
        ByteBuffer src = ByteBuffer.wrap(new byte[] { 1, 2, 3, 4, 5 });
        // This constructor takes the source first, then the buffers to fill, offset 0 and length
        // 2.
        MultiBufferWindow window = new MultiBufferWindow(src, new ByteBuffer[] { a, b }, 0, 2);
        // a takes bytes 1 and 2 and b takes 3, 4 and 5, leaving its last byte zero. All 5 bytes
        // count as consumed, and restoreLimits returns src's limit to 5.
        window.fillFrom(src);
        window.restoreLimits();
        assertArrayEquals(new byte[] { 1, 2 }, a.array());
        assertArrayEquals(new byte[] { 3, 4, 5, 0 }, b.array());
        assertEquals(5, window.getBytesConsumed());
        assertEquals(5, window.getPositionDelta());
        assertEquals(5, src.limit());
    }

    @Test
    void badArgumentsAreRefused() {
        ByteBuffer buf = ByteBuffer.allocate(4);
        ByteBuffer[] bufs = { buf, null };
        // A null source or a null array is an IllegalArgumentException. An offset of -1, a length
        // of -1, or offset 1 with length 2 on a two-element array is an IndexOutOfBoundsException.
        assertThrows(IllegalArgumentException.class, () -> new MultiBufferWindow(null, bufs, 0, 1));
        assertThrows(IllegalArgumentException.class, () -> new MultiBufferWindow(buf, null, 0, 1));
        assertThrows(IndexOutOfBoundsException.class, () -> new MultiBufferWindow(buf, bufs, -1, 1));
        assertThrows(IndexOutOfBoundsException.class, () -> new MultiBufferWindow(buf, bufs, 1, 2));
        assertThrows(IndexOutOfBoundsException.class, () -> new MultiBufferWindow(buf, bufs, 0, -1));
        // offset 0 and length 2 reach the null second element, which is an
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new MultiBufferWindow(buf, bufs, 0, 2));
        ByteBuffer readOnly = buf.asReadOnlyBuffer();
        // A read-only buffer cannot receive bytes, so it is refused both among the scatter targets
        // and as the gather destination.
        assertThrows(ReadOnlyBufferException.class,
                () -> new MultiBufferWindow(buf, new ByteBuffer[] { readOnly }, 0, 1));
        assertThrows(ReadOnlyBufferException.class,
                () -> new MultiBufferWindow(new ByteBuffer[] { buf }, 0, 1, readOnly));
        // a read-only source of gathered bytes is fine
        new MultiBufferWindow(new ByteBuffer[] { readOnly }, 0, 1, buf);
    }
}

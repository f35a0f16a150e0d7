/*
 * Pairs one ByteBuffer (dest) with a span offset..offset+count-1 of a buffer array, recording each
 * buffer's starting position and limit so that transfers can be measured and undone. The first
 * constructor makes the array the writable target that fillFrom spreads data into. The second
 * makes the array the source that transferBytes copies into dest, which must then be writable.
 * getBytesConsumed and getPositionDelta report movement since setup, and restorePositions and
 * restoreLimits roll it back.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

class MultiBufferWindow {

    ByteBuffer[] buffers;

    ByteBuffer dest;

    private int offset, count;

    private int startPos, endLimit, totalRemaining = 0;

    private int startPositions[], endLimits[];

    private boolean readOnly;

    private static final boolean assertionsOff = !MultiBufferWindow.class
            .desiredAssertionStatus();

    MultiBufferWindow(ByteBuffer src, ByteBuffer[] dsts, int offset, int count) {
        readOnly = false;
        setup(src, dsts, offset, count);
    }

    MultiBufferWindow(ByteBuffer[] srcs, int offset, int count, ByteBuffer dst) {
        readOnly = true;
        setup(dst, srcs, offset, count);
    }

    private void setup(ByteBuffer src, ByteBuffer[] dsts, int offset, int count) {
        if (src == null || dsts == null) {
            throw new IllegalArgumentException(strings[1]);
        }

        // Written as offset > length - count so offset + count cannot overflow. For example,
        // length 4, offset 3 and count 2 gives 3 > 2, so it throws.
        if (offset < 0 || count < 0
                || offset > dsts.length - count) {
            throw new IndexOutOfBoundsException();
        }

        if ((readOnly && src.isReadOnly())) {
            throw new ReadOnlyBufferException();
        }

        startPos = src.position();
        endLimit = src.limit();

        // Sized to the whole array, but only indices inside the span are filled.
        startPositions = new int[dsts.length];
        endLimits = new int[dsts.length];

        for (int i = offset; i < offset + count; i++) {
            if (dsts[i] == null) {
                throw new IllegalArgumentException(strings[0]
                        + i + strings[2]);
            }
            if (!readOnly && dsts[i].isReadOnly()) {
                throw new ReadOnlyBufferException();
            }

            // A snapshot taken at setup, not updated later. For example, spans with 10 and 6 bytes
            // remaining give 16.
            totalRemaining += dsts[i].remaining();
            startPositions[i] = dsts[i].position();
            endLimits[i] = dsts[i].limit();
        }

        this.dest = src;
        this.buffers = dsts;
        this.offset = offset;
        this.count = count;
    }

    /**
     * Copies up to limit bytes from the span into dest in order, shrinking each buffer's limit to
     * position plus chunk so put copies exactly that chunk. For example, with limit 12 and buffers
     * holding 10 and 6 bytes, it copies 10 and then 2. Shrunken limits stay until restoreLimits.
     */
    void transferBytes(int limit) {
        int i;
        for (i = offset; i < offset + count && limit > 0; i++) {
            int remaining = Math.min(buffers[i].remaining(), limit);
            buffers[i].limit(buffers[i].position() + remaining);
            dest.put(buffers[i]);
            limit -= remaining;
        }
    }

    /**
     * Spreads sourceBuffer across the span, narrowing its limit to each chunk before put. The
     * source's limit ends at the last byte written.
     */
    void fillFrom(ByteBuffer sourceBuffer) {
        int toWrite = sourceBuffer.remaining();
        int i;
        for (i = offset; i < offset + count && toWrite > 0; i++) {
            int remaining = Math.min(buffers[i].remaining(), toWrite);
            sourceBuffer.limit(sourceBuffer.position() + remaining);
            buffers[i].put(sourceBuffer);
            toWrite -= remaining;
        }

        if (!assertionsOff && sourceBuffer.remaining() != 0)
            throw new AssertionError();
    }

    int getTotalRemaining() {
        return totalRemaining;
    }

    /**
     * Counts bytes written into dest since setup.
     */
    int getBytesConsumed() {
        return (dest.position() - startPos);
    }

    /**
     * Sums how far each span buffer's position has moved since setup.
     */
    int getPositionDelta() {
        int delta = 0;
        for (int i = offset; i < count + offset; i++) {
            delta += (buffers[i].position() - startPositions[i]);
        }

        return delta;
    }

    void restorePositions() {
        dest.position(startPos);
        for (int i = offset; i < count + offset; i++) {
            buffers[i].position(startPositions[i]);
        }
    }

    void restoreLimits() {
        dest.limit(endLimit);
        for (int i = offset; i < count + offset; i++) {
            buffers[i].limit(endLimits[i]);
        }
    }

    private static String[] strings = { decodeString("".toCharArray()),
            decodeString("".toCharArray()),
            decodeString("".toCharArray()) };

    /**
     * XORs each char in place with keys cycling by index mod 5 (59, 46, 89, 36, 103), then
     * interns; unlike the other files, no single-character step runs first.
     */
    private static String decodeString(char[] chars) {
        for (int offset = 0, len = chars.length; offset < len;) {
            int key = 0;

            switch (offset % 5) {
            case 0:
                key = 59;
                break;
            case 1:
                key = 46;
                break;
            case 2:
                key = 89;
                break;
            case 3:
                key = 36;
                break;
            default:
                key = 103;
                break;
            }
            chars[offset] ^= key;
            offset++;
        }

        return new String(chars).intern();
    }
}

/*
 * Puts handshake output into one ordered stream for the caller. The queue mixes outbound
 * ByteBuffers with FINISHED status markers in FIFO order. offerFragment and enqueue append
 * buffers, runHandshakeStep drives the processor and appends FINISHED once the handshake
 * completes, and dispatch hands out the oldest buffer before it lets the processor fill a window.
 * After close no new work starts, though dispatch still drains whatever is queued, and isFinished
 * turns true only once closed and empty.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

import javax.net.ssl.SSLEngineResult;

final class HandshakeMessageQueue {
    /**
     * Raw list holding ByteBuffer entries and HandshakeStatus.FINISHED markers.
     */
    private LinkedList queue;

    private boolean closed = false;

    private static final Debug debug = Debug.getInstance(decodeString(decodeChars("")));

    HandshakeMessageQueue() {
        queue = new LinkedList();
    }

    /**
     * The caller must ensure the queue is non-empty, with a ByteBuffer at its head that fits into
     * data. Returns FINISHED, consuming the marker, when it sits next; NEED_WRAP when other items
     * remain; and null when the queue is empty. For example, with [buf, FINISHED] it copies buf,
     * returns FINISHED and leaves the queue empty.
     */
    private SSLEngineResult.HandshakeStatus drainQueued(ByteBuffer data) {
        Object o = queue.removeFirst();

        // These checks run only when assertions are enabled for this class.
        if (!assertionsOff && !(o instanceof ByteBuffer)) {
            throw new AssertionError();
        }
        ByteBuffer queuedBuffer = (ByteBuffer) o;

        if (!assertionsOff && data.remaining() < queuedBuffer.remaining())
            throw new AssertionError();

        // put advances both buffers, so the queued buffer is used up entirely.
        data.put(queuedBuffer);

        if (hasQueued()) {
            Object nextStatus = queue.getFirst();
            if (nextStatus == SSLEngineResult.HandshakeStatus.FINISHED) {
                queue.removeFirst();
                return SSLEngineResult.HandshakeStatus.FINISHED;
            } else {
                return SSLEngineResult.HandshakeStatus.NEED_WRAP;
            }
        }
        return null;
    }

    // Queues a FINISHED marker once the handshake completes
    synchronized void runHandshakeStep(HandshakeProcessor proto,
            RecordState state, RecordWriter output)
            throws IOException {

        if (closed)
            throw new IOException(strings[0]);

        proto.processRecord(state, output);

        // The marker is appended after processRecord, so it lands behind anything already queued
        // and is reported only after those buffers drain.
        if (proto.isHandshakeFinished()) {
            queue.addLast(SSLEngineResult.HandshakeStatus.FINISHED);
        }
    }

    /**
     * Duplicates dest and narrows the view to the bytes written since the window was set up, from
     * position minus bytes consumed up to position, so dest itself is not moved. I/O errors are
     * swallowed so tracing cannot affect dispatch.
     */
    private void dumpBuffer(MultiBufferWindow in, boolean out) {
        try {
            HexDumpEncoder enc = new HexDumpEncoder();
            ByteBuffer dup = in.dest.duplicate();
            int curPos = dup.position();
            dup.position(curPos - in.getBytesConsumed());
            dup.limit(curPos);
            System.out
                    .println(strings[3]
                            + (out ? "" : strings[4])
                            + strings[5] + dup.remaining());
            enc.encodeBuffer(dup, System.out);
        } catch (IOException ioe) {
            // Ignore it.
        }
    }

    // Queued data is handed out first; otherwise the processor fills the window
    synchronized SSLEngineResult.HandshakeStatus dispatch(HandshakeProcessor proto,
            MultiBufferWindow window, RecordState appData,
            RecordWriter output) throws IOException {

        // Queued output is handed out even after close, which lets pending data drain.
        if (hasQueued()) {
            SSLEngineResult.HandshakeStatus rv = drainQueued(window.dest);
            if (debug != null && Debug.isOn(strings[2])) {
                dumpBuffer(window, true);
            }
            return rv;
        }
        if (closed)
            throw new IOException(strings[1]);

        // This path always returns null, so a status reaches the caller only through drainQueued.
        proto.processBuffers(window, appData, output);

        if (debug != null && Debug.isOn(strings[2])) {
            dumpBuffer(window, false);
        }

        return null;
    }

    /**
     * Appends without checking closed or taking the lock.
     */
    void enqueue(ByteBuffer data) {
        queue.addLast(data);
    }

    /**
     * Refuses new fragments once closed.
     */
    synchronized void offerFragment(ByteBuffer msg) throws IOException {
        if (closed)
            throw new IOException(strings[6]);
        queue.addLast(msg);
    }

    private boolean hasQueued() {
        return queue.size() != 0;
    }

    // Do I have something for the user to work with?
    synchronized boolean isPending() {
        return hasQueued();
    }

    // Closed and nothing left queued.
    synchronized boolean isFinished() {
        return (closed && !hasQueued());
    }

    // This guy is over, not accepting data anymore
    synchronized void close() {
        this.closed = true;
    }

    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();

        if (chars.length >= 2)
            return chars;
        if (chars.length == 0)
            return chars;

        chars[0] ^= 30;
        return chars;
    }

    private static String decodeString(char[] chars) {
        for (int offset = 0, len = chars.length; offset < len;) {
            int key = 0;

            switch (offset % 5) {
            case 0:
                key = 124;
                break;
            case 1:
                key = 6;
                break;
            case 2:
                key = 85;
                break;
            case 3:
                key = 10;
                break;
            default:
                key = 30;
                break;
            }
            chars[offset] ^= key;
            offset++;
        }

        return new String(chars).intern();
    }

    private static String[] strings = { decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")) };

    static {
        // Assigning the blank final here, before its declaration, is legal because it is a simple
        // assignment inside a static initializer.
        assertionsOff = !HandshakeMessageQueue.class.desiredAssertionStatus();
    }

    private static final boolean assertionsOff;
}

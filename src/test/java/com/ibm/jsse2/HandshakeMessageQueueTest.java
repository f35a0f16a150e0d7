/*
 * Drives HandshakeMessageQueue with a processor that ends the handshake in one step and copies
 * application data through the window unchanged. The tests follow queued handshake messages, then
 * application data, then a later fragment into one destination buffer. They also check that a
 * closed queue still drains its pending messages but refuses any new work.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLEngineResult.HandshakeStatus;

import org.junit.jupiter.api.Test;

class HandshakeMessageQueueTest {

    private final HandshakeMessageQueue queue = new HandshakeMessageQueue();
    private final HandshakeProcessor proto = new PlainHandshakeProcessor();
    private final RecordState state = new RecordState();
    private final RecordWriter writer = new RecordWriter();

    private static ByteBuffer bytes(String s) {
        return ByteBuffer.wrap(s.getBytes(StandardCharsets.US_ASCII));
    }

    private static String written(ByteBuffer dest) {
        return new String(dest.array(), 0, dest.position(), StandardCharsets.US_ASCII);
    }

    @Test
    void queuedMessagesThenApplicationData() throws IOException {
        // 32 bytes holds all of "hello;cert;app;last" (19 bytes).
        ByteBuffer dest = ByteBuffer.allocate(32);
        MultiBufferWindow window = new MultiBufferWindow(new ByteBuffer[] { bytes("app") }, 0, 1, dest);
        queue.enqueue(bytes("hello;"));
        queue.enqueue(bytes("cert;"));
        // A handshake step alone writes nothing, so both messages stay pending.
        queue.runHandshakeStep(proto, state, writer);
        assertTrue(queue.isPending());

        // Two dispatches write out both queued messages; the first returns NEED_WRAP and the
        // second returns FINISHED.
        assertEquals(HandshakeStatus.NEED_WRAP, queue.dispatch(proto, window, state, writer));
        assertEquals(HandshakeStatus.FINISHED, queue.dispatch(proto, window, state, writer));
        assertFalse(queue.isPending());
        assertEquals("hello;cert;", written(dest));

        // With nothing pending, dispatch returns null and moves the window's application data.
        assertNull(queue.dispatch(proto, window, state, writer));
        assertEquals("hello;cert;app", written(dest));

        // A fragment offered after the handshake goes out on the next dispatch.
        queue.offerFragment(bytes(";last"));
        assertNull(queue.dispatch(proto, window, state, writer));
        assertEquals("hello;cert;app;last", written(dest));
    }

    @Test
    void closedQueueDrainsAndRefusesWork() throws IOException {
        ByteBuffer dest = ByteBuffer.allocate(8);
        MultiBufferWindow window = new MultiBufferWindow(new ByteBuffer[] { bytes("app") }, 0, 1, dest);
        queue.enqueue(bytes("msg"));
        // Closing keeps the queued message but marks the queue so that new steps and new fragments
        // throw IOException.
        queue.close();
        assertTrue(queue.isPending());
        assertFalse(queue.isFinished());
        assertThrows(IOException.class, () -> queue.runHandshakeStep(proto, state, writer));
        assertThrows(IOException.class, () -> queue.offerFragment(bytes("more")));

        // One dispatch drains the closed queue and only then does the queue count as finished; any
        // later dispatch throws.
        assertNull(queue.dispatch(proto, window, state, writer));
        assertEquals("msg", written(dest));
        assertTrue(queue.isFinished());
        assertThrows(IOException.class, () -> queue.dispatch(proto, window, state, writer));
    }
}

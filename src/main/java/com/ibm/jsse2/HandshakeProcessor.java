package com.ibm.jsse2;

import java.io.IOException;

/**
 * The handshake engine as the handshake message queue sees it.
 */
interface HandshakeProcessor {

    // processes one handshake record
    void processRecord(RecordState state, RecordWriter output) throws IOException;

    boolean isHandshakeFinished();

    // moves data between the window's buffers
    void processBuffers(MultiBufferWindow window, RecordState appData,
            RecordWriter output) throws IOException;
}

/*
 * Stand-in for the provider's handshake engine, which is not part of this
 * project: the handshake ends in one step, and application data is copied
 * from the window's buffers into its destination as it is.
 */
package com.ibm.jsse2;

final class PlainHandshakeProcessor implements HandshakeProcessor {

    private boolean finished;

    public void processRecord(RecordState state, RecordWriter output) {
        finished = true;
    }

    public boolean isHandshakeFinished() {
        return finished;
    }

    public void processBuffers(MultiBufferWindow window, RecordState appData,
            RecordWriter output) {
        window.transferBytes(window.dest.remaining());
        window.restoreLimits();
    }
}

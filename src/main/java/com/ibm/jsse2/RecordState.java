package com.ibm.jsse2;

/**
 * The state of a record, handed on to the handshake processor.
 */
class RecordState {
}

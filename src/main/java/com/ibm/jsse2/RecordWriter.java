package com.ibm.jsse2;

/**
 * Where the handshake processor writes its records.
 */
class RecordWriter {
}

package com.ibm.jsse2;

/**
 * A protocol version, by its number on the wire.
 */
final class ProtocolVersion {

    private static final int TLS10 = 0x0301;

    // the lowest version that supports every cipher suite
    static final ProtocolVersion MIN_ALL_CIPHERS = new ProtocolVersion(TLS10);

    static final ProtocolVersion DEFAULT = new ProtocolVersion(TLS10);

    final int number;

    private ProtocolVersion(int number) {
        this.number = number;
    }
}

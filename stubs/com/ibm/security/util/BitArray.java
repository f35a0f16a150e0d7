/*
 * Replacement for the security runtime's bit array, which is not part of this
 * project: the bits of a BIT STRING, first bit the high bit of the first byte.
 */
package com.ibm.security.util;

public class BitArray {

    private final byte[] bits;

    public BitArray(byte[] bits) {
        this.bits = bits.clone();
    }

    public byte[] toByteArray() {
        return bits.clone();
    }
}

/*
 * Replacement for the security runtime's DER value, which is not part of this
 * project: Bouncy Castle does the DER work.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerValue {

    private final ASN1Primitive value;

    public DerValue(byte[] encoded) throws IOException {
        value = ASN1Primitive.fromByteArray(encoded);
    }

    /**
     * Returns the bits of the DER BIT STRING, unused bits cleared.
     */
    public BitArray getUnalignedBitString() throws IOException {
        try {
            return new BitArray(ASN1BitString.getInstance(value).getBytes());
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}

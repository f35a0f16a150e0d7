/*
 * Replacement for the security runtime's DER reader, which is not part of
 * this project: Bouncy Castle does the DER work.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerInputStream {

    private final byte[] data;

    public DerInputStream(byte[] data) {
        this.data = data;
    }

    /**
     * Returns the contents of the DER OCTET STRING.
     */
    public byte[] getOctetString() throws IOException {
        try {
            return ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(data)).getOctets();
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}

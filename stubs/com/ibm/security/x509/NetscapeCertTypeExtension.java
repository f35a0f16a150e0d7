/*
 * Replacement for the security runtime's Netscape certificate type extension,
 * which is not part of this project.
 */
package com.ibm.security.x509;

import java.io.IOException;

import com.ibm.security.util.ObjectIdentifier;

public class NetscapeCertTypeExtension {

    public static final ObjectIdentifier NetscapeCertType_Id =
            new ObjectIdentifier("2.16.840.1.113730.1.1");

    // bit names by position; position 4 is unnamed
    private static final String[] NAMES = { "ssl_client", "ssl_server",
            "s_mime", "object_signing", null, "ssl_ca", "s_mime_ca",
            "object_signing_ca" };

    private final byte[] bits;

    public NetscapeCertTypeExtension(byte[] bits) {
        this.bits = bits.clone();
    }

    /**
     * Returns whether the named bit is set, as a Boolean.
     */
    public Object get(String name) throws IOException {
        for (int i = 0; i < NAMES.length; i++) {
            if (name.equals(NAMES[i])) {
                boolean set = i / 8 < bits.length
                        && (bits[i / 8] & (0x80 >> (i % 8))) != 0;
                return Boolean.valueOf(set);
            }
        }
        throw new IOException("Unknown attribute name: " + name);
    }
}

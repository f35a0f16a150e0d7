/*
 * Replacement for the security runtime's object identifier, which is not part
 * of this project: an OID held as its dotted text.
 */
package com.ibm.security.util;

public final class ObjectIdentifier {

    private final String dotted;

    public ObjectIdentifier(String dotted) {
        this.dotted = dotted;
    }
}

/*
 * Replacement for the security runtime's own X.509 certificate class, which is
 * not part of this project. Certificates of this JDK are never of this type.
 */
package com.ibm.security.x509;

import java.security.cert.X509Certificate;

import com.ibm.security.util.ObjectIdentifier;

public abstract class X509CertImpl extends X509Certificate {

    private static final long serialVersionUID = 1L;

    public abstract Object getExtension(ObjectIdentifier id);
}

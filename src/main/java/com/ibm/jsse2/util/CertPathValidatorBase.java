package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * The base of certificate chain validators.
 */
public abstract class CertPathValidatorBase {

    static final X509Certificate[] EMPTY_CHAIN = new X509Certificate[0];

    // the variant of validation, named by the caller
    final String variant;

    // the date to validate at; null means now
    Date validationDate;

    CertPathValidatorBase(String type, String variant) {
        this.variant = variant;
    }

    /**
     * Returns a validator of the given variant that trusts the given
     * collection of X509Certificate objects.
     */
    public static CertPathValidatorBase getInstance(String variant,
            Collection trustedCerts) {
        return new CollectionCertPathValidator(variant, trustedCerts);
    }

    /**
     * Validates the given chain, end entity first, and returns the chain
     * that was checked, ending with a trusted certificate.
     */
    public X509Certificate[] validate(X509Certificate[] chain)
            throws CertificateException {
        return validateChain(chain, null, null);
    }

    public abstract Collection getCertificates();

    abstract X509Certificate[] validateChain(X509Certificate[] chain,
            Collection checks, Object parameter) throws CertificateException;
}

/*
 * Signals a failed chain check. The message is the text of the type object, or an explicit message
 * when one is given. The type constants are strings, so callers can compare getMessage with
 * type.toString().
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A certificate chain failed validation; the type tells why.
 */
public class ValidatorException extends CertificateException {

    private static final long serialVersionUID = 1L;

    public static final Object CERT_EXPIRED = "Certificate expired";

    public static final Object CERT_NOT_YET_VALID = "Certificate not yet valid";

    public static final Object NAME_CHAINING = "Issuer does not match subject of next certificate";

    public static final Object SIGNATURE_ERROR = "Signature does not verify";

    public static final Object CA_EXTENSIONS = "CA certificate extensions not valid";

    public static final Object NO_TRUST_ANCHOR = "No trusted certificate found";

    public ValidatorException(Object type) {
        // The shorter constructors pass null onward for the certificate and then for the cause.
        this(type, null);
    }

    public ValidatorException(Object type, X509Certificate cert) {
        this(type, cert, null);
    }

    public ValidatorException(Object type, X509Certificate cert, Throwable cause) {
        super(String.valueOf(type), cause);
    }

    public ValidatorException(String msg, Object type, X509Certificate cert) {
        // A null msg falls back to the type's text, the same way the other constructors build
        // their message.
        super(msg != null ? msg : String.valueOf(type));
    }
}

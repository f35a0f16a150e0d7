/*
 * Builds small EC certificate chains with Bouncy Castle and checks CollectionCertPathValidator
 * through CertPathValidatorBase. Every certificate carries KEY's public key, so a certificate
 * signed with KEY verifies under any parent, and the names alone decide the chaining. Validity
 * windows are measured in days from now. The tests check that a missing trusted root is appended,
 * and that each failure type, the CA extension checks and an unknown variant are refused.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class CollectionCertPathValidatorTest {

    private static final KeyPair KEY = newKeyPair();
    /**
     * A second key pair, used only to give a certificate a signature that KEY's public key cannot
     * verify.
     */
    private static final KeyPair OTHER = newKeyPair();
    private static final BasicConstraints CA = new BasicConstraints(true);
    /**
     * Key usage bits that a CA needs: certificate signing and CRL signing.
     */
    private static final int SIGN = KeyUsage.keyCertSign | KeyUsage.cRLSign;
    /**
     * Each certificate takes the next serial number, so no two certificates in a run share one.
     */
    private static long serial = 1;

    /**
     * Root is self-issued and Int is issued by Root, both marked as CA with SIGN; EE is issued by
     * Int and has no extensions.
     */
    private final X509Certificate root = cert("CN=Root", "CN=Root", KEY, 0, CA, SIGN);
    private final X509Certificate intermediate = cert("CN=Int", "CN=Root", KEY, 0, CA, SIGN);
    private final X509Certificate ee = cert("CN=EE", "CN=Int", KEY, 0, null, null);

    private static KeyPair newKeyPair() {
        try {
            // EC keys of 256 bits.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(256);
            return kpg.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // a certificate of KEY's public key, valid from 'fromDay' days on for two days
    private static X509Certificate cert(String subject, String issuer, KeyPair signer,
            int fromDay, BasicConstraints bc, Integer keyUsage) {
        try {
            long day = 86400000L;
            long now = System.currentTimeMillis();
            // notBefore is now plus (fromDay - 1) days and notAfter is now plus (fromDay + 1)
            // days. So 0 gives yesterday to tomorrow, -3 gives four to two days ago (expired), and
            // 3 gives two to four days ahead (not yet valid).
            X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                    BigInteger.valueOf(serial++), new Date(now + (fromDay - 1) * day),
                    new Date(now + (fromDay + 1) * day), new X500Name(subject), KEY.getPublic());
            if (bc != null) {
                // Both extensions are marked critical.
                b.addExtension(Extension.basicConstraints, true, bc);
            }
            if (keyUsage != null) {
                b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage.intValue()));
            }
            // The signer's private key signs the certificate, while the subject key is always
            // KEY's.
            PrivateKey key = signer.getPrivate();
            return new JcaX509CertificateConverter().getCertificate(
                    b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(key)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static X509Certificate[] validate(String variant, Collection trusted,
            X509Certificate... chain) throws CertificateException {
        return CertPathValidatorBase.getInstance(variant, trusted).validate(chain);
    }

    private static void fails(Object type, Collection trusted, X509Certificate... chain) {
        // A null type checks only the exception class. Otherwise the message must equal the type's
        // text, which ValidatorException builds with String.valueOf.
        ValidatorException e = assertThrows(ValidatorException.class, () -> validate("", trusted, chain));
        if (type != null) {
            assertEquals(type.toString(), e.getMessage());
        }
    }

    @Test
    void chainEndingBelowATrustedIssuerGetsItAppended() throws Exception {
        Collection trusted = Collections.singleton(root);
        // A chain ending at Int, whose issuer is the trusted Root, comes back with Root appended.
        assertArrayEquals(new X509Certificate[] { ee, intermediate, root },
                validate("", trusted, ee, intermediate));
        X509Certificate[] withRoot = { ee, intermediate, root };
        // A chain that already ends with the trusted certificate is returned as the same array.
        assertSame(withRoot, validate("", trusted, withRoot));
    }

    @Test
    void failures() {
        Collection trusted = Collections.singleton(root);
        // Both a null chain and an empty chain are refused.
        assertThrows(CertificateException.class, () -> validate("", trusted, (X509Certificate[]) null));
        assertThrows(CertificateException.class, () -> validate("", trusted));

        fails(ValidatorException.CERT_EXPIRED, trusted,
                cert("CN=EE", "CN=Int", KEY, -3, null, null), intermediate);
        fails(ValidatorException.CERT_NOT_YET_VALID, trusted,
                cert("CN=EE", "CN=Int", KEY, 3, null, null), intermediate);
        // With an empty trust set, no chain can end at a trusted certificate.
        fails(ValidatorException.NO_TRUST_ANCHOR, Collections.EMPTY_SET, ee, intermediate);
        // EE names Int as its issuer but is followed by Root, so the names fail to chain.
        fails(ValidatorException.NAME_CHAINING, trusted, ee, root);
        // EE is signed with OTHER, so Int's key (KEY) cannot verify it.
        fails(ValidatorException.SIGNATURE_ERROR, trusted,
                cert("CN=EE", "CN=Int", OTHER, 0, null, null), intermediate);

        // CA checks: no CA basic constraint, a path too long, no keyCertSign
        fails(null, trusted, ee, cert("CN=Int", "CN=Root", KEY, 0, null, SIGN));
        // The root allows a path length of 0, yet Int sits below it as a further CA.
        fails(null, Collections.singleton(cert("CN=Root", "CN=Root", KEY, 0, new BasicConstraints(0), SIGN)),
                ee, intermediate);
        // The root's key usage lacks keyCertSign.
        fails(null, Collections.singleton(cert("CN=Root", "CN=Root", KEY, 0, CA, KeyUsage.digitalSignature)),
                ee, intermediate);

        // the variant names are hidden, so any other variant is unknown
        CertificateException e = assertThrows(CertificateException.class,
                () -> validate("tls", trusted, ee, intermediate));
        // An unknown variant throws a plain CertificateException, not a ValidatorException, and
        // its message ends with the variant name.
        assertEquals(CertificateException.class, e.getClass());
        assertTrue(e.getMessage().endsWith("tls"));
    }
}

package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * A CertPathValidator implementation that uses a collection of X509Certificate
 * objects as the trust anchor.
 */
public final class CollectionCertPathValidator extends CertPathValidatorBase {

    private static String[] strings;
    static {
	String[] a = new String[20];
	a[0] = decodeString(xorChars(""));
	a[1] = decodeString(xorChars(""));
	a[2] = decodeString(xorChars(""));
	a[3] = decodeString(xorChars(""));
	a[4] = decodeString(xorChars(""));
	a[5] = decodeString(xorChars(""));
	a[6] = decodeString(xorChars(""));
	a[7] = decodeString(xorChars(""));
	a[8] = decodeString(xorChars(""));
	a[9] = decodeString(xorChars(""));
	a[10] = decodeString(xorChars(""));
	a[11] = decodeString(xorChars(""));
	a[12] = decodeString(xorChars(""));
	a[13] = decodeString(xorChars(""));
	a[14] = decodeString(xorChars(""));
	a[15] = decodeString(xorChars(""));
	a[16] = decodeString(xorChars(""));
	a[17] = decodeString(xorChars(""));
	a[18] = decodeString(xorChars(""));
	a[19] = decodeString(xorChars(""));
	strings = a;

    }

    static final String extensionOidP = decodeString(xorChars(""));

    static final ObjectIdentifier netscapeCertTypeId = NetscapeCertTypeExtension.NetscapeCertType_Id;

    // extended key usage extension OID
    static final String extendedKeyUsageOid = decodeString(xorChars(""));

    // basic constaints extension OID
    static final String basicConstraintsOid = decodeString(xorChars(""));

    // netscape certificate type OID
    static final String netscapeCertTypeOid = decodeString(xorChars(""));

    // key usage extension OID
    static final String keyUsageOid = decodeString(xorChars(""));

    private static final String sslServerBit = decodeString(xorChars(""));
    private static final String sslCaBit = decodeString(xorChars(""));

    private static final Debug debug = 
	Debug.getInstance(decodeString(xorChars("")));

    private Map certsBySubject;
    private Collection certificates;

    CollectionCertPathValidator(String variant, Collection trustedCerts) {
	super(strings[1], variant);
	this.certificates = trustedCerts;
	certsBySubject = new HashMap();
	for (Iterator i = trustedCerts.iterator(); i.hasNext(); ) {
	    X509Certificate cert =
                (X509Certificate)i.next();
	    X500Principal name = cert.getSubjectX500Principal();
	    List list = (List)certsBySubject.get(name);
	    if (list == null) {
		list = new ArrayList(2);
		certsBySubject.put(name, list);
	    }
	    list.add(cert);
	}
    }
    
    @Override
    public Collection getCertificates() {
	return certificates;
    }

    @Override
    X509Certificate[] validateChain(X509Certificate[] chain, Collection checks,
	Object parameter) throws CertificateException {
	if (chain == null || chain.length == 0) {
	    throw new CertificateException(strings[9]);
	}

	Date date = validationDate;
	if (date == null) {
	    date = new Date();
	}

	// first pass: construct a path
	X509Certificate[] correctOrderCerts = buildChain(chain, date);

	// second pass: check validity, name chaining, signatures and
	// extensions
	for (int i = correctOrderCerts.length - 2; i >= 0; i--) {
	    X509Certificate issuerCert = correctOrderCerts[i + 1];
	    X509Certificate currCert = correctOrderCerts[i];

	    // check validity of cert
	    try {
		currCert.checkValidity(date);
	    } catch (CertificateExpiredException cee) {
		throw new ValidatorException
				(ValidatorException.CERT_EXPIRED, currCert);
	    } catch (CertificateNotYetValidException cnyve) {
		throw new ValidatorException
				(ValidatorException.CERT_NOT_YET_VALID, currCert);
	    }

	    // check name chaining and verify signature
	    if (currCert.getIssuerX500Principal().equals
		    (issuerCert.getSubjectX500Principal()) == false) {
		throw new ValidatorException
			(ValidatorException.NAME_CHAINING, currCert);
	    }
	    try {
		currCert.verify(issuerCert.getPublicKey());
	    } catch (GeneralSecurityException gse) {
		throw new ValidatorException
			(ValidatorException.SIGNATURE_ERROR, currCert, gse);
	    }

	    // only check extensions of CA certs, not of the end entity cert
	    if (i != 0) {
		checkExtensions(currCert, i);
	    }
	}

	int i = correctOrderCerts.length - 1;
	X509Certificate rootCert = correctOrderCerts[i];
	// check validity of trusted root cert
	try {
	    rootCert.checkValidity(date);
	} catch (CertificateExpiredException cee) {
	    throw new ValidatorException(ValidatorException.CERT_EXPIRED, rootCert);
	} catch (CertificateNotYetValidException cnyve) {
	    throw new ValidatorException(ValidatorException.CERT_NOT_YET_VALID, rootCert);
	}

	// only check extensions of a v3 root cert that is not the only cert
	if (i != 0 && rootCert.getVersion() == 3) {
	    checkExtensions(rootCert, correctOrderCerts.length - 1);
	}

	return correctOrderCerts;
    }

    private void checkExtensions(X509Certificate cert, int certNumber)
	    throws CertificateException {

	Set unresolvedCritExts = cert.getCriticalExtensionOIDs();
	// the cert has no unresolved extensions
	if (unresolvedCritExts == null) {
	    unresolvedCritExts = Collections.EMPTY_SET;
	}
   
	checkBasicConstraints(cert, unresolvedCritExts, certNumber);
	checkKeyUsage(cert, unresolvedCritExts);
	checkCertType(cert, unresolvedCritExts);
    }

    /**
     * Method to check netscape cert type extension
     */
    private void checkCertType(X509Certificate cert, Set unresCritExts)
	    throws CertificateException {
	if (variant.equals(strings[17]) == false) {
	    if (variant.equals(strings[16])
		    || variant.equals(strings[15])) {
		if (hasCertTypeBit(cert, sslServerBit) == false) {
		    throw new ValidatorException(strings[14],
			    ValidatorException.CA_EXTENSIONS, cert);
		} 
		unresCritExts.remove(netscapeCertTypeOid);
	    } else if (variant.equals(strings[13])
		    || variant.equals(strings[12])) {
		if (hasCertTypeBit(cert, sslCaBit) == false) {
		    throw new ValidatorException(strings[11],
			    ValidatorException.CA_EXTENSIONS, cert);
		}
		unresCritExts.remove(netscapeCertTypeOid);
	    } else {
		throw new CertificateException(strings[10] + variant);
	    }
	}
    }

    /**
     * Check if the certificate has the given NetscapeCertType bit set.
     * A certificate without that extension passes.
     */
    static boolean hasCertTypeBit(X509Certificate cert, String bit) {
	try {
	    NetscapeCertTypeExtension ext = null;
	    if (cert instanceof X509CertImpl) {
		X509CertImpl impl = (X509CertImpl)cert;
		ext = (NetscapeCertTypeExtension)
		    impl.getExtension(netscapeCertTypeId);
		if (ext == null) {
		    return true;
		}
	    } else {
		byte[] ext_value = cert.getExtensionValue(netscapeCertTypeOid);
		if (ext_value == null)
		    return true;
		DerInputStream in = new DerInputStream(ext_value);
		byte[] encoded = in.getOctetString();
		encoded = new DerValue(encoded).getUnalignedBitString().toByteArray();
		ext = new NetscapeCertTypeExtension(encoded);
	    }
	    return ((Boolean)ext.get(bit)).booleanValue();
	} catch (IOException e) {
	    return false;
	}
    }


    private void checkBasicConstraints(X509Certificate cert, Set unresCritExts,
	    int certNumber) throws CertificateException {

	// remove BasicContraints OID, processed below
	unresCritExts.remove(basicConstraintsOid);

	// Check basic constraints
	int constraints = cert.getBasicConstraints();
	// this is a EE cert
	if (constraints < 0) {
	    throw new ValidatorException(strings[18], ValidatorException.CA_EXTENSIONS,
		cert);
	}
	// the max pathLen constraint is violated
	if ((certNumber - 1) > constraints) {
	    throw new ValidatorException(strings[19], ValidatorException.CA_EXTENSIONS,
		cert);
	}
    }

    private void checkKeyUsage(X509Certificate cert, Set unresCritExts)
	    throws CertificateException {

	// remove KeyUsage OID, processed below
	unresCritExts.remove(keyUsageOid);
	unresCritExts.remove(extendedKeyUsageOid);

	// Check key usage
	boolean[] usages = cert.getKeyUsage();
	// no KeyUsage extension --> no check required
	if (usages != null) {
	    // Rather than checking all the ext key usages, we check
	    // only keyCertSign,
	    if (usages.length < 6 || usages[5] == false) {
		throw new ValidatorException(strings[0],
		    ValidatorException.CA_EXTENSIONS, cert);
	    }
	}
    }

    /**
     * Builds the chain to validate. If any cert of the given chain is
     * trusted, the given chain is returned as it is; otherwise a trusted
     * issuer of the last cert is appended to a copy of the chain.
     */
    private X509Certificate[] buildChain(X509Certificate[] chain, Date date)
	    throws CertificateException {
	List certs = new ArrayList(chain.length);

	// if any of the certs in the chain match a CA cert in the
	// keystore then it does not matter what the rest are. Just return the
	// chain.
	for (int i = 0; i < chain.length; i++) {
	    X509Certificate matchingTrustedCert =
		findTrustedCertificate(chain[i]);
	    if (matchingTrustedCert != null) {
		if (debug != null && Debug.isOn(strings[6])) {
		    System.out.println(strings[3]);
		    System.out.println(matchingTrustedCert);
		}
		return chain;
	    }
	}

	for (int i = 0; i < chain.length; i++) {
	    certs.add(chain[i]);
	    if (debug != null && Debug.isOn(strings[6])) {
		System.out.println(strings[7] + chain[i].toString());
	    }
	}
	X509Certificate lastCert = chain[chain.length - 1];
	X500Principal subjectPrincipal =
	    lastCert.getSubjectX500Principal();
	X500Principal issuerPrincipal =
	    lastCert.getIssuerX500Principal();

	if (subjectPrincipal.equals(issuerPrincipal) == false) {
	    // lastCert is not a self signed certificate. Need to find
	    // a trusted root CA cert which can be the issuer of lastCert
	    List list = (List)certsBySubject.get(issuerPrincipal);
	    if (list != null) {
		for (Iterator i = list.iterator(); i.hasNext(); ) {
		    X509Certificate trustedRoot = (X509Certificate)i.next();
		    try {
			trustedRoot.checkValidity(date);
			lastCert.verify(trustedRoot.getPublicKey());
			certs.add(trustedRoot);
			if (debug != null && Debug.isOn(strings[6])) {
			    System.out.println(strings[3]);
			    System.out.println(trustedRoot);
			}
			return (X509Certificate[])certs.toArray(EMPTY_CHAIN);
		    } catch (CertificateExpiredException cee) {
			if (debug != null && Debug.isOn(strings[6])) {
			    System.out.println(strings[4]);
			    System.out.println(trustedRoot);
			}
			continue;
		    } catch (CertificateNotYetValidException cnye) {
			if (debug != null && Debug.isOn(strings[6])) {
			    System.out.println(strings[8]);
			    System.out.println(trustedRoot);
			}
			continue;
		    } catch (GeneralSecurityException ge) {
			if (debug != null && Debug.isOn(strings[6])) {
			    System.out.println(strings[5]);
			    System.out.println(trustedRoot);
			}
			continue;
		    }
		}
	    }
	}

	if (debug != null && Debug.isOn(strings[6])) {
	    System.out.println(strings[2]);
	}
	throw new ValidatorException(ValidatorException.NO_TRUST_ANCHOR);
    }

    private X509Certificate findTrustedCertificate(X509Certificate cert) {
	X500Principal subjectPrinc = cert.getSubjectX500Principal();
	List list = (List)certsBySubject.get(subjectPrinc);
	if (list == null) {
	    return null;
	}
	for (Iterator i = list.iterator(); i.hasNext(); ) {
	    X509Certificate trustedCert = (X509Certificate)i.next();
	    if (trustedCert.equals(cert)) {
		return cert;
	    }
	}
	return null;
    }


    /*
     * Decode given chars with a repeating five-char XOR key, returning the
     * interned result.
     */
    private static String decodeString(char[] data) {
	int i = 0;
	while (i < data.length) {
	    switch (i % 5) {
		case 0:
		    data[i] ^= 'Y';
		break;
		case 1:
		    data[i] ^= 'L';
		break;
		case 2:
		    data[i] ^= 't';
		break;
		case 3:
		    data[i] ^= 'T';
		break;
		default:
		    data[i] ^= 'V';
	    }
	    i++;
	}
	return new String(data).intern();
    }

    /**
     * Return the chars of the given String; a single char is first xored
     * with 0x56.
     */
    private static char[] xorChars(String s) {
	char[] data = s.toCharArray();
	if (data.length != 1) {
	    return data;
	}
	data[0] ^= 0x56;
	return data;
    }
}

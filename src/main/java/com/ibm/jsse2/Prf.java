package com.ibm.jsse2;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The pseudo-random function of a PRF algorithm: the HMAC of its hash,
 * keyed with a secret.
 */
final class Prf {

    private final Mac mac;

    Prf(CipherSuite.PrfAlgorithm algorithm, ProtocolVersion version, byte[] secret)
            throws NoSuchAlgorithmException {
        String macName = "Hmac" + algorithm.name;
        mac = Mac.getInstance(macName);
        try {
            mac.init(new SecretKeySpec(secret, macName));
        } catch (InvalidKeyException e) {
            throw new NoSuchAlgorithmException(macName, e);
        }
    }
}

/*
 * Holds a Diffie-Hellman group (modulus and base), generates a local key pair over it and derives
 * a shared secret from a peer's public value. A caller builds the object either from one of two
 * built-in group pairs or from explicit values. It then calls generateKeys, sends getPublicValue
 * to the peer, and passes the peer's value to computeSharedSecret. computeSharedSecret relies on
 * the private key that generateKeys stores, so it must run after it. Every JCA lookup uses a named
 * provider when ProviderSupport.useNamedProvider() is true and the default lookup otherwise, and
 * checked security failures come back wrapped in RuntimeException.
 */
package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

final class DhKeyExchange {

    /**
     * Group prime and generator, used both to generate the local key pair and to rebuild the
     * peer's public key, so both sides must share them.
     */
    private BigInteger modulus, base;

    // Diffie-Hellman stuff
    private PrivateKey privateKey;

    /**
     * Local public value Y; stays null until generateKeys succeeds.
     */
    private BigInteger publicValue;

    private DHParameterSpec paramSpec;

    private SecureRandom random;

    /**
     * Filled once at class load; the BigInteger constants below index into it, so it must stay
     * declared above them because static initializers run in text order.
     */
    private static String[] strings = { decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")) };

    /**
     * May be null, so every trace below checks it before asking Debug.isOn.
     */
    private final static Debug debug = Debug.getInstance(decodeString(decodeChars("")));

    /**
     * Each group constant is parsed as base-16 text; a malformed entry would make BigInteger throw
     * during class initialization.
     */
    final static BigInteger defaultPrime = new BigInteger(strings[13], 16);

    final static BigInteger defaultGenerator = new BigInteger(strings[12], 16);

    final static BigInteger primeSetB = new BigInteger(strings[11], 16);

    final static BigInteger generatorSetB = new BigInteger(strings[10], 16);

    final static BigInteger primeSetC = new BigInteger(strings[18], 16);

    final static BigInteger generatorSetC = new BigInteger(strings[17], 16);

    final static BigInteger altPrime = new BigInteger(strings[16], 16);

    final static BigInteger altGenerator = new BigInteger(strings[15], 16);

    final static BigInteger primeSetD = new BigInteger(strings[14], 16);

    /**
     * true selects the alt prime/generator pair and false the default pair; the constructors pick
     * no other built-in set.
     */
    DhKeyExchange(boolean isSet) {
        if (isSet) {
            this.modulus = altPrime;
            this.base = altGenerator;
        } else {
            this.modulus = defaultPrime;
            this.base = defaultGenerator;
        }
    }

    /**
     * Values are stored as given, with no check on the prime or the generator.
     */
    DhKeyExchange(BigInteger modulus, BigInteger base) {
        this.modulus = modulus;
        this.base = base;
    }

    BigInteger getModulus() {
        return modulus;
    }

    BigInteger getBase() {
        return base;
    }

    /**
     * The third DHParameterSpec argument is the private exponent length in bits, so 512 is kept,
     * while any other request, such as 1024 against a 2048-bit modulus, becomes 2048. The private
     * key is kept for computeSharedSecret, and a repeat call replaces both keys.
     */
    void generateKeys(SecureRandom secure, int keysize) {
        try {
            if (keysize != 512) {
                // any size but 512 falls back to the modulus length
                keysize = modulus.bitLength();
            }
            // create specification object, with apps information and
            // keysize
            DHParameterSpec paramSpec = new DHParameterSpec(modulus, base,
                    keysize);
            // generate the keys
            KeyPairGenerator kpg = null;
            if (ProviderSupport.useNamedProvider()) {
                kpg = KeyPairGenerator.getInstance(strings[0],
                        strings[4]);
            } else {
                kpg = KeyPairGenerator.getInstance(strings[0]);
            }
            if (debug != null && Debug.isOn(strings[1])) {
                System.out.println(strings[5]
                        + kpg.getProvider());
            }
            // The generator must be initialized with the group before generateKeyPair, or it would
            // fall back to its own parameters.
            kpg.initialize(paramSpec);
            if (debug != null && Debug.isOn(strings[1])) {
                System.out.println(strings[2]
                        + kpg.getProvider());
            }
            KeyPair keyPair = kpg.generateKeyPair();
            privateKey = keyPair.getPrivate();
            PublicKey publicKey = keyPair.getPublic();
            // When the provider's public key is not a DHPublicKey, Y is pulled out through a
            // KeyFactory. That factory comes from the named provider or the generator's own
            // provider, so it can read that provider's key type.
            if (publicKey instanceof DHPublicKey) {
                publicValue = ((DHPublicKey) publicKey).getY();
            } else {
                KeyFactory factory = null;
                if (ProviderSupport.useNamedProvider()) {
                    factory = KeyFactory.getInstance(strings[0],
                            strings[4]);
                } else {
                    factory = KeyFactory.getInstance(strings[0],
                            kpg.getProvider());
                }
                if (debug != null && Debug.isOn(strings[1])) {
                    System.out.println(strings[6] + factory.getProvider());
                }
                // The cast holds because DHPublicKeySpec.class was the spec type requested.
                DHPublicKeySpec keySpec = (DHPublicKeySpec) factory
                        .getKeySpec(publicKey, DHPublicKeySpec.class);
                publicValue = keySpec.getY();
            }
        } catch (GeneralSecurityException e) {
            // rethrow; use a compatible exception
            throw new RuntimeException(strings[3], e);
        }
    }

    /**
     * Returns null before generateKeys has run.
     */
    BigInteger getPublicValue() {
        return publicValue;
    }

    /**
     * Rebuilds the peer key as DHPublicKeySpec(y, p, g) using this object's modulus and base, so
     * the peer must use the same group. It then runs one key-agreement phase with the stored
     * private key.
     */
    byte[] computeSharedSecret(BigInteger otherPublicValue) {
        try {
            // now that we have everything, employ keys
            // create public key specification
            KeyFactory kfactory = null;
            if (ProviderSupport.useNamedProvider()) {
                kfactory = KeyFactory.getInstance(strings[0],
                        strings[4]);
            } else {
                // Unlike the fallback in generateKeys, this is a plain lookup not tied to the
                // generator's provider.
                kfactory = KeyFactory.getInstance(strings[0]);
            }
            if (debug != null && Debug.isOn(strings[1])) {
                System.out
                        .println(strings[6] + kfactory.getProvider());
            }
            KeySpec keySpec = new DHPublicKeySpec(otherPublicValue, modulus,
                    base);
            // create public key object
            PublicKey publicKey = kfactory.generatePublic(keySpec);
            // create and initialize key agreement object using
            // initialized DH key
            KeyAgreement agreement = null;
            if (ProviderSupport.useNamedProvider()) {
                agreement = KeyAgreement.getInstance(strings[0],
                        strings[4]);
            } else {
                agreement = KeyAgreement.getInstance(strings[0]);
            }
            if (debug != null && Debug.isOn(strings[1])) {
                System.out.println(strings[8]
                        + agreement.getProvider());
            }
            // Needs the private key that generateKeys stored.
            agreement.init(privateKey);
            if (debug != null && Debug.isOn(strings[1])) {
                System.out.println(strings[7]
                        + agreement.getProvider());
            }
            // Two-party Diffie-Hellman has a single phase, so lastPhase is true and the secret can
            // be taken straight after.
            agreement.doPhase(publicKey, true);
            return agreement.generateSecret();
        } catch (GeneralSecurityException e) {
            // rethrow; use a compatible exception
            throw new RuntimeException(strings[9], e);
        }
    }

    /**
     * Strings of length zero or two or more pass through unchanged, and only a one-character
     * string has its char XORed with 20. For example, 'A' (65) becomes 85.
     */
    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();

        if (chars.length >= 2)
            return chars;
        if (chars.length == 0)
            return chars;

        chars[0] ^= 20;
        return chars;
    }

    /**
     * XORs each char in place with a key chosen by index mod 5 (96, 30, 59, 14, 20), so index 7
     * uses 59. XOR undoes itself, so a second pass restores the input. The array is changed in
     * place and the result is interned.
     */
    private static String decodeString(char[] chars) {
        for (int offset = 0, len = chars.length; offset < len;) {
            int key = 0;

            switch (offset % 5) {
            case 0:
                key = 96;
                break;
            case 1:
                key = 30;
                break;
            case 2:
                key = 59;
                break;
            case 3:
                key = 14;
                break;
            default:
                key = 20;
                break;
            }
            chars[offset] ^= key;
            offset++;
        }

        return new String(chars).intern();
    }
}

/*
 * Wraps one JCA Cipher that is initialised once, for one direction, with a key and, when the suite
 * has one, an IV. newCipherBox turns the NULL bulk cipher into a box that holds no cipher. process
 * then either returns its input unchanged or feeds it through the cipher's running state.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A bulk cipher keyed and initialised to encrypt or decrypt records.
 * The NULL cipher passes data through.
 */
final class CipherBox {

    // null for the NULL cipher
    private final Cipher cipher;

    private CipherBox(Cipher cipher) {
        this.cipher = cipher;
    }

    static CipherBox newCipherBox(ProtocolVersion version,
            CipherSuite.BulkCipher bulkCipher, byte[] key, byte[] iv,
            boolean encrypt) throws NoSuchAlgorithmException {
        // The test is by identity, so only the B_NULL constant gets pass-through; a separately
        // built "NULL" bulk cipher would reach getInstance.
        if (bulkCipher == CipherSuiteConstants.B_NULL) {
            return new CipherBox(null);
        }
        try {
            Cipher cipher = Cipher.getInstance(bulkCipher.name);
            SecretKeySpec keySpec = new SecretKeySpec(key,
                    bulkCipher.name.split("/")[0]);
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (bulkCipher.ivLength == 0) {
                cipher.init(mode, keySpec);
            } else {
                cipher.init(mode, keySpec, new IvParameterSpec(iv));
            }
            return new CipherBox(cipher);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new NoSuchAlgorithmException(bulkCipher.name, e);
        }
    }

    byte[] process(byte[] data) {
        if (cipher == null) {
            return data;
        }
        // update rather than doFinal keeps the CBC chaining and RC4 stream state from one record
        // to the next.
        return cipher.update(data);
    }
}

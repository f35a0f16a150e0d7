/*
 * Tests the cipher-suite parts: an AES-128 round trip through two CipherBoxes, the NULL cipher
 * returning its input, NoSuchAlgorithmException for an unknown transformation or hash, the
 * availability cache on BulkCipher, and PRF creation for the primary algorithm. Every cipher is
 * built for the default protocol version.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CipherSuiteTest {

    private static final ProtocolVersion V = ProtocolVersion.DEFAULT;

    @Test
    void aesRecordDecryptsBack() throws Exception {
        // The key is sixteen bytes of 7 and the IV is all zero. The record is exactly 16 ASCII
        // bytes, one AES block, so with NoPadding update returns the whole block at once.
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        Arrays.fill(key, (byte) 7);
        byte[] record = "sixteen byte rec".getBytes(StandardCharsets.US_ASCII);
        byte[] sealed = CipherSuiteConstants.B_AES_128.newCipher(V, key, iv, true).process(record);
        assertFalse(Arrays.equals(record, sealed));
        // A fresh decrypting box with the same key and IV undoes the encryption, because each box
        // starts from the IV.
        byte[] opened = CipherSuiteConstants.B_AES_128.newCipher(V, key, iv, false).process(sealed);
        assertArrayEquals(record, opened);
    }

    @Test
    void nullCipherPassesDataThrough() throws Exception {
        byte[] data = { 1, 2, 3 };
        // assertSame shows that pass-through returns the very same array, not a copy.
        assertSame(data, CipherSuiteConstants.B_NULL.newCipher(V, new byte[0], new byte[0], true).process(data));
    }

    @Test
    void missingCipherOrHashIsNoSuchAlgorithm() {
        CipherSuite.BulkCipher missing = new CipherSuite.BulkCipher("NoSuchCipher/CBC/NoPadding", 16, 16, true);
        assertThrows(NoSuchAlgorithmException.class, () -> missing.newCipher(V, new byte[16], new byte[16], true));
        // The MAC name becomes "HmacNoSuchHash", which Mac.getInstance cannot find.
        CipherSuite.PrfAlgorithm missingHash = new CipherSuite.PrfAlgorithm("NoSuchHash", 32);
        assertThrows(NoSuchAlgorithmException.class, () -> missingHash.createPrf(V, new byte[32]));
    }

    @Test
    void aes256IsAvailableAndRememberedUntilCleared() throws Exception {
        // Reflection reads the private static cache map, which is keyed by the BulkCipher constant
        // itself.
        Field field = CipherSuite.BulkCipher.class.getDeclaredField("cache");
        field.setAccessible(true);
        Map cache = (Map) field.get(null);
        assertTrue(CipherSuiteConstants.B_AES_256.isAvailable());
        // After isAvailable answers, the cache holds Boolean.TRUE for AES-256.
        assertEquals(Boolean.TRUE, cache.get(CipherSuiteConstants.B_AES_256));
        CipherSuite.BulkCipher.clearCache();
        assertTrue(cache.isEmpty());
    }

    @Test
    void primaryPrfIsCreated() throws Exception {
        // HmacSHA256 accepts a 48-byte all-zero secret.
        assertNotNull(CipherSuiteConstants.PRF_PRIMARY.createPrf(V, new byte[48]));
    }
}

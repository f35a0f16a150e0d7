package com.ibm.jsse2;

import com.ibm.jsse2.CipherSuite.BulkCipher;
import com.ibm.jsse2.CipherSuite.KeyExchange;
import com.ibm.jsse2.CipherSuite.PrfAlgorithm;

/**
 * The key exchanges, bulk ciphers and PRF algorithms that cipher suites are
 * made of. A bulk cipher is named by its JCA transformation.
 */
interface CipherSuiteConstants {

    KeyExchange K_NULL = new KeyExchange("NULL", true);
    KeyExchange K_RSA = new KeyExchange("RSA", true);
    KeyExchange K_RSA_EXPORT = new KeyExchange("RSA_EXPORT", true);
    KeyExchange K_DHE_RSA = new KeyExchange("DHE_RSA", true);
    KeyExchange K_DHE_DSS = new KeyExchange("DHE_DSS", true);
    KeyExchange K_DH_ANON = new KeyExchange("DH_anon", true);
    KeyExchange K_KRB5 = new KeyExchange("KRB5", true);
    KeyExchange K_KRB5_EXPORT = new KeyExchange("KRB5_EXPORT", true);

    // name, key length, IV size, available in this JDK
    BulkCipher B_NULL = new BulkCipher("NULL", 0, 0, true);
    BulkCipher B_RC4_40 = new BulkCipher("RC4", 5, 0, true);
    BulkCipher B_RC4_128 = new BulkCipher("RC4", 16, 0, true);
    BulkCipher B_RC2_40 = new BulkCipher("RC2/CBC/NoPadding", 5, 8, true);
    BulkCipher B_DES_40 = new BulkCipher("DES/CBC/NoPadding", 5, 8, true);
    BulkCipher B_DES = new BulkCipher("DES/CBC/NoPadding", 8, 8, true);
    BulkCipher B_3DES = new BulkCipher("DESede/CBC/NoPadding", 24, 8, true);
    BulkCipher B_AES_128 = new BulkCipher("AES/CBC/NoPadding", 16, 16, true);
    BulkCipher B_AES_256 = new BulkCipher("AES/CBC/NoPadding", 32, 16, true);

    PrfAlgorithm PRF_PRIMARY = new PrfAlgorithm("SHA256", 32);
    PrfAlgorithm PRF_SECONDARY = new PrfAlgorithm("SHA384", 48);
    PrfAlgorithm PRF_FALLBACK = new PrfAlgorithm("SHA1", 20);
}

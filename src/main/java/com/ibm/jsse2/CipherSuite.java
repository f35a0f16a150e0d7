/*
 * Builds, when the class loads, a fixed registry of cipher suites keyed both by 16-bit code and by
 * name, and answers lookups from it. The static initializer calls register or registerUnsupported
 * for each suite; each suite's usable flag combines its supported flag, its key exchange and bulk
 * cipher flags and, in FIPS mode, its FIPS-approved flag. Only usable suites can be reached
 * through forName and values, while valueOf resolves any wire code. BulkCipher probes whether a
 * cipher can actually be created and caches the result under a lock. Strings come from XOR-masked
 * character arrays passed through toXorChars and decodeString, so encodedStrings must be set up
 * before the static block runs.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Objects are immutable.
 */
final class CipherSuite implements Comparable, CipherSuiteConstants {

    /**
     * Read once at class load, before any register call, because the constructor consults it to
     * decide usability; later changes to the mode do not alter existing suites.
     */
    private static final boolean FIPS_MODE;
    static final int PROTOCOL_ONE = 1;
    static final int MAX_RECORD_SIZE = 0x12C;
    static final boolean ENABLED_BY_DEFAULT = false;

    /**
     * Holds every registered suite, usable or not, including the placeholders from
     * registerUnsupported, keyed by the combined two-byte code.
     */
    private static final Map BY_CODE;

    /**
     * Holds only usable suites, because register adds to it only when suite.usable is true, so
     * forName and values never see the rest.
     */
    private static final Map BY_NAME;

    final String name;

    final int code;

    /**
     * Larger values sort earlier under compareTo; unsupported placeholders get 0.
     */
    final int priority;

    final KeyExchange keyExchange;

    final BulkCipher bulkCipher;

    final PrfAlgorithm prfAlgorithm;

    /**
     * Copied from the bulk cipher's explicitIv flag, which only the tag-length BulkCipher
     * constructor sets to true.
     */
    final boolean isAead;

    final boolean usable;

    /**
     * Resolved after registration through valueOf, so it is the same object that BY_CODE holds for
     * code 0x0000.
     */
    static final CipherSuite NULL_SUITE;

    static final CipherSuite EMPTY_RENEGOTIATION_SCSV;

    /**
     * The indices have fixed roles: 0 and 3 drive the name rewrite in forName, 1, 2 and 4 build
     * its error texts, 5 and 6 form the duplicate messages, 7 and 8 name unknown codes, 9 to 12
     * are the name suffixes that choose the PRF, and 13 prefixes the bad-suffix error. Static
     * fields initialize in textual order, so this array must stay above the static block, or the
     * constructor would find it null.
     */
    private static String[] encodedStrings = { 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")) 
    };

    static {
        FIPS_MODE = FipsMode.isEnabled();
        // Both maps must exist before the first register call, which writes into them.
        BY_CODE = new HashMap();
        BY_NAME = new HashMap();

        // Arguments are name, code, priority, key exchange, bulk cipher, supported and
        // FIPS-approved. A duplicate code, a duplicate usable name or an unknown name suffix
        // throws, which fails class initialization as a whole.
        register(             decodeString(toXorChars("")),     0x0000, 0x0001,            K_NULL,            B_NULL, false,  false); //$NON-NLS-1$
        register(             decodeString(toXorChars("")),     0x00FF, 0x0002,            K_NULL,            B_NULL, false,  false); //$NON-NLS-1$
        register(     decodeString(toXorChars("")),     0x0004, 0x03B6,            K_RSA,            B_RC4_128,  true,  false); //$NON-NLS-1$
        register(    decodeString(toXorChars("")),     0x0005, 0x03AC,            K_RSA,            B_RC4_128,  true,  false); //$NON-NLS-1$
        register(       decodeString(toXorChars("")),     0x002F, 0x033E,            K_RSA,            B_AES_128,  true,   true); //$NON-NLS-1$
        register(     decodeString(toXorChars("")),     0x0035, 0x033C,            K_RSA,            B_AES_256,  true,   true); //$NON-NLS-1$
        register(  decodeString(toXorChars("")),     0x0033, 0x0339,            K_DHE_RSA,            B_AES_128,  true,   true); //$NON-NLS-1$
        register(    decodeString(toXorChars("")),     0x0039, 0x0337,            K_DHE_RSA,            B_AES_256,  true,   true); //$NON-NLS-1$
        register(  decodeString(toXorChars("")),     0x0032, 0x0334,            K_DHE_DSS,            B_AES_128,  true,   true); //$NON-NLS-1$
        register(    decodeString(toXorChars("")),     0x0038, 0x0332,            K_DHE_DSS,            B_AES_256,  true,   true); //$NON-NLS-1$
        register(        decodeString(toXorChars("")),     0x000A, 0x028A,            K_RSA,        B_3DES,  true,   true); //$NON-NLS-1$
        register( decodeString(toXorChars("")),     0xFEFF, 0x0285,            K_RSA,        B_3DES,  true,   true); //$NON-NLS-1$
        register(     decodeString(toXorChars("")),     0x0016, 0x0280,            K_DHE_RSA,        B_3DES,  true,   true); //$NON-NLS-1$
        register(  decodeString(toXorChars("")),     0x0013, 0x0276,            K_DHE_DSS,        B_3DES,  true,   true); //$NON-NLS-1$
        register(   decodeString(toXorChars("")),     0x0066, 0x0258,            K_DHE_DSS,            B_RC4_128,  true,  false); //$NON-NLS-1$
        register(   decodeString(toXorChars("")),     0x0009, 0x0226,            K_RSA,        B_DES,  true,  false); //$NON-NLS-1$
        register(         decodeString(toXorChars("")),     0xFEFE, 0x0221,            K_RSA,        B_DES,  true,  false); //$NON-NLS-1$
        register(      decodeString(toXorChars("")),     0x0015, 0x021C,            K_DHE_RSA,        B_DES,  true,  false); //$NON-NLS-1$
        register(   decodeString(toXorChars("")),     0x0012, 0x0212,            K_DHE_DSS,        B_DES,  true,  false); //$NON-NLS-1$
        register(   decodeString(toXorChars("")),     0x0003, 0x015E,            K_RSA_EXPORT,            B_RC4_40,  true,  false); //$NON-NLS-1$
        register(    decodeString(toXorChars("")),     0x0008, 0x0154,            K_RSA_EXPORT,        B_DES_40,  true,  false); //$NON-NLS-1$
        register(    decodeString(toXorChars("")),     0x0006, 0x0151,            K_RSA_EXPORT,            B_RC2_40,  true,  false); //$NON-NLS-1$
        register( decodeString(toXorChars("")),     0x0014, 0x014F,            K_DHE_RSA,        B_DES_40,  true,  false); //$NON-NLS-1$
        register(  decodeString(toXorChars("")),     0x0011, 0x014A,            K_DHE_DSS,        B_DES_40,  true,  false); //$NON-NLS-1$
        register(       decodeString(toXorChars("")),     0x0020, 0x0064,            K_KRB5,            B_RC4_128,  true,  false); //$NON-NLS-1$
        register(  decodeString(toXorChars("")),     0x0024, 0x005A,            K_KRB5,            B_RC4_128,  true,  false); //$NON-NLS-1$
        register(       decodeString(toXorChars("")),     0x001F, 0x0050,            K_KRB5,        B_3DES,  true,  false); //$NON-NLS-1$
        register(  decodeString(toXorChars("")),     0x0023, 0x004B,            K_KRB5,        B_3DES,  true,  false); //$NON-NLS-1$
        register(       decodeString(toXorChars("")),     0x001E, 0x0046,            K_KRB5,        B_DES,  true,  false); //$NON-NLS-1$
        register(  decodeString(toXorChars("")),     0x0022, 0x0041,            K_KRB5,        B_DES,  true,  false); //$NON-NLS-1$
        register(     decodeString(toXorChars("")),     0x0028, 0x003C,            K_KRB5_EXPORT,            B_RC4_40,  true,  false); //$NON-NLS-1$
        register(     decodeString(toXorChars("")),     0x002B, 0x0032,            K_KRB5_EXPORT,            B_RC4_40,  true,  false); //$NON-NLS-1$
        register(      decodeString(toXorChars("")),     0x0026, 0x0028,            K_KRB5_EXPORT,        B_DES_40,  true,  false); //$NON-NLS-1$
        register(      decodeString(toXorChars("")),     0x0029, 0x001E,            K_KRB5_EXPORT,        B_DES_40,  true,  false); //$NON-NLS-1$
        register(       decodeString(toXorChars("")),     0x0001, 0x00FA,            K_RSA,            B_NULL,  true,  false); //$NON-NLS-1$
        register(        decodeString(toXorChars("")),     0x0002, 0x00F0,            K_RSA,            B_NULL,  true,  false); //$NON-NLS-1$
        register(decodeString(toXorChars("")),     0x0034, 0x00BE,            K_DH_ANON,            B_AES_128, true,   true); //$NON-NLS-1$
        register(decodeString(toXorChars("")),     0x003A, 0x00B9,            K_DH_ANON,            B_AES_256, true,   true); //$NON-NLS-1$
        register(   decodeString(toXorChars("")),     0x0018, 0x00B6,            K_DH_ANON,            B_RC4_128, true,  false); //$NON-NLS-1$
        register(   decodeString(toXorChars("")),     0x001B, 0x00B4,            K_DH_ANON,        B_3DES, true,   true); //$NON-NLS-1$
        register(decodeString(toXorChars("")),     0x001A, 0x0096,            K_DH_ANON,        B_DES, true,  false); //$NON-NLS-1$
        register(    decodeString(toXorChars("")),     0x0017, 0x0082,            K_DH_ANON,            B_RC4_40, true,  false); //$NON-NLS-1$
        register(     decodeString(toXorChars("")),     0x0019, 0x0078,            K_DH_ANON,        B_DES_40, true,  false); //$NON-NLS-1$

        // unimplemented cipher suites, known by code only
        registerUnsupported(  decodeString(toXorChars("")),     0x0007);
        registerUnsupported(  decodeString(toXorChars("")),     0x000B);
        registerUnsupported( decodeString(toXorChars("")),     0x000C);
        registerUnsupported( decodeString(toXorChars("")),     0x000D);
        registerUnsupported( decodeString(toXorChars("")),     0x000E);
        registerUnsupported(  decodeString(toXorChars("")),     0x000F);
        registerUnsupported( decodeString(toXorChars("")),     0x0010);
        registerUnsupported( decodeString(toXorChars("")),     0x001C);
        registerUnsupported( decodeString(toXorChars("")),     0x001D);
        registerUnsupported(   decodeString(toXorChars("")),     0x0062);
        registerUnsupported(  decodeString(toXorChars("")),     0x0063);
        registerUnsupported( decodeString(toXorChars("")),     0x0064);
        registerUnsupported( decodeString(toXorChars("")),     0x0065);
        registerUnsupported(    decodeString(toXorChars("")),     0xFFE0);
        registerUnsupported(    decodeString(toXorChars("")),     0xFFE1);
        registerUnsupported(    decodeString(toXorChars("")),     0x0021);
        registerUnsupported(    decodeString(toXorChars("")),     0x0025);
        registerUnsupported(    decodeString(toXorChars("")),     0x0027);
        registerUnsupported(    decodeString(toXorChars("")),     0x002A);

        // fill in special cipher suites
        NULL_SUITE = valueOf(0x00, 0x00);
        EMPTY_RENEGOTIATION_SCSV = valueOf(0x00, 0xFF);
    }
    
    /**
     * The PRF is chosen from the first suffix the name ends with, tested in the order 11, 9, 12,
     * 10, so reordering the tests can change the result when suffixes overlap. For example, a
     * suite registered with supported true but fipsApproved false, as at code 0x0004, is usable
     * normally but becomes unusable in FIPS mode.
     */
    private CipherSuite(String name, int code, int priority, KeyExchange keyExchange, BulkCipher bulkCipher, boolean supported, boolean fipsApproved) {
        this.name = name;
        this.code = code;
        this.priority = priority;
        this.keyExchange = keyExchange;
        this.bulkCipher = bulkCipher;
        isAead = bulkCipher.explicitIv;
        if (name.endsWith(encodedStrings[11])) {
            prfAlgorithm = PRF_PRIMARY;
        } else if (name.endsWith(encodedStrings[9])) {
            prfAlgorithm = PRF_SECONDARY;
        } else if (name.endsWith(encodedStrings[12])) {
            prfAlgorithm = PRF_FALLBACK;
        } else if (name.endsWith(encodedStrings[10])) {
            prfAlgorithm = PRF_FALLBACK;
        } else {
            throw new IllegalArgumentException(encodedStrings[13] + name);
        }
        // Uses non-short-circuit and, so every flag is read; all three must be true for the suite
        // to be usable.
        boolean usable = supported & keyExchange.usable & bulkCipher.usable;
        if (FIPS_MODE) {
            usable &= fipsApproved;
        }
        this.usable = usable;
    }

    /**
     * Placeholder for a code that is known but not implemented: it is never usable and has no key
     * exchange, bulk cipher or PRF, so callers must check usability before touching those fields.
     */
    private CipherSuite(String name, int code) {
        this.name = name;
        this.code = code;
        usable = false;
        priority = 0;
        keyExchange = null;
        bulkCipher = null;
        prfAlgorithm = null;
        isAead = false;
    }

    /**
     * The usable flag is tested first, so placeholder suites with a null bulkCipher return false
     * without dereferencing it.
     */
    boolean isUsable() {
        return usable && bulkCipher.isAvailable();
    }

    /**
     * Versions at or above MIN_ALL_CIPHERS accept every suite; older versions reject only the two
     * AES bulk ciphers. A placeholder's null bulkCipher matches neither, so it reports true.
     */
    boolean isSupportedBy(ProtocolVersion version) {
        if (version.number >= ProtocolVersion.MIN_ALL_CIPHERS.number) {
            return true;
        }
        if (bulkCipher == B_AES_128 || bulkCipher == B_AES_256) {
            return false;
        }
        return true;
    }

    // return negative value if this's priority is higher
    public int compareTo(Object o) {
        // Subtracting priorities gives the order directly: this at 0x033E against another at
        // 0x033C yields 0x033C - 0x033E = -2, so this sorts first. The registered priorities are
        // small enough that the subtraction cannot overflow.
        return ((CipherSuite) o).priority - this.priority;
    }

    public String toString() {
        return name;
    }

    /**
     * A name that starts with encodedStrings[0] loses its first three characters and gets
     * encodedStrings[3] in front, so two spellings map to one registry key. Names missing from
     * BY_NAME or not usable throw, and in FIPS mode, checked at call time, the message gains the
     * extra text in encodedStrings[4].
     */
    static CipherSuite forName(String name) {
        if (name == null) {
            throw new IllegalArgumentException(encodedStrings[2]);
        }
        if (name.startsWith(encodedStrings[0])) {
            name = encodedStrings[3] + name.substring(3);
        }
        CipherSuite suite = (CipherSuite) BY_NAME.get(name);
        if (suite != null && suite.usable) {
            return suite;
        }
        String s = ""; //$NON-NLS-1$
        if (FipsMode.isEnabled()) {
            s = encodedStrings[4];
        }
        throw new IllegalArgumentException(encodedStrings[1] + name + s);
    }

    /**
     * Each byte is masked to 0..255, so valueOf(0x1A3, 0x2F) is treated as 0xA3, 0x2F and gives
     * code 0xA32F. Unknown codes get a new placeholder named from the hex digits without leading
     * zeros, so 0x0A becomes "a". The placeholder is not stored, so every such call returns a
     * distinct object.
     */
    static CipherSuite valueOf(int c1, int c2) {
        c1 &= 0xff;
        c2 &= 0xff;
        int code = (c1 << 8) | c2;
        CipherSuite suite = (CipherSuite) BY_CODE.get(new Integer(code));
        if (suite == null) {
            String t1 = Integer.toString(c1, 16);
            String t2 = Integer.toString(c2, 16);
            suite = new CipherSuite(encodedStrings[8] + t1 + encodedStrings[7] + t2, code);
        }
        return suite;
    }

    /**
     * Returns a view of the by-name map, so it contains only usable suites.
     */
    static Collection values() {
        return BY_NAME.values();
    }

    private static void register(String name, int code, int priority, KeyExchange keyExchange, BulkCipher bulkCipher, boolean supported, boolean fipsApproved) {
        CipherSuite suite = new CipherSuite(name, code, priority, keyExchange, bulkCipher, supported, fipsApproved);
        // The map entry is replaced before the throw, but the exception aborts class
        // initialization, so the partly filled maps are never used.
        if (BY_CODE.put(new Integer(code), suite) != null) {
            throw new RuntimeException(encodedStrings[6] + code + encodedStrings[5] + name);
        }
        // The name check runs only for usable suites, so unusable suites may share names without
        // triggering the error.
        if(suite.usable && BY_NAME.put(name, suite) != null) {
            throw new RuntimeException(encodedStrings[6] + code + encodedStrings[5] + name);
        }
    }

    /**
     * Placeholders go only into BY_CODE, so forName never finds them, while valueOf returns the
     * registered instance for their code.
     */
    private static void registerUnsupported(String name, int code) {
        CipherSuite suite = new CipherSuite(name, code);
        if (BY_CODE.put(new Integer(code), suite) != null) {
            throw new RuntimeException(encodedStrings[6] + code + encodedStrings[5] + name);
        }
    }

    static final class KeyExchange {

        final String name;

        final boolean usable;

        KeyExchange(String name, boolean usable) {
            this.name = name;
            this.usable = usable;
        }

        public String toString() {
            return name;
        }

    }

    static final class PrfAlgorithm {

        final String name;

        final int hashLength;

        PrfAlgorithm(String name, int hashLength) {
            this.name = name;
            this.hashLength = hashLength;
        }

        /**
         * Builds a fresh Prf bound to this algorithm, the given protocol version and the secret,
         * and passes on Prf's NoSuchAlgorithmException.
         */
        Prf createPrf(ProtocolVersion version, byte[] secret) throws NoSuchAlgorithmException {
            return new Prf(this, version, secret);
        }

        public String toString() {
            return name;
        }

    }

    static final class BulkCipher {

        private final static Map cache;
        private static String testData;
        
        static {
            // Each character is XORed with a mask that repeats every five positions and is then
            // interned; the result is the input that checkAvailable passes through a freshly
            // created cipher.
            char[] chars = "".toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] ^= testDataMask(i);
            }
            testData = new String(chars).intern();
            cache = new HashMap(8);
        }

        final String name;
        
        final boolean usable;

        final int blockSize;
        
        final int keyLength;
        
        final int ivLength;
        
        final boolean explicitIv;

        /**
         * Marks the cipher as explicit-IV, which makes every suite using it report isAead, and
         * stores the fourth argument as ivLength.
         */
        BulkCipher(String name, int blockSize, int keyLength, int tagLength, boolean usable) {
            this.name = name;
            this.blockSize = blockSize;
            this.ivLength = tagLength;
            this.usable = usable;
            this.keyLength = keyLength;
            this.explicitIv = true;
        }

        /**
         * Sets the block size equal to the IV size and leaves explicitIv false.
         */
        BulkCipher(String name, int keyLength, int ivSize, boolean usable) {
            this.name = name;
            this.blockSize = ivSize;
            this.ivLength = ivSize;
            this.usable = usable;
            this.keyLength = keyLength;
            this.explicitIv = false;
        }

        CipherBox newCipher(ProtocolVersion version, byte[] key, byte[] iv, boolean encrypt) throws NoSuchAlgorithmException {
            return CipherBox.newCipherBox(version, this, key, iv, encrypt);
        }

        /**
         * Only B_AES_256 is probed at runtime; every other usable cipher is assumed available
         * without a probe.
         */
        boolean isAvailable() {
            if (!usable) {
                return false;
            }
            if (this == B_AES_256) {
                return checkAvailable(this);
            }
            return true;
        }

        /**
         * Forgets earlier probe results, so the next checkAvailable call creates a cipher again.
         */
        static synchronized void clearCache() {
            cache.clear();
        }

        // probes once whether a cipher can be created and remembers the result
        private static synchronized boolean checkAvailable(BulkCipher cipher) {
            Boolean result = (Boolean) cache.get(cipher);
            CipherBox c = null;
            if (result == null) {
                try {
                    byte[] key = new byte[cipher.keyLength];
                    byte[] iv = new byte[cipher.ivLength];
                    c = cipher.newCipher(ProtocolVersion.DEFAULT, key, iv, true);
                    result = Boolean.TRUE;
                } catch (NoSuchAlgorithmException e) {
                    result = Boolean.FALSE;
                }
                cache.put(cipher, result);
                if (c != null) {
                    c.process(testData.getBytes());
                }
            }
            return result.booleanValue();
        }

        /**
         * Position modulo 5 selects one of five fixed masks.
         */
        private static int testDataMask(int i) {
            switch(i % 5) {
            case 0: return 14;
            case 1: return 68;
            case 2: return 60;
            case 3: return 59;
            default: return 48;
            }
        }

        public String toString() {
            return name;
        }
        
    }

    /**
     * toCharArray gives a new array, so the in-place XOR in decodeString never touches the
     * literal. A one-character input is XORed with one extra mask before decoding.
     */
    private static char[] toXorChars(String string) {
        char[] stringChars = string.toCharArray();
        // only a single character gets an extra mask
        if (stringChars.length == 1) {
            stringChars[0] ^= '\u001d';
        }
        return stringChars;
    }

    /**
     * Each character is XORed in place with the repeating five-entry table from cipherByte, then
     * the array is turned into an interned string.
     */
    private static String decodeString(char[] ciphertext) {
        for (int i = 0; i < ciphertext.length; i++) {
            ciphertext[i] ^= cipherByte(i);
        }
        return toString(ciphertext);
    }
        
    private static int cipherByte(int i) {
        switch(i % 5) {
        case 1: return 31;
        case 2: return 54;
        case 3: return 28;
        case 0: return 72;
        default: return 29;
        }
    }
    
    /**
     * Interning makes equal decoded strings share one instance.
     */
    private static String toString(char[] chars) {
        return new String(chars).intern();
    }

}

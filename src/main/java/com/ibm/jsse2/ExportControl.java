/*
 * Checks that every cipher suite an SSL socket factory, server socket factory or engine supports
 * is in a fixed set of allowed names, and throws RuntimeException when any is not. Each of the
 * three public checkCipherSuites methods passes the supported-suite array to isExportable, which
 * compares the names against exportCipherSuites and remembers the verdict per array content. All
 * names, messages and the debug option are built at class load by passing each literal through
 * xorChars and then xorString. Static fields initialize in textual order, so the cache and
 * stringTable exist before any check can run.
 */
package com.ibm.jsse2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class ExportControl
{
    /**
     * Built first, so debugPrint later sees either a usable instance or null, and then stays
     * silent.
     */
    private final static Debug debug = Debug.getInstance(xorString(xorChars("")));

    // List of exportable cipher suites.
    final static private HashSet exportCipherSuites;

    // Simple, small cache to avoid re-checking common homogeneous sets of ciphersuites.
    private static Hashtable cipherSuiteCache = new Hashtable(5);

    /**
     * Shared message and option strings, read by index: 2 is the debug option, 0, 1 and 11 are
     * exception texts, and the rest are debug messages.
     */
    private static String[] stringTable = {
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars("")),
        xorString(xorChars(""))
    };

    static {
        // Holds exactly the allowed names; lookups upper-case the candidate first, so an entry
        // with lower-case letters can never match.
        exportCipherSuites = new HashSet(Arrays.asList(new String[] {
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars(""))
        }));
    };

    /**
     * Writes to System.out, not through Debug, and only when debug exists and Debug.isOn reports
     * the stringTable[2] option as on.
     */
    private static void debugPrint(String message) {
            if (debug == null || !Debug.isOn(stringTable[2])) {
                    return;
            }
            System.out.println(message);
    }

    // Create a List object that contains all entries from the String array.
    // Perform a quick check against a cache of all previously checked List objects.
    // On a cache miss, verify all entries, and cache the result under the List object
    // for future lookups.
    //
    private static final boolean isExportable(String[] ciphers) {
        boolean result = true;
        debugPrint(stringTable[7]);
        // A null or empty array passes at once and is never cached.
        if (ciphers == null || ciphers.length == 0) {
            return true;
        }
        // The key is a List view of the array, and List equality is elementwise, so a later array
        // with the same names in the same order hits the same entry.
        List cipherList = Arrays.asList(ciphers);
        Boolean value = (Boolean)cipherSuiteCache.get(cipherList);
        if (value == null) {
            debugPrint(stringTable[3]);
            // No break on the first miss, so every disallowed name is logged before the verdict is
            // stored.
            for (int i = 0; i<ciphers.length; i++) {
                // A null element throws NullPointerException here, before anything is cached.
                if (!exportCipherSuites.contains(ciphers[i].toUpperCase())) {
                    debugPrint(stringTable[8] +
                                   ciphers[i]);
                    result = false;
                }
            }
            // Two threads missing on the same list may both compute and store it; they store the
            // same verdict, so the last write changes nothing.
            synchronized(ExportControl.class) {
                cipherSuiteCache.put(cipherList, (result ? Boolean.TRUE : Boolean.FALSE));
            }
            // stringTable[5] is inserted only for a failing verdict, so one message serves both
            // outcomes.
            debugPrint(stringTable[4] + ((result) ? "" : stringTable[5]) + stringTable[9]);
        } else {
            result = value.booleanValue();
            debugPrint(stringTable[6] + ((result) ? "" : stringTable[5]) + stringTable[10]);
        }
        return result;
    }

    public static final void
    checkCipherSuites(SSLSocketFactory factory) {
        // Checks getSupportedCipherSuites rather than the enabled set, so a factory that merely
        // can offer a disallowed suite is rejected.
        if (!isExportable(factory.getSupportedCipherSuites())) {
            // Unchecked, so callers are not forced to catch it and it propagates out of whatever
            // code is setting up the factory.
            throw new RuntimeException(stringTable[11]);
        }
    }

    public static final void
    checkCipherSuites(SSLServerSocketFactory factory) {
        // Same check as for client factories, with its own message, stringTable[0].
        if (!isExportable(factory.getSupportedCipherSuites())) {
            throw new RuntimeException(stringTable[0]);
        }
    }

    public static final void
    checkCipherSuites(SSLEngine engine) {
        // Engines report their supported suites the same way and fail with stringTable[1].
        if (!isExportable(engine.getSupportedCipherSuites())) {
            throw new RuntimeException(stringTable[1]);
        }
    }

    /**
     * Changes only a one-character string, XORing that character with 80, for example 'a' (97)
     * becomes 49; longer or empty strings come back as their plain char arrays.
     */
    private static char[] xorChars(String data) {
        char[] charData = data.toCharArray();
        if (charData.length < 2) {
            if (charData.length != 0) {
                charData[0] = (char)(charData[0]^80);
            }
        }
        return charData;
    }

    /**
     * XORs each character in place with a key picked by position modulo 5; index 7 gives 7 % 5 =
     * 2, so it uses 49. XOR is its own inverse, so running this twice on the same array restores
     * the input.
     */
    private static String xorString(char[] target) {
        for (int i = 0, j = target.length; i < j; i++) {
            // Combined with xorChars, a one-character string is XORed with 80 and then 89, a net
            // XOR of 9.
            switch(i%5) {
                case 0: target[i] = (char)(target[i]^89); break;
                case 1: target[i] = (char)(target[i]^12); break;
                case 2: target[i] = (char)(target[i]^49); break;
                case 3: target[i] = (char)(target[i]^83); break;
                default: target[i] = (char)(target[i]^80); break;
            }
        }
        // intern returns the pooled instance, so equal results across the tables share one String
        // object.
        return new String(target).intern();
    }
}

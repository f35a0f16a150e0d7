package com.ibm.jsse2;

/**
 * Which providers the key exchange asks for its algorithms.
 */
final class ProviderSupport {

    private ProviderSupport() {
    }

    // in FIPS mode the algorithms come from the named provider
    static boolean useNamedProvider() {
        return FipsMode.isEnabled();
    }
}

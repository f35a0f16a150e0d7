package com.ibm.jsse2;

/**
 * FIPS mode: on when the boolean system property com.ibm.jsse2.fips is set.
 */
final class FipsMode {

    private FipsMode() {
    }

    static boolean isEnabled() {
        return Boolean.getBoolean("com.ibm.jsse2.fips");
    }
}

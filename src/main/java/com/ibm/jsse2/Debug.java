package com.ibm.jsse2;

/**
 * The debug switch: an option is on when the javax.net.debug system
 * property names it, or names "all".
 */
public final class Debug {

    private Debug() {
    }

    /**
     * Returns an instance when the given option is on, else null.
     */
    public static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    public static boolean isOn(String option) {
        String value = System.getProperty("javax.net.debug");
        if (value == null) {
            return false;
        }
        String[] names = value.toLowerCase().split("[\\s,:]+");
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals("all") || names[i].equals(option.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}

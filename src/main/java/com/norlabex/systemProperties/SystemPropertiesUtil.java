package com.norlabex.systemProperties;

/**
 * Static helpers that convert the string values of system properties.
 */
public class SystemPropertiesUtil {
    
    /**
     * @return true if the value is "true", ignoring case.
     */
    public static boolean convertToBoolean(final String value) {
        return Boolean.parseBoolean(value);
    }
    
    /**
     * @exception NumberFormatException if the value is null or not an int.
     */
    public static int convertToInt(final String value) {
        return Integer.parseInt(value);
    }
    
    /**
     * @exception NumberFormatException if the value is null or not a long.
     */
    public static long convertToLong(final String value) {
        return Long.parseLong(value);
    }
}

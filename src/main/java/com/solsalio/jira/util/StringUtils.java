/*
 * Reports whether a char sequence is null or has length zero.
 */
package com.solsalio.jira.util;

public class StringUtils {
    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }
}

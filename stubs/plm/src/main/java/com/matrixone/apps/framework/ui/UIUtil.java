// Stand-in for the PLM server's API: not the real server.
package com.matrixone.apps.framework.ui;

public class UIUtil {
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotNullAndNotEmpty(String value) {
        return !isNullOrEmpty(value);
    }
}

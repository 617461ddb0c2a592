// Stand-in for the PLM server's API: not the real server. A column or command is a map with its
// name, label, alt, expressions and a "settings" map.
package com.matrixone.apps.framework.ui;

import java.util.Map;

public class UIComponent {
    /** "" when the setting is absent. */
    public static String getSetting(Map component, String setting) {
        Object value = ((Map) component.get("settings")).get(setting);
        return value == null ? "" : (String) value;
    }

    public static String getName(Map component) {
        return (String) component.get("name");
    }
}

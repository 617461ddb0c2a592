// Stand-in for the PLM server's API: not the real server. Strings come from the data file's
// "resources" section: suite, then language, then key.
package com.matrixone.apps.domain.util;

import java.util.Locale;

import matrix.db.Context;

import org.json.JSONObject;

import plm.Data;

public class EnoviaResourceBundle {
    /** The key itself when the suite has no text for it in that language. */
    public static String getProperty(Context context, String suite, String key, Locale locale) throws FrameworkException {
        JSONObject strings = Data.section("resources").optJSONObject(suite);
        strings = strings == null ? null : strings.optJSONObject(locale.getLanguage());
        return strings == null ? key : strings.optString(key, key);
    }
}

// Stand-in for the PLM server's API: not the real server. Symbolic names come from the data file's
// "symbolicNames" section.
package com.matrixone.apps.domain.util;

import matrix.db.Context;

import plm.Data;

public class PropertyUtil {
    public static String getSchemaProperty(Context context, String symbolicName) {
        return Data.section("symbolicNames").optString(symbolicName, "");
    }
}

// Stand-in for the PLM server's API: not the real server. Directories and type icons come from
// the data file's "directories" and "typeIcons" sections.
package com.matrixone.apps.framework.ui;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import matrix.db.Context;

import plm.Data;

public class UINavigatorUtil {
    public static String getRegisteredDirectory(Context context, String suite) {
        return Data.section("directories").optString(suite, "");
    }

    public static String getTypeIconProperty(Context context, String type) {
        return Data.section("typeIcons").optString(type, "");
    }

    public static HashMap getRequestParameterMap(HttpServletRequest request) {
        HashMap<String, String> parameters = new HashMap<>();
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            parameters.put(parameter.getKey(), parameter.getValue()[0]);
        }
        return parameters;
    }

    public static HashMap getRequestParameterValuesMap(HttpServletRequest request) {
        return new HashMap<>(request.getParameterMap());
    }
}

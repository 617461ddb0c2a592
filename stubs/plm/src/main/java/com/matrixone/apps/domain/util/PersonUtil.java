// Stand-in for the PLM server's API: not the real server.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.util.StringList;

import plm.Data;

public class PersonUtil {
    public static StringList getAssignments(Context context) throws FrameworkException {
        return (StringList) Data.toJava(Data.record("persons", context.getUser()).getJSONArray("assignments"));
    }
}

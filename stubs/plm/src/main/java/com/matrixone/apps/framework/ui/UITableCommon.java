// Stand-in for the PLM server's API: not the real server. A column that names "assignments" is
// seen only by persons with one of them.
package com.matrixone.apps.framework.ui;

import com.matrixone.apps.cache.CacheManager;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.PersonUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public class UITableCommon {
    public static MapList getColumns(Context context, String table, List assignments) throws FrameworkException {
        Map data = (Map) CacheManager.getInstance().getValue(context, CacheManager._entityNames.TABLES, table);
        return visible((MapList) data.get("columns"), assignments);
    }

    public MapList processColumns(Context context, HashMap tableControlMap, MapList columns, HashMap requestMap)
            throws FrameworkException {
        // The table control and request maps are ignored in this stub, which only drops the
        // columns that the context person's assignments do not reach.
        return visible(columns, PersonUtil.getAssignments(context));
    }

    private static MapList visible(MapList columns, List assignments) {
        MapList visible = new MapList();
        for (Map column : columns) {
            List seenBy = (List) column.get("assignments");
            if (seenBy == null || !Collections.disjoint(seenBy, assignments)) {
                visible.add(column);
            }
        }
        return visible;
    }

    public static HashMap getColumn(Context context, MapList columns, String name) {
        for (Map column : columns) {
            if (name.equals(UIComponent.getName(column))) {
                return (HashMap) column;
            }
        }
        return null;
    }

    public static String getBusinessObjectSelect(Map column) {
        return (String) column.get("expression_businessobject");
    }

    public static String getRelationshipSelect(Map column) {
        return (String) column.get("expression_relationship");
    }
}

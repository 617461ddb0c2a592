// Stand-in for the PLM server's API: not the real server. Menus, commands and tables come from the
// data file's sections of those names.
package com.matrixone.apps.cache;

import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;

import plm.Data;

public class CacheManager {
    public enum _entityNames {
        MENUS, COMMANDS, TABLES
    }

    private static final CacheManager INSTANCE = new CacheManager();

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    /** The menu, command or table of that name (or of the first of the names) as a map. */
    public Object getValue(Context context, _entityNames entity, Object name) throws FrameworkException {
        String key = name instanceof String[] ? ((String[]) name)[0] : (String) name;
        return Data.toJava(Data.record(entity.name().toLowerCase(), key));
    }
}

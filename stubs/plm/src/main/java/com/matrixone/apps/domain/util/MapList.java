// Stand-in for the PLM server's API: not the real server.
package com.matrixone.apps.domain.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class MapList extends ArrayList<Map> {
    public MapList() {
    }

    public MapList(Collection<? extends Map> maps) {
        super(maps);
    }
}

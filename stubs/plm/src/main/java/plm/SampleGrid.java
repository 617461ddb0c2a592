// Stand-in for a program of the PLM server's, for the README's example grid: not the real server.
package plm;

import com.matrixone.apps.domain.util.MapList;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import matrix.db.Context;
import matrix.db.JPO;

import org.json.JSONObject;

public class SampleGrid {
    /** The objects of the type named by the request parameter "type", each with a row style from its state. */
    public MapList getObjects(Context context, String[] args) throws Exception {
        String type = (String) ((Map) JPO.unpackArgs(args)).get("type");
        MapList objects = new MapList();
        JSONObject all = Data.section("objects");
        for (String id : all.keySet()) {
            if (all.getJSONObject(id).getString("type").equals(type)) {
                Map row = new HashMap();
                row.put("id", id);
                row.put("rowStyle", stateClass(id));
                objects.add(row);
            }
        }
        return objects;
    }

    /** The objects connected from objectId, level by level, each after its parent. */
    public MapList expand(Context context, String[] args) throws Exception {
        MapList objects = new MapList();
        expand((String) ((Map) JPO.unpackArgs(args)).get("objectId"), 1, objects);
        return objects;
    }

    private void expand(String from, int level, MapList objects) {
        JSONObject relationships = Data.section("relationships");
        for (String relId : relationships.keySet()) {
            JSONObject rel = relationships.getJSONObject(relId);
            if (rel.getString("from").equals(from)) {
                Map row = new HashMap();
                row.put("id", rel.getString("to"));
                row.put("id[connection]", relId);
                row.put("level", String.valueOf(level));
                objects.add(row);
                expand(rel.getString("to"), level + 1, objects);
            }
        }
    }

    /** A column function: "state-" and the current state of each object of the objectList. */
    public Vector getStateClass(Context context, String[] args) throws Exception {
        Vector<String> classes = new Vector<>();
        for (String id : Data.objectListIds(args)) {
            classes.add(stateClass(id));
        }
        return classes;
    }

    private String stateClass(String id) throws Exception {
        return "state-" + Data.select(id, "current").get(0).toLowerCase().replace(' ', '-');
    }
}

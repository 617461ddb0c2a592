// Stand-in for the PLM server's database: not the real server. It holds the content of one JSON
// data file, named by the system property plm.data, in memory.
package plm;

import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.JPO;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Data {
    private static final Pattern EXPAND = Pattern.compile("(from|to)\\[(.+?)\\]\\.(from|to)\\.(.+)");
    private static final Pattern ATTRIBUTE = Pattern.compile("attribute\\[(.+)\\]");
    private static JSONObject root;

    private Data() {
    }

    public static synchronized JSONObject section(String name) {
        if (root == null) {
            String path = System.getProperty("plm.data");
            try {
                root = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("cannot read the data file named by plm.data: " + path, e);
            }
        }
        if (!root.has(name)) {
            root.put(name, new JSONObject());
        }
        return root.getJSONObject(name);
    }

    /** JSON objects become HashMaps, arrays of objects MapLists and other arrays StringLists. */
    public static Object toJava(Object value) {
        if (value instanceof JSONObject) {
            HashMap map = new HashMap();
            for (String key : ((JSONObject) value).keySet()) {
                map.put(key, toJava(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List list = array.length() > 0 && array.get(0) instanceof JSONObject ? new MapList() : new StringList();
            for (Object item : array) {
                list.add(toJava(item));
            }
            return list;
        }
        return value;
    }

    public static synchronized JSONObject record(String section, String id) throws FrameworkException {
        JSONObject record = section(section).optJSONObject(id);
        if (record == null) {
            throw new FrameworkException("no " + section + " " + id);
        }
        return record;
    }

    /** Sets a field or attribute[NAME] of an object. */
    public static synchronized void change(String id, String select, String value) throws FrameworkException {
        // Any field or attribute name is written with no check of the object's type or of access
        // rights, whereas the server refuses an attribute that the object's type does not have.
        JSONObject object = record("objects", id);
        Matcher attribute = ATTRIBUTE.matcher(select);
        if (attribute.matches()) {
            if (!object.has("attributes")) {
                object.put("attributes", new JSONObject());
            }
            object.getJSONObject("attributes").put(attribute.group(1), value);
        } else {
            object.put(select, value);
        }
        System.out.println("modify bus " + id + " " + select + " " + value);
    }

    public static synchronized String copyObjects() {
        return section("objects").toString();
    }

    public static synchronized void restoreObjects(String copy) {
        // Only the objects section is put back, so any relationship edits stay, whereas the
        // server's abort transaction undoes every change made since the transaction started.
        root.put("objects", new JSONObject(copy));
        System.out.println("abort transaction: changes undone");
    }

    public static StringList states(String policy) throws FrameworkException {
        return (StringList) toJava(record("policies", policy).getJSONArray("states"));
    }

    /** Values of a select on an object: a field, attribute[NAME], state, previous.SELECT, or from|to[REL].to|from.SELECT. */
    public static synchronized StringList select(String id, String select) throws FrameworkException {
        JSONObject object = record("objects", id);
        StringList values = new StringList();
        Matcher expand = EXPAND.matcher(select);
        if (expand.matches()) {
            JSONObject relationships = section("relationships");
            for (String relId : relationships.keySet()) {
                JSONObject rel = relationships.getJSONObject(relId);
                if (rel.getString("type").equals(expand.group(2)) && rel.getString(expand.group(1)).equals(id)) {
                    values.addAll(select(rel.getString(expand.group(3)), expand.group(4)));
                }
            }
        } else if ("state".equals(select)) {
            values.addAll(states(object.getString("policy")));
        } else if (select.startsWith("previous.")) {
            String previous = null;
            JSONObject objects = section("objects");
            for (String otherId : objects.keySet()) {
                JSONObject other = objects.getJSONObject(otherId);
                String revision = other.getString("revision");
                // The previous revision is the object of the same type and name whose revision is
                // the greatest one below this one in plain string order, so with revisions 9 and
                // 10 this picks 10 as the previous of 9; the server follows the object's revision
                // sequence instead.
                if (other.getString("type").equals(object.getString("type")) && other.getString("name").equals(object.getString("name"))
                        && revision.compareTo(object.getString("revision")) < 0
                        && (previous == null || revision.compareTo(objects.getJSONObject(previous).getString("revision")) > 0)) {
                    previous = otherId;
                }
            }
            if (previous != null) {
                values.addAll(select(previous, select.substring("previous.".length())));
            }
        } else {
            values.add(field(object, id, select));
        }
        return values;
    }

    /** One select of a record: id, attribute[NAME] or a field; "" when it has none. */
    public static String field(JSONObject record, String id, String select) {
        if ("id".equals(select)) {
            return id;
        }
        Matcher attribute = ATTRIBUTE.matcher(select);
        if (attribute.matches()) {
            JSONObject attributes = record.optJSONObject("attributes");
            return attributes == null ? "" : attributes.optString(attribute.group(1), "");
        }
        return record.optString(select, "");
    }

    /** The ids of the objectList in the packed arguments of a column program. */
    public static List<String> objectListIds(String[] args) throws MatrixException {
        List<String> ids = new ArrayList<>();
        for (Object row : (List) ((Map) JPO.unpackArgs(args)).get("objectList")) {
            ids.add((String) ((Map) row).get("id"));
        }
        return ids;
    }

    public static synchronized Map<String, String> fields(String section, String id, List<String> selects) throws FrameworkException {
        JSONObject record = record(section, id);
        Map<String, String> values = new HashMap<>();
        for (String select : selects) {
            values.put(select, field(record, id, select));
        }
        return values;
    }
}

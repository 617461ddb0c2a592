// Stand-in for the PLM server's program emxAEFUtil: not the real server.
package plm;

import java.util.Map;
import java.util.Vector;

import matrix.db.Context;
import matrix.db.JPO;

public class AEFUtil {
    /** The names of the files checked into each object of the objectList, comma separated. */
    public Vector getFiles(Context context, String[] args) throws Exception {
        Vector<String> files = new Vector<>();
        for (Object row : (java.util.List) ((Map) JPO.unpackArgs(args)).get("objectList")) {
            org.json.JSONArray names = Data.record("objects", (String) ((Map) row).get("id")).optJSONArray("files");
            files.add(names == null ? "" : String.join(", ", names.toList().toArray(new String[0])));
        }
        return files;
    }
}

// Stand-in for the PLM server's program emxAEFUtil: not the real server.
package plm;

import java.util.Vector;

import matrix.db.Context;

public class AEFUtil {
    /** The names of the files checked into each object of the objectList, comma separated. */
    public Vector getFiles(Context context, String[] args) throws Exception {
        Vector<String> files = new Vector<>();
        for (String id : Data.objectListIds(args)) {
            org.json.JSONArray names = Data.record("objects", id).optJSONArray("files");
            files.add(names == null ? "" : String.join(", ", names.toList().toArray(new String[0])));
        }
        return files;
    }
}

// Stand-in for the PLM server's program emxImageManager: not the real server.
package plm;

import java.util.Map;
import java.util.Vector;

import matrix.db.Context;
import matrix.db.JPO;

public class ImageManager {
    /** An img tag per object of the objectList, for its "image" field; "" when it has none. */
    public Vector getImageURLs(Context context, String[] args) throws Exception {
        Vector<String> images = new Vector<>();
        for (Object row : (java.util.List) ((Map) JPO.unpackArgs(args)).get("objectList")) {
            String image = Data.record("objects", (String) ((Map) row).get("id")).optString("image");
            images.add(image.isEmpty() ? "" : "<img src=\"" + image + "\">");
        }
        return images;
    }
}

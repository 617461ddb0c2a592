// Stand-in for the PLM server's program emxImageManager: not the real server.
package plm;

import java.util.Vector;

import matrix.db.Context;

public class ImageManager {
    /** An img tag per object of the objectList, for its "image" field; "" when it has none. */
    public Vector getImageURLs(Context context, String[] args) throws Exception {
        Vector<String> images = new Vector<>();
        for (String id : Data.objectListIds(args)) {
            String image = Data.record("objects", id).optString("image");
            images.add(image.isEmpty() ? "" : "<img src=\"" + image + "\">");
        }
        return images;
    }
}

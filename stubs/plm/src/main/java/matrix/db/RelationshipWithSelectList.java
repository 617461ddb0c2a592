// Stand-in for the PLM server's API: not the real server.
package matrix.db;

import java.util.ArrayList;

public class RelationshipWithSelectList extends ArrayList<RelationshipWithSelect> {
    public RelationshipWithSelect getElement(int index) {
        return get(index);
    }
}

// Stand-in for the PLM server's API: not the real server.
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

import plm.Data;

public class Relationship {
    /**
     * The context is ignored in this stub.
     */
    public static RelationshipWithSelectList getSelectRelationshipData(Context context, String[] ids, StringList selects)
            throws MatrixException {
        RelationshipWithSelectList list = new RelationshipWithSelectList();
        for (String id : ids) {
            list.add(new RelationshipWithSelect(Data.fields("relationships", id, selects)));
        }
        return list;
    }
}

// Stand-in for the PLM server's API: not the real server.
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

import plm.Data;

public class BusinessObject {
    /**
     * The context and the preserve flag are ignored in this stub.
     */
    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, String[] ids, StringList selects,
            boolean preserve) throws MatrixException {
        BusinessObjectWithSelectList list = new BusinessObjectWithSelectList();
        for (String id : ids) {
            list.add(new BusinessObjectWithSelect(Data.fields("objects", id, selects)));
        }
        return list;
    }
}

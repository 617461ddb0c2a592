// Stand-in for the PLM server's API: not the real server.
package matrix.db;

import java.util.ArrayList;

public class BusinessObjectWithSelectList extends ArrayList<BusinessObjectWithSelect> {
    public BusinessObjectWithSelect getElement(int index) {
        return get(index);
    }
}

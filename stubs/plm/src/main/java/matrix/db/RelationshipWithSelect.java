// Stand-in for the PLM server's API: not the real server.
package matrix.db;

import java.util.Map;

public class RelationshipWithSelect {
    private final Map<String, String> values;

    RelationshipWithSelect(Map<String, String> values) {
        this.values = values;
    }

    public String getSelectData(String select) {
        return values.get(select);
    }
}

// Stand-in for the PLM server's API: not the real server.
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
    public void addElement(String value) {
        add(value);
    }
}

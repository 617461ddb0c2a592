// Stand-in for the PLM server's JSON API: not the real server. Parsing and writing are org.json's.
package com.matrixone.json;

public class JSONArray extends org.json.JSONArray {
    public JSONArray() {
    }

    public JSONArray(String source) {
        super(source);
    }

    /** The object that was put, or a parsed one, as this API's type. */
    @Override
    public JSONObject getJSONObject(int index) {
        org.json.JSONObject object = super.getJSONObject(index);
        if (!(object instanceof JSONObject)) {
            put(index, object = new JSONObject(object.toString()));
        }
        return (JSONObject) object;
    }
}

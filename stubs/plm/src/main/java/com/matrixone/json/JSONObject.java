// Stand-in for the PLM server's JSON API: not the real server. Parsing and writing are org.json's.
package com.matrixone.json;

public class JSONObject extends org.json.JSONObject {
    public JSONObject() {
    }

    public JSONObject(String source) {
        super(source);
    }

    public boolean contains(String key) {
        return has(key);
    }

    /** The text of any value. */
    @Override
    public String getString(String key) {
        return String.valueOf(get(key));
    }

    /** The array that was put, or a parsed one, as this API's type. */
    @Override
    public JSONArray getJSONArray(String key) {
        org.json.JSONArray array = super.getJSONArray(key);
        if (!(array instanceof JSONArray)) {
            put(key, array = new JSONArray(array.toString()));
        }
        return (JSONArray) array;
    }
}

// Stand-in for the PLM server's API: not the real server. Each setter changes the stored object
// and prints the change.
package com.matrixone.apps.domain;

import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;
import matrix.util.StringList;

import plm.Data;

public class DomainObject {
    private final String id;

    public DomainObject(String id) {
        this.id = id;
    }

    public void open(Context context, boolean update) throws FrameworkException {
        Data.record("objects", id);
    }

    /**
     * Empty in this stub, while the server's close releases the object opened by open.
     */
    public void close(Context context) {
    }

    public String getInfo(Context context, String select) throws FrameworkException {
        StringList values = Data.select(id, select);
        return values.isEmpty() ? "" : values.get(0);
    }

    public StringList getInfoList(Context context, String select) throws FrameworkException {
        return Data.select(id, select);
    }

    public void setAttributeValue(Context context, String attribute, String value) throws FrameworkException {
        Data.change(id, "attribute[" + attribute + "]", value);
    }

    public void setDescription(Context context, String value) throws FrameworkException {
        Data.change(id, "description", value);
    }

    public void setOwner(Context context, String value) throws FrameworkException {
        Data.change(id, "owner", value);
    }

    public void setName(Context context, String value) throws FrameworkException {
        Data.change(id, "name", value);
    }

    public void setState(Context context, String state) throws FrameworkException {
        if (!Data.states(getInfo(context, "policy")).contains(state)) {
            throw new FrameworkException("no state " + state + " in the policy of " + id);
        }
        Data.change(id, "current", state);
    }

    public void setPolicy(Context context, String policy) throws FrameworkException {
        Data.record("policies", policy);
        Data.change(id, "policy", policy);
    }
}

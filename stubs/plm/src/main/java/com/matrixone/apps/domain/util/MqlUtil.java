// Stand-in for the PLM server's command interface: not the real server. It knows two commands:
// print attribute $1 select range dump $2, and send mail to $1 subject $2 text $3 (printed).
package com.matrixone.apps.domain.util;

import matrix.db.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import plm.Data;

public class MqlUtil {
    public static String mqlCommand(Context context, String command, String[] args) throws FrameworkException {
        if ("print attribute $1 select range dump $2".equals(command)) {
            JSONArray range = Data.record("attributes", args[0]).optJSONArray("range");
            StringBuilder result = new StringBuilder();
            for (int i = 0; range != null && i < range.length(); i++) {
                result.append(i > 0 ? args[1] : "").append("= ").append(range.getString(i));
            }
            return result.toString();
        }
        if ("send mail to $1 subject $2 text $3".equals(command)) {
            System.out.println("mail to " + args[0] + "\nsubject: " + args[1] + "\n" + args[2]);
            return "";
        }
        throw new FrameworkException("unknown command: " + command);
    }
}

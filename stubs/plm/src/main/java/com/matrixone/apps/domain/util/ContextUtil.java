// Stand-in for the PLM server's API: not the real server. A transaction keeps a copy of the
// objects; abort puts it back.
package com.matrixone.apps.domain.util;

import matrix.db.Context;

import plm.Data;

public class ContextUtil {
    public static void startTransaction(Context context, boolean update) throws FrameworkException {
        context.setTransactionCopy(Data.copyObjects());
    }

    public static void commitTransaction(Context context) throws FrameworkException {
        context.setTransactionCopy(null);
    }

    public static void abortTransaction(Context context) throws FrameworkException {
        if (context.getTransactionCopy() != null) {
            Data.restoreObjects(context.getTransactionCopy());
            context.setTransactionCopy(null);
        }
    }
}

// Stand-in for the PLM server's API: not the real server.
package com.matrixone.apps.domain.util;

import matrix.util.MatrixException;

public class FrameworkException extends MatrixException {
    public FrameworkException(String message) {
        super(message);
    }
}

/*
 * Checked IOException subtype whose constructor hands the caller's message straight to
 * IOException.
 */
package IMClient.exception;

import java.io.IOException;

public class IntructionTooLongException extends IOException {
    private static String msg = "说明信息大于200个字节";
    public IntructionTooLongException(String msg) {
        super(msg);
    }
}

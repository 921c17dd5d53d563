/*
 * Plain stand-in of the host platform: an unchecked exception carrying an ErrorCode. The message is
 * the code's message, with {0}-style placeholders filled from the arguments. A Throwable given as
 * the last argument becomes the cause.
 */
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        this(args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null,
            errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(ErrorCode errorCode, Object[] args) {
        String msg = errorCode == null ? null : errorCode.getMessage();
        if (msg != null && args.length > 0 && msg.contains("{")) {
            return MessageFormat.format(msg, args);
        }
        return msg;
    }
}

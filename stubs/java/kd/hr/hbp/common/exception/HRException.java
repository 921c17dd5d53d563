/* Plain stand-in of the host platform: the unchecked exception of the HR base layer. */
package kd.hr.hbp.common.exception;

public class HRException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HRException(String message) {
        super(message);
    }
}

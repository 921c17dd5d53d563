/* Plain stand-in of the host platform: the failing records of an operation, by pk and by data index. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {

    private final List<Object> errorPkIds = new ArrayList<>();
    private final List<Object> errorDataIndexs = new ArrayList<>();

    public List<Object> getErrorPkIds() {
        return errorPkIds;
    }

    public List<Object> getErrorDataIndexs() {
        return errorDataIndexs;
    }
}

/* Plain stand-in of the host platform: named string options passed to an operation (e.g. onlyvalidate). */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public OperateOption copy() {
        OperateOption option = new OperateOption();
        option.variables.putAll(variables);
        return option;
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }
}

/* Plain stand-in of the host platform: records the actions a page sent to its client, in order. */
package kd.bos.mvc.form;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {

    private final List<Map.Entry<String, Object>> actions = new ArrayList<>();

    @Override
    public void addAction(String action, Object param) {
        actions.add(new AbstractMap.SimpleEntry<String, Object>(action, param));
    }

    /** Each entry is an action name with its parameter. */
    public List<Map.Entry<String, Object>> getActions() {
        return actions;
    }
}

/* Plain stand-in of the host platform: asks plug-ins for the control of a key the page does not know by itself. */
package kd.bos.form.events;

import java.util.EventObject;

public class OnGetControlArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String key;

    public OnGetControlArgs(Object source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}

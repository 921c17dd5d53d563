/* Plain stand-in of the host platform: the design-time description of a control (id, key, name).
 * It renders to client metadata (a map) and builds its runtime control of type T. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public abstract class ControlAp<T extends Control> {

    private String id;
    private String key;
    private LocaleString name;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The client metadata of this control: id, key, name and type. */
    public Map<String, Object> createControl() {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("id", id);
        meta.put("key", key);
        if (name != null) {
            meta.put("name", name.getLocaleValue());
        }
        meta.put("type", getClass().getSimpleName());
        return meta;
    }

    public abstract T buildRuntimeControl();
}

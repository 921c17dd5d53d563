/* Plain stand-in of the host platform: a control that holds other controls (shown and hidden ones).
 * addControls turns control metadata maps into controls of the page; custom properties change
 * nothing here, so they are not kept. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();
    private final List<Control> hiddenItems = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    public List<Control> getHiddenItems() {
        return hiddenItems;
    }

    public void setCustomProperties(Map<String, Object> properties) {
        // not kept
    }

    /** Adds one control per metadata map (key or id; a map with "items" becomes a container). */
    public void addControls(List<Map<String, Object>> metas) {
        List<Control> added = new ArrayList<>();
        for (Map<String, Object> meta : metas) {
            added.add(fromMeta(meta));
        }
        items.addAll(added);
        if (getView() != null) {
            getView().createControlIndex(added);
        }
    }

    @SuppressWarnings("unchecked")
    private static Control fromMeta(Map<String, Object> meta) {
        Object key = meta.get("key") != null ? meta.get("key") : meta.get("id");
        Object children = meta.get("items");
        Control control;
        if (children instanceof List) {
            Container container = new Container();
            for (Object child : (List<Object>) children) {
                container.getItems().add(fromMeta((Map<String, Object>) child));
            }
            control = container;
        } else {
            control = new Control();
        }
        control.setKey(key == null ? null : key.toString());
        return control;
    }
}

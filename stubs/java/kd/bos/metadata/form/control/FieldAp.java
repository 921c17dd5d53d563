/* Plain stand-in of the host platform: the design-time description of a field control. */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Control> {

    private boolean fireUpdEvt;

    /** Whether a change of the field's value is sent to the server at once. */
    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> meta = super.createControl();
        meta.put("fireupdevt", fireUpdEvt);
        return meta;
    }

    @Override
    public Control buildRuntimeControl() {
        Control control = new Control();
        control.setKey(getKey());
        return control;
    }
}

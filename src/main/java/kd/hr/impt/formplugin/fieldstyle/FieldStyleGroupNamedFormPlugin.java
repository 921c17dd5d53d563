/*
 * Backs a small dialog for naming a field group. The name passed in as the value parameter
 * prefills groupname before binding. When a button with the close operation key is clicked, the
 * edited name is returned to the opener together with the index and mergeFields parameters, which
 * are passed through unchanged.
 */
package kd.hr.impt.formplugin.fieldstyle;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public final class FieldStyleGroupNamedFormPlugin extends AbstractFormPlugin implements ClickListener {
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        final String operationKey = ((Button) evt.getSource()).getOperationKey();
        // Only the close operation key triggers the return; any other key leaves the dialog
        // without sending data.
        if(operationKey != null && operationKey.equals("close")){
            final Map<String, Object> returnData = new HashMap<>();
            returnData.put("index", this.getView().getFormShowParameter().getCustomParam("index"));
            returnData.put("data", this.getModel().getValue("groupname"));
            returnData.put("mergeFields", this.getView().getFormShowParameter().getCustomParam("mergeFields"));
            getView().returnDataToParent(returnData);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        this.getModel().setValue("groupname",this.getView().getFormShowParameter().getCustomParam("value"));
    }
}

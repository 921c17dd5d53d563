/* Plain stand-in of the host platform: the "new" operation. The host calls createNewData with the
 * page the operation runs on, and initListShowParameter with the show parameter of the form that
 * the new record opens in. */
package kd.bos.form.operate;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class New extends FormOperate {

    /** The new record is created by the form that opens; nothing is prepared on the parent page. */
    protected void createNewData(IFormView parentView) {
    }

    /** Runs the operation as the host does: prepares the page, then opens the form of the new record. */
    public void invoke(FormShowParameter showParameter) {
        createNewData(getView());
        initListShowParameter(showParameter);
        getView().showForm(showParameter);
    }

    /** The opened form is a child of the page the operation runs on. */
    protected void initListShowParameter(FormShowParameter showParameter) {
        if (getView() != null) {
            showParameter.setParentPageId(getView().getPageId());
        }
    }
}

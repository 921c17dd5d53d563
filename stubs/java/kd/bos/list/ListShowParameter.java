/* Plain stand-in of the host platform: what a list form is opened with: the entity form it lists
 * and its filters, besides everything a form gets. Its title, right, lookup and selection flags
 * change nothing here, so they are not kept. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setShowTitle(boolean showTitle) {
        // not kept
    }

    public void setHasRight(boolean hasRight) {
        // not kept
    }

    public void setLookUp(boolean lookUp) {
        // not kept
    }

    public void setMultiSelect(boolean multiSelect) {
        // not kept
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter == null ? new ListFilterParameter() : listFilterParameter;
    }
}

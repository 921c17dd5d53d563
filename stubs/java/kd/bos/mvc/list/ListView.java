/* Plain stand-in of the host platform: a list page; its selected rows are those of its list
 * control (the first BillList on the page), or its own when it has none. */
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView(FormShowParameter showParameter, String entityNumber) {
        super(showParameter, entityNumber);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        BillList billList = getBillList();
        return billList != null ? billList.getSelectedRows() : selectedRows;
    }

    /** The page's list control, or null. */
    public BillList getBillList() {
        return findBillList((Container) getRootControl());
    }

    private static BillList findBillList(Container container) {
        for (Control control : container.getItems()) {
            if (control instanceof BillList) {
                return (BillList) control;
            }
            if (control instanceof Container) {
                BillList found = findBillList((Container) control);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

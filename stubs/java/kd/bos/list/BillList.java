/* Plain stand-in of the host platform: the list control of a list page. It holds the query filters,
 * the list model (row count), the selected rows, and whether a refresh was asked for; the host
 * re-runs the query when it takes that request (refresh is deferred, never re-entrant). */
package kd.bos.list;

import java.util.ArrayList;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListModel;

public class BillList extends Control {

    private final ListFilterParameter queryFilterParameter = new ListFilterParameter();
    private final ListModel listModel = new ListModel();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private boolean refreshPending;

    /** A copy of the list's query filter parameter: changing its filters leaves the list's own. */
    public ListFilterParameter getQueryFilterParameter() {
        ListFilterParameter copy = new ListFilterParameter();
        copy.setQFilters(new ArrayList<>(queryFilterParameter.getQFilters()));
        return copy;
    }

    public ListModel getListModel() {
        return listModel;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void putSelectedRows(ListSelectedRowCollection rows) {
        selectedRows.clear();
        selectedRows.addAll(rows);
    }

    public void refresh() {
        refreshPending = true;
    }

    /** Returns whether a refresh was asked for since the last call, and clears the request. */
    public boolean takeRefreshRequest() {
        boolean pending = refreshPending;
        refreshPending = false;
        return pending;
    }
}

/* Plain stand-in of the host platform: a list page; gives the rows the user selected. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public interface IListView {

    ListSelectedRowCollection getSelectedRows();
}

/* Plain stand-in of the host platform: the events a host fires on a list page's plug-in besides
 * the form events: columns, filter, data provider, cell packaging and row click. */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.ListRowClickEvent;

public interface IListPlugin {

    void beforeCreateListColumns(BeforeCreateListColumnsArgs args);

    void setFilter(SetFilterEvent e);

    void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args);

    void packageData(PackageDataEvent e);

    void listRowClick(ListRowClickEvent evt);
}

/* Plain stand-in of the host platform: the data of a page: one record (DynamicObject) of the page's
 * entity, read and written by field key; header fields and entry rows. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;

public interface IDataModel {

    MainEntityType getDataEntityType();

    void createNewData();

    DynamicObject getDataEntity();

    Object getValue(String key);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void deleteEntryData(String entryKey);

    void putContextVariable(String key, Object value);

    void beginInit();

    void endInit();

    void addDataModelChangeListener(IDataModelChangeListener listener);
}

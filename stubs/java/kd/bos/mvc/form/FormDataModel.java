/* Plain stand-in of the host platform: the model of a page, backed by one DynamicObject of the
 * page's entity. A field key is looked up on the header first, then in the entries. Setting a value
 * outside beginInit/endInit tells the change listeners (the page's plug-ins) when it changed. */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public class FormDataModel implements IDataModel {

    private final String entityNumber;
    private MainEntityType entityType;
    private DynamicObject dataEntity;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private int initLevel;

    public FormDataModel(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** A model of a given type, e.g. the one a plug-in set in getEntityType. */
    public FormDataModel(MainEntityType entityType) {
        this.entityNumber = entityType.getName();
        this.entityType = entityType;
    }

    @Override
    public MainEntityType getDataEntityType() {
        if (entityType == null) {
            entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        }
        return entityType;
    }

    @Override
    public void createNewData() {
        dataEntity = (DynamicObject) getDataEntityType().createInstance();
    }

    /** The page's record; a new one is created at first use. */
    @Override
    public DynamicObject getDataEntity() {
        if (dataEntity == null) {
            createNewData();
        }
        return dataEntity;
    }

    /** An entry field reads the first row, null when there is none. */
    @Override
    public Object getValue(String key) {
        String entryKey = entryOf(key);
        if (entryKey == null) {
            return getDataEntity().get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows.isEmpty() ? null : rows.get(0).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entryKey = entryOf(key);
        DynamicObject target = entryKey == null ? getDataEntity() : getEntryEntity(entryKey).get(row);
        Object oldValue = target.get(key);
        target.set(key, value);
        Object newValue = target.get(key);
        if (initLevel == 0 && !Objects.equals(oldValue, newValue)) {
            IDataEntityProperty property = target.getDataEntityType().getProperty(key);
            PropertyChangedArgs args = new PropertyChangedArgs(this, property);
            for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
                listener.propertyChanged(args);
            }
        }
    }

    private DynamicObjectCollection getEntryEntity(String entryKey) {
        return getDataEntity().getDynamicObjectCollection(entryKey);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void putContextVariable(String key, Object value) {
        // nothing here reads context variables
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        if (initLevel > 0) {
            initLevel--;
        }
    }

    @Override
    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    /** The key of the entry that holds the field, or null for a header (or unknown) field. */
    private String entryOf(String key) {
        MainEntityType type = getDataEntityType();
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getItemType().getProperty(key) != null) {
                return property.getName();
            }
        }
        return null;
    }
}

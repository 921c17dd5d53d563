/*
 * The attributes of the base data an F7 field refers to that an export template can write in
 * separate columns: the record's own simple and base data fields, plus the combined
 * "number##name" column.
 */
package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.ComboItem;

public final class TemplateExportAttrUtil {

    private TemplateExportAttrUtil() {
    }

    /** Attribute key to property, in the referenced entity's field order; a new mutable map. */
    public static Map<String, IDataEntityProperty> getF7ReferAttrsProp(IDataEntityProperty prop) {
        Map<String, IDataEntityProperty> result = new LinkedHashMap<>();
        IDataEntityType refType = prop instanceof IBasedataField ? ((IBasedataField) prop).getComplexType() : null;
        if (refType == null) {
            return result;
        }
        for (IDataEntityProperty attr : refType.getProperties()) {
            if (!(attr instanceof EntryProp) && !(attr instanceof MulBasedataProp)) {
                result.put(attr.getName(), attr);
            }
        }
        return result;
    }

    /**
     * Choices of attributes: "number_name" when the entity has number and name properties, then
     * each attribute with its caption; the person number column of HR person entities only when
     * person ids are enabled.
     */
    public static List<ComboItem> getF7ReferAttrs(IDataEntityProperty prop, Boolean enablePersonId) {
        List<ComboItem> items = new ArrayList<>();
        IDataEntityType refType = prop instanceof IBasedataField ? ((IBasedataField) prop).getComplexType() : null;
        if (!(refType instanceof MainEntityType)) {
            return items;
        }
        MainEntityType type = (MainEntityType) refType;
        if (MethodUtil.getNumberProperty(type) != null && MethodUtil.getNameProperty(type) != null) {
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("编码##名称", "TemplateExportAttrUtil_0",
                "hrmp-hies-common")), "number_name"));
        }
        Object personKey = HRPersonUtil.entityFieldKeyMap.get(type.getName());
        for (Map.Entry<String, IDataEntityProperty> attr : getF7ReferAttrsProp(prop).entrySet()) {
            if (attr.getKey().equals(personKey) && !Boolean.TRUE.equals(enablePersonId)) {
                continue;
            }
            LocaleString caption = attr.getValue().getDisplayName();
            items.add(new ComboItem(caption == null ? new LocaleString(attr.getKey()) : caption, attr.getKey()));
        }
        return items;
    }
}

/*
 * Full templates: the template of an entity that imports every importable field of it and of its
 * entries (source "full", number = entity number). getOrgenFullTemplate returns the stored one or
 * builds it from the entity metadata (one tree row per entity, entry and field, entry id rows for
 * updates, number import for base data), saves and returns it.
 */
package kd.hr.hies.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Calls to getOrgenFullTemplate run one at a time in this process because the method is static
 * synchronized. A second caller for the same entity and type therefore finds the template the
 * first caller saved, rather than building a second one.
 */
public class TemplateServiceHelper {

    private static final String TPL_ENTITY = "hies_diaetplconf";

    public static synchronized DynamicObject getOrgenFullTemplate(String entity, String uniqueVal, String tmplType) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(TPL_ENTITY);
        QFilter filter = new QFilter("source", "=", "full");
        filter.and(new QFilter("entity", "=", entity));
        filter.and(new QFilter("tmpltype", "=", tmplType));
        // Stored templates match on source, entity and tmpltype together. When several match, the
        // first array element is returned, and no sort order is requested.
        DynamicObject[] stored = helper.loadDynamicObjectArray(new QFilter[]{filter});
        if (stored != null && stored.length > 0) {
            return stored[0];
        }

        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        // A blank or missing entity caption falls back to the entity number. The same fallback
        // applies to field captions.
        String entityName = displayName(type.getDisplayName() == null ? null : type.getDisplayName().getLocaleValue(), entity);
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject(TPL_ENTITY);
        // The key is set before saving so that the template can be reloaded by the same id at the
        // end.
        tpl.setPkValue(ID.genLongId());
        tpl.set("number", entity);
        tpl.set("name", ResManager.loadKDString("全量模板", "TemplateServiceHelper_0", "hrmp-hies-business",
                new Object[0]) + "_" + entityName);
        tpl.set("tmpltype", tmplType);
        tpl.set("source", "full");
        tpl.set("enable", "1");
        tpl.set("entity", entity);
        tpl.set("entitytype", "SE");
        tpl.set("importtype", "updateandnew");
        // The caller's unique value wins when it is not blank; otherwise it is derived from the
        // entity type.
        tpl.set("mainentityuniqueval", HRStringUtils.isNotBlank(uniqueVal) ? uniqueVal : uniqueField(type));

        DynamicObjectCollection tree = tpl.getDynamicObjectCollection("tpltreeentryentity");
        long rootId = ID.genLongId();
        // The root row has pid 0 and seq 0. Every later row gets seq = tree.size() at the time it
        // is added, so seq equals the row's index. For example, an entry row added when the tree
        // holds 5 rows gets seq 5, and its id column gets seq 6.
        addRow(tree, rootId, 0L, entity, entity, entityName, false, false, null, 0);
        addFields(tree, type, entity, rootId, false);

        SaveServiceHelper.save(new DynamicObject[]{tpl});
        // The saved template is returned as reloaded from storage, not as the in-memory object
        // built above.
        return helper.loadSingle(tpl.getPkValue());
    }

    private static void addFields(DynamicObjectCollection tree, DynamicObjectType type, String entity, long parentId,
                                  boolean isEntry) {
        // The method recurses once per entry with isEntry true, so nested entries hang under their
        // own entry row. The main entity number is still passed as childentity for those rows.
        for (IDataEntityProperty prop : type.getProperties()) {
            String name = prop.getName();
            String caption = displayName(prop.getDisplayName() == null ? null : prop.getDisplayName().getLocaleValue(), name);
            if (prop instanceof EntryProp) {
                long entryId = ID.genLongId();
                // Entry rows are grouping rows (isfield false, not required). Only the id column
                // and the fields below them are marked as fields.
                addRow(tree, entryId, parentId, name, entity, caption, false, false, null, tree.size());
                // the entry id column lets an update match existing entry rows
                addRow(tree, ID.genLongId(), entryId, name + ".id", entity,
                        ResManager.loadKDString("内码", "TemplateServiceHelper_1", "hrmp-hies-business", new Object[0]),
                        true, false, null, tree.size());
                addFields(tree, ((EntryProp) prop).getDynamicCollectionItemPropertyType(), entity, entryId, true);
            } else if (prop instanceof IFieldHandle && ((IFieldHandle) prop).isImportable() && !"id".equals(name)
                    && !(isEntry && "seq".equals(name)) && !(prop instanceof LongProp)
                    && !(prop instanceof AttachmentProp) && !(prop instanceof PictureProp)) {
                // The required flag comes from FieldProp, else from BasedataProp. Any other
                // property counts as not required.
                boolean mustInput = prop instanceof FieldProp ? ((FieldProp) prop).isMustInput()
                        : prop instanceof BasedataProp && ((BasedataProp) prop).isMustInput();
                // Base data fields are imported by their number. All other fields get no import
                // attribute.
                addRow(tree, ID.genLongId(), parentId, name, entity, caption, true, mustInput,
                        prop instanceof IBasedataField ? "number" : null, tree.size());
            }
        }
    }

    private static void addRow(DynamicObjectCollection tree, long id, long pid, String fieldNumber, String entity,
                               String caption, boolean isField, boolean mustInput, String imptattr, int seq) {
        DynamicObject row = tree.addNew();
        row.set("id", id);
        row.set("pid", pid);
        row.set("fieldnumber", fieldNumber);
        row.set("childentity", entity);
        row.set("fieldname", caption);
        row.set("isfield", isField);
        // Every row is imported, none is a custom field, and issheet is "0" for all of them.
        row.set("isimport", true);
        row.set("iscusfield", false);
        row.set("ismustinput", mustInput);
        row.set("imptattr", imptattr);
        row.set("issheet", "0");
        row.set("seq", seq);
    }

    /**
     * Field that identifies a record for updates: the number of base data, the bill number of
     * bills, else "number".
     */
    private static String uniqueField(MainEntityType type) {
        // Base data is checked before bills. A type that is neither falls back to the field key
        // "number".
        if (type instanceof BasedataEntityType) {
            return ((BasedataEntityType) type).getNumberProperty();
        }
        if (type instanceof BillEntityType) {
            return ((BillEntityType) type).getBillNo();
        }
        return "number";
    }

    private static String displayName(String caption, String fallback) {
        return HRStringUtils.isBlank(caption) ? fallback : caption;
    }
}

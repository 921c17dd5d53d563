/*
 * Plain stand-in of the host platform: the in-memory table of one entity, which the data
 * services read and write. A store is made at the first use of its entity number and seeded from
 * the class path resource data/<number>.json (a JSON array of records: entries as arrays of row
 * objects, references as the referenced record's id, multilingual text as a string or a
 * language-to-text object). Records are kept as copies in which references hold the bare id;
 * loads give copies with references replaced by the referenced records (from their own entity's
 * store, down to three levels). Filters are QFilters; their paths may go through references and
 * entries. Plain queries give rows of the selected fields, one per entry row when an entry field
 * is selected. Writes inside a TX.requiresNew scope are undone when the scope rolls back.
 */
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityMetadataLoader;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class EntityStore {

    private static final Map<String, EntityStore> STORES = new ConcurrentHashMap<>();
    private static final int REFERENCE_DEPTH = 3;

    private final MainEntityType type;
    private final Map<String, DynamicObject> records = new LinkedHashMap<>();

    private EntityStore(MainEntityType type) {
        this.type = type;
        seed();
    }

    /**
     * The store of the entity; throws KDBizException for an entity without metadata. An entity on
     * the table of another entity here (alias t_<number>) works on that entity's records.
     */
    public static EntityStore of(String entity) {
        EntityStore store = STORES.get(entity);
        if (store == null) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            String owner = type.getAlias() != null && type.getAlias().startsWith("t_") ? type.getAlias().substring(2) : entity;
            EntityStore shared = owner.equals(entity) ? null : find(owner);
            EntityStore created = shared != null ? shared : new EntityStore(type);
            store = STORES.putIfAbsent(entity, created);
            store = store == null ? created : store;
        }
        return store;
    }

    /** The store of the entity, or null when the entity has no metadata here. */
    public static EntityStore find(String entity) {
        try {
            return of(entity);
        } catch (KDBizException e) {
            return null;
        }
    }

    public MainEntityType getType() {
        return type;
    }

    // ---- reads

    /** Loaded copies of the matching records, in storing order. */
    public DynamicObject[] load(QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : snapshot()) {
            if (matches(record, null, null, filters)) {
                result.add(toLoaded(record, type, 0));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** Loaded copies of the records with these pks in the target type, in pk order; missing pks are skipped. */
    public DynamicObject[] loadByPks(Object[] pks, DynamicObjectType target) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = get(pk);
            if (record != null) {
                result.add(toLoaded(record, target, 0));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public DynamicObject loadSingle(Object pk) {
        DynamicObject record = get(pk);
        return record == null ? null : toLoaded(record, type, 0);
    }

    public boolean exists(Object pk) {
        return get(pk) != null;
    }

    /** Plain rows (a property per selected field or alias, values without references resolved). */
    public DynamicObjectCollection query(String fields, QFilter[] filters, String orderBy) {
        List<String[]> columns = parseFields(fields);
        String entryKey = null;
        for (String[] column : columns) {
            int dot = column[0].indexOf('.');
            if (dot > 0 && type.getProperty(column[0].substring(0, dot)) instanceof EntryProp) {
                entryKey = column[0].substring(0, dot);
                break;
            }
        }
        List<DynamicObject[]> matched = new ArrayList<>();
        for (DynamicObject record : snapshot()) {
            if (entryKey == null || record.getDynamicObjectCollection(entryKey).isEmpty()) {
                if (matches(record, entryKey, null, filters)) {
                    matched.add(new DynamicObject[]{record, null});
                }
                continue;
            }
            for (DynamicObject row : record.getDynamicObjectCollection(entryKey)) {
                if (matches(record, entryKey, row, filters)) {
                    matched.add(new DynamicObject[]{record, row});
                }
            }
        }
        String rowKey = entryKey;
        sort(matched, orderBy, (pair, path) -> first(values(pair[0], rowKey, pair[1], path)));

        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        for (String[] column : columns) {
            DynamicProperty property = new DynamicProperty();
            property.setName(column[1]);
            rowType.registerProperty(property);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject[] pair : matched) {
            DynamicObject plain = new DynamicObject(rowType);
            for (String[] column : columns) {
                plain.set(column[1], plainValue(first(values(pair[0], rowKey, pair[1], column[0]))));
            }
            result.add(plain);
        }
        return result;
    }

    /** The plain rows of query as a DataSet whose columns are the selected fields (or aliases). */
    public DataSet queryDataSet(String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(fields, filters, null);
        List<String[]> columns = parseFields(fields);
        String[] names = new String[columns.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = columns.get(i)[1];
        }
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] rowValues = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                rowValues[i] = row.get(names[i]);
            }
            values.add(rowValues);
        }
        return new DataSet(new RowMeta(names, null), values);
    }

    /**
     * Rows of a table by its alias (a main entity or an entry of an entity whose store is in use):
     * the given columns (column aliases or property names), optionally only rows whose column
     * whereColumn is one of whereValues.
     */
    public static DataSet queryTable(String table, String[] columns, String whereColumn, List<String> whereValues) {
        for (EntityStore store : STORES.values()) {
            for (EntityType entity : store.type.getAllEntities().values()) {
                if (table.equalsIgnoreCase(entity.getAlias())) {
                    return store.tableRows(entity, columns, whereColumn, whereValues);
                }
            }
        }
        return new DataSet(new RowMeta(columns, null), new ArrayList<>());
    }

    private DataSet tableRows(EntityType entity, String[] columns, String whereColumn, List<String> whereValues) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject record : snapshot()) {
            if (entity == type) {
                rows.add(record);
            } else {
                collectRows(record, entity.getName(), rows);
            }
        }
        String[] names = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            names[i] = columnProperty(entity, columns[i]);
        }
        QFilter where = whereColumn == null ? null : new QFilter(columnProperty(entity, whereColumn), "in", whereValues);
        List<Object[]> result = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (where == null || where.test(path -> Collections.singletonList(plainValue(row.get(path))))) {
                Object[] values = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    values[i] = plainValue(row.get(names[i]));
                }
                result.add(values);
            }
        }
        return new DataSet(new RowMeta(columns, null), result);
    }

    private static String columnProperty(EntityType entity, String column) {
        for (IDataEntityProperty property : entity.getProperties()) {
            if (column.equalsIgnoreCase(property.getAlias()) || column.equalsIgnoreCase(property.getName())) {
                return property.getName();
            }
        }
        throw new IllegalArgumentException("no column " + column + " in table " + entity.getAlias());
    }

    private static void collectRows(DynamicObject record, String entryName, List<DynamicObject> out) {
        for (IDataEntityProperty property : record.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp) {
                for (DynamicObject row : record.getDynamicObjectCollection(property.getName())) {
                    if (property.getName().equals(entryName)) {
                        out.add(row);
                    } else {
                        collectRows(row, entryName, out);
                    }
                }
            }
        }
    }

    // ---- writes

    /** Stores a copy of the record (merged over the stored one for properties its type lacks); assigns missing ids. */
    public Object save(DynamicObject obj) {
        return put(obj, true);
    }

    private Object put(DynamicObject obj, boolean undoable) {
        assignIds(obj);
        String key = key(obj.getPkValue());
        DynamicObject existing = get(key);
        DynamicObject stored = toStored(obj, type, existing);
        synchronized (this) {
            records.put(key, stored);
        }
        if (undoable) {
            TX.registerUndo(() -> restore(key, existing));
        }
        return obj.getPkValue();
    }

    public boolean delete(Object pk) {
        String key = key(pk);
        DynamicObject removed;
        synchronized (this) {
            removed = records.remove(key);
        }
        if (removed != null) {
            TX.registerUndo(() -> restore(key, removed));
        }
        return removed != null;
    }

    /** Puts back what a rolled back write replaced (null: there was no record). */
    private synchronized void restore(String key, DynamicObject record) {
        if (record == null) {
            records.remove(key);
        } else {
            records.put(key, record);
        }
    }

    /** Replaces the bare ids in the reference fields of the record (and its entry rows) by the loaded records. */
    public static void loadReferences(DynamicObject obj) {
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            Object value = obj.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    loadReferences(row);
                }
            } else if (refEntity(property) != null && value != null && !(value instanceof DynamicObject)) {
                obj.set(property.getName(), reference(refEntity(property), value, 1));
            }
        }
    }

    // ---- internals

    private synchronized DynamicObject get(Object pk) {
        return records.get(key(pk));
    }

    private synchronized List<DynamicObject> snapshot() {
        return new ArrayList<>(records.values());
    }

    private void seed() {
        JSONArray array = (JSONArray) EntityMetadataLoader.readJson("data/" + type.getName() + ".json");
        for (int i = 0; array != null && i < array.size(); i++) {
            put(fromSeed(type, array.getJSONObject(i)), false);
        }
    }

    private static DynamicObject fromSeed(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            Object raw = json.get(name);
            if (raw == null) {
                continue;
            }
            DynamicObjectType itemType = itemType(property);
            if (itemType != null) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                for (Object item : (JSONArray) raw) {
                    DynamicObject row;
                    if (item instanceof JSONObject) {
                        row = fromSeed(itemType, (JSONObject) item);
                    } else {
                        // a multi-select base data value given as a list of ids
                        row = new DynamicObject(itemType);
                        row.set("fbasedataid", item);
                        row.set("fbasedataid_id", item);
                    }
                    row.setParent(obj);
                    rows.add(row);
                }
            } else {
                obj.set(name, ((DynamicProperty) property).convertValue(raw));
            }
        }
        return obj;
    }

    /** Gives the record and its entry rows new ids where they have none, and entry rows their seq. */
    private static void assignIds(DynamicObject obj) {
        DynamicObjectType objType = obj.getDynamicObjectType();
        DynamicProperty pk = (DynamicProperty) objType.getPrimaryKey();
        if (pk != null && isEmptyId(obj.getPkValue())) {
            long id = ID.genLongId();
            obj.setPkValue(String.class.equals(pk.getPropertyType()) ? (Object) String.valueOf(id) : (Object) id);
        }
        for (IDataEntityProperty property : objType.getProperties()) {
            if (property instanceof EntryProp) {
                int seq = 0;
                for (DynamicObject row : obj.getDynamicObjectCollection(property.getName())) {
                    seq++;
                    if (row.getDynamicObjectType().getProperty("seq") != null && row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    assignIds(row);
                }
            }
        }
    }

    /** The stored form: every property of the target set, references as bare ids, entries copied. */
    private static DynamicObject toStored(DynamicObject src, DynamicObjectType target, DynamicObject existing) {
        DynamicObject dst = new DynamicObject(target);
        DynamicObjectType srcType = src.getDynamicObjectType();
        for (IDataEntityProperty property : target.getProperties()) {
            String name = property.getName();
            DynamicObject from = srcType == null || srcType.getProperty(name) != null ? src : existing;
            Object value = from == null ? null : from.get(name);
            DynamicObjectType itemType = itemType(property);
            if (itemType != null) {
                DynamicObjectCollection rows = dst.getDynamicObjectCollection(name);
                if (value instanceof Collection) {
                    for (Object row : (Collection<?>) value) {
                        DynamicObject copy = toStored((DynamicObject) row, itemType, null);
                        copy.setParent(dst);
                        rows.add(copy);
                    }
                }
            } else if (refEntity(property) != null) {
                Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                dst.set(name, isEmptyId(id) ? null : id);
            } else {
                dst.set(name, copyValue(value));
            }
        }
        return dst;
    }

    /** A loaded copy in the target type; references become the referenced records below the depth limit. */
    private static DynamicObject toLoaded(DynamicObject stored, DynamicObjectType target, int depth) {
        DynamicObject dst = new DynamicObject(target);
        for (IDataEntityProperty property : target.getProperties()) {
            String name = property.getName();
            Object value = stored.get(name);
            DynamicObjectType itemType = itemType(property);
            if (itemType != null) {
                DynamicObjectCollection rows = dst.getDynamicObjectCollection(name);
                if (value instanceof Collection) {
                    for (Object row : (Collection<?>) value) {
                        DynamicObject copy = toLoaded((DynamicObject) row, itemType, depth);
                        copy.setParent(dst);
                        rows.add(copy);
                    }
                }
            } else if (refEntity(property) != null && depth < REFERENCE_DEPTH) {
                dst.set(name, reference(refEntity(property), value, depth + 1));
            } else {
                dst.set(name, copyValue(value));
            }
        }
        return dst;
    }

    /** The loaded record of a reference; null when it does not exist, the id when its entity has no metadata. */
    private static Object reference(String entity, Object id, int depth) {
        if (isEmptyId(id)) {
            return null;
        }
        EntityStore store = find(entity);
        if (store == null) {
            return id;
        }
        DynamicObject stored = store.get(id);
        return stored == null ? null : toLoaded(stored, store.type, depth);
    }

    private static boolean matches(DynamicObject record, String entryKey, DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(path -> values(record, entryKey, row, path))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The values of a path; paths under entryKey are read from the given row of that entry. */
    private static List<Object> values(DynamicObject record, String entryKey, DynamicObject row, String path) {
        List<Object> out = new ArrayList<>();
        if (entryKey != null && path.startsWith(entryKey + ".")) {
            if (row != null) {
                collect(row, path.substring(entryKey.length() + 1), out);
            }
        } else {
            collect(record, path, out);
        }
        return out;
    }

    /** Adds the values of a path of obj: through references (by id) and entry rows (one value per row). */
    private static void collect(DynamicObject obj, String path, List<Object> out) {
        DynamicObjectType objType = obj.getDynamicObjectType();
        String head = path;
        String rest = null;
        int dot = path.indexOf('.');
        if (dot > 0 && objType.getProperty(path) == null) {
            head = path.substring(0, dot);
            rest = path.substring(dot + 1);
        }
        IDataEntityProperty property = objType.getProperty(head);
        if (property == null) {
            out.add(null);
            return;
        }
        Object value = obj.get(head);
        String ref = refEntity(property);
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                boolean mulBasedata = row.getDynamicObjectType().getProperty("fbasedataid") != null;
                if (rest == null) {
                    collect(row, mulBasedata ? "fbasedataid" : "id", out);
                } else {
                    boolean own = row.getDynamicObjectType().getProperty(rest.split("\\.")[0]) != null;
                    collect(row, own || !mulBasedata ? rest : "fbasedataid." + rest, out);
                }
            }
        } else if (ref != null || value instanceof DynamicObject) {
            Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            if (rest == null || "id".equals(rest) || isEmptyId(id)) {
                out.add(isEmptyId(id) ? null : id);
                return;
            }
            DynamicObject target = value instanceof DynamicObject ? (DynamicObject) value : null;
            EntityStore store = target == null ? find(ref) : null;
            target = store != null ? store.get(id) : target;
            if (target == null) {
                out.add(null);
            } else {
                collect(target, rest, out);
            }
        } else if (value instanceof LocaleString) {
            out.add(rest == null ? ((LocaleString) value).getLocaleValue() : ((LocaleString) value).get(rest));
        } else {
            out.add(value);
        }
    }

    /** Sorts by "field [desc], ...", comparing the items' values of each field (QFilter.compareValues). */
    public static <T> void sort(List<T> items, String orderBy, BiFunction<T, String, Object> value) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<T> order = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<T> column = (a, b) -> QFilter.compareValues(value.apply(a, words[0]), value.apply(b, words[0]));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? column.reversed() : column);
        }
        items.sort(order);
    }

    /** Selected fields as {path, alias}: "number", "number as code" or "number code". */
    private static List<String[]> parseFields(String fields) {
        List<String[]> columns = new ArrayList<>();
        for (String field : (fields == null ? "id" : fields).split(",")) {
            String[] words = field.trim().split("\\s+(?i:as\\s+)?");
            if (!words[0].isEmpty()) {
                columns.add(new String[]{words[0], words[words.length - 1]});
            }
        }
        return columns;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    private static Object plainValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value;
    }

    private static Object copyValue(Object value) {
        if (value instanceof LocaleString) {
            LocaleString copy = new LocaleString();
            ((LocaleString) value).getItems().forEach(copy::setItem);
            return copy;
        }
        return value instanceof Date ? ((Date) value).clone() : value;
    }

    private static DynamicObjectType itemType(IDataEntityProperty property) {
        if (property instanceof EntryProp) {
            return ((EntryProp) property).getItemType();
        }
        return property instanceof MulBasedataProp ? ((MulBasedataProp) property).getDynamicCollectionItemPropertyType() : null;
    }

    /** The entity a reference field points to, or null for other fields. */
    private static String refEntity(IDataEntityProperty property) {
        if (property instanceof BasedataProp) {
            return ((BasedataProp) property).getBaseEntityId();
        }
        return property instanceof RefBillProp ? ((RefBillProp) property).getBillEntityId() : null;
    }

    private static boolean isEmptyId(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue() == 0L;
        }
        return id == null || id instanceof String && ((String) id).trim().isEmpty();
    }

    /** The map key of a pk: numbers in plain decimal form, else the text. */
    private static String key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return new BigDecimal(pk.toString()).stripTrailingZeros().toPlainString();
        }
        return pk == null ? null : pk.toString().trim();
    }
}

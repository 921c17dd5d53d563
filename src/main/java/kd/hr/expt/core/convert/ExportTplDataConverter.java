/*
 * Turns records into template cell rows for the condition-data download. For each column key of
 * the data format (and of its entries, listed flat in getNext()) it reads the record's value and
 * formats it as the import expects it back: combo captions, 是/否 for booleans, yyyy-MM-dd dates,
 * number / name / number##name / id of referenced base data, one language of a multi-language
 * text, comma lists for multi-select fields. A record takes one row plus one row per entry row
 * (entry rows of different entries side by side, sub-entry rows below their entry row). Every cell
 * is a map {val, style, col, isNumber ("Y" for numbers), key}. Reached by reflection from the
 * import module, hence the static entry point.
 */
package kd.hr.expt.core.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hies.business.DataTypeHelper;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.impt.business.template.ExportTplDataConvertParam;

import org.apache.poi.ss.usermodel.CellStyle;

/**
 * Cell rows are shared with the caller: records are appended to the given list, and the
 * admin-division name cache persists across calls because the caller owns the map.
 */
public class ExportTplDataConverter {

    public static void convertForReflect(ExportTplDataConvertParam param, List<Map<Integer, Map<String, Object>>> rows,
                                         Map<Integer, Map<String, Object>> rowPkIds, Map<Long, String> adminDivision) {
        // Without data or a format nothing is written and rowNo and lastPkId are left unchanged.
        DynamicObject[] datas = param.getDatas();
        ExportDataWriterFormat format = param.getDataWriterFormat();
        if (datas == null || format == null) {
            return;
        }
        Converter converter = new Converter(param.getStyles(), rows, adminDivision);
        for (DynamicObject data : datas) {
            // Each record begins at the current end of rows, so records stack downward one after
            // another.
            int start = rows.size();
            // The node tree is rebuilt for each record from that record's own type, since entry
            // formats are matched against its properties.
            Node node = Node.build(format, data.getDynamicObjectType(), format.getNext());
            int used = converter.layout(data, node, start);
            Map<String, Object> pk = new HashMap<>(4);
            pk.put("id", data.getPkValue());
            // Rows taken by the record; rowPkIds keys it by its first row so the id can be found
            // for a block of rows.
            pk.put("rows", used);
            rowPkIds.put(start, pk);
            // After the loop lastPkId holds the last record's key and rowNo the total row count.
            param.setLastPkId(data.getPkValue());
        }
        param.setRowNo(rows.size());
    }

    /**
     * A data format with the entry type it reads and the formats of its own entries.
     */
    private static final class Node {
        final ExportDataWriterFormat format;
        final DynamicObjectType type;
        final List<Node> children = new ArrayList<>(2);

        private Node(ExportDataWriterFormat format, DynamicObjectType type) {
            this.format = format;
            this.type = type;
        }

        /**
         * The pool is flat: a candidate becomes a child only where its entity name is an entry
         * property of this type, so a sub-entry format attaches under its entry's item type; the
         * identity check stops a format nesting under itself.
         */
        static Node build(ExportDataWriterFormat format, DynamicObjectType type, List<ExportDataWriterFormat> pool) {
            Node node = new Node(format, type);
            for (ExportDataWriterFormat candidate : pool) {
                Object prop = type.getProperties().get(candidate.getEnityName());
                if (candidate != format && prop instanceof EntryProp) {
                    DynamicObjectType itemType = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                    node.children.add(build(candidate, itemType, pool));
                }
            }
            return node;
        }
    }

    private static final class Converter {
        private final ExportSheetStyle styles;
        private final List<Map<Integer, Map<String, Object>>> rows;
        private final Map<Long, String> adminDivision;

        Converter(ExportSheetStyle styles, List<Map<Integer, Map<String, Object>>> rows, Map<Long, String> adminDivision) {
            this.styles = styles;
            this.rows = rows;
            this.adminDivision = adminDivision;
        }

        /**
         * Writes the object's cells at startRow and its entry rows from startRow on; returns the
         * number of rows used.
         */
        int layout(DynamicObject obj, Node node, int startRow) {
            // Pads the list so startRow exists; entry rows can run past the current end of rows.
            while (rows.size() <= startRow) {
                rows.add(new LinkedHashMap<>(16));
            }
            Map<Integer, Map<String, Object>> row = rows.get(startRow);
            for (Map.Entry<String, Map<String, Integer>> field : node.format.getFields().entrySet()) {
                // Fields without a column sequence get no cell.
                Integer col = field.getValue().get(ExportDataWriterFormat.COLUMN_SEQ);
                if (col != null) {
                    row.put(col, cell(obj, node, field.getKey(), col));
                }
            }
            // At least the object's own row is used, even when it has no entries or every entry is
            // empty.
            int used = 1;
            for (Node child : node.children) {
                // Each entry restarts at startRow, so different entries sit side by side and the
                // first item shares the parent's row; e.g. entry A with 2 items and entry B whose
                // first item has 2 sub-entry rows then 2 more items gives A 2 rows, B 2+1+1=4,
                // used 4.
                int r = startRow;
                for (DynamicObject item : obj.getDynamicObjectCollection(child.format.getEnityName())) {
                    r += layout(item, child, r);
                }
                used = Math.max(used, r - startRow);
            }
            return used;
        }

        private Map<String, Object> cell(DynamicObject obj, Node node, String key, int col) {
            String field = key;
            String sub = null;
            // Splits at the first dot: "org.number" gives field org and sub number; a key starting
            // with a dot stays whole.
            int dot = key.indexOf('.');
            if (dot > 0) {
                field = key.substring(0, dot);
                sub = key.substring(dot + 1);
            }
            Object value;
            // A key prefixed with the node's own entity name reads the current entry row itself,
            // its primary key for "id" or else the named property.
            if (sub != null && field.equals(node.format.getEnityName())) {
                // entry id / parent id columns such as entryentity.id
                value = "id".equals(sub) ? obj.getPkValue() : obj.get(sub);
            } else {
                Object prop = node.type.getProperties().get(field);
                // Keys that name no property of the type give an empty cell.
                value = prop instanceof IDataEntityProperty
                        ? value(obj, (IDataEntityProperty) prop, field, sub) : null;
            }
            // ids stay text: a long id does not survive as an Excel number
            boolean number = value instanceof BigDecimal || value instanceof Integer;
            if (value instanceof BigDecimal) {
                value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
            } else if (value instanceof Date) {
                value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            }
            Map<String, Object> cell = new HashMap<>(8);
            // Null values become empty text, never a missing val.
            cell.put("val", value == null ? "" : value.toString());
            cell.put("style", style(number));
            cell.put("col", col);
            cell.put("isNumber", number ? "Y" : null);
            cell.put("key", key);
            return cell;
        }

        private CellStyle style(boolean number) {
            // Without a style sheet the cell carries a null style.
            if (styles == null) {
                return null;
            }
            return number ? styles.getNumberStyle() : styles.getTextStyle();
        }

        private Object value(DynamicObject obj, IDataEntityProperty prop, String field, String sub) {
            Object value = obj.get(field);
            if (value == null) {
                return null;
            }
            // The sub-key picks a language; with no sub-key, or no text in that language, the
            // current locale's text is used.
            if (prop instanceof MuliLangTextProp) {
                ILocaleString text = obj.getLocaleString(field);
                String localized = sub == null ? null : text.get(sub);
                return localized != null ? localized : text.getLocaleValue();
            }
            // Items whose fbasedataid is not a loaded record are skipped; the rest are joined with
            // commas in collection order.
            if (prop instanceof MulBasedataProp) {
                StringBuilder joined = new StringBuilder();
                for (DynamicObject item : (DynamicObjectCollection) value) {
                    Object ref = item.get("fbasedataid");
                    if (ref instanceof DynamicObject) {
                        appendItem(joined, basedataValue((DynamicObject) ref, ((MulBasedataProp) prop).getComplexType(), sub));
                    }
                }
                return joined.toString();
            }
            if (prop instanceof BasedataProp) {
                return value instanceof DynamicObject
                        ? basedataValue((DynamicObject) value, ((BasedataProp) prop).getComplexType(), sub) : value;
            }
            // Checked before ComboProp because a multi-select combo is also a ComboProp; the
            // stored ",A,B," style list skips empty parts, giving "captionA,captionB".
            if (prop instanceof MulComboProp) {
                StringBuilder joined = new StringBuilder();
                for (String item : value.toString().split(",")) {
                    if (!item.isEmpty()) {
                        appendItem(joined, DataTypeHelper.comboCaption((ComboProp) prop, item));
                    }
                }
                return joined.toString();
            }
            if (prop instanceof ComboProp) {
                return DataTypeHelper.comboCaption((ComboProp) prop, value.toString());
            }
            if (prop instanceof BooleanProp) {
                // Stored flags may be a Boolean or text, where "1" or "true" in any case means
                // true.
                return DataTypeHelper.booleanText(value instanceof Boolean ? (Boolean) value
                        : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
            }
            if (prop instanceof DateProp && value instanceof Date) {
                return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
            }
            if (prop instanceof DateTimeProp && value instanceof Date) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            }
            if (prop instanceof TimeProp && value instanceof Number) {
                // Times are seconds of the day: 3725 gives 01:02:05.
                int seconds = ((Number) value).intValue();
                return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
            }
            if (prop instanceof DecimalProp && value instanceof BigDecimal) {
                // Rounds half up to the field's scale before the cell strips trailing zeros; at
                // scale 2, 1.2349 becomes 1.23.
                return ((BigDecimal) value).setScale(((DecimalProp) prop).getScale(), RoundingMode.HALF_UP);
            }
            if (prop instanceof AdminDivisionProp) {
                return adminDivisionName(value);
            }
            // Any other referenced record is written as its primary key.
            if (value instanceof DynamicObject) {
                return ((DynamicObject) value).getPkValue();
            }
            return value;
        }

        /**
         * number, name or id of a referenced record by sub-key; without one, number##name.
         */
        private Object basedataValue(DynamicObject ref, Object complexType, String sub) {
            // The "id" sub-key gives the primary key, any other sub-key that property as text;
            // without one a record with number D01 and name Sales gives "D01##Sales", and a
            // missing part leaves its side empty.
            if ("id".equals(sub)) {
                return ref.getPkValue();
            }
            if (sub != null) {
                return ref.getString(sub);
            }
            String numberProp = "number";
            String nameProp = "name";
            if (complexType instanceof BasedataEntityType) {
                numberProp = ((BasedataEntityType) complexType).getNumberProperty();
                nameProp = ((BasedataEntityType) complexType).getNameProperty();
            }
            String number = ref.getString(numberProp);
            String name = ref.getString(nameProp);
            return (number == null ? "" : number) + "##" + (name == null ? "" : name);
        }

        private String adminDivisionName(Object value) {
            // Ids are looked up once and cached in the shared map; an id with no admin-division
            // row is written as the id itself.
            Long id = value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
            return adminDivision.computeIfAbsent(id, key -> {
                DynamicObject row = QueryServiceHelper.queryOne("bd_admindivision", "id,fullname",
                        new QFilter[]{new QFilter("id", "=", key)});
                return row == null ? String.valueOf(key) : row.getString("fullname");
            });
        }

        private static void appendItem(StringBuilder joined, Object item) {
            // Null items add nothing, and a comma goes only between items, never at the start.
            if (item == null) {
                return;
            }
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(item);
        }
    }
}

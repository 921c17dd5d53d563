/*
 * Cell styles and value masks of template workbooks. A template's field styles and merge groups
 * come from the style editor as JSON: fieldstyle {entity: {field: {"colorvalue": "#RRGGBB"}}}
 * colours a field's name cell; fieldmerge {entity: groups} puts fields under a common caption,
 * groups being {"caption": ["field", ...]} or [{"name": caption, "mergeFields": [...] or "a,b"}]
 * (a group value may itself be that JSON as text). Saved templates carry them in their fieldstyle
 * and fieldmerge fields when their type has them; a preview passes them directly.
 */
package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.metadata.form.ControlAp;
import kd.hr.hies.business.export.ExportSheetStyle;

public final class ExcelStyleUtil {

    private ExcelStyleUtil() {
    }

    /** Styles of a template workbook, with the field styles and merge groups saved in the template. */
    public static ExportSheetStyle getExportSheetStyle(DynamicObject tpl, SXSSFWorkbook wb) {
        return build(wb, stored(tpl, "fieldstyle"), stored(tpl, "fieldmerge"));
    }

    /** Styles of a preview, with the field styles and merge groups being edited. */
    public static ExportSheetStyle getPreViewExportSheetStyle(DynamicObject tpl, SXSSFWorkbook wb, String fieldStyle,
        String fieldMerge) {
        return build(wb, fieldStyle, fieldMerge);
    }

    /**
     * The controls of a form by field key, whose masks override the default ones. Masks are not
     * part of the controls of this runtime, so the map is empty and the defaults apply.
     */
    public static Map<String, ControlAp<?>> getFieldControlApMap(String formId) {
        return new HashMap<>();
    }

    /** The display mask of a date, date-time or time field; null for other fields. */
    public static String getMask(Map<String, ControlAp<?>> controls, IDataEntityProperty prop) {
        if (prop instanceof DateProp) {
            return getDefaultMask("date");
        } else if (prop instanceof DateTimeProp) {
            return getDefaultMask("datetime");
        } else if (prop instanceof TimeProp) {
            return getDefaultMask("time");
        }
        return null;
    }

    /** Default masks: date yyyy-MM-dd, datetime yyyy-MM-dd HH:mm:ss, time HH:mm:ss. */
    public static String getDefaultMask(String type) {
        if ("date".equals(type)) {
            return "yyyy-MM-dd";
        } else if ("datetime".equals(type)) {
            return "yyyy-MM-dd HH:mm:ss";
        } else if ("time".equals(type)) {
            return "HH:mm:ss";
        }
        return null;
    }

    private static String stored(DynamicObject tpl, String field) {
        return tpl != null && tpl.getDynamicObjectType().getProperty(field) != null ? tpl.getString(field) : null;
    }

    private static ExportSheetStyle build(SXSSFWorkbook wb, String fieldStyle, String fieldMerge) {
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        JSONObject entityStyles = parseObject(fieldStyle);
        for (String entity : entityStyles.keySet()) {
            JSONObject fields = parseObject(entityStyles.get(entity));
            for (String field : fields.keySet()) {
                String color = parseObject(fields.get(field)).getString("colorvalue");
                if (color != null && color.replace("#", "").matches("[0-9a-fA-F]{6}")) {
                    styles.setFieldHeadStyle(entity, field, fillStyle(wb, styles.getHeadStyle(), color.replace("#", "")));
                }
            }
        }
        JSONObject entityMerges = parseObject(fieldMerge);
        for (String entity : entityMerges.keySet()) {
            LinkedHashMap<String, List<String>> groups = mergeGroups(entityMerges.get(entity));
            if (!groups.isEmpty()) {
                styles.setMergeCols(entity, groups);
            }
        }
        return styles;
    }

    private static CellStyle fillStyle(SXSSFWorkbook wb, CellStyle base, String rgb) {
        XSSFCellStyle style = (XSSFCellStyle) wb.createCellStyle();
        style.cloneStyleFrom(base);
        byte[] bytes = new byte[3];
        for (int i = 0; i < 3; i++) {
            bytes[i] = (byte) Integer.parseInt(rgb.substring(i * 2, i * 2 + 2), 16);
        }
        style.setFillForegroundColor(new XSSFColor(bytes, null));
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return style;
    }

    private static LinkedHashMap<String, List<String>> mergeGroups(Object value) {
        LinkedHashMap<String, List<String>> groups = new LinkedHashMap<>();
        Object parsed = value instanceof String && !((String) value).trim().isEmpty() ? JSON.parse((String) value) : value;
        if (parsed instanceof JSONObject) {
            for (Map.Entry<String, Object> group : ((JSONObject) parsed).entrySet()) {
                groups.put(group.getKey(), fieldList(group.getValue()));
            }
        } else if (parsed instanceof JSONArray) {
            for (Object item : (JSONArray) parsed) {
                JSONObject group = parseObject(item);
                String caption = group.containsKey("name") ? group.getString("name") : group.getString("data");
                if (caption != null) {
                    groups.put(caption, fieldList(group.get("mergeFields")));
                }
            }
        }
        return groups;
    }

    private static List<String> fieldList(Object value) {
        List<String> fields = new ArrayList<>();
        if (value instanceof JSONArray) {
            for (Object field : (JSONArray) value) {
                fields.add(String.valueOf(field));
            }
        } else if (value instanceof String && !((String) value).isEmpty()) {
            fields.addAll(Arrays.asList(((String) value).split(",")));
        }
        return fields;
    }

    private static JSONObject parseObject(Object value) {
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof String && ((String) value).trim().startsWith("{")) {
            return JSON.parseObject((String) value);
        }
        return new JSONObject();
    }
}

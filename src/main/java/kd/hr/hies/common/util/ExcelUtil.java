/*
 * Column captions and descriptions of a template field, and download URLs of result files. The
 * display info of a field is JSON text, an array of {"key": column key, "name": show name,
 * "desc": import description}; the key is the field itself or a sub-column such as "number".
 * Templates store the same text in the entitydescription column of their field rows.
 */
package kd.hr.hies.common.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class ExcelUtil {

    private ExcelUtil() {
    }

    /**
     * Display info of one template field built from its show-name records ("" when it has none).
     *
     * @param showNames show-name records by "childentity.fieldnumber"
     * @param fieldRow  the field's template row, or null
     * @param prop      the field
     * @param source    what the template is generated for
     */
    public static String getFieldExcelDisplayInfo(Map<String, List<DynamicObject>> showNames, DynamicObject fieldRow,
        IDataEntityProperty prop, String source) {
        if (fieldRow == null || showNames == null) {
            return "";
        }
        List<DynamicObject> rows = showNames.get(fieldRow.getString("childentity") + "." + fieldRow.getString("fieldnumber"));
        if (rows == null || rows.isEmpty()) {
            return "";
        }
        JSONArray info = new JSONArray();
        for (DynamicObject row : rows) {
            String columnKey = row.getString("columnkey");
            JSONObject item = new JSONObject(true);
            item.put("key", columnKey == null || columnKey.isEmpty() ? prop.getName() : columnKey);
            item.put("name", row.getString("showname"));
            item.put("desc", row.getString("importdesc"));
            info.add(item);
        }
        return info.toJSONString();
    }

    /** Column key to show name. */
    public static Map<String, String> getFieldDisplayname(String displayInfo) {
        return new HashMap<>(collect(displayInfo, "name"));
    }

    /** Column key to import description. */
    public static Map<String, String> getFieldImportDesc(String displayInfo) {
        return new HashMap<>(collect(displayInfo, "desc"));
    }

    /** Column keys in their configured order, each with its show name. */
    public static LinkedHashMap<String, String> getShowFieldDisplay(String displayInfo) {
        return collect(displayInfo, "name");
    }

    /**
     * URL to download a file of the file service from a page; files of this file service are
     * fetched by their path, so the path is the URL.
     */
    public static String getDownloadUrl(String fileUrl, String formId, String permItemId) {
        return fileUrl == null || fileUrl.trim().isEmpty() ? null : fileUrl;
    }

    private static LinkedHashMap<String, String> collect(String displayInfo, String attr) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        if (displayInfo == null || !displayInfo.trim().startsWith("[")) {
            return result;
        }
        for (Object item : JSON.parseArray(displayInfo)) {
            if (item instanceof JSONObject) {
                JSONObject column = (JSONObject) item;
                result.put(column.getString("key"), column.getString(attr));
            }
        }
        return result;
    }
}

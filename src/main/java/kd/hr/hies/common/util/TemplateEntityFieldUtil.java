/*
 * Field settings of a template that live outside the template record: the per-column show names
 * and import descriptions (entity hies_fieldshowname: tplid, childentity, fieldnumber, columnkey,
 * showname, importdesc), and the count of base data fields whose values a download must query.
 */
package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class TemplateEntityFieldUtil {

    private TemplateEntityFieldUtil() {
    }

    /** Show-name records of the template grouped by "childentity.fieldnumber". */
    public static Map<String, List<DynamicObject>> getFieldShowNameCollection(String showNameEntity, Object tplPk) {
        Map<String, List<DynamicObject>> result = new LinkedHashMap<>();
        List<DynamicObject> rows = QueryServiceHelper.query(showNameEntity,
            "childentity,fieldnumber,columnkey,showname,importdesc", new QFilter[] {new QFilter("tplid", "=", tplPk)});
        for (DynamicObject row : rows) {
            String key = row.getString("childentity") + "." + row.getString("fieldnumber");
            result.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        return result;
    }

    /**
     * allF7: imported base data fields that offer a value list (import attribute number, name or
     * number_name); queryF7: those of them that also get a sheet listing every value.
     */
    public static Map<String, Integer> computeF7CountByTpl(DynamicObject tpl) {
        int allF7 = 0;
        int queryF7 = 0;
        for (DynamicObject row : tpl.getDynamicObjectCollection("tpltreeentryentity")) {
            String imptattr = row.getString("imptattr");
            if (!row.getBoolean("isfield") || !row.getBoolean("isimport") || imptattr == null || imptattr.isEmpty()
                || "id".equalsIgnoreCase(imptattr)) {
                continue;
            }
            allF7++;
            if ("1".equals(row.getString("issheet"))) {
                queryF7++;
            }
        }
        Map<String, Integer> result = new HashMap<>(2);
        result.put("allF7", allF7);
        result.put("queryF7", queryF7);
        return result;
    }
}

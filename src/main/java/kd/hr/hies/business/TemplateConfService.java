/*
 * Template configuration lookups of the hies app. getHRPersonFieldMap finds, for each entity of a
 * template (main and related), the query field that refers to an HR person entity; those
 * "hidden child" entities are the ones a template download can be filled for by picking persons.
 */
package kd.hr.hies.business;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.common.util.HRPersonUtil;
import kd.hr.hies.common.util.MethodUtil;

public class TemplateConfService {

    /**
     * Child entity -> key of its person query field; empty (never null) for an unknown template.
     */
    public static Map<String, String> getHRPersonFieldMap(Object tplPkId) {
        Map<String, String> fieldMap = new LinkedHashMap<>(4);
        if (tplPkId instanceof String && ((String) tplPkId).matches("\\d{1,18}")) {
            tplPkId = Long.valueOf((String) tplPkId);
        }
        if (tplPkId == null || !QueryServiceHelper.exists("hies_diaetplconf", tplPkId)) {
            return fieldMap;
        }
        DynamicObject tpl = new HRBaseServiceHelper("hies_diaetplconf").loadSingle(tplPkId);
        if (tpl == null) {
            return fieldMap;
        }
        for (String entity : MethodUtil.getTplAllEntitys(tpl)) {
            for (IDataEntityProperty prop : EntityMetadataCache.getDataEntityType(entity).getAllFields().values()) {
                if (prop instanceof QueryProp
                        && HRPersonUtil.isHRPersonEntity(((QueryProp) prop).getBaseEntityId())) {
                    fieldMap.put(entity, prop.getName());
                    break;
                }
            }
        }
        return fieldMap;
    }
}

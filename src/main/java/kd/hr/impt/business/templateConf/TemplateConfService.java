/*
 * Loads import template configuration records from hies_diaetplconf, either one by primary key or
 * all that share a template number. When no record carries that number, it falls back to enabled
 * full IMPT templates whose entity has that name. Field mapping lookups pass straight to the hies
 * TemplateConfService.
 */
package kd.hr.impt.business.templateConf;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TemplateConfService {
    public static DynamicObject load(Object pkid) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hies_diaetplconf");
        return helper.loadSingle(pkid);
    }

    /**
     * 获取虚模板
     */
    public static DynamicObject[] getTplByNumber(String number) {
        DynamicObject[] dys = new HRBaseServiceHelper("hies_diaetplconf")
                .loadDynamicObjectArray(new QFilter[]{new QFilter("number", "=", number)});
        // ObjectUtils.isEmpty treats both null and a zero-length array as empty. The fallback
        // result is returned as it is, even when it is also empty.
        if (ObjectUtils.isEmpty(dys)) {
            // 虚模板不存在的情况，提供一个完全版模板
            dys = getImptFullTplByNumber(number);
        }
        return dys;
    }

    public static Map<String, String> getHRPersonFieldMap(Object pkid) {
        return kd.hr.hies.business.TemplateConfService.getHRPersonFieldMap(pkid);
    }

    private static DynamicObject[] getImptFullTplByNumber(String number) {
        QFilter filter = new QFilter("source", "=", "full");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("entity", "=", number));
        filter.and(new QFilter("tmpltype", "=", "IMPT"));
        return new HRBaseServiceHelper("hies_diaetplconf").loadDynamicObjectArray(new QFilter[]{filter});
    }
}

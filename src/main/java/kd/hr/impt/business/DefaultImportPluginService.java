/*
 * Works out which import plugin class names to load by default for the given entities and template
 * record, and returns them as an ordered list. The history-model check runs first, then the
 * concurrency-limit validation check, then the HR person check. Each check adds its plugins at
 * most once, however many entities match. An empty or null entity list gives an empty list.
 */
package kd.hr.impt.business;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.TemplateFormCommonUtil;
import kd.hr.impt.common.util.ImportUtil;

import org.apache.commons.collections4.CollectionUtils;

public class DefaultImportPluginService {

    private static final String[] hismodelPlugins = {"kd.hr.hies.formplugin.hismodel.HisModelComHRImptPlugin"};
    private static String[] hrPersonPlugins = {"kd.hr.hies.formplugin.hrperson.HRPersonImptPlugin"};
    private static String[] oneCusValidateMaxThreadPlugin = {"kd.hr.hies.formplugin.standard.impt.OneCusValidateMaxThreadPlugin"};

    /*
     * 多版本导入插件
     * */
    private static final String[] hisModelMultiVersionImptPlugin =
        {"kd.hr.hies.formplugin.hismodel.HisModelMultiVersionImptPlugin"};

    /**
     * The order of the result follows the order of the checks below, not the order of the
     * entities, so the history-model plugins always come before the other groups.
     */
    public static List<String> getDefaultPlugins(List<String> entitys, DynamicObject templateData) {
        List<String> list = new LinkedList<>();
        if (CollectionUtils.isEmpty(entitys)) {
            return list;
        }
        for (String entity : entitys) {
            // The break below stops the loop at the first matching entity, so with two matching
            // entities the plugin is still added only once.
            if (HIESUtil.needLoadHisModelPlugin(entity)) {
                List<String> collect = Arrays.stream(hismodelPlugins).collect(Collectors.toList());
                list.addAll(collect);
                // This depends only on the template record, not on the entity, and it is checked
                // only when some entity needs the history-model plugin.
                boolean needLoadHisModelMultiVersionPlugin = HIESUtil.needLoadHisModelMultiVersionPlugin(templateData);
                if (needLoadHisModelMultiVersionPlugin) {
                    List<String> collect2 = Arrays.stream(hisModelMultiVersionImptPlugin).collect(Collectors.toList());
                    list.addAll(collect2);
                }
                break;
            }
        }

        for (String entity : entitys) {
            if (ImportUtil.needLoadDegreeValidateMaxThreadPlugin(entity)) {
                List<String> collect = Arrays.stream(oneCusValidateMaxThreadPlugin).collect(Collectors.toList());
                list.addAll(collect);
                break;
            }
        }
        // Unlike the two loops above, this test receives the whole entity list in one call.
        if (TemplateFormCommonUtil.needLoadHRPersonplugin(entitys)) {
            List<String> collect = Arrays.stream(hrPersonPlugins).collect(Collectors.toList());
            list.addAll(collect);
        }
        return list;
    }
}

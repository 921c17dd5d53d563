/*
 * Builds the ordered list of import plugin instances for one import run and then lets those
 * plugins react to having been loaded. Plugin class names come from five sources, applied in a
 * fixed order: the global configuration, the defaults for the entities and template, the
 * comma-separated operation-level names, instances already created by the caller, and the template
 * configuration. A class name list shared by all sources makes the first source that names a class
 * win, so later duplicates are skipped. After loading, the afterLoadUserPlugin event may ask for
 * one plugin to be removed before the list is returned.
 */
package kd.hr.impt.common.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.DefaultImportPluginService;

@ExcludeFromJacocoGeneratedReport
public class UserImportPluginUtil {
    private static final Log logger = LogFactory.getLog(UserImportPluginUtil.class);

    /**
     * 获取插件
     *
     * @param opPlugins   操作层配置
     * @param tplPlugins  模板配置
     * @param listPlugins 列表
     * @param extParams   扩展参数
     * @param customParams 自定义参数
     * @param entityNumber 实体
     * @param templateData 模板数据
     * @return 插件
     */
    public static List<HRImportPlugin> getHRImportPlugin(
            String opPlugins, String tplPlugins, List<HRImportPlugin> listPlugins,
            String extParams, ConcurrentHashMap<String, Object> customParams, List<String> entityNumber,
            DynamicObject templateData) {

        // Default plugin class names are resolved from the entity numbers together with the
        // template data, so the same template can yield different defaults per entity.
        List<String> defaultPlugins = DefaultImportPluginService.getDefaultPlugins(entityNumber, templateData);
        logger.info("getHRImportPlugin_entitys:{} defaultPlugins:{}", entityNumber, defaultPlugins);
        List<HRImportPlugin> userPluginInstances = initPlugin(HIESUtil.getGlobalPlugins(), defaultPlugins, opPlugins, tplPlugins,
                listPlugins, HRImportPlugin.class);

        if (CollectionUtils.isNotEmpty(userPluginInstances)) {
            // The event is fired over a snapshot copy while the event args carry the live list, so
            // handlers that change the list through the args do not disturb the iteration over
            // plugins.
            List<HRImportPlugin> copyUserPluginInstances = userPluginInstances.stream().collect(Collectors.toList());
            AfterLoadUserPluginEventArgs args = new AfterLoadUserPluginEventArgs(extParams, customParams);
            args.setUserPlugin(userPluginInstances);
            HRImpPluginEngine.fireImptPluginEvent(copyUserPluginInstances, "afterLoadUserPlugin", args);
            // The removal flag is read only after every plugin has handled the event, so any one
            // handler can request it.
            if (args.isRemoveHisModelPlugin()) {
                removePlugin(userPluginInstances, "HisModelComHRImptPlugin");
            }
        }
        MethodUtil.printPlugins(userPluginInstances);
        return userPluginInstances;
    }

    /**
     * Scans the whole list and remembers the last plugin whose simple class name matches
     * case-insensitively, so only that one instance is removed; with no match the list is left
     * unchanged.
     */
    private static void removePlugin(List<HRImportPlugin> userPluginInstances, String removePluginName) {
        HRImportPlugin pluginToRemove = null;
        for (HRImportPlugin plugin : userPluginInstances) {
            if (plugin.getClass().getSimpleName().equalsIgnoreCase(removePluginName)) {
                pluginToRemove = plugin;
            }
        }
        if (pluginToRemove != null) {
            userPluginInstances.remove(pluginToRemove);
        }
    }

    /**
     * Merges all plugin sources into one instance list in source order; the parallel list of class
     * names is the deduplication key, and a name is recorded even when its instance could not be
     * created.
     */
    @SuppressWarnings("squid:S3776")
    private static <T> List<T> initPlugin(String globalPlugins, List<String> defaultPlugins,
                                          String opPlugins, String tplPlugins, List<T> listPlugins,
                                          Class<T> cls) {
        List<T> userPluginInstances = new LinkedList<>();
        List<String> userPluginClassList = new LinkedList<>();
        // 全局插件
        if (StringUtils.isNotEmpty(globalPlugins)) {
            // Expects a JSON array of objects with Enabled and ClassName; entries with Enabled
            // missing or false are skipped, and distinct drops repeats within this source before
            // the cross-source check.
            JSONArray jsonArray = JSONObject.parseArray(globalPlugins);
            jsonArray.stream()
                    .map(obj -> (JSONObject) obj)
                    .filter(jsonObject -> jsonObject.getBooleanValue("Enabled"))
                    .map(jsonObject -> jsonObject.getString("ClassName"))
                    .distinct()
                    .forEach(classPath -> setPluginInstance(userPluginInstances, userPluginClassList, classPath, cls));
        }
        // 默认插件
        if (CollectionUtils.isNotEmpty(defaultPlugins)) {
            defaultPlugins.forEach(classPath -> setPluginInstance(userPluginInstances, userPluginClassList, classPath, cls));
        }
        // 操作层传过来的插件配置
        if (StringUtils.isNotEmpty(opPlugins)) {
            // Each comma-separated piece is used exactly as written, without trimming; an empty
            // piece, such as from "a,,b", is ignored by setPluginInstance.
            Arrays.stream(opPlugins.split(","))
                    .distinct()
                    .forEach(classPath -> setPluginInstance(userPluginInstances, userPluginClassList, classPath, cls));
        }
        // 插件列表方式传递的插件
        if (HRCollUtil.isNotEmpty(listPlugins)) {
            // Caller-supplied instances are added as they are, keyed by canonical class name; if a
            // class was already loaded from an earlier source, the caller's instance is dropped.
            listPlugins.forEach(plugin -> {
                String className = plugin.getClass().getCanonicalName();
                if (userPluginClassList.contains(className)) {
                    return;
                }
                userPluginClassList.add(className);
                userPluginInstances.add(plugin);
            });
        }
        // 模板配置的插件
        if (StringUtils.isNotEmpty(tplPlugins)) {
            // Template plugins are applied last, so they never replace a class already loaded from
            // any earlier source.
            JSONArray jsonArray = JSONObject.parseArray(tplPlugins);
            jsonArray.stream()
                    .map(obj -> (JSONObject) obj)
                    .filter(jsonObject -> jsonObject.getBooleanValue("Enabled"))
                    .map(jsonObject -> jsonObject.getString("ClassName"))
                    .distinct()
                    .forEach(classPath -> setPluginInstance(userPluginInstances, userPluginClassList, classPath, cls));
        }
        return userPluginInstances;
    }

    /**
     * Instantiates one plugin by class name and appends it to the instance list; blank or
     * already-seen names return immediately.
     */
    private static <T> void setPluginInstance(List<T> userPluginInstances, List<String> userPluginClassList, String classPath, Class<T> cls) {
        if (StringUtils.isEmpty(classPath)) {
            return;
        }
        if (userPluginClassList.contains(classPath)) {
            return;
        }
        // The name is recorded before instantiation, so a class that fails to load or has the
        // wrong type is not tried again when a later source names it.
        userPluginClassList.add(classPath);
        try {
            Object instance = TypesContainer.createInstance(classPath);
            // Only instances of HRImportPlugin are added, and only when the requested type is
            // HRImportPlugin by simple name; any other instance is discarded without a log entry.
            if (cls.getSimpleName().equalsIgnoreCase(HRImportPlugin.class.getSimpleName())) {
                if (instance instanceof HRImportPlugin) {
                    userPluginInstances.add((T) instance);
                }
            }
        } catch (Throwable ex) {
            logger.error("setPluginInstances {} createInstance error.", classPath, ex);
        }
    }
}

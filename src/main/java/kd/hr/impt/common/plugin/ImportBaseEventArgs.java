/*
 * Base argument type for import plugin events. The ImportContext constructor fills the inherited
 * extension and custom parameters from the context. It then builds an ImptPluginContext summary
 * holding the task id, the template's import type, number and enablepersonid flag, the app id and
 * the distinct entity ids of all sheets. The other constructors leave context null until
 * setContext is called.
 */
package kd.hr.impt.common.plugin;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.common.dto.AbstractEventArgs;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImptPluginContext;

/**
 * 导入事件基本入参
 */
public class ImportBaseEventArgs extends AbstractEventArgs {

    private static final long serialVersionUID = -138872721400091236L;

    /**
     * 导入上下文
     */
    private ImptPluginContext context;

    public ImportBaseEventArgs() {}

    public ImportBaseEventArgs(String extParams) {
        super(extParams);
    }

    public ImportBaseEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        super(extParams, customParams);
    }

    /**
     * The context's template must be set, since its fields are read without a check.
     */
    public ImportBaseEventArgs(ImportContext importContext) {
        // 初始化扩展参数 和 自定义参数
        super((String) importContext.getExtOption().get("extParam"), importContext.getCustomParams());
        // 初始化上下文
        this.context = new ImptPluginContext();
        this.context.setTaskPkId(importContext.getTaskPkId());
        DynamicObject tplDy = importContext.getTpl();
        String importtype = tplDy.getString("importtype");
        this.context.setImporttype(importtype);
        Collection<String> values = importContext.getSheetEntityMap().values();
        // Several sheets can map to the same entity, so the set keeps each id once. For example,
        // three sheets mapped to two entities give a set of two ids.
        Set<String> allEntityId = new HashSet<>();
        values.forEach(item -> allEntityId.add(item));

        this.context.setAllEntityId(allEntityId);
        this.context.setTplNumber(tplDy.getString("number"));
        this.context.setEnablePersonid(tplDy.getBoolean("enablepersonid"));
        this.context.setAppId(importContext.getAppId());
        setCustomParams(importContext.getCustomParams());
    }

    public ImptPluginContext getContext() {
        return context;
    }

    public void setContext(ImptPluginContext context) {
        this.context = context;
    }

}

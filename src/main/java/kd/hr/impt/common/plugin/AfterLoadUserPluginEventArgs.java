/*
 * Fired once the import plug-ins are loaded. Plug-ins see the live list of loaded plug-ins and may
 * ask for the history-model plug-in to be removed from it.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.sdk.annotation.SdkPublic;

/**
 * 加载用户插件后事件参数
 */
@SdkPublic(scriptName = "加载用户插件后事件参数")
public class AfterLoadUserPluginEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 7313986610742514270L;

    private transient List<HRImportPlugin> userPlugin;

    private boolean removeHisModelPlugin;

    public AfterLoadUserPluginEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        super(extParams, customParams);
    }

    public List<HRImportPlugin> getUserPlugin() {
        return userPlugin;
    }

    public void setUserPlugin(List<HRImportPlugin> userPlugin) {
        this.userPlugin = userPlugin;
    }

    public boolean isRemoveHisModelPlugin() {
        return removeHisModelPlugin;
    }

    public void setRemoveHisModelPlugin(boolean removeHisModelPlugin) {
        this.removeHisModelPlugin = removeHisModelPlugin;
    }
}

/*
 * Import plug-in that DefaultImportPluginService loads for an entity with a person query field: it
 * lets the import validate with one thread only, through the custom validate thread count of the
 * import context.
 */
package kd.hr.hies.formplugin.standard.impt;

import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

public class OneCusValidateMaxThreadPlugin implements HRImportPlugin {

    @Override
    public void afterInitContext(AfterInitContextArgs afterInitContextArgs) {
        afterInitContextArgs.setCusValidateMaxThread("1");
    }
}

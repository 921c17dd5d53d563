/*
 * The example's import plug-in, as a caller of the import writes one: projects imported without a
 * budget are stored as closed. Named in the template IMPT_DEMO_PRJ_PLUGIN or passed with
 * `import ... --plugin kd.hr.impt.example.ProjectImportPlugin`.
 */
package kd.hr.impt.example;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

public class ProjectImportPlugin implements HRImportPlugin {

    @Override
    public void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs args) {
        for (DynamicObject[] projects : args.getDynamicObjects().values()) {
            for (DynamicObject project : projects) {
                BigDecimal budget = project.getBigDecimal("budget");
                if (budget == null || budget.signum() == 0) {
                    project.set("status", "C");
                }
            }
        }
    }
}

/*
 * The example's template commands: the template workbook is built as the template list asks for it.
 *   template <template number>
 */
package kd.hr.impt.example;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.ImportFileUtil;

import static kd.hr.impt.example.ExampleHost.APP_ID;
import static kd.hr.impt.example.ExampleHost.SERVICES;

public final class TemplateCommands {

    private TemplateCommands() {}

    static boolean run(String command, String[] args, Map<String, String> opts) throws Exception {
        if (!"template".equals(command) || args.length < 2) {
            return false;
        }
        System.out.println(template(args[1]));
        return true;
    }

    /** Builds the template workbook as the template list does and returns the local path of a copy. */
    public static String template(String tplNumber) throws Exception {
        DynamicObject tpl = BusinessDataServiceHelper.loadSingle("hies_diaetplconf", new QFilter[] {new QFilter("number", "=", tplNumber)});
        Map<String, Object> param = new HashMap<>();
        param.put("formId", tpl.getString("entity.id"));
        param.put("appId", APP_ID);
        Result result = (Result) DispatchServiceHelper.invokeService(SERVICES, APP_ID, "ITemplateService", "genPreView", tpl, param);
        if (!result.isSuccess()) {
            throw new IllegalStateException(result.getMsg());
        }
        return ImportFileUtil.downloadTempFile((String) result.getData());
    }

}

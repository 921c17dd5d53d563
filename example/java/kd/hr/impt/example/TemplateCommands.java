/*
 * The example's template commands: the template workbook is built as the template list asks for it,
 * optionally filled with the records of picked persons, or by the background task that the progress
 * form runs (the example ticks its bar as the host does).
 *   template <template number> [--persons <person ids>]
 *   template-task <template number> [--persons <person ids>]
 */
package kd.hr.impt.example;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.form.FormRuntime;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.impt.business.task.TplDownLoadTask;
import kd.hr.impt.business.templateConf.TemplateConfService;

import static kd.hr.impt.example.ExampleHost.APP_ID;
import static kd.hr.impt.example.ExampleHost.SERVICES;

public final class TemplateCommands {

    private TemplateCommands() {}

    static boolean run(String command, String[] args, Map<String, String> opts) throws Exception {
        if (!("template".equals(command) || "template-task".equals(command)) || args.length < 2) {
            return false;
        }
        Object[] persons = opts.containsKey("persons") ? opts.get("persons").split(",") : null;
        if ("template".equals(command)) {
            System.out.println(template(args[1], persons));
        } else {
            for (String url : templateTask(loadTemplate(args[1]), persons).getView().getDownloads()) {
                System.out.println("downloaded: " + ImportFileUtil.downloadTempFile(url));
            }
        }
        return true;
    }

    public static String template(String tplNumber) throws Exception {
        return template(tplNumber, null);
    }

    /**
     * Builds the template workbook as the template list does and returns the local path of a copy;
     * with person ids the rows of those persons' records come under the header.
     */
    public static String template(String tplNumber, Object[] personIds) throws Exception {
        DynamicObject tpl = loadTemplate(tplNumber);
        Result result = genPreView(tpl, downloadParam(tpl, personIds));
        if (!result.isSuccess()) {
            throw new IllegalStateException(result.getMsg());
        }
        return ImportFileUtil.downloadTempFile((String) result.getData());
    }

    /** The template list's download: the template service builds the workbook of the template. */
    public static Result genPreView(DynamicObject tpl, Map<String, Object> param) {
        return (Result) DispatchServiceHelper.invokeService(SERVICES, APP_ID, "ITemplateService", "genPreView", tpl, param);
    }

    /**
     * Runs the download as the background task: opens the progress form as the template list does,
     * with the task class and the task parameters as JSON, and ticks its bar as the host does until
     * the form stops it; returns the form.
     */
    public static FormRuntime templateTask(DynamicObject tpl, Object[] personIds) {
        Map<String, Object> map = downloadParam(tpl, personIds);
        map.put("routeAppId", APP_ID);
        map.put("dataEntity", DataEntitySerializer.serializerToString(tpl));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hies_tpldownprogress");
        parameter.setCustomParam("taskParam", JSONObject.toJSONString(map));
        parameter.setCustomParam("taskClass", TplDownLoadTask.class.getName());
        FormRuntime progress = FormRuntime.open(parameter);
        followProgress(progress);
        return progress;
    }

    /** The host's ticks of a progress form's bar while it runs; prints what the form showed. */
    static void followProgress(FormRuntime progress) {
        ProgressBar bar = progress.getView().getControl("progressbarap");
        while (bar.isStarted()) {
            System.out.println("progress " + progress.tick("progressbarap") + "%");
        }
        progress.getView().getErrorNotifications().forEach(error -> System.out.println("error: " + error));
        System.out.println("progress form closed=" + progress.getView().isClosed());
    }

    public static DynamicObject loadTemplate(String tplNumber) {
        return BusinessDataServiceHelper.loadSingle("hies_diaetplconf", new QFilter[] {new QFilter("number", "=", tplNumber)});
    }

    /** The parameters the template list sends; picked persons go to each entity's person field. */
    private static Map<String, Object> downloadParam(DynamicObject tpl, Object[] personIds) {
        Map<String, Object> param = new HashMap<>();
        param.put("formId", tpl.getString("entity.id"));
        param.put("appId", APP_ID);
        if (personIds != null) {
            Map<String, Map<String, Set<Object>>> selected = new HashMap<>();
            TemplateConfService.getHRPersonFieldMap(tpl.getPkValue()).forEach((entity, field) -> {
                Map<String, Set<Object>> fieldIds = new HashMap<>();
                fieldIds.put(field, new LinkedHashSet<>(Arrays.asList(personIds)));
                selected.put(entity, fieldIds);
            });
            param.put("selectedPersonMap", selected);
        }
        return param;
    }
}

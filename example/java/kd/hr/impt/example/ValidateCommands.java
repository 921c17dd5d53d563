/*
 * The example's template check and page-event commands: an uploaded workbook is checked against its
 * template as the start page does after an upload, and the four page events go to the import
 * plug-ins as the pages send them; what came back is printed.
 *   validate <file.xlsx> [<entity>...]
 *   events [--plugin <class>]
 */
package kd.hr.impt.example;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.BeforeShowFieldConditionPageEventArgs;
import kd.hr.impt.common.plugin.BeforeShowTemplateSelectListEventArgs;

import static kd.hr.impt.example.ExampleHost.APP_ID;
import static kd.hr.impt.example.ExampleHost.SERVICES;

/**
 * Handles the validate and events commands; run returns false for any other command or for
 * validate without a file path.
 */
public final class ValidateCommands {

    /**
     * Entity used when validate names none, as the entityId of the page events, and as the formId
     * that params() puts in every event's parameters.
     */
    private static final String ENTITY = "demo_person";

    private ValidateCommands() {}

    @SuppressWarnings("unchecked")
    static boolean run(String command, String[] args, Map<String, String> opts) throws Exception {
        if ("validate".equals(command) && args.length >= 2) {
            // Arguments after the path name the entities whose page the workbook is checked for;
            // "validate a.xlsx" alone checks against demo_person only.
            List<String> entities = args.length > 2 ? Arrays.asList(args).subList(2, args.length)
                : Collections.singletonList(ENTITY);
            Result result = validate(args[1], entities);
            if (result.isSuccess()) {
                // On success the data is read as a map of check results; copying it into a TreeMap
                // prints the keys sorted, so output order does not depend on the service's map.
                new TreeMap<>((Map<String, Object>) result.getData()).forEach((k, v) -> System.out.println(k + ": " + v));
            } else {
                // A failed check still counts as handled, so run returns true and only the code
                // and message are printed.
                System.out.println("check failed (code " + result.getCode() + "): " + result.getMsg());
            }
            return true;
        }
        if ("events".equals(command)) {
            events(opts.get("plugin"));
            return true;
        }
        return false;
    }

    /** Stores the file and checks it against its template for the page of the given entities. */
    public static Result validate(String path, List<String> entities) throws Exception {
        File file = new File(path);
        // The service receives the server URL returned by the upload, not the local path, so the
        // file must be uploaded before the check.
        String serverUrl = ImportFileUtil.uploadFile(file.getName(), file.getAbsolutePath()).get("serverUrl");
        return (Result) DispatchServiceHelper.invokeService(SERVICES, APP_ID, "ITemplateService", "templateValidate",
            serverUrl, entities, null, null);
    }

    /** Stores the file and fires the upload event as the start page does; data is the new file info or null. */
    public static Result uploadEvent(String path, String plugin) throws Exception {
        File file = new File(path);
        // The upload event gets the same plugin and formId as the other events, plus where the
        // stored file lives and its original name.
        Map<String, Object> params = params(plugin);
        params.put("serverUrl", ImportFileUtil.uploadFile(file.getName(), file.getAbsolutePath()).get("serverUrl"));
        params.put("filename", file.getName());
        return event("afterUploadFileEvent", params);
    }

    /**
     * Fires four page events in a fixed order, each with a fresh params map so keys set for one
     * event never reach the next.
     */
    private static void events(String plugin) throws Exception {
        Map<String, Object> params = params(plugin);
        // Replaces the formId of ENTITY that params() put, so the event sees the template select
        // form instead.
        params.put("formId", "hies_diaetplselect");
        params.put("billformid", "hies_diaetplseleenti");
        params.put("entityId", ENTITY);
        Result result = event("beforeShowTemplateSelectListEvent", params);
        if (result.isSuccess()) {
            BeforeShowTemplateSelectListEventArgs args = (BeforeShowTemplateSelectListEventArgs) result.getData();
            System.out.println("beforeShowTemplateSelectList: formId " + args.getFormId() + ", billFormId "
                + args.getBillFormId() + ", defaultDisplayType " + args.getDefaultDisplayType());
            // Filters come back serialized as strings; each is rebuilt into a QFilter only to
            // print it readably.
            for (String filter : args.getqFilterListStr()) {
                System.out.println("  filter: " + QFilter.fromSerializedString(filter));
            }
        }

        params = params(plugin);
        params.put("formId", "hies_tplfieldselect");
        params.put("entityId", ENTITY);
        result = event("beforeShowFieldConditionPageEvent", params);
        if (result.isSuccess()) {
            System.out.println("beforeShowFieldConditionPage: formId "
                + ((BeforeShowFieldConditionPageEventArgs) result.getData()).getFormId());
        }

        params = params(plugin);
        params.put("pageId", "demo-start-page");
        result = event("afterLoadStartPageEvent", params);
        if (result.isSuccess()) {
            AfterLoadStartPageEventArgs args = (AfterLoadStartPageEventArgs) result.getData();
            System.out.println("afterLoadStartPage: formId " + args.getFormId() + ", pageId " + args.getPageId()
                + ", enableSelectModelView " + args.isEnableSelectModelView() + ", enableSelectModelItem "
                + args.isEnableSelectModelItem() + ", serialModel " + args.getSerialModel()
                + ", enableSMPartInstore " + args.isEnableSMPartInstore());
        }

        // The upload event needs a real workbook, so the demo person template is built first and
        // that local copy is uploaded.
        String uploaded = TemplateCommands.template("IMPT_DEMO_PERSON");
        result = uploadEvent(uploaded, plugin);
        if (result.isSuccess()) {
            System.out.println("afterUploadFile: new file " + result.getData());
        }
    }

    private static Map<String, Object> params(String plugin) {
        Map<String, Object> params = new HashMap<>();
        params.put("importPlugin", plugin);
        params.put("formId", ENTITY);
        return params;
    }

    /**
     * Every page event is the template service method of the same name with one params map;
     * failures are printed here so callers only test isSuccess.
     */
    private static Result event(String method, Map<String, Object> params) {
        Result result = (Result) DispatchServiceHelper.invokeService(SERVICES, APP_ID, "ITemplateService", method, params);
        if (!result.isSuccess()) {
            System.out.println(method + " failed (code " + result.getCode() + "): " + result.getMsg());
        }
        return result;
    }
}

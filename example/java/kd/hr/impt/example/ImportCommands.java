/*
 * The example's import commands: a workbook goes through the template check and the import task as
 * the start page sends them, and the task's outcome is printed.
 *   import <file.xlsx> [--template <number>] [--entity <number>] [--mode serial|concurrent] [--part-instore]
 *          [--plugin <class>] [--stop-after-ms <n> [--recover]]
 * --template opens the start page on the template's entity, --plugin passes an import plug-in as the
 * caller's, --stop-after-ms presses stop that long after the start and --recover then runs the
 * stopped task again.
 */
package kd.hr.impt.example;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.business.TaskService;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;

import static kd.hr.impt.example.ExampleHost.APP_ID;
import static kd.hr.impt.example.ExampleHost.SERVICES;

public final class ImportCommands {

    /** Records printed per entity. */
    private static final int MAX_PRINTED = 20;

    private ImportCommands() {}

    static boolean run(String command, String[] args, Map<String, String> opts) throws Exception {
        if (!"import".equals(command) || args.length < 2) {
            return false;
        }
        DynamicObject tpl = opts.containsKey("template") ? TemplateCommands.loadTemplate(opts.get("template")) : null;
        String entity = tpl != null ? tpl.getString("entity.id") : opts.getOrDefault("entity", "demo_person");
        List<String> entities = tpl != null ? MethodUtil.getTplAllEntitys(tpl) : Collections.singletonList(entity);
        Long taskId = submit(args[1], entity, opts.getOrDefault("mode", "serial"), opts.containsKey("part-instore"),
            opts.get("plugin"));
        if (opts.containsKey("stop-after-ms")) {
            Thread.sleep(Long.parseLong(opts.get("stop-after-ms")));
            System.out.println("stop pressed: " + stop(taskId));
        }
        waitForTask(taskId);
        printTask(taskId, entities);
        if (opts.containsKey("recover")) {
            recover(taskId);
            System.out.println("recovered:");
            printTask(taskId, entities);
        }
        return true;
    }

    public static Long importFile(String path, String entity, String mode, boolean partInstore) throws Exception {
        return importFile(path, entity, mode, partInstore, null);
    }

    /** Imports the file as the start page does and returns the task id once the task has ended. */
    public static Long importFile(String path, String entity, String mode, boolean partInstore, String plugin)
        throws Exception {
        Long taskId = submit(path, entity, mode, partInstore, plugin);
        waitForTask(taskId);
        return taskId;
    }

    /** The start page's stop button. */
    public static boolean stop(Long taskId) {
        return TaskService.terminatorTask(String.valueOf(taskId), ImportCacheKeyType.IMPORT);
    }

    /** Runs a kept task again and waits until it has ended. */
    public static void recover(Long taskId) throws Exception {
        Result result = (Result) DispatchServiceHelper.invokeService(SERVICES, APP_ID, "IImportService", "recoveryTask", taskId);
        if (!result.isSuccess()) {
            throw new IllegalStateException(result.getMsg());
        }
        waitForTask(taskId);
    }

    /**
     * Uploads the file, checks it against its template and submits the import as the start page does;
     * returns the task id.
     */
    @SuppressWarnings("unchecked")
    public static Long submit(String path, String entity, String mode, boolean partInstore, String plugin) throws Exception {
        File file = new File(path);
        Map<String, String> upload = ImportFileUtil.uploadFile(file.getName(), file.getAbsolutePath());
        String serverUrl = upload.get("serverUrl");
        Result check = (Result) DispatchServiceHelper.invokeService(SERVICES, APP_ID, "ITemplateService", "templateValidate",
            serverUrl, Collections.singletonList(entity), plugin, null);
        if (!check.isSuccess()) {
            throw new IllegalStateException(check.getMsg());
        }
        Map<String, Object> ret = (Map<String, Object>) check.getData();
        Map<String, Object> params = new HashMap<>();
        params.put("formId", entity);
        params.put("ServiceAppId", APP_ID);
        params.put("appId", APP_ID);
        params.put("oprFormId", entity);
        params.put("routeAppId", APP_ID);
        params.put("oprtype", ImportCacheKeyType.IMPORT);
        params.put("OprCategory", ret.get("optype"));
        params.put("tplpkid", ret.get("tplpkid"));
        params.put("sheetEntityMap", ret.get("sheetEntityMap"));
        params.put("sheetCountRow", ret.get("sheetRowCountMap"));
        params.put("effectSheetNames", ret.get("effectSheetNames"));
        params.put("totalRow", ret.get("totalrow"));
        params.put("fileUrl", serverUrl);
        params.put("fileuploadid", upload.get("uploadId"));
        params.put("fileName", file.getName());
        params.put("fileSize", file.length());
        params.put("serialModel", mode);
        params.put("sMPartInstore", String.valueOf(partInstore));
        params.put("importPlugin", plugin);
        params.put("requestContext", SerializationUtils.toJsonString(RequestContext.get()));
        params.put("sourceIp", NetAddressUtils.getLocalIpAddress());
        params.put("userStartTime", System.currentTimeMillis());
        Result submitted = (Result) DispatchServiceHelper.invokeService(SERVICES, APP_ID, "IImportService", "submitNewTask", params);
        if (!submitted.isSuccess()) {
            throw new IllegalStateException(submitted.getMsg());
        }
        return Long.valueOf(String.valueOf(submitted.getData()));
    }

    /**
     * Waits until the run has left its result in the cache, the task record has ended and, when rows
     * failed and the task was not stopped, the report of failed rows is there, as the page does before
     * it offers the result files.
     */
    public static DynamicObject waitForTask(Long taskId) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "hies_importtask");
            boolean stopped = task != null && "3".equals(task.getString("status"));
            boolean ended = taskCache(taskId, "result", Map.class) != null
                && (stopped || "2".equals(task.getString("status")));
            if (ended && (stopped || task.getInt("failamount") == 0 || StringUtils.isNotEmpty(task.getString("errdatafileurl")))) {
                return task;
            }
            Thread.sleep(250);
        }
        throw new IllegalStateException("import task " + taskId + " did not end");
    }

    /** The result workbooks of a task: key in the "urls" cache to the local path of a copy. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> resultFiles(Long taskId) throws Exception {
        Map<String, String> urls = taskCache(taskId, "urls", Map.class);
        Map<String, String> files = new HashMap<>();
        if (urls != null) {
            for (Map.Entry<String, String> url : urls.entrySet()) {
                files.put(url.getKey(), ImportFileUtil.downloadFile(url.getValue()));
            }
        }
        return files;
    }

    /** An entry the import task keeps in the app cache ("status", "result", "urls", "ball"). */
    public static <T> T taskCache(Object taskId, String key, Class<T> type) {
        return HRAppCache.get(APP_ID).get(MethodUtil.getTaskCachePath(String.valueOf(taskId), ImportCacheKeyType.IMPORT, key), type);
    }

    private static void printTask(Long taskId, List<String> entities) throws Exception {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "hies_importtask");
        Map<?, ?> run = taskCache(taskId, "result", Map.class);
        System.out.println("task " + taskId + ": status " + task.getString("status") + ", stopped by the user "
            + run.get("userHasTerminator") + ", result " + task.getString("result")
            + ", total " + task.getInt("totalamount") + ", succeeded " + task.getInt("sucamount")
            + ", failed " + task.getInt("failamount"));
        for (String entity : entities) {
            DynamicObject[] records = BusinessDataServiceHelper.load(entity, "id", null);
            System.out.println("records in " + entity + ": " + records.length);
            for (int i = 0; i < Math.min(records.length, MAX_PRINTED); i++) {
                System.out.println("  " + JSON.toJSONString(plain(records[i])));
            }
        }
        System.out.println("row errors: " + task.getString("datavalidlog"));
        for (Map.Entry<String, String> file : resultFiles(taskId).entrySet()) {
            System.out.println(file.getKey() + ": " + file.getValue());
        }
    }

    /** A record as plain values: references by number, entries as lists of rows. */
    private static Map<String, Object> plain(DynamicObject record) {
        Map<String, Object> values = new java.util.LinkedHashMap<>();
        for (IDataEntityProperty prop : record.getDynamicObjectType().getProperties()) {
            Object value = record.get(prop.getName());
            if (prop instanceof EntryProp) {
                List<Object> rows = new ArrayList<>();
                record.getDynamicObjectCollection(prop.getName()).forEach(row -> rows.add(plain(row)));
                value = rows;
            } else if (prop instanceof BasedataProp && value instanceof DynamicObject) {
                value = ((DynamicObject) value).getString("number");
            }
            values.put(prop.getName(), value == null ? null : value instanceof List ? value : String.valueOf(value));
        }
        return values;
    }

}

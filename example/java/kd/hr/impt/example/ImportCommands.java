/*
 * The example's import commands: a workbook goes through the template check and the import task as
 * the start page sends them, and the task's outcome is printed.
 *   import <file.xlsx> [--entity <number>] [--mode serial|concurrent] [--part-instore]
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
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;

import static kd.hr.impt.example.ExampleHost.APP_ID;
import static kd.hr.impt.example.ExampleHost.SERVICES;

public final class ImportCommands {

    private ImportCommands() {}

    static boolean run(String command, String[] args, Map<String, String> opts) throws Exception {
        if (!"import".equals(command) || args.length < 2) {
            return false;
        }
        String entity = opts.getOrDefault("entity", "demo_person");
        Long taskId = importFile(args[1], entity, opts.getOrDefault("mode", "serial"), opts.containsKey("part-instore"));
        printTask(taskId, entity);
        return true;
    }

    /**
     * Uploads the file, checks it against its template and submits the import as the start page does;
     * returns the task id once the task has ended.
     */
    @SuppressWarnings("unchecked")
    public static Long importFile(String path, String entity, String mode, boolean partInstore) throws Exception {
        File file = new File(path);
        Map<String, String> upload = ImportFileUtil.uploadFile(file.getName(), file.getAbsolutePath());
        String serverUrl = upload.get("serverUrl");
        Result check = (Result) DispatchServiceHelper.invokeService(SERVICES, APP_ID, "ITemplateService", "templateValidate",
            serverUrl, Collections.singletonList(entity), null, null);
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
        params.put("requestContext", SerializationUtils.toJsonString(RequestContext.get()));
        params.put("sourceIp", NetAddressUtils.getLocalIpAddress());
        params.put("userStartTime", System.currentTimeMillis());
        Result submitted = (Result) DispatchServiceHelper.invokeService(SERVICES, APP_ID, "IImportService", "submitNewTask", params);
        if (!submitted.isSuccess()) {
            throw new IllegalStateException(submitted.getMsg());
        }
        Long taskId = Long.valueOf(String.valueOf(submitted.getData()));
        waitForTask(taskId);
        return taskId;
    }

    /**
     * Waits until the task record has ended and, when rows failed, the report of failed rows is
     * there, as the page does before it offers the result files.
     */
    public static DynamicObject waitForTask(Long taskId) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "hies_importtask");
            boolean ended = task != null && ("2".equals(task.getString("status")) || "3".equals(task.getString("status")));
            if (ended && (task.getInt("failamount") == 0 || StringUtils.isNotEmpty(task.getString("errdatafileurl")))) {
                return task;
            }
            Thread.sleep(250);
        }
        throw new IllegalStateException("import task " + taskId + " did not end");
    }

    /** The result workbooks of a task: key in the "urls" cache to the local path of a copy. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> resultFiles(Long taskId) throws Exception {
        Map<String, String> urls = HRAppCache.get(APP_ID)
            .get(MethodUtil.getTaskCachePath(String.valueOf(taskId), ImportCacheKeyType.IMPORT, "urls"), Map.class);
        Map<String, String> files = new HashMap<>();
        if (urls != null) {
            for (Map.Entry<String, String> url : urls.entrySet()) {
                files.put(url.getKey(), ImportFileUtil.downloadFile(url.getValue()));
            }
        }
        return files;
    }

    private static void printTask(Long taskId, String entity) throws Exception {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "hies_importtask");
        System.out.println("task " + taskId + ": status " + task.getString("status") + ", result " + task.getString("result")
            + ", total " + task.getInt("totalamount") + ", succeeded " + task.getInt("sucamount")
            + ", failed " + task.getInt("failamount"));
        System.out.println("records in " + entity + ":");
        for (DynamicObject record : BusinessDataServiceHelper.load(entity, "id", null)) {
            System.out.println("  " + JSON.toJSONString(plain(record)));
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

/*
 * The import/export task records (entity hies_importtask). doUpdate writes the fields that are set
 * on a TaskInfo into the record with its id, creating the record when there is none yet.
 * showHistory opens the current user's task list for an operation type and form, and
 * costTimeIgnoreMs renders a duration in hours, minutes and seconds.
 */
package kd.hr.hies.business;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.dto.TaskInfo;

public class TaskInfoHelper {

    private static final String TASK_ENTITY = "hies_importtask";

    /**
     * Writes the fields set on the TaskInfo (the non-null ones) to its record; state and result
     * are stored as their enum values.
     */
    public static synchronized void doUpdate(TaskInfo info) {
        if (info.getId() == null) {
            return;
        }
        DynamicObject task = loadOrCreate(info.getId());
        put(task, "totalamount", info.getTotalamount());
        put(task, "sucamount", info.getSucamount());
        put(task, "failamount", info.getFailamount());
        put(task, "etime", info.getEtime());
        put(task, "totalcost", info.getTotalcost());
        put(task, "progress", info.getProgress());
        put(task, "status", info.getStatus() == null ? null : info.getStatus().getValue());
        put(task, "result", info.getResult() == null ? null : info.getResult().getValue());
        put(task, "inttime", info.getInttime());
        put(task, "performancelog", info.getPerformancelog());
        put(task, "systemerrlog", info.getSystemerrlog());
        put(task, "issysexpt", info.getIssysexpt());
        put(task, "datavalidlog", info.getDatavalidlog());
        put(task, "pluginrunlog", info.getPluginrunlog());
        put(task, "extparam", info.getExtparam());
        put(task, "alldatafileurl", info.getAlldatafileurl());
        put(task, "errdatafileurl", info.getErrdatafileurl());
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    private static void put(DynamicObject task, String key, Object value) {
        if (value != null) {
            task.set(key, value);
        }
    }

    /**
     * The task record with the id, or a new one carrying the id, the current user and the time.
     */
    static DynamicObject loadOrCreate(Object id) {
        if (QueryServiceHelper.exists(TASK_ENTITY, id)) {
            return BusinessDataServiceHelper.loadSingle(id, TASK_ENTITY);
        }
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(TASK_ENTITY);
        task.setPkValue(id);
        task.set("creator", RequestContext.get().getCurrUserId());
        task.set("createtime", new Date());
        return task;
    }

    /**
     * Opens the list of the current user's tasks of the operation type on the form, newest first.
     */
    public static void showHistory(IFormView view, String oprType, String formId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(TASK_ENTITY);
        parameter.setLookUp(false);
        parameter.setShowTitle(true);
        parameter.setHasRight(true);
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("oprtype", "=", oprType));
        if (HRStringUtils.isNotEmpty(formId)) {
            filters.add(new QFilter("formid", "=", formId));
        }
        filters.add(new QFilter("creator", "=", RequestContext.get().getCurrUserId()));
        ListFilterParameter filterParameter = new ListFilterParameter();
        filterParameter.setQFilters(filters);
        parameter.setListFilterParameter(filterParameter);
        view.showForm(parameter);
    }

    /**
     * A duration in whole seconds, e.g. 3723456 ms gives 1小时2分3秒 and 5999 ms gives 5秒.
     */
    public static String costTimeIgnoreMs(long endTime, long startTime) {
        long seconds = Math.max(0L, endTime - startTime) / 1000L;
        long hours = seconds / 3600L;
        long minutes = seconds / 60L % 60L;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(hours).append(ResManager.loadKDString("小时", "TaskInfoHelper_0", "hrmp-hies-business", new Object[0]));
        }
        if (hours > 0 || minutes > 0) {
            text.append(minutes).append(ResManager.loadKDString("分", "TaskInfoHelper_1", "hrmp-hies-business", new Object[0]));
        }
        text.append(seconds % 60L).append(ResManager.loadKDString("秒", "TaskInfoHelper_2", "hrmp-hies-business", new Object[0]));
        return text.toString();
    }
}

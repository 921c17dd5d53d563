/*
 * Service for starting import tasks: submit a new import of an uploaded file, or run an
 * interrupted task again from the parameters it was started with. Both answer a Result whose data
 * is the task id.
 */
package kd.hr.impt.mservice.api;

import java.util.Map;

import kd.hr.hies.common.dto.Result;

/**
 * 导入服务
 */
public interface IImportService {

    Result submitNewTask(Map<String, Object> params);

    Result recoveryTask(Long taskPkid);
}

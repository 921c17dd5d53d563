/*
 * Exposes import task submission and recovery as a service by handing each call straight to the
 * shared ImportTaskDispatcher instance and returning its Result unchanged, with no checks, state
 * or error handling of its own.
 */
package kd.hr.impt.mservice;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.dto.Result;
import kd.hr.impt.core.init.ImportTaskDispatcher;
import kd.hr.impt.mservice.api.IImportService;

public class ImportServiceImpl implements IImportService {
    private static final Log log = LogFactory.getLog(ImportServiceImpl.class);

    @Override
    public Result submitNewTask(Map<String, Object> params) {
        return ImportTaskDispatcher.getInstance().receivedNewTask(params);
    }

    @Override
    public Result recoveryTask(Long taskPkid) {
        return ImportTaskDispatcher.getInstance().recoveryTask(taskPkid);
    }
}

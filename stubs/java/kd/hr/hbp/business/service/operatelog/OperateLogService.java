/* Plain stand-in of the host platform: writes an operation log entry as a log line. */
package kd.hr.hbp.business.service.operatelog;

import java.util.Arrays;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OperateLogService {

    private static final Log LOG = LogFactory.getLog(OperateLogService.class);

    private OperateLogService() {
    }

    public static void commonWriteLog(String appId, String formId, String opKey, MultiLangEnumBridge opName,
        MultiLangEnumBridge opDescription, String... params) {
        LOG.info("operate log: user={}, app={}, form={}, op={} ({}), {} {}", RequestContext.get().getCurrUserId(),
            appId, formId, opKey, opName, opDescription, Arrays.toString(params));
    }
}

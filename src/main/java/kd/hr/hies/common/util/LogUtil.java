/*
 * Logging helpers of the import job. The "ByPermit" methods write per-row detail only for small
 * imports: when the count of rows or bills of the run is at most the permitted size (system
 * property hies.import.logPermitSize, default 1000), so large files do not flood the log.
 */
package kd.hr.hies.common.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.logging.LogFactory;

public final class LogUtil {

    private static final Log LOGGER = LogFactory.getLog(LogUtil.class);

    private LogUtil() {
    }

    private static boolean permitted(int count) {
        return count <= Integer.getInteger("hies.import.logPermitSize", 1000);
    }

    public static void infoByPermit(Log log, int count, String msg, Object... args) {
        if (permitted(count)) {
            log.info(msg, args);
        }
    }

    public static void warnByPermit(Log log, int count, String msg, Object... args) {
        if (permitted(count)) {
            log.warn(msg, args);
        }
    }

    public static void errorByPermit(Log log, int count, String msg, Object... args) {
        if (permitted(count)) {
            log.error(msg, args);
        }
    }

    /** Logs the filters of a query under the given key. */
    public static void printQfilters(QFilter[] filters, String key) {
        LOGGER.info("{}:{}", key, filters == null ? "null" : Arrays.toString(filters));
    }

    /** A JSON summary of an operation result for the log. */
    public static Object getObjectData(OperationResult result) {
        if (result == null) {
            return "null";
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("success", result.isSuccess());
        data.put("message", result.getMessage());
        data.put("successPkIds", result.getSuccessPkIds());
        data.put("billNos", result.getBillNos());
        data.put("errorCount", result.getAllErrorOrValidateInfo() == null ? 0 : result.getAllErrorOrValidateInfo().size());
        return JSON.toJSONString(data);
    }
}

/*
 * Runs as a scheduled task that builds an import template preview for download. It first puts the
 * caller's request context on the current thread. It then rebuilds the template configuration
 * record from its serialized string and fills in its references. Next it routes a genPreView call
 * to the app named by routeAppId. The outcome, either a download URL or an error message, is
 * always sent back with progress 100.
 */
package kd.hr.impt.business.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.mservice.api.ITemplateService;

/**
 * 导入模板下载任务
 */
public class TplDownLoadTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(TplDownLoadTask.class);

    @Override
    public MessageHandler getMessageHandle() {
        // No message handler is supplied for this task.
        return null;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Holds either downloadUrl or error. It is created outside the try so the finally block
        // can report it whatever happens.
        Map<String, Object> cusMap = Maps.newHashMapWithExpectedSize(3);
        try {
            // The copy lets the control keys be removed without touching the caller's map.
            // Whatever keys are left over are passed on to genPreView as its parameters.
            Map<String, Object> newMap = new HashMap<>(map.size());
            newMap.putAll(map);
            // 接收并重新设置RequestContext
            Object sourceRc = newMap.remove("requestContext");
            RequestContext newRc;
            // The context may arrive as an object or as a JSON string. If the key is missing, the
            // toString call throws, and that failure is handled by the catch block.
            if (sourceRc instanceof RequestContext) {
                newRc = (RequestContext) sourceRc;
            } else {
                newRc = JSONObject.parseObject(sourceRc.toString(), RequestContext.class);
            }
            // Setting a copy on this worker thread lets the dispatched service call below run
            // under the caller's context.
            RequestContext.set(RequestContext.copy(newRc));
            // 请求trace的链路日志
            MethodUtil.syncRequestTraceId(RequestContext.get());
            LOGGER.info("TplDownLoadTask execute,nTraceID:{}", RequestContext.get().getTraceId());

            String routeAppId = (String) newMap.remove("routeAppId");
            Object dataEntityStr = newMap.remove("dataEntity");
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("hies_diaetplconf");
            Object dataEntity = DataEntitySerializer.deSerializerFromString(((String) dataEntityStr), dataEntityType);
            // References are loaded before dispatch, so the routed service gets a fully populated
            // record.
            BusinessDataReader.loadRefence(new Object[] {dataEntity}, dataEntityType);

            // 路由
            Result result = (Result) DispatchServiceHelper.invokeService("kd.hr.impt.servicehelper", routeAppId, ITemplateService.class.getSimpleName(),
                "genPreView", new Object[] {dataEntity, newMap});

            // If the result is empty, cusMap stays empty, and the feedback then carries neither a
            // URL nor an error.
            if (!ObjectUtils.isEmpty(result)) {
                if (result.isSuccess()) {
                    cusMap.put("downloadUrl", result.getData());
                } else {
                    cusMap.put("error", result.getMsg());
                }
            }
        } catch (Throwable e) {
            LOGGER.error(this.getClass().getSimpleName() + "_exception", e);
            cusMap.put("error", e.getMessage());
            throw new KDException(new ErrorCode("001", this.getClass().getSimpleName() + "_exception failed."), "", e);
        } finally {
            // Progress is reported as complete on both success and failure.
            feedbackProgress(100, "", cusMap);
            feedbackCustomdata(cusMap);
        }
    }
}

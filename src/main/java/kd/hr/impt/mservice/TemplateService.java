/*
 * Serves the template and import-page operations of ITemplateService. Each method builds a Result
 * marked successful, does its work inside a try block, and turns any Throwable into a failed
 * Result instead of letting it escape. Template preview goes to ExcelTemplateGenerate, and
 * validation goes to TemplateUtils after the file is downloaded. The four page events read string
 * entries from a parameter map, build the matching event args, load the import plugins for the
 * named plugin and a single entity, fire the named event, and return what the plugins left behind.
 * No state is shared between calls.
 */
package kd.hr.impt.mservice;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.ReflectUtil;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.impt.business.template.ExcelTemplateGenerate;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterUploadFileEventArgs;
import kd.hr.impt.common.plugin.BeforeShowFieldConditionPageEventArgs;
import kd.hr.impt.common.plugin.BeforeShowTemplateSelectListEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.common.plugin.UserImportPluginUtil;
import kd.hr.impt.core.validate.util.TemplateUtils;
import kd.hr.impt.mservice.api.ITemplateService;

public class TemplateService implements ITemplateService {

    private static final Log log = LogFactory.getLog(TemplateService.class);


    /**
     * 模板下载接口
     *
     * @param templateData 下载数据
     * @param mapParam     业务联动参数
     */
    @Override
    public Result genPreView(DynamicObject templateData, Map<String, Object> mapParam) {
        // Success is assumed up front and cleared only in the catch blocks, so a normal return
        // always reports success with the preview URL as data.
        Result result = new Result();
        result.setSuccess(true);
        try {
            String url = ExcelTemplateGenerate.genPreView(templateData, mapParam);
            result.setData(url);
        } catch (KDBizException e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode(e.getErrorCode().getCode());
            result.setMsg(e.getMessage());
        } catch (Throwable e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            // The message embeds the current request's trace id so that a user's report can be
            // matched to the logged stack trace.
            result.setMsg(ResManager.loadKDString("模板下载异常！traceId:%s 请联系管理员。",
                    "TemplateService_0", "hrmp-hies-import", new Object[]{RequestContext.get().getTraceId()}));
        }
        return result;
    }


    /**
     * 模板校验接口
     *
     * @param serverPath    待校验模板文件的服务器路径，待下载
     * @param entityNumbers 待校验模板文件的实体编码
     * @param importPlugin  待校验模板文件的高级导入插件
     * @param extParam      业务联动参数
     */
    @Override
    public Result templateValidate(String serverPath, List<String> entityNumbers,
                                   String importPlugin, String extParam) {
        Result result = new Result();
        result.setSuccess(true);
        try {
            log.info("templateValidate_param:entityNumbers={}", entityNumbers);
            // The template is fetched from the server path to a local file first, because the
            // check works on the returned local path.
            String localPath = ImportFileUtil.downloadFile(serverPath);
            Map<String, Object> ret = TemplateUtils.checkTemplate(localPath, entityNumbers, importPlugin, extParam);
            result.setData(ret);
            // A non-empty msg entry marks the template as invalid, and the Result becomes a
            // failure with code 999 and that message. The full map stays attached as data, so the
            // caller still gets every other key the check returned.
            String msg = (String) ret.get("msg");
            if(StringUtils.isNotEmpty(msg)) {
                result.setCode("999");
                result.setSuccess(false);
                result.setMsg(msg);
            }
        } catch (Throwable e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }

    /**
     * 选择模板页面显示事件调用接口
     *
     * @param params 联动参数
     */
    @Override
    public Result beforeShowTemplateSelectListEvent(Map<String, Object> params) {
        Result result = new Result();
        result.setSuccess(true);
        try {
            // Every entry is read through a String cast, so a non-string value throws
            // ClassCastException and a null params map throws NullPointerException; both are
            // caught below and returned as a code 999 failure.
            String extParam = (String)params.get("extParam");
            BeforeShowTemplateSelectListEventArgs args = new BeforeShowTemplateSelectListEventArgs(extParam);
            Object importPlugin = params.get("importPlugin");
            args.setFormId((String)params.get("formId"));
            args.setBillFormId((String)params.get("billformid"));
            // Plugins are looked up by the given plugin name with entityId as the only entity; the
            // other lookup arguments are passed as null.
            List<HRImportPlugin> hrImportPlugin = UserImportPluginUtil.getHRImportPlugin((String) importPlugin, null, null, extParam,
                    null, Collections.singletonList((String)params.get("entityId")), null);
            // Plugins change args in place, which is why the same args object is returned as data
            // once the event has fired.
            HRImpPluginEngine.fireImptPluginEvent(hrImportPlugin, "beforeShowTemplateSelectList", args);
            // QFilter lists are passed on in serialized form
            List<String> qfilterstr = new LinkedList<>();
            // A null filter list means none was set, and the conversion is skipped. Otherwise each
            // filter's serialized string goes into the reflective setqFilterListStr call and the
            // original list is cleared. The returned args then hold the filters only as strings:
            // two filters become a two-element string list and an empty filter list.
            if(args.getqFilterList() != null) {
                args.getqFilterList().forEach(item -> qfilterstr.add(item.toSerializedString()));
                ReflectUtil.invoke(args, "setqFilterListStr", new Object[] {qfilterstr});
                args.getqFilterList().clear();
            }
            result.setData(args);
        } catch (Throwable e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }


    /**
     * 字段映射页面显示事件调用接口
     *
     * @param params 联动参数
     */
    @Override
    public Result beforeShowFieldConditionPageEvent(Map<String, Object> params) {
        Result result = new Result();
        result.setSuccess(true);
        try {
            String extParam = (String)params.get("extParam");
            // Follows the template-select pattern but without a billformid value or any filter
            // conversion; whatever the plugins set on args is returned as it is.
            BeforeShowFieldConditionPageEventArgs args = new BeforeShowFieldConditionPageEventArgs(extParam);
            Object importPlugin = params.get("importPlugin");
            args.setFormId((String)params.get("formId"));
            List<HRImportPlugin> hrImportPlugin = UserImportPluginUtil.getHRImportPlugin((String) importPlugin, null, null, extParam,
                    null, Collections.singletonList((String)params.get("entityId")), null);
            HRImpPluginEngine.fireImptPluginEvent(hrImportPlugin, "beforeShowFieldConditionPage", args);
            result.setData(args);
        } catch (Throwable e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }

    /**
     * 导入任务入口页显示事件调用接口
     *
     * @param params 联动参数
     */
    @Override
    public Result afterLoadStartPageEvent(Map<String, Object> params) {
        Result result = new Result();
        result.setSuccess(true);
        try {
            log.info("afterLoadStartPageEvent_params:" + params);
            String extParam = (String)params.get("extParam");
            String formId = (String)params.get("formId");
            String pageId = (String)params.get("pageId");
            AfterLoadStartPageEventArgs args = new AfterLoadStartPageEventArgs(extParam);
            args.setFormId(formId);
            args.setPageId(pageId);
            String importPlugin = (String)params.get("importPlugin");
            // Here formId serves both as the form id on args and as the single entity for the
            // plugin lookup.
            List<HRImportPlugin> hrImportPlugin = UserImportPluginUtil.getHRImportPlugin(importPlugin, null, null, extParam,
                    null, Collections.singletonList(formId), null);
            HRImpPluginEngine.fireImptPluginEvent(hrImportPlugin, "afterLoadStartPage", args);
            result.setData(args);
        } catch (Throwable e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }


    /**
     * 文件上传后事件调用接口
     *
     * @param params 联动参数
     */
    @Override
    public Result afterUploadFileEvent(Map<String, Object> params) {
        Result result = new Result();
        result.setSuccess(true);
        try {
            log.info("afterUploadFileEvent_params:" + params);
            String extParam = (String)params.get("extParam");
            String formId = (String)params.get("formId");
            String filename = (String)params.get("filename");
            String serverUrl = (String)params.get("serverUrl");
            // The upload location and file name reach the plugins through args; only the new file
            // info they produce is returned, not the args themselves.
            AfterUploadFileEventArgs args = new AfterUploadFileEventArgs(extParam);
            args.setSourceFileServerUrl(serverUrl);
            args.setFilename(filename);
            String importPlugin = (String)params.get("importPlugin");
            List<HRImportPlugin> hrImportPlugin = UserImportPluginUtil.getHRImportPlugin(importPlugin, null, null, extParam,
                    null, Collections.singletonList(formId), null);
            HRImpPluginEngine.fireImptPluginEvent(hrImportPlugin, "afterUploadFile", args);
            result.setData(args.getNewFileInfo());
        } catch (Throwable e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }

}

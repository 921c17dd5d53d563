/*
 * Declares the template preview, template validation and import-page event operations, each
 * returning a Result that carries success, code, message and data.
 */
package kd.hr.impt.mservice.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.common.dto.Result;

/**
 * TemplateService implements this by reporting every failure inside the returned Result instead of
 * throwing. The page-event methods take an untyped map, so the expected keys are fixed only by the
 * implementation that reads them.
 */
public interface ITemplateService {

    /**
     * 模板下载接口
     *
     * @param template 下载数据
     * @param mapParam 业务联动参数
     */
    public Result genPreView(DynamicObject template, Map<String, Object> mapParam);


    /**
     * 模板校验接口
     *
     * @param serverPath 待校验模板文件的服务器路径，待下载
     * @param entityNumbers 待校验模板文件的实体编码
     * @param importPlugin 插件名称
     * @param extParam 业务联动参数
     */
    public Result templateValidate(String serverPath, List<String> entityNumbers, String importPlugin, String extParam);

    /**
     * 选择模板页面显示事件调用接口
     *
     * @param params 联动参数
     */
    public Result beforeShowTemplateSelectListEvent(Map<String,Object> params);


    /**
     * 字段映射页面显示事件调用接口
     *
     * @param params 联动参数
     */
    public Result beforeShowFieldConditionPageEvent(Map<String,Object> params);

    /**
     * 导入任务入口页显示事件调用接口
     *
     * @param params 联动参数
     */
    public Result afterLoadStartPageEvent(Map<String,Object> params);

    /**
     * 文件上传后事件调用接口
     *
     * @param params 联动参数
     */
    public Result afterUploadFileEvent(Map<String,Object> params);
}

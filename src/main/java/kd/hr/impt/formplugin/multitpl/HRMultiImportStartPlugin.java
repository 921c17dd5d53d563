/*
 * Drives the start page of an Excel import whose template covers several entities: each button
 * click switches the page's display state, opens a template picker, starts or stops the import
 * task, or downloads result files. Every click first passes a permission check. That check looks
 * up the entity id that checkTemplate cached in the page cache and matches it against
 * entity:permission pairs sent by the parent page. checkTemplate sends the uploaded file path and
 * the comma-separated entity numbers to the remote template service. It stores the returned sheet
 * mappings in the page cache and the row count, template id and operation type in the model.
 */
package kd.hr.impt.formplugin.multitpl;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.exception.HRException;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.business.TaskInfoHelper;
import kd.hr.hies.business.TaskService;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.plugin.BeforeShowTemplateSelectListEventArgs;
import kd.hr.impt.formplugin.HRImportStartPlugin;
import kd.hr.impt.mservice.api.ITemplateService;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 多实体模板导入启动页插件
 */
@ExcludeFromJacocoGeneratedReport
public final class HRMultiImportStartPlugin extends HRImportStartPlugin {

    /**
     * Used only to trace the permission parameter received from the parent page.
     */
    private static final Log LOGGER = LogFactory.getLog(HRMultiImportStartPlugin.class);

    /**
     * Delegates unchanged to the parent start page; no multi-entity setup happens before the form
     * opens.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void click(EventObject evt) {

        // The permission check runs before any key is handled, so even re-upload, file downloads
        // and the history link are blocked when the user lacks the permission mapped to the cached
        // import entity.
        if (!validatePerm()) {
            return;
        }

        switch (((Control) evt.getSource()).getKey()) {
            case "btnreupload": // 重新上传
                statusControlDisplay("init");
                break;
            case "btnupstep": // 上一步
                // 直接显示上传excel界面
                statusControlDisplay("upload");
                break;
            case "btndownstep": //下一步
                // 显示选择模板界面
                List<Map<String, Object>> paraList = new ArrayList<>();
                // Sends the current "model" field value back to the client through a "u" action
                // keyed by the field name, before switching to the template selection state.
                Map<String, Object> p = new HashMap<>();
                p.put("v", getModel().getValue("model"));
                p.put("key", "model");
                paraList.add(p);
                IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                proxy.addAction("u", paraList);
                // 直接显示选择模板界面
                statusControlDisplay("selectModle");
                break;
            case "btndowntpl": //下载模板
                // 显示模板选择界面
                ListShowParameter lsp = new ListShowParameter();
                // The picker is a modal lookup list with single selection and no title, so it
                // returns exactly one template.
                lsp.getOpenStyle().setShowType(ShowType.Modal);
                lsp.setFormId("hies_multitplselect");
                lsp.setBillFormId("hies_diaetplseleenti");
                lsp.setShowTitle(false);
                lsp.setHasRight(true);
                lsp.setLookUp(true);
                lsp.setMultiSelect(false);
                FormShowParameter showParameter = getView().getFormShowParameter();
                lsp.setCustomParam("formId", this.getFormId());

                // 多实体指标名
                lsp.setCustomParam("multiEntities", this.getMultiEntityNumbers());

                // These values are passed through from this page's own show parameter, so the
                // picker works with the same list name, import plugin, unique-value setting and
                // service app.
                lsp.setCustomParam("ListName", showParameter.getCustomParam("ListName"));
                lsp.setCustomParam("importPlugin", showParameter.getCustomParam("importPlugin"));
                lsp.setCustomParam("extParam", this.getModel().getValue("extparam"));
                lsp.setCustomParam("mainentityuniqueval", showParameter.getCustomParam("mainentityuniqueval"));
                lsp.setCustomParam("ServiceAppId", showParameter.getServiceAppId());

                // 调用下载模板事件，若存在回调方法，取主子单据id和过滤条件
                Map<String, Object> params = Maps.newHashMapWithExpectedSize(6);
                // A copy of the default picker settings; the service may hand back a different
                // form id and bill form id, which replace the ones set above.
                params.put("formId", lsp.getFormId());
                params.put("billformid", lsp.getBillFormId());
                params.put("entityId", this.getFormId());
                params.put("extParam", this.getModel().getValue("extparam"));
                params.put("importPlugin", showParameter.getCustomParam("importPlugin"));
                String routeAppId = MethodUtil.getRouteAppId(getView().getFormShowParameter().getServiceAppId());
                // Remote call to the template service's beforeShowTemplateSelectListEvent, routed
                // by the app id derived from the service app id; on success its data is a
                // BeforeShowTemplateSelectListEventArgs.
                Result result = (Result)DispatchServiceHelper.invokeService("kd.hr.impt.servicehelper", routeAppId, ITemplateService.class.getSimpleName(), "beforeShowTemplateSelectListEvent", new Object[]{params});
                if (result.isSuccess()) {
                    BeforeShowTemplateSelectListEventArgs args = (BeforeShowTemplateSelectListEventArgs)result.getData();
                    lsp.setFormId(args.getFormId());
                    lsp.setBillFormId(args.getBillFormId());
                    lsp.setCustomParam("defaultDisplayType", args.getDefaultDisplayType());
                    // Filters arrive as serialized strings; each is rebuilt with
                    // QFilter.fromSerializedString and applied as the list filter. When the list
                    // is null, the picker opens unfiltered.
                    if (args.getqFilterListStr() != null) {
                        List<QFilter> qFilterList = new LinkedList<>();
                        args.getqFilterListStr().forEach(item -> {
                            qFilterList.add(QFilter.fromSerializedString(item));
                        });
                        args.setqFilterList(qFilterList);
                        ListFilterParameter listFilterParameter = new ListFilterParameter();
                        listFilterParameter.setQFilters(args.getqFilterList());
                        lsp.setListFilterParameter(listFilterParameter);
                    }

                    getView().showForm(lsp);
                } else {
                    // On failure the picker is not shown, and the service's message is displayed
                    // instead.
                    getView().showErrorNotification(result.getMsg());
                }
                break;
            case "btnstart": //立即导入
                String path = (String) this.getModel().getValue("serverUrl");
                // An empty serverUrl means no data file has been uploaded yet, so nothing is
                // started.
                if (StringUtils.isEmpty(path)) {
                    this.getView()
                        .showErrorNotification(ResManager.loadKDString("请上传数据文件后操作。",
                            "HRImportStartPlugin_2", "hrmp-hies-import", new Object[0]));
                    return;
                }

                // 开始调用导入插件方法
                boolean ret = startImportTask();
                if (ret) {
                    // 启动数据入库
                    startProcesser("instore");
                    String model = (String)this.getModel().getValue("model");
                    // Shows the instore state when the mode is "concurrent" or the sMPartInstore
                    // cache flag is anything but "false", including absent. Example: mode "serial"
                    // with flag "false" goes to the else branch, which shows the validate state
                    // and starts the validate processor after instore.
                    if ("concurrent".equalsIgnoreCase(model) || !"false".equalsIgnoreCase(getPageCache().get("sMPartInstore"))) {
                        statusControlDisplay("instore");
                    } else {
                        // 串行启动校验任务
                        statusControlDisplay("validate");
                        startProcesser("validate");
                    }
                } else {
                    // A failed start resets the page to its initial state so the user can retry.
                    statusControlDisplay("init");
                    this.getView().showErrorNotification(ResManager.loadKDString("任务启动失败，请重试。",
                        "HRImportStartPlugin_12", "hrmp-hies-import", new Object[0]));
                }
                break;
            case "btnstop": // 终止
                // Returns whether the stop request was accepted; when it is not, the progress
                // display is refreshed before the tip is shown.
                boolean terminatorFlag = TaskService.terminatorTask(getTaskPKId(), ImportCacheKeyType.IMPORT);
                if (terminatorFlag) {
                    getView().showSuccessNotification(
                        ResManager.loadKDString("已通知系统终止导入。",
                            "HRImportStartPlugin_5", "hrmp-hies-import", new Object[0]));
                } else {
                    ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");
                    // Only below 90 percent is the display recalculated. Example: at 95 percent
                    // the cache is not read and only the tip appears.
                    if (bar.getPercent() < 90) {
                        IHRAppCache cache = HRAppCache.get("hies");
                        Map<String, Object> data = (Map)cache.get(MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "processing"), Map.class);
                        if (data != null) {
                            // The cached map keeps both counts as strings and timeRemaining as an
                            // Integer. getVirtualProcess turns them into estimated progress and
                            // time remaining, and optionally a finished count.
                            Map<String, Integer> virtualProcess = MethodUtil.getVirtualProcess(bar.getPercent(), (Integer)data.get("timeRemaining"), Float.parseFloat((String)data.get("finishedBillCount")), Integer.parseInt((String)data.get("totalBillCount")));
                            data.put("progress", virtualProcess.get("progress"));
                            data.put("timeRemaining", virtualProcess.get("timeRemaining"));
                            Integer finishedBillCount = virtualProcess.get("finishedBillCount");
                            // The finished count is overwritten only when an estimate came back,
                            // and it is stored as a string to match the cached format.
                            if (ObjectUtils.isNotEmpty(finishedBillCount)) {
                                data.put("finishedBillCount", String.valueOf(virtualProcess.get("finishedBillCount")));
                            }

                            this.displayInfo(data);
                            bar.setPercent((Integer)data.get("progress"));
                        }
                    }
                    getView()
                        .showTipNotification(ResManager.loadKDString("导入数据即将完成，无法终止。",
                            "HRImportStartPlugin_4", "hrmp-hies-import", new Object[0]));

                }
                break;
            case "btnbackground": // 进入后台导入
                IHRAppCache cache = HRAppCache.get("hies");
                // Records the page's current app cache key under itself in the shared "hies"
                // cache, flags the page as started, then closes it.
                cache.put(getCurrentAppCacheKey(), getCurrentAppCacheKey());
                setStart(true);
                closeForm();
                break;
            // Every error file name label downloads the same file, found through the uploadId kept
            // in the page cache.
            case "lblfilename1": // 错误文件名称链接
            case "lblfilename3":
            case "lblfilename4":
            case "lblfilename5":
            case "lblfilename6":
            case "lblfilename7":
                String uploadId = getPageCache().get("uploadId");
                String url = getDownloadUrl(uploadId);
                getView().download(url);
                break;
            case "btndownall": // 下载完整完整文件
            case "btndownerror":// 下载错误数据文件
                // The button key is passed on so the helper can tell a full-file download from an
                // error-file download.
                downErrorFile(((Control) evt.getSource()).getKey());
                break;
            case "lblviewhis": // 查看导入历史
                // History is limited to import operations for the form id kept under "oprFormId"
                // in the page cache.
                TaskInfoHelper.showHistory(getView(), OprType.IMPORT.getValue(),
                    getPageCache().get("oprFormId"));
                break;
            default:
                break;
        }
    }

    /**
     * Checks the import permission for the entity cached by checkTemplate, showing an error and
     * returning false on the first denied match.
     */
    @Override
    protected boolean validatePerm() {
        FormShowParameter parentP = this.getView().getFormShowParameter();

        String importEntityId = this.getPageCache().get("importEntityId");
        // Before any template has been checked no entity id is cached, so every action is allowed.
        if (HRStringUtils.isEmpty(importEntityId)) {
            return true;
        }

        // 父页面传过来的标识，是否需要校验权限的实体id
        String multiEntiPermit = (String)parentP.getCustomParam("multiEntiPermit");
        LOGGER.info("validatePerm_multiEntiPermit:{}", multiEntiPermit);

        // Expected format is "entityId:permissionItemId" pairs joined by commas. Example:
        // "a:p1,b:p2" with cached entity "b" checks only p2. An entity that is not listed is never
        // checked and passes.
        String[] items = HRStringUtils.split(multiEntiPermit, true, ',');
        for (String item : items) {
            String[] split = HRStringUtils.split(item, true, ':');
            if (importEntityId.equals(split[0])) {
                // 标识item = entityid:permissionItem
                String permissionItemId = split[1];
                // The current user is checked against the parent page's app id and the listed
                // permission item for that entity.
                boolean checkPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), parentP.getAppId(), split[0], permissionItemId);
                if (!checkPermission) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无导入权限，如需导入，请联系管理员。",
                        "HRImportStartPlugin_10", "hrmp-hies-import", new Object[0]));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Validates the uploaded file against the template through the remote service and throws
     * HRException with the service message when validation fails.
     */
    @Override
    protected void checkTemplate() throws HRException {
        Object extparam = this.getModel().getValue("extparam");
        String serverPath = (String)this.getModel().getValue("serverUrl");

        // The route app id comes from the page's service app id, the same routing the template
        // picker uses.
        String routeAppId = MethodUtil.getRouteAppId(getView().getFormShowParameter().getServiceAppId());
        FormShowParameter showParameter = getView().getFormShowParameter();

        // 指标字符串导入的实体
        List<String> entityNumbers = Arrays.asList(HRStringUtils.split(getMultiEntityNumbers(), true, ','));

        // 校验数据文件及模板
        Result result = (Result)DispatchServiceHelper.invokeService("kd.hr.impt.servicehelper", routeAppId,
            ITemplateService.class.getSimpleName(), "templateValidate",
            new Object[]{serverPath, entityNumbers, showParameter.getCustomParam("importPlugin"), extparam});

        if (!result.isSuccess()) {
            throw new HRException(result.getMsg());
        }

        Map<String, Object> ret = (Map<String, Object>)result.getData();
        // The sheet-to-entity map, per-sheet row counts and effective sheet names are kept as
        // strings in the page cache.
        this.getPageCache().put("sheetEntityMap", (String)ret.get("sheetEntityMap"));
        this.getPageCache().put("sheetRowCountMap", (String)ret.get("sheetRowCountMap"));
        this.getPageCache().put("effectSheetNames", (String)ret.get("effectSheetNames"));
        this.getModel().setValue("totalrow", ret.get("totalrow"));
        this.getModel().setValue("tplpkid", ret.get("tplpkid"));
        this.getModel().setValue("optype", ret.get("optype"));
        // The entity id stored here is the one validatePerm reads, so per-entity permission checks
        // take effect only after a successful template check.
        this.getPageCache().put("importEntityId", (String)ret.get("importEntityId"));
        Label lblimporttype = (Label)this.getControl("lblimporttype");
        lblimporttype.setText((String)ret.get("optypeText"));
    }

    /**
     * Returns the raw comma-separated entity numbers from the page's custom parameter.
     * checkTemplate splits them into a list, while the template picker receives the string
     * unsplit.
     */
    private String getMultiEntityNumbers() {
        // 获取多实体指标
        return (String)getView().getFormShowParameter().getCustomParam("multiEntities");
    }
}

/*
 * Runs an HR data import page from file upload through template check, optional choice of serial
 * or concurrent mode, task submission, and live progress until results, a validation failure or a
 * termination are shown. Platform events for binding, upload, clicks, progress ticks and closing
 * all end in statusControlDisplay, which swaps the visible panels and records the stage under
 * CURRENT_STATUS in the page cache. Data passes between stages through the page cache and model
 * fields. checkTemplate stores the sheet maps and template id that startImportTask sends, and the
 * returned task id is the key for reading the processing, status, result and urls maps from the
 * shared "hies" app cache. Remote template and import services are called through
 * DispatchServiceHelper with a route app id derived from the service app id.
 */
package kd.hr.impt.formplugin;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.NetAddressUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.exception.HRException;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hies.business.TaskInfoHelper;
import kd.hr.hies.business.TaskService;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.task.IEGlobalTaskUtil;
import kd.hr.hies.common.util.ExcelUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportTaskClick;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.BeforeShowTemplateSelectListEventArgs;
import kd.hr.impt.mservice.api.IImportService;
import kd.hr.impt.mservice.api.ITemplateService;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Serves as the form plugin and also as the listener for both upload controls and both progress
 * bars. Page state lives in the page cache and the model, so canClosePage is the only instance
 * field.
 */
@ExcludeFromJacocoGeneratedReport
public class HRImportStartPlugin extends HRDataBaseEdit implements UploadListener, ProgresssListener {
  private static final Log LOGGER = LogFactory.getLog(HRImportStartPlugin.class);
  /**
   * Key of the progress bar that tracks storing progress (and concurrent imports); onProgress
   * dispatches on this key, ignoring case.
   */
  protected static final String PROGRESSBARAP = "progressbarap";
  /**
   * Key of the second progress bar, which tracks validation progress in serial mode;
   * dealOnProgressForVali handles its ticks.
   */
  protected static final String PROGRESSBARAPVALI = "progressbarapvali";
  /**
   * Used both as a model field name and as a map key in upload and service results; an empty model
   * value means no usable file, which btnstart refuses and INIT sets.
   */
  protected static final String FILE_SERVER_URL = "serverUrl";
  protected static final String CACHEKEY_ISSTART = "isstart";
  protected static final String CONCURRENT = "concurrent";
  /**
   * Callback id of the dialog shown when checkTemplate fails; confirmCallBack clears the uploaded
   * attachment when that dialog closes.
   */
  protected static final String CHECK_TEMPLATE_CALLBACK = "checkTemplate_callBack";
  /**
   * Page cache key for the current stage name; beforeClosed, dealOnProgress, displayInfo and
   * dealOnProgressForValiResult branch on its value.
   */
  protected static final String CURRENT_STATUS = "currentStatus";
  /**
   * Stage written by toBackground just before it closes the form, so beforeClosed lets that close
   * through.
   */
  protected static final String BACK_RUN = "backRun";

  /**
   * Stage names accepted by statusControlDisplay. INIT through VALIDATE_FAILED (and TERMINATOR)
   * replace the whole layout and update CURRENT_STATUS. The NO_* values only adjust result
   * sub-panels and leave the recorded stage as it was.
   */
  protected static final String INIT = "init";
  protected static final String UPLOAD = "upload";
  protected static final String SELECT_MODLE = "selectModle";
  protected static final String VALIDATE = "validate";
  protected static final String VALIDATE_FAILED = "validateFailed";
  protected static final String INSTORE = "instore";
  protected static final String FINISHED = "finished";
  protected static final String TERMINATOR = "terminator";
  protected static final String NO_FAIL_BILL = "noFailBill";
  protected static final String NO_SUCCESS_BILL = "noSuccessBill";
  protected static final String NO_SUCCESS_AND_FAIL_BILL = "noSuccessAndFailBill";

  /**
   * Page cache keys filled from afterLoadStartPageEvent as "true"/"false" strings.
   * statusControlDisplay only tests for "false", so a missing value counts as enabled.
   */
  protected static final String ENABLE_SELECT_MODEL_VIEW = "enableSelectModelView";
  protected static final String ENABLE_SELECT_MODEL_ITEM = "enableSelectModelItem";

  /**
   * Recomputed by beforeClosed on every close attempt; it is false only while the stage is
   * VALIDATE or INSTORE.
   */
  protected boolean canClosePage = true;

  /**
   * Registers every entry point this plugin serves: clicks on the buttons and file-name labels,
   * uploads from both the attachment panel and the reupload button, and ticks from both progress
   * bars. These events arrive in click, upload and onProgress.
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);

    this.addClickListeners(
        new String[] {"btndowntpl", "lblviewhis", "btnupstep", "btndownstep", "btnstart",
            "btnstop", "btnbackground", "btndownerror", "btndownall", "btnreupload",
            // 已上传文件名，点击下载
            "lblfilename1", "lblfilename3", "lblfilename4", "lblfilename5",
            "lblfilename6", "lblfilename7"});

    // The attachment panel and the reupload button send their uploads to the same upload method,
    // so either control starts a fresh upload cycle.
    AttachmentPanel attachmentPanel =
        (AttachmentPanel) this.getView().getControl("fileupload");
    attachmentPanel.addUploadListener(this);

    Button btnreupload = (Button) this.getView().getControl("btnreupload");
    btnreupload.addUploadListener(this);

    ProgressBar bar = (ProgressBar) this.getView().getControl(PROGRESSBARAP);
    bar.addProgressListener(this);

    ProgressBar barvali = (ProgressBar) this.getView().getControl(PROGRESSBARAPVALI);
    barvali.addProgressListener(this);
  }

  @Override
  public void preOpenForm(PreOpenFormEventArgs e) {
    super.preOpenForm(e);
  }

  /**
   * Runs before data binds. It puts the page into the INIT stage and keeps the caller's form id
   * for later history and task lookups.
   */
  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    // INIT also blanks FILE_SERVER_URL and empties the attachment panel, so every page opens with
    // no usable file.
    statusControlDisplay(INIT);

    // The caller's id is stored as oprFormId because afterBindData may replace "formId" in the
    // page cache. History lookup and task submission still need the original id.
    String formId =
        (String) this.getView().getFormShowParameter().getCustomParam("formId");
    this.getPageCache().put("oprFormId", formId);
  }

  /**
   * Lets the server-side import plugin reshape the page before any upload by calling
   * afterLoadStartPageEvent. It stores the returned ext params, target form id, feature flags and
   * default mode.
   */
  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);

    FormShowParameter showParameter = this.getView().getFormShowParameter();
    // Route app id for the remote call, derived from the form's service app id; upload, click and
    // checkTemplate derive it the same way.
    String routeAppId = MethodUtil.getRouteAppId(getView().getFormShowParameter().getServiceAppId());
    // 执行导入初始化页面事件
    Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
    params.put("formId", getFormId());
    params.put("importPlugin", showParameter.getCustomParam("importPlugin"));
    params.put("extParam", this.getModel().getValue("extparam"));
    params.put("pageId", showParameter.getCustomParam("pageId"));
    long start = System.currentTimeMillis();
    // The call is timed and the elapsed milliseconds are logged. A successful result carries an
    // AfterLoadStartPageEventArgs.
    Result result = (Result) DispatchServiceHelper.invokeService(
        "kd.hr.impt.servicehelper", routeAppId, ITemplateService.class.getSimpleName(),
        "afterLoadStartPageEvent", new Object[] {params});
    LOGGER.info("invokeService_afterLoadStartPageEvent expense:{}", System.currentTimeMillis() - start);
    // On failure only a notification is shown. getFormId then falls back to the caller's form id,
    // and the unset flags count as enabled in statusControlDisplay.
    if (result.isSuccess()) {
      AfterLoadStartPageEventArgs args = (AfterLoadStartPageEventArgs) result.getData();
      // 更新扩展参数
      this.getModel().setValue("extparam", args.getExtParams());
      // 更新表单标识
      this.getPageCache().put("formId", args.getFormId());
      // Booleans become strings because the page cache holds strings; statusControlDisplay later
      // compares them with "false".
      this.getPageCache().put(ENABLE_SELECT_MODEL_VIEW, String.valueOf(args.isEnableSelectModelView()));
      this.getPageCache().put(ENABLE_SELECT_MODEL_ITEM, String.valueOf(args.isEnableSelectModelItem()));
      // The serial flag becomes the "model" field value, "serial" or CONCURRENT. btnstart reads it
      // to decide whether a separate validation phase is shown.
      this.getModel().setValue("model", args.getSerialModel() ?  "serial" : CONCURRENT);
      // startImportTask sends this flag to the task. btnstart treats any value other than "false",
      // including a missing one, as part-storing and goes straight to INSTORE.
      this.getPageCache().put("sMPartInstore", String.valueOf(args.isEnableSMPartInstore()));
    } else {
      this.getView().showErrorNotification(result.getMsg());
    }
  }

  /**
   * Entry point for ticks from both progress bars. The bar's key chooses the handler, and a
   * Throwable from either handler becomes a notification so the tick still completes.
   */
  @Override
  public void onProgress(ProgressEvent evt) {
    ProgressBar source = (ProgressBar) evt.getSource();
    try {
      // Keys are compared without case; a bar with any other key is ignored apart from the zero
      // check below.
      if (PROGRESSBARAPVALI.equalsIgnoreCase(source.getKey())) {
        dealOnProgressForVali(evt);
      } else if (PROGRESSBARAP.equalsIgnoreCase(source.getKey())) {
        dealOnProgress(evt);
      }
      // 进度为0时修改为1
      if (evt.getProgress() == 0) {
        // Applies after either handler runs. A tick whose progress is still 0 reports 1 instead,
        // e.g. when the processing map is not cached yet and the handler returns early.
        evt.setProgress(1);
      }
    } catch (Throwable e) {
      LOGGER.error("dealOnProgress_exception.", e);
      this.getView().showErrorNotification(
          ResManager.loadKDString("任务处理异常。请联系管理员。", "HRImportStartPlugin_0", "hrmp-hies-import", new Object[] {}));
    }
  }

  /**
   * Handles a new file. It checks permission and brings the file to a local path, from a map entry
   * or a plain url. It records name, size and path in the model and uploads the file to the file
   * service. afterUploadFileEvent may then swap the file. The local copy is deleted and the
   * template is checked. Only a passing check moves the page to UPLOAD.
   */
  @Override
  public void upload(UploadEvent evt) {
    // 先校验权限
    if (!validatePerm()) {
      return;
    }
    Object[] urls = evt.getUrls();
    // An empty url array does nothing and leaves the page in its current stage.
    if (urls.length > 0) {
      String localPath = "";
      String filename = "";
      String filesize = "";
      try {

        // A map entry carries url, name and size. If the temporary download fails, the method
        // shows a retry message and returns before the model is touched.
        if (urls[0] instanceof Map) {
          Map map = (Map<?, ?>) urls[0];
          String url = (String) ((Map<?, ?>) map).get("url");
          try {
            localPath = ImportFileUtil.downloadTempFile(url);
          } catch (Exception e) {
            LOGGER.error(e);
            this.getView().showErrorNotification(ResManager.loadKDString(
                "系统不稳定导致临时文件下载异常，请稍后再试。", "HRImportStartPlugin_11", "hrmp-hies-import", new Object[] {}));
            return;
          }
          filename = (String) ((Map<?, ?>) map).get("name");
          filesize = String.valueOf(((Map<?, ?>) map).get("size"));
        } else {

          // A plain-string url first resets the page to INIT, clearing the file path and
          // attachment left by any earlier upload.
          this.statusControlDisplay(INIT);
          // The file name is the text after the last slash, e.g. ".../tmp/data.xlsx" gives
          // "data.xlsx"; a url with no slash leaves the name empty.
          String url = String.valueOf(urls[0]);
          if (url.lastIndexOf("/") != -1) {
            filename = url.substring(url.lastIndexOf("/") + 1);
          }
          // 下载到本地，并删除云文件
          localPath = ImportFileUtil.downloadFile(url);

          // After the local download the attachment-service copy is deleted, so the size comes
          // from the local file's length instead of the event.
          FileService service = FileServiceFactory.getAttachmentFileService();
          service.delete(url);
          File file = new File(localPath);
          filesize = String.valueOf(file.length());
        }
      } catch (IOException ioException) {
        // An IOException from either branch shows its message and stops before the model or the
        // file service is touched.
        LOGGER.error(ioException);
        this.getView().showErrorNotification(ioException.getMessage());
        return;
      }
      IDataModel model = this.getModel();
      model.setValue("filename", filename);
      model.setValue("filesize", filesize);

      // The local path is kept in the model because deleteLocalFile reads it from there; the
      // finally block below always removes the file.
      model.setValue("filelocalpath", localPath);
      displayFilename(filename);
      try {
        // The returned map supplies serverUrl, uploadId and clientUrl. serverUrl is the path that
        // checkTemplate and startImportTask use.
        Map<String, String> ret = ImportFileUtil.uploadFile(filename, localPath);
        // 设置文件服务地址
        model.setValue(FILE_SERVER_URL, ret.get(FILE_SERVER_URL));
        model.setValue("fileuploadid", ret.get("uploadId"));
        model.setValue("clientUrl", ret.get("clientUrl"));

        // 保存上传模板FileDataId到前端缓存
        this.getView().getPageCache().put("uploadId", ret.get("uploadId"));
        // The uploadId in the page cache is what the file-name labels download when clicked.
        String routeAppId = MethodUtil
            .getRouteAppId(getView().getFormShowParameter().getServiceAppId());

        // 上传文件后事件
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
        params.put(FILE_SERVER_URL, ret.get(FILE_SERVER_URL));
        params.put("filename", filename);
        params.put("formId", getFormId());
        params.put("importPlugin", showParameter.getCustomParam("importPlugin"));
        params.put("extParam", this.getModel().getValue("extparam"));
        // afterUploadFileEvent gets the uploaded path, file name, form id, plugin and ext params.
        Result result = (Result) DispatchServiceHelper.invokeService(
            "kd.hr.impt.servicehelper", routeAppId, ITemplateService.class.getSimpleName(),
            "afterUploadFileEvent", new Object[] {params});
        Map<String, String> newFileInfo = null;
        // Only a successful result with non-empty data and a non-empty serverUrl replaces the
        // file. All later steps then use the plugin's file and uploadId; otherwise the file just
        // uploaded stays.
        if (result.isSuccess() && ObjectUtils.isNotEmpty(result.getData())) {
          newFileInfo = (Map<String, String>) result.getData();
          // 判断是否使用事件传递的文件
          String serverUrl = newFileInfo.get(FILE_SERVER_URL);
          if (StringUtils.isNotEmpty(serverUrl)) {
            model.setValue(FILE_SERVER_URL, serverUrl);
            model.setValue("fileuploadid", newFileInfo.get("uploadId"));
            model.setValue("clientUrl", newFileInfo.get("clientUrl"));

            // 保存上传模板FileDataId到前端缓存
            this.getView().getPageCache().put("uploadId", newFileInfo.get("uploadId"));
          }
        }
      } catch (Throwable e) {
        // Any failure from upload or the event shows its message and returns without a template
        // check. The finally still deletes the local copy.
        LOGGER.error("", e);
        this.getView().showErrorNotification(e.getMessage());
        return;
      } finally {
        // Runs on success and on every failure in the try block, so the local temp file never
        // outlives this step.
        deleteLocalFile();
      }

      // The template check reads FILE_SERVER_URL set above. It must come after the upload and the
      // optional file swap, or it would check a stale or empty path.
      try {
        checkTemplate();
      } catch (Throwable exception) {
        LOGGER.error(exception);
        deleteLocalFile();
        // The dialog's callback id makes confirmCallBack remove the uploaded attachment when the
        // user closes it.
        HIESUtil.showMessage(this.getView(), ResManager.loadKDString("数据模板校验异常。",
                "HRImportStartPlugin_1", "hrmp-hies-import", new Object[] {}),
                exception.getMessage(),
            new ConfirmCallBackListener(CHECK_TEMPLATE_CALLBACK, this));
        // Returning to INIT blanks FILE_SERVER_URL, so btnstart cannot submit a file that failed
        // the check.
        this.statusControlDisplay(INIT);
        return;
      }
      // Only a file that passed the check reaches the UPLOAD stage.
      this.statusControlDisplay(UPLOAD);

    }
  }

  /**
   * Dispatches every registered click by control key after the same permission check used for
   * uploads; unknown keys fall through to default and do nothing.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void click(EventObject evt) {
    // 先校验权限
    if (!validatePerm()) {
      return;
    }
    Control control = (Control) evt.getSource();
    switch (control.getKey()) {
      case "btnreupload":
        // Resetting to INIT clears the previous file and progress labels; the new file then
        // arrives through upload from the reupload button.
        this.statusControlDisplay(INIT);
        break;
      case "btndowntpl":
        // Opens a modal single-select lookup list for choosing a template. It passes the caller's
        // list name, plugin, ext params, unique value, service app id and the app id used for
        // permission checks.
        ListShowParameter lsp = new ListShowParameter();
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setFormId("hies_diaetplselect"); // 选择模板
        lsp.setBillFormId("hies_diaetplseleenti");
        lsp.setShowTitle(false);
        lsp.setHasRight(true);
        lsp.setLookUp(true);
        lsp.setMultiSelect(false);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        lsp.setCustomParam("formId", getFormId());
        lsp.setCustomParam("ListName",
            showParameter.getCustomParam("ListName"));
        lsp.setCustomParam("importPlugin",
            showParameter.getCustomParam("importPlugin"));
        lsp.setCustomParam("extParam", this.getModel().getValue("extparam"));
        lsp.setCustomParam("mainentityuniqueval",
            showParameter.getCustomParam("mainentityuniqueval"));
        // 服务应用ID
        lsp.setCustomParam("ServiceAppId", showParameter.getServiceAppId());
        // 权限校验应用ID
        lsp.setCustomParam("appId", showParameter.getCustomParam("CheckRightAppId"));

        // Defaults sent to beforeShowTemplateSelectListEvent, which may return a different form
        // id, bill form id, default display type and filters for the list.
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(6);
        params.put("formId", lsp.getFormId());
        params.put("billformid", lsp.getBillFormId());
        params.put("entityId", getFormId());
        params.put("extParam", this.getModel().getValue("extparam"));
        params.put("importPlugin", showParameter.getCustomParam("importPlugin"));
        String routeAppId = MethodUtil
            .getRouteAppId(getView().getFormShowParameter().getServiceAppId());
        Result result = (Result) DispatchServiceHelper.invokeService("kd.hr.impt.servicehelper",
            routeAppId, ITemplateService.class.getSimpleName(),
            "beforeShowTemplateSelectListEvent", new Object[] {params});
        // On failure the list is never shown and only the service message appears.
        if (result.isSuccess()) {
          BeforeShowTemplateSelectListEventArgs args =
              (BeforeShowTemplateSelectListEventArgs) result.getData();
          lsp.setFormId(args.getFormId());
          lsp.setBillFormId(args.getBillFormId());
          lsp.setCustomParam("defaultDisplayType",
              args.getDefaultDisplayType());
          // Filters arrive as serialized strings. Each one is rebuilt into a QFilter, written back
          // to args and applied as the list filter; a null list means the lookup is unfiltered.
          if (args.getqFilterListStr() != null) {
            List<QFilter> qFilterList = new LinkedList<>();
            args.getqFilterListStr().forEach(item -> qFilterList.add(QFilter.fromSerializedString(item)));
            args.setqFilterList(qFilterList);
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            listFilterParameter.setQFilters(args.getqFilterList());
            lsp.setListFilterParameter(listFilterParameter);
          }
          this.getView().showForm(lsp);
        } else {
          this.getView().showErrorNotification(result.getMsg());
        }
        break;
      case "btnupstep":
        // 返回上传界面
        this.statusControlDisplay(UPLOAD);
        // Returns from mode selection to the post-upload layout without touching the uploaded
        // file.
        break;
      case "btndownstep":

        // 将模式字段的值同步到前端
        List<Map<String, Object>> paraList = new ArrayList<>();
        // Sends the current mode value to the client view as a "u" action with key "model" and
        // value "v", then shows the mode selection layout.
        Map<String, Object> p = new HashMap<>();
        p.put("v", getModel().getValue("model"));
        p.put("key", "model");
        paraList.add(p);
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        proxy.addAction("u", paraList);
        this.statusControlDisplay(SELECT_MODLE);
        break;

      // Starts the import. It requires a checked file, submits the task, and always starts the
      // storing bar. It then decides whether a separate validation phase is shown.
      case "btnstart":
        // An empty path means no file has passed the template check, because INIT and a failed
        // check both blank it.
        String path = (String) getModel().getValue(FILE_SERVER_URL);
        if (StringUtils.isEmpty(path)) {
          this.getView().showErrorNotification(ResManager.loadKDString(
              "请上传数据文件后操作。", "HRImportStartPlugin_2", "hrmp-hies-import", new Object[] {}));
          return;
        }
        boolean ret = startImportTask();
        if (ret) {
          // The storing bar starts whatever the mode, so dealOnProgress is polled from the start.
          startProcesser(INSTORE);
          // Concurrent mode, or part-storing enabled (any value but "false"), goes straight to
          // INSTORE. Serial mode with sMPartInstore "false" shows VALIDATE and starts the
          // validation bar too, so both bars then tick.
          String model = (String) getModel().getValue("model");
          // 并发导入或分部入库时，直接显示正在入库
          if (CONCURRENT.equalsIgnoreCase(model)
                  || !"false".equalsIgnoreCase(getPageCache().get("sMPartInstore"))) {
            statusControlDisplay(INSTORE);
          } else {
          // 顺序导入且不分部入库时，先显示校验进度
            statusControlDisplay(VALIDATE);
            startProcesser(VALIDATE);
          }
        } else {
          // A failed submission returns to INIT, so the user must upload the file again.
          statusControlDisplay(INIT);
          this.getView().showErrorNotification(ResManager.loadKDString(
              "任务启动失败，请重试。", "HRImportStartPlugin_12", "hrmp-hies-import", new Object[] {}));
        }
        break;
      case "btnstop":
        // 执行任务终止
        boolean terminatorFlag = TaskService.terminatorTask(getTaskPKId(), ImportCacheKeyType.IMPORT);
        // When termination is accepted the bar keeps polling, and the termination shows up later
        // in the result map.
        if (terminatorFlag) {
          this.getView().showSuccessNotification(ResManager.loadKDString(
              "已通知系统终止导入。", "HRImportStartPlugin_5", "hrmp-hies-import", new Object[] {}));
        } else {
          // If termination is refused, a bar below 90% is moved ahead with a computed virtual
          // progress. The user sees movement while the message says the import cannot be stopped.
          ProgressBar bar = (ProgressBar) this.getView().getControl(PROGRESSBARAP);
          if (bar.getPercent() < 90) {
            IHRAppCache cache = HRAppCache.get("hies");
            // 任务的processing缓存
            Map<String, Object> data = cache.get(MethodUtil.getTaskCachePath(getTaskPKId(),
                ImportCacheKeyType.IMPORT, "processing"), Map.class);
            if (data != null) {
              Map<String, Integer> virtualProcess = MethodUtil.getVirtualProcess(
                  bar.getPercent(), (Integer) data.get("timeRemaining"),
                  Float.parseFloat((((String) data.get("finishedBillCount")))),
                  Integer.parseInt((String) (data.get("totalBillCount"))));
              // The virtual values overwrite the fetched map; finishedBillCount is replaced only
              // when getVirtualProcess returned one.
              data.put("progress", virtualProcess.get("progress"));
              data.put("timeRemaining", virtualProcess.get("timeRemaining"));
              Integer finishedBillCount = virtualProcess.get("finishedBillCount");
              if (ObjectUtils.isNotEmpty(finishedBillCount)) {
                data.put("finishedBillCount",
                    String.valueOf(virtualProcess.get("finishedBillCount")));
              }
              displayInfo(data);

              // The bar is set after the labels so both show the same virtual percent.
              bar.setPercent((Integer) data.get("progress"));
            }
          }
          this.getView().showTipNotification(ResManager.loadKDString(
              "导入数据即将完成，无法终止。", "HRImportStartPlugin_4", "hrmp-hies-import", new Object[] {}));
        }
        break;
      // Records the suspend key in the shared "hies" cache with the key as its own value, marks
      // the page as started and closes. With a task id "123" on form "x" the key is
      // "EXPT_SUSPEND_x_123".
      case "btnbackground":
        // 转至后台任务
        IHRAppCache cache = HRAppCache.get("hies");
        cache.put(getCurrentAppCacheKey(), getCurrentAppCacheKey());

        this.setStart(true);
        this.closeForm();
        break;
      // Every stage's file-name label downloads the same file, identified by the uploadId kept in
      // the page cache.
      case "lblfilename1":
      case "lblfilename3":
      case "lblfilename4":
      case "lblfilename5":
      case "lblfilename6":
      case "lblfilename7":
        String url = this.getDownloadUrl(this.getPageCache().get("uploadId"));
        this.getView().download(url);
        break;
      // Both report buttons share downErrorFile; the key passed in decides whether the full-data
      // or the error-only report is fetched.
      case "btndownall":
        downErrorFile("btndownall");
        break;
      case "btndownerror":
        downErrorFile("btndownerror");
        break;

      case "lblviewhis":
        // History is filtered by the caller's form id (oprFormId), not by the form id that
        // afterLoadStartPageEvent may have replaced.
        TaskInfoHelper.showHistory(this.getView(), OprType.IMPORT.getValue(),
            this.getPageCache().get("oprFormId"));
        break;
      default:
        break;
    }
  }

  /**
   * Blocks closing while a task is validating or storing. It offers to move the task to the
   * background, and every other stage closes normally.
   */
  @Override
  public void beforeClosed(BeforeClosedEvent event) {
    String status = this.getPageCache().get(CURRENT_STATUS);
    // Only VALIDATE and INSTORE block closing; BACK_RUN, set by toBackground, is outside them, so
    // its own close passes.
    if (VALIDATE.equalsIgnoreCase(status) || INSTORE.equalsIgnoreCase(status)) {
      canClosePage = false;
    } else {
      canClosePage = true;
    }
    // Without a task id the close goes ahead even in those stages.
    if (!canClosePage && StringUtils.isNotBlank(this.getTaskPKId())) {
      // 不能关闭页面时，给予提示框提示
      this.getView().showConfirm(
          ResManager.loadKDString("确认要把导入转为后台执行？", "HRImportStartPlugin_6", "hrmp-hies-import", new Object[] {}),
          MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btnback", this));
      event.setCancel(true);
    }
  }

  /**
   * Handles the move-to-background confirmation and the dialog shown after a failed template
   * check.
   */
  @Override
  public void confirmCallBack(MessageBoxClosedEvent messageboxclosedevent) {
    super.confirmCallBack(messageboxclosedevent);
    if (StringUtils.equals("btnback", messageboxclosedevent.getCallBackId())) {
      // Only Yes acts. The parent gets a notification and the form action, both bars stop polling,
      // and toBackground sets BACK_RUN before closing so beforeClosed does not cancel again.
      if (messageboxclosedevent.getResult() == MessageBoxResult.Yes) {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
          parentView.showSuccessNotification(ResManager
              .loadKDString("已成功转入后台。", "HRImportStartPlugin_3", "hrmp-hies-import", new Object[] {}));
          this.getView().sendFormAction(parentView);
        }
        stopProcesser(VALIDATE);
        stopProcesser(INSTORE);
        this.toBackground();
      }
    } else if (messageboxclosedevent.getCallBackId().equalsIgnoreCase(CHECK_TEMPLATE_CALLBACK)) {
      // After the template error dialog closes, with any result, the rejected file is removed from
      // the attachment panel.
      removeAttachmentPanel(this.getView());
    }
  }

  /*
   * 删除上传控件中的第一个文件
   */
  protected void removeAttachmentPanel(IFormView view) {
    AttachmentPanel attachmentPanel =
        (AttachmentPanel) view.getControl("fileupload");
    // Only the first attachment entry is removed; a null or empty list leaves the panel unchanged.
    List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
    if (CollectionUtils.isNotEmpty(attachmentData)) {
      attachmentPanel.remove(attachmentData.get(0));
    }
  }

  /**
   * The single place that switches the layout. For each stage it shows and hides fixed sets of
   * panels and buttons and records the stage under CURRENT_STATUS. Extra values adjust result or
   * countdown panels only.
   */
  protected void statusControlDisplay(String type) {
    LOGGER.info("statusControlDisplay=" + type);
    // The flags are read once up front; only UPLOAD and SELECT_MODLE use them.
    String enableSelectModelItem = this.getPageCache().get(ENABLE_SELECT_MODEL_ITEM);
    String enableSelectModelView = this.getPageCache().get(ENABLE_SELECT_MODEL_VIEW);
    switch (type) {
      // Resets progress labels to "1%" or empty and shows the upload panel. It also re-shows the
      // result sub-panels that an earlier NO_* call may have hidden. It blanks the file path and
      // removes the attachment so nothing stale can be submitted.
      case INIT: // 初始化、重新上传页面
        Label lblprogress = (Label) this.getControl("lblprogress");
        lblprogress.setText("1%");
        Label lblinstorevalue = (Label) this.getControl("lblinstorevalue");
        lblinstorevalue.setText("");
        Label lblvalidateprocess1 = (Label) this.getControl("lblvalidateprocess1");
        lblvalidateprocess1.setText("");
        Label lblvalidateprocess2 = (Label) this.getControl("lblvalidateprocess2");
        lblvalidateprocess2.setText("1%");
        this.getView().setVisible(true, "flefleupload", "lblremainingtip", "lblremainingtip1",
            "flexmini", "flexmini2", "flexmini3", "flexmini4", "flefail1", "flefail2",
            "flefailed", "flefail3", "flesuccess1", "flesuccess2", "flesuccess3");
        this.getView().setVisible(false, "flestate", "fleremaintime", "lblinstorevalue",
            "fleremaintime1");
        this.getModel().setValue(FILE_SERVER_URL, "");
        this.removeAttachmentPanel(this.getView());
        this.getPageCache().put(CURRENT_STATUS, INIT);
        adaptBigFontSize(true);
        break;
      case UPLOAD:// 显示上传成功界面
          // When the select-model view flag is "false", btnstart is offered directly and the mode
          // step is skipped. Otherwise btndownstep leads to SELECT_MODLE.
          if ("false".equalsIgnoreCase(enableSelectModelView)) {
            this.getView().setVisible(true, "btnstart");
            this.getView().setVisible(false, "btndownstep");
          } else {
            this.getView().setVisible(true, "btndownstep");
            this.getView().setVisible(false, "btnstart");
          }
          this.getView().setVisible(true, "flestate", "flefinishedupload", "btnreupload");
          this.getView().setVisible(false, "flefleupload", "fleselectmodel", "flevalidata2",
              "fleinstore", "flestop", "flefinished", "btnupstep", "btnstop", "btnbackground",
              "btndownerror", "btndownall", "flevalidatefail");
          this.getPageCache().put(CURRENT_STATUS, UPLOAD);
        break;
      case SELECT_MODLE:
        // 显示选择模式
          // 根据页面缓存中的enableSelectModelItem决定显示
          if ("false".equalsIgnoreCase(enableSelectModelItem)) {
            // The mode item panel is hidden only for an explicit "false"; a missing flag shows it.
            this.getView().setVisible(false, "flexpanelap6");
          } else {
            this.getView().setVisible(true, "flexpanelap6");
          }
          this.getView().setVisible(true, "flestate", "fleselectmodel", "btnupstep", "btnstart");
          this.getView().setVisible(false, "flefleupload", "flefinishedupload", "flevalidata2", "fleinstore",
              "flestop", "flefinished", "btndownstep", "btnstop", "btnbackground",
              "flevalidatefail", "btndownerror", "btndownall", "btnreupload");
          this.getPageCache().put(CURRENT_STATUS, SELECT_MODLE);
        break;

      // Shown only for serial imports without part-storing, while the validation bar runs; the
      // stop and background buttons stay available.
      case VALIDATE:
        this.getView().setVisible(true, "flestate", "flevalidata2", "btnstop", "btnbackground");
        this.getView().setVisible(false, "flefleupload", "flefinishedupload", "fleselectmodel",
            "fleinstore", "flestop", "flefinished", "btndownstep", "btnupstep", "btnstart",
            "flevalidatefail", "btndownerror", "btndownall", "btnreupload");
        this.getPageCache().put(CURRENT_STATUS, VALIDATE);
        break;
      // lblinstorevalue is made visible here so displayInfo's "(finished/total)" text can appear.
      case INSTORE: // 显示数据入库过程中界面
        this.getView().setVisible(true, "flestate", "fleinstore", "btnstop", "btnbackground",
          "lblinstorevalue");
        this.getView().setVisible(false, "flefleupload", "flefinishedupload", "fleselectmodel",
            "flevalidata2", "flestop", "flefinished", "btndownstep", "btnupstep", "btnstart",
            "flevalidatefail", "btndownerror", "btndownall", "btnreupload");
        this.getPageCache().put(CURRENT_STATUS, INSTORE);
        break;
      // Both bars stop before the result layout appears, so no later tick can move the page back
      // to another stage.
      case FINISHED: // 显示结果界面
        this.stopProcesser(VALIDATE);
        this.stopProcesser(INSTORE);
        this.getView().setVisible(true, "flestate", "flefinished", "btndownerror", "btndownall",
            "btnreupload", "flefinished2");
        this.getView().setVisible(false, "flefleupload", "flefinishedupload", "fleselectmodel",
            "flevalidata2", "flestop", "fleinstore", "btndownstep", "btnupstep", "btnstart",
            "flevalidatefail", "btnstop", "btnbackground", "flefailed");
        this.getPageCache().put(CURRENT_STATUS, FINISHED);
        // 调整大字体下结果界面的高度
        adaptBigFontSize(false);
        break;
      // Like FINISHED, both bars stop so the termination layout stays in place.
      case TERMINATOR: // 显示终止结果界面
        this.stopProcesser(VALIDATE);
        this.stopProcesser(INSTORE);
        this.getView().setVisible(true, "flestate", "flestop", "btnreupload");
        this.getView().setVisible(false, "flefleupload", "flefinishedupload", "fleselectmodel",
            "flevalidata2", "flefinished", "fleinstore", "btndownstep", "btnupstep", "btnstart",
            "flevalidatefail", "btnstop", "btnbackground", "btndownerror", "btndownall");
        this.getPageCache().put(CURRENT_STATUS, TERMINATOR);
        break;
      case VALIDATE_FAILED:
        // 显示校验错误结果界面
        this.getView().setVisible(true, "flestate", "btndownerror", "btndownall", "btnreupload",
            "flevalidatefail");
        this.getView().setVisible(false, "flefleupload", "flefinishedupload", "fleselectmodel",
            "flevalidata2", "flestop", "fleinstore", "btndownstep", "btnupstep", "btnstart",
            "flefinished2", "btnstop", "btnbackground", "flefailed", "flefinished");
        this.getPageCache().put(CURRENT_STATUS, VALIDATE_FAILED);
        break;
      // This and the next NO_* cases refine a result layout already shown. They do not change
      // CURRENT_STATUS, so they are called after FINISHED, TERMINATOR or VALIDATE_FAILED.
      case NO_SUCCESS_BILL:
        this.getView().setVisible(true, "flefail1", "flefail2", "flefailed");
        this.getView().setVisible(false, "flesuccess1", "flesuccess2", "btndownall", "flefinished2");
        adaptBigFontSize(true);
        break;
      case NO_FAIL_BILL:
        this.getView().setVisible(true, "flesuccess1", "flesuccess2");
        this.getView().setVisible(false, "flefail1", "flefail2", "btndownerror", "btndownall");
        adaptBigFontSize(true);
        break;
      // All rows were terminated, so both the success and the failure panels are hidden.
      case NO_SUCCESS_AND_FAIL_BILL:
        this.getView().setVisible(false, "flefail1", "flefail2", "flesuccess1", "flesuccess2");

        break;
      // Hides the success part of the validation-failed layout when no row passed validation.
      case "validateNoSuccessBill":
        this.getView().setVisible(true, "flefail3");
        this.getView().setVisible(false, "flesuccess3", "btndownall");
        break;
      // Swaps the waiting tip for the countdown panel once the cache reports a positive remaining
      // time; the validation variant below does the same for the validation bar.
      case "hasTimeRemaining":
        this.getView().setVisible(true, "fleremaintime");
        this.getView().setVisible(false, "lblremainingtip");
        break;
      case "hasValidateTimeRemaining":
        this.getView().setVisible(true, "fleremaintime1");
        this.getView().setVisible(false, "lblremainingtip1");
        break;
      default:
        break;
    }
  }

  /*
   * 转入后台
   */
  protected void toBackground() {
    // BACK_RUN must be recorded before closing, otherwise beforeClosed would still see VALIDATE or
    // INSTORE and cancel the close.
    this.getPageCache().put(CURRENT_STATUS, BACK_RUN);
    this.closeForm();

    // The task id is still readable from the page cache after close() is requested, so the global
    // task can be registered here.
    String taskPKId = getTaskPKId();
    if (!StringUtils.isBlank(taskPKId)) {
      // The "ball" entry holds the TaskInfo of a task already registered as a background task.
      String key = MethodUtil.getTaskCachePath(taskPKId, "import", "ball");
      IHRAppCache appCache = HRAppCache.get("hies");
      TaskInfo taskInfo = appCache.get(key, TaskInfo.class);

      IHRAppCache cache = HRAppCache.get("hies");
      Map<String, String> result = cache.get(
          MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "result"), Map.class);
      // 任务尚未登记且未出结果时，创建全局任务
      if (taskInfo == null && result == null) {
        Object filename = getModel().getValue("filename");
        IEGlobalTaskUtil.createNewGlobalTask("import", this.getView(), taskPKId,
            (String) filename, ImportTaskClick.class.getName(), null);
      }
    }

  }
  protected void closeForm() {
    this.getView().close();
  }

  /**
   * Stores the flag as "true" or "false" under CACHEKEY_ISSTART.
   */
  protected void setStart(boolean start) {
    this.getPageCache().put(CACHEKEY_ISSTART, String.valueOf(start));
  }

  /**
   * Renders one processing snapshot. It sets the percent label and moves to INSTORE once rows are
   * stored. It also shows the stored count, fills the countdown and records the total.
   */
  protected void displayInfo(Map<String, Object> data) {
    Integer progress = (Integer) data.get("progress");
    Label lblprogress = (Label) this.getControl("lblprogress");
    lblprogress.setText(progress + "%");

    String finishedBillCount = (String) data.get("finishedBillCount");
    String totalBillCount = (String) data.get("totalBillCount");
    // 有进度后，进入数据入库中
    if (StringUtils.isNotBlank(finishedBillCount) && Integer.parseInt(finishedBillCount) > 0) {
      // The first positive finishedBillCount switches the page to INSTORE, e.g. out of VALIDATE;
      // later ticks skip the switch because the stage already matches.
      String sta = this.getPageCache().get(CURRENT_STATUS);
      if (!INSTORE.equalsIgnoreCase(sta)) {
        statusControlDisplay(INSTORE);
      }
      // 数据入库中(197/318)
      Label lblinstorevalue = (Label) this.getControl("lblinstorevalue");
      // Shown as "(finished/total)", e.g. "(197/318)".
      lblinstorevalue.setText("(" + finishedBillCount.concat("/").concat(totalBillCount) + ")");
    }

    Label lblremainingm = (Label) this.getControl("lblremainingm");
    Label lblremainings = (Label) this.getControl("lblremainings");
    Integer timeRemaining = (Integer) data.get("timeRemaining");
    // Remaining seconds are split into minutes and seconds, e.g. 125 gives "2" and "5". When the
    // minutes part is "0", the minutes panel flexmini is hidden.
    if (timeRemaining != null && timeRemaining > 0) {
      statusControlDisplay("hasTimeRemaining");
      String minite = String.valueOf(timeRemaining / 60);
      String second = String.valueOf(timeRemaining % 60);
      lblremainingm.setText(minite);
      lblremainings.setText(second);
      if ("0".equalsIgnoreCase(minite)) {
        this.getView().setVisible(false, "flexmini");
      }
    }

    // The latest total is kept in the page cache under "totalBillCount".
    this.getView().getPageCache().put("totalBillCount", totalBillCount);
  }

  /*
   * 获取导入任务ID
   */
  protected String getTaskPKId() {
    // Returns null until startImportTask succeeds and stores the id returned by submitNewTask.
    return this.getPageCache().get("import_taskPKid");
  }

  /*
   * 任务缓存key
   */
  protected String getCurrentAppCacheKey() {
    // The task part is added only when a task id exists, e.g. form "x" gives "EXPT_SUSPEND_x"
    // before submission and "EXPT_SUSPEND_x_123" after.
    String taskId = StringUtils.isNotBlank(getTaskPKId()) ? "_" + getTaskPKId() : "";
    return "EXPT_SUSPEND_" + getFormId() + taskId;
  }

  protected String getFormId() {
    // The form id from afterLoadStartPageEvent takes priority; the caller's custom param is the
    // fallback when that call failed or returned none.
    String formId = this.getPageCache().get("formId");
    if (StringUtils.isEmpty(formId)) {
      formId = (String) this.getView().getFormShowParameter().getCustomParam("formId");
    }
    return formId;
  }

  // 校验模板
  protected void checkTemplate() throws HRException {
    // Validates the uploaded file with the remote templateValidate, passing the file path, a
    // one-entity list with the current form id, the plugin and the ext params.
    Object extparam = this.getModel().getValue("extparam");
    String serverPath = (String) this.getModel().getValue(FILE_SERVER_URL);
    String routeAppId = MethodUtil
        .getRouteAppId(getView().getFormShowParameter().getServiceAppId());
    FormShowParameter showParameter = this.getView().getFormShowParameter();
    List<String> entityNumbers = new ArrayList<>(1);
    entityNumbers.add(getFormId());
    Result result = (Result) DispatchServiceHelper.invokeService("kd.hr.impt.servicehelper",
        routeAppId, ITemplateService.class.getSimpleName(), "templateValidate",
        new Object[] {serverPath, entityNumbers, showParameter.getCustomParam("importPlugin"), extparam});
    // A failed check becomes an HRException carrying the service message; upload catches it and
    // shows that message in a dialog.
    if (!result.isSuccess()) {
      throw new HRException(result.getMsg());
    }
    // The result is split by use. Sheet maps and effective sheet names go to the page cache as
    // strings, and total rows, template id and operation type go to the model. startImportTask
    // later sends all of them with the task.
    Map<String, Object> ret = (Map<String, Object>) result.getData();
    this.getPageCache().put("sheetEntityMap", (String) ret.get("sheetEntityMap"));
    this.getPageCache().put("sheetRowCountMap", (String) ret.get("sheetRowCountMap"));
    this.getPageCache().put("effectSheetNames", (String) ret.get("effectSheetNames"));
    this.getModel().setValue("totalrow", ret.get("totalrow"));
    this.getModel().setValue("tplpkid", ret.get("tplpkid"));
    this.getModel().setValue("optype", ret.get("optype"));
    this.getPageCache().put("importEntityId", (String) ret.get("importEntityId"));
    // The import type text from the check is shown so the user sees which operation the template
    // implies.
    Label lblimporttype = (Label) this.getControl("lblimporttype");
    lblimporttype.setText((String) ret.get("optypeText"));

  }

  /*
   * 提交新的导入任务，成功时将任务ID存入页面缓存
   */
  protected boolean startImportTask() {
    // The current trace id is kept so displayResultData can show it if the task ends with a system
    // termination.
    this.getPageCache().put("taskTraceId", RequestContext.get().getTraceId());
    FormShowParameter showParameter = this.getView().getFormShowParameter();
    // A queryEntityId parameter overrides the caller's service app id with that entity's app, and
    // the route app id is derived from the result.
    String serviceAppId = (String) this.getView().getFormShowParameter().getCustomParam("ServiceAppId");
    // The request is built on the map returned by getCustomParams, so the caller's parameters
    // travel with the task fields added below.
    Map<String, Object> params = showParameter.getCustomParams();
    String queryEntityId = (String) params.get("queryEntityId");
    if (StringUtils.isNotEmpty(queryEntityId)) {
      MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(queryEntityId);
      serviceAppId = dataEntityType.getAppId();
    }
    String routeAppId = MethodUtil.getRouteAppId(serviceAppId);
    // The remaining fields gather what the earlier stages stored: template check results, file
    // details from upload, the chosen mode and the part-storing flag.
    params.put("appId", showParameter.getAppId());
    params.put("oprFormId", this.getPageCache().get("oprFormId"));
    params.put("routeAppId", routeAppId);
    params.put("oprtype", OprType.IMPORT.getValue());
    params.put("OprCategory", this.getModel().getValue("optype"));
    params.put("tplpkid", this.getModel().getValue("tplpkid"));
    params.put("sheetEntityMap", this.getPageCache().get("sheetEntityMap"));
    params.put("sheetCountRow", this.getPageCache().get("sheetRowCountMap"));
    params.put("effectSheetNames", this.getPageCache().get("effectSheetNames"));
    params.put("totalRow", this.getModel().getValue("totalrow"));
    params.put("fileUrl", this.getModel().getValue(FILE_SERVER_URL));
    params.put("fileuploadid", this.getModel().getValue("fileuploadid"));
    params.put("fileName", this.getModel().getValue("filename"));
    params.put("fileSize", this.getModel().getValue("filesize"));
    params.put("serialModel", this.getModel().getValue("model"));
    params.put("sMPartInstore", this.getPageCache().get("sMPartInstore"));
    // 任务级别requestContext
    params.put("requestContext", SerializationUtils.toJsonString(RequestContext.get()));
    // 本机地址
    params.put("sourceIp", NetAddressUtils.getLocalIpAddress());
    // 扩展参数
    String extparam = (String) this.getModel().getValue("extparam");
    // Ext params as last updated by afterBindData.
    params.put("extParam", extparam);
    // 添加前端时间戳
    params.put("userStartTime", new Date().getTime());
    // The start timestamp in milliseconds goes with the request; displayResultData later reads
    // userStartTime from the result map to compute the elapsed time.
    Result result = (Result) DispatchServiceHelper.invokeService("kd.hr.impt.servicehelper",
        routeAppId, IImportService.class.getSimpleName(), "submitNewTask", new Object[] {params});
    if (result.isSuccess()) {
      // The returned task id is stored as a string; every later cache read and the stop and
      // background actions key off it.
      this.getPageCache().put("import_taskPKid", String.valueOf((Object) result.getData()));
      return true;
    } else {
      this.getView().showMessage(result.getMsg());
    }
    return false;
  }

  /**
   * Downloads a result report. The result map's sysTerminator flag blocks the download. Otherwise
   * the "urls" map gives errorFileForAllData for btndownall or errorFileForErrorData for the other
   * key. A missing entry means the report is still being built, and a retry tip appears.
   */
  protected void downErrorFile(String type) {
    IHRAppCache cache = HRAppCache.get("hies");
    Map<String, Object> result = cache.get(
        MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "result"),
        Map.class);

    String taskCachePath =
        MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "urls");
    Map<String, String> customData = cache.get(taskCachePath, Map.class);

    // A task ended by the system produces no report, so the download stops here with a tip.
    if ((boolean) result.getOrDefault("sysTerminator", false)) {
      this.getView().showTipNotification(
          ResManager.loadKDString("系统发生异常已被迫终止，无法生成结果报告，请联系管理员。",
              "HRImportStartPlugin_8", "hrmp-hies-import", new Object[] {}));
      return;
    }
    String fileId = null;
    if ("btndownall".equals(type)) {
      if (customData == null || StringUtils.isBlank(customData.get("errorFileForAllData"))) {
        this.getView().showTipNotification(ResManager.loadKDString("正在生成结果报告数据，请稍后重试。",
            "HRImportStartPlugin_7", "hrmp-hies-import", new Object[] {}));
        return;
      }
      fileId = customData.get("errorFileForAllData");
    } else {
      if (customData == null || StringUtils.isBlank(customData.get("errorFileForErrorData"))) {
        this.getView().showTipNotification(ResManager.loadKDString("正在生成结果报告数据，请稍后重试。",
            "HRImportStartPlugin_7", "hrmp-hies-import", new Object[] {}));
        return;
      }
      fileId = customData.get("errorFileForErrorData");
    }
    // The chosen file id goes through getDownloadUrl like the uploaded-file download.
    String url = this.getDownloadUrl(fileId);
    this.getView().download(url);
  }

  /**
   * Fills the finished layout from the result map. It shows total counts, elapsed time and success
   * and failure counts. It then applies the no-success, all-success and termination variants and
   * the English singular labels.
   */
  protected void displayResultData(Map<String, Object> result) {
    Label lblinstorevalue = (Label) this.getControl("lblinstorevalue");
    Label lblresultstatics54 = (Label) this.getControl("lblresultstatics54");
    Label lblresultstatics541 = (Label) this.getControl("lblresultstatics541");
    String totalBillCount = (String) result.get("totalBillCount");
    // At completion the stored-count label shows the total over itself, e.g. "(318/318)".
    lblinstorevalue.setText("(" + totalBillCount.concat("/").concat(totalBillCount) + ")");
    String userStartTime = (String) result.get("userStartTime");
    String userEndTime = (String) result.get("userEndTime");
    // The elapsed time is shown only when an end time exists; both times are millisecond strings.
    if (StringUtils.isNotBlank(userEndTime)) {
      String costTimeStr =
          TaskInfoHelper.costTimeIgnoreMs(Long.parseLong(userEndTime), Long.parseLong(userStartTime));
      String remainingTime = String
          .format(ResManager.loadKDString("共耗时 %s", "HRImportStartPlugin_9", "hrmp-hies-import", new Object[]{}), costTimeStr);
      lblresultstatics54.setText(remainingTime);
      lblresultstatics541.setText(remainingTime);
    }

    // 成功、失败与总数统计
    String successedBillCount = (String) result.get("successedBillCount");
    // A missing success count is treated as "0", so the failure count equals the total.
    successedBillCount = successedBillCount == null ? "0" : successedBillCount;
    // Failures are total minus successes, e.g. total 318 and 300 successes give 18.
    int lostCount = Integer.parseInt(totalBillCount) - Integer.parseInt(successedBillCount);
    Label lblsuccesscount1 = (Label) this.getControl("lblsuccesscount1");
    Label lblsuccesscount2 = (Label) this.getControl("lblsuccesscount2");
    Label lblfailcount1 = (Label) this.getControl("lblfailcount1");
    Label lblfailcount2 = (Label) this.getControl("lblfailcount2");
    Label lbtotalcount1 = (Label) this.getControl("lbtotalcount1");
    Label lbtotalcount2 = (Label) this.getControl("lbtotalcount2");
    if (StringUtils.isNotBlank(successedBillCount) && StringUtils.isNotBlank(totalBillCount)) {
      lblsuccesscount1.setText(successedBillCount);
      lblsuccesscount2.setText(successedBillCount);
      lblfailcount1.setText(String.valueOf(lostCount));
      lblfailcount2.setText(String.valueOf(lostCount));
      lbtotalcount1.setText(totalBillCount);
      lbtotalcount2.setText(totalBillCount);
    }

    // 没有成功
    if (successedBillCount.equals("0")) {
      // Both this check and the next can fire when total and successes are both "0";
      // NO_FAIL_BILL's visibility changes then apply last.
      LOGGER.info("noSuccessBill_from_concurrentModel");
      statusControlDisplay(NO_SUCCESS_BILL);
    }
    // 都成功
    if (successedBillCount.equals(totalBillCount)) {
      LOGGER.info("nofailBill_from_concurrentModel");
      statusControlDisplay(NO_FAIL_BILL);
    }
    // Read here because only the user-termination branch below uses it.
    String finishedBillCount = (String) result.get("finishedBillCount");
    boolean userHasTerminator = (boolean) result.getOrDefault("userHasTerminator", false);
    int errorCount = 0;
    // After a user termination, terminated rows are total minus finished and failures are finished
    // minus successes. For example total 318, finished 200 and 180 successes give 118 terminated
    // and 20 failed; only lblfailcount1 gets the new failure count.
    if (userHasTerminator) {
      LOGGER.info("userHasTerminator_from_concurrentModel");
      statusControlDisplay(TERMINATOR);
      Label lblterminatorcount = (Label) this.getControl("lblterminatorcount");

      int terminatorcount = Integer.parseInt(totalBillCount) - Integer.parseInt(finishedBillCount);
      lblterminatorcount.setText(String.valueOf(terminatorcount));

      errorCount = Integer.parseInt(finishedBillCount) - Integer.parseInt(successedBillCount);
      lblfailcount1.setText(String.valueOf(errorCount));

      // When every row was terminated, both the success and the failure panels are hidden.
      if (totalBillCount.equals(String.valueOf(terminatorcount))) {
        LOGGER.info("noSuccessAndFailBill_from_concurrentModel");
        statusControlDisplay(NO_SUCCESS_AND_FAIL_BILL);
      }
    }
    // A system termination shows the trace id saved at task submission.
    if ((boolean) result.getOrDefault("sysTerminator", false)) {
      String tip = String.format(Locale.ROOT, ResManager.loadKDString("任务处理异常！traceId:%s 请联系管理员。",
          "HRImportStartPlugin_13", "hrmp-hies-import", new Object[] {}),
          this.getPageCache().get("taskTraceId"));
      this.getView().showErrorNotification(tip);
    }

    // 当条目都为1时,将label名称进行英文显示
    if ("1".equals(totalBillCount) && RequestContext.get().getLang().equals(Lang.en_US)) {
      // For English users a count of exactly 1 switches the matching labels to their singular
      // entries; the next two checks do the same for successes and failures.
      MethodUtil.setEn_usEntry(this.getView(), "lblresultstatics21", "lblresultstatics2");
    }
    if ("1".equals(successedBillCount) && RequestContext.get().getLang().equals(Lang.en_US)) {
      MethodUtil.setEn_usEntry(this.getView(), "lblresultstatics512", "lblresultstatics51");
    }
    if ("1".equals(String.valueOf(lostCount)) && RequestContext.get().getLang().equals(Lang.en_US)) {
      MethodUtil.setEn_usEntry(this.getView(), "lblresultstatics531", "lblresultstatics53");
    }

  }

  /**
   * One label per stage layout shows the file name, so all six are updated together after every
   * upload.
   */
  protected void displayFilename(String filename) {
    Label lblfilename1 = (Label) this.getControl("lblfilename1");
    Label lblfilename3 = (Label) this.getControl("lblfilename3");
    Label lblfilename4 = (Label) this.getControl("lblfilename4");
    Label lblfilename5 = (Label) this.getControl("lblfilename5");
    Label lblfilename6 = (Label) this.getControl("lblfilename6");
    Label lblfilename7 = (Label) this.getControl("lblfilename7");
    // 更新各阶段界面的文件名
    lblfilename1.setText(filename);
    lblfilename3.setText(filename);
    lblfilename4.setText(filename);
    lblfilename5.setText(filename);
    lblfilename6.setText(filename);
    lblfilename7.setText(filename);
  }

  /**
   * Polls the storing bar. A cached result finishes the page, or moves a still-validating page to
   * INSTORE. With no result it shows the processing snapshot, capped at 99%. Below 90%, a task
   * marked "canotstop" gets virtual progress and loses its stop button.
   */
  protected void dealOnProgress(ProgressEvent evt) {
    IHRAppCache cache = HRAppCache.get("hies");
    Map<String, Object> result = cache.get(
        MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "result"),
        Map.class);
    // With a result cached and any other stage, such as BACK_RUN or FINISHED, the tick changes
    // nothing.
    String status = this.getPageCache().get(CURRENT_STATUS);
    // The result exists while storing, so the finished layout and its counts are shown; FINISHED
    // also stops both bars.
    if (result != null && INSTORE.equalsIgnoreCase(status)) {
      evt.setProgress(99);
      this.statusControlDisplay(FINISHED);
      displayResultData(result);
    } else if (result != null && VALIDATE.equalsIgnoreCase(status)) {
      // A result that arrives while the page is still in VALIDATE only moves the page to INSTORE
      // at 99%, without filling the result panels.
      evt.setProgress(99);
      this.statusControlDisplay(INSTORE);
    }
    // 如果还没出结果
    else if (result == null) {
      // No result yet: the processing map drives the tick, and before the task writes one the tick
      // returns without setting progress.
      Map<String, Object> data = cache.get(MethodUtil.getTaskCachePath(getTaskPKId(),
          ImportCacheKeyType.IMPORT, "processing"), Map.class);
      if (data == null) {
        return;
      }
      // The processing map holds progress as an Integer, counts as strings and timeRemaining as an
      // Integer.
      Integer progress = (Integer) data.get("progress");
      Map<String, Integer> virtualProcess = null;
      // 前端不显示100%的进度，最多显示99
      if (progress >= 100) {
        // The bar never shows 100%; a reported 100 or more is held at 99 until the result map
        // exists.
        progress = 99;
      } else if (progress < 90) {
        // Only below 90% is the task status read. A "canotstop" status hides the stop button and
        // replaces the snapshot's progress, remaining time and finished count with virtual values.
        String stat = cache.get(MethodUtil.getTaskCachePath(getTaskPKId(),
            ImportCacheKeyType.IMPORT, "status"), String.class);
        if ("canotstop".equals(stat)) {
          // 无法终止时隐藏终止按钮，并计算虚拟进度
          this.getView().setVisible(false, "btnstop");
          virtualProcess = MethodUtil.getVirtualProcess(progress, (Integer) data.get("timeRemaining"),
              Float.parseFloat((((String) data.get("finishedBillCount")))),
              Integer.parseInt((String) (data.get("totalBillCount"))));
          data.put("progress", virtualProcess.get("progress"));
          data.put("timeRemaining", virtualProcess.get("timeRemaining"));
          Integer finishedBillCount = virtualProcess.get("finishedBillCount");
          if (ObjectUtils.isNotEmpty(finishedBillCount)) {
            data.put("finishedBillCount", String.valueOf(virtualProcess.get("finishedBillCount")));
          }
        }

      }
      // The bar gets the fetched or capped progress. displayInfo uses the map's progress, which
      // the virtual branch may have replaced.
      evt.setProgress(progress);

      displayInfo(data);
    }
  }

  /*
   * 处理顺序导入的校验进度条
   */
  protected void dealOnProgressForVali(ProgressEvent evt) {
    // Polls the validation bar for serial imports. A cached result goes to
    // dealOnProgressForValiResult. Otherwise the percent is computed from validated over total
    // rows, and the validation countdown is shown.
    Label lblvalidateprocess1 = (Label) this.getControl("lblvalidateprocess1");
    Label lblvalidateprocess2 = (Label) this.getControl("lblvalidateprocess2");
    IHRAppCache cache = HRAppCache.get("hies");
    Map<String, Object> data = cache.get(MethodUtil.getTaskCachePath(getTaskPKId(),
        ImportCacheKeyType.IMPORT, "processing"), Map.class);
    if (data == null) {
      return;
    }
    // Missing counts default to "0", so an early snapshot leaves the bar untouched.
    Integer finishedValidateBillCount = Integer.parseInt((String) data.getOrDefault("finishedValidateBillCount", "0"));
    Integer totalBillCount = Integer.parseInt((String) data.getOrDefault("totalBillCount", "0"));

    Map<String, Object> resultData = cache.get(
        MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "result"),
        Map.class);
    // With a result, the validated and successful counts come from the result map, while the total
    // comes from the processing map again.
    if (resultData != null) {
      finishedValidateBillCount =
          Integer.parseInt((String) resultData.getOrDefault("finishedValidateBillCount", "0"));
      Integer successedValidateBillCount =
          Integer.parseInt((String) resultData.getOrDefault("successedValidateBillCount", "0"));
      totalBillCount = Integer.parseInt((String) data.getOrDefault("totalBillCount", "0"));
      // 已有结果，按校验结果展示
      dealOnProgressForValiResult(evt, totalBillCount, finishedValidateBillCount,
          successedValidateBillCount, resultData);
    } else if (finishedValidateBillCount > 0) {
      // Percent is validated over total, truncated, e.g. 45 of 318 gives 14. A result of 0 shows
      // as 1 and 100 or more as 99. A total of 0 gives an infinite quotient that the cast turns
      // into a large int, which also becomes 99.
      int progress = (int) ((float) finishedValidateBillCount / (float) totalBillCount * 100);
      // 前端不显示100%的进度，最多显示99
      if (progress >= 100) {
        progress = 99;
      } else if (progress == 0) {
        progress = 1;
      }
      // The validation bar and its "(validated/total)" and percent labels get the same value.
      evt.setProgress(progress);
      lblvalidateprocess1.setText(
          "(" + finishedValidateBillCount + "/" + totalBillCount + ")");
      lblvalidateprocess2.setText(String.valueOf(progress) + "%");

      Label lblremainingm1 = (Label) this.getControl("lblremainingm1");
      Label lblremainings1 = (Label) this.getControl("lblremainings1");
      // Remaining validation seconds are split like displayInfo's countdown, e.g. 75 gives "1" and
      // "15"; flexmini1 is hidden when minutes are "0".
      Integer validateTimeRemaining = (Integer) data.get("validateTimeRemaining");
      if (validateTimeRemaining != null && validateTimeRemaining > 0) {
        statusControlDisplay("hasValidateTimeRemaining");
        String minite = String.valueOf(validateTimeRemaining / 60);
        String second = String.valueOf(validateTimeRemaining % 60);
        lblremainingm1.setText(minite);
        lblremainings1.setText(second);
        if ("0".equalsIgnoreCase(minite)) {
          this.getView().setVisible(false, "flexmini1");
        }
      }
    }
  }

  /**
   * Ends the validation phase from its result. Full success lets storing continue, a user
   * termination shows the termination counts, and any other outcome shows the validation-failed
   * counts and elapsed time.
   */
  protected void dealOnProgressForValiResult(ProgressEvent evt, Integer totalBillCount,
      Integer finishedValidateBillCount, Integer successedValidateBillCount,
      Map<String, Object> resultData) {
    // The validation bar is set to 99 and stopped so this runs once per result.
    evt.setProgress(99);
    this.stopProcesser(VALIDATE);
    // 校验成功
    if (successedValidateBillCount.equals(totalBillCount)) {
      // Only a page still in VALIDATE moves to INSTORE; the storing bar started by btnstart keeps
      // polling for the final result.
      if (VALIDATE.equalsIgnoreCase(this.getPageCache().get(CURRENT_STATUS))) {
        statusControlDisplay(INSTORE);
      }
    } else {
      // 校验失败
      this.stopProcesser(INSTORE);

      // 用户主动终止校验，显示终止界面
      if (resultData != null && (boolean) resultData.getOrDefault("userHasTerminator", false)) {
        // The storing bar was stopped above. Terminated rows are total minus validated and errors
        // are validated minus successes, e.g. total 100, validated 60 and 50 successes give 40 and
        // 10.
        LOGGER.info("userHasTerminator_from_serialModel");
        statusControlDisplay(TERMINATOR);
        Label lbtotalcount1 = (Label) this.getControl("lbtotalcount1");
        lbtotalcount1.setText(String.valueOf(totalBillCount));
        Label lblterminatorcount = (Label) this.getControl("lblterminatorcount");

        int terminatorcount = totalBillCount - finishedValidateBillCount;
        lblterminatorcount.setText(String.valueOf(terminatorcount));

        int errorCount = finishedValidateBillCount - successedValidateBillCount;
        Label lblsuccesscount1 = (Label) this.getControl("lblsuccesscount1");
        lblsuccesscount1.setText(String.valueOf(successedValidateBillCount));

        Label lblfailcount1 = (Label) this.getControl("lblfailcount1");
        lblfailcount1.setText(String.valueOf(errorCount));

        // Checked in order: all rows terminated hides both panels, zero successes hides the
        // success panel, zero errors hides the failure panel; otherwise the layout stays as
        // TERMINATOR left it.
        if (totalBillCount.equals(terminatorcount)) {
          statusControlDisplay(NO_SUCCESS_AND_FAIL_BILL);
        } else if (successedValidateBillCount.equals(0)) {
          LOGGER.info("noSuccessAndFailBill_from_serialModel");
          statusControlDisplay(NO_SUCCESS_BILL);
        } else if (errorCount == 0) {
          LOGGER.info("nofailBill_from_serialModel");
          statusControlDisplay(NO_FAIL_BILL);
        }
        return;
      }

      // 校验失败，展示校验失败界面
      statusControlDisplay(VALIDATE_FAILED);

      // The failure count here is total minus successes, so rows never validated count as
      // failures, e.g. 100 rows with 90 successes show 10.
      Label lblfailcount3 = (Label) this.getControl("lblfailcount3");
      lblfailcount3.setText(String.valueOf(totalBillCount - successedValidateBillCount));
      Label lbtotalcount3 = (Label) this.getControl("lbtotalcount3");
      lbtotalcount3.setText(String.valueOf(totalBillCount));

      // 存在成功的
      if (successedValidateBillCount > 0) {
        // With at least one success its count is shown; otherwise validateNoSuccessBill hides the
        // success panel.
        Label lblsuccesscount3 =
            (Label) this.getControl("lblsuccesscount3");
        lblsuccesscount3.setText(String.valueOf(successedValidateBillCount));
      } else {
        statusControlDisplay("validateNoSuccessBill");
      }
      // 处理总耗时
      if (resultData != null) {
        // The elapsed time comes from the result's start and end millisecond strings, ignoring
        // milliseconds, as in displayResultData.
        Label lblresultstatics5411 = (Label) this.getControl("lblresultstatics5411");
        String costTimeStr =
            TaskInfoHelper.costTimeIgnoreMs(Long.parseLong((String) resultData.get("userEndTime")),
                Long.parseLong((String) resultData.get("userStartTime")));
        String remainingTime =
            String.format(ResManager.loadKDString("共耗时 %s", "HRImportStartPlugin_9",
                "hrmp-hies-import", new Object[] {}), costTimeStr);
        lblresultstatics5411.setText(remainingTime);
      }
    }
  }

  /**
   * Resets the chosen bar to 0 and starts it, which begins the onProgress ticks; any other type is
   * ignored. The literal key equals PROGRESSBARAP.
   */
  protected void startProcesser(String type) {
    if (INSTORE.equals(type)) {
      ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
      bar.setPercent(0);
      bar.start();
    } else if (VALIDATE.equals(type)) {
      ProgressBar bar = (ProgressBar) this.getView().getControl(PROGRESSBARAPVALI);
      bar.setPercent(0);
      bar.start();
    }
  }

  /**
   * Stops the chosen bar's ticks; FINISHED, TERMINATOR, the background move and validation results
   * all call it for one or both bars.
   */
  protected void stopProcesser(String type) {
    LOGGER.info("stopProcesser_type=" + type);
    if (INSTORE.equals(type)) {
      ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
      bar.stop();
    } else if (VALIDATE.equals(type)) {
      ProgressBar bar = (ProgressBar) this.getView().getControl(PROGRESSBARAPVALI);
      bar.stop();
    }
  }

  /**
   * Removes the local temp file recorded in "filelocalpath". Errors are logged and never thrown,
   * and a FileSystemException is logged only at info level.
   */
  protected void deleteLocalFile() {
    try {
      ImportFileUtil.deleteLocalTempFile((String) getModel().getValue("filelocalpath"));
    } catch (FileSystemException e) {
      // 文件无法删除时忽略
      LOGGER.info("file can't delete.");
    } catch (Throwable e) {
      LOGGER.error(e);
    }
  }

  /**
   * Allows the action when the caller passed no PermissionItemId. Otherwise it checks the current
   * user against the caller's app id, form id and permission item, and shows a denial message when
   * the check fails.
   */
  protected boolean validatePerm() {
    FormShowParameter parentP = getView().getFormShowParameter();
    String formId = (String) parentP.getCustomParam("formId");
    String permissionItemId = (String) parentP.getCustomParam("PermissionItemId");
    if (HRStringUtils.isEmpty(permissionItemId)) {
      return true;
    }

    // 校验权限
    boolean checkPermission = PermissionServiceHelper.checkPermission(
        RequestContext.get().getCurrUserId(), parentP.getAppId(), formId, permissionItemId);
    if (!checkPermission) {
      this.getView().showErrorNotification(
          ResManager.loadKDString("无导入权限，如需导入，请联系管理员。", "HRImportStartPlugin_10", "hrmp-hies-import", new Object[]{}));
      return false;
    }
    return true;
  }

  protected String getDownloadUrl(String surl) {
    // The file id, current form id and a fixed id string go to ExcelUtil, which builds the URL
    // given to view.download.
    return ExcelUtil.getDownloadUrl(surl, getFormId(), "4730fc9f000003ae");
  }

  /**
   * 用户主题字体大小为16px时，调整 flestate 面板的高度。
   * @param recovery 为true时设为235px，否则设为255px
   */
  protected void adaptBigFontSize(boolean recovery) {
    // Reads the current user's theme; missing "content" or "theme" returns silently and leaves the
    // panel height unchanged.
    Map<String, Object> userThemeNumAndVerNew = UserServiceHelper.getUserThemeNumAndVerNew(RequestContext.get().getCurrUserId());
    JSONObject json = (JSONObject) userThemeNumAndVerNew.get("content");
    if (json == null) {
      return;
    }
    JSONObject json2 = (JSONObject) json.get("theme");
    if (json2 == null) {
      return;
    }
    // Only the exact value "16px" triggers the change; any other font size leaves flestate's
    // metadata as defined.
    String fontSize = json2.getString("--kd-cq-font-size");
    if ("16px".equals(fontSize)) {
      Map<String, Object> map = new HashMap<>();
      Map<String, Object> map1 = new HashMap<>();
      // The height is keyed by the current language under "h", so the update applies to that
      // language's metadata.
      map1.put(RequestContext.get().getLang().toString(), recovery ? "235px" : "255px");
      map.put("h", map1);
      this.getView().updateControlMetadata("flestate", map);
    }
  }

}

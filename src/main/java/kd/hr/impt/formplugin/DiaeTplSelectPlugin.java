/*
 * Lets a user pick an import template for the entity named by the custom parameter "formId" and
 * download it. The template list is filtered by that entity, the chosen import type, the common
 * template conditions and the current user's template scope. Only the import-type radio buttons
 * that have matching templates are shown. The page cache carries the chosen import type and an
 * "isShowFullTpl" flag between setFilter, getDefaultSelected and the custom data provider, which
 * adds a full-template row when nothing matches. Both OK paths, direct and through the
 * field-condition dialog and its close callback, end in doDownloadTpl. That method either
 * downloads a generated preview at once or opens a progress form that runs a download task.
 */
package kd.hr.impt.formplugin;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hies.business.TemplateApplyScopeServiceHelper;
import kd.hr.hies.business.TemplateServiceHelper;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.TemplateEntityFieldUtil;
import kd.hr.impt.business.task.TplDownLoadTask;
import kd.hr.impt.business.templateConf.TemplateConfService;
import kd.hr.impt.common.plugin.BeforeShowFieldConditionPageEventArgs;
import kd.hr.impt.mservice.api.ITemplateService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 导入模板选择界面插件
 */
@ExcludeFromJacocoGeneratedReport
public class DiaeTplSelectPlugin extends HRDataBaseList {
    private static final Log log = LogFactory.getLog(DiaeTplSelectPlugin.class);

    /**
     * Key of the import-type radio field, used as the model property, the page-cache key and the
     * field name in template queries.
     */
    protected static final String IMPORT_TYPE_KEY = "importtype";

    /**
     * These values are both the radio options and the importtype values stored on template
     * records.
     */
    protected static final String IMPORT_TYPE_NEW = "new";
    protected static final String IMPORT_TYPE_UPDATE = "update";
    protected static final String IMPORT_TYPE_UPDATEANDNEW = "updateandnew";
    protected static final String IMPORT_TYPE_DELETE = "delete";

    /**
     * Row count of the list, read once in packageData, where 0 means not read yet. When it is 1,
     * every packaged cell selects that single row.
     */
    protected int billDataCount;

    /**
     * Set by the custom data provider when it adds the full-template row. packageData treats a
     * non-null value as one row being present even if the list model counts none.
     */
    protected Object fullTplPkid;// 全量模板id

    /**
     * Only the key set is read, by processImportType, as the starting set of hidden types. The
     * button keys are written out again where visibility is set.
     */
    protected static Map<String, String> typeAndButtonMap = new HashMap<String, String>() {
        {
            put(IMPORT_TYPE_NEW, "radadd");
            put(IMPORT_TYPE_UPDATE, "radupdate");
            put(IMPORT_TYPE_UPDATEANDNEW, "radupandadd");
            put(IMPORT_TYPE_DELETE, "raddelete");
        }
    };

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on both OK buttons and on the import-type radio all reach click, so all of them
        // pass through its permission check.
        addClickListeners(new String[]{"btnok", "btnokcondi", "importtype"});
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object formId = getView().getFormShowParameter().getCustomParam("formId");
        BillList billList = this.getView().getControl("billlistap");
        // Starts from the list control's current query filters and adds the list filters from the
        // show parameter. The result decides which import types have any template, whatever type
        // is selected.
        List<QFilter> list = (List)billList.getQueryFilterParameter().getQFilters();

        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        list.addAll(listShowParameter.getListFilterParameter().getQFilters());

        // 当前用户可用模板的过滤条件
        QFilter currentUserRightTpt = TemplateApplyScopeServiceHelper.getCurrentUserTemplate();

        // Limits the query to templates of the target entity. The same filter object is reused in
        // the fallback query below.
        QFilter filter = new QFilter("entity.id", "=", formId);
        list.add(filter);
        list.addAll(getCommonQfilter());

        if(currentUserRightTpt != null)
            list.add(currentUserRightTpt);

        HRBaseServiceHelper tplHelper = new HRBaseServiceHelper("hies_diaetplseleenti");

        log.info("afterBindData,QFilters_list:{}", list);
        // Queries hies_diaetplseleenti only for id, number and importtype, because only the
        // importtype of each row is used afterwards.
        DynamicObject[] tplSeArray = tplHelper.query("id,number,importtype",
                list.toArray(new QFilter[list.size()]));

        // The fallback keeps the entity and list-control filters but drops the common conditions
        // and the user scope, and asks only for source "full". An entity with just a full template
        // therefore still shows the buttons of that template's import types.
        if (tplSeArray == null || tplSeArray.length == 0) {
            // 未查询到模板时，按全量模板再查询一次
            List<QFilter> list2 = new ArrayList(10);
            list2.add(filter);
            list2.addAll(billList.getQueryFilterParameter().getQFilters());
            list2.add(new QFilter("source", "in", Collections.singletonList("full")));
            log.info("afterBindData,QFilters_list2:{}", list2);
            tplSeArray = tplHelper.query("id,number,importtype",
                    list2.toArray(new QFilter[list2.size()]));
        }

        processImportType(tplSeArray);

    }

    /**
     * 默认筛选条件importType以及控制导入类型等按钮显示隐藏的逻辑
     *
     * @param tplSeArray
     */
    protected void processImportType(DynamicObject[] tplSeArray) {
        // hiddenTypes starts with all four types, and each type carried by any template is removed
        // from it. firstDisplayType keeps the type of the first row in query order. Example: rows
        // [update, new, update] give showUpdate and showNew true, hiddenTypes {updateandnew,
        // delete} and firstDisplayType "update".
        String firstDisplayType = "";
        Set<String> hiddenTypes = new HashSet<>();
        hiddenTypes.addAll(typeAndButtonMap.keySet());
        boolean showNew = false;
        boolean showUpdate = false;
        boolean showNewAndUpd = false;
        boolean showDelete = false;
        // With an empty array all four buttons end up hidden and the current selection is left as
        // it is, because firstDisplayType stays empty.
        for (final DynamicObject tplSe : tplSeArray) {
            switch (tplSe.getString(IMPORT_TYPE_KEY)) {
                case IMPORT_TYPE_NEW:
                    showNew = true;
                    hiddenTypes.remove(IMPORT_TYPE_NEW);
                    if (HRStringUtils.isEmpty(firstDisplayType)) {
                        firstDisplayType = IMPORT_TYPE_NEW;
                    }
                    break;
                case IMPORT_TYPE_UPDATE:
                    showUpdate = true;
                    hiddenTypes.remove(IMPORT_TYPE_UPDATE);
                    if (HRStringUtils.isEmpty(firstDisplayType)) {
                        firstDisplayType = IMPORT_TYPE_UPDATE;
                    }
                    break;
                case IMPORT_TYPE_UPDATEANDNEW:
                    showNewAndUpd = true;
                    hiddenTypes.remove(IMPORT_TYPE_UPDATEANDNEW);
                    if (HRStringUtils.isEmpty(firstDisplayType)) {
                        firstDisplayType = IMPORT_TYPE_UPDATEANDNEW;
                    }
                    break;
                case IMPORT_TYPE_DELETE:
                    showDelete = true;
                    hiddenTypes.remove(IMPORT_TYPE_DELETE);
                    if (HRStringUtils.isEmpty(firstDisplayType)) {
                        firstDisplayType = IMPORT_TYPE_DELETE;
                    }
                    break;

                default:
                    break;
            }
        }

        log.info("query_template hies_diaetplseleenti size:{},radadd:{},radupdate:{},radupandadd:{},raddelete:{}",
                tplSeArray.length, showNew, showUpdate, showNewAndUpd, showDelete);
        // 更新修改按钮显示隐藏
        getView().setVisible(showNew, new String[]{"radadd"});
        getView().setVisible(showUpdate, new String[]{"radupdate"});
        getView().setVisible(showNewAndUpd, new String[]{"radupandadd"});
        getView().setVisible(showDelete, new String[]{"raddelete"});

        // importType需要选中的隐藏则重新默认选中一个受权限控制的显式按钮
        Object importtype = getModel().getValue(IMPORT_TYPE_KEY);
        // The selection is moved only if it points at a hidden button and some button is visible.
        // Example: the model holds "updateandnew", which is hidden, and firstDisplayType is
        // "update", so "update" is set.
        if (hiddenTypes.contains(importtype) && HRStringUtils.isNotEmpty(firstDisplayType) && !importtype.equals(firstDisplayType)) {
            getModel().setValue(IMPORT_TYPE_KEY, firstDisplayType);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList list = getControl("billlistap");
        // The condition button starts hidden. updateBtnOkCondiVisible shows it once a selected
        // template has HR person fields.
        getView().setVisible(Boolean.FALSE, new String[]{"btnokcondi"});
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columns = args.getListColumns();
        List<IListColumn> deletes = new LinkedList<>();
        for (IListColumn iListColumn : columns) {
            // These three columns are hidden with setVisible(0) and stay in the column list.
            if ("entitytype".equals(iListColumn.getListFieldKey()) ||
                    "enable".equals(iListColumn.getListFieldKey()) ||
                    "tplgenmode".equals(iListColumn.getListFieldKey())) {
                iListColumn.setVisible(0);
            }
        }
        deletes.forEach(co -> columns.remove(co));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The permission check runs before the key is read, so a user without permission gets the
        // error on every registered click, including the radio.
        FormShowParameter parentP = this.getView().getFormShowParameter();
        String formId = (String)parentP.getCustomParam("formId");

        // 权限校验
        boolean checkPermission =
                PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), parentP.getAppId(), formId,
                        "4730fc9f000003ae");
        if (!checkPermission) {
            getView().showErrorNotification(ResManager.loadKDString("无导入权限，如需导入，请联系管理员。", "HRImportStartPlugin_10",
                    "hrmp-hies-import", new Object[0]));
            return;
        }

        // btnokcondi opens the field-condition dialog first. btnok downloads straight away without
        // a person selection.
        String key = ((Control) evt.getSource()).getKey();
        if ("btnokcondi".equals(key)) {
            openTplFieldSelectPage();
            return;
        }
        else if ("btnok".equals(key)) {

            FormShowParameter paramter = this.getView().getFormShowParameter();
            IListView listView = (IListView) this.getView();
            ListSelectedRowCollection listSelectedData = listView.getSelectedRows();

            // Without a selected row nothing is downloaded. A tip asks the user to choose a
            // template.
            if (listSelectedData.isEmpty()) {
                getView().showTipNotification(
                        ResManager.loadKDString("请先选择模板。", "DiaeTplSelectPlugin_1", "hrmp-hies-import", new Object[0]));
                return;
            }

            // Only the first selected row is used, even when several are selected.
            doDownloadTpl(listSelectedData.get(0).getPrimaryKeyValue(), null);
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        BillList billList = (BillList)getView().getControl("billlistap");
        // packageData runs once per packaged cell, so the count is read only while it is still 0.
        // Example: the list model reports 0 rows but the full template was added, so fullTplPkid
        // is set and the count becomes 1. The added row is then selected automatically.
        if(this.billDataCount == 0) {
            this.billDataCount = billList.getListModel().getBillDataCount();
            if (this.billDataCount == 0 && fullTplPkid != null ) {
                // 当前模板列表没有全量模板时
                this.billDataCount = 1;
            }
        }

        // With a single row, the row is selected again for each cell and the condition button
        // visibility is worked out again from it.
        if(this.billDataCount == 1) {
            ListSelectedRowCollection collection = new ListSelectedRowCollection();
            collection.add(new ListSelectedRow(e.getRowData().getPkValue()));
            billList.putSelectedRows(collection);
            updateBtnOkCondiVisible();
        }

        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        String fieldKey = columnDesc.getFieldKey();
        // For the operation column, all operation items are hidden when the template configuration
        // has no file in attachmentpanelap. The attachment download action then appears only for
        // templates that have a file.
        if(fieldKey.equalsIgnoreCase("listoperationcolumnap")) {
            Object pkValue = e.getRowData().getPkValue();
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("hies_diaetplconf", pkValue, "attachmentpanelap");
            if(CollectionUtils.isEmpty(attachments)) {
                List<OperationColItem> operationColItems = (List<OperationColItem>)e.getFormatValue();
                for (OperationColItem item  : operationColItems) {
                    item.setVisible(false);
                }
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        // Downloads the first attachment of the first selected row under a renamed copy. If
        // renaming throws IOException, the original URL is downloaded instead. Without attachments
        // nothing happens.
        if("donothing_downattach".equals(formOperate.getOperateKey())) {
            // 附件下载
            long pkId = (long)args.getListSelectedData().get(0).getPrimaryKeyValue();
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("hies_diaetplconf", pkId, "attachmentpanelap");
            if (CollectionUtils.isNotEmpty(attachments)) {
                try {
                    String renamedUrl = ImportFileUtil.downloadRenameFile((String)attachments.get(0).get("url"), (String)attachments.get(0).get("name"));
                    getView().download(renamedUrl);
                } catch (IOException e) {
                    log.error(e);
                    getView().download((String)attachments.get(0).get("url"));
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
    }

    /**
     * Runs when the list builds its query. The import type is read from the page cache, which
     * propertyChanged writes. On the first load the cache is empty, so a default is computed and
     * pushed into the model and view.
     */
    public void setFilter(SetFilterEvent e) {
        // 按实体、导入类型及公共条件过滤模板列表
        Object formId = getView().getFormShowParameter().getCustomParam("formId");
        List<QFilter> list = new LinkedList();
        list.addAll(e.getQFilters());
        QFilter filter = new QFilter("entity.id", "=", formId);
        list.add(filter);
        String importtype = (String)getPageCache().get(IMPORT_TYPE_KEY);
        if (StringUtils.isEmpty(importtype) ) {
            // hasExtQfilter is true when the incoming event already carried filters. It decides
            // whether an empty result may fall back to the full template.
            importtype = getDefaultSelected(list, !ObjectUtils.isEmpty(e.getQFilters()));
            getModel().setValue(IMPORT_TYPE_KEY,importtype);
            getView().updateView(IMPORT_TYPE_KEY);
        }
        // The type filter is always added, so the list only ever shows templates of one import
        // type, newest number first.
        list.add(new QFilter(IMPORT_TYPE_KEY, "=", importtype));
        list.addAll(getCommonQfilter());

        // 当前用户可用模板的过滤条件
        QFilter currentUserRightTpt = TemplateApplyScopeServiceHelper.getCurrentUserTemplate();
        if(currentUserRightTpt!=null) {
            list.add(currentUserRightTpt);
        }

        e.setCustomQFilters(list);
        e.setOrderBy("number desc");
        log.info("setFilter CustomQFilters:{},QFilters:{}", list, e.getQFilters());
    }

    /**
     * 获取导入类型默认选中值
     *
     * @param qFilterList
     * @param hasExtQfilter
     * @return
     */
    protected String getDefaultSelected(final List<QFilter> qFilterList, boolean hasExtQfilter) {
        // A "defaultDisplayType" custom parameter overrides everything and skips the query.
        Object defaultDisplayType = getView().getFormShowParameter().getCustomParam("defaultDisplayType");
        if (!ObjectUtils.isEmpty(defaultDisplayType)) {
            return (String)defaultDisplayType;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hies_diaetplconf");
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(qFilterList.size() + 3);
        qFilters.addAll(qFilterList);
        // Delete templates are left out, so delete is never chosen as the default from data.
        qFilters.add(new QFilter(IMPORT_TYPE_KEY, "!=", IMPORT_TYPE_DELETE));
        qFilters.addAll(getCommonQfilter());
        log.info("getDefaultSelected,QFilters:{}", qFilters);
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("id,importtype",
                qFilters.toArray(new QFilter[qFilters.size()]));

        // No non-delete template and no outside filters: the full-template flag is set and
        // "updateandnew" is returned. The data provider can then add the full-template row to the
        // empty list.
        if (CollectionUtils.isEmpty(dynamicObjects) && !hasExtQfilter) {
            getPageCache().put("isShowFullTpl", "true");
            return IMPORT_TYPE_UPDATEANDNEW;
        }
        // Rows with an empty importtype are dropped before grouping. groupingBy builds a hash map,
        // so with several types the returned one follows the map's key order, not the query order.
        Map<String, List<DynamicObject>> listMap = dynamicObjects.stream()
                .filter(item -> StringUtils.isNotEmpty(item.getString(IMPORT_TYPE_KEY)))
                .collect(Collectors.groupingBy(item -> item.getString(IMPORT_TYPE_KEY), Collectors.toList()));
        if (listMap != null && listMap.size() > 0) {
            Optional<String> first = listMap.keySet().stream().findFirst();
            return first.get();
        }
        // Reached when every row has an empty type, or when no row matched but outside filters
        // were present.
        return IMPORT_TYPE_NEW;
    }

    /**
     * 监听propertychanage事件
     * @param e
     */
    public void propertyChanged(PropertyChangedArgs e) {
        // A new import type is cached for setFilter. The selection is cleared and the list
        // refreshed under the new type filter. The condition button is hidden again because no
        // template is selected.
        if(IMPORT_TYPE_KEY.equals(e.getProperty().getName())) {
            getPageCache().put(IMPORT_TYPE_KEY, (String)this.getModel().getValue(IMPORT_TYPE_KEY));
            BillList billList = getView().getControl("billlistap");
            billList.getSelectedRows().clear();
            billList.refresh();
            getView().setVisible(Boolean.FALSE, new String[]{"btnokcondi"});
        }
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs evt) {
        IFormView view = this.getView();
        FormShowParameter showParameter = view.getFormShowParameter();
        // Wraps the default provider and changes only an empty page. The full-template row is
        // added only when the selected type is "updateandnew", the page cache flag is "true" and
        // the entity id is present.
        evt.setListDataProvider(new ListDataProvider() {

            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                if (data.isEmpty()) {
                    String formId = (String) showParameter.getCustomParam("formId");
                    if (StringUtils.isNotBlank(formId)) {
                        String importtype = (String) view.getModel().getValue(IMPORT_TYPE_KEY);
                        // 如果是全量模板、且当前界面选中仅为“新增或更新”，此时返回全量模板
                        String isShowFullTpl = view.getPageCache().get("isShowFullTpl");
                        if (IMPORT_TYPE_UPDATEANDNEW.equalsIgnoreCase(importtype) && "true".equals(isShowFullTpl)) {
                            String uniqueVal = (String) showParameter.getCustomParam("mainentityuniqueval");
                            DynamicObject fullTemplate = TemplateServiceHelper.getOrgenFullTemplate(formId, uniqueVal, "IMPT");
                            if (Objects.nonNull(fullTemplate)) {
                                // The added row copies the full template, then gets a localized
                                // name, the entity id as its number and the template's primary key
                                // as its id. That key is stored in fullTplPkid so packageData
                                // counts the row.
                                DynamicObject obj = data.addNew();
                                HRDynamicObjectUtils.copy(fullTemplate, obj);
                                obj.set("name", ResManager.loadKDString("全量模板", "DiaeTplSelectPlugin_0", "hrmp-hies-import", new Object[0]));
                                obj.set("number", formId);
                                obj.set("id", fullTemplate.getPkValue());
                                fullTplPkid = fullTemplate.getPkValue();
                            }
                        }
                    }
                }
                return data;
            }

        });
    }

    public void listRowClick(ListRowClickEvent evt) {
        updateBtnOkCondiVisible();
    }

    /**
     * The button shows only when the first selected template has a non-empty HR person field map.
     * Without a selection it is hidden.
     */
    private void updateBtnOkCondiVisible() {
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        boolean visible = false;
        if (selectedRows != null && selectedRows.size() > 0) {
            Object pkid = selectedRows.get(0).getPrimaryKeyValue();
            Map<String, String> personFieldMap = TemplateConfService.getHRPersonFieldMap(pkid);
            visible = (null != personFieldMap && !personFieldMap.isEmpty());
        }
        this.getView().setVisible(visible, new String[]{"btnokcondi"});
    }

    /**
     * 公共过滤条件
     * @return
     */
    protected List<QFilter> getCommonQfilter() {

        // Common conditions: import templates (IMPT) whose source is normal, external or empty,
        // and that are enabled. Full templates are left out here and reached only through the
        // afterBindData fallback and the data provider.
        List<QFilter> list = new LinkedList<>();
        list.add(new QFilter("tmpltype", "=", "IMPT"));
        list.add(new QFilter("source", "in", Arrays.asList("normal", "external", "")));
        list.add(HRQFilterHelper.buildEnable());
        return list;
    }

    private void openTplFieldSelectPage() {

        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择模板。", "DiaeTplSelectPlugin_1", "hrmp-hies-import", new Object[0]));
            return;
        }

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The default dialog form may be replaced by the remote beforeShowFieldConditionPageEvent
        // call. If that call fails the default form is kept.
        String formId = "hies_tplfieldselect";
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(6);
        params.put("formId", formId);
        params.put("entityId", showParameter.getCustomParam("formId"));
        params.put("extParam", showParameter.getCustomParam("extParam"));
        params.put("importPlugin", showParameter.getCustomParam("importPlugin"));

        String routeAppId = MethodUtil.getRouteAppId(this.getView().getFormShowParameter().getServiceAppId());
        Result result = (Result) DispatchServiceHelper.invokeService(
                "kd.hr.impt.servicehelper", routeAppId, ITemplateService.class.getSimpleName(),
                "beforeShowFieldConditionPageEvent", new Object[] {params});
        if (result.isSuccess()) {
            BeforeShowFieldConditionPageEventArgs args = (BeforeShowFieldConditionPageEventArgs) result.getData();
            formId = args.getFormId();
        }

        Object tplPkid = selectedRows.get(0).getPrimaryKeyValue();
        // 弹出模板字段选择界面。
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("tplId", tplPkid);
        parameter.setCustomParam("importPlugin", this.getView().getFormShowParameter().getCustomParam("importPlugin"));
        parameter.setCustomParam("extParam", this.getView().getFormShowParameter().getCustomParam("extParam"));
        parameter.setCustomParam("formId", this.getView().getFormShowParameter().getCustomParam("formId"));
        parameter.setCustomParam("appId", this.getView().getFormShowParameter().getCustomParam("appId"));
        parameter.setCustomParam("ServiceAppId", this.getView().getFormShowParameter().getCustomParam("ServiceAppId"));
        // The callback action id is always "hies_tplfieldselect", even when a different form was
        // opened, because closedCallBack matches on this id.
        parameter.setCloseCallBack(new CloseCallBack(this, "hies_tplfieldselect"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();

        if (!"hies_tplfieldselect".equals(actionId)) {
            return;
        }

        Object returnData = e.getReturnData();
        Map<String, Object> resultMap = (Map<String, Object>) returnData;
        // Only a close with action "btnok" leads to a download. The returned person selection is
        // passed on with the first selected template, which the modal dialog left selected.
        if (returnData != null && "btnok".equals(resultMap.get("action"))) {
            Map<String, Map<String, Set<Object>>> selectedPersonMap = (Map<String, Map<String, Set<Object>>>) resultMap.get("selectedPersonMap");
            IListView listView = (IListView) getView();
            ListSelectedRowCollection listSelectedData = listView.getSelectedRows();
            Object tplPkid = listSelectedData.get(0).getPrimaryKeyValue();
            doDownloadTpl(tplPkid, selectedPersonMap);
            return;
        }
    }

    private void doDownloadTpl(Object tplPkid, Map<String, Map<String, Set<Object>>> selectedPersonMap) {

        // A null key means nothing to download, so the method returns quietly.
        if (tplPkid == null) {
            return;
        }

        DynamicObject tpl = TemplateConfService.load(tplPkid);
        Map<String, Integer> f7CountByTpl = TemplateEntityFieldUtil.computeF7CountByTpl(tpl);
        int maxCount = MCConfigConstant.getMaxF7CountForTplDownload();

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String formId = (String)showParameter.getCustomParam("formId");
        String routeAppId = showParameter.getAppId();
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(6);
        map.put("formId", formId);
        map.put("selectedPersonMap", selectedPersonMap);
        map.put("importPlugin", showParameter.getCustomParam("importPlugin"));
        map.put("extParam", showParameter.getCustomParam("extParam"));
        map.put("appId", showParameter.getCustomParam("appId"));
        // A preview is generated at once only when the total F7 count is within the configured
        // maximum and at most one F7 is a query F7. Example: with a maximum of 10, allF7 8 and
        // queryF7 1 go straight to the preview, while queryF7 2 goes to the progress form.
        if (f7CountByTpl.get("allF7") <= maxCount && f7CountByTpl.get("queryF7") <= 1) {
            Result result = (Result) DispatchServiceHelper.invokeService(
                    "kd.hr.impt.servicehelper", routeAppId, ITemplateService.class.getSimpleName(), "genPreView",
                    new Object[]{tpl, map});
            if (result.isSuccess()) {
                // On success the result data is the download URL. The selection page closes after
                // the download starts.
                getView().download((String) result.getData());
                this.getView().close();
            } else {
                getView().showErrorNotification(result.getMsg());
            }
        } else {
            // The progress path sends the whole parameter map as JSON, with the serialized
            // template and the route app id added. TplDownLoadTask then has what it needs to build
            // the file outside this request.
            map.put("routeAppId",routeAppId);
            map.put("dataEntity",DataEntitySerializer.serializerToString(tpl));
            FormShowParameter progressParameter = new FormShowParameter();
            progressParameter.setFormId("hies_tpldownprogress");
            progressParameter.getOpenStyle().setShowType(ShowType.Modal);
            progressParameter.setCustomParam("taskParam", JSONObject.toJSONString(map));
            progressParameter.setCustomParam("taskClass", TplDownLoadTask.class.getName());
            getView().showForm(progressParameter);
        }
    }
}

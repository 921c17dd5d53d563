/*
 * Hosts a tabbed field style editor. On new data it turns each entity in the entityFieldMap
 * parameter into a tab and opens the hies_tplfieldstyle form inside it, passing that entity's
 * fields, template type, styles and merge settings. On confirm it walks the same entities, finds
 * each embedded tab's page through the shared field style cache, and reads the style, field order
 * and merge setting that page holds. The three results are keyed by tab page key and returned to
 * the opener together. The lookup relies on each tab's page id being stored in that cache under
 * the root page id joined with the tab page key.
 */
package kd.hr.impt.formplugin.fieldstyle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.business.FieldStyleServiceHelper;

@ExcludeFromJacocoGeneratedReport
public final class FieldStyleFormPlugin extends AbstractFormPlugin implements ClickListener {
    private static final Log LOGGER = LogFactory.getLog(FieldStyleFormPlugin.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        final String operationKey = ((Button) evt.getSource()).getOperationKey();
        if (operationKey != null && operationKey.equals("btnok")) {
            final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // Keys of entityFieldMap are JSON objects carrying tabPageKey and tabPageName; the
            // values hold the entity's fields and are not read on confirm.
            JSONObject fields = (JSONObject) JSON.parse(customParams.get("entityFieldMap").toString());
            JSONObject returnData=new JSONObject();
            JSONObject fieldStyle=new JSONObject();
            JSONObject fieldOrder=new JSONObject();
            JSONObject fieldMerge=new JSONObject();
            if (fields != null) {
                Iterator iterator = fields.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    String tabPageKey = ((JSONObject) entry.getKey()).getString("tabPageKey");
                    // Page ids are looked up by the root page id plus the tab page key, for
                    // example root page r1 and key k1 give the cache key r1k1.
                    String pageId = (String) FieldStyleCacheHelper.getLocalCache().get(getView().getFormShowParameter().getRootPageId() + tabPageKey);
                    LOGGER.debug("FieldStyleFormPlugin.returnDataToParent(),pageId:{}",pageId);
                    FormView tabView = (FormView) SessionManager.getCurrent().getViewNoPlugin(pageId);
                    // Only tabs whose view is a report view contribute; any other view leaves that
                    // tab out of all three results.
                    if (tabView instanceof ReportView) {
                        LOGGER.debug("FieldStyleFormPlugin.returnDataToParent(),customParams:{}",tabView.getPageCache().get("customParams"));
                        fieldStyle.put(tabPageKey, JSONObject.parseObject(tabView.getPageCache().get(tabPageKey)));
                        String fieldOrderString = tabView.getPageCache().get(tabPageKey + "#order");
                        LOGGER.debug("FieldStyleFormPlugin.returnDataToParent(),tabPageKey:{},fieldOrderString:{}",tabPageKey,fieldOrderString);
                        // Without an order saved under the key plus #order, the order falls back
                        // to the stored fields worked out from the tab's own fields parameter,
                        // serialized to a JSON string so both branches store text.
                        if (HRStringUtils.isBlank(fieldOrderString)) {
                            fieldOrder.put(tabPageKey, JSONObject.toJSONString(FieldStyleServiceHelper.getStoredFields((JSONObject) tabView.getFormShowParameter().getCustomParams().get("fields"))));
                        } else {
                            fieldOrder.put(tabPageKey, fieldOrderString);
                        }
                        Object merge=((ReportView)tabView).getQueryParam().getCustomParam().get("fieldmerge");
                        // A JSON object merge setting is stored as its string form; anything else,
                        // including null, is stored as it stands.
                        if(merge instanceof JSONObject){
                            fieldMerge.put(tabPageKey,merge.toString());
                        }else {
                            fieldMerge.put(tabPageKey,merge);
                        }
                    }
                }
            }
            returnData.put("fieldstyle",fieldStyle);
            returnData.put("fieldorder",fieldOrder);
            returnData.put("fieldmerge",fieldMerge);
            LOGGER.info("FieldStyleFormPlugin.returnDataToParent(),returnData:{}",returnData);
            //回调
            getView().returnDataToParent(returnData);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        LOGGER.info("FieldStyleFormPlugin.afterCreateNewData(),customParams:{}",customParams);
        // Parsing into a LinkedHashMap keeps the entities in the order they were given, which sets
        // the tab order.
        Map<String, Object> fields = (Map<String, Object>) JSONObject.parseObject(customParams.get("entityFieldMap").toString(), LinkedHashMap.class);
        if (fields != null) {
            Container container = this.getView().getControl("tabap");
            for (Map.Entry<String, Object> stringObjectEntry : fields.entrySet()) {
                Map.Entry entry =  stringObjectEntry;
                // 实例化单据体标签页
                String tabPageKey = ((JSONObject) entry.getKey()).getString("tabPageKey");
                String tabPageName = ((JSONObject) entry.getKey()).getString("tabPageName");
                TabPageAp tabPageAp = new TabPageAp();
                // Tab id and key use the tab_ prefix, and the same name is later the target key of
                // the embedded form, so both must stay in step.
                tabPageAp.setId("tab_"+tabPageKey);
                tabPageAp.setKey("tab_"+tabPageKey);
                tabPageAp.setName(new LocaleString(tabPageName));
                container.addControls(Collections.singletonList(tabPageAp.createControl()));
                //因为与当前表单的customParams是浅拷贝关系，for循环中会覆盖上一个实体属性
                final Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
                param.put("formId", "hies_tplfieldstyle");
                // 设置实体
                param.put("entityNumber", tabPageKey);
                param.put("entityName", tabPageName);
                //当前实体字段
                param.put("fields", entry.getValue());
                param.put("tmpltype", customParams.get("tmpltype"));
                //当前实体样式
                param.put("fieldstyle", customParams.get("fieldstyle"));

                // The merge parameter is a JSON object keyed by tab page key; only this tab's
                // entry is passed down, and only when the parameter is present and not blank.
                if(customParams.get("fieldmerge")!=null&&HRStringUtils.isNotBlank(customParams.get("fieldmerge").toString())){
                    param.put("fieldmerge", JSONObject.parseObject(customParams.get("fieldmerge").toString()).getString(tabPageKey));
                }
                final FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
                // Showing in the container whose key is tab_ plus the tab page key embeds the form
                // in the tab page just added.
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey("tab_"+tabPageKey);
                // Each embedded form is opened with the report concurrency query and export limit
                // parameters set to the string false.
                showParameter.setCustomParam("bos_reportConcurrencyQueryLimit", "false");
                showParameter.setCustomParam("bos_reportConcurrencyExportLimit", "false");
                this.getView().showForm(showParameter);
            }
        }
    }
}

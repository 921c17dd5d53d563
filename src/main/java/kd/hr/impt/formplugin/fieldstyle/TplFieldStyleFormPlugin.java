/*
 * Backs the field style page of one entity (hies_tplfieldstyle) that FieldStyleFormPlugin embeds in
 * a tab per entity. On new data it registers its page id in the field style cache under the root
 * page id joined with its entity, so the editor finds the page on confirm, and starts what the
 * editor reads there: the styles of the entity's fields, taken from the fieldstyle parameter (keyed
 * by entity) and kept as JSON in the page cache under the entity, and the merge groups, taken from
 * the fieldmerge parameter and kept in the report query parameter fieldmerge. The user picks fields
 * (selectedfields, keys separated by commas): btncolor opens the colour palette and gives each
 * picked field the colour it returns, btngroup opens the group naming dialog and keeps the returned
 * name with the picked fields. A dialog closed without a choice returns nothing and changes nothing.
 */
package kd.hr.impt.formplugin.fieldstyle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.report.ReportView;
import kd.hr.hbp.common.util.HRStringUtils;

public final class TplFieldStyleFormPlugin extends AbstractFormPlugin implements ClickListener {

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(new String[]{"btncolor", "btngroup"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String entity = (String) showParameter.getCustomParam("entityNumber");
        FieldStyleCacheHelper.getLocalCache().put(showParameter.getRootPageId() + entity, this.getView().getPageId());
        Object fieldStyle = showParameter.getCustomParam("fieldstyle");
        JSONObject styles = fieldStyle == null ? null : JSON.parseObject(fieldStyle.toString()).getJSONObject(entity);
        this.getPageCache().put(entity, styles == null ? "{}" : styles.toJSONString());
        Object fieldMerge = showParameter.getCustomParam("fieldmerge");
        if (fieldMerge != null) {
            getQueryCustomParam().put("fieldmerge", JSON.parseObject(fieldMerge.toString()));
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        String fields = (String) this.getModel().getValue("selectedfields");
        if (HRStringUtils.isBlank(fields)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择字段。", "TplFieldStyleFormPlugin_0",
                "hrmp-hies-import"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if ("btncolor".equals(key)) {
            parameter.setFormId("hies_colorpalette");
        } else {
            parameter.setFormId("hies_fieldgroupname");
            parameter.setCustomParam("mergeFields", fields);
        }
        parameter.setCloseCallBack(new CloseCallBack(this, key));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        Map<?, ?> returnData = (Map<?, ?>) evt.getReturnData();
        if (returnData == null) {
            return;
        }
        if ("btncolor".equals(evt.getActionId())) {
            String entity = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
            JSONObject styles = JSON.parseObject(this.getPageCache().get(entity));
            for (String field : ((String) this.getModel().getValue("selectedfields")).split(",")) {
                styles.put(field.trim(), returnData);
            }
            this.getPageCache().put(entity, styles.toJSONString());
        } else {
            Object merge = getQueryCustomParam().get("fieldmerge");
            JSONObject groups = merge instanceof JSONObject ? (JSONObject) merge : new JSONObject(true);
            groups.put((String) returnData.get("data"), Arrays.asList(((String) returnData.get("mergeFields")).split(",")));
            getQueryCustomParam().put("fieldmerge", groups);
        }
    }

    private Map<String, Object> getQueryCustomParam() {
        return ((ReportView) this.getView()).getQueryParam().getCustomParam();
    }
}

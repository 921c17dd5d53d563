/*
 * Fired before the template list opens from the start page. Plug-ins may change the list form,
 * the bill form, the default import type shown and add list filters. Filters travel back to the
 * page as serialized strings (qFilterListStr) and are rebuilt there.
 */
package kd.hr.impt.common.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

/**
 * 打开模板选择列表前事件参数
 */
@SdkPublic(scriptName = "打开模板选择列表前事件参数")
public class BeforeShowTemplateSelectListEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 3025216913071926853L;

    private String formId;

    private String billFormId;

    private String defaultDisplayType;

    private transient List<QFilter> qFilterList = new ArrayList<>();

    private List<String> qFilterListStr;

    public BeforeShowTemplateSelectListEventArgs(String extParams) {
        super(extParams);
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getDefaultDisplayType() {
        return defaultDisplayType;
    }

    public void setDefaultDisplayType(String defaultDisplayType) {
        this.defaultDisplayType = defaultDisplayType;
    }

    public List<QFilter> getqFilterList() {
        return qFilterList;
    }

    public void setqFilterList(List<QFilter> qFilterList) {
        this.qFilterList = qFilterList;
    }

    public List<String> getqFilterListStr() {
        return qFilterListStr;
    }

    public void setqFilterListStr(List<String> qFilterListStr) {
        this.qFilterListStr = qFilterListStr;
    }
}

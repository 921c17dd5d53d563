/*
 * Fired when the import start page loads. Plug-ins may change the form id, hide the choice between
 * serial and concurrent import (the whole view or one item), choose the default mode and allow
 * partial instore in serial mode. The page reads the values back after the event.
 */
package kd.hr.impt.common.plugin;

import kd.sdk.annotation.SdkPublic;

/**
 * 导入入口页面加载后事件参数
 */
@SdkPublic(scriptName = "导入入口页面加载后事件参数")
public class AfterLoadStartPageEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -1887052314596470312L;

    private String formId;

    private String pageId;

    private boolean enableSelectModelView = true;

    private boolean enableSelectModelItem = true;

    /**
     * Serial import (validate everything first, then store) is the default mode.
     */
    private boolean serialModel = true;

    private boolean enableSMPartInstore;

    public AfterLoadStartPageEventArgs(String extParams) {
        super(extParams);
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public boolean isEnableSelectModelView() {
        return enableSelectModelView;
    }

    public void setEnableSelectModelView(boolean enableSelectModelView) {
        this.enableSelectModelView = enableSelectModelView;
    }

    public boolean isEnableSelectModelItem() {
        return enableSelectModelItem;
    }

    public void setEnableSelectModelItem(boolean enableSelectModelItem) {
        this.enableSelectModelItem = enableSelectModelItem;
    }

    public boolean getSerialModel() {
        return serialModel;
    }

    public void setSerialModel(boolean serialModel) {
        this.serialModel = serialModel;
    }

    public boolean isEnableSMPartInstore() {
        return enableSMPartInstore;
    }

    public void setEnableSMPartInstore(boolean enableSMPartInstore) {
        this.enableSMPartInstore = enableSMPartInstore;
    }
}

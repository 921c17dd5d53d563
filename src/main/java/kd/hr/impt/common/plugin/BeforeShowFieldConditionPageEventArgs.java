/*
 * Lets a plugin set the form identifier of the page opened for choosing field conditions; formId
 * stays null unless set, and the constructor only forwards extParams to the base class.
 */
package kd.hr.impt.common.plugin;

import kd.sdk.annotation.SdkPublic;

/**
 * @description 打开字段条件选择页面前事件参数
 */
@SdkPublic(scriptName = "打开字段条件选择页面前事件参数")
public class BeforeShowFieldConditionPageEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 6443298767843295738L;

    //设置选择字段的页面标识
    private String formId;

    public BeforeShowFieldConditionPageEventArgs(final String extParams) {
        super(extParams);
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}

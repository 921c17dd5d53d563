/* Plain stand-in of the host platform: an operation run on a page (its key and the view it runs
 * on). */
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class FormOperate {

    private String operateKey;
    private IFormView view;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}

/* Plain stand-in of the host platform: a form page as its plug-ins see it. The implementation
 * (kd.bos.mvc.form.FormView) holds the show parameter, model, page cache and controls, and records
 * what the page showed. */
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    Control getRootControl();

    void createControlIndex(List<Control> controls);

    <T> T getService(Class<T> type);

    IFormView getParentView();

    void setVisible(Boolean visible, String... keys);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void showForm(FormShowParameter parameter);

    void close();

    void download(String url);

    void sendFormAction(IFormView view);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void updateView(String key);

    void returnDataToParent(Object data);
}

/* Plain stand-in of the host platform: a page. It holds the show parameter, the model of the page's
 * entity, the page cache, the controls by key and the attached plug-ins, and records what the page
 * showed: notifications, messages, confirm boxes, forms opened, downloads, visibility by key,
 * control metadata updates, data returned to the parent and whether it closed. Pages of the import
 * job are made with createEntityView(entityNumber); pages a user works on are opened by FormRuntime,
 * which also opens the forms such a page shows. */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;

public class FormView implements IFormView {

    /** A confirm box the page showed, with the callback its answer goes to. */
    public static class Confirm {
        private final String message;
        private final ConfirmCallBackListener callBack;

        Confirm(String message, ConfirmCallBackListener callBack) {
            this.message = message;
            this.callBack = callBack;
        }

        public String getMessage() {
            return message;
        }

        public ConfirmCallBackListener getCallBack() {
            return callBack;
        }
    }

    private final FormShowParameter showParameter;
    private IDataModel model;
    private final PageCache pageCache = new PageCache();
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();
    private final FormRoot root = new FormRoot();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<IFormPlugin> plugins = new ArrayList<>();

    private final List<String> tipNotifications = new ArrayList<>();
    private final List<String> successNotifications = new ArrayList<>();
    private final List<String> errorNotifications = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final Map<String, Boolean> visibility = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private Object returnData;
    private boolean closed;
    /** The runtime that opened this page, or null. */
    FormRuntime runtime;

    /** A page whose entity number is its form id. */
    public FormView(FormShowParameter showParameter) {
        this(showParameter, showParameter.getFormId());
    }

    /** A page of the form in the show parameter over the records of the given entity. */
    public FormView(FormShowParameter showParameter, String entityNumber) {
        this.showParameter = showParameter;
        if (showParameter.getPageId() == null) {
            showParameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        setModel(new FormDataModel(entityNumber));
        root.setKey(showParameter.getFormId());
        root.setView(this);
    }

    /**
     * A page for an entity without a running host page, as the import job builds one per entity.
     * The entity type is resolved at once, so an unknown number fails here.
     */
    public static FormView createEntityView(String entityNumber) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(entityNumber);
        FormView view = new FormView(parameter);
        view.getModel().getDataEntityType();
        return view;
    }

    /** Attaches a plug-in: it gets this view and, as a change listener, the model's changes. */
    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /** Replaces the model (e.g. one over the entity type a plug-in set); its changes go to the plug-ins. */
    public void setModel(IDataModel model) {
        this.model = model;
        model.addDataModelChangeListener(this::propertyChanged);
    }

    private void propertyChanged(PropertyChangedArgs e) {
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof IDataModelChangeListener) {
                ((IDataModelChangeListener) plugin).propertyChanged(e);
            }
        }
    }

    /** The controls indexed by key. */
    Collection<Control> controls() {
        return controls.values();
    }

    /** Adds a control to the page root and indexes it (and its items) by key. */
    public void addControl(Control control) {
        root.getItems().add(control);
        createControlIndex(Collections.singletonList(control));
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public Control getRootControl() {
        return root;
    }

    @Override
    public void createControlIndex(List<Control> list) {
        for (Control control : list) {
            control.setView(this);
            if (control.getKey() != null) {
                controls.put(control.getKey(), control);
            }
            if (control instanceof Container) {
                createControlIndex(((Container) control).getItems());
                createControlIndex(((Container) control).getHiddenItems());
            }
        }
    }

    @Override
    public <T> T getService(Class<T> type) {
        if (type.isInstance(model)) {
            return type.cast(model);
        }
        if (type.isInstance(pageCache)) {
            return type.cast(pageCache);
        }
        if (type.isInstance(clientViewProxy)) {
            return type.cast(clientViewProxy);
        }
        return type.isInstance(this) ? type.cast(this) : null;
    }

    /** The open page that opened this one (found by parent page id in the session). */
    @Override
    public IFormView getParentView() {
        return SessionManager.getCurrent().getViewNoPlugin(showParameter.getParentPageId());
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            visibility.put(key, visible);
        }
    }

    @Override
    public void showTipNotification(String message) {
        tipNotifications.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        successNotifications.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errorNotifications.add(message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        confirms.add(new Confirm(message, callBack));
    }

    /** Records the form to open; it becomes a child of this page, opened by FormRuntime if it knows the form. */
    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(getPageId());
        }
        if (parameter.getRootPageId() == null || parameter.getRootPageId().equals(parameter.getPageId())) {
            parameter.setRootPageId(showParameter.getRootPageId());
        }
        shownForms.add(parameter);
        FormRuntime.openShown(this, parameter);
    }

    /**
     * Fires beforeClosed on the plug-ins; unless one cancels, the page closes, leaves the session and
     * its close callback gets the data returned to the parent (through the parent's runtime, if any).
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeClosed(event);
        }
        if (event.isCancel()) {
            return;
        }
        closed = true;
        IFormView parent = getParentView();
        SessionManager.getCurrent().removeView(getPageId());
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() != null) {
            ClosedCallBackEvent closedEvent = new ClosedCallBackEvent(parent != null ? parent : this, callBack.getActionId(), returnData);
            FormRuntime opener = parent instanceof FormView ? ((FormView) parent).runtime : null;
            if (opener != null) {
                opener.closedCallBack(callBack.getPlugin(), closedEvent);
            } else {
                callBack.getPlugin().closedCallBack(closedEvent);
            }
        }
    }

    @Override
    public void download(String url) {
        downloads.add(url);
    }

    @Override
    public void sendFormAction(IFormView view) {
        // no client here to take the action
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Map<String, Object> current = controlMetadata.get(key);
        if (current == null) {
            current = new LinkedHashMap<>();
            controlMetadata.put(key, current);
        }
        current.putAll(metadata);
    }

    @Override
    public void updateView(String key) {
        // no client here to refresh
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    public List<String> getTipNotifications() {
        return tipNotifications;
    }

    public List<String> getSuccessNotifications() {
        return successNotifications;
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getDownloads() {
        return downloads;
    }

    /** Last visibility set per key (keys never set are absent). */
    public Map<String, Boolean> getVisibility() {
        return visibility;
    }

    public Map<String, Map<String, Object>> getControlMetadata() {
        return controlMetadata;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }
}

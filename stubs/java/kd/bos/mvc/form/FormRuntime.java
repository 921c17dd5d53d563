/*
 * Plain stand-in of the host platform: the form runtime. open() reads metadata/<formId>.json from the
 * class path, builds the page (a ListView for a ListShowParameter, else a FormView), its controls and
 * plug-ins, registers it in the SessionManager and fires the opening events; the other methods act as
 * the user on the open page. Each user action is one request: as the host does, it creates the
 * page's plug-ins anew (initialize, registerListener), so a plug-in's fields live for one request,
 * and at its end re-runs the list if a refresh was asked for (a refresh asked while the list loads is
 * dropped). A form that a page shows is opened through the runtime when its metadata has a "form"
 * section; it is the page's child, and its close brings the returned data to the closedCallBack of
 * the opener's plug-in. A closed page takes no more actions. The view records what the page showed
 * (see FormView).
 *
 * The "form" section of the metadata file (the file's own "fields" are the fields of the page model):
 *   "plugins":    ["<plug-in class>", ...]
 *   "controls":   [{"key": k, "type": t, ...}], t = label, button ("operationKey", "customeStyles"),
 *                 progressbar, attachmentpanel, container or tab ("items": the controls inside), list
 *                 ("columns": field keys, or {"key": k, "items": [operation keys]} for an operation
 *                 column); any other type (field, ...) is a plain control
 *   "operations": [{"key": k, "type": "donothing" | "close" | "new", "class": "<New subclass>" (new),
 *                 "form": "<form the new record opens in>" (new; default: the list's entity)}]
 *   "entity":     for a list, the entity it lists (a ListShowParameter's billFormId comes first); for
 *                 a form without fields of its own, the entity of its model
 *   "view":       "report" makes the page a ReportView
 *
 * Opening fires, in order: preOpenForm (before the plug-ins have the view), loadCustomControlMetas
 * (the metas are recorded as control metadata updates by id), initialize, registerListener,
 * getEntityType, afterCreateNewData, beforeBindData, for a list beforeCreateListColumns, setFilter,
 * beforeCreateListDataProvider and packageData per cell, then afterBindData.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataLoader;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;

public final class FormRuntime {

    /** A list column: a field column, or an operation column when it has items. */
    private static final class Column extends AbstractColumnDesc implements IListColumn {
        private final List<String> items;
        private int visible = 1;

        Column(String fieldKey, List<String> items) {
            super(fieldKey);
            this.items = items;
        }

        @Override
        public String getListFieldKey() {
            return getFieldKey();
        }

        @Override
        public void setVisible(int visible) {
            this.visible = visible;
        }
    }

    private final FormView view;
    private final List<Class<?>> pluginClasses = new ArrayList<>();
    private final Map<String, JSONObject> operations = new HashMap<>();
    private final List<FormRuntime> children = new ArrayList<>();
    private final List<IListColumn> columns = new ArrayList<>();
    private final String listEntity;
    private final BillList billList;
    private DynamicObjectCollection listRows;
    private final List<Map<String, Object>> listCells = new ArrayList<>();
    private int answeredConfirms;
    private int depth;

    /** Opens the form of the show parameter; its metadata must have a "form" section. */
    public static FormRuntime open(FormShowParameter parameter) {
        JSONObject metadata = readMetadata(parameter.getFormId());
        if (metadata == null || metadata.getJSONObject("form") == null) {
            throw new IllegalArgumentException("no form metadata for " + parameter.getFormId());
        }
        return new FormRuntime(parameter, metadata);
    }

    /** Opens a form that a page showed, if its metadata has a "form" section. */
    static void openShown(FormView parent, FormShowParameter parameter) {
        JSONObject metadata = readMetadata(parameter.getFormId());
        if (metadata != null && metadata.getJSONObject("form") != null) {
            FormRuntime child = new FormRuntime(parameter, metadata);
            if (parent.runtime != null) {
                parent.runtime.children.add(child);
            }
        }
    }

    private FormRuntime(FormShowParameter parameter, JSONObject metadata) {
        JSONObject form = metadata.getJSONObject("form");
        String formId = parameter.getFormId();
        String entity = form.getString("entity");
        boolean list = parameter instanceof ListShowParameter;
        String modelEntity = list || metadata.containsKey("fields") || entity == null ? formId : entity;
        String billFormId = list ? ((ListShowParameter) parameter).getBillFormId() : null;
        listEntity = billFormId != null ? billFormId : entity;
        for (Object name : array(form, "plugins")) {
            pluginClasses.add(loadClass((String) name));
        }
        for (Object operation : array(form, "operations")) {
            operations.put(((JSONObject) operation).getString("key"), (JSONObject) operation);
        }
        List<IFormPlugin> plugins = newPlugins();
        for (IFormPlugin plugin : plugins) {
            plugin.preOpenForm(new PreOpenFormEventArgs(parameter));
        }
        view = list ? new ListView(parameter, modelEntity) : "report".equals(form.getString("view"))
                ? new ReportView(parameter, modelEntity) : new FormView(parameter, modelEntity);
        view.runtime = this;
        for (Object meta : array(form, "controls")) {
            view.addControl(control((JSONObject) meta));
        }
        billList = list ? ((ListView) view).getBillList() : null;
        SessionManager.getCurrent().addView(view);
        depth++;
        try {
            plugins.forEach(view::addPlugin);
            LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
            fire(p -> p.loadCustomControlMetas(metas));
            for (Map<String, Object> meta : metas.getItems()) {
                view.updateControlMetadata(String.valueOf(meta.get("id")), meta);
            }
            fire(IFormPlugin::initialize);
            fire(p -> p.registerListener(new EventObject(view)));
            GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(view, view.getModel().getDataEntityType());
            fire(p -> p.getEntityType(typeArgs));
            if (typeArgs.getNewEntityType() != null) {
                view.setModel(new FormDataModel(typeArgs.getNewEntityType()));
            }
            view.getModel().createNewData();
            fire(p -> p.afterCreateNewData(new EventObject(view.getModel())));
            fire(p -> p.beforeBindData(new EventObject(view)));
            if (billList != null) {
                BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(billList, columns);
                fireList(p -> p.beforeCreateListColumns(columnArgs));
                loadList();
            }
            fire(p -> p.afterBindData(new EventObject(view)));
            endRequest();
        } finally {
            depth--;
        }
    }

    /** The user changes a field (a header field ignores the row); the plug-ins get propertyChanged. */
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    public void setValue(String key, Object value, int row) {
        request(() -> view.getModel().setValue(key, value, row));
    }

    /**
     * The user clicks a control: beforeClick, click, then the button's operation. A key that is no
     * control but an operation of the form runs that operation.
     */
    public void click(String key) {
        request(() -> {
            Control control = view.getControl(key);
            if (control == null) {
                operate(key);
                return;
            }
            BeforeClickEvent before = new BeforeClickEvent(control);
            for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
                listener.beforeClick(before);
            }
            EventObject event = new EventObject(control);
            for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
                listener.click(event);
            }
            if (control instanceof Button && ((Button) control).getOperationKey() != null) {
                operate(((Button) control).getOperationKey());
            }
        });
    }

    /**
     * The user uploads files (each a url String or a Map of url, name, size) through an attachment
     * panel, which keeps them as attachments, or an upload button; its upload listeners get them.
     */
    @SuppressWarnings("unchecked")
    public void upload(String key, Object... urls) {
        request(() -> {
            Control control = view.getControl(key);
            List<UploadListener> listeners;
            if (control instanceof AttachmentPanel) {
                for (Object url : urls) {
                    Map<String, Object> attachment = new LinkedHashMap<>();
                    if (url instanceof Map) {
                        attachment.putAll((Map<String, Object>) url);
                    } else {
                        attachment.put("url", url);
                        attachment.put("name", url.toString().substring(url.toString().lastIndexOf('/') + 1));
                    }
                    ((AttachmentPanel) control).getAttachmentData().add(attachment);
                }
                listeners = ((AttachmentPanel) control).getUploadListeners();
            } else {
                listeners = ((Button) control).getUploadListeners();
            }
            UploadEvent event = new UploadEvent(control, urls);
            for (UploadListener listener : new ArrayList<>(listeners)) {
                listener.upload(event);
            }
        });
    }

    /** One tick of a running progress bar; the listeners may change the progress, which the bar then shows. */
    public int tick(String key) {
        ProgressBar bar = view.getControl(key);
        if (!bar.isStarted()) {
            throw new IllegalStateException("progress bar " + key + " is not running");
        }
        ProgressEvent event = new ProgressEvent(bar, bar.getPercent());
        request(() -> {
            for (ProgresssListener listener : new ArrayList<>(bar.getProgressListeners())) {
                listener.onProgress(event);
            }
            bar.setPercent(event.getProgress());
        });
        return event.getProgress();
    }

    /** The user answers the oldest unanswered confirm box; its callback plug-in gets confirmCallBack. */
    public void answerConfirm(MessageBoxResult result) {
        if (answeredConfirms >= view.getConfirms().size()) {
            throw new IllegalStateException("no confirm box open on " + view.getFormShowParameter().getFormId());
        }
        ConfirmCallBackListener callBack = view.getConfirms().get(answeredConfirms++).getCallBack();
        request(() -> {
            if (callBack != null && callBack.getPlugin() != null) {
                current(callBack.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(view, callBack.getCallBackId(), result));
            }
        });
    }

    /** The user closes the page (beforeClosed may cancel it). */
    public void close() {
        request(view::close);
    }

    /** The user selects rows of the list by primary key; the list plug-ins get listRowClick. */
    public void selectRows(Object... primaryKeys) {
        request(() -> {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object primaryKey : primaryKeys) {
                rows.add(new ListSelectedRow(primaryKey));
            }
            billList.putSelectedRows(rows);
            ListRowClickEvent event = new ListRowClickEvent(billList);
            fireList(p -> p.listRowClick(event));
        });
    }

    public FormView getView() {
        return view;
    }

    /** The page last opened by this one with the form id, or null. */
    public FormRuntime child(String formId) {
        List<FormRuntime> pages = children(formId);
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    /** The pages opened by this one with the form id, in the order they opened. */
    public List<FormRuntime> children(String formId) {
        List<FormRuntime> pages = new ArrayList<>();
        for (FormRuntime child : children) {
            if (formId.equals(child.view.getFormShowParameter().getFormId())) {
                pages.add(child);
            }
        }
        return pages;
    }

    /** The rows the list shows (from its last load). */
    public DynamicObjectCollection getListRows() {
        return listRows;
    }

    /** Per list row, the packaged values of the shown cells by column key (an operation column: its OperationColItems). */
    public List<Map<String, Object>> getListCells() {
        return listCells;
    }

    /** Delivers a closed child's data to this page's plug-in (of the callback's class), if the page is open. */
    void closedCallBack(IFormPlugin plugin, ClosedCallBackEvent event) {
        if (!view.isClosed()) {
            request(() -> current(plugin).closedCallBack(event));
        }
    }

    private void request(Runnable action) {
        if (depth == 0 && view.isClosed()) {
            throw new IllegalStateException("page " + view.getFormShowParameter().getFormId() + " is closed");
        }
        if (depth++ == 0) {
            renewPlugins();
        }
        try {
            action.run();
            if (depth == 1) {
                endRequest();
            }
        } finally {
            depth--;
        }
    }

    private void renewPlugins() {
        for (Control control : view.controls()) {
            control.getClickListeners().clear();
            if (control instanceof Button) {
                ((Button) control).getUploadListeners().clear();
            } else if (control instanceof AttachmentPanel) {
                ((AttachmentPanel) control).getUploadListeners().clear();
            } else if (control instanceof ProgressBar) {
                ((ProgressBar) control).getProgressListeners().clear();
            }
        }
        view.getPlugins().clear();
        newPlugins().forEach(view::addPlugin);
        fire(IFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(view)));
    }

    private void endRequest() {
        if (billList != null && billList.takeRefreshRequest()) {
            loadList();
        }
    }

    /** The plug-in of this request that has the class of a plug-in from an earlier request. */
    private IFormPlugin current(IFormPlugin plugin) {
        for (IFormPlugin each : view.getPlugins()) {
            if (each.getClass() == plugin.getClass()) {
                return each;
            }
        }
        return plugin;
    }

    private void operate(String key) {
        JSONObject operation = operations.get(key);
        if (operation == null) {
            throw new IllegalArgumentException("form " + view.getFormShowParameter().getFormId() + " has no control or operation " + key);
        }
        String type = operation.getString("type");
        String operateClass = operation.getString("class");
        FormOperate operate = !"new".equals(type) ? new FormOperate()
                : (FormOperate) newInstance(operateClass != null ? loadClass(operateClass) : New.class);
        operate.setOperateKey(key);
        operate.setView(view);
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        if (view instanceof IListView) {
            selected.addAll(((IListView) view).getSelectedRows());
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return;
        }
        if ("close".equals(type)) {
            view.close();
        } else if ("new".equals(type)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(operation.getString("form") != null ? operation.getString("form") : listEntity);
            ((New) operate).invoke(parameter);
        } else if (!"donothing".equals(type)) {
            throw new UnsupportedOperationException("operation type " + type);
        }
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, key)));
    }

    /** Runs the list query: filters (setFilter), data provider, row count, then packageData per shown cell. */
    private void loadList() {
        List<QFilter> showFilters = ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters();
        SetFilterEvent filterEvent = new SetFilterEvent(billList, new ArrayList<>(showFilters));
        fireList(p -> p.setFilter(filterEvent));
        List<QFilter> filters = filterEvent.getCustomQFilters() != null ? filterEvent.getCustomQFilters() : filterEvent.getQFilters();
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(billList);
        fireList(p -> p.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider() : new ListDataProvider();
        ListDataProvider counter = new ListDataProvider();
        for (ListDataProvider each : Arrays.asList(provider, counter)) {
            each.setEntityId(listEntity);
            each.setFilters(new ArrayList<>(filters));
            each.setOrderBy(filterEvent.getOrderBy());
        }
        billList.getListModel().setBillDataCount(counter.getData(0, 0).size());
        listRows = provider.getData(0, 0);
        listCells.clear();
        for (DynamicObject row : listRows) {
            Map<String, Object> cells = new LinkedHashMap<>();
            for (IListColumn listColumn : columns) {
                Column column = (Column) listColumn;
                if (column.visible == 0) {
                    continue;
                }
                Object value = row.get(column.getFieldKey());
                if (column.items != null) {
                    List<OperationColItem> items = new ArrayList<>();
                    for (int i = 0; i < column.items.size(); i++) {
                        items.add(new OperationColItem());
                    }
                    value = items;
                }
                PackageDataEvent event = new PackageDataEvent(column, row, value);
                fireList(p -> p.packageData(event));
                cells.put(column.getFieldKey(), value);
            }
            listCells.add(cells);
        }
        billList.takeRefreshRequest();
    }

    private Control control(JSONObject meta) {
        String type = meta.getString("type") == null ? "" : meta.getString("type");
        Control control;
        switch (type) {
            case "label":
                control = new Label();
                break;
            case "button":
                Button button = new Button();
                button.setOperationKey(meta.getString("operationKey"));
                button.setCustomeStyles(meta.getString("customeStyles"));
                control = button;
                break;
            case "progressbar":
                control = new ProgressBar();
                break;
            case "attachmentpanel":
                control = new AttachmentPanel();
                break;
            case "container":
            case "tab":
                Container container = new Container();
                for (Object item : array(meta, "items")) {
                    container.getItems().add(control((JSONObject) item));
                }
                control = container;
                break;
            case "list":
                for (Object column : array(meta, "columns")) {
                    columns.add(column instanceof JSONObject ? new Column(((JSONObject) column).getString("key"),
                            ((JSONObject) column).getJSONArray("items").toJavaList(String.class)) : new Column((String) column, null));
                }
                control = new BillList();
                break;
            default:
                control = new Control();
        }
        control.setKey(meta.getString("key"));
        return control;
    }

    private void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            event.accept(plugin);
        }
    }

    private void fireList(Consumer<IListPlugin> event) {
        fire(p -> {
            if (p instanceof IListPlugin) {
                event.accept((IListPlugin) p);
            }
        });
    }

    private List<IFormPlugin> newPlugins() {
        List<IFormPlugin> plugins = new ArrayList<>();
        for (Class<?> type : pluginClasses) {
            plugins.add((IFormPlugin) newInstance(type));
        }
        return plugins;
    }

    private static Object newInstance(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
    }

    private static Class<?> loadClass(String name) {
        try {
            return Class.forName(name, true, loader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no class " + name, e);
        }
    }

    private static JSONArray array(JSONObject json, String key) {
        return json.getJSONArray(key) != null ? json.getJSONArray(key) : new JSONArray();
    }

    private static JSONObject readMetadata(String formId) {
        return formId == null ? null : (JSONObject) EntityMetadataLoader.readJson("metadata/" + formId + ".json");
    }

    private static ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : FormRuntime.class.getClassLoader();
    }
}

/*
 * Builds a per-template selection dialog with one F7 field for each hidden child entity tied to
 * the template identified by the tplId custom parameter. Every hook recomputes the
 * child-entity-to-property map from TemplateConfService and entity metadata; no state is cached
 * between hooks. getEntityType registers the matching query properties on a cloned entity type.
 * loadCustomControlMetas and beforeBindData then build the same dynamic panel twice, once as
 * client metadata and once as runtime controls. onGetControl and beforeF7Select wire editing and
 * data-permission filtering to those fields. OK returns the selected values per child entity, and
 * Cancel only closes the dialog.
 */
package kd.hr.impt.formplugin;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hies.business.ExcelCfgTplConditionHelper;
import kd.hr.impt.business.templateConf.TemplateConfService;

/**
 * 选择模板的字段标识和输入值清单的插件
 */
public class TplFieldSelectPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons are handled in click(), not as form operations.
        this.addClickListeners(BTN_OK, BTN_CANCEL);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        // 获取原表单实体对象
        MainEntityType oldMainType = args.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            // Properties are registered on the clone, and the clone is what setNewEntityType
            // installs for this form.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException ex) {
            // A failed clone is rethrown as KDException, with the plugin name as the error code
            // and the original message.
            throw new KDException(ex, new ErrorCode("TplFieldSelectPlugin", ex.getMessage()));
        }
        Object tplId = this.getView().getFormShowParameter().getCustomParam("tplId");
        // 根据 关联隐藏子实体的字段添加自定义属性
        Map<String, IDataEntityProperty> personPropMap = getPersonPropMap(tplId);
        personPropMap.forEach((entryKey, property) -> {
            // Only QueryProp fields are registered; other property kinds get no entity property
            // here.
            if (property instanceof QueryProp) {
                ExcelCfgTplConditionHelper.registerPersonQueryProp(newMainType, (QueryProp) property);
            }
        });
        args.setNewEntityType(newMainType);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // tplId is taken from the show parameter carried as the event source rather than from
        // this.getView().
        Object tplId = ((FormShowParameter) e.getSource()).getCustomParam("tplId");
        FlexPanelAp headPanelAp = createDynamicPanel(tplId);
        Map<String, Object> mapHead = new HashMap<>(16);
        // Items go into the existing flexdefault container, the same key beforeBindData looks up.
        mapHead.put("id", "flexdefault");
        // Only the generated items are kept; the temporary headAp panel itself is not added.
        mapHead.put("items", headPanelAp.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // 根据 关联隐藏子实体的字段动态添加f7 字段
        super.beforeBindData(e);
        Object tplId = this.getView().getFormShowParameter().getCustomParam("tplId");
        // The panel is rebuilt from the same map as in loadCustomControlMetas, so runtime control
        // keys match the metadata sent to the client.
        FlexPanelAp dynamicPanel = createDynamicPanel(tplId);
        Container myFldPanel = (Container) this.getView().getControl("flexdefault");
        myFldPanel.getItems().addAll(((Container) dynamicPanel.buildRuntimeControl()).getItems());
        // Indexing the new controls lets later getControl calls find the dynamic field keys.
        this.getView().createControlIndex(myFldPanel.getItems());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        Object tplId = this.getView().getFormShowParameter().getCustomParam("tplId");
        Map<String, IDataEntityProperty> personPropMap = getPersonPropMap(tplId);
        // A template with no hidden child fields gets no extra filter.
        if (personPropMap.isEmpty()) {
            return;
        }
        // 根据字段标识查找对应的隐藏子实体和字段属性
        String entityId = null;
        IDataEntityProperty prop = null;
        // Linear search by property name; if two child entities share a field name, the first
        // entry found in the HashMap wins.
        for (Map.Entry<String, IDataEntityProperty> entry : personPropMap.entrySet()) {
            if (entry.getValue().getName().equals(fieldKey)) {
                entityId = entry.getKey();
                prop = entry.getValue();
                break;
            }
        }
        // Fields that are not QueryProp, including base properties, open their F7 without this
        // filter.
        if (prop == null || !(prop instanceof QueryProp)) {
            return;
        }
        String baseEntityId = ((QueryProp) prop).getBaseEntityId();
        // The caller's appId is passed along so the permission filter can be applied for that
        // application.
        String viewAppId = (String) this.getView().getFormShowParameter().getCustomParam("appId");
        ExcelCfgTplConditionHelper.applyF7DataPermFilter(fieldKey, entityId, prop, baseEntityId,
                viewAppId, (ListShowParameter) evt.getFormShowParameter());
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        Object tplId = this.getView().getFormShowParameter().getCustomParam("tplId");
        Map<String, IDataEntityProperty> personPropMap = getPersonPropMap(tplId);
        personPropMap.forEach((entityId, property) -> {
            // Matching works because createDynamicPanel uses the property name as the control key.
            if (property instanceof QueryProp && e.getKey().equals(property.getName())) {
                ExcelCfgTplConditionHelper.registerQueryPropEdit(e, (QueryProp) property, property.getName(), entityId, this.getView(), this);
            }
        });
    }

    @Override
    public void click(EventObject evt) {
        // The base handler runs first, then the button key is dispatched.
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            confirmAndReturn();
        } else if (BTN_CANCEL.equals(key)) {
            this.getView().close();
        }
    }

    private void confirmAndReturn() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object tplId = showParameter.getCustomParam("tplId");
        // 隐藏子实体标识 与 字段标识对照
        Map<String, String> personFieldMap = TemplateConfService.getHRPersonFieldMap(tplId);
        // Collects, per child entity, the values selected in the dynamic fields on the view.
        Map<String, Map<String, Set<Object>>> selectedPersonMap = ExcelCfgTplConditionHelper.buildSelectedPersonMap(personFieldMap, this.getView());
        Map<String, Object> returnData = new HashMap<>(4);
        // The action entry lets the parent tell a confirmation apart; Cancel closes without
        // returning data.
        returnData.put("action", BTN_OK);
        returnData.put("selectedPersonMap", selectedPersonMap);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * 根据模板id获取该模板对应隐藏子实体的字段和实体标识对照
     *
     * @param tplId 模板id
     * @return Map< 隐藏子实体标识，该模板对应隐藏子实体中的字段属性 >
     */
    private Map<String, IDataEntityProperty> getPersonPropMap(Object tplId) {
        // An empty mutable map is returned when the template has no hidden child fields.
        Map<String, IDataEntityProperty> personPropMap = Maps.newHashMap();
        Map<String, String> personFieldMap = TemplateConfService.getHRPersonFieldMap(tplId);
        if (personFieldMap.isEmpty()) {
            return personPropMap;
        }
        personFieldMap.forEach((childEntity, fieldNumber) -> {
            // 获取模板对应的字段属性，用于区分查询条件是baseprop还是queryprop
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(childEntity);
            // Example: a mapping {A -> f} yields {A -> property f of A's entity type}, so each
            // child entity contributes exactly one property.
            IDataEntityProperty property = entityType.getAllFields().get(fieldNumber);
            personPropMap.put(childEntity, property);
        });
        return personPropMap;
    }

    /**
     * 构造动态f7字段到flexPanelAp中
     *
     * @param tplId 模板id
     * @return 包含动态字段的面板
     */
    private FlexPanelAp createDynamicPanel(Object tplId) {
        FlexPanelAp headPanelAp = new FlexPanelAp();
        // Only a temporary container; callers keep its items, not the panel.
        headPanelAp.setKey("headAp");
        Map<String, IDataEntityProperty> personPropMap = getPersonPropMap(tplId);
        personPropMap.forEach(
                (entityId, property) -> {
                    // Only QueryProp fields get an entity property in getEntityType, so only they get a control.
                    if (!(property instanceof QueryProp)) {
                        return;
                    }
                    String name = property.getName();
                    FieldAp fieldAp = new FieldAp();
                    // Key and id are both the property name, which onGetControl and beforeF7Select
                    // match against.
                    fieldAp.setKey(name);
                    fieldAp.setId(name);
                    // Falls back to the raw entity identifier when no display name is available.
                    String entityDisplayName = entityId;
                    MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityId);
                    if (entityType != null && entityType.getDisplayName() != null) {
                        entityDisplayName = entityType.getDisplayName().getLocaleValue();
                    }
                    String fieldDisplayName = name;
                    if (property.getDisplayName() != null) {
                        fieldDisplayName = property.getDisplayName().getLocaleValue();
                    }
                    // Label joins both names with a dot, e.g. entity "Employee" and field "Name"
                    // give "Employee.Name".
                    fieldAp.setName(new LocaleString(entityDisplayName + "." + fieldDisplayName));
                    // 字段值改变后触发value_change事件
                    fieldAp.setFireUpdEvt(true);
                    // Adds the query-field editor configuration for this child entity to the field
                    // appearance.
                    ExcelCfgTplConditionHelper.createQueryPropField((QueryProp) property, name, fieldAp, entityId);
                    headPanelAp.getItems().add(fieldAp);
                });
        return headPanelAp;
    }
}

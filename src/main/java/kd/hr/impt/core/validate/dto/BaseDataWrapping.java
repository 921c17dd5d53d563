/*
 * Collects the lookup values read from import rows for one base-data field and turns them into
 * QFilters for a single batched query of that base data. Callers register each row's identifying
 * values with putWhere under a row key. They set entityType, baseDataEntityNum and the F7
 * extension settings through setters, then call getQFiltrs. That method builds the row filter once
 * via buildBasicQFilter, caches it, and appends the default filters from PermissionUtil; rows
 * whose key the BaseDataContainer already holds are left out. getBDRefPermQFilters adds data-rule
 * fields to the shared selectFields set so the query loads them too.
 */
package kd.hr.impt.core.validate.dto;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.HRPersonUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.PermissionUtil;

import org.apache.commons.lang3.ObjectUtils;

public class BaseDataWrapping {

    private static final Log LOGGER = LogFactory.getLog(BaseDataWrapping.class);

    /** 基础信息 **/
    private final IBasedataField prop;

    /**
     * Owning entity; its name is the first lookup key into the BaseDataContainer and the entity
     * passed to PermissionUtil, so it must be set before getQFiltrs or getBDRefPermQFilters.
     */
    private MainEntityType entityType;

    private String baseDataEntityNum;

    /** 是否按组织过滤 **/
    private boolean isBaseDataCtrl = false;

    /** 是否是hr特殊的骨干员工基础数据，具有特殊的查询条件 **/
    private boolean isHRPersonProp = false;

    /** 允许查询禁用数据 **/
    private boolean allowDisableData = false;

    /** useorg值集合 **/
    private Set<Object> useOrgValue;
    /** useorg字段key值 **/
    private String useOrgFieldKey;
    /** useorg值对应实体num **/
    private String useOrgEntityNum;

    /**
     * Row key to that row's field/value pairs, filled only by putWhere; a repeated key replaces
     * the earlier row, and a null key is kept as the HashMap's single null entry.
     */
    private Map<Object, Map<String, Object>> whereMap = new HashMap<>(); // 最外层key是id

    private List<Map<String, Object>> sourceCondition = new LinkedList<>();

    /** 标准辅助查询字段 **/
    private LinkedHashSet<String> selectFields;

    /**
     * Cache for buildBasicQFilter; putWhere calls made after the first build are not reflected
     * unless setBasicQFilter(null) clears it.
     */
    private QFilter basicQFilter;

    /** 实体属性名 **/
    private String entryPropName;

    /** 基础数据格式 **/
    private String baseDataFormat = BaseDataWrapping.NUMBER;

    /**
     * When non-empty, this switches buildBasicQFilter from one IN filter to per-row equality
     * filters and turns on the f7ExtFieldUseKey skip rule.
     */
    private String[] extF7UniqueVal;

    private String f7ExtFieldUseKey;

    private String appId;

    private String mainFormId;

    /** "编码"字符 **/
    private final static String NUMBER = "number";

    /**
     * An IQueryProp field is marked as an HR person field, whose query keys getHRControlQueryKey
     * rewrites; an empty baseDataFormat keeps the number default.
     */
    public BaseDataWrapping(IBasedataField prop, LinkedHashSet<String> selectFields,
        String baseDataFormat) {

        this.prop = prop;
        if (prop instanceof IQueryProp) {
            this.isHRPersonProp = true;
        }

        this.selectFields = selectFields;
        if (HRStringUtils.isNotEmpty(baseDataFormat)) {
            this.baseDataFormat = baseDataFormat;
        }
    }

    /**
     * Stores a copy made by serializing the JSONObject and parsing it back, so later edits to
     * jsonObject do not reach whereMap; a null key is only logged, then stored.
     */
    public void putWhere(Object key, JSONObject jsonObject) {
        if (key == null) {
            LOGGER.info("putWhereKey_key is null,jsonObject:{}", jsonObject);
        }
        whereMap.put(key, JSON.parseObject(jsonObject.toJSONString(), Map.class));
    }

    public IBasedataField getProp() {
        return prop;
    }

    public LinkedHashSet<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(LinkedHashSet<String> selectFields) {
        this.selectFields = selectFields;
    }

    public String getBaseDataEntityNum() {
        return baseDataEntityNum;
    }

    public void setBaseDataEntityNum(String baseDataEntityNum) {
        this.baseDataEntityNum = baseDataEntityNum;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public boolean isBaseDataCtrl() {
        return isBaseDataCtrl;
    }

    public void setBaseDataCtrl(boolean baseDataCtrl) {
        isBaseDataCtrl = baseDataCtrl;
    }

    public Set<Object> getUseOrgValue() {
        return useOrgValue;
    }

    /**
     * Accumulates rather than replaces: each call adds one value and skips null or blank ones, and
     * the set is created on the first call even when nothing is added.
     */
    public void setUseOrgValue(Object useOrgValue) {
        if (this.useOrgValue == null) {
            this.useOrgValue = new HashSet<>();
        }
        if (useOrgValue != null && HRStringUtils.isNotBlank(String.valueOf(useOrgValue))) {
            this.useOrgValue.add(useOrgValue);
        }
    }

    public String getUseOrgEntityNum() {
        return useOrgEntityNum;
    }

    public void setUseOrgEntityNum(String useOrgEntityNum) {
        this.useOrgEntityNum = useOrgEntityNum;
    }

    public boolean isAllowDisableData() {
        return allowDisableData;
    }

    public void setAllowDisableData(boolean allowDisableData) {
        this.allowDisableData = allowDisableData;
    }

    public String[] getExtF7UniqueVal() {
        return extF7UniqueVal;
    }

    public void setExtF7UniqueVal(String[] extF7UniqueVal) {
        this.extF7UniqueVal = extF7UniqueVal;
    }

    public String getF7ExtFieldUseKey() {
        return f7ExtFieldUseKey;
    }

    public void setF7ExtFieldUseKey(String f7ExtFieldUseKey) {
        this.f7ExtFieldUseKey = f7ExtFieldUseKey;
    }

    /**
     * Returns null when buildBasicQFilter yields nothing, for example when every registered row is
     * already in the container, so callers must read null as no query needed; otherwise the row
     * filter comes first, then any default filters for the field.
     */
    public QFilter[] getQFiltrs(BaseDataContainer baseDataContainer) {
        List<QFilter> qFilters = new ArrayList<>();
        QFilter qFilter = getBasicQFilter(baseDataContainer);
        if (qFilter == null) {
            return null;
        }
        qFilters.add(qFilter);
        List<QFilter> defaultQFilter = PermissionUtil.getDefaultQFilterForImpt(entityType.getName(),
            (IDataEntityProperty)prop, baseDataEntityNum, allowDisableData);
        if (defaultQFilter.size() > 0) {
            qFilters.addAll(defaultQFilter);
        }
        return qFilters.toArray(new QFilter[0]);
    }

    /**
     * Rows already held in baseDataContainer are skipped. Plain mode means no extF7UniqueVal and a
     * format other than number_name. In that mode every value joins one IN list on the last key
     * seen, so rows {number:A01} and {number:A02} give number in (A01, A02). In any other mode
     * each row becomes an AND of equalities and the rows are ORed: {number:A01,name:X} and
     * {number:A02,name:Y} give (number=A01 and name=X) or (number=A02 and name=Y). A non-empty IN
     * list replaces any OR filter built.
     */
    private QFilter buildBasicQFilter(BaseDataContainer baseDataContainer) {
        QFilter qFilter = null;
        List<Object> list = Lists.newLinkedList();
        String singleKey = "";
        for (Map.Entry<Object, Map<String, Object>> entry : whereMap.entrySet()) {
            // 所有的qfitler之间都是or
            QFilter qFilterTemp = null;
            if (ObjectUtils.isEmpty(baseDataContainer.getBaseDataDy(entityType.getName(),
                getBaseDataEntityNum(), getProp().getName(), entry.getKey()))) {
                for (Map.Entry<String, Object> entryTemp : entry.getValue().entrySet()) {
                    // 如果key值是$开头, 说明这个字段不承载业务语义，不参与实际qfilter
                    String key = entryTemp.getKey();
                    if (key.startsWith("$")) {
                        continue;
                    }
                    // With extension unique values configured, a key other than the last segment
                    // of f7ExtFieldUseKey is dropped for any row that carries a value under that
                    // segment.
                    if (ObjectUtils.isNotEmpty(extF7UniqueVal)
                        && HRStringUtils.isNotEmpty(f7ExtFieldUseKey)
                        && !key.equals(MethodUtil.getLastKey(f7ExtFieldUseKey))) {
                        Object f7ExtFieldUseVal = entry.getValue().get(MethodUtil.getLastKey(f7ExtFieldUseKey));
                        // 若f7扩展字段使用字段存在值，则不使用扩展唯一值字段作为查询条件
                        if (ObjectUtils.isNotEmpty(f7ExtFieldUseVal)) {
                            continue;
                        }
                    }
                    // 针对骨干基础数据的特殊处理
                    key = getHRControlQueryKey(key);
                    // 如果外层key是Long类型, 将值转换为Long类型
                    Object val = entryTemp.getValue();
                    // A Long row key forces every value through Long.parseLong of its string form,
                    // so a non-numeric value throws NumberFormatException here.
                    if (entry.getKey() instanceof Long) {
                        val = Long.parseLong(String.valueOf(entryTemp.getValue()));
                    }
                    // 判断 if in --> 单个key
                    // 判断 if 存在编码+名称 --> 多个键值对 and
                    if (ObjectUtils.isEmpty(extF7UniqueVal) && !baseDataFormat.equals("number_name")) {
                        singleKey = key;
                        list.add(val);
                        continue;
                    }
                    if (qFilterTemp == null) {
                        qFilterTemp = new QFilter(key, "=", val);
                    } else {
                        qFilterTemp.and(new QFilter(key, "=", val));
                    }
                }
                // 同级的qfilter是并列的, 过滤条件为or, 不可是and
                qFilter = qFilter == null ? qFilterTemp : qFilter.or(qFilterTemp);
            }
        }

        if (ObjectUtils.isNotEmpty(list)) {
            qFilter = new QFilter(singleKey, "in", list);
        }

        return qFilter;
    }

    /**
     * 构造骨干人员f7唯一标识的查询键
     */
    String getHRControlQueryKey(String key) {
        // Only IQueryProp fields are rewritten, using the field's base entity id; other keys pass
        // through unchanged.
        if (this.prop instanceof IQueryProp) {
            key = HRPersonUtil.getHRPersonQueryF7Key(key, prop.getBaseEntityId());
        }
        return key;
    }

    /**
     * Looks up the data rule for this field under the app id that PermissionUtil derives from
     * appId, the owning entity and whether that entity is the main form. When a rule exists, its
     * property and every nested filter's property are added to selectFields, so the query loads
     * the fields the rule needs. This mutates the set the caller shares. Returns null when no rule
     * applies.
     */
    public QFilter getBDRefPermQFilters() {
        String filed = prop.getName();
        String currentEntityId = entityType.getName();
        // 看下单据字段是不是主子一样的
        String bizAppId = PermissionUtil.getPermAppIdPkid(appId, currentEntityId, currentEntityId.equals(mainFormId));
        QFilter result = PermissionUtil.getDataRuleForBdProp(currentEntityId, bizAppId, filed,
            "47150e89000000ac");
        if (result != null) { // 有数据规则，把引用字段补充上去
            selectFields.add(result.getProperty());
            result.getNests(true).forEach(ob -> selectFields.add(ob.getFilter().getProperty()));
        }

        return result;
    }

    public QFilter getBasicQFilter(BaseDataContainer baseDataContainer) {
        if (basicQFilter == null) {
            basicQFilter = buildBasicQFilter(baseDataContainer);
        }
        return basicQFilter;
    }

    public void setBasicQFilter(QFilter basicQFilter) {
        this.basicQFilter = basicQFilter;
    }

    public String getEntryPropName() {
        return entryPropName;
    }

    public void setEntryPropName(String entryPropName) {
        this.entryPropName = entryPropName;
    }

    /**
     * Returned as the live list, so conditions added through it stay in this object.
     */
    public List<Map<String, Object>> getSourceCondition() {
        return sourceCondition;
    }

    public boolean isHRPersonProp() {
        return isHRPersonProp;
    }

    public String getUseOrgFieldKey() {
        return useOrgFieldKey;
    }

    public void setUseOrgFieldKey(String useOrgFieldKey) {
        this.useOrgFieldKey = useOrgFieldKey;
    }

    public String getBaseDataFormat() {
        return baseDataFormat;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMainFormId() {
        return mainFormId;
    }

    public void setMainFormId(String mainFormId) {
        this.mainFormId = mainFormId;
    }
}

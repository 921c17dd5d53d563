/*
 * Converts parsed import rows into DynamicObject bills ready to save; each row's JSON holds field
 * values grouped under entity names. toDynamicObject picks a path from the template's import type
 * or a per-row group type: new rows get a primary key and are filled on a clone of a blank object,
 * and update rows are filled on existing bills found by primary key. setValues walks the row's
 * JSON for the main entity and converts each value through getPropValue. That method first applies
 * shared rules for keys, references, base data, combos, multi-language text and entries, then
 * serial- or concurrent-mode rules for dates, times and numbers. Each field failure is written as
 * a row error log through ImportStart, and rows with any error are left out of the result.
 */
package kd.hr.impt.core.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.lang.STConverter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.core.init.ImportStart;

/**
 * 将<code>ImportBillData</code>数据转为<code>DynamicObject</code>数据
 */
public class DataConvertDynamicObject {
    private static final Log log = LogFactory.getLog(DataConvertDynamicObject.class);
    public static final String NO_CACHE_ERROR = "can not find dynamicObject from cache";

    /**
     * 接口入口类
     */
    protected ImportStart importStart;

    /**
     * Supplies the combo item maps, looked up by top-level entity name and field key, that turn
     * imported combo text into stored values.
     */
    private InstoreDispatcher dispatcher;

    /**
     * Read once from the template; the values "new", "update" and "updateandnew" pick the branch
     * in toDynamicObject.
     */
    protected String importtype;

    public DataConvertDynamicObject(ImportStart importStart, InstoreDispatcher dispatcher) {
        this.importStart = importStart;
        this.dispatcher = dispatcher;
        importtype = this.importStart.getImportContext().getTpl().getString("importtype");
    }

    /**
     * 转为DynamicObject数据
     */
    @ExcludeFromJacocoGeneratedReport
    public DynamicObject[] toDynamicObject(List<ImportBillData> tempBilldatas, String groupType, DynamicObject blankDynamicObject) {
        List<DynamicObject> billObjs = new ArrayList<>(tempBilldatas.size());
        // The template type is tested before groupType, so a "new" or "update" template overrides
        // any row op type; groupType only decides when the template type is neither, as in the
        // per-row recursive call below.
        if ("new".equals(importtype) || "new".equals(groupType)) {
            // One id is reserved per row up front, even for rows that already have a key, so
            // ids[i] always pairs with the i-th row.
            long[] ids = DB.genGlobalLongIds(tempBilldatas.size());
            for (int i = 0; i < tempBilldatas.size(); i++) {
                ImportBillData data = tempBilldatas.get(i);
                // A row that already carries a pkId keeps it. Otherwise the "id" in the main
                // entity's JSON is used, and the reserved id is the fallback when that value is
                // empty.
                if (null == data.getPkId()) {
                    JSONObject jsonObject = data.getData().getJSONObject(data.getMainEntityId());
                    Object id = jsonObject.get("id");
                    if (ObjectUtils.isEmpty(id)) {
                        data.setPkId(ids[i]);
                    } else {
                        data.setPkId(id);
                    }
                }
                DynamicObject newDynamicObject = createNewDynamicObject(data, blankDynamicObject);
                // A null result means the row had errors that are already logged, so the row is
                // simply dropped from the output.
                if (newDynamicObject != null) {
                    billObjs.add(newDynamicObject);
                }
            }
        } else if ("update".equals(importtype) || "update".equals(groupType)) {
            List<DynamicObject> updateDatas = createUpdateDynamicObject(tempBilldatas);
            billObjs.addAll(updateDatas);
        } else if ("updateandnew".equals(importtype)) {
            // Because importtype is "updateandnew" here, the recursive call can only match on the
            // row's own op type. "new" builds a fresh bill, "update" fills a loaded one, and any
            // other op type yields nothing. Example: op types [new, update] give a new bill
            // followed by an updated bill, in input order.
            tempBilldatas.forEach(data -> {
                DynamicObject[] updateDynamicObjects = toDynamicObject(Collections.singletonList(data), data.getOpType(), blankDynamicObject);
                billObjs.addAll(Arrays.asList(updateDynamicObjects));
            });
        }
        // When importtype and groupType match none of the branches, the result is an empty array.
        return billObjs.toArray(new DynamicObject[billObjs.size()]);
    }

    /**
     * 将更新数据转为DynamicObject数据
     */
    @ExcludeFromJacocoGeneratedReport
    public List<DynamicObject> createUpdateDynamicObject(List<ImportBillData> tempBilldatas) {
        ImportContext importContext = importStart.getImportContext();
        List<DynamicObject> list = new ArrayList<>(tempBilldatas.size());
        Map<Object, DynamicObject> map = null;
        // In serial mode the existing bills for this batch are reloaded from the database;
        // otherwise the map prepared earlier in the shared base data container is used.
        if (importContext.isSerialModel()) {
            // 串行再查一次
            map = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
            List<Object> ids = tempBilldatas.stream().map(de -> de.getPkId()).collect(Collectors.toList());
            // Reads the entity name from the first row, so the batch must be non-empty and all its
            // rows must belong to one main entity.
            DynamicObject[] dynamicObjects = ImportServiceHelper.loadDynamicObjects(ids, tempBilldatas.get(0).getMainEntityId());
            for (DynamicObject oldBill : dynamicObjects) {
                map.put(oldBill.getPkValue(), oldBill);
            }
        } else {
            map = importContext.getBaseDataContainer().getExistsEntityDyMap();
        }
        for (ImportBillData data : tempBilldatas) {
            // Each bill is removed from the map once it is claimed, so in concurrent mode the
            // shared map shrinks as rows are converted.
            DynamicObject oldBill = map.get(data.getPkId());
            map.remove(data.getPkId());
            // Values are written onto the loaded bill in place, so fields absent from the row's
            // JSON keep their stored values.
            List<String> errors = setValues(oldBill, data);
            if (CollectionUtils.isEmpty(errors)) {
                list.add(oldBill);
            } else {
                // One error log entry is written per failed field, each spanning the row's start
                // and end index in the sheet.
                for (String error : errors) {
                    ImportRowErrorLog errResult = new ImportRowErrorLog(data.getSheetName(), data.getStartIndex(),
                            data.getEndIndex(), error, importStart.getImportContext().getImportLog());
                    importStart.writeRowErrorLog(errResult);
                }
            }
        }
        return list;
    }

    /**
     * 将新增数据转为DynamicObject数据
     */
    @ExcludeFromJacocoGeneratedReport
    public DynamicObject createNewDynamicObject(ImportBillData data, DynamicObject blankDynamicObject) {
        // Serves only as a local success flag and message holder; it is never returned.
        OperationResult result = new OperationResult();
        DynamicObject newBill = null;
        try {
            // Every row starts from its own clone of the shared blank object, so filling one row
            // never writes into the template or into another row.
            newBill = (DynamicObject) OrmUtils.clone(blankDynamicObject, false, true);
            List<String> errors = setValues(newBill, data);
            // The id is set after setValues, so any "id" value applied from the JSON is
            // overwritten by the pkId chosen in toDynamicObject.
            newBill.set("id", data.getPkId());
            if (CollectionUtils.isEmpty(errors)) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                for (String error : errors) {
                    ImportRowErrorLog errResult = new ImportRowErrorLog(data.getSheetName(), data.getStartIndex(),
                            data.getEndIndex(), error, importStart.getImportContext().getImportLog());
                    importStart.writeRowErrorLog(errResult);
                }
            }
        } catch (Throwable e) {
            // An unexpected failure, for example in cloning, becomes one message that is logged
            // below. Field errors were logged one by one above and leave the message blank, so
            // they are not logged twice.
            log.error("DataConvertDynamicObject_createNewDynamicObject exception.", e);
            result.setSuccess(false);
            result.setMessage(ImportRowErrorLog.getExceptionInfoWithSys(e));
        }
        // 总体校验信息
        if (!result.isSuccess()) {
            if (StringUtils.isNotBlank(result.getMessage())) {
                ImportRowErrorLog errResult = new ImportRowErrorLog(data.getSheetName(), data.getStartIndex(),
                        data.getEndIndex(), result.getMessage(), importStart.getImportContext().getImportLog());
                importStart.writeRowErrorLog(errResult);
            }
        }
        // A new bill is returned only when every field converted without error.
        return result.isSuccess() ? newBill : null;
    }

    /**
     * 设置属性值
     */
    protected List<String> setValues(DynamicObject bill, ImportBillData importBillData) {
        List<String> errors = new LinkedList<>();
        // Only JSON keys that name a property of the bill's type are applied; other keys are
        // skipped without any error.
        DataEntityPropertyCollection properties = bill.getDynamicObjectType().getProperties();
        // The row's data holds one JSON section per entity name, and this picks the section for
        // the bill's own entity.
        JSONObject jsonObject = importBillData.getData().getJSONObject(bill.getDataEntityType().getName());
        Iterator<Map.Entry<String, Object>> iterator = jsonObject.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            String fieldKey = next.getKey();
            Object prop = properties.get(fieldKey);
            if (ObjectUtils.isEmpty(prop)) {
                continue;
            }
            try {
                // A failing field is recorded and the loop continues, so one bad cell does not
                // stop the row's other fields from being set.
                Object propValue = getPropValue(prop, fieldKey, next.getValue(), bill, importBillData.getOpType());
                // "$ignore" means the field is left untouched. It comes back for a base-data field
                // whose shared conversion gave null even though a value was present, such as a
                // reference object with an empty id.
                if (!"$ignore".equals(propValue)) {
                    bill.set(fieldKey, propValue);
                }
                // 更新时，清空依赖该类型字段且未导入的分类字段
                if (prop instanceof ItemClassTypeProp) {
                    if ("update".equals(importBillData.getOpType())){
                        // bill.get reads the value just set, so the test passes when the converted
                        // value is a String stored as is. Item-class fields tied to this type
                        // field and absent from the row are then cleared, so they cannot keep a
                        // class from the previous type.
                        Object old = bill.get(fieldKey);
                        if (String.valueOf(old).equals(propValue)){
                            properties.stream().filter(prop2 ->
                                prop2 instanceof ItemClassProp && !jsonObject.containsKey(prop2.getName())
                                    && ((ItemClassProp) prop2).getTypePropName().equals(fieldKey)
                            ).forEach(prop3->
                                bill.set(prop3.getName(),null)
                            );
                        }
                    }
                }
            } catch (Throwable e) {
                // The field key is logged separately so the failing column can be found next to
                // the stack trace.
                log.info("DataConvertDynamicObject_setValues_fieldKey={}", fieldKey);
                log.error("DataConvertDynamicObject_setValues exception.", e);
                errors.add(ImportRowErrorLog.getExceptionInfoWithSys(e));
            }
        }
        return errors;
    }

    /**
     * 处理值
     */
    private Object getPropValue(Object prop, String key, Object val, DynamicObject bill, String opType) throws ParseException {
        // The mode is read from the context on every call, and the same rule applies to nested
        // entry fields.
        if (importStart.getImportContext().isSerialModel()) {
            return getPropValueUsedBySerialModel(prop, key, val, bill, opType);
        } else {
            return getPropValueUsedByConcurrentModel(prop, key, val, bill, opType);
        }
    }
    @ExcludeFromJacocoGeneratedReport
    private Object getPropValueUsedBySerialModel(Object prop, String key, Object val, DynamicObject bill, String opType) throws ParseException {
        // A null from the shared rules means either the type was not handled or it was handled
        // with a null result. Either way, control falls through to the rules below, and a null
        // value usually ends up returned unchanged by the final branch.
        Object commonPropValue = getCommonPropValue(prop, key, val, bill, opType);
        if (commonPropValue != null) {
            return commonPropValue;
        }
        // 日期类型
        if (prop instanceof DateProp) {
            // Long values are taken as epoch milliseconds and wrapped in a Timestamp; other values
            // pass through unchanged.
            if (val instanceof Long) {
                return new Timestamp((long) val);
            }
            return val;
        }
        // 日期时间类型
        else if (prop instanceof DateTimeProp) {
            DateTimeProp dateTimeProp = (DateTimeProp) prop;
            return HIESUtil.tranImptDateTimeProp(val, dateTimeProp, bill);
        }
        // 时间日历
        else if (prop instanceof TimeProp) {
            // A String is parsed as an ISO local time first. A LocalTime
            // becomes seconds since midnight: 08:30:15 gives 8*3600 + 30*60 + 15 = 30615.
            if (val instanceof String) {
                val = LocalTime.parse((String) val);
            }
            LocalTime localTime = (LocalTime)val;
            return localTime.getHour()*60*60 + localTime.getMinute()*60 + localTime.getSecond();
        }
        // 基础型
        else if (prop instanceof IBasedataField && val != null) {
            // For base-data fields the shared rules already produced any usable value, so a
            // non-null value that reaches this point is not written.
            return "$ignore";
        } else {
            return val;
        }
    }

    private Object getPropValueUsedByConcurrentModel(Object prop, String key, Object val, DynamicObject bill, String opType) throws ParseException {
        Object commonPropValue = getCommonPropValue(prop, key, val, bill, opType);
        if (commonPropValue != null) {
            return commonPropValue;
        }
        // 数值型
        if (prop instanceof IDataEntityProperty && ((IDataEntityProperty) prop).getPropertyType() == BigDecimal.class
                && val instanceof String) {
            return new BigDecimal((String)val);
        }
        // 时间日历
        else if (prop instanceof TimeProp) {
            // Unlike serial mode, only a LocalTime is converted here, using the same
            // seconds-since-midnight sum, and dates fall through to the final branch unchanged.
            LocalTime localTime = (LocalTime)val;
            return localTime.getHour()*60*60 + localTime.getMinute()*60 + localTime.getSecond();
        }
        // 日期时间类型
        else if (prop instanceof DateTimeProp) {
            DateTimeProp dateTimeProp = (DateTimeProp) prop;
            return HIESUtil.tranImptDateTimeProp(val, dateTimeProp, bill);
        }
        // 基础型
        else if (prop instanceof IBasedataField && val != null) {
            return "$ignore";
        } else {
            return val;
        }
    }
    @ExcludeFromJacocoGeneratedReport
    private Object getCommonPropValue(Object prop, String key, Object val, DynamicObject bill, String opType) throws ParseException {
        // 主键
        if (prop instanceof PKFieldProp) {
            // A null key stays null, which sends control on to the mode-specific rules.
            if (val == null) {
                return null;
            }
            // On a Long key property, a Long is kept and a String is parsed, so "1001" becomes
            // 1001L; on other key properties the value is cast to String.
            return prop instanceof LongProp ? val instanceof Long ? val : Long.valueOf((String)val) : (String)val;
        }
        // 行政区划
        else if (prop instanceof AdminDivisionProp) {
            String temp = (String) val;
            // The value must split on "##" into exactly two parts, and the second part is
            // returned: "A##B" gives "B". Any other shape gives null through the method's final
            // return.
            String[] split = StringUtils.split(temp, "##");
            if (split.length == 2) {
                return split[1];
            }
        }
        // 引用单据
        else if (prop instanceof RefBillProp) {
            if (val == null) {
                return null;
            }
            // The JSON carries the reference's id and its entity under "$refbillentity". Integer
            // ids are widened to Long because JSON parsing gives Integer for small numbers.
            JSONObject map = (JSONObject) val;
            Object id = map.get("id");
            if (ObjectUtils.isEmpty(id)) {
                return null;
            }
            if (id instanceof Integer) {
                id = ((Integer) id).longValue();
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper(map.getString("$refbillentity"));
            // Returns an empty object of the referenced entity with only its id set; nothing is
            // loaded from storage here.
            DynamicObject basedataentity = helper.generateEmptyDynamicObject();
            basedataentity.set("id", id);
            return basedataentity;
        }
        // 基础资料
        else if (prop instanceof BasedataProp) {
            if (val == null) {
                return null;
            }
            // Values that are not JSON objects are returned unchanged.
            if (!(val instanceof JSONObject)) {
                return val;
            }
            JSONObject map = (JSONObject) val;
            Object id = map.get("id");
            if (ObjectUtils.isEmpty(id)) {
                return null;
            }
            if (id instanceof Integer) {
                id = ((Integer) id).longValue();

            }
            String name = ((BasedataProp) prop).getName();
            String relBDFieldNumber = map.getString("$relBDFieldNumber");
            // When "$relBDFieldNumber" is given, it replaces the property name as the field part
            // of the lookup key.
            if (StringUtils.isNotBlank(relBDFieldNumber)) {
                name = relBDFieldNumber;
            }
            // The entity is looked up in the preloaded base data container by belong entity, base
            // data entity, field name and id. A miss throws, and setValues turns that into a field
            // error.
            DynamicObject basedataentity =
                    importStart.getImportContext().getBaseDataContainer().getBasedataIdMap(map.getString("$basedataBelongEntity"),
                            map.getString("$basedataentity"), name,
                            id);
            if (basedataentity == null) {
                log.info("basedata_not_find,map=" + map.toJSONString());
                throw new KDBizException("basedata not find.");
            }
            // Sets the bill as the parent of the base data object that is returned.
            basedataentity.setParent(bill);
            return basedataentity;
        }
        // 多选基础资料
        else if (prop instanceof MulBasedataProp) {
            if (val == null) {
                return null;
            }
            // Each JSON item needs both "$basedataentity" and an id, and items missing either are
            // skipped. Each found entity is wrapped in a row holding both the object (fbasedataid)
            // and its key (fbasedataid_id).
            MulBasedataDynamicObjectCollection collection = new MulBasedataDynamicObjectCollection();
            DynamicObjectType type = ((MulBasedataProp) prop).getDynamicCollectionItemPropertyType();
            JSONArray items = (JSONArray) val;
            ListIterator<Object> objectListIterator = items.listIterator();
            while (objectListIterator.hasNext()) {
                JSONObject next = (JSONObject) objectListIterator.next();
                String key0 = next.getString("$basedataentity");
                if (StringUtils.isEmpty(key0)) {
                    continue;
                }
                DynamicObject entryitem = new DynamicObject(type);
                Object id = next.get("id");
                if (ObjectUtils.isEmpty(id)) {
                    continue;
                }
                if (id instanceof Integer) {
                    id = ((Integer) id).longValue();
                }
                DynamicObject basedataentity =
                        importStart.getImportContext().getBaseDataContainer().getBasedataIdMap(next.getString("$basedataBelongEntity"), key0,
                                ((MulBasedataProp) prop).getName(),
                                id);
                if (basedataentity == null) {
                    log.info("basedata_not_find,next=" + next.toJSONString());
                    throw new KDBizException("basedata not find.");
                }
                entryitem.set("fbasedataid", basedataentity);
                entryitem.set("fbasedataid_id", basedataentity.getPkValue());
                entryitem.setParent(bill);
                collection.add(entryitem);
            }
            // When every item was skipped, null is returned instead of an empty collection.
            if (collection.size() == 0) {
                return null;
            }
            return collection;
        }
        // 下拉框
        else if (prop instanceof ComboProp) {
            // The text is split on the ASCII comma first, then on the full-width comma, and
            // otherwise taken as one item: "A，B" gives ["A", "B"]. Each label is mapped to its
            // stored value, and the values are joined with ASCII commas.
            if (prop instanceof MulComboProp) {
                String temp = (String) val;
                String[] split = new String[0];
                if (temp.contains(",")) {
                    split = temp.split(",");
                } else if (temp.contains("，")) {
                    split = temp.split("，");
                } else {
                    split = new String[]{temp};
                }
                List<String> list = new ArrayList<>(split.length);
                for (String item : split) {
                    // Combo maps are kept per top-level entity, so fields of an entry row resolve
                    // against the bill's root entity.
                    Map<String, String> itemsMap = (Map) dispatcher.getComboItems().get(findTopParentId(bill), key);
                    list.add(itemsMap.get(item));
                }
                return String.join(",", list);
            } else {
                // A label that is not in the map gives null.
                Map<String, String> itemsMap = (Map) dispatcher.getComboItems().get(findTopParentId(bill), key);
                return itemsMap.get(val);
            }
        }
        // 多语言文本
        else if (prop instanceof MuliLangTextProp) {
            // The JSON maps locale keys to text, which is written into the bill's existing locale
            // string in place, so locales that were not imported keep their current text.
            JSONObject map = (JSONObject) val;
            ILocaleString str = bill.getLocaleString(key);
            Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> next = iterator.next();
                // 赋值
                str.setItem(next.getKey(), (String) next.getValue());
            }
            // 新增时，繁体为空则由简体转换
            if ("new".equalsIgnoreCase(opType)) {
                // Only for new rows: a blank Traditional Chinese value is filled by converting the
                // imported Simplified Chinese text.
                if (StringUtils.isBlank(str.getLocaleValue_zh_TW()) && StringUtils.isNotBlank(str.getLocaleValue_zh_CN())) {
                    String tw = STConverter.sc2tc((String) map.get("zh_CN"));
                    str.setLocaleValue_zh_TW(tw);
                }
            }
            // GLang is set after all locale updates, so it takes the value of getLocaleValue at
            // that point.
            str.setItem("GLang", str.getLocaleValue());
            return str;
        }
        // 分录
        else if (prop instanceof EntryProp) {
            // On update, the bill's existing collection is reused and its rows are indexed by id;
            // otherwise rows go into a new, empty collection.
            DynamicObjectCollection collection = null;
            Map<Long, DynamicObject> oldEntryMap = Maps.newHashMapWithExpectedSize(16);
            if ("update".equalsIgnoreCase(opType)) {
                collection = bill.getDynamicObjectCollection(key);
                for (DynamicObject item : collection){
                    oldEntryMap.put(item.getLong("id"),item);
                }
            } else {
                collection = new DynamicObjectCollection();
            }
            JSONArray entryEntity = (JSONArray) val;
            DynamicObjectType type = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
            DataEntityPropertyCollection properties = ((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperties();
            int seq = 1;
            ListIterator<Object> objectListIterator = entryEntity.listIterator();
            while (objectListIterator.hasNext()) {
                JSONObject next = (JSONObject) objectListIterator.next();
                DynamicObject entryitem = null;
                // 分录ID
                if ("update".equalsIgnoreCase(opType)) {
                    // The column key + "_id" holds an existing row id as a string. A matched row
                    // is updated in place. An unknown id makes a new row in tree entries, and in
                    // other entries the JSON row is skipped. A blank id always makes a new row.
                    String entryid = (String) next.get(key + "_id");
                    if (StringUtils.isNotBlank(entryid)) {
                        entryitem = oldEntryMap.get(Long.parseLong(entryid));
                        if (entryitem == null && prop instanceof TreeEntryProp){
                            entryitem = createNewEntryRow(type);
                        } else if (entryitem == null) {
                            continue;
                        }
                    } else {
                        entryitem = createNewEntryRow(type);
                    }
                } else {
                    entryitem = createNewEntryRow(type);
                }
                // Only new rows have id 0; existing rows are already in the collection. A new row
                // gets a fresh id, which is also written back into the JSON under the entry name +
                // "_id", and the row is then added and parented.
                if (entryitem.getLong("id") == 0) {
                    entryitem.set("id", ID.genLongId());
                    next.put(((EntryProp) prop).getName() + "_id", entryitem.getString("id"));
                    collection.add(entryitem);
                    entryitem.setParent(bill);
                }
                // 分录属性
                Iterator<Map.Entry<String, Object>> iterator1 = next.entrySet().iterator();
                while (iterator1.hasNext()) {
                    Map.Entry<String, Object> next1 = iterator1.next();
                    String key1 = next1.getKey();
                    IDataEntityProperty property = null;
                    // 树形分录的id、pid列找不到对应属性时，取字段尾缀
                    if (prop instanceof TreeEntryProp) {
                        // For tree entries, "x_id" or "x_pid" is first looked up as "x.id" or
                        // "x.pid". If no such property exists, the key is cut to the text after
                        // the last underscore, so "tree_pid" becomes "pid".
                        if (key1.endsWith("_id") || key1.endsWith("_pid")) {
                            property = (IDataEntityProperty)properties.get(key1.replace("_id", ".id").replace("_pid", ".pid"));
                            if (property == null) {
                                key1 = key1.substring(key1.lastIndexOf("_") + 1);
                            }
                        }
                    }
                    property = (IDataEntityProperty) properties.get(key1);
                    if (ObjectUtils.isEmpty(property)) {
                        continue;
                    }
                    // Converts the entry field recursively, with the entry row standing in as the
                    // bill, so nested entries and combos follow the same rules.
                    Object propValue = getPropValue(property, key1, next1.getValue(), entryitem, opType);
                    if (!"$ignore".equals(propValue)) {
                        entryitem.set(key1, propValue);
                    }
                }
                // seq counts the JSON rows written, starting at 1, so skipped rows use no number.
                // Existing rows that are absent from the JSON keep their old seq.
                entryitem.set("seq", seq);
                seq = seq + 1;
            }
            return collection;
        }
        // Reached by unhandled property types and by administrative-division values that do not
        // split into two parts.
        return null;
    }

    @ExcludeFromJacocoGeneratedReport
    private DynamicObject createNewEntryRow(DynamicObjectType type){
        // Time fields of a new row are preset to -1, so a time column missing from the imported
        // row keeps -1 rather than the type's default.
        DynamicObject entryitem = new DynamicObject(type);
        type.getProperties().forEach(pro -> {
            if (pro instanceof TimeProp) {
                entryitem.set(pro.getName(), -1);
            }
        });
        return entryitem;
    }

    @ExcludeFromJacocoGeneratedReport
    private String findTopParentId(DynamicObject dy) {
        // Walks up at most two parent levels and returns the name of the root entity for a bill,
        // an entry or a sub-entry; deeper nesting returns an empty string, which then serves as
        // the combo map key.
        IDataEntityType parent1 = dy.getDataEntityType().getParent();
        if (parent1 == null) {
            return dy.getDataEntityType().getName();
        } else {
            IDataEntityType parent2 = parent1.getParent();
            if (parent2 == null) {
                return parent1.getName();
            } else {
                IDataEntityType parent3 = parent2.getParent();
                if (parent3 == null) {
                    return parent2.getName();
                } else {
                    return "";
                }
            }
        }
    }

}

/*
 * Turns multi-entity bills into data objects ready to save, one map per bill: each entity number
 * in the bill's data maps to the list of its objects (the main record, and one object per row of
 * a related entity), and "id" maps to the bill's primary key. Every record follows its own
 * operation (the row's $opType, else the bill's): new records are filled on a copy of the entity's
 * blank object and get an id, which is written back into the row's JSON "id" so rows can later be
 * traced to their Excel lines; update records are filled on the stored record, delete records are
 * the stored record. A related record's empty reference to the main entity is set to the bill's
 * main record. A bill with any failing record is left out; its errors are logged against the
 * record's rows and the bill's rows.
 */
package kd.hr.impt.core.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.id.ID;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.core.init.ImportStart;

/**
 * 将多实体<code>ImportBillData</code>数据组合转为<code>DynamicObject</code>数据
 */
public class CombineDataConvertDynamicObject extends DataConvertDynamicObject {

    private final InstoreDispatcher dispatcher;

    public CombineDataConvertDynamicObject(ImportStart importStart, InstoreDispatcher dispatcher) {
        super(importStart, dispatcher);
        this.dispatcher = dispatcher;
    }

    public List<Map<String, Object>> toDynamicObject(List<ImportBillData> tempBilldatas,
                                                     Map<String, DynamicObject> entityBlankDynamicObject) {
        Map<String, Map<Object, DynamicObject>> storedRecords = loadStoredRecords(tempBilldatas, entityBlankDynamicObject);
        List<Map<String, Object>> result = new ArrayList<>(tempBilldatas.size());
        for (ImportBillData bill : tempBilldatas) {
            Map<String, Object> record = convertBill(bill, entityBlankDynamicObject, storedRecords);
            if (record != null) {
                result.add(record);
            }
        }
        return result;
    }

    private Map<String, Object> convertBill(ImportBillData bill, Map<String, DynamicObject> blanks,
                                            Map<String, Map<Object, DynamicObject>> storedRecords) {
        Map<String, Object> record = new LinkedHashMap<>(8);
        String billOpType = opTypeOf(bill.getOpType());
        boolean mainFailed = false;
        boolean childFailed = false;
        for (Map.Entry<String, Object> entry : bill.getData().entrySet()) {
            String entityId = entry.getKey();
            DynamicObject blank = blanks.get(entityId);
            // Only entity numbers with a form carry records; marker keys such as $groupId do not.
            if (blank == null) {
                continue;
            }
            List<DynamicObject> objects = new ArrayList<>(4);
            if (entry.getValue() instanceof JSONObject) {
                JSONObject json = (JSONObject) entry.getValue();
                if (ObjectUtils.isEmpty(bill.getPkId())) {
                    Object id = json.get("id");
                    bill.setPkId(ObjectUtils.isEmpty(id) ? (Object) ID.genLongId() : pkOf(id, blank));
                }
                json.put("id", bill.getPkId());
                DynamicObject dy = convertRecord(bill, entityId, json, billOpType, bill.getPkId(), bill.getStartIndex(),
                    bill.getEndIndex(), blank, storedRecords);
                mainFailed |= dy == null;
                addIfPresent(objects, dy);
            } else if (entry.getValue() instanceof JSONArray) {
                JSONArray rows = (JSONArray) entry.getValue();
                for (int i = 0; i < rows.size(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    String opType = rowOpType(row, billOpType);
                    Object id = pkOf(row.get("id"), blank);
                    if (ObjectUtils.isEmpty(id) && "new".equals(opType)) {
                        id = ID.genLongId();
                    }
                    row.put("id", id);
                    Integer start = row.getInteger("$startIndex");
                    int rowStart = start == null ? bill.getStartIndex() : start;
                    Integer end = row.getInteger("$endIndex");
                    DynamicObject dy = convertRecord(bill, entityId, row, opType, id, rowStart, end == null ? rowStart : end,
                        blank, storedRecords);
                    childFailed |= dy == null;
                    addIfPresent(objects, dy);
                }
            }
            record.put(entityId, objects);
        }
        if (mainFailed || childFailed) {
            // The bill is saved as a whole or not at all, so its own rows are marked as well.
            if (!mainFailed) {
                writeError(bill.getSheetName(), bill.getStartIndex(), bill.getEndIndex(), ResManager.loadKDString(
                    "关联实体数据转换失败，整单未导入。", "CombineDataConvertDynamicObject_0", "hrmp-hies-import"));
            }
            return null;
        }
        linkToMainRecord(record, bill.getMainEntityId());
        record.put("id", bill.getPkId());
        return record;
    }

    /**
     * Sets each related record's empty reference to the main entity to the bill's main record.
     */
    @SuppressWarnings("unchecked")
    private static void linkToMainRecord(Map<String, Object> record, String mainEntityId) {
        List<DynamicObject> mains = (List<DynamicObject>) record.get(mainEntityId);
        if (mains == null || mains.isEmpty()) {
            return;
        }
        record.forEach((entityId, objects) -> {
            if (entityId.equals(mainEntityId)) {
                return;
            }
            for (DynamicObject dy : (List<DynamicObject>) objects) {
                for (IDataEntityProperty prop : dy.getDynamicObjectType().getProperties()) {
                    if (prop instanceof BasedataProp && mainEntityId.equals(((BasedataProp) prop).getBaseEntityId())
                        && dy.get(prop.getName()) == null) {
                        dy.set(prop.getName(), mains.get(0));
                    }
                }
            }
        });
    }

    /**
     * Converts one record of the bill; null when it failed, with the errors already logged.
     */
    private DynamicObject convertRecord(ImportBillData bill, String entityId, JSONObject json, String opType, Object id,
                                        int startIndex, int endIndex, DynamicObject blank,
                                        Map<String, Map<Object, DynamicObject>> storedRecords) {
        JSONObject data = new JSONObject(2);
        data.put(entityId, json);
        ImportBillData piece = new ImportBillData();
        piece.setMainEntityId(entityId);
        piece.setData(data);
        piece.setSheetName(sheetOf(entityId, bill));
        piece.setBillIndex(bill.getBillIndex());
        piece.setStartIndex(startIndex);
        piece.setEndIndex(endIndex);
        piece.setOpType(opType);
        piece.setPkId(id);
        if ("new".equals(opType)) {
            return createNewDynamicObject(piece, blank);
        }
        Map<Object, DynamicObject> stored = storedRecords.get(entityId);
        DynamicObject oldRecord = stored == null || id == null ? null : stored.get(id);
        if (oldRecord == null) {
            writeError(piece.getSheetName(), startIndex, endIndex, NO_CACHE_ERROR);
            return null;
        }
        if ("delete".equals(opType)) {
            return oldRecord;
        }
        List<String> errors = setValues(oldRecord, piece);
        if (errors.isEmpty()) {
            return oldRecord;
        }
        errors.forEach(error -> writeError(piece.getSheetName(), startIndex, endIndex, error));
        return null;
    }

    /**
     * Stored records of every update or delete record in the batch, by entity number and key. In
     * serial mode they are read again; otherwise the records loaded during validation are used and
     * only the missing ones are read.
     */
    private Map<String, Map<Object, DynamicObject>> loadStoredRecords(List<ImportBillData> bills,
                                                                      Map<String, DynamicObject> blanks) {
        Map<String, List<Object>> idsByEntity = new HashMap<>(8);
        for (ImportBillData bill : bills) {
            String billOpType = opTypeOf(bill.getOpType());
            for (Map.Entry<String, Object> entry : bill.getData().entrySet()) {
                if (!blanks.containsKey(entry.getKey())) {
                    continue;
                }
                if (entry.getValue() instanceof JSONObject) {
                    Object id = pkOf(bill.getPkId() != null ? bill.getPkId() : ((JSONObject) entry.getValue()).get("id"),
                        blanks.get(entry.getKey()));
                    addStoredId(idsByEntity, entry.getKey(), billOpType, id);
                } else if (entry.getValue() instanceof JSONArray) {
                    JSONArray rows = (JSONArray) entry.getValue();
                    for (int i = 0; i < rows.size(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        addStoredId(idsByEntity, entry.getKey(), rowOpType(row, billOpType),
                            pkOf(row.get("id"), blanks.get(entry.getKey())));
                    }
                }
            }
        }
        ImportContext importContext = importStart.getImportContext();
        Map<Object, DynamicObject> validated = importContext.isSerialModel() || importContext.getBaseDataContainer() == null
            ? null : importContext.getBaseDataContainer().getExistsEntityDyMap();
        Map<String, Map<Object, DynamicObject>> result = new HashMap<>(idsByEntity.size());
        idsByEntity.forEach((entityId, ids) -> {
            Map<Object, DynamicObject> records = new HashMap<>(ids.size());
            List<Object> toLoad = new ArrayList<>(ids.size());
            for (Object id : ids) {
                DynamicObject dy = validated == null ? null : validated.remove(id);
                if (dy != null) {
                    records.put(id, dy);
                } else {
                    toLoad.add(id);
                }
            }
            if (!toLoad.isEmpty()) {
                for (DynamicObject dy : ImportServiceHelper.loadDynamicObjects(toLoad, entityId)) {
                    records.put(ImportBillData.toPk(dy.getPkValue()), dy);
                }
            }
            result.put(entityId, records);
        });
        return result;
    }

    private void addStoredId(Map<String, List<Object>> idsByEntity, String entityId, String opType, Object id) {
        if (!"new".equals(opType) && !ObjectUtils.isEmpty(id)) {
            idsByEntity.computeIfAbsent(entityId, key -> new ArrayList<>()).add(id);
        }
    }

    /**
     * new, update or delete; a record without its own operation follows the template's import type.
     */
    private String opTypeOf(String opType) {
        String op = StringUtils.isBlank(opType) ? importtype : opType;
        return "update".equals(op) || "delete".equals(op) ? op : "new";
    }

    /**
     * A row's own operation ($opType), else the bill's.
     */
    private String rowOpType(JSONObject row, String billOpType) {
        return StringUtils.isBlank(row.getString("$opType")) ? billOpType : opTypeOf(row.getString("$opType"));
    }

    /**
     * A key as the stored records are keyed: text spelling a number, as a sheet gives it, is read as
     * that number when the entity's key is a long.
     */
    private static Object pkOf(Object id, DynamicObject blank) {
        Object pk = ImportBillData.toPk(id);
        if (pk instanceof String && ((String) pk).trim().matches("-?\\d{1,18}")
            && blank.getDynamicObjectType().getPrimaryKey() instanceof LongProp) {
            return Long.valueOf(((String) pk).trim());
        }
        return pk;
    }

    private String sheetOf(String entityId, ImportBillData bill) {
        String sheetName = dispatcher.getEntitySheetMap().get(entityId);
        return StringUtils.isBlank(sheetName) ? bill.getSheetName() : sheetName;
    }

    private void writeError(String sheetName, int startIndex, int endIndex, String msg) {
        importStart.writeRowErrorLog(
            new ImportRowErrorLog(sheetName, startIndex, endIndex, msg, importStart.getImportContext().getImportLog()));
    }

    private static void addIfPresent(List<DynamicObject> objects, DynamicObject dy) {
        if (dy != null) {
            objects.add(dy);
        }
    }
}

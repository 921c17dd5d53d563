/*
 * Caches the base data that import validation looks up, so each imported reference value is
 * queried once and later rows reuse the result. Records are grouped under an
 * "entityNumber&baseEntityId&fieldId" key: basedataTable maps each import value to a list of
 * stored forms, and basedataIdMap maps each record's primary key to the same stored form. While a
 * key holds fewer import values than the configured F7 cache limit, records stay as
 * DynamicObjects. Past that limit, they are serialized into a lazily created off-heap manager, or
 * compressed to bytes when off-heap space is full, and readers rebuild them with the type recorded
 * per key. The remaining concurrent maps hold permission sets, existing entities, failed field
 * values and admin division ids that callers share and mutate directly.
 */
package kd.hr.impt.core.validate.dto;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.cache.EHcacheDiskCacheManager;
import kd.hr.hies.common.cache.NettyOutJVMHeapManager;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.dto.Pair;
import kd.hr.hies.common.util.TextCompressUtil;
import kd.hr.hies.common.util.serial.HIESDataEntitySerializer;
import kd.hr.hies.common.util.serial.HIESDataEntitySerializerOption;

/**
 * @description: 保存导入文件中所有基础资料数据，文件中出现时只查询一次，导入成功数据继续加入容器
 */
public class BaseDataContainer {


    private static final Log LOGGER = LogFactory.getLog(BaseDataContainer.class);

    /**
     * Guards lazy creation of the off-heap and disk cache managers, so that threads racing past
     * the null check still leave a single instance in place.
     */
    private ReentrantLock createLock = new ReentrantLock();


    /**
     * 基础资料序列化对象的类型，用于反序列化
     */
    private ConcurrentHashMap<String, DynamicObjectType> basedataSelectType;

    /**
     * 基础资料查询存储
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<Object, List<Object>>> basedataTable;

    /**
     * 基础资料id 与 名称存储map
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<Object, Object>> basedataIdMap;

    /**
     * 引用单据id 与 名称存储map
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<Object, Object>> refBillIdMap;

    private ConcurrentHashMap<Object, DynamicObject> existsEntityDyMap;

    private ConcurrentHashMap<String, Map<Object, Object>> validateFailedBillDataFieldVaues;

    /**
     * Keyed by entity; getPermBU and setPermBU both read and write this same map, whatever their
     * parameter names say.
     */
    private Map<String, List<Long>> permBUMap;

    /**
     * Outer key is the parent entity number; inner key is "baseDataEntityNum#fieldNum"; the sets
     * only grow, because each add merges into them.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, Set<Object>>> dataRulePermBasedataTable;

    /**
     * Entity number, then use-org id, then a set of Long ids that setControlledBDPermTable unions
     * into.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<Long, Set<Long>>> controlledBDPermTable;

    private ConcurrentHashMap<String, Map<Object, Boolean>> mainOrgPerm;

    private ConcurrentHashMap<String, Long> adminDivisionMap;


    /**
     * Number of records that fell back to compressed byte arrays because off-heap space was full.
     */
    private AtomicInteger byteDyCount = new AtomicInteger(0);
    /**
     * Sum of those compressed array lengths, in bytes.
     */
    private AtomicInteger byteDyLength = new AtomicInteger(0);
    /**
     * Number of records successfully placed off-heap.
     */
    private AtomicInteger outJVMHeapCount = new AtomicInteger(0);
    /**
     * Holds the manager's put position copied after each successful off-heap put, not a running
     * sum kept here.
     */
    private int outJVMHeapUseSize;

    /**
     * 基础资料将对象序列化后存储在堆外内存中，等读取基础资料时再反序列化
     */
    private volatile NettyOutJVMHeapManager outJVMHeapManager;

    /**
     * 基础资料将对象序列化后存储在磁盘缓存中，等读取基础资料时再反序列化
     */
    private EHcacheDiskCacheManager diskCacheManager;

    /**
     * All maps start empty. The off-heap and disk managers stay null until a key first exceeds the
     * cache limit.
     */
    public BaseDataContainer() {
        basedataSelectType = new ConcurrentHashMap<>(16);
        basedataTable = new ConcurrentHashMap<>(16);
        basedataIdMap = new ConcurrentHashMap<>(16);
        refBillIdMap = new ConcurrentHashMap<>(16);
        permBUMap = Maps.newConcurrentMap();
        dataRulePermBasedataTable = new ConcurrentHashMap<>(16);
        controlledBDPermTable = new ConcurrentHashMap<>(16);
        existsEntityDyMap = new ConcurrentHashMap<>(16);
        validateFailedBillDataFieldVaues = new ConcurrentHashMap<>(16);
        mainOrgPerm = new ConcurrentHashMap<>(16);
        adminDivisionMap = new ConcurrentHashMap<>(16);
    }


    /**
     * 获取与currentF7Key首段相同的所有基础资料dymap
     */
    public Map<Object, List<DynamicObject>> getBaseDataDyMap(String entityNumber, String baseEntityId, String fieldId, Object currentF7Key) {
        // Same key format as addBaseDataDy, e.g. entity "A", base "B", field "C" gives "A&B&C"; a
        // mismatch in any part finds nothing.
        String key = entityNumber + "&" + baseEntityId + "&" + fieldId;
        ConcurrentHashMap<Object, List<Object>> map = basedataTable.get(key);
        if (ObjectUtils.isEmpty(map)) {
            return null;
        }
        // currentF7Key must be a String. Only the text before the first comma is compared, so for
        // "X1,Alpha" the cached keys "X1" and "X1,Beta" match but "X2,Alpha" does not.
        String[] csplit = ((String) currentF7Key).split(",");
        Map<Object, List<DynamicObject>> currentF7DataMap = Maps.newHashMapWithExpectedSize(map.size());
        Iterator<Map.Entry<Object, List<Object>>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object, List<Object>> entry = iterator.next();
            // Assumes every import value cached under this key is a String; any other key type
            // would throw here.
            String datakey = (String) entry.getKey();
            String[] csplit2 = datakey.split(",");
            if (csplit[0].equals(csplit2[0])) {
                // Goes through getBaseDataDy, so spilled entries are deserialized and each
                // matching list comes back as DynamicObjects.
                currentF7DataMap.put(datakey, getBaseDataDy(entityNumber, baseEntityId, fieldId, datakey));
            }
        }
        LOGGER.info("getBaseDataDyMap_currentF7DataMap.size:{},key:{},currentF7Key:{}", currentF7DataMap.size(), key, currentF7Key);
        return currentF7DataMap;
    }


    /**
     * Returns null when the key or the import value was never cached, and an empty list when
     * importValue is null. Callers can therefore tell "not yet queried" apart from "blank value".
     */
    public List<DynamicObject> getBaseDataDy(String entityNumber, String baseEntityId, String fieldId, Object importValue) {
        String key = entityNumber + "&" + baseEntityId + "&" + fieldId;
        ConcurrentHashMap<Object, List<Object>> map = basedataTable.get(key);
        if (map == null) {
            return null;
        }
        //importValue为null说明基础资料为null
        if (importValue == null) {
            LOGGER.info("getBaseDataDy_importValue is null,key:{}", key);
            return new LinkedList<>();
        }
        List<Object> list = map.get(importValue);
        if (!ObjectUtils.isEmpty(list)) {
            // Stored forms may be DynamicObjects, off-heap handles or compressed bytes; this
            // converts each back to a DynamicObject.
            return this.objectToDynamicObject(key, list);
        }

        return null;
    }

    /**
     * Returns the number of records stored, or 0 when the list is null or empty or this import
     * value is already cached. The first list stored for a value wins, and later ones are ignored.
     */
    public int addBaseDataDy(String entityNumber, String baseEntityId, String fieldId, Object importValue, List<DynamicObject> newDynamicObjects) {
        if (newDynamicObjects != null && newDynamicObjects.size() != 0) {
            String key = entityNumber + "&" + baseEntityId + "&" + fieldId;
            ConcurrentHashMap<Object, List<Object>> map = basedataTable.get(key);
            if (map == null) {
                // computeIfAbsent after the fast-path get makes concurrent first writers share one
                // inner map instead of overwriting each other.
                map = basedataTable.computeIfAbsent(key, val -> new ConcurrentHashMap<>(16));
            }
            Map<Object, Object> tempMap = Maps.newHashMapWithExpectedSize(newDynamicObjects.size());
            if (map.containsKey(importValue)) {
                return 0;
            }
            // Must run before map.put, because the spill decision counts the import values already
            // cached. tempMap collects each pk mapped to the same stored form, so the id index
            // reuses it without serializing again.
            List<Object> objects = this.dynamicObjectToObject(newDynamicObjects, tempMap, key);
            map.put(importValue, objects);
            tempMap.forEach((pkid, obj) -> {
                this.addBasedataIdMap(key, pkid, obj);
            });

            return objects.size();
        } else {
            return 0;
        }
    }

    /**
     * Looks a single record up by primary key rather than by import value; returns null for a null
     * baseEntityId, an unknown key or an unknown id.
     */
    public DynamicObject getBasedataIdMap(String entityNumber, String baseEntityId, String fieldId, Object id) {
        if (baseEntityId == null) {
            return null;
        }

        String key = entityNumber + "&" + baseEntityId + "&" + fieldId;
        ConcurrentHashMap<Object, Object> map = basedataIdMap.get(key);
        if (map == null) {
            return null;
        }
        Object obj = map.get(id);

        // For an unknown id, obj is null; objectToDynamicObject drops it, the list comes back
        // empty, and the method returns null.
        List<DynamicObject> dys = this.objectToDynamicObject(key, Collections.singletonList(obj));
        if (dys != null && dys.size() > 0) {
            return dys.get(0);
        }

        return null;
    }

    private void addBasedataIdMap(String key, Object id, Object value) {

        ConcurrentHashMap<Object, Object> map = basedataIdMap.get(key);
        if (map == null) {
            map = basedataIdMap.computeIfAbsent(key, val -> new ConcurrentHashMap<>(16));
        }
        map.put(id, value);
    }

    public List<Long> getPermBU(String entityId) {
        return permBUMap.get(entityId);
    }

    public void setPermBU(String entityNumber, List<Long> permBU) {
        permBUMap.put(entityNumber, permBU);
    }

    public Set<Object> getDataRulePermBasedata(String parentEntityNum, String baseDataEntityNum, String fieldNum) {
        ConcurrentHashMap<String, Set<Object>> map = dataRulePermBasedataTable.get(parentEntityNum);
        if (map == null) {
            return null;
        }
        return map.get(baseDataEntityNum + "#" + fieldNum);
    }

    /**
     * Unions into any existing set, e.g. adding {1,2} then {2,3} leaves {1,2,3}. The synchronized
     * set serializes concurrent addAll calls on the same entry.
     */
    public void addDataRulePermBasedata(String parentEntityNum, String baseDataEntityNum, String fieldNum, Set<Object> dataRulePermBasedata) {
        ConcurrentHashMap<String, Set<Object>> map = dataRulePermBasedataTable.get(parentEntityNum);
        if (map == null) {
            map = dataRulePermBasedataTable.computeIfAbsent(parentEntityNum, val -> new ConcurrentHashMap<>(16));
        }
        Set<Object> objects = map.computeIfAbsent(baseDataEntityNum + "#" + fieldNum, val -> Collections.synchronizedSet(Sets.newHashSet()));
        objects.addAll(dataRulePermBasedata);
    }

    /**
     * Returns the live table, so changes made through it affect later lookups here.
     */
    public ConcurrentHashMap<String, ConcurrentHashMap<String, Set<Object>>> getAllDataRulePermBasedata() {
        return this.dataRulePermBasedataTable;
    }

    public Set<Long> getControlledBDPermTable(String entityNumber, Long useOrgId) {
        ConcurrentHashMap<Long, Set<Long>> map = controlledBDPermTable.get(entityNumber);
        if (map == null) {
            return null;
        }
        return map.get(useOrgId);
    }

    public ConcurrentHashMap<String, ConcurrentHashMap<Long, Set<Long>>> getAllControlledBDPermTable() {
        return this.controlledBDPermTable;
    }

    /**
     * Merges like addDataRulePermBasedata: sets for the same entity and use org accumulate instead
     * of being replaced.
     */
    public void setControlledBDPermTable(String entityNumber, Long useOrgId, Set<Long> controlledBD) {
        ConcurrentHashMap<Long, Set<Long>> map = controlledBDPermTable.get(entityNumber);
        if (map == null) {
            map = controlledBDPermTable.computeIfAbsent(entityNumber, val -> new ConcurrentHashMap<>(16));
        }
        Set<Long> objects = map.computeIfAbsent(useOrgId, val -> Collections.synchronizedSet(Sets.newHashSet()));
        objects.addAll(controlledBD);
    }

    public Map<Object, DynamicObject> getExistsEntityDyMap() {
        return this.existsEntityDyMap;
    }

    /**
     * putAll merges: an incoming entry replaces any existing entry with the same key.
     */
    public void addExistsEntityDyMap(Map<Object, DynamicObject> existsEntityDyMap) {
        this.existsEntityDyMap.putAll(existsEntityDyMap);
    }

    public ConcurrentHashMap<String, Map<Object, Object>> getValidateFailedBillDataFieldVaues() {
        return this.validateFailedBillDataFieldVaues;
    }


    /**
     * Replaces the map reference; anyone still holding the previous map from the getter keeps the
     * old one.
     */
    public void setValidateFailedBillDataFieldVaues(ConcurrentHashMap<String, Map<Object, Object>> validateFailedBillDataFieldVaues) {
        this.validateFailedBillDataFieldVaues = validateFailedBillDataFieldVaues;
    }

    public ConcurrentHashMap<String, ConcurrentHashMap<Object, List<Object>>> getBasedataTable() {
        return this.basedataTable;
    }

    public ConcurrentHashMap<String, ConcurrentHashMap<Object, Object>> getBasedataIdMap() {
        return this.basedataIdMap;
    }

    public ConcurrentHashMap<String, ConcurrentHashMap<Object, Object>> getRefBillIdMap() {
        return refBillIdMap;
    }

    public ConcurrentHashMap<String, Map<Object, Boolean>> getMainOrgPerm() {
        return mainOrgPerm;
    }

    public void setMainOrgPerm(ConcurrentHashMap<String, Map<Object, Boolean>> mainOrgPerm) {
        this.mainOrgPerm = mainOrgPerm;
    }

    public Map<String, Long> getAdminDivisionMap() {
        return this.adminDivisionMap;
    }

    public void setAdminDivisionMap(ConcurrentHashMap<String, Long> adminDivisionMap) {
        this.adminDivisionMap = adminDivisionMap;
    }

    /**
     * The type stored here is what deserialization uses for every spilled record under this key;
     * one type per key, last write wins.
     */
    public void addBasedataSelectType(String key, DynamicObjectType type) {
        this.basedataSelectType.put(key, type);
    }

    public AtomicInteger getByteDyCount() {
        return byteDyCount;
    }

    public AtomicInteger getByteDyLength() {
        return byteDyLength;
    }

    public int getOutJVMHeapUseSize() {
        return outJVMHeapUseSize;
    }

    public AtomicInteger getOutJVMHeapCount() {
        return outJVMHeapCount;
    }

    public NettyOutJVMHeapManager getOutJVMHeapManager() {
        return outJVMHeapManager;
    }

    public EHcacheDiskCacheManager getDiskCacheManager() {
        return diskCacheManager;
    }

    public int getDiskCacheCount() {
        return diskCacheManager.getCacheCount().get();
    }

    public int getDiskCacheSize() {
        return diskCacheManager.getCacheSize().get();
    }

    public int getDiskCacheDirectoryFileCount() {
        return (int) diskCacheManager.getDirectoryFileCount();
    }

    public int getDiskCacheDirectorySize() {
        // Integer division by 1024 twice, truncated: 5,242,880 gives 5 and 1,048,575 gives 0.
        return (int) (diskCacheManager.getDirectorySize() / 1024 / 1024);
    }

    /**
     * Dispatches on the runtime type of each stored form. Elements matching no branch, including
     * null, are skipped, so the result can be shorter than sources.
     */
    private List<DynamicObject> objectToDynamicObject(String key, List<Object> sources) {
        List<DynamicObject> result = new ArrayList<>(sources.size());

        for (Object obj : sources) {
            if (obj instanceof DynamicObject) {
                result.add((DynamicObject) obj);
            } else if (obj instanceof byte[]) {
                // Compressed fallback form: decompress to text, then deserialize with the type
                // recorded for this key.
                String str = TextCompressUtil.decompress((byte[]) obj);
                Object dy = HIESDataEntitySerializer.deSerializerFromString(str, basedataSelectType.get(key));
                result.add((DynamicObject) dy);
            } else if (obj instanceof Pair) {
                // A Pair is the handle returned by outJVMHeapManager.put; the manager turns it
                // back into the serialized text.
                String str = outJVMHeapManager.get((Pair) obj);
                Object dy = HIESDataEntitySerializer.deSerializerFromString(str, basedataSelectType.get(key));
                result.add((DynamicObject) dy);
            } else if (obj instanceof String) {
                byte[] by = diskCacheManager.getByte((String) obj);
                String str = TextCompressUtil.decompress(by);
                Object dy = HIESDataEntitySerializer.deSerializerFromString(str, basedataSelectType.get(key));
                result.add((DynamicObject) dy);
            }
        }
        return result;
    }

    /**
     * Entity state, collection properties and type info are left out of the serialized text, while
     * complex properties are kept. Because the type is omitted, it is recorded per key before
     * serializing, and rebuilt objects carry no collection properties.
     */
    private List<Object> dynamicObjectToObject(List<DynamicObject> sources, Map<Object, Object> tempMap, String key) {
        List<Object> result = new ArrayList<>(sources.size());

        HIESDataEntitySerializerOption option = new HIESDataEntitySerializerOption();
        option.setIncludeDataEntityState(false);
        option.setIncludeComplexProperty(true);
        option.setIncludeCollectionProperty(false);
        option.setIncludeType(false);

        // map.size() counts distinct import values already cached under this key, not records, and
        // excludes the value being added. With a limit of 1000 and 999 values cached, the next
        // value stays in heap; with 1000 cached, it spills.
        ConcurrentHashMap<Object, List<Object>> map = basedataTable.computeIfAbsent(key, val -> new ConcurrentHashMap<>(16));
        //小于缓存数量，全部在内存缓存
        if (map.size() < MCConfigConstant.getF7CacheMaxCount()) {
            sources.forEach(obj -> {
                result.add(obj);
                tempMap.put(obj.getPkValue(), obj);
            });
        } else {
            //达到最大缓存数量，调用netty堆外缓存
            createNettyOutJVMHeapManager();
            sources.forEach(obj -> {
                this.addBasedataSelectType(key, obj.getDynamicObjectType());
                String str = HIESDataEntitySerializer.serializerToString(obj, option);
                //存放堆外内存
                Pair<Integer, Integer> put = outJVMHeapManager.put(str);
                if (put != null) {
                    result.add(put);
                    tempMap.put(obj.getPkValue(), put);
                    outJVMHeapCount.getAndIncrement();
                    outJVMHeapUseSize = outJVMHeapManager.getPutPos();
                } else {
                    //堆外储存大小已满，进行压缩存储
                    byte[] bytes = TextCompressUtil.compress(str);
                    result.add(bytes);
                    tempMap.put(obj.getPkValue(), bytes);
                    byteDyCount.getAndIncrement();
                    byteDyLength.getAndAdd(bytes.length);
                }
            });
        }

        return result;
    }

    private void createNettyOutJVMHeapManager() {
        // Fast path without the lock. The second null check under the lock stops two threads that
        // both saw null from building two managers.
        if (this.outJVMHeapManager != null) {
            return;
        }
        try {
            this.createLock.lock();
            if (this.outJVMHeapManager == null) {
                //手动基础初始化堆外内存
                this.outJVMHeapManager = new NettyOutJVMHeapManager();
            }
        } finally {
            this.createLock.unlock();
        }
    }

    private void createEHcacheDiskCacheManager() throws IOException {
        if (this.diskCacheManager != null) {
            return;
        }
        try {
            this.createLock.lock();
            if (this.diskCacheManager == null) {
                //手动基础初始化磁盘缓存
                this.diskCacheManager = new EHcacheDiskCacheManager();
            }
        } finally {
            this.createLock.unlock();
        }
    }
}

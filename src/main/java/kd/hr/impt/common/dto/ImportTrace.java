/*
 * Holds per-import trace data in five named maps that callers read and fill through getters.
 * billCount and bdCacheCount map a name to an Integer count and are plain HashMaps. mems, preSort
 * and other map names to arbitrary objects and are ConcurrentHashMaps. Every map starts empty with
 * capacity 16, and each setter replaces the whole map instead of merging into it.
 */
package kd.hr.impt.common.dto;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 导入明细日志对象
 */
public class ImportTrace {

    /**
     * 数据状态统计
     */
    private HashMap<String, Integer> billCount = new HashMap<>(16);
    /**
     * Like billCount, this map is a plain HashMap with no synchronization, so threads updating
     * counts concurrently need outside coordination.
     */
    private HashMap<String, Integer> bdCacheCount = new HashMap<>(16);
    /**
     * ConcurrentHashMap rejects null keys and null values, so anything put into mems, preSort or
     * other must be non-null.
     */
    private ConcurrentHashMap<String, Object> mems = new ConcurrentHashMap<>(16);
    private ConcurrentHashMap<String, Object> preSort = new ConcurrentHashMap<>(16);
    private ConcurrentHashMap<String, Object> other = new ConcurrentHashMap<>(16);

    public ConcurrentHashMap<String, Object> getOther() {
        return other;
    }

    public void setOther(ConcurrentHashMap<String, Object> other) {
        this.other = other;
    }

    public HashMap<String, Integer> getBillCount() {
        return billCount;
    }

    public void setBillCount(HashMap<String, Integer> billCount) {
        this.billCount = billCount;
    }

    public ConcurrentHashMap<String, Object> getMems() {
        return mems;
    }

    public void setMems(ConcurrentHashMap<String, Object> mems) {
        this.mems = mems;
    }

    public HashMap<String, Integer> getBdCacheCount() {
        return bdCacheCount;
    }

    public void setBdCacheCount(HashMap<String, Integer> bdCacheCount) {
        this.bdCacheCount = bdCacheCount;
    }

    public ConcurrentHashMap<String, Object> getPreSort() {
        return preSort;
    }

    public void setPreSort(ConcurrentHashMap<String, Object> preSort) {
        this.preSort = preSort;
    }

}

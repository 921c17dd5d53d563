/*
 * Small helpers shared by the import and template jobs: cache key paths of a task, field key
 * parts, the number/name/id properties of base data entities, combo captions, sheet name
 * de-duplication, the page's virtual progress, and context propagation to worker threads.
 */
package kd.hr.hies.common.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import com.alibaba.fastjson.JSON;
import com.google.common.hash.Hashing;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class MethodUtil {

    private static final Log LOGGER = LogFactory.getLog(MethodUtil.class);

    /** Entity metadata does not change while the app runs, so the derived maps are kept. */
    private static final Map<String, Map<String, Object>> BD_MAIN_PROP = new ConcurrentHashMap<>();

    private static final Map<String, Map<String, Map<String, Object>>> ENTITY_BD_MAIN_PROP = new ConcurrentHashMap<>();

    private MethodUtil() {
    }

    /**
     * Name of a task's entry in the "hies" app cache, e.g. ("100", "import", "status") gives
     * "import/100/status".
     */
    public static String getTaskCachePath(String taskId, String type, String key) {
        return type + "/" + taskId + "/" + key;
    }

    /** First part of a dotted key: "org.number" gives "org", "name" gives "name". */
    public static String getLevelOneKey(String key) {
        if (key == null) {
            return null;
        }
        int dot = key.indexOf('.');
        return dot < 0 ? key : key.substring(0, dot);
    }

    /** Last part of a dotted key: "org.parent.number" gives "number". */
    public static String getLastKey(String key) {
        if (key == null) {
            return null;
        }
        return key.substring(key.lastIndexOf('.') + 1);
    }

    public static List<String> arrayToList(String[] values) {
        return values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
    }

    /**
     * Splits a list into n parts of nearly equal size, the first parts one longer when the size
     * does not divide: 5 items in 2 parts give 3 and 2.
     */
    public static <T> List<List<T>> averageAssign(List<T> source, int n) {
        List<List<T>> result = new ArrayList<>(n);
        int size = source.size();
        int base = size / n;
        int remainder = size % n;
        int from = 0;
        for (int i = 0; i < n; i++) {
            int to = from + base + (i < remainder ? 1 : 0);
            result.add(new ArrayList<>(source.subList(from, to)));
            from = to;
        }
        return result;
    }

    /** Inverts a map: values become keys, in the original order. The source is not changed. */
    public static LinkedHashMap<String, String> reversalMap(Map<String, String> source) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        if (source != null) {
            source.forEach((k, v) -> result.put(v, k));
        }
        return result;
    }

    /** A 64-bit hash of the text (murmur3 over its UTF-8 bytes). */
    public static long get64BitHash(String text) {
        return Hashing.murmur3_128().hashString(text, StandardCharsets.UTF_8).asLong();
    }

    /**
     * Main properties of an entity: "number" (number property of base data, bill number of a
     * bill, else a property called number), "name" (name property of base data, else a property
     * called name) and "id" (the primary key property). Missing ones are null.
     */
    public static Map<String, Object> getBdMainProp(String entityNumber) {
        return BD_MAIN_PROP.computeIfAbsent(entityNumber, e -> {
            MainEntityType type = MetadataServiceHelper.getDataEntityType(e);
            Map<String, Object> map = new HashMap<>(4);
            map.put("number", getNumberProperty(type));
            map.put("name", getNameProperty(type));
            map.put("id", type.getPrimaryKey());
            return map;
        });
    }

    /** For every base data field of the entity (entries included): field key to getBdMainProp of its base entity. */
    public static Map<String, Map<String, Object>> getEntityBdMainProp(String entityNumber) {
        return ENTITY_BD_MAIN_PROP.computeIfAbsent(entityNumber, e -> {
            Map<String, Map<String, Object>> result = new HashMap<>();
            for (IDataEntityProperty prop : MetadataServiceHelper.getDataEntityType(e).getAllFields().values()) {
                if (prop instanceof IBasedataField) {
                    result.put(prop.getName(), getBdMainProp(((IBasedataField) prop).getBaseEntityId()));
                } else if (prop instanceof IQueryProp) {
                    result.put(prop.getName(), HRPersonUtil.getHRPersonMainProp(((IQueryProp) prop).getBaseEntityId()));
                }
            }
            return result;
        });
    }

    /** Entity number to getEntityBdMainProp, for every entity of the template. */
    public static Map<String, Map<String, Map<String, Object>>> initEntityF7MainPropName(DynamicObject tpl) {
        Map<String, Map<String, Map<String, Object>>> result = new HashMap<>();
        for (String entity : getTplAllEntitys(tpl)) {
            result.put(entity, new HashMap<>(getEntityBdMainProp(entity)));
        }
        return result;
    }

    /** The template's main entity followed by the entities related in its entityrelation entry. */
    public static List<String> getTplAllEntitys(DynamicObject tpl) {
        Set<String> entities = new LinkedHashSet<>();
        if (tpl == null) {
            return new ArrayList<>();
        }
        List<String> candidates = new ArrayList<>();
        candidates.add(tpl.getString("entity.id"));
        DynamicObjectCollection relations = tpl.getDynamicObjectCollection("entityrelation");
        if (relations != null) {
            for (DynamicObject row : relations) {
                candidates.add(row.getString("rentity.id"));
            }
        }
        for (String entity : candidates) {
            if (entity != null && !entity.isEmpty()) {
                entities.add(entity);
            }
        }
        return new ArrayList<>(entities);
    }

    /** Combo field captions (and stored values) to stored values; empty for other fields. */
    public static Map<String, String> getComboValueKey(String entityNumber, String fieldKey) {
        Map<String, String> result = new HashMap<>();
        IDataEntityProperty prop = MetadataServiceHelper.getDataEntityType(entityNumber).getAllFields().get(fieldKey);
        if (prop instanceof ComboProp) {
            List<ValueMapItem> items = ((ComboProp) prop).getComboItems();
            for (ValueMapItem item : items) {
                LocaleString caption = item.getName();
                if (caption != null && caption.getLocaleValue() != null) {
                    result.put(caption.getLocaleValue(), item.getValue());
                }
            }
            for (ValueMapItem item : items) {
                result.putIfAbsent(item.getValue(), item.getValue());
            }
        }
        return result;
    }

    /** Captions of the number and name properties of the base entity a field refers to. */
    public static Map<String, String> getBdNumberNameText(IDataEntityProperty prop) {
        IDataEntityType refType = prop instanceof IBasedataField ? ((IBasedataField) prop).getComplexType() : null;
        if (refType instanceof MainEntityType) {
            return getBdNumberNameText((MainEntityType) refType);
        }
        Map<String, String> result = new HashMap<>(2);
        result.put("number", defaultCaption("number"));
        result.put("name", defaultCaption("name"));
        return result;
    }

    /** Captions of the entity's number and name properties ("编码"/"名称" when it has none). */
    public static Map<String, String> getBdNumberNameText(MainEntityType type) {
        Map<String, String> result = new HashMap<>(2);
        result.put("number", caption(type, getNumberProperty(type), "number"));
        result.put("name", caption(type, getNameProperty(type), "name"));
        return result;
    }

    /** Default ordering of an F7 list: by the entity's number property when it has one. */
    public static List<String> getSortF7OrderBys(String entityNumber) {
        Object number = getBdMainProp(entityNumber).get("number");
        return number == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList((String) number));
    }

    /** Captions of the fields an F7 list is ordered by. */
    public static Map<String, String> getSortF7fields(String entityNumber) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
        Map<String, String> result = new LinkedHashMap<>();
        for (String field : getSortF7OrderBys(entityNumber)) {
            result.put(field, caption(type, field, "number"));
        }
        return result;
    }

    /**
     * A sheet name not yet used in the workbook: the name itself, else base followed by idx+1,
     * idx+2, ... (cut so the result stays within 31 characters).
     */
    public static String checkSheetRepeatName(String name, String base, int idx, SXSSFWorkbook wb) {
        String candidate = name;
        int i = idx;
        while (wb.getSheet(candidate) != null) {
            i++;
            String suffix = String.valueOf(i);
            String head = base.length() + suffix.length() > HIESUtil.MAX_SHEET_NAME
                ? base.substring(0, HIESUtil.MAX_SHEET_NAME - suffix.length()) : base;
            candidate = head + suffix;
        }
        return candidate;
    }

    /**
     * The app a page's service calls are routed to: its service app, or "hies" when it has none.
     */
    public static String getRouteAppId(String serviceAppId) {
        return serviceAppId == null || serviceAppId.trim().isEmpty() ? "hies" : serviceAppId;
    }

    /**
     * Progress shown while the task cannot be stopped any more (it is saving): the bar moves into
     * 90..98 and the finished count and remaining time follow it. finishedBillCount is left out
     * when it would not grow.
     */
    public static Map<String, Integer> getVirtualProcess(int percent, Integer timeRemaining, float finished,
        int total) {
        int progress = Math.min(98, 90 + Math.max(0, Math.min(percent, 89)) / 10);
        Map<String, Integer> result = new HashMap<>(4);
        result.put("progress", progress);
        if (timeRemaining != null) {
            int scaled = Math.round(timeRemaining * (100 - progress) / (float) Math.max(1, 100 - percent));
            result.put("timeRemaining", Math.max(0, Math.min(timeRemaining, scaled)));
        }
        int virtualFinished = Math.round(total * progress / 100f);
        if (virtualFinished > finished) {
            result.put("finishedBillCount", virtualFinished);
        }
        return result;
    }

    /** Shows the English singular label and hides its plural sibling. */
    public static void setEn_usEntry(IFormView view, String singularKey, String pluralKey) {
        view.setVisible(true, singularKey);
        view.setVisible(false, pluralKey);
    }

    /** Makes the calling (worker) thread run with the task's request context and trace id. */
    public static void syncRequestTraceId(RequestContext rc) {
        if (rc != null && RequestContext.get() != rc) {
            RequestContext.set(rc);
        }
    }

    /** JSON text of a parameter object for the performance log; never null. */
    public static String getLogStr(Object param) {
        return param == null ? "" : JSON.toJSONString(param);
    }

    /** Heap sizes of this JVM for the performance log. */
    public static String getMemoryConfig() {
        Runtime runtime = Runtime.getRuntime();
        long mb = 1024L * 1024L;
        return "maxMemory=" + runtime.maxMemory() / mb + "MB,totalMemory=" + runtime.totalMemory() / mb
            + "MB,freeMemory=" + runtime.freeMemory() / mb + "MB,processors=" + runtime.availableProcessors();
    }

    /** Logs the class names of the plug-ins in the order they run. */
    public static void printPlugins(List<?> plugins) {
        List<String> names = new ArrayList<>();
        if (plugins != null) {
            for (Object plugin : plugins) {
                names.add(plugin.getClass().getName());
            }
        }
        LOGGER.info("import plugins:{}", names);
    }

    static String getNumberProperty(MainEntityType type) {
        if (type instanceof BasedataEntityType) {
            return ((BasedataEntityType) type).getNumberProperty();
        }
        if (type instanceof BillEntityType) {
            return ((BillEntityType) type).getBillNo();
        }
        return type.getProperties().containsKey("number") ? "number" : null;
    }

    static String getNameProperty(MainEntityType type) {
        if (type instanceof BasedataEntityType) {
            return ((BasedataEntityType) type).getNameProperty();
        }
        return type.getProperties().containsKey("name") ? "name" : null;
    }

    private static String caption(MainEntityType type, String field, String kind) {
        IDataEntityProperty prop = field == null ? null : type.getProperties().get(field);
        if (prop != null && prop.getDisplayName() != null && prop.getDisplayName().getLocaleValue() != null) {
            return prop.getDisplayName().getLocaleValue();
        }
        return defaultCaption(kind);
    }

    private static String defaultCaption(String kind) {
        return "name".equals(kind) ? ResManager.loadKDString("名称", "MethodUtil_1", "hrmp-hies-common")
            : ResManager.loadKDString("编码", "MethodUtil_0", "hrmp-hies-common");
    }
}

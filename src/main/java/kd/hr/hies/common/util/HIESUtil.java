/*
 * General helpers of the import/export app: reading the key out of a template header cell,
 * Excel column letters, legal sheet names, the template's field settings, boolean cell texts,
 * F7 (base data) queries, date-time values for saving, and messages on a page.
 */
package kd.hr.hies.common.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.exception.ExceptionUtils;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public final class HIESUtil {

    /** Separator between the key and the caption in a template header cell ("key##caption"). */
    public static final String SPLIT = "##";

    /** Longest sheet name Excel accepts. */
    static final int MAX_SHEET_NAME = 31;

    private static final String DDM = "DDM";

    private static final Set<String> TRUE_TEXTS = new HashSet<>(Arrays.asList("true", "1", "是", "yes", "y", "√"));

    private static final Set<String> FALSE_TEXTS = new HashSet<>(Arrays.asList("false", "0", "否", "no", "n", "×"));

    private HIESUtil() {
    }

    /**
     * The key in a template header cell. Header cells (template number, entity numbers) hold
     * either the key alone or "key##caption"; "hr_emp##Employee" gives "hr_emp". Null gives "".
     */
    public static String getSplitValue(String cell) {
        if (cell == null) {
            return "";
        }
        int index = cell.indexOf(SPLIT);
        return (index < 0 ? cell : cell.substring(0, index)).trim();
    }

    /** getSplitValue of the row's first non-blank cell, by column. */
    public static String getSplitValue(Map<Integer, String> row) {
        if (row == null) {
            return "";
        }
        for (String cell : new TreeMap<>(row).values()) {
            String value = getSplitValue(cell);
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /** Column letters to the 1-based column number: "A" gives 1, "L" 12, "AA" 27. */
    public static int excelNum2Digit(String letters) {
        int result = 0;
        for (char c : letters.trim().toUpperCase(Locale.ROOT).toCharArray()) {
            if (c >= 'A' && c <= 'Z') {
                result = result * 26 + (c - 'A' + 1);
            }
        }
        return result;
    }

    /** 1-based column number to column letters: 1 gives "A", 26 "Z", 27 "AA". */
    public static String tranDecimalToBase26(int number) {
        StringBuilder letters = new StringBuilder();
        int n = number;
        while (n > 0) {
            int rest = (n - 1) % 26;
            letters.insert(0, (char) ('A' + rest));
            n = (n - 1) / 26;
        }
        return letters.toString();
    }

    /**
     * A name Excel accepts for a sheet: characters []:*?/\ become "_", leading and trailing
     * apostrophes are dropped and the length is cut to 31, keeping a trailing "DDM" (the hidden
     * dropdown sheets) in place. A blank name becomes "Sheet".
     */
    public static String getLegalSheetName(String name, String tmpltype) {
        String legal = name == null ? "" : name.replaceAll("[\\[\\]:*?/\\\\]", "_").trim();
        legal = legal.replaceAll("^'+|'+$", "");
        if (legal.isEmpty()) {
            legal = "Sheet";
        }
        if (legal.length() > MAX_SHEET_NAME) {
            boolean dropdown = legal.endsWith(DDM);
            legal = dropdown ? legal.substring(0, MAX_SHEET_NAME - DDM.length()) + DDM
                : legal.substring(0, MAX_SHEET_NAME);
        }
        return legal;
    }

    /**
     * The template's field rows (entry tpltreeentryentity, rows with isfield) grouped by their
     * entity (childentity) and keyed by fieldnumber. Every entity of the template has a map, empty
     * when it has no field rows.
     */
    public static Map<String, Map<String, DynamicObject>> getTplFieldConfig(DynamicObject tpl) {
        Map<String, Map<String, DynamicObject>> result = new LinkedHashMap<>();
        for (String entity : MethodUtil.getTplAllEntitys(tpl)) {
            result.put(entity, new LinkedHashMap<>());
        }
        DynamicObjectCollection rows = tpl.getDynamicObjectCollection("tpltreeentryentity");
        for (DynamicObject row : rows) {
            if (!row.getBoolean("isfield")) {
                continue;
            }
            result.computeIfAbsent(row.getString("childentity"), k -> new LinkedHashMap<>())
                .put(row.getString("fieldnumber"), row);
        }
        return result;
    }

    /** A multi-sheet template whose related entities are joined to the main rows before saving. */
    public static boolean needRelationInStoreForMEMS(DynamicObject tpl) {
        if (tpl == null || !"MEMS".equalsIgnoreCase(tpl.getString("entitytype"))) {
            return false;
        }
        for (DynamicObject row : tpl.getDynamicObjectCollection("entityrelation")) {
            if (HRStringUtils.isNotBlank(row.getString("relationleftprop"))
                && HRStringUtils.isNotBlank(row.getString("relationrightprop"))) {
                return true;
            }
        }
        return false;
    }

    /** Entities with history versions get the history-model import plug-in. */
    public static boolean needLoadHisModelPlugin(String entityNumber) {
        return HisModelUtil.isHisModelEntity(entityNumber);
    }

    /** Importing new and updated rows of a history-model entity keeps several versions. */
    public static boolean needLoadHisModelMultiVersionPlugin(DynamicObject tpl) {
        return tpl != null && "updateandnew".equalsIgnoreCase(tpl.getString("importtype"))
            && HisModelUtil.isHisModelEntity(tpl.getString("entity.id"));
    }

    /**
     * Import plug-ins configured for every import (system property hies.import.globalPlugins, a
     * JSON array of {"ClassName":..,"Enabled":true}); null when none.
     */
    public static String getGlobalPlugins() {
        return System.getProperty("hies.import.globalPlugins");
    }

    /**
     * Sorts the field keys of the properties (entries included) into single base data, multi
     * base data and referenced bill fields.
     */
    public static void getAllBDFieldKeys(DataEntityPropertyCollection props, Set<String> baseDataKeys,
        Set<String> mulBaseDataKeys, Set<String> refBillKeys) {
        for (IDataEntityProperty prop : props) {
            if (prop instanceof EntryProp) {
                getAllBDFieldKeys(((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperties(),
                    baseDataKeys, mulBaseDataKeys, refBillKeys);
            } else if (prop instanceof MulBasedataProp) {
                mulBaseDataKeys.add(prop.getName());
            } else if (prop instanceof IBasedataField) {
                baseDataKeys.add(prop.getName());
            } else if (prop instanceof RefBillProp) {
                refBillKeys.add(prop.getName());
            }
        }
    }

    /** True for the texts that mean yes: 是, true, 1, yes, y, √ (any case). */
    public static boolean getBoolMap(String text) {
        return text != null && TRUE_TEXTS.contains(text.trim().toLowerCase(Locale.ROOT));
    }

    /** True for the texts that mean no: 否, false, 0, no, n, × (any case). */
    public static boolean getBooleanOfFalse(String text) {
        return text != null && FALSE_TEXTS.contains(text.trim().toLowerCase(Locale.ROOT));
    }

    /** The full stack trace of the throwable as text. */
    public static String formatException(Throwable throwable) {
        return ExceptionUtils.getStackTrace(throwable);
    }

    /**
     * Queries base data records for F7 matching: the result always has an "id" column followed by
     * the requested fields, and carries the rows that pass the filters.
     */
    public static DataSet smartQueryF7(String baseDataEntity, Set<String> selectFields, QFilter[] filters,
        String orderBys, boolean isQueryProp, String logKey) {
        return new HRBaseServiceHelper(baseDataEntity).queryDataSet("HIESUtil.smartQueryF7_" + logKey,
            selectWithId(selectFields), filters);
    }

    /** The select list "id,field,...": id first, then the fields (null for none) without repeats. */
    static String selectWithId(Set<String> fields) {
        Set<String> select = new LinkedHashSet<>();
        select.add("id");
        if (fields != null) {
            select.addAll(fields);
        }
        return String.join(",", select);
    }

    /**
     * The value saved for a date-time field: epoch milliseconds and texts (yyyy-MM-dd HH:mm:ss or
     * yyyy-MM-dd) become a Timestamp, dates are kept, anything else is returned unchanged.
     */
    public static Object tranImptDateTimeProp(Object value, DateTimeProp prop, DynamicObject bill) {
        if (value instanceof Number) {
            return new Timestamp(((Number) value).longValue());
        }
        if (value instanceof Date) {
            return value;
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            String text = ((String) value).trim();
            for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(pattern);
                    format.setLenient(false);
                    return new Timestamp(format.parse(text).getTime());
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        return value;
    }

    /** Shows a message box with a title line and the message; the callback gets the user's answer. */
    public static void showMessage(IFormView view, String title, String message, ConfirmCallBackListener callBack) {
        String text = HRStringUtils.isNotBlank(message) ? title + "\n" + message : title;
        view.showConfirm(text, MessageBoxOptions.OKCancel, callBack);
    }

    /** A page of the entity without a client, whose model the import fills with blank records. */
    public static IFormView createEntityFormView(String entityNumber) {
        return FormView.createEntityView(entityNumber);
    }
}

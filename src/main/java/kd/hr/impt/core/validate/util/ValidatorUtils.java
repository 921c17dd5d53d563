/*
 * Converts imported spreadsheet text into typed field values and collects the values that fail
 * checks. Each instance keeps its own number formats and an ordered table of property-type tests
 * paired with parsers; formatValidate picks the first matching parser, writes the parsed value
 * back into the row, and records the raw text when parsing fails. Static helpers check emails and
 * phone numbers, walk a form's control tree to find which fields need telephone, email or
 * date/time checks and which masks apply, test combo values, and strip fields that the template
 * marks as not imported.
 */
package kd.hr.impt.core.validate.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.EmailEdit;
import kd.bos.form.field.TelephoneEdit;
import kd.bos.form.field.TimeEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.i18n.api.telephone.TelephoneService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ThreeFunction;
import kd.hr.impt.common.dto.ImportBillData;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 校验参数统一处理逻辑
 */
public class ValidatorUtils {
    private static final Log log = LogFactory.getLog(ValidatorUtils.class);

    /**
     * Accepts only positive whole numbers with no leading zero, so "2024" matches while "0", "024"
     * and "-5" do not.
     */
    private static final Pattern integerPattern = Pattern.compile("[1-9]+[0-9]*");
    /**
     * One shared instance is thrown by every parser as a failure signal; formatValidate catches
     * any RuntimeException and turns it into an error entry, so the exception itself carries no
     * detail.
     */
    private final RuntimeException checkFailComException;
    /**
     * With integer-only parsing, "12.7" parses as 12 because parsing stops at the decimal point.
     */
    private DecimalFormat longFormat;
    /**
     * Set to return BigDecimal, so "1234.50" keeps its scale instead of becoming a double.
     */
    private DecimalFormat bigDecimalFormat;

    // 字段实例及解析转化方法
    private Map<Function<IDataEntityProperty, Boolean>, ThreeFunction<String, String, IDataEntityProperty, Object>> instanceofMap = Maps.newLinkedHashMapWithExpectedSize(16);

    /**
     * Registration order matters because formatValidate stops at the first predicate that matches
     * a property.
     */
    public ValidatorUtils() {
        checkFailComException = new RuntimeException();
        longFormat = new DecimalFormat();
        longFormat.setParseIntegerOnly(true);
        bigDecimalFormat = new DecimalFormat();
        bigDecimalFormat.setParseBigDecimal(true);
        // Any text that is neither a recognised true value nor a recognised false value is
        // rejected.
        instanceofMap.put(prop -> prop instanceof BooleanProp, (t, mask, prop) -> {
            if (HIESUtil.getBoolMap(String.valueOf(t))) {
                return Boolean.TRUE;
            }
            if (HIESUtil.getBooleanOfFalse(String.valueOf(t))) {
                return Boolean.FALSE;
            }
            throw checkFailComException;
        });
        // Long, big-int and integer fields all share the same parser, so each yields whatever
        // Number the long format returns.
        instanceofMap.put(prop -> prop instanceof LongProp, (t, mask, prop) -> parseLong(t, mask));
        instanceofMap.put(prop -> prop instanceof BigIntProp, (t, mask, prop) -> parseLong(t, mask));
        instanceofMap.put(prop -> prop instanceof IntegerProp, (t, mask, prop) -> parseLong(t, mask));
        instanceofMap.put(prop -> prop instanceof DecimalProp, (t, mask, prop) -> parseBigDecimal(t, mask));
        // The mask decides the path: year-month-day, year only, or year-month each get a dedicated
        // parse, and any other mask falls through to the generic date or date-time parse and then
        // to the mask itself.
        instanceofMap.put(prop -> prop instanceof DateTimeProp, (t, mask, prop) -> {
            try {
                //日期格式为年月日
                if (DatePattern.YYYY_MM_DD.getValue().equalsIgnoreCase(mask)) {
                    // ParseException from any mask branch is turned into the shared failure
                    // exception by the catch below.
                    return new Timestamp(DateUtils.parseDate(t).getTime());
                } else if (DatePattern.YYYY.getValue().equalsIgnoreCase(mask)) {
                    //日期格式为yyyy
                    if (t.length() <= 4 && ValidatorUtils.isInteger(t)) {
                        // The length and isInteger checks run before parsing, so "2024" is
                        // accepted but "20245" or "0999" is rejected.
                        return new Timestamp(DateUtils.parseDate(t, DatePattern.YYYY).getTime());
                    } else {
                        throw checkFailComException;
                    }
                } else if (DatePattern.YYYY_MM.getValue().equalsIgnoreCase(mask) || DatePattern.YYYY_MM_EN.getValue().equalsIgnoreCase(mask)) {
                    // Longer than eight characters cannot be a year-month value, e.g. "2024-03"
                    // (7) passes and "2024-03-01" (10) fails.
                    if (t.length() > 8) {
                        throw checkFailComException;
                    }
                    String resultT = t;
                    //如果是yyyy/MM的格式，则将其转换为yyyy-MM的格式
                    if (DatePattern.YYYY_MM_EN.getValue().equalsIgnoreCase(mask)) {
                        // "2024/3" becomes "2024-3" so one year-month parser serves both masks.
                        resultT = t.replace('/', '-');
                    }
                    return new Timestamp(DateUtils.parseDate2YYYYMM(resultT).getTime());
                }
            } catch (ParseException ex) {
                throw checkFailComException;
            }
            try {
                // Date-only properties that reach this handler are parsed without a time part; all
                // others use the date-time parse.
                if (prop instanceof DateProp) {
                    return new Timestamp(DateUtils.parseDate(t).getTime());
                } else {
                    return new Timestamp(DateUtils.parseDateTime(t).getTime());
                }
            } catch (ParseException ex) {
                //其他时间格式
                try {
                    // The fallback uses the mask as a pattern; a null or malformed mask makes the
                    // constructor throw a RuntimeException, which formatValidate also records as
                    // an error.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(mask);
                    // Strict mode rejects out-of-range parts such as month 13 instead of rolling
                    // them into the next year.
                    simpleDateFormat.setLenient(false);
                    return new Timestamp(simpleDateFormat.parse(t).getTime());
                } catch (ParseException e) {
                    throw checkFailComException;
                }
            }
        });
        instanceofMap.put(prop -> prop instanceof TimeProp, (t, mask, prop) -> {
            try {
                //"13:00:01"
                if (StringUtils.isBlank(mask)) {
                    // Assigning to the lambda parameter only changes this call's copy of the mask.
                    mask = "HH:mm:ss";
                }
                // The parsed Date is turned into a LocalTime through the server's default zone, so
                // "13:00:01" yields 13:00:01; this formatter is lenient and parse ignores trailing
                // text after a match.
                return new SimpleDateFormat(mask).parse(t).toInstant().atZone(ZoneId.systemDefault()).toLocalTime();
            } catch (ParseException ex) {
                throw checkFailComException;
            }
        });
    }

    /**
     * 判断是否是正整数
     */
    public static boolean isInteger(String str) {
        // A null argument throws from the matcher; callers pass non-null text.
        return integerPattern.matcher(str).matches();
    }

    /**
     * Invalid addresses are appended to the caller's list instead of throwing, so every bad value
     * in a batch is collected.
     */
    public static void checkEmailFormat(String emailNumber, List<String> errEmailCollect) {
        if (!StringUtils.isEmail(emailNumber)) {
            errEmailCollect.add(emailNumber);
        }
    }

    /**
     * The area code comes either from the prefix before "-" or, when there is none, from the
     * country of the current request locale, looked up in the supplied map.
     */
    public static void checkTelFormat(String telephone, List<String> errTelephoneCollect, Map<String, String> getCountryToAreaCode) {
        String areaCode;
        String telephoneStr;
        // "86-" splits to one part, so a trailing dash is treated like a number with no prefix.
        if (!telephone.contains("-") || telephone.split("-").length <= 1) {
            areaCode = getCountryToAreaCode.get(RequestContext.get().getLang().getLocale().getCountry());
            telephoneStr = telephone;
        } else {
            String[] telephoneArray = telephone.split("-");
            // For "86-13800000000" the key is "86" and only the second segment is verified; any
            // further segments are not checked.
            areaCode = getCountryToAreaCode.get(telephoneArray[0]);
            telephoneStr = telephoneArray[1];
        }
        TelephoneService service = ServiceFactory.getService(TelephoneService.class);
        log.info("checkTelFormat_areaCode:{}", areaCode);
        Map<String, String> result = service.verifyTelephoneNumberFormat(telephoneStr, new String[]{areaCode});
        log.info("checkTelFormat_result:{}", result);
        // Any code other than the text "true" (ignoring case) counts as a failure, including a
        // missing code.
        boolean code = Boolean.parseBoolean(result.get("code"));
        if (!code) {
            // The error entry quotes the original input and appends the service message with its
            // full-width full stop removed.
            errTelephoneCollect.add("\"" + telephone + "\"" + result.get("message").replace("。", ""));
        }
    }

    /**
     * 获取校验控件组
     *
     * @param contains
     * @param allTelephoneControls
     * @param allEmailControls
     * @param fieldApMap
     * @param entityId
     */
    public static void getControlsFromContains(List<Control> contains, List<String> allTelephoneControls, List<String> allEmailControls,
                                               Map<String, String> allDateRangeControls, Map<String, String> allTimeRangeControls, Map<String, ControlAp<?>> fieldApMap, Map<String, String> marks, String entityId) {
        // Entity metadata is looked up on every call, including each recursive call for nested
        // containers.
        final MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityId);
        contains.forEach(control -> {
            // Controls without a matching field key give a null property here.
            IDataEntityProperty property = entityType.getAllFields().get(control.getKey());
            if (control instanceof TelephoneEdit) {
                allTelephoneControls.add(control.getKey());
            } else if (control instanceof EmailEdit) {
                allEmailControls.add(control.getKey());
            } else if (control instanceof DateRangeEdit) {
                allDateRangeControls.put(((DateRangeEdit) control).getStartDateFieldKey(), ((DateRangeEdit) control).getEndDateFieldKey());
                // A range control's own key may not name a field, so its bound property is used
                // instead; the start and end keys then share one mask.
                property = property == null ? ((DateRangeEdit) control).getProperty() : property;
                String mask = ExcelStyleUtil.getMask(fieldApMap, property);
                marks.put(((DateRangeEdit) control).getStartDateFieldKey(), mask);
                marks.put(((DateRangeEdit) control).getEndDateFieldKey(), mask);
            } else if (control instanceof TimeRangeEdit) {
                allTimeRangeControls.put(((TimeRangeEdit) control).getStartDateFieldKey(), ((TimeRangeEdit) control).getEndDateFieldKey());
                property = property == null ? ((TimeRangeEdit) control).getProperty() : property;
                String mask = ExcelStyleUtil.getMask(fieldApMap, property);
                marks.put(((TimeRangeEdit) control).getStartDateFieldKey(), mask);
                marks.put(((TimeRangeEdit) control).getEndDateFieldKey(), mask);
            } else if (control instanceof DateEdit) {
                marks.put(control.getKey(), ExcelStyleUtil.getMask(fieldApMap, property));
            } else if (control instanceof DateTimeEdit) {
                marks.put(control.getKey(), ExcelStyleUtil.getMask(fieldApMap, property));
            } else if (control instanceof TimeEdit) {
                marks.put(control.getKey(), ExcelStyleUtil.getMask(fieldApMap, property));
            } else if (control instanceof Container) {
                // 递归处理容器内的控件
                getControlsFromContains(((Container) control).getItems(),
                        allTelephoneControls, allEmailControls, allDateRangeControls, allTimeRangeControls, fieldApMap, marks, entityId);
                // Hidden items are walked as well, so fields on hidden controls still get their
                // masks and checks registered.
                getControlsFromContains(((Container) control).getHiddenItems(),
                        allTelephoneControls, allEmailControls, allDateRangeControls, allTimeRangeControls, fieldApMap, marks, entityId);
            }
        });
    }

    /**
     * Commas are stripped before parsing, so "1,234.50" becomes BigDecimal 1234.50.
     */
    private Number parseBigDecimal(String val, String dataFormat) {
        if (StringUtils.isBlank(dataFormat)) {
            dataFormat = "#,##0.00";
        }
        val = val.replace(",", "");
        // A percent value is divided by 100 first, e.g. "12.5%" becomes "0.125"; every "%" is
        // removed, not just the trailing one.
        if (val.endsWith("%")) {
            val = val.replace("%", "");
            val = new BigDecimal(val.trim()).movePointLeft(2).toPlainString();
        }
        // Rejects empty text, letters and similar input before DecimalFormat sees it, because
        // DecimalFormat would accept a valid leading part and ignore the rest.
        if (!NumberUtils.isParsable(val)) {
            throw checkFailComException;
        }
        try {
            return bigDecimalFormat.parse(val);
        } catch (Exception ex) {
            throw checkFailComException;
        }
    }

    /**
     * The same comma stripping applies, so "1,200" parses to 1200.
     */
    private Number parseLong(String val, String dataFormat) {
        if (StringUtils.isBlank(dataFormat)) {
            dataFormat = "#,##0";
        }
        val = val.replace(",", "");
        if (!NumberUtils.isParsable(val)) {
            throw checkFailComException;
        }
        if (new BigDecimal(val).stripTrailingZeros().scale() > 0) {
            throw checkFailComException;
        }
        try {
            // Values with a non-zero fraction such as "12.7" are rejected above, so the
            // integer-only format only drops zero fractions.
            return this.longFormat.parse(val);
        } catch (Exception ex) {
            throw checkFailComException;
        }
    }

    /**
     * Null values are left alone; a matched value is replaced in place with its parsed form, and a
     * failed one stays as text while its raw string is added to errCollect.
     */
    public void formatValidate(JSONObject data, List<String> errCollect, IDataEntityProperty property, Map<String, String> marksMap) {
        if (data.get(property.getName()) == null) {
            return;
        }
        // Properties that match no predicate are not touched at all.
        for (Map.Entry<Function<IDataEntityProperty, Boolean>, ThreeFunction<String, String, IDataEntityProperty, Object>> entry : instanceofMap.entrySet()) {
            if (!entry.getKey().apply(property)) {
                continue;
            }
            try {
                String mark = marksMap.get(property.getName());
                if (StringUtils.isBlank(mark)) {
                    // DateProp is tested before DateTimeProp so date-only fields get the date
                    // default mask rather than the date-time one.
                    if (property instanceof DateProp) {
                        mark = ExcelStyleUtil.getDefaultMask("date");
                    } else if (property instanceof DateTimeProp) {
                        mark = ExcelStyleUtil.getDefaultMask("datetime");
                    } else if (property instanceof TimeProp) {
                        mark = ExcelStyleUtil.getDefaultMask("time");
                    }
                }
                // The value is read back as a string, so numbers stored in the JSON are re-parsed
                // from their text form.
                data.put(property.getName(), entry.getValue().apply(data.getString(property.getName()), mark, property));
            } catch (RuntimeException runtimeException) {
                errCollect.add(data.getString(property.getName()));
            }
            // Stops after the first matching parser even if later predicates would also match.
            break;
        }
    }

    /**
     * Returns true when the whole combo text is a known key; otherwise every part produced by
     * splitting on dot must be a known key, e.g. "a,b" with dot "," needs both "a" and "b".
     */
    public static boolean checkComboValue(Map<String, Object> fieldVal, String comboVal, String dot) {
        // Map values are cast to String, so a non-String value would throw here.
        String val0 = (String) fieldVal.get(comboVal);
        // 如果是正常情况，不需要转换格式
        if (!Objects.isNull(val0)) {
            return true;
        }
        String[] split = comboVal.split(dot);
        for (String str : split) {
            String val = (String) fieldVal.get(str);
            if (Objects.isNull(val)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes, from every imported row, the keys that the template lists as fields of that entity
     * with import turned off.
     */
    public static void clearInvalidFiled(DynamicObject tpl, List<ImportBillData> billDataList) {
        DynamicObjectCollection templateEntry = tpl.getDynamicObjectCollection("tpltreeentryentity");
        for (ImportBillData billData : billDataList) {
            for (Map.Entry<String, Object> entry : billData.getData().entrySet()) {
                String entityNum = entry.getKey();
                Object dataJson = entry.getValue();
                // The list is rebuilt for each entity key of each bill, matching on the template
                // entry's child entity number.
                List<String> nonImportField = templateEntry.stream().filter(dy -> !dy.getBoolean("isimport") && dy.getBoolean("isfield") && dy.getString("childentity").equals(entityNum)).map(dy -> dy.getString("fieldnumber")).collect(Collectors.toList());
                if (dataJson instanceof JSONArray) {
                    for (Object data : (JSONArray) dataJson) {
                        JSONObject data1 = ((JSONObject) data);
                        // Keys are copied into a list before removal so the JSON object is not
                        // changed while its key set is being streamed.
                        List<String> collect = data1.keySet().stream().filter(nonImportField::contains).collect(Collectors.toList());
                        collect.forEach(data1::remove);
                    }
                } else {
                    // A non-array value is treated as a single row object.
                    JSONObject data1 = (JSONObject) dataJson;
                    List<String> collect = data1.keySet().stream().filter(nonImportField::contains).collect(Collectors.toList());
                    collect.forEach(data1::remove);
                }
            }
        }
    }
}

/*
 * Formats the text of a base data field for a lookup sheet column by the field's type: combo
 * values become their captions, booleans 是/否, dates yyyy-MM-dd (with the time for date-time
 * fields), decimals are rounded to the field's scale. Captions found for combo values are kept in
 * the marks map (field#value -> caption) for the following rows.
 */
package kd.hr.hies.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.hr.hbp.common.util.HRStringUtils;

public class DataTypeHelper {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "EEE MMM dd HH:mm:ss zzz yyyy"};

    public Object formatValidate(String field, String value, IDataEntityProperty prop, HashMap<String, String> marks) {
        if (HRStringUtils.isBlank(value) || prop == null) {
            return value;
        }
        if (prop instanceof ComboProp) {
            StringBuilder names = new StringBuilder();
            for (String item : value.split(",")) {
                if (!item.isEmpty()) {
                    String key = field + "#" + item;
                    names.append(names.length() > 0 ? "," : "")
                            .append(marks.computeIfAbsent(key, k -> comboCaption((ComboProp) prop, item)));
                }
            }
            return names.toString();
        }
        if (prop instanceof BooleanProp) {
            return booleanText("true".equalsIgnoreCase(value) || "1".equals(value));
        }
        if (prop instanceof DateProp || prop instanceof DateTimeProp) {
            Date date = parseDate(value);
            if (date == null) {
                return value;
            }
            return new SimpleDateFormat(prop instanceof DateProp ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(date);
        }
        if (prop instanceof DecimalProp) {
            try {
                return new BigDecimal(value).setScale(((DecimalProp) prop).getScale(), RoundingMode.HALF_UP).toPlainString();
            } catch (NumberFormatException ex) {
                return value;
            }
        }
        return value;
    }

    /** 是 or 否, the texts templates show for booleans. */
    public static String booleanText(boolean yes) {
        return yes ? ResManager.loadKDString("是", "ExportWriterBuilder_13", "hrmp-hies-import", new Object[0])
                : ResManager.loadKDString("否", "ExportWriterBuilder_14", "hrmp-hies-import", new Object[0]);
    }

    /** The caption of a combo value; the value itself when the combo has no caption for it. */
    public static String comboCaption(ComboProp prop, String value) {
        for (ValueMapItem item : prop.getComboItems()) {
            if (value.equals(item.getValue())) {
                return item.getName() == null ? value : item.getName().getLocaleValue();
            }
        }
        return value;
    }

    private static Date parseDate(String value) {
        for (String pattern : DATE_PATTERNS) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(value);
            } catch (ParseException ex) {
                // try the next pattern
            }
        }
        return null;
    }
}

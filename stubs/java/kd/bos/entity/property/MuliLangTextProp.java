/* Plain stand-in of the host platform: a multilingual text field; its value is a LocaleString. */
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp() {
        setPropertyType(LocaleString.class);
        setDefaultValue(null);
    }

    @Override
    public Object createValue(DynamicObject owner) {
        Object value = getDefaultValue();
        return value == null ? new LocaleString() : convertValue(value);
    }

    /** A plain string is the current language's text; a map gives one text per language. */
    @Override
    public Object convertValue(Object raw) {
        if (raw instanceof Map) {
            LocaleString text = new LocaleString();
            ((Map<?, ?>) raw).forEach((lang, value) -> text.setItem(String.valueOf(lang), value == null ? null : value.toString()));
            return text;
        }
        return raw == null || raw instanceof LocaleString ? raw : new LocaleString(raw.toString());
    }
}

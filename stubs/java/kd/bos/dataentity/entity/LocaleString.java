/*
 * Plain stand-in of the host platform: a multilingual text, one value per language number.
 * getLocaleValue gives the current language's value, falling back to GLang, zh_CN, en_US and
 * then any value; toString gives the same (never null).
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString implements ILocaleString, Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> items = new LinkedHashMap<>();

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    @Override
    public String get(String lang) {
        return items.get(lang);
    }

    @Override
    public void setItem(String lang, String value) {
        items.put(lang, value);
    }

    public Map<String, String> getItems() {
        return Collections.unmodifiableMap(items);
    }

    @Override
    public String getLocaleValue() {
        String[] langs = {Lang.get().name(), "GLang", Lang.zh_CN.name(), Lang.en_US.name()};
        for (String lang : langs) {
            if (items.get(lang) != null) {
                return items.get(lang);
            }
        }
        for (String value : items.values()) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public void setLocaleValue(String value) {
        items.put(Lang.get().name(), value);
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return items.get(Lang.zh_CN.name());
    }

    @Override
    public String getLocaleValue_zh_TW() {
        return items.get(Lang.zh_TW.name());
    }

    @Override
    public void setLocaleValue_zh_TW(String value) {
        items.put(Lang.zh_TW.name(), value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}

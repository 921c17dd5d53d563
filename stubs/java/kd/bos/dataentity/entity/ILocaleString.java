/* Plain stand-in of the host platform: a text with one value per language (e.g. zh_CN, en_US). */
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String get(String lang);

    void setItem(String lang, String value);

    String getLocaleValue();

    String getLocaleValue_zh_CN();

    String getLocaleValue_zh_TW();

    void setLocaleValue_zh_TW(String value);
}

/*
 * How a base data (F7) value is written in an import file: by its number or its name. getCode() is
 * the value stored in the template's imptattr.
 */
package kd.hr.hies.common.enu;

public enum BaseInfoFormatEnum {

    NUMBER("number"),
    NAME("name");

    private final String code;

    BaseInfoFormatEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

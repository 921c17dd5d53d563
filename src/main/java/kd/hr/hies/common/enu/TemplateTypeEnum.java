/*
 * Template kinds the app tells apart by the template's tmpltype field; getCode() is that value.
 */
package kd.hr.hies.common.enu;

public enum TemplateTypeEnum {

    EXPT("EXPT");

    private final String code;

    TemplateTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

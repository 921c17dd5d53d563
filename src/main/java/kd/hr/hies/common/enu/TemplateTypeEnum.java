/*
 * Kind of template: import (IMPT) or export (EXPT). getCode() is the value of the template's
 * tmpltype field.
 */
package kd.hr.hies.common.enu;

public enum TemplateTypeEnum {

    IMPT("IMPT"),
    EXPT("EXPT");

    private final String code;

    TemplateTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

/*
 * The validator slots of an import batch, run in ascending order. Each slot names its built-in
 * handler class; plug-ins attach their own handlers to a slot. Format checks come before the
 * existence check, which turns F7 values into ids and decides each bill's operation; the checks
 * that need ids or operations come after it. CUSTOM has no built-in handler and runs plug-in
 * handlers only.
 */
package kd.hr.impt.common.enu;

/**
 * 导入校验器
 */
public enum ValidatorEnum {

    FORMAT(10, "kd.hr.impt.core.validate.FormatValidator"),

    MUSTFILLIN(20, "kd.hr.impt.core.validate.MustFillInValidator"),

    EXISTS(30, "kd.hr.impt.core.validate.ExistsValidator"),

    FILLINLEGAL(40, "kd.hr.impt.core.validate.FillInLegalValidator"),

    FIELDCONTROL(50, "kd.hr.impt.core.validate.FieldControlValidator"),

    DATARULEPERM(60, "kd.hr.impt.core.validate.DataRulePermValidator"),

    CONTROLLEDBDPERM(70, "kd.hr.impt.core.validate.ControlledBDPermValidator"),

    CUSTOM(100, "");

    private final int order;

    private final String className;

    ValidatorEnum(int order, String className) {
        this.order = order;
        this.className = className;
    }

    public int getOrder() {
        return order;
    }

    public String getClassName() {
        return className;
    }
}

/*
 * Role of a validation handler within its validator slot. Handlers of a slot run in the
 * declaration order of their role: BEFORE handlers ahead of the built-in one (DEFAULT), AFTER
 * handlers behind it. A REPLACE handler disables the built-in handler and runs in its place; an
 * IGNORE handler disables the built-in handler and is not run itself.
 */
package kd.hr.impt.common.enu;

/**
 * 校验器执行角色
 */
public enum ValidatorOrderEnum {

    BEFORE,

    REPLACE,

    DEFAULT,

    AFTER,

    IGNORE
}

/* Plain stand-in of the host platform: the field permission rules of an entity (none here). */
package kd.bos.permission.api;

public class FieldControlRules {
}

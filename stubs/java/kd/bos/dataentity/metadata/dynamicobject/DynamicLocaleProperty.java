/* Plain stand-in of the host platform: a per-language sub-property of a multilingual text. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicProperty {
}

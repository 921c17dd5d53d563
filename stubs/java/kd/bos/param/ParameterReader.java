/*
 * Plain stand-in of the host platform: form parameters. No form here has bill parameters set, so
 * there is none to read (callers fall back to their defaults).
 */
package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;

public class ParameterReader {

    public static DynamicObject getBillParameter(String formId) {
        return null;
    }
}

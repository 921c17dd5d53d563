/*
 * Resource ids of the app's common texts. Each constant carries the key under which
 * ResManager.loadKDString looks up the translated text; the default text stays at the call site.
 */
package kd.hr.hies.common;

public enum HiesCommonRes {

    EntityTreeServiceHelper_5,
    TemplateSaveValidator_1,
    TemplateSaveValidator_2;

    /**
     * The resource key is the constant's own name, e.g. "TemplateSaveValidator_1".
     */
    public String resId() {
        return name();
    }
}

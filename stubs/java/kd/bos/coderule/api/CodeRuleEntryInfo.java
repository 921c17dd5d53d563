/* Plain stand-in of the host platform: one part of a code rule (the field whose value it takes). */
package kd.bos.coderule.api;

public class CodeRuleEntryInfo {

    private String valueAtribute;

    public String getValueAtribute() {
        return valueAtribute;
    }
}

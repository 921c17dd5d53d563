/* Plain stand-in of the host platform: a numbering rule of an entity, made of parts. */
package kd.bos.coderule.api;

import java.util.ArrayList;
import java.util.List;

public class CodeRuleInfo {

    private final List<CodeRuleEntryInfo> ruleEntry = new ArrayList<>();

    public List<CodeRuleEntryInfo> getRuleEntry() {
        return ruleEntry;
    }
}

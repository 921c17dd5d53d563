/* Plain stand-in of the host platform: numbering rules per entity; no entity has one here. */
package kd.bos.coderule.service.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;

public class CodeRuleCache {

    public static List<CodeRuleInfo> getAllCodeRuleByEntity(String entityNumber) {
        return new ArrayList<>();
    }
}

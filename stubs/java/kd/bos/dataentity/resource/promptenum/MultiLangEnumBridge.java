/* Plain stand-in of the host platform: a resource text (default text, resource id, module) read later. */
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {

    private final String description;
    private final String resourceId;
    private final String module;

    public MultiLangEnumBridge(String description, String resourceId, String module) {
        this.description = description;
        this.resourceId = resourceId;
        this.module = module;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, module);
    }

    @Override
    public String toString() {
        return loadKDString();
    }
}

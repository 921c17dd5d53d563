/*
 * Fired after the transaction of a multi-entity bill was rolled back. Plug-ins get the entities
 * whose operation had already been called in that transaction, in call order, to undo their own
 * extra data.
 */
package kd.hr.impt.common.plugin;

import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;

/**
 * 事务回滚后事件参数
 */
@SdkPublic(scriptName = "事务回滚后事件参数")
public class AfterDbTanRollbackEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -1510839208650672204L;

    private transient LinkedHashMap<String, List<DynamicObject>> hasCallOpEntitys;

    public AfterDbTanRollbackEventArgs() {
    }

    public LinkedHashMap<String, List<DynamicObject>> getHasCallOpEntitys() {
        return hasCallOpEntitys;
    }

    public void setHasCallOpEntitys(LinkedHashMap<String, List<DynamicObject>> hasCallOpEntitys) {
        this.hasCallOpEntitys = hasCallOpEntitys;
    }
}

/*
 * Base of every plug-in event argument: the extension parameter text passed by the caller and a
 * map of custom parameters that plug-ins share during one run. Serializable, because event args
 * travel back to pages through service calls.
 */
package kd.hr.hies.common.dto;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractEventArgs implements Serializable {

    private static final long serialVersionUID = 4107613962402547531L;

    private String extParams;

    private ConcurrentHashMap<String, Object> customParams;

    protected AbstractEventArgs() {
    }

    protected AbstractEventArgs(String extParams) {
        this.extParams = extParams;
    }

    protected AbstractEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        this.extParams = extParams;
        this.customParams = customParams;
    }

    public String getExtParams() {
        return extParams;
    }

    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(ConcurrentHashMap<String, Object> customParams) {
        this.customParams = customParams;
    }
}

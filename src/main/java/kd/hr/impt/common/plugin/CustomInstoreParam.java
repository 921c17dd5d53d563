/*
 * Set by a plug-in in afterInitContext (serial mode only) to take over how validated bills are
 * stored: the bills are then saved in batches of batchSize (0 keeps the suggested size), and with
 * sync set one batch at a time, each waiting for the previous one.
 */
package kd.hr.impt.common.plugin;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * 自定义入库参数
 */
@SdkPublic(scriptName = "自定义入库参数")
public class CustomInstoreParam implements Serializable {

    private static final long serialVersionUID = -4423162770598401473L;

    private boolean sync;

    private int batchSize;

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }
}

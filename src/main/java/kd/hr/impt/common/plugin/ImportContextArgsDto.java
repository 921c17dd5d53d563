/*
 * Carries the import context to the two events that build their own arguments per plug-in
 * (afterInitContext and afterImportComplete). It extends the bare event base so that building it
 * reads nothing from the context: it is also made after a failed template load.
 */
package kd.hr.impt.common.plugin;

import kd.hr.hies.common.dto.AbstractEventArgs;
import kd.hr.impt.common.dto.ImportContext;

/**
 * 导入上下文事件传输对象
 */
public class ImportContextArgsDto extends AbstractEventArgs {

    private static final long serialVersionUID = 2243907531698874301L;

    private transient ImportContext importContext;

    public ImportContextArgsDto(ImportContext importContext) {
        this.importContext = importContext;
    }

    public ImportContext getImportContext() {
        return importContext;
    }

    public void setImportContext(ImportContext importContext) {
        this.importContext = importContext;
    }
}

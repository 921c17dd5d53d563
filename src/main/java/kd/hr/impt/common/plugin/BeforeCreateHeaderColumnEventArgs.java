/*
 * Gives plugins the list of header column formats before the import template's field columns are
 * created, so they can read or replace it. Either constructor, from an extension parameter string
 * or an ImportContext, only forwards its argument to the base class.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "创建导入模板字段列前事件参数")
public class BeforeCreateHeaderColumnEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -4715516283860229705L;

    /**
     * Null until setHeaderWriterFormats is called; the getter returns the same list reference.
     */
    private List<ExportHeaderWriterFormat> headerWriterFormats;

    public BeforeCreateHeaderColumnEventArgs(final String extParams) {
        super(extParams);
    }

    public BeforeCreateHeaderColumnEventArgs(final ImportContext importContext) {
        super(importContext);
    }

    public List<ExportHeaderWriterFormat> getHeaderWriterFormats() {
        return headerWriterFormats;
    }

    public void setHeaderWriterFormats(List<ExportHeaderWriterFormat> headerWriterFormats) {
        this.headerWriterFormats = headerWriterFormats;
    }
}

/* Plain stand-in of the host platform: a report page; a page with report query parameters. */
package kd.bos.mvc.report;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class ReportView extends FormView {

    private final ReportQueryParam queryParam = new ReportQueryParam();

    public ReportView(FormShowParameter showParameter, String entityNumber) {
        super(showParameter, entityNumber);
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }
}

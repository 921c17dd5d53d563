/*
 * Plain stand-in of the host platform: builds the storage path of an exported file from tenant,
 * account, app, form and file name, e.g. "/t1/a1/hies/form42/report.xlsx". Empty parts are left out.
 */
package kd.bos.util;

public class FileNameUtils {

    private FileNameUtils() {
    }

    public static String getExportFileName(Object tenantId, Object accountId, String appId, String formId,
        String fileName) {
        StringBuilder sb = new StringBuilder();
        for (Object part : new Object[] {tenantId, accountId, appId, formId, fileName}) {
            if (part != null && !String.valueOf(part).isEmpty()) {
                sb.append('/').append(part);
            }
        }
        return sb.toString();
    }
}

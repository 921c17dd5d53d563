/*
 * Click handler of an import that was sent to the background: the page registers this class with
 * the background task ball, which calls click when the user opens the task. A running import
 * shows its progress; a finished or stopped one shows its counts from the task's result entry.
 */
package kd.hr.impt.business;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.MethodUtil;

/**
 * 后台导入任务点击处理
 */
public class ImportTaskClick {

    @SuppressWarnings("unchecked")
    public void click(IFormView view, String taskId) {
        IHRAppCache cache = HRAppCache.get("hies");
        Map<String, Object> result =
            cache.get(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.IMPORT, "result"), Map.class);
        if (result == null) {
            Map<String, Object> processing =
                cache.get(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.IMPORT, "processing"), Map.class);
            Object progress = processing == null ? 0 : processing.get("progress");
            view.showTipNotification(String.format(ResManager.loadKDString("导入任务正在执行，当前进度%s%%。",
                "ImportTaskClick_0", "hrmp-hies-import"), progress));
            return;
        }
        int total = Integer.parseInt(String.valueOf(result.getOrDefault("totalBillCount", "0")));
        int success = Integer.parseInt(String.valueOf(result.getOrDefault("successedBillCount", "0")));
        if (success >= total) {
            view.showSuccessNotification(String.format(ResManager.loadKDString("导入完成，共%s条，全部成功。",
                "ImportTaskClick_1", "hrmp-hies-import"), total));
            return;
        }
        if (Boolean.TRUE.equals(result.get("userHasTerminator"))
            || Boolean.TRUE.equals(result.get("sysTerminator"))) {
            view.showErrorNotification(String.format(ResManager.loadKDString("导入已终止，共%s条，成功%s条。",
                "ImportTaskClick_2", "hrmp-hies-import"), total, success));
            return;
        }
        String tip = ResManager.loadKDString("导入完成，共%s条，成功%s条，失败%s条，可在导入历史中下载结果报告。",
            "ImportTaskClick_3", "hrmp-hies-import");
        view.showTipNotification(String.format(tip, total, success, total - success));
    }
}

/*
 * The example's start page command: opens the import start page in the form runtime as the host
 * opens it from the list of an entity, and acts as its user: uploads the workbook, goes to the mode
 * step, starts, ticks the progress bars until the page shows its result and downloads the result
 * files. Each time the page shows something new it prints the stage with the texts of the visible
 * labels, and the notifications and message boxes.
 *   page [<file.xlsx>] [--entity <number>] [--mode serial|concurrent] [--multi <entity,entity>] [--stop] [--close]
 * Without a file it presses start at once. --multi opens the page for a template over several
 * entities. --stop presses stop, --close closes the page (and moves the import to the background)
 * at the first tick of the running import.
 */
package kd.hr.impt.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.hr.hies.common.util.ImportFileUtil;

import static kd.hr.impt.example.ExampleHost.APP_ID;

public final class PageCommands {

    private static final String[] BARS = {"progressbarapvali", "progressbarap"};

    private PageCommands() {}

    static boolean run(String command, String[] args, Map<String, String> opts) throws Exception {
        if (!"page".equals(command)) {
            return false;
        }
        String path = args.length > 1 && !args[1].startsWith("--") ? args[1] : null;
        FormRuntime page = open(opts.getOrDefault("entity", "demo_person"), opts.get("multi"));
        Printer printer = new Printer(page.getView());
        printer.print("opened");
        if (path == null) {
            page.click("btnstart");
            printer.print("start without a file");
            return true;
        }
        upload(page, path);
        printer.print("uploaded " + new File(path).getName());
        if (!"upload".equals(stage(page))) {
            page.answerConfirm(MessageBoxResult.Yes);
            printer.print("message box closed");
            return true;
        }
        page.click("btndownstep");
        if (opts.containsKey("mode")) {
            page.setValue("model", opts.get("mode"));
        }
        printer.print("mode step, mode " + page.getView().getModel().getValue("model"));
        page.click("btnstart");
        printer.print("started");
        for (int i = 0; tick(page); i++) {
            printer.print("tick " + i);
            if (i == 0 && opts.containsKey("stop")) {
                page.click("btnstop");
                printer.print("stop pressed");
            } else if (i == 0 && opts.containsKey("close")) {
                page.close();
                printer.print("close pressed");
                page.answerConfirm(MessageBoxResult.Yes);
                printer.print("moved to the background, page closed: " + page.getView().isClosed());
                DynamicObject task = ImportCommands.waitForTask(Long.valueOf(taskId(page)));
                System.out.println("task " + task.getPkValue() + " ended in the background: status " + task.getString("status")
                    + ", succeeded " + task.getInt("sucamount") + ", failed " + task.getInt("failamount"));
                openBackgroundTask(taskId(page));
                return true;
            }
        }
        Map<String, String> files = downloadResults(page);
        printer.print("result files");
        files.forEach((key, file) -> System.out.println("  " + key + " downloaded: " + file));
        return true;
    }

    /** The host's background-task panel: opening a task calls the click class that the page registered. */
    @SuppressWarnings("unchecked")
    private static void openBackgroundTask(String taskId) throws Exception {
        Map<String, Object> ball = ImportCommands.taskCache(taskId, "ball", Map.class);
        Class<?> clickClass = Class.forName((String) ((Map<String, Object>) ball.get("data")).get("clickClassName"));
        FormView panel = FormView.createEntityView("hies_importtask");
        clickClass.getMethod("click", IFormView.class, String.class).invoke(clickClass.newInstance(), panel, taskId);
        System.out.println("background task opened: " + panel.getSuccessNotifications() + panel.getTipNotifications()
            + panel.getErrorNotifications());
    }

    /** Opens the start page as the host opens it from the entity's list (the page's parent). */
    public static FormRuntime open(String entity, String multiEntities) {
        FormView list = FormView.createEntityView(entity);
        SessionManager.getCurrent().addView(list);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(multiEntities == null ? "hies_importstart" : "hies_multiimportstart");
        parameter.setParentPageId(list.getPageId());
        parameter.setAppId(APP_ID);
        parameter.setServiceAppId(APP_ID);
        parameter.setCustomParam("formId", entity);
        parameter.setCustomParam("ServiceAppId", APP_ID);
        parameter.setCustomParam("CheckRightAppId", APP_ID);
        parameter.setCustomParam("PermissionItemId", "4730fc9f000003ae");
        parameter.setCustomParam("ListName", list.getModel().getDataEntityType().getDisplayName().getLocaleValue());
        if (multiEntities != null) {
            parameter.setCustomParam("multiEntities", multiEntities);
        }
        return FormRuntime.open(parameter);
    }

    /** Drops the file on the attachment panel: the host keeps it in the temporary file cache first. */
    public static void upload(FormRuntime page, String path) throws Exception {
        File file = new File(path);
        Map<String, Object> attachment = new LinkedHashMap<>();
        try (InputStream in = new FileInputStream(file)) {
            attachment.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), in, 7200));
        }
        attachment.put("name", file.getName());
        attachment.put("size", file.length());
        page.upload("fileupload", attachment);
    }

    /** Waits a moment and ticks the running bars, the validation bar first; false when none runs. */
    public static boolean tick(FormRuntime page) throws InterruptedException {
        boolean running = false;
        Thread.sleep(200);
        for (String key : BARS) {
            if (!page.getView().isClosed() && ((ProgressBar) page.getView().getControl(key)).isStarted()) {
                page.tick(key);
                running = true;
            }
        }
        return running;
    }

    /** Presses each shown result file button (again while the report is still made); button key to local copy. */
    public static Map<String, String> downloadResults(FormRuntime page) throws Exception {
        Map<String, String> files = new LinkedHashMap<>();
        for (String key : new String[] {"btndownall", "btndownerror"}) {
            List<String> downloads = page.getView().getDownloads();
            for (int i = 0; i < 120 && !Boolean.FALSE.equals(page.getView().getVisibility().get(key)) && !files.containsKey(key); i++) {
                int before = downloads.size();
                page.click(key);
                if (downloads.size() > before) {
                    files.put(key, ImportFileUtil.downloadFile(downloads.get(before)));
                } else {
                    Thread.sleep(250);
                }
            }
        }
        return files;
    }

    /** The stage the page shows (its page cache's current status). */
    public static String stage(FormRuntime page) {
        return stage(page.getView());
    }

    private static String stage(FormView view) {
        return view.getPageCache().get("currentStatus");
    }

    private static String taskId(FormRuntime page) {
        return page.getView().getPageCache().get("import_taskPKid");
    }

    /** The texts of the labels the page shows (inside no hidden container), by key. */
    public static Map<String, String> labels(FormView view) {
        Map<String, String> texts = new LinkedHashMap<>();
        collect(view, view.getRootControl(), texts);
        return texts;
    }

    private static void collect(FormView view, Control control, Map<String, String> texts) {
        if (Boolean.FALSE.equals(view.getVisibility().get(control.getKey()))) {
            return;
        }
        if (control instanceof Label && ((Label) control).getText() != null && !((Label) control).getText().isEmpty()) {
            texts.put(control.getKey(), ((Label) control).getText());
        }
        if (control instanceof Container) {
            for (Control item : ((Container) control).getItems()) {
                collect(view, item, texts);
            }
        }
    }

    /** Prints what the page shows when it changed since the last print, and what it newly notified. */
    private static final class Printer {
        private final FormView view;
        private final FormView parent;
        private String last = "";
        private final Map<String, Integer> seen = new LinkedHashMap<>();

        Printer(FormView view) {
            this.view = view;
            this.parent = (FormView) view.getParentView();
        }

        void print(String action) {
            List<String> confirms = new ArrayList<>();
            view.getConfirms().forEach(confirm -> confirms.add(confirm.getMessage().replace('\n', ' ')));
            Map<String, List<String>> shown = new LinkedHashMap<>();
            shown.put("tip", view.getTipNotifications());
            shown.put("success", view.getSuccessNotifications());
            shown.put("error", view.getErrorNotifications());
            shown.put("message", view.getMessages());
            shown.put("message box", confirms);
            shown.put("list page, success", parent.getSuccessNotifications());
            List<String> news = new ArrayList<>();
            for (Map.Entry<String, List<String>> each : shown.entrySet()) {
                List<String> items = each.getValue();
                for (int i = seen.getOrDefault(each.getKey(), 0); i < items.size(); i++) {
                    if (i == 0 || !items.get(i).equals(items.get(i - 1))) {
                        news.add("  " + each.getKey() + ": " + items.get(i));
                    }
                }
                seen.put(each.getKey(), items.size());
            }
            String line = "[" + (view.isClosed() ? "closed" : stage(view)) + "] " + labels(view);
            if (!line.equals(last) || !news.isEmpty()) {
                System.out.println(action + ": " + line);
                news.forEach(System.out::println);
                last = line;
            }
        }
    }
}

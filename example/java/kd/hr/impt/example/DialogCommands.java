/*
 * The example's template dialog commands: each opens a page of the template list or one of its
 * dialogs through the form runtime as the host does, acts as the user and prints what the page
 * showed or returned.
 *   tpl-select <entity> [--multi <entities>] [--type <import type>] [--template <number>] [--person <id>]
 *       the template list: pick a template and press OK (with --person: choose the person in the
 *       condition dialog first); prints the listed templates and the downloaded workbook's path
 *   tpl-attachment <template number> <file>
 *       attaches the file to the template as its custom template, then downloads it from the list's
 *       operation column
 *   tpl-new <entity>
 *       the template list's new operation with the business object chosen; prints the bound entity
 *   tpl-gentype [--choose sys|loc] [--import <true|false>]
 *       the generation type dialog; prints the data it returns
 */
package kd.hr.impt.example;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hies.common.util.ImportFileUtil;

import static kd.hr.impt.example.ExampleHost.APP_ID;

public final class DialogCommands {

    private DialogCommands() {}

    static boolean run(String command, String[] args, Map<String, String> opts) throws Exception {
        if ("tpl-select".equals(command) && args.length > 1) {
            FormRuntime list = openTemplateList(args[1], opts.get("multi"), null);
            if (opts.containsKey("type")) {
                list.setValue("importtype", opts.get("type"));
            }
            printList(list);
            if (opts.containsKey("template")) {
                list.selectRows(TemplateCommands.loadTemplate(opts.get("template")).getPkValue());
            }
            if (opts.containsKey("person")) {
                list.click("btnokcondi");
                FormRuntime dialog = list.child("hies_tplfieldselect");
                if (dialog == null) {
                    printNotes(list.getView());
                    return true;
                }
                System.out.println("condition fields: " + conditionFields(dialog));
                pick(dialog, conditionFields(dialog).keySet().iterator().next(), Long.valueOf(opts.get("person")));
                dialog.click("btnok");
                System.out.println("condition dialog returned: " + dialog.getView().getReturnData());
            } else {
                list.click("btnok");
            }
            printDownload(list);
        } else if ("tpl-attachment".equals(command) && args.length > 2) {
            DynamicObject tpl = TemplateCommands.loadTemplate(args[1]);
            attach(tpl.getPkValue(), args[2]);
            FormRuntime list = openTemplateList(tpl.getString("entity.id"), null, tpl.getString("importtype"));
            printList(list);
            list.selectRows(tpl.getPkValue());
            list.click("donothing_downattach");
            printDownload(list);
        } else if ("tpl-new".equals(command) && args.length > 1) {
            FormRuntime list = newTemplate(args[1]);
            List<FormShowParameter> shown = list.getView().getShownForms();
            FormShowParameter opened = shown.get(shown.size() - 1);
            System.out.println("opened " + opened.getFormId() + " with bindEntityId=" + opened.getCustomParam("bindEntityId"));
        } else if ("tpl-gentype".equals(command)) {
            FormRuntime dialog = openGenType(opts.get("import"));
            System.out.println("preselected temptype=" + dialog.getView().getModel().getValue("temptype"));
            if (opts.containsKey("choose")) {
                dialog.click("flexpanel_" + opts.get("choose"));
            }
            dialog.click("btnok");
            printNotes(dialog.getView());
            System.out.println("returned: " + dialog.getView().getReturnData() + ", closed=" + dialog.getView().isClosed());
        } else {
            return false;
        }
        return true;
    }

    /**
     * Opens the template list as the start page's download button does; with several entities the
     * multi-entity list. defaultType is the import type the start page's plug-ins ask for, or null.
     */
    public static FormRuntime openTemplateList(String entity, String multiEntities, String defaultType) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(multiEntities == null ? "hies_diaetplselect" : "hies_multitplselect");
        parameter.setBillFormId("hies_diaetplseleenti");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setShowTitle(false);
        parameter.setHasRight(true);
        parameter.setLookUp(true);
        parameter.setMultiSelect(false);
        parameter.setAppId(APP_ID);
        parameter.setServiceAppId(APP_ID);
        parameter.setCustomParam("formId", entity);
        parameter.setCustomParam("appId", APP_ID);
        parameter.setCustomParam("ServiceAppId", APP_ID);
        parameter.setCustomParam("multiEntities", multiEntities);
        parameter.setCustomParam("defaultDisplayType", defaultType);
        return FormRuntime.open(parameter);
    }

    /** Opens the import template list, chooses the business object in its tree and runs new. */
    public static FormRuntime newTemplate(String entity) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("hies_importtpltreelist");
        parameter.setAppId(APP_ID);
        FormRuntime list = FormRuntime.open(parameter);
        pick(list, "bizobject", entity);
        list.click("new");
        return list;
    }

    /** Opens the generation type dialog as a template page does. */
    public static FormRuntime openGenType(String isImport) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hies_tplgentype");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("isImport", isImport);
        return FormRuntime.open(parameter);
    }

    /** The condition dialog's fields (key -> caption), as its flex panel shows them. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> conditionFields(FormRuntime dialog) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Map<String, Object> item : (List<Map<String, Object>>) dialog.getView().getControlMetadata().get("flexdefault").get("items")) {
            fields.put((String) item.get("key"), item.get("name"));
        }
        return fields;
    }

    /** The user picks a record in a base data field's F7: the field gets the loaded record. */
    public static void pick(FormRuntime page, String key, Object pk) {
        String entity = ((BasedataProp) page.getView().getModel().getDataEntityType()
            .getProperty(key)).getBaseEntityId();
        page.setValue(key, BusinessDataServiceHelper.loadSingle(pk, entity));
    }

    /** Attaches a file to the template's attachment panel, as the template page's upload does. */
    public static void attach(Object tplPk, String file) throws Exception {
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("url", ImportFileUtil.uploadFile(new File(file).getName(), file).get("serverUrl"));
        attachment.put("name", new File(file).getName());
        AttachmentServiceHelper.upload("hies_diaetplconf", tplPk, "attachmentpanelap", Collections.singletonList(attachment));
    }

    private static void printList(FormRuntime list) {
        FormView view = list.getView();
        StringJoiner radios = new StringJoiner(",");
        for (String radio : new String[] {"radadd", "radupdate", "radupandadd", "raddelete"}) {
            if (!Boolean.FALSE.equals(view.getVisibility().get(radio))) {
                radios.add(radio);
            }
        }
        System.out.println(view.getFormShowParameter().getFormId() + ": import type "
            + view.getModel().getValue("importtype") + ", radios shown: " + radios);
        List<Object> selected = new ArrayList<>();
        ((IListView) view).getSelectedRows().forEach(row -> selected.add(row.getPrimaryKeyValue()));
        for (int i = 0; i < list.getListRows().size(); i++) {
            DynamicObject row = list.getListRows().get(i);
            Object operations = list.getListCells().get(i).get("listoperationcolumnap");
            boolean attachment = operations instanceof List && !((List<?>) operations).isEmpty()
                && ((OperationColItem) ((List<?>) operations).get(0)).isVisible();
            System.out.println("  " + row.getPkValue() + " " + row.getString("number") + " " + row.get("name")
                + (attachment ? " [custom template]" : "") + (selected.contains(row.getPkValue()) ? " (selected)" : ""));
        }
    }

    private static void printDownload(FormRuntime list) throws Exception {
        FormView view = list.getView();
        printNotes(view);
        List<String> downloads = new ArrayList<>(view.getDownloads());
        FormRuntime progress = list.child("hies_tpldownprogress");
        if (progress != null) {
            System.out.println("opened the progress form with " + progress.getView().getFormShowParameter().getCustomParam("taskClass"));
            TemplateCommands.followProgress(progress);
            downloads.addAll(progress.getView().getDownloads());
        }
        for (String url : downloads) {
            System.out.println("downloaded: " + (url.startsWith("/tempfile/") ? ImportFileUtil.downloadTempFile(url) : url));
        }
        System.out.println("list closed=" + view.isClosed());
    }

    private static void printNotes(FormView view) {
        view.getTipNotifications().forEach(tip -> System.out.println("tip: " + tip));
        view.getErrorNotifications().forEach(error -> System.out.println("error: " + error));
    }
}

/*
 * The template list and its dialogs as the host's form runtime runs them: picking and downloading
 * a template (single and multi-entity list), the person condition dialog, the list's new operation,
 * the generation type dialog; then a list without a template of the asked type, the progress form
 * for many base data fields and the custom template attachment. Records made here take pks 2800-2899.
 */
package kd.hr.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.impt.business.task.TplDownLoadTask;
import kd.hr.impt.example.DialogCommands;
import kd.hr.impt.example.ExampleHost;
import kd.hr.impt.example.TemplateCommands;

/**
 * Tests open forms in the host's runtime through DialogCommands, click their controls by key and
 * read what the view recorded: visibility, list rows, shown forms, downloads, return data and
 * notifications.
 */
class TemplateDialogsTest {

    /**
     * Runs once before any test so the condition dialog can find the fields of the HR person
     * entity.
     */
    @BeforeAll
    static void hrPersonEntity() throws Exception {
        // the example registers its HR person entity (that of the condition fields) in TemplateCommands
        Class.forName(TemplateCommands.class.getName());
    }

    @BeforeEach
    void context() {
        RequestContext.set(ExampleHost.demoContext());
    }

    @Test
    void listShowsTheEntitysEnabledTemplatesAndOkDownloadsThePickedOne() throws Exception {
        // The two null arguments are the multi-entity list and the asked import type; the other
        // tests pass values in these places.
        FormRuntime list = DialogCommands.openTemplateList("demo_person", null, null);
        FormView view = list.getView();

        // With no asked type the list starts on new: the add radio is shown and the update one
        // hidden.
        assertEquals("new", view.getModel().getValue("importtype"));
        assertEquals(true, view.getVisibility().get("radadd"));
        assertEquals(false, view.getVisibility().get("radupdate"));
        assertTrue(pks(list).contains(2001L));
        // 2600 must not appear in this list, whichever entity or state it has.
        assertFalse(pks(list).contains(2600L));
        // Selecting 2001 and pressing OK downloads its template and closes the list.
        list.selectRows(2001L);
        list.click("btnok");

        // Cell A1 of the downloaded workbook holds the template number.
        assertEquals("IMPT_DEMO_PERSON", downloaded(view).get(0).get(0));
        assertTrue(view.isClosed());
    }

    @Test
    void conditionButtonOpensTheFieldDialogAndThePickedPersonsRowsComeInTheDownload() throws Exception {
        FormRuntime list = DialogCommands.openTemplateList("demo_personedu", null, null);
        // Selecting the education template 2501 makes the condition button visible.
        list.selectRows(2501L);
        assertEquals(true, list.getView().getVisibility().get("btnokcondi"));

        list.click("btnokcondi");
        // child finds the dialog the list opened by its form id.
        FormRuntime dialog = list.child("hies_tplfieldselect");
        // The condition fields map each field key to its caption path.
        assertEquals(Collections.singletonMap("person", "Education record.Person"), DialogCommands.conditionFields(dialog));
        DialogCommands.pick(dialog, "person", 40002L);
        dialog.click("btnok");

        Map<?, ?> returned = (Map<?, ?>) dialog.getView().getReturnData();
        assertEquals("btnok", returned.get("action"));
        // The return data groups the picked person ids by entity and then by field.
        assertEquals(Collections.singletonMap("demo_personedu", Collections.singletonMap("person", Collections.singleton(40002L))),
            returned.get("selectedPersonMap"));
        assertTrue(dialog.getView().isClosed());
        // The download gains the picked person's data: one row after the five header rows, whose
        // first cell is P002.
        List<Map<Integer, String>> rows = downloaded(list.getView());
        assertEquals(6, rows.size());
        assertEquals("P002", rows.get(5).get(0));
    }

    @Test
    void multiEntityListShowsTheTemplatesOfEachEntity() throws Exception {
        // The second argument lists the page's entities, and templates of both show in one list.
        FormRuntime list = DialogCommands.openTemplateList("demo_person", "demo_person,demo_personedu", null);
        assertTrue(pks(list).containsAll(Arrays.asList(2001L, 2501L)));

        list.selectRows(2501L);
        list.click("btnok");

        assertEquals("IMPT_DEMO_EDU", downloaded(list.getView()).get(0).get(0));
    }

    @Test
    void newTemplateIsBoundToTheBusinessObjectChosenInTheList() {
        // The last form the list shows is the template configuration form, carrying the chosen
        // entity as bindEntityId.
        FormRuntime list = DialogCommands.newTemplate("demo_project");

        List<FormShowParameter> shown = list.getView().getShownForms();
        assertEquals("hies_diaetplconf", shown.get(shown.size() - 1).getFormId());
        assertEquals("demo_project", shown.get(shown.size() - 1).getCustomParam("bindEntityId"));
    }

    @Test
    void genTypeDialogMarksTheClickedPanelAndReturnsIt() {
        // The isImport value passed in, true, comes back unchanged in the return data.
        FormRuntime dialog = DialogCommands.openGenType("true");
        dialog.click("flexpanel_loc");

        // Clicking a panel gives it the theme-colour border and leaves the other panel with the
        // grey border, as their metadata strings show.
        assertTrue(dialog.getView().getControlMetadata().get("flexpanel_loc").toString().contains("2px_solid_themeColor"));
        assertTrue(dialog.getView().getControlMetadata().get("flexpanel_sys").toString().contains("1px_solid_#d9d9d9"));
        dialog.click("btnok");
        Map<?, ?> returned = (Map<?, ?>) dialog.getView().getReturnData();
        assertEquals("true", returned.get("isImport"));
        assertEquals("flexpanel_loc", returned.get("temptype"));
        assertTrue(dialog.getView().isClosed());
    }

    @Test
    void genTypeOkWithNothingChosenGivesTheTipAndStaysOpen() {
        FormRuntime dialog = DialogCommands.openGenType("true");
        // Clearing temptype, the field a panel click sets, makes OK give a tip, return nothing and
        // keep the dialog open.
        dialog.setValue("temptype", null);
        dialog.click("btnok");

        assertEquals(Collections.singletonList("请选择模板生成方式。"), dialog.getView().getTipNotifications());
        assertNull(dialog.getView().getReturnData());
        assertFalse(dialog.getView().isClosed());
    }

    @Test
    void listWithoutATemplateOfTheAskedTypeShowsAFoundTypeOrTheFullTemplate() {
        // demo_person has no template of the asked update type, so the list falls back to a type
        // it found, new, and keeps the update radio hidden.
        FormRuntime list = DialogCommands.openTemplateList("demo_person", null, "update");
        assertEquals("new", list.getView().getModel().getValue("importtype"));
        assertEquals(false, list.getView().getVisibility().get("radupdate"));
        assertTrue(pks(list).contains(2001L));

        // an entity without templates: the full template, made on the way, is listed and selected
        FormRuntime full = DialogCommands.openTemplateList("demo_task", null, null);
        // The made template is listed under updateandnew, numbered as the entity itself, as the
        // only row, and that row is the selected one.
        assertEquals("updateandnew", full.getView().getModel().getValue("importtype"));
        assertEquals(true, full.getView().getVisibility().get("radupandadd"));
        assertEquals(1, full.getListRows().size());
        assertEquals("demo_task", full.getListRows().get(0).getString("number"));
        assertEquals(pks(full), Collections.singletonList(
            ((IListView) full.getView()).getSelectedRows().get(0).getPrimaryKeyValue()));
    }

    @Test
    void manyBaseDataFieldsOpenTheProgressFormWithTheDownloadTask() throws Exception {
        // A maximum of 0 base data fields makes any template count as too large to download
        // directly, so OK opens the progress form; finally clears the property so later tests
        // download directly.
        System.setProperty("hies.import.maxF7CountForTplDownload", "0");
        try {
            FormRuntime list = DialogCommands.openTemplateList("demo_person", null, null);
            list.selectRows(2001L);
            list.click("btnok");

            // The progress form carries the download task class and a JSON task parameter that
            // includes dataEntity.
            FormShowParameter progress = list.getView().getShownForms().get(0);
            assertEquals("hies_tpldownprogress", progress.getFormId());
            assertEquals(TplDownLoadTask.class.getName(), progress.getCustomParam("taskClass"));
            assertTrue(((String) progress.getCustomParam("taskParam")).contains("\"dataEntity\""));
            // At this point nothing is downloaded yet and the list stays open.
            assertTrue(list.getView().getDownloads().isEmpty());
            assertFalse(list.getView().isClosed());
            FormRuntime form = list.child("hies_tpldownprogress");
            // A single tick of the progress bar reaches 100, after which the form is closed and
            // its own view holds the download.
            assertEquals(100, form.tick("progressbarap"));
            assertTrue(form.getView().isClosed());
            assertEquals("IMPT_DEMO_PERSON", downloaded(form.getView()).get(0).get(0));
        } finally {
            System.clearProperty("hies.import.maxF7CountForTplDownload");
        }
    }

    @Test
    void operationColumnDownloadsTheAttachedCustomTemplateOfItsRowOnly() throws Exception {
        // A delete template generated by local upload, saved for demo_project before a generated
        // file is attached to it as its custom template.
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("hies_diaetplconf");
        tpl.set("id", 2801L);
        tpl.set("number", "E_PRJ_DEL_UPLOADED");
        tpl.set("name", "Projects: delete, uploaded");
        tpl.set("entity", "demo_project");
        tpl.set("importtype", "delete");
        tpl.set("tplgenmode", "localupload");
        SaveServiceHelper.save(new DynamicObject[] {tpl});
        File custom = new File(TemplateCommands.template("IMPT_DEMO_PRJ_DEL"));
        DialogCommands.attach(2801L, custom.getPath());

        FormRuntime list = DialogCommands.openTemplateList("demo_project", null, "delete");
        // The delete list shows the project's existing delete template 2103 and the new 2801, in
        // that order.
        assertEquals(Arrays.asList(2103L, 2801L), pks(list));
        // The first operation of a row, the attachment download, is visible only on the row with
        // an uploaded template.
        assertFalse(firstOperation(list, 0).isVisible());
        assertTrue(firstOperation(list, 1).isVisible());
        list.selectRows(2801L);
        list.click("donothing_downattach");

        // The downloaded file keeps the attached file's name and every byte of it.
        String path = list.getView().getDownloads().get(0);
        assertEquals(custom.getName(), new File(path).getName());
        assertTrue(Arrays.equals(Files.readAllBytes(custom.toPath()), Files.readAllBytes(Paths.get(path))));
    }

    private static List<Object> pks(FormRuntime list) {
        List<Object> pks = new ArrayList<>();
        // List rows are collected in the order shown, so comparisons against a list also check
        // that order.
        list.getListRows().forEach(row -> pks.add(row.getPkValue()));
        return pks;
    }

    private static OperationColItem firstOperation(FormRuntime list, int row) {
        // The operation column cell holds a list of items, of which only the first is checked.
        return (OperationColItem) ((List<?>) list.getListCells().get(row).get("listoperationcolumnap")).get(0);
    }

    private static List<Map<Integer, String>> downloaded(FormView view) throws Exception {
        // The view's first download is fetched to a temporary file, and its first sheet is read as
        // rows of column-to-text maps.
        return TestWorkbooks.read(ImportFileUtil.downloadTempFile(view.getDownloads().get(0)), 0);
    }
}

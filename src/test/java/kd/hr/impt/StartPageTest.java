/*
 * The import start page in the form runtime, acted on as its user does: upload, mode step, start,
 * progress ticks until the page shows its result; the page's template-check and
 * validation-failed branches; and the same page for a template over several entities.
 */
package kd.hr.impt;

import static kd.hr.impt.ImportBranchSupport.stored;
import static kd.hr.impt.TestWorkbooks.fill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.mvc.form.FormRuntime;
import kd.hr.impt.example.ExampleHost;
import kd.hr.impt.example.PageCommands;
import kd.hr.impt.example.TemplateCommands;

/**
 * Tests drive the page by control keys and read its state through PageCommands: stage gives the
 * page's current step and labels maps each label key to its shown text.
 */
class StartPageTest {

    @BeforeEach
    void user() {
        RequestContext.set(ExampleHost.demoContext());
    }

    /** Uploads the rows, goes to the mode step, starts in the page's default (serial) mode and ticks to the end. */
    private static FormRuntime importOnPage(File file) throws Exception {
        // The second argument is the entity list of a multi-entity page; null here opens the page
        // for demo_person alone, while the last test passes a list.
        return importOnPage(PageCommands.open("demo_person", null), file);
    }

    private static FormRuntime importOnPage(FormRuntime page, File file) throws Exception {
        // After the upload the page must be on the upload stage; btndownstep then moves to the
        // mode step, where the model field must hold serial.
        PageCommands.upload(page, file.getPath());
        assertEquals("upload", PageCommands.stage(page));
        page.click("btndownstep");
        assertEquals("serial", page.getView().getModel().getValue("model"));
        page.click("btnstart");
        // btnstart moves the page into validation before any tick has run.
        assertEquals("validate", PageCommands.stage(page));
        // Each tick advances the page and returns true while no result is shown; the bound of 600
        // ticks makes a page that never finishes fail instead of hanging the test.
        for (int i = 0; PageCommands.tick(page); i++) {
            assertTrue(i < 600, "the page shows no result");
        }
        return page;
    }

    @Test
    void serialImportOnThePageEndsOnTheFinishedStageWithItsCounts() throws Exception {
        // Two valid person rows in different departments; ImportJobTest.person builds the row
        // values.
        File file = fill(TemplateCommands.template("IMPT_DEMO_PERSON"), "Person", Arrays.asList(
            ImportJobTest.person("SP101", "Ann", "D01", "MIT"), ImportJobTest.person("SP102", "Ben", "D02", "ETH")));

        FormRuntime page = importOnPage(file);

        assertEquals("finished", PageCommands.stage(page));
        Map<String, String> labels = PageCommands.labels(page.getView());
        // Labels ending in 2 belong to the finished stage and those ending in 3 to the
        // validation-failed stage, so each test reads the labels of the stage it ends on.
        assertEquals("2", labels.get("lbtotalcount2"));
        assertEquals("2", labels.get("lblsuccesscount2"));
        assertEquals(file.getName(), labels.get("lblfilename6"));
        // The summary label starts with fixed text followed by the elapsed time, so only its
        // prefix is checked.
        assertTrue(labels.get("lblresultstatics54").startsWith("共耗时"), labels.toString());
        // The failure panel stays hidden when no row failed.
        assertEquals(Boolean.FALSE, page.getView().getVisibility().get("flefail2"));
        assertEquals(2, stored("demo_person", "SP101", "SP102").size());
    }

    @Test
    void aFileFailingTheTemplateCheckShowsTheMessageAndReturnsToUpload() throws Exception {
        FormRuntime page = PageCommands.open("demo_person", null);
        // The blank generated template is uploaded; the template check treats it as an empty file,
        // so the page stays on init and shows a confirm instead of moving to the upload stage.
        PageCommands.upload(page, TemplateCommands.template("IMPT_DEMO_PERSON"));

        assertEquals("init", PageCommands.stage(page));
        assertTrue(page.getView().getConfirms().get(0).getMessage().contains("空文件"));
        assertEquals(Boolean.TRUE, page.getView().getVisibility().get("flefleupload"));
        // Answering yes clears the attachment, so the following start is refused with an error
        // notification and the stage stays init.
        page.answerConfirm(MessageBoxResult.Yes);
        assertTrue(((AttachmentPanel) page.getView().getControl("fileupload")).getAttachmentData().isEmpty());
        page.click("btnstart");
        assertEquals("请上传数据文件后操作。", page.getView().getErrorNotifications().get(0));
        assertEquals("init", PageCommands.stage(page));
    }

    @Test
    void serialImportWithAFailingRowEndsOnTheValidationFailedStage() throws Exception {
        File file = fill(TemplateCommands.template("IMPT_DEMO_PERSON"), "Person", Arrays.asList(
            ImportJobTest.person("SP201", "Cid", "D01", "MIT"), ImportJobTest.person("SP202", "", "D02", "ETH")));

        FormRuntime page = importOnPage(file);

        assertEquals("validateFailed", PageCommands.stage(page));
        Map<String, String> labels = PageCommands.labels(page.getView());
        assertEquals("2", labels.get("lbtotalcount3"));
        assertEquals("1", labels.get("lblsuccesscount3"));
        assertEquals("1", labels.get("lblfailcount3"));
        // Even the valid SP201 is not saved once another row of the file fails.
        assertEquals(0, stored("demo_person", "SP201", "SP202").size());
        // The error file is offered for download under the btndownerror key.
        assertTrue(PageCommands.downloadResults(page).containsKey("btndownerror"));
    }

    @Test
    void theMultiEntityPageImportsAWorkbookOfAnotherOfItsEntities() throws Exception {
        File file = fill(TemplateCommands.template("IMPT_DEMO_PERSON"), "Person",
            Arrays.asList(ImportJobTest.person("SP301", "Dan", "D01", "MIT")));

        // The page is opened for demo_project with both demo_project and demo_person listed, and
        // the person workbook is imported through it all the way to the finished stage.
        FormRuntime page = importOnPage(PageCommands.open("demo_project", "demo_project,demo_person"), file);

        assertEquals("finished", PageCommands.stage(page));
        assertEquals(1, stored("demo_person", "SP301").size());
    }
}

/*
 * The import types other than new, through the example's import as the start page runs it: update
 * and delete match rows to stored projects by the template's unique number, update-and-new creates
 * what it does not match, and an unmatched row gets its row error.
 */
package kd.hr.impt;

import static kd.hr.impt.ImportBranchSupport.row;
import static kd.hr.impt.ImportBranchSupport.rowErrors;
import static kd.hr.impt.ImportBranchSupport.saveProject;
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.example.ExampleHost;
import kd.hr.impt.example.ImportCommands;
import kd.hr.impt.example.TemplateCommands;

/**
 * Each test first saves its own projects under numbers no other test uses, so the tests do not
 * rely on one another's data.
 */
class ImportTypesTest {

    @BeforeEach
    void context() {
        RequestContext.set(ExampleHost.demoContext());
    }

    @Test
    void updateChangesMatchedProjectsAndReportsTheUnmatchedRow() throws Exception {
        // saveProject stores status A, which the update below is expected to change.
        saveProject("TY01", "Old name", 10);
        // IMPT_DEMO_PRJ_UPD matches rows by number. TY09 has no stored project.
        File file = fill(TemplateCommands.template("IMPT_DEMO_PRJ_UPD"), "Project", Arrays.asList(
            row("number=TY01", "name.zh_CN=New name", "budget=99", "status=Closed"),
            row("number=TY09", "name.zh_CN=Nowhere", "budget=1")));

        Long taskId = ImportCommands.importFile(file.getPath(), "demo_project", "concurrent", false);

        Map<String, DynamicObject> projects = stored("demo_project", "TY01", "TY09");
        // Update does not create TY09, so only TY01 is found.
        assertEquals(1, projects.size());
        assertEquals("New name", projects.get("TY01").getString("name"));
        assertEquals(99, projects.get("TY01").getBigDecimal("budget").intValue());
        // The Closed cell is stored as status C.
        assertEquals("C", projects.get("TY01").getString("status"));
        Map<Integer, String> errors = rowErrors(taskId, "Project");
        assertEquals(1, errors.size());
        // TY09 is the second data row, Excel row 7, and its message says the row cannot be updated
        // (无法更新).
        assertTrue(errors.get(7).contains("无法更新"), errors.toString());
    }

    @Test
    void updateAndNewChangesTheMatchedProjectAndCreatesTheOther() throws Exception {
        saveProject("TY11", "Kept", 10);
        File file = fill(TemplateCommands.template("IMPT_DEMO_PRJ_UPDNEW"), "Project", Arrays.asList(
            row("number=TY11", "name.zh_CN=Kept", "budget=20"), row("number=TY12", "name.zh_CN=Created", "budget=30")));

        // Update-and-new in serial mode, where TY11 already exists and TY12 does not.
        Long taskId = ImportCommands.importFile(file.getPath(), "demo_project", "serial", false);

        Map<String, DynamicObject> projects = stored("demo_project", "TY11", "TY12");
        assertEquals(20, projects.get("TY11").getBigDecimal("budget").intValue());
        assertEquals("Created", projects.get("TY12").getString("name"));
        // Both the updated row and the created row count as successes.
        assertEquals(2, ImportBranchSupport.task(taskId).getInt("sucamount"));
    }

    @Test
    void deleteRemovesMatchedProjectsAndReportsTheUnmatchedRow() throws Exception {
        saveProject("TY21", "Gone", 1);
        saveProject("TY22", "Stays", 1);
        File file = fill(TemplateCommands.template("IMPT_DEMO_PRJ_DEL"), "Project",
            Arrays.asList(row("number=TY21"), row("number=TY29")));

        // Partial instore is on, so deleting TY21 goes through even though TY29 fails.
        Long taskId = ImportCommands.importFile(file.getPath(), "demo_project", "serial", true);

        // TY22 is not in the sheet and stays stored.
        assertEquals(Arrays.asList("TY22"), Arrays.asList(stored("demo_project", "TY21", "TY22").keySet().toArray()));
        Map<Integer, String> errors = rowErrors(taskId, "Project");
        assertEquals(1, errors.size());
        // TY29, at Excel row 7, gets the cannot-delete message (无法删除).
        assertTrue(errors.get(7).contains("无法删除"), errors.toString());
    }
}

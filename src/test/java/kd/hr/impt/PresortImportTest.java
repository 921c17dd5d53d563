/*
 * Departments whose rows point at each other through their parent, through the example's import as
 * the start page runs it: the rows are sorted so that parents are saved before their children; a
 * cycle cannot be sorted and every row of the sheet gets the cycle as its error.
 */
package kd.hr.impt;

import static kd.hr.impt.ImportBranchSupport.row;
import static kd.hr.impt.ImportBranchSupport.rowErrors;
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
 * Each test fills the department tree template's Department sheet, imports it in concurrent mode
 * through ImportCommands and then reads the saved departments back by number; D01 is never
 * imported here, yet rows resolve to it as a parent, so it must already exist in the demo data.
 */
class PresortImportTest {

    @BeforeEach
    void context() {
        // A fresh demo request context before every test, so no test relies on the context another
        // one left behind.
        RequestContext.set(ExampleHost.demoContext());
    }

    @Test
    void childrenListedBeforeTheirParentsAreSavedAfterThem() throws Exception {
        // Rows are written child first (PS3 under PS2, PS2 under PS1, PS1 under D01), the reverse
        // of the order they must be saved in, so the parent references resolve only if the import
        // sorts the rows.
        File file = fill(TemplateCommands.template("IMPT_DEMO_DEPT_TREE"), "Department", Arrays.asList(
            row("number=PS3", "name.zh_CN=Team", "parent.number=PS2"),
            row("number=PS2", "name.zh_CN=East", "parent.number=PS1"),
            row("number=PS1", "name.zh_CN=Region", "parent.number=D01")));

        // The returned task id is the key for reading the task record afterwards; the assertions
        // read stored data right after the call, so the call returns once the rows are handled.
        Long taskId = ImportCommands.importFile(file.getPath(), "demo_dept", "concurrent", false);

        // stored returns the saved records keyed by number, so a department that was not saved
        // would make the get calls below null.
        Map<String, DynamicObject> depts = stored("demo_dept", "PS1", "PS2", "PS3");
        // Each parent is read back through its number, which shows the reference points at the
        // saved record of that number and was not left empty.
        assertEquals("D01", depts.get("PS1").getDynamicObject("parent").getString("number"));
        assertEquals("PS1", depts.get("PS2").getDynamicObject("parent").getString("number"));
        assertEquals("PS2", depts.get("PS3").getDynamicObject("parent").getString("number"));
        // sucamount on the task record counts the saved rows: all three of them.
        assertEquals(3, ImportBranchSupport.task(taskId).getInt("sucamount"));
    }

    @Test
    void aCycleIsReportedOnEveryRow() throws Exception {
        // PS11 and PS12 name each other as parent, a two-row cycle; PS13 alone would be valid.
        File file = fill(TemplateCommands.template("IMPT_DEMO_DEPT_TREE"), "Department", Arrays.asList(
            row("number=PS11", "name.zh_CN=Loop A", "parent.number=PS12"),
            row("number=PS12", "name.zh_CN=Loop B", "parent.number=PS11"),
            row("number=PS13", "name.zh_CN=Fine", "parent.number=D01")));

        Long taskId = ImportCommands.importFile(file.getPath(), "demo_dept", "concurrent", false);

        // Not even PS13 is saved: the cycle fails the whole sheet, not just the two rows in it.
        assertTrue(stored("demo_dept", "PS11", "PS12", "PS13").isEmpty());
        Map<Integer, String> errors = rowErrors(taskId, "Department");
        // The keys are sheet row numbers in order; the three data rows sit at 6, 7 and 8, below
        // the template's five header rows.
        assertEquals(Arrays.asList(6, 7, 8), Arrays.asList(errors.keySet().toArray()));
        // Row 6 is PS11's row; its message has to carry the cycle text and name PS11, and the
        // message itself is the failure text if it does not.
        assertTrue(errors.get(6).contains("循环依赖") && errors.get(6).contains("PS11"), errors.get(6));
    }
}

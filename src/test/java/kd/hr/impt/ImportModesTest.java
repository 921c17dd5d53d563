/*
 * The serial modes of the import, through the example's import as the start page runs it: by
 * default every row is validated first and nothing is saved when one fails, the report then
 * carrying the validation result of every row; with partial instore the valid rows are saved.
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
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.hr.impt.example.ExampleHost;
import kd.hr.impt.example.ImportCommands;
import kd.hr.impt.example.TemplateCommands;

class ImportModesTest {

    @BeforeEach
    void context() {
        RequestContext.set(ExampleHost.demoContext());
    }

    private static File workbook(String prefix) throws Exception {
        return fill(TemplateCommands.template("IMPT_DEMO_PRJ"), "Project", Arrays.asList(
            row("number=" + prefix + "1", "name.zh_CN=Good", "budget=5"), row("number=" + prefix + "2", "budget=6")));
    }

    @Test
    void serialSavesNothingWhenARowFailsAndReportsEveryRowsValidation() throws Exception {
        Long taskId = ImportCommands.importFile(workbook("MOA").getPath(), "demo_project", "serial", false);

        assertTrue(stored("demo_project", "MOA1", "MOA2").isEmpty());
        assertTrue(rowErrors(taskId, "Project").get(7).contains("Name"));
        List<Map<Integer, String>> all = TestWorkbooks.read(ImportCommands.resultFiles(taskId).get("errorFileForAllData"), 0);
        assertEquals("校验结果", all.get(4).get(0));
        assertEquals("成功", all.get(5).get(0));
        assertEquals("MOA1", all.get(5).get(1));
        assertTrue(all.get(6).get(0).contains("Name"), all.get(6).get(0));
    }

    @Test
    void serialWithPartialInstoreSavesTheValidRows() throws Exception {
        Long taskId = ImportCommands.importFile(workbook("MOB").getPath(), "demo_project", "serial", true);

        assertEquals(Arrays.asList("MOB1"), Arrays.asList(stored("demo_project", "MOB1", "MOB2").keySet().toArray()));
        assertEquals(1, ImportBranchSupport.task(taskId).getInt("failamount"));
        assertEquals(1, rowErrors(taskId, "Project").size());
    }
}

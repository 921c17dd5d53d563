/*
 * The import job from its start, as the start page runs it: the template check and the submitted
 * task go through DispatchServiceHelper to the module's services.
 */
package kd.hr.impt;

import static kd.hr.impt.ImportBranchSupport.row;
import static kd.hr.impt.ImportBranchSupport.stored;
import static kd.hr.impt.ImportBranchSupport.task;
import static kd.hr.impt.TestWorkbooks.fill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.example.ExampleHost;
import kd.hr.impt.example.ImportCommands;
import kd.hr.impt.example.TemplateCommands;

class ImportJobTest {

    static Map<String, String> person(String number, String name, String dept, String school) {
        return row("number=" + number, "name.zh_CN=" + name, "birthday=2001-02-03", "gender=Female", "dept.number=" + dept,
            "school=" + school, "graduation=2023-06-30");
    }

    @Test
    void concurrentImportSavesGoodRowsAndReportsTheRowWithoutItsRequiredName() throws Exception {
        RequestContext.set(ExampleHost.demoContext());
        File file = fill(TemplateCommands.template("IMPT_DEMO_PERSON"), "Person", Arrays.asList(
            person("J101", "Alice", "D01", "MIT"), person("J102", "Bob", "D02", "ETH"), person("J103", "", "D01", "")));

        Long taskId = ImportCommands.importFile(file.getPath(), "demo_person", "concurrent", false);

        Map<String, DynamicObject> persons = stored("demo_person", "J101", "J102", "J103");
        assertEquals(2, persons.size());
        DynamicObject alice = persons.get("J101");
        assertEquals("Sales", alice.getDynamicObject("dept").getString("name"));
        assertEquals("MIT", alice.getDynamicObjectCollection("entryentity").get(0).getString("school"));
        DynamicObject task = task(taskId);
        assertEquals(2, task.getInt("sucamount"));
        assertEquals(1, task.getInt("failamount"));

        List<Map<Integer, String>> failed = TestWorkbooks.read(ImportCommands.resultFiles(taskId).get("errorFileForErrorData"), 0);
        assertEquals(6, failed.size());
        assertEquals("J103", failed.get(5).get(1));
        assertTrue(failed.get(5).get(0).contains("Name"), failed.get(5).get(0));
    }
}

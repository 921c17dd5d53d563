/*
 * The import job from its start, as the start page runs it: the template check and the submitted
 * task go through DispatchServiceHelper to the module's services.
 */
package kd.hr.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.impt.example.ExampleHost;
import kd.hr.impt.example.ImportCommands;
import kd.hr.impt.example.TemplateCommands;

class ImportJobTest {

    static Map<String, String> person(String number, String name, String dept, String school) {
        Map<String, String> row = new HashMap<>();
        row.put("number", number);
        row.put("name.zh_CN", name);
        row.put("birthday", "2001-02-03");
        row.put("gender", "Female");
        row.put("dept.number", dept);
        row.put("school", school);
        row.put("graduation", "2023-06-30");
        return row;
    }

    @Test
    void concurrentImportSavesGoodRowsAndReportsTheRowWithoutItsRequiredName() throws Exception {
        RequestContext.set(ExampleHost.demoContext());
        File file = TestWorkbooks.fill(TemplateCommands.template("IMPT_DEMO_PERSON"), Arrays.asList(
            person("J101", "Alice", "D01", "MIT"), person("J102", "Bob", "D02", "ETH"), person("J103", "", "D01", "")));

        Long taskId = ImportCommands.importFile(file.getPath(), "demo_person", "concurrent", false);

        DynamicObject[] stored = BusinessDataServiceHelper.load("demo_person", "id",
            new QFilter[] {new QFilter("number", "in", Arrays.asList("J101", "J102", "J103"))});
        assertEquals(2, stored.length);
        DynamicObject alice = "J101".equals(stored[0].getString("number")) ? stored[0] : stored[1];
        assertEquals("Sales", alice.getDynamicObject("dept").getString("name"));
        assertEquals("MIT", alice.getDynamicObjectCollection("entryentity").get(0).getString("school"));
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "hies_importtask");
        assertEquals(2, task.getInt("sucamount"));
        assertEquals(1, task.getInt("failamount"));

        List<Map<Integer, String>> failed = TestWorkbooks.read(ImportCommands.resultFiles(taskId).get("errorFileForErrorData"), 0);
        assertEquals(6, failed.size());
        assertEquals("J103", failed.get(5).get(1));
        assertTrue(failed.get(5).get(0).contains("Name"), failed.get(5).get(0));
    }
}

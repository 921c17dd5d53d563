/*
 * The import job from its start, as the start page runs it: the template check and the submitted
 * task go through DispatchServiceHelper to the module's services.
 */
package kd.hr.impt;

import static kd.hr.impt.ImportBranchSupport.row;
import static kd.hr.impt.ImportBranchSupport.rowErrors;
import static kd.hr.impt.ImportBranchSupport.stored;
import static kd.hr.impt.ImportBranchSupport.task;
import static kd.hr.impt.TestWorkbooks.fill;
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
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.impt.example.ExampleHost;
import kd.hr.impt.example.ImportCommands;
import kd.hr.impt.example.TemplateCommands;

/**
 * Each test sets the demo request context itself, since the class has no shared setup, and runs
 * the import through the example's commands the way the start page does.
 */
class ImportJobTest {

    /**
     * Builds one Person row with birthday, gender and graduation fixed, so rows differ only in
     * number, name, department and school. An empty name or school is filled as an empty cell
     * value.
     */
    static Map<String, String> person(String number, String name, String dept, String school) {
        return row("number=" + number, "name.zh_CN=" + name, "birthday=2001-02-03", "gender=Female", "dept.number=" + dept,
            "school=" + school, "graduation=2023-06-30");
    }

    @Test
    void concurrentImportSavesGoodRowsAndReportsTheRowWithoutItsRequiredName() throws Exception {
        RequestContext.set(ExampleHost.demoContext());
        File file = fill(TemplateCommands.template("IMPT_DEMO_PERSON"), "Person", Arrays.asList(
            person("J101", "Alice", "D01", "MIT"), person("J102", "Bob", "D02", "ETH"), person("J103", "", "D01", ""),
            person("J104", "Dan", "D03", "NUS")));

        // Concurrent mode without partial instore still saves the good rows. J103 has no required
        // name and J104 names department D03, so sucamount and failamount both come out 2.
        Long taskId = ImportCommands.importFile(file.getPath(), "demo_person", "concurrent", false);

        // J103 is included in the query only to show it was not stored, so the map holds J101 and
        // J102 alone.
        Map<String, DynamicObject> persons = stored("demo_person", "J101", "J102", "J103");
        assertEquals(2, persons.size());
        DynamicObject alice = persons.get("J101");
        assertEquals("Sales", alice.getDynamicObject("dept").getString("name"));
        // The school is stored on the first row of the person's entryentity collection, not on the
        // person itself.
        assertEquals("MIT", alice.getDynamicObjectCollection("entryentity").get(0).getString("school"));
        DynamicObject task = task(taskId);
        assertEquals(2, task.getInt("sucamount"));
        assertEquals(2, task.getInt("failamount"));
        // D03 is a disabled department
        assertTrue(rowErrors(taskId, "Person").get(9).contains("“D03”未在系统中匹配到"), rowErrors(taskId, "Person").toString());

        // The error-data file keeps only the failing rows, after the rows above them. Seven rows
        // are read from sheet 0, with J103 at index 5. Column 0 holds its message, which names the
        // Name field, and column 1 holds its number.
        List<Map<Integer, String>> failed = TestWorkbooks.read(ImportCommands.resultFiles(taskId).get("errorFileForErrorData"), 0);
        assertEquals(7, failed.size());
        assertEquals("J103", failed.get(5).get(1));
        assertTrue(failed.get(5).get(0).contains("Name"), failed.get(5).get(0));
    }

    @Test
    void educationRowsOfPickedPersonsImportBackPointingAtTheirPersons() throws Exception {
        RequestContext.set(ExampleHost.demoContext());
        // The template is built for the picked persons 40001 and 40003, so the two filled rows
        // become records of those persons in that order. The second row leaves graduation empty.
        File file = fill(TemplateCommands.template("IMPT_DEMO_EDU", new Object[] {40001L, 40003L}), "Education record",
            Arrays.asList(row("school=Round trip A", "graduation=2020-06-01"), row("school=Round trip B")));

        Long taskId = ImportCommands.importFile(file.getPath(), "demo_personedu", "concurrent", false);

        assertEquals(2, task(taskId).getInt("sucamount"));
        // Maps each imported school to the primary key of the person its record points at.
        Map<String, Object> personBySchool = new HashMap<>();
        for (DynamicObject edu : BusinessDataServiceHelper.load("demo_personedu", "school,person",
            new QFilter[] {new QFilter("school", "like", "Round trip%")})) {
            personBySchool.put(edu.getString("school"), edu.getDynamicObject("person").getPkValue());
            // the template of picked persons gets a row per record: the other tests see the seed records alone
            EntityStore.of("demo_personedu").delete(edu.getPkValue());
        }
        // Round trip A, the first row, points at 40001, and Round trip B, the second row, points
        // at 40003.
        assertEquals(40001L, personBySchool.get("Round trip A"));
        assertEquals(40003L, personBySchool.get("Round trip B"));
    }
}

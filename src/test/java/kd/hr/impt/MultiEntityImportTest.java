/*
 * Templates over a project and its tasks, through the example's import as the start page runs it:
 * on one sheet (MESS) a project's row and the task rows under it are one bill, saved in its own
 * transaction with the tasks pointing at the project; on a sheet each (MEMS) task rows are joined
 * to their project by the project number, and a failing task cancels its project.
 */
package kd.hr.impt;

import static kd.hr.impt.ImportBranchSupport.row;
import static kd.hr.impt.ImportBranchSupport.rowErrors;
import static kd.hr.impt.ImportBranchSupport.stored;
import static kd.hr.impt.TestWorkbooks.fill;
import static kd.hr.impt.TestWorkbooks.fillByEntity;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.example.ExampleHost;
import kd.hr.impt.example.ImportCommands;
import kd.hr.impt.example.TemplateCommands;

/**
 * The single-sheet template is filled with entity-prefixed keys through fillByEntity. The
 * sheet-per-entity template is filled sheet by sheet through fill.
 */
class MultiEntityImportTest {

    /** Empties the name of tasks numbered "...-X" after conversion, so that their save fails. */
    public static class UnnamedTaskPlugin implements HRImportPlugin {
        @Override
        @SuppressWarnings("unchecked")
        public void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs args) {
            // Walks every group's bills. Each bill maps an entity to its objects, with the task
            // objects held as a list under demo_task.
            for (List<Map<String, Object>> bills : args.getMutilDynamicObjects().values()) {
                for (Map<String, Object> bill : bills) {
                    for (DynamicObject task : (List<DynamicObject>) bill.get("demo_task")) {
                        // Only tasks whose number ends in -X lose their name, so the rest of each
                        // bill converts and saves as usual.
                        if (task.getString("number").endsWith("-X")) {
                            task.set("name", null);
                        }
                    }
                }
            }
        }
    }

    @BeforeEach
    void context() {
        RequestContext.set(ExampleHost.demoContext());
    }

    @Test
    void oneSheetSavesEachProjectWithItsTasksInItsOwnTransaction() throws Exception {
        // Four rows make three bills. ME01 holds ME01-1 and ME01-2, where the second row has no
        // project cells and joins the project above it. ME02's task hours read x. ME03's task
        // ME03-X is left without a name by the plug-in.
        File file = fillByEntity(TemplateCommands.template("IMPT_DEMO_PRJ_MESS"), Arrays.asList(
            row("demo_project:number=ME01", "demo_project:name.zh_CN=App", "demo_project:budget=800",
                "demo_task:number=ME01-1", "demo_task:name.zh_CN=Design", "demo_task:hours=40"),
            row("demo_task:number=ME01-2", "demo_task:name.zh_CN=Build", "demo_task:hours=120"),
            row("demo_project:number=ME02", "demo_project:name.zh_CN=Scan",
                "demo_task:number=ME02-1", "demo_task:name.zh_CN=Scan", "demo_task:hours=x"),
            row("demo_project:number=ME03", "demo_project:name.zh_CN=Audit",
                "demo_task:number=ME03-X", "demo_task:name.zh_CN=Review", "demo_task:hours=8")));

        Long taskId = ImportCommands.importFile(file.getPath(), "demo_project", "concurrent", false,
            UnnamedTaskPlugin.class.getName());

        // Only ME01 is stored. ME02 fails validation on its hours and ME03 fails on save, and
        // neither failure takes ME01 down with it.
        assertEquals(Arrays.asList("ME01"), Arrays.asList(stored("demo_project", "ME01", "ME02", "ME03").keySet().toArray()));
        Map<String, DynamicObject> tasks = stored("demo_task", "ME01-1", "ME01-2", "ME02-1", "ME03-X");
        // Both ME01 tasks are stored, and none of the failing bills' tasks are.
        assertEquals(Arrays.asList("ME01-1", "ME01-2"), Arrays.asList(tasks.keySet().toArray()));
        // ME01-2 points at ME01 even though its own row named no project.
        assertEquals("ME01", tasks.get("ME01-2").getDynamicObject("project").getString("number"));
        Map<Integer, String> errors = rowErrors(taskId, "Project");
        // Data start at Excel row 6 on this sheet, so ME02 is row 8 and carries the Hours error.
        // ME03, at row 9, carries the error from its failed save.
        assertTrue(errors.get(8).contains("Hours"), errors.toString());
        assertTrue(errors.containsKey(9), errors.toString());
    }

    @Test
    void taskRowsUnderAProjectRowWithoutTaskCellsAreSaved() throws Exception {
        // The project row has no task cells, and the task sits on the row after it.
        File file = fillByEntity(TemplateCommands.template("IMPT_DEMO_PRJ_MESS"), Arrays.asList(
            row("demo_project:number=ME31", "demo_project:name.zh_CN=Portal", "demo_project:budget=300"),
            row("demo_task:number=ME31-1", "demo_task:name.zh_CN=Plan", "demo_task:hours=6")));

        ImportCommands.importFile(file.getPath(), "demo_project", "concurrent", false);

        Map<String, DynamicObject> tasks = stored("demo_task", "ME31-1");
        assertEquals(Arrays.asList("ME31-1"), Arrays.asList(tasks.keySet().toArray()));
        // The task is joined to ME31, the project on the row above.
        assertEquals("ME31", tasks.get("ME31-1").getDynamicObject("project").getString("number"));
    }

    @Test
    void sheetPerEntityJoinsTasksToTheirProjectAndCancelsTheProjectOfAFailingTask() throws Exception {
        String template = TemplateCommands.template("IMPT_DEMO_PRJ_MEMS");
        // Projects are written to the Project sheet first. The task sheet is then filled into that
        // workbook by passing its path in place of the template.
        File projects = fill(template, "Project", Arrays.asList(
            row("number=ME11", "name.zh_CN=CRM", "budget=900"), row("number=ME12", "name.zh_CN=ERP", "budget=700")));
        // ME12-1 has hours abc. ME11-2 comes after it but still names ME11 through projectno.
        File file = fill(projects.getPath(), "Project task", Arrays.asList(
            row("number=ME11-1", "name.zh_CN=Specify", "hours=10", "projectno=ME11"),
            row("number=ME12-1", "name.zh_CN=Migrate", "hours=abc", "projectno=ME12"),
            row("number=ME11-2", "name.zh_CN=Train", "hours=5", "projectno=ME11")));

        Long taskId = ImportCommands.importFile(file.getPath(), "demo_project", "concurrent", false);

        // ME12 is not stored because its only task failed.
        assertEquals(Arrays.asList("ME11"), Arrays.asList(stored("demo_project", "ME11", "ME12").keySet().toArray()));
        Map<String, DynamicObject> tasks = stored("demo_task", "ME11-1", "ME11-2", "ME12-1");
        assertEquals(Arrays.asList("ME11-1", "ME11-2"), Arrays.asList(tasks.keySet().toArray()));
        assertEquals("ME11", tasks.get("ME11-2").getDynamicObject("project").getString("number"));
        // On the task sheet data start at Excel row 5, so ME12-1, the second task row, is row 6.
        // On the Project sheet, ME12 is row 7 and gets the related-entity (关联实体) error.
        assertTrue(rowErrors(taskId, "Project task").get(6).contains("Hours"));
        assertTrue(rowErrors(taskId, "Project").get(7).contains("关联实体"));
    }

    @Test
    void aFractionOfHoursIsReportedInsteadOfCutOff() throws Exception {
        // ME21 is the only project and gets a single task.
        File projects = fill(TemplateCommands.template("IMPT_DEMO_PRJ_MEMS"), "Project",
            Arrays.asList(row("number=ME21", "name.zh_CN=BI", "budget=500")));
        File file = fill(projects.getPath(), "Project task",
            Arrays.asList(row("number=ME21-1", "name.zh_CN=Report", "hours=12.7", "projectno=ME21")));

        Long taskId = ImportCommands.importFile(file.getPath(), "demo_project", "concurrent", false);

        // Hours of 12.7 is neither rounded nor cut to 12. The task is not stored, and its row,
        // Excel row 5, reports Hours.
        assertTrue(stored("demo_task", "ME21-1").isEmpty());
        assertTrue(rowErrors(taskId, "Project task").get(5).contains("Hours"));
    }
}

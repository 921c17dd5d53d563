/*
 * Stopping a long import and running it again, as the start page's stop button and the recovery
 * service do: the stopped task ends terminated with nothing saved, and recovering the kept task
 * imports every row as an uninterrupted run would.
 */
package kd.hr.impt;

import static kd.hr.impt.ImportBranchSupport.row;
import static kd.hr.impt.ImportBranchSupport.stored;
import static kd.hr.impt.TestWorkbooks.fill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.example.ExampleHost;
import kd.hr.impt.example.ImportCommands;
import kd.hr.impt.example.TemplateCommands;

class StopRecoveryTest {

    private static final int ROWS = 3000;

    @Test
    void aStoppedImportEndsTerminatedAndItsRecoveryImportsEveryRow() throws Exception {
        RequestContext.set(ExampleHost.demoContext());
        List<Map<String, String>> rows = new ArrayList<>();
        String[] numbers = new String[ROWS];
        for (int i = 0; i < ROWS; i++) {
            numbers[i] = "SR" + i;
            rows.add(row("number=SR" + i, "name.zh_CN=Bulk " + i, "budget=" + i));
        }
        File file = fill(TemplateCommands.template("IMPT_DEMO_PRJ"), "Project", rows);

        Long taskId = ImportCommands.submit(file.getPath(), "demo_project", "serial", false, null);
        // a stop pressed before the run has started is overwritten by its start: wait for it (slow machines too)
        for (int i = 0; i < 2400 && !"run".equals(ImportCommands.taskCache(taskId, "status", String.class)); i++) {
            Thread.sleep(25);
        }
        assertEquals("run", ImportCommands.taskCache(taskId, "status", String.class));
        assertTrue(ImportCommands.stop(taskId));
        DynamicObject stopped = ImportCommands.waitForTask(taskId);

        assertEquals("3", stopped.getString("status"));
        assertEquals(Boolean.TRUE, ImportCommands.taskCache(taskId, "result", Map.class).get("userHasTerminator"));
        assertTrue(stored("demo_project", numbers).isEmpty());

        ImportCommands.recover(taskId);

        DynamicObject recovered = ImportBranchSupport.task(taskId);
        assertEquals("2", recovered.getString("status"));
        assertEquals(ROWS, recovered.getInt("sucamount"));
        assertEquals(ROWS, stored("demo_project", numbers).size());
    }
}

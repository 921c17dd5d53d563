/*
 * Import plug-ins, loaded by class name from the template's plug-in field or from the caller's
 * importPlugin parameter: the example's plug-in changes what is stored, and a caller's plug-in sees
 * its hooks fire in the order of the import's steps.
 */
package kd.hr.impt;

import static kd.hr.impt.ImportBranchSupport.row;
import static kd.hr.impt.ImportBranchSupport.stored;
import static kd.hr.impt.TestWorkbooks.fill;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.plugin.AfterCallOperationEventArgs;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.AfterDataTempStoreArgs;
import kd.hr.impt.common.plugin.AfterImportCompleteArgs;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterLoadUserPluginEventArgs;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.AfterTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.AfterValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.example.ExampleHost;
import kd.hr.impt.example.ImportCommands;
import kd.hr.impt.example.TemplateCommands;

/**
 * The plug-ins report what they see through static fields, because the import builds them from a
 * class name and the test has no handle on those instances. Each test that reads a list clears it
 * before importing.
 */
class ImportPluginTest {

    /**
     * Hook names in the order they fire, with repeats kept when a hook fires more than once.
     */
    static final List<String> HOOKS = new ArrayList<>();

    /** Records each hook it sees. */
    public static class RecordingPlugin implements HRImportPlugin {
        private static void seen(String hook) {
            // Adds under the list's own lock, since ArrayList is not thread-safe and hooks may
            // fire on import threads.
            synchronized (HOOKS) {
                HOOKS.add(hook);
            }
        }

        /**
         * Every hook only records its name and leaves its arguments alone, so the import runs as
         * it would without the plug-in.
         */
        public void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
            seen("afterLoadUserPlugin");
        }

        public void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
            seen("beforeTemplateValidate");
        }

        public void afterTemplateValidate(AfterTemplateValidateEventArgs args) {
            seen("afterTemplateValidate");
        }

        public void afterInitContext(AfterInitContextArgs args) {
            seen("afterInitContext");
        }

        public void afterParseBillData(AfterParseBillDataEventArgs args) {
            seen("afterParseBillData");
        }

        public void beforeValidate(BeforeValidateEventArgs args) {
            seen("beforeValidate");
        }

        public void afterValidate(AfterValidateEventArgs args) {
            seen("afterValidate");
        }

        public void afterDataTempStore(AfterDataTempStoreArgs args) {
            seen("afterDataTempStore");
        }

        public void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs args) {
            seen("afterConvertDynamicObjects");
        }

        public void beforeCallOperation(BeforeCallOperationEventArgs args) {
            seen("beforeCallOperation");
        }

        public void afterCallOperation(AfterCallOperationEventArgs args) {
            seen("afterCallOperation");
        }

        public void afterImportComplete(AfterImportCompleteArgs args) {
            seen("afterImportComplete");
        }
    }

    /**
     * Written by SplittingPlugin when the import completes and read afterwards by the test thread.
     * Volatile makes the written values visible across threads.
     */
    static volatile int finishedBillCount;
    static volatile int totalBillCount;

    /** Puts each project in a group of its own, leaves the second group empty and keeps the counts. */
    public static class SplittingPlugin implements HRImportPlugin {
        /**
         * Regroups all converted projects, whatever groups the import made, into one
         * single-project group each, keyed by project number in iteration order. If two projects
         * shared a number, only the later one would be kept.
         */
        public void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs args) {
            Map<String, DynamicObject[]> groups = new LinkedHashMap<>();
            for (DynamicObject[] projects : args.getDynamicObjects().values()) {
                for (DynamicObject project : projects) {
                    groups.put(project.getString("number"), new DynamicObject[] {project});
                }
            }
            args.setDynamicObjects(groups);
        }

        public void beforeCallOperation(BeforeCallOperationEventArgs args) {
            // Only the group named PL22 is emptied, so its project reaches the operation with
            // nothing to save.
            if ("PL22".equals(args.getGroupName())) {
                args.setDynamicObjects(new DynamicObject[0]);
            }
        }

        /**
         * Keeps the bill counts the import reports at its end, for the test to check.
         */
        public void afterImportComplete(AfterImportCompleteArgs args) {
            finishedBillCount = args.getFinishedBillCount();
            totalBillCount = args.getTotalBillCount();
        }
    }

    /**
     * Every operation value seen in the submit-operation maps passed to beforeCallOperation,
     * across all groups.
     */
    static final List<String> OFFERED = new ArrayList<>();

    /** Puts each project in a group of its own and runs the first group with another operation. */
    public static class GroupOperationPlugin extends SplittingPlugin {
        /**
         * Replaces the parent's beforeCallOperation, so no group is emptied here. The
         * one-project-per-group split from afterConvertDynamicObjects still applies.
         */
        public void beforeCallOperation(BeforeCallOperationEventArgs args) {
            synchronized (OFFERED) {
                // Records the offered operations before anything changes them, so the list shows
                // what the import handed each group.
                OFFERED.addAll(args.getSubmitOPs().values());
            }
            if ("PL31".equals(args.getGroupName())) {
                // For PL31, the operation of every form in the submit map becomes submit.
                args.getSubmitOPs().replaceAll((formId, op) -> "submit");
            }
        }
    }

    @BeforeEach
    void context() {
        RequestContext.set(ExampleHost.demoContext());
    }

    @Test
    void theTemplatesPluginClosesTheProjectWithoutBudget() throws Exception {
        // IMPT_DEMO_PRJ_PLUGIN names the example's plug-in in its template. PL2 leaves its budget
        // empty.
        File file = fill(TemplateCommands.template("IMPT_DEMO_PRJ_PLUGIN"), "Project", Arrays.asList(
            row("number=PL1", "name.zh_CN=Funded", "budget=100"), row("number=PL2", "name.zh_CN=Unfunded")));

        ImportCommands.importFile(file.getPath(), "demo_project", "serial", false);

        Map<String, DynamicObject> projects = stored("demo_project", "PL1", "PL2");
        // The funded project keeps status A, while the plug-in sets status C on the project
        // without a budget.
        assertEquals("A", projects.get("PL1").getString("status"));
        assertEquals("C", projects.get("PL2").getString("status"));
    }

    @Test
    void aCallersPluginSeesItsHooksInTheOrderOfTheSteps() throws Exception {
        File file = fill(TemplateCommands.template("IMPT_DEMO_PRJ"), "Project",
            Arrays.asList(row("number=PL11", "name.zh_CN=Hooked", "budget=1")));
        HOOKS.clear();

        // The extra argument passes the plug-in's class name as the caller's importPlugin
        // parameter.
        ImportCommands.importFile(file.getPath(), "demo_project", "serial", false, RecordingPlugin.class.getName());

        // The LinkedHashSet drops repeats and keeps the order each hook was first seen, so the
        // check holds even if a hook fires once per group. Note that afterDataTempStore is
        // expected after beforeCallOperation.
        assertEquals(Arrays.asList("afterLoadUserPlugin", "beforeTemplateValidate", "afterTemplateValidate", "afterInitContext",
            "afterParseBillData", "beforeValidate", "afterValidate", "afterConvertDynamicObjects", "beforeCallOperation",
            "afterDataTempStore", "afterCallOperation", "afterImportComplete"), new ArrayList<>(new LinkedHashSet<>(HOOKS)));
        assertEquals(1, stored("demo_project", "PL11").size());
    }

    @Test
    void aGroupThatAPluginEmptiesIsCountedAsFinishedOnce() throws Exception {
        File file = fill(TemplateCommands.template("IMPT_DEMO_PRJ"), "Project", Arrays.asList(
            row("number=PL21", "name.zh_CN=Kept", "budget=1"), row("number=PL22", "name.zh_CN=Dropped", "budget=1")));

        // With two rows, the splitting plug-in makes groups PL21 and PL22 and empties PL22.
        ImportCommands.importFile(file.getPath(), "demo_project", "concurrent", false, SplittingPlugin.class.getName());

        assertEquals(Arrays.asList("PL21"), Arrays.asList(stored("demo_project", "PL21", "PL22").keySet().toArray()));
        // Both bills count toward the total, and the emptied group is counted as finished exactly
        // once, so both counts are 2.
        assertEquals(2, totalBillCount);
        assertEquals(2, finishedBillCount);
    }

    @Test
    void anOperationAPluginSetsForOneGroupIsNotOfferedToTheNext() throws Exception {
        File file = fill(TemplateCommands.template("IMPT_DEMO_PRJ"), "Project", Arrays.asList(
            row("number=PL31", "name.zh_CN=First", "budget=1"), row("number=PL32", "name.zh_CN=Second", "budget=2")));
        OFFERED.clear();

        ImportCommands.importFile(file.getPath(), "demo_project", "serial", false, GroupOperationPlugin.class.getName());

        // If the submit operation set for PL31 reached PL32's map, the list would hold two
        // distinct values. One value means each group was offered the import's own operation, and
        // both projects are still stored.
        assertEquals(1, new HashSet<>(OFFERED).size(), OFFERED.toString());
        assertEquals(2, stored("demo_project", "PL31", "PL32").size());
    }
}

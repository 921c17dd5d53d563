/*
 * The one short program that plays the host for the module: it sets the request context, then runs
 * the job that its command names the way that job's user runs it (through DispatchServiceHelper, as
 * the pages do) and prints what came back. Each group of commands has its own class.
 */
package kd.hr.impt.example;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.hr.hies.common.util.HRPersonUtil;

public final class ExampleHost {

    static final String SERVICES = "kd.hr.impt.servicehelper";

    static final String APP_ID = "hies";

    static {
        // the host registers its HR person entities; the example's is demo_hrperson (an employee entity)
        HRPersonUtil.entityFieldKeyMap.put("demo_hrperson", "empnumber");
        HRPersonUtil.getEntityFieldNameMap().put("demo_hrperson", "Employee number");
    }

    private ExampleHost() {}

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = options(args);
        RequestContext.set(demoContext());
        String command = args.length > 0 ? args[0] : "";
        boolean known = ImportCommands.run(command, args, opts) || TemplateCommands.run(command, args, opts)
            || ValidateCommands.run(command, args, opts) || PageCommands.run(command, args, opts)
            || StyleCommands.run(command, args, opts)
            || DialogCommands.run(command, args, opts);
        if (!known) {
            System.out.println("usage: import <file.xlsx> [--template <number>] [--entity <number>] [--mode serial|concurrent]"
                + " [--part-instore] [--plugin <class>] [--stop-after-ms <n> [--recover]]"
                + " | template <template number> [--persons <ids>] | template-task <template number> [--persons <ids>]"
                + " | validate <file.xlsx> [<entity>...] | events [--plugin <class>]"
                + " | page [<file.xlsx>] [--entity <number>] [--mode serial|concurrent] [--multi <entity,entity>] [--stop] [--close]"
                + " | fieldstyle [<entity>...] [--color <field>=<#rrggbb>] [--group <caption>=<fields>]"
                + " | groupname [<name>] [--value <name>] [--index <n>] [--fields <fields>] | colorpalette <swatch> [--transparency <n>]"
                + " | tpl-select <entity> [--multi <entity,entity>] [--type <import type>] [--template <number>] [--person <id>]"
                + " | tpl-attachment <template number> <file> | tpl-new <entity> | tpl-gentype [--choose sys|loc] [--import <true|false>]");
            System.exit(2);
        }
        System.exit(0);
    }

    /** The user the example acts as. */
    public static RequestContext demoContext() {
        RequestContext rc = new RequestContext();
        rc.setTenantId("demo");
        rc.setAccountId("demo");
        rc.setCurrUserId(1L);
        rc.setUserName("demo");
        return rc;
    }

    private static Map<String, String> options(String[] args) {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--")) {
                boolean hasValue = i + 1 < args.length && !args[i + 1].startsWith("--");
                opts.put(args[i].substring(2), hasValue ? args[++i] : "true");
            }
        }
        return opts;
    }
}

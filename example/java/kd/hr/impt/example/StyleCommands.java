/*
 * The example's style dialog commands: each opens its dialog in the form runtime as the host does,
 * acts as the user and prints the data the dialog returned to its opener.
 *   fieldstyle [<entity>...] [--color <field>=<#rrggbb>] [--group <caption>=<field>,<field>]
 *   groupname [<new name>] [--value <name>] [--index <n>] [--fields <field>,<field>]
 *   colorpalette <swatch key, buttonap..buttonap41> [--transparency <percent>]
 * The field style editor embeds one hies_tplfieldstyle page per entity; that page's plug-in is not in
 * this tree, so the example does its part: it keeps the page id in the field style cache, holds the
 * styles in its page cache and the merge groups in its report query parameters. The user's colour
 * and group go to the first entity's tab.
 */
package kd.hr.impt.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormRuntime;
import kd.bos.mvc.report.ReportView;
import kd.hr.impt.formplugin.fieldstyle.FieldStyleCacheHelper;

public final class StyleCommands {

    private StyleCommands() {}

    static boolean run(String command, String[] args, Map<String, String> opts) {
        List<String> names = new ArrayList<>();
        for (int i = 1; i < args.length && !args[i].startsWith("--"); i++) {
            names.add(args[i]);
        }
        String first = names.isEmpty() ? null : names.get(0);
        if ("fieldstyle".equals(command)) {
            List<String> entities = names.isEmpty() ? Collections.singletonList("demo_person") : names;
            System.out.println(JSON.toJSONString(fieldStyle(entities, opts.get("color"), opts.get("group"))));
        } else if ("groupname".equals(command)) {
            System.out.println(JSON.toJSONString(groupName(opts.get("value"), opts.get("index"), opts.get("fields"), first)));
        } else if ("colorpalette".equals(command) && first != null) {
            System.out.println(JSON.toJSONString(colorPalette(first, opts.get("transparency"))));
        } else {
            return false;
        }
        return true;
    }

    /**
     * Opens the field style editor over the entities' fields, colours a field ("field=#rrggbb") and
     * groups fields ("caption=a,b") on the first tab, clicks OK and returns what the editor returned.
     */
    public static Object fieldStyle(List<String> entities, String color, String group) {
        Map<Object, Object> entityFieldMap = new LinkedHashMap<>();
        for (String entity : entities) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            JSONObject tab = new JSONObject(true);
            tab.put("tabPageKey", entity);
            tab.put("tabPageName", type.getDisplayName().getLocaleValue());
            JSONObject fields = new JSONObject(true);
            for (IDataEntityProperty property : type.getProperties()) {
                if (property != type.getPrimaryKey() && !(property instanceof EntryProp)) {
                    JSONObject field = new JSONObject(true);
                    field.put("name", property.getDisplayName().getLocaleValue());
                    field.put("seq", fields.size());
                    fields.put(property.getName(), field);
                }
            }
            entityFieldMap.put(tab, fields);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hies_fieldstyle");
        parameter.setCustomParam("entityFieldMap", JSON.toJSONString(entityFieldMap));
        parameter.setCustomParam("tmpltype", "IMPT");
        FormRuntime editor = FormRuntime.open(parameter);
        boolean firstTab = true;
        for (FormShowParameter tab : editor.getView().getShownForms()) {
            // the embedded page's part
            String entity = tab.getCustomParam("entityNumber");
            FieldStyleCacheHelper.getLocalCache().put(tab.getRootPageId() + entity, tab.getPageId());
            ReportView tabView = (ReportView) SessionManager.getCurrent().getViewNoPlugin(tab.getPageId());
            JSONObject styles = new JSONObject(true);
            Object merge = tab.getCustomParam("fieldmerge");
            // the user's choices
            if (firstTab && color != null) {
                styles.put(color.split("=")[0], Collections.singletonMap("colorvalue", color.split("=")[1]));
            }
            if (firstTab && group != null) {
                JSONObject groups = new JSONObject(true);
                groups.put(group.split("=")[0], Arrays.asList(group.split("=")[1].split(",")));
                merge = groups;
            }
            tabView.getPageCache().put(entity, styles.toJSONString());
            tabView.getQueryParam().getCustomParam().put("fieldmerge", merge);
            firstTab = false;
        }
        editor.click("btnok");
        return editor.getView().getReturnData();
    }

    /** Opens the group naming dialog as the style page does, types the new name (if any) and closes it. */
    public static Object groupName(String value, String index, String mergeFields, String newName) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hies_fieldgroupname");
        parameter.setCustomParam("value", value);
        parameter.setCustomParam("index", index);
        parameter.setCustomParam("mergeFields", mergeFields);
        FormRuntime dialog = FormRuntime.open(parameter);
        if (newName != null) {
            dialog.setValue("groupname", newName);
        }
        dialog.click("btnok");
        return dialog.getView().getReturnData();
    }

    /** Opens the colour palette, clicks the swatch, sets the transparency (if given) and clicks OK. */
    public static Object colorPalette(String swatch, String transparency) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hies_colorpalette");
        FormRuntime dialog = FormRuntime.open(parameter);
        dialog.click(swatch);
        if (transparency != null) {
            dialog.setValue("transparency", Integer.valueOf(transparency));
        }
        dialog.click("btnok");
        return dialog.getView().getReturnData();
    }
}

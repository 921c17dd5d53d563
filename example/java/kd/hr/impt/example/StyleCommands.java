/*
 * The example's style dialog commands: each opens its dialog in the form runtime as the host does,
 * acts as the user and prints the data the dialog returned to its opener.
 *   fieldstyle [<entity>...] [--color <field>=<#rrggbb>] [--group <caption>=<field>,<field>]
 *   groupname [<new name>] [--value <name>] [--index <n>] [--fields <field>,<field>]
 *   colorpalette <swatch key, buttonap..buttonap41> [--transparency <percent>]
 * The field style editor embeds one hies_tplfieldstyle page per entity; the user's colour and group
 * are chosen on the first entity's page, through its colour palette and group naming dialog.
 */
package kd.hr.impt.example;

import java.util.ArrayList;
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
import kd.bos.mvc.form.FormRuntime;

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
        FormRuntime tab = editor.children("hies_tplfieldstyle").get(0);
        if (color != null) {
            // pick the field, open the palette and pick the colour
            tab.setValue("selectedfields", color.split("=")[0]);
            tab.click("btncolor");
            FormRuntime palette = tab.child("hies_colorpalette");
            pickColour(palette, color.split("=")[1]);
            palette.click("btnok");
        }
        if (group != null) {
            // pick the fields, open the group naming dialog, type the caption
            tab.setValue("selectedfields", group.split("=")[1]);
            tab.click("btngroup");
            FormRuntime naming = tab.child("hies_fieldgroupname");
            naming.setValue("groupname", group.split("=")[0]);
            naming.click("btnok");
        }
        editor.click("btnok");
        return editor.getView().getReturnData();
    }

    /** Clicks the palette's swatches until the colour field shows the colour (#rrggbb). */
    private static void pickColour(FormRuntime palette, String color) {
        for (int i = 0; i <= 41; i++) {
            palette.click(i == 0 ? "buttonap" : "buttonap" + i);
            if (color.equalsIgnoreCase((String) palette.getView().getModel().getValue("colorvalue"))) {
                return;
            }
        }
        throw new IllegalArgumentException("no swatch shows " + color);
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

/*
 * Plain stand-in of the host platform: builds a MainEntityType from the JSON metadata file
 * metadata/<number>.json on the class path. "type" base/bill/other gives BasedataEntityType /
 * BillEntityType / MainEntityType; every entity and entry row gets the primary key "id" (long,
 * or text with "pkType": "text") and entry rows a "seq" (tree entries also a "pid"). Each field
 * gives the property class of its "type" with name, display name, alias, must-input, lengths,
 * combo items, referenced entity and default value. readJson reads any JSON resource of the class
 * path (also the forms of the form runtime and the records a store is seeded with).
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.*;
import kd.bos.ext.hr.metadata.prop.QueryProp;

public final class EntityMetadataLoader {

    private EntityMetadataLoader() {
    }

    /** The entity type of the number, or null when there is no such metadata file. */
    static MainEntityType load(String number) {
        JSONObject json = (JSONObject) readJson("metadata/" + number + ".json");
        if (json == null) {
            return null;
        }
        String kind = json.getString("type");
        MainEntityType main = "base".equals(kind) ? new BasedataEntityType()
            : "bill".equals(kind) ? new BillEntityType() : new MainEntityType();
        main.setName(json.getString("number") != null ? json.getString("number") : number);
        main.setDisplayName(new LocaleString(json.getString("name") != null ? json.getString("name") : number));
        main.setAppId(json.getString("appId"));
        main.setAlias(json.getString("alias") != null ? json.getString("alias") : "t_" + number);
        main.setMainOrg(json.getString("mainOrg"));
        if (main instanceof BillEntityType) {
            BillEntityType bill = (BillEntityType) main;
            if (json.getString("billNo") != null) {
                bill.setBillNo(json.getString("billNo"));
            }
            bill.setNumberProperty(json.getString("numberProperty") != null ? json.getString("numberProperty")
                : main instanceof BasedataEntityType ? "number" : bill.getBillNo());
            if (json.getString("nameProperty") != null) {
                bill.setNameProperty(json.getString("nameProperty"));
            }
        }
        addPrimaryKey(main, "text".equals(json.getString("pkType")), "fid");
        addFields(main, json.getJSONArray("fields"));
        return main;
    }

    /** The JSON object or array of the class path resource, or null when there is none. */
    public static Object readJson(String path) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = EntityMetadataLoader.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(path)) {
            return in == null ? null : JSON.parse(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }

    private static void addPrimaryKey(DynamicObjectType type, boolean text, String alias) {
        FieldProp pk = text ? new TextProp() : new PKFieldProp();
        pk.setName("id");
        pk.setAlias(alias);
        pk.setDisplayName(new LocaleString("ID"));
        pk.setDefaultValue(text ? null : 0L);
        type.registerProperty(pk);
        type.setPrimaryKey(pk);
    }

    private static void addFields(DynamicObjectType owner, JSONArray fields) {
        if (fields == null) {
            return;
        }
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String key = field.getString("key");
            DynamicProperty prop = newProperty(field.getString("type"));
            prop.setName(key);
            String name = field.getString("displayName") != null ? field.getString("displayName") : field.getString("name");
            prop.setDisplayName(new LocaleString(name != null ? name : key));
            boolean mustInput = field.getBooleanValue("mustInput");
            if (prop instanceof FieldProp) {
                prop.setAlias(field.getString("alias") != null ? field.getString("alias") : "f" + key);
                ((FieldProp) prop).setMustInput(mustInput);
            }
            if (prop instanceof TextProp && field.containsKey("maxLength")) {
                ((TextProp) prop).setMaxLenth(field.getIntValue("maxLength"));
            }
            if (prop instanceof TextProp && field.containsKey("minLength")) {
                ((TextProp) prop).setMinLenth(field.getIntValue("minLength"));
            }
            if (prop instanceof DecimalProp && field.containsKey("precision")) {
                ((DecimalProp) prop).setPrecision(field.getIntValue("precision"));
            }
            if (prop instanceof DecimalProp && field.containsKey("scale")) {
                ((DecimalProp) prop).setScale(field.getIntValue("scale"));
            }
            if (prop instanceof ComboProp && field.getJSONArray("items") != null) {
                for (Object item : field.getJSONArray("items")) {
                    JSONObject comboItem = (JSONObject) item;
                    ((ComboProp) prop).getComboItems().add(new ValueMapItem(comboItem.getString("value"),
                        new LocaleString(comboItem.getString("name"))));
                }
            }
            String baseEntity = field.getString("baseEntity");
            String orgProp = field.getString("orgProp") != null ? field.getString("orgProp") : "";
            if (prop instanceof BasedataProp) {
                ((BasedataProp) prop).setBaseEntityId(prop instanceof OrgProp && baseEntity == null ? "bos_org" : baseEntity);
                ((BasedataProp) prop).setShowUsed(field.getBooleanValue("showUsed"));
                ((BasedataProp) prop).setOrgProp(orgProp);
            } else if (prop instanceof MulBasedataProp) {
                ((MulBasedataProp) prop).setBaseEntityId(baseEntity);
                ((MulBasedataProp) prop).setShowUsed(field.getBooleanValue("showUsed"));
                ((MulBasedataProp) prop).setOrgProp(orgProp);
            } else if (prop instanceof RefBillProp) {
                ((RefBillProp) prop).setBillEntityId(baseEntity);
            } else if (prop instanceof EntryProp) {
                EntryProp entry = (EntryProp) prop;
                EntryType itemType = prop instanceof TreeEntryProp ? new TreeEntryType(key)
                    : prop instanceof SubEntryProp ? new SubEntryType(key) : new EntryType(key);
                itemType.setDisplayName(prop.getDisplayName());
                itemType.setAlias(field.getString("alias") != null ? field.getString("alias") : "t_" + key);
                itemType.setParent(owner);
                addPrimaryKey(itemType, false, "fentryid");
                IntegerProp seq = new IntegerProp();
                seq.setName("seq");
                seq.setAlias("fseq");
                itemType.registerProperty(seq);
                if (itemType instanceof TreeEntryType) {
                    LongProp pid = new LongProp();
                    pid.setName("pid");
                    pid.setAlias("fpid");
                    itemType.registerProperty(pid);
                }
                addFields(itemType, field.getJSONArray("fields"));
                entry.setItemType(itemType);
                entry.setEntryMustInput(mustInput);
            }
            if (field.containsKey("default")) {
                prop.setDefaultValue(prop.convertValue(field.get("default")));
            }
            owner.registerProperty(prop);
        }
    }

    private static DynamicProperty newProperty(String type) {
        switch (type == null ? "text" : type) {
            case "text": return new TextProp();
            case "largeText": return new LargeTextProp();
            case "muliLangText": return new MuliLangTextProp();
            case "integer": return new IntegerProp();
            case "long": return new LongProp();
            case "decimal": return new DecimalProp();
            case "amount": return new AmountProp();
            case "boolean": return new BooleanProp();
            case "date": return new DateProp();
            case "datetime": return new DateTimeProp();
            case "time": return new TimeProp();
            case "combo": return new ComboProp();
            case "mulCombo": return new MulComboProp();
            case "basedata": return new BasedataProp();
            case "mulBasedata": return new MulBasedataProp();
            case "query": return new QueryProp();
            case "org": return new OrgProp();
            case "entry": return new EntryProp();
            case "subEntry": return new SubEntryProp();
            case "treeEntry": return new TreeEntryProp();
            case "refBill": return new RefBillProp();
            case "attachment": return new AttachmentProp();
            case "picture": return new PictureProp();
            default: throw new IllegalArgumentException("unknown field type " + type);
        }
    }
}

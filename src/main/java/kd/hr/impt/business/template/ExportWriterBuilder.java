/*
 * Builds the column layout for an Excel import or export template: one ExportHeaderWriterFormat
 * per main or related entity, with nested writers for entries and subentries. build groups the
 * template's tree-entry rows into a selected-field map per entity, resolves the permission app id
 * and permitted orgs, then hands each entity type to parse. parse walks the type's properties
 * recursively, choosing an input type, description, dropdown values and column span for each
 * selected field. Base-data columns come from prepareImptBasedataProps or
 * prepareExptBasedataProps, and their values come from getBaseDataFromDB, where user plugins may
 * change filters and results. mapParam is shared mutable state that carries tmpltype,
 * enablepersonid and entityRightAppPkId from build down to those queries.
 */
package kd.hr.impt.business.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.format.CurrencyFormatObject;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.form.field.ComboItem;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterReader;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.ReflectUtil;
import kd.hr.hies.business.DataTypeHelper;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hies.business.export.F7BdWriteFormat;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.dto.AbstractEventArgs;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.plugin.BaseAfterQueryRefBdEventArgs;
import kd.hr.hies.common.plugin.BaseBeforeQueryRefBdEventArgs;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.ExcelUtil;
import kd.hr.hies.common.util.ExportUtil;
import kd.hr.hies.common.util.HRPersonUtil;
import kd.hr.hies.common.util.LogUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.PermissionUtil;
import kd.hr.hies.common.util.TemplateEntityFieldUtil;
import kd.hr.hies.common.util.TemplateExportAttrUtil;
import kd.hr.impt.common.dto.ImptPluginContext;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.plugin.HRImportPlugin;

import org.apache.commons.collections4.MapUtils;

/**
 * The only instance state is the three localized captions set at construction, so one builder can
 * serve several build calls. Per-build state travels in parameters and in the caller's mapParam,
 * which build writes into.
 */
public class ExportWriterBuilder {

    public static final String BIZOBJECT = "bizobject";

    private static final String NUMBER = "number";
    private static final Log log = LogFactory.getLog(ExportWriterBuilder.class);

    /**
     * Keys of the map that getBaseDataFromDB obtains from ExportUtil.getF7Result; getSheetBaseData
     * and getTopBaseData read the same keys under the same spellings.
     */
    private static final String BASEDATA_KEY_IS_HR_PERSON = "isHRPerson";
    private static final String BASEDATA_KEY_NUMBER_FIELD = "numberField";
    private static final String BASEDATA_KEY_NAME_FIELD = "nameField";
    private static final String BASEDATA_KEY_RESULT_DY_OBJS = "resultDyObjs";
    private static final String BASEDATA_KEY_SELECTFIELDS = "selectFields";

    private static final String FLEX_PROP_GROUPS = "flexpropgroups";
    /**
     * Loaded once per instance; codeToName returns the first two for the number and name
     * sub-columns of flex fields, and getDisplayName returns kdId for any property named id.
     */
    private String kdName = ResManager.loadKDString("名称", "ExportWriterBuilder_0", "hrmp-hies-import", new Object[0]);
    private String kdCode = ResManager.loadKDString("编码", "ExportWriterBuilder_1", "hrmp-hies-import", new Object[0]);
    private String kdId = ResManager.loadKDString("内码", "ExportWriterBuilder_2", "hrmp-hies-import", new Object[0]);

    /**
     * Returns one writer per entity: the main entity first, then the related entities in
     * entityrelation order. The caller's mapParam is written into, and entityRightAppPkId is
     * overwritten once per entity. A KDBizException is thrown as soon as any entity has no
     * selected field. Template rows for entry id and pid columns get their fieldimportdesc
     * overwritten along the way.
     */
    public List<ExportHeaderWriterFormat> build(DynamicObject templateData, DynamicObject sysparam,
        Map<String, Object> mapParam) {
        String entitytype = templateData.getString("entitytype");
        String mainEntityName = templateData.getString("entity.id");
        Object tplId = templateData.getPkValue();
        // Per-field show-name settings of this template; ExcelUtil turns them into the display
        // info that parse uses for captions and descriptions.
        Map<String, List<DynamicObject>> fieldShowNameMap =
            TemplateEntityFieldUtil.getFieldShowNameCollection("hies_fieldshowname", tplId);
        Map<String, Map<String, DynamicObject>> fieldSetMapping = Maps.newHashMapWithExpectedSize(6);
        Map<String, Map<String, List<DynamicObject>>> cusFieldMap = Maps.newHashMapWithExpectedSize(6);

        String tmpltype = templateData.getString("tmpltype");
        // These keys must be set before parse runs, because getBaseDataFromDB and
        // prepareExptBasedataProps read them from the same map.
        mapParam.put("tmpltype", tmpltype);
        // 允许导出人员内码
        mapParam.put("enablepersonid", templateData.getBoolean("enablepersonid"));
        // Only IMPT, in any letter case, counts as import. Every other tmpltype makes parse check
        // isExportable instead of isImportable.
        boolean isForImport = "IMPT".equalsIgnoreCase(tmpltype);
        String importtype = templateData.getString("importtype");

        // The order of this list fixes the order of the returned writers and of the sheets they
        // describe.
        List<MainEntityType> entityTypes = new ArrayList();
        MainEntityType mianEntityType = EntityMetadataCache.getDataEntityType(mainEntityName);
        entityTypes.add(mianEntityType);
        DynamicObjectCollection entityrelation = templateData.getDynamicObjectCollection("entityrelation");
        // Sheet caption per entity name: the alias from the template when it is not blank,
        // otherwise the entity's display name. Sized for the relations plus the main entity.
        Map<String, String> entityFinalNameMap = new HashMap(entityrelation.size() + 1);
        String mainEntityAlias = templateData.getString("mainentityalias");
        entityFinalNameMap.put(mianEntityType.getName(),
            HRStringUtils.isNotBlank(mainEntityAlias) ? mainEntityAlias : mianEntityType.getDisplayName().toString());

        for (DynamicObject child : entityrelation) {
            MainEntityType childEntityType =
                EntityMetadataCache.getDataEntityType(child.getString("rentity.id"));
            entityTypes.add(childEntityType);
            String rEntityAlias = child.getString("rentityalias");
            entityFinalNameMap.put(childEntityType.getName(),
                HRStringUtils.isNotBlank(rEntityAlias) ? rEntityAlias : childEntityType.getDisplayName().toString());
        }

        DynamicObjectCollection templateEntry = templateData.getDynamicObjectCollection("tpltreeentryentity");
        Map<Long, DynamicObject> entryIdField = new HashMap(templateEntry.size());
        Map<Long, DynamicObject> treeEntryPidField = new HashMap(templateEntry.size());

        // First pass: rows whose fieldnumber ends in .id or .pid are held back, keyed by their
        // parent row id, so dealEntryIdPIdField can place them in front of the first selected
        // field of the same entry. For example, a row entryentity.id with pid 42 is stored under
        // 42. The two suffix tests never match the same string, because a name ending in .pid ends
        // in pid and not in .id.
        for (DynamicObject dynamicObject : templateEntry) {
            if (dynamicObject.getString("fieldnumber").endsWith(".id")) {
                entryIdField.put(dynamicObject.getLong("pid"), dynamicObject);
            } else if (dynamicObject.getString("fieldnumber").endsWith(".pid")) {
                treeEntryPidField.put(dynamicObject.getLong("pid"), dynamicObject);
            }
        }

        // Rows are grouped by childentity. The groups come from a HashMap, so their iteration
        // order is not fixed, but results are keyed by entity number, so that order does not
        // matter.
        Map<String, List<DynamicObject>> roleIdAndParentsList = (Map)templateEntry.stream().collect(
            Collectors.groupingBy((item) -> {
                return item.getString("childentity");
            }, Collectors.toList()));
        String entityNumber = "";
        Iterator<Map.Entry<String, List<DynamicObject>>> entryIterator =
            roleIdAndParentsList.entrySet().iterator();

        // In each group, the row with pid 0 is the entity root, and its fieldnumber becomes the
        // key. The fresh fieldSet and cusFieldSet objects are registered under that key, so rows
        // met before or after the root still land in them. A group with no root row is dropped
        // entirely.
        while (entryIterator.hasNext()) {
            Map<String, DynamicObject> fieldSet = new LinkedHashMap();
            Map<String, List<DynamicObject>> cusFieldSet = new LinkedHashMap();
            Map.Entry<String, List<DynamicObject>> next = entryIterator.next();

            for (DynamicObject row : next.getValue()) {
                String attr = row.getString("fieldnumber");
                long pid = row.getLong("pid");
                // Only non-root rows flagged isimport become columns. Unflagged rows are ignored.
                if (pid != 0L && row.getBoolean("isimport")) {
                    // A custom field is filed under its parent row's fieldnumber, which is found
                    // by id within the same group. An empty parent fieldnumber stands for the
                    // entity itself, so the group key is used instead. If no parent row is found,
                    // the field still becomes a column in fieldSet but gets no custom property,
                    // and parse then finds no matching property for it.
                    if (row.getBoolean("iscusfield")) {
                        Optional<DynamicObject> pidObj =
                            next.getValue().stream().filter((x) -> {
                                return x.getLong("id") == row.getLong("pid");
                            }).findFirst();
                        if (pidObj.isPresent()) {
                            String pfieldnumber = pidObj.get().getString("fieldnumber");
                            if (StringUtils.isEmpty(pfieldnumber)) {
                                pfieldnumber = next.getKey();
                            }

                            List<DynamicObject> cusFields = cusFieldSet.computeIfAbsent(
                                pfieldnumber, (x) -> {
                                    return new LinkedList();
                                });
                            cusFields.add(row);
                        }
                    }

                    // This runs before the field itself is put, so an entry's id and pid columns
                    // are inserted ahead of that entry's first selected field. They are removed
                    // from the pending maps there, which means later fields of the same entry do
                    // not insert them again.
                    this.dealEntryIdPIdField(importtype, entryIdField, treeEntryPidField, fieldSet, pid);
                    fieldSet.put(attr, row);
                } else if (pid == 0L) {
                    // Overwritten by each root row. It only serves as the key for the maps just
                    // created.
                    entityNumber = attr;
                    fieldSetMapping.put(entityNumber, fieldSet);
                    cusFieldMap.put(entityNumber, cusFieldSet);
                }
            }
        }

        // Enabled languages are fetched once per build. parse creates one column per language for
        // every multilingual text field.
        IInteService service =
            (IInteService)ServiceFactory.getService(IInteService.class);
        List<EnabledLang> multiLangEnabledLang = service.getMultiLangEnabledLang();
        List<ExportHeaderWriterFormat> formatlist = new ArrayList(10);
        // These caches are shared by every entity and field of this build, so repeated permission
        // filters and counts for the same base data are computed once.
        Map<String, List<QFilter>> qfilterCacheMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Integer> countCacheMap = Maps.newHashMapWithExpectedSize(16);

        for (MainEntityType entityType : entityTypes) {
            String enitytName = entityType.getName();
            Map<String, ControlAp<?>> fieldApMap = ExcelStyleUtil.getFieldControlApMap(enitytName);
            ExportHeaderWriterFormat writer =
                new ExportHeaderWriterFormat(enitytName, entityFinalNameMap.get(enitytName), 0);
            writer.setBelongEntityName(enitytName);
            // The main entity's writer starts at row 0. Related entities of an MESS template start
            // at row 1, and those of an MEMS template instead move the dropdown start index to 4.
            // Any other combination keeps the constructor defaults.
            if (enitytName.equals(mainEntityName)) {
                writer.setMainEntity(true);
                writer.setRowStartIndex(0);
            } else if ("MESS".equals(entitytype)) {
                writer.setRowStartIndex(1);
            } else if ("MEMS".equals(entitytype)) {
                writer.setDropDownStartIndex(4);
            }

            // This is looked up per entity, because the bill parameter belongs to that entity's
            // form.
            int flexGroups = this.getFlexPropGroups(enitytName);
            String appid = (String)mapParam.get("appId");
            // The appId from mapParam is used, with the flag true, only for the main entity
            // outside preview. Related entities and preview always resolve without an appId.
            boolean isPreView = "preView".equalsIgnoreCase((String)mapParam.get("source"));
            String entityRightAppPkId;
            if (!isPreView && enitytName.equalsIgnoreCase(mainEntityName)) {
                if (StringUtils.isEmpty(appid)) {
                    entityRightAppPkId = PermissionUtil.getPermAppIdPkid((String)null, enitytName, false);
                } else {
                    entityRightAppPkId = PermissionUtil.getPermAppIdPkid(appid, enitytName, true);
                }
            } else {
                entityRightAppPkId = PermissionUtil.getPermAppIdPkid((String)null, enitytName, false);
            }

            // Written into the shared map before parse, so every base-data query made for this
            // entity reads this entity's permission app.
            mapParam.put("entityRightAppPkId", entityRightAppPkId);
            log.info("ExportWriterBuilder_build,enitytName:{},appid:{},entityRightAppPkId:{}", new Object[] {
                enitytName, appid, entityRightAppPkId});
            HasPermOrgResult hasPermOrg =
                PermissionUtil.getEntityHasPermOrg(enitytName, entityRightAppPkId);
            Map<String, DynamicObject> fieldSet = (Map)fieldSetMapping.get(enitytName);
            // Every entity in entityTypes, main or related, must have at least one selected field.
            // The message gets the import or export word chosen by tmpltype.
            if (fieldSet == null || fieldSet.size() == 0) {
                String importText = ResManager.loadKDString("导入", HiesCommonRes.TemplateSaveValidator_1.resId(),
                    "hrmp-hies-common", new Object[0]);
                String exportText = ResManager.loadKDString("导出", HiesCommonRes.TemplateSaveValidator_2.resId(),
                    "hrmp-hies-common", new Object[0]);
                String tip = "IMPT".equalsIgnoreCase(tmpltype) ? importText : exportText;
                throw new KDBizException(String.format(Locale.ROOT,
                    ResManager.loadKDString("每个实体都必须至少配置一个%1$s字段。", "ExportWriterBuilder_29", "hrmp-hies-import",
                        new Object[0]),
                    new Object[] {tip}));
            }

            // The cusFieldMap lookup is not null here, because the same root row that registered
            // the non-empty fieldSet also registered its custom-field map.
            this.parse(enitytName, fieldApMap, sysparam, entityType, fieldSet, writer, multiLangEnabledLang,
                isForImport, flexGroups, mapParam, hasPermOrg, (Map)cusFieldMap.get(enitytName), qfilterCacheMap,
                countCacheMap, fieldShowNameMap);
            // ready receives the numbers of the fields selected for this entity. Its result is
            // what the caller gets for this entity.
            formatlist.add(writer.ready(MapUtils.isNotEmpty(fieldSetMapping.get(enitytName))
                ? ((Map)fieldSetMapping.get(enitytName)).keySet()
                : new HashSet(16)));
        }

        return formatlist;
    }

    /**
     * Returns the bill parameter flexpropgroups only when it lies between 1 and 50. Otherwise it
     * returns 16. For example, 0 or 60 gives 16, and a form without a bill parameter also gives
     * 16.
     */
    private int getFlexPropGroups(String formId) {
        int groups = 16;
        DynamicObject billParameter = ParameterReader.getBillParameter(formId);
        if (null != billParameter) {
            groups = billParameter.getInt("flexpropgroups");
            if (groups < 1 || groups > 50) {
                return 16;
            }
        }

        return groups;
    }

    /**
     * Appends this type's columns to writer and returns the column index after the last one used.
     * A plain field advances the index by 1, a multi-column field by its number of sub-columns,
     * and an entry by whatever its recursive call consumes. fieldSet is the whole entity's
     * selection and is passed unchanged to every level, so entry fields are found by their own
     * names and entry ids by names such as entry.id.
     */
    private int parse(String entityName, Map<String, ControlAp<?>> fieldApMap, DynamicObject sysparam,
        DynamicObjectType entityType, Map<String, DynamicObject> fieldSet, ExportHeaderWriterFormat writer,
        List<EnabledLang> enableLangs, boolean isForImport, int flexGroups, Map<String, Object> mapParam,
        HasPermOrgResult hasPermOrg, Map<String, List<DynamicObject>> cusFieldMap,
        Map<String, List<QFilter>> qfilterCacheMap, Map<String, Integer> countCacheMap,
        Map<String, List<DynamicObject>> fieldShowNameMap) {
        // Entries start at the column after their parent's current column, because the caller
        // builds the sub-writer with col + 1.
        int col = writer.getStartColNumber();
        String source = (String)mapParam.get("source");
        DataEntityPropertyCollection properties = entityType.getProperties();
        String entityTypeName = entityType.getName();
        // Columns are built from a new collection made from the type's properties. The custom
        // columns below are appended to that collection.
        properties = new DataEntityPropertyCollection(properties, entityType, false);
        // The lookup key is this type's name: the entity name on the main level and the entry name
        // inside entries. It matches the parent fieldnumber that build used when it filed the
        // custom fields.
        this.addCustomFieldProperties(properties, (List)cusFieldMap.get(entityTypeName));

        for (IDataEntityProperty prop : properties) {
            boolean isID = "id".equalsIgnoreCase(prop.getName());
            boolean isPID = entityType instanceof TreeEntryType && "pid".equalsIgnoreCase(prop.getName());
            DynamicObject fieldInfo = fieldSet.get(prop.getName());
            // First filter. Id and pid are never dropped here. Otherwise these are skipped: long,
            // attachment and locale sub-properties; handled fields that this mode does not allow,
            // when they are selected and not custom; flex fields whose base property this mode
            // does not allow; and item-class fields whose type property this mode does not allow.
            // A disallowed field that is not selected gets past this test, but the selection test
            // further down drops it.
            if (!isID && !isPID && (prop instanceof LongProp
                || prop instanceof AttachmentProp
                || prop instanceof DynamicLocaleProperty
                || prop instanceof IFieldHandle
                    && !this.isFieldExportable(prop, isForImport)
                    && fieldInfo != null
                    && !fieldInfo.getBoolean("iscusfield")
                || prop instanceof FlexProp
                    && !this.isControlFieldExportable(entityType, ((FlexProp)prop).getBasePropertyKey(),
                    isForImport)
                || prop instanceof ItemClassProp
                    && !this.isControlFieldExportable(entityType, ((ItemClassProp)prop).getTypePropName(),
                    isForImport))) {
                continue;
            }

            String propName = prop.getName();
            // Computed from the property's own name, before an entry id is renamed below.
            String fieldExcelDisplayInfo = ExcelUtil.getFieldExcelDisplayInfo(fieldShowNameMap, fieldInfo, prop,
                source);
            // An entry's id or pid is renamed after its entry, for example id on entryentity
            // becomes entryentity.id. This matches the fieldnumber of the template rows. The main
            // entity's id keeps its bare name.
            if ((isID || isPID) && !(entityType instanceof MainEntityType)) {
                propName = prop.getParent().getName() + "." + propName;
            }

            // Linked entries never produce columns.
            if (prop instanceof LinkEntryProp) {
                continue;
            }

            // The entry caption gets a leading * when the entry must be filled in.
            if (prop instanceof EntryProp) {
                ExportHeaderWriterFormat subWriter =
                    new ExportHeaderWriterFormat(propName,
                        (((EntryProp)prop).isEntryMustInput() ? "*" : "")
                            + prop.getDisplayName().toString(), col + 1);
                subWriter.setBelongEntityName(writer.getBelongEntityName());
                subWriter.setMainEntity(writer.isMainEntity());
                subWriter.setEntryentity(true);
                // On the main entity, a plain entry starts one row below its parent and a subentry
                // starts on the same row. On related entities, entries always share the parent's
                // row.
                if (subWriter.isMainEntity()) {
                    if (prop instanceof SubEntryProp) {
                        subWriter.setRowStartIndex(writer.getRowStartIndex());
                    } else {
                        subWriter.setRowStartIndex(writer.getRowStartIndex() + 1);
                    }
                } else {
                    subWriter.setRowStartIndex(writer.getRowStartIndex());
                }

                // The recursive call receives the same selection map and caches, so fields of the
                // entry are checked against the same template rows.
                int subCol = this.parse(entityName, fieldApMap, sysparam,
                    ((EntryProp)prop).getDynamicCollectionItemPropertyType(), fieldSet,
                    subWriter, enableLangs, isForImport, flexGroups, mapParam, hasPermOrg,
                    cusFieldMap, qfilterCacheMap, countCacheMap, fieldShowNameMap);
                // The sub-writer is kept only if it used at least one column and registered a
                // field. For example, col 3 and subCol 6 with fields gives col 6. An entry that
                // yields nothing is dropped, but col still advances by two, from 3 to 5.
                if (subCol - col >= 1 && subWriter.getFields().size() > 0) {
                    writer.getNext().add(subWriter);
                    col = subCol;
                    continue;
                }

                col += 2;
                continue;
            }

            // Second filter: the property must be a field handle, and it must be an id, a pid,
            // importable, exportable or custom. It must also be selected under its possibly
            // renamed name, unless the selection is empty.
            if (!(prop instanceof IFieldHandle && (isID || isPID || ((IFieldHandle)prop).isImportable()
                || ((IFieldHandle)prop).isExportable() || fieldInfo != null && fieldInfo.getBoolean("iscusfield"))
                && (fieldSet.isEmpty() || fieldSet.containsKey(propName)))) {
                continue;
            }

            // The request language decides which language column of a multilingual field comes
            // first, and which language key a multilingual name field is read with.
            String currLang = RequestContext.getOrCreate().getLang().name();
            DynamicObject templateRow = fieldSet.get(propName);
            // These three lists run in parallel: the same index holds a sub-column's reference
            // key, its data key and its caption. They stay empty for fields that are not base data
            // and not large text.
            List<String> props = new LinkedList();
            List<String> dataKeyProps = new LinkedList();
            List<String> propDisplayNames = new LinkedList();
            Map<String, IDataEntityProperty> f7ReferAttrsProp = null;
            boolean isBasedata = prop instanceof IBasedataField;
            boolean isMultiLang = prop instanceof MuliLangTextProp;
            boolean isLargeText = prop instanceof LargeTextProp;
            boolean isRefBillProp = prop instanceof RefBillProp;
            // In import mode, sub-columns come from imptattr. When issheet is 1, a separate lookup
            // sheet of base-data values is also added, with one sheet per possible base entity for
            // item-class fields. In export mode, sub-columns come from exptattr and from the
            // referable attributes of the field.
            if (isBasedata && templateRow != null) {
                if (isForImport) {
                    this.prepareImptBasedataProps(templateRow, props, dataKeyProps, propDisplayNames, prop,
                        currLang, fieldExcelDisplayInfo, mapParam);
                    // fieldInfo and templateRow are the same selected row here, so its seq is
                    // present.
                    String isSheet = templateRow.getString("issheet");
                    if ("1".equals(isSheet)) {
                        IBasedataField baseProp = (IBasedataField)prop;
                        if (prop instanceof ItemClassProp) {
                            this.dealItemClassProp(entityName, writer, mapParam, hasPermOrg, qfilterCacheMap,
                                countCacheMap, prop, fieldInfo, templateRow, baseProp);
                        } else {
                            F7BdWriteFormat f7BdWriteFormat = new F7BdWriteFormat();
                            String sheetName =
                                baseProp.getDisplayName().getLocaleValue();
                            f7BdWriteFormat.setSheetName(sheetName);
                            f7BdWriteFormat.setNumber(baseProp.getName());
                            f7BdWriteFormat.setBaseEntityId(baseProp.getBaseEntityId());
                            f7BdWriteFormat.setSeq(fieldInfo.getInt("seq"));
                            Map<String, String> bdNumberNameText = MethodUtil.getBdNumberNameText(prop);
                            f7BdWriteFormat.setHeadNameText(bdNumberNameText.get("name"));
                            f7BdWriteFormat.setHeadNumberText(bdNumberNameText.get("number"));
                            // The combined header joins the number and name captions with ##, the
                            // same joiner used for the combined values.
                            if ("number_name".equalsIgnoreCase(templateRow.getString("imptattr"))) {
                                f7BdWriteFormat.setHeadNumberAndNameText(
                                    f7BdWriteFormat.getHeadNumberText().concat("##").concat(
                                        f7BdWriteFormat.getHeadNameText()));
                            }

                            // getSheetBaseData fills the value lists of the format object. The
                            // sheets are later sorted by seq at the end of parse.
                            String sheetBDFields = templateRow.getString("sheetbdfields");
                            this.getSheetBaseData(entityName, f7BdWriteFormat, prop, mapParam, writer,
                                prop.getName(), hasPermOrg, sheetBDFields, qfilterCacheMap, countCacheMap);
                            writer.getF7BdWriteFormats().add(f7BdWriteFormat);
                        }
                    }
                } else {
                    // prepareExptBasedataProps removes the attributes that exptattr does not name
                    // from this map, and the map is then stored under f7Prop.
                    f7ReferAttrsProp = TemplateExportAttrUtil.getF7ReferAttrsProp(prop);
                    this.prepareExptBasedataProps(templateRow, props, dataKeyProps, propDisplayNames, prop,
                        f7ReferAttrsProp, mapParam);
                }
            } else if (isLargeText) {
                this.prepareLargeTextProps(props, propDisplayNames, prop, propName);
            }

            // fieldimportdesc is the default description. The id, date, time and multi-combo
            // branches below replace it or extend it.
            DynamicObject tprop = fieldSet.get(propName);
            String fieldImportDesc = tprop.getString("fieldimportdesc");
            Map<String, Object> property = new HashMap(16);
            property.put("InputDesc", fieldImportDesc);
            property.put("Prop", prop);
            property.put("propName", propName);
            LocaleString displayName = prop.getDisplayName();
            // The id caption and the three-line guidance come from the same resource keys that
            // dealEntryIdPIdField writes into the row's fieldimportdesc. For id, both are set
            // again here.
            if (isID) {
                property.put("InputType", "id");
                displayName = new LocaleString(ResManager.loadKDString("内码", "ExportWriterBuilder_2",
                    "hrmp-hies-import", new Object[0]));
                StringBuilder builder = new StringBuilder(ResManager.loadKDString(
                    "1.内码是匹配单据体或子单据体的唯一标识，用于确定数据的唯一性；", "ExportWriterBuilder_51",
                    "hrmp-hies-import", new Object[0]));
                builder.append('\n');
                builder.append(ResManager.loadKDString("2.如需更新分录信息，请填写内码；新增分录，无需填写；",
                    "ExportWriterBuilder_52", "hrmp-hies-import", new Object[0]));
                builder.append('\n');
                builder.append(ResManager.loadKDString(
                    "3.获取内码方式：使用“按导入模板导出”，则可导出分录的内码。", "ExportWriterBuilder_53",
                    "hrmp-hies-import", new Object[0]));
                property.put("InputDesc", builder.toString());
            } else if (isPID) {
                // The pid caption is replaced, but its description stays the one
                // dealEntryIdPIdField put on the row.
                property.put("InputType", "pid");
                displayName = new LocaleString(ResManager.loadKDString("上级内码",
                    "ExportWriterBuilder_4", "hrmp-hies-import", new Object[0]));
            } else if (isLargeText) {
                property.put("InputType", "largetext");
                property.put("DataKey", "largetext");
            } else if (isMultiLang) {
                property.put("InputType", "multilang");
                property.put("DataKey", currLang);
            } else if (!(prop instanceof TextProp) && !(prop instanceof VarcharProp)) {
                if (prop instanceof AdminDivisionProp) {
                    property.put("InputType", "varchar");
                } else if (isRefBillProp) {
                    property.put("InputType", "varchar");
                } else if (prop instanceof AmountProp) {
                    // Precision is the field's scale when the amount has a controlling property,
                    // and the current user's minimum currency fraction digits otherwise. For
                    // example, a scale of 2 gives precision 2.
                    property.put("InputType", "decimal");
                    Map<String, Object> decimalformat = new HashMap();
                    if (HRStringUtils.isNotEmpty(((DecimalProp)prop).getControlPropName())) {
                        decimalformat.put("precision", ((DecimalProp)prop).getScale());
                    } else {
                        FormatObject formatObject =
                            FormatFactory.getFormat(RequestContext.get().getCurrUserId());
                        CurrencyFormatObject currencyFormat = formatObject.getCurrencyFormat();
                        decimalformat.put("precision", currencyFormat.getMinimumFractionDigits());
                    }

                    property.put("DecimalFormat", decimalformat);
                } else if (prop instanceof DecimalProp) {
                    property.put("InputType", "decimal");
                    Map<String, Object> decimalformat = new HashMap();
                    decimalformat.put("precision", ((DecimalProp)prop).getScale());
                    property.put("DecimalFormat", decimalformat);
                } else if (isBasedata) {
                    // propKey and propName hold the parallel sub-column lists. propName here
                    // overwrites the string stored earlier.
                    property.put("InputType", prop instanceof FlexProp ? "flex" : "basedata");
                    property.put("PropType",
                        prop instanceof MulBasedataProp ? "MulBasedataProp" : "basedata");
                    property.put("propKey", props);
                    property.put("propName", propDisplayNames);
                    property.put("f7Prop", f7ReferAttrsProp);
                    String bdEntityName = null;
                    // Dropdown values are fetched only for single base-data fields in import mode
                    // that are not item-class fields, with at most maxshownum entries taken from
                    // system parameters. For multi base data, only the base entity id is recorded.
                    // In the other cases BdEntityName stays null.
                    if (prop instanceof BasedataProp && !(prop instanceof ItemClassProp) && isForImport) {
                        bdEntityName = ((BasedataProp)prop).getComplexType().getName();
                        int maxshownum = sysparam.getInt("maxshownum");
                        String baseinfoformat = templateRow.getString("imptattr");
                        Map<String, List<String>> predata =
                            this.getTopBaseData(entityName, bdEntityName, prop, baseinfoformat, maxshownum,
                                mapParam, writer, prop.getName(), hasPermOrg, qfilterCacheMap, countCacheMap);
                        property.put("DropdownValues", predata);
                    } else if (prop instanceof MulBasedataProp) {
                        bdEntityName = ((MulBasedataProp)prop).getBaseEntityId();
                    }

                    property.put("BdEntityName", bdEntityName);
                    property.put("imptattr", templateRow.getString("imptattr"));
                    property.put("exptattr", templateRow.getString("exptattr"));
                    List<String> mulDataKey = null;
                    // Multi base-data values are read through fbasedataid, so a data key number
                    // becomes fbasedataid.number.
                    if (prop instanceof MulBasedataProp) {
                        mulDataKey = new ArrayList(props.size());

                        for (String p : props) {
                            mulDataKey.add("fbasedataid." + p);
                        }
                    }

                    property.put("DataKey", mulDataKey == null ? dataKeyProps : mulDataKey);
                } else if (prop instanceof TimeProp) {
                    // The description opens with a sample built from the control's mask, and the
                    // row's own description follows on a new line when it is not blank.
                    String mask = ExcelStyleUtil.getMask(fieldApMap, prop);
                    property.put("InputType", "time");
                    String inputDesc = String.format(ResManager.loadKDString("时间示例：%s。",
                        "ExportWriterBuilder_10", "hrmp-hies-import", new Object[0]), mask);
                    if (HRStringUtils.isNotBlank(fieldImportDesc)) {
                        inputDesc = (new StringBuilder(inputDesc)).append("\n").append(
                            fieldImportDesc).toString();
                    }

                    property.put("InputDesc", inputDesc);
                } else if (prop instanceof DateProp) {
                    String mask = ExcelStyleUtil.getMask(fieldApMap, prop);
                    property.put("InputType", "date");
                    String inputDesc = String.format(ResManager.loadKDString("日期示例：%s。",
                        "ExportWriterBuilder_11", "hrmp-hies-import", new Object[0]), mask);
                    if (HRStringUtils.isNotBlank(fieldImportDesc)) {
                        inputDesc = (new StringBuilder(inputDesc)).append("\n").append(
                            fieldImportDesc).toString();
                    }

                    property.put("InputDesc", inputDesc);
                } else if (prop instanceof DateTimeProp) {
                    String mask = ExcelStyleUtil.getMask(fieldApMap, prop);
                    property.put("InputType", "datetime");
                    String inputDesc = String.format(ResManager.loadKDString("长日期示例：%s。",
                        "ExportWriterBuilder_12", "hrmp-hies-import", new Object[0]), mask);
                    if (HRStringUtils.isNotBlank(fieldImportDesc)) {
                        inputDesc = (new StringBuilder(inputDesc)).append("\n").append(
                            fieldImportDesc).toString();
                    }

                    property.put("InputDesc", inputDesc);
                } else if (prop instanceof BooleanProp) {
                    // A boolean column offers exactly the two localized yes and no entries.
                    property.put("InputType", "boolean");
                    List<String> predata = new ArrayList(2);
                    predata.add(ResManager.loadKDString("是", "ExportWriterBuilder_13",
                        "hrmp-hies-import", new Object[0]));
                    predata.add(ResManager.loadKDString("否", "ExportWriterBuilder_14",
                        "hrmp-hies-import", new Object[0]));
                    property.put("DropdownValues", predata);
                } else if (prop instanceof ComboProp) {
                    try {
                        // Hidden items are removed before the lists are built. For example,
                        // visible A, hidden B and visible C give the dropdown A, C.
                        List<ValueMapItem> items = new ArrayList(((ComboProp)prop).getComboItems());
                        Iterator<ValueMapItem> itemIterator = items.iterator();

                        while (itemIterator.hasNext()) {
                            ValueMapItem next2 = itemIterator.next();
                            if (!next2.isItemVisible()) {
                                itemIterator.remove();
                            }
                        }

                        List<String> items2 = new ArrayList(items.size());
                        String[] itemDesc = new String[items.size()];

                        for (int i = 0; i < items.size(); ++i) {
                            String name = items.get(i).getName().toString();
                            items2.add(name);
                            itemDesc[i] = name;
                        }

                        property.put("DropdownValues", items2);
                        property.put("InputType", "dropdownList");
                        // Multi-select combos also get a description that lists the options and
                        // asks for comma-separated values, followed by the row's own description.
                        if (prop instanceof MulComboProp) {
                            property.put("PropType", "MulComboProp");
                            String exportWriterBuilder_16 =
                                String.format(Locale.ROOT, ResManager.loadKDString(
                                    "可选项：%s，填写多个值时用英文逗号分隔。",
                                    "ExportWriterBuilder_16", "hrmp-hies-import", new Object[0]),
                                    String.join("、", itemDesc));
                            String inputDesc = exportWriterBuilder_16;
                            if (HRStringUtils.isNotBlank(fieldImportDesc)) {
                                inputDesc = (new StringBuilder(exportWriterBuilder_16)).append("\n")
                                    .append(fieldImportDesc).toString();
                            }

                            property.put("InputDesc", inputDesc);
                        }
                    } catch (Throwable e) {
                        // Any failure while reading the items is logged and rethrown as a
                        // KDBizException that names the field caption and key.
                        log.error(e);
                        throw new KDBizException("get combo item list ".concat(
                            prop.getDisplayName().getLocaleValue()).concat(
                            "'s failed'：key=").concat(prop.getName()));
                    }
                } else if (prop instanceof FlexProp) {
                    // This branch sets only a data key and no InputType, so the check at the end
                    // of the loop logs it.
                    property.put("DataKey", "value");
                } else if (prop instanceof PictureProp) {
                    property.put("InputType", "varchar");
                }
            } else {
                property.put("InputType", "varchar");
            }

            // Must-input and display info are taken only for fields that are selected in the
            // template.
            if (fieldSet.containsKey(propName)) {
                property.put("MustInput", tprop.getBoolean("ismustinput"));
                property.put("EntityDescription", fieldExcelDisplayInfo);
            }

            // A plain field takes one column. Base-data, multilingual and large-text fields record
            // their sub-column keys, captions and descriptions in the writer's flex maps under the
            // field name, and advance col by the number of sub-columns.
            if (!isBasedata && !isMultiLang && !isLargeText) {
                ++col;
            } else {
                List<String> items2 = new ArrayList();
                List<String> displays = new ArrayList();
                List<String> descs = new ArrayList();
                if (prop instanceof FlexProp) {
                    // A flex field gets flexGroups triples: the value, then .number, then .name.
                    // The default of 16 groups therefore yields 48 columns. The first column of
                    // each triple has a blank description.
                    for (int i = 0; i < flexGroups; ++i) {
                        items2.add(propName);
                        displays.add(prop.getDisplayName().getLocaleValue());
                        descs.add("");
                        items2.add(propName + ".number");
                        displays.add(this.codeToName("number"));
                        descs.add(fieldImportDesc);
                        items2.add(propName + ".name");
                        displays.add(this.codeToName("name"));
                        descs.add(fieldImportDesc);
                    }
                } else if (!(prop instanceof BasedataProp) && !(prop instanceof MulBasedataProp)) {
                    // The caption comes from the template's show-name setting, or from
                    // getDisplayName when that setting is empty. The language name is appended in
                    // brackets.
                    if (isMultiLang) {
                        Map<String, String> fieldDisplayNames = ExcelUtil.getFieldDisplayname(fieldExcelDisplayInfo);
                        String finalDisplayName = fieldDisplayNames.get(propName);
                        if (HRStringUtils.isEmpty(finalDisplayName)) {
                            finalDisplayName = this.getDisplayName(prop);
                        }

                        // Other languages keep the order of enableLangs. For example, enabled
                        // en_US and zh_CN with current zh_CN give f.zh_CN and then f.en_US. Each
                        // column's description is the row's description in that language.
                        for (EnabledLang lang : enableLangs) {
                            if (lang.number.equals(currLang)) {
                                // the current language's column goes first
                                items2.add(0, propName + "." + lang.number);
                                displays.add(0,
                                    finalDisplayName + "(" + lang.name + ")");
                                descs.add(0, tprop.getLocaleString("fieldimportdesc").getLocaleValue());
                            } else {
                                items2.add(propName + "." + lang.number);
                                displays.add(finalDisplayName + "(" + lang.name + ")");
                                descs.add(tprop.getLocaleString("fieldimportdesc").get(lang.getNumber()));
                            }
                        }
                    } else if (isLargeText) {
                        // Large text always has two sub-columns from prepareLargeTextProps: the
                        // value and its _tag sibling. Both share the row's description.
                        for (String p : props) {
                            items2.add(p);
                        }

                        for (int i = 0; i < propDisplayNames.size(); ++i) {
                            displays.add(propDisplayNames.get(i));
                            descs.add(fieldImportDesc);
                        }
                    }
                } else {
                    // If props is empty, the flex maps get empty lists and col does not move.
                    String baseinfoformat = templateRow.getString("imptattr");
                    boolean isMulBasedata = prop instanceof MulBasedataProp;
                    String basedataColumnKey = propName;
                    String basedataColumnName = prop.getDisplayName().getLocaleValue();
                    if (!props.isEmpty()) {
                        Map<String, String> fieldImportDescMap = ExcelUtil.getFieldImportDesc(fieldExcelDisplayInfo);
                        LinkedHashMap<String, String> showFieldDisplay =
                            ExcelUtil.getShowFieldDisplay(fieldExcelDisplayInfo);

                        // Each caption is the configured show name for the sub-key, with an empty
                        // key looked up as the field name. Failing that, it is the field caption
                        // followed directly by the sub-caption, or the field caption alone. For
                        // example, Dept and Number give DeptNumber.
                        for (int i = 0; i < propDisplayNames.size(); ++i) {
                            String disp = showFieldDisplay.get(props.get(i) == "" ? propName : props.get(i));
                            if (HRStringUtils.isNotEmpty(disp)) {
                                displays.add(disp);
                            } else {
                                String disname = propDisplayNames.get(i);
                                if (StringUtils.isNotEmpty(disname)) {
                                    displays.add(basedataColumnName + disname);
                                } else {
                                    displays.add(basedataColumnName);
                                }
                            }
                        }

                        // The keys are field.sub, for example dept.number. The empty key of a
                        // number_name column becomes the bare field name.
                        for (String field2 : props) {
                            if (StringUtils.isNotEmpty(field2)) {
                                items2.add(basedataColumnKey + "." + field2);
                            } else {
                                items2.add(basedataColumnKey);
                            }

                            // The configured per-key description is used unless there is only one
                            // sub-column or nothing is configured, in which case the row's
                            // fieldimportdesc is used.
                            String field2Decription = fieldImportDescMap
                                .get(HRStringUtils.isEmpty(field2) ? basedataColumnKey : field2);
                            if (props.size() == 1 || HRStringUtils.isEmpty(field2Decription)) {
                                field2Decription = fieldImportDesc;
                            }

                            // The number_name format gets guidance about the number##name form,
                            // with an extra comma note for multi base data. Multi base data in
                            // other formats gets only the comma note. All of these are followed by
                            // the field's own description when it is present.
                            if ("number_name".equals(baseinfoformat)) {
                                if (isMulBasedata) {
                                    String exportWriterBuilder_22 =
                                        ResManager.loadKDString(
                                            "请维护编码##名称，“编码”为需维护数据编码，“名称”为需维护数据的名称，两者用 “##”连接。多个基础资料请用英文逗号分隔。",
                                            "ExportWriterBuilder_22", "hrmp-hies-import", new Object[0]);
                                    if (StringUtils.isNotBlank(field2Decription)) {
                                        descs.add((new StringBuilder(exportWriterBuilder_22)).append(
                                            "\n").append(field2Decription).toString());
                                    } else {
                                        descs.add(exportWriterBuilder_22);
                                    }
                                } else {
                                    String exportWriterBuilder_21 =
                                        ResManager.loadKDString(
                                            "请维护编码##名称，“编码”为需维护数据编码，“名称”为需维护数据的名称，两者用 “##”连接。",
                                            "ExportWriterBuilder_21", "hrmp-hies-import", new Object[0]);
                                    if (StringUtils.isNotBlank(field2Decription)) {
                                        descs.add((new StringBuilder(exportWriterBuilder_21)).append(
                                            "\n").append(field2Decription).toString());
                                    } else {
                                        descs.add(exportWriterBuilder_21);
                                    }
                                }
                            } else if (isMulBasedata) {
                                String exportWriterBuilder_20 = ResManager.loadKDString(
                                    "填写多个值时用英文逗号分隔。", "ExportWriterBuilder_20",
                                    "hrmp-hies-import", new Object[0]);
                                if (StringUtils.isNotBlank(field2Decription)) {
                                    descs.add((new StringBuilder(exportWriterBuilder_20)).append(
                                        "\n").append(field2Decription).toString());
                                } else {
                                    descs.add(exportWriterBuilder_20);
                                }
                            } else if (StringUtils.isNotBlank(field2Decription)) {
                                descs.add(field2Decription);
                            } else {
                                descs.add("");
                            }
                        }
                    }
                }

                writer.getFlexColumn().put(propName, items2);
                writer.getFlexColumnDisplay().put(propName, displays);
                writer.getFlexColumnDesc().put(propName, descs);
                col += items2.size();
            }

            // The order of the fields list is the column order. The property map is looked up by
            // the same name.
            property.put("DisplayName", displayName.toString());
            writer.getFields().add(propName);
            writer.getProperties().put(propName, property);
            // A field whose branch set no InputType is still registered. This is only logged.
            if (StringUtils.isEmpty((String)property.get("InputType"))) {
                log.error("field_property_InputType is null.propName:{}", propName);
            }
        }

        // Sheets are ordered by the template seq. List.sort is stable, so the sheets of one
        // item-class field, which share a seq, keep the order of their base entities.
        writer.getF7BdWriteFormats().sort(Comparator.comparingInt(F7BdWriteFormat::getSeq));
        return col;
    }

    /**
     * Adds one lookup sheet per base entity that the item-class field can point to. Each sheet is
     * named by the field caption, an underscore and the base entity caption. The type property is
     * looked up among all fields of the main entity type, so it must exist there.
     */
    void dealItemClassProp(String entityName, ExportHeaderWriterFormat writer, Map<String, Object> mapParam,
        HasPermOrgResult hasPermOrg, Map<String, List<QFilter>> qfilterCacheMap, Map<String, Integer> countCacheMap,
        IDataEntityProperty prop, DynamicObject fieldInfo, DynamicObject templateRow, IBasedataField baseProp) {
        // The type property's base entity ids decide how many sheets are made and in which order.
        String typePropFieldNubmer = ((ItemClassProp)prop).getTypePropName();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
        IDataEntityProperty typeProperty =
            (IDataEntityProperty)mainType.getAllFields().get(typePropFieldNubmer);
        List<String> baseEntityIds = ((ItemClassTypeProp)typeProperty).getBaseEntityIds();

        for (String baseEntityId : baseEntityIds) {
            MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
            F7BdWriteFormat f7BdWriteFormat = new F7BdWriteFormat();
            String sheetName = baseProp.getDisplayName().getLocaleValue().concat("_").concat(
                baseEntityType.getDisplayName().getLocaleValue());
            f7BdWriteFormat.setSheetName(sheetName);
            f7BdWriteFormat.setNumber(baseProp.getName());
            f7BdWriteFormat.setBaseEntityId(baseEntityId);
            f7BdWriteFormat.setSeq(fieldInfo.getInt("seq"));
            Map<String, String> bdNumberNameText = MethodUtil.getBdNumberNameText(baseEntityType);
            f7BdWriteFormat.setHeadNameText(bdNumberNameText.get("name"));
            f7BdWriteFormat.setHeadNumberText(bdNumberNameText.get("number"));
            if ("number_name".equalsIgnoreCase(templateRow.getString("imptattr"))) {
                f7BdWriteFormat.setHeadNumberAndNameText(
                    f7BdWriteFormat.getHeadNumberText().concat("##").concat(
                        f7BdWriteFormat.getHeadNameText()));
            }

            // Here sheetbdfields may be a JSON object that maps each base entity id to its field
            // list. Only this entity's entry is kept, and a missing key gives null.
            String sheetBDFields = templateRow.getString("sheetbdfields");
            if (StringUtils.isNotBlank(sheetBDFields)) {
                try {
                    // A parse failure is swallowed, and the raw text is passed on unchanged as the
                    // field list.
                    Map<String, String> selectFieldMap = (Map)JSON.parseObject(sheetBDFields,
                        new TypeReference<LinkedHashMap<String, String>>() {
                        }, new Feature[0]);
                    sheetBDFields = selectFieldMap.get(baseEntityId);
                } catch (Exception e) {
                }
            }

            // Each sheet is queried separately, with its own base entity id taken from the format
            // object.
            this.getSheetBaseData(entityName, f7BdWriteFormat, prop, mapParam, writer, prop.getName(), hasPermOrg,
                sheetBDFields, qfilterCacheMap, countCacheMap);
            writer.getF7BdWriteFormats().add(f7BdWriteFormat);
        }

    }

    /**
     * Each custom row becomes a TextProp with its fieldnumber, localized caption and must-input
     * flag. The props are appended after the type's own properties, so custom columns come last. A
     * null or empty list adds nothing.
     */
    @ExcludeFromJacocoGeneratedReport
    private void addCustomFieldProperties(DataEntityPropertyCollection properties,
        List<DynamicObject> cusFields) {
        if (!CollectionUtils.isEmpty(cusFields)) {
            for (DynamicObject field : cusFields) {
                TextProp tp = new TextProp();
                tp.setName(field.getString("fieldnumber"));
                LocaleString displyName = new LocaleString();
                displyName.setLocaleValue(field.getLocaleString("fieldname").getLocaleValue());
                tp.setDisplayName(displyName);
                tp.setMustInput(field.getBoolean("ismustinput"));
                properties.add(tp);
            }

        }
    }

    /**
     * Adds the value sub-column and the sibling property named field_tag, looked up on the parent
     * type. If there is no such sibling, getDisplayName gives an empty caption.
     */
    private void prepareLargeTextProps(List<String> props, List<String> propDisplayNames,
        IDataEntityProperty prop, String propName) {
        props.add(propName);
        propDisplayNames.add(this.getDisplayName(prop));
        props.add(propName + "_tag");
        propDisplayNames.add(this.getDisplayName((IDataEntityProperty)prop.getParent()
            .getProperties().get(propName + "_tag")));
    }

    /**
     * Fills the parallel lists from imptattr. number gives number, then name unless both are the
     * same field. name gives name only. number_name gives one empty-key column. id gives id. Name
     * and number fields come from the base type, from the HR person column ids for query fields on
     * HR person entities, or are the literals name and number for item-class fields. A query field
     * on any other entity leaves both empty, so only id or number_name columns can appear.
     */
    @ExcludeFromJacocoGeneratedReport
    private void prepareImptBasedataProps(DynamicObject templateRow, List<String> props, List<String> dataKeyProps,
        List<String> propDisplayNames, IDataEntityProperty prop, String currLang, String fieldExcelDisplayInfo,
        Map<String, Object> mapParam) {
        String imptPropName = "";
        String imptPropNumber = "";
        String imptPropId = "";
        String imptProp = "";
        boolean isHrQueryBd = false;
        boolean isItemClassBd = false;
        String nameField = "";
        String numberField = "";
        String baseinfoformat = templateRow.getString("imptattr");
        String source = (String)mapParam.get("source");
        String entitydescription = templateRow.getString("entitydescription");
        // In preview, the row's stored entitydescription stands in for the computed display info.
        if ("preView".equals(source)) {
            fieldExcelDisplayInfo = entitydescription;
        }

        // The base-data property must expose a BasedataEntityType, because of the cast.
        BasedataEntityType refPropType =
            (BasedataEntityType)((IBasedataField)prop).getComplexType();
        DataEntityPropertyCollection properties = refPropType.getProperties();
        // The first test sees a plain base-data field, while the later branches handle query or
        // item-class fields.
        if (!(prop instanceof IQueryProp) && !(prop instanceof ItemClassProp)) {
            nameField = refPropType.getNameProperty();
            numberField = refPropType.getNumberProperty();
        } else if (HRPersonUtil.isHRPersonEntity(refPropType.getName())) {
            isHrQueryBd = true;
            Map<String, Object> hrPersonColumnId = HRPersonUtil.getHRPersonColumnId();
            nameField = (String)hrPersonColumnId.get("name");
            numberField = (String)hrPersonColumnId.get("number");
        } else if (prop instanceof ItemClassProp) {
            isItemClassBd = true;
            nameField = "name";
            numberField = "number";
        }

        LinkedHashMap showFieldDisplay;
        // imptattr must not be null, because a switch on a null String throws
        // NullPointerException. An unknown format adds nothing and gets past the switch.
        switch (baseinfoformat) {
            case "number":
                imptPropNumber = numberField;
                if (!numberField.equalsIgnoreCase(nameField)) {
                    imptPropName = nameField;
                }

                // For HR person fields with display info, a sub-column is kept only if the
                // show-field settings list it. The name sub-column is checked under nameField.
                if (isHrQueryBd && HRStringUtils.isNotEmpty(fieldExcelDisplayInfo)) {
                    showFieldDisplay = ExcelUtil.getShowFieldDisplay(fieldExcelDisplayInfo);
                    if (!showFieldDisplay.containsKey(imptPropNumber)) {
                        imptPropNumber = "";
                    }

                    if (!showFieldDisplay.containsKey(nameField)) {
                        imptPropName = "";
                    }
                }
                break;
            case "name":
                imptPropName = nameField;
                if (isHrQueryBd && HRStringUtils.isNotEmpty(fieldExcelDisplayInfo)) {
                    showFieldDisplay = ExcelUtil.getShowFieldDisplay(fieldExcelDisplayInfo);
                    if (!showFieldDisplay.containsKey(nameField)) {
                        imptPropName = "";
                    }
                }
                break;
            // number_name is kept for HR person fields only when the show settings list the field
            // itself, because that column is keyed by the field name.
            case "number_name":
                imptProp = "number_name";
                if (isHrQueryBd && HRStringUtils.isNotEmpty(fieldExcelDisplayInfo)) {
                    showFieldDisplay = ExcelUtil.getShowFieldDisplay(fieldExcelDisplayInfo);
                    if (!showFieldDisplay.containsKey(prop.getName())) {
                        imptProp = "";
                    }
                }
                break;
            // The id format adds a single id column, whose caption is kdId when the base type has
            // an id property.
            case "id":
                imptPropId = "id";
                break;
            default:
                break;
        }

        // The number sub-column is added before the name sub-column, so the number column comes
        // first in the sheet.
        if (StringUtils.isNotEmpty(imptPropNumber)) {
            IDataEntityProperty refprop =
                (IDataEntityProperty)properties.get(imptPropNumber);
            props.add(imptPropNumber);
            dataKeyProps.add(imptPropNumber);
            if (isHrQueryBd) {
                propDisplayNames.add(HRPersonUtil
                    .getHRPersonColumnName(((IQueryProp)prop).getBaseEntityId()).get("number"));
            } else if (isItemClassBd) {
                propDisplayNames.add(ResManager.loadKDString("编码", "ExportWriterBuilder_1",
                    "hrmp-hies-import", new Object[0]));
            } else {
                propDisplayNames.add(refprop != null ? this.getDisplayName(refprop) : imptPropNumber);
            }
        }

        if (StringUtils.isNotEmpty(imptPropName)) {
            IDataEntityProperty refprop =
                (IDataEntityProperty)properties.get(imptPropName);
            props.add(imptPropName);
            // A multilingual name is read in the request language, for example name.zh_CN.
            dataKeyProps.add(refprop instanceof MuliLangTextProp ? imptPropName + "." + currLang : imptPropName);
            if (isHrQueryBd) {
                propDisplayNames.add(HRPersonUtil
                    .getHRPersonColumnName(((IQueryProp)prop).getBaseEntityId()).get("name"));
            } else if (isItemClassBd) {
                propDisplayNames.add(ResManager.loadKDString("名称", "ExportWriterBuilder_0",
                    "hrmp-hies-import", new Object[0]));
            } else {
                propDisplayNames.add(refprop != null ? this.getDisplayName(refprop) : imptPropName);
            }
        }

        if (StringUtils.isNotEmpty(imptPropId)) {
            IDataEntityProperty refprop = (IDataEntityProperty)properties.get("id");
            props.add("id");
            dataKeyProps.add(imptPropId);
            propDisplayNames.add(refprop != null ? this.getDisplayName(refprop) : imptPropId);
        }

        // The empty key marks the single number##name column. The data key and caption stay empty.
        if (StringUtils.isNotEmpty(imptProp)) {
            props.add("");
            dataKeyProps.add("");
            propDisplayNames.add("");
        }

        // HR person fields also get an identifier column. For employee entities this happens only
        // when the template enables person ids; for other HR person entities it always happens. It
        // uses the key and caption that HRPersonUtil maps for the entity.
        if (isHrQueryBd) {
            Boolean enablePersonid = (Boolean)mapParam.get("enablepersonid");
            if (HRPersonUtil.isHRPersonEmployeeEntity(refPropType.getName()) && enablePersonid
                || !HRPersonUtil.isHRPersonEmployeeEntity(refPropType.getName())) {
                String name = (String)HRPersonUtil.getEntityFieldNameMap().get(refPropType.getName());
                String key = (String)HRPersonUtil.entityFieldKeyMap.get(refPropType.getName());
                props.add(key);
                dataKeyProps.add(key);
                propDisplayNames.add(name);
                // When number format lost its number column and only the name and identifier
                // remain, the two are swapped so the identifier comes first. For example, name and
                // key become key and name.
                if ("number".equals(baseinfoformat) && "".equals(imptPropNumber) && props.size() == 2) {
                    Collections.swap(props, 0, 1);
                    Collections.swap(dataKeyProps, 0, 1);
                    Collections.swap(propDisplayNames, 0, 1);
                }
            }
        }

    }

    /**
     * Each comma-separated entry of exptattr is matched, ignoring case, against the attributes the
     * field allows. number_name adds an empty placeholder column. Other matches add their key with
     * the item caption, or the raw value when the caption is blank. A repeated entry adds a
     * repeated column.
     */
    @ExcludeFromJacocoGeneratedReport
    public void prepareExptBasedataProps(DynamicObject templateRow, List<String> props, List<String> dataKeyProps,
        List<String> propDisplayNames, IDataEntityProperty prop, Map<String, IDataEntityProperty> f7ReferAttrsProp,
        Map<String, Object> mapParam) {
        String baseinfoformat = templateRow.getString("exptattr");
        // The referable attributes depend on enablepersonid from mapParam, which build set from
        // the template.
        String[] split = StringUtils.split(baseinfoformat, ",");
        Object enablepersonid = mapParam.get("enablepersonid");
        List<ComboItem> f7ReferAttrs = TemplateExportAttrUtil.getF7ReferAttrs(prop, (Boolean)enablepersonid);

        for (String field : split) {
            boolean adapt = false;

            for (ComboItem item : f7ReferAttrs) {
                if (field.equalsIgnoreCase((String)item.getValue())) {
                    if (field.equalsIgnoreCase("number_name")) {
                        props.add("");
                        dataKeyProps.add("");
                        propDisplayNames.add("");
                    } else {
                        props.add(field);
                        dataKeyProps.add(field);
                        LocaleString disp = item.getCaption();
                        propDisplayNames.add(StringUtils.isNotBlank(disp) ? disp.toString() : item.getValue());
                    }

                    adapt = true;
                }
            }

            // Unmatched entries are removed from the shared attribute map, so the f7Prop stored by
            // parse holds only the attributes that were requested.
            if (!adapt) {
                f7ReferAttrsProp.remove(field);
            }
        }

    }

    /**
     * The property must be a field handle. Import mode asks isImportable, and export mode asks
     * isExportable.
     */
    private boolean isFieldExportable(IDataEntityProperty prop, boolean isForImport) {
        return isForImport ? ((IFieldHandle)prop).isImportable() : ((IFieldHandle)prop).isExportable();
    }

    /**
     * An empty name counts as allowed. Otherwise the property is searched in the given type and
     * then in each parent type. If it is not found by the time the parent is null, the answer is
     * false. For example, a flex field on an entry whose base property sits on the header is
     * resolved at the header.
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean isControlFieldExportable(IDataEntityType entityType, String propName, boolean isForImport) {
        if (StringUtils.isNotEmpty(propName)) {
            if (entityType == null) {
                return false;
            } else {
                IFieldHandle prop =
                    (IFieldHandle)entityType.getProperties().get(propName);
                if (prop == null) {
                    return this.isControlFieldExportable(entityType.getParent(), propName, isForImport);
                } else {
                    return isForImport ? prop.isImportable() : prop.isExportable();
                }
            }
        } else {
            return true;
        }
    }

    /**
     * Maps number to kdCode and name to kdName. Any other code is returned unchanged.
     */
    @ExcludeFromJacocoGeneratedReport
    private String codeToName(String code) {
        String columnName = code;
        if ("number".equals(code)) {
            columnName = this.kdCode;
        } else if ("name".equals(code)) {
            columnName = this.kdName;
        }

        return columnName;
    }

    /**
     * A null property gives an empty string, and id gives kdId. A blank caption falls back to the
     * property name.
     */
    private String getDisplayName(IDataEntityProperty prop) {
        if (prop == null) {
            return "";
        } else if ("id".equals(prop.getName())) {
            return this.kdId;
        } else {
            LocaleString displayName = prop.getDisplayName();
            return StringUtils.isBlank(displayName.getLocaleValue()) ? prop.getName()
                : displayName.getLocaleValue();
        }
    }

    /**
     * Queries every permitted row, with no count limit and no count check, and writes the results
     * into f7BdWriteFormat. It fills the number and name lists, the number##name list when the
     * combined header is set, and one list per extra selected field. The returned map carries none
     * of these values.
     */
    @ExcludeFromJacocoGeneratedReport
    Map<String, List<String>> getSheetBaseData(String entityName, F7BdWriteFormat f7BdWriteFormat,
        IDataEntityProperty prop, Map<String, Object> mapParam, ExportHeaderWriterFormat writer, String fieldId,
        HasPermOrgResult hasPermOrg, String sheetBDFields, Map<String, List<QFilter>> qfilterCacheMap,
        Map<String, Integer> countCacheMap) {
        Map<String, List<String>> map = Maps.newHashMapWithExpectedSize(2);
        String baseEntityId = f7BdWriteFormat.getBaseEntityId();
        Map<String, Object> result =
            this.getBaseDataFromDB(entityName, baseEntityId, prop, 0, mapParam, writer, fieldId, hasPermOrg, false,
                sheetBDFields, qfilterCacheMap, countCacheMap);
        // No result, such as a zero count, leaves the format object's lists unset.
        if (ObjectUtils.isEmpty(result)) {
            return new HashMap(0);
        } else {
            String nameField = (String)result.get("nameField");
            String numberField = (String)result.get("numberField");
            String selectFields = (String)result.get("selectFields");
            // Extra columns are the selected fields other than the name and number fields. For
            // example, number,name,phone gives phone.
            String[] selectFieldArray = selectFields.split(",");
            List<String> extSelectFields = (List)Arrays.stream(selectFieldArray).filter((item) -> {
                return !item.equals(nameField) && !item.equals(numberField);
            }).collect(Collectors.toList());
            boolean isExistExtCol = false;
            Map<String, IDataEntityProperty> allFields = new HashMap(0);
            HashMap<String, String> marksMap = new HashMap(0);
            Map<String, String> sortF7fields = new HashMap(0);
            // Metadata and configured captions are loaded only when there are extra columns.
            if (!CollectionUtils.isEmpty(extSelectFields)) {
                isExistExtCol = true;
                allFields = EntityMetadataCache.getDataEntityType(baseEntityId).getAllFields();
                sortF7fields = MethodUtil.getSortF7fields(baseEntityId);
            }

            // The combined list is filled only when dealItemClassProp or parse set the
            // number##name header.
            boolean isShowNumberAndName =
                StringUtils.isNotEmpty(f7BdWriteFormat.getHeadNumberAndNameText());
            DynamicObject[] dynamicObjects = (DynamicObject[])result.get("resultDyObjs");
            boolean noDatas = ObjectUtils.isEmpty(dynamicObjects);
            int dynSize = noDatas ? 0 : dynamicObjects.length;
            List<String> numbers = new ArrayList(dynSize);
            List<String> names = new ArrayList(dynSize);
            List<String> numberAndNames = new ArrayList(dynSize);
            Map<String, String> fieldMappingName = new HashMap(extSelectFields.size());
            Map<String, IDataEntityProperty> fieldMappingProperty = new HashMap(extSelectFields.size());
            LinkedHashMap<String, List<Object>> extColMap = new LinkedHashMap(extSelectFields.size());
            // The lists are attached before they are filled, so the format object ends up holding
            // them even when no rows follow.
            f7BdWriteFormat.setNameValList(names);
            f7BdWriteFormat.setNumberValList(numbers);
            f7BdWriteFormat.setNumberAndNameValList(numberAndNames);
            f7BdWriteFormat.setExtColMap(extColMap);

            // The caption keys the column. A dotted field such as org.number is resolved on the
            // base entity that org refers to. A plain name is resolved on the base entity itself.
            for (String extSelectField : extSelectFields) {
                String[] split = HRStringUtils.split(extSelectField, true, new char[] {'.'});
                IDataEntityProperty property = null;
                if (split.length == 1) {
                    property = allFields.get(extSelectField);
                } else if (split.length == 2) {
                    IDataEntityProperty ownerProperty =
                        allFields.get(split[0]);
                    Map<String, IDataEntityProperty> ownerAllFields =
                        EntityMetadataCache.getDataEntityType(((IBasedataField)ownerProperty).getBaseEntityId())
                            .getAllFields();
                    property = ownerAllFields.get(split[1]);
                }

                // The configured sort caption is preferred, then the property's caption, then its
                // name.
                String fieldName = sortF7fields.get(extSelectField);
                if (StringUtils.isBlank(fieldName) && property != null) {
                    fieldName = property.getDisplayName() == null ? property.getName()
                        : property.getDisplayName().getLocaleValue();
                }

                extColMap.put(fieldName, new ArrayList(dynSize));
                fieldMappingName.put(extSelectField, fieldName);
                fieldMappingProperty.put(extSelectField, property);
            }

            // With no rows, the lists stay attached but empty.
            if (noDatas) {
                return new HashMap(0);
            } else {
                DataTypeHelper dataTypeHelper = new DataTypeHelper();
                // Both loops read the same values. Only the first one also builds the combined
                // list.
                if (isShowNumberAndName) {
                    for (DynamicObject item : dynamicObjects) {
                        String numberValue = "";
                        String nameValue = "";
                        if (StringUtils.isNotEmpty(numberField)) {
                            numberValue = item.getString(numberField);
                        }

                        if (StringUtils.isNotEmpty(nameField)) {
                            nameValue = item.getString(nameField);
                        }

                        numbers.add(numberValue);
                        names.add(nameValue);
                        // Nulls are kept in the number and name lists but become empty in the
                        // combined value. For example, number D01 with a null name gives D01##.
                        numberValue = numberValue == null ? "" : numberValue;
                        nameValue = nameValue == null ? "" : nameValue;
                        numberAndNames.add(numberValue.concat("##").concat(nameValue));
                        if (isExistExtCol) {
                            for (String extSelectField : extSelectFields) {
                                ((List)extColMap.get(fieldMappingName.get(extSelectField))).add(dataTypeHelper
                                    .formatValidate(extSelectField, item.getString(extSelectField),
                                        fieldMappingProperty.get(extSelectField), marksMap));
                            }
                        }
                    }
                } else {
                    for (DynamicObject item : dynamicObjects) {
                        String numberValue = "";
                        String nameValue = "";
                        if (StringUtils.isNotEmpty(numberField)) {
                            numberValue = item.getString(numberField);
                        }

                        if (StringUtils.isNotEmpty(nameField)) {
                            nameValue = item.getString(nameField);
                        }

                        numbers.add(numberValue);
                        names.add(nameValue);
                        if (isExistExtCol) {
                            for (String extSelectField : extSelectFields) {
                                ((List)extColMap.get(fieldMappingName.get(extSelectField))).add(dataTypeHelper
                                    .formatValidate(extSelectField, item.getString(extSelectField),
                                        fieldMappingProperty.get(extSelectField), marksMap));
                            }
                        }
                    }
                }

                return map;
            }
        }
    }

    /**
     * Fetches base-data rows for a dropdown, when checkCount is set, or for a lookup sheet. The
     * steps are: permission filters; display fields; a beforeQueryRefBd plugin event for IMPT
     * templates, which may change filters, fields and ordering; a count; the fetch; an
     * AfterQueryRefBd event; and finally the result map. A zero count gives null.
     */
    private Map<String, Object> getBaseDataFromDB(String entityName, String bdEntityName, IDataEntityProperty prop,
        int maxshownum, Map<String, Object> mapParam, ExportHeaderWriterFormat writer, String fieldId,
        HasPermOrgResult hasPermOrg, boolean checkCount, String sheetBDFields,
        Map<String, List<QFilter>> qfilterCacheMap, Map<String, Integer> countCacheMap) {
        String tmpltype = (String)mapParam.get("tmpltype");
        String extParam = (String)mapParam.get("extParam");
        List userPlugins = (List)mapParam.get("userPlugins");
        String source = (String)mapParam.get("source");
        Boolean enablePersonid = (Boolean)mapParam.get("enablepersonid");
        String entityRightAppPkId = (String)mapParam.get("entityRightAppPkId");
        // The source tells plugins whether the rows feed a dropdown or a sheet, and it is part of
        // the log key.
        String tplSource = checkCount ? "dropdownList" : "sheetList";
        // The key joins entity, base entity, field, source and current millis, for example
        // E&B&f_sheetList_ followed by the millis. It tags the filter, count and fetch log lines
        // of this one query.
        String logKey =
            entityName + "&" + bdEntityName + "&" + prop.getName() + "_" + tplSource + "_" + System
                .currentTimeMillis();
        StringBuilder performence = new StringBuilder(logKey);
        // The number field returned here is passed to the count and fetch calls.
        Map<String, String> f7NameAndNumber = ExportUtil.getF7NameAndNumber(bdEntityName);
        String numberField = f7NameAndNumber.get("number");
        // Permission filters go through the shared filter cache and are handed to the plugins as
        // their starting filters.
        QFilter[] qFilters =
            PermissionUtil.getF7QfilterForTplDownload(entityName, bdEntityName, prop, entityRightAppPkId,
                hasPermOrg, qfilterCacheMap, logKey, performence);
        LinkedHashSet<String> fields =
            ExportUtil.getF7DisplayField(sheetBDFields, f7NameAndNumber, logKey);
        BaseBeforeQueryRefBdEventArgs args = new BaseBeforeQueryRefBdEventArgs((String)null, (String)null);
        List<String> sortF7OrderBys;
        // Events fire only for IMPT templates. Other template types keep the blank args created
        // above.
        if ("IMPT".equalsIgnoreCase(tmpltype)) {
            // When the source is the export operation, the export module's event types and engine
            // are used through reflection. Otherwise the import plugin args and engine are used.
            if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
                args =
                    (BaseBeforeQueryRefBdEventArgs)this.getExportBeforeQueryRefBdEventArgs(extParam, (ConcurrentHashMap)null,
                        writer.getBelongEntityName(), fieldId, bdEntityName, qFilters, fields, enablePersonid);
                if (args != null) {
                    args.setSource(tplSource);
                    args.setProp(prop);
                    this.fireExportUserPluginEvent(userPlugins, "beforeQueryRefBd", args);
                }
            } else {
                // The import context carries enablepersonid, so plugins can see whether person ids
                // are enabled.
                BeforeQueryRefBdEventArgs pluginArgs =
                    new BeforeQueryRefBdEventArgs(extParam, (ConcurrentHashMap)null);
                ImptPluginContext context = new ImptPluginContext();
                context.setEnablePersonid(enablePersonid);
                pluginArgs.setContext(context);
                args = pluginArgs;
                args.setEntityId(writer.getBelongEntityName());
                args.setBaseDataName(bdEntityName);
                args.setFieldId(fieldId);
                args.setFilters(qFilters);
                args.setSelectFields(fields);
                args.setSource(tplSource);
                args.setProp(prop);
                this.fireImportUserPluginEvent(userPlugins, "beforeQueryRefBd", args);
            }

            // The export args become null when reflection fails. Blank args are then used so the
            // getters below still work.
            if (args == null) {
                args = new BaseBeforeQueryRefBdEventArgs((String)null, (String)null);
            }

            // Filters that a plugin changed replace the permission filters for the count and
            // fetch.
            qFilters = args.getFilters();
            String orderbys = args.getOrderbys();
            sortF7OrderBys = MethodUtil.getSortF7OrderBys(bdEntityName);
            // The plugin ordering comes first and the configured sort order is appended. For
            // example, number desc and name give number desc,name. Without a plugin ordering, the
            // configured one is used alone.
            if (StringUtils.isNotBlank(orderbys)) {
                if (!CollectionUtils.isEmpty(sortF7OrderBys)) {
                    orderbys = orderbys.concat(",").concat(String.join(",", sortF7OrderBys));
                    args.setOrderbys(orderbys);
                }
            } else if (!CollectionUtils.isEmpty(sortF7OrderBys)) {
                orderbys = String.join(",", sortF7OrderBys);
                args.setOrderbys(orderbys);
            }
        }

        LogUtil.printQfilters(qFilters, "getBaseDataFromDB_after_BeforeQueryRefBdEvent_" + logKey + "_filter");
        // The count is capped by maxshownum and checked only when checkCount is set. The count
        // cache is shared across the whole build.
        int count = ExportUtil.getF7Count(entityName, bdEntityName, prop, args.getSelectFields(), args.getOrderbys(),
            numberField, maxshownum, qFilters, logKey, countCacheMap, performence, checkCount);
        // Callers treat this null as no data.
        if (count == 0) {
            return null;
        } else {
            DynamicObject[] dynamicObjects =
                ExportUtil.getF7Data(bdEntityName, count, args.getSelectFields(), args.getOrderbys(), numberField,
                    qFilters, logKey, performence);
            // For template types that are not IMPT, these blank args are what is passed on, and
            // their null datas become an empty array below.
            BaseAfterQueryRefBdEventArgs args2 = new BaseAfterQueryRefBdEventArgs((String)null, (String)null, (DynamicObject[])null);
            if ("IMPT".equalsIgnoreCase(tmpltype)) {
                if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
                    args2 = (BaseAfterQueryRefBdEventArgs)this.getExportAfterQueryRefBdEventArgs(extParam, bdEntityName,
                        dynamicObjects);
                    args2.setSource(tplSource);
                    args2.setProp(prop);
                    args2.setEntityId(entityName);
                    args2.setFieldId(fieldId);
                    this.fireExportUserPluginEvent(userPlugins, "AfterQueryRefBd", args2);
                } else {
                    args2 = new AfterQueryRefBdEventArgs(extParam, bdEntityName, dynamicObjects);
                    args2.setSource(tplSource);
                    args2.setProp(prop);
                    args2.setEntityId(entityName);
                    args2.setFieldId(fieldId);
                    this.fireImportUserPluginEvent(userPlugins, "AfterQueryRefBd", args2);
                }
            }

            // getF7Result always receives an array, even when a plugin cleared the rows.
            if (args2.getDatas() == null) {
                args2.setDatas(new DynamicObject[0]);
            }

            // The result map holds the name and number field names, the HR person flag, the select
            // fields and the rows, under the keys named by the constants at the top.
            Map<String, Object> f7Result =
                ExportUtil.getF7Result(checkCount, maxshownum, args2.getDatas(), f7NameAndNumber, bdEntityName,
                    args.getSelectFields(), logKey, performence);
            return f7Result;
        }
    }

    /**
     * Builds dropdown values for a single base-data import column. The id format returns an empty
     * map without querying. number gives number and name lists, name gives names only, and
     * number_name puts number##name strings into the number list. HR person fields use the keys
     * number and name, and other fields use their real field names.
     */
    @ExcludeFromJacocoGeneratedReport
    private Map<String, List<String>> getTopBaseData(String entityName, String bdEntityName, IDataEntityProperty prop,
        String baseinfoformat, int maxshownum, Map<String, Object> mapParam, ExportHeaderWriterFormat writer,
        String fieldId, HasPermOrgResult hasPermOrg, Map<String, List<QFilter>> qfilterCacheMap,
        Map<String, Integer> countCacheMap) {
        Map<String, List<String>> map = Maps.newHashMapWithExpectedSize(2);
        // Id-based columns offer no dropdown.
        if ("id".equalsIgnoreCase(baseinfoformat)) {
            return map;
        } else {
            Map<String, Object> result =
                this.getBaseDataFromDB(entityName, bdEntityName, prop, maxshownum, mapParam, writer, fieldId,
                    hasPermOrg, true, (String)null, qfilterCacheMap, countCacheMap);
            if (ObjectUtils.isEmpty(result)) {
                return map;
            } else {
                String nameField = (String)result.get("nameField");
                String numberField = (String)result.get("numberField");
                // The flag must be present in the result, because unboxing null throws.
                boolean isHrPersonField = (Boolean)result.get("isHRPerson");
                DynamicObject[] dynamicObjects =
                    (DynamicObject[])result.get("resultDyObjs");
                // A result without rows is logged and returns null, which parse stores as the
                // dropdown values.
                if (ObjectUtils.isEmpty(dynamicObjects)) {
                    log.error("tmpltype is null, mapParam:{}", mapParam);
                    return null;
                } else {
                    List<String> numbers = new ArrayList(dynamicObjects.length);
                    List<String> names = new ArrayList(dynamicObjects.length);

                    // Entries are added only when the needed field names are known. For example,
                    // number D01 and name Sales in number_name format give D01##Sales in the
                    // number list.
                    for (DynamicObject item : dynamicObjects) {
                        String numberstr;
                        String namestr;
                        switch (baseinfoformat) {
                            case "number":
                                if (StringUtils.isNotEmpty(numberField)) {
                                    numbers.add(item.getString(numberField));
                                }

                                if (StringUtils.isNotEmpty(nameField)) {
                                    names.add(item.getString(nameField));
                                }
                                break;
                            case "name":
                                if (StringUtils.isNotEmpty(nameField)) {
                                    names.add(item.getString(nameField));
                                }
                                break;
                            // Both fields must be known. A null part becomes empty in the combined
                            // value.
                            case "number_name":
                                if (StringUtils.isNotEmpty(numberField) && StringUtils.isNotEmpty(nameField)) {
                                    numberstr = item.getString(numberField);
                                    namestr = item.getString(nameField);
                                    numbers.add((numberstr == null ? "" : numberstr).concat("##").concat(namestr == null ? "" : namestr));
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // If the number and name fields have the same name, the second put replaces
                    // the first list.
                    map.put(isHrPersonField ? "number" : numberField, numbers);
                    map.put(isHrPersonField ? "name" : nameField, names);
                    return map;
                }
            }
        }
    }

    /**
     * The list fires only when its first element is an HRImportPlugin, and then the whole list is
     * handed to the import engine.
     */
    @ExcludeFromJacocoGeneratedReport
    private void fireImportUserPluginEvent(List userPlugins, String evt, AbstractEventArgs args) {
        if (!CollectionUtils.isEmpty(userPlugins)) {
            if (userPlugins.get(0) instanceof HRImportPlugin) {
                List<HRImportPlugin> hrTemplatePlugin = userPlugins;
                HRImpPluginEngine.fireImptPluginEvent(hrTemplatePlugin, evt, args);
            }

        }
    }

    /**
     * Builds the export module's before-query args by class name and sets its fields reflectively,
     * so those field names must match that class. The enablepersonid flag is wrapped in an export
     * plugin context. Any failure is logged and gives null.
     */
    private AbstractEventArgs getExportBeforeQueryRefBdEventArgs(String extParams,
        ConcurrentHashMap<String, Object> customParams, String entityId, String fieldId, String baseDataName,
        QFilter[] filters, LinkedHashSet<String> selectFields, boolean enablepersonid) {
        try {
            Class<?> eventArgsClass = Class.forName("kd.hr.expt.common.plugin.BeforeQueryRefBdEventArgs");
            Constructor<?> constructor = eventArgsClass.getConstructor(String.class, ConcurrentHashMap.class);
            Object newInstance = constructor.newInstance(extParams, customParams);
            ReflectUtil.setFieldValue(newInstance, "entityId", entityId);
            ReflectUtil.setFieldValue(newInstance, "fieldId", fieldId);
            ReflectUtil.setFieldValue(newInstance, "baseDataName", baseDataName);
            ReflectUtil.setFieldValue(newInstance, "filters", filters);
            ReflectUtil.setFieldValue(newInstance, "selectFields", selectFields);
            Object exptPluginContext =
                ReflectUtil.newInstance("kd.hr.expt.common.dto.ExptPluginContext");
            ReflectUtil.setFieldValue(exptPluginContext, "enablePersonid", enablepersonid);
            ReflectUtil.setFieldValue(newInstance, "pluginContext", exptPluginContext);
            return (AbstractEventArgs)newInstance;
        } catch (Throwable e) {
            log.error(e);
            return null;
        }
    }

    /**
     * Builds the export module's after-query args by reflection around the fetched rows. A failure
     * is logged and gives blank args, so the caller's setters still work.
     */
    private AbstractEventArgs getExportAfterQueryRefBdEventArgs(String extParams, String baseDataName,
        DynamicObject[] datas) {
        try {
            Class<?> eventArgsClass = Class.forName("kd.hr.expt.common.plugin.AfterQueryRefBdEventArgs");
            Constructor<?> constructor = eventArgsClass.getConstructor(String.class, String.class, DynamicObject[].class);
            Object newInstance = constructor.newInstance(extParams, baseDataName, datas);
            return (AbstractEventArgs)newInstance;
        } catch (Throwable e) {
            log.error(e);
            return new BaseAfterQueryRefBdEventArgs((String)null, (String)null, (DynamicObject[])null);
        }
    }

    /**
     * Calls the static fireUserPluginEvent of the export engine by reflection, which is why the
     * target is null. Any failure, including an exception thrown by a plugin, is logged and
     * swallowed, so the query continues with whatever the args hold.
     */
    private void fireExportUserPluginEvent(List userPlugins, String evt, AbstractEventArgs args) {
        if (!CollectionUtils.isEmpty(userPlugins)) {
            try {
                Class<?> aClass = Class.forName("kd.hr.expt.common.plugin.UserExportPluginEngine");
                Method fireUserPluginEvent =
                    aClass.getMethod("fireUserPluginEvent", List.class, String.class, AbstractEventArgs.class);
                fireUserPluginEvent.invoke((Object)null, userPlugins, evt, args);
            } catch (Throwable e) {
                log.error(e);
            }

        }
    }

    /**
     * Inserts the pending id and pid columns of the entry that the given pid refers to, writing
     * guidance text into each row's fieldimportdesc first. The delete type never gets them. The
     * update and updateandnew types always get the id column. Any other type gets it only for tree
     * entries, where a pid row exists. For example, new on a plain entry adds nothing, while new
     * on a tree entry adds both columns.
     */
    private void dealEntryIdPIdField(String importtype, Map<Long, DynamicObject> entryIdField,
        Map<Long, DynamicObject> treeEntryPidField, Map<String, DynamicObject> fieldSet, long pid) {
        DynamicObject pidObj = treeEntryPidField.get(pid);
        // The pid row is looked up first, because its presence alone decides the case for import
        // types other than update.
        if (!"delete".equalsIgnoreCase(importtype) && ("update".equalsIgnoreCase(importtype)
            || "updateandnew".equalsIgnoreCase(importtype) || pidObj != null)) {
            DynamicObject idObj = entryIdField.get(pid);
            if (idObj != null) {
                StringBuilder builder =
                    new StringBuilder(ResManager.loadKDString("1.内码是匹配单据体或子单据体的唯一标识，用于确定数据的唯一性；",
                        "ExportWriterBuilder_51", "hrmp-hies-import", new Object[0]));
                builder.append('\n');
                builder.append(ResManager.loadKDString("2.如需更新分录信息，请填写内码；新增分录，无需填写；",
                    "ExportWriterBuilder_52", "hrmp-hies-import", new Object[0]));
                builder.append('\n');
                builder.append(ResManager.loadKDString("3.获取内码方式：使用“按导入模板导出”，则可导出分录的内码。",
                    "ExportWriterBuilder_53", "hrmp-hies-import", new Object[0]));
                // The template row itself is changed, so the description shown for the column is
                // this guidance text.
                idObj.set("fieldimportdesc", builder.toString());
                fieldSet.put(idObj.getString("fieldnumber"), idObj);
                // Removing the row from the pending map means later fields of the same entry find
                // nothing to insert.
                entryIdField.remove(pid);
            }

            if (pidObj != null) {
                StringBuilder builder =
                    new StringBuilder(ResManager.loadKDString(
                        "1. 上级内码是树形单据体上级行的唯一标识，用于确定数据的上下级关系；",
                        "ExportWriterBuilder_30", "hrmp-hies-import", new Object[0]));
                builder.append('\n');
                builder.append(ResManager.loadKDString("2.如当前分录行不是一级分录，则需填写上级内码；",
                    "ExportWriterBuilder_31", "hrmp-hies-import", new Object[0]));
                builder.append('\n');
                builder.append(ResManager.loadKDString("3.获取内码方式：使用“按导入模板导出”，则可导出分录的内码。",
                    "ExportWriterBuilder_32", "hrmp-hies-import", new Object[0]));
                pidObj.set("fieldimportdesc", builder.toString());
                fieldSet.put(pidObj.getString("fieldnumber"), pidObj);
                treeEntryPidField.remove(pid);
            }
        }

    }

}

/*
 * Checks an uploaded import workbook against its import template before any rows are processed,
 * and returns an error-message string that is empty when the file passes. `validate` first rejects
 * a missing, disabled, out-of-scope or inaccessible template. It then derives lookup maps from the
 * template's field tree and entity relations and asks the `beforeTemplateValidate` plugins for an
 * early error or for fields to skip. Each sheet goes through `validateRowData`, which takes one of
 * two paths depending on whether the template's entity type is `MESS`. All sheets append to one
 * shared `StringBuilder`, and the `afterTemplateValidate` plugins get the final say on the
 * message.
 */
package kd.hr.impt.core.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.business.TemplateApplyScopeServiceHelper;
import kd.hr.hies.common.dto.MultiValueMap;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImptPluginContext;
import kd.hr.impt.common.plugin.AfterTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.plugin.HRImportPlugin;

/**
 * 导入模板校验
 */
public class TemplateValidator extends AbstractTemplateValidator {

    /**
     * 日志logger
     */
    private static final Log LOGGER = LogFactory.getLog(TemplateValidator.class);

    /**
     * Template number used as the argument of the template-level error messages.
     */
    private final String templateNumber;

    /**
     * Sheet name attached to the errors raised before any sheet is read.
     */
    private final String firstSheetName;

    /**
     * Entity numbers this validator accepts; the template's main entity must be among them.
     */
    private final List<String> entityNumbers;

    /**
     * Plugins that receive both the before and after validation events.
     */
    private List<HRImportPlugin> templatePlugins;

    /**
     * Passed unchanged into both plugin event argument objects.
     */
    private String extParam;

    /**
     * 当前导入模板
     */
    private DynamicObject tpl;

    /**
     * Only stores its arguments; `tpl` supplies the field configuration, generation mode, number
     * and import type, while `validate` checks the separately passed `tplDy`.
     */
    public TemplateValidator(String firstSheetName, String templateNumber, List<HRImportPlugin> templatePlugins, String extParam,
                             DynamicObject tpl, List<String> entityNumbers) {
        this.firstSheetName = firstSheetName;
        this.templateNumber = templateNumber;
        this.templatePlugins = templatePlugins;
        this.extParam = extParam;
        this.tpl = tpl;
        this.entityNumbers = entityNumbers;
    }

    /**
     * 模板验证
     *
     * @return 错误信息
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public String validate(MultiValueMap<String, Map<Integer, String>> data, DynamicObject tplDy, String localFilePath) {
        StringBuilder errMsg = new StringBuilder();
        // Guards are checked in order, and each returns at once with a single error, so later
        // checks can rely on an enabled template that exists.
        if (tplDy == null) {
            addErrMsg("0", errMsg, firstSheetName, 1, Lists.newArrayList(templateNumber));
            return errMsg.toString();
        }
        if (!tplDy.getBoolean("enable")) {
            addErrMsg("-6", errMsg, firstSheetName, 1, Lists.newArrayList(templateNumber));
            return errMsg.toString();
        }
        // 模板字段配置：实体 -> 字段key -> 字段对象
        Map<String, Map<String, DynamicObject>> tplFieldConfig = HIESUtil.getTplFieldConfig(tpl);

        if (!entityNumbers.contains(tplDy.getString("entity.number"))) {
            List<String> errInfo = Lists.newArrayList();
            errInfo.add(templateNumber);
            addErrMsg("-3", errMsg, "", 0, errInfo);
            return errMsg.toString();
        }
        // Templates whose source is not `full` must also be found by the current user's scope
        // filter; when the helper returns no filter, the check is skipped.
        if (!"full".equalsIgnoreCase(tplDy.getString("source"))) {
            QFilter qFilter = TemplateApplyScopeServiceHelper.getCurrentUserTemplate();
            if (qFilter != null) {
                DynamicObject dynamicObject = HRBaseServiceHelper.create("hies_diaetplconf").queryOriginalOne("id", qFilter.and(new QFilter("number", "=", templateNumber)));
                if (dynamicObject == null) {
                    List<String> errInfo = Lists.newArrayList();
                    errInfo.add(templateNumber);
                    addErrMsg("-4", errMsg, "", 0, errInfo);
                    return errMsg.toString();
                }
            }
        }

        // Field ids map to field numbers, and entries without a number are dropped; on a duplicate
        // id the first entry wins. Each importable field is grouped under its child entity, and
        // the value is the parent's field number, falling back to the child entity name. For
        // example, an entry with childentity `e2` whose pid points to field `f` adds `f` under
        // `e2`.
        DynamicObjectCollection fieldEntryCollection = tplDy.getDynamicObjectCollection("tpltreeentryentity");
        // 生成模板字段 id -> 字段, 子实体 -> [非字段类型实体...]
        Map<Long, String> idToField = fieldEntryCollection.stream()
                .filter(field -> HRStringUtils.isNotBlank(field.getString("fieldnumber")))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("fieldnumber"), (k1, k2) -> k1));

        // 实体下的字段id
        Map<String, Set<String>> entityToNonField = fieldEntryCollection.stream()
                .filter(field -> field.getBoolean("isfield") && field.getBoolean("isimport"))
                .collect(Collectors.groupingBy(dy -> dy.getString("childentity"),
                        Collectors.mapping(nonFieldDy -> idToField.getOrDefault(nonFieldDy.getLong("pid"), nonFieldDy.getString("childentity")), Collectors.toSet()))
                );
        LOGGER.info("TemplateValidator.validate(),entityToNonField:{}", entityToNonField);
        // 实体下的必填导入字段
        Map<String, Set<String>> entityToMustFillNonField = fieldEntryCollection.stream()
                .filter(field -> field.getBoolean("isfield") && field.getBoolean("isimport") && field.getBoolean("ismustinput"))
                .collect(Collectors.groupingBy(dy -> dy.getString("childentity"),
                        Collectors.mapping(nonFieldDy -> idToField.getOrDefault(nonFieldDy.getLong("pid"), nonFieldDy.getString("childentity")), Collectors.toSet()))
                );
        LOGGER.info("TemplateValidator.validate(),entityToMustFillNonField:{}", entityToMustFillNonField);
        //实体对应的字段信息
        Map<String, List<DynamicObject>> entityToFields = fieldEntryCollection.stream()
                .filter(field -> field.getBoolean("isfield"))
                .collect(Collectors.groupingBy(dy -> dy.getString("childentity")));
        //实体关系列表
        DynamicObjectCollection entityRelationCollection = tplDy.getDynamicObjectCollection("entityrelation");
        // Sized for the worst case of two distinct props per relation row; blank props are
        // skipped, and a Set removes duplicates.
        Set<String> relationFieldList = Sets.newHashSetWithExpectedSize(entityRelationCollection.size() * 2);
        entityRelationCollection.forEach(dy -> {
            if (!HRStringUtils.isBlank(dy.getString("relationleftprop"))) {
                relationFieldList.add(dy.getString("relationleftprop"));
            }
            if (!HRStringUtils.isBlank(dy.getString("relationrightprop"))) {
                relationFieldList.add(dy.getString("relationrightprop"));
            }
        });

        // An empty workbook is rejected only after the template maps are built, and before any
        // plugin runs.
        if (data.size() == 0) {
            List<String> errInfo = Lists.newArrayList();
            errInfo.add(templateNumber);
            addErrMsg("-8", errMsg, "", 0, errInfo);
            return errMsg.toString();
        }

        // Relation props are expected in the form `entity.field` and are grouped by the text
        // before the first dot, so `a.b` and `a.c` give `a -> [a.b, a.c]`.
        Map<String, List<String>> relationFieldGroup = relationFieldList.stream()
                .collect(Collectors.groupingBy(key -> key.substring(0, key.indexOf('.'))));
        //所有sheet页的实体与字段的对应
        Map<String, Collection<String>> entityFields = Maps.newHashMapWithExpectedSize(6);
        // Builds the entity-to-field view handed to plugins: the key is the first entity in row 0
        // and the value is the cells of row 2. A later sheet with the same first entity overwrites
        // the earlier one. Sheets with fewer than four rows are skipped here and reported later.
        for (Map.Entry<String, List<Map<Integer, String>>> sheetDatas : data.entrySet()) {
            List<Map<Integer, String>> sheetData = sheetDatas.getValue();
            if (sheetData.size() < 4) {
                continue;
            }
            Map<Integer, String> curSheetEntityMap = sheetData.get(0);
            List<String> curSheetEntityList = getCurSheetEntityList(curSheetEntityMap);
            String curEntityNumber = curSheetEntityList.get(0);
            Collection<String> sheetFieldCollection = sheetData.get(2).values();
            entityFields.put(curEntityNumber, sheetFieldCollection);
        }
        //插件忽略校验参数
        Map<String, List<String>> ignoreValidateMap = Maps.newHashMapWithExpectedSize(6);
        // A non-empty error from a plugin ends validation at once, so the sheet checks and the
        // after event are skipped.
        String errMsg0 = fireBeforeTemplateValidationEvent(entityFields, ignoreValidateMap, localFilePath);
        if (HRStringUtils.isNotEmpty(errMsg0)) {
            return errMsg0;
        }

        // 所有sheet页校验通过且都没有数据行时，视为无导入数据
        boolean nonTemplateFlag = true;
        // Every sheet is validated even after one fails, so all sheet errors collect in `errMsg`.
        // The flag stays true only if every sheet returned true, meaning no errors and no data
        // rows.
        for (Map.Entry<String, List<Map<Integer, String>>> sheetDatas : data.entrySet()) {
            boolean flag = validateRowData(tplDy, errMsg, entityToNonField, entityToMustFillNonField, entityToFields, relationFieldGroup, sheetDatas, ignoreValidateMap, tplFieldConfig);
            if (nonTemplateFlag && !flag) {
                nonTemplateFlag = false;
            }
        }
        if (nonTemplateFlag) {
            List<String> errInfo = Lists.newArrayList();
            errInfo.add("error");
            // The location passed is the sheet-name set joined with a comma, and the sole argument
            // is the literal `error`.
            addErrMsg("-1", errMsg, HRStringUtils.join(new Object[]{data.keySet(), ","}), 0, errInfo);
        }
        return fireAfterTemplateValidateEvent(entityFields, errMsg.toString());
    }

    /**
     * Validates one sheet and returns true only when the shared `errMsg` is still blank and the
     * sheet has no non-empty rows from index 5 on. Because `errMsg` is shared, an error in an
     * earlier sheet makes every later sheet return false. The `isFirstSheet` test picks the header
     * row number reported in error messages: 5 or 2 for the main entity's sheet, and 4 or 1 for
     * other sheets.
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean validateRowData(DynamicObject tplDy, StringBuilder errMsg, Map<String, Set<String>> entityToNonField,
                                    Map<String, Set<String>> entityToMustFillNonField,
                                    Map<String, List<DynamicObject>> entityToFields,
                                    Map<String, List<String>> relationFieldGroup,
                                    Map.Entry<String, List<Map<Integer, String>>> sheetDatas,
                                    Map<String, List<String>> ignoreValidateMap,
                                    Map<String, Map<String, DynamicObject>> tplFieldConfig) {
        List<String> errInfo = Lists.newArrayList();
        //校验：表格导入实体是否与E&S实体模型一致性
        String sheetName = sheetDatas.getKey();
        // Row 0 holds the entity of each column, and row 2 holds the field key of each column.
        List<Map<Integer, String>> sheetData = sheetDatas.getValue();
        Map<Integer, String> curSheetEntityMap = sheetData.get(0);
        List<String> curSheetEntityList = getCurSheetEntityList(curSheetEntityMap);
        LOGGER.info("TemplateValidator.validateRowData(),curSheetEntityList:{}", curSheetEntityList);
        String curEntityNumber = curSheetEntityList.get(0);
        boolean isFirstSheet = curEntityNumber.equalsIgnoreCase(tplDy.getString("entity.number"));
        // 第一个sheet页模板表头为5行， 其余sheet页模板页头为4行
        if (sheetData.size() < 4) {
            // Fewer than four rows means the header itself is incomplete, so no other check is
            // attempted.
            errInfo.add(sheetName);
            addErrMsg("-2", errMsg, sheetName, isFirstSheet ? 5 : 4, errInfo);
            return false;
        }
        Collection<String> sheetFieldCollection = sheetData.get(2).values();
        //忽略校验字段列表
        List<String> ignoreValidateList = ignoreValidateMap.getOrDefault(curEntityNumber, new ArrayList<>());
        //当前导入实体的字段
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(curEntityNumber);
        // Property metadata of the sheet's first entity; field keys from the template are looked
        // up here to get display names.
        Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
        // 是否本地上传导入模式
        boolean localupload = "localupload".equalsIgnoreCase(tpl.getString("tplgenmode"));
        // 是否Mess实体
        if (!"MESS".equalsIgnoreCase(tplDy.getString("entitytype"))) {
            // Every entity named in row 0 must belong to the known set of the sheet's first
            // entity, and unknown entries are collected. If the first entity has no set at all,
            // every column is reported.
            Set<String> nonFields = entityToNonField.get(curEntityNumber);
            curSheetEntityList.forEach(entityNum -> {
                if (nonFields == null || !nonFields.contains(entityNum)) {
                    errInfo.add(entityNum);
                }
            });

            // 实体在系统中是否存在
            addErrMsg("1", errMsg, sheetName, isFirstSheet ? 2 : 1, errInfo);
            // Any unknown entity stops this sheet before the field checks run.
            boolean flag = errInfo.size() > 0;
            if (flag) {
                return false;
            }
            // 导入文件实体数量 < 模板实体数量
            if (entityToMustFillNonField.get(curEntityNumber) != null && entityToMustFillNonField.get(curEntityNumber).size() > curSheetEntityList.size()) {
                // Runs only when the sheet names fewer entities than the template marks as
                // required. The removal mutates the set stored in `entityToMustFillNonField`, so a
                // later sheet with the same entity sees the reduced set. For example, required
                // {a,b,c} with sheet [a,b] gives 3 > 2, and {c} is reported.
                entityToMustFillNonField.get(curEntityNumber).removeAll(curSheetEntityList);
                addErrMsg("11", errMsg, sheetName, isFirstSheet ? 2 : 1, entityToMustFillNonField.get(curEntityNumber));
                return false;
            }

            List<IDataEntityProperty> bdFields = allFields.values().stream().filter(iDataEntityProperty ->
                    iDataEntityProperty instanceof BasedataProp || iDataEntityProperty instanceof MulBasedataProp
            ).collect(Collectors.toList());

            // 字段必填项
            if (entityToFields.get(curEntityNumber) != null) {
                // A required, importable template field is reported when
                // `hasMustFillFieldContains` returns true for its suffixed key against row 2.
                // Fields that have no property on the entity are silently skipped.
                entityToFields.get(curEntityNumber).stream()
                        .filter(dy -> dy.getBoolean("ismustinput") && dy.getBoolean("isimport"))
                        .filter(dy -> !ignoreValidateList.contains(dy.getString("fieldnumber")))
                        .forEach(mustInputFieldDy -> {
                            String mustInputField = mustInputFieldDy.getString("fieldnumber");
                            IDataEntityProperty fieldProp = allFields.get(mustInputField);
                            if (fieldProp != null) {
                                String bdFormat = mustInputFieldDy.getString("imptattr");
                                String fieldSuffix = getFieldSuffix(bdFormat, fieldProp);
                                if (hasMustFillFieldContains(fieldSuffix, sheetFieldCollection, mustInputField, curEntityNumber)) {
                                    String mustInputFieldName = fieldProp.getDisplayName().getLocaleValue();
                                    // The reported form is the field key plus the suffix chosen
                                    // from `imptattr`, followed by the display name in full-width
                                    // parentheses.
                                    errInfo.add(mustInputField.concat(fieldSuffix).concat("（").concat(mustInputFieldName).concat("）"));
                                }
                            }
                        });
                addErrMsg("2", errMsg, sheetName, isFirstSheet ? 5 : 4, errInfo);
            }
            // 已绑定的字段不在excel导入文件中
            List<String> relationField = relationFieldGroup.get(curEntityNumber);
            if (null != relationField) {
                relationField.forEach(field -> {
                    //关联字段不能为空
                    String replaceFirst = field.replaceFirst(curEntityNumber + ".", "");
                    // The entity prefix is stripped once, so `e.f` is looked up as `f`. The format
                    // comes from the template field config when one exists, and is empty
                    // otherwise.
                    IDataEntityProperty fieldProp = allFields.get(replaceFirst);
                    String bdFormat = "";
                    // Requires the template field config to contain an entry for the sheet's
                    // entity whenever that entity has relation props.
                    DynamicObject fieldDy = tplFieldConfig.get(curEntityNumber).get(MethodUtil.getLevelOneKey(field));
                    if (fieldDy != null) {
                        bdFormat = fieldDy.getString("imptattr");
                    }
                    String fieldSuffix = getFieldSuffix(bdFormat, fieldProp);
                    if (!ignoreValidateList.contains(replaceFirst) && hasMustFillFieldContains(fieldSuffix, sheetFieldCollection, replaceFirst, curEntityNumber)) {
                        // A relation field that the entity's metadata does not know is reported by
                        // its bare key, with no display name.
                        if (allFields.get(replaceFirst) == null) {
                            errInfo.add(replaceFirst);
                        } else {
                            String mustInputFieldName = allFields.get(replaceFirst).getDisplayName().getLocaleValue();
                            errInfo.add(replaceFirst.concat("（").concat(mustInputFieldName).concat("）"));
                        }
                    }
                });
            }
            addErrMsg("4", errMsg, sheetName, isFirstSheet ? 5 : 4, errInfo);
        } else {
            // In the MESS layout one sheet holds several entities. An entity that is itself a key
            // in `entityToNonField` opens a group and adds its required sub-entities to
            // `nonFieldsSet`. Later columns that belong to the open group remove themselves from
            // that list, and anything else is unknown. For example, [m, x, c, y] with m:{x} and
            // c:{y} yields no errors.
            List<String> nonFieldsSet = Lists.newArrayListWithExpectedSize(16);
            String tempEntityNumber = curEntityNumber;
            for (String entityNum : curSheetEntityList) {
                if (entityToNonField.containsKey(entityNum)) {
                    tempEntityNumber = entityNum;
                    Set<String> set = entityToMustFillNonField.get(entityNum);
                    if (set != null) {
                        nonFieldsSet.addAll(entityToMustFillNonField.get(entityNum));
                    }
                    // `List.remove(Object)` removes a single occurrence, so an entity listed twice
                    // as required needs to appear twice to clear both entries.
                    nonFieldsSet.remove(entityNum);
                    continue;
                }
                if (entityToNonField.get(tempEntityNumber) != null && entityToNonField.get(tempEntityNumber).contains(entityNum)) {
                    nonFieldsSet.remove(entityNum);
                    continue;
                }
                errInfo.add(entityNum);
            }
            // 实体在系统中是否存在
            boolean flag = errInfo.size() > 0;
            // Unlike the non-MESS branch, the header row number here is always 2.
            addErrMsg("1", errMsg, sheetName, 2, errInfo);
            if (flag) {
                return false;
            }
            // 导入文件实体数量 < 模板实体数量
            if (nonFieldsSet.size() > 0) {
                // Required sub-entities that never appeared in row 0 are left in the list and
                // reported.
                addErrMsg("11", errMsg, sheetName, isFirstSheet ? 2 : 1, nonFieldsSet);
                return false;
            }

            // The columns are split into one field-key set per group-opening entity, so each
            // entity's required fields are checked against its own columns only.
            Map<String, Set<String>> importFieldsMap = getImportFieldsMap(entityToNonField, sheetData, curSheetEntityMap, curEntityNumber);
            // 字段必填项
            entityToFields.forEach((key, value) -> {
                // Checks every template entity, not only those on this sheet, with each entity's
                // own metadata for property lookup.
                MainEntityType mainType2 = EntityMetadataCache.getDataEntityType(key);
                Map<String, IDataEntityProperty> allFields2 = mainType2.getAllFields();
                List<String> ignoredFields = ignoreValidateMap.getOrDefault(key, new ArrayList<>());
                value.stream()
                        .filter(dy -> dy.getBoolean("ismustinput") && dy.getBoolean("isimport"))
                        .filter(dy -> !ignoredFields.contains(dy.getString("fieldnumber")))
                        .forEach(field -> {
                            String mustInputField = field.getString("fieldnumber");
                            IDataEntityProperty fieldProp = allFields2.get(mustInputField);
                            if (fieldProp != null) {
                                String bdFormat = field.getString("imptattr");
                                String fieldSuffix = getFieldSuffix(bdFormat, fieldProp);
                                if (hasMustFillFieldContains(fieldSuffix, importFieldsMap.get(key), mustInputField, curEntityNumber)) {
                                    errInfo.add(mustInputField);
                                }
                            }
                        });
            });
            addErrMsg("2", errMsg, sheetName, 5, errInfo);

            // A relation field is reported only when its entity's columns are on this sheet and
            // its stripped key is not among them.
            relationFieldGroup.forEach((key, value) -> {
                List<String> ignoredFields = ignoreValidateMap.getOrDefault(key, new ArrayList<>());
                value.forEach(field -> {
                    String fieldKey = field.replaceFirst(key + ".", "");
                    if (importFieldsMap.get(key) != null && !importFieldsMap.get(key).contains(fieldKey)
                            && !ignoredFields.contains(fieldKey)) {
                        errInfo.add(field);
                    }
                });
            });
            addErrMsg("4", errMsg, sheetName, 5, errInfo);
        }

        // Trailing empty rows are dropped so that blank lines at the end of a sheet are not
        // counted as data rows.
        while (sheetData.get(sheetData.size() - 1).size() == 0) {
            sheetData.remove(sheetData.size() - 1);
        }
        // Rows 0 to 4 are treated as header, and the sheet counts as empty when it has at most
        // five rows or every later row is an empty map.
        return HRStringUtils.isBlank(errMsg) && (sheetData.size() <= 5 || sheetData.subList(5, sheetData.size()).stream().noneMatch(map -> map.size() > 0));
    }

    private List<String> getImportFieldsList(Map<String, List<DynamicObject>> entityToFields, String curEntityNumber) {
        if (entityToFields.get(curEntityNumber) == null) {
            return null;
        }
        return entityToFields.get(curEntityNumber).stream()
                .filter(dy -> dy.getBoolean("isimport"))
                .map(field -> field.getString("fieldnumber"))
                .collect(Collectors.toList());
    }
    /**
     * Orders the entity cells by column index and converts each through `HIESUtil.getSplitValue`,
     * so index 0 is the sheet's leading entity. A null map yields an empty list.
     */
    private List<String> getCurSheetEntityList(Map<Integer, String> curSheetEntityMap) {
        if (curSheetEntityMap == null) {
            return new ArrayList<>();
        }
        List<Map.Entry<Integer, String>> toSort = new ArrayList<>(curSheetEntityMap.entrySet());
        toSort.sort(Map.Entry.comparingByKey());
        List<String> curSheetEntityList = Lists.newArrayListWithCapacity(curSheetEntityMap.size());
        for (Map.Entry<Integer, String> entry : toSort) {
            String splitValue = HIESUtil.getSplitValue(entry.getValue());
            curSheetEntityList.add(splitValue);
        }
        return curSheetEntityList;
    }

    /**
     * Splits the columns into contiguous ranges, each starting at a column whose entity is a key
     * of `entityToNonField`, and collects the row 2 field keys of each range.
     */
    @ExcludeFromJacocoGeneratedReport
    private Map<String, Set<String>> getImportFieldsMap(Map<String, Set<String>> entityToNonField, List<Map<Integer, String>> sheetData, Map<Integer, String> curSheetEntityMap, String curEntityNumber) {
        Map<Integer, String> sheetFieldKeyRowData = sheetData.get(2);
        // The column count is the header width: one past the last column named in row 0 or row 2.
        // Row 0 may name an entity only at the first column of its block, so its cell count falls short.
        int colCount = Stream.concat(curSheetEntityMap.keySet().stream(), sheetFieldKeyRowData.keySet().stream())
                .mapToInt(Integer::intValue).max().orElse(-1) + 1;
        Map<String, List<Integer>> entityToColIndex = new HashMap<>();
        List<Integer> colIndexRange = new ArrayList<>(colCount);
        String lastEntity = curEntityNumber;
        // The range before the first group-opening column is stored under `curEntityNumber`. A
        // later range for the same entity replaces the earlier one. For example, headers [m, x, c,
        // y] with keys m and c give m -> cols {0,1} and c -> cols {2,3}.
        for (int colIndex = 0; colIndex < colCount; colIndex++) {
            String curEntityNum = HIESUtil.getSplitValue(curSheetEntityMap.get(colIndex));
            if (entityToNonField.containsKey(curEntityNum)) {
                entityToColIndex.put(lastEntity, colIndexRange);
                lastEntity = curEntityNum;
                colIndexRange = new ArrayList<>(colCount - colIndex);
            }
            colIndexRange.add(colIndex);
        }
        entityToColIndex.put(lastEntity, colIndexRange);
        Map<String, Set<String>> importFieldsMap = new HashMap<>();
        entityToColIndex.forEach((key, value) -> {
            Set<String> set = new HashSet<>();
            value.forEach(ob -> set.add(sheetFieldKeyRowData.get(ob)));
            // Columns with no field key in row 2 would add null to the set, so null is removed.
            set.remove(null);
            importFieldsMap.put(key, set);
        });
        return importFieldsMap;
    }

    /**
     * Plugins get the sheet fields, the local file path and a context built from `tpl`. Their
     * ignore map is merged into the caller's map, and a null map becomes empty. The returned error
     * is whatever the plugins set, possibly null.
     */
    private String fireBeforeTemplateValidationEvent(Map<String, Collection<String>> entityFields, Map<String, List<String>> ignoreValidateMap, String localFilePath) {
        BeforeTemplateValidateEventArgs args = new BeforeTemplateValidateEventArgs(extParam);
        args.setEntityFields(entityFields);
        args.setLocalFilePath(localFilePath);
        ImptPluginContext importContext = new ImptPluginContext();
        importContext.setTplNumber(tpl.getString("number"));
        importContext.setImporttype(tpl.getString("importtype"));
        args.setContext(importContext);
        HRImpPluginEngine.fireImptPluginEvent(templatePlugins, "beforeTemplateValidate", args);
        // `putAll` merges into the caller's map, so the ignore lists outlive this call.
        ignoreValidateMap.putAll(args.getIgnoreValidateMap() == null ? new HashMap<>() : args.getIgnoreValidateMap());
        return args.getErrorMsg();
    }

    /**
     * Plugins see the accumulated message and may replace it; their value is what `validate`
     * returns.
     */
    private String fireAfterTemplateValidateEvent(Map<String, Collection<String>> entityFields, String errorMsg) {
        AfterTemplateValidateEventArgs args = new AfterTemplateValidateEventArgs(extParam);
        args.setEntityFields(entityFields);
        args.setErrorMsg(errorMsg);
        ImptPluginContext importContext = new ImptPluginContext();
        importContext.setTplNumber(tpl.getString("number"));
        importContext.setImporttype(tpl.getString("importtype"));
        args.setContext(importContext);
        HRImpPluginEngine.fireImptPluginEvent(templatePlugins, "afterTemplateValidate", args);
        return args.getErrorMsg();
    }
}

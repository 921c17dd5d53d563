/*
 * Checks the header rows of an uploaded import workbook against entity metadata and builds
 * localized error text for mismatches. Subclasses collect offending values per sheet and row into
 * a collection. They then call addErrMsg with a type code, which appends one localized line to a
 * shared StringBuilder and empties the collection for reuse. getFieldSuffix builds the
 * property-path suffix a column should carry for a basedata display format, and
 * hasMustFillFieldContains uses that suffix to decide whether a required field is absent from a
 * set of header keys. hasReversalContains decides whether a header key cannot be mapped back to an
 * entity property, and getBDFields supplies an entity's basedata-typed properties.
 */
package kd.hr.impt.core.validate;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.constant.HIESConstant;
import kd.hr.hies.common.dto.MultiValueMap;
import kd.hr.hies.common.util.HRPersonUtil;
import kd.hr.hies.common.util.MethodUtil;

/**
 * Holds no state: every method works only on its arguments and on metadata looked up through
 * MetadataServiceHelper and HRPersonUtil, so one instance can serve any number of sheets.
 */
public abstract class AbstractTemplateValidator {
    // 校验上传文件的表头数据，返回错误信息
    public abstract String validate(MultiValueMap<String, Map<Integer, String>> data, DynamicObject tplDy, String localFilePath);

	// 根据错误类型和错误对应的值拼接错误信息
    @ExcludeFromJacocoGeneratedReport
    protected void addErrMsg(String type, StringBuilder errMsg, String sheetName, int line, Collection<String> errInfoList) {
        // When there is nothing to report, nothing is appended and the collection is left
        // untouched, so a caller can call this after every row without checking first.
        if (errInfoList.size() == 0) {
            return;
        }
        // Offending values are comma-joined, e.g. ["a", "b"] becomes "a,b". The joined string is
        // passed as the third format argument in the row-level messages.
        String err = String.join(",", errInfoList);
        // The type code chooses the message. Negative codes describe file-level or sheet-level
        // problems and mostly ignore the collected values, while codes 1 to 11 name a sheet, a row
        // and the joined values. Each message ends with HIESConstant.LINE_SEPARATOR, so
        // consecutive calls build a multi-line report.
        switch (type) {
            case "-9":
                errMsg.append(String.format(ResManager.loadKDString("系统不支持三级以上表头导入导出。",
                    "BaseTemplateValidator_20", "hrmp-hies-import", new Object[0])))
                    .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "-8":
                errMsg.append(String.format(ResManager.loadKDString("使用模板有误，请重新下载模板。",
                    "BaseTemplateValidator_19", "hrmp-hies-import", new Object[0])))
                    .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "-7":
                errMsg.append(String.format(ResManager.loadKDString("系统检测到所有数据页前10行无数据，判断为空文件，请检查上传文件。",
                    "BaseTemplateValidator_18", "hrmp-hies-import", new Object[0])))
                    .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "-6":
                errMsg.append(String.format(ResManager.loadKDString("系统检测到“%1$s”页第%2$s行的模板编码“%3$s”对应的模板未启用，请检查上传文件。",
                    "BaseTemplateValidator_17", "hrmp-hies-import", new Object[0]), sheetName, line, err))
                    .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "-5":
                errMsg.append(ResManager
                    .loadKDString("系统检测到上传文件不属于当前页面对应的导入模板，请使用正确的导入模板。",
                        "BaseTemplateValidator_13", "hrmp-hies-import", new Object[0]))
                    .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "-4":
                errMsg.append(ResManager
                    .loadKDString("系统检测到您没有该导入模板的使用权限，如需继续导入，请联系管理员。",
                        "BaseTemplateValidator_12", "hrmp-hies-import", new Object[0]))
                    .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "-3":
                errMsg.append(ResManager
                    .loadKDString("系统检测到上传文件不属于当前页面对应的导入模板，请使用正确的导入模板。",
                        "BaseTemplateValidator_11", "hrmp-hies-import", new Object[0]))
                    .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "-2":
                errMsg.append(String.format(
                    ResManager.loadKDString("系统检测到“%1$s”Sheet页前%2$s行固定行存在缺失，请检查上传文件。",
                        "BaseTemplateValidator_10", "hrmp-hies-import", new Object[0]), sheetName,
                    line)).append(HIESConstant.LINE_SEPARATOR);
                break;
            case "-1":
                errMsg.append(
                    String.format(ResManager.loadKDString("系统检测到“%1$s”页前10行无数据，判断为空文件，请检查上传文件。",
                        "BaseTemplateValidator_0", "hrmp-hies-import", new Object[0]), sheetName))
                    .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "0":
                errMsg.append(String.format(ResManager
                    .loadKDString("导入模板中缺失模板编码信息，请检查上传文件。",
                        "BaseTemplateValidator_1", "hrmp-hies-import", new Object[0]), sheetName, line, err))
                    .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "1":
                // Only the first value the collection's iterator yields is reported here,
                // replacing the joined string; with a list holding ["x", "y"] the message names
                // just "x".
                err = errInfoList.stream().findFirst().get();
                errMsg.append(String.format(ResManager
                    .loadKDString("系统中未匹配到“%1$s”Sheet页第%2$s行实体或单据体编码“%3$s”，请检查上传文件。",
                        "BaseTemplateValidator_2", "hrmp-hies-import", new Object[0]), sheetName, line, err))
                    .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "2":
                errMsg.append(String.format(Locale.ROOT, ResManager
                    .loadKDString("系统中未检测到“%1$s”Sheet页第%2$s行的必填字段“%3$s”，请检查上传文件。",
                        "BaseTemplateValidator_3", "hrmp-hies-import", new Object[0]), sheetName, line, err))
                    .append(HIESConstant.LINE_SEPARATOR);
                break;
            case "3":
                errMsg.append(String.format(Locale.ROOT,
                    ResManager.loadKDString(
                        "系统检测到上传文件“%1$s”Sheet页第%2$s行中的“%3$s”字段编码与系统配置的导入模板不匹配，请检查上传文件。",
                        "BaseTemplateValidator_4", "hrmp-hies-import", new Object[0]),
                    sheetName, line, err)).append(HIESConstant.LINE_SEPARATOR);
                break;
            case "4":
                errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString(
                    "系统在上传文件的“%1$s”Sheet页第%2$s行未检测到字段“%3$s”，请检查上传文件。",
                    "BaseTemplateValidator_5", "hrmp-hies-import", new Object[0]), sheetName, line,
                    err)).append(HIESConstant.LINE_SEPARATOR);
                break;
            case "5":
                errMsg.append(String.format(Locale.ROOT, ResManager
                        .loadKDString("系统中未匹配到“%1$s”Sheet页第%2$s行实体编码“%3$s”，请检查上传文件。",
                            "BaseTemplateValidator_6", "hrmp-hies-import", new Object[0]), sheetName, line,
                    err)).append(HIESConstant.LINE_SEPARATOR);
                break;
            case "6":
                errMsg.append(String.format(
                    ResManager.loadKDString("系统中未匹配到“%1$s”Sheet页第%2$s行单据体编码“%3$s”，请检查上传文件。",
                        "BaseTemplateValidator_7", "hrmp-hies-import", new Object[0]), sheetName, line,
                    err)).append(HIESConstant.LINE_SEPARATOR);
                break;
            case "7":
                errMsg.append(String.format(ResManager
                        .loadKDString("系统中未检测到“%1$s”Sheet页第%2$s行的必填字段“%3$s”，请检查上传文件。",
                            "BaseTemplateValidator_8", "hrmp-hies-import", new Object[0]), sheetName, line,
                    err)).append(HIESConstant.LINE_SEPARATOR);
                break;
            case "8":
                errMsg.append(String.format(
                    ResManager.loadKDString(
                        "系统检测到上传文件“%1$s”Sheet页第%2$s行中的“%3$s”字段编码与系统配置的导入模板不匹配，请检查上传文件。",
                        "BaseTemplateValidator_9", "hrmp-hies-import", new Object[0]),
                    sheetName, line, err)).append(HIESConstant.LINE_SEPARATOR);
                break;
            case "9":
                errMsg.append(String.format(Locale.ROOT,
                    ResManager.loadKDString("系统检测到上传文件“%1$s”Sheet页第%2$s行中的“%3$s”字段编码与系统不匹配，请检查上传文件。",
                        "BaseTemplateValidator_14", "hrmp-hies-import", new Object[0]),
                    sheetName, line, err)).append(HIESConstant.LINE_SEPARATOR);
                break;
            case "10":
                errMsg.append(String.format(Locale.ROOT,
                    ResManager.loadKDString("系统中未匹配到“%1$s”Sheet页第%2$s行实体编码“%3$s”，请检查上传文件。",
                        "BaseTemplateValidator_15", "hrmp-hies-import", new Object[0]),
                    sheetName, line, err)).append(HIESConstant.LINE_SEPARATOR);
                break;
            case "11":
                errMsg.append(String.format(ResManager.loadKDString(
                    "系统检查到“%1$s”Sheet页第%2$s行缺少实体或单据体编码“%3$s“，请检查上传文件。",
                    "BaseTemplateValidator_16", "hrmp-hies-import", new Object[0]), sheetName, line,
                    err)).append(HIESConstant.LINE_SEPARATOR);
                break;

            default:
                break;
        }
        // Clearing happens for every type, including an unknown code that appended nothing, so the
        // caller's collection starts empty for the next row or sheet.
        errInfoList.clear();
    }

    /**
     * Returns the dot-prefixed sub-key that a header column for fieldProp should carry under the
     * basedata display format bdFormat, or an empty string when the plain field key is expected.
     * Branch order decides the result. A multi-language text property always gets the current
     * language suffix, whatever bdFormat is. An IQueryProp is handled before any BasedataProp
     * check unless bdFormat is "number_name".
     */
    @ExcludeFromJacocoGeneratedReport
    protected String getFieldSuffix(String bdFormat, IDataEntityProperty fieldProp) {
        String fieldSuffix;
        if (fieldProp instanceof MuliLangTextProp) {
            fieldSuffix = "." + Lang.get().toString();
        } else if (!"number_name".equals(bdFormat)
            && fieldProp instanceof IQueryProp) {
            // Among query properties, only person entities as judged by HRPersonUtil get a suffix.
            // It is read from HRPersonUtil's column map keyed by bdFormat, so "number" or "name"
            // picks the person column the map assigns to that format.
            String baseEntityId = ((IQueryProp)fieldProp).getBaseEntityId();
            if (HRPersonUtil.isHRPersonEntity(baseEntityId)) {
                Map<String, Object> hrPersonColumnId = HRPersonUtil.getHRPersonColumnId();
                fieldSuffix = "." + hrPersonColumnId.get(bdFormat);
            } else {
                fieldSuffix = "";
            }
        } else if ("number".equals(bdFormat)
            && fieldProp instanceof BasedataProp) {
            // Uses the referenced entity's own number property name. If that name is "number", the
            // suffix is ".number", so a column for property "org" is expected as "org.number".
            fieldSuffix =
                "." + ((RefEntityType)((BasedataProp)fieldProp).getComplexType()).getNumberProperty();
        } else if ("name".equals(bdFormat)
            && fieldProp instanceof BasedataProp) {
            fieldSuffix =
                "." + ((RefEntityType)((BasedataProp)fieldProp).getComplexType()).getNameProperty();
        } else if ("id".equals(bdFormat)
            && fieldProp instanceof BasedataProp) {
            // The id suffix is the same for every referenced entity, so no metadata lookup is
            // needed.
            fieldSuffix = ".id";
        } else if ("number".equals(bdFormat)
            && fieldProp instanceof MulBasedataProp) {
            // Multi-select basedata mirrors the single-select branches above with the same three
            // formats.
            fieldSuffix =
                "." + ((RefEntityType)((MulBasedataProp)fieldProp).getComplexType()).getNumberProperty();
        } else if ("name".equals(bdFormat)
            && fieldProp instanceof MulBasedataProp) {
            fieldSuffix =
                "." + ((RefEntityType)((MulBasedataProp)fieldProp).getComplexType()).getNameProperty();
        } else if ("id".equals(bdFormat)
            && fieldProp instanceof MulBasedataProp) {
            fieldSuffix = ".id";
        } else {
            // Any other pairing, including "number_name" with a basedata property or any format
            // with a non-basedata property, expects the bare field key.
            fieldSuffix = "";
        }
        return fieldSuffix;
    }

    /**
     * Returns true when the required field is missing from fieldCollection, the header keys read
     * from the sheet. Returns false when the field is present or when the collection is null.
     * fieldSuffix is normally the result of getFieldSuffix for the same field.
     */
    @ExcludeFromJacocoGeneratedReport
    protected boolean hasMustFillFieldContains(String fieldSuffix, Collection<String> fieldCollection, String field,
        String entityId) {
        if (fieldCollection == null) {
            return false;
        }
        // The entity metadata is fetched on every non-null call, before any match is tried, so the
        // lookup runs even when the field would match directly.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityId);
        if (HRPersonUtil.isHRPersonField(field, entityType.getAllFields())) {
            // For person fields a substring match is enough: any header key containing the field
            // name counts as present, so "creator.number" satisfies "creator" whatever suffix
            // follows.
            Optional<String> any = fieldCollection.stream().filter(key -> key.contains(field)).findAny();
            if (any.isPresent()) {
                return false;
            }
        }
        // Without a suffix the field is accepted in three header forms; for "dept", any of "dept",
        // "dept_id" or "dept_tag" counts as present.
        if (HRStringUtils.isBlank(fieldSuffix)) {
            if (fieldCollection.contains(field)) {
                return false;
            }
            if (fieldCollection.contains(field + "_id")) {
                return false;
            }
            // 以"_tag"结尾的补充字段也视为已包含
            return !fieldCollection.contains(field + "_tag");
        } else {
            // With a suffix only the exact combined key counts. For "org" with ".number" the
            // header must contain "org.number", and "org" alone is reported missing.
            return !fieldCollection.contains(field + fieldSuffix);
        }
    }

    /**
     * 判断EXcel表头中的字段和实体属性是否存在不可逆匹配
     *
     * @param entryKeys 分录实体字段key
     * @param bdFormat 基础资料值类型
     * @param bdFields 实体字段key
     * @param field EXcel模板某表头的字段key
     * @param property 字段对应的实体属性
     * @return 存在不可逆匹配时返回true
     */
    protected boolean hasReversalContains(Collection<String> entryKeys, String bdFormat, Collection<String> bdFields,
                                          String field, IDataEntityProperty property) {
        // 基础资料的编码、名称、ID
        if (HRStringUtils.isNotBlank(bdFormat) && !"number_name".equals(bdFormat)
                && field.indexOf(".") > 0) {
            // Person query properties accept the person number and name columns from
            // HRPersonUtil's map, plus ".id" and the literal ".number". Any other dotted key in
            // this branch, including one naming a different property, is reported as not
            // reversible.
            if (property instanceof IQueryProp) {
                Map<String, Object> hrPersonColumnId = HRPersonUtil.getHRPersonColumnId();
                String numberKey = (String)hrPersonColumnId.get("number");
                String nameKey = (String)hrPersonColumnId.get("name");
                return !field.equals(property.getName() + "." + numberKey) &&
                        !field.equals(property.getName() + "." + nameKey) &&
                        !field.equals(property.getName() + ".id") &&
                        !field.equals(property.getName() + "." + "number");
            } else if (property instanceof BasedataProp) {
                // For example, take property "org" whose referenced entity uses "number" and
                // "name". The keys "org.number", "org.name" and "org.id" return false, while
                // "org.code" returns true.
                return !field.equals(property.getName() + "." + ((RefEntityType)((BasedataProp)property).getComplexType()).getNumberProperty()) &&
                        !field.equals(property.getName() + "." + ((RefEntityType)((BasedataProp)property).getComplexType()).getNameProperty()) &&
                        !field.equals(property.getName() + ".id");
            } else if (property instanceof MulBasedataProp) {
                return !field.equals(property.getName() + "." + ((RefEntityType)((MulBasedataProp)property).getComplexType()).getNumberProperty()) &&
                        !field.equals(property.getName() + "." + ((RefEntityType)((MulBasedataProp)property).getComplexType()).getNameProperty()) &&
                        !field.equals(property.getName() + ".id");
            } else {
                // Dotted keys for other property types return false as soon as this branch is
                // entered; the checks below never run for them.
                return false;
            }
        }
        // 包含当前实体属性直接返回
        if (bdFields.contains(field)) {
            return false;
        }
        // 多语言字段, 此处field为 字段.语言编码
        if (property instanceof MuliLangTextProp && bdFields.contains(MethodUtil.getLevelOneKey(field))) {
            return false;
        }
        // 以 "_id"结尾的关联字段
        String keyTemp3 = field.endsWith("_id") ? field.substring(0, field.lastIndexOf("_id")) : field;
        if (entryKeys.contains(keyTemp3)) {
            return false;
        }
        // 以 "_pid"结尾的关联字段
        String keyTemp4 = field.endsWith("_pid") ? field.substring(0, field.lastIndexOf("_pid")) : field;
        if (entryKeys.contains(keyTemp4)) {
            return false;
        }
        // 以 "_tag"结尾的关联字段
        String keyTemp5 = field.endsWith("_tag") ? field.substring(0, field.lastIndexOf("_tag")) : field;
        return !bdFields.contains(keyTemp5);
    }

    /**
     * 获取当前Entity的基础资料类型的字段列表
     */
    @ExcludeFromJacocoGeneratedReport
    protected List<IDataEntityProperty> getBDFields(String curEntityNumber) {
        // Scans every property in the entity's metadata and keeps only single- and multi-select
        // basedata properties, in the order getAllFields iterates. An entity with none yields an
        // empty list.
        return MetadataServiceHelper.getDataEntityType(curEntityNumber).getAllFields().entrySet().stream()
            .filter(entry -> entry.getValue() instanceof BasedataProp
                || entry.getValue() instanceof MulBasedataProp)
            .map(Map.Entry::getValue).collect(Collectors.toList());
    }
}

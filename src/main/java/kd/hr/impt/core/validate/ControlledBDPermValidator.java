/*
 * Checks that each imported bill only uses organizations and controlled base data the current user
 * may use, and writes a row error to the ImportLog for every failure instead of throwing. validate
 * sends every entity value of a bill to handleBaseDataCtrl, one JSON object at a time.
 * handleBaseDataCtrl compares the row's main organization with the business units from
 * getPermMainBU. When that list marks full access, checkOrgPermForHasAllPerm instead asks
 * OrgService about the organization and caches the answer in the shared BaseDataContainer. Unless
 * the run is a delete template, checkData then sends each marked base data reference to
 * checkControlledRefBD, which looks it up in the container's controlled permission tables.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.service.OrgService;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.LogUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

/**
 * Runs as one inner validation handler; its enabled flag and its parameters come from the
 * inherited isEnable and getDataValidateParams.
 */
public final class ControlledBDPermValidator extends InnerValidateHandler {

	private static final Log LOGGER = LogFactory.getLog(ControlledBDPermValidator.class);

	/**
	 * have all org permission service
	 */
	private OrgService service;

	public ControlledBDPermValidator() {
		// Each validator builds its own OrgService, which only checkOrgPermForHasAllPerm uses.
		service = new OrgService();
	}

	@Override
	public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
		// A null or empty batch returns before any metadata or permission lookup.
		if (billDataList == null || billDataList.size() == 0) {
			return;
		}
		if (!isEnable()) {
			return;
		}

		BaseDataContainer baseDataContainer = this.getDataValidateParams().getBaseDataContainer();

		// Maps a bill's primary key to the stored object already loaded for it; delete-template
		// checks read the main organization from that object.
		final Map<Object, DynamicObject> existsEntityDyMap = this.getDataValidateParams()
				.getBaseDataContainer().getExistsEntityDyMap();

		for (ImportBillData billData : billDataList) {
			// getData maps an entity number to either one JSONObject or a JSONArray of rows; each
			// row is checked on its own, with the same metadata and stored object.
			billData.getData().forEach((entity, jsonValue) -> {
				MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);

                if (jsonValue instanceof JSONArray) {
                    for (Object data : (JSONArray) jsonValue) {
                        // The stored object is looked up only when the bill has a pkId, otherwise
                        // null is passed.
                        handleBaseDataCtrl(importLog, baseDataContainer, billData, (JSONObject)data,
                                billData.getPkId() == null ? null : existsEntityDyMap.get(billData.getPkId()),
                                entityType);
                    }
                } else {
                    handleBaseDataCtrl(importLog, baseDataContainer, billData, (JSONObject)jsonValue,
                            billData.getPkId() == null ? null : existsEntityDyMap.get(billData.getPkId()),
                            entityType);
                }
			});
			// For delete templates only the main organization check above runs; referenced base
			// data is not checked.
			if (!this.getDataValidateParams().isDeleteTemplate()) {
				checkData(importLog, baseDataContainer, billData);
			}
		}
	}

	/**
	 * 判断基础资料控制
	 *
	 * @param importLog
	 * @param baseDataContainer
	 * @param billData
	 */
	private void checkData(ImportLog importLog, BaseDataContainer baseDataContainer,
			ImportBillData billData) {
		// Each value is either one reference object or an array of them, and the $isBaseDataCtrl
		// marker decides whether it is checked. For an array only the first element is tested: an
		// array of three references whose first carries the marker sends all three to
		// checkControlledRefBD.
		JSONObject allBaseDataJson = billData.getAllBaseDataJson();
		// 遍历模板所有基础资料，每条基础资料都需要判断基础资料控制权限
		for (Object basedata : allBaseDataJson.values()) {
			if (basedata instanceof JSONObject && ((JSONObject) basedata).containsKey("$isBaseDataCtrl")) {
				checkControlledRefBD(importLog, billData, baseDataContainer, (JSONObject) basedata);
			} else if (basedata instanceof JSONArray
					&& ((JSONArray) basedata).getJSONObject(0).containsKey("$isBaseDataCtrl")) {
				JSONArray basedataJsonArray = (JSONArray) basedata;
				basedataJsonArray.forEach(jsonObject -> {
					checkControlledRefBD(importLog, billData, baseDataContainer, (JSONObject) jsonObject);
				});
			}
		}
	}

	@ExcludeFromJacocoGeneratedReport
	private void handleBaseDataCtrl(ImportLog importLog, BaseDataContainer baseDataContainer, ImportBillData billData,
			JSONObject data, DynamicObject dy, MainEntityType entityType) {

		// The entity number keys every template configuration lookup below, and the main
		// organization field name comes from the entity metadata.
		String entityNumber = entityType.getName();
		// 业务组织
		JSONObject mainOrgValue = data.getJSONObject(entityType.getMainOrg());
		// 包含的业务单元
		List<Long> permBU = getPermMainBU(baseDataContainer, entityType, entityNumber);
		//-2表示有全部组织权限
		if (permBU.get(0) != -2L) {
			// The total bill count is passed with each info message to LogUtil.infoByPermit.
			int totalBillCount = this.getDataValidateParams().getImportStart().getImportContext().getTotalBillCount();
			LogUtil.infoByPermit(LOGGER, totalBillCount, this.getClass().getSimpleName() +
					"_handleBaseDataCtrl has permBU entityNumber:{},mainOrgValue:{}", entityNumber, mainOrgValue);
			// In delete mode the organization is read from the stored object dy, not from the
			// imported row. A match returns quietly; otherwise error 10 is written against the
			// bill's first row and the method stops.
			if (this.getDataValidateParams().isDeleteTemplate()) {
				DynamicObject mainOrgDy = dy.getDynamicObject(entityType.getMainOrg());
				if (permBU.contains(mainOrgDy.getLong("id"))) {
					return;
				}
				DataValidateServiceHelper.writeRowErrorLog(
						10, // 删除操作权限无效
						importLog,
						billData.getSheetName(),
						billData.getStartIndex(),
						billData.getEndIndex(),
						billData.getStartIndex()
				);
				return;
			}
			// A missing main organization value fails the check just like an id outside permBU.
			if (mainOrgValue == null || !permBU.contains(mainOrgValue.getLong("id"))) {
				String cellIndex;
				// The error cell prefers the field key the reference was parsed from,
				// $basedataFieldKey. It falls back to the metadata main organization field when
				// there is no value or the key is empty.
				if (mainOrgValue == null) {
					cellIndex = getCellIndex(entityType.getMainOrg(), entityNumber);
				} else {
					String mainOrgFieldKey = mainOrgValue.getString("$basedataFieldKey");
					if (HRStringUtils.isEmpty(mainOrgFieldKey)) {
						cellIndex = getCellIndex(entityType.getMainOrg(), entityNumber);
					} else {
						cellIndex = getCellIndex(mainOrgFieldKey, entityNumber);
					}
				}

				// The row error is written only when the organization value and its
				// $basedataFieldKey are both present.
				if (mainOrgValue != null) {
					Map<String, Map<String, DynamicObject>> tplFieldConfig = this.getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();
					String mainOrgFieldKey = mainOrgValue.getString("$basedataFieldKey");
					if (HRStringUtils.isNotEmpty(mainOrgFieldKey)){
						// The first-level part of the field key selects the template field config.
						// The format and main property names found there go to getPutWhereKey
						// together with the row data.
						String baseDataFormat = ImportUtil.getBaseDataFormat(entityNumber, MethodUtil.getLevelOneKey(mainOrgFieldKey), tplFieldConfig, this.getDataValidateParams().getImportStart().getImportContext().getExtF7Imptattrs());
						Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = this.getDataValidateParams().getImportStart().getImportContext().getEntityBdFieldMainPropName();
						Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(entityNumber).get(MethodUtil.getLevelOneKey(mainOrgFieldKey));
						DataValidateServiceHelper.writeRowErrorLog(
								7,// 无基础资料数据权限
								importLog,
								billData.getSheetName(),
								billData.getStartIndex(),
								billData.getEndIndex(),
								billData.getStartIndex(),
								cellIndex,
								getCellName(cellIndex, mainOrgFieldKey, entityNumber),
								getPutWhereKey(mainOrgValue, baseDataFormat, bdFieldMainPropName, data, this.getExtF7UniqueVal(entityNumber, MethodUtil.getLevelOneKey(mainOrgFieldKey)), this.getExtF7UniqueValFieldMap(entityNumber, MethodUtil.getLevelOneKey(mainOrgFieldKey)), this.getF7ExtFieldUseKey(entityNumber, MethodUtil.getLevelOneKey(mainOrgFieldKey))));
					}
				}
			}
		} else if (mainOrgValue != null) {
			// 全公司都可用，判断是否有管理组织权限
			checkOrgPermForHasAllPerm(importLog, baseDataContainer, billData, data, entityType);
		}
	}

	/**
	 * 判断是否有基础资料控制权限
	 *
	 * @param importLog
	 * @param billData
	 * @param baseDataContainer
	 * @param basedata
	 */
	@ExcludeFromJacocoGeneratedReport
	private void checkControlledRefBD(ImportLog importLog, ImportBillData billData,
			BaseDataContainer baseDataContainer, JSONObject basedata) {
		// Read once per reference so that every info message below is gated by the same count.
		int totalBillCount = this.getDataValidateParams().getImportStart().getImportContext().getTotalBillCount();
		// $basedataBelongEntity names the entity that holds the field and keys the configuration
		// lookups; $basedataentity names the referenced base data type and keys the permission
		// tables.
		String entityNum = basedata.getString("$basedataBelongEntity");
		// 获取基础资料实体
		String baseDataEntity = basedata.getString("$basedataentity");
		Long useOrgId = basedata.getLong("$useOrgId");
		Long bdId = basedata.getLong("id");

		// A missing use organization becomes 0, so the permission table lookup still has a key.
		if (useOrgId == null) {
			useOrgId = 0L;
			LogUtil.infoByPermit(LOGGER, totalBillCount, this.getClass().getSimpleName() +
					"_checkControlledRefBD(),useOrgId is null,basedata:{}", basedata);
		}
		// With no referenced entity type no table can be chosen, so the reference is not checked.
		if (HRStringUtils.isBlank(baseDataEntity)) {
			LogUtil.infoByPermit(LOGGER, totalBillCount, this.getClass().getSimpleName() +
					"_checkControlledRefBD(),baseDataEntity is null,basedata:{}", basedata);
			
			return;
		}
		LogUtil.infoByPermit(LOGGER, totalBillCount, this.getClass().getSimpleName() +
				"_checkControlledRefBD(),entityNumber:{},useOrgId:{},bdId:{}", baseDataEntity, useOrgId, bdId);
		// 获取控制组织+视图以及角色权限类型和数据id的集合
		Set<Long> controlledBDPermIds = baseDataContainer.getControlledBDPermTable(baseDataEntity,useOrgId);
		// 按使用组织未取到时，按当前用户获取
		if (controlledBDPermIds == null) {
			// When the lookup by use organization returns null, the same table is asked again with
			// the current user id as the second key.
			controlledBDPermIds = baseDataContainer.getControlledBDPermTable(baseDataEntity, RequestContext.get().getCurrUserId());
			LogUtil.infoByPermit(LOGGER, totalBillCount, this.getClass().getSimpleName() +
					"_checkControlledRefBD(),currUserId:{}", RequestContext.get().getCurrUserId());
		}
		// An error is raised only when a table was found, the id is not in it and the id is not 0.
		// A null table reports nothing. Example: with table {5, 9}, bdId 7 fails and bdId 0
		// passes.
		if(controlledBDPermIds != null && !controlledBDPermIds.contains(bdId) && bdId != 0L ) {
			LogUtil.infoByPermit(LOGGER, totalBillCount, this.getClass().getSimpleName() +
					"_checkControlledRefBD(),controlledBDPermIds:{}", controlledBDPermIds);
			// The cell position uses the bill's main entity id, while the format lookups use
			// entityNum. The error row comes from the reference's own $excelIndex, so entry rows
			// point at their own line rather than the bill's first row.
			String cellIndex = getCellIndex(basedata.getString("$basedataFieldKey"), billData.getMainEntityId());
			Map<String, Map<String, DynamicObject>> tplFieldConfig = this.getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();
			String fieldKey = basedata.getString("$basedataFieldKey");
			String baseDataFormat = ImportUtil.getBaseDataFormat(entityNum, MethodUtil.getLevelOneKey(fieldKey), tplFieldConfig, this.getDataValidateParams().getImportStart().getImportContext().getExtF7Imptattrs());
			Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = this.getDataValidateParams().getImportStart().getImportContext().getEntityBdFieldMainPropName();
			Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(entityNum).get(MethodUtil.getLevelOneKey(fieldKey));
			DataValidateServiceHelper.writeRowErrorLog(
						7,// 无基础资料数据权限
						importLog,
						billData.getSheetName(),
						billData.getStartIndex(),
						billData.getEndIndex(),
						basedata.getIntValue("$excelIndex"),
						cellIndex,
						getCellName(cellIndex, fieldKey, billData.getMainEntityId()),
						getPutWhereKey(basedata, baseDataFormat, bdFieldMainPropName, billData.getData().getJSONObject(entityNum), this.getExtF7UniqueVal(entityNum, MethodUtil.getLevelOneKey(fieldKey)), this.getExtF7UniqueValFieldMap(entityNum, MethodUtil.getLevelOneKey(fieldKey)),this.getF7ExtFieldUseKey( entityNum,MethodUtil.getLevelOneKey(fieldKey))));
		}
	}

	/**
	 * 当前组织是否拥有全组织权限
	 *
	 * @param baseDataContainer
	 * @param billData
	 * @param data
	 * @param entityType
	 */
	@ExcludeFromJacocoGeneratedReport
	private void checkOrgPermForHasAllPerm(ImportLog importLog, BaseDataContainer baseDataContainer,
			ImportBillData billData, JSONObject data, MainEntityType entityType) {
		// Only reached when permBU signals full access and the row names a main organization.
		int totalBillCount = this.getDataValidateParams().getImportStart().getImportContext().getTotalBillCount();
		String entityNumber = entityType.getName();
		// 业务组织
		JSONObject mainOrgValue = data.getJSONObject(entityType.getMainOrg());
		if (mainOrgValue != null) {
			Long orgid = mainOrgValue.getLong("id");
			// Without an organization id there is nothing to ask OrgService, so the row passes.
			if (orgid == null) {
				return;
			}
			// The permission function id comes from the entity number and keys the cache below.
			String permOrgFuncId = PermCommonUtil.getPermOrgFuncId(entityNumber);
			// The container keeps, per function id, a concurrent map from organization id to the
			// answer. computeIfAbsent creates that map once, and later rows and bills share it.
			Map<Object, Boolean> map = (Map) baseDataContainer.getMainOrgPerm().computeIfAbsent(permOrgFuncId,
					val -> Maps.newConcurrentMap());
			Boolean ret = map.get(orgid);
			if (ret == null) {
				// The answer is stored at once. Example: 100 rows naming organization 42 under one
				// function id cause a single checkOrgFunction call.
				ret = service.checkOrgFunction(orgid, permOrgFuncId);
				map.put(orgid, ret);
				LogUtil.infoByPermit(LOGGER, totalBillCount, this.getClass().getSimpleName() +
						"_checkOrgPermForHasAllPerm(),orgid:{},ret:{}", orgid, ret);
			}
			// Only a false answer produces error 7; true returns without writing anything.
			if (ret == false) {
				String mainOrgFieldKey = mainOrgValue.getString("$basedataFieldKey");
				String cellIndex;
				// A blank field key falls back to the metadata main organization field to locate
				// the cell.
				if (HRStringUtils.isBlank(mainOrgFieldKey)) {
					cellIndex = getCellIndex(entityType.getMainOrg(), entityNumber);
				} else {
					cellIndex = getCellIndex(mainOrgFieldKey, entityNumber);
				}
				Map<String, Map<String, DynamicObject>> tplFieldConfig = this.getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();
				String baseDataFormat = ImportUtil.getBaseDataFormat(entityNumber, MethodUtil.getLevelOneKey(mainOrgFieldKey), tplFieldConfig, this.getDataValidateParams().getImportStart().getImportContext().getExtF7Imptattrs());
				Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = this.getDataValidateParams().getImportStart().getImportContext().getEntityBdFieldMainPropName();
				Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(entityNumber).get(MethodUtil.getLevelOneKey(mainOrgFieldKey));
				DataValidateServiceHelper.writeRowErrorLog(
						7, // 无基础数据数据权限
						importLog,
						billData.getSheetName(),
						billData.getStartIndex(),
						billData.getEndIndex(),
						billData.getStartIndex(),
						cellIndex,
						getCellName(cellIndex, mainOrgFieldKey, entityNumber),
						getPutWhereKey(mainOrgValue,baseDataFormat, bdFieldMainPropName, billData.getData().getJSONObject(entityNumber), this.getExtF7UniqueVal(entityNumber, MethodUtil.getLevelOneKey(mainOrgFieldKey)), this.getExtF7UniqueValFieldMap(entityNumber, MethodUtil.getLevelOneKey(mainOrgFieldKey)), this.getF7ExtFieldUseKey(entityNumber, MethodUtil.getLevelOneKey(mainOrgFieldKey))));
			}
		}
	}

}

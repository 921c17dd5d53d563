/*
 * Data permissions applied by imports and template downloads. This app runs without a permission
 * service of its own, so every check grants: the user may use all business units (-2L stands for
 * "all"), no data rule or field control rule applies, base data is usable by every organization,
 * and an F7 lookup adds only the filter on enabled records. The app of an entity's permissions is
 * the caller's app, or the entity's own app when none is given.
 */
package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class PermissionUtil {

    /** Business unit id meaning "all business units". */
    public static final Long ALL_BU = -2L;

    private PermissionUtil() {
    }

    /** The app whose permissions apply to the entity: appId, else the entity's own app. */
    public static String getPermAppIdPkid(String appId, String entityNumber, boolean isMainEntity) {
        if (appId != null && !appId.trim().isEmpty()) {
            return appId;
        }
        return MetadataServiceHelper.getDataEntityType(entityNumber).getAppId();
    }

    /** Business units the user may import the entity for: all. */
    public static List<Long> getPermMainBU(String mainOrgField, String appId, String entityNumber, String formId) {
        return new ArrayList<>(Collections.singletonList(ALL_BU));
    }

    /** Organizations the user may use for the entity: all. */
    public static HasPermOrgResult getEntityHasPermOrg(String entityNumber, String appId) {
        return new HasPermOrgResult();
    }

    /** The data rule script of the permission item: none, written as the always-true rule "1=1". */
    public static BOSExpression getDataRuleScript(String permItemId, String entityNumber, String appId) {
        return new BOSExpression("1=1");
    }

    /** Fields the user may not edit: none (null). */
    public static Set<String> getFieldControlRules(String appId, String entityNumber) {
        return null;
    }

    /** The data rule on the base data of a field: none. */
    public static QFilter getDataRuleForBdProp(String entityNumber, String appId, String field, String permItemId) {
        return null;
    }

    /** Configured filter of a referenced bill field: none. */
    public static QFilter getF7BdCondQFilter(Object entityNumber, IDataEntityProperty prop) {
        return null;
    }

    /**
     * Default filters of an F7 lookup during import, as a mutable list: enabled records only
     * (enable = '1') when disabled data is not allowed and the base entity has an enable field.
     */
    public static List<QFilter> getDefaultQFilterForImpt(String entityNumber, IDataEntityProperty prop,
        String baseEntity, boolean allowDisableData) {
        List<QFilter> filters = new ArrayList<>();
        if (!allowDisableData && MetadataServiceHelper.getDataEntityType(baseEntity).getProperty("enable") != null) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        return filters;
    }

    /**
     * Filters of an F7 value list in a template: the default import filters, remembered per
     * entity, base entity and field in the build's cache.
     */
    public static QFilter[] getF7QfilterForTplDownload(String entityNumber, String baseEntity, IDataEntityProperty prop,
        String appId, HasPermOrgResult permOrgs, Map<String, List<QFilter>> cache, String logKey,
        StringBuilder performance) {
        String key = entityNumber + "|" + baseEntity + "|" + prop.getName();
        List<QFilter> filters = cache.computeIfAbsent(key,
            k -> getDefaultQFilterForImpt(entityNumber, prop, baseEntity, false));
        return filters.toArray(new QFilter[0]);
    }

    /** Base data usable by the organization: all records. */
    public static QFilter getBaseDataQFilter(String baseEntity, Long orgId) {
        return new QFilter("id", "is not null", (Object) null);
    }

    /** Base data usable by any of the organizations: all records. */
    public static QFilter getBaseDataQFilter(String baseEntity, List<Long> orgIds, boolean includeShared) {
        return new QFilter("id", "is not null", (Object) null);
    }
}

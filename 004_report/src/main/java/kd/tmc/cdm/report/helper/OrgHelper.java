/*
 * Finds organization records ("bos_org") for treasury reports and turns them into objects or id
 * lists. getAuthorizedOrg asks the permission service which organizations the user may use under
 * the "cas" app, loads the enabled ones carrying a given function flag, and the bank and
 * accounting wrappers, getAuthorizedBankOrgId and getCurrentPermOrg build on it. getQueryOrgIds
 * reads report filter items to pick the organizations a report covers, and falls back to
 * authorized organizations when none are selected. All members are static and share no mutable
 * state.
 */
package kd.tmc.cdm.report.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.SystemStatusCtrolHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class OrgHelper {
	
	/**
	 * Function-flag field names on "bos_org"; getAuthorizedOrg uses them as the boolean field in
	 * its QFilter, so they must match real field names.
	 */
	public static final String ORGTYPE_ACCOUNTING = "fisaccounting";		//核算组织
    public static final String ORGTYPE_SETTLEMENT = "fissettlement";		//结算组织
    public static final String ORGTYPE_BANKROLL = "fisbankroll";			//出纳组织
    public static final String ORGTYPE_SALE = "fissale";					//销售组织
    public static final String NO_LEGAL_PERSON = "3";						//非法人组织
	
    /**
     * Organization view id passed when subordinates are added in the non-view query way of
     * getQueryOrgIds.
     */
    private static final Long DEFAULTORGVIEWID = 8L;
	
	/**
	 * 获取系统本位币
	 * @return
	 */
	public static  DynamicObject getBaseCurrency(long orgId) {
		// A KDBizException from the currency lookup is swallowed, so callers get null and must
		// handle that when no standard currency resolves for the org.
		try {
			return SystemStatusCtrolHelper.getStandardCurrency(orgId);
			
		} catch (KDBizException e) {
			return null;
		}
	}
	
	
	public static DynamicObject getSuperiorBankOrg(String attributes, long orgId) {
        // Only the first superior id is used; a null or empty list yields null, and the loaded
        // object holds just id and orgpattern.
        List<Long> superiorOrgs = OrgUnitServiceHelper.getSuperiorOrgs(attributes, orgId);
        if (superiorOrgs == null || superiorOrgs.size() < 1) {
            return null;
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org", "id, orgpattern", new QFilter[] { new QFilter("id", "in", superiorOrgs.get(0)) });
        return org;
    }

    /**
     * 获取出纳组织
     * @param userID
     * @param entityID
     * @param permissionItem
     * @return
     */
    public static DynamicObjectCollection getAuthorizedBankOrg(Long userID, String entityID, String permissionItem){
		return getAuthorizedOrg(userID,entityID,permissionItem,ORGTYPE_BANKROLL);
	}
    
    /**
     * 获取核算单位
     * @param userID
     * @param entityID
     * @param permissionItem
     * @return
     */
    public static DynamicObjectCollection getAuthorizedAcctOrg(Long userID, String entityID, String permissionItem){
		return getAuthorizedOrg(userID,entityID,permissionItem,ORGTYPE_ACCOUNTING);
	}

    /**
     * 获取授权组织
     * @param userID
     * @param entityID
     * @param permissionItem
     * @param funType
     * @return
     */
	private static DynamicObjectCollection getAuthorizedOrg(Long userID, String entityID, String permissionItem,String funType) {
		// The app id is always resolved from "cas", whatever entity is passed; only enabled
		// organizations whose funType flag is true are kept.
		String appId = AppMetadataCache.getAppInfo("cas").getId();
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userID, appId, entityID, permissionItem);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE );
        QFilter functionFilter = new QFilter(funType, "=", Boolean.TRUE);
        Map<Object, DynamicObject> orgs = new HashMap<>();
        // With all-organization permission no id filter is applied; otherwise the permitted id
        // list restricts the cached load.
        if (allPermOrgs.hasAllOrgPerm()) {
            orgs = BusinessDataServiceHelper.loadFromCache("bos_org", new QFilter[] { enableFilter, functionFilter });
        } else {
            List<Long> orgIdList = allPermOrgs.getHasPermOrgs();
            QFilter pkFilter = new QFilter("id", "in", orgIdList);
            orgs = BusinessDataServiceHelper.loadFromCache("bos_org", new QFilter[] { enableFilter, functionFilter, pkFilter });
        }
        DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");
        // Cached results are copied into a new bos_org-typed collection in the map's value
        // iteration order, so callers should not rely on a particular order.
        DynamicObjectCollection orgColl = new DynamicObjectCollection(orgType, null);
        for (DynamicObject org : orgs.values()) {
            orgColl.add(org);
        }
        return orgColl;
    }

    /**
     * 获取授权组织ID
     * @param userID
     * @param entityID
     * @param permissionItem
     * @return
     */
    public static List<Long> getAuthorizedBankOrgId(Long userID, String entityID, String permissionItem){
        DynamicObjectCollection orgColl = getAuthorizedBankOrg(userID, entityID, permissionItem);
        return getIdList(orgColl);
    }

    /**
     * Each element must expose an "id" field; an empty collection gives an empty list.
     */
    public static List<Long> getIdList(DynamicObjectCollection orgList){
        List<Long> idList = new ArrayList<>();
        for (DynamicObject org : orgList) {
            idList.add(org.getLong("id"));
        }
        return idList;
    }

    public static List<Long> getMulDOIdList(DynamicObjectCollection orgList){
        List<Long> idList = new ArrayList<>(10);
        for (DynamicObject org : orgList) {
            // Rows of a multi-select base-data entry hold the referenced record under
            // "fbasedataid", so the id is read from that record, not from the row.
            idList.add(org.getDynamicObject("fbasedataid").getLong("id"));
        }
        return idList;
    }

    public static DynamicObject getOrgById (long id){
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache(new Object[] { id }, "bos_org");
        // The map is keyed by the boxed id, so a missing or uncached organization yields null.
        return  (DynamicObject) orgMap.get(id);
    }

    public static DynamicObject getOrgByNumber(String number) {
        // Only enabled organizations match; if several share the number the first row wins, and
        // the plain query row carries just id, number, name and fisasset.
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE );
        QFilter numFilter = new QFilter("number", "=", number);
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,number,name,fisasset", new QFilter[] { enableFilter, numFilter });
        if(null != orgs && orgs.size() > 0) {
            return orgs.get(0);
        }
        return null;
    }

    /**
     * 获取当前权限组织，或有权限的第一个组织
     * @param permissionEntity 所在实体
     * @param permissionItem 所属权限点
     * @return bos_org
     * @throws KDBizException 异常
     */
    public static DynamicObject getCurrentPermOrg(String permissionEntity, String permissionItem) throws KDBizException {
        Long userPK = Long.valueOf(RequestContext.get().getUserId());
        Long orgId = RequestContext.get().getOrgId();
        // The current request organization is preferred only when the user holds the permission
        // there and it is a bankroll organization; otherwise the first authorized bank
        // organization is returned, and with none a localized exception is thrown.
        if (hasPermission("cas",userPK,orgId,permissionEntity, permissionItem)) {
            DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");
            DynamicObject currentOrg = BusinessDataServiceHelper.loadSingleFromCache(orgId, orgType);
            if(currentOrg.getBoolean("fisbankroll")){
                return currentOrg;
            }
        }
        DynamicObjectCollection orgList = OrgHelper.getAuthorizedBankOrg(userPK, permissionEntity, permissionItem);
        if (orgList.size() > 0) {
            return (DynamicObject) orgList.get(0);
        }
        throw new KDBizException(ResManager.loadKDString("您没有有权限的组织！", "OrgHelper_0", "tmc-bei-common", new Object[0]));
    }

    /**
     * 检查权限项
     * @param appId 应用id
     * @param userId 用户id
     * @param orgId 组织id
     * @param entityId 实体id
     * @param permissionItemId 权限项id
     * @return true-有权限
     */
    public static boolean hasPermission(String appId,long userId,long orgId, String entityId, String permissionItemId) {
        // When no app id is given it is taken from the entity's metadata, then mapped through the
        // app cache to the id the permission check expects.
        if (StringUtils.isEmpty(appId) && StringUtils.isNotEmpty(entityId)) {
            appId = EntityMetadataCache.getDataEntityType(entityId).getAppId();
        }
        appId = AppMetadataCache.getAppInfo(appId).getId();
        int res = PermissionServiceHelper.checkFunctionPermission(appId, userId, orgId, entityId, permissionItemId);
        // Only a result of exactly 1 counts as permitted.
        return res == 1;
    }

    public static List<Long> getQueryOrgIds(ReportQueryParam queryParam) {
        // Uses the standard filter keys "filter_org" and "filter_orgview".
        return getQueryOrgIds(queryParam, "filter_org", "filter_orgview");
    }

    public static List<Long> getQueryOrgIds(ReportQueryParam queryParam, String orgField, String orgViewField) {
        // Starts as an empty list, so the org-view way with no view selected returns empty rather
        // than null.
        List<Long> orgIds = new ArrayList<>(10);
        Long userId = RequestContext.get().getCurrUserId();
        String formId = (String) queryParam.getCustomParam().get("formid");
        String appId = (String) queryParam.getCustomParam().get("appid");
        String queryWay = (String) queryParam.getFilter().getFilterItem("filter_queryway").getValue();
        // In the org-view way, selected organizations are expanded to all their subordinates
        // within the chosen view; with none selected, the authorized organizations in that view
        // plus their subordinates are used.
        if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay)) {
            DynamicObject orgView = (DynamicObject) queryParam.getFilter().getFilterItem(orgViewField).getValue();
            if (EmptyUtil.isNoEmpty(orgView)) {
                orgIds = (List<Long>) queryParam.getFilter().getFilterItem(orgField).getValue();
                if (EmptyUtil.isEmpty(orgIds)) {
                    orgIds = TmcOrgDataHelper.getAuthorizedAndSubordinateOrgByView(orgView.getLong("id"), userId, appId, formId, "47150e89000000ac", true, true);
                } else {
                    orgIds = TmcOrgDataHelper.getAllSubordinateOrgs(orgView.getLong("id"), orgIds, true, true);
                }
            }
        } else {
            // In the other way, an empty selection falls back to the user's authorized bank
            // organization ids for the form's permission item.
            orgIds = (List<Long>) queryParam.getFilter().getFilterItem(orgField).getValue();
            if (EmptyUtil.isEmpty(orgIds)) {
                orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, formId, "47150e89000000ac");
            }
            // containProp is checked first because the report may not define
            // "filter_isincludelower"; only when it exists and is true are subordinates added
            // under DEFAULTORGVIEWID.
            if (queryParam.getFilter().containProp("filter_isincludelower") && (boolean) queryParam.getFilter().getFilterItem("filter_isincludelower").getValue()){
                orgIds = TmcOrgDataHelper.getAllSubordinateOrgsForCache(DEFAULTORGVIEWID, orgIds, true);
            }
        }
        return orgIds;
    }

}

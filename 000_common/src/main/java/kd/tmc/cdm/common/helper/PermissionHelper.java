/*
 * Checks a function permission for the logged-in user by finding the cdm app id and asking
 * PermissionServiceHelper.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 功能权限校验
 */
public class PermissionHelper {

    /**
     * 当前用户在组织下是否有实体的该项功能权限
     *
     * @param orgId      组织
     * @param entity     实体标识
     * @param permItemId 权限项
     */
    public static boolean checkCurrentUserPermission(Long orgId, String entity, String permItemId) {
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        // Only a result of exactly 1 is treated as granted.
        return PermissionServiceHelper.checkFunctionPermission(appId, RequestContext.get().getCurrUserId(), orgId, entity, permItemId) == 1;
    }
}

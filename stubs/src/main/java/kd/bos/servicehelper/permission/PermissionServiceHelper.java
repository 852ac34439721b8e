// Stand-in for the platform's kd.bos.servicehelper.permission.PermissionServiceHelper: a user's permissions are
// the rows of perm_userorg in the store ({user, org}): a user with such rows works in those organizations only,
// a user without any works in all of them.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.permission.api.HasPermOrgResult;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        boolean limited = false;
        for (DynamicObject row : Store.all("perm_userorg")) {
            if (Values.same(row.get("user"), userId)) {
                limited = true;
                orgs.add(Values.decimal(Values.key(row.get("org"))).longValue());
            }
        }
        return new HasPermOrgResult(!limited, orgs);
    }

    /** 1 when the user may use the function in the organization, 0 otherwise. */
    public static int checkFunctionPermission(String appId, long userId, long orgId, String entityNum, String permItemId) {
        HasPermOrgResult result = getAllPermOrgs(userId, appId, entityNum, permItemId);
        return result.hasAllOrgPerm() || result.getHasPermOrgs().contains(orgId) ? 1 : 0;
    }
}

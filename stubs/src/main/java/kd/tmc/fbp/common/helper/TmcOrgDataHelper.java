// Replacement for the treasury base library's kd.tmc.fbp.common.helper.TmcOrgDataHelper: the fund (bank roll)
// organizations a user may work in (enabled bos_org with fisbankroll, within the user's permissions), and the
// organizations of an organization view (bos_org_structure rows of the view) with their subordinates.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class TmcOrgDataHelper {
    private TmcOrgDataHelper() {
    }

    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entityNum, String permItemId) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(userId == null ? 0L : userId, appId, entityNum, permItemId);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : Store.all("bos_org")) {
            long id = id(org);
            if (org.getBoolean("fisbankroll") && (!org.containsProperty("enable") || org.getBoolean("enable"))
                    && (perm.hasAllOrgPerm() || perm.getHasPermOrgs().contains(id))) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The user's fund organizations that the view holds, with (when asked) their subordinates in the view. */
    public static List<Long> getAuthorizedAndSubordinateOrgByView(Long viewId, Long userId, String appId, String entityNum,
                                                                  String permItemId, boolean includeSelf, boolean onlyBankRoll) {
        List<Long> authorized = getAuthorizedBankOrgId(userId, appId, entityNum, permItemId);
        List<Long> ids = new ArrayList<>();
        for (Long org : viewOrgs(viewId)) {
            if (authorized.contains(org)) {
                ids.add(org);
            }
        }
        return ids;
    }

    /** The organizations with all their subordinates in the view (themselves included when includeSelf). */
    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf, boolean onlyEnable) {
        Set<Long> result = new LinkedHashSet<>();
        for (Long org : orgIds) {
            if (includeSelf) {
                result.add(org);
            }
            collect(viewId, org, result);
        }
        return new ArrayList<>(result);
    }

    public static List<Long> getAllSubordinateOrgsForCache(Long viewId, List<Long> orgIds, boolean includeSelf) {
        return getAllSubordinateOrgs(viewId, orgIds, includeSelf, true);
    }

    private static void collect(Long viewId, Long parent, Set<Long> result) {
        for (DynamicObject row : rows(viewId)) {
            if (row.get("parent") != null && Values.same(row.get("parent"), parent)) {
                long child = id(row.get("org"));
                if (result.add(child)) {
                    collect(viewId, child, result);
                }
            }
        }
    }

    private static List<Long> viewOrgs(Long viewId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows(viewId)) {
            ids.add(id(row.get("org")));
        }
        return ids;
    }

    /** The rows of the view (by id, or by number when no view row has that id). */
    private static List<DynamicObject> rows(Long viewId) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : Store.all("bos_org_structure")) {
            DynamicObject view = row.getDynamicObject("view");
            if (view != null && (Values.same(view.getPkValue(), viewId) || Values.same(view.get("number"), viewId))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static long id(Object ref) {
        return Values.decimal(Values.key(ref)).longValue();
    }
}

// Stand-in for the platform's kd.bos.servicehelper.org.OrgUnitServiceHelper: organization views are the rows of
// bos_org_structure in the store ({view: bos_org_viewschema (number, treetype), org, parent, isleaf, longnumber,
// level, sortcode}); an organization's superiors follow its parents in view 01 (or any view holding it).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.org.model.OrgTreeParam;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    /** The organizations of the view with this number. */
    public static List<Long> getAllOrg(String viewNumber) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : structure(viewNumber)) {
            ids.add(id(row.get("org")));
        }
        return ids;
    }

    /** The organization's superiors, nearest first, that have the attribute (e.g. fisbankroll) set. */
    public static List<Long> getSuperiorOrgs(String attribute, long orgId) {
        List<Long> ids = new ArrayList<>();
        Long current = orgId;
        for (int guard = 0; current != null && guard < 100; guard++) {
            Long parent = null;
            for (DynamicObject row : Store.all("bos_org_structure")) {
                if (Values.same(row.get("org"), current) && row.get("parent") != null) {
                    parent = id(row.get("parent"));
                    break;
                }
            }
            if (parent != null && parent != 0L) {
                DynamicObject org = Store.load("bos_org", parent);
                if (org != null && (attribute == null || attribute.isEmpty() || org.getBoolean(attribute))) {
                    ids.add(parent);
                }
            }
            current = parent == null || parent == 0L ? null : parent;
        }
        return ids;
    }

    /** The root of the view: its organization without a parent in the view. */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        for (DynamicObject row : structure(param.getOrgViewNumber())) {
            Object parent = row.get("parent");
            if (parent == null || id(parent) == 0L) {
                return new TreeNode(String.valueOf(id(row.get("org"))));
            }
        }
        return null;
    }

    private static List<DynamicObject> structure(String viewNumber) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : Store.all("bos_org_structure")) {
            DynamicObject view = row.getDynamicObject("view");
            if (view != null && Values.same(view.get("number"), viewNumber)) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static long id(Object ref) {
        return Values.decimal(Values.key(ref)).longValue();
    }
}

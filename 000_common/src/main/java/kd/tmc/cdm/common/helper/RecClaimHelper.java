/*
 * Writes one msg_message record per bill in the map and saves each one on its own. The bill id
 * becomes the source id and the type becomes the tag. The participant and text lists are flattened
 * into strings, with defaults when a list is absent.
 */
package kd.tmc.cdm.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 收款认领通知的消息：发给参与认领的用户、用户组、组织、角色，记入消息中心（msg_message）
 */
public class RecClaimHelper {

    /**
     * 发送认领通知或取消认领通知的消息
     *
     * @param claimTypeMap 单据id与参与人（userids、usergroupids、orgids、roleids）及消息标题、内容（title、content）
     * @param type         notice：通知认领；cancel：取消通知认领
     */
    public static void sendClaimNoticeMessage(Map<Object, Map<String, List<Object>>> claimTypeMap, String type) {
        for (Map.Entry<Object, Map<String, List<Object>>> claim : claimTypeMap.entrySet()) {
            Map<String, List<Object>> value = claim.getValue();
            DynamicObject message = BusinessDataServiceHelper.newDynamicObject("msg_message");
            message.set("tag", type);
            message.set("sourceid", String.valueOf(claim.getKey()));
            // The first title in the list wins. Without one, the default depends on type: cancel
            // gets the cancelled-notice title, and any other value gets the awaiting-claim title.
            message.set("title", first(value.get("title"), "cancel".equals(type)
                    ? ResManager.loadKDString("收款已取消通知认领", "RecClaimHelper_0", "tmc-cdm-common")
                    : ResManager.loadKDString("收款待认领", "RecClaimHelper_1", "tmc-cdm-common")));
            message.set("content", first(value.get("content"), ""));
            // Lists are stored in their toString form, for example [1, 2]; a missing list stores
            // an empty string.
            message.set("userids", text(value.get("userids")));
            message.set("usergroupids", text(value.get("usergroupids")));
            message.set("orgids", text(value.get("orgids")));
            message.set("roleids", text(value.get("roleids")));
            SaveServiceHelper.save(new DynamicObject[]{message});
        }
    }

    private static String first(List<Object> values, String otherwise) {
        // An empty list or a null first element also falls back to the default.
        return values == null || values.isEmpty() || values.get(0) == null ? otherwise : values.get(0).toString();
    }

    private static String text(List<Object> values) {
        return values == null ? "" : values.toString();
    }
}

/*
 * Wraps the platform's bill conversion (BOTP) services. Table ids come from conversion metadata by
 * entity key. getLinkedBill reads botp_billtracker rows for a bill and turns each row into a BFRow
 * of table-id/bill-id pairs. pushByRule runs a single-bill push by rule and returns unsaved target
 * objects. saveRelation writes any missing tracker rows so that links made outside a push are
 * recorded.
 */
package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据转换（BOTP）通用方法：表定义、关联关系（botp_billtracker）、按规则下推
 */
public class BotpHelper {

    private static final Log logger = LogFactory.getLog(BotpHelper.class);

    /**
     * Entity holding one row per source-bill/target-bill link.
     */
    private static final String TRACKER = "botp_billtracker";

    /**
     * 单据主表在BOTP中的表id
     *
     * @param entityKey 单据标识
     */
    public static Long getTableIdByEntityKey(String entityKey) {
        // Passes the entity key as both arguments of the table-definition load to get the bill's
        // main table.
        return ConvertMetaServiceHelper.loadTableDefine(entityKey, entityKey).getTableId();
    }

    /**
     * 与单据关联的单据
     *
     * @param billId   单据id
     * @param isTarget true：单据作为下游（目标单），返回其上游单据；false：单据作为上游，返回其下游单据
     */
    public static List<BFRow> getLinkedBill(Long billId, boolean isTarget) {
        List<BFRow> rows = new ArrayList<>();
        // A null or zero id returns an empty list without querying.
        if (billId == null || billId == 0L) {
            return rows;
        }
        // With isTarget true, rows are matched where the bill is the target (tbillid), which
        // yields its upstream bills. With false, rows are matched on sbillid.
        String idField = isTarget ? "tbillid" : "sbillid";
        for (DynamicObject link : QueryServiceHelper.query(TRACKER, "sentity,sbillid,tentity,tbillid",
                new QFilter[]{new QFilter(idField, "=", billId)})) {
            // Every row triggers two table-definition loads, one for each side.
            BFRowId source = new BFRowId(getTableIdByEntityKey(link.getString("sentity")), link.getLong("sbillid"));
            BFRowId target = new BFRowId(getTableIdByEntityKey(link.getString("tentity")), link.getLong("tbillid"));
            // The pair is swapped according to the direction, so the first argument is always the
            // linked bill and the second is always the queried bill.
            rows.add(isTarget ? new BFRow(source, target) : new BFRow(target, source));
        }
        return rows;
    }

    /**
     * 按转换规则下推生成目标单（未保存）
     *
     * @param bill         源单
     * @param targetEntity 目标单标识
     * @param ruleId       转换规则id
     * @return 生成的目标单，下推失败时为空数组
     */
    public static DynamicObject[] pushByRule(DynamicObject bill, String targetEntity, String ruleId) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(bill.getDataEntityType().getName());
        pushArgs.setTargetEntityNumber(targetEntity);
        pushArgs.setRuleId(ruleId);
        // Pushes exactly one selected row, the given bill, by primary key.
        pushArgs.setSelectedRows(Collections.singletonList(new ListSelectedRow(bill.getPkValue())));
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        // A failed push is logged with its rule id and message and returns an empty array rather
        // than throwing, so callers must check the length.
        if (!result.isSuccess()) {
            logger.info("pushByRule " + ruleId + " failed: " + result.getMessage());
            return new DynamicObject[0];
        }
        // Targets come back typed by the target entity's metadata and unsaved; saving is left to
        // the caller.
        return result.loadTargetDataObjects(EntityMetadataCache.getDataEntityType(targetEntity));
    }

    /**
     * 建立关联关系（源单到每张目标单），已存在的关联不重复建立
     *
     * @param route        关联关系所在的数据库路由
     * @param sourceEntity 源单标识
     * @param sourceBillId 源单id
     * @param targetEntity 目标单标识
     * @param targetBillIds 目标单id
     */
    public static void saveRelation(DBRoute route, String sourceEntity, Long sourceBillId, String targetEntity, List<Long> targetBillIds) {
        logger.info("saveRelation on route " + route + ": " + sourceEntity + " " + sourceBillId + " -> " + targetEntity + " " + targetBillIds);
        // The route appears only in the log line; the write itself goes through the route-less
        // overload.
        saveRelation(sourceEntity, sourceBillId, targetEntity, targetBillIds);
    }

    /**
     * Each target id costs one exists query on the full four-field key. All rows not yet present
     * are then saved in a single call. An empty target list saves nothing.
     */
    public static void saveRelation(String sourceEntity, Long sourceBillId, String targetEntity, List<Long> targetBillIds) {
        List<DynamicObject> links = new ArrayList<>();
        for (Long targetBillId : targetBillIds) {
            boolean exists = QueryServiceHelper.exists(TRACKER, new QFilter[]{new QFilter("sentity", "=", sourceEntity),
                new QFilter("sbillid", "=", sourceBillId), new QFilter("tentity", "=", targetEntity), new QFilter("tbillid", "=", targetBillId)});
            if (!exists) {
                DynamicObject link = BusinessDataServiceHelper.newDynamicObject(TRACKER);
                link.set("sentity", sourceEntity);
                link.set("sbillid", sourceBillId);
                link.set("tentity", targetEntity);
                link.set("tbillid", targetBillId);
                links.add(link);
            }
        }
        // Skips the save when every pair is already linked.
        if (!links.isEmpty()) {
            SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
        }
    }
}

/*
 * Builds bill numbers of the form SHORTNAME-yyyyMMdd-NNNN. Each number continues after the highest
 * all-digit tail among stored bills with today's prefix and among numbers already handed out. The
 * static map and the synchronized method keep two calls in one process from getting the same
 * number.
 */
package kd.tmc.cdm.common.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据编号规则
 */
public class CodeRuleHelper {

    /** 已发出的最大流水号（按前缀），同一批生成、尚未保存的单据不重号 */
    private static final Map<String, Long> GIVEN = new HashMap<>();

    /**
     * 生成单据编号：实体简称-日期-流水号，流水号接着当天已有的和已发出的最大编号
     *
     * @param entityName 实体标识
     * @param bill       单据
     * @param orgId      组织（编号不分组织时为空）
     * @param ruleId     编码规则（为空时用默认规则）
     */
    public static synchronized String generateNumber(String entityName, DynamicObject bill, String orgId, String ruleId) {
        // Takes the text after the first underscore and upper-cases it. With no underscore,
        // indexOf gives -1, so the whole name is used.
        String shortName = entityName.substring(entityName.indexOf('_') + 1).toUpperCase();
        String prefix = shortName + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-";
        long max = GIVEN.getOrDefault(prefix, 0L);
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, "id,billno",
                new QFilter[]{new QFilter("billno", "like", prefix + "%")});
        for (DynamicObject existing : bills) {
            String tail = existing.getString("billno").substring(prefix.length());
            if (tail.matches("\\d+")) {
                max = Math.max(max, Long.parseLong(tail));
            }
        }
        GIVEN.put(prefix, max + 1);
        // Example: stored tails 0007 and 12a give max 7, because 12a is skipped. So 0008 is
        // returned, and 8 is recorded for the prefix.
        return prefix + String.format("%04d", max + 1);
    }
}

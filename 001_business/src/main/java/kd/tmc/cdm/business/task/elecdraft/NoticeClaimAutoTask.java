/*
 * Scheduled job that pushes audited, bank-sourced sign-deal bills awaiting receipt to the claim
 * center. execute loads the matching ids, reloads the full records and hands them to noticeClaim.
 * noticeClaim splits the bills by whether a sign notice bill is already linked. For each unlinked
 * bill it looks up the receipt/payment rule, stores rule data in a shared static app cache under
 * keys built from the bill id, and runs pushclaimcenterbill without throwing. Failures and
 * already-notified bills are only gathered into a message that is written to the log.
 */
package kd.tmc.cdm.business.task.elecdraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.MessageTypes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.helper.ElectRecClaimRuleHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcAppCache;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * @description：电票自动通知认领
 */
public class NoticeClaimAutoTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(NoticeClaimAutoTask.class);

    /*缓存通知认领单ID*/
    private static IAppCache cache = TmcAppCache.get("cas", "intelrec", "claim");

    private static final List<String> WAIT_SING = Arrays.asList(EleDraftBillStatusEnum.ACCEPTANCE.getValue(), EleDraftBillStatusEnum.INVOICE.getValue(),
            EleDraftBillStatusEnum.RECITE.getValue(), EleDraftBillStatusEnum.PLEDGE.getValue(), EleDraftBillStatusEnum.RELEASEPLEDGE.getValue(), EleDraftBillStatusEnum.PAYMENT.getValue());

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("电票自动通知签收任务开始");
        List<QFilter> qFilterList = new ArrayList<>(4);
        qFilterList.add(new QFilter("ticketstatus", QCP.in, WAIT_SING));
        qFilterList.add(new QFilter("datasource", QCP.equals, "bank"));
        qFilterList.add(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue()));
        DynamicObject[] signBills = BusinessDataServiceHelper.load("cdm_electronic_sign_deal", "id", qFilterList.toArray(new QFilter[0]));
        logger.info("电票自动通知签收任务执行数据signBills.length={}", signBills.length);
        if (signBills.length > 0) {
            Object[] pkValues = Arrays
                    .stream(signBills)
                    .map(DynamicObject::getPkValue)
                    .toArray();
            logger.info("电票自动通知签收任务执行id={}", Arrays.toString(pkValues));
            // The first load fetched only ids. This second load brings full records, so
            // noticeClaim can read signnoticebill and billno.
            signBills = BusinessDataServiceHelper.load(pkValues, EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));

            noticeClaim(signBills);
            logger.info("电票自动通知签收任务结束");
        }
    }

    /**
     * A single bill's failure never throws here. Each problem adds one line to
     * recPayRuleFailMessage, and for unlinked bills also adds one to failedCount, so the remaining
     * bills are still processed.
     */
    private void noticeClaim(DynamicObject[] electRecBills) {
        // 存储已被通知收款认领的收票据dy
        List<DynamicObject> notifiedList = new ArrayList<DynamicObject>(10);
        // 存储未被通知收款认领的收票据dy
        List<DynamicObject> unNotifiedList = new ArrayList<DynamicObject>(10);
        for (DynamicObject electRecBill : electRecBills) {
            String signnoticebill = electRecBill.getString("signnoticebill");
            // A bill with any signnoticebill value counts as already notified and is not pushed
            // again.
            if (StringUtils.isEmpty(signnoticebill)) {
                unNotifiedList.add(electRecBill);
            } else {
                notifiedList.add(electRecBill);
            }
        }
        StringBuilder recPayRuleFailMessage = new StringBuilder();
        int failedCount = 0;
        // 根据收付规则获取资金组织
        for (DynamicObject unNotified : unNotifiedList) {

            // A null result means no rule matched; the bill counts as failed and no operation runs
            // for it.
            DynamicObject ruleResult = ElectRecClaimRuleHelper.getClaimInfoByRecPayRule(unNotified.getLong("id"), "recticket", "claim");
            // 未配置收付规则
            if (ruleResult == null) {
                failedCount++;
                recPayRuleFailMessage.append(String.format(ResManager.loadKDString("%s：未找到对应资金组织的收付入账规则，请配置后重试。\r\n", "NoticeClaimAutoTask_0", "tmc-cdm-business", new Object[0]), unNotified.get("billno")));
            } else {
                // Both cache entries are written only when the rule's e_handlescheme is ticket.
                // The tag goes under the bare id, and the rule name goes under the id followed by
                // rulesname. Each entry is written only when its value is non-empty.
                String tag = ruleResult.get("e_savenotifi_TAG") == null ? "" : ruleResult.getString("e_savenotifi_TAG");
                if ("ticket".equals(ruleResult.get("e_handlescheme")) && !StringUtils.isEmpty(tag)) {
                    String idStr = unNotified.getPkValue().toString();
                    cache.put(idStr, tag);
                }
                if ("ticket".equals(ruleResult.get("e_handlescheme")) && !StringUtils.isEmpty(ruleResult.getString("e_rulesname"))) {
                    // notice 自定义接口所需字段
                    cache.put(unNotified.getPkValue().toString() + "rulesname", ruleResult.get("e_rulesname"));
                }
                // notice
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                // execOperateWithoutThrow returns a failed result instead of throwing, so a failed
                // push only adds a message and the loop moves on to the next bill.
                OperationResult operationResult = TmcOperateServiceHelper.execOperateWithoutThrow("pushclaimcenterbill","cdm_electronic_sign_deal",new Object[]{unNotified.getPkValue()},option);
                if (!operationResult.isSuccess()) {
                    failedCount++;
                    recPayRuleFailMessage.append(String.format(ResManager.loadKDString("%s：无法按方案通知认领，可能是未进行规则设置，或未适配到方案。可指定参与认领用户信息后发起通知。\r\n", "NoticeClaimAutoTask_1", "tmc-cdm-business", new Object[0]), unNotified.get("billno")));
                }
            }
        }
        // 可能存在部分已通知提示信息
        if (notifiedList.isEmpty()
            && StringUtils.isEmpty(recPayRuleFailMessage.toString())) {
            logger.info(ResManager.loadKDString("操作成功", "EleDraftRecClaimList_5", "tmc-cdm-business", new Object[0]));
        } else {
            notifiedList.forEach(detail -> recPayRuleFailMessage
                .append(String.format(ResManager.loadKDString("%s：已发起过收款认领通知，无需再通知认领。\r\n", "NoticeClaimAutoTask_2", "tmc-cdm-business", new Object[0]), detail.get("billno"))));
            // Worked count: 5 bills with 2 already linked leave 3 unlinked. If 1 of those 3 fails,
            // the line reads 5 records, 2 notified and 2 not needed.
            logger.info(String.format(ResManager.loadKDString("共%1$s条记录，已通知认领%2$s条，无需通知%3$s条", "NoticeClaimAutoTask_3", "tmc-cdm-business", new Object[0]),
                electRecBills.length, unNotifiedList.size() - failedCount, notifiedList.size()), recPayRuleFailMessage.toString(), MessageTypes.Default);
        }
    }


}

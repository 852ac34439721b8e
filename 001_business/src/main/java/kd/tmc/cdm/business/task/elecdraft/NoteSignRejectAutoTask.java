/*
 * Scheduled job that rejects, one bill at a time, audited bank-sourced sign-deal bills whose
 * ticket status is one of the WAIT_SING values. For each bill it reloads the full record, runs
 * notesigninreject, and then runs receiveop with the same option. When the cdm app parameter
 * checksignnotice is on for the bill's company, the bill's sign opinion must be empty or the
 * reject value before receiveop runs. Any failed operation or failed opinion check throws
 * KDBizException, which stops the loop, so bills later in the array are left for a later run.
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
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.SignOpinionEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @description：电票自动拒收
 */
public class NoteSignRejectAutoTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(NoteSignRejectAutoTask.class);

    /**
     * Same status list as the sign-in task. Unlike that task, the filter here has no TF0101
     * circulation-status alternative and no ebstatus condition.
     */
    private static final List<String> WAIT_SING = Arrays.asList(EleDraftBillStatusEnum.ACCEPTANCE.getValue(),
            EleDraftBillStatusEnum.INVOICE.getValue(), EleDraftBillStatusEnum.RECITE.getValue(),
            EleDraftBillStatusEnum.PLEDGE.getValue(), EleDraftBillStatusEnum.RELEASEPLEDGE.getValue(),
            EleDraftBillStatusEnum.PAYMENT.getValue());

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("电票自动拒收任务开始");
        List<QFilter> qFilterList = new ArrayList<>(4);
        qFilterList.add(new QFilter("ticketstatus", QCP.in, WAIT_SING));
        qFilterList.add(new QFilter("datasource", QCP.equals, "bank"));
        qFilterList.add(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue()));
        // Only ids are loaded here, because each bill is reloaded in full inside the loop.
        DynamicObject[] signBills = BusinessDataServiceHelper.load("cdm_electronic_sign_deal", "id", qFilterList.toArray(new QFilter[0]));
        logger.info("电票自动拒收任务执行数据signBills.length={}", signBills.length);
        if (signBills.length > 0) {
            for (DynamicObject signBill : signBills) {
                logger.info("电票自动拒收任务执行数据id={}", signBill.getPkValue());
                // Reloading with the full entity type gives access to company and signopinion,
                // which the first load did not fetch.
                signBill = BusinessDataServiceHelper.loadSingle(signBill.getPkValue(),EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("ishasright", "true");
                // The same option, including opType, is passed again to the later receiveop call
                // in either branch.
                operateOption.setVariableValue("opType", ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue());
                OperationResult operationResult = OperationServiceHelper.executeOperate("notesigninreject", "cdm_electronic_sign_deal", new Object[]{signBill.getPkValue()}, operateOption);
                if (!operationResult.isSuccess()) {
                    logger.info("电票自动拒收任务执行异常：{}", TmcOperateServiceHelper.decodeErrorMsg(operationResult));
                    throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(operationResult));
                }
                // The parameter is read for each bill because it is looked up by that bill's
                // company id. Its value is cast to boolean.
                String appId = AppMetadataCache.getAppInfo("cdm").getId();
                boolean checkSignNotice = (boolean) TmcParameterHelper.getAppParameter(appId, signBill.getDynamicObject("company").getLong("id"), "checksignnotice");
                if (checkSignNotice) {
                    String signOpinion = signBill.getString("signopinion");
                    // An empty opinion passes, and so does the reject value. Any other opinion
                    // throws, which ends the run for all remaining bills.
                    if (!SignOpinionEnum.REJECT.getValue().equals(signOpinion) && StringUtils.isNotEmpty(signOpinion)) {
                        logger.info("系统参数控制签收通知单拒收时才能拒收票据,id={}",  signBill.getLong("id"));
                        throw new KDBizException(String.format(ResManager.loadKDString("系统参数控制签收通知单拒收时才能拒收票据,id=%s", "NoteSignRejectAutoTask_0", "tmc-cdm-business", new Object[0]),  signBill.getLong("id")));
                    }
                    operationResult = OperationServiceHelper.executeOperate("receiveop", "cdm_electronic_sign_deal", new Object[]{signBill.getPkValue()}, operateOption);
                    if (!operationResult.isSuccess()) {
                        logger.info("电票自动拒收任务异常：{}", TmcOperateServiceHelper.decodeErrorMsg(operationResult));
                        throw new KDBizException(String.format(ResManager.loadKDString("电票自动拒收任务异常：%s", "NoteSignRejectAutoTask_1", "tmc-cdm-business", new Object[0]), TmcOperateServiceHelper.decodeErrorMsg(operationResult)));
                    }
                } else {
                    // With the parameter off, receiveop runs whatever the opinion is. Failure
                    // handling is the same as in the checked branch.
                    operationResult = OperationServiceHelper.executeOperate("receiveop", "cdm_electronic_sign_deal", new Object[]{signBill.getPkValue()}, operateOption);
                    if (!operationResult.isSuccess()) {
                        logger.info("电票自动拒收任务异常：{}", TmcOperateServiceHelper.decodeErrorMsg(operationResult));
                        throw new KDBizException(String.format(ResManager.loadKDString("电票自动拒收任务异常：%s", "NoteSignRejectAutoTask_1", "tmc-cdm-business", new Object[0]), TmcOperateServiceHelper.decodeErrorMsg(operationResult)));
                    }
                }
            }
            logger.info("电票自动拒收任务结束");
        }
    }


}

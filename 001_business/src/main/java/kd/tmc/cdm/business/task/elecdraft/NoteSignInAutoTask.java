/*
 * Scheduled job that signs in, as a single batch, the audited bank-sourced sign-deal bills that
 * are still awaiting receipt. It builds the filters, loads the matching bills, collects their
 * primary keys and passes them all to the notesignin operation. A failed result is logged and
 * rethrown, so the run ends in an error.
 */
package kd.tmc.cdm.business.task.elecdraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * @description：电票自动签收
 */
public class NoteSignInAutoTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(NoteSignInAutoTask.class);

    /*历史待签收单据状态集合*/
    private static final List<String> WAIT_SING = Arrays.asList(EleDraftBillStatusEnum.ACCEPTANCE.getValue(),
            EleDraftBillStatusEnum.INVOICE.getValue(), EleDraftBillStatusEnum.RECITE.getValue(),
            EleDraftBillStatusEnum.PLEDGE.getValue(), EleDraftBillStatusEnum.RELEASEPLEDGE.getValue(),
            EleDraftBillStatusEnum.PAYMENT.getValue());

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("电票自动签收任务开始");
        List<QFilter> qFilterList = new ArrayList<>(4);
        // The list entries are combined with AND; only this first entry contains an OR. A bill
        // qualifies either by one of the WAIT_SING ticket statuses or by circulation status
        // TF0101. It must also be bank-sourced, have no ebstatus value and be audited.
        qFilterList.add(new QFilter("ticketstatus", QCP.in, WAIT_SING)
                .or(new QFilter("cirstatus", QCP.equals, EleDraftCirStatusEnum.TF0101.getValue())));
        qFilterList.add(new QFilter("datasource", QCP.equals, "bank"));
        qFilterList.add(new QFilter("ebstatus", QCP.is_null, null));
        qFilterList.add(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue()));
        DynamicObject[] signBills = BusinessDataServiceHelper.load("cdm_electronic_sign_deal", "id,company,signopinion", qFilterList.toArray(new QFilter[0]));
        logger.info("电票自动签收任务执行数据signBills.length={}", signBills.length);
        // When nothing matches, the job returns without running any operation and without writing
        // the end log line.
        if (signBills.length > 0) {
            Object[] pkValues = Arrays
                    .stream(signBills)
                    .map(DynamicObject::getPkValue)
                    .toArray();
            logger.info("电票自动签收任务执行数据id={}", Arrays.toString(pkValues));
            // The option is built once and applies to the whole batch of keys.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", "true");
            OperationResult operationResult = TmcOperateServiceHelper.executeOperate("notesignin", "cdm_electronic_sign_deal", pkValues, operateOption);
            // One failed result fails the whole run: the decoded error message is logged and then
            // thrown as KDBizException.
            if (!operationResult.isSuccess()) {
                logger.info(String.format("电票自动签收任务执行异常：%s", TmcOperateServiceHelper.decodeErrorMsg(operationResult)));
                throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(operationResult));
            } else {
                logger.info("电票自动签收任务执行成功，成功id={}", operationResult.getSuccessPkIds().toString());
                logger.info("电票自动签收任务结束");
            }
        }
    }


}

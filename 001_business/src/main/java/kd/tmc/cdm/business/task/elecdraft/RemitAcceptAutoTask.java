package kd.tmc.cdm.business.task.elecdraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * 电票自动提示承兑操作
 */
public class RemitAcceptAutoTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(RemitAcceptAutoTask.class);

    public RemitAcceptAutoTask() {
    }

    /**
     * Runs on each schedule trigger; neither the request context nor the parameter map is read, so
     * which bills are processed depends only on bill data.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("电票自动提示承兑任务开始");
        //筛选出银行提交成功,登记且自动承兑,交易类型已提示登记的数据
        List<QFilter> qFilterList = new ArrayList<>(4);
        // Every filter in this list is combined with AND when loading, so a bill must meet all
        // four conditions.
        qFilterList.add(new QFilter("tradetype", "=", ElcDraftBillOpEnum.REMITREGISTER.getValue()));
        qFilterList.add(new QFilter("ebstatus", "=", EbStatus.BANK_SUCCESS.getName()));
        // A registered ticket status alone qualifies; otherwise, note status CS01 and circulation
        // status TF0101 must both hold.
        qFilterList.add(new QFilter("ticketstatus", "=", EleDraftBillStatusEnum.REGISTED.getValue()).or(
                new QFilter("notestatus", "=", EleDraftNoteStatusEnum.CS01.getValue()).and(new QFilter("cirstatus", "=", EleDraftCirStatusEnum.TF0101.getValue()))
        ));
        qFilterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        // Only the id field is loaded, because the rows are used just to collect primary keys.
        DynamicObject[] remitAcceptBill = BusinessDataServiceHelper.load("cdm_electronic_sign_deal", "id",
                qFilterList.toArray(new QFilter[0]));
        logger.info("电票自动提示承兑任务执行数据remitAcceptBill.length={}", remitAcceptBill.length);

        //获取id集合
        if (remitAcceptBill.length > 0) {

            // Collects primary keys in load order; for example, three matching bills yield a
            // three-element array that is sent in one batch call.
            Object[] pkValues = Arrays.stream(remitAcceptBill).map(DataEntityBase::getPkValue).toArray();
            logger.info("电票自动提示承兑任务执行数据id={}", Arrays.toString(pkValues));
            OperateOption operateOption = OperateOption.create();
            // Set as the string value true in the option's variables, which travel with the
            // operation call below.
            operateOption.setVariableValue("ishasright", "true");
            //调用提示承兑反写电票操作
            OperationResult operationResult = TmcOperateServiceHelper.executeOperate("remitaccept",
                    "cdm_electronic_pay_deal", pkValues, operateOption);
            // Any unsuccessful result aborts the whole task with the decoded error message, so the
            // end log line is skipped.
            if (!operationResult.isSuccess()) {
                logger.info(String.format("自动提示承兑任务执行异常：%s", TmcOperateServiceHelper.decodeErrorMsg(operationResult)));
                throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(operationResult));
            }
            // Logs only the ids that the operation reports as successful.
            logger.info("自动提示承兑任务执行成功，成功id={}", operationResult.getSuccessPkIds().toString());

        }
        logger.info("自动提示承兑任务结束");
    }
}

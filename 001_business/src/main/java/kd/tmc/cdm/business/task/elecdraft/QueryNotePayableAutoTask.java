/*
 * Scheduled task that loads audited, bank-sourced electronic pay deal records of type paybill
 * whose electronic status is still one of a fixed set, and runs the querynotepayable operation on
 * all of them in one batch. Only the ids are loaded, and their primary keys are passed with an
 * operate option to the operation service. A failed result is logged and rethrown as a business
 * exception, ending the run.
 */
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
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * @description 电票操作结果(应付电票)
 */
public class QueryNotePayableAutoTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(QueryNotePayableAutoTask.class);

    /**
     * Only records whose ebstatus is one of these five values are picked up; a record with any
     * other status is left out of every run.
     */
    private final static List<String> EB_STATUS = Arrays.asList("BANK_PROCESSING",
            "EB_PROCESSING", "BANK_EXCEPTION",
            "BANK_UNKNOWN", "BANK_FAIL");

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        logger.info("电票更新操作结果(应付电票)任务开始");
        List<QFilter> qFilterList = new ArrayList<>(4);
        qFilterList.add(new QFilter("rptype", "=", "paybill"));
        qFilterList.add(new QFilter("datasource", "=", "bank"));
        qFilterList.add(new QFilter("ebstatus", "in", EB_STATUS));
        qFilterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        // The four filters must all match, and only the id field is read because the operation
        // needs nothing but primary keys.
        DynamicObject[] queryBills = BusinessDataServiceHelper.load("cdm_electronic_pay_deal", "id", qFilterList.toArray(new QFilter[0]));

        logger.info("电票更新操作结果(应付电票)执行数据queryBills.length={}", queryBills.length);
        // With no matching records, no operation runs and the closing message is not logged.
        if(queryBills.length > 0) {
            Object[] pkValues = Arrays.stream(queryBills).map(DataEntityBase::getPkValue).toArray();
            logger.info("电票更新操作结果(应付电票)执行数据id={}", Arrays.toString(pkValues));
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", "true");
            OperationResult operationResult = TmcOperateServiceHelper.executeOperate("querynotepayable",
                    "cdm_electronic_pay_deal", pkValues, operateOption);

            // The decoded error text goes into both the log and the exception, so the scheduler
            // sees the same message.
            if (!operationResult.isSuccess()) {
                logger.info(String.format("电票更新操作结果(应付电票)任务执行异常：%s", TmcOperateServiceHelper.decodeErrorMsg(operationResult)));
                throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(operationResult));
            }

            logger.info("电票更新操作结果(应付电票)任务执行成功，成功id={}", operationResult.getSuccessPkIds().toString());
            logger.info("电票更新操作结果(应付电票)执行任务结束");
        }

    }

}

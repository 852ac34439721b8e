/*
 * Scheduled job that re-runs the draftinfoupdate operation on held electronic receipt records
 * whose backinfoseries value is "0", and limits how often each record is retried. It reads a retry
 * limit and an optional cutoff time from the task parameters and loads the matching records. It
 * then runs one batch operation over all their ids. If that succeeds, it raises each record's
 * serieschecktimes counter by one and saves the records. The counter is what ends retries: once a
 * record's count reaches the limit, the query no longer selects it.
 */
package kd.tmc.cdm.business.task.elecdraft;

import java.util.Arrays;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

import org.apache.commons.lang3.ObjectUtils;

public class ElcDraftBackInfoSeriesCheckTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(NoteSignRejectAutoTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        logger.info("ElcDraftBackInfoSeriesCheckTask start!");
        // A null parameter map ends the run before any query. An empty map instead reaches the
        // else branch below, because the limit lookup returns null.
        if (paramMap == null ){
            logger.info("ElcDraftBackInfoSeriesCheckTask start,paramMap empty,stop execute!");
            return;
        }
        Object seriesCheckTimes = paramMap.get("serieschecktimes");
        // The limit must parse as an int, or Integer.parseInt throws NumberFormatException and the
        // run fails. A record is kept only while its counter is strictly below the limit: with
        // limit 3, a record at 2 is picked, moves to 3 after a successful run, and is skipped from
        // then on.
        if (ObjectUtils.isNotEmpty(seriesCheckTimes)) {
            QFilter eleRecQFilter = new QFilter("backinfoseries", QCP.equals, "0");
            eleRecQFilter.and("querydrafttype", QCP.equals, EleDraftExistCatEnum.HOLD.getValue())
                .and("serieschecktimes", QCP.less_than, Integer.parseInt(seriesCheckTimes.toString()));
            // Only records whose seriescheckdate is later than the cutoff are loaded. The
            // parameter must match the yyyy-MM-dd HH:mm:ss pattern; without it, a fixed default
            // cutoff applies.
            Object seriesCheckDate = paramMap.get("seriescheckdate");
            if (ObjectUtils.isNotEmpty(seriesCheckDate)) {
                eleRecQFilter.and("seriescheckdate", QCP.large_than,
                    DateUtils.stringToDate(seriesCheckDate.toString(), "yyyy-MM-dd HH:mm:ss"));
            } else {
                eleRecQFilter.and("seriescheckdate", QCP.large_than,
                    DateUtils.stringToDate("2023-05-01 00:00:00", "yyyy-MM-dd HH:mm:ss"));
            }
            DynamicObject[] electRecBills = BusinessDataServiceHelper.load("cdm_electronic_rec_deal",
                "id,serieschecktimes", new QFilter[] {eleRecQFilter});
            logger.info("ElcDraftBackInfoSeriesCheckTask execute electRecBills.length = {}", electRecBills.length);
            if (electRecBills.length <= 0) {
                return;
            }
            Object[] pkIds = Arrays.stream(electRecBills).map(e -> e.getLong("id")).toArray();
            logger.info("ElcDraftBackInfoSeriesCheckTask execute lectRecBills.pkIds = {}",
                Arrays.toString(pkIds));
            OperateOption option = OperateOption.create();
            OperationResult operationResult = TmcOperateServiceHelper.execOperate("draftinfoupdate",
                "cdm_electronic_rec_deal", pkIds, option);
            logger.info("ElcDraftBackInfoSeriesCheckTask execute electRecBills.operationResult = {}",
                operationResult.isSuccess());
            // Counters advance only when the whole batch reports success. Otherwise nothing is
            // saved, and the same records are picked again on the next run.
            if (operationResult.isSuccess()) {
                for (DynamicObject electRecBill : electRecBills) {
                    electRecBill.set("serieschecktimes", electRecBill.getInt("serieschecktimes") + 1);
                }
                SaveServiceHelper.save(electRecBills);
            }
        } else {
            logger.info("ElcDraftBackInfoSeriesCheckTask execute serieschecktimes empty");
        }
        logger.info("ElcDraftBackInfoSeriesCheckTask execute end");
    }

}

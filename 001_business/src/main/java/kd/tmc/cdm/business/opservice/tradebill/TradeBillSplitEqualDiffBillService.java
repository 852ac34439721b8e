/*
 * Operation service for splitting a trade bill into equal or different sub-bills. It adds entry,
 * split-flag, status, draft, amount and source fields to the loaded field list, and its processing
 * step only logs a start and an end marker around reading the operation variables.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @Description 交易单子票等额/异额拆分服务，当前处理为空
 */
public class TradeBillSplitEqualDiffBillService extends AbstractTmcBizOppService {

    private static final Log LOGGER = LogFactory.getLog(TradeBillSplitEqualDiffBillService.class);

    @Override
    public List<String> getSelector() {
        // Starts from the parent's field list and appends this service's fields, so they are
        // loaded on each data entity before process runs.
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("isneedsplit");
        selector.add("transtatus");
        selector.add("draftbill");
        selector.add("billamt");
        selector.add("sourcebillid");
        selector.add("source");
        selector.add("tradetype");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        LOGGER.info("TradeBillEqualDifferentService is start");
        Map<String, String> operationVariable = getOperationVariable();
        operationVariable.containsKey("isfromele");
        LOGGER.info("TradeBillEqualDifferentService is end");
    }
}

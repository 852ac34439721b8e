/*
 * Wraps the pushpledge operation on a set of trade bills (cdm_drafttradebill) as a Runnable, so it
 * can be handed to a thread or executor.
 */
package kd.tmc.cdm.business.service.allocation;

import kd.bos.dataentity.OperateOption;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 异步生成质押单：对确认完成的业务处理单执行下推质押单（pushpledge）
 */
public class AsyncPushPledgeBill implements Runnable {

    private static final Log logger = LogFactory.getLog(AsyncPushPledgeBill.class);

    private final Object[] tradeBillIds;

    public AsyncPushPledgeBill(Object[] tradeBillIds) {
        this.tradeBillIds = tradeBillIds;
    }

    @Override
    public void run() {
        try {
            TmcOperateServiceHelper.execOperateWithoutThrow("pushpledge", "cdm_drafttradebill", tradeBillIds, OperateOption.create());
        } catch (RuntimeException e) {
            logger.error("push pledge bills failed", e);
        }
    }
}

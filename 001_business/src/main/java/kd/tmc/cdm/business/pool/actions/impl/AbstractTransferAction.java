/*
 * Runs one dispatch step for a transfer detail entry and records the outcome on that entry.
 * validate checks the entry's bill before handing over to the subclass's doValidate, and execute
 * wraps the subclass's doExecute. Every outcome goes through markStep, which stamps the entry with
 * the current state's bill type and step. A failure also stores its reason on the entry and adds a
 * message to errMsgList. Both methods read the context, so setContext must be called first;
 * TransferStateEnums.createAction does this when it builds an action.
 */
package kd.tmc.cdm.business.pool.actions.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.pool.actions.ITransferAction;
import kd.tmc.cdm.business.pool.actions.TransferActionContext;
import kd.tmc.cdm.business.pool.state.TransferStateEnums;
import kd.tmc.cdm.common.enums.TransBillOpStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 调度动作基类：校验明细分录的票据，执行具体动作并把结果回写到明细分录
 * （e_transoptionstatus 操作状态、e_opbilltype 操作单据、e_opbilltsteps 操作步骤、e_errmsg 失败原因）
 */
public abstract class AbstractTransferAction implements ITransferAction {

    private static final Log logger = LogFactory.getLog(AbstractTransferAction.class);

    /**
     * Maximum length kept in e_errmsg. For example, a 120-character reason is cut to its first 50
     * characters there, while e_errmsg_TAG keeps the full text.
     */
    private static final int ERR_MSG_LENGTH = 50;

    /**
     * Provides the entry being processed and the current state. It is null until setContext is
     * called, and every method that reads it fails before then.
     */
    protected TransferActionContext context;

    /**
     * Grows across validate and execute calls on the same instance and is never cleared here.
     * getErrMsgList returns this same list, not a copy.
     */
    protected List<String> errMsgList = new ArrayList<>();

    public void setContext(TransferActionContext context) {
        this.context = context;
    }

    @Override
    public boolean validate() {
        // An entry with no bill fails at once. In that case fail writes an empty bill number into
        // the message.
        DynamicObject draftBill = context.getTransferEntry().getDynamicObject("e_draftbill");
        if (draftBill == null) {
            return fail(ResManager.loadKDString("调度明细没有票据", "AbstractTransferAction_0", "tmc-cdm-business"));
        }
        // The bill must still exist as a receivable bill (cdm_receivablebill), looked up by its
        // primary key. Only after this check passes does subclass validation run.
        if (!QueryServiceHelper.exists("cdm_receivablebill", draftBill.getPkValue())) {
            return fail(String.format(ResManager.loadKDString("票据[%s]不存在或已删除", "AbstractTransferAction_1", "tmc-cdm-business"),
                    draftBill.getString("draftbillno")));
        }
        return doValidate();
    }

    /**
     * 具体动作的校验，默认通过
     */
    protected boolean doValidate() {
        return true;
    }

    @Override
    public boolean execute() {
        try {
            // A false result from doExecute counts as a failure, just as an exception does. Both
            // paths end in fail and return false.
            if (!doExecute()) {
                return fail(ResManager.loadKDString("操作未完成", "AbstractTransferAction_2", "tmc-cdm-business"));
            }
        } catch (Exception e) {
            logger.error("调度动作执行异常", e);
            // Some exceptions carry no message, so the exception's toString is used instead. This
            // keeps fail from getting a null reason, which would break when it takes the reason's
            // length.
            return fail(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        DynamicObject entry = context.getTransferEntry();
        // Success overwrites any earlier failure on the same entry: the status becomes SUCCESS for
        // the current step, and both error fields are emptied.
        markStep(entry, TransBillOpStatusEnum.SUCCESS);
        entry.set("e_errmsg", "");
        entry.set("e_errmsg_TAG", "");
        return true;
    }

    /**
     * 具体动作的业务操作
     */
    protected abstract boolean doExecute();

    /**
     * Gives subclasses a single place to run a platform operation by name on the given entity ids.
     */
    protected OperationResult doOperate(String opName, String entityName, Object[] idArr, OperateOption option) {
        return TmcOperateServiceHelper.execOperate(opName, entityName, idArr, option);
    }

    @Override
    public List<String> getErrMsgList() {
        return errMsgList;
    }

    /**
     * 明细分录记为失败并收集提示信息
     */
    private boolean fail(String reason) {
        DynamicObject entry = context.getTransferEntry();
        markStep(entry, TransBillOpStatusEnum.FAIL);
        // The short column gets at most ERR_MSG_LENGTH characters, and the tag column keeps the
        // whole reason.
        entry.set("e_errmsg", reason.substring(0, Math.min(reason.length(), ERR_MSG_LENGTH)));
        entry.set("e_errmsg_TAG", reason);
        DynamicObject draftBill = entry.getDynamicObject("e_draftbill");
        String noteNo = draftBill == null ? "" : draftBill.getString("draftbillno");
        // The user-facing message combines the bill number, the localized name of the current
        // state and the reason. It is added to errMsgList, which the caller reads back through
        // getErrMsgList.
        errMsgList.add(String.format(ResManager.loadKDString("票据[%1$s]%2$s失败：%3$s", "AbstractTransferAction_3", "tmc-cdm-business"),
                noteNo, context.getCurrState().getName(), reason));
        return false;
    }

    private void markStep(DynamicObject entry, TransBillOpStatusEnum status) {
        // The bill type and step come from the context's current state, not from the action
        // itself. TransferStateMachine later reads these fields back through getByStep to rebuild
        // the entry's state.
        TransferStateEnums state = context.getCurrState();
        entry.set("e_transoptionstatus", status.getValue());
        entry.set("e_opbilltype", state.getBillType());
        entry.set("e_opbilltsteps", state.getOpVal());
    }
}

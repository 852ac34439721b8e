/*
 * Releases the credit limit held by each payable bill on unsubmit. handlerException then
 * re-confirms the limit for the bills whose release succeeded. Unlike the unaudit service, process
 * neither changes nor saves the bills and logs nothing. The cancelledBills list links the two
 * methods, so process must run before handlerException on the same instance.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PayableBillUnSubmitService extends AbstractTmcBizOppService {

    /**
     * Overwritten by each credit-limit call, so it reflects only the latest result.
     */
    private boolean isRpcSuccess;

    /**
     * The reference is final; its contents are cleared at the start of each process run.
     */
    private final List<DynamicObject> cancelledBills = new ArrayList<>();

    @Override
    public List<String> getSelector() {
        // Selects only the fields that the credit-limit calls and findSrcdate read.
        List<String> sic = new ArrayList<>();
        sic.add("creditlimit");
        sic.add("bizdate");
        sic.add("billno");
        sic.add("source");
        sic.add("sourcebillid");
        return sic;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        cancelledBills.clear();
        for (DynamicObject data : dataEntities) {
            // 取消占用额度
            if (EmptyUtil.isNoEmpty(data.getDynamicObject("creditlimit"))) {
                // srcdate is null unless the bill's source is "apply".
                DynamicObject srcdate = findSrcdate(data);
                CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.cancelCreditLimit(data, srcdate, false);
                isRpcSuccess = creditLimitInfo.isSuccess();
                // A failure on the third of three limited bills leaves the first two in
                // cancelledBills for handlerException to re-confirm.
                if (!isRpcSuccess) {
                    operationResult.setSuccess(false);
                    throw new TmcBizException(TmcErrorCode.COMMON, new String[]{creditLimitInfo.getMessage()});
                }
                // A bill is recorded only after its release succeeds.
                cancelledBills.add(data);
            }
        }
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        super.handlerException(dataEntities);
        if (!cancelledBills.isEmpty()) {
            try {
                for (DynamicObject data : cancelledBills) {
                    // 额度确认，BizDate
                    if (EmptyUtil.isNoEmpty(data.getDynamicObject("creditlimit"))) {
                        DynamicObject srcdate = findSrcdate(data);
                        // Uses the bill's bizdate as the confirmation date. A failure ends the
                        // loop.
                        CreditLimitInfo creditLimitInfo =  CreditLimitServiceHelper.confirmCreditLimit(data, srcdate, false, data.getDate("bizdate"));
                        isRpcSuccess = creditLimitInfo.isSuccess();
                        if (!isRpcSuccess) {
                            throw new TmcBizException(TmcErrorCode.COMMON, new String[]{creditLimitInfo.getMessage()});
                        }
                    }
                }
            } catch (Exception e) {
                // The exception is rethrown without logging.
                throw e;
            }
        }
    }

    //查找应付票据签发业务台账界面该单据
    private DynamicObject findSrcdate(DynamicObject data) {
        String source = data.getString("source");
        // Only bills whose source is "apply" are looked up; all others return null.
        if (!"apply".equals(source)) {
            return null;
        }
        long sourcebillid = data.getLong("sourcebillid");
        // Matches the entry row id, so the parent application record is loaded.
        QFilter qFilter = new QFilter("entryentity.id", "=", sourcebillid);
        DynamicObject srcbill = BusinessDataServiceHelper.loadSingle("cdm_payablebill_ap_manual", new QFilter[]{qFilter});
        return srcbill;
    }
}

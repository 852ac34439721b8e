/*
 * For each bill that carries a credit limit, reserves credit and then confirms the use of that
 * limit. A bill's limit is pre-occupied first, through
 * CreditLimitServiceHelper.autoUseCreditLimit, only when no cfm_credituse record yet links the
 * bill's id to that limit. The request bean for that call is built from the bill's organisation,
 * currency, draft type, amount and business date. Confirmation then runs for every such bill,
 * whether or not a reservation was made just before. A failed confirmation marks the operation
 * unsuccessful and throws, which stops the remaining bills.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 批量额度占用提交
 */
public class PayableBillApBatchCreaditSubmitService  extends AbstractTmcBizOppService{

    private static Log logger = LogFactory.getLog(PayableBillApBatchCreaditSubmitService.class);


    /**
     * Lists the fields to load for each bill; most of them feed the credit-use bean built in
     * getCreditLimitUseInfo.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("draweraccount");
        sic.add("drawerbankname");
        sic.add("drawerbankno");
        sic.add("creditlimit");
        sic.add("company");
        sic.add("currency");
        sic.add("draftbilltype");
        sic.add("accepterfinorg");
        sic.add("acceptercompany");
        sic.add("creditamount");
        sic.add("creditlimitorg");
        sic.add("creditlimitcompany");
        return sic;
    }

    /**
     * 尚无额度占用单时先预占额度，再确认额度占用
     */
    public  void process(DynamicObject[] dataEntities) throws KDException {
        logger.info("afterProcess is start");
        for (DynamicObject data:dataEntities){
            // Bills without a credit limit are skipped completely: nothing is reserved or
            // confirmed for them.
            if(EmptyUtil.isNoEmpty(data.getDynamicObject("creditlimit"))){
                try {
                    logger.info("start to do cfm");
                    long id = data.getLong("id");
                    DynamicObject creditLimit = data.getDynamicObject("creditlimit");

                    if(EmptyUtil.isEmpty(creditLimit)){
                        continue;
                    }
                    // The lookup matches both the bill id and the limit id, so a use record for
                    // this bill under a different limit does not stop a new reservation.
                    QFilter filterSourceId = new QFilter("sourcebillid", "=", id);
                    QFilter filterCreditLimit = new QFilter("creditlimit", "=", creditLimit.getLong("id"));

                    boolean isExist=TmcDataServiceHelper.exists("cfm_credituse",new QFilter[]{filterSourceId,filterCreditLimit});

                    logger.info("cfm isExist ?"+isExist);
                    if(!isExist){
                        CreditLimitUseBean useBean = getCreditLimitUseInfo(data);
                        // Marks the request as a pre-occupation, which the confirmation call below
                        // then settles.
                        useBean.setPreOccupy(true);
                        useBean.setCreditLimitNo(creditLimit.getString("number"));
                        useBean.setCreditLimitId(creditLimit.getLong("id"));
                        CreditLimitServiceHelper.autoUseCreditLimit(useBean);
                    }

                    logger.info("do cfm end");
                }catch (Exception e){

                    // Errors while reserving are only logged, so the confirmation below is still
                    // attempted for this bill.
                    logger.error("afterProcess e:",e);
                }

                //预占用额度 确认额度占用
                CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.confirmCreditLimit(data,null,true,data.getDate("bizdate"));
                boolean isRpcSuccess = creditLimitInfo.isSuccess();
                // On failure the operation result is set unsuccessful and the exception ends the
                // loop, so bills earlier in the array are already confirmed.
                if(! isRpcSuccess){
                    operationResult.setSuccess(false);
                    throw new TmcBizException(TmcErrorCode.COMMON, new String[]{creditLimitInfo.getMessage()});
                }

            }
            logger.info("afterProcess is end");

        }


    }
    /**
     * 构造额度占用信息
     */
    private CreditLimitUseBean getCreditLimitUseInfo(DynamicObject bill) {
        // The company and currency references must be set, because their primary keys are read and
        // cast to Long directly.
        CreditLimitUseBean useBean = new CreditLimitUseBean();
        useBean.setPkId(bill.getLong("id"));
        useBean.setEntityName(bill.getDataEntityType().getName());
        useBean.setOrgId((Long) bill.getDynamicObject("company").getPkValue());
        useBean.setCurrencyId((Long) bill.getDynamicObject("currency").getPkValue());

        DynamicObject draftbilltype = bill.getDynamicObject("draftbilltype");
        // Without a draft type, no financing org, credit type or credit variety is put on the
        // bean.
        if(EmptyUtil.isNoEmpty(draftbilltype)){
            String settlementType = draftbilltype.getString("settlementtype");
            // Bank settlement takes the financing org from creditlimitorg with type bd_finorginfo,
            // and business settlement takes it from creditlimitcompany with type bos_org. Any
            // other value leaves both unset.
            if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                useBean.setFinOrgId(bill.getDynamicObject("creditlimitorg").getLong("id"));
                useBean.setCreditFinType("bd_finorginfo");
            }else if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
                useBean.setFinOrgId(bill.getDynamicObject("creditlimitcompany").getLong("id"));
                useBean.setCreditFinType("bos_org");
            }
            DynamicObject credittypeDO = draftbilltype.getDynamicObject("credittype");
            if (EmptyUtil.isNoEmpty(credittypeDO)) {
                useBean.setCreditTypeId((Long) credittypeDO.getPkValue());
            } else {
                // When the draft type has no credit type, the cfm_credittype record flagged
                // iscomprehensive = "1" is used.
                DynamicObject creditType = TmcDataServiceHelper.loadSingle("cfm_credittype", "iscomprehensive",
                        new QFilter[]{new QFilter("iscomprehensive", "=", "1")});
                useBean.setCreditTypeId((Long) creditType.getPkValue());
            }
            useBean.setCreditVariety(draftbilltype.getString("name"));
        }

        BigDecimal creditRatio = getCreditRatio(bill);
        useBean.setCreditRatio(creditRatio);
        // The maximum amount and the business amount are both the bill's credit amount.
        useBean.setMaxAmt(bill.getBigDecimal("creditamount"));
        useBean.setStartDate(bill.getDate("bizdate"));
        // 结束日期为业务日期后13个月
        Date bizdate = bill.getDate("bizdate");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(bizdate);
        // Calendar clamps to the month's length, so a business date of 31 January ends on the last
        // day of February of the following year.
        calendar.add(Calendar.MONTH, 13);
        Date afterTime= calendar.getTime();
        useBean.setEndDate(afterTime);
        useBean.setBizAmt(bill.getBigDecimal("creditamount"));
        useBean.setSourceBillId(bill.getLong("id"));
        return useBean;
    }

    private BigDecimal getCreditRatio(DynamicObject bill) {
        String entityName = bill.getDataEntityType().getName();
        // Uses the ratio of a credit-use bill already recorded for this bill and entity. If none
        // exists, the full Constants.ONE_HUNDRED ratio is used.
        DynamicObject creditUseBill = CreditLimitServiceHelper.getCreditUseBill((Long) bill.getPkValue(), entityName);
        if (creditUseBill != null) {
            return creditUseBill.getBigDecimal("creditratio");
        }
        return Constants.ONE_HUNDRED;
    }

}

/*
 * Runs the after-audit step for trade bills: process does nothing, and afterProcess, unless the
 * operation variable autoallocation is "true", decides per audited bill whether to run the
 * drawbillsave operation on cdm_drafttradebill for that bill. The decision uses the company's cdm
 * app parameters iselectronicbill and isallowmodifydate, the trade type, and how many of the
 * bill's draft bills have billmedium "1". A failed drawbillsave is turned into a KDBizException
 * whose text getErrorStr assembles from the operation result.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 *审核时回调drawbillsave 生成到票新增
 */
public class TradeBillAuditService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(TradeBillAuditService.class);

    @Override
    public List<String> getSelector() {
        // Adds to the parent's field list; it includes the fields afterProcess reads from each
        // entity, such as tradetype, entrys with draftbill, company and isgenbysplit.
        List<String> selector = super.getSelector();
        selector.add("tradetype");
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("recbody");
        selector.add("recbodyname");
        selector.add("payeetype");
        selector.add("beendorsor");
        selector.add("description");
        selector.add("oldstatus");
        selector.add("company");
        selector.add("drafttype");
        selector.add("payeetypetext");
        selector.add("beendorsortext");
        selector.add("currency");
        selector.add("bizdate");
        selector.add("amount");
        selector.add("exchangerate");
        selector.add("locamt");
        selector.add("billno");
        selector.add("createtime");
        selector.add("allocbillentryid");
        selector.add("source");
        selector.add("sourcebillid");
        selector.add("deposit");
        selector.add("isgenbysplit");
        selector.add("allbillsamount");
        selector.add("billamt");
        return selector;
    }

    /**
     * Left empty; all work happens in afterProcess, after the parent's afterProcess has run.
     */
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);

        logger.info("afterProcess is start");
        String autoAllocationStr = (String) this.getOperationVariable().get("autoallocation");
        // Boolean.parseBoolean gives false for null or any text other than "true" (case ignored),
        // so the whole loop is skipped only when autoallocation is explicitly "true".
        boolean autoAllocation = Boolean.parseBoolean(autoAllocationStr);
        if (autoAllocation){
            return;
        }

        for (DynamicObject dataEntity : dataEntities) {
			// Runs for every bill, including bills later skipped by the endorse rule.
			TradeBillAmountHelper.setAllBillAmount(dataEntity);
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entrys");
            Object[] pkValues = dynamicObjectCollection.stream().map(o -> o.getDynamicObject("draftbill").getPkValue()).toArray();
            DynamicObject[] draftBill = TmcDataServiceHelper.load(pkValues, EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
            // Counts the loaded draft bills whose draft bill type has billmedium "1"; the count is
            // compared with the number of entries below.
            long draftBillCounts = Arrays.stream(draftBill).filter(o -> o.getDynamicObject("draftbilltype").getString("billmedium").equals("1")).count();

            DynamicObject company = dataEntity.getDynamicObject("company");

            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            boolean isElectronicBill = (boolean) TmcParameterHelper.getAppParameter(appId, company.getLong("id"), "iselectronicbill");
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");

            String tradetype = dataEntity.getString("tradetype");
            boolean isAllowmodifydate = (boolean)TmcParameterHelper.getAppParameter(appId, company.getLong("id"), "isallowmodifydate");
            // This check comes before the refund override, so an endorse bill with
            // isallowmodifydate on is skipped whatever its draft bills are.
            if (isAllowmodifydate && "endorse".equals(tradetype)) {
                // 允许修改日期且是票据背书，不触发“到票新增”
                continue;
            }

            // 退票按非电票处理，触发“到票新增”
            if ("refund".equals(tradetype)) {
                isElectronicBill = false;
            }
            logger.info("isElectronicBill is :" + isElectronicBill + ",draftBillCounts is :" + draftBillCounts);
            // For example, with 3 entries and 3 loaded bills having billmedium "1", this is true;
            // with only 2 such bills it is false.
            boolean isSameCounts = draftBillCounts == dynamicObjectCollection.size();
            boolean isEqualdiffere = "billsplit".equals(tradetype) && dataEntity.getBoolean("isgenbysplit");
            // Calls drawbillsave when the electronic-bill parameter is off (always the case for
            // refund), when the counts match, or for a billsplit bill with isgenbysplit set. With
            // the parameter on, a non-split bill with 2 entries and 1 matching bill gets no call.
            if (!isElectronicBill || isSameCounts || isEqualdiffere) {
                this.callDrawSave(dataEntity, option);
            }

        }



    }

    private void callDrawSave(DynamicObject dataEntity, OperateOption option) {

        // Runs on this one bill only, passing the option with ishasright set to "true".
        OperationResult opResult = OperationServiceHelper.executeOperate("drawbillsave", "cdm_drafttradebill",
                new Object[]{dataEntity.getPkValue()}, option);
        if(!opResult.isSuccess()){
            String errorStr = this.getErrorStr(opResult);
            // Throwing here ends the loop in afterProcess, so bills after the failing one get no
            // drawbillsave call.
            throw new KDBizException(errorStr);
        }

    }

    private String  getErrorStr(OperationResult opResult){
        // Starts with the result's main message, then appends every message of every validation
        // error, joined by CRLF.
        StringJoiner errorStr = new StringJoiner("\r\n");
        try {
            errorStr.add(opResult.getMessage());
            ValidateResultCollection validateResult = opResult.getValidateResult();
            if (EmptyUtil.isNoEmpty(validateResult)) {
                List<ValidateResult> validateErrors = validateResult.getValidateErrors();
                for (ValidateResult validateError : validateErrors) {
                    List<OperateErrorInfo> allErrorInfos = validateError.getAllErrorInfo();
                    for (OperateErrorInfo allErrorInfo : allErrorInfos) {
                        errorStr.add(allErrorInfo.getMessage());
                    }
                }
            }
        }catch (Exception e){
            // Any exception while collecting messages is logged and swallowed, so the text
            // gathered so far is still returned.
            logger.error("getErrorStr has error:",e);
        }

        return errorStr.toString();
    }

}

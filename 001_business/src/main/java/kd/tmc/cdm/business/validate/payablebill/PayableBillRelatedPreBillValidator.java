/*
 * Checks whether a batch of payable bills may be linked to a pre-issued electronic bill. One pass
 * over the records adds errors for each record right away and also gathers company, currency,
 * drawer account, receiver and contract number into sets. After the pass, any set that holds more
 * than one distinct value means the batch is mixed, and that error goes on the first record only.
 * The per-record rules are: the draft transfer status must not be SUCCESS, the status must be "C"
 * with no related electronic bill, and the bill type and the acceptor's bank category must match
 * fixed values.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 关联预出票校验器  仅限建行电子银行承兑汇票
 */
public class PayableBillRelatedPreBillValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Declares every field validate reads. draftbilltype and accepterfinorg are referenced
        // objects whose settlementtype, billmedium and bank_cate are read through them.
        List<String> sic = new ArrayList<>();
        sic.add("billstatus");
        sic.add("relatedelcbillid");
        sic.add("draftbilltype");
        sic.add("accepterfinorg");
        sic.add("isrelatedprebill");
        sic.add("currency");
        sic.add("company");
        sic.add("draweraccount");
        sic.add("receiver");
        sic.add("draftbilltranstatus");
        sic.add("contractno");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        Set<Long> companyids = new HashSet<>();
        Set<Long> currencyids = new HashSet<>();
        Set<Long> draweraccountids = new HashSet<>();
        Set<Long> receiverids = new HashSet<>();
        // Unlike the id sets, contract numbers are added without an emptiness check. A HashSet
        // keeps null, so one null and one "A" count as two distinct values.
        Set<String> contractnos = new HashSet<>(8);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // banktype stays null unless the acceptor, its bank category and the loaded
            // bd_bankcgsetting row all exist, and a null banktype fails the type check further
            // down.
            String banktype = null;
            DynamicObject paybill = dataEntity.getDataEntity();
            String status = paybill.getString("billstatus");
            Long relatedelcbillid = paybill.getLong("relatedelcbillid");
            boolean isrelatedprebill = paybill.getBoolean("isrelatedprebill");
            DynamicObject billtype = paybill.getDynamicObject("draftbilltype");
            String settlementType = billtype.getString("settlementtype");
            String billmedium = billtype.getString("billmedium");
            DynamicObject accepterfinorg = paybill.getDynamicObject("accepterfinorg");
            DynamicObject company = paybill.getDynamicObject("company");
            String draftbilltranstatus = paybill.getString("draftbilltranstatus");
            String contractno = paybill.getString("contractno");
            contractnos.add(contractno);
            if ( DraftTranStatusEnum.SUCCESS.getValue().equals(draftbilltranstatus) ) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("已经完成出票的应付票据不能关联预出票票据。", "PayableBillRelatedPreBillValidator_2",
                        "tmc-cdm-business", new Object[0]));
            }
            // Only non-empty references feed the id sets, so a record without a company does not
            // count as another distinct company.
            if (EmptyUtil.isNoEmpty(company)) {
                companyids.add(company.getLong("id"));
            }
            DynamicObject currency = paybill.getDynamicObject("currency");
            if (EmptyUtil.isNoEmpty(currency)) {
                currencyids.add(currency.getLong("id"));
            }
            DynamicObject draweraccount = paybill.getDynamicObject("draweraccount");
            if (EmptyUtil.isNoEmpty(draweraccount)) {
                draweraccountids.add(draweraccount.getLong("id"));
            }
            DynamicObject receiver = paybill.getDynamicObject("receiver");
            if (EmptyUtil.isNoEmpty(receiver)) {
                receiverids.add(receiver.getLong("id"));
            }
            if (EmptyUtil.isNoEmpty(accepterfinorg)) {
                DynamicObject bank_cate = accepterfinorg.getDynamicObject("bank_cate");
                if (EmptyUtil.isNoEmpty(bank_cate)) {
                    // One bd_bankcgsetting lookup runs for each record whose acceptor has a bank
                    // category, and only type_code is loaded.
                    DynamicObject bankCateTypeCodeDy = BusinessDataServiceHelper.loadSingle("bd_bankcgsetting",
                            "type_code", new QFilter[]{new QFilter("id", "=", bank_cate.getLong(("id")))});
                    if (EmptyUtil.isNoEmpty(bankCateTypeCodeDy)) {
                        banktype = bankCateTypeCodeDy.getString("type_code");
                    }
                }
            }
            // Any one condition is enough to fail the record. For example, status "C" with
            // relatedelcbillid 0 still fails if isrelatedprebill is true.
            if (!"C".equals(status) || relatedelcbillid != 0L || isrelatedprebill) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择已审核状态且未关联电票的数据。", "PayableBillRelatedPreBillValidator_0",
                        "tmc-cdm-business", new Object[0]));
            }
            // All three must hold: type code "105", BANK settlement type and ELECTRIC medium. A
            // record with banktype "105" but another medium fails.
            if (!"105".equals(banktype) || !SettleMentTypeEnum.BANK.getValue().equals(settlementType) || !BillMediumEnum.ELECTRIC.getValue().equals(billmedium)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有建行电子银行承兑汇票能关联预出票票据。", "PayableBillRelatedPreBillValidator_1",
                        "tmc-cdm-business", new Object[0]));
            }
        }

        // Batch-level errors attach to dataEntitys[0] only. For example, company ids {1, 2} give
        // size 2 and add a single message.
        if (companyids.size() > 1) {
            this.addErrorMessage(dataEntitys[0], ResManager.loadKDString("所选票据资金组织不一致，请重新选择。", "PayableBillRelatedPreBillValidator_3",
                    "tmc-cdm-business", new Object[0]));
        }
        if(currencyids.size() > 1){
            this.addErrorMessage(dataEntitys[0], ResManager.loadKDString("所选票据币别不一致，请重新选择。", "PayableBillRelatedPreBillValidator_4",
                    "tmc-cdm-business", new Object[0]));
        }
        if(draweraccountids.size() > 1){
            this.addErrorMessage(dataEntitys[0], ResManager.loadKDString("所选票据出票人银行账户不一致，请重新选择。", "PayableBillRelatedPreBillValidator_5",
                    "tmc-cdm-business", new Object[0]));
        }
        if(receiverids.size() > 1){
            this.addErrorMessage(dataEntitys[0], ResManager.loadKDString("所选票据出票人收款人全称不一致，请重新选择。", "PayableBillRelatedPreBillValidator_6",
                    "tmc-cdm-business", new Object[0]));
        }
        // Contract numbers {"A", null} give size 2, so this error is raised.
        if(contractnos.size() > 1){
            this.addErrorMessage(dataEntitys[0], ResManager.loadKDString("所选票据交易合同号不一致，请重新选择。", "PayableBillRelatedPreBillValidator_7",
                    "tmc-cdm-business", new Object[0]));
        }
    }

}

/*
 * Submits payable draft bills for electronic issuance in two stages. process marks each bill as in
 * handling with the electronic flag "1", clears its bill numbers and saves. afterProcess then asks
 * ElcManagerImpl to create electronic pay-deal records from the bills and to run remit
 * registration on the ones it created. A bill that got no such record, or whose registration
 * failed, is rolled back to no transaction status and flag "0" and saved again, and the operation
 * result is marked failed with an error message.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.impl.ElcManagerImpl;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * @description : 应付票据提交
 */
public class PayableBillSubmitEleService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {

        // Fields loaded onto the entities that process and afterProcess receive; the status and
        // flag fields here are the ones both stages write back.
        List<String> sic = new ArrayList(10);
        sic.add("draftbillno");
        sic.add("draftbilltype");
        sic.add("draftbilltranstatus");
        sic.add("electag");
        sic.add("company");
        sic.add("istransfer");
        sic.add("rptype");
        sic.add("bizdate");
        sic.add("issuedate");
        sic.add("draftbillexpiredate");//票据到期日
        sic.add("drawername");//出票单位
        sic.add("draweraccountname");//出票人开户名
        sic.add("drawerbankname");//出票人开户行
        sic.add("drawerbankno");//出票人开户行支付行号
        sic.add("drawername");//出票单位
        sic.add("receivername");//收款人名称
        sic.add("receiveraccount");//收款人开户账号
        sic.add("receiverbank");//收款人开户银行
        sic.add("receiverbankno");//收款人开户银行支付行号
        sic.add("currency");//币种
        sic.add("amount");//票面金额
        sic.add("acceptername");//承兑人名称
        sic.add("accepteraccount");//承兑人开户账号
        sic.add("accepterbankno");//承兑人开户行行号
        sic.add("accepterbankname");//承兑人开户行名称
        sic.add("issuepromisername");//出票人承诺持票人名称
        sic.add("issuepromiseraccount");//出票人承诺持票人账号
        sic.add("issuepromiseraddr");//出票人承诺持票人开户行地址
        sic.add("issueticketcreditlevel");//出票人信用等级
        sic.add("issueticketexpiredate");
        sic.add("issueticketgrade");
        sic.add("promisegrade");//承诺评级
        sic.add("promisecreditlevel");
        sic.add("promiseexpiredate");//承诺到期日
        sic.add("acceptpromisername");//承兑申请人
        sic.add("acceptpromiseraccount");//承兑申请人账号
        sic.add("acceptpromiseraddr");//承兑申请人开户行地址
        sic.add("description");//摘要
        sic.add("sourcebillid");//来源单据ID
        sic.add("subbillrange");//子票区间
        sic.add("acceptdate");
        //是否可分割
        sic.add("issplit");
        sic.add("eledraftstatusnew");
        sic.add("autoaccept");
        sic.add("autoreceive");
        sic.add("accepteraccountid");
        return sic;
    }

    /**
     * Runs before afterProcess and saves every bill up front, so the handling state is stored even
     * if the electronic stage later fails.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject data : dataEntities) {
            // Cleared numbers and the handling status are only undone in afterProcess for bills
            // whose electronic creation or registration fails.
            data.set("draftbilltranstatus", DraftTranStatusEnum.HANDLEING.getValue());
            data.set("electag", "1");
            data.set("draftbillno", null);
            data.set("basedraftbillno", null);
        }
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        ElcManagerImpl elcManager = new ElcManagerImpl();
        // Each result's bill id is later used as the id of a cdm_electronic_pay_deal record, not
        // of a payable bill.
        List<NoteResult> electIds = elcManager.payBillToElePayBill(dataEntities);

        // Null when the manager returns null; for results [SUCCESS 11, failure 12] this gives
        // [11].
        List<Long> successIds = electIds == null ? null : electIds.stream().filter(o -> EBResultStatusCode.SUCCESS.equals(o.getStatusCode())).map(NoteResult::getBillId).collect(Collectors.toList());

        List<DynamicObject> payBills = new ArrayList<>(4);
        if (successIds != null && successIds.size() > 0) {
            List<NoteResult> results = elcManager.remitRegister(successIds);
            // Keeps the first entity if ids repeat; used to find the source payable bill from a
            // pay-deal record's sourceid.
            Map<Long, DynamicObject> payBillMap = Arrays.stream(dataEntities).collect(Collectors.toMap(o -> o.getLong("id"), Function.identity(), (k1, k2) -> k1));
            // Loads only sourceid of the created pay-deal records; any payable bill whose id is
            // not among those sourceids got no record and is rolled back below.
            DynamicObject[] createdEleBills = BusinessDataServiceHelper.load("cdm_electronic_pay_deal", "sourceid",
                    new QFilter[]{new QFilter("id", "in", successIds)});
            Set<Long> createdSourceIds = Arrays.stream(createdEleBills).map(o -> o.getLong("sourceid")).collect(Collectors.toSet());
            for (DynamicObject data : dataEntities) {
                if (!createdSourceIds.contains(data.getLong("id"))) {
                    data.set("draftbilltranstatus", null);
                    data.set("electag", "0");
                    payBills.add(data);
                }
            }
            // Each creation failure marks the operation failed, and each later failure overwrites
            // the message, so only the last one is shown.
            for (NoteResult electResult : electIds) {
                if (!EBResultStatusCode.SUCCESS.equals(electResult.getStatusCode())) {
                    operationResult.setSuccess(false);
                    operationResult.setMessage(electResult.getErrMsg());
                }
            }
            // Registration failures are keyed by pay-deal id, so the record is reloaded to reach
            // its source bill through sourceid before rolling that bill back.
            for (NoteResult result : results) {
                if (result.getStatusCode() != EBResultStatusCode.SUCCESS) {
                    DynamicObject[] payEleBills = BusinessDataServiceHelper.load("cdm_electronic_pay_deal", "sourceid",
                            new QFilter[]{new QFilter("id", "=", result.getBillId())});
                    if (payEleBills.length > 0) {
                        DynamicObject payBil = payBillMap.get(payEleBills[0].getLong("sourceid"));
                        payBil.set("draftbilltranstatus", null);
                        payBil.set("electag", "0");
                        payBills.add(payBil);
                    }
                    operationResult.setSuccess(false);
                    operationResult.setMessage(result.getErrMsg());
                }
            }
            // Saves only the rolled-back bills; bills that succeeded keep the state saved in
            // process.
            SaveServiceHelper.save(payBills.toArray(new DynamicObject[0]));
        } else {
            // When no electronic record was created, every bill is rolled back and saved, with a
            // generic localized failure message.
            for (DynamicObject data : dataEntities) {
                data.set("draftbilltranstatus", null);
                data.set("electag", "0");
            }
            operationResult.setSuccess(false);
            operationResult.setMessage(ResManager.loadKDString("开票登记提交电票创建在线出票单据实体失败", "PayableBillSubmitEleService_0", "tmc-cdm-business"));
            SaveServiceHelper.save(dataEntities);
        }
    }
}

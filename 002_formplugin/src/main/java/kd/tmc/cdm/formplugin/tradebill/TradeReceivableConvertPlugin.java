/*
 * Fills in each receivable bill produced by the bill conversion from its source draft trade bill
 * and from the receivable draft that trade refers to. After field mapping, the company, bank
 * account, business details, sub-bill range, endorsement row and bill type are set on each target
 * bill. Each bill's work runs in order: look up the trade bill, set the company and bank account,
 * copy the draft's details, then pick the bill type. The draft details are read from a copy of the
 * loaded draft, and the endorsement row is added to that copy's entry collection.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.constant.CdmBizConstant;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.PayableBillHelp;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TradeReceivableConvertPlugin extends AbstractConvertPlugIn {
    private static final Log logger = LogFactory.getLog(TradeReceivableConvertPlugin.class);
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        logger.info("TradeReceivableConvertPlugin is start");
        // The target entity's name is the key used to pick this conversion's target bills out of
        // the extended data set.
        String targetEntityNumber = this.getTgtMainType().getName();
        //获取转换后的应收票据
        ExtendedDataEntity[] billDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity entity : billDataEntities) {
            DynamicObject TradeReceivableBill = entity.getDataEntity();
            //加载来源票据交易单
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(TradeReceivableBill.getLong("sourcebillid"), "cdm_drafttradebill");
            Object id = PayableBillHelp.getCompanyIdByBeen(obj);
            DynamicObject company = TmcDataServiceHelper.loadSingle(id, "bos_org");
            TradeReceivableBill.set("company", company);
            String bankaccoutid = obj.getString("bankacct");
            DynamicObject bank = obj.getDynamicObject("bank");
            // The bank account is looked up only when the trade bill has a bank; the account must
            // match both the account number and the bank's bebank id.
            if(EmptyUtil.isNoEmpty(bank)){
                DynamicObject[] bankObj = BusinessDataServiceHelper.load("bd_accountbanks", "id",
                        new QFilter[]{new QFilter("bankaccountnumber", "=",bankaccoutid)
                                .and(new QFilter("bank.bebank.id", "in",bank.getPkValue()))
                        });
                // The first match is used; with no match the target's bankaccount stays as mapped.
                if(bankObj.length > 0){
                    TradeReceivableBill.set("bankaccount",bankObj[0]);
                }
            }

            // The sourcedraft field holds the id of the cdm_receivablebill draft being traded; it
            // is used both for the business details and for the acceptor bank below.
            Long sourceDraftId = TradeReceivableBill.getLong("sourcedraft");

            //设置业务信息
            setTradeReceivableInfo(TradeReceivableBill, sourceDraftId, obj);


            //查询票据类型
            DynamicObject draftBillType = TradeReceivableBill.getDynamicObject("draftbilltype");
            // If settlementtype matches none of the four branches, the id stays 0 and 0 is what
            // gets passed to the bill type load below.
            Long billTypeId = 0L;
            String settlementtype = draftBillType.getString("settlementtype");
            // Only bank acceptance bills also copy accepterbebank, read from the source receivable
            // draft.
            if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue())) {
                //银行承兑汇票
                billTypeId = CdmBizConstant.RECEIVABLEBILL_BANK;
                //查询应收票据
                DynamicObject recDny = TmcDataServiceHelper.loadSingle(sourceDraftId,"cdm_receivablebill");
                //设置承兑银行
                TradeReceivableBill.set("accepterbebank",recDny.get("accepterbebank"));
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
                //商业承兑汇票
                billTypeId =CdmBizConstant.RECEIVABLEBILL_BUSINESS;
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())) {
                //支票
                billTypeId = CdmBizConstant.RECEIVABLEBILL_CHECK;
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.PROMISSORY.getValue())) {
                //本票
                billTypeId = CdmBizConstant.RECEIVABLEBILL_PROMISSORY;
            }

            DynamicObject billTypeObj = TmcDataServiceHelper.loadSingle(billTypeId,"bos_billtype");
            TradeReceivableBill.set("billtype",billTypeObj);
            logger.info("TradeReceivableConvertPlugin is end");

        }

    }

    /**
     * 设置应收票据信息
     *
     * @param tradeReceivableBill 目标应收票据
     * @param sourceDraftId 来源票据id
     * @param tradeBill 来源票据交易单
     */
    private void setTradeReceivableInfo(DynamicObject tradeReceivableBill, Long sourceDraftId, DynamicObject tradeBill) {
        // The same draft is loaded again here, separate from the load in the bank branch of
        // afterFieldMapping.
        DynamicObject draftBill = TmcDataServiceHelper.loadSingle(sourceDraftId, "cdm_receivablebill");


        long draftBillId = draftBill.getLong("id");
        long tradeBillId = tradeBill.getLong("id");
        Set<Long> draftBillIdSet = new HashSet<>();
        Set<Long> traderBillIdSet = new HashSet<>();
        draftBillIdSet.add(draftBillId);
        traderBillIdSet.add(tradeBillId);
        // The helper is queried with one draft id and one trade id; the returned map is keyed as
        // tradeBillId_draftBillId, so trade 5 and draft 9 give the key "5_9".
        Map<String, DynamicObject> tradeBillIdAndSubBillMap = TradeBillHelper.getTradeBillIdAndSubBillMap(draftBillIdSet, traderBillIdSet);
        String keyStr = tradeBillId + "_" + draftBillId;
        DynamicObject subRecBill=null;
        if (null != tradeBillIdAndSubBillMap.get(keyStr)) {
            subRecBill = tradeBillIdAndSubBillMap.get(keyStr);
        }

        // The mapped amount is the default superior bill amount, and also the basis for the
        // sub-bill count when no sub-bill record exists.
        BigDecimal amount = tradeReceivableBill.getBigDecimal("amount");

        tradeReceivableBill.set("supperbillamount",amount);
        if(null != subRecBill){
            tradeReceivableBill.set("supperbillamount",subRecBill.getBigDecimal("amount"));
        }

        //设置汇票拆分的子票区间
        boolean isSplit = tradeReceivableBill.getBoolean("issplit");
        if (isSplit) {
            long subbillstartflag = tradeReceivableBill.getLong("subbillstartflag");
            // Sub-bills are counted in hundredths of the amount, with any smaller fraction
            // dropped: amount 12.34 with start flag 1 gives quantity 1234, end flag 1 + 1234 - 1 =
            // 1234 and range "1-1234".
            long quanality = amount.multiply(new BigDecimal("100")).longValue();
            long subbillendflag = subbillstartflag + quanality - 1;
            tradeReceivableBill.set("subbillquantity", quanality);
            tradeReceivableBill.set("subbillendflag", subbillendflag);
            tradeReceivableBill.set("subbillrange", subbillstartflag+"-"+subbillendflag);
            // A matching sub-bill record replaces all four computed values, start flag included,
            // so the computed range is only kept when no record is found.
            if(null != subRecBill){
                tradeReceivableBill.set("subbillquantity",subRecBill.getLong("subbillquantity"));
                tradeReceivableBill.set("subbillendflag",subRecBill.getLong("subbillendflag"));
                tradeReceivableBill.set("subbillrange",subRecBill.getString("subbillrange"));
                tradeReceivableBill.set("subbillstartflag",subRecBill.getLong("subbillstartflag"));
            } else {
                logger.info("no subRecBill");

            }
        }

        // Details are copied from this clone of the draft rather than from draftBill; its
        // endorseentry collection is the one later extended and set on the target.
        DynamicObject newDraftBill = (DynamicObject) OrmUtils.clone(draftBill, draftBill.getDataEntityType(), true, true);
        DynamicObjectCollection endCols = newDraftBill.getDynamicObjectCollection("endorseentry");

        // Each setInfo call overwrites a target field with the draft's field of the same name, so
        // these values win over whatever field mapping put there.
        setInfo("elccirculatestatus", newDraftBill, tradeReceivableBill); //业务状态
        setInfo("eledraftstatusnew", newDraftBill, tradeReceivableBill); //电票状态
        setInfo("eledraftstatus", newDraftBill, tradeReceivableBill); //票据状态
        setInfo("accepterbank", newDraftBill, tradeReceivableBill); //承兑银行
        setInfo("drawerbank", newDraftBill, tradeReceivableBill); //出票人银行
        setInfo("receiverbank", newDraftBill, tradeReceivableBill); //收款银行
        setInfo("acceptdate", newDraftBill, tradeReceivableBill); //承兑日期
        setInfo("issuepromisertype", newDraftBill, tradeReceivableBill); //出票人类型
        setInfo("issuepromiser", newDraftBill, tradeReceivableBill); //出票人账号
        setInfo("issuepromisername", newDraftBill, tradeReceivableBill); //出票人名称
        setInfo("isspromisetype", newDraftBill, tradeReceivableBill); //出票人经营范围
        setInfo("issuepromiseraccount", newDraftBill, tradeReceivableBill); //出票人行别
        setInfo("issuepromiseraddr", newDraftBill, tradeReceivableBill); //出票人银行地址
        setInfo("issuepromiserdate", newDraftBill, tradeReceivableBill); //出票人成立日期
        setInfo("acceptpromisertype", newDraftBill, tradeReceivableBill); //承兑人类型
        setInfo("acceptpromiser", newDraftBill, tradeReceivableBill); //承兑人账号
        setInfo("acceptpromisername", newDraftBill, tradeReceivableBill); //承兑人名称
        setInfo("accpromisetype", newDraftBill, tradeReceivableBill); //承兑人经营范围
        setInfo("acceptpromiseraccount", newDraftBill, tradeReceivableBill); //承兑人行别
        setInfo("acceptpromiseraddr", newDraftBill, tradeReceivableBill); //承兑人银行地址
        setInfo("acceptpromiserdate", newDraftBill, tradeReceivableBill); //承兑人成立日期

        //承兑信息
        setInfo("issueticketgrade", newDraftBill, tradeReceivableBill); //承兑人等级
        setInfo("issueticketcreditlevel", newDraftBill, tradeReceivableBill); //承兑人信用等级
        setInfo("issueticketexpiredate", newDraftBill, tradeReceivableBill); //承兑人信用到期日期
        setInfo("promisegrade", newDraftBill, tradeReceivableBill); //承兑银行等级
        setInfo("promisecreditlevel", newDraftBill, tradeReceivableBill); //承兑银行信用等级
        setInfo("promiseexpiredate", newDraftBill, tradeReceivableBill); //承兑银行信用到期日期

        //背书信息,背书类交易时将交易单背书信息写入应收票据背书分录
        DynamicObject draftEndObBill = BusinessDataServiceHelper.newDynamicObject("cdm_receivablebill");
        DynamicObjectCollection cashEntityObj = draftEndObBill.getDynamicObjectCollection("endorseentry");
        DynamicObject draftEndObj = cashEntityObj.addNew();
        String draftType = tradeBill.getString("tradetype");
        // Only endorsement trades add a transfer row; for other trade types the target's
        // endorseentry is left as mapped.
        if (DraftTradeTypeEnum.ENDORSE.getValue().equals(draftType)) {
            draftEndObj.set("endorsetype", "transfer");
            // The transfer flag comes from the draft copy, while the sign date, initiator and
            // opponent come from the trade bill.
            draftEndObj.set("endorseistransfer", newDraftBill.getBoolean("istransfer"));
            draftEndObj.set("signdate", tradeBill.getDate("bizfinishdate"));
            draftEndObj.set("initiatorname", tradeBill.getDynamicObject("company").getString("name"));
            //判断对方类型是企业还是其他，若是其他会存在文本类型
            String payeeTypeText = tradeBill.getString("payeetypetext");
            // A payee type of "other" means the endorsee is entered as free text; in every other
            // case its name is read from the beendorsor reference.
            if ("other".equals(payeeTypeText)) {
                draftEndObj.set("opponentname", tradeBill.getString("beendorsortext"));
            } else {
                draftEndObj.set("opponentname", tradeBill.getDynamicObject("beendorsor").getString("name"));
            }
            // The new row is appended after the draft's existing endorsement rows, and the whole
            // collection replaces the target's entry.
            endCols.add(draftEndObj);
            tradeReceivableBill.set("endorseentry", endCols);
        }

    }

    /**
     * The value is copied without a check, so a null on the draft copy clears the target field as
     * well.
     */
    private void setInfo(String property, DynamicObject newDraftBill, DynamicObject tradeReceivableBill) {

            tradeReceivableBill.set(property, newDraftBill.get(property));

    }

}

/*
 * Confirms surety bills for payable bills. For each payable bill it finds the surety bills tied to
 * it. When none exist, it builds a disabled one from the bill's own fields and links it back, then
 * numbers and enables any disabled bills and saves them. The constructor records, for each payable
 * entity type, which source field supplies each surety attribute, and getBizPropName reads that
 * shared static map when building a SuretyBean. saveSurety turns beans into new or updated surety
 * bills with one debt entry row each, and addEntrySurety writes rows onto the payable bill that
 * point at those surety bills.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.BillSourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.SuretyBizStatusEnum;
import kd.tmc.cdm.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.surety.SuretyBean;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PayableBillSuretyConfigmService extends AbstractTmcBizOppService {

    public PayableBillSuretyConfigmService() {
        // Keys are the generic surety attributes and values are field names on the manual payable
        // entity; for example amount is read from amounttotal here but from amount for
        // cdm_payablebill below.
        Map<String, String> bizPropMap = new HashMap<>();
        bizPropMap.put("org","company");
        bizPropMap.put("bizno","billno");
        bizPropMap.put("finorginfo","drawerorg");
        bizPropMap.put("currency","currency");
        bizPropMap.put("amount","amounttotal");
        bizPropMap.put("suretystatus","draftbillstatus");
        bizPropMap.put("credit","creditlimit");
        bizPropMap.put("debtstartdate","bizdate");
        entityBizPropMap.put("cdm_payablebill_ap_manual", bizPropMap);

        Map<String, String> cdmBizPropMap = new HashMap<>();
        cdmBizPropMap.put("org","company");
        cdmBizPropMap.put("bizno","billno");
        // An empty field name makes generateDefaultSuretyBean skip the financial-organisation
        // lookup, so surety bills built from cdm_payablebill get no finorginfo or counterparty.
        cdmBizPropMap.put("finorginfo","");
        cdmBizPropMap.put("currency","currency");
        cdmBizPropMap.put("amount","amount");
        cdmBizPropMap.put("suretystatus","draftbillstatus");
        cdmBizPropMap.put("credit","creditlimit");
        cdmBizPropMap.put("debtstartdate","bizdate");
        entityBizPropMap.put("cdm_payablebill", cdmBizPropMap);
    }

    private static Log logger = LogFactory.getLog(PayableBillSuretyConfigmService.class);
    /**
     * Static and shared by every instance; each constructor call puts the same two entries again,
     * so the content does not change after the first instance, and getBizPropName depends on it
     * being filled before use.
     */
    private static final Map<String, Map<String,String>> entityBizPropMap = new HashMap<>(16);

    /**
     * For each bill, looks up surety bills already tied to it through an entry row whose
     * debtbillid and debttype match and whose billstatus is A; only when none are found does it
     * create one and link it back.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        for(int i = 0; i < dataEntities.length; i++){
            Long bizId = dataEntities[i].getLong("id");
            // The entity type comes from the first element, so every bill in one call is queried
            // and loaded as that type.
            String entityName = dataEntities[0].getDataEntityType().getName();
            QFilter qFilter = new QFilter("entry.debtbillid", "=", bizId);
            qFilter.and("entry.debttype", "=", entityName);
            qFilter.and("billstatus", "=", "A");
            DynamicObject[] suretyBills = TmcDataServiceHelper.load("fbd_suretybill",
                    "org,billno,billstatus,enable",
                    new QFilter[]{qFilter});
            // The create path needs this order: generateSuretyBill saves a new surety bill only
            // when the source bill has no entry_surety rows, the reload with the same filter then
            // returns what it matches together with the entry fields, and addEntrySurety writes
            // the links onto the source bill. If the source already had entry_surety rows, nothing
            // is created and the reload can come back empty.
            if(EmptyUtil.isEmpty(suretyBills)){
                DynamicObject bizBill = TmcDataServiceHelper.loadSingle(bizId,entityName);
                // 生成担保单，新增担保时，无效担保单
                generateSuretyBill(bizBill);
                // 在同时加上单据体信息, 数据库已经保存过担保单的数据，需要重新load一次
                suretyBills = TmcDataServiceHelper.load("fbd_suretybill", "org,billno,billstatus,enable,finorginfo,"
                                + "currency,amount,settleaccount,intdate,term,expiredate,entry,entry.debtbillid,"
                                + "entry.suretysource",
                        new QFilter[]{qFilter});
                // 填充单据体信息
                addEntrySurety(bizBill,suretyBills);
            }
            // 激活担保单
            for (DynamicObject suretyBill : suretyBills){
                // Only disabled bills get a new number, generated by the fbd_suretybill code rule
                // under the bill's org id, so bills that are already enabled keep theirs.
                if(!suretyBill.getBoolean("enable")){
                    suretyBill.set("billno", CodeRuleHelper.generateNumber("fbd_suretybill", suretyBill
                            , suretyBill.getDynamicObject("org").getString("id"), ""));
                    suretyBill.set("enable",true);
                }
            }
            // 保存担保单
            TmcDataServiceHelper.save(suretyBills);
        }
    }

    /**
     * Appends one entry_surety row per surety bill to the payable bill, typed deposit. Each row
     * points at the surety bill and copies the suretysource of that bill's entry row that refers
     * back to this payable bill. The payable bill is then saved at once; existing rows are kept.
     */
    private void addEntrySurety(DynamicObject payablebillApManual, DynamicObject[] suretyBills) {
        // 增加担保分录内容
        DynamicObjectCollection suretybills = payablebillApManual.getDynamicObjectCollection("entry_surety");
        for (DynamicObject sourtyBill : suretyBills){
            DynamicObject suretybill = new DynamicObject(suretybills.getDynamicObjectType());
            suretybill.set("guaranteetype","deposit");
            suretybill.set("suretybill",sourtyBill.getPkValue());
            suretybill.set("suretysource",getSuretySource((Long)payablebillApManual.getPkValue(),sourtyBill));
            suretybills.add(suretybill);
        }
        payablebillApManual.set("entry_surety",suretybills);
        SaveServiceHelper.save(new DynamicObject[]{payablebillApManual});
    }

    /**
     *
     * 进行担保单的生成，要生成为无效状态
     *
     */
    private void generateSuretyBill(DynamicObject srcBill){
        // Field names are read from the shared map for this entity type, so the entity must be one
        // of the two registered in the constructor.
        String entityName = srcBill.getDataEntityType().getName();
        String bizNoProp = getBizPropName(entityName, "bizno");
        String orgProp = getBizPropName(entityName, "org");
        String creditLimitProp = getBizPropName(entityName, "credit");
        SuretyBean suretyBean;
        List<SuretyBean> suretyList;
        // 判断是否存在担保分录信息，无担保分录信息，就生成默认的单据
        DynamicObjectCollection suretyEntry = srcBill.getDynamicObjectCollection("entry_surety");
        // A source bill that already has entry_surety rows is left alone and no surety bill is
        // built.
        if(EmptyUtil.isEmpty(suretyEntry)){
            suretyBean = generateDefaultSuretyBean(srcBill, bizNoProp, orgProp, creditLimitProp);
            suretyList = new ArrayList<>(1);
            suretyList.add(suretyBean);
            // 将suretyList保持到担保单中
            saveSurety(suretyList);
        }
    }

    /**
     * 将SuretyBean保持到担保单中
     */
    public static void saveSurety(List<SuretyBean> suretyList) {
        // A bean with a surety bill id appends one debt entry row to that loaded bill. A bean
        // without one yields a new disabled surety bill with fixed defaults: Actual/360 basis,
        // fixed interest, today's date with the time cut off, saved status, surety-in-progress
        // status, the current user as creator and demand rate 0. All results are saved in one
        // call, which is skipped when the list is empty.
        List<DynamicObject> suretyDOList = new ArrayList<>(suretyList.size());
        for(SuretyBean suretyBean : suretyList) {
            if(EmptyUtil.isNoEmpty(suretyBean.getSuretyBillId())) {
                DynamicObject suretyBill = TmcDataServiceHelper.loadSingle(suretyBean.getSuretyBillId(), "fbd_suretybill");
                newEntry(suretyBean, suretyBill);
                suretyDOList.add(suretyBill);
            } else {
                DynamicObject newDO = TmcDataServiceHelper.newDynamicObject("fbd_suretybill");
                newDO.set("org", suretyBean.getOrgId());
                newDO.set("finorginfo", suretyBean.getFinOrgId());
                newDO.set("settleaccount", suretyBean.getSettleAccountId());
                newDO.set("currency", suretyBean.getCurrencyId());
                newDO.set("amount", suretyBean.getAmount());
                newDO.set("intdate", suretyBean.getIntDate());
                newDO.set("term", suretyBean.getTerm());
                newDO.set("expiredate", suretyBean.getExpireDate());
                newDO.set("basis", BasisEnum.Actual_360.getValue());
                newDO.set("interesttype", InterestTypeEnum.FIXED.getValue());
                newDO.set("bizdate", DateUtils.truncateDate(new Date()));
                newDO.set("billstatus", BillStatusEnum.SAVE.getValue());
                newDO.set("bizstatus", SuretyBizStatusEnum.SURETY_ING.getValue());
                newDO.set("creator", RequestContext.get().getCurrUserId());
                newDO.set("enable", false);
                newDO.set("demandrate",0);
                newEntry(suretyBean,newDO);
                suretyDOList.add(newDO);
            }
        }
        if(EmptyUtil.isNoEmpty(suretyDOList)){
            // Logs the demand rate of the first bill only.
            logger.info("活期利率的值是：{}", suretyDOList.get(0).getString("demandrate"));
            SaveServiceHelper.save(suretyDOList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Appends one row to the surety bill's entry collection from the bean's debt fields. When the
     * bean has a credit id, it also loads an audited cfm_credituse record for that credit limit
     * and source bill number. It copies that record's currency, and its realamt into both
     * creditamount and releasecreditamt. Without a matching record those credit fields stay unset.
     */
    private static void newEntry(SuretyBean suretyBean, DynamicObject suretyBill) {
        DynamicObjectCollection entry = suretyBill.getDynamicObjectCollection("entry");
        DynamicObject entryRow = entry.addNew();
        entryRow.set("debttype", suretyBean.getSrcBillType());
        entryRow.set("debtbillno", suretyBean.getSrcBillNo());
        entryRow.set("bizno", suretyBean.getBizNo());
        entryRow.set("debtbillid", suretyBean.getSrcBillId());
        entryRow.set("counterparty", suretyBean.getDebtFinOrgId());
        entryRow.set("debtcurrency", suretyBean.getDebtCurrencyId());
        entryRow.set("debtamt", suretyBean.getDebtAmount());
        entryRow.set("debtstartdate", suretyBean.getDebtStartDate());
        entryRow.set("debtenddate", suretyBean.getDebtEndDate());
        entryRow.set("suretysource", suretyBean.getSuretySource());
        entryRow.set("suretystatus", suretyBean.getBizStatus());

        if (EmptyUtil.isNoEmpty(suretyBean.getCreditId())) {
            entryRow.set("credit", suretyBean.getCreditId());
            QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            qFilter.and(new QFilter("creditlimit", "=", suretyBean.getCreditId())).and(new QFilter("sourcebillno", "=", suretyBean.getSrcBillNo()));
            DynamicObject creditUse = TmcDataServiceHelper.loadSingle("cfm_credituse", "currency,realamt", qFilter.toArray());
            if (EmptyUtil.isNoEmpty(creditUse)) {
                entryRow.set("creditcurrency", creditUse.getDynamicObject("currency").getPkValue());
                entryRow.set("creditamount", creditUse.getBigDecimal("realamt"));
                entryRow.set("releasecreditamt", creditUse.getBigDecimal("realamt"));
            }
        }
    }

    /**
     * Returns the source field name for a generic attribute; for example
     * (cdm_payablebill_ap_manual, amount) gives amounttotal and (cdm_payablebill, finorginfo)
     * gives an empty string. Callers must pass an entity type registered in the constructor.
     */
    protected String getBizPropName(String entityName, String prop) {
        Map<String, String> bizPropMap = entityBizPropMap.get(entityName);
        return bizPropMap.get(prop);
    }

    /**
     * 组装新增绑定担保单的信息
     * @param srcBill 源单
     * @param bizNoProp 单据编号prop
     * @param orgProp 使用组织信息prop
     * @param creditLimitProp 额度信息prop
     * @return 默认的担保实体
     */
    private SuretyBean generateDefaultSuretyBean(DynamicObject srcBill, String bizNoProp, String orgProp, String creditLimitProp) {
        SuretyBean suretyBean = new SuretyBean();
        suretyBean.setSrcBillId(srcBill.getLong("id"));
        suretyBean.setSrcBillType(srcBill.getDataEntityType().getName());
        suretyBean.setSrcBillNo(srcBill.getString("billno"));
        suretyBean.setBizNo(srcBill.getString(bizNoProp));
        String entityName = srcBill.getDataEntityType().getName();
        String finOrgProp = getBizPropName(entityName,"finorginfo");
        // For the manual AP entity the organisation comes from drawerorg on the first entryentity
        // row only, and it fills both finorginfo and the debt counterparty; an empty collection or
        // empty field leaves both unset.
        if (EmptyUtil.isNoEmpty(finOrgProp)) {
            DynamicObjectCollection entryentity = srcBill.getDynamicObjectCollection("entryentity");
            if (EmptyUtil.isNoEmpty(entryentity) && EmptyUtil.isNoEmpty(entryentity.get(0).getDynamicObject(finOrgProp))) {
                suretyBean.setFinOrgId(entryentity.get(0).getDynamicObject(finOrgProp).getLong("id"));
                suretyBean.setDebtFinOrgId(entryentity.get(0).getDynamicObject(finOrgProp).getLong("id"));
            }
        }
        String currencyProp = getBizPropName(entityName,"currency");
        // Currency and amount are copied to both the surety and the debt side, so a new surety
        // bill covers the full bill amount; the mapped currency field must be set on the source
        // bill.
        suretyBean.setCurrencyId(srcBill.getDynamicObject(currencyProp).getLong("id"));
        suretyBean.setDebtCurrencyId(srcBill.getDynamicObject(currencyProp).getLong("id"));
        String amountProp = getBizPropName(entityName,"amount");
        suretyBean.setAmount(srcBill.getBigDecimal(amountProp));
        suretyBean.setDebtAmount(srcBill.getBigDecimal(amountProp));
        DynamicObject org = srcBill.getDynamicObject(orgProp);
        suretyBean.setOrgId(org.getLong("id"));

        // Bills built on this path are always marked as hand-entered.
        suretyBean.setSuretySource(BillSourceEnum.HAND.getValue());
        String bizStatus = getActDebtBizStatus(srcBill, entityName);
        suretyBean.setBizStatus(bizStatus);
        DynamicObject creditLimit = srcBill.getDynamicObject(creditLimitProp);
        if(EmptyUtil.isNoEmpty(creditLimit)) {
            suretyBean.setCreditId(creditLimit.getLong("id"));
        }
        String startDateProp = getBizPropName(entityName,"debtstartdate");
        // Only the start date is taken from the source; the debt end date is never set here.
        if (EmptyUtil.isNoEmpty(startDateProp) && EmptyUtil.isNoEmpty(srcBill.getDate(startDateProp))){
            suretyBean.setDebtStartDate(srcBill.getDate(startDateProp));
        }
        return suretyBean;
    }

    /**
     * 获取实际票据状态，为担保单的登记状态做准备
     */
    public String getActDebtBizStatus(DynamicObject bizBill, String entityName){
        // Starts at guaranting. A cdm_payablebill becomes settled only when draftbillstatus is
        // payoffed or sendback, so a bill with any other draft status stays guaranting. The manual
        // AP entity is always settled, and any other entity keeps guaranting.
        String suretyStatus = "guaranting";
        if("cdm_payablebill".equals(entityName)){
            String draftStatus = bizBill.getString("draftbillstatus");
            if("payoffed".equals(draftStatus)  || "sendback".equals(draftStatus)){
                suretyStatus = "settled";
            }
        } else if("cdm_payablebill_ap_manual".equals(entityName)){
            suretyStatus = "settled";
        }
        return suretyStatus;
    }

    /**
     * Returns the suretysource of the first entry row whose debtbillid equals the given id,
     * falling back to hand entry when no row matches.
     */
    private String getSuretySource(Long id, DynamicObject suretyBill) {
        DynamicObjectCollection entrys = suretyBill.getDynamicObjectCollection("entry");
        for(DynamicObject entry : entrys){
            Long debtBillId = entry.getLong("debtbillid");
            if(id.equals(debtBillId)){
                String suretySource = entry.getString("suretysource");
                return suretySource;
            }
        }
        return BillSourceEnum.HAND.getValue();
    }
}

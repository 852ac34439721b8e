package kd.tmc.cdm.formplugin.tradebill;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.PayeeTypeEnum;
import kd.tmc.cdm.common.helper.TradeBillWorkcalendarHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.surety.SuretyEntryIntInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class TradeBillTplEdit extends AbstractTmcBillEdit {

    private static Log logger = LogFactory.getLog(TradeBillTplEdit.class);
    private static final BigDecimal PERCENT = new BigDecimal("0.01");

    private boolean skipPropChange; // 跳过字段值改变事件处理流程

    /**
     * 计算抵扣保证金利息
     */
    private void calcDeInterestAmountAllEntry() {
        //交易类型为payoff
        boolean tradeTypeStr = "payoff".equalsIgnoreCase(this.getModel().getValue("tradetype").toString());
        // 是否抵扣保证金
        boolean isDeductDeposit = this.getModel().getDataEntity().getBoolean("depositdeduct");
        //抵扣方式
        String deducttypeStr = (String) this.getModel().getValue("deducttype");
        if (!"1".equalsIgnoreCase(deducttypeStr) || !tradeTypeStr || !isDeductDeposit) {
            return;
        }
        Date bizDate = (Date) this.getModel().getValue("bizdate");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("depositentry");
        if (EmptyUtil.isNoEmpty(entryEntity)) {
            List<SuretyEntryIntInfo> listParam = new ArrayList<>(8);
            for (int i = 0; i < entryEntity.size(); i++) {
                BigDecimal dpdeductamount = (BigDecimal) this.getModel().getValue("dpdeductamount", i);
                DynamicObject dpBillDy = (DynamicObject) this.getModel().getValue("dpbillno", i);
                if (EmptyUtil.isEmpty(dpBillDy)) {
                    continue;
                }
                String revenueway = dpBillDy.getString("revenueway");
                if ("norevenue".equalsIgnoreCase(revenueway)) {
                    //付息方式为无收益，则不处理
                    continue;
                }
                Long suretyBillId = dpBillDy.getLong("id");
                SuretyEntryIntInfo suretyEntryIntInfo = new SuretyEntryIntInfo();
                suretyEntryIntInfo.setEndDate(bizDate);
                suretyEntryIntInfo.setRepayAmt(dpdeductamount);
                suretyEntryIntInfo.setSuretyBillId(suretyBillId);
                listParam.add(suretyEntryIntInfo);
            }
            logger.info("param is:" + SerializationUtils.toJsonString(listParam));
            if (EmptyUtil.isEmpty(listParam) || listParam.size() == 0) {
                return;
            }
            try {
                Object result = DispatchServiceHelper.invokeBizService("tmc", "fbd", "suretyService", "calIntForCdm", new Object[]{listParam});
                logger.info("resuilt is:" + SerializationUtils.toJsonString(result));
                if (!EmptyUtil.isNoEmpty(result) || ((Map) result).size() <= 0) {
                    for (int i = 0; i < entryEntity.size(); i++) {
                        DynamicObject dpBillDy = (DynamicObject) this.getModel().getValue("dpbillno", i);
                        if (EmptyUtil.isEmpty(dpBillDy)) {
                            continue;
                        }
                        this.getView().setEnable(false, i, "dinterestamount");
                        BigDecimal preDinterestamount = (BigDecimal) this.getModel().getValue("dinterestamount", i);
                        if (preDinterestamount.compareTo(BigDecimal.ZERO) != 0) {
                            this.skipPropChange = true;
                            this.getModel().setValue("dinterestamount", BigDecimal.ZERO, i);
                        }
                    }
                    return;
                }
                Map<Long, BigDecimal> resultMap = (Map) result;
                if (!EmptyUtil.isNoEmpty(resultMap) || resultMap.size() <= 0) {
                    return;
                }
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject dpBillDy = (DynamicObject) this.getModel().getValue("dpbillno", i);
                    if (EmptyUtil.isEmpty(dpBillDy)) {
                        continue;
                    }
                    Long suretyBillId = dpBillDy.getLong("id");
                    BigDecimal dinterestamount = resultMap.get(suretyBillId);
                    //大于0 才能输入
                    boolean isNotZero = BigDecimal.ZERO.compareTo(dinterestamount) < 0;
                    this.getView().setEnable(isNotZero, i, "dinterestamount");
                    BigDecimal preDinterestamount = (BigDecimal) this.getModel().getValue("dinterestamount", i);
                    if (preDinterestamount.compareTo(dinterestamount) != 0) {
                        this.skipPropChange = true;
                        this.getModel().setValue("dinterestamount", dinterestamount, i);
                    }

                }
            } catch (Exception e) {
                this.getView().showTipNotification(e.getMessage());
                logger.error("calcDeInterestAmount has error", e);
            }

        }

    }


    /**
     * 计算贴现利息
     */
    private void calcBillInterest() {

        DynamicObjectCollection disEntrys = (DynamicObjectCollection) this.getModel().getValue("discountentry");

        if (EmptyUtil.isEmpty(disEntrys)) {
            return;
        }
        boolean isAgree = this.getModel().getDataEntity().getBoolean("ispaybyagree");

        BigDecimal allRoughlyInterest = new BigDecimal(BigInteger.ZERO);
        BigDecimal allInterest = new BigDecimal(BigInteger.ZERO);
        BigDecimal allPayinterestamount = new BigDecimal(BigInteger.ZERO);
        for (int i = 0; i < disEntrys.size(); i++) {
            DynamicObject disEntry = (DynamicObject) disEntrys.get(i);
            BigDecimal roughlyAmount = disEntry.getBigDecimal("dis_roughlyinterest");
            allRoughlyInterest = allRoughlyInterest.add(roughlyAmount);
            BigDecimal interestAmount = disEntry.getBigDecimal("dis_interest");
            if (isAgree) {
                BigDecimal dis_payinterestamount = disEntry.getBigDecimal("dis_payinterestamount");
                allPayinterestamount = allPayinterestamount.add(dis_payinterestamount);
            }
            this.skipPropChange = true;
            disEntry.getDynamicObject("dis_selectbillid");
            BigDecimal dis_disCamt = disEntry.getBigDecimal("dis_subamount").subtract(interestAmount);
            this.getModel().setValue("dis_discamt", dis_disCamt, i);
            allInterest = allInterest.add(interestAmount);
        }
        this.skipPropChange = true;
        this.getModel().setValue("roughly_interest", allRoughlyInterest);
        this.skipPropChange = true;
        this.getModel().setValue("alldiscountinterest",
                allInterest.add(allPayinterestamount));
        this.skipPropChange = true;
        this.getModel().setValue("payinterestamount", allPayinterestamount);
        this.getModel().setValue("discount_interest", allInterest);
    }


    /**
     * 计算贴现利息：重算指定行的软利息后汇总
     */
    private void calcEntryInterestBySelf(int rowIndex) {

        DynamicObjectCollection disEntrys = (DynamicObjectCollection) this.getModel().getValue("discountentry");
        if (EmptyUtil.isEmpty(disEntrys)) {
            return;
        }
        BigDecimal allRoughlyInterest = new BigDecimal(BigInteger.ZERO);
        BigDecimal allInterest = new BigDecimal(BigInteger.ZERO);
        BigDecimal payInterest = new BigDecimal(BigInteger.ZERO);
        //计算行的软利息
        DynamicObject disEntry = (DynamicObject) disEntrys.get(rowIndex);
        BigDecimal dis_roughlyAmount = getDisRoughlyInterest(rowIndex, disEntry);

        //计算总的
        for (int i = 0; i < disEntrys.size(); i++) {
            dis_roughlyAmount = ((DynamicObject) disEntrys.get(i)).getBigDecimal("dis_roughlyinterest");
            allRoughlyInterest = allRoughlyInterest.add(dis_roughlyAmount);
            BigDecimal dis_interestAmount = ((DynamicObject) disEntrys.get(i)).getBigDecimal("dis_interest");
            BigDecimal dis_payAmount = ((DynamicObject) disEntrys.get(i)).getBigDecimal("dis_payinterestamount");
            allInterest = allInterest.add(dis_interestAmount);
            payInterest = payInterest.add(dis_payAmount);
        }
        //计算软利息
        this.skipPropChange = true;
        this.getModel().setValue("roughly_interest", allRoughlyInterest);
        //计算协定费用利息
        this.skipPropChange = true;
        this.getModel().setValue("payinterestamount", payInterest);
        //计算总利息
        this.skipPropChange = true;
        this.getModel().setValue("alldiscountinterest",
                allInterest.add(payInterest));
        //计算利息费用
        this.getModel().setValue("discount_interest", allInterest);
    }


    /**
     * 计算贴现利息：重算所有行的软利息后汇总
     */
    private void calcEntryInterest() {

        DynamicObjectCollection disEntrys = (DynamicObjectCollection) this.getModel().getValue("discountentry");

        if (EmptyUtil.isEmpty(disEntrys)) {
            return;
        }
        BigDecimal allRoughlyInterest = new BigDecimal(BigInteger.ZERO);
        BigDecimal payInterest = new BigDecimal(BigInteger.ZERO);
        BigDecimal disCountInterest = new BigDecimal(BigInteger.ZERO);
        for (int i = 0; i < disEntrys.size(); i++) {
            DynamicObject disEntry = (DynamicObject) disEntrys.get(i);
            //重新计算该行软利息
            getDisRoughlyInterest(i, disEntry);
            BigDecimal dis_payAmount = ((DynamicObject) disEntrys.get(i)).getBigDecimal("dis_payinterestamount");
            BigDecimal dis_roughlyinterest = ((DynamicObject) disEntrys.get(i)).getBigDecimal("dis_roughlyinterest");
            BigDecimal dis_interest = ((DynamicObject) disEntrys.get(i)).getBigDecimal("dis_interest");
            allRoughlyInterest = allRoughlyInterest.add(dis_roughlyinterest);
            payInterest = payInterest.add(dis_payAmount);
            disCountInterest = disCountInterest.add(dis_interest);
        }

        //计算软利息
        this.skipPropChange = true;
        this.getModel().setValue("roughly_interest", allRoughlyInterest);
        //计算协定费用利息
        this.skipPropChange = true;
        this.getModel().setValue("payinterestamount", payInterest);
        //计算总利息
        this.getModel().setValue("alldiscountinterest",
                disCountInterest.add(payInterest));
        //计算利息费用
        this.getModel().setValue("discount_interest", disCountInterest);
    }

    private BigDecimal getDisRoughlyInterest(int i, DynamicObject disEntry) {
        DynamicObject billDy = (DynamicObject) disEntry.getDynamicObject("dis_selectbillid");
        //匹配贴现金额
        BigDecimal dis_billAmount = disEntry.getBigDecimal("dis_subamount");
        //票据到期日
        Date dis_expireDate = billDy.getDate("draftbillexpiredate");
        //贴现天数
        int dis_days = disEntry.getInt("dis_days");
        //业务日期
        Date bizDate = (Date) this.getModel().getValue("bizdate");
        //贴现利率
        BigDecimal rate = ((BigDecimal) this.getModel().getValue("rate")).multiply(PERCENT).setScale(10, RoundingMode.HALF_UP);
        //计息天数
        int interestday = Integer.parseInt((String) this.getModel().getValue("interestday"));
        //实际持有天数
        int days = (DateUtils.getDiffDays(bizDate, dis_expireDate)) - 1 + dis_days;
        //币别精度
        int amtprecision = this.getModel().getDataEntity().getDynamicObject("currency").getInt("amtprecision");
        //计算软利息：匹配金额*利率*持有天数/计息天数
        BigDecimal disRoughlyInterest = dis_billAmount.multiply(
                rate.multiply(new BigDecimal(days)).divide(new BigDecimal(interestday), amtprecision)
        ).setScale(amtprecision, 4);
        BigDecimal dis_ownInterestAmount = disRoughlyInterest;
        boolean ispaybyagree = this.getModel().getDataEntity().getBoolean("ispaybyagree");
        BigDecimal dis_payinterestamount = BigDecimal.ZERO;
        if (ispaybyagree) {
            //协定费率
            BigDecimal agreeRate = this.getModel().getDataEntity().getBigDecimal("agreerate").multiply(PERCENT);
            //协定费用利息：软利息*协定费率
            dis_payinterestamount = disRoughlyInterest.multiply(agreeRate).setScale(amtprecision, 4);
            dis_ownInterestAmount = disRoughlyInterest.subtract(dis_payinterestamount);
        }
        //软利息
        this.skipPropChange = true;
        this.getModel().setValue("dis_roughlyinterest", disRoughlyInterest, i);
        //利息费用：软利息-协定利息，利息
        this.skipPropChange = true;
        this.getModel().setValue("dis_interest", dis_ownInterestAmount, i);
        //协定费用利息
        this.skipPropChange = true;
        this.getModel().setValue("dis_payinterestamount", dis_payinterestamount, i);
        //更新实收金额 = 贴现金额 - 利息费用
        this.skipPropChange = true;
        BigDecimal dis_disCamt = disEntry.getBigDecimal("dis_subamount").subtract(dis_ownInterestAmount);
        this.getModel().setValue("dis_discamt", dis_disCamt, i);
        //计算软利息的值
        return disRoughlyInterest;
    }


    private TableValueSetter createSplitDataRow(AbstractFormDataModel model,
                                                DynamicObject entry,
                                                DynamicObject draftBillDy,
                                                Map<String, Object> resultMap) {

        TableValueSetter vs = new TableValueSetter();
        vs.addField("e_draftbill");
        vs.addField("e_subdraftbillstatus");
        vs.addField("e_billamt");
        vs.addField("e_oldstatus");
        vs.addField("e_transtatus");
        vs.addField("e_subbillendflag");
        vs.addField("e_subbillstartflag");
        vs.addField("e_subbillquantity");
        vs.addField("e_subbillsrange");
        vs.addField("e_subbillamount");
        //子票区间结束标识
        long subbillendflag = (long) resultMap.get("subbillendflag");
        //子票区间起始标识
        long subbillstartflag = (long) resultMap.get("subbillstartflag");
        //子票据张数
        long subbillquantity = (long) resultMap.get("subbillquantity");
        //子票据票号范围
        String subbillsrange = (String) resultMap.get("subbillsrange");
        //子票据金额
        BigDecimal subbillamount = (BigDecimal) resultMap.get("subbillamount");

        Object[] object = {draftBillDy.getLong("id"), "registered",
                draftBillDy.getBigDecimal("supperbillamount"), entry.getString("oldstatus"),
                entry.getString("transtatus"), subbillendflag, subbillstartflag, subbillquantity, subbillsrange, subbillamount};
        vs.addRow(object);
        model.batchCreateNewEntryRow("subentrys", vs);
        return vs;

    }

    private TableValueSetter createDpDataRow(AbstractFormDataModel model, Set<String> billNos, DynamicObject depositDyj, String dpSource) {
        QFilter draftBillNoFilter = new QFilter("draftbillno", QCP.in, billNos);
        QFilter rpTypeFilter = new QFilter("rptype", QCP.equals, "paybill");
        QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, "C");
        QFilter draftBillStatusFilter = new QFilter("draftbillstatus", QCP.equals, "registered");
        DynamicObject[] payableBills = TmcDataServiceHelper.load("cdm_payablebill", "id,suretymoney",
                new QFilter[]{draftBillNoFilter, rpTypeFilter, billStatusFilter, draftBillStatusFilter});
        BigDecimal suretyMoneyTotal = BigDecimal.ZERO;
        for (DynamicObject payableBill : payableBills) {
            suretyMoneyTotal = suretyMoneyTotal.add(payableBill.getBigDecimal("suretymoney"));
        }
        // 默认抵扣金额
        BigDecimal surplusAmount = EmptyUtil.isEmpty(depositDyj.getBigDecimal("surplusamount")) ? BigDecimal.ZERO : depositDyj.getBigDecimal("surplusamount");
        BigDecimal defaultSuretyAmount = surplusAmount.compareTo(suretyMoneyTotal) >= 0 ? suretyMoneyTotal : surplusAmount;
        TableValueSetter vs = new TableValueSetter();
        vs.addField("guarantway");
        vs.addField("dpbillno");
        vs.addField("dpremainamount");
        vs.addField("dpdeductamount");
        vs.addField("dpsource");
        vs.addRow(new Object[]{"deposit", depositDyj.getLong("id"), depositDyj.getBigDecimal("surplusamount"), defaultSuretyAmount, dpSource});
        model.batchCreateNewEntryRow("depositentry", vs);
        return vs;
    }

    private TableValueSetter createDisDataRow(DynamicObject draftBillDy, Map<String, BigDecimal> amountMap) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("dis_selectbillid");
        vs.addField("dis_subamount");
        vs.addField("dis_days");
        vs.addField("dis_roughlyinterest");
        vs.addField("dis_interest");
        vs.addField("dis_discamt");
        vs.addField("dis_payinterestamount");
        vs.addRow(new Object[]{draftBillDy.getPkValue(),
                amountMap.get("dis_billAmount"), TradeBillWorkcalendarHelper.buildDraftBillDyForDisDays(draftBillDy), amountMap.get("disRoughlyInterest"),
                amountMap.get("dis_count_Interest"), amountMap.get("disRecAmount"), amountMap.get("disPayOfferInterest")});
        model.batchCreateNewEntryRow("discountentry", vs);
        return vs;
    }

    /**
     * 背书登记：银行and单位
     */
    private void addBeendorRegisterListener() {
        if (this.getModel().getProperty("beendorsor") != null) {
            BasedataEdit beendorsor = (BasedataEdit) this.getControl("beendorsor");
            String payeetype = this.getModel().getValue("payeetypetext").toString();
            if (beendorsor != null) {
                beendorsor.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    if (StringUtils.equals(payeetype, PayeeTypeEnum.BOS_ORG.getValue())) {
                        QFilter filter = new QFilter("fisbankroll", QCP.equals, "1");
                        showParameter.setCustomParam("orgFuncId", "08");
                        List<QFilter> qfilter = showParameter.getListFilterParameter().getQFilters();
                        qfilter.add(filter);
                    }
                });
            }
        }
    }

    /**
     * 质押登记：银行and单位
     */
    private void addPledgeRegisterListener() {
        if ("pledge".equals(this.getModel().getValue("tradeType"))) {
            if (this.getModel().getProperty("pledgeebase") != null) {
                BasedataEdit pledgee = (BasedataEdit) this.getControl("pledgeebase");
                String pledgetype = this.getModel().getValue("pledgeetype").toString();
                if (pledgee != null) {
                    pledgee.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        if (StringUtils.equals(pledgetype, PayeeTypeEnum.BOS_ORG.getValue())) {
                            QFilter filter = new QFilter("fisbankroll", QCP.equals, "1");
                            showParameter.setCustomParam("orgFuncId", "08");
                            List<QFilter> qfilter = showParameter.getListFilterParameter().getQFilters();
                            qfilter.add(filter);
                        }
                    });
                }
            }
        }
    }

    /**
     * 贴现付息方：银行and单位
     */
    private void addDiscountPayerRegisterListener() {
        logger.info("end");
        if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(this.getModel().getValue("tradeType"))) {
            if (this.getModel().getProperty("agreepayertype") != null) {
                BasedataEdit payerofinterest = (BasedataEdit) this.getControl("payerofinterest");
                Object agreepayertypeObj = this.getModel().getValue("agreepayertype");
                if (payerofinterest != null && null != agreepayertypeObj) {
                    String agreepayertype = agreepayertypeObj.toString();
                    payerofinterest.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        if (StringUtils.equals(agreepayertype, PayeeTypeEnum.BOS_ORG.getValue())) {
                            QFilter filter = new QFilter("fisbankroll", QCP.equals, "1");
                            showParameter.setCustomParam("orgFuncId", "08");
                            List<QFilter> qfilter = showParameter.getListFilterParameter().getQFilters();
                            qfilter.add(filter);
                        }
                    });
                }
            }
        }
    }

    /**
     * 根据收款人类型设置被背书人
     */
    private void setBeendorsor() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String payeeTypeText = model.getDataEntity().getString("payeetypetext");
        if (EmptyUtil.isNoEmpty(payeeTypeText)) {
            if (PayeeTypeEnum.OTHER.getValue().equals(payeeTypeText)) {
                this.skipPropChange = true;
                model.setValue("payeetype", null);
                this.skipPropChange = false;
                view.setVisible(true, "beendorsortext");
                view.setVisible(false, "beendorsor");
                view.setEnable(true, "bank");
            } else {
                this.skipPropChange = true;
                model.setValue("payeetype", payeeTypeText);
                this.skipPropChange = false;
                view.setVisible(true, "beendorsor");
                view.setVisible(false, "beendorsortext");
                view.setEnable(false, "bank");
            }
        }
    }

}

package kd.tmc.cdm.formplugin.tradebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class TradeBillTplEdit  extends AbstractTmcBillEdit {

    private final static List<String> payBillTradeKeyList = Arrays.asList(DraftTradeTypeEnum.PAYOFF.getValue(),DraftTradeTypeEnum.PAYINTEREST.getValue(),DraftTradeTypeEnum.REFUND.getValue());
    private boolean skipPropChange;


    /**
     * 清空金额信息，待计算
     */
    private void clearBankAmt(){
        BigDecimal owndiscountinterest = (BigDecimal) getModel().getValue("owndiscountinterest");
        BigDecimal payinteramount_bank = (BigDecimal) getModel().getValue("payinteramount_bank");
        if(null != owndiscountinterest && BigDecimal.ZERO.compareTo(owndiscountinterest) != 0) {
            skipPropChange = true;
            getModel().setValue("owndiscountinterest", 0);
        }
        if(null != payinteramount_bank && BigDecimal.ZERO.compareTo(payinteramount_bank) != 0) {
            skipPropChange = true;
            getModel().setValue("payinteramount_bank", 0);
        }
    }


    /**
     * 计算贴现息
     */
    private void calcDiscountInterest(){
        boolean ispaybyagree = getModel().getDataEntity().getBoolean("ispaybyagree");
        Map<String, BigDecimal> stringBigDecimalMap = TradeBillAmountHelper.calcDiscountInterest(getModel().getDataEntity(true));
        BigDecimal interest = stringBigDecimalMap.getOrDefault("discount_interest",BigDecimal.ZERO);
        BigDecimal payinterestamount = stringBigDecimalMap.getOrDefault("payinterestamount",BigDecimal.ZERO);
        BigDecimal roughly_interest = stringBigDecimalMap.getOrDefault("roughly_interest",BigDecimal.ZERO);
        if (ispaybyagree) {
            // 勾选【约定利息代付】时带出代付利息
            setValWithoutPropChgEvt(getView(), getModel(),"payinterestamount", payinterestamount);
        }
        // 贴现息
        setValWithoutPropChgEvt(getView(), getModel(),"discount_interest", interest);
        // 总计息 = 贴现息+代付利息
        getModel().setValue("alldiscountinterest", interest.add(payinterestamount));
        // 粗息
        getModel().setValue("roughly_interest", roughly_interest);
    }


    /**
     * 计算托收金额
     */
    private void calcCollection(){
        getModel().setValue("collection", TradeBillAmountHelper.calcCollection( getModel().getDataEntity(true)));
    }

    /**
     * 校验手续费是否超过合计金额
     */
    private void verifyPoundage(){
        IDataModel model = getModel();
        DynamicObject tradeBill = model.getDataEntity(true);
        BigDecimal sumAmt = tradeBill.getBigDecimal("amount"); //合计金额
        BigDecimal poundage = tradeBill.getBigDecimal("poundage"); //手续费
        if (poundage == null || poundage.floatValue() == 0 ) return;
        //金额为空或为0
        if (sumAmt == null || sumAmt.floatValue() == 0){
            getView().showTipNotification(ResManager.loadKDString("填写手续费前，请先选票。", "CdmBizResource_77", "tmc-cdm-formplugin", new Object[0]),2000);
            model.setValue("poundage", BigDecimal.ZERO);
            return;
        }
        //手续费超过合计金额
        if(poundage.floatValue() > sumAmt.floatValue()){
            getView().showTipNotification(ResManager.loadKDString("手续费金额不能超过合计金额。", "CdmBizResource_76", "tmc-cdm-formplugin", new Object[0]),2000);
            model.setValue("poundage", BigDecimal.ZERO);
        }
    }

    /**
     * 初始化界面字段
     */
    private void initFeilds() {
        DynamicObject tradeBill = getModel().getDataEntity(true);
        // 收集分录票据的币种及承兑人名称
        Set<Object> currencyIds = new HashSet<>();
        Set<Object> recBodyNames = new HashSet<>();
        DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
        if (!EmptyUtil.isEmpty(entrys)) {
            entrys.stream().filter(o -> !EmptyUtil.isEmpty(o.getDynamicObject("draftbill"))).forEach(v -> currencyIds.add(v.getDynamicObject("draftbill").getDynamicObject("currency").getPkValue()));
            entrys.stream().filter(o -> !EmptyUtil.isEmpty(o.getDynamicObject("draftbill"))).forEach(v -> recBodyNames.add(v.getDynamicObject("draftbill").getString("acceptername")));
        }
        if (currencyIds.size() != 1) {
            if(currencyIds.size() > 1) {
                getView().showTipNotification(new CdmBizResource().getTipCurrencyDiff());
            }
            //如果只有不同币种的数据，清空当前币种。如果不是币种不同，则表示为空。
            getModel().setValue("currency",null);
        }else {
            getModel().setValue("currency",currencyIds.iterator().next());
        }

        // 托收且为商业结算时，若票据承兑人名称不唯一，则清空收款人单位名称
        String tradeType = getModel().getDataEntity(true).getString("tradetype");
        DynamicObject draftType = getModel().getDataEntity(true).getDynamicObject("drafttype");

        if(null != draftType){
            String setTlementType = draftType.getString("settlementtype");
            if(DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType) && SettleMentTypeEnum.BUSINESS.getValue().equals(setTlementType) &&  recBodyNames.size() != 1) {
                getModel().setValue("recbodyname", null);
            }
        }
    }

    /**
     * 显示单据体持票人
     */
    private void showRecBody() {
        IFormView view = getView();
        DynamicObject draftType = getModel().getDataEntity(true).getDynamicObject("drafttype");
        String tradeType = getModel().getDataEntity(true).getString("tradetype");
        if (EmptyUtil.isEmpty(draftType)) {
            // 如果票据类型为空, 则单据体的持票人都隐藏
            view.setVisible(Boolean.FALSE, new String[]{"recbody","recbodyname"});
            return;
        }
        // 托收、贴现、托管、代理付息时, 持票人显示f7, 文本隐藏
        // 其他交易类型, 持票人f7和文本都隐藏
        boolean isShow = false;
        if (!(DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType) ||
                DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType) ||
                DraftTradeTypeEnum.TRUSTEESHIP.getValue().equals(tradeType) || DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)  )) {
            view.setEnable(Boolean.TRUE, new String[]{"recbody","recbodyname"});
            view.setVisible(isShow,new String[]{"recbody"});
            view.setVisible(isShow,new String[]{"recbodyname"});

        }else  {
            //票据业务
            view.setVisible(Boolean.TRUE, new String[]{"recbody"});
            view.setVisible(Boolean.FALSE, new String[]{"recbodyname"});
            if(!DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)) {
                BasedataEdit recbody = view.getControl("recbody");
                recbody.setMustInput(Boolean.TRUE);
            }else {
                setMustByIsPayByAgree();
            }
            if(DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)) {
                BasedataEdit bankAccount = view.getControl("bankaccount");
                bankAccount.setMustInput(Boolean.TRUE);
            }
            TextEdit recbodyName = view.getControl("recbodyname");
            recbodyName.setMustInput(Boolean.FALSE);
        }
    }

    /**
     * 根据是否代付利息 来设置必填
     */
    private void setMustByIsPayByAgree(){
        IFormView view = getView();
        boolean isPayByAgree = getModel().getDataEntity().getBoolean("ispaybyagree");
        String agreepayertypeStr = getModel().getDataEntity().getString("agreepayertype");
        boolean isEditdiscountentry = getModel().getDataEntity().getBoolean("iseditdiscountentry");
        boolean isOtherType = "other".equals(agreepayertypeStr);
        BasedataEdit payerofinterest = view.getControl("payerofinterest");
        TextEdit payerofinterestname = view.getControl("payerofinterestname");
        DecimalEdit agreerate = view.getControl("agreerate");
        ComboEdit agreepayertype = view.getControl("agreepayertype");
        TextEdit payinterbankaccount = view.getControl("payinterbankaccount");
        BasedataEdit payinteropenbank = view.getControl("payinteropenbank");
        AmountEdit payinterestamount = view.getControl("payinterestamount");
        AmountEdit dis_payinterestamount = view.getControl("dis_payinterestamount");
        payerofinterest.setMustInput(isPayByAgree && !isOtherType);
        agreerate.setMustInput(isPayByAgree);
        agreepayertype.setMustInput(isPayByAgree);
        payinterbankaccount.setMustInput(isPayByAgree);
        payinteropenbank.setMustInput(isPayByAgree);
        payinterestamount.setMustInput(isPayByAgree);
        dis_payinterestamount.setMustInput(isPayByAgree && isEditdiscountentry);
        // 付息人 类型为 其他
        payerofinterestname.setMustInput(isPayByAgree && isOtherType);
    }

    /**
     * 票据数量及票据合计金额
     */
    private void sumDraftAmtAndCount() {
        Tuple<Integer, BigDecimal> totalAmountAndCount = TradeBillAmountHelper.sumDraftAmtAndCount(getModel().getDataEntity(true));
        int count = totalAmountAndCount.item1;
        BigDecimal totalAmount = totalAmountAndCount.item2;
        if (0 == count) {
            getModel().setValue("drafttype", null);
        }
        getModel().setValue("amount", totalAmount);
        getModel().setValue("draftcount", count);
    }

    @Override
    protected void initControlEvi() {

        DynamicObject draftBill = getModel().getDataEntity(true);

        BasedataEdit draftBillF7 = getControl("draftbill");

        // 票据编辑过滤条件
        draftBillF7.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = getDraftQFilters();
            String tradeType = draftBill.getString("tradetype");
            String rpTypeStr = draftBill.getString("rptype");
            // 新增分录弹框标题适应交易类型
            String caption = getCaption(tradeType);
            showParameter.setCaption(caption);
            if("refund".equals(tradeType) && "receivebill".equals(rpTypeStr)){
                //申请退票单据体票据为单条
                showParameter.setMultiSelect(false);
            }

            showParameter.getListFilterParameter().setQFilters(qFilters);
        });

        BasedataEdit bankAcctF7 = getControl("bankaccount");

        // 银行账户过滤条件
        bankAcctF7.addBeforeF7SelectListener(evt -> {
            if (EmptyUtil.isEmpty(draftBill.getDynamicObject("drafttype"))){
                throw new KDBizException(ResManager.loadKDString("请先维护票据类型","TradeBillTplEdit_2021102801",
                        "tmc-cdm-formplugin",new Object[0]));
            }
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();//账户过滤
            DynamicObject company = draftBill.getDynamicObject("company");
            List<QFilter> qFilters = new ArrayList<>();

            qFilters.add(new QFilter("acctstatus", "in", new String[]{BankAcctStatusEnum.NORMAL.getValue(), "freeze"}));
            long orgID = company == null ? 0 : Long.parseLong(company.getPkValue().toString());
            QFilter accountAuthAssignFilter = TmcAccountHelper.getAccountBankFilterByOrg(orgID);
            qFilters.add(accountAuthAssignFilter);
            showParameter.getListFilterParameter().setQFilters(qFilters);
        });
    }

    private List<QFilter> getDraftQFilters(){
        IDataModel model = getModel();
        List<QFilter> qFilters = new ArrayList<>(10);

        DynamicObject draftTradeBill = model.getDataEntity(true);
        // 币种过滤
        DynamicObject currency = draftTradeBill.getDynamicObject("currency");
        if (!EmptyUtil.isEmpty(currency)) {
            qFilters.add(new QFilter("currency", "=", currency.getPkValue()));
        }

        // 票据池强控
        qFilters.add(new QFilter("billpool", "is null", null).or(new QFilter("billpool", "=", 0)));

        // 公司过滤
        DynamicObject company = draftTradeBill.getDynamicObject("company");
        if (!EmptyUtil.isEmpty(company)) {
            qFilters.add(new QFilter("company", "in", company.getPkValue()));
        }

        // 带入表头票据类型
        DynamicObject draftType = draftTradeBill.getDynamicObject("drafttype");
        if (EmptyUtil.isNoEmpty(draftType)) {
            qFilters.add(new QFilter("draftbilltype", "in", draftType.getPkValue()));
        }


		/*
			分录中已选的票据ID: selectedDaftIds
			页面缓存selectedDraft中的票据ID: draftIds
			缓存中不在分录内的票据ID: targetIds
		*/
        List<Object> selectedDaftIds = new ArrayList<>();
        DynamicObjectCollection entrys = model.getEntryEntity("entrys");
        if (!EmptyUtil.isEmpty(entrys)) {
            entrys.stream().filter(v -> !EmptyUtil.isEmpty(v.getDynamicObject("draftbill"))).forEach(v -> selectedDaftIds.add(v.getDynamicObject("draftbill").getPkValue()));
        }

        // 排除已有分录带入的票据ID
        if (selectedDaftIds.size() > 0) {
            qFilters.add(new QFilter("id", "not in", selectedDaftIds));
        }

        // 只可选择已审核的票据
        qFilters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));

        // 取页面缓存中已选且不在分录中的票据ID
        List<Object> draftIds = JSON.parseObject(getPageCache().get("selectedDraft"), List.class);
        List<Object> targetIds = new ArrayList<>();
        String tradeType = draftTradeBill.getString("tradetype");
        draftIds.stream().filter(v ->!selectedDaftIds.contains(v) ).forEach(o -> targetIds.add(o));

        // 筛选票据可用金额大于0
        QFilter qFilterLock = new QFilter("availableamount", ">", 0);

        // 恢复页面选择的票据
        if (targetIds.size() > 0) {
            qFilterLock.and(new QFilter("id", "in", targetIds));
        }

        if(payBillTradeKeyList.contains(tradeType)) {
            String value = (String) getModel().getValue("rptype");
        }


        qFilters.add(qFilterLock);

        if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {
            // 付票兑付。 来源只能选择 付票
            qFilters.add(new QFilter("rptype", "=", "paybill"));
        } else if (DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType)) {
            qFilters.add(new QFilter("issplit", "=", "1"));
            qFilters.add(new QFilter("subbillquantity", ">", 1));
            qFilters.add(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue()));
            qFilters.add(new QFilter("amount", ">", 0));
            // 过滤来源
            String rptype = draftTradeBill.getString("rptype");
            if (rptype != null && rptype.length() > 0) {
                qFilters.add(new QFilter("rptype", "=", rptype));
            }
        } else if (DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)){
            // 代付息：
            String rptype = (String)getModel().getValue("rptype");
            qFilters.add(new QFilter("ispayinterest", "=", "0") );
            qFilters.add(new QFilter("rptype", "=", rptype));
            if("receivebill".equalsIgnoreCase(rptype)) {
                // 收票代付息：已背书
                qFilters.add(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.ENDORSED.getValue()));
            }else {
                // 付票代付息：已登记
                qFilters.add(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue()));
            }
        } else if(!DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)){
            // 其他来源默认收票
            qFilters.add(new QFilter("rptype", "=", "receivebill"));
        }

        if(DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)){
            //申请退票
            qFilters.add(new QFilter("isrefund","=","0").or(QFilter.isNull("isrefund")));
            String rptype = draftTradeBill.getString("rptype");
            if (rptype != null && rptype.length() > 0) {
                qFilters.add(new QFilter("rptype", "=", rptype));
            }else {
                rptype = "receivebill";
                getModel().setValue("rptype","receivebill");
            }
            if("receivebill".equals(rptype)){
                //收票退票：已背书
                qFilters.add(new QFilter("draftbillstatus", "in", new String[]{DraftBillStatusEnum.ENDORSED.getValue()}));
            }else {
                qFilters.add(new QFilter("draftbillstatus", "in", getOperableStatus(tradeType)));
            }
        }else if(!DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)){
            qFilters.add(new QFilter("draftbillstatus", "in", getOperableStatus(tradeType)));
        }

        if(DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType)){
            qFilters.add(new QFilter("istransfer", "=", "1"));
        }

        // 付票兑付或来源为付票时，只选转账成功的票据
        String rpType = draftTradeBill.getString("rptype");
        if (StringUtils.equals(DraftTradeTypeEnum.PAYOFF.getValue(), tradeType) || StringUtils.equals(rpType, ReceivePayTypeEnum.PAYBILL.getValue())) {
            qFilters.add(new QFilter("draftbilltranstatus", "=", DraftTranStatusEnum.SUCCESS.getValue()));
        }


        return qFilters;
    }

}

package kd.tmc.cdm.formplugin.tradebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.PayeeTypeEnum;
import kd.tmc.cdm.common.helper.TradeBillWorkcalendarHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class TradeBillTplEdit extends AbstractTmcBillEdit {
	private static Log logger = LogFactory.getLog(kd.tmc.cdm.formplugin.tradebill.TradeBillTplEdit.class);
	private static final String CACHE_COMPANY = "company";
	private static final BigDecimal PERCENT = new BigDecimal("0.01");
	private static final BigDecimal STANDARAMOUNT = new BigDecimal("0.01");
	private static final int PRESION = 10;
	private boolean confirm = true;
	private static final String CACHE_TRADETYPE = "tradeType";
	private static final String CACHE_BIZDATE = "bizdate";
	private static final String CACHE_DRAFTTYPE = "draftType";
	private static final String TRADETYPECACHE = "tradetypeCache";
	private static final String[] needUpdateOpKeyArr = {"save", "submit", "submitele", "drawbillsave", "canceldrawbill", "audit", "unaudit"};
	private static final List<String> updateBankInterestPayKeyList = Arrays.asList("rate", "interestday", "discount_days", "agreerate", "bizdate", "rptype", "drafttype", "draftbill", "dis_days");

	private static final List<String> payBillTradeKeyList = Arrays.asList(DraftTradeTypeEnum.PAYOFF.getValue(),DraftTradeTypeEnum.PAYINTEREST.getValue(),DraftTradeTypeEnum.REFUND.getValue());
	private static boolean isSetbank = false;
    private boolean skipPropChange;

	public void registerListener(EventObject e) {
        super.registerListener(e);
        ((TextEdit) (Object) getView().getControl("bankacct")).addButtonClickListener(this);
        ((TextEdit) (Object) getView().getControl("pledgeeaccount")).addButtonClickListener(this);
        ((TextEdit) (Object) getView().getControl("payinterbankaccount")).addButtonClickListener(this);

        addBeendorRegisterListener();
        addPledgeRegisterListener();
        addDiscountPayerRegisterListener();
        addDepositAccountListener();
        fillVisibleAndDataForPledge();
		if(DraftTradeTypeEnum.DISCOUNT.getValue().equals(this.getModel().getValue("tradetype"))){
			creditlimitClick();
			setPayInterestorVisible();
		}
        setrpty();
		if (null == this.getModel().getValue("bizfinishdate")){
			this.getModel().setValue("bizfinishdate", this.getModel().getValue("bizdate"));
		}
		sePayOffMustInput();
    }


	private void sePayOffMustInput() {
		ComboEdit deductTypeStr=(ComboEdit) getView().getControl("deducttype");
		if(DraftTradeTypeEnum.PAYOFF.getValue().equals(this.getModel().getValue("tradetype"))){
			deductTypeStr.setMustInput(true);
		}else{
			deductTypeStr.setMustInput(false);
		}
	}

	/**
	 * 按单据币别过滤保证金账户的F7选择范围
	 */
	private void addDepositAccountListener() {
		BasedataEdit depositAccount = (BasedataEdit)getControl("depositaccount");
		if (Objects.nonNull(depositAccount)) {
			depositAccount.addBeforeF7SelectListener(evt -> {
				ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
				DynamicObject currency = (DynamicObject)getModel().getValue("currency");
				if (Objects.nonNull(currency)) {
					parameter.getListFilterParameter().setFilter(new QFilter("currency.fbasedataid", "=", currency.getPkValue()));
				}
			});
		}
	}

	private void fillVisibleAndDataForPledge(){
		if ("pledge".equals(this.getModel().getValue("tradetype"))) {
			Object pledgeType = this.getModel().getValue("pledgeetype");
			if ("other".equals(pledgeType)) {
				this.getView().setVisible(Boolean.valueOf(false), new String[]{"pledgeeaccount", "pledgeebase"});
				this.getView().setVisible(Boolean.valueOf(true), new String[]{"pledgeeaccounttext", "pledgeetext"});
			} else if ("bd_finorginfo".equals(pledgeType)) {
				this.getView().setVisible(Boolean.valueOf(false), new String[]{"pledgeeaccount", "pledgeetext"});
				this.getView().setVisible(Boolean.valueOf(true), new String[]{"pledgeebase", "pledgeeaccounttext"});
			} else {
				this.getView().setVisible(Boolean.valueOf(false), new String[]{"pledgeeaccounttext", "pledgeetext"});
				this.getView().setVisible(Boolean.valueOf(true), new String[]{"pledgeeaccount", "pledgeebase"});
			}
		}
		if ("pledge".equals(this.getModel().getValue("tradetype")) && EmptyUtil.isEmpty(this.getModel().getValue("pledgeetypebase"))) {
			this.getModel().setValue("pledgeetypebase", "bd_finorginfo");
		}
	}

	public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }


	public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String tradeType = (String)fsp.getCustomParam("tradeType");
        if(DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)){
            this.getView().setEnable(Boolean.FALSE, new String[]{"tradetype"});
        }
        String tradetypeStr = this.getModel().getDataEntity(true).getString("tradetype");
        ComboEdit deductTypeStr=(ComboEdit) getView().getControl("deducttype");
        if(DraftTradeTypeEnum.PAYOFF.getValue().equals(tradetypeStr)){
            deductTypeStr.setMustInput(true);
        }else{
            deductTypeStr.setMustInput(false);
        }
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrys");
        int size = entrys.size();
		List<Long> draftBillIds = new ArrayList(size);
        for(int i = 0; i < size; ++i) {
            DynamicObject draftBill = ((DynamicObject)entrys.get(i)).getDynamicObject("draftbill");
            draftBillIds.add(draftBill.getLong("id"));
		}

		//查询出汇票，之后保存进map中
		DynamicObjectCollection draftDyArr = QueryServiceHelper.query("cdm_draftbillf7",
				"id,amount,subbillrange,subbillquantity,subbillstartflag,subbillendflag,lockedamount,usedamount,availableamount",
				new QFilter[]{new QFilter("id","in",draftBillIds)});
		Map<Long, DynamicObject> idAndDyMap = new HashMap(8);
		if(EmptyUtil.isNoEmpty(draftDyArr)){
			idAndDyMap =draftDyArr.stream().collect(Collectors.toMap(x ->x.getLong("id"),x->x));
		}
		Set<Date> dateSet = new HashSet(4);

        for(int i = 0; i < size; ++i) {
            DynamicObject draftBill = ((DynamicObject)entrys.get(i)).getDynamicObject("draftbill");
            String eledraftstatus = draftBill.getString("eledraftstatus");
            String eledraftstatusNew = draftBill.getString("eledraftstatusnew");
            BigDecimal billamount = (BigDecimal)this.getModel().getValue("billamt", i);
            String oldelestatus = (String)this.getModel().getValue("billoldelestatus", i);
            if (null == billamount || BigDecimal.ZERO.compareTo(billamount) == 0) {
                skipPropChange = true;
				this.getModel().setValue("billamt", draftBill.getBigDecimal("availableamount"), i);
				}

            if (EmptyUtil.isEmpty(oldelestatus)) {
				this.getModel().setValue("billoldelestatus", eledraftstatus, i);
                boolean isSplitAndEleBill =false;
                isSplitAndEleBill = isSplitAndEleBill(draftBill);
                if(isSplitAndEleBill){
					this.getModel().setValue("billoldelestatus", eledraftstatusNew, i);
				}
			}

            //将汇票详情中的部分字段填充到分录
            DynamicObject currDraft = idAndDyMap.get(draftBill.getLong("id"));
            if(EmptyUtil.isNoEmpty(currDraft)){
                this.getModel().setValue("billamountfield",currDraft.getBigDecimal("amount"),i);
                this.getModel().setValue("subbillrangefield",currDraft.getString("subbillrange"),i);
                this.getModel().setValue("subbillquantityfield",currDraft.getLong("subbillquantity"),i);
                this.getModel().setValue("subbillstartflagfield",currDraft.getLong("subbillstartflag"),i);
                this.getModel().setValue("subbillendflagfield",currDraft.getBigDecimal("subbillendflag"),i);
            }
            Date expireDate = draftBill.getDate("draftbillexpiredate");
            if(EmptyUtil.isNoEmpty(expireDate)){
                dateSet.add(expireDate);
            }
        }
		if(EmptyUtil.isNoEmpty(dateSet)){
			Date maxDate = dateSet.stream().max(Date::compareTo).orElse(null);
			DynamicObject draftTradeBill = this.getModel().getDataEntity(true);
			DynamicObject company = draftTradeBill.getDynamicObject("company");
			Integer diffDay = TradeBillWorkcalendarHelper.getDiffDayForWorkcalendar(maxDate, company);
			this.getModel().setValue("discount_days",diffDay);
		}

        this.getPageCache().put("selectedDraft", JSON.toJSONString(draftBillIds));
		showRecBody();
        String payeeType = this.getModel().getDataEntity().getString("payeetype");
        if (StringUtils.isEmpty(payeeType)){
            this.getModel().setValue("payeetypetext", PayeeTypeEnum.OTHER.getValue());
        }else{
            this.getModel().setValue("payeetypetext", payeeType);
        }
        if (this.getModel().getDataEntity().getLong("sourcebillid") != 0L) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"payeetypetext"});
            this.getView().setVisible(false, new String[]{"beendorsortext"});

        }
        Object payeetypetext = this.getModel().getValue("payeetypetext");
        if (EmptyUtil.isNoEmpty(payeetypetext)) {
            if (PayeeTypeEnum.OTHER.getValue().equals(payeetypetext.toString())) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"beendorsortext"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"beendorsor"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"bank"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"beendorsor"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"beendorsortext"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"bank"});
            }
        }

        DynamicObject draftTypeObj = (DynamicObject)this.getModel().getValue("drafttype");
        if (null == draftTypeObj) {
            return;
        }
        this.selectTradeType(draftTypeObj);
		this.initRefund(this.getModel().getDataEntity(true).getString("tradetype"));
        this.setPledgeMustInput();
        FormShowParameter sp = this.getView().getFormShowParameter();
        OperationStatus status = sp.getStatus();

		Object tradeTypeStr = this.getModel().getValue("tradetype");
		//若是票据拆分的新增状态且为单张，进入分录值处理逻辑
        if (OperationStatus.ADDNEW.equals(status) && "billsplit".equals(tradeTypeStr)) {
            if (entrys.size() > 1) {
                throw new KDBizException(ResManager.loadKDString("票据拆分只能选择一条票据", "TradeBillTplEdit_24", "tmc-cdm-formplugin", new Object[0]));
            }
            this.fillSplitBillData();
            //是否等份拆分
            boolean isequalsplit = (boolean)this.getModel().getValue("isequalsplit");
            if(isequalsplit) {
                DynamicObjectCollection subEntrys = (DynamicObjectCollection)this.getModel().getValue("subentrys");
                BigDecimal e_subBillAmount = ((DynamicObject)subEntrys.get(1)).getBigDecimal("e_subbillamount");
                this.getModel().setValue("billamt", e_subBillAmount, 0);
            }

			this.fillDisBillDataByEntry(entrys, false);
			this.calculateDraftBillCount();
        }

        if (OperationStatus.ADDNEW.equals(status) && "payinterest".equals(tradeTypeStr)) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"tradetype"});
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"rptype"});
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"drafttype"});
            if (size <= 1) {
                this.getModel().setValue("iseditdiscountentry", Integer.valueOf(0));
            } else {
                this.getModel().setValue("iseditdiscountentry", Integer.valueOf(1));
            }
        }

		if(DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeTypeStr) || DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeTypeStr)) {
			this.setBeendorsorInfo();
		}

		if (DraftTradeTypeEnum.BILLSPLIT.getValue().equals(this.getModel().getValue("tradetype")) &&"A".equalsIgnoreCase(this.getModel().getValue("billstatus").toString())) {
			Object subEntrys = this.getModel().getValue("subentrys");
			if (EmptyUtil.isNoEmpty(subEntrys)) {
				DynamicObjectCollection subEntrysDys = (DynamicObjectCollection)subEntrys;
				for(int i = 0; i < subEntrysDys.size()-1;i++){
					this.getView().setEnable(Boolean.valueOf(false), i,new String[]{"e_subbillamount"});
				}
			}
		}

		if (DraftTradeTypeEnum.PAYINTEREST.getValue().equals(this.getModel().getValue("tradetype"))) {
		    DynamicObject dataEntity = this.getModel().getDataEntity();
			boolean billstatus = "A".equalsIgnoreCase(dataEntity.getString("billstatus"));
			String source = dataEntity.getString("source");
			boolean fromPayOrRec = "receiablebill".equalsIgnoreCase(source) || "payablebill".equalsIgnoreCase(source);
			if (fromPayOrRec && billstatus) {
				this.getView().setEnable(Boolean.valueOf(false), new String[]{"tradetype"});
				this.getView().setEnable(Boolean.valueOf(false), new String[]{"rptype"});
				this.getView().setEnable(Boolean.valueOf(false), new String[]{"drafttype"});
			}
        }

        if(DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeTypeStr)){
            this.visibleDiscountInfo();

        }


		String source=(String)this.getModel().getValue("source");
		//来源为业务申请的贴现、质押单据，锁定票据选择和金额
		if(EmptyUtil.isNotEmpty(source) && source.equals("bizapply")
				&& (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeTypeStr)
				|| DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeTypeStr))){
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"selectdraft"});
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"deleteentry"});
			for (int i = 0; i < size; i++) {
				this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"billamt"});

			}
		}
		fillVisibleAndDataForPledge();
		DynamicObject creditlimit =getModel().getDataEntity().getDynamicObject("creditlimited");
		if(EmptyUtil.isNoEmpty(creditlimit)){
			long billId = (long)getModel().getDataEntity().getLong("id");
			this.loadCreditUse(billId);
		}
		if(OperationStatus.ADDNEW.equals(status) && DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeTypeStr)){
			displayDepositEntry();
		}
		this.setOppAccName(tradeTypeStr);
    }

	private void displayDepositEntry() {
		boolean depositDeduct = (boolean) getModel().getValue("depositdeduct");
		AmountEdit control = (AmountEdit) this.getView().getControl("dpdeductamount");
		if(depositDeduct){
			fillDepositDataEntry();
			control.setMustInput(true);
		}else{
			this.getModel().deleteEntryData("depositentry");
			this.getModel().setValue("deductamount",0);
			control.setMustInput(false);
		}
	}

	/**
	 * 判断票据是否为已拆分的电子票据（票据介质为"2"）
	 * @param draftBill
	 * @return
	 */
		private boolean isSplitAndEleBill(DynamicObject draftBill){
			boolean isSplitAndEleBill =false;
			boolean isSplit =draftBill.getBoolean("issplit");
			DynamicObject draftType =(DynamicObject) this.getModel().getValue("drafttype");
			if(EmptyUtil.isNoEmpty(draftType)){
				String billmedium = draftType.getString("billmedium");
				if("2".equals(billmedium) && isSplit){
					isSplitAndEleBill =true;
				}
			}
			return isSplitAndEleBill;
	}

	private boolean isNeedEqualSplitBill(){
        boolean isSplitAndEleBill =false;
        DynamicObject draftType =(DynamicObject) this.getModel().getValue("drafttype");
		String tradeTypeStr = (String) this.getModel().getValue("tradetype");
		if(EmptyUtil.isNoEmpty(draftType)){
            String billmedium = draftType.getString("billmedium");
            if("2".equals(billmedium) && DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeTypeStr)){
                isSplitAndEleBill =true;
            }
        }
        return isSplitAndEleBill;
	}


	//隐藏收款人及其银行信息相关字段
    private void setBeendorsorInfo() {
        this.getView().setVisible(Boolean.FALSE, new String[]{"payeetypetext"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"payeetype"});

        this.getView().setVisible(Boolean.FALSE, new String[]{"beendorsortext"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"beendorsor"});

        this.getView().setVisible(Boolean.FALSE, new String[]{"bankacct"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"bank"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"bankcode"});
    }


    private void visibleDiscountInfo() {
        this.getView().setVisible(Boolean.TRUE,new String[]{"rate"});
        this.getView().setVisible(Boolean.TRUE,new String[]{"interestday"});
        this.getView().setVisible(Boolean.TRUE,new String[]{"discamt"});
        this.getView().setVisible(Boolean.TRUE,new String[]{"recbody"});
        this.getView().setVisible(Boolean.TRUE,new String[]{"bankaccount"});
    }

	private void initRefund(String propValue){
        if(DraftTradeTypeEnum.REFUND.getValue().equals(propValue)){
			DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrys");
			if (entrys != null && entrys.size() > 0) {
				this.getModel().setValue("rptype",((DynamicObject) entrys.get(0)).getDynamicObject("draftbill").getString("rptype"));
				this.initPayBillEntry();
			}
		}
	}
}

package kd.tmc.cdm.formplugin.tradebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.bean.CreditLimitF7ResBean;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.PayeeTypeEnum;
import kd.tmc.cdm.common.helper.BankAccountHelper;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.helper.ListConstructorHelper;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.cdm.common.helper.TradeBillWorkcalendarHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class TradeBillTplEdit extends AbstractTmcBillEdit {

	private static Log logger = LogFactory.getLog(TradeBillTplEdit.class);

	/**
	 * 需要校验所选票据是否已关联未付款付款单的交易类型
	 */
	private static final List<String> payBillTradeKeyList = Arrays
			.asList(DraftTradeTypeEnum.PAYOFF.getValue(),
					DraftTradeTypeEnum.PAYINTEREST.getValue(),
					DraftTradeTypeEnum.REFUND.getValue());


	private static boolean isSetbank=false;


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();

		IDataModel model = this.getModel();

		if (actionId.equals("selectdraft")) {// 选择票据回调处理
			ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
			if (EmptyUtil.isEmpty(rows)) {
				return;
			}
			Object tradeType = this.getModel().getValue("tradetype");
			List<Object> pks = new ArrayList<>();
            rows.stream().filter(o -> EmptyUtil.isNoEmpty(o.getPrimaryKeyValue()))
                    .forEach(v -> pks.add(v.getPrimaryKeyValue()));

			if ("billsplit".equals(tradeType) && rows.size() > 1) {
				throw new KDBizException(ResManager.loadKDString("票据拆分只能选择一条票据", "TradeBillTplEdit_24",
						"tmc-cdm-formplugin", new Object[]{}));
			}
			if (payBillTradeKeyList.contains(tradeType)) {
				String rptypeStr = (String) this.getModel().getValue("rptype"); // 收付类型
				if (!"receivebill".equalsIgnoreCase(rptypeStr)) {// 收款类型不做校验
					Set<String> draftbillnoSet = new HashSet<>();// 记录已经和未付款的付款单关联的票据号
					QFilter qFilter = new QFilter("draftbill.fbasedataid", "in", pks);// 关联所选票据的付款单
					QFilter qFilter1 = new QFilter("billstatus", "!=", BillStatusEnum.PAYED.getValue());// 未付款的付款单
					DynamicObject[] payObjs = BusinessDataServiceHelper.load("cas_paybill",
							"id,draftbill", new QFilter[]{qFilter,qFilter1 });
					if (EmptyUtil.isNoEmpty(payObjs)) {
						if (payObjs.length > 0) {
							for (DynamicObject payObj : payObjs) {
								DynamicObjectCollection draftbillColl = payObj.getDynamicObjectCollection("draftbill");
								for (DynamicObject draftbill : draftbillColl) {// 遍历付款单关联的票据
									DynamicObject fbasedataid = draftbill.getDynamicObject("fbasedataid");
									if(fbasedataid!=null && pks.contains(fbasedataid.getLong("id"))){
										String draftbillno = fbasedataid.getString("draftbillno");// 票据号
										draftbillnoSet.add(draftbillno);
									}
								}
							}
						}
					}
					if (EmptyUtil.isNoEmpty(draftbillnoSet)) {
						throw new KDBizException(String.format(
								ResManager.loadKDString("所选票据 %s 已经关联了未付款的付款单!", "TradeBillTplEdit_24_1",
										"tmc-cdm-formplugin", new Object[]{}),
								draftbillnoSet.toString()));
					}
				}
			}

			if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType) && !this.getModel().getDataEntity().getBoolean("iseditdiscountentry")){
				Integer discountDay=TradeBillWorkcalendarHelper.getDiscountDayScountentryOff(model, returnData);
				model.setValue("discount_days", discountDay);
			}

			boolean isEqualSplit = false;
			if ("billsplit".equals(tradeType)) {
				model.deleteEntryData("entrys");
				// 清空基础资料
				model.setValue("bankaccount", null);
				model.setValue("recbody", null);
				model.setValue("recbodyname", null);
				model.setValue("currency", null);
				// 清空录入金额和张数
				model.setValue("amount", null);
				model.setValue("draftcount", null);
				// 清空明细分录信息
				model.deleteEntryData("subentrys");
				isEqualSplit = (boolean) this.getModel().getValue("isequalsplit");
			}

			this.batchFillEntry(pks, isEqualSplit);
			this.fillSplitBillData();    // 再次填写拆分后的票据区间信息
			this.calculateDraftBillCount();
		}
		else if(returnData != null && ("payerBank".equals(actionId)||"pledgeBank".equals(actionId)
				||"agreepayinterest".equals(actionId))){// 选择银行账号
			ListSelectedRowCollection data = (ListSelectedRowCollection) returnData;
			//判断背书基础资料是供应商还是客户
			String payeeTypeText=null;
			DynamicObject beendorsor = null;
			if("payerBank".equals(actionId)){
				payeeTypeText = this.getModel().getDataEntity().getString("payeetypetext");
				beendorsor =(DynamicObject)model.getDataEntity().getDynamicObject("beendorsor");
 			}else if("pledgeBank".equals(actionId)){
				payeeTypeText = this.getModel().getDataEntity().getString("pledgeetype");
				beendorsor =(DynamicObject)model.getDataEntity().getDynamicObject("pledgeebase");
			}else{
				payeeTypeText = this.getModel().getDataEntity().getString("agreepayertype");
				beendorsor =(DynamicObject)model.getDataEntity().getDynamicObject("payerofinterest");
			}

			String bankAcct = "";
			if(payeeTypeText.equals("bd_supplier") || payeeTypeText.equals("bd_customer")){
				Object entryKey = data.getEntryPrimaryKeyValues()[0];
				DynamicObject internalOrg = BaseDataHelper.getInternalOrg(beendorsor);
				boolean isInternalOrg = BaseDataHelper.isInternalOrg(this.getModel().getDataEntity().getDynamicObject("company"));
				if(internalOrg!=null){
					if (isInternalOrg) {
						DynamicObject bank = TmcDataServiceHelper.loadSingle(beendorsor.getDataEntityType().getName(), "bankaccount,bank",
								new QFilter[]{new QFilter("entry_bank.id", "=", Long.valueOf(entryKey.toString()))});
						if(!EmptyUtil.isEmpty(bank)){
							DynamicObjectCollection entryBank = bank.getDynamicObjectCollection("entry_bank");
							if(!EmptyUtil.isEmpty(entryBank)){
								for(DynamicObject entry : entryBank){
									if(entry.getPkValue().equals(entryKey)){
										bankAcct = (String)entry.getString("bankaccount");
										break;
									}
								}
							}
						}

					}else{
						Object pkValue = data.getPrimaryKeyValues()[0];
						DynamicObject bankAccount= TmcDataServiceHelper.loadSingle(pkValue, "bd_accountbanks");
						bankAcct=bankAccount.getString("bankaccountnumber");
					}
				}else{
					DynamicObject bank = TmcDataServiceHelper.loadSingle(beendorsor.getDataEntityType().getName(), "bankaccount,bank",
							new QFilter[]{new QFilter("entry_bank.id", "=", Long.valueOf(entryKey.toString()))});
					if(!EmptyUtil.isEmpty(bank)){
						DynamicObjectCollection entryBank = bank.getDynamicObjectCollection("entry_bank");
						if(!EmptyUtil.isEmpty(entryBank)){
							for(DynamicObject entry : entryBank){
								if(entry.getPkValue().equals(entryKey)){
									bankAcct = (String)entry.getString("bankaccount");
									model.setValue("bank",entry.getDynamicObject("bank"));
									isSetbank = true;
									break;
								}
							}
						}
					}
				}
			}else if(payeeTypeText.equals("bos_org")){
				Object pkValue = data.getPrimaryKeyValues()[0];
                DynamicObject bankAccount= TmcDataServiceHelper.loadSingle(pkValue, "bd_accountbanks");
                bankAcct=bankAccount.getString("bankaccountnumber");
			}else if(payeeTypeText.equals("bos_user")){
				Object pkValue = data.getPrimaryKeyValues()[0];
				DynamicObject erPayeer= TmcDataServiceHelper.loadSingle(pkValue, "er_payeer");
				bankAcct=erPayeer.getString("payeraccount");
			}

			if("payerBank".equals(actionId)){
				model.setValue("bankacct",bankAcct);
			}else if("pledgeBank".equals(actionId)){
				model.setValue("pledgeeaccount",bankAcct);
			}else{
				model.setValue("payinterbankaccount",bankAcct);
			}

		}else if (StringUtils.equals("creditlimited", actionId)) {
			if (returnData instanceof String) {
				CreditLimitF7ResBean res = (CreditLimitF7ResBean) SerializationUtils.fromJsonString((String) returnData, CreditLimitF7ResBean.class);
				Long creditLimitId = res.getCreditLimitId();
				this.getModel().setValue("creditlimited", creditLimitId);
				this.getModel().setValue("amount", res.getRealBizAmt());
				this.getModel().setValue("creditcurrency", res.getTargetCurrencyId());
				this.getModel().setValue("amountofcredit", res.getExchangeAmt());
			}
		}else if (StringUtils.equals("cdm_bizfinishdate_back", actionId)) {
			ParamMap dataMap = (ParamMap)returnData;
			if (dataMap!=null){
				QFilter qFilter1 = new QFilter("id", "in", this.getModel().getDataEntity().getLong("id"));
				final DynamicObject[] cdmPayBillList = BusinessDataServiceHelper.load("cdm_drafttradebill",
						"id,bizfinishdate", new QFilter[]{qFilter1});
				if (EmptyUtil.isNoEmpty(cdmPayBillList)) {
					Date payDate = (Date) dataMap.get("finishdate");
					logger.info("is cdm_bizfinishdate_back payDate is:"+payDate);
					DynamicObject dynamicObject = cdmPayBillList[0];
					dynamicObject.set("bizfinishdate", payDate);
					this.getModel().setValue("bizfinishdate", payDate);
					// 在独立事务中保存业务完成日期
					try (TXHandle tx = TX.requiresNew()) {
						try {

							TmcDataServiceHelper.save(new DynamicObject[]{dynamicObject});
						} catch (Exception e) {
							logger.error("e:", e);
						}
					}
				}
			}
			if(dataMap!=null){
				Object value = this.getModel().getValue("bizfinishdate");
				logger.info("is cdm_bizfinishdate_back date is:"+value);
				callDraftSave();
			}
		}
	}


	private void callDraftSave(){
		OperateOption op = OperateOption.create();
		OperationResult operationResult = this.getView().invokeOperation("drawbillsave", op);
		if (!operationResult.isSuccess()) {
			logger.info("edit operationResult.getMessage:" + operationResult.getMessage());
		}
	}



	/**
	 * 显示:背书信息、质押信息、支付利息信息
	 */
	private void showBankInfo(boolean isEndorse, boolean isPledge, boolean isAgreeInterest) {

		IDataModel model = this.getModel();
		DynamicObject draftTradeBill = model.getDataEntity(true);
		DynamicObject payer = null;
		String payeeTypeText=null;
		DynamicObject beendorsor = null;
		if(isEndorse){
			payer = draftTradeBill.getDynamicObject("beendorsor");
			payeeTypeText = draftTradeBill.getString("payeetypetext");
			beendorsor = draftTradeBill.getDynamicObject("beendorsor");
		}else if(isPledge){
			payer = draftTradeBill.getDynamicObject("pledgeebase");
			payeeTypeText = draftTradeBill.getString("pledgeetype");
			beendorsor = draftTradeBill.getDynamicObject("pledgeebase");
		}else if(isAgreeInterest){
			payer = draftTradeBill.getDynamicObject("payerofinterest");
			payeeTypeText = draftTradeBill.getString("agreepayertype");
			beendorsor = draftTradeBill.getDynamicObject("payerofinterest");
		}

		// 当背书基础资料为“其他”时，提示输入框
		if (PayeeTypeEnum.OTHER.getValue().equals(payeeTypeText)) {
			if(isEndorse){
				this.getView().showTipNotification(ResManager.loadKDString("请手动填写被背书人银行账号", "TradeBillTplEdit_8",
						"tmc-cdm-formplugin", new Object[]{}));
			}else{
				if (isPledge){
					this.getView().showTipNotification(ResManager.loadKDString("请手动填写质权人银行账号", "TradeBillTplEdit_23",
							"tmc-cdm-formplugin", new Object[]{}));
				}else if(isAgreeInterest){
					this.getView().showTipNotification(ResManager.loadKDString("请手动填写付息人银行账号", "TradeBillTplEdit_23_1",
							"tmc-cdm-formplugin", new Object[]{}));
				}

			}
			return;
		}
		// 背书基础资料判空
		if (null == payer) {
			if(isEndorse){
				this.getView().showTipNotification(new CdmBizResource().getTipPayerShort());
			}else if(isPledge){
				this.getView().showTipNotification(new CdmBizResource().getTipPledgeShort());
			}else if(isAgreeInterest){
				this.getView().showTipNotification(new CdmBizResource().getTipAgreePayShort());
			}
			return;
		}

		String payerEntityType = payer.getDataEntityType().getName();
		Object payerId = payer.getPkValue();

		DynamicObject entity = TmcDataServiceHelper.loadSingle(payerId, payerEntityType);
		DynamicObjectCollection entryBank = null;
		String msg = "";

		DynamicObject internalOrg = null;
		if("bd_supplier".equals(payeeTypeText)||"bd_customer".equals(payeeTypeText)){
			internalOrg = BaseDataHelper.getInternalOrg(beendorsor);
		}
		ListShowParameter lsp = new ListShowParameter();
		boolean isInternalOrg = BaseDataHelper.isInternalOrg(draftTradeBill.getDynamicObject("company"));
		switch (payerEntityType) {
			// 循环列表显示供应商银行
			case "bd_supplier":
				entryBank = entity.getDynamicObjectCollection("entry_bank");
				if (entryBank.size() < 1 && internalOrg==null) {
					msg = ResManager.loadKDString("请先维护供应商银行信息", "TradeBillTplEdit_6",
							"tmc-cdm-formplugin", new Object[]{});
				} else {
					if(internalOrg!=null){
						if (isInternalOrg) {
							lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payerId);
						}else{
							long orgID = (internalOrg.getPkValue() == null ? 0L : Long.parseLong(internalOrg.getPkValue().toString()));
							QFilter filter = TmcAccountHelper.getAccountBankFilterByOrg(orgID);
							boolean isExists = TmcDataServiceHelper.exists("bd_accountbanks", new QFilter[]{filter});
							if (isExists) {
								lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(filter);
							}else {
								msg = ResManager.loadKDString("请先维护银行信息", "TradeBillTplEdit_9",
										"tmc-cdm-formplugin", new Object[]{});
							}
						}
					}else{
						lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payerId);
					}
				}
				break;
			// 循环列表显示客户银行
			case "bd_customer":
				entryBank = entity.getDynamicObjectCollection("entry_bank");
				if (entryBank.size() < 1 && internalOrg==null) {
					msg = ResManager.loadKDString("请先维护客户银行信息", "TradeBillTplEdit_7",
							"tmc-cdm-formplugin", new Object[]{});
				} else {
					if(internalOrg!=null){
						if (isInternalOrg) {
							lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payerId);
						}else{
							long orgID = (internalOrg.getPkValue() == null ? 0L : Long.parseLong(internalOrg.getPkValue().toString()));
							QFilter filter = TmcAccountHelper.getAccountBankFilterByOrg(orgID);
							boolean isExists = TmcDataServiceHelper.exists("bd_accountbanks", new QFilter[]{filter});
							if (isExists) {
								lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(filter);
							}else {
								msg = ResManager.loadKDString("请先维护银行信息", "TradeBillTplEdit_9",
										"tmc-cdm-formplugin", new Object[]{});
							}
						}
					}else{
						lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payerId);
					}
				}
				break;
			// 循环列表显示本企业银行
			case "bos_org":
				// 得到银行账号过滤条件
				long orgID = (beendorsor == null ? 0 : Long.parseLong(beendorsor.getPkValue().toString()));
				QFilter filter = TmcAccountHelper.getAccountBankFilterByOrg(orgID);
				QFilter filterNormal = BankAccountHelper.getNormalBankStatusFilter();
				filter = filter.and(filterNormal);
				boolean isExists = TmcDataServiceHelper.exists("bd_accountbanks", new QFilter[]{filter});
				if (isExists) {
					lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(filter);
				} else {
					msg = ResManager.loadKDString("请先维护银行信息", "TradeBillTplEdit_9",
							"tmc-cdm-formplugin", new Object[]{});
					break;
				}
				break;

			// 循环列表显示个人收款信息
			case "bos_user":
				boolean exists = TmcDataServiceHelper.exists("er_payeer", new QFilter[]{new QFilter("payer.id", "in",
						payerId)});

				if (exists) {
					lsp = ListConstructorHelper.getErPayeerAcctShowParameter(payerId);
				} else {
					msg = ResManager.loadKDString("请先维护职员收款信息", "TradeBillTplEdit_10",
							"tmc-cdm-formplugin", new Object[]{});
				}
				break;

		// 循环列表显示其他
		case "other":
			lsp = null;
			break;
		default:
			break;
		}
		if (!EmptyUtil.isEmpty(msg)) {
			this.getView().showTipNotification(msg, 2000);
		} else if (lsp != null) {
			String actionId = null;
			if(isEndorse){
				actionId = "payerBank";
			}else if(isPledge){
				actionId = "pledgeBank";
			}else if(isAgreeInterest){
				actionId = "agreepayinterest";
			}
			CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
			lsp.setCloseCallBack(closeCallBack);
			this.getView().showForm(lsp);
		}
	}

	// 计算贴现利息金额
	private void calcDiscAmt() {
		getModel().setValue("discamt", TradeBillAmountHelper.calcDiscAmt(getModel().getDataEntity(true)));
	}



}

package kd.tmc.cdm.formplugin.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.AppParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.PayeeTypeEnum;
import kd.tmc.cdm.common.helper.BankAccountHelper;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class TradeBillTplEdit extends AbstractTmcBillEdit {
	private static Log logger = LogFactory.getLog(TradeBillTplEdit.class);

	/**
	 * 根据协议付息方设置付息方类型
	 */
	private void setPayInterestorVisible() {
		IDataModel model = getModel();
		String agreepayertype = (String) model.getDataEntity().getString("agreepayertype");
		if (EmptyUtil.isNoEmpty(agreepayertype)) {
			model.setValue("payerofinteresttype", agreepayertype);
		} else if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(getModel().getValue("tradetype"))
				&& EmptyUtil.isEmpty(getModel().getValue("payerofinteresttype"))) {
			getModel().setValue("payerofinteresttype", "bd_customer");
		}
	}

	/**
	 * 根据质押权人类型切换质押权人及质押账号字段的显示与必录
	 */
	private void setPledgeeor() {
		IDataModel model = getModel();
		IFormView view = getView();
		String pledgeeType = (String) model.getDataEntity().getString("pledgeetype");
		if (EmptyUtil.isNoEmpty(pledgeeType)) {
			model.setValue("pledgeeaccount", null);
			model.setValue("pledgeetypebase", pledgeeType);
			getModel().setValue("pledgeeaccounttext", 0);
			if (PayeeTypeEnum.OTHER.getValue().equals(pledgeeType) || "bd_finorginfo".equals(pledgeeType)) {
				if ("bd_finorginfo".equals(pledgeeType)) {
					view.setVisible(false, new String[] { "pledgeetext" });
					view.setVisible(true, new String[] { "pledgeebase" });
					setPledgeeByType(true, false);
				} else {
					view.setVisible(true, new String[] { "pledgeetext" });
					view.setVisible(false, new String[] { "pledgeebase" });
					setPledgeeByType(false, true);
				}
				view.setVisible(true, new String[] { "pledgeeaccounttext" });
				view.setVisible(false, new String[] { "pledgeeaccount" });
			} else {
				view.setVisible(true, new String[] { "pledgeebase" });
				view.setVisible(true, new String[] { "pledgeeaccount" });
				view.setVisible(false, new String[] { "pledgeetext" });
				view.setVisible(false, new String[] { "pledgeeaccounttext" });
				setPledgeeByType(true, false);
			}
			DynamicObject draftBillType = (DynamicObject) getModel().getValue("drafttype");
			if (null == draftBillType) {
				return;
			}
			//控制电子票据各质押字段的必录状态
			if (Objects.equals(draftBillType.get("billmedium"), BillMediumEnum.ELECTRIC.getValue())) {
				boolean isOther = "other".equals(pledgeeType);
				if ("bd_finorginfo".equals(pledgeeType) || "other".equals(pledgeeType)) {
					setPledgeAccountBankMustInput(false, true, true, isOther);
				} else {
					setPledgeAccountBankMustInput(true, false, true, isOther);
				}
			}
		}
	}

	private void setPledgeeByType(boolean base, boolean text) {
	}

	private void setPledgeAccountBankMustInput(boolean isAccountBase, boolean isAccountTxt, boolean isOpenBank,
			boolean isOther) {
		TextEdit pledgeeCountBase = (TextEdit) getControl("pledgeeaccount");
		pledgeeCountBase.setMustInput(isAccountBase);
		TextEdit pledgeAccountTxt = (TextEdit) getControl("pledgeeaccounttext");
		pledgeAccountTxt.setMustInput(isAccountTxt);
		BasedataEdit pledgeeopenbankBase = (BasedataEdit) getControl("pledgeeopenbank");
		pledgeeopenbankBase.setMustInput(isOpenBank);
		if (isOther) {
			setPledgeeByType(false, true);
		} else {
			setPledgeeByType(true, false);
		}
	}

	/**
	 * <p>
	 * Description: 按票据交易类型获取可操作的票据状态
	 *
	 */
	private String[] getOperableStatus(String tradeType) {
		switch (tradeType) {
		case "endorse":
		case "discount":
		case "pledge":
			return new String[] { "registered", "collocated" };
		case "collect":
			return new String[] { "registered", "collocated" };
		case "trusteeship":
			return new String[] { "registered" };
		case "refund":
		case "payinterest":
			return new String[] { "registered" };
		case "payoff":
		case "billsplit":
			return new String[] { "registered" };
		case "rlspledge":
			return new String[] { "pledged" };
		case "retrieve":
			return new String[] { "collocated" };
		default:
			return new String[0];
		}
	}

	/**
	 * 授信额度点击事件
	 */
	private  void creditlimitClick() {
		BasedataEdit creditLimitEdit = (BasedataEdit) this.getControl("creditlimited");
		if (EmptyUtil.isNoEmpty(creditLimitEdit)) {
			creditLimitEdit.addBeforeF7SelectListener(evt -> {
				String message = creditLimitValidator();
				if (EmptyUtil.isNoEmpty(message)) {
					getView().showErrorNotification(message);
					evt.setCancel(true);
					return;
				}
				CreditLimitUseBean useBean = new CreditLimitUseBean();
				Long id = (Long) getModel().getValue("id");
				if (id == null || id.equals(0L)) {
					id = DB.genLongId(getModel().getDataEntityType().getAlias());
					getModel().setValue("id", id);
				}
				useBean.setPkId(id);
				useBean.setBillNo((String) getModel().getValue("billno"));
				useBean.setEntityName("cdm_drafttradebill");
				useBean.setOrgId((Long) ((DynamicObject) getModel().getValue("company")).getPkValue());
				DynamicObject draweraccountDO = (DynamicObject) getModel().getDataEntity().getDynamicObject("recbody");
				useBean.setFinOrgId((Long) draweraccountDO.getPkValue());
				useBean.setCurrencyId((Long) ((DynamicObject) getModel().getValue("currency")).getPkValue());
				DynamicObject draftbilltype = getModel().getDataEntity().getDynamicObject("drafttype");
				if (EmptyUtil.isNoEmpty(draftbilltype)) {
					DynamicObject cresditTypeDy = (DynamicObject) getModel().getDataEntity()
							.getDynamicObject("credittype");
					useBean.setCreditTypeId((Long) cresditTypeDy.getPkValue());
				}
				useBean.setCreditVariety(draftbilltype.getString("name"));
				useBean.setBizAmt((BigDecimal) getModel().getValue("amount"));
				useBean.setMaxAmt((BigDecimal) getModel().getValue("amount"));
				useBean.setStartDate((Date) getModel().getValue("bizdate"));
				DynamicObjectCollection entrys = (DynamicObjectCollection) ((DynamicObject) getModel().getDataEntity())
						.getDynamicObjectCollection("entrys");
				DynamicObject maxDateDy = (DynamicObject) entrys.stream()
						.max(Comparator
								.comparing(e -> ((DynamicObject) e.getDynamicObject("draftbill")).getDate("draftbillexpiredate")))
						.get();
				useBean.setEndDate(maxDateDy.getDynamicObject("draftbill").getDate("draftbillexpiredate"));
				FormShowParameter sp = evt.getFormShowParameter();
				sp.setCustomParam("KEY_F7PARAM", useBean);
				sp.setCloseCallBack(new CloseCallBack(this, "creditlimited"));
			});
		}
	}
	
	private String creditLimitValidator() {
		StringBuilder message = new StringBuilder();
		if (EmptyUtil.isEmpty(getModel().getValue("amount")) 
				|| ((BigDecimal) getModel().getValue("amount")).compareTo(BigDecimal.ZERO) == 0) {
			message.append(new CdmBizResource().getTbAmountChecknull());
		}
		if (EmptyUtil.isEmpty(getModel().getValue("recbody"))) {
			message.append(new CdmBizResource().getTbRecBodyChecknull());
		}
		if (getModel().getValue("currency") == null) {
			message.append(new CdmBizResource().getPbCurrencyChecknull());
		}
		return message.toString();
	}
	
	/**
	 * 加载授信额度戳
	 */
	private void loadCreditUse(Long sourceBillId) {
		if (EmptyUtil.isEmpty(sourceBillId)) {
			return;
		}
		QFilter source_qFilter = new QFilter("sourcebillid", "=", sourceBillId);
		QFilter isrele_qFilter = new QFilter("isrelease", "=", "0");
		DynamicObject[] creditUses = TmcDataServiceHelper.load("cfm_credituse",
				"sourcebillentryid, currency, realamt", new QFilter[] { source_qFilter, isrele_qFilter });
		if (EmptyUtil.isNoEmpty(creditUses)) {
			DynamicObject creditUs = creditUses[0];
			Long currency = creditUs.getDynamicObject("currency").getLong("id");
			BigDecimal realamt = creditUs.getBigDecimal("realamt");
			getModel().setValue("creditcurrency", currency);
			getModel().setValue("amountofcredit", realamt);
		}
	}

	private Map<Long, List<DynamicObject>> loadSurety(DynamicObject[] billsList) {
		//key:billId, value:保贴业务协议单
		Map<Long, List<DynamicObject>> billIdAndSuretyIdMap = new HashMap<>(6);
		Set<Long> paybillIdSet = Arrays.stream(billsList).map(x -> x.getLong("id")).collect(Collectors.toSet());
		QFilter idFilter = new QFilter("entry.debtbillid", "in", paybillIdSet);
		DynamicObject[] suretyBills = TmcDataServiceHelper.load("fbd_suretybill",
				"id,entry.debtbillid,billno,amount,surplusamount", new QFilter[] { idFilter });
		Set<Long> hasCheckSet = new HashSet<>();
		//首先校验直接是否存在
		if (EmptyUtil.isNoEmpty(suretyBills)) {
			for (DynamicObject suretyBill : suretyBills) {
				DynamicObjectCollection entrys = suretyBill.getDynamicObjectCollection("entry");
				for (DynamicObject entry : entrys) {
					long debtbillid = entry.getLong("debtbillid");
					hasCheckSet.add(debtbillid);
					if (billIdAndSuretyIdMap.containsKey(debtbillid)) {
						billIdAndSuretyIdMap.get(debtbillid).add(suretyBill);
					} else {
						List<DynamicObject> list = new ArrayList<>();
						list.add(suretyBill);
						billIdAndSuretyIdMap.put(debtbillid, list);
					}
				}
			}
		}
		logger.info("hasCheckSet is:"+ SerializationUtils.toJsonString(hasCheckSet));
		List<DynamicObject> needcheckApplyList =
				Arrays.stream(billsList).filter(i -> !hasCheckSet.contains(i.getLong("id"))
						&& "apply".equals(i.getString("source"))).collect(Collectors.toList());
		//此时还存在没找到保贴业务协议的单据
		if (EmptyUtil.isNoEmpty(needcheckApplyList)) {
			//通过申请分录id找到对应的申请单id
			Set<Long> secondCheckSet = new HashSet<>();
			Map<Long, Long> billIdAndApplyEntryIdMap = needcheckApplyList.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("sourcebillid")));
			logger.info("needcheckApplyList is:"+SerializationUtils.toJsonString(billIdAndApplyEntryIdMap.keySet()));
			Map<Long, Long> billIdAndApplyIdMap = getSourcebillid(billIdAndApplyEntryIdMap);
			if (billIdAndApplyIdMap.size() > 0) {
				Set<Long> applyIdSet = new HashSet<>(billIdAndApplyIdMap.values());
				QFilter applyIdFilter = new QFilter("entry.debtbillid", "in", applyIdSet);
				DynamicObject[] applySuretyBills = TmcDataServiceHelper.load("fbd_suretybill",
						"id,entry.debtbillid,billno,amount,surplusamount", new QFilter[] { applyIdFilter });
				for (DynamicObject needcheckDyn : needcheckApplyList) {
					long billId = needcheckDyn.getLong("id");
					Long sourcebillid = billIdAndApplyIdMap.get(billId);
					if (sourcebillid == null) {
						continue;
					}
					for (DynamicObject applySuretyBill : applySuretyBills) {
						DynamicObjectCollection entrys = applySuretyBill.getDynamicObjectCollection("entry");
						for (DynamicObject entry : entrys) {
							long debtbillid = entry.getLong("debtbillid");
							if (String.valueOf(sourcebillid).equals(String.valueOf(debtbillid))) {
								secondCheckSet.add(billId);
								if (billIdAndSuretyIdMap.containsKey(billId)) {
									billIdAndSuretyIdMap.get(billId).add(applySuretyBill);
								} else {
									List<DynamicObject> list = new ArrayList<>();
									list.add(applySuretyBill);
									billIdAndSuretyIdMap.put(billId, list);
								}
							}
						}
					}
				}
			}
			logger.info("secondCheckSet is that:"+SerializationUtils.toJsonString(secondCheckSet));
			Set<DynamicObject> needCheckOldApplySet = null;
			if (EmptyUtil.isNoEmpty(secondCheckSet)) {
				needCheckOldApplySet = needcheckApplyList.stream()
						.filter(e -> !secondCheckSet.contains(e.getLong("id")))
						.collect(Collectors.toSet());
			} else {
				//此时已经全都没找到
				needCheckOldApplySet = needcheckApplyList.stream().collect(Collectors.toSet());
			}
			if (EmptyUtil.isNoEmpty(needCheckOldApplySet)) {
				Map<Long, Long> billIdAndOldApplyIdMap = needCheckOldApplySet.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("sourcebillid")));
				logger.info("needcheckOldApplyList is:"+SerializationUtils.toJsonString(billIdAndOldApplyIdMap));
				Set<Long> oldApplyIdSet = new HashSet<>(billIdAndOldApplyIdMap.values());
				QFilter oldApplyIdFilter = new QFilter("entry.debtbillid", "in", oldApplyIdSet);
				DynamicObject[] oldApplySuretyBills = TmcDataServiceHelper.load("fbd_suretybill",
						"id,entry.debtbillid,billno,amount,surplusamount", new QFilter[] { oldApplyIdFilter });
				if (EmptyUtil.isNoEmpty(oldApplySuretyBills)) {
					Set<Long> thridCheckSet = new HashSet<>();
					for (DynamicObject needCheckOldApply : needCheckOldApplySet){
						long thridbillid = needCheckOldApply.getLong("id");
						Long oldApply = billIdAndOldApplyIdMap.get(thridbillid);
						if(EmptyUtil.isNoEmpty(oldApply)){
							for (DynamicObject suretyBill : oldApplySuretyBills) {
								DynamicObjectCollection entrys = suretyBill.getDynamicObjectCollection("entry");
								for (DynamicObject entry : entrys) {
									long debtbillid = entry.getLong("debtbillid");
									if (String.valueOf(oldApply).equals(String.valueOf(debtbillid))) {
										thridCheckSet.add(thridbillid);
										if (billIdAndSuretyIdMap.containsKey(thridbillid)) {
											billIdAndSuretyIdMap.get(thridbillid).add(suretyBill);
										} else {
											List<DynamicObject> list = new ArrayList<>();
											list.add(suretyBill);
											billIdAndSuretyIdMap.put(thridbillid, list);
										}
									}
								}
							}
						}
					}
					logger.info("thridCheckSet is:"+SerializationUtils.toJsonString(thridCheckSet));
				}

			}
		}
		return billIdAndSuretyIdMap;
	}

	protected Map<Long, Long> getSourcebillid(Map<Long, Long> billIdAndApplyEntryIdMap) {
		Set<Long> entryIdSet =new HashSet<>(billIdAndApplyEntryIdMap.values());
		Map<Long, Long> billIdAndApplyIdMap = new HashMap<>();
		if (EmptyUtil.isEmpty(entryIdSet)) {
			return billIdAndApplyIdMap;
		}
		QFilter idFilter = new QFilter("entryentity.id", "in", entryIdSet);
		DynamicObject[] payableBillApplys = TmcDataServiceHelper.load("cdm_payablebill_ap_manual",
				"id,entryentity", new QFilter[] { idFilter });
		if (EmptyUtil.isNoEmpty(payableBillApplys)) {
			for(Map.Entry<Long, Long> entry : billIdAndApplyEntryIdMap.entrySet()){
				Long value = entry.getValue();
				for (DynamicObject payableBillApply : payableBillApplys) {
					long applyId = payableBillApply.getLong("id");
					DynamicObjectCollection entryentitys = payableBillApply.getDynamicObjectCollection("entryentity");
					for(DynamicObject entryentity : entryentitys){
						long entryId = entryentity.getLong("id");
						if(String.valueOf(entryId).equals(String.valueOf(value))){
							billIdAndApplyIdMap.put(entry.getKey(), applyId);
						}
					}
				}
			}
		}
		return billIdAndApplyIdMap;
	}
	public void setOppAccName(Object tradeTypeStr) {
		if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeTypeStr)) {
			String payeeTypeText = getModel().getDataEntity().getString("payeetypetext");
			String bankAcct = getModel().getDataEntity().getString("bankacct");
			if ("bd_supplier".equals(payeeTypeText) || "bd_customer".equals(payeeTypeText)) {
				DynamicObject beenDorSor = (DynamicObject) getModel().getDataEntity().getDynamicObject("beendorsor");
				if (EmptyUtil.isNoEmpty(beenDorSor)) {
					DynamicObject beendorsor = TmcDataServiceHelper.loadSingle(beenDorSor.getPkValue(),
							beenDorSor.getDataEntityType().getName());
					DynamicObjectCollection banks = (DynamicObjectCollection) beendorsor
							.getDynamicObjectCollection("entry_bank");
					QFilter accountBankFilter = (new QFilter("company", "in",
							beendorsor.getPkValue())).and(BankAccountHelper.getNormalBankStatusFilter());
					boolean isInnerOrg = BaseDataHelper.isExistInternalBusinessUnit(beendorsor);
					if (isInnerOrg) {
						long orgId = ((DynamicObject) this.getModel().getValue("company")).getLong("id");
						AppParam appParam = new AppParam((String) null, AppMetadataCache.getAppInfo("cas").getId(),
								"08", orgId, (long) 0, (long) 0);
						String cs126 = (String) SystemParamServiceHelper.getAppParameter(appParam, "cs126");
						if ("1".equals(cs126)) {
							if (StringUtils.isNotEmpty(bankAcct)) {
								accountBankFilter
										.and(new QFilter("bankaccountnumber", "=", bankAcct));
							}
							DynamicObject[] bankAccts = TmcDataServiceHelper.load("bd_accountbanks",
									"bankaccountnumber,acctname", new QFilter[] { accountBankFilter });
							if (!EmptyUtil.isEmpty(bankAccts)) {
								getModel().setValue("oppaccname", bankAccts[0].getString("acctname"));
							} else {
								getModel().setValue("oppaccname", null);
							}
						} else if ("2".equals(cs126)) {
							String accountName = ((DynamicObject) banks.get(0)).getString("accountname");
							getModel().setValue("oppaccname", accountName);
						}
					} else {
						String accountName = ((DynamicObject) banks.get(0)).getString("accountname");
						getModel().setValue("oppaccname", accountName);
					}
				}
			} else if ("bos_org".equals(payeeTypeText)) {
				DynamicObject beenDorSor = (DynamicObject) this.getModel().getDataEntity()
						.getDynamicObject("beendorsor");
				if (EmptyUtil.isNoEmpty(beenDorSor)) {
					QFilter accountBankFilter = (new QFilter("company", "in",
							beenDorSor.getPkValue())).and(BankAccountHelper.getNormalBankStatusFilter());
					if (StringUtils.isNotEmpty(bankAcct)) {
						accountBankFilter.and(new QFilter("bankaccountnumber", "=", bankAcct));
					}
					DynamicObject[] bankAccts = TmcDataServiceHelper.load("bd_accountbanks",
							"bankaccountnumber,bank,acctname", new QFilter[] { accountBankFilter });
					if (!EmptyUtil.isEmpty(bankAccts)) {
						getModel().setValue("oppaccname", bankAccts[0].getString("acctname"));
					} else {
						getModel().setValue("oppaccname", null);
					}
				}
			}
		}

	}
}

package kd.tmc.cdm.formplugin.tradebill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.surety.SuretyEntryIntInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class TradeBillTplEdit extends AbstractTmcBillEdit {

	private static Log logger = LogFactory.getLog(TradeBillTplEdit.class);

	private static final BigDecimal PERCENT = new BigDecimal("0.01");

	private boolean skipPropChange;

	private void batchFillEntry(List<Object> draftIds, boolean equalSplit) {
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		String tradeType = ((DynamicObject) model.getDataEntity(true)).getString("tradetype");
		List<Long> draftListIds = (List<Long>) draftIds.stream().filter(Objects::nonNull).map(o -> Long.valueOf(o.toString())).collect(Collectors.toList());

		String selectProperties = "acceptername,amount,draftbilltype,currency,company,draftbillstatus,ispayinterest,draftbillexpiredate,eledraftstatus,issplit,eledraftstatusnew,elccirculatestatus,availableamount,subbillrange,subbillquantity,subbillstartflag,subbillendflag";
		DynamicObject[] drafts = TmcDataServiceHelper.load("cdm_draftbillf7", selectProperties, new QFilter[] { new QFilter("id", "in", draftListIds) });
		model.forceClearNoDataRow();
		//初始化的原始静态的table是有分录的，会生成一条空的行，所以清空一下
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField("draftbill", new Object[0]);
		vs.addField("billamt", new Object[0]);
		vs.addField("billamountfield", new Object[0]);
		vs.addField("subbillrangefield", new Object[0]);
		vs.addField("subbillquantityfield", new Object[0]);
		vs.addField("subbillstartflagfield", new Object[0]);
		vs.addField("subbillendflagfield", new Object[0]);
		vs.addField("oldstatus", new Object[0]);
		vs.addField("billoldelestatus", new Object[0]);
		DynamicObjectCollection draftEntry = new DynamicObjectCollection();


		for (int i = 0; i < drafts.length; i++) {
			DynamicObject draft = drafts[i];
			draftEntry.add(draft);
			if (i == 0) {
				model.setValue("drafttype", draft.getDynamicObject("draftbilltype").getPkValue());
				model.setValue("company", draft.getDynamicObject("company").getPkValue());
				getView().setEnable(Boolean.FALSE, new String[] { "company" });
			}
			boolean isSplitAndEleBill = isSplitAndEleBill(draft);
			String billEleOldStauts = draft.getString("eledraftstatus");
			if (isSplitAndEleBill)
				billEleOldStauts = draft.getString("eledraftstatusnew");
			BigDecimal transAmount = draft.getBigDecimal("availableamount");
			if (equalSplit)
				transAmount = new BigDecimal("0.01");
			BigDecimal draftAmount = draft.getBigDecimal("amount");
			String subRange = draft.getString("subbillrange");
			long quantity = draft.getLong("subbillquantity");
			long startFlag = draft.getLong("subbillstartflag");
			long endFlag = draft.getLong("subbillendflag");
			vs.addRow(new Object[] { draft
					.getPkValue(), transAmount, draftAmount, subRange, Long.valueOf(quantity), Long.valueOf(startFlag), Long.valueOf(endFlag), draft
					.getString("draftbillstatus"), billEleOldStauts });
		}
		model.batchCreateNewEntryRow("entrys", vs);
		fillDisBillDataByEntry(draftEntry, true);
		//填充抵扣
		fillDepositDataEntry();
		//汇总票面金额
		sumDraftAmtAndCount();
		//重算贴现利息
		calcDiscountInterest();
		//重算贴现净额
		calcDiscAmt();
		//汇总代收金额
		calcCollection();
		initFeilds();
		//同时重置退回原因的隐藏标识
		initRefund(tradeType);
	}

	private void fillSplitBillData() {
		boolean tradeTypeStr = "billsplit".equalsIgnoreCase(getModel().getValue("tradetype").toString());
		if (!tradeTypeStr) {
			return;
		}
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		DynamicObjectCollection entrys = (DynamicObjectCollection) getModel().getValue("entrys");
		DynamicObject entry = (DynamicObject) entrys.get(0);
		DynamicObject draftBillDy = entry.getDynamicObject("draftbill");
		boolean isSplit = draftBillDy.getBoolean("issplit");
		if (!isSplit) {
			return;
		}
		long draftId = draftBillDy.getLong("id");
		DynamicObject draftBillDyDbNew = QueryServiceHelper.queryOne("cdm_draftbillf7",
				String.join(",", "id", "standardbillamount", "subbillrange", "amount", "availableamount", "subbillendflag", "subbillstartflag", "subbillquantity", "supperbillamount"),
				new QFilter[] { new QFilter("id", "=", Long.valueOf(draftId)) });
		//初始化的原始静态的table是有分录的，会生成一条空的行，所以清空一下
		getModel().forceClearNoDataRow();
		DynamicObjectCollection subEntrys = (DynamicObjectCollection) getModel().getValue("subentrys");
		if (subEntrys.size() > 0)
			subEntrys.clear();
		Map<String, Object> map = TradeBillAmountHelper.addFisrtSplitEntry(draftBillDyDbNew, BigDecimal.ZERO);
		createSplitDataRow(model, entry, draftBillDyDbNew, map);
		getView().setEnable(Boolean.valueOf(false), Integer.valueOf(0), new String[] { "e_subbillamount" });
		Map<String, Object> mapSec = TradeBillAmountHelper.addSecondSplitEntry(draftBillDyDbNew, BigDecimal.ZERO);
		createSplitDataRow(model, entry, draftBillDyDbNew, mapSec);
	}

	private void fillDisBillDataByEntry(DynamicObjectCollection entrys, boolean selectBillAndEntryFill) {
		"payinterest".equalsIgnoreCase(getModel().getValue("tradetype").toString());
		boolean isEditDis = getModel().getDataEntity().getBoolean("iseditdiscountentry");
		if (!isEditDis) {
			return;
		}
		if (EmptyUtil.isEmpty(entrys)) {
			return;
		}
		DynamicObject currency = getModel().getDataEntity().getDynamicObject("currency");
		Set<Object> currencyIds = new HashSet<>();
		if (EmptyUtil.isEmpty(currency) && !EmptyUtil.isEmpty(entrys)) {
			entrys.stream().filter(row -> !EmptyUtil.isEmpty(row.getDynamicObject("currency"))).forEach(row -> {
				currencyIds.add(row.getDynamicObject("currency").getPkValue());
			});
		}
		int entrySize = entrys.size();
		for (int i = 0; i < entrySize; i++) {
			DynamicObject entry = entrys.get(i);
			DynamicObject draftBillDy = null;
			if (selectBillAndEntryFill) {
				draftBillDy = entry;
			} else {
				draftBillDy = entry.getDynamicObject("draftbill");
			}
			boolean isPayInterest = draftBillDy.getBoolean("ispayinterest");
			draftBillDy.getLong("id");
			if (isPayInterest) {
				return;
			}
			getModel().forceClearNoDataRow();
			BigDecimal dis_billAmount = draftBillDy.getBigDecimal("amount");
			if (!selectBillAndEntryFill) {
				dis_billAmount = entry.getBigDecimal("billamt");
			}
			Date dis_expireDate = draftBillDy.getDate("draftbillexpiredate");
			int dis_days = ((Integer) getModel().getValue("discount_days")).intValue();
			Date bizDate = (Date) getModel().getValue("bizdate");
			BigDecimal rate = ((BigDecimal) getModel().getValue("rate")).multiply(PERCENT).setScale(10, RoundingMode.HALF_UP);
			int interestday = Integer.parseInt((String) getModel().getValue("interestday"));
			int days = DateUtils.getDiffDays(bizDate, dis_expireDate) - 1 + dis_days;
			int amtprecision = 2;
			if (!EmptyUtil.isEmpty(currency)) {
				amtprecision = currency.getInt("amtprecision");
			} else {
				DynamicObject[] currencys = BusinessDataServiceHelper.load("bd_currency", "id,name,amtprecision", new QFilter[] { new QFilter("id", "in", currencyIds) });
				logger.info("currencys size:" + currencys.length + ",currencyIds:" + SerializationUtils.toJsonString(currencyIds));
				if (!EmptyUtil.isEmpty(currencys))
					amtprecision = currencys[0].getInt("amtprecision");
			}
			logger.info("amtprecision:" + amtprecision);
			BigDecimal disRoughlyInterest = dis_billAmount.multiply(rate.multiply(new BigDecimal(days)).divide(new BigDecimal(interestday), amtprecision)).setScale(amtprecision, 4);
			BigDecimal dis_count_Interest = disRoughlyInterest;
			boolean ispaybyagree = getModel().getDataEntity().getBoolean("ispaybyagree");
			BigDecimal disPayOfferInterest = BigDecimal.ZERO;
			if (ispaybyagree) {
				BigDecimal agreeRate = getModel().getDataEntity().getBigDecimal("agreerate").multiply(PERCENT);
				disPayOfferInterest = disRoughlyInterest.multiply(agreeRate);
				dis_count_Interest = disRoughlyInterest.subtract(disPayOfferInterest);
			}
			int disDays = 0;
			BigDecimal disRecAmount = dis_billAmount.subtract(dis_count_Interest);
			Map<String, BigDecimal> amountMap = new HashMap<>(8);
			amountMap.put("disRoughlyInterest", disRoughlyInterest);
			amountMap.put("dis_count_Interest", dis_count_Interest);
			amountMap.put("disRecAmount", disRecAmount);
			amountMap.put("disPayOfferInterest", disPayOfferInterest);
			amountMap.put("dis_billAmount", dis_billAmount);
			createDisDataRow(draftBillDy, amountMap);
		}
	}


	private void fillDepositDataEntry() {
		boolean tradeTypeStr = "payoff".equalsIgnoreCase(getModel().getValue("tradetype").toString());
		boolean isDeductDeposit = getModel().getDataEntity().getBoolean("depositdeduct");
		if (!tradeTypeStr || !isDeductDeposit) {
			return;
		}
		getModel().deleteEntryData("depositentry");
		DynamicObjectCollection selectEntrys = getModel().getDataEntity().getDynamicObjectCollection("entrys");
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		if (EmptyUtil.isEmpty(selectEntrys)) {
			return;
		}
		List<Long> draftListIds = new ArrayList();
		draftListIds = (List<Long>) selectEntrys.stream().filter(Objects::nonNull).map(o -> Long.valueOf(o.getDynamicObject("draftbill").getLong("id"))).collect(Collectors.toList());

		DynamicObject[] billsList = TmcDataServiceHelper.load("cdm_payablebill", "id,draftbillno,sourcebillid,source", new QFilter[] { new QFilter("id", "in", draftListIds) });
		logger.info("draftListIds is that is:" + SerializationUtils.toJsonString(draftListIds));
		//应付单号对象
		Map<Long, DynamicObject> billIdAndBillMap = (Map<Long, DynamicObject>) Arrays.<DynamicObject>stream(billsList).collect(Collectors.toMap(e -> Long.valueOf(e.getLong("id")), e -> e));

		Map<Long, List<DynamicObject>> billIdAndSuretyIdMap = loadSurety(billsList);

		Map<Long, Set<String>> dpBillMap = new HashMap<>();
		Map<Long, DynamicObject> dpBillDyMap = new HashMap<>();

		for (Map.Entry<Long, List<DynamicObject>> entry : billIdAndSuretyIdMap.entrySet()) {
			Long key = entry.getKey();
			logger.info("key is that:" + key);
			DynamicObject draft = billIdAndBillMap.get(key);
			if (null == draft) {
				logger.info("draft is null:" + key);
				continue;
			}
			String billno = draft.getString("draftbillno");
			List<DynamicObject> dpEntrys = entry.getValue();
			for (DynamicObject depositDyj : dpEntrys) {
				long dpId = depositDyj.getLong("id");
				if (dpBillMap.containsKey(Long.valueOf(dpId))) {
					dpBillMap.get(Long.valueOf(dpId)).add(billno);
				} else {
					Set<String> set = new HashSet<>();
					set.add(billno);
					dpBillMap.put(Long.valueOf(dpId), set);
				}
				if (!dpBillDyMap.containsKey(Long.valueOf(dpId))) {
					dpBillDyMap.put(Long.valueOf(dpId), depositDyj);
				}
			}
		}
		Set<Long> longSet = dpBillMap.keySet();
		ArrayList<Long> dpIdList = new ArrayList(longSet);
		for (int i = 0; i < dpIdList.size(); i++) {
			Long dpId = dpIdList.get(i);
			Set<String> billNos = dpBillMap.get(dpId);
			StringJoiner billnoStr = new StringJoiner(";");
			for (String billNo : billNos) {
				billnoStr.add(billNo);
			}
			String billnosString = billnoStr.toString() + ";";

			createDpDataRow(model, billNos, dpBillDyMap.get(dpId), "gm");
			getModel().setValue("dpbillnos_tag", billnosString, i);
			String substr = billnosString;
			if (billnosString.length() > 255) {
				substr = billnosString.substring(0, 245) + "...";
			}
			getModel().setValue("dpbillnos", substr, i);
		}
		calcDeInterestAmountAllEntry();
		calcDepositData();
	}

	private void calcDepositData() {
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		DynamicObjectCollection dpEntrys = model.getDataEntity().getDynamicObjectCollection("depositentry");
		BigDecimal deductamount = BigDecimal.ZERO;
		for (DynamicObject dpEntry : dpEntrys) {
			BigDecimal dpdeductamount = dpEntry.getBigDecimal("dpdeductamount");
			BigDecimal dinterestamount = dpEntry.getBigDecimal("dinterestamount");
			if (EmptyUtil.isEmpty(dpdeductamount))
				dpdeductamount = BigDecimal.ZERO;
			if (EmptyUtil.isEmpty(dinterestamount))
				dinterestamount = BigDecimal.ZERO;
			deductamount = deductamount.add(dpdeductamount).add(dinterestamount);
		}
		model.setValue("deductamount", deductamount);
	}

	private void calcDeInterestAmount(int childrenIdx) {
		String deducttypeStr = (String) getModel().getValue("deducttype");
		BigDecimal dpdeductamount = (BigDecimal) getModel().getValue("dpdeductamount", childrenIdx);
		DynamicObject dpBillDy = (DynamicObject) getModel().getValue("dpbillno", childrenIdx);
		if (EmptyUtil.isEmpty(dpBillDy) || !"1".equalsIgnoreCase(deducttypeStr)) {
			return;
		}
		String revenueway = dpBillDy.getString("revenueway");
		if ("norevenue".equalsIgnoreCase(revenueway)) {
			return;
		}
		Long suretyBillId = dpBillDy.getLong("id");
		Date bizDate = (Date) getModel().getValue("bizdate");
		SuretyEntryIntInfo suretyEntryIntInfo = new SuretyEntryIntInfo();
		List<SuretyEntryIntInfo> listParam = new ArrayList<>(8);
		suretyEntryIntInfo.setEndDate(bizDate);
		suretyEntryIntInfo.setRepayAmt(dpdeductamount);
		suretyEntryIntInfo.setSuretyBillId(suretyBillId);
		listParam.add(suretyEntryIntInfo);
		try {
			logger.info("param is:" + SerializationUtils.toJsonString(listParam));
			Object result = DispatchServiceHelper.invokeBizService("tmc", "fbd", "suretyService", "calIntForCdm", new Object[] { listParam });
			logger.info("resuilt is:" + SerializationUtils.toJsonString(result));
			if (EmptyUtil.isNoEmpty(result) && ((Map) result).size() > 0) {
				Map<Long, BigDecimal> resultMap = (Map) result;
				if (EmptyUtil.isNoEmpty(resultMap) && resultMap.size() > 0) {
					BigDecimal dinterestamount = resultMap.get(suretyBillId);
					boolean isNotZero = BigDecimal.ZERO.compareTo(dinterestamount) < 0;
					getView().setEnable(Boolean.valueOf(isNotZero), Integer.valueOf(childrenIdx), new String[] { "dinterestamount" });
					BigDecimal preDinterestamount = (BigDecimal) getModel().getValue("dinterestamount", childrenIdx);
					if (preDinterestamount.compareTo(dinterestamount) != 0) {
						skipPropChange = true;
						getModel().setValue("dinterestamount", dinterestamount, childrenIdx);
					}
				} else {
					getView().setEnable(Boolean.valueOf(false), Integer.valueOf(childrenIdx), new String[] { "dinterestamount" });
					BigDecimal preDinterestamount = (BigDecimal) getModel().getValue("dinterestamount", childrenIdx);
					if (preDinterestamount.compareTo(BigDecimal.ZERO) != 0) {
						skipPropChange = true;
						getModel().setValue("dinterestamount", BigDecimal.ZERO, childrenIdx);
					}
				}
			}
		} catch (Exception e) {
			getView().showTipNotification(e.getMessage());
			logger.error("calcDeInterestAmount has error", e);
		}
	}

}

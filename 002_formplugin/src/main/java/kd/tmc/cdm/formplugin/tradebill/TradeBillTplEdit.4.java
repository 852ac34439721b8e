package kd.tmc.cdm.formplugin.tradebill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.cdm.common.helper.TradeBillWorkcalendarHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

@SuppressWarnings({"rawtypes", "unchecked"})
public class TradeBillTplEdit extends AbstractTmcBillEdit {

	private static Log logger = LogFactory.getLog(TradeBillTplEdit.class);

	private boolean confirm = true;

	//修改汇票商业贴现利息change事件触发字段
	private static final List<String> updateBankInterestPayKeyList =
			Arrays.asList("rate", "interestday", "discount_days", "agreerate", "bizdate", "rptype","drafttype","draftbill","dis_days");

	private boolean skipPropChange;

	/**
	 * 查找单据类型上的交易类型，回显到交易类型字段
	 */
	private void findBillType(IDataModel model, DynamicObject propValue) {
		try {
			long billTypeId = propValue.getLong("id");
			DynamicObject[] billTypeObjArr = TmcDataServiceHelper.load("bos_billtype", "id,fieldcontrolentry.fieldkey,fieldcontrolentry.defaultvalue",
					new QFilter[]{new QFilter("id", "=", billTypeId), new QFilter("fieldcontrolentry.fieldkey", "=", "tradetype")});
			if (EmptyUtil.isNoEmpty(billTypeObjArr)) {
				// 获取交易类型默认值
				DynamicObjectCollection fieldcontrolentry = billTypeObjArr[0].getDynamicObjectCollection("fieldcontrolentry");
				for (DynamicObject fieldcontrol : fieldcontrolentry) {
					String fieldkey = fieldcontrol.getString("fieldkey");
					if ("tradetype".equals(fieldkey)) {
						String defaultvalue = fieldcontrol.getString("defaultvalue");
						if (EmptyUtil.isNoEmpty(defaultvalue)) {
							model.setValue("tradetype", defaultvalue);
						}
						return;
					}
				}
			}

		} catch (Exception e) {
			logger.error("findBillType has error:", e);
		}
	}

	private void setPledgeInfo(IDataModel model) {
		skipPropChange = true;
		model.setValue("pledgeeaccount", null);
		skipPropChange = true;
		model.setValue("pledgeeopenbank", null);
		skipPropChange = true;
		model.setValue("pledgeeopenbanknumber", null);// 收款银行联行号
	}


	private void validateSplitAmount(Object oldValue, int rowIndex, BigDecimal billAmount) {
		getView().showErrorNotification(String.format(ResManager.loadKDString("该行子票包金额修改范围在 0.01 ~ %s之间。", "TradeBillTplEdit_29", "tmc-cdm-formplugin", new Object[0]), billAmount));
		skipPropChange = true;
		getModel().setValue("billamt", oldValue, rowIndex);
	}

	/**
	 * 修改汇票相关字段，更新汇票商业贴现利息
	 */
	private void updateBankInterest(String propName) {
		String tradeType = getModel().getDataEntity().getString("tradetype");
		if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType) && updateBankInterestPayKeyList.contains(propName)) {
			// 清除贴现实付利息汇总字段
			getModel().setValue("owndiscountinterest", Integer.valueOf(0));
			getModel().setValue("payinteramount_bank", Integer.valueOf(0));
			// 清除票据列表中的贴现信息
			DynamicObjectCollection discountentrys = (DynamicObjectCollection) getModel().getValue("discountentry");
			for (int i = 0; i < discountentrys.size(); i++) {
				getModel().setValue("dis_payinterest_bank", Integer.valueOf(0), i);
				getModel().setValue("dis_owninterest_bank", Integer.valueOf(0), i);
			}
		}
	}

	/**
	 * 计算实付贴现利息总额
	 */
	private void calcAllInterestMount() {
		BigDecimal payinterestamount = (BigDecimal) getModel().getDataEntity().getBigDecimal("payinterestamount");
		BigDecimal discount_interest = (BigDecimal) getModel().getDataEntity().getBigDecimal("discount_interest");
		BigDecimal allAmount = payinterestamount.add(discount_interest);
		getModel().setValue("alldiscountinterest", allAmount);
	}

	/**
	 * 控制实付贴现 面板及其字段 的显隐
	 */
	private void setVisiableOfPayInterest() {
		setPayInterestorVisible();
		setMustByIsPayByAgree();
	}

	/**
	 * 贴现或付息时，收付类型为空则默认为付款
	 */
	private void setrpty() {
		if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(getModel().getValue("tradetype")) || DraftTradeTypeEnum.PAYINTEREST.getValue().equals(getModel().getValue("tradetype"))) {
			Object rptype = getModel().getValue("rptype");
			if (EmptyUtil.isEmpty(rptype)) {
				getModel().setValue("rptype", "paybill");
			}
		}
	}


	private void fillBankDataWhenAccountChange(Object pkValue, String bankNum) {
		skipPropChange = true;
		getModel().setValue("pledgeeopenbank", pkValue);
		skipPropChange = true;
		if (EmptyUtil.isNoEmpty(pkValue)) {
			// 这里pkValue是bd_bebank的id，根据id查询并取联行号值。
			queryBebankAndSetUnionNumber(pkValue);
		} else {
			getModel().setValue("pledgeeopenbanknumber", bankNum);
		}
	}

	private void queryBebankAndSetUnionNumber(Object pkValue) {
		if (EmptyUtil.isNoEmpty(pkValue)) {
			DynamicObject[] bd_bebankArr = TmcDataServiceHelper.load("bd_bebank", "id,number,union_number", new QFilter[]{new QFilter("id", "=", pkValue)});
			if (EmptyUtil.isNoEmpty(bd_bebankArr)) {
				String union_number = bd_bebankArr[0].getString("union_number");
				getModel().setValue("pledgeeopenbanknumber", union_number);
			}
		}
	}

	/**
	 * 出票保证金不同账户来源必录处理，只处理电票
	 */
	private void setPledgeMustInput() {
		setPledgeAccountBankMustInput(false, false, false, false);
		DynamicObject billType = (DynamicObject) getModel().getValue("drafttype");
		if (null != billType && Objects.equals(billType.get("billmedium"), BillMediumEnum.ELECTRIC.getValue())) {
			Object tradetype = getModel().getValue("tradetype");
			Object pledgeetype = getModel().getValue("pledgeetype");

			if (null != tradetype && tradetype.equals("pledge") && null != pledgeetype) {
				boolean isOther = "other".equals(pledgeetype);
				if ("bd_finorginfo".equals(pledgeetype) || "other".equals(pledgeetype)) {
					setPledgeAccountBankMustInput(false, true, true, isOther);
				} else {
					setPledgeAccountBankMustInput(true, false, true, isOther);
				}
			}
		}
	}

	public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
		model.beginInit();
		model.setValue(key, value);
		model.endInit();
		view.updateView(key);
	}


	/**
	 * 删除票据分录行后，过滤掉已删除票据行对应的票据贴现信息
	 * note: 交易类型为"贴现"或"付息"时，删除票据分录行需要同步删除对应的票据贴现信息分录行
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String tradeTypeStr = getModel().getDataEntity(true).getString("tradetype");
		if ((DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeTypeStr) || DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeTypeStr)) && (e.getEntryProp().getName().equals("entrys") && e.getRowIndexs().length > 0)) {
			DynamicObjectCollection discountentry = (DynamicObjectCollection) getModel().getValue("discountentry");
			DynamicObjectCollection entrys = (DynamicObjectCollection) getModel().getValue("entrys");
			if (!EmptyUtil.isEmpty(entrys) && entrys.size() > 1) {
				//1. 获取所有选票据id
				Set<Long> selectEntryBIllIdSet = entrys.stream()
						.map(x -> x.getDynamicObject("draftbill").getLong("id"))
						.collect(Collectors.toSet());
				//2. 获取需要删除的票据贴现信息行
				List<DynamicObject> discountEntrys = discountentry.stream()
						.filter(o -> !selectEntryBIllIdSet.contains(o.getDynamicObject("dis_selectbillid").getLong("id")))
						.collect(Collectors.toList());
				//3. 删除所有需要删除的票据贴现信息行
				discountentry.removeAll(discountEntrys);
				logger.info("afterDeleteRow discountentry size is:" + discountentry.size());
				getView().updateView("discountentry");

			} else {
				discountentry.clear();
				getModel().setValue("iseditdiscountentry", Character.valueOf('0'));
			}
			// 未手工编辑贴现信息时，重新计算贴现天数
			if (!getModel().getDataEntity().getBoolean("iseditdiscountentry")) {
				Integer discountDay = TradeBillWorkcalendarHelper.getDiscountDayScountentryOff(getModel(), null);
				getModel().setValue("discount_days", discountDay);
			}
		}

		if (e.getEntryProp().getName().equals("entrys") && e.getRowIndexs().length > 0) {
			fillDepositDataEntry();
		}
		this.sumDraftAmtAndCount();

		this.initFeilds();
		this.calcDiscountInterest();

		this.calcDiscAmt();
		calcCollection();
		this.initRefund(getModel().getDataEntity(true).getString("tradetype"));
	}

	/**
	 * 操作前校验：
	 * 1. 新增行、选票前须填写公司、票据类型、交易类型
	 * 2. 贴现提交时，浦发银行电票直连贴现须维护交易合同号，实付贴现利息与试算结果不一致时需确认
	 * 3. 选票时，拆分交易已有选中票据需确认，退票须先选择收付类型
	 * 4. 新增/删除拆分票据行，并重新计算第一行子票包数据
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (!confirm) {
			return;
		}
		// 1、获取操作 2、获取Model中DataEntity对象
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String opKey = operate.getOperateKey();
		IDataModel model = this.getModel();
		DynamicObject draftBizBill = (DynamicObject) model.getDataEntity(true);
		if ("newentry".equals(opKey) || "selectdraft".equals(opKey)) {
			DynamicObject company = draftBizBill.getDynamicObject("company");
			if (EmptyUtil.isEmpty(company)) {
				getView().showTipNotification(new CdmBizResource().getTipCompanyShort(), 2000);
				args.setCancel(true);
				return;
			}
			DynamicObject draftType = draftBizBill.getDynamicObject("drafttype");
			if (EmptyUtil.isEmpty(draftType)) {
				getView().showTipNotification(new CdmBizResource().getTipDrafttypeShort(), 2000);
				args.setCancel(true);
				return;
			}
			String bizType = draftBizBill.getString("tradetype");
			if (EmptyUtil.isEmpty(bizType)) {
				getView().showTipNotification(new CdmBizResource().getTipBiztypeShort(), 2000);
				args.setCancel(true);
				return;
			}
		}

		if ("submit".equals(opKey)) {
			//电票直贴配置及必录控制
			String busicontractno = draftBizBill.getString("busicontractno");
			String tradtype = draftBizBill.getString("tradetype");
			DynamicObject draftType = draftBizBill.getDynamicObject("drafttype");
			if (tradtype != null &&
					tradtype.equals(DraftTradeTypeEnum.DISCOUNT.getValue())) {
				DynamicObject reBody = draftBizBill.getDynamicObject("recbody");
				String number = null;
				String billMedium = draftType.getString("billmedium");
				if (!ObjectUtils.isEmpty(reBody)) {
					DynamicObject bank_cate = reBody.getDynamicObject("bank_cate");
					if (EmptyUtil.isNoEmpty(bank_cate)) {
						number = bank_cate.getString("number");
					}
				}
				Object company = draftBizBill.getDynamicObject("company").getPkValue();
				boolean inElecticdirconset = isInElecticdirconset(company);
				//(浦发银行电票直连贴现)提交时，交易合同号必录
				if (StringUtils.isEmpty(busicontractno) && number != null &&
						number.equals("BC-0032") && BillMediumEnum.ELECTRIC.getValue().equals(billMedium) && inElecticdirconset) {
					this.getView().showConfirm(ResManager.loadKDString("浦发银行电票直连贴现必须维护交易合同号，是否继续？", "TradeBillTplEdit_34", "tmc-cdm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CONFIRM_SUBMIT_CALLBACK", this));
					args.setCancel(true);
				}
				DynamicObject tradeBill = this.getModel().getDataEntity();
				boolean notNeedConfirm = TradeBillAmountHelper.notConfirmDisounctInterest(tradeBill);
				if (!notNeedConfirm) {
					showConfirmInfo(args, "CONFIRM_SUBMIT_CALLBACK");
				}
			}

		}

		if ("selectdraft".equals(opKey)) {
			Object tradeType = getModel().getValue("tradetype");
			if ("billsplit".equals(tradeType)) {
				DynamicObjectCollection selectedBills = getModel().getEntryEntity("entrys");
				if (selectedBills.getRowCount() > 0) {
					this.getView().showConfirm(ResManager.loadKDString("更换选中票据将清空拆分票据列表，是否继续？", "TradeBillTplEdit_32", "tmc-cdm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_SELECTDRAFT_CALLBACK", this));
					args.setCancel(true);
				}
			}

			if ("refund".equals(tradeType)) {
				String rpType = getModel().getDataEntity().getString("rptype");
				if (EmptyUtil.isEmpty(rpType)) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择收付类型", "TradeBillTplEdit_33_4", "tmc-cdm-formplugin", new Object[0]), 2000);
					args.setCancel(true);
				}
			}
			return;
		}

		if ("newsubentry".equals(opKey)) {
			AbstractFormDataModel dateModel = (AbstractFormDataModel) this.getModel();
			DynamicObjectCollection subEntrys = (DynamicObjectCollection) dateModel.getValue("subentrys");
			DynamicObjectCollection entrys = (DynamicObjectCollection) dateModel.getValue("entrys");
			if (EmptyUtil.isEmpty(entrys)) {
				throw new KDBizException(ResManager.loadKDString("请先选票", "TradeBillTplEdit_25", "tmc-cdm-formplugin", new Object[0]));
			}
			DynamicObject draftBill = ((DynamicObject) entrys.get(0)).getDynamicObject("draftbill");
			boolean isSplit = draftBill.getBoolean("issplit");
			long subbillquantity = draftBill.getLong("subbillquantity");
			if (!isSplit) {
				throw new KDBizException(ResManager.loadKDString("已选票据不允许拆分", "TradeBillTplEdit_27", "tmc-cdm-formplugin", new Object[0]));
			}
			//计算已选票据可拆分数量
			DynamicObject subEntry = (DynamicObject) subEntrys.get(0);
			long firstSubBillEndFlag = subEntry.getLong("e_subbillendflag");
			long firstSubBillStartFlag = subEntry.getLong("e_subbillstartflag");
			long rang = firstSubBillEndFlag - firstSubBillStartFlag;
			if (subbillquantity <= 1 || rang < 1) {
				throw new KDBizException(ResManager.loadKDString("已选票据可拆分数量不足，不能再增加拆分票据", "TradeBillTplEdit_26", "tmc-cdm-formplugin", new Object[0]));
			}

			// 新拆分出来的子票数量默认是1
			int size = subEntrys.size();
			long subbillquantity_N = 1;
			BigDecimal subbillStandarAmount_N = draftBill.getBigDecimal("standardbillamount");
			long e_subbillstartflag_N = ((DynamicObject) subEntrys.get(size - 1)).getLong("e_subbillendflag") + 1;
			long e_subbillendflag_N = e_subbillstartflag_N + subbillquantity_N - 1;
			String e_subbillRange = e_subbillstartflag_N + "-" + e_subbillendflag_N;


			//组装新子票包数据
			Map<String, Object> map = TradeBillAmountHelper.getSubDataMap(e_subbillendflag_N, e_subbillstartflag_N,
					subbillquantity_N, e_subbillRange, subbillStandarAmount_N);

			//组装成页面数据
			createSplitDataRow(dateModel, (DynamicObject) entrys.get(0), draftBill, map);

			//计算第一行子票包数据
			reCalcSubFirstLineData(subEntrys, 1);
			this.getView().setEnable(false, size - 1, new String[]{"e_subbillamount"});
		}

		if ("deletesubentry".equals(opKey)) {
			AbstractFormDataModel dateModel = (AbstractFormDataModel) this.getModel();
			DynamicObjectCollection subEntrys = (DynamicObjectCollection) dateModel.getValue("subentrys");
			DynamicObjectCollection entrys = (DynamicObjectCollection) dateModel.getValue("entrys");
			if (EmptyUtil.isEmpty(entrys)) {
				throw new KDBizException(ResManager.loadKDString("请先选票", "TradeBillTplEdit_25", "tmc-cdm-formplugin", new Object[0]));
			}
			if (subEntrys.size() <= 2) {
				throw new KDBizException(ResManager.loadKDString("拆分票据列表内的至少保留两张已拆分票据", "TradeBillTplEdit_28", "tmc-cdm-formplugin", new Object[0]));
			}
			//删除最后一行，其子票数量归还到第一行（第一行起始标识减去该数量）
			int size = subEntrys.size();
			DynamicObject subBillEndEntry = (DynamicObject) subEntrys.get(size - 1);

			long endSubBillQuantity = -(subBillEndEntry.getLong("e_subbillquantity"));
			dateModel.deleteEntryRow("subentrys", size - 1);
			//重新计算第一行子票包数据
			reCalcSubFirstLineData(subEntrys, endSubBillQuantity);
			this.getView().setEnable(true, size - 2, new String[]{"e_subbillamount"});
		}
	}

	private void showConfirmInfo(BeforeDoOperationEventArgs args, String callBackID) {
		this.getView().showConfirm(ResManager.loadKDString("实付贴现利息与贴现试算结果不一致，是否继续？", "TradeBillTplEdit_34_1", "tmc-cdm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackID, this));
		args.setCancel(true);
	}

	/**
	 * 是否配置电票直贴
	 */
	private boolean isInElecticdirconset(Object company) {
		QFilter orgFilter = new QFilter("company", "=", company);
		orgFilter.and("directconnchannel", "=", Long.valueOf(544782186595789012L));
		DynamicObject electricDirect = BusinessDataServiceHelper.loadSingle("cdm_electicdirconset",
				"defaultaccount", orgFilter.toArray());
		return electricDirect != null;
	}


	//计算第一行子票包需要展示的信息
	private void reCalcSubFirstLineData(DynamicObjectCollection subEntrys, long changeNum) {
		//计算第一个子票
		DynamicObject subFirstEntry = (DynamicObject) subEntrys.get(0);
		BigDecimal subbillStandarAmount_N = subFirstEntry.getDynamicObject("e_draftbill").getBigDecimal("standardbillamount");
		long firstSubBillEndFlag = subFirstEntry.getLong("e_subbillendflag");
		long firstNewSubBillStartFlag = subFirstEntry.getLong("e_subbillstartflag") + changeNum;
		getModel().setValue("e_subbillstartflag", firstNewSubBillStartFlag, 0);
		long firstNewSubBillQuantity = (firstSubBillEndFlag - firstNewSubBillStartFlag + 1);
		getModel().setValue("e_subbillquantity", firstNewSubBillQuantity, 0);
		BigDecimal quantity = new BigDecimal(firstNewSubBillQuantity);
		BigDecimal firstNewSubBillAmount = quantity.multiply(subbillStandarAmount_N);
		skipPropChange = true;
		getModel().setValue("e_subbillamount", firstNewSubBillAmount, 0);//子票包金额
		String newSubFirstRange = firstNewSubBillStartFlag + "-" + firstSubBillEndFlag;
		getModel().setValue("e_subbillsrange", newSubFirstRange, 0);
	}

}

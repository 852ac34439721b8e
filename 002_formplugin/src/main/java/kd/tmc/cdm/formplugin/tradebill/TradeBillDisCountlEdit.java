/*
 * Handles the discount trial-calculation toolbar button on a trade bill edit form. Before the
 * click proceeds, validateDiscountCalc checks the bill's fields in a fixed order and stops at the
 * first failure with a tip. A passing bill is sent to EleBillDiscountHelper, and the returned
 * interest per note is rounded to the currency precision. When payment by agreement is on, that
 * interest is split into an agreed-payer share and an own share. The shares are written to the
 * discount entries when those are editable, and their sums always go to the header fields.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.service.EleBillDiscountHelper;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.cdm.common.bean.EleBillDiscountCalResult;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class TradeBillDisCountlEdit extends AbstractTmcBillEdit {

	private static Log logger = LogFactory.getLog(TradeBillDisCountlEdit.class);
	/**
	 * Turns the agreement rate, stored as a percentage, into a fraction: an agreerate of 30
	 * becomes 0.30.
	 */
	private static final BigDecimal PERCENT = new BigDecimal("0.01");
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// Only the "bar_discountcalc" item is handled; any other item key passes through
		// untouched.
		String itemKey = evt.getItemKey();
		// 贴现试算：校验交易单后调用试算接口，回写贴现利息
		if(StringUtils.equals("bar_discountcalc", itemKey)) {
			DynamicObject tradeBill = getModel().getDataEntity();
			boolean isValidateOk = validateDiscountCalc(tradeBill);
			if (!isValidateOk) {
				// Cancelling the event stops the click's default handling; the validator has
				// already shown the reason.
				evt.setCancel(true);
				return;
			}
			EleBillDiscountCalResult billDiscountByTradeBill = EleBillDiscountHelper.getBillDiscountByTradeBill(tradeBill);
			boolean successFlg = billDiscountByTradeBill.isSuccessFlg();
			if (successFlg) {
				List<EleBillDiscountCalDetail> details = billDiscountByTradeBill.getDetails();
				boolean iseditdiscountentry = tradeBill.getBoolean("iseditdiscountentry");
				
				// Every amount below is rounded HALF_UP to this currency precision before it is
				// summed or written, so the header totals equal the sum of the rounded parts.
				int amtprecision = tradeBill.getDynamicObject("currency").getInt("amtprecision");
				boolean ispaybyagree = tradeBill.getBoolean("ispaybyagree");
				BigDecimal agreerate = tradeBill.getBigDecimal("agreerate").multiply(PERCENT);
				
				// These totals start at zero and only grow inside the loops, so the header
				// payinteramount_bank is written as zero whenever ispaybyagree is false.
				BigDecimal ownInterestAmount_bank = BigDecimal.ZERO;
				BigDecimal payInterestAmount_bank = BigDecimal.ZERO;
				// Keys the trial result by note number with its interest kept as a string.
				// Collectors.toMap throws IllegalStateException if two details share a note
				// number.
				Map<String, String> billnoAndDiscountMap = details.stream().collect(
						Collectors.toMap(EleBillDiscountCalDetail::getNoteNo, EleBillDiscountCalDetail::getRecInt));
				logger.info("billnoAndDiscountMap is that:" + SerializationUtils.toJsonString(billnoAndDiscountMap));
				// 可编辑贴现分录
				if (iseditdiscountentry) {
					// Walks the entries by index so each computed value lands on row i of
					// "discountentry". A row whose note number is missing from the result, or maps
					// to an empty string, is skipped and keeps its old values.
					DynamicObjectCollection discountentrys = (DynamicObjectCollection) getModel().getValue("discountentry");
					for (int i = 0; i < discountentrys.size(); i++) {
						DynamicObject discountentry = (DynamicObject) discountentrys.get(i);
						// 票据号
						String draftbillno = discountentry.getDynamicObject("dis_selectbillid").getString("draftbillno"); 
						// 票据号对应的贴现计算结果 总贴现利息
						String discountAmount_bankStr = billnoAndDiscountMap.get(draftbillno);
						// 协议付息 将总贴现利息直接扣除协议付息比例，获得本息收息人付息金额、贴现收息人贴现金额
						if (EmptyUtil.isNoEmpty(discountAmount_bankStr)) {
							// Example with amtprecision 2 and agreerate 30: "1234.567" rounds to
							// 1234.57, the agreed part is 1234.57 × 0.30 = 370.371, rounded to
							// 370.37, and the own part is 864.20.
							BigDecimal discountAmount_bank = new BigDecimal(discountAmount_bankStr).setScale(amtprecision, RoundingMode.HALF_UP); 
							if (ispaybyagree) { // 协议付息
								// 协议付息金额
								BigDecimal dis_payInterestAmount = discountAmount_bank.multiply(agreerate).setScale(amtprecision, RoundingMode.HALF_UP);
								// 贴现收息人金额
								BigDecimal dis_ownInterestAmount = discountAmount_bank.subtract(dis_payInterestAmount);
								// 赋值协议付息金额
								getModel().setValue("dis_payinterest_bank", dis_payInterestAmount, i);
								// 赋值贴现收息人金额
								getModel().setValue("dis_owninterest_bank", dis_ownInterestAmount, i);
								// 本方贴现利息 加和 
								ownInterestAmount_bank = ownInterestAmount_bank.add(dis_ownInterestAmount);
								// 协议付息 加和
								payInterestAmount_bank = payInterestAmount_bank.add(dis_payInterestAmount);
							} else { // 无协议付息
								// 贴现收息人 直接=试算总贴现利息
								BigDecimal dis_ownInterestAmount =  discountAmount_bank.setScale(amtprecision, RoundingMode.HALF_UP);
								// 赋值贴现收息人金额
								getModel().setValue("dis_owninterest_bank", dis_ownInterestAmount, i);
								// 贴现收息人金额 加和
								ownInterestAmount_bank = ownInterestAmount_bank.add(dis_ownInterestAmount);
							}
						}
					}
				} else { // 不可编辑分录
					// With non-editable entries, no row fields are set. Only the header sums are
					// built, taken directly from every result in the map and not matched to entry
					// rows.
					for (Map.Entry<String, String> entry : billnoAndDiscountMap.entrySet()) {
						String discountAmountStr = entry.getValue();
						if (EmptyUtil.isNoEmpty(discountAmountStr)) {
							BigDecimal discountAmount_bank = new BigDecimal(discountAmountStr).setScale(amtprecision, RoundingMode.HALF_UP); 
							if (ispaybyagree) { // 协议付息
								BigDecimal billPayInterestAmount = discountAmount_bank.multiply(agreerate).setScale(amtprecision, RoundingMode.HALF_UP);
								BigDecimal ownPayInterestAmount = discountAmount_bank.subtract(billPayInterestAmount);
								payInterestAmount_bank = payInterestAmount_bank.add(billPayInterestAmount);
								ownInterestAmount_bank = ownInterestAmount_bank.add(ownPayInterestAmount);
							} else { // 无协议付息
								BigDecimal ownPayInterestAmount =  discountAmount_bank.setScale(amtprecision, RoundingMode.HALF_UP);
								ownInterestAmount_bank = ownInterestAmount_bank.add(ownPayInterestAmount);
							}
						}
					}
				}
				// 赋值表头协议付息及本方贴现利息合计
				getModel().setValue("payinteramount_bank", payInterestAmount_bank);
				// Both header totals are written on the success path, even when no entry matched a
				// note number, in which case they are zero.
				getModel().setValue("owndiscountinterest", ownInterestAmount_bank);
				getView().showSuccessNotification(ResManager.loadKDString("试算完成。", "TradeBillDisCountlEdit_1", "tmc-cdm-formplugin", new Object[0]));
			}else {
				// On a failed trial the helper's response message is shown as is, and the click is
				// cancelled.
				String responseMsg = billDiscountByTradeBill.getResponseMsg();
				getView().showErrorNotification(responseMsg);
				evt.setCancel(true);
			}
		}
	}

	/**
	 * Returns true only when every check passes. The checks run in order: bill medium, bill
	 * status, transaction status, trade type, accepting institution, amount, agreement fields and
	 * rate. The first failure shows its tip and returns false.
	 */
	private boolean validateDiscountCalc(DynamicObject tradeBill) {
		// An empty draft type is taken to mean no note is selected, and the "select the notes to
		// discount" tip from the final else is shown.
		DynamicObject drafttype = tradeBill.getDynamicObject("drafttype");
		String draftbilltranstatus = tradeBill.getString("draftbilltranstatus");
		String tradeTypeStr = tradeBill.getString("tradetype");
		String billstatus = tradeBill.getString("billstatus");
		DynamicObject recbody = tradeBill.getDynamicObject("recbody");
		BigDecimal amount = tradeBill.getBigDecimal("amount");
		boolean ispaybyagree = tradeBill.getBoolean("ispaybyagree");
		// 是否存在票据数据
		if (EmptyUtil.isNoEmpty(drafttype)) {
			// 校验票据的票据介质是否为电票
			if (!"2".equals(drafttype.getString("billmedium"))) {
				// 只有电票才能操作贴现试算
				getView().showTipNotification(ResManager.loadKDString("只有电票才能操作贴现试算", "TradeBillDrawBillValidator_0_3", "tmc-cdm-business"));
				return false;
			}
			// 校验票据的单据状态是否为暂存
			if (!"A".equals(billstatus)) {
				// 只有暂存状态的单据才能贴现试算
				getView().showTipNotification(ResManager.loadKDString("只有暂存状态的单据才能贴现试算", "TradeBillDrawBillValidator_0_5_1", "tmc-cdm-business"));
				return false;
			}
			// 校验票据的交易状态是否为空
			if (EmptyUtil.isNoEmpty(draftbilltranstatus)) {
				// 只有交易状态为空的单据才能贴现试算
				getView().showTipNotification(ResManager.loadKDString("只有交易状态为空的单据才能贴现试算", "TradeBillDrawBillValidator_0_5_2", "tmc-cdm-business"));
				return false;
			}
			// 校验业务类型是否为贴现
			if (!"discount".equals(tradeTypeStr)) {
				getView().showTipNotification(ResManager.loadKDString("票据贴现时才能操作贴现试算。", "TradeBillDisCountlEdit_2", "tmc-cdm-formplugin"));
				return false;
			}
			// 校验是否已选择受理机构
			if (EmptyUtil.isNoEmpty(recbody)) {
				// A zero amount is treated as no notes selected, the same tip as an empty draft
				// type.
				if (BigDecimal.ZERO.compareTo(amount) == 0) {
					getView().showTipNotification(ResManager.loadKDString("请选定要贴现的票据", "TradeBillDrawBillValidator_0_4", "tmc-cdm-business"));
					return false;
				}
				// 当前为协议付息时，校验协议付息比例及协议付息人相关要素是否指定
				if (ispaybyagree) {
					BigDecimal agreerate = tradeBill.getBigDecimal("agreerate");
					DynamicObject payerofinterest = tradeBill.getDynamicObject("payerofinterest");
					String payinterbankaccount = tradeBill.getString("payinterbankaccount");
					String agreepayertype = tradeBill.getString("agreepayertype");
					String payerofinterestname = tradeBill.getString("payerofinterestname");
					DynamicObject payinteropenbank = tradeBill.getDynamicObject("payinteropenbank");

					// A zero agreement rate counts as not filled in.
					Boolean isAgreerateEmpty = BigDecimal.ZERO.compareTo(agreerate) == 0;
					Boolean isPayerofInterestEmpty = EmptyUtil.isEmpty(payerofinterest);
					Boolean isPayerofinterestnameEmpty = EmptyUtil.isEmpty(payerofinterestname);
					Boolean isPayinterbankaccountEmpty = EmptyUtil.isEmpty(payinterbankaccount);
					Boolean isPayinteropenbankEmpty = EmptyUtil.isEmpty(payinteropenbank);

					boolean isEmpty = false;
					// When agreepayertype is "other", the payer is given by the free-text name, so
					// payerofinterest is not required. Any other type requires the payerofinterest
					// reference instead of the name. Rate, bank account and opening bank are
					// needed in both cases.
					if("other".equals(agreepayertype)){
						isEmpty = isAgreerateEmpty || isPayerofinterestnameEmpty || isPayinterbankaccountEmpty || isPayinteropenbankEmpty;

					}else{
						isEmpty = isAgreerateEmpty || isPayerofInterestEmpty || isPayinterbankaccountEmpty || isPayinteropenbankEmpty;
					}
					if (isEmpty) {
						getView().showTipNotification(ResManager.loadKDString("请填写协议付息比例及协议付息人相关要素", "TradeBillDrawBillValidator_0_7", "tmc-cdm-business"));
						return false;
					}
				}
				// 校验当前利率不为 0
				BigDecimal discountRate = tradeBill.getBigDecimal("rate");
				// The rate is compared to zero only, so a negative rate passes here even though
				// the tip says it must be greater than zero.
				if (discountRate.compareTo(BigDecimal.ZERO) == 0) {
					getView().showTipNotification(ResManager.loadKDString("贴现利率必须大于0。", "TradeBillDisCountlEdit_3", "tmc-cdm-formplugin"));
					return false;
				}
			} else {
				getView().showTipNotification(ResManager.loadKDString("请先选择受理机构", "TradeBillDrawBillValidator_0_6", "tmc-cdm-business"));
				return false;
			}
		} else {
			getView().showTipNotification(ResManager.loadKDString("请选定要贴现的票据", "TradeBillDrawBillValidator_0_4", "tmc-cdm-business"));
			return false;
		}
		// Reached only after every check has passed.
		return true;
	}	
}

/*
 * Updates an electronic draft bill record in place from bank responses, without saving it.
 * queryUpdate rebuilds most of the bill from a query result. It sets status fields according to
 * the new/old interface flag, looks up account, channel and currency, rebuilds the endorsement
 * entry in sequence order, runs chain and return checks, and derives the previous holder, which
 * then drives isautosignin and oppaccname. operateUpdate and syncUpdate copy tracking and status
 * fields from an operation reply or a sync reply, and do nothing if either argument is null.
 * getBankCateTypeCode turns a connect account into a bank category code, used only when choosing
 * the previous holder.
 */
package kd.tmc.cdm.business.ebservice.draftbill.impl;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.IEleDraftBillUpdater;
import kd.tmc.cdm.business.service.EleBillCommonHelper;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.helper.ReturnNoteSetHelper;
import kd.tmc.fbp.common.helper.DateFormatUtil;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftRecBillNoteDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.ReciteInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncDetail;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.StringUtils;

public class EleDraftBillUpdater
		implements IEleDraftBillUpdater<DraftBillInfo, DraftRecBillNoteDetail, DraftBillSyncDetail> {

	private static final Log logger = LogFactory.getLog(EleDraftBillUpdater.class);

	/**
	 * Lazily created shared instance; the class keeps no other mutable state.
	 */
	private static EleDraftBillUpdater instance;

	/**
	 * Private so that getInstance is the only way to obtain an object.
	 */
	private EleDraftBillUpdater() {
	}

	/**
	 * Takes the class lock on every call, so the null check and creation happen once even when
	 * first calls race; later calls still pay for the lock.
	 */
	public static EleDraftBillUpdater getInstance() {
		synchronized (EleDraftBillUpdater.class) {
			if (null == instance) {
				instance = new EleDraftBillUpdater();
			}
		}
		return instance;
	}

	/**
	 * connectNo is the direct-connect account number used for the account and channel lookups, and
	 * bizSubType selects reply, hold or info handling. Later steps read ticketstatus, company and
	 * collectionacctext back from the bill, so the order of the writes below matters.
	 */
	@Override
	public void queryUpdate(DynamicObject draftBill, DraftBillInfo queryData, String connectNo, String bizSubType) {
		logger.info("EleDraftBillUpdater queryUpdate connectNo = {},bizSubType = {}", connectNo, bizSubType);
		// 单据查询，只记录状态如新旧状态、签收回执、回单接口存在，其他回单状态采用“签收回执”状态，其他信息跟进每次的查询返回结果进行更新。
		if (EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(bizSubType)) {
			// Marks the bill as queried through the reply category before any other field is
			// changed.
			draftBill.set("querydrafttype", EleDraftExistCatEnum.REPLY.getValue());
			String ebStatus = draftBill.getString("ebstatus");
			String tradeType = draftBill.getString("tradetype");
			// Clears a leftover operation when the bank failed it, or when it succeeded as a
			// sign-in rejection, so the bill shows as a plain reply again; any other eb status
			// keeps its trade type.
			if (EbStatus.BANK_FAIL.getName().equals(ebStatus)
					|| ((EbStatus.BANK_SUCCESS.getName().equals(ebStatus)) && ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(tradeType))) {
				// 如果业务操作类型存在 -》 如果其业务操作状态提交成功，签收拒绝，也就是已经处理的拒收业务操作，
				// 查询接口中会将回单处理类型视为签收回执，需要将业务操作类型清空，显示正常的 签收回执回单处理类型.
				logger.info("EleDraftBillUpdater queryUpdate:noteNo = {},bankMsg = {}", draftBill.getString("billno"),
						draftBill.getString("bankmsg"));
				draftBill.set("tradetype", "");
				draftBill.set("ebstatus", "");
				draftBill.set("bankmsg", "");
			}
		}
		draftBill.set("amount", queryData.getAmount());
		// Every query resets the operation status to its initial value, whatever operation was
		// pending.
		draftBill.set("opstatus", DraftBillOpStatusEnum.INIT.getValue());
		draftBill.set("drafttype", queryData.getDraftType());
		// Any value other than the new-interface code, including null, is stored as the old
		// interface.
		draftBill.set("interfacetype", EleDraftIsNewECDS.NEW.getValue().equals(queryData.getIsNewECDS())
				? EleDraftIsNewECDS.NEW.getValue() : EleDraftIsNewECDS.OLD.getValue()); // 接口类型
		if (EleDraftIsNewECDS.NEW.getValue().equals(queryData.getIsNewECDS())) {
			// New-interface codes go to notestatus; an unknown code is stored as received rather
			// than dropped, and ticketstatus keeps its earlier value, which the later checks then
			// read.
			EleDraftNoteStatusEnum newNoteStatus = EleDraftNoteStatusEnum.getByValue(queryData.getNoteStatus());
			draftBill.set("notestatus", null == newNoteStatus ? queryData.getNoteStatus() : newNoteStatus.getValue()); // 票据状态
			this.newEleInterfaceFields(draftBill, queryData, null);
		} else {
			// Old-interface codes are translated by their bank value into ticketstatus, with
			// unknown codes kept as received; the return-interval and previous-holder checks below
			// read this field.
			EleDraftBillStatusEnum byEbValue = EleDraftBillStatusEnum.getByEbValue(queryData.getNoteStatus());
			draftBill.set("ticketstatus", null == byEbValue ? queryData.getNoteStatus() : byEbValue.getValue()); // 票据状态
		}
		draftBill.set("modifytime", new Date());
		draftBill.set("modifier", RequestContext.get().getCurrUserId());
		// applicantacctext changes only when a connect number is given, but the account lookup
		// below runs either way.
		if (!StringUtil.isEmpty(connectNo)) {
			draftBill.set("applicantacctext", connectNo);
		}
		// Only the first matching account is used; with no match the applicant name, account and
		// channel keep their old values and the return-interval check is skipped later.
		DynamicObject[] accountBank = BusinessDataServiceHelper.load("bd_accountbanks", "id,bank,company,name",
				new QFilter[] { new QFilter("number", "=", connectNo) });
		if (accountBank.length > 0) {
			draftBill.set("applicanttext", accountBank[0].getDynamicObject("company").getString("name"));
			draftBill.set("draftaccount", accountBank[0]);
			
			// 将直连渠道ID存入票据中
			DynamicObject electDirectConnect = BusinessDataServiceHelper.loadSingle("cdm_electicdirconset",  "id,directconnchannel,defaultaccount", new QFilter[] { new QFilter("defaultaccount.id", "=", accountBank[0].getPkValue()) });
			// The channel config is found by its default account id; a missing config or empty
			// channel leaves connchannel unchanged.
			if(!ObjectUtils.isEmpty(electDirectConnect)) {
				DynamicObject directConnChannel = electDirectConnect.getDynamicObject("directconnchannel");
				if (EmptyUtil.isNoEmpty(directConnChannel)) {
					logger.info("EleDraftBillUpdater queryUpdate directConnChannel is not null");
					draftBill.set("connchannel", directConnChannel.getPkValue());
				}
			}
			

		}
		draftBill.set("applicantbanknotext", queryData.getApplicantBankCnaps());
		draftBill.set("bizcode", queryData.getBusinessCode());

		// 这里存储银行流水号
		draftBill.set("bankconsultno", queryData.getBankRefKey());
		// 网银日期
		draftBill.set("bankrefdate", queryData.getBankRefDate());
		// 用于存储用户流水号（新电票存储操作流水号）
		draftBill.set("customerconsultno", queryData.getCoustomerRefKey());
		draftBill.set("customeropstatus", queryData.getCoustomerStutus());

		draftBill.set("customeropstatus", queryData.getCoustomerStutus());

		// Currency id and display name are set together from the first match by number; an unknown
		// code keeps the previous currency.
		DynamicObject[] currency = BusinessDataServiceHelper.load("bd_currency", "id,name",
				new QFilter[] { new QFilter("number", "=", queryData.getCurrency()) });
		if (currency.length > 0) {
			draftBill.set("currency", currency[0].getPkValue());
			draftBill.set("currencytext", currency[0].getString("name"));
		}
		draftBill.set("issueticketdate", DateFormatUtil.FormatDate(queryData.getIssueDate())); // 出票日
		draftBill.set("exchangebillexpiredate", DateFormatUtil.FormatDate(queryData.getDueDate())); // 票据到期日
		// Only the code EM01 marks the bill as not transferable ("0"); any other value, including
		// null, gives "1".
		draftBill.set("istransfer", "EM01".equals(queryData.getTransferFlag()) ? "0" : "1");
		draftBill.set("invoicenumber", queryData.getInvoiceNumer()); // 出票人发票号码
		draftBill.set("contractnumber", queryData.getContractNumber()); // 出票人合同号码
		// Flags are normalised to "1" or "0": only the exact string "1" yields "1", so null or "Y"
		// becomes "0".
		draftBill.set("keepflag", "1".equals(queryData.getKeepFlag()) ? "1" : "0");
		draftBill.set("autoaccept", "1".equals(queryData.getAutoAccept()) ? "1" : "0"); // 自动承兑
		draftBill.set("autoreceive", "1".equals(queryData.getAutoReceive()) ? "1" : "0"); // 自动收票
		draftBill.set("explain", queryData.getExplain()); // 说明
		draftBill.set("remark", queryData.getRemark()); // 备注
		draftBill.set("pretypeflag", "1".equals(queryData.getPreTypeFlag()) ? "1" : "0");
		draftBill.set("indorsename", queryData.getIndorseName());
		draftBill.set("discountrate", queryData.getDisCountRate());
		draftBill.set("loanamount", queryData.getLoanAmount());
		draftBill.set("issueticketacctext", queryData.getDrawerAccNo());
		draftBill.set("issueticketertext", queryData.getDrawerAccName());
		draftBill.set("issueticketbanktext", queryData.getDrawerBankName());
		draftBill.set("issueticketbankno", queryData.getDrawerCnapsCode());
		draftBill.set("promiseracctext", queryData.getAcceptorAccNo());
		draftBill.set("promisertext", queryData.getAcceptorAccName());
		draftBill.set("promiserbanktext", queryData.getAcceptorBankName());
		draftBill.set("promiserbankno", queryData.getAcceptorCnapsCode());
		draftBill.set("collectionacctext", queryData.getPayeeAccNo());
		draftBill.set("collectionertext", queryData.getPayeeAccName());
		draftBill.set("collectionbanktext", queryData.getPayeeBankName());
		draftBill.set("collectionbankno", queryData.getPayeeCnapsCode());
		draftBill.set("holderaccno", queryData.getHolderAccNo()); // 持票人
		draftBill.set("holderbankname", queryData.getHolderBankName()); // 持票人
		draftBill.set("holdercnapscode", queryData.getHolderCnapsCode()); // 持票人
		/**
		 * 电票背书信息：按顺序号重建背书明细分录。
		 */

		DynamicObjectCollection entry = draftBill.getDynamicObjectCollection("entryentity");
		// getNoteSidesInfo must return a list here, possibly empty, since size() is called on it
		// directly.
		List<ReciteInfo> sideInfos = queryData.getNoteSidesInfo();
		logger.info("EleDraftBillUpdater sideInfos.size = {} ", sideInfos.size());
		if (sideInfos.size() > 0) {
			// The entry is cleared only when the bank returns at least one side, so an empty reply
			// keeps the old endorsement rows.
			entry.clear();
			// Sorts by resv1 read as an integer, blank counting as 0; for example, resv1 values
			// "3", "", "1" come out in the order "", "1", "3". A non-numeric resv1 makes
			// Integer.valueOf throw.
			sideInfos = sideInfos.stream()
					.sorted(Comparator.comparing((ReciteInfo o) -> Integer
							.valueOf(StringUtils.isEmpty(o.getResv1()) ? "0" : o.getResv1())))
					.collect(Collectors.toList());
			for (int i = 0; i < sideInfos.size(); i++) {
				ReciteInfo side = sideInfos.get(i);

				DynamicObject newEntry = entry.addNew();
				// seq is renumbered 1..n from the sorted position rather than taken from
				// detailSeq.
				newEntry.set("seq", i + 1);
				newEntry.set("noteno", side.getNoteNo());
				newEntry.set("detailseq", side.getDetailSeq());
				newEntry.set("businesscode", side.getBusinessCode());
				newEntry.set("subtype", side.getSubType());
				newEntry.set("initiatororg", side.getInitiatorORG());
				newEntry.set("initiatorname", side.getInitiatorName());
				newEntry.set("initiatorbankcnaps", side.getInitiatorBankCnaps());
				newEntry.set("initiatoracno", side.getInitiatorAcNo());
				newEntry.set("opponentorg", side.getOpponentORG());
				newEntry.set("opponentname", side.getOpponentName());
				newEntry.set("opponentbankcnaps", side.getOpponentBankCnaps());
				newEntry.set("opponentcl", side.getOpponentCL());
				newEntry.set("opponentlorg", side.getOpponentLORG());
				newEntry.set("opponentduedate", side.getOpponentDueDate());
				newEntry.set("signdate", side.getSignDate());
				newEntry.set("replycode", side.getReplyCode());
				newEntry.set("dealno", side.getDealNo());
				newEntry.set("invoiceno", side.getInvoiceNo());
				newEntry.set("contractno", side.getContractNo());
				newEntry.set("paymentorder", side.getPaymentOrder());
				newEntry.set("paymentaccept", side.getPaymentAccept());
				newEntry.set("transferflag", side.getTransferFlag());
				newEntry.set("olclearingflag", side.getOlclearingFlag());
				newEntry.set("discounttype", side.getDiscountType());
				newEntry.set("discountrateentry", side.getDiscountRate());
				newEntry.set("discountamount", side.getDiscountAmount());
				newEntry.set("redemptionsdate", side.getRedemptionSDate());
				newEntry.set("disredrate", side.getDisRedRate());
				newEntry.set("disredamount", side.getDisRedAmount());
				newEntry.set("pre4paydate", side.getPre4PayDate());
				newEntry.set("currencyentry", side.getCurrency());
				newEntry.set("tradeamount", side.getAmount());
				newEntry.set("defaultfpcode", side.getDefaultFPCode());
				newEntry.set("remarkentry", side.getRemark());
				newEntry.set("tracktype", side.getTrackType());
				newEntry.set("trackdate", side.getTrackDate());
				newEntry.set("cleardate", side.getClearDate());
				newEntry.set("acountbankcnaps", side.getAcountBankCnaps());
				newEntry.set("accountno", side.getAccountNo());
				newEntry.set("endorser", side.getInitiatorName());
				newEntry.set("endorsee", side.getOpponentName());
				// A missing sign date becomes the current time; an eight-character value is parsed
				// as yyyyMMdd and any other length as yyyy-MM-dd.
				Date signDate = side.getSignDate() == null ? new Date()
						: side.getSignDate().length() == 8 ? DateUtils.stringToDate(side.getSignDate(), "yyyyMMdd")
								: DateUtils.stringToDate(side.getSignDate(), "yyyy-MM-dd");
				newEntry.set("endorsedate", signDate);
			}
			// 直连查询时返回背书链，识别是否为退票区间
			if (accountBank.length>0 && !EleDraftBillStatusEnum.ACCEPTANCE.getValue().equals(draftBill.getString("ticketstatus")) && !EleDraftBillStatusEnum.INVOICE.getValue().equals(draftBill.getString("ticketstatus"))) {
				// This runs only when an account matched and the ticket status is neither
				// acceptance nor invoice; otherwise returnnotetag keeps its previous value.
				DynamicObject company = accountBank[0].getDynamicObject("company");
				// 判断是否为退票区间
				boolean isReturnNote = ReturnNoteSetHelper.isReturnNote(company, draftBill);
				draftBill.set("returnnotetag", isReturnNote);
			}
			// 票据背书链断链校验
			draftBill.set("backinfoseries", EleBillCommonHelper.isBackInfoSeries(entry));
			draftBill.set("seriescheckdate", new Date());
		} else {
			// With no endorsement sides the chain counts as unbroken, and the check time is still
			// refreshed.
			draftBill.set("backinfoseries", Boolean.TRUE);
			draftBill.set("seriescheckdate", new Date());
		}
		/**
		 *  接口未返回前手持票人时，根据背书明细（排除02、03业务代码的记录）确定前手持票人
		 */
		if (StringUtil.isEmpty(queryData.getPreHolderName())
				&& !EleDraftBillStatusEnum.INVOICE.getValue().equals(draftBill.getString("ticketstatus"))
				&& !EleDraftExistCatEnum.INFO.getValue().equalsIgnoreCase(bizSubType)) {
			// Reuses the side list without business codes 02 and 03, again sorted by resv1, so
			// index 0 is the remaining record with the lowest resv1.
			sideInfos = sideInfos.stream().filter(o -> !"02".equals(o.getBusinessCode()) && !"03".equals(o.getBusinessCode()))
					.sorted(Comparator.comparing((ReciteInfo o) -> Integer
							.valueOf(StringUtils.isEmpty(o.getResv1()) ? "0" : o.getResv1())))
					.collect(Collectors.toList());
			if (sideInfos.size() > 0) {
				// Subtypes other than reply and hold leave this empty string, which then
				// overwrites preholdername.
				String initiatorNameStr = "";
				// 签收回执：银行类别编码为301时取首条记录的发起人名称，否则取对手方名称；持有票据取首条记录的发起人名称
				if (EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(bizSubType)) {
					// The bank category code is looked up on each call; code 301 takes the
					// initiator, and any other code, including an empty one, takes the opponent.
					if ("301".equals(getBankCateTypeCode(connectNo))) {
						initiatorNameStr = sideInfos.get(0).getInitiatorName();
					} else {
						initiatorNameStr = sideInfos.get(0).getOpponentName();
					}
				} else if (EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(bizSubType)) {
					initiatorNameStr = sideInfos.get(0).getInitiatorName();
				}
				draftBill.set("preholdername", initiatorNameStr);
			} else if (draftBill.getString("collectionacctext").equals(draftBill.getString("conectno"))) {
				// When no filtered side remains, the drawer name is used if the payee account
				// equals the stored conectno value, otherwise the payee name.
				draftBill.set("preholdername", queryData.getDrawerAccName()); // 上手持票人
			} else {
				draftBill.set("preholdername", queryData.getPayeeAccName()); // 上手持票人
			}
		} else {
			// Info queries leave preholdername untouched; other subtypes take the bank-given
			// previous holder, falling back to the applicant account name when it is empty.
			if (!EleDraftExistCatEnum.INFO.getValue().equalsIgnoreCase(bizSubType)) {
				// 查询类型为单据信息时，不需要取上手背书人。
				draftBill.set("preholdername",
						StringUtil.isEmpty(queryData.getPreHolderName()) ? queryData.getApplicantAcName()
								: queryData.getPreHolderName()); // 上手持票人
			}
		}

		// 判断前手持票人是否为内部单位
		boolean isAutoSignIn = EleBillCommonHelper.isInternalUnit(draftBill.getString("preholdername"), draftBill.getDynamicObject("company"));
		// isautosignin and oppaccname both follow whichever branch above set preholdername, so
		// they must be written after it.
		draftBill.set("isautosignin", isAutoSignIn);
		draftBill.set("oppaccname", draftBill.getString("preholdername"));
		draftBill.set("explain", queryData.getExplain()); // 说明
		draftBill.set("remark", queryData.getRemark()); // 备注
		// 背书异常校验
		draftBill.set("isnotesideserror", "Y".equals(queryData.getIsNoteSidesError()));
		logger.info("EleDraftBillUpdater queryUpdate sideInfos:PreHolderName=" + draftBill.get("preholdername"));

	}

	/**
	 * Copies the operation reply's identifiers, eb status and bank status onto the bill. With a
	 * null bill or reply nothing changes, not even modifytime. Unlike syncUpdate it leaves the
	 * note status fields alone.
	 */
	@Override
	public void operateUpdate(DynamicObject draftBill, DraftRecBillNoteDetail operateData) {
		if (draftBill != null && operateData != null) {
			draftBill.set("modifytime", new Date());
			draftBill.set("modifier", RequestContext.get().getCurrUserId());
			draftBill.set("operationcode", operateData.getOperationCode()); // 操作码
			draftBill.set("detailseqid", operateData.getDetailSeqID());// 明细流水号
			draftBill.set("detailbizno", operateData.getDetailBizNo()); // 明细业务编号
			draftBill.set("adddate", operateData.getAddDate()); // 收到操作时间
			draftBill.set("ebseqid", operateData.getEbSeqID());//线上电子票据系统交易流水号

			// The eb and bank fields are overwritten even with null values, so a reply without
			// them clears the stored status.
			draftBill.set("ebstatus", operateData.getEbStatus());//线上电子票据系统状态
			draftBill.set("ebstatusmsg", operateData.getEbStatusMsg());//线上电子票据系统状态描述

			draftBill.set("bankstatus", operateData.getBankStatus());//银行处理状态
			draftBill.set("bankmsg", operateData.getBankMsg());//银行处理返回信息
			draftBill.set("flowserialno", operateData.getFlowSerialNo());//银行传给央行的流水号
			draftBill.set("rqstserialno", operateData.getRqstSerialNo());//操作方流水号
			draftBill.set("rspserialno", operateData.getRspSerialNo());//银行返回流水号

		}
	}

	/**
	 * Applies a sync reply; like operateUpdate it does nothing when either argument is null. Most
	 * fields are overwritten even when the sync value is null, and only the acceptor bank name
	 * keeps its old value when blank.
	 */
	@Override
	public void syncUpdate(DynamicObject draftBill, DraftBillSyncDetail syncData) {
		if (draftBill != null && syncData != null) {
			draftBill.set("modifytime", new Date());
			draftBill.set("modifier", RequestContext.get().getCurrUserId());
			draftBill.set("detailseqid", syncData.getDetailSeqID());// 明细流水号
			draftBill.set("detailbizno", syncData.getDetailBizNo()); // 明细业务编号
			// 同步接口未返回承兑人开户行时保留原值
			draftBill.set("promiserbanktext", StringUtil.isEmpty(syncData.getAcceptorBankName())
					? draftBill.getString("promiserbanktext") : syncData.getAcceptorBankName());
			draftBill.set("drafttype", syncData.getDraftType());
			// Same rule as in queryUpdate: only EM01 yields "0".
			draftBill.set("istransfer", "EM01".equals(syncData.getTransferFlag()) ? "0" : "1");
			draftBill.set("otherinfo", syncData.getOtherInfo());
			draftBill.set("operationname", syncData.getOperationName());
			// 银行流水号
			draftBill.set("bankconsultno", syncData.getBankRefKey());
			logger.info("EB status:" + syncData.getEbStatus() + ",NoteStatus:" + syncData.getNoteStatus());

			// Status handling mirrors queryUpdate: new-interface codes go to notestatus and the
			// new-interface extras are filled from syncData, while old codes go to ticketstatus.
			if (EleDraftIsNewECDS.NEW.getValue().equals(syncData.getIsNewECDS())) {
				EleDraftNoteStatusEnum newNoteStatusEnum = EleDraftNoteStatusEnum.getByValue(syncData.getNoteStatus());
				draftBill.set("notestatus", null == newNoteStatusEnum ? syncData.getNoteStatus() : newNoteStatusEnum.getValue());
				this.newEleInterfaceFields(draftBill, null, syncData);
			} else {
				EleDraftBillStatusEnum byEbValue = EleDraftBillStatusEnum.getByEbValue(syncData.getNoteStatus());
				draftBill.set("ticketstatus", null == byEbValue ? syncData.getNoteStatus() : byEbValue.getValue()); // 票据状态
			}

			// Eb and bank tracking fields are set after the status mapping and overwrite the
			// previous operation's values.
			draftBill.set("ebseqid", syncData.getEbSeqID());//线上电子票据系统交易流水号

			draftBill.set("ebstatus", syncData.getEbStatus());//线上电子票据系统状态
			draftBill.set("ebstatusmsg", syncData.getEbStatusMsg());//线上电子票据系统状态描述

			draftBill.set("bankstatus", syncData.getBankStatus());//银行处理状态
			draftBill.set("bankmsg", syncData.getBankMsg());//银行处理返回信息
			draftBill.set("flowserialno", syncData.getFlowSerialNo());//银行传给央行的流水号
			draftBill.set("rqstserialno", syncData.getRqstSerialNo());//操作方流水号
			draftBill.set("rspserialno", syncData.getRspSerialNo());//银行返回流水号
			draftBill.set("bankrefdate", syncData.getBankRefDate());//网银日期
		}

	}


	/**
	 * 根据直连账号获取银行类别编码
	 */
	private static String getBankCateTypeCode(String connectNo){
		// Returns an empty string when connectNo is blank, no channel config matches, the channel
		// is empty, or no bank category record is found.
		String bankCateTypeCode = "";
		// @1-0 校验直连账号是否为空
		if(StringUtils.isEmpty(connectNo))
			return bankCateTypeCode;
		// @1-1 根据直连账号获取直连渠道
		QFilter qFilter = new QFilter("defaultaccount.bankaccountnumber","=", connectNo);
		// Unlike queryUpdate, the config here is matched by the default account's bank account
		// number, and only the first match is used.
		DynamicObject[] eleConSets = BusinessDataServiceHelper.load( "cdm_electicdirconset", "directconnchannel", new QFilter[]{qFilter});
		if(eleConSets.length > 0){
			// A config without a channel gives a null id, which the emptiness check below routes
			// to the log-only branch.
			Object directconnchannelId = eleConSets[0].getDynamicObject("directconnchannel")==null?
					null:eleConSets[0].getDynamicObject("directconnchannel").getPkValue();
			// @1-1-1 校验直连渠道是否为空
			if(EmptyUtil.isNoEmpty(directconnchannelId)) {
				logger.info("directconnchannelId is:{}",directconnchannelId);
				// @1-1-1-1 查询银行类别编号
				DynamicObject[] bankCateTypeCodeDy = BusinessDataServiceHelper.load("bd_bankcgsetting", "type_code", new QFilter[]{new QFilter("id","=",directconnchannelId )});
				// Reads type_code from the bank category setting whose id equals the channel's id;
				// a null or empty result yields "".
				bankCateTypeCode = bankCateTypeCodeDy==null || bankCateTypeCodeDy.length==0?"": bankCateTypeCodeDy[0].getString("type_code");
			}else{
				logger.info("directconnchannelId is null");
			}
		}
		logger.info("根据直连账号 {} 获取银行类别的bankCateTypeCode = {}"
				, connectNo, bankCateTypeCode);
		return bankCateTypeCode;
	}

}
